/*
 * Stores remote-control data in a local SQLite database and offers insert, update, delete and
 * query helpers over its tables, with every non-id column held as TEXT. Open or Open_Read must be
 * called first: it sets the database handle that every other method uses, and Close releases it.
 * Item and group rows point to a vlc row through their vid column, and groupitem rows join a group
 * id to an item id. Deletes never cascade, so callers must remove dependent rows themselves. Query
 * methods turn cursor rows into model objects, passing columns in the order they are selected.
 */
package vsys.vremote.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import vsys.vremote.common.Common;
import vsys.vremote.model.g_item_model;
import vsys.vremote.model.group_model;
import vsys.vremote.model.vlc_model;

public class remote {
	public static final String DATABASE_NAME = "remote";
	/**
	 * Passed to SQLiteOpenHelper. Raising this value makes onUpgrade run on existing installs, and
	 * onUpgrade drops every table and its data.
	 */
	public static final int DATABASE_VERSION = 1;

	/**
	 * Table name and its column names. v_index holds a position as text, and the query methods of
	 * this class do not use it for ordering.
	 */
	public static final String VLC_TABLE = "vlc";
	public static final String VLC_ID = "id";
	public static final String VLC_NAME = "name";
	public static final String VLC_PHONE = "phone";
	public static final String VLC_IP = "ip";
	public static final String VLC_DOMAIN = "domain";
	public static final String VLC_MODE = "mode";
	public static final String VLC_KEY = "skey";
	public static final String VLC_VERSION = "version";
	public static final String VLC_COVER = "cover";
	public static final String VLC_INDEX = "v_index";
	// table of item list
	public static final String ITEM_TABLE = "item";
	public static final String ITEM_ID = "id";
	public static final String ITEM_VID = "vid";
	public static final String ITEM_NAME = "name";
	/**
	 * Together with vid, key picks out an item in the by-key lookups and updates. No unique
	 * constraint exists on the pair, so those updates change every matching row.
	 */
	public static final String ITEM_KEY = "key";
	public static final String ITEM_STATUS = "status";
	public static final String ITEM_DATA = "data";
	public static final String ITEM_ICON = "icon";
	public static final String ITEM_INDEX = "iIndex";
	// table of group list
	public static final String GROUP_TABLE = "vlcgroup";
	public static final String GROUP_ID = "id";
	public static final String GROUP_NAME = "name";
	public static final String GROUP_VID = "vid";
	public static final String GROUP_TYPE = "gType";
	public static final String GROUP_ICON = "icon";
	public static final String GROUP_INDEX = "g_index";
	// save item list of group
	public static final String G_ITEM_TABLE = "groupitem";
	public static final String G_ITEM_ID = "id";
	/**
	 * groupid and itemid hold the autoincrement ids of a vlcgroup row and an item row, stored as
	 * text. getGroupItem matches item.id against itemid.
	 */
	public static final String G_ITEM_GROUP_ID = "groupid";
	public static final String G_ITEM_PREF_ID = "itemid";
	public static final String G_ITEM_INDEX = "gi_index";
	// infor of log
	public static final String LOG_TABLE = "log";
	public static final String LOG_ID = "id";
	public static final String LOG_SENDER = "sender";
	public static final String LOG_CONTENT = "content";
	public static final String LOG_DATE = "date";
	// infor of camera
	public static final String CAMERA_TABLE = "cam";
	public static final String CAMERA_ID = "id";
	public static final String CAMERA_NAME = "name";
	public static final String CAMERA_URL = "url";
	public static final String CAMERA_USER = "user";
	public static final String CAMERA_PWD = "pwd";
	public static final String CAMERA_BRAND = "brand";

	private final Context ourContext;
	/**
	 * Both stay null until Open or Open_Read runs, so any other method called first throws a
	 * NullPointerException.
	 */
	private DbHelper ourHelper;
	private SQLiteDatabase ourDatabase;

	/**
	 * Creates the schema when the database file is first made and rebuilds it whenever the stored
	 * version is older than DATABASE_VERSION.
	 */
	private static class DbHelper extends SQLiteOpenHelper {
		public DbHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {// create table
			// Runs only when the database file has no schema yet. Each table gets an autoincrement
			// integer id, and every other column is TEXT.
			db.execSQL("CREATE TABLE " + VLC_TABLE + " ( " + VLC_ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + VLC_NAME
					+ " TEXT, " + VLC_PHONE + " TEXT, " + VLC_IP + " TEXT, "
					+ VLC_DOMAIN + " TEXT, " + VLC_MODE + " TEXT, " + VLC_KEY
					+ " TEXT, " + VLC_VERSION + " TEXT," + VLC_COVER
					+ " TEXT, " + VLC_INDEX + " TEXT);");

			db.execSQL("CREATE TABLE " + ITEM_TABLE + " ( " + ITEM_ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + ITEM_VID
					+ " TEXT, " + ITEM_NAME + " TEXT, " + ITEM_KEY + " TEXT, "
					+ ITEM_STATUS + " TEXT, " + ITEM_DATA + " TEXT, "
					+ ITEM_ICON + " TEXT, " + ITEM_INDEX + " TEXT);");

			db.execSQL("CREATE TABLE " + GROUP_TABLE + " ( " + GROUP_ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + GROUP_VID
					+ " TEXT, " + GROUP_NAME + " TEXT," + GROUP_TYPE + " TEXT,"
					+ GROUP_ICON + " TEXT, " + GROUP_INDEX + " TEXT);");

			db.execSQL("CREATE TABLE " + G_ITEM_TABLE + " ( " + G_ITEM_ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ G_ITEM_GROUP_ID + " TEXT," + G_ITEM_PREF_ID + " TEXT, "
					+ G_ITEM_INDEX + " TEXT);");

			db.execSQL("CREATE TABLE " + LOG_TABLE + " ( " + LOG_ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + LOG_SENDER
					+ " TEXT, " + LOG_CONTENT + " TEXT, " + LOG_DATE
					+ " TEXT);");

			db.execSQL("CREATE TABLE " + CAMERA_TABLE + " ( " + CAMERA_ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + CAMERA_NAME
					+ " TEXT, " + CAMERA_URL + " TEXT, " + CAMERA_USER
					+ " TEXT, " + CAMERA_PWD + " TEXT, " + CAMERA_BRAND
					+ " TEXT);");

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drops all six tables and then recreates them empty, so an upgrade keeps none of the
			// old data.
			for (String table : new String[] { VLC_TABLE, ITEM_TABLE, GROUP_TABLE, G_ITEM_TABLE, LOG_TABLE, CAMERA_TABLE })
				db.execSQL("DROP TABLE IF EXISTS " + table);
			onCreate(db);
		}
	}

	public remote(Context c) {// context
		ourContext = c;

	}

	/**
	 * Each call builds a fresh helper and replaces both fields. The returned this lets callers
	 * chain Open() with a query.
	 */
	public remote Open() { // open database
		ourHelper = new DbHelper(ourContext);
		ourDatabase = ourHelper.getWritableDatabase();

		return this;
	}

	/**
	 * getReadableDatabase usually returns the same writable database, but it can hand back a
	 * read-only one when writing is not possible. In that case the insert, update and delete
	 * methods fail.
	 */
	public remote Open_Read() { // open database
		ourHelper = new DbHelper(ourContext);
		ourDatabase = ourHelper.getReadableDatabase();

		return this;
	}

	/**
	 * Closing the helper also closes ourDatabase. Only newVLCItem reopens it afterwards, and every
	 * other method needs Open again.
	 */
	public void Close() { // close database
		ourHelper.close();
	}

	// insert new vlc
	public long newVLC(String name, String phone, String ip, String domain,
			String mode, String key, String version, String cover, String index) {
		ContentValues cv = new ContentValues();
		cv.put(VLC_NAME, name);
		cv.put(VLC_PHONE, phone);
		cv.put(VLC_IP, ip);
		cv.put(VLC_DOMAIN, domain);
		cv.put(VLC_MODE, mode);
		cv.put(VLC_KEY, key);
		cv.put(VLC_VERSION, version);
		cv.put(VLC_COVER, cover);
		cv.put(VLC_INDEX, index);
		// SQLiteDatabase.insert returns the new row id, or -1 if the insert failed.
		return ourDatabase.insert(VLC_TABLE, null, cv);
	}

	// remove vlc from database
	public void removeVLC(String id) {
		// Removes only the vlc row. Its item, group and groupitem rows remain until
		// deleteAllVLCItem, deleteGroupByVid and the groupitem deletes are called.
		ourDatabase.delete(VLC_TABLE, VLC_ID + "=?", new String[] { id });
	}

	// update cover of vlc
	public long updateVLCCover(String id, String cover) {
		ContentValues cv = new ContentValues();
		cv.put(VLC_COVER, cover);
		// Returns the number of rows changed, which is 0 when no vlc has that id.
		return ourDatabase.update(VLC_TABLE, cv, VLC_ID + "=?",
				new String[] { id });
	}

	// get all vLC in database
	public ArrayList<vlc_model> getVLC() {
		ArrayList<vlc_model> data = new ArrayList<vlc_model>();
		// With no selection and no ORDER BY, every vlc row comes back in the order SQLite chooses.
		// The ten columns map in order onto the vlc_model constructor arguments.
		Cursor c = ourDatabase.query(VLC_TABLE, new String[] { VLC_ID,
				VLC_NAME, VLC_PHONE, VLC_IP, VLC_DOMAIN, VLC_MODE, VLC_KEY,
				VLC_VERSION, VLC_COVER, VLC_INDEX }, null, null, null, null,
				null);
		// The first row is added before the loop and each later row inside it, so an empty table
		// gives an empty list.
		if (c != null & c.moveToFirst()) {
			data.add(new vlc_model(c.getString(0), c.getString(1), c
					.getString(2), c.getString(3), c.getString(4),
					c.getString(5), c.getString(6), c.getString(7), c
							.getString(8), c.getString(9)));
			while (c != null & c.moveToNext()) {
				data.add(new vlc_model(c.getString(0), c.getString(1), c
						.getString(2), c.getString(3), c.getString(4),
						c.getString(5), c.getString(6), c.getString(7), c
								.getString(8), c.getString(9)));
			}
		}
		c.close();
		return data;
	}

	// get vlc by VLC_ID
	public ArrayList<vlc_model> getVLCById(String id) {
		ArrayList<vlc_model> data = new ArrayList<vlc_model>();

		// id is the autoincrement key, so the list holds at most one vlc.
		Cursor c = ourDatabase.query(VLC_TABLE, new String[] { VLC_ID,
				VLC_NAME, VLC_PHONE, VLC_IP, VLC_DOMAIN, VLC_MODE, VLC_KEY,
				VLC_VERSION, VLC_COVER, VLC_INDEX }, VLC_ID + "=?",
				new String[] { id }, null, null, null);
		if (c != null & c.moveToFirst()) {
			data.add(new vlc_model(c.getString(0), c.getString(1), c
					.getString(2), c.getString(3), c.getString(4),
					c.getString(5), c.getString(6), c.getString(7), c
							.getString(8), c.getString(9)));
			while (c != null & c.moveToNext()) {
				data.add(new vlc_model(c.getString(0), c.getString(1), c
						.getString(2), c.getString(3), c.getString(4),
						c.getString(5), c.getString(6), c.getString(7), c
								.getString(8), c.getString(9)));
			}
		}
		c.close();
		return data;
	}

	// insert new item in vlc
	public long newVLCItem(String vid, String name, String key, String status,
			String data, String icon, String index) {

		// Reopens through the existing helper if Close ran, which only works if Open was called
		// earlier so that ourHelper is set.
		if (!ourDatabase.isOpen())
			ourDatabase = ourHelper.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put(ITEM_VID, vid);
		cv.put(ITEM_NAME, name);
		cv.put(ITEM_KEY, key);
		cv.put(ITEM_STATUS, status);
		cv.put(ITEM_DATA, data);
		cv.put(ITEM_ICON, icon);
		cv.put(ITEM_INDEX, index);

		return ourDatabase.insert(ITEM_TABLE, null, cv);
	}

	// update status of item in vlc
	public long updateVLCItemStatus(String vid, String key, String status) {
		ContentValues cv = new ContentValues();
		cv.put(ITEM_STATUS, status);

		// Changes status on every item row whose vid and key both match and returns how many rows
		// changed.
		return ourDatabase.update(ITEM_TABLE, cv, ITEM_VID + "=? AND "
				+ ITEM_KEY + "=?", new String[] { vid, key });
	}

	// update value of iIndex in vlc
	public long updateVLCItemIndex(String vid, String key, String index) {
		ContentValues cv = new ContentValues();
		cv.put(ITEM_INDEX, index);

		return ourDatabase.update(ITEM_TABLE, cv, ITEM_VID + "=? AND "
				+ ITEM_KEY + "=?", new String[] { vid, key });
	}

	// update icon of item in vlc
	public long updateVLCItemIcon(String id, String icon) {
		ContentValues cv = new ContentValues();
		cv.put(ITEM_ICON, icon);

		// Matches by the item's row id rather than by vid and key, unlike the status, index and
		// data updates.
		return ourDatabase.update(ITEM_TABLE, cv, ITEM_ID + "=?",
				new String[] { id });

	}

	// update data of item in vlc
	public long updateVLCItemData(String vid, String key, String data) {
		ContentValues cv = new ContentValues();
		cv.put(ITEM_DATA, data);

		return ourDatabase.update(ITEM_TABLE, cv, ITEM_VID + "=? AND "
				+ ITEM_KEY + "=?", new String[] { vid, key });
	}

	// update name of item in vlc
	public long updateVLCItemName(String id, String name) {
		ContentValues cv = new ContentValues();
		// Writes id back with the same value the WHERE clause matches, so the row keeps its id and
		// only the name changes.
		cv.put(ITEM_ID, id);
		cv.put(ITEM_NAME, name);

		return ourDatabase.update(ITEM_TABLE, cv, ITEM_ID + "=?",
				new String[] { id });

	}

	// update name, phone, ip, domain, key
	public long updateVLCInfo(String id, String name, String phone, String ip,
			String domain, String key) {
		ContentValues cv = new ContentValues();
		cv.put(VLC_NAME, name);
		cv.put(VLC_PHONE, phone);
		cv.put(VLC_IP, ip);
		cv.put(VLC_DOMAIN, domain);
		cv.put(VLC_KEY, key);

		// Leaves mode, version, cover and v_index untouched, since updateMode and updateVLCCover
		// handle some of these separately.
		return ourDatabase.update(VLC_TABLE, cv, VLC_ID + "=?",
				new String[] { id });
	}

	// remove a item in vlc
	public long deleteVLCItem(String id) {
		return ourDatabase
				.delete(ITEM_TABLE, ITEM_ID + "=?", new String[] { id });
	}

	// remove all item in vlc
	public void deleteAllVLCItem(String vid) {
		// Removes the items of one vlc but not their groupitem links. Those need
		// deleteGroupItemByItemId per item.
		ourDatabase
				.delete(ITEM_TABLE, ITEM_VID + "=?", new String[] { vid });
	}

	// get all item in vlc
	public ArrayList<g_item_model> getVLCItemByVLCId(String vid) {
		ArrayList<g_item_model> data = new ArrayList<g_item_model>();

		// iIndex is TEXT, so the cast makes the sort numeric. Indices "2", "10" and "9" come back
		// as 2, 9, 10, whereas a text sort would give "10", "2", "9".
		Cursor c = ourDatabase
				.query(ITEM_TABLE, new String[] { ITEM_ID, ITEM_VID, ITEM_NAME,
						ITEM_KEY, ITEM_STATUS, ITEM_DATA, ITEM_ICON,
						ITEM_INDEX }, ITEM_VID + "=?", new String[] { vid },
						null, null, "cast(" + ITEM_INDEX + " as integer) ASC");

		if (c != null & c.moveToFirst()) {
			// The first two constructor slots get empty strings, because an item read directly has
			// no groupitem row id or group id. The eight item columns fill the remaining slots in
			// the same layout getGroupItem produces.
			data.add(new g_item_model("", "", c.getString(0), c.getString(1), c
					.getString(2), c.getString(3), c.getString(4), c
					.getString(5), c.getString(6), c.getString(7)));

			while (c != null & c.moveToNext()) {
				data.add(new g_item_model("", "", c.getString(0), c.getString(1), c
						.getString(2), c.getString(3), c.getString(4), c
						.getString(5), c.getString(6), c.getString(7)));
			}
		}

		c.close();
		return data;
	}

	// get all item in database
	public ArrayList<g_item_model> getAllVLCItem() {
		ArrayList<g_item_model> data = new ArrayList<g_item_model>();

		// No selection and no ordering, so it returns items from every vlc in unspecified order.
		Cursor c = ourDatabase.query(
				ITEM_TABLE,
				new String[] { ITEM_ID, ITEM_VID, ITEM_NAME, ITEM_KEY,
						ITEM_STATUS, ITEM_DATA, ITEM_ICON, ITEM_INDEX }, null,
				null, null, null, null);

		if (c != null & c.moveToFirst()) {
			// The do-while adds the row moveToFirst positioned on, then one row per successful
			// moveToNext.
			do {
				data.add(new g_item_model("", "", c.getString(0), c.getString(1),
						c.getString(2), c.getString(3), c.getString(4), c
								.getString(5), c.getString(6), c.getString(7)));

			} while (c.moveToNext());
		}

		c.close();
		return data;
	}

	// get item id by vlc id and key
	public String getVLCItemIdByKey(String vlcid, String key) {
		String id = "";
		try {
			// Only the first matching row is read. When nothing matches, moveToFirst returns
			// false, getString throws, and the catch logs and leaves id as "".
			Cursor c = ourDatabase.rawQuery("SELECT " + ITEM_ID + " FROM "
					+ ITEM_TABLE + " WHERE " + ITEM_VID + "=? AND " + ITEM_KEY

					+ "=?", new String[] { vlcid, key });

			c.moveToFirst();
			id = c.getString(0);
			c.close();

		} catch (Exception e) {
			Common.log("get item id", e.toString());
		}

		return id;
	}

	// get item data by vlc id and key
	public String getVLCItemData(String vlcid, String key) {
		String data = "";
		try {
			Cursor c = ourDatabase.rawQuery("SELECT " + ITEM_DATA + " FROM "
					+ ITEM_TABLE + " WHERE " + ITEM_VID + "=? AND " + ITEM_KEY

					+ "=?", new String[] { vlcid, key });
			// Same pattern as getVLCItemIdByKey: no match leads to the exception path, and the
			// method returns "".
			c.moveToFirst();
			data = c.getString(0);
			c.close();

		} catch (Exception e) {
			Common.log("get item id", e.toString());
		}

		return data;
	}

	// get item name by vlc id and key
	public String getVLCItemNameByKey(String vlcid, String key) {
		String name = "";
		try {
			Cursor c = ourDatabase.rawQuery("SELECT " + ITEM_NAME + " FROM "
					+ ITEM_TABLE + " WHERE " + ITEM_VID + "=? AND " + ITEM_KEY

					+ "=?", new String[] { vlcid, key });
			// A missing item yields "" through the catch. An existing item whose name is NULL
			// yields null.
			c.moveToFirst();
			name = c.getString(0);
			c.close();

		} catch (Exception e) {
			Common.log("get item id", e.toString());
		}

		return name;
	}

	public boolean isVLCItemExist(String vlcid, String key) {
		// COUNT(*) always returns exactly one row, so moveToFirst and getInt(0) are safe even with
		// no matches.
		Cursor cur = ourDatabase.rawQuery("SELECT COUNT(*) FROM " + ITEM_TABLE
				+ " WHERE " + ITEM_VID + "=? AND " + ITEM_KEY + "=?",
				new String[] { vlcid, key });
		cur.moveToFirst();
		int icount = cur.getInt(0);
		cur.close();
		if (icount > 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isVLCItemNameExist(String vlcid, String name) {
		// Matches by name within one vlc, for example to stop two items of the same vlc sharing a
		// name.
		Cursor cur = ourDatabase.rawQuery("SELECT COUNT(*) FROM " + ITEM_TABLE
				+ " WHERE " + ITEM_VID + "=? AND " + ITEM_NAME + "=?",
				new String[] { vlcid, name });
		cur.moveToFirst();
		int icount = cur.getInt(0);
		cur.close();
		if (icount > 0) {
			return true;
		} else {
			return false;
		}
	}

	// update mode of vlc
	public long updateMode(String id, String mode) {
		ContentValues cv = new ContentValues();
		cv.put(VLC_MODE, mode);

		return ourDatabase.update(VLC_TABLE, cv, VLC_ID + "=?",
				new String[] { id });
	}

	/**
	 * Performs no duplicate check, so callers use isGroupExist beforehand to keep names unique per
	 * vlc.
	 */
	public long newGroup(String vid, String name, String type, String icon,
			String index) {
		ContentValues cv = new ContentValues();
		cv.put(GROUP_NAME, name);
		cv.put(GROUP_VID, vid);
		cv.put(GROUP_TYPE, type);
		cv.put(GROUP_ICON, icon);
		cv.put(GROUP_INDEX, index);

		return ourDatabase.insert(GROUP_TABLE, null, cv);
	}

	public boolean isGroupExist(String vlcid, String name) {
		// Counts groups with this name under the given vlc. The same name under another vid does
		// not count.
		Cursor cur = ourDatabase.rawQuery("SELECT COUNT(*) FROM " + GROUP_TABLE
				+ " WHERE " + GROUP_VID + "=? AND " + GROUP_NAME + "=?",
				new String[] { vlcid, name });
		cur.moveToFirst();
		int icount = cur.getInt(0);
		cur.close();
		if (icount > 0) {
			return true;
		} else {
			return false;
		}
	}

	public long updateGroupName(String id, String name) {
		ContentValues cv = new ContentValues();
		cv.put(GROUP_NAME, name);

		return ourDatabase.update(GROUP_TABLE, cv, GROUP_ID + "=?",
				new String[] { id });
	}

	public long updateGroupIcon(String id, String icon) {
		ContentValues cv = new ContentValues();
		cv.put(GROUP_ICON, icon);

		return ourDatabase.update(GROUP_TABLE, cv, GROUP_ID + "=?",
				new String[] { id });
	}

	// remove a group in vlc
	public long deleteGroup(String id) {
		// Deletes only the group row. Its groupitem links remain unless deleteGroupItemByGroupId
		// is also called.
		return ourDatabase.delete(GROUP_TABLE, GROUP_ID + "=?",
				new String[] { id });
	}

	// remove all group in vlc
	public void deleteGroupByVid(String vid) {
		ourDatabase.delete(GROUP_TABLE, GROUP_VID + "=?", new String[] { vid });
	}

	public ArrayList<group_model> getGroup(String vid) {
		ArrayList<group_model> data = new ArrayList<group_model>();

		// Unlike the item and groupitem queries, no ORDER BY is applied here, so g_index does not
		// affect list order.
		Cursor c = ourDatabase.query(GROUP_TABLE, new String[] { GROUP_ID,
				GROUP_VID, GROUP_NAME, GROUP_TYPE, GROUP_ICON, GROUP_INDEX },
				GROUP_VID + "=?", new String[] { vid }, null, null, null, null);

		if (c != null & c.moveToFirst()) {
			data.add(new group_model(c.getString(0), c.getString(1), c
					.getString(2), c.getString(3), c.getString(4), c
					.getString(5)));
			while (c.moveToNext()) {
				data.add(new group_model(c.getString(0), c.getString(1), c
						.getString(2), c.getString(3), c.getString(4), c
						.getString(5)));
			}
		}

		c.close();
		return data;
	}

	/**
	 * Adds a link even if the same group and item pair already exists, giving duplicate rows.
	 */
	public long newGroupItem(String gid, String iid, String index) {
		ContentValues cv = new ContentValues();
		cv.put(G_ITEM_GROUP_ID, gid);
		cv.put(G_ITEM_PREF_ID, iid);
		cv.put(G_ITEM_INDEX, index);

		return ourDatabase.insert(G_ITEM_TABLE, null, cv);
	}

	public long updateGroupItemIndex(String gid, String iid, String index) {
		ContentValues cv = new ContentValues();
		cv.put(G_ITEM_INDEX, index);

		// Changes the position of one item inside one group and returns how many links matched.
		return ourDatabase.update(G_ITEM_TABLE, cv, G_ITEM_GROUP_ID
				+ "=? AND " + G_ITEM_PREF_ID + "=?", new String[] { gid, iid });
	}

	public void deleteGroupItemByGroupId(String GroupId) {
		ourDatabase.delete(G_ITEM_TABLE, G_ITEM_GROUP_ID + "=?",
				new String[] { GroupId });
	}

	/**
	 * Removes the item from every group it was linked to.
	 */
	public long deleteGroupItemByItemId(String ItemId) {
		return ourDatabase.delete(G_ITEM_TABLE, G_ITEM_PREF_ID + "=?",
				new String[] { ItemId });
	}

	/**
	 * Removes the item from one group only and leaves its links to other groups intact.
	 */
	public long deleteGroupItemByItemIdAndGid(String GroupID, String ItemId) {
		return ourDatabase.delete(G_ITEM_TABLE, G_ITEM_GROUP_ID + "=? AND "
				+ G_ITEM_PREF_ID + "=?", new String[] { GroupID, ItemId });
	}

	public ArrayList<g_item_model> getGroupItem(String gId) {
		ArrayList<g_item_model> data = new ArrayList<g_item_model>();

		// Each correlated subquery fetches one item column for the linked itemid, giving ten
		// columns: link id, groupid, itemid, vid, name, key, status, data, icon, gi_index. If the
		// item row no longer exists, those six item columns are NULL. Rows are ordered by gi_index
		// cast to integer.
		Cursor c = ourDatabase.rawQuery("SELECT " + G_ITEM_ID + ", "
				+ G_ITEM_GROUP_ID + ", " + G_ITEM_PREF_ID + ","
				+ "(SELECT " + ITEM_VID + " FROM " + ITEM_TABLE + " WHERE "
				+ ITEM_ID + "=" + G_ITEM_PREF_ID + ") as vid" + ","
				+ "(SELECT " + ITEM_NAME + " FROM " + ITEM_TABLE + " WHERE "
				+ ITEM_ID + "=" + G_ITEM_PREF_ID + ") as name" + ","
				+ "(SELECT " + ITEM_KEY + " FROM " + ITEM_TABLE + " WHERE "
				+ ITEM_ID + "=" + G_ITEM_PREF_ID + ") as key" + ","
				+ "(SELECT " + ITEM_STATUS + " FROM " + ITEM_TABLE + " WHERE "
				+ ITEM_ID + "=" + G_ITEM_PREF_ID + ") as status" + ","
				+ "(SELECT " + ITEM_DATA + " FROM " + ITEM_TABLE + " WHERE "
				+ ITEM_ID + "=" + G_ITEM_PREF_ID + ") as data," + "(SELECT "
				+ ITEM_ICON + " FROM " + ITEM_TABLE + " WHERE " + ITEM_ID
				+ "=" + G_ITEM_PREF_ID + ") as icon, " + G_ITEM_INDEX + " FROM "
				+ G_ITEM_TABLE + " WHERE " + G_ITEM_GROUP_ID + "=?"
				+ " ORDER BY cast(" + G_ITEM_INDEX + " as integer) ASC",
				new String[] { gId });

		// The ten cursor columns pass in order to g_item_model. The group fields fill the first
		// two slots, matching the placeholders getVLCItemByVLCId puts there.
		if (c != null && c.moveToFirst()) {
			data.add(new g_item_model(c.getString(0), c.getString(1), c
					.getString(2), c.getString(3), c.getString(4), c
					.getString(5), c.getString(6), c.getString(7), c
					.getString(8), c.getString(9)));
			while (c.moveToNext()) {
				data.add(new g_item_model(c.getString(0), c.getString(1), c
						.getString(2), c.getString(3), c.getString(4), c
						.getString(5), c.getString(6), c.getString(7), c
						.getString(8), c.getString(9)));
			}
		}

		c.close();
		return data;
	}
}
