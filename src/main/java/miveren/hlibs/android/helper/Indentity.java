package miveren.hlibs.android.helper;

import android.content.Context;
import android.content.pm.PackageManager;

public class Indentity {
    /**
     * "name.version" of this app, e.g. "VRemote.1.0"; never holds "|" or spaces.
     */
    public static String getIndentity(Context context) {
        String name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        String version = null;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (version == null)
            version = "0";
        return (name + "." + version).replaceAll("[|\\s]", "_");
    }
}
