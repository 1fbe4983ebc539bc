/*
 * Exercises the controller setup flows under Robolectric: quick setup from an ip extra, the manual
 * tab, a QR scan from the home list, the properties editor and the connection column of the home
 * list. Each test starts StandInDevice servers on free loopback ports through device(), which
 * records them so stopDevices can shut them down afterwards. Background work is observed by
 * polling with waitFor, which sleeps and drains the main looper between checks. Results are read
 * back from the remote database through saved(), and dialog and toast text is compared against
 * string resources.
 */
package vsys.vremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vsys.device.StandInDevice;
import vsys.vremote.common.Common;
import vsys.vremote.database.remote;
import vsys.vremote.model.vlc_model;
import vsys.vremote.tabs.ManualConfig;

/** Adding and editing controllers against the stand-in device (jobs 1, 2, 4, 5, 6). */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    final Context app = RuntimeEnvironment.getApplication();
    final ArrayList<StandInDevice> devices = new ArrayList<>();

    @After
    public void stopDevices() {
        for (StandInDevice d : devices) d.stop();
    }

    /**
     * Port 0 lets the operating system pick a free port, and the returned "host:port" is the form
     * the setup screens accept; the boolean makes the device answer as unauthorized.
     */
    String device(String key, boolean unauthorized) throws Exception {
        StandInDevice d = StandInDevice.start("127.0.0.1", 0, key, "2.1", unauthorized);
        devices.add(d);
        return "127.0.0.1:" + d.port();
    }

    /**
     * Binds a free port and closes it at once, so nothing listens at the returned address and
     * connections to it are refused; used for the failure cases.
     */
    static String deadHost() throws Exception {
        ServerSocket s = new ServerSocket(0);
        s.close();
        return "127.0.0.1:" + s.getLocalPort();
    }

    /**
     * Checks before each sleep, so a condition that already holds returns at once; otherwise up to
     * 300 rounds of 20 ms (about six seconds), idling the main looper each round so results posted
     * by background threads are delivered, and the final assertTrue fails the test if it never
     * held.
     */
    static void waitFor(Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 300 && !c.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(c.call());
    }

    /**
     * Opens a fresh handle on every call, so each read sees the current rows, and closes it in
     * finally even when the read throws.
     */
    ArrayList<vlc_model> saved() {
        remote db = new remote(app).Open();
        try {
            return db.getVLC();
        } finally {
            db.Close();
        }
    }

    /**
     * Returns an empty string unless the latest dialog is showing and has a tvmessage view, so
     * waitFor can poll it before any dialog exists without a null dereference.
     */
    String alertText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.tvmessage) != null
                ? ((TextView) d.findViewById(R.id.tvmessage)).getText().toString() : "";
    }

    /**
     * A null ip leaves the extra out, which puts the screen in the state the manual tests start
     * from.
     */
    VLCSetup setup(String ip) {
        Intent i = new Intent(app, VLCSetup.class);
        if (ip != null) i.putExtra("ip", ip);
        return Robolectric.buildActivity(VLCSetup.class, i).setup().get();
    }

    /**
     * Idling after the tab is selected lets the fragment transaction run; the ManualConfig view is
     * then found among the attached fragments, or null if none is attached.
     */
    static View manual(VLCSetup a) {
        ((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (f instanceof ManualConfig) return f.getView();
        return null;
    }

    /**
     * The list fills after setup returns, so this waits until the adapter exists and has exactly
     * as many rows as the database holds.
     */
    ListView list(VLCSelection home) throws Exception {
        ListView lv = home.findViewById(R.id.lvitem);
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == saved().size());
        return lv;
    }

    @Test
    public void quickSetupSavesPairedControllerOrAlerts() throws Exception {
        String host = device("QK1", false);
        VLCSetup a = setup(host);
        a.findViewById(R.id.btnnext).performClick();
        // The save runs off the main thread, so the test waits for the next activity to start
        // before reading the database.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(VLCSelection.class.getName(), next.getComponent().getClassName());
        assertEquals(app.getString(R.string.m_config_save_ok), ShadowToast.getTextOfLatestToast());
        vlc_model m = saved().get(0);
        assertTrue(m.getName().startsWith("VLC-"));
        // Joining the fields with "|" compares them in one assertion: the ip is the host given in
        // the extra, mode is "1" on the quick path, and the key QK1 was read from the device.
        assertEquals(host + "|1|QK1", m.getIp() + "|" + m.getMode() + "|" + m.getKey());
        // The home screen is built from the very intent setup started, and its first row must show
        // the generated name.
        ListView lv = list(Robolectric.buildActivity(VLCSelection.class, next).setup().get());
        assertEquals(m.getName(), ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tvname)).getText().toString());

        // An unauthorized device and a closed port must each bring up their own alert and leave
        // the single row saved above untouched.
        String[][] cases = {{device("X", true), app.getString(R.string.unauthorized_msg)},
                {deadHost(), app.getString(R.string.m_config_save_fail)}};
        for (String[] c : cases) {
            VLCSetup b = setup(c[0]);
            b.findViewById(R.id.btnnext).performClick();
            waitFor(() -> alertText().equals(c[1]));
            assertEquals(1, saved().size());
        }
    }

    @Test
    public void manualSetupNeedsNameAndIpAndSavesTypedFields() throws Exception {
        String host = device("MK2", false);
        // With no SIM the mode spinner offers three entries; the last lines switch the SIM to
        // ready and expect four.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        VLCSetup a = setup(null);
        View v = manual(a);
        Spinner mode = v.findViewById(R.id.spmode);
        assertEquals(3, mode.getAdapter().getCount());
        View next = v.findViewById(R.id.btnnext);
        // Validation runs name first, then ip: an empty form reports the name, and a form with
        // only a name reports the ip.
        next.performClick();
        assertEquals(app.getString(R.string.m_config_invalid_name), ShadowToast.getTextOfLatestToast());
        ((EditText) v.findViewById(R.id.etname)).setText("Garage");
        next.performClick();
        assertEquals(app.getString(R.string.m_config_invalid_ip), ShadowToast.getTextOfLatestToast());
        ((EditText) v.findViewById(R.id.etphone)).setText("0901234567");
        ((EditText) v.findViewById(R.id.etip)).setText(host);
        ((EditText) v.findViewById(R.id.etdomain)).setText("garage.example.com");
        // Position 2 is stored as mode "2"; the key MK2 is not typed anywhere and comes from the
        // device.
        mode.setSelection(2);
        next.performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        vlc_model m = saved().get(0);
        assertEquals("Garage|0901234567|" + host + "|garage.example.com|2|MK2", m.getName() + "|" + m.getPhone() + "|"
                + m.getIp() + "|" + m.getDomain() + "|" + m.getMode() + "|" + m.getKey());

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        assertEquals(4, ((Spinner) manual(setup(null)).findViewById(R.id.spmode)).getAdapter().getCount());
    }

    @Test
    public void manualSetupLeftBeforeTheAnswerStillSaves() throws Exception {
        String host = device("MK3", false);
        ActivityController<VLCSetup> c = Robolectric.buildActivity(VLCSetup.class).setup();
        View v = manual(c.get());
        ((EditText) v.findViewById(R.id.etname)).setText("Shed");
        ((EditText) v.findViewById(R.id.etip)).setText(host);
        v.findViewById(R.id.btnnext).performClick();
        // Cancelling the dialog and destroying the activity while the request is still in flight
        // must not stop the save from landing.
        ShadowDialog.getLatestDialog().cancel();
        c.pause().stop().destroy();
        waitFor(() -> saved().size() == 1);
        // The sleep and idle let any result posted for the destroyed activity run inside this
        // test, so a failure there is reported here.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void qrScanAddsControllerReachableThroughItsDomainWithKey() throws Exception {
        String host = device("QR3", false);
        VLCSelection home = Robolectric.buildActivity(VLCSelection.class).setup().get();
        home.findViewById(R.id.fabScanQr).performClick();
        // The scan button starts the barcode scanner for a result under IntentIntegrator's request
        // code.
        ShadowActivity.IntentForResult scan = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        // The reply carries SCAN_RESULT and SCAN_RESULT_FORMAT extras, which IntentIntegrator
        // parses; the payload holds the host, then the key after a comma.
        shadowOf(home).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "VLCLG:" + host + ",QR3").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        vlc_model m = saved().get(0);
        assertEquals(host + "||" + host + "|http://" + host + "||QR3", m.getName() + "|" + m.getPhone() + "|"
                + m.getIp() + "|" + m.getDomain() + "|" + m.getMode() + "|" + m.getKey());
        assertEquals(1, list(home).getAdapter().getCount());
        // the domain form carries the key; a wrong key is refused and changes nothing
        assertEquals("CST OK:O1=ON", Common.sendCommand(m.getDomain(), "@QR3:O1", 2000));
        assertEquals("error:UNAUTHORIZE", Common.sendCommand(m.getDomain(), "@BAD:O1", 2000));
        assertEquals("ON", devices.get(0).output("O1"));
    }

    @Test
    public void propertiesEditValidatesReloadsKeyAndSaves() throws Exception {
        remote db = new remote(app).Open();
        // Seeds one row with mode "1" and key OLDKEY so the edit screen has values to replace.
        db.newVLC("Old", "", "127.0.0.9", "", "1", "OLDKEY", "1.0", "", "0");
        db.Close();
        VLCSelection home = Robolectric.buildActivity(VLCSelection.class).setup().get();
        ListView lv = list(home);
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        ((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(null, 3, 0);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(VLCSettings.class.getName(), next.getComponent().getClassName());
        VLCSettings s = Robolectric.buildActivity(VLCSettings.class, next).setup().get();
        EditText name = s.findViewById(R.id.etname), ip = s.findViewById(R.id.etip),
                domain = s.findViewById(R.id.etdomain), key = s.findViewById(R.id.etkey);
        View save = s.findViewById(R.id.fabAdd), reload = s.findViewById(R.id.imgreloadkey);
        // Each row is name, ip, domain and the name of the expected string resource; getIdentifier
        // turns that name into the message text, and the name doubles as the assertion message.
        // The last row shows an empty ip passes the ip check, so the domain is what fails.
        String[][] bad = {{"", "", "", "invalid_name"}, {"N", "1.2.3", "", "invalid_ip"}, {"N", "1.2.3.4 ", "", "invalid_ip"},
                {"N", "", "a..b", "invalid_domain"}};
        for (String[] b : bad) {
            name.setText(b[0]);
            ip.setText(b[1]);
            domain.setText(b[2]);
            save.performClick();
            assertEquals(b[3], app.getString(app.getResources().getIdentifier(b[3], "string", app.getPackageName())),
                    ShadowToast.getTextOfLatestToast());
        }
        ip.setText(device("X", true));
        reload.performClick();
        // An unauthorized device answers the key reload with an alert, while a closed port gives a
        // toast and leaves OLDKEY in the key field.
        assertEquals(app.getString(R.string.unauthorized_msg), alertText());
        ip.setText(deadHost());
        reload.performClick();
        assertEquals(app.getString(R.string.get_key_fail), ShadowToast.getTextOfLatestToast());
        assertEquals("OLDKEY", key.getText().toString());
        String host = device("NEWKEY", false);
        ip.setText(host);
        reload.performClick();
        // A reachable device replaces the key field with the key it reports.
        assertEquals("NEWKEY", key.getText().toString());
        name.setText("Hall");
        domain.setText("http://hall.example.com:8080");
        save.performClick();
        // A valid save closes the screen, and mode "1" carries over from the seeded row because
        // this screen does not change it.
        assertTrue(s.isFinishing());
        vlc_model m = saved().get(0);
        assertEquals("Hall|" + host + "|http://hall.example.com:8080|1|NEWKEY",
                m.getName() + "|" + m.getIp() + "|" + m.getDomain() + "|" + m.getMode() + "|" + m.getKey());
    }

    @Test
    public void listShowsConnectionByModeProbingAutoIpThenDomain() throws Exception {
        String up = device("K", false), down = deadHost();
        // Each row is mode, ip, domain and a phone number whose value minus 90 indexes shown. Mode
        // 1 shows the ip, mode 3 the phone, and mode 0 probes the ip and then the domain: row 092
        // reaches up directly, row 093 reaches it only through its domain, and row 094 has
        // neither, so its phone is shown.
        String[][] rows = {{"1", "127.0.0.7", "", "090"}, {"3", "127.0.0.7", "", "091"}, {"0", up, "http://" + down, "092"},
                {"0", down, "http://" + up, "093"}, {"0", down, "", "094"}};
        String[] shown = {"127.0.0.7", "091", up, "http://" + up, "094"};
        remote db = new remote(app).Open();
        for (String[] r : rows) db.newVLC("R" + r[3], r[3], r[1], r[2], r[0], "K", "", "", "0");
        db.Close();
        ListView lv = list(Robolectric.buildActivity(VLCSelection.class).setup().get());
        for (int p = 0; p < rows.length; p++) {
            View row = lv.getAdapter().getView(p, null, lv);
            String phone = ((vlc_model) lv.getAdapter().getItem(p)).getPhone();
            int r = Integer.parseInt(phone) - 90;
            TextView tv = row.findViewById(R.id.tvconnection);
            waitFor(() -> tv.getText().toString().equals(shown[r]));
        }
        // A row recycled for a LAN controller while its auto probe runs keeps the LAN address.
        View recycled = lv.getAdapter().getView(2, null, lv);
        // Passing the row-2 view as the convert view rebinds it to the mode-1 row at position 0
        // while its auto probe may still be running.
        lv.getAdapter().getView(0, recycled, lv);
        TextView again = lv.getAdapter().getView(2, null, lv).findViewById(R.id.tvconnection);
        // Waiting for a fresh row-2 view to show up gives the probes time to finish before the
        // recycled view is checked.
        waitFor(() -> again.getText().toString().equals(up));
        assertEquals("127.0.0.7", ((TextView) recycled.findViewById(R.id.tvconnection)).getText().toString());
    }
}
