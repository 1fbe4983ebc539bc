/*
 * Reduces TabLayout's tab listener to one callback that receives the newly selected tab; unselect
 * and reselect do nothing, so tapping the current tab again does not fire it.
 */
package miveren.hlibs.android.simple;

import android.support.design.widget.TabLayout;

import miveren.hlibs.java.A;

public class LazyTabSelectedListener implements TabLayout.OnTabSelectedListener {
	private A<TabLayout.Tab> selectedCallback;

	public LazyTabSelectedListener(A<TabLayout.Tab> selectedCallback) {
		this.selectedCallback = selectedCallback;
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		// A null callback leaves selection unhandled.
		if (selectedCallback != null) {
			selectedCallback.a(tab);
		}
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {

	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {

	}
}
