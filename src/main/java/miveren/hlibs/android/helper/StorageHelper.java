/*
 * Remembers the user's chosen storage root and its index in static fields backed by the
 * "_default_storage" SharedPreferences. The setters update the fields and persist them. The
 * getters load them lazily on first use. Index 0 marks internal storage, and ShareStorage treats n
 * > 0 as external directory n - 1. getListSDPath lists the candidate roots with the internal files
 * dir first.
 */
package miveren.hlibs.android.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;

import miveren.hlibs.java.JSON;

import java.io.File;

import org.json.JSONArray;

public class StorageHelper {
    /**
     * "" means not loaded yet. A saved value that is also "" makes each call read preferences
     * again.
     */
    private static String SDPath = "";
    /**
     * -1 marks the index as not loaded yet. Any loaded value replaces it, with 0 as the default.
     */
    private static int path_index = -1;

    /**
     * Loads both the path and the index together, so after this call getPathIndex needs no read of
     * its own.
     */
    public static String getDefaultSDPath(Context context) {
        // The lazy load happens only while the path is ""; once a non-empty path is set or loaded,
        // it is returned without reading preferences.
        if ("".equals(SDPath)) {
            SharedPreferences pref = context.getSharedPreferences("_default_storage", 0);
            if (pref != null) {
                SDPath = pref.getString("_path", "");
                path_index = pref.getInt("_path_index", 0);
            }
        }
        return SDPath;
    }

    /**
     * Returns the volume root above "/Android/", trying the saved path first and then the
     * candidate list from last to first.
     */
    public static String getSD(Context pContext) {
        String sd = StorageHelper.getDefaultSDPath(pContext);
        if (!"".equals(sd) && sd.contains("/Android/")) {
            // For example "/storage/X/Android/data/p/files/" splits into "/storage/X" and becomes
            // "/storage/X/".
            return sd.split("\\/Android\\/")[0] + "/";
        } else {
            JSONArray jadir = StorageHelper.getListSDPath(pContext);
            // Scans backwards so later list entries win. The internal files dir at index 0 is
            // checked last and is used only if its path contains "/Android/".
            for (int ia = jadir.length() - 1; ia >= 0; ia--) {
                sd = JSON.getStringJA(jadir, ia);
                if (!"".equals(sd) && sd.contains("/Android/")) {
                    return sd.split("\\/Android\\/")[0] + "/";
                }
            }
            return "";
        }
    }

    /**
     * Updates memory right away. apply() writes to disk asynchronously, so the value is current in
     * this process at once.
     */
    public static void setDefaultSDPath(Context mContext, String path, int path_index) {
        SDPath = path;
        StorageHelper.path_index = path_index;
        SharedPreferences pref = mContext.getSharedPreferences("_default_storage", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("_path", SDPath);
        editor.putInt("_path_index", path_index);
        editor.apply();
    }

    /**
     * Points the storage at the internal files dir with index 0, the same state getDbFolder and
     * getCache treat as internal.
     */
    public static void setDefaultToIntenal(Context mContext) {
        SharedPreferences pref = mContext.getSharedPreferences("_default_storage", 0);
        SharedPreferences.Editor editor = pref.edit();
        SDPath = mContext.getFilesDir().getPath();
        path_index = 0;
        editor.putString("_path", SDPath);
        editor.putInt("_path_index", path_index);
        editor.apply();
    }

    /**
     * Loads only the index when it is still -1. A missing preference gives 0, which means internal
     * storage.
     */
    public static int getPathIndex(Context context) {
        if(path_index == -1){
            SharedPreferences pref = context.getSharedPreferences("_default_storage", 0);
            if(pref != null) {
                path_index = pref.getInt("_path_index", 0);
            }
        }
        return path_index;
    }

    /**
     * Returns the first non-null external files dir, or "" when there is none.
     */
    public static String getFirstSDPath(Context mContext){
        File[] allfolders = ContextCompat.getExternalFilesDirs(mContext, null);
        if(allfolders != null) {
            for (File fl : allfolders) {
                if (fl != null) {
                    try {
                        return Path.ensureDirectoryPath(fl.getPath());

                    } catch (Exception ex) {
                    }
                }
            }
        }
        return "";
    }

    /**
     * Builds the candidate roots: internal files dir at index 0, then each non-null external files
     * dir.
     */
    public static JSONArray getListSDPath(Context mContext) {
        JSONArray alldir = new JSONArray();
        File filesDir = mContext.getFilesDir();
        alldir.put(filesDir.getPath());
        File[] allfolders = ContextCompat.getExternalFilesDirs(mContext, null);
        if(allfolders != null) {
            for (File fl : allfolders) {
                if(fl != null) {
                    try {
                        // Skips an external dir whose path matches the internal one, ignoring
                        // case, so the same folder is not listed twice.
                        if (!(filesDir.getPath().toLowerCase().equals(fl.getPath().toLowerCase()))) {
                            alldir.put(Path.ensureDirectoryPath(fl.getPath()));
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }
        return alldir;
    }
}
