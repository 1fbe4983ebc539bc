package miveren.hlibs.openid;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import miveren.hlibs.android.dialog.DialogFacebookLogin;

/**
 * Abount openId
 */
public class OpenSocialId {

    public static final int DEF_FB_LOGIN_RS_CODE = 243;

    /**
     * Function to start facebook login
     * if openid-standalose application is not installed, application will start a internal dialog for dialog for login
     * @param acti - activity that receives the login result
     * @param loginURL - Facebook openid login url
     */
    public static void startFacebookLogin(AppCompatActivity acti,String loginURL) {
        Intent in = new Intent(Intent.ACTION_MAIN);
        // This explicitly targets the standalone openid app. If that app is not installed,
        // startActivityForResult throws and the catch falls back.
        in.setComponent(ComponentName.unflattenFromString("miveren.openid/miveren.openid.Facebook"));
        in.addCategory(Intent.CATEGORY_LAUNCHER);
        in.putExtra("fb_login_url", loginURL);
        try {
            acti.startActivityForResult(in, DEF_FB_LOGIN_RS_CODE);
        } catch (Exception e) {
            // The fallback uses the same extra key and request code, so the caller handles both
            // results alike.
            Intent lin = new Intent(acti,DialogFacebookLogin.class);
            lin.putExtra("fb_login_url", loginURL);
            acti.startActivityForResult(lin,DEF_FB_LOGIN_RS_CODE);
        }

    }
}
