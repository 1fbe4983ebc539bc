/*
 * Tests the VLCItem screen for one seeded controller holding two items, Lamp on key O1 and Temp on
 * I1: title, group strip, item list, long-press menus, add dialogs and options menu. setUp makes
 * AsyncTask work run inline, so after idle() the screen's loads and saves have finished. open()
 * passes the controller's fields as a string list and optionally a group id. Helpers pick dialog
 * entries by label or press the positive button, and each test checks both the screen and the
 * stored rows.
 */
package vsys.vremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import vsys.vremote.common.Common;
import vsys.vremote.database.remote;
import vsys.vremote.model.g_item_model;

@RunWith(RobolectricTestRunner.class)
public class VLCItemTest {
    remote db;
    String vid;

    @Before
    public void setUp() {
        // Running task work on the calling thread removes the need for the polling the other test
        // classes use.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        db = new remote(RuntimeEnvironment.getApplication()).Open();
        vid = String.valueOf(db.newVLC("Home", "", "127.0.0.1", "", "1", "k", "", "", "0"));
        db.newVLCItem(vid, "Lamp", "O1", "ON", "", "", "0");
        db.newVLCItem(vid, "Temp", "I1", "UNKNOWN", "", "", "1");
        db.Close();
    }

    private ActivityController<VLCItem> open(String gid) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VLCItem.class);
        // The list mirrors the newVLC arguments with the new id first.
        i.putStringArrayListExtra("vlc", new ArrayList<String>(Arrays.asList(vid, "Home", "", "127.0.0.1", "", "1", "k", "", "", "0")));
        if (gid != null) i.putExtra("gid", gid);
        ActivityController<VLCItem> c = Robolectric.buildActivity(VLCItem.class, i).setup();
        idle();
        return c;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView items(Activity a) {
        return (ListView) a.findViewById(R.id.lvitem);
    }

    private static AdapterView<?> groups(Activity a) {
        return (AdapterView<?>) a.findViewById(R.id.gvgroup);
    }

    /**
     * Opens the long-press menu and clicks the entry whose label equals entry, failing the test if
     * none matches; the labels are English literals.
     */
    private static void longPress(AdapterView<?> v, int pos, String entry) {
        v.getOnItemLongClickListener().onItemLongClick(v, null, pos, 0);
        ListView lv = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        for (int p = 0; p < lv.getAdapter().getCount(); p++) {
            if (lv.getAdapter().getItem(p).equals(entry)) {
                lv.performItemClick(null, p, 0);
                idle();
                return;
            }
        }
        fail("no menu entry " + entry);
    }

    /**
     * Unlike longPress, this clicks every matching entry and does not fail when none matches.
     */
    private static void chooseInLatest(String entry) {
        ListView lv = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        for (int p = 0; p < lv.getAdapter().getCount(); p++) {
            if (lv.getAdapter().getItem(p).equals(entry)) lv.performItemClick(null, p, 0);
        }
        idle();
    }

    /**
     * Works on whichever AlertDialog was shown last; tests call it again after a refusal, relying
     * on the dialog staying open.
     */
    private static void input(String name, String key) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.etname)).setText(name);
        if (key != null) ((EditText) d.findViewById(R.id.etkey)).setText(key);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void confirmLatest() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Reopens the shared handle for each read and closes it in finally.
     */
    private ArrayList<g_item_model> dbItems() {
        try {
            return db.Open().getVLCItemByVLCId(vid);
        } finally {
            db.Close();
        }
    }

    @Test
    public void showsNameGroupsItemsAndReloadsOnResume() {
        db.Open();
        String gid = String.valueOf(db.newGroup(vid, "Kitchen", "", "", "0"));
        db.newGroupItem(gid, db.getVLCItemIdByKey(vid, "O1"), "0");
        db.Close();
        ActivityController<VLCItem> c = open(gid);
        VLCItem a = c.get();
        assertEquals("Home", a.getTitle().toString());
        // One stored group yields two strip entries; position 0 lists every item, while the
        // Kitchen group id passed to open shows only Lamp.
        assertEquals(2, groups(a).getAdapter().getCount());
        assertEquals(1, items(a).getAdapter().getCount());
        groups(a).performItemClick(null, 0, 0);
        idle();
        assertEquals(2, items(a).getAdapter().getCount());
        db.Open().updateVLCItemStatus(vid, "O1", "OFF");
        db.Close();
        // Pausing and resuming must reload from the database, so the OFF written directly appears.
        c.pause().resume();
        idle();
        assertEquals("OFF", ((g_item_model) items(a).getAdapter().getItem(0)).getStatus());
    }

    @Test
    public void tapRunsItemThroughShortcut() {
        VLCItem a = open(null).get();
        // Position 1 is Temp, so the Shortcut intent carries the controller id and key I1.
        items(a).performItemClick(null, 1, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Shortcut.class.getName(), next.getComponent().getClassName());
        assertEquals(vid, next.getStringExtra("vid"));
        assertEquals("I1", next.getStringExtra("key"));
    }

    @Test
    public void addItemRefusesDuplicatesAndAddProgramOpensCustomProgram() {
        VLCItem a = open(null).get();
        a.findViewById(R.id.fabAddItem).performClick();
        // Fan on O1 clashes by key and Lamp on O2 by name; neither is stored, so the database
        // still holds two items.
        input("Fan", "O1");
        assertEquals(a.getString(R.string.vlcitem_key_exists), ShadowToast.getTextOfLatestToast());
        input("Lamp", "O2");
        assertEquals(a.getString(R.string.vlcitem_name_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(2, dbItems().size());
        input("Fan", "o2");
        assertEquals(3, items(a).getAdapter().getCount());
        a.findViewById(R.id.fabAddProgram).performClick();
        // A program gets key P1, empty pdata and is stored as the fourth item.
        input("Morning", null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CustomProgram.class.getName(), next.getComponent().getClassName());
        assertEquals("P1", next.getStringExtra("key"));
        assertEquals("", next.getStringExtra("pdata"));
        assertEquals("P1", dbItems().get(3).getKey());
    }

    @Test
    public void itemMenuRenamesMovesGroupsIconsThresholdsAndDeletes() {
        db.Open();
        String gid = String.valueOf(db.newGroup(vid, "Kitchen", "", "", "0"));
        db.Close();
        VLCItem a = open(null).get();
        longPress(items(a), 0, "Rename");
        input("Temp", null);
        assertEquals(a.getString(R.string.vlcitem_name_exists), ShadowToast.getTextOfLatestToast());
        input("Light", null);
        // Moving row 0 down swaps it with Temp, so Light is stored at index 1, and later positions
        // refer to the new order.
        longPress(items(a), 0, "Move down");
        assertEquals("Light", dbItems().get(1).getName());
        longPress(items(a), 1, "Add to group");
        chooseInLatest("Kitchen");
        assertEquals(1, db.Open().getGroupItem(gid).size());
        db.Close();
        longPress(items(a), 1, "Change icon");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // The icon path is stored from the picked file URI's path.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///tmp/icon.png")));
        idle();
        assertEquals("/tmp/icon.png", dbItems().get(1).getIcon());
        longPress(items(a), 0, "Thresholds");
        Intent thr = shadowOf(a).getNextStartedActivity();
        assertEquals(Threshold.class.getName(), thr.getComponent().getClassName());
        assertEquals("I1", thr.getStringExtra("key"));
        // Temp's seeded "1" comes back as the mode extra.
        assertEquals("1", thr.getStringExtra("mode"));
        assertEquals("Temp", thr.getStringExtra("name"));
        // Deleting Light after confirmation removes its row and its group membership.
        longPress(items(a), 1, "Delete");
        confirmLatest();
        assertEquals(1, dbItems().size());
        assertEquals(0, db.Open().getGroupItem(gid).size());
        db.Close();
    }

    @Test
    public void groupsAddRenameDelete() {
        VLCItem a = open(null).get();
        a.findViewById(R.id.fabAddGroup).performClick();
        input("Kitchen", null);
        a.findViewById(R.id.fabAddGroup).performClick();
        input("Kitchen", null);
        assertEquals(a.getString(R.string.vlcitem_group_exists), ShadowToast.getTextOfLatestToast());
        // The refused second Kitchen dialog stays open and is cancelled; the strip still shows
        // position 0 plus one group.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        assertEquals(2, groups(a).getAdapter().getCount());
        longPress(groups(a), 1, "Rename");
        input("Hall", null);
        db.Open();
        String gid = db.getGroup(vid).get(0).getId();
        assertEquals("Hall", db.getGroup(vid).get(0).getName());
        // Linking an item directly in the database checks that deleting the group also removes its
        // links.
        db.newGroupItem(gid, db.getVLCItemIdByKey(vid, "O1"), "0");
        db.Close();
        longPress(groups(a), 1, "Delete");
        confirmLatest();
        db.Open();
        assertEquals(0, db.getGroup(vid).size());
        assertEquals(0, db.getGroupItem(gid).size());
        db.Close();
    }

    @Test
    public void optionsSetStartPageAndChangeMode() {
        VLCItem a = open(null).get();
        groups(a).performItemClick(null, 0, 0);
        shadowOf(a).clickMenuItem(R.id.action_startpage_vlcitem);
        // Position 0 selects no group, so the saved start page has an empty gid.
        assertEquals("vid=" + vid + ",gid=", Common.getConfig(a, "startpage"));
        shadowOf(a).clickMenuItem(R.id.action_mode_vlcitem);
        // Choosing Internet mode stores mode "2" for the controller.
        chooseInLatest(a.getString(R.string.mode_internet));
        assertEquals("2", db.Open().getVLCById(vid).get(0).getMode());
        db.Close();
    }
}
