/*
 * TextWatcher whose three callbacks all do nothing, so extending it means overriding only the
 * callbacks of interest.
 */
package com.brarovik.hspos.ui.fragment;

import android.text.Editable;
import android.text.TextWatcher;

class TextWatcherStub implements TextWatcher {

	@Override
	public void afterTextChanged(Editable edit) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int after, int count) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
