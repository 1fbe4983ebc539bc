/*
 * Formats the current moment, or a given Calendar's weekday, as short strings. Each call builds
 * its own SimpleDateFormat with the default locale and time zone, so no formatter is shared
 * between threads. Several helpers append or return fixed Vietnamese labels that the switch
 * statements map to AM/PM and to each weekday.
 */
package miveren.hlibs.android.helper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateFormat {

    /**
     * Returns 12-hour time with a label chosen by the Calendar's AM_PM field, for example "03:05
     * chiều" at 15:05.
     */
    public static String getTimeShortVi() {
        // "hh" is the 12-hour clock from 01 to 12, so midnight prints as "12" and only the suffix
        // tells morning from afternoon.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm");
        Calendar cal = Calendar.getInstance();
        if(cal.get(Calendar.AM_PM) == Calendar.AM){
            return sdf.format(new Date()) + " sáng";
        }
        else{
            return sdf.format(new Date()) + " chiều";
        }
    }

    /**
     * Day, month and four-digit year with leading zeros, for example "07/03/2024".
     */
    public static String getDateShortVi() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        return sdf.format(new Date());
    }

    /**
     * The pattern goes straight to SimpleDateFormat, which throws IllegalArgumentException when
     * the pattern is malformed.
     */
    public static String getFormat(String pattern){
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(new Date());
    }

    /**
     * Compact 12-hour time with no separators: 15:05:09 gives "030509", and so does 03:05:09,
     * because AM/PM is dropped.
     */
    public static String getNiceTime(){
        SimpleDateFormat sdf = new SimpleDateFormat("hhmmss");
        return sdf.format(new Date());
    }

    public static String getYear(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        return sdf.format(new Date());
    }

    public static String getMonth(){
        SimpleDateFormat sdf = new SimpleDateFormat("MM");
        return sdf.format(new Date());
    }

    public static String getDay(){
        SimpleDateFormat sdf = new SimpleDateFormat("dd");
        return sdf.format(new Date());
    }

    public static String getViDateOfWeek() {
        return getViDateOfWeek(Calendar.getInstance());
    }

    /**
     * Maps DAY_OF_WEEK to a full weekday label. Every value from 1 to 7 has a case, so the empty
     * initial value stays only if the field is outside that range.
     */
    public static String getViDateOfWeek(Calendar cal) {
        String ret = "";
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                ret = "thứ hai";
                break;
            case Calendar.TUESDAY:
                ret = "thứ ba";
                break;
            case Calendar.WEDNESDAY:
                ret = "thứ tư";
                break;
            case Calendar.THURSDAY:
                ret = "thứ năm";
                break;
            case Calendar.FRIDAY:
                ret = "thứ sáu";
                break;
            case Calendar.SATURDAY:
                ret = "thứ bảy";
                break;
            case Calendar.SUNDAY:
                ret = "chủ nhật";
                break;

        }
        return ret;
    }
    /**
     * Same mapping as getViDateOfWeek but with abbreviations: "T2" for Monday through "T7" for
     * Saturday, and "CN" for Sunday.
     */
    public static String getVSDOW(Calendar cal) {
        String ret = "";
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                ret = "T2";
                break;
            case Calendar.TUESDAY:
                ret = "T3";
                break;
            case Calendar.WEDNESDAY:
                ret = "T4";
                break;
            case Calendar.THURSDAY:
                ret = "T5";
                break;
            case Calendar.FRIDAY:
                ret = "T6";
                break;
            case Calendar.SATURDAY:
                ret = "T7";
                break;
            case Calendar.SUNDAY:
                ret = "CN";
                break;

        }
        return ret;
    }
}
