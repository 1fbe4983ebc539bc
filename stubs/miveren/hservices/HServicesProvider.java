// A plain stand-in for the companion app's settings provider (miveren.hservices2 GlobalRegister), for tests.
// It is not the companion app: content://<authority>?<key> keeps one value per key in memory;
// getType returns the value of the key (null when unset), insert {"data": value} stores it.
// Tests register it: Robolectric.buildContentProvider(HServicesProvider.class)
//      .create("miveren.hservices2.Protocols.GlobalRegister")
package miveren.hservices;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HServicesProvider extends ContentProvider {
    private final Map<String, String> values = new ConcurrentHashMap<String, String>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return uri.getQuery() == null ? null : values.get(uri.getQuery());
    }

    @Override
    public Uri insert(Uri uri, ContentValues cv) {
        if (uri.getQuery() == null || cv == null || cv.getAsString("data") == null)
            return null;
        values.put(uri.getQuery(), cv.getAsString("data"));
        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues cv, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }
}
