/*
 * Robolectric tests that drive the controller list screen against the real database. setUp stores
 * one controller, "Home", with three items and a two-item "Kitchen" group. Each test then opens
 * the activity and works through long-press menus, dialogs, child picker activities and the
 * drawer. It checks the list, toasts, saved config and database rows. The helpers chain together:
 * open and idle flush the main looper, longPress hands off to choose, the picker helpers return
 * child results through receiveResult, and content turns a controller's stored rows into strings
 * that can be compared. AsyncTasks run inline unless a test replaces the executor.
 */
package vsys.vremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import miveren.hlibs.android.dialog.FileSelector;
import vsys.vremote.Activities.AppSettings;
import vsys.vremote.common.Common;
import vsys.vremote.database.remote;
import vsys.vremote.filepicker.AudioPicker;
import vsys.vremote.filepicker.FolderPicker;
import vsys.vremote.model.g_item_model;
import vsys.vremote.model.group_model;
import vsys.vremote.model.vlc_model;

@RunWith(RobolectricTestRunner.class)
public class VLCSelectionTest {
    /**
     * Config keys that double as the tags of the drawer's sound buttons; the sound test visits
     * each in turn.
     */
    static final String[] SOUNDS = {"audio_ok", "audio_on_ok", "audio_off_ok", "audio_send_sms", "audio_fail"};
    Application app;
    remote db;
    /**
     * Ids of the controller and group stored in setUp, kept as strings because the activity and
     * the database helpers take string ids.
     */
    String vid, gid;

    @Before
    public void setUp() {
        // Runs every AsyncTask at once on the calling thread, so list loads are done before
        // assertions run; the delete-in-a-row test replaces this with its own executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        db = new remote(app).Open();
        vid = String.valueOf(db.newVLC("Home", "090", "127.0.0.1", "", "1", "k1", "1.0", "", "0"));
        // Three items with keys O1, I1 and P1 at indexes 0 to 2; the backup test counts them as
        // three item elements.
        db.newVLCItem(vid, "Lamp", "O1", "ON", "", "lamp.png", "0");
        db.newVLCItem(vid, "Temp", "I1", "25", "", "", "1");
        db.newVLCItem(vid, "Morning", "P1", "", "D1O1W5", "", "2");
        // The group holds O1 and I1, which the backup test counts as one group element and two
        // gitem elements.
        gid = String.valueOf(db.newGroup(vid, "Kitchen", "1", "", "0"));
        db.newGroupItem(gid, db.getVLCItemIdByKey(vid, "O1"), "0");
        db.newGroupItem(gid, db.getVLCItemIdByKey(vid, "I1"), "1");
        // Closed here so the activity's own database access starts without this connection open.
        db.Close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<VLCSelection> open() {
        // setup takes the activity through create, start and resume; idle then delivers work
        // posted to the main looper, such as a finished list load.
        ActivityController<VLCSelection> c = Robolectric.buildActivity(VLCSelection.class).setup();
        idle();
        return c;
    }

    /** Lets the drawer's slide run: time passes and frames are drawn. */
    private static void frames(Activity a) {
        // Each of the 20 rounds moves the clock on by 50 ms and draws the decor view, giving the
        // drawer's slide 1 s of time and frames to run in.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            a.getWindow().getDecorView().draw(canvas);
        }
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.lvitem);
    }

    private static void choose(String entry) {
        // Finds the entry by its text in the latest alert dialog's list and clicks it, so the
        // dialog's own listener runs; fails the test when no row matches.
        ListView lv = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        for (int p = 0; p < lv.getAdapter().getCount(); p++) {
            if (lv.getAdapter().getItem(p).equals(entry)) {
                lv.performItemClick(null, p, 0);
                idle();
                return;
            }
        }
        fail("no entry " + entry);
    }

    private static void longPress(Activity a, int pos, int entry) {
        ListView lv = list(a);
        // Calls the list's long-click listener directly with a null view for row pos, which opens
        // the row's menu dialog; choose then picks the entry whose text is the string resource
        // entry.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, 0);
        choose(a.getString(entry));
    }

    /** Runs AudioPicker as started by req: the first audio type, then path in FileSelector. */
    private static Intent pickAudio(Intent req, String path) {
        // AudioPicker first shows a dialog of audio types. Clicking row 0 makes it start
        // FileSelector for a result, which is answered here with the path in the "_select_path"
        // extra. The picker must then finish with RESULT_OK, and its result intent is returned for
        // the caller to deliver.
        Activity p = Robolectric.buildActivity(AudioPicker.class, req).setup().get();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        idle();
        Intent sel = shadowOf(p).getNextStartedActivityForResult().intent;
        shadowOf(p).receiveResult(sel, Activity.RESULT_OK, new Intent().putExtra("_select_path", path));
        assertTrue(p.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        return shadowOf(p).getResultIntent();
    }

    /** Runs FolderPicker as started by req, entering the named sub-folder and selecting it. */
    private static FolderPicker pickFolder(Intent req, String name) {
        // Clicks each row whose text equals name, then presses select; the result stays on the
        // picker for the caller to read through its shadow.
        FolderPicker p = Robolectric.buildActivity(FolderPicker.class, req).setup().get();
        ListView folders = (ListView) p.findViewById(R.id.lvitem);
        for (int i = 0; i < folders.getCount(); i++) {
            if (folders.getAdapter().getItem(i).equals(name)) folders.performItemClick(null, i, 0);
        }
        p.findViewById(R.id.btnselect).performClick();
        return p;
    }

    /** Restores through the file button: FileConfig, FolderPicker on folder, FileSelector's only row. */
    private static void restoreFrom(ActivityController<VLCSelection> c, String folder) {
        VLCSelection a = c.get();
        a.findViewById(R.id.fabFile).performClick();
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        // The file button starts FileConfig, which at once starts a FolderPicker for a result.
        assertEquals(FileConfig.class.getName(), req.getComponent().getClassName());
        FileConfig f = Robolectric.buildActivity(FileConfig.class, req).setup().get();
        Intent folderReq = shadowOf(f).getNextStartedActivityForResult().intent;
        FolderPicker p = pickFolder(folderReq, folder);
        // Hands the folder choice back to FileConfig, which then starts FileSelector on that
        // folder.
        shadowOf(f).receiveResult(folderReq, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        Intent selReq = shadowOf(f).getNextStartedActivityForResult().intent;
        FileSelector sel = Robolectric.buildActivity(FileSelector.class, selReq).setup().get();
        RecyclerView files = (RecyclerView) sel.findViewById(R.id.rcListFiles);
        // The RecyclerView needs a measure and a layout pass before it has child rows; without
        // them getChildAt(0) is null.
        files.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        files.layout(0, 0, 480, 800);
        // The folder must hold exactly one file, the backup made earlier, so the first row is the
        // file to restore.
        assertEquals(1, files.getAdapter().getItemCount());
        files.getChildAt(0).performClick();
        shadowOf(f).receiveResult(selReq, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
        assertTrue(f.isFinishing());
        // The list is paused while the result comes in and resumed after it, as on a device
        // returning from a child activity; idle then flushes any work posted on resume.
        c.pause();
        shadowOf(a).receiveResult(req, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
        c.resume();
        idle();
    }

    /** Fills the backup name dialog and presses OK; returns the message shown (toast or alert). */
    private static String backupName(String name) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Toasts are cleared first so that one left over from an earlier step isn't read. When no
        // toast appears, the message is read from the alert's tvmessage view.
        ShadowToast.reset();
        ((EditText) d.findViewById(R.id.etfilename)).setText(name);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        if (ShadowToast.getLatestToast() != null) return ShadowToast.getTextOfLatestToast();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvmessage)).getText().toString();
    }

    private String cover(String id) {
        try {
            // Opens the connection, reads the cover path and closes it again even when get(0)
            // throws because the controller is gone.
            return db.Open().getVLCById(id).get(0).getCover();
        } finally {
            db.Close();
        }
    }

    /** Items as "key name status data icon index", groups as "name type icon index: member keys". */
    private TreeSet<String> content(String id) {
        // Ids are left out and a TreeSet sorts the lines, so a restored copy with new ids compares
        // equal to the source regardless of row order. For example, the seeded lamp becomes "O1
        // Lamp ON  lamp.png 0"; the double space comes from its empty data.
        TreeSet<String> s = new TreeSet<>();
        try {
            db.Open();
            for (g_item_model i : db.getVLCItemByVLCId(id))
                s.add(i.getKey() + " " + i.getName() + " " + i.getStatus() + " " + i.getData() + " " + i.getIcon() + " " + i.getIndex());
            for (group_model g : db.getGroup(id)) {
                TreeSet<String> keys = new TreeSet<>();
                for (g_item_model i : db.getGroupItem(g.getId())) keys.add(i.getKey() + "@" + i.getIndex());
                s.add(g.getName() + " " + g.getType() + " " + g.getIcon() + " " + g.getIndex() + ": " + keys);
            }
        } finally {
            db.Close();
        }
        return s;
    }

    @Test
    public void deleteRemovesControllerGroupsGroupItemsAndItems() {
        db.Open();
        // A second controller with its own O1 item shows that a delete touches only the chosen
        // controller's rows.
        String other = String.valueOf(db.newVLC("Garage", "", "127.0.0.2", "", "1", "k2", "", "", "1"));
        db.newVLCItem(other, "Door", "O1", "OFF", "", "", "0");
        db.Close();
        VLCSelection a = open().get();
        assertEquals(2, list(a).getAdapter().getCount());
        longPress(a, 0, R.string.vlc_selection_menu_delete);
        // Confirms the delete dialog; the list then goes from two rows to one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(a.getString(R.string.delete_vlc_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list(a).getAdapter().getCount());
        assertEquals("Garage", ((vlc_model) list(a).getAdapter().getItem(0)).getName());
        db.Open();
        // The controller, its group, the group's members and its items must all be gone.
        assertEquals(0, db.getVLCById(vid).size());
        assertEquals(0, db.getGroup(vid).size());
        assertEquals(0, db.getGroupItem(gid).size());
        assertEquals(0, db.getVLCItemByVLCId(vid).size());
        assertEquals(1, db.getVLCItemByVLCId(other).size());
        db.Close();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void coverFromPickedImageIsStoredAndShownDownSampled() throws Exception {
        File png = new File(app.getFilesDir(), "cover.png");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A 1600x1200 image; the row below shows it down-sampled by 4, as 400x300.
        Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        try (FileOutputStream out = new FileOutputStream(png)) {
            out.write(bytes.toByteArray());
        }
        ActivityController<VLCSelection> c = open();
        VLCSelection a = c.get();
        longPress(a, 0, R.string.vlc_selection_menu_change_cover);
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        // The started intent is a chooser whose EXTRA_INTENT is the GET_CONTENT request for
        // images.
        Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());
        c.pause();
        // A file Uri is stored as its plain path.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        c.resume();
        idle();
        assertEquals(a.getString(R.string.vlc_selection_change_cover_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(png.getPath(), cover(vid));
        View row = list(a).getAdapter().getView(0, null, list(a));
        idle();
        Bitmap shown = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imgcover)).getDrawable()).getBitmap();
        assertEquals(400, shown.getWidth());
        assertEquals(300, shown.getHeight());

        // A gallery's content:// Uri is read into a file; one that can't be read stores "".
        Uri gallery = Uri.parse("content://media/external/images/1");
        // A content Uri is read through the ContentResolver and saved to a file. The stored path
        // then loads as a 400-wide bitmap.
        shadowOf(app.getContentResolver()).registerInputStream(gallery, new ByteArrayInputStream(bytes.toByteArray()));
        longPress(a, 0, R.string.vlc_selection_menu_change_cover);
        chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(gallery));
        assertEquals(400, BitmapLoader.loadBitmap(cover(vid), 400, 300).getWidth());
        longPress(a, 0, R.string.vlc_selection_menu_change_cover);
        chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        // No stream is registered for this Uri, so it can't be read and the stored cover becomes
        // "".
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nobody/2")));
        assertEquals("", cover(vid));
        // A missing or bad file gives no bitmap, and the row keeps its placeholder.
        assertNull(BitmapLoader.loadBitmap(png.getPath() + ".gone", 400, 300));
        // Empties the file, so its stored path loads nothing and the row falls back to the
        // launcher icon.
        new FileOutputStream(png).close();
        db.Open().updateVLCCover(vid, png.getPath());
        db.Close();
        // Pausing and resuming reloads the list, so the row is rebuilt from the new cover path.
        c.pause().resume();
        idle();
        row = list(a).getAdapter().getView(0, row, list(a));
        idle();
        assertEquals(a.getDrawable(R.drawable.ic_launcher).getIntrinsicWidth(),
                ((ImageView) row.findViewById(R.id.imgcover)).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void backupToPickedFolderRefusesBadNamesAndWritesXml() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Backup");
        // The folder must be new and empty; the check after the rejected names relies on that.
        assertTrue(folder.mkdirs());
        VLCSelection a = open().get();
        longPress(a, 0, R.string.vlc_selection_menu_backup);
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        FolderPicker p = pickFolder(req, "Backup");
        assertEquals(folder.getPath(), ((TextView) p.findViewById(R.id.tvpath)).getText().toString());
        shadowOf(a).receiveResult(req, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // After a folder is picked, the name dialog opens with that folder already in its path
        // field.
        assertEquals(folder.getPath(), ((EditText) d.findViewById(R.id.etfilepath)).getText().toString());

        assertEquals(a.getString(R.string.backup_file_name_null), backupName(""));
        // Each of these eight characters makes the name rejected with the same message. The folder
        // stays empty afterwards, so nothing is written for a rejected name.
        for (String bad : new String[]{"a|b", "a\\b", "a?b", "a*b", "a<b", "a\"b", "a:b", "a>b"}) {
            assertEquals(bad, a.getString(R.string.backup_file_name_contain_invalid_char), backupName(bad));
        }
        assertEquals(0, folder.list().length);
        assertEquals(a.getString(R.string.backup_file_success), backupName("home"));
        // The name gets the ".vrm" extension; the file is XML holding the controller's info, its 3
        // items, its 1 group and the group's 2 members.
        File vrm = new File(folder, "home.vrm");
        org.w3c.dom.Document doc = Common.getDomElement(VLCSelection.getStringFromFile(vrm.getPath()));
        assertEquals("Home", Common.getValue((org.w3c.dom.Element) doc.getElementsByTagName("info").item(0), "name"));
        assertEquals(3, doc.getElementsByTagName("item").getLength());
        assertEquals(1, doc.getElementsByTagName("group").getLength());
        assertEquals(2, doc.getElementsByTagName("gitem").getLength());
    }

    /** Backs up the first controller into the named sub-folder of external storage. */
    private static void backupInto(VLCSelection a, String folder) {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        longPress(a, 0, R.string.vlc_selection_menu_backup);
        Intent folderReq = shadowOf(a).getNextStartedActivityForResult().intent;
        // Skips FolderPicker and answers the folder request directly with the "file_path" extra.
        shadowOf(a).receiveResult(folderReq, Activity.RESULT_OK, new Intent().putExtra("file_path", dir.getPath()));
        idle();
        assertEquals(a.getString(R.string.backup_file_success), backupName("home"));
    }

    @Test
    public void restoreOfBackupInSubFolderGivesSameContentUnderNewIds() {
        ActivityController<VLCSelection> c = open();
        VLCSelection a = c.get();
        backupInto(a, "VRemoteBackups");
        restoreFrom(c, "VRemoteBackups");
        assertEquals(2, list(a).getAdapter().getCount());
        // The restored copy is added as a second row with a new id, the same name, key, ip and
        // phone, and the same items and group.
        vlc_model copy = (vlc_model) list(a).getAdapter().getItem(1);
        assertFalse(vid.equals(copy.getId()));
        assertEquals("Home k1 127.0.0.1 090", copy.getName() + " " + copy.getKey() + " " + copy.getIp() + " " + copy.getPhone());
        assertEquals(content(vid), content(copy.getId()));
        // Four lines: three items and one group.
        assertEquals(4, content(vid).size());
        db.Open();
        String newGid = db.getGroup(copy.getId()).get(0).getId();
        assertFalse(gid.equals(newGid));
        // Each member of the copied group points at the new controller, not the source.
        for (g_item_model i : db.getGroupItem(newGid)) assertEquals(copy.getId(), i.getVid());
        db.Close();
    }

    @Test
    public void namesWithXmlCharactersComeBackFromRestore() {
        // Quotes, ampersands and angle brackets in the controller name and an item name must come
        // back unchanged from the backup XML.
        db.Open().updateVLCInfo(vid, "Pump & Tank \"1\"", "090", "127.0.0.1", "", "k1");
        db.newVLCItem(vid, "Valve <A> & \"B\"", "O2", "OFF", "", "", "3");
        db.Close();
        ActivityController<VLCSelection> c = open();
        backupInto(c.get(), "Backups");
        restoreFrom(c, "Backups");
        vlc_model copy = (vlc_model) list(c.get()).getAdapter().getItem(1);
        assertEquals("Pump & Tank \"1\"", copy.getName());
        assertEquals(content(vid), content(copy.getId()));
    }

    @Test
    public void deletesInARowLeaveListAndDatabaseEqual() throws Exception {
        // Each load runs on its own thread; the tap returns once that thread is reading the list.
        Thread[] t = new Thread[1];
        // A single background thread runs every AsyncTask, and the factory keeps a handle to it.
        // Each submit blocks the caller until the task has finished or the thread's stack shows it
        // inside a getVLC call. A tap therefore returns while the reload may still be reading the
        // list, so each delete can overlap the load before it.
        ExecutorService bg = Executors.newSingleThreadExecutor(r -> t[0] = new Thread(r));
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            Future<?> f = bg.submit(r);
            while (!f.isDone() && !Arrays.toString(t[0].getStackTrace()).contains("getVLC")) Thread.yield();
        });
        db.Open();
        // With "Home", there are 31 controllers.
        for (int i = 1; i <= 30; i++) db.newVLC("C" + i, "", "127.0.0.1", "", "1", "k", "", "", String.valueOf(i));
        db.Close();
        VLCSelection a = open().get();
        for (int n = 30; n >= 0; n--) {
            // An empty task waits until the background thread has drained; idle then delivers the
            // results on the main thread. The count is checked after every delete, starting at 31
            // and ending at 1.
            bg.submit(() -> { }).get();
            idle();
            assertEquals(n + 1, list(a).getAdapter().getCount());
            if (n == 0) break;
            longPress(a, 0, R.string.vlc_selection_menu_delete);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // After 30 deletes from the top, the database must hold exactly the one controller still
        // shown.
        assertEquals(1, db.Open().getVLC().size());
        db.Close();
        bg.shutdown();
    }

    @Test
    public void startPageOpensSavedControllerSkipsDeletedOneAndMenuSavesList() {
        // A start page of the form "vid=…,gid=…" makes the list open that controller's VLCItem
        // screen straight away.
        Common.saveConfig(app, "startpage", "vid=" + vid + ",gid=" + gid);
        VLCSelection a = open().get();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(VLCItem.class.getName(), next.getComponent().getClassName());
        ArrayList<String> info = next.getStringArrayListExtra("vlc");
        // The "vlc" extra carries 10 strings: the id at 0, the name at 1 and the key at 6.
        assertEquals(10, info.size());
        assertEquals(vid + " Home k1", info.get(0) + " " + info.get(1) + " " + info.get(6));
        assertEquals(gid, next.getStringExtra("gid"));

        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_startpage).isVisible());
        // The menu action sets the list itself as the start page, so the next open starts nothing.
        a.onOptionsItemSelected(menu.findItem(R.id.action_startpage));
        assertEquals("vlcselection", Common.getConfig(app, "startpage"));
        assertEquals(a.getString(R.string.set_start_page_success), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(open().get()).getNextStartedActivity());

        // With the controller deleted, a start page naming it is ignored and nothing is started.
        db.Open().removeVLC(vid);
        db.Close();
        Common.saveConfig(app, "startpage", "vid=" + vid + ",gid=" + gid);
        assertNull(shadowOf(open().get()).getNextStartedActivity());
    }

    @Test
    public void drawerSoundButtonsSaveDefaultOrPickedFile() {
        VLCSelection a = open().get();
        View drawer = a.findViewById(R.id.drawer_panel);
        for (String key : SOUNDS) {
            // Each key first gets a path, so the default choice can be seen to clear it to "".
            Common.saveConfig(app, key, "/old.mp3");
            drawer.findViewWithTag(key).performClick();
            choose(a.getString(R.string.audio_menu_default));
            assertEquals(key, "", Common.getConfig(app, key));
        }
        drawer.findViewWithTag("audio_off_ok").performClick();
        choose(a.getString(R.string.audio_menu_choose_file));
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(AudioPicker.class.getName(), req.getComponent().getClassName());
        // The file picked through AudioPicker is stored only under the button's own key; the
        // others keep "".
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, pickAudio(req, "/sdcard/Music/off.mp3"));
        assertEquals("/sdcard/Music/off.mp3", Common.getConfig(app, "audio_off_ok"));
        assertEquals("", Common.getConfig(app, "audio_on_ok"));
    }

    @Test
    public void actionBarOpensDrawerWhoseSettingsButtonOpensAppSettings() {
        VLCSelection a = open().get();
        ActionBar bar = a.getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer);
        assertFalse(drawer.isDrawerVisible(GravityCompat.START));
        // The home button reports itself as handled and opens the drawer; frames lets the slide
        // finish before the visibility check.
        assertTrue(a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        frames(a);
        assertTrue(drawer.isDrawerVisible(GravityCompat.START));
        a.findViewById(R.id.btnSetting).performClick();
        assertEquals(AppSettings.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
