/*
 * Runs the library's calls under Robolectric against the test application. JSON and DbTable
 * round-trip values through small holder classes declared here, while the storage, settings and
 * config tests share the files folder and default preferences. resetStatics clears the static
 * storage choice and cached user config around each test, so tests need no order. idle lets work
 * posted from other threads run on the main looper before results are checked.
 */
package miveren.hlibs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import miveren.hlibs.android.arrays.ByteUlts;
import miveren.hlibs.android.configs.AppConfigs;
import miveren.hlibs.android.database.DbTable;
import miveren.hlibs.android.helper.Assets;
import miveren.hlibs.android.helper.DateFormater;
import miveren.hlibs.android.helper.Random;
import miveren.hlibs.android.helper.ShareStorage;
import miveren.hlibs.android.helper.SimpleSpanBuilder;
import miveren.hlibs.android.helper.StorageHelper;
import miveren.hlibs.android.helper.Storages;
import miveren.hlibs.android.helper.Ui;
import miveren.hlibs.android.longtimes.LongTimes;
import miveren.hlibs.android.models.UserConfigs;
import miveren.hlibs.android.systems.Encrypt;
import miveren.hlibs.java.JSON;
import miveren.hlibs.java.Lang;
import miveren.hlibs.java.S;
import miveren.hlibs.java.Ults;
import miveren.hlibs.other.Delays;
import miveren.hlibs.other.Lunar;

/** The library's non-screen calls: JSON, text, lunar calendar, delays, storage, settings, tables, AES. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {

    /**
     * Covers int, long, double, boolean and their boxed forms, so each column type's write and
     * read path is tested, and _id is read back as the row key 1, 2.
     */
    public static class Song {
        int _id;
        String name;
        int plays;
        long played;
        double rate;
        boolean liked;
        Boolean fav;
        Long seen;
        Integer stars;
    }

    /** A table that is its own row, as Insert(null) and Remove(keys) expect. */
    public static class Note extends DbTable {
        int _id;
        String text;

        public Note(Context context) {
            // Passes its own class as the only table, with a notes.db path and version 1, so its
            // rows live in a different file from tables made by createInstant.
            super(context, Collections.singletonList(Note.class), DbTable.getDbPath(context, "notes.db"), 1);
        }
    }

    public static class Item {
        String name;
        /**
         * Starts at -1 so a test can tell a field deserialize skipped from one it set to 0.
         */
        int count = -1;
        double price;
        boolean ok;
    }

    public static class NoDefault {
        /**
         * With no no-argument constructor, deserialize cannot build this class and returns null.
         */
        public NoDefault(int x) {}
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Running both before and after each test stops a failing test from leaving external storage
     * chosen or a stale config cached for the next one.
     */
    @Before
    @After
    public void resetStatics() throws Exception {
        // Storage root and cached user configs are static: reset them.
        StorageHelper.setDefaultSDPath(app, "", 0);
        UserConfigs.userconfigs = null;
    }

    private static void idle() throws InterruptedException {
        // The sleep gives other threads time to post their work, and idle then runs everything
        // queued on the main looper; callers loop this to wait in small steps.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void jsonParsesTypedValuesFiltersAndMaps() throws Exception {
        JSONObject jo = JSON.getJO("{\"n\":3,\"s\":\"x\",\"d\":2.5,\"b\":true,\"t\":1700000000000,"
                + "\"list\":[{\"k\":1},{\"k\":2},{\"k\":3}]}");
        assertEquals(3, (int) JSON.getInt(jo, "n"));
        assertEquals("x", JSON.getString(jo, "s"));
        assertEquals(2.5, JSON.getDouble(jo, "d"), 0);
        assertTrue(JSON.getBoolean(jo, "b"));
        // A value past int range must come back whole as a long.
        assertEquals(1700000000000L, JSON.getLong(jo, "t"));

        JSONArray list = JSON.getJA(jo, "list");
        // Of k values 1, 2 and 3, only 2 and 3 pass the filter, hence length 2.
        JSONArray big = JSON.filterArray(list, o -> JSON.getInt(o, "k") > 1);
        assertEquals(2, big.length());
        assertEquals(3, (int) JSON.getInt(JSON.getInArray(list, o -> JSON.getInt(o, "k") == 3), "k"));
        assertTrue(JSON.containInArray(list, o -> JSON.getInt(o, "k") == 2));
        // Removing index 0 from three entries leaves 2.
        assertEquals(2, JSON.Remove(list, 0).length());

        Item item = (Item) JSON.deserialize(Item.class, "{\"name\":\"pen\",\"count\":4,\"price\":1.5,\"ok\":true}");
        assertEquals("pen", item.name);
        assertEquals(4, item.count);
        assertEquals(1.5, item.price, 0);
        assertTrue(item.ok);
    }

    @Test
    public void jsonBadInputGivesDefaults() {
        // Malformed or null text gives an empty object or array, not an exception.
        assertEquals(0, JSON.getJO("{not json").length());
        assertEquals(0, JSON.getJO((String) null).length());
        assertEquals(0, JSON.getJA("[1,").length());
        JSONObject jo = JSON.getJO("{\"n\":\"abc\",\"o\":[1]}");
        // "abc" is not a number and null is not an object, so both give 0.
        assertEquals(0, (int) JSON.getInt(jo, "n"));
        assertEquals(0, (int) JSON.getInt(null, "n"));
        assertEquals("", JSON.getString(jo, "missing"));
        assertFalse(JSON.getBoolean(jo, "n"));
        // "o" holds an array, so asking for an object there gives an empty one.
        assertEquals(0, JSON.getJO(jo, "o").length());
        assertNull(JSON.getInArray(new JSONArray(), o -> true));
        // With no match getInArray gives null, and a null array gives null from filterArray, not
        // an empty array.
        assertNull(JSON.filterArray(null, o -> true));
        // A missing key or a wrong type skips only that field.
        Item item = (Item) JSON.deserialize(Item.class, "{\"name\":\"pen\",\"count\":\"many\"}");
        assertEquals("pen", item.name);
        // "many" cannot become an int, so count keeps its initial -1 while name is still set.
        assertEquals(-1, item.count);
        assertNull(JSON.deserialize(NoDefault.class, "{}"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void textAndMiscHelpers() throws Exception {
        // The "." is taken literally, since a regex split on "." would give no parts.
        assertArrayEquals(new String[]{"a", "b", "c"}, S.split("a.b.c", "."));
        // Text before the first [[lang]] marker is the fallback, so "de", which has no section,
        // gets "Hi".
        assertEquals("Chào", S.translate("vi", "Hi[[vi]]Chào[[fr]]Salut"));
        assertEquals("Hi", S.translate("de", "Hi[[vi]]Chào[[fr]]Salut"));
        assertEquals("mid", S.fromXtoY("<a>mid</a>", "<a>", "</a>"));
        assertEquals(2, S.indexInArray(new String[]{"ha", "hanoi"}, "Hanoi city"));
        // Commas and a dot still count as digits only, but a letter does not.
        assertTrue(S.isContainDigitOnly("1,200.5"));
        assertFalse(S.isContainDigitOnly("12a"));

        assertEquals("da nang", Lang.getLatinVie("Đà Nẵng"));
        // Outer spaces are trimmed, ":" and "!" are dropped, case and diacritics are flattened,
        // and the extension's dot is kept.
        assertEquals("bai hat xin chao.mp3", Lang.getLatin8bitFileName(" Bài hát: Xin chào!.mp3 "));

        // The well-known MD5 hex digest of "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Ults.md5("abc"));
        // Seconds, not milliseconds, allowing 1 second for the clock to tick.
        assertTrue(Math.abs(Ults.getIntTimeSpan() - System.currentTimeMillis() / 1000) <= 1);
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("galaxy s9");
        // The manufacturer is capitalised and put before the model.
        assertEquals("Samsung galaxy s9", Ults.getDeviceName());
        ShadowBuild.setModel("samsung SM-G960");
        // When the model already starts with the manufacturer it is not repeated, and only its
        // first letter is capitalised.
        assertEquals("Samsung SM-G960", Ults.getDeviceName());
        // xhdpi means density 2, so 10 becomes 20.
        assertEquals(20, Ults.toPixels(10, app));

        assertTrue(Random.getRandomString(24).matches("[0-9A-Za-z]{24}"));
        Calendar tet = Calendar.getInstance();
        tet.set(2024, Calendar.FEBRUARY, 10);
        // The day set is a Saturday, which has the full name "thứ bảy" and the short form "T7".
        assertEquals("thứ bảy", DateFormater.getViDateOfWeek(tet));
        assertEquals("T7", DateFormater.getVSDOW(tet));
        assertTrue(DateFormater.getTimeShortVi().matches("\\d\\d:\\d\\d (sáng|chiều)"));

        SpannableStringBuilder span = new SimpleSpanBuilder().append("Hi ")
                .append("there", new StyleSpan(Typeface.BOLD)).build();
        assertEquals("Hi there", span.toString());
        StyleSpan bold = span.getSpans(0, span.length(), StyleSpan.class)[0];
        // "Hi " is 3 characters, so the bold span over "there" runs from 3 to 8.
        assertEquals(3, span.getSpanStart(bold));
        assertEquals(8, span.getSpanEnd(bold));

        TextView tv = new TextView(app);
        LongTimes.setTextHtml(tv, "<b>bold</b> text");
        // The markup is rendered, so only the plain text remains.
        assertEquals("bold text", tv.getText().toString());

        // The toast is requested from a non-main thread; join waits for the request and idle runs
        // what it posted, and only then does the toast exist.
        Thread worker = new Thread(() -> Ui.showUiToast(app, "saved"));
        worker.start();
        worker.join();
        idle();
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Each case is checked both ways: solar to lunar must give {day, month, year, leap flag}, and
     * that array must convert back to the same solar day. 7.0 is the UTC+7 offset that the
     * comments below compare with UTC+8.
     */
    private static void assertLunar(int[] lunar, int d, int m, int y) {
        assertArrayEquals(lunar, Lunar.convertSolar2Lunar(d, m, y, 7.0));
        assertArrayEquals(new int[]{d, m, y}, Lunar.convertLunar2Solar(lunar[0], lunar[1], lunar[2], lunar[3], 7.0));
    }

    @Test
    public void lunarTetBeforeAndAfter2000() {
        // Each case is day 1 of month 1, with the solar day of a lunar new year on each side of
        // 2000.
        assertLunar(new int[]{1, 1, 1995, 0}, 31, 1, 1995);
        assertLunar(new int[]{1, 1, 1998, 0}, 28, 1, 1998);
        assertLunar(new int[]{1, 1, 2024, 0}, 10, 2, 2024);
        assertEquals("Tháng Giêng", Lunar.getLunarMont(1));
    }

    @Test
    public void lunarLeapMonthsAndYearEdges() {
        assertLunar(new int[]{1, 4, 2020, 0}, 23, 4, 2020);
        assertLunar(new int[]{30, 4, 2020, 0}, 22, 5, 2020);
        // Month 4 of 2020 appears twice. The regular one ends on its 30th day, and the copy with
        // leap flag 1 starts on the next solar day.
        assertLunar(new int[]{1, 4, 2020, 1}, 23, 5, 2020);
        assertLunar(new int[]{1, 2, 2023, 1}, 22, 3, 2023);
        assertLunar(new int[]{1, 3, 2023, 0}, 20, 4, 2023);
        // Before 2000: 1998 leap 5th month; 1995 leap 8th starts on the 24th in UTC+7 (25th in UTC+8).
        assertLunar(new int[]{1, 5, 1998, 1}, 24, 6, 1998);
        assertLunar(new int[]{1, 8, 1995, 1}, 24, 9, 1995);
        // Last day of a lunar year falls in the next solar year.
        assertLunar(new int[]{30, 12, 1994, 0}, 30, 1, 1995);
        assertLunar(new int[]{30, 12, 2023, 0}, 9, 2, 2024);
        assertLunar(new int[]{5, 12, 1989, 0}, 1, 1, 1990);
        // A leap flag on a month that is not that year's leap month.
        assertArrayEquals(new int[]{0, 0, 0}, Lunar.convertLunar2Solar(1, 3, 2020, 1, 7.0));
    }

    @Test
    public void delaysCountsDownAndCancels() throws Exception {
        List<Integer> left = Collections.synchronizedList(new ArrayList<>());
        AtomicBoolean finished = new AtomicBoolean();
        // 2500 ms reports 1 and then 0 seconds left, each time returning false to keep going, and
        // then runs the finish callback. The loop allows about 5 seconds.
        Delays.postOneSecondDelay(2500, s -> { left.add(s); return false; }, () -> finished.set(true));
        for (int i = 0; i < 250 && !finished.get(); i++) idle();
        assertTrue(finished.get());
        assertEquals(Arrays.asList(1, 0), left);

        List<Integer> cancelled = Collections.synchronizedList(new ArrayList<>());
        AtomicBoolean cancelledFinished = new AtomicBoolean();
        // Returning true at the first tick stops the countdown, so only 0 is recorded and finish
        // never runs even after about 2.5 seconds of idling.
        Delays.postOneSecondDelay(1500, s -> { cancelled.add(s); return true; }, () -> cancelledFinished.set(true));
        for (int i = 0; i < 125; i++) idle();
        assertEquals(Collections.singletonList(0), cancelled);
        assertFalse(cancelledFinished.get());
    }

    @Test
    public void storageFilesFoldersAndAssets() throws Exception {
        ShareStorage storage = new ShareStorage(app);
        String files = app.getFilesDir().getPath() + "/";
        // With internal storage chosen, saveRef writes "<name>.json" in the files folder.
        storage.saveRef("prefs", JSON.getJO("{\"a\":1}"));
        assertEquals(1, (int) JSON.getInt(storage.loadRef("prefs"), "a"));
        assertTrue(new File(files + "prefs.json").exists());
        // Missing names give "" and an empty array, not exceptions.
        assertEquals("", storage.load("missing"));
        assertEquals(0, storage.loadRefArray("missing").length());

        ShareStorage.writeText(storage.getFiles("note.txt"), "Xin chào");
        assertEquals("Xin chào", ShareStorage.readText(files + "note.txt"));
        // readStringFile adds a newline after each line it reads, but readText does not.
        assertEquals("Xin chào\n", Assets.readStringFile(files + "note.txt"));

        assertEquals(app.getCacheDir().getPath() + "/pic.png", storage.getCache("pic.png"));
        assertFalse(storage.checkCacheFile("pic.png"));
        ShareStorage.writeText(storage.getCache("pic.png"), "x");
        assertTrue(storage.checkCacheFile("pic.png"));
        storage.cleanCache();
        // cleanCache deletes what getCache pointed to.
        assertFalse(storage.checkCacheFile("pic.png"));

        assertEquals(app.getDataDir().getPath() + "/databases/", storage.getDbFolder());
        // Asking for the folder also creates it.
        assertTrue(new File(storage.getDbFolder()).isDirectory());
        assertEquals(files + "backup/", storage.getBackupFolder());
        assertTrue(new File(storage.getBackupFolder()).isDirectory());
        assertTrue(new File(storage.getDataFolder("x")).getParentFile().isDirectory());

        assertTrue(Assets.readAssetText(app, "change.txt").startsWith("What's new"));
        assertEquals("", Assets.readAssetText(app, "none.txt"));
        // A missing asset gives "" as text and zero bytes.
        assertEquals(0, Assets.readAssetByte(app, "none.txt").length);
        // 5,000,000 / 1024 = 4882.8, shown truncated to 4,882 with a grouping comma.
        assertEquals("4,882KB", Storages.formatSize(5_000_000));
        // Above zero because earlier steps wrote files there.
        assertTrue(Storages.getDirectorySize(new File(files)) > 0);
    }

    @Test
    public void storageFollowsChosenExternalStorage() {
        // Entry 1 of the list is an external path ending in "/", so names append straight onto it.
        String sd = StorageHelper.getListSDPath(app).optString(1);
        assertTrue(sd.endsWith("/"));
        StorageHelper.setDefaultSDPath(app, sd, 1);
        ShareStorage storage = new ShareStorage(app);
        assertEquals(sd + "f.txt", storage.getFiles("f.txt"));
        // Cache follows the first external cache folder, not the chosen path.
        assertEquals(app.getExternalCacheDirs()[0].getPath() + "/c", storage.getCache("c"));
        assertEquals(sd + "databases/", storage.getDbFolder());
        storage.saveRef("on_sd", JSON.getJO("{\"a\":2}"));
        assertTrue(new File(sd + "on_sd.json").exists());

        // Switching back resets the index to 0 and sends files to the internal folder again.
        StorageHelper.setDefaultToIntenal(app);
        assertEquals(0, StorageHelper.getPathIndex(app));
        assertEquals(app.getFilesDir().getPath() + "/f.txt", new ShareStorage(app).getFiles("f.txt"));
    }

    @Test
    public void settingsStores() throws Exception {
        AppConfigs.putBool(app, "dark", true);
        AppConfigs.putString(app, "lang", "vi");
        assertTrue(AppConfigs.getBool(app, "dark"));
        assertEquals("vi", AppConfigs.getString(app, "lang"));
        AppConfigs.remove(app, "lang");
        assertEquals("", AppConfigs.getString(app, "lang"));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("people", new HashSet<>(Arrays.asList("a", "b"))).apply();
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), AppConfigs.getList(app, "people"));

        // The config is read from the file ShareStorage saved under DEF_KEY_UCONFIG. resetStatics
        // cleared the cache, so this read starts fresh.
        new ShareStorage(app).saveRef(UserConfigs.DEF_KEY_UCONFIG, JSON.getJO("{\"enable_betatest\":true}"));
        assertTrue(UserConfigs.isBetaTest(app));
        // getConfig returns the cached object, changed in place here, and saveConfig writes it
        // back; reloadConfig then shows that both changes were stored.
        UserConfigs.getConfig(app).put(UserConfigs.DEF_KEY_BETATEST, false).put("theme", 2);
        UserConfigs.saveConfig(app);
        JSONObject saved = new UserConfigs().reloadConfig(app);
        assertFalse(UserConfigs.isBetaTest(app));
        assertEquals(2, saved.getInt("theme"));
    }

    @Test
    public void dbTableMapsClassToTable() {
        DbTable table = DbTable.createInstant(app, Collections.singletonList(Song.class), "songs.db", 1);
        Song a = new Song();
        a.name = "Hello";
        a.plays = 3;
        a.played = 1700000000123L;
        a.rate = 4.5;
        a.liked = true;
        // Insert returns the new row id, 1 and then 2.
        assertEquals(1, table.Insert(a));
        Song b = new Song();
        b.name = "Bye";
        assertEquals(2, table.Insert(b));
        assertTrue(new File(DbTable.getDbPath(app, "songs.db")).exists());

        // A where clause with "?" placeholders and arguments returns the first matching row as a
        // Song.
        Song got = (Song) table.Get(Song.class, "name=?", new String[]{"Hello"});
        assertEquals(1, got._id);
        assertEquals(3, got.plays);
        got.name = "Hello again";
        got.plays = 4;
        // Update matches on _id and returns how many rows changed.
        assertEquals(1, table.Update(got));
        assertEquals("Hello again", ((Song) table.Get(Song.class, "_id=1")).name);
        assertEquals(2, table.getList(Song.class).size());
        // Remove takes a row object and returns 1 for the one row deleted.
        assertEquals(1, table.Remove(table.Get(Song.class, "name=?", new String[]{"Bye"})));
        assertEquals(1, table.getList(Song.class).size());
    }

    @Test
    public void dbTableColumnTypesRoundTrip() {
        DbTable table = DbTable.createInstant(app, Collections.singletonList(Song.class), "types.db", 1);
        Song a = new Song();
        a.name = "x";
        a.played = 1700000000123L;
        a.rate = 4.5;
        a.liked = true;
        a.fav = true;
        a.seen = 1700000000456L;
        a.stars = 5;
        table.Insert(a);
        // Get and getList must decode every column type the same way.
        for (Object o : new Object[]{table.Get(Song.class, null), table.getList(Song.class).get(0)}) {
            Song s = (Song) o;
            assertEquals(1700000000123L, s.played);
            assertEquals(4.5, s.rate, 0);
            assertTrue(s.liked);
            assertEquals(Boolean.TRUE, s.fav);
            assertEquals(Long.valueOf(1700000000456L), s.seen);
            assertEquals(Integer.valueOf(5), s.stars);
        }
        Song s = (Song) table.Get(Song.class, null);
        s.liked = false;
        s.rate = 2.25;
        // Overwriting true and 4.5 with false and 2.25 checks that Update writes those types as
        // well as Insert.
        table.Update(s);
        Song u = (Song) table.getList(Song.class).get(0);
        assertFalse(u.liked);
        assertEquals(2.25, u.rate, 0);
    }

    @Test
    public void dbTablesKeepTheirOwnDatabaseAndRemoveByKeys() {
        DbTable songs = DbTable.createInstant(app, Collections.singletonList(Song.class), "one.db", 1);
        Note note = new Note(app);
        note.text = "hi";
        // Insert(null) stores the Note object's own fields as the row.
        assertEquals(1, note.Insert(null));
        assertEquals(DbTable.getDbPath(app, "notes.db"), note.getDb().getPath());
        assertEquals(1, songs.Insert(new Song()));
        // Remove(keys) matches on the named fields' current values, so _id must hold the row's
        // key, 1.
        note._id = 1;
        assertEquals(1, note.Remove(new String[]{"_id"}));
        // With no where clause, Check is false once the table is empty.
        assertFalse(note.Check(Note.class, null));
    }

    @Test
    public void packedFramesFollowingEachOtherBothUnpack() throws Exception {
        byte[] a = ByteUlts.packagesByte("play/1/".getBytes("UTF-8"));
        byte[] b = ByteUlts.packagesByte("stop/2/".getBytes("UTF-8"));
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        assertEquals("play/1/", ByteUlts.getString(ByteUlts.unpackageByte(both)));
        // getLostbyte returns the bytes after the first frame, so the second frame unpacks on its
        // own.
        assertEquals("stop/2/", ByteUlts.getString(ByteUlts.unpackageByte(ByteUlts.getLostbyte(both))));
    }

    @Test
    public void encryptThenDecryptGivesTextBack() throws Exception {
        byte[] secret = Encrypt.encrypt("pass word", "Xin chào 123".getBytes("UTF-8"));
        // The 13 bytes of UTF-8 text ("à" takes two) must come out as exactly 16.
        assertEquals(16, secret.length);
        assertEquals("Xin chào 123", new String(Encrypt.decrypt("pass word", secret), "UTF-8"));
    }
}
