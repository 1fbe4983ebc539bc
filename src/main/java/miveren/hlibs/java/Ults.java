/*
 * Small utilities: no-op logging hooks, the current Unix time in seconds, an MD5 hex digest, a
 * readable device name built from Build fields, and a dip-to-pixel conversion. getDeviceName
 * relies on the private capitalize helper, and getArrayFromHash flattens a map into key/value
 * rows.
 */
package miveren.hlibs.java;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class Ults {
    public static String logtag = "hlibs";

    // Logging hooks, intentionally no-op.
    public static void e(Long txt) {
    }

    public static void e(Integer txt) {
    }

    public static void e(String txt) {

    }

    public static void w(String txt) {

    }

    public static void w(Integer txt) {

    }

    public static long getCurTime() {
        return System.currentTimeMillis() / 1000;
    }

    public static int getIntTimeSpan() {
        // Same seconds value as getCurTime, narrowed to int.
        return ((int) (System.currentTimeMillis() / 1000));
    }

    public static String md5(final String value) {
        try {
            final java.security.MessageDigest messageDigestMD5 = java.security.MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII input can hash
            // differently on other platforms.
            messageDigestMD5.update(value.getBytes());
            final byte[] digestMD5 = messageDigestMD5.digest();
            final StringBuffer hexStringMD5 = new StringBuffer();
            for (final byte aDigestMD5 : digestMD5) {
                // Masking with 0xFF stops sign extension, so byte -1 prints as "ff", not
                // "ffffffff". The result is 32 lowercase hex characters.
                hexStringMD5.append(String.format("%02x", 0xFF & aDigestMD5));
            }
            return hexStringMD5.toString();
        } catch (final NoSuchAlgorithmException exceptionMD5) {
            exceptionMD5.printStackTrace();
        }
        // Only reached when MD5 is unavailable; callers get "" then.
        return "";
    }

    public static String getDeviceName() {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        // The startsWith check is case-sensitive. A model that already carries the maker name is
        // used alone, which avoids output like "Samsung Samsung SM-...".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static int toPixels(int dip, Context context) {
        // The float result is truncated: at density 2.0, 16 dip gives 32 pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        // Starts true so the first letter is raised. A non-letter such as '-' leaves the flag set,
        // so "-abc" becomes "-Abc". Whitespace sets it again, so "samsung galaxy" becomes "Samsung
        // Galaxy".
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }

    public static String[][] getArrayFromHash(Map<String, String> txts) {
        // Each row is replaced by a two-element pair, so every row ends up holding one key and its
        // value, in key-set iteration order.
        String[][] result = new String[txts.size()][txts.size()];
        for (int i = 0; i < txts.size(); i++) {
            String[] pair = new String[2];
            pair[0] = (String) txts.keySet().toArray()[i];
            pair[1] = txts.get(pair[0]);
            result[i] = pair;
        }
        return result;
    }
}
