package miveren.hlibs.android.simple;

import android.support.v4.view.ViewPager;

import miveren.hlibs.java.A;

public class LazyPageChange implements ViewPager.OnPageChangeListener {
	private A<Integer> selectedCallback;

	public LazyPageChange(A<Integer> selectedCallback) {
		this.selectedCallback = selectedCallback;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		if (selectedCallback != null)
			selectedCallback.a(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}
}
