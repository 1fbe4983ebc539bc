/*
 * Shows the text of the change.txt asset in a text view under the changes title, relying on the
 * HActivity base for everything else.
 */
package miveren.hlibs.android.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.TextView;

import miveren.hlibs.R;
import miveren.hlibs.android.helper.Assets;

public class HChangesActivity extends HActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hchanges);
        setTitle(R.string.hn_changes);
        TextView txt = (TextView) findViewById(R.id.htextview_changes);
        txt.setText(Assets.readAssetText(this, "change.txt"));
    }
}
