/*
 * Resolves one root folder and builds file, cache, database, backup and data paths around it. The
 * constructor takes the root from StorageHelper's saved default path and falls back to internal
 * files storage. saveRef and load write and read "<name>.json" there, and loadRef and loadRefArray
 * parse what load returns. The cache and database paths instead follow StorageHelper.getPathIndex:
 * 0 means internal storage, and n > 0 means external directory n - 1.
 */
package miveren.hlibs.android.helper;

import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.content.ContextCompat;

import miveren.hlibs.java.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareStorage {
    // Storage Permissions
    private static final int REQUEST_WRITE_STORAGE = 9282;
    /**
     * Set once by the constructor. It may or may not end with '/', so the path getters below join
     * segments in different ways.
     */
    private String folderpath;
    private Context context;
    /**
     * Memo for getDbFolder. "" means not resolved yet. Once set, later changes to the storage
     * index are not seen.
     */
    private String localDbPath = "";
    public ShareStorage(Context context) {
        this.context = context;
        String path = StorageHelper.getDefaultSDPath(context);
        // An empty saved path means no storage was chosen, so the app's internal files directory
        // is used.
        if ("".equals(path)) {
            folderpath = context.getFilesDir().getPath();
        } else {
            folderpath = path;
        }
    }

    /**
     * Writes the JSON text to "<folderpath>/<name>.json" using the default charset. Open, write
     * and close failures are swallowed, so the caller gets no signal.
     */
    public void saveRef(String proFileName, JSONObject jo) {
        File sharefile = new File(folderpath, proFileName + ".json");
        if (!sharefile.exists()) {
            sharefile.delete();
        }
        FileOutputStream fos = null;
        try {
            // FileOutputStream truncates an existing file, so an earlier, longer content does not
            // remain after the new text.
            fos = new FileOutputStream(sharefile);
        } catch (FileNotFoundException ignored) {
        }
        if (fos != null) {
            try {
                // Android's default charset is UTF-8, which makes this byte encoding match the new
                // String(buffer) decoding in load.
                fos.write(jo.toString().getBytes());
            } catch (IOException ex) {
            } finally {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
    /**
     * Same write sequence as saveRef, but to any absolute path and with plain text. A missing
     * parent folder makes the open fail silently.
     */
    public static void writeText(String path, String toText){
        File sharefile = new File(path);
        if (!sharefile.exists()) {
            sharefile.delete();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(sharefile);
        } catch (FileNotFoundException ignored) {
        }
        if (fos != null) {
            try {
                fos.write(toText.getBytes());
            } catch (IOException ex) {
            } finally {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
    /**
     * Returns the file's bytes decoded with the default charset, or "" when the file does not
     * exist.
     */
    public static String readText(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            // The buffer is sized from the file's length at this moment, so a file of N bytes is
            // read into exactly N bytes.
            byte[] buffer = new byte[(int) file.length()];
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (fis != null) {
                try {
                    fis.read(buffer);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
            // Runs even after a read failure, so the result can then be NUL characters rather than
            // "".
            return new String(buffer);
        }
        return "";
    }
    /**
     * Reads "<folderpath>/<name>.json" the same way readText does. A missing file gives "", which
     * is passed straight to the JSON parsers below.
     */
    public String load(String proFileName) {
        File file = new File(folderpath, proFileName + ".json");
        if (file.exists()) {
            byte[] buffer = new byte[(int) file.length()];
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (fis != null) {
                try {
                    fis.read(buffer);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
            return new String(buffer);
        }
        return "";
    }

    /**
     * Parses the saved text as a JSONObject through the JSON helper.
     */
    public JSONObject loadRef(String proFileName) {
        String rawdata = load(proFileName);
        return JSON.getJO(rawdata);
    }

    /**
     * Parses the saved text as a JSONArray through the JSON helper.
     */
    public JSONArray loadRefArray(String proFileName) {
        String rawdata = load(proFileName);
        return JSON.getJA(rawdata);
    }

    /**
     * A null path does nothing. mkdirs also creates missing parent folders, and its boolean result
     * is ignored.
     */
    public static void ensureFolderExist(String path) {
        if (path != null) {
            File folder = new File(path);
            if (!folder.exists()) {
                folder.mkdirs();
            }
        }
    }

    /**
     * Builds a cache file path. For path index n > 0 it uses external cache dir n - 1, so index 2
     * picks cacheDirs[1].
     */
    public String getCache(String fileName) {
        if (StorageHelper.getPathIndex(context) > 0) {
            File[] cacheDirs = ContextCompat.getExternalCacheDirs(context);
            try {
                // An index beyond the array or a null entry throws here, and that exception
                // selects the internal cache fallback.
                return Path.ensureDirectoryPath(cacheDirs[StorageHelper.getPathIndex(context) - 1].getPath()) + fileName;
            } catch (Exception ex) {
                // The fallback uses internal cache storage, so the path stays usable when the
                // chosen external volume is gone.
                return Path.ensureDirectoryPath(new ContextWrapper(context).getCacheDir().getPath()) + fileName;
            }
        } else {
            return Path.ensureDirectoryPath(new ContextWrapper(context).getCacheDir().getPath()) + fileName;
        }
    }

    /**
     * Same index mapping as getCache, but with no fallback, so an out-of-range index throws to the
     * caller.
     */
    public String getCacheFolder() {
        if (StorageHelper.getPathIndex(context) == 0) {
            return Path.ensureDirectoryPath(context.getCacheDir().getPath());
        } else {
            return Path.ensureDirectoryPath(ContextCompat.getExternalCacheDirs(context)[StorageHelper.getPathIndex(context) - 1].getPath());
        }
    }

    /**
     * Deletes only the direct children of the cache folder. File.delete refuses non-empty
     * directories, so subfolders with content stay.
     */
    public void cleanCache() {
        File[] files = new File(getCacheFolder()).listFiles();
        for (File sub : files) {
            try {
                sub.delete();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns "<root>/databases/", creating it on first use. The root is the app data dir for
     * index 0, and otherwise the saved default path.
     */
    public String getDbFolder() {
        // After the first call the cached root is reused, with no check of the folder or the
        // storage index.
        if(!"".equals(localDbPath))
            return localDbPath + "databases/";
        // A -1 index cannot reach this line, because getPathIndex replaces it with the saved
        // value, which defaults to 0.
        if (StorageHelper.getPathIndex(context) == 0)
           localDbPath = ContextCompat.getDataDir(context).getPath();
        else {
            localDbPath = StorageHelper.getDefaultSDPath(context);
        }
        // Adds the trailing slash so that the later concatenation gives, for example,
        // "/app-dir/databases/" and not "/app-dirdatabases/".
        if (!localDbPath.endsWith("/")) {
            localDbPath += "/";
        }
        ensureFolderExist(localDbPath + "databases/");
        return localDbPath + "databases/";
    }

    /**
     * Creates "backup/" under the root if it is absent and returns that same path.
     */
    public String getBackupFolder() {
        ensureFolderExist(Path.ensureDirectoryPath(folderpath) + "backup/");
        return Path.ensureDirectoryPath(folderpath) + "backup/";
    }

    /**
     * Always puts "/" before "data/", so a root that ends in '/' produces a doubled slash, which
     * the filesystem still accepts.
     */
    public String getDataFolder() {
        ensureFolderExist(folderpath + "/data/");
        return folderpath + "/data/";
    }

    /**
     * Creates only the data folder itself. Folders named inside path are not created.
     */
    public String getDataFolder(String path) {
        ensureFolderExist(folderpath + "/data/");
        return folderpath + "/data/" + path;
    }

    public String getFiles() {
        return folderpath + "/";
    }

    /**
     * Adds '/' only when it is missing: "/a" with "x" gives "/a/x", and "/a/" with "x" gives
     * "/a/x" too.
     */
    public String getFiles(String fileName) {
        if (folderpath.endsWith("/")) {
            return folderpath + fileName;
        } else {
            return folderpath + "/" + fileName;
        }
    }

    public String getDbPath(String fileName) {
        return getDbFolder() + fileName;
    }

    /**
     * Delegates to the cache check, so it looks under the cache folder and not under folderpath.
     */
    public Boolean checkFile(String fileName) {
        return checkCacheFile(fileName);
    }

    /**
     * Resolves the name through getCache and reports whether that file exists.
     */
    public Boolean checkCacheFile(String filepath) {
        if (folderpath != null) {
            File file = new File(getCache(filepath));
            return file.exists();
        }
        return false;
    }
}
