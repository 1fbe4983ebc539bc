/*
 * Reads and writes global string settings through a content provider, with the key as the query of
 * a fixed content URI; setHConfig inserts the value under "data" and ignores failures.
 */
package miveren.hlibs.android;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

public class HServices {

    public static String getHConfig(String key, Context context){
        try {
            Uri u = Uri.parse("content://miveren.hservices2.Protocols.GlobalRegister?" + key);
            String type = context.getContentResolver().getType(u);
            // A null type or any exception gives an empty string.
            return type == null ? "" : type;
        } catch (Exception e){
            return "";
        }
    }


    public static void setHConfig(String key, String val, Context context){
        try {
            Uri u = Uri.parse("content://miveren.hservices2.Protocols.GlobalRegister?" + key);
            ContentValues cv = new ContentValues();
            cv.put("data", val);
            context.getContentResolver().insert(u, cv);
        } catch (Exception e){

        }
    }

}
