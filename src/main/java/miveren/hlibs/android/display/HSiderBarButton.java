package miveren.hlibs.android.display;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import miveren.hlibs.R;

public class HSiderBarButton extends LinearLayout {

    public HSiderBarButton(Context context) {
        super(context);
        initLayout();
    }

    /**
     * attrs is dereferenced here, so it must be non-null. The "src" and "text" resource references
     * are read from the app namespace, with -1 when absent, which leaves the icon or the text
     * empty.
     */
    public HSiderBarButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initLayout();
        int src = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "src", -1);
        int text = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "text", -1);

        ImageView imageViewIcon = findViewById(R.id.imageViewIcon);
        TextView textView = findViewById(R.id.textView);
        if (text != -1) textView.setText(getContext().getString(text));

        if (src != -1) imageViewIcon.setImageResource(src);
    }


    /**
     * Inflates into this layout so the icon and text views can be found by id.
     */
    private void initLayout() {
        inflate(getContext(), R.layout.hsiderbarbutton, this);
    }


}
