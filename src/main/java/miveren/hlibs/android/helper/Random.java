/*
 * Builds random strings whose characters are drawn uniformly from 62 digits and ASCII letters
 * using java.util.Random.
 */
package miveren.hlibs.android.helper;

public class Random {
    private static final String ALLOWED_CHARACTERS ="0123456789QWERTYUIOPASDFGHJKLZXCVBNMqwertyuiopasdfghjklzxcvbnm";

    public static String getRandomString(int sizeOfRandomString)
    {
        java.util.Random random = new java.util.Random();
        // A size of 0 gives "", and a negative size makes the StringBuilder constructor throw.
        StringBuilder sb = new StringBuilder(sizeOfRandomString);
        for(int i=0;i<sizeOfRandomString;++i)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }
}
