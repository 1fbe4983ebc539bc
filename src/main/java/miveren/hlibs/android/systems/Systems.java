package miveren.hlibs.android.systems;

import miveren.hlibs.java.Ults;

public class Systems {
    public static int getIntTimeSpan() {
        return Ults.getIntTimeSpan();
    }
}
