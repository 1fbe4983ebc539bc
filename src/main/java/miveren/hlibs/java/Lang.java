/*
 * Turns free text into a lowercase, accent-free string drawn from a small set of allowed
 * characters. getLatinVie maps accented letters to plain ones, getSimpleCharString drops every
 * character outside the allowed set, and getLatin8bitFileName chains the two with a length cap and
 * a final trim.
 */
package miveren.hlibs.java;

@SuppressWarnings("unused")
public class Lang {

    public static String getLatinVie(String str){
        final String[][] accentsKey = {
                {"á", "a"}, {"à", "a"}, {"ả", "a"}, {"ạ", "a"}, {"ã", "a"},
                {"â", "a"}, {"ă", "a"}, {"ấ", "a"}, {"ầ", "a"}, {"ẩ", "a"},
                {"ẫ", "a"}, {"ậ", "a"}, {"ắ", "a"}, {"ẵ", "a"}, {"ằ", "a"},
                {"ẳ", "a"}, {"ặ", "a"}, {"đ", "d"}, {"é", "e"}, {"è", "e"},
                {"ẻ", "e"}, {"ẽ", "e"}, {"ẹ", "e"}, {"ê", "e"}, {"ề", "e"},
                {"ế", "e"}, {"ể", "e"}, {"ễ", "e"}, {"ệ", "e"}, {"ó", "o"},
                {"ò", "o"}, {"ọ", "o"}, {"ỏ", "o"}, {"õ", "o"}, {"ô", "o"},
                {"ố", "o"}, {"ồ", "o"}, {"ỗ", "o"}, {"ổ", "o"}, {"ộ", "o"},
                {"ơ", "o"}, {"ờ", "o"}, {"ở", "o"}, {"ớ", "o"}, {"ỡ", "o"},
                {"ợ", "o"}, {"ù", "u"}, {"ú", "u"}, {"ủ", "u"}, {"ũ", "u"},
                {"ụ", "u"}, {"ư", "u"}, {"ừ", "u"}, {"ứ", "u"}, {"ữ", "u"},
                {"ử", "u"}, {"ự", "u"}, {"ì", "i"}, {"í", "i"}, {"ỉ", "i"},
                {"ĩ", "i"}, {"ị", "i"}, {"ý", "y"}, {"ỷ", "y"}, {"ỳ", "y"},
                {"ỹ", "y"}, {"ỵ", "y"}};

        // Lowercasing first lets the table hold only lowercase keys; for example "Đà" becomes "đà"
        // and then "da".
        String lower = str.toLowerCase();
        StringBuilder result = new StringBuilder();
        String c;

        for (int i = 0; i < lower.length(); i++){
            c = lower.substring(i, i + 1);

            // The loop does not stop at a match, but each replacement is a plain letter that no
            // key matches, so at most one replacement applies.
            for (String[] accentKey: accentsKey) {
                if (accentKey[0].equals(c)){
                    c = accentKey[1];
                }
            }

            result.append(c);
        }

        return result.toString();
    }

    /**
     * Keeps only characters found in validChar, which has no uppercase letters, so uppercase input
     * is dropped rather than converted; "Ab-1!" gives "b-1".
     */
    public static String getSimpleCharString(String str){
        String validChar = "qwertyuiopasdfghjklzxcvbnm1234567890_-. ";
        StringBuilder result = new StringBuilder();
        String c;

        for (int i = 0; i < str.length(); i++){
            c = str.substring(i, i + 1);
            if (validChar.contains(c)){
                result.append(c);
            }
        }

        return result.toString();
    }

    public static String getLatin8bitFileName(String str){
        if (str.equals("")){
            return "";
        }

        String result = getLatinVie(str);
        String MAX_LENGTH = "250";

        // The cut to 250 characters comes before filtering and trimming, so the final result can
        // be shorter than 250.
        if (result.length() > Integer.parseInt(MAX_LENGTH)){
            result = result.substring(0, Integer.parseInt(MAX_LENGTH));
        }

        result = getSimpleCharString(result);

        return result.trim();
    }
}
