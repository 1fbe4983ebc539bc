/*
 * Requests runtime permissions and reports the outcome to a single callback. setPermissions asks
 * only for permissions not yet granted. The result handler calls back with a 1-based index for
 * each denial and then with 0, optionally after a delay. goToActivity starts the next screen
 * without animation and finishes this one, and requestOverlay opens the overlay settings on API 23
 * and later.
 */
package miveren.hlibs.android.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import miveren.hlibs.android.arrays.ArrayString;
import miveren.hlibs.java.A;

import java.util.ArrayList;
import java.util.List;

public class HRequestPermission extends HLoading {

    private static final int DEF_PERMISSION = 1001;
    /**
     * Set by setPermissions and never null afterwards; the result handler needs setPermissions to
     * have run first.
     */
    private A<Integer> success;
    /**
     * Delay in ms before the final 0 callback; 0 means call at once.
     */
    private int wait = 0;

    protected void goToActivity(Class c){
        Intent intent = new Intent(this,c);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    protected void goToActivity(Intent i){
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permission, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permission, grantResults);
        // Indexes refer to the filtered request, not the caller's array: asking for [A, B, C] with
        // A already held requests [B, C], and denying C gives a(2) then a(0).
        if (requestCode == DEF_PERMISSION && grantResults.length > 0){
            for (int i = 0; i < grantResults.length ; i++){
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED){
                    success.a(i + 1);
                }
            }
            if (wait != 0){
                // new Handler() binds to the looper of the current thread, which here is the UI
                // thread delivering the result.
                new Handler().postDelayed(() -> success.a(0), wait);
            } else success.a(0);
        }
    }

    public void requestOverlay(){
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(this)) {
                Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                // The result arrives through onActivityResult, not the permission handler, even
                // though the code equals DEF_PERMISSION.
                startActivityForResult(myIntent,1001);
            }
        }
    }

    public void setPermissions(String[] permissions, @Nullable A<Integer>  callBack){
        setPermissions(permissions,callBack,0);
    }

    public void setPermissions(String[] permissions, @Nullable A<Integer>  callBack, int time){
        success = callBack != null ? callBack : i -> {};
        wait = time;
        List<String> stringList = new ArrayList<>();
        for (String permission: permissions){
            if (ContextCompat.checkSelfPermission(this,permission) != PackageManager.PERMISSION_GRANTED){
                stringList.add(permission);
            }
        }
        if (stringList.size() > 0){
            ActivityCompat.requestPermissions(this, ArrayString.fromList(stringList), DEF_PERMISSION);
        } else {
            // Nothing is left to ask, so only the final 0 is delivered, after the same optional
            // delay.
            if (time != 0){
                new Handler().postDelayed(() -> success.a(0), time);
            } else success.a(0);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
