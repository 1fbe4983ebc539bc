/*
 * Drives the app from its launcher intent: grants the permissions and overlay right the start
 * screen may ask for, seeds one controller, runs SplashScreen and advances the clock so its
 * delayed start fires, then opens VLCSelection with the intent it started. Once the list shows the
 * seeded row, the window is measured, laid out and drawn into a 1080x1920 bitmap saved as
 * target/start.png; native graphics mode is what lets that drawing produce real pixels.
 */
package vsys.vremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import vsys.vremote.database.remote;

/** The app's start: the launcher screen under Robolectric, on to VLCSelection, with a picture in target/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startReachesDeviceList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.SYSTEM_ALERT_WINDOW,
                Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        remote db = new remote(app).Open();
        // One seeded controller means the list must end with exactly one row.
        db.newVLC("Living room", "", "127.0.0.1", "", "1", "key1", "1.0", "", "");
        db.Close();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        // Advances the main looper's clock by 400 ms, running every delayed post due within that
        // time; SplashScreen must start its next screen inside that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(VLCSelection.class.getName(), next.getComponent().getClassName());

        VLCSelection home = Robolectric.buildActivity(VLCSelection.class, next).setup().get();
        ListView list = home.findViewById(R.id.lvitem);
        // Polls up to 100 times at 50 ms, about five seconds, until the adapter exists and is not
        // empty.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, list.getAdapter().getCount());

        View root = home.getWindow().getDecorView();
        // Layout and drawing need a measured tree; EXACTLY fixes its size to that of the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // mkdirs returns false when target already exists, which is ignored.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
