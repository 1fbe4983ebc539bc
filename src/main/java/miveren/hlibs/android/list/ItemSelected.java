/*
 * Adapts AdapterView's selection events to two optional handlers: a selection passes only the
 * chosen position to whenItemSelected.a, and a cleared selection runs whenNothingSelected. A null
 * handler makes its event a no-op, and the one-argument constructor leaves whenNothingSelected
 * null.
 */
package miveren.hlibs.android.list;

import android.view.View;
import android.widget.AdapterView;

import miveren.hlibs.java.A;

public class ItemSelected implements AdapterView.OnItemSelectedListener {
    A<Integer> whenItemSelected;
    Runnable whenNothingSelected;
    public ItemSelected(A<Integer> whenItemSelected) {
        this.whenItemSelected = whenItemSelected;
    }
    public ItemSelected(A<Integer> whenItemSelected, Runnable whenNothingSelected) {
        this.whenItemSelected = whenItemSelected;
        this.whenNothingSelected = whenNothingSelected;
    }
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (whenItemSelected != null) whenItemSelected.a(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        if (whenNothingSelected != null) whenNothingSelected.run();
    }
}
