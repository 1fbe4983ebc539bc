package miveren.hlibs.other;

public class Parse {
    /**
     * INT(x) of the lunar algorithm: floor, also for negative values.
     */
    public static int doubleToInt(double d) {
        return (int) Math.floor(d);
    }
}
