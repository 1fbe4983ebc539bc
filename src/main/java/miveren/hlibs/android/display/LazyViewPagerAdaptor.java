/*
 * Pager adapter that serves fragments directly from the supplied list: page i is fragments.get(i),
 * and the page count is the list size.
 */
package miveren.hlibs.android.display;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class LazyViewPagerAdaptor extends FragmentPagerAdapter {

    /**
     * Only the reference is stored, so later changes to the caller's list are seen by getItem and
     * getCount.
     */
    private final List<Fragment> fragments;

    public LazyViewPagerAdaptor(FragmentManager fm, List<Fragment> fragments) {

        super(fm);
        this.fragments = fragments;
    }


    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
