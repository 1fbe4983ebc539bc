/*
 * Wires one view so a press callback fires on touch down and on a pointer hovering in, and an
 * optional release callback fires on touch up or hover out. Both listeners return false, so the
 * view's own touch and click handling still runs.
 */
package miveren.hlibs.android.touch;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import miveren.hlibs.java.A;

public class AirView {
	public static void Init(A<View> pressCallback, View v) {
		Init(pressCallback, null, v);
	}

	public static void Init(A<View> pressCallback, A<View> releaseCallback, View v) {
		v.setOnTouchListener((view, motionEvent) -> {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				pressCallback.a(v);
			}
			if (releaseCallback != null && motionEvent.getAction() == MotionEvent.ACTION_UP) {
				releaseCallback.a(v);
			}
			return false;
		});
		// Hover listeners need API 14, so on older devices only touch events reach the callbacks.
		if (Build.VERSION.SDK_INT >= 14) {
			v.setOnHoverListener((view, motionEvent) -> {
				switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_HOVER_ENTER:
						pressCallback.a(view);
						break;
					case MotionEvent.ACTION_HOVER_EXIT:
						if (releaseCallback != null) {
							releaseCallback.a(view);
						}
						break;
				}
				return false;
			});
		}
	}
}
