/*
 * Robolectric tests for voice commands, the floating voice button and the settings that control
 * them. setUp starts a StandInDevice with outputs O1 and O2 and stores a controller whose address
 * uses the device's port, with two items that have accented names. speak opens VoiceControl and
 * answers its speech request. The tests then check the device's outputs, the stored item status
 * and the MediaPlayer's source and state. Other tests drive VoiceService's overlay views with
 * touch events and AppSettings' switch and language list. tearDown stops the device after each
 * test.
 */
package vsys.vremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import miveren.hlibs.android.activity.HLoading;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import vsys.device.StandInDevice;
import vsys.vremote.Activities.AppSettings;
import vsys.vremote.common.Common;
import vsys.vremote.database.remote;
import vsys.vremote.model.g_item_model;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    Application app = RuntimeEnvironment.getApplication();
    StandInDevice device;
    String vid;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Gives every media source a duration of 100 and no preparation delay, so played sounds
        // reach STARTED.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        device = StandInDevice.start("127.0.0.1", 0, "k", "1.0", false, "O1", "O2");
        remote db = new remote(app).Open();
        vid = String.valueOf(db.newVLC("Home", "", "127.0.0.1:" + device.port(), "", "1", "k", "1.0", "", "0"));
        db.newVLCItem(vid, "Đèn Bếp", "O1", "OFF", "", "", "0");
        db.newVLCItem(vid, "Quạt trần", "O2", "OFF", "", "", "1");
        db.Close();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens VoiceControl and answers its recognizer request with these results (null = cancelled). */
    private VoiceControl speak(String... results) {
        VoiceControl a = Robolectric.buildActivity(VoiceControl.class).setup().get();
        // VoiceControl asks for speech recognition as soon as it is set up; that request is
        // answered with RESULT_OK and the results, or with RESULT_CANCELED when results is null.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        Intent data = new Intent();
        if (results != null) data.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(results)));
        shadowOf(a).receiveResult(asked.intent, results == null ? android.app.Activity.RESULT_CANCELED : android.app.Activity.RESULT_OK, data);
        idle();
        return a;
    }

    private String status(String key) {
        remote db = new remote(app).Open();
        try {
            // Returns the stored status of the item with this key, or null when there is no such
            // item.
            for (g_item_model m : db.getVLCItemByVLCId(vid)) if (m.getKey().equals(key)) return m.getStatus();
            return null;
        } finally {
            db.Close();
        }
    }

    @Test
    public void exactMatchSendsToControllerStoresStatusAndPlaysSound() {
        // "  DEN   bep " still matches "Đèn Bếp" despite its case, missing accents and extra
        // spaces. Only O1 is switched on at the device and in the database, the okon sound plays
        // and the activity finishes.
        VoiceControl a = speak("turn on", "  DEN   bep ");
        assertEquals("ON", device.output("O1"));
        assertEquals("OFF", device.output("O2"));
        assertEquals("ON", status("O1"));
        assertEquals(R.raw.okon, shadowOf(a.mp).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(a.mp).getState());
        assertTrue(a.isFinishing());
    }

    @Test
    public void partialMatchesAreOfferedNoMatchAlertsCancelCloses() {
        // A saved audio_on_ok path replaces the built-in sound.
        Common.saveConfig(app, "audio_on_ok", "file:///sdcard/on.wav");
        // "quat" is only part of "Quạt trần", so the activity offers a one-row list instead of
        // acting; choosing the row switches O2 on.
        VoiceControl a = speak("quat");
        ListView lv = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Quạt trần", lv.getAdapter().getItem(0));
        lv.performItemClick(null, 0, 0);
        idle();
        assertEquals("ON", device.output("O2"));
        assertEquals("ON", status("O2"));
        assertEquals(DataSource.toDataSource(a, Uri.parse("file:///sdcard/on.wav")), shadowOf(a.mp).getDataSource());
        assertTrue(a.isFinishing());

        // With the device stopped, the send fails: the failed sound plays and O1 stays OFF.
        device.stop();
        a = speak("đèn bếp");
        assertEquals(R.raw.failed, shadowOf(a.mp).getSourceResId());
        assertEquals("OFF", status("O1"));

        // A phrase that matches no name shows the no-results alert, and the activity stays open
        // until the negative button is pressed.
        a = speak("garage");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.voice_control_no_results), ((TextView) alert.findViewById(R.id.tvmessage)).getText().toString());
        assertFalse(a.isFinishing());
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(a.isFinishing());

        // A cancelled recognizer closes the activity at once.
        assertTrue(speak((String[]) null).isFinishing());
    }

    private static void touch(View v, int action, int x, int y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        idle();
    }

    @Test
    public void floatingButtonOpensVoiceControlMovesAndGoesToTrash() {
        // With "voicehead" set to "1", creating the service adds a single overlay view, the head.
        Common.saveConfig(app, "voicehead", "1");
        VoiceService s = Robolectric.buildService(VoiceService.class).create().get();
        WindowManager wm = (WindowManager) s.getSystemService(android.content.Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl views = Shadow.extract(wm);
        assertEquals(1, views.getViews().size());
        View head = views.getViews().get(0);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) head.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, lp.type);

        // Pressing the head adds a second overlay view. Releasing without moving starts
        // VoiceControl as a new task and removes that second view.
        touch(head, MotionEvent.ACTION_DOWN, 10, 110);
        assertEquals(2, views.getViews().size());
        touch(head, MotionEvent.ACTION_UP, 10, 110);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(VoiceControl.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(1, views.getViews().size());

        touch(head, MotionEvent.ACTION_DOWN, 10, 110);
        // A drag moves the head by the same distance as the finger and leaves its params at
        // 50,200. It starts nothing.
        touch(head, MotionEvent.ACTION_MOVE, 60, 210);
        touch(head, MotionEvent.ACTION_UP, 60, 210);
        assertEquals(50, lp.x);
        assertEquals(200, lp.y);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertEquals(1, views.getViews().size());

        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        touch(head, MotionEvent.ACTION_DOWN, 60, 210);
        // Dropping the head near the bottom centre of the screen removes every overlay view, stops
        // the service and saves "voicehead" as "0".
        touch(head, MotionEvent.ACTION_MOVE, size.x / 2, size.y - 10);
        touch(head, MotionEvent.ACTION_UP, size.x / 2, size.y - 10);
        assertEquals(0, views.getViews().size());
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertEquals("0", Common.getConfig(app, "voicehead"));
    }

    private static void click(PreferenceFragmentCompat f, int position) {
        // The preference list needs a measure and a layout pass before it has view holders; row 0
        // is the bubble switch and row 1 the language list.
        f.getListView().measure(0, 0);
        f.getListView().layout(0, 0, 1000, 1000);
        f.getListView().findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    @Test
    public void settingsTurnTheBubbleOnAndOffAndChooseTheLanguage() {
        // Without overlay permission, turning the switch on opens the permission screen for this
        // package; the switch stays off and no service starts.
        ShadowSettings.setCanDrawOverlays(false);
        AppSettings a = Robolectric.buildActivity(AppSettings.class).setup().get();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(R.id.settings_fragment);
        SwitchPreferenceCompat head = (SwitchPreferenceCompat) f.findPreference("voicehead_switch");
        assertFalse(head.isChecked());

        click(f, 0);
        Intent asked = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals("package:" + a.getPackageName(), asked.getDataString());
        assertFalse(head.isChecked());
        assertEquals(null, shadowOf(app).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        // With permission, the first tap saves "1" and starts VoiceService, and a second tap saves
        // "0" and stops it.
        click(f, 0);
        assertTrue(head.isChecked());
        assertEquals("1", Common.getConfig(app, "voicehead"));
        assertEquals(VoiceService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        click(f, 0);
        assertEquals("0", Common.getConfig(app, "voicehead"));
        assertEquals(VoiceService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        ListPreference lang = (ListPreference) f.findPreference("lang");
        assertEquals("", Commons.getLang(app));
        // The language starts as "" and offers two choices; picking the second saves "en", shown
        // as "English".
        click(f, 1);
        ListView choices = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, choices.getAdapter().getCount());
        choices.performItemClick(null, 1, 0);
        idle();
        assertEquals("en", Commons.getLang(app));
        assertEquals("English", lang.getEntry());

        try {
            // The permissions are granted so that SplashScreen goes on to load the locale. The
            // static HLoading.mLocale is cleared before and after the check so other tests don't
            // see it. After 400 ms of looper time it holds the chosen English locale.
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CALL_PHONE,
                    android.Manifest.permission.RECEIVE_SMS, android.Manifest.permission.SEND_SMS,
                    android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.SYSTEM_ALERT_WINDOW,
                    android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION);
            HLoading.mLocale = null;
            Robolectric.buildActivity(SplashScreen.class).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            assertEquals(new Locale("en"), HLoading.mLocale);
        } finally {
            HLoading.mLocale = null;
        }
    }
}
