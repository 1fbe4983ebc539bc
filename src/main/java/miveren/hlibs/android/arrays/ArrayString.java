package miveren.hlibs.android.arrays;

import java.util.List;

public class ArrayString {
    public static String[] fromList(List<String> list) {
        return list.toArray(new String[0]);
    }
}
