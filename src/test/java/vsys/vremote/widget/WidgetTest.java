/*
 * Drives the home-screen widget under Robolectric, through its provider, the picker activity and
 * the refresh broadcast. setUp starts a StandInDevice on a free loopback port and saves two
 * controllers with three items in the remote database. It then creates one widget whose view is
 * rebuilt on every update. Per-widget settings live in config keys made of the widget id plus a
 * suffix. checkView clicks the view's actions and keeps the picker and refresh intents it
 * captures, so tests call it before using pick. Refresh requests run off the main thread, so the
 * tests poll with shows and idle.
 */
package vsys.vremote.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import vsys.device.StandInDevice;
import vsys.vremote.R;
import vsys.vremote.WidgetDataPicker;
import vsys.vremote.common.Common;
import vsys.vremote.database.remote;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    Application app;
    ShadowAppWidgetManager widgets;
    StandInDevice dev;
    String vid;
    int wid;
    /**
     * Filled by checkView from the most recent clicks; they stay null until it has run.
     */
    Intent pick, refresh;

    @Before
    public void setUp() throws Exception {
        // AsyncTask work then runs at once on the thread that calls execute, instead of on a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        // Port 0 gives the device a free port, which the controller address below reads back
        // through port().
        dev = StandInDevice.start("127.0.0.1", 0, "k", "1.0", false, "O1", "I1");
        remote db = new remote(app).Open();
        vid = String.valueOf(db.newVLC("Home", "", "127.0.0.1:" + dev.port(), "", "1", "k", "", "", "0"));
        db.newVLCItem(vid, "Lamp", "O1", "OFF", "", "", "0");
        // A second controller with its own item means the picker must list items across
        // controllers: three in all.
        String other = String.valueOf(db.newVLC("Shed", "", "127.0.0.1:1", "", "1", "k", "", "", "1"));
        db.newVLCItem(other, "Pump", "O1", "ON", "", "", "0");
        // Saved under the first controller with status "UNKNOWN", which the picker test later
        // expects to be copied to config.
        db.newVLCItem(vid, "Temp", "I1", "UNKNOWN", "", "", "1");
        db.Close();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Each update builds a fresh view, so getViewFor shows the latest RemoteViews and not a
        // reapplied old view.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        wid = widgets.createWidget(MyWidgetProvider.class, R.layout.widgetlayout);
    }

    @After
    public void tearDown() {
        dev.stop();
    }

    private static void idle() {
        // Runs everything posted to the paused main looper, including broadcasts delivered to the
        // manifest receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The refresh's request runs on its own thread; waits until the widget shows its answer. */
    private void shows(String status) throws InterruptedException {
        // Polls at most 300 times at 20 ms, about 6 s, and does not fail on timeout; the next
        // checkView assert does.
        for (int i = 0; i < 300 && !text(widgets.getViewFor(wid), R.id.tvstatus).equals(status); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    // The view on the home screen shows name and status; its three click actions reach this widget.
    private void checkView(String name, String status) {
        View v = widgets.getViewFor(wid);
        assertEquals(name, text(v, R.id.tvname));
        assertEquals(status, text(v, R.id.tvstatus));
        v.findViewById(R.id.btnchoose).performClick();
        pick = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetDataPicker.class.getName(), pick.getComponent().getClassName());
        assertEquals(wid, pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // FLAG_NO_CREATE gives null unless a matching PendingIntent exists, so this proves one was
        // made with request code wid.
        assertNotNull(PendingIntent.getActivity(app, wid, pick, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
        // The status text and the update button must each send the refresh broadcast; the last one
        // sent is checked.
        for (int id : new int[]{R.id.tvstatus, R.id.btnupdate}) {
            v.findViewById(id).performClick();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            refresh = sent.get(sent.size() - 1);
            assertEquals("vsys.intent.action.UPDATE_WIDGET", refresh.getAction());
            assertEquals(MyWidgetIntentReceiver.class.getName(), refresh.getComponent().getClassName());
            assertEquals(wid, refresh.getIntExtra("appWidgetId", -1));
            assertNotNull(PendingIntent.getBroadcast(app, wid, refresh, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
        }
    }

    @Test
    public void showsSavedNameAndStatus() {
        // Keys are the widget id followed by a suffix; widget id 1 gives "1widget-item-name".
        Common.saveConfig(app, wid + "widget-item-name", "Temp");
        Common.saveConfig(app, wid + "widget-item-status", "21");
        // The provider is called directly with the update action, so it redraws from the saved
        // config.
        widgets.getAppWidgetProviderFor(wid).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{wid}));
        checkView("Temp", "21");
    }

    @Test
    public void pickerListsAllItemsAndSavesTheTapped() {
        checkView("", "");
        // The picker is started with the intent captured by the click, so it carries this widget's
        // id.
        WidgetDataPicker a = Robolectric.buildActivity(WidgetDataPicker.class, pick).setup().get();
        idle();
        ListView lv = (ListView) a.findViewById(R.id.lvitem);
        assertEquals(3, lv.getAdapter().getCount());
        int p = 0;
        while (!text(lv.getAdapter().getView(p, null, lv), R.id.tvname).equals("Temp")) p++;
        lv.performItemClick(null, p, 0);
        idle();
        assertTrue(a.isFinishing());
        assertEquals("I1", Common.getConfig(app, wid + "widget-item-key"));
        assertEquals(vid, Common.getConfig(app, wid + "widget-item-vid"));
        assertEquals("UNKNOWN", Common.getConfig(app, wid + "widget-item-status"));
        checkView("Temp", "UNKNOWN");
    }

    @Test
    public void refreshShowsValueOrRequestFailed() throws Exception {
        Common.saveConfig(app, wid + "widget-item-key", "I1");
        Common.saveConfig(app, wid + "widget-item-name", "Temp");
        Common.saveConfig(app, wid + "widget-item-vid", vid);
        dev.setInput("I1", "23");
        checkView("", "");
        idle(); // the clicks' broadcasts reach the manifest receiver
        shows("23");
        // This checkView clicks again, queuing new refresh broadcasts that the idle below delivers
        // after the device has stopped.
        checkView("Temp", "23");
        assertEquals("23", Common.getConfig(app, wid + "widget-item-status"));
        dev.stop();
        idle();
        shows(app.getString(R.string.widget_request_fail));
        checkView("Temp", app.getString(R.string.widget_request_fail));
        // The failure text is also saved as the status, so a redraw keeps showing it.
        assertEquals(app.getString(R.string.widget_request_fail), Common.getConfig(app, wid + "widget-item-status"));
    }

    @Test
    public void refreshReachesTheIpInAutoMode() throws Exception {
        remote db = new remote(app).Open();
        // Same device, but "0" where setUp passes "1". No item name is saved, so the name shows as
        // "".
        String auto = String.valueOf(db.newVLC("Auto", "", "127.0.0.1:" + dev.port(), "", "0", "k", "", "", "2"));
        db.Close();
        Common.saveConfig(app, wid + "widget-item-key", "I1");
        Common.saveConfig(app, wid + "widget-item-vid", auto);
        dev.setInput("I1", "19");
        checkView("", "");
        idle();
        shows("19");
        checkView("", "19");
    }

    @Test
    public void refreshWaitsForASlowControllerOffTheMainThread() throws Exception {
        // The socket is never accepted, so the connection completes through the backlog but no
        // reply ever comes.
        try (ServerSocket mute = new ServerSocket(0)) {
            remote db = new remote(app).Open();
            String slow = String.valueOf(db.newVLC("Slow", "", "127.0.0.1:" + mute.getLocalPort(), "", "1", "k", "", "", "2"));
            db.Close();
            Common.saveConfig(app, wid + "widget-item-key", "I1");
            Common.saveConfig(app, wid + "widget-item-vid", slow);
            checkView("", "");
            long start = System.nanoTime();
            idle();
            // Delivering the broadcast takes under a second, showing the main thread does not wait
            // for the reply.
            assertTrue(System.nanoTime() - start < 1_000_000_000L);
            shows(app.getString(R.string.widget_request_fail));
            checkView("", app.getString(R.string.widget_request_fail));
        }
    }
}
