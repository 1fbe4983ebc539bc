package vsys.vremote;

import android.content.Context;

import vsys.vremote.common.Common;

public class Commons {
    // "" leaves the system language
    public static String getLang(Context ctx) {
        return Common.getConfig(ctx, "lang");
    }
}
