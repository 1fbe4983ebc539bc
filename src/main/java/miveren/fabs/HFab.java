package miveren.fabs;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

public class HFab extends FloatingActionButton {
    public HFab(Context context) {
        super(context);
    }

    public HFab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
