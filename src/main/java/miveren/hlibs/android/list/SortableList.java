/*
 * Pairs a name with an Integer index: compareTo orders by index alone and toString returns the
 * name, so a sorted list yields names in index order.
 */
package miveren.hlibs.android.list;

import android.support.annotation.NonNull;

// # how to use # Collections.sort(array);
public class SortableList implements Comparable<SortableList> {
    Integer index;
    String name;
    public SortableList(Integer index, String name) {
        this.index = index;
        this.name = name;
    }

    @Override
    public int compareTo(@NonNull SortableList o) {
        return this.index.compareTo(o.index);
    }

    @Override
    public String toString() {
        return this.name;
    }
}
