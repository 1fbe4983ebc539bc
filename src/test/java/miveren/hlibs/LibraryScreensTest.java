/*
 * Robolectric tests that start each library screen and dialog the way its caller does (through an
 * intent, a static starter or a click), then check the views, result intents, stored preferences
 * and files that come out. The SdVolumes shadow makes the context report two external volumes,
 * rooted in temporary folders that setUp creates for each test, so the storage picker and the data
 * move see an internal storage plus two SD cards. The static roots field is the only link between
 * the test and that shadow, so it must be set before any activity starts. setUp calls tearDown, so
 * the stored SD path and the day-night mode are reset both before and after each test. The helpers
 * drain the main looper and lay out lists, so that posted work has run and list rows exist before
 * a test clicks them.
 */
package miveren.hlibs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import miveren.hlibs.android.activity.CrashViewerActivity;
import miveren.hlibs.android.activity.GetUpdateActivity;
import miveren.hlibs.android.activity.HChangesActivity;
import miveren.hlibs.android.activity.HLoading;
import miveren.hlibs.android.activity.HPreferenceFragment;
import miveren.hlibs.android.activity.HRequestPermission;
import miveren.hlibs.android.activity.SettingActivity;
import miveren.hlibs.android.activity.WebActivity;
import miveren.hlibs.android.daynight.DayNightConfig;
import miveren.hlibs.android.database.DbTable;
import miveren.hlibs.android.dialog.DialogFacebookLogin;
import miveren.hlibs.android.dialog.FileSelector;
import miveren.hlibs.android.dialog.FlowDialog;
import miveren.hlibs.android.dialog.InputDialog;
import miveren.hlibs.android.dialog.LocationPickerDialog;
import miveren.hlibs.android.dialog.StoragePicker;
import miveren.hlibs.android.dialog.WifiSelector;
import miveren.hlibs.android.helper.StorageHelper;
import miveren.hlibs.openid.OpenSocialId;
import miveren.update.UpdateServer;
import vsys.vremote.SplashScreen;
import vsys.vremote.VLCSelection;
import vsys.vremote.common.Common;

/** The library's screens and dialogs, each started as its caller starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LibraryScreensTest.SdVolumes.class)
public class LibraryScreensTest {

    /** Two SD volumes (the default shadow has one external dir). */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class SdVolumes extends ShadowContextImpl {
        /**
         * Static because Robolectric creates the shadow itself; set in setUp before any screen
         * asks for external dirs, and if it were still null, dirs would throw a
         * NullPointerException at roots.length.
         */
        static File[] roots;

        /**
         * Builds one dir per root, in root order, and creates it, so callers always get a
         * directory that exists; with roots sd1 and sd2 and sub "files" it gives
         * sd1/Android/data/vsys.vremote/files and sd2/Android/data/vsys.vremote/files. The result
         * of mkdirs is ignored, so a dir left from an earlier call is reused.
         */
        static File[] dirs(String sub) {
            File[] d = new File[roots.length];
            for (int i = 0; i < d.length; i++) (d[i] = new File(roots[i], "Android/data/vsys.vremote/" + sub)).mkdirs();
            return d;
        }

        /**
         * The type argument is ignored: every call returns the same "files" dir on each volume.
         */
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            return dirs("files");
        }

        /**
         * Gives the cache dirs of both volumes; the data-move test reads index 1 to find where the
         * cached file must end up.
         */
        @Implementation
        protected File[] getExternalCacheDirs() {
            return dirs("cache");
        }
    }

    /**
     * A fresh folder for each test that is deleted afterwards, so sd1 and sd2 never carry files
     * from one test into the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Must come before the first screen starts, since the shadow reads roots on every call.
        SdVolumes.roots = new File[]{tmp.newFolder("sd1"), tmp.newFolder("sd2")};
        // Resets the stored state before the test too, in case an earlier test in the same sandbox
        // left it changed.
        tearDown();
    }

    @After
    public void tearDown() {
        // Puts the stored SD path back to an empty path with index 0, the same index that a
        // database failure resets storage to.
        StorageHelper.setDefaultSDPath(app, "", 0);
        DayNightConfig.setMode(1, app);
    }

    /**
     * Polls up to 250 times, 20 ms apart (about 5 seconds), so that background threads get time to
     * run, and drains the main looper each round so that their posted callbacks run as well; the
     * final assert fails the test if the condition never came true.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * A RecyclerView creates its child rows only after measure and layout; 480 by 3000 pixels,
     * both exact, is tall enough for every row these lists show. Child index i equals adapter
     * position i only because the list is never scrolled.
     */
    private static View row(RecyclerView list, int i) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        return list.getChildAt(i);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Drains the looper first so that the show() call has taken effect; the cast throws if the
     * latest dialog is not a support AlertDialog.
     */
    private static AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * A plain activity driven to resumed, used as the caller for static starters, so that the
     * intents they start can be read from its shadow.
     */
    private AppCompatActivity host() {
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(app, screen));
    }

    /**
     * setup() runs the lifecycle through create, start and resume, so the screen has read its
     * intent extras by the time it is returned.
     */
    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void write(File f, String text) throws Exception {
        // Parent dirs are created so that nested paths such as backup/b.vrm can be written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
    }

    // Job 1: the theme switches set the night mode, which holds on the next start.
    @Test
    public void settingsThemeSwitchesSetNightModeThatHolds() {
        SettingActivity s = start(SettingActivity.class);
        SwitchCompat dark = s.findViewById(R.id.sw_darktheme);
        SwitchCompat auto = s.findViewById(R.id.sw_autotheme);
        // Turning dark on sets the night mode to yes and disables the auto switch: the two
        // switches exclude each other.
        dark.performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertFalse(auto.isEnabled());

        // next start: a new process reads what was stored
        ReflectionHelpers.setStaticField(DayNightConfig.class, "loaded", false);
        // Resetting the static fields of DayNightConfig makes the next read load the mode from
        // storage, as a new process would, and setting the delegate back to follow-system shows
        // that the check below comes from the stored value and not from the earlier click.
        ReflectionHelpers.setStaticField(DayNightConfig.class, "mode", 1);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        s = start(SettingActivity.class);
        dark = s.findViewById(R.id.sw_darktheme);
        auto = s.findViewById(R.id.sw_autotheme);
        assertTrue(dark.isChecked());

        // Turning dark off gives night mode no; turning auto on then gives the auto mode and
        // disables dark, the mirror of the first case.
        dark.performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        auto.performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_AUTO, AppCompatDelegate.getDefaultNightMode());
        assertFalse(dark.isEnabled());
    }

    // Job 1: dark mode stored before a restart makes the first screen dark. The only test with this
    // (empty) instrumented package, it has a sandbox of its own, where classes load anew as in a new
    // process.
    @Test
    @Config(instrumentedPackages = "miveren.restart")
    public void storedDarkModeMakesTheFirstScreenDark() {
        // Mode 2 is the value this test expects to lead to night mode yes; it is stored first,
        // then the in-memory state is reset so the first screen has to read it back.
        DayNightConfig.setMode(2, app);
        ReflectionHelpers.setStaticField(DayNightConfig.class, "loaded", false);
        ReflectionHelpers.setStaticField(DayNightConfig.class, "mode", 1);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        VLCSelection a = start(VLCSelection.class);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        TypedValue bg = new TypedValue();
        a.getTheme().resolveAttribute(android.R.attr.colorBackground, bg, true);
        // The background colour resolved from the screen's theme shows that dark resources were
        // applied, not only the delegate mode; it is compared as hex strings so that a failure
        // prints readable values.
        assertEquals(Integer.toHexString(0xff303030), Integer.toHexString(bg.data));
    }

    /**
     * Checks that the settings screen asks StoragePicker for a result with its request code, then
     * starts the picker with that same intent so that every extra the caller put in reaches it.
     */
    private StoragePicker openPicker(SettingActivity s) {
        s.findViewById(R.id.hn_btnChangeLocation).performClick();
        ShadowActivity.IntentForResult started = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(StoragePicker.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(StoragePicker.DEF_STORAGE_PICKER_CODE, started.requestCode);
        return start(StoragePicker.class, started.intent);
    }

    // Job 2: each storage with path and free space; one without room for the data is refused.
    @Test
    public void storagePickerListsVolumesAndRefusesOneWithoutRoom() throws Exception {
        // A 1 MB file in the internal files dir is the data that any new storage must have room
        // for.
        Files.write(new File(app.getFilesDir(), "big.bin").toPath(), new byte[1024 * 1024]);
        File[] sd = SdVolumes.dirs("files");
        // Stats are block count, free blocks and available blocks; with the shadow's 4096-byte
        // blocks, 200 available blocks are 819200 bytes (800 KB) on SD 1, and 100000 blocks are
        // about 400 MB on SD 2.
        ShadowStatFs.registerStats(SdVolumes.roots[0], 1000, 200, 200);
        ShadowStatFs.registerStats(SdVolumes.roots[1], 200000, 100000, 100000);
        SettingActivity s = start(SettingActivity.class);
        StoragePicker picker = openPicker(s);

        RecyclerView list = picker.findViewById(R.id.hn_rv_list_storages);
        // Three rows: internal storage first, then one row per SD volume from the shadow.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Internal storage", text(row(list, 0), R.id.hn_tv_title));
        assertEquals("SD card 2", text(row(list, 2), R.id.hn_tv_title));
        // The path shown is the volume's files dir with a trailing slash.
        assertEquals(sd[1].getPath() + "/", text(row(list, 2), R.id.hn_tv_path));

        row(list, 1).performClick(); // 800 KB free, under the 1 MB of data
        // A refused volume leaves the picker open and shows a warning dialog instead of returning
        // a result.
        assertFalse(picker.isFinishing());
        assertEquals("Not enough free memory", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        row(list, 2).performClick();
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        // The result gives the chosen path with its trailing slash and the index of the row, 2 for
        // the second SD card.
        assertEquals(sd[1].getPath() + "/", result.getStringExtra("_data"));
        assertEquals(2, result.getIntExtra("_data_index", -1));
    }

    // Job 2: on a fresh install, picking the storage in use hands back the same path as before: nothing moves.
    @Test
    public void pickingTheStorageInUseOnAFreshInstallMovesNothing() {
        // Registers room on the parent of the files dir, so that internal storage has space to be
        // picked.
        ShadowStatFs.registerStats(app.getFilesDir().getParentFile(), 200000, 100000, 100000);
        SettingActivity s = start(SettingActivity.class);
        StoragePicker picker = openPicker(s);
        row(picker.findViewById(R.id.hn_rv_list_storages), 0).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        // The _data_pre extra carries the path in use before picking; here it equals _data, which
        // is how the settings screen sees that nothing has to move.
        assertEquals(app.getFilesDir().getPath(), result.getStringExtra("_data_pre"));
        assertEquals(result.getStringExtra("_data"), result.getStringExtra("_data_pre"));
        shadowOf(s).receiveResult(new Intent(s, StoragePicker.class), Activity.RESULT_OK, result);
        // Feeding that result back to settings must open no dialog at all.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    // Job 1: "change location" moves files, databases, backups and cache to the storage picked.
    @Test
    public void settingsMovesDataToThePickedStorage() throws Exception {
        // Both SD roots get about 400 MB, so neither is refused.
        for (File root : SdVolumes.roots) ShadowStatFs.registerStats(root, 200000, 100000, 100000);
        // The data is spread over a database, a files-dir config, a backup subfolder and the
        // cache, so that each kind of move is checked.
        File db = app.getDatabasePath("data.db");
        write(db, "db");
        write(new File(app.getFilesDir(), "user_configs.json"), "{}");
        write(new File(app.getFilesDir(), "backup/b.vrm"), "bk");
        write(new File(app.getCacheDir(), "c.tmp"), "cc");

        SettingActivity s = start(SettingActivity.class);
        StoragePicker picker = openPicker(s);
        // Row 2 is the second SD card; its result is handed back to settings to start the move.
        row(picker.findViewById(R.id.hn_rv_list_storages), 2).performClick();
        shadowOf(s).receiveResult(new Intent(s, StoragePicker.class), Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // The move ends in System.exit on the main looper: wait without idling it.
        File sd2 = SdVolumes.dirs("files")[1];
        // Each file is expected at the same relative place under the second volume: files and
        // backups under its files dir, the database under files/databases, the cache file under
        // its cache dir.
        File[] moved = {new File(sd2, "user_configs.json"), new File(sd2, "databases/data.db"),
                new File(sd2, "backup/b.vrm"), new File(SdVolumes.dirs("cache")[1], "c.tmp")};
        // Sleeps up to about 5 seconds without draining the looper; if the files never appear, the
        // reads below throw.
        for (int i = 0; i < 250 && !Arrays.stream(moved).allMatch(File::exists); i++) Thread.sleep(20);
        // The texts follow the order of the moved array.
        String[] texts = {"{}", "db", "bk", "cc"};
        for (int i = 0; i < 4; i++) assertEquals(texts[i], new String(Files.readAllBytes(moved[i].toPath())));
        // The sources are gone after the move.
        assertFalse(db.exists());
        assertFalse(new File(app.getCacheDir(), "c.tmp").exists());
    }

    // Job 3: a newer beta build is told of; the APK downloads, resumes after a failure, installs.
    @Test
    public void betaUpdateTellsOfNewBuildAndDownloadsWithResume() throws Exception {
        // The server serves files from a stubs folder relative to the working directory.
        File files = new File("stubs/miveren/update/files");
        UpdateServer server = new UpdateServer(0, files);
        // The static server address is saved so that the finally block can restore it for other
        // tests.
        String hnsv = GetUpdateActivity.HNSV;
        GetUpdateActivity.HNSV = server.url();
        try {
            // The check runs in the background and reports through a toast naming build 2.
            GetUpdateActivity.betaCheck(app);
            idleUntil(() -> ShadowToast.getLatestToast() != null);
            assertEquals("New beta version 2 VRemote is available", ShadowToast.getTextOfLatestToast());

            // getBeta starts the update screen from the application; that intent is captured and
            // reused for both screens below.
            GetUpdateActivity.getBeta(app, 2);
            Intent open = shadowOf(app).getNextStartedActivity();
            // The server is stopped before the download starts, so the first attempt fails.
            server.stop();
            GetUpdateActivity up = start(GetUpdateActivity.class, open);
            Button update = up.findViewById(R.id.btnUpdate);
            byte[] apk = Files.readAllBytes(new File(files, "vsys.vremote/app-beta.apk").toPath());
            // an earlier broken-off download left 40 bytes
            Files.write(new File(StorageHelper.getFirstSDPath(up) + "download_cache").toPath(), Arrays.copyOf(apk, 40));
            update.performClick();
            // After a failure the button shows again, now labelled Resume, along with a failure
            // toast.
            idleUntil(() -> update.getVisibility() == View.VISIBLE);
            assertEquals("Resume", update.getText().toString());
            assertEquals("Download failed", ShadowToast.getTextOfLatestToast());

            // The server is restarted on the port taken from the update URL in the intent, so that
            // the screen's stored URL works again.
            server = new UpdateServer(new URL(open.getStringExtra(GetUpdateActivity.DEF_EXTRA_UPDATE)).getPort(), files);
            update.performClick();
            // Waits until the screen starts the install intent.
            idleUntil(() -> shadowOf(up).peekNextStartedActivity() != null);
            Intent install = shadowOf(up).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The installed file must equal the whole APK, 40 leftover bytes included, with the
            // progress bar at 100.
            assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
            assertEquals(100, ((ProgressBar) up.findViewById(R.id.progressBar)).getProgress());

            // A second screen started from the same intent is closed by its cancel button.
            GetUpdateActivity other = start(GetUpdateActivity.class, open);
            other.findViewById(R.id.btnCancel).performClick();
            assertTrue(other.isFinishing());
        } finally {
            // Stops whichever server is live, even when an assert fails, and restores the address.
            server.stop();
            GetUpdateActivity.HNSV = hnsv;
        }
    }

    // Job 4: crash text shown, shared, cleared; changes from assets; web page "url" under "title".
    @Test
    public void crashViewerChangesAndWebPage() throws Exception {
        String crash = "RuntimeException: boom";
        // The crash viewer reads its text from the default preferences under st_lastcrash.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("st_lastcrash", crash).apply();
        CrashViewerActivity c = start(CrashViewerActivity.class);
        assertEquals(crash, text(c.getWindow().getDecorView(), R.id.text));
        shadowOf(c).clickMenuItem(R.id.mn_share);
        Intent chooser = shadowOf(c).getNextStartedActivity();
        // Share starts a chooser whose wrapped intent carries the crash as EXTRA_TEXT.
        assertEquals(crash, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(c).clickMenuItem(R.id.mn_clear);
        // Clear stores an empty string, not a removal, and closes the screen.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("st_lastcrash", null));
        assertTrue(c.isFinishing());

        HChangesActivity ch = start(HChangesActivity.class);
        // The changes text must match the asset file read from the source tree as UTF-8.
        assertEquals(new String(Files.readAllBytes(new File("src/main/assets/change.txt").toPath()), "UTF-8"),
                text(ch.getWindow().getDecorView(), R.id.htextview_changes));
        assertEquals("What's new", ch.getTitle().toString());

        AppCompatActivity host = host();
        // The static starter passes the URL and the title, which the web screen loads and uses as
        // its title.
        WebActivity.start("http://127.0.0.1/help.html", "Help", host);
        Intent open = shadowOf(host).getNextStartedActivity();
        WebActivity web = start(WebActivity.class, open);
        assertEquals("http://127.0.0.1/help.html", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("Help", web.getTitle().toString());
    }

    // Job 5: text, password and confirm dialogs, with validators and callbacks.
    @Test
    public void inputDialogsValidateAndCallBack() {
        AppCompatActivity host = host();
        List<String> got = new ArrayList<>();
        // got.add always returns true, so the validator records every submission and then accepts
        // only text longer than 3 characters: "abc" keeps the dialog open and "abcd" closes it.
        InputDialog.showGetStringInput(host, "Name", "abc", s -> got.add(s) && s.length() > 3);
        AlertDialog d = latestDialog();
        EditText e = d.findViewById(R.id.editText);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(d.isShowing());
        e.setText("abcd");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(d.isShowing());
        assertEquals(Arrays.asList("abc", "abcd"), got);

        // The password dialog is a different class of the same name, from the helper package.
        miveren.hlibs.android.helper.InputDialog.showGetPasswordInput(host, "Key", s -> got.add(s));
        d = latestDialog();
        e = d.findViewById(R.id.editText);
        // Only the variation bits are compared, since the input type also holds the text class
        // bit.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, e.getInputType() & InputType.TYPE_MASK_VARIATION);
        e.setText("pw");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(d.isShowing());
        // Index 2, since the two text submissions came first.
        assertEquals("pw", got.get(2));

        InputDialog.BuildConfirmDialog(host, "Delete?", "Sure?", () -> got.add("confirmed"));
        d = latestDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper is drained before checking, so the confirm callback has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("confirmed", got.get(3));
        assertFalse(d.isShowing());

        // a builder with a layout shown a second time
        InputDialog twice = InputDialog.Build(host, R.layout.hn_item_one_input);
        twice.Show();
        latestDialog().dismiss();
        twice.Show();
        assertTrue(latestDialog().isShowing());
        assertTrue(latestDialog().findViewById(R.id.editText) == twice.view.findViewById(R.id.editText));
    }

    // Job 6: one folder's files by suffix, and the Wi-Fi scan results; each returns the tapped item.
    @Test
    public void fileAndWifiSelectorsReturnTheTappedItem() throws Exception {
        // The folder holds a match, a file with another suffix, and a directory named with the
        // suffix; the single row shows that both of the others are left out.
        File dir = tmp.newFolder("backups");
        write(new File(dir, "home.vrm"), "");
        write(new File(dir, "notes.txt"), "");
        new File(dir, "old.vrm").mkdir();
        AppCompatActivity host = host();
        FileSelector.startFileSelector(host, ".vrm", dir.getPath());
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(FileSelector.DEF_FILE_SELECTOR, started.requestCode);
        FileSelector sel = start(FileSelector.class, started.intent);
        RecyclerView list = sel.findViewById(R.id.rcListFiles);
        assertEquals(1, list.getAdapter().getItemCount());
        row(list, 0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(sel).getResultCode());
        // The result gives the full path of the tapped file under _select_path.
        assertEquals(new File(dir, "home.vrm").getPath(), shadowOf(sel).getResultIntent().getStringExtra("_select_path"));

        List<ScanResult> scan = new ArrayList<>();
        // Two fake scan results, each BSSID made from its SSID, so the result can be matched to
        // the row tapped.
        for (String n : new String[]{"Home", "Office"}) {
            ScanResult r = new ScanResult();
            r.SSID = n;
            r.BSSID = "bssid-" + n;
            scan.add(r);
        }
        shadowOf((WifiManager) app.getSystemService(WifiManager.class)).setScanResults(scan);
        WifiSelector wifi = start(WifiSelector.class);
        // Row 1 is "Office", the scan results being listed in the order given.
        row(wifi.findViewById(R.id.hn_rcvListWifi), 1).performClick();
        assertTrue(wifi.isFinishing());
        assertEquals("Office", shadowOf(wifi).getResultIntent().getStringExtra("_ssid"));
        assertEquals("bssid-Office", shadowOf(wifi).getResultIntent().getStringExtra("_bssid"));
    }

    // Job 8: a database that can't open tells the user, and storage goes back to internal.
    @Test
    public void databaseFailureTellsTheUser() throws Exception {
        AppCompatActivity host = host();
        // Storage is set to the first SD volume with index 1, so the reset to internal can be
        // seen.
        StorageHelper.setDefaultSDPath(host, SdVolumes.dirs("files")[0].getPath() + "/", 1);
        // The database path lies under an ordinary file, which can't be a directory, so the
        // database can't open.
        DbTable.createExtenalInstant(host, null, tmp.newFile("blocked").getPath() + "/data.db", 1);
        assertEquals(app.getString(R.string.hn_database_failed), text(latestDialog().getWindow().getDecorView(), android.R.id.message));
        // After the failure the stored path is the internal files dir and the index is 0.
        assertEquals(app.getFilesDir().getPath(), StorageHelper.getDefaultSDPath(host));
        assertEquals(0, StorageHelper.getPathIndex(host));
    }

    // Job 9: the companion sign-in app when installed, else the in-app dialog.
    @Test
    public void signInUsesCompanionElseDialog() throws Exception {
        // With activity checks on, starting an activity that nothing resolves throws, so the
        // in-app dialog must be a real activity of the app.
        shadowOf(app).checkActivities(true);
        AppCompatActivity host = host();
        // With no companion app installed, the in-app dialog is started for a result, with the
        // login URL as the fb_login_url extra.
        OpenSocialId.startFacebookLogin(host, "http://127.0.0.1/login");
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(DialogFacebookLogin.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(OpenSocialId.DEF_FB_LOGIN_RS_CODE, started.requestCode);
        assertEquals("http://127.0.0.1/login", started.intent.getStringExtra("fb_login_url"));

        // Registering the companion activity with a launcher filter makes it resolvable, and the
        // same call now starts it instead.
        ComponentName companion = new ComponentName("miveren.openid", "miveren.openid.Facebook");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(companion);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(companion, launcher);
        OpenSocialId.startFacebookLogin(host, "http://127.0.0.1/login");
        assertEquals(companion, shadowOf(host).getNextStartedActivityForResult().intent.getComponent());
    }

    // Job 10: dialog-styled bases size their windows; FullScreenDialog applies the stored mode.
    @Test
    public void dialogBasesSizeTheirWindows() {
        // The settings screen fills the width and wraps its height.
        LayoutParams p = start(SettingActivity.class).getWindow().getAttributes();
        assertEquals(LayoutParams.MATCH_PARENT, p.width);
        assertEquals(LayoutParams.WRAP_CONTENT, p.height);
        // FlowDialog wraps its width once content is set.
        FlowDialog flow = start(FlowDialog.class);
        flow.setContentView(R.layout.hn_storage_picker);
        assertEquals(LayoutParams.WRAP_CONTENT, flow.getWindow().getAttributes().width);

        // The mode is stored before the screen starts, so that its configuration already carries
        // night mode.
        DayNightConfig.setMode(2, app);
        LocationPickerDialog loc = start(LocationPickerDialog.class);
        assertEquals(LayoutParams.MATCH_PARENT, loc.getWindow().getAttributes().width);
        assertEquals(Configuration.UI_MODE_NIGHT_YES, loc.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    /** A root screen with a button and a nested screen with another. */
    public static class NestedPrefs extends HPreferenceFragment {
        /**
         * Records the key of each button click, in order.
         */
        final List<String> clicked = new ArrayList<>();

        @Override
        public void onCreatePreferences(Bundle state, String rootKey) {
            // The nested screen is added to the root first, so it is root preference 0; "web" goes
            // on the root and "reset" inside the nested screen.
            PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getContext());
            PreferenceScreen inner = getPreferenceManager().createPreferenceScreen(getContext());
            inner.setTitle("Advanced");
            root.addPreference(inner);
            for (String key : new String[]{"web", "reset"}) {
                Preference p = new Preference(getContext());
                p.setKey(key);
                (key.equals("web") ? root : inner).addPreference(p);
            }
            setPreferenceScreen(root);
            setTitle("Settings");
            // "web" opens WebActivity when clicked; "reset" runs the callback.
            registerButton("web", WebActivity.class);
            registerButton("reset", p -> clicked.add(p.getKey()));
        }
    }

    // Job 10: HPreferenceFragment opens nested screens, goes back with Up, and runs its buttons.
    @Test
    public void preferenceFragmentNestsScreensAndRunsButtons() {
        AppCompatActivity host = host();
        NestedPrefs prefs = new NestedPrefs();
        // commitNow attaches the fragment at once, so its preferences exist before the clicks
        // below.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, prefs).commitNow();
        PreferenceScreen root = prefs.getPreferenceScreen();
        // Clicking the button preference starts WebActivity from the host.
        prefs.findPreference("web").performClick();
        assertEquals(WebActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        ((PreferenceScreen) root.getPreference(0)).performClick();
        // Opening the nested screen swaps the fragment's preference screen and sets the host title
        // to the nested screen's title.
        assertEquals("Advanced", host.getTitle().toString());
        // Preference 0 of the nested screen is "reset", so the callback records its key.
        prefs.getPreferenceScreen().getPreference(0).performClick();
        assertEquals(Arrays.asList("reset"), prefs.clicked);

        // The home item goes back up to the root screen and to the fragment's own title.
        prefs.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(root, prefs.getPreferenceScreen());
        assertEquals("Settings", host.getTitle().toString());

        // a nested screen without a title keeps the fragment's title
        root.getPreference(0).setTitle((CharSequence) null);
        // A nested screen with no title leaves the fragment's title in place.
        root.getPreference(0).performClick();
        assertEquals("Settings", host.getTitle().toString());
    }

    // Job 10: a permission request without a callback, granted already or answered later.
    @Test
    public void permissionRequestWithoutCallback() {
        // CALL_PHONE is granted before the screen starts, so only RECORD_AUDIO is still missing.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        HRequestPermission screen = start(HRequestPermission.class);
        // A null callback is passed for both requests.
        screen.setPermissions(new String[]{Manifest.permission.CALL_PHONE}, null);
        screen.setPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, null);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // The reply to the last request is fed back; with no callback to call, the screen must
        // still stay open.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(screen.isFinishing());
    }

    // Job 10: the splash asks only what is missing, goes on after denials, and applies the language.
    @Test
    public void splashAsksMissingPermissionsAndAppliesLanguage() {
        // The default locale is saved, since applying the stored language can change it.
        Locale before = Locale.getDefault();
        try {
            // Stores the language vi, with the overlay permission and CALL_PHONE already granted.
            Common.saveConfig(app, "lang", "vi");
            ShadowSettings.setCanDrawOverlays(true);
            shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
            // Started with the launch intent of the package, as the home screen would start it.
            SplashScreen splash = start(SplashScreen.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
            List<String> missing = Arrays.asList(asked.requestedPermissions);
            assertTrue(missing.contains(Manifest.permission.RECORD_AUDIO) && !missing.contains(Manifest.permission.CALL_PHONE));
            // Every permission asked is denied, one result per requested permission.
            int[] denied = new int[missing.size()];
            Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
            splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
            // Moves the looper clock 400 ms forward, so that the delayed move to the next screen
            // runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            assertEquals("vsys.vremote.VLCSelection", shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

            HChangesActivity next = start(HChangesActivity.class);
            // A screen started later still gets vi as its first locale.
            assertEquals("vi", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
        } finally {
            // The static locale of HLoading is cleared, so it doesn't carry over into other tests.
            HLoading.mLocale = null;
            Locale.setDefault(before);
        }
    }
}
