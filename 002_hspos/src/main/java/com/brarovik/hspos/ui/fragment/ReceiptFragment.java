package com.brarovik.hspos.ui.fragment;

import android.os.Bundle;
import android.view.View;

import com.brarovik.hspos.R;

/**
 * Shows a code ("sValue") for the user to note; OK goes on, there is nothing to cancel.
 */
public class ReceiptFragment extends BaseFragment {

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_show_text;
	}

	@Override
	protected void show(Bundle b) {
		setText(R.id.text, b.getString("sValue"));
		rootView.findViewById(R.id.cancel).setVisibility(View.GONE);
	}

	@Override
	protected void onCancel() {
	}
}
