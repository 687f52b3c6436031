/*
 * TouchListener whose onTouch does nothing and always returns false.
 */
package com.brarovik.hspos.ui.fragment;

import android.view.MotionEvent;
import android.view.View;

class TouchListenerStub implements TouchListener {
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
}
