/*
 * Tests the Threshold, CustomProgram and Shortcut activities end to end against StandInDevice
 * instances and small HTTP servers, with controller rows written straight into the remote
 * database. setUp makes AsyncTask work run inline and starts two devices, d with key K and d2 with
 * key K2, which tearDown stops. Helpers create controller rows, read items back, and reach into
 * the topmost AlertDialog to fill fields and press buttons. closed() gives an address with nothing
 * listening, so a route can be made to fail. Assertions compare what each device received and now
 * holds with the toast or alert the activity showed.
 */
package vsys.vremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import vsys.device.StandInDevice;
import vsys.vremote.common.Common;
import vsys.vremote.database.remote;
import vsys.vremote.model.dev_item_model;
import vsys.vremote.model.g_item_model;
import vsys.vremote.model.threshold_model;

@RunWith(RobolectricTestRunner.class)
public class ProgramTest {
    Application app;
    remote db;
    StandInDevice d, d2;

    @Before
    public void setUp() throws Exception {
        // AsyncTask background work then runs inline when executed, so device calls finish at once
        // and idle() only has to deliver the posted results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        db = new remote(app);
        d = StandInDevice.start("127.0.0.1", 0, "K", "1.0", false, "O1", "I1", "N1");
        d2 = StandInDevice.start("127.0.0.1", 0, "K2", "1.0", false, "O1", "I1");
    }

    @After
    public void tearDown() {
        d.stop();
        d2.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String host(StandInDevice dev) {
        return "127.0.0.1:" + dev.port();
    }

    /**
     * Binds a free port and closes it at once, so connecting to the returned address should be
     * refused; used wherever a route must fail.
     */
    private static String closed() throws Exception {
        ServerSocket s = new ServerSocket(0);
        s.close();
        return "127.0.0.1:" + s.getLocalPort();
    }

    /** A controller row plus its items, given as name,key,status,data quadruples. */
    private String vlc(String ip, String domain, String mode, String phone, String key, String... items) {
        // Opens the database for the inserts and closes it in finally, so a failed insert does not
        // leave it open. Returns the new controller's row id as text, named "C" plus the key, with
        // version "1.0".
        try {
            db.Open();
            String vid = String.valueOf(db.newVLC("C" + key, phone, ip, domain, mode, key, "1.0", "", "0"));
            // Reads items as groups of four strings; the length must be a multiple of 4, or
            // items[i + 3] runs past the end. Each item gets String.valueOf(i), that is 0, 4, 8
            // and so on, as its last argument.
            for (int i = 0; i < items.length; i += 4) {
                db.newVLCItem(vid, items[i], items[i + 1], items[i + 2], items[i + 3], "", String.valueOf(i));
            }
            return vid;
        } finally {
            db.Close();
        }
    }

    /**
     * Scans the controller's items for one key, returning null if none matches.
     */
    private g_item_model item(String vid, String key) {
        try {
            for (g_item_model m : db.Open().getVLCItemByVLCId(vid)) {
                if (m.getKey().equals(key)) return m;
            }
            return null;
        } finally {
            db.Close();
        }
    }

    /** The dialog on top that is not a progress dialog. */
    private static Dialog top() {
        // Walks the shown dialogs from the newest back. Dismissed dialogs stay in this list, hence
        // the isShowing check, and progress dialogs are skipped because one may sit over the
        // dialog being driven.
        List<Dialog> l = ShadowDialog.getShownDialogs();
        for (int i = l.size() - 1; i >= 0; i--) {
            if (l.get(i).isShowing() && !(l.get(i) instanceof ProgressDialog)) return l.get(i);
        }
        return null;
    }

    /**
     * Presses a button on the top dialog, then drains the looper so its follow-up dialogs, toasts
     * and device calls appear.
     */
    private static void click(int which) {
        ((AlertDialog) top()).getButton(which).performClick();
        idle();
    }

    private static void pick(int listId, int pos) {
        ListView lv = (ListView) top().findViewById(listId);
        lv.performItemClick(null, pos, 0);
        idle();
    }

    /**
     * Calls the long-press listener directly to open the row menu, then clicks an entry in the
     * list the menu dialog shows.
     */
    private static void menu(ListView lv, int row, int entry) {
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, row, 0);
        ListView m = (ListView) shadowOf((AlertDialog) top()).getView();
        m.performItemClick(null, entry, 0);
        idle();
    }

    private static String alertText() {
        return ((TextView) top().findViewById(R.id.tvmessage)).getText().toString();
    }

    /**
     * Formats a row as name|value, for example "Not set|" for an empty slot and "7|7d" for a slot
     * holding 7d.
     */
    private static String row(ListView lv, int i) {
        threshold_model m = (threshold_model) lv.getAdapter().getItem(i);
        return m.getName() + "|" + m.getValue();
    }

    /**
     * Opens Threshold for input I1, named "Temp", in the given mode.
     */
    private Threshold threshold(String vid, String mode) {
        Intent i = new Intent(app, Threshold.class).putExtra("vid", vid).putExtra("key", "I1")
                .putExtra("mode", mode).putExtra("name", "Temp");
        Threshold a = Robolectric.buildActivity(Threshold.class, i).setup().get();
        idle();
        return a;
    }

    @Test
    public void thresholdsReadEditEraseRefreshInEveryMode() throws Exception {
        // answer sets the device's reply. Slot 3 holds 7d, so of the 4 rows, row 2 reads "7|7d"
        // and row 0 "Not set|".
        d.answer(":A24I1\"THR3=7d\"");
        String vid = vlc(host(d), host(d), "1", "", "K");
        Threshold a = threshold(vid, "1");
        ListView lv = (ListView) a.findViewById(R.id.lvitem);
        assertEquals(4, lv.getAdapter().getCount());
        assertEquals("Not set|", row(lv, 0));
        assertEquals("7|7d", row(lv, 2));

        // An empty value is refused with the invalid_threshold toast and the dialog stays open, so
        // the same EditText is filled again with "45".
        lv.performItemClick(null, 1, 0);
        idle();
        EditText value = (EditText) top().findViewById(R.id.etvalue);
        value.setText("");
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(a.getString(R.string.invalid_threshold), ShadowToast.getTextOfLatestToast());
        value.setText("45");
        ((EditText) top().findViewById(R.id.etname)).setText("Hot");
        // After one press of the compare button and a save, the device's slot 2 holds "45u" and
        // row 1 shows "Hot|45u".
        top().findViewById(R.id.btncompare).performClick();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("45u", d.threshold("I1", 2));
        assertEquals("Hot|45u", row(lv, 1));

        // Menu entry 1 erases: slot 3 on the device becomes "-", remove_threshold_ok is shown, and
        // row 2 goes back to "Not set|".
        menu(lv, 2, 1);
        assertEquals("-", d.threshold("I1", 3));
        assertEquals(a.getString(R.string.remove_threshold_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("Not set|", row(lv, 2));
        // Menu entry 0 reopens the edit dialog filled with the stored value and name.
        menu(lv, 1, 0);
        assertEquals("45", ((EditText) top().findViewById(R.id.etvalue)).getText().toString());
        assertEquals("Hot", ((EditText) top().findViewById(R.id.etname)).getText().toString());
        click(AlertDialog.BUTTON_POSITIVE);

        // The refresh button reads the device again and picks up slot 4's new value.
        d.answer(":A24I1\"THR4=9u\"");
        a.findViewById(R.id.fabRefresh).performClick();
        idle();
        assertEquals("9|9u", row(lv, 3));
        d.answer(":A24I1\"THR4=8d\"");
        // SwipeRefreshLayout keeps its listener in the private field mListener. It is read by
        // reflection so the pull-to-refresh path can fire without simulating the gesture.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(a.findViewById(R.id.refreshlayout))).onRefresh();
        idle();
        assertEquals("8|8d", row(lv, 3));

        // These are new controllers whose ip is closed() and whose domain is d, so the read goes
        // through the domain. The last message d got is the read of all four slots prefixed with
        // "@K". Each new controller has no name for slot 2, so row 1 shows "45" as its name.
        for (String mode : new String[]{"0", "2"}) {
            lv = (ListView) threshold(vlc(closed(), host(d), mode, "", "K"), mode).findViewById(R.id.lvitem);
            assertEquals("45|45u", row(lv, 1));
            List<String> m = d.messages();
            assertEquals("@K:A24I1\"THR1\"I1\"THR2\"I1\"THR3\"I1\"THR4\"", m.get(m.size() - 1));
        }
        // Mode 3 cannot read thresholds and raises the mode_not_support alert.
        threshold(vid, "3");
        assertEquals(a.getString(R.string.mode_not_support), alertText());
        // With d stopped, a mode 1 read fails with the get_threshold_fail toast.
        d.stop();
        threshold(vid, "1");
        assertEquals(a.getString(R.string.get_threshold_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customProgramAddsStepsDeletesAndSaves() {
        // Lamp O1, Temp I1, Scene N1 and program Morning P1, whose current data D1O1 is also
        // passed in as pdata.
        String vid = vlc(host(d), host(d), "1", "", "K", "Lamp", "O1", "OFF", "", "Temp", "I1", "0", "",
                "Scene", "N1", "UNKNOWN", "", "Morning", "P1", "READY", "D1O1");
        // A second controller, key K2, with a Fan on O1. Its domain address and key show up in
        // brackets in the saved step.
        vlc("127.0.0.1:2", "127.0.0.1:3", "1", "", "K2", "Fan", "O1", "OFF", "");
        d.answer(":A24I1\"THR2=30u\"");
        // Stores "Hot" under vid + "I12"; the threshold step added later shows this as its name.
        Common.saveConfig(app, vid + "I12", "Hot");
        Intent i = new Intent(app, CustomProgram.class).putExtra("vid", vid).putExtra("id", "4")
                .putExtra("key", "P1").putExtra("pdata", "D1O1").putExtra("name", "Morning");
        CustomProgram a = Robolectric.buildActivity(CustomProgram.class, i).setup().get();
        idle();
        ListView steps = (ListView) a.findViewById(R.id.lvitem);
        assertEquals("Lamp", ((dev_item_model) steps.getAdapter().getItem(1)).getName());

        // Choosing the second controller and mode 1 and then its first device adds the bracketed
        // D2O1 step.
        a.findViewById(R.id.fabturnoff).performClick();
        idle();
        Spinner spvlc = (Spinner) top().findViewById(R.id.spvlc);
        spvlc.setSelection(1);
        idle();
        ((Spinner) top().findViewById(R.id.spmode)).setSelection(1);
        pick(R.id.lvitem, 0);
        click(AlertDialog.BUTTON_NEGATIVE);
        // Picking the first program item adds N1.
        a.findViewById(R.id.fabprogram).performClick();
        idle();
        pick(R.id.lvitem, 0);
        click(AlertDialog.BUTTON_NEGATIVE);
        // "" and "x1" are refused with time_not_valid; only "5" adds a wait. That wait is removed
        // later through the row menu, which is why the saved program has no W5.
        for (String t : new String[]{"", "x1", "5"}) {
            a.findViewById(R.id.fabwait).performClick();
            idle();
            ((EditText) top().findViewById(R.id.ettime)).setText(t);
            click(AlertDialog.BUTTON_NEGATIVE);
            if (!t.equals("5")) {
                assertEquals(a.getString(R.string.time_not_valid), ShadowToast.getTextOfLatestToast());
            }
        }
        assertEquals(steps.getAdapter().getCount(), steps.getCount());
        // After Temp is chosen, the second list holds one entry, since the device reported only
        // slot 2. Picking it adds I1-2 with the stored name "Hot".
        a.findViewById(R.id.fabthreshold).performClick();
        idle();
        pick(R.id.lvitem, 0);
        assertEquals(1, ((ListView) top().findViewById(R.id.lvitem)).getAdapter().getCount());
        pick(R.id.lvitem, 0);
        assertEquals("Hot", ((dev_item_model) steps.getAdapter().getItem(6)).getName());
        menu(steps, 5, 0);

        // Sending saves the rebuilt program string as P1's data and finishes the activity.
        String program = "D1O1D2O1[127.0.0.1:3,K2]N1I1-2";
        shadowOf(a).clickMenuItem(R.id.action_send);
        idle();
        assertEquals(program, item(vid, "P1").getData());
        assertTrue(a.isFinishing());

        // Reopened on the saved data with no edits, back closes at once.
        i.putExtra("pdata", program);
        a = Robolectric.buildActivity(CustomProgram.class, i).setup().get();
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // After a wait of 2 is added, back asks program_changed_dialog_msg and either answer
        // finishes. The stored data ends as program + "W2", so at least one answer saves.
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            a = Robolectric.buildActivity(CustomProgram.class, i).setup().get();
            a.findViewById(R.id.fabwait).performClick();
            ((EditText) top().findViewById(R.id.ettime)).setText("2");
            click(AlertDialog.BUTTON_NEGATIVE);
            a.onBackPressed();
            assertEquals(a.getString(R.string.program_changed_dialog_msg), alertText());
            click(which);
            assertTrue(a.isFinishing());
        }
        assertEquals(program + "W2", item(vid, "P1").getData());
    }

    @Test
    public void thresholdsWithNothingAfterTheEqualsSignShowAsNotSet() throws Exception {
        // Answers every request with one fixed body, so the result does not depend on how the
        // request is built.
        HttpServer device = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        device.createContext("/", x -> {
            byte[] b = "CST OK:I1THR1=,I1THR2=30u,I1THR3=,I1THR4=5d".getBytes();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        device.start();
        try {
            // Mode 1 with an empty domain reads over the ip; slots with nothing after "=" show
            // "Not set|".
            String vid = vlc("127.0.0.1:" + device.getAddress().getPort(), "", "1", "", "K");
            ListView lv = (ListView) threshold(vid, "1").findViewById(R.id.lvitem);
            assertEquals(4, lv.getAdapter().getCount());
            assertEquals("Not set|,30|30u,Not set|,5|5d", row(lv, 0) + "," + row(lv, 1) + "," + row(lv, 2) + "," + row(lv, 3));
        } finally {
            device.stop(0);
        }
    }

    private Shortcut run(String vid, String key) {
        Intent i = new Intent(app, Shortcut.class).putExtra("vid", vid).putExtra("key", key);
        Shortcut a = Robolectric.buildActivity(Shortcut.class, i).setup().get();
        idle();
        return a;
    }

    @Test
    public void shortcutRunsProgramPausingAtThresholds() {
        // The bracketed step goes to d2 with its key, and the other steps go to d.
        String vid = vlc(host(d), host(d), "1", "", "K",
                "Morning", "P1", "READY", "D1O1W1I1-2D1O1[" + host(d2) + ",K2]I1-2N1");
        d.answer(":A24I1\"THR2=30u\"");
        Shortcut a = run(vid, "P1");
        assertEquals("30", ((EditText) top().findViewById(R.id.etvalue)).getText().toString());
        ((EditText) top().findViewById(R.id.etvalue)).setText("45");
        top().findViewById(R.id.btncompare).performClick();
        // Negative writes the edited value, and the dialog comes back showing 45.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("45d", d.threshold("I1", 2));
        assertEquals("45", ((EditText) top().findViewById(R.id.etvalue)).getText().toString());
        // Positive lets the program continue, so d then receives N1. Meanwhile d2 receives only
        // the bracketed D1O1, prefixed "@K2", and turns O1 on.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(":D1O1", ":A24I1\"THR2\"", ":A24I1\"THR2=45d\"", ":A24I1\"THR2\"", ":N1"),
                d.messages());
        assertEquals(Arrays.asList("@K2:D1O1"), d2.messages());
        assertEquals("ON", d2.output("O1"));
        assertEquals(a.getString(R.string.control_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void shortcutRunsProgramOnTheIpInAutoMode() {
        // Mode 0 with no domain sends over the ip; the program runs D1O1 and then stops at the
        // threshold dialog showing 30.
        String vid = vlc(host(d), "", "0", "", "K", "Dusk", "P1", "READY", "D1O1I1-2");
        d.answer(":A24I1\"THR2=30u\"");
        run(vid, "P1");
        assertEquals(Arrays.asList(":D1O1", ":A24I1\"THR2\""), d.messages());
        assertEquals("ON", d.output("O1"));
        assertEquals("30", ((EditText) top().findViewById(R.id.etvalue)).getText().toString());
    }

    @Test
    public void shortcutProgramReportsAStepThatFailed() {
        // I9 is not one of d's items, so its read fails and the program stops before N1 with
        // control_failed.
        String vid = vlc(host(d), host(d), "1", "", "K", "Dusk", "P1", "READY", "D1O1I9-2N1", "Night", "P2", "READY", "N1");
        Shortcut a = run(vid, "P1");
        assertEquals(Arrays.asList(":D1O1", ":A24I9\"THR2\""), d.messages());
        assertEquals(a.getString(R.string.control_failed), alertText());
        // With d stopped, even the single N1 step of P2 fails; negative closes the alert and
        // finishes.
        d.stop();
        a = run(vid, "P2");
        assertEquals(a.getString(R.string.control_failed), alertText());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }

    private String last(StandInDevice dev) {
        List<String> m = dev.messages();
        return m.isEmpty() ? "" : m.get(m.size() - 1);
    }

    @Test
    public void shortcutSendsEachModeWhereItShouldAndStoresTheReply() throws Exception {
        // d answers on the ip, d2 on the domain, and off is an address where nothing listens.
        String ip = host(d), dom = host(d2), off = closed();
        String[] items = {"Lamp", "O1", "OFF", "", "Temp", "I1", "UNKNOWN", ""};
        // Mode 1 sends the plain command ":O1" over the ip and stores the reply as the item status
        // "ON".
        String lan = vlc(ip, dom, "1", "555", "K2", items);
        Shortcut a = run(lan, "O1");
        assertEquals(":O1", last(d));
        assertEquals("ON", item(lan, "O1").getStatus());
        assertTrue(a.isFinishing());

        // Mode 2 sends over the domain, prefixed with the controller key.
        String net = vlc(ip, dom, "2", "555", "K2", items);
        run(net, "D1O1");
        assertEquals("@K2:D1O1", last(d2));
        assertEquals("ON", item(net, "O1").getStatus());

        // Mode 0 tries the ip first: d answers with the input value 27, which becomes the status,
        // and d2's last message is unchanged. With the ip closed, mode 0 falls back to the domain,
        // and the reply is stored as "DISABLE".
        d.setInput("I1", "27");
        String auto = vlc(ip, dom, "0", "555", "K2", items);
        run(auto, "I1");
        assertEquals(":A24,I1", last(d));
        assertEquals("27", item(auto, "I1").getStatus());
        assertEquals("@K2:D1O1", last(d2));
        String autoNet = vlc(off, dom, "0", "555", "K2", items);
        run(autoNet, "A22,I1,0");
        assertEquals("@K2:A22,I1,0", last(d2));
        assertEquals("DISABLE", item(autoNet, "I1").getStatus());

        // With both addresses closed, mode 0 texts the bare command to the phone and says so in an
        // alert. Mode 3 goes by SMS as well, to 556.
        a = run(vlc(off, off, "0", "555", "K2", items), "O1");
        assertEquals("O1", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals(a.getString(R.string.control_via_sms_sent), alertText());
        a = run(vlc(off, off, "3", "556", "K2", items), "I1");
        assertEquals("556", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("A24,I1", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals(a.getString(R.string.control_via_sms_sent), alertText());

        // Mode 1 does not fall back to the domain when the ip is closed, so it reports
        // control_failed.
        a = run(vlc(off, dom, "1", "", "K2", items), "O1");
        assertEquals(a.getString(R.string.control_failed), alertText());
        // A reply the app cannot parse raises control_unknown_response_format; negative then
        // finishes the activity.
        a = run(lan, "A23");
        assertEquals(a.getString(R.string.control_unknown_response_format), alertText());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }
}
