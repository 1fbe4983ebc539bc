/*
 * Builds a pager adapter over two new fragments, a QuickConfig first and a ManualConfig second,
 * handing that list and the fragment manager to LazyViewPagerAdaptor.
 */
package vsys.vremote.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.Arrays;

import miveren.hlibs.android.display.LazyViewPagerAdaptor;

import vsys.vremote.tabs.ManualConfig;
import vsys.vremote.tabs.QuickConfig;

public class vlc_setup_tab_adapter extends LazyViewPagerAdaptor {
    public vlc_setup_tab_adapter(FragmentManager fm) {
        super(fm, Arrays.<Fragment>asList(new QuickConfig(), new ManualConfig()));
    }
}
