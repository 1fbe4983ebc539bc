/*
 * Converts dates between the Gregorian and the Vietnamese lunar calendar. Dates become Julian day
 * numbers (jdFromDate/jdToDate), and new moons and sun longitudes are computed from astronomical
 * series. Lunar months start on the local day of a new moon. Month 11 is the month holding the
 * winter solstice, and a leap month is the first month with no change of 30° sun-longitude sector.
 * Both converters work from the month-11 starts a11 and b11 that bracket the date. A 13-month
 * span, more than 365 days, holds a leap month.
 */
package miveren.hlibs.other;

/**
 * Conversions between the solar (Gregorian) and the Vietnamese lunar calendar, based on Julian day numbers.
 */


public class Lunar {
    public static int jdFromDate(int dd, int mm, int yy) {

        int a = (14 - mm) / 12;

        int y = yy + 4800 - a;

        int m = mm + 12 * a - 3;

        // Integer Julian day arithmetic. For 1 Jan 2000: a = 1, y = 6799, m = 10, and the
        // Gregorian branch gives 2451545.
        int julianDay = ((dd + ((153 * m) + 2) / 5) + (365 * y)) + (y / 4);

        int gregorianDay = (julianDay - (y / 100)) + (y / 400);

        gregorianDay -= 32045;

        // Day numbers before the Gregorian changeover are computed with the Julian-calendar
        // formula instead.
        return gregorianDay < 2299161 ? julianDay - 32083 : gregorianDay;

    }


    public static int[] jdToDate(int jd) {

        int a;

        if (jd > 2299160) {

            // For Gregorian days, a first holds the 400-year cycle count, then the day within that
            // cycle. The cycle count is recomputed below as the century term of the year.
            a = ((((jd + 32044) * 4) + 3) / 146097);

            a = ((jd + 32044) - ((146097 * a) / 4));

        } else

            a = jd + 32082;

        int b = ((4 * a) + 3) / 1461;

        int c = a - (1461 * b / 4);

        int m = ((5 * c) + 2) / 153;

        // Returns {day, month, year}. For 2451545: a = 36465, b = 99, c = 306, m = 10, giving {1,
        // 1, 2000}.
        return new int[]{(c - (((153 * m) + 2) / 5)) + 1, (m + 3) - (12 * (m / 10)), ((b - 4800) + (m / 10)) + (jd > 2299160 ? 100 * (((jd + 32044) * 4 + 3) / 146097) : 0)};

    }


    public static double SunLongitude(double jdn) {

        return SunLongitudeAA98(jdn);

    }


    public static double SunLongitudeAA98(double jdn) {

        double t, t2, t3, l0, m0, dl, l;

        double pi180 = Math.PI / 180;

        // The series below adds the mean longitude and the centre correction in degrees.
        t = (jdn - 2451545.0) / 36525;  // Time in Julian centuries from 2000-01-01 12:00:00 GMT
        t2 = t * t;

        t3 = (t2 * t);

        l0 = 280.46645 + 36000.76983 * t + 0.0003032 * t2;

        m0 = 357.52910 + 35999.05030 * t + -0.0001559 * t2 + -0.00000048 * t3;

        dl = (1.914600 + -0.004817 * t + -0.0000140 * t2) * Math.sin(pi180 * m0);

        dl += (0.019993 + -0.000101 * t) * Math.sin(2 * pi180 * m0);

        dl += 0.000290 * Math.sin(3 * pi180 * m0);

        l = l0 + dl;

        // Removes whole turns of 360 as counted by Parse.doubleToInt.
        l = l - 360 * (Parse.doubleToInt((l / 360)));

        return l;

    }


    public static double NewMoon(int k) {

        return NewMoonAA98(k);

    }


    public static double NewMoonAA98(int k) {

        double t, t2, t3;

        double pi180 = Math.PI / 180;

        // k counts mean lunations from the epoch in the first term. t is in Julian centuries,
        // since 36525 / 29.53058868 ≈ 1236.85 lunations.
        double jdn = 2415020.75933 + 29.53058868 * k + 0.0001178 * (t2 = ((t = k / 1236.85) * t)) + -0.000000155 * (t3 = (t2 * t)) + 0.00033 * Math.sin((166.56 + 132.87 * t + -0.009173 * t2) * pi180);

        double m = 359.2242 + 29.10535608 * k + -0.0000333 * t2 + -0.00000347 * t3;

        double mp = 306.0253 + 385.81691806 * k + 0.0107306 * t2 + 0.00001236 * t3;

        double f = 21.2964 + 390.67050646 * k + -0.0016528 * t2 + -0.00000239 * t3;

        double c1 = (0.1734 + -0.000393 * t) * Math.sin(m * pi180) + 0.0021 * Math.sin(2 * pi180 * m);

        c1 = c1 - 0.4068 * Math.sin(mp * pi180) + 0.0161 * Math.sin(2 * pi180 * mp);

        c1 = c1 - 0.0004 * Math.sin(3 * pi180 * mp);

        c1 = c1 + 0.0104 * Math.sin(2 * pi180 * f) + -0.0051 * Math.sin(pi180 * (m + mp));

        c1 = c1 + -0.0074 * Math.sin(pi180 * (m - mp)) + 0.0004 * Math.sin(pi180 * (2 * f + m));

        c1 = c1 + -0.0004 * Math.sin(pi180 * (2 * f - m)) + -0.0006 * Math.sin(pi180 * (2 * f + mp));

        c1 = c1 + 0.0010 * Math.sin(pi180 * (2 * f - mp)) + 0.0005 * Math.sin(pi180 * (m + 2 * mp));

        double deltat;

        // A separate delta-T polynomial is used for t < −11, more than eleven centuries before the
        // epoch.
        if (t < -11) {
            deltat = 0.001 + -0.000839 * t + 0.0002261 * t2 + -0.00000845 * t3 + -0.000000081 * (t * t3);
        } else {
            deltat = -0.000278 + 0.000265 * t + 0.000262 * t2;
        }
        return jdn + c1 - deltat;
    }


    public static double getSunLongitude(int dayNumber, double timeZone) {

        // Julian days start at noon, so −0.5 moves to the local day's midnight, and −timeZone/24
        // converts local time to UT.
        return SunLongitude((dayNumber - 0.5) - (timeZone / 24));

    }


    public static int getNewMoonDay(int k, double timeZone) {

        // Adds the zone offset and half a day so truncation yields the local day number containing
        // the new moon.
        return Parse.doubleToInt(NewMoon(k) + 0.5 + timeZone / 24);

    }


    public static int getLunarMonth11(int year, double timeZone) {

        // k is the index of the last new moon before the end of the year.
        int k = Parse.doubleToInt((jdFromDate(31, 12, year) - 2415021.076998695d) / 29.530588853d);

        int off = getNewMoonDay(k, timeZone);

        // Sector 9 means 270° or more: the solstice has already passed by that new moon, so month
        // 11 is the one before.
        if (Parse.doubleToInt(getSunLongitude(off, timeZone) / 30) >= 9)

            off = getNewMoonDay(k - 1, timeZone);

        return off;

    }


    public static int getLeapMonthOffset(int a11, double timeZone) {

        int k = Parse.doubleToInt(((a11 - 2415021.076998695d) / 29.530588853d) + 0.5);

        int i = 1;

        int arc = Parse.doubleToInt(getSunLongitude(getNewMoonDay(k + i, timeZone), timeZone) / 30d);

        int last;

        // Walks forward from month 11, comparing the sun sector at successive month starts. The
        // first repeat marks the month with no new sector. It is capped at i < 14.
        do {

            last = arc;

            arc = Parse.doubleToInt(getSunLongitude(getNewMoonDay(k + (++i), timeZone), timeZone) / 30d);
        } while (arc != last && i < 14);

        // Returns the leap month's offset counted in months after month 11.
        return i - 1;

    }

    public static String getLunarMont(int m) {
        final String[] mlist = new String[]{"Tháng Giêng", "Tháng Hai", "Tháng Ba", "Tháng Tư", "Tháng Năm", "Tháng Sáu", "Tháng Bảy", "Tháng Tám", "Tháng Chín", "Tháng Mười", "Tháng Mười Một", "Tháng Chạp"};
        // m is 1 to 12; other values throw ArrayIndexOutOfBoundsException.
        return mlist[m - 1];

    }

    public static String getLunarShortMont(int m) {
        final String[] mlist = new String[]{"T.Giêng", "T.Hai", "T.Ba", "T.Tư", "T.Năm", "T.Sáu", "T.Bảy", "T.Tám", "T.Chín", "T.Mười", "T.Mười Một", "T.Chạp"};
        return mlist[m - 1];

    }

    public static int[] convertSolar2Lunar(int dd, int mm, int yy, double timeZone) {

        int dayNumber = jdFromDate(dd, mm, yy);

        int k = Parse.doubleToInt((dayNumber - 2415021.076998695d) / 29.530588853d);

        int monthStart = getNewMoonDay(k + 1, timeZone);

        // The estimated new moon may fall after the date, so the previous one starts the month.
        if (monthStart > dayNumber) {

            monthStart = getNewMoonDay(k, timeZone);

        }

        int a11 = getLunarMonth11(yy, timeZone);

        int b11;

        int lunarYear;

        // A date on or before this year's month 11 belongs to the span between last year's and
        // this year's month 11.
        if (a11 >= monthStart) {

            lunarYear = yy;

            b11 = a11;

            a11 = getLunarMonth11(yy - 1, timeZone);

        } else {

            lunarYear = yy + 1;

            b11 = getLunarMonth11(yy + 1, timeZone);

        }

        int lunarDay = dayNumber - monthStart + 1;

        // Whole months since month 11. Months last 29 or 30 days, so dividing by 29 counts them:
        // 59 days gives 2.
        int diff = Parse.doubleToInt((monthStart - a11) / 29);

        boolean lunarLeap = false;

        int lunarMonth = diff + 11;

        if (b11 - a11 > 365) {

            int leapMonthDiff = getLeapMonthOffset(a11, timeZone);

            // Months from the leap month on are numbered one lower, and the leap month itself
            // repeats the number of the month before it.
            if (diff >= leapMonthDiff) {

                lunarMonth = diff + 10;

                if (diff == leapMonthDiff) {

                    lunarLeap = true;

                }

            }

        }

        if (lunarMonth > 12) {

            lunarMonth -= 12;

        }

        // Months 11 and 12 at the start of the span still belong to the previous lunar year.
        if (lunarMonth >= 11 && diff < 4) {

            lunarYear -= 1;

        }

        // Returns {day, month, year, leap flag 1 or 0}.
        return new int[]{lunarDay, lunarMonth, lunarYear, lunarLeap ? 1 : 0};

    }


    public static int[] convertLunar2Solar(int lunarDay, int lunarMonth, int lunarYear, int lunarLeap, double timeZone) {

        int a11, b11;

        // Months 11 and 12 belong to the span starting in lunarYear. Earlier months belong to the
        // span starting in the previous year.
        if (lunarMonth < 11) {

            a11 = getLunarMonth11(lunarYear - 1, timeZone);

            b11 = getLunarMonth11(lunarYear, timeZone);

        } else {

            a11 = getLunarMonth11(lunarYear, timeZone);

            b11 = getLunarMonth11(lunarYear + 1, timeZone);

        }

        int k = Parse.doubleToInt(0.5 + ((a11 - 2415021.076998695d) / 29.530588853d));

        // Offset of the month after month 11: month 1 gives −10 + 12 = 2.
        int off = lunarMonth - 11;

        if (off < 0) {

            off += 12;

        }

        if (b11 - a11 > 365) {

            int leapOff = getLeapMonthOffset(a11, timeZone);

            // Converts the leap offset back to a month number, so an offset of 2 (month 1) gives 0
            // and becomes 12.
            int leapMonth = leapOff - 2;

            if (leapMonth < 0) {

                leapMonth += 12;

            }

            if (lunarLeap != 0 && lunarMonth != leapMonth) {

                System.out.println("Invalid input!");

                // A leap flag on a month that is not the leap month returns three zeros instead of
                // a date.
                return new int[]{0, 0, 0};

            } else if (lunarLeap != 0 || off >= leapOff) {

                // The leap month and every month after it shift one lunation later.
                off += 1;

            }

        }

        int monthStart = getNewMoonDay(k + off, timeZone);

        // The lunar day counts from 1 on the new-moon day.
        return jdToDate(monthStart + lunarDay - 1);

    }

}
