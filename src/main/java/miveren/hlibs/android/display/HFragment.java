/*
 * Base fragment that keeps the attached Context for subclasses and reports a null menu item as
 * handled.
 */
package miveren.hlibs.android.display;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

public class HFragment extends Fragment {

    protected Context mContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set only in onAttach, so mContext is null before the fragment is attached.
        this.mContext = context;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item == null)
            return true;

        return super.onOptionsItemSelected(item);
    }
}
