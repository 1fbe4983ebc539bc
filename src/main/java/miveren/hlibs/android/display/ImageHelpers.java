package miveren.hlibs.android.display;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import miveren.hlibs.android.helper.ShareStorage;
import miveren.hlibs.java.A;
import miveren.hlibs.java.Net;
import miveren.hlibs.java.Ults;

public class ImageHelpers {
    /**
     * Gives the bitmap of url from the cache of storage, downloading it there first when missing.
     * The download goes to a ".part" file and is renamed once complete. Callback may run off the
     * UI thread; it is not called when the download fails.
     */
    public static void loadBitmap(A<Bitmap> callback, String url, ShareStorage storage) {
        String name = Ults.md5(url);
        String path = storage.getCache(name);
        if (storage.checkCacheFile(name)) {
            callback.a(BitmapFactory.decodeFile(path));
            return;
        }
        String part = storage.getCache(name + ".part");
        Net.getFile(url, part, (percent, bytes, known) -> {
            if (percent == 100 && new File(part).renameTo(new File(path)))
                callback.a(BitmapFactory.decodeFile(path));
        }, null);
    }
}
