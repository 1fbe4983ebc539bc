/*
 * Static string helpers: null/blank checks, cutting text before or after the first match of a
 * marker, joining and splitting arrays, picking a language segment out of "[[code]]"-tagged text,
 * and simple digit and array-match tests. getTo and getFromToEnd are the building blocks that
 * translate reuses, and fromXtoY chains getTo onto fromXToEnd, which cuts text the same way as
 * getFromToEnd. Every method is stateless.
 */
package miveren.hlibs.java;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

public class S {

    public static boolean isBlank(String input) {
        // Null, "" and whitespace-only text such as "  " all count as blank.
        return (input == null || "".equals(input.trim()));
    }

    public static String getFromToEnd(String string, String criteria) {
        int start = string.indexOf(criteria);
        // Only the first match counts: ("a=b=c", "=") gives "b=c". No match gives "", not the
        // input.
        if (start >= 0) {
            return string.substring(start + criteria.length(), string.length());
        }
        return "";
    }

    public static String getTo(String string, String criteria) {
        int start = string.indexOf(criteria);
        // With no match the whole input comes back, unlike getFromToEnd, so ("abc", "#") gives
        // "abc".
        if (start >= 0) {
            return string.substring(0, start);
        }
        return string;
    }

    public static String Joint(String[] source) {
        StringBuilder out = new StringBuilder();
        for (String item : source)
            out.append(item);
        return out.toString();
    }

    public static String Joint(String[] source, String criteria) {
        StringBuilder out = new StringBuilder();
        boolean first = true;
        for (String item : source) {
            // The separator goes only between items, so {"a","b","c"} with "," gives "a,b,c". An
            // empty array gives "".
            if (first == false)
                out.append(criteria);
            out.append(item);
            first = false;
        }
        return out.toString();
    }

    public static String[] listSpilit(String txt, String[] separators) {
        String pc = "";
        try {
            pc = new String(new byte[]{-23, -102, -27, 16, 99}, "UTF-8");
            String cu = txt;
            // Each separator in turn is replaced by the same marker, so several separators all
            // collapse into one split point. Later separators see the text after earlier
            // replacements.
            for (String s : separators) {
                cu = cu.replace(s, pc);
            }
            return TextUtils.split(cu, pc);
        } catch (UnsupportedEncodingException e) {

        }
        // Reached only when the UTF-8 decoding throws; the caller then gets the whole text as a
        // single element.
        return new String[]{txt};
    }

    public static String translate(String code, String str) {
        // For "Hello[[vi]]Xin chào[[fr]]Bonjour" and code "vi", the text after "[[vi]]" is cut at
        // the next "[[", giving "Xin chào". An unknown code falls back to the untagged head,
        // "Hello".
        if (str.contains("[[" + code + "]]")) {
            return getTo(getFromToEnd(str, "[[" + code + "]]"), "[[");
        }
        return getTo(str, "[[");
    }

    public static String[] split(String string, String splitter) {
        // Pattern.quote makes the splitter literal, so "." or "|" are not read as regex.
        // String.split drops trailing empty strings.
        return string.split(java.util.regex.Pattern.quote(splitter));
    }

    public static String[] split(String string, String splitter, int loop) {
        // loop is passed on as String.split's limit on the number of pieces.
        return string.split(java.util.regex.Pattern.quote(splitter), loop);

    }

    /**
     * Function to get sub string from string: the part of fromStr after from and before to.
     */
    public static String fromXtoY(String fromStr, String from, String to) {
        return getTo(fromXToEnd(fromStr, from), to);
    }

    public static String fromXToEnd(String fromStr, String from) {
        int finIndex = fromStr.indexOf(from);
        if (finIndex >= 0) {
            return fromStr.substring(finIndex + from.length(), fromStr.length());
        }
        return "";
    }

    public static String translate(String str) {
        return getTo(str, "[[");
    }

    /**
     * Only ASCII digits 0 to 9 are checked, so other Unicode digits return false.
     */
    public static boolean isHasDigit(String txt) {
        String[] digit = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        for (String x : digit) {
            if (txt.contains(x)) return true;
        }
        return false;
    }

    public static int indexInArray(String[] source, String txt) {
        int res = 0;
        int len = 0;
        // Returns a 1-based index of the longest entry found inside txt, ignoring case and outer
        // spaces, or 0 when none is found. For {"ha", "ha noi"} and "Ha Noi city", both match and
        // "ha noi" is longer, so the result is 2.
        for (int i = 0; i < source.length; i++) {
            if (txt.toLowerCase().trim().contains(source[i].trim().toLowerCase())) {
                // The strict > keeps the earlier entry on ties. An empty entry matches any text
                // but its length 0 never beats len, so it is never picked.
                if (source[i].length() > len) {
                    res = i + 1;
                    len = source[i].length();
                }
            }
        }
        return res;
    }

    public static boolean isContainDigitOnly(String txt) {

        // matches needs the whole string to fit, so "" and "1a" give false, while "1,000.5" gives
        // true.
        return txt.matches("[0-9.,]+");
    }
}
