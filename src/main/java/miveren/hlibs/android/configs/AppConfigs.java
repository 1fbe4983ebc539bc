/*
 * Static helpers over the app's default SharedPreferences. Writes use apply, which updates memory
 * at once and writes to disk in the background. Missing keys read back as false or "".
 */
package miveren.hlibs.android.configs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class AppConfigs {
    public static boolean getBool(Context context, String key){
        SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(context);
        return sh.getBoolean(key,false);
    }
    public static void putBool(Context context, String key,Boolean valueBool){
        SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(context);
        sh.edit().putBoolean(key,valueBool).apply();
    }
    public static void setString(Context context, String key,String value){
        SharedPreferences sh = getPrefs(context);
        sh.edit().putString(key,value).apply();
    }
    public static void putString(Context context, String key,String value){
        SharedPreferences sh = getPrefs(context);
        sh.edit().putString(key,value).apply();
    }
    public static void remove(Context context, String key){
        SharedPreferences sh = getPrefs(context);
        sh.edit().remove(key).apply();
    }
    public static String getString(Context context,String key){
        SharedPreferences sh = getPrefs(context);
        return sh.getString(key,"");
    }
    public static SharedPreferences getPrefs(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
    /**
     * On API 11 and above this returns the stored string set, or null when the key is absent.
     * Older devices instead read one string joined with "||" and return a set, which is empty when
     * the key is absent.
     */
    public static Set<String> getList(Context context, String nameTable){
        if (Build.VERSION.SDK_INT  >= 11){
            SharedPreferences prefs = getPrefs(context);
            return prefs.getStringSet(nameTable, null);
        }else {
            SharedPreferences prefs = getPrefs(context);
            String joined = prefs.getString(nameTable, "");
            Set<String> values = new HashSet<>();
            if(!"".equals(joined)){
                // split takes a regex, so the separator is quoted to make "|" literal. For
                // example, "a||b||||c" splits into a, b, "", c, and the empty part is dropped.
                String[] parts = joined.split(Pattern.quote("||"));
                for (String s : parts){
                    if(!"".equals(s) && s != null){
                        values.add(s);
                    }
                }

            }
            return values;
        }
    }

}
