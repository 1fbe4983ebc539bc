/*
 * Adapts DrawerLayout's four-method listener into one callback that runs each time the drawer
 * finishes opening; slide, close and state changes are ignored.
 */
package miveren.hlibs.android.simple;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

public class LazyDrawerListener implements DrawerLayout.DrawerListener {
	private Runnable openedcallback;

	public LazyDrawerListener(Runnable openedcallback) {
		this.openedcallback = openedcallback;
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {

	}

	@Override
	public void onDrawerOpened(View drawerView) {
		// A null callback is allowed and makes openings do nothing.
		if (openedcallback != null)
			openedcallback.run();
	}

	@Override
	public void onDrawerClosed(View drawerView) {

	}

	@Override
	public void onDrawerStateChanged(int newState) {

	}
}
