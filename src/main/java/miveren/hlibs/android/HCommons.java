/*
 * Shared string constants and one int for the library: intent action names for IoT cast, card and
 * video-ad events, an extra key for an IP address, keys for a URL and a title, a preference key,
 * and a request code. There is no logic here; the constants let the code that sends these intents
 * and the code that receives them use exactly the same strings.
 */
package miveren.hlibs.android;

public class HCommons {
    public static final String ACTION_IOT_BROADCAST = "android.intent.action.IOT_BROADCAST";
    public static final String ACTION_INSTALL_PACKAGE = "android.intent.action.INSTALL_PACKAGE";

    public static final String ACTION_IOT_CAST_SCAN_DEVICES_RESULT = "android.intent.action.ACTION_IOT_CAST_SCAN_DEVICES_RESULT";
    public static final String ACTION_IOT_CAST_VOICE = "android.intent.action.ACTION_IOT_CAST_VOICE";
    public static final String ACTION_IOT_CAST_VOICE_BTN = "android.intent.action.ACTION_IOT_CAST_VOICE_BTN";

    public static final String ACTION_IOT_CAST_ENTER = "android.intent.action.ACTION_IOT_CAST_ENTER";
    public static final String ACTION_IOT_CAST_REMOVE = "android.intent.action.ACTION_IOT_CAST_REMOVE";
    public static final String ACTION_IOT_CARD_ENTER = "android.intent.action.ACTION_IOT_CARD_ENTER";
    public static final String ACTION_IOT_CARD_REMOVE = "android.intent.action.ACTION_IOT_CARD_REMOVE";

    public static final String ACTION_VIDEO_ADS = "android.intent.action.ACTION_VIDEO_ADS";
    public static final String ACTION_VIDEO_ADS_STOP = "android.intent.action.ACTION_VIDEO_ADS_STOP";
    public static final String ACTION_VIDEO_SCAN = "android.intent.action.ACTION_VIDEO_SCAN";
    public static final String EXTRA_IP = "android.intent.extra.IP";

    public static final String URL = "url";
    public static final String TITLE = "title";
    public static final String PREF_ECF = "miveren.prf.ecf";

    /**
     * Request code for the cast picker result; whoever checks it in onActivityResult must compare
     * against this same value, which differs from the 1001 used in HRequestPermission.
     */
    public static final int CODE_CAST_PICKER = 1000;
}
