package vsys.vremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiInfo;

import vsys.device.StandInDevice;
import vsys.vremote.filepicker.FolderPicker;

@RunWith(RobolectricTestRunner.class)
public class FindNewVLCTest {

    /**
     * port is static and shared by every test in the JVM, so the override is undone here.
     */
    @After
    public void resetPort() {
        FindNewVLC.port = 80;
    }

    @Test
    public void scanListsStandInAndTapOpensSetup() throws Exception {
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wm).setConnectionInfo(info);
        // The device's port is read back with port() and must be set on FindNewVLC before setup(),
        // which starts the scan.
        StandInDevice dev = StandInDevice.start("127.0.0.1", 0, "k3y", "2.5", false);
        try {
            FindNewVLC.port = dev.port();
            FindNewVLC a = Robolectric.buildActivity(FindNewVLC.class).setup().get();
            View pb = a.findViewById(R.id.pbscan);
            // The scan runs in the background. The loop waits while the progress bar shows, up to
            // 300 rounds of 100 ms (30 seconds), draining the looper so posted results are
            // applied.
            for (int i = 0; i < 300 && pb.getVisibility() == View.VISIBLE; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(View.GONE, pb.getVisibility());
            ListView lv = (ListView) a.findViewById(R.id.lvitem);
            // Exactly one row, showing the device's address and the "2.5" version it was started
            // with.
            assertEquals(1, lv.getAdapter().getCount());
            View row = lv.getAdapter().getView(0, null, lv);
            assertEquals("127.0.0.1", ((TextView) row.findViewById(R.id.tvip)).getText().toString());
            assertEquals("2.5", ((TextView) row.findViewById(R.id.tvversion)).getText().toString());
            // Tapping the row starts VLCSetup with the row's ip as an extra.
            lv.performItemClick(row, 0, 0);
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(VLCSetup.class.getName(), next.getComponent().getClassName());
            assertEquals("127.0.0.1", next.getStringExtra("ip"));
            // The manual entry path starts VLCSetup with no ip extra.
            a.findViewById(R.id.btnmanual).performClick();
            next = shadowOf(a).getNextStartedActivity();
            assertEquals(VLCSetup.class.getName(), next.getComponent().getClassName());
            assertTrue(!next.hasExtra("ip"));
        } finally {
            dev.stop();
        }
    }

    @Test
    public void folderPickerReturnsChosenFolder() {
        // mkdirs returns false if the folder is already there, so isDirectory covers a repeat run.
        File dir = new File(Environment.getExternalStorageDirectory(), "backups");
        assertTrue(dir.mkdirs() || dir.isDirectory());
        FolderPicker a = Robolectric.buildActivity(FolderPicker.class).setup().get();
        ListView lv = (ListView) a.findViewById(R.id.lvitem);
        int pos = -1;
        // The row order is not assumed; pos stays -1 if "backups" is not listed.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if ("backups".equals(lv.getAdapter().getItem(i))) pos = i;
        }
        // Clicking a folder enters it and shows its full path. Select then returns that path under
        // "file_path" with RESULT_OK and finishes.
        lv.performItemClick(null, pos, 0);
        assertEquals(dir.getPath(), ((TextView) a.findViewById(R.id.tvpath)).getText().toString());
        a.findViewById(R.id.btnselect).performClick();
        ShadowActivity sa = shadowOf(a);
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        assertEquals(dir.getPath(), sa.getResultIntent().getStringExtra("file_path"));
        assertTrue(a.isFinishing());
    }
}
