package miveren.fabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/** A floating action menu: its own main button shows or hides the HFabs laid out in it. */
public class Fabs extends LinearLayout {
    private HFab main;
    private boolean expanded;

    public Fabs(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END | Gravity.BOTTOM);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        main = new HFab(getContext());
        main.setImageResource(android.R.drawable.ic_input_add);
        main.setOnClickListener(v -> setExpanded(!expanded));
        addView(main);
        setExpanded(false);
    }

    private void setExpanded(boolean expand) {
        expanded = expand;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != main) child.setVisibility(expand ? VISIBLE : GONE);
        }
    }

    public void collapse() {
        setExpanded(false);
    }
}
