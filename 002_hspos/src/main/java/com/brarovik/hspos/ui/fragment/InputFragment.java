package com.brarovik.hspos.ui.fragment;

import android.os.Bundle;
import android.text.Editable;

import com.brarovik.hspos.R;
import com.brarovik.util.AmountFormatter;

/**
 * 输入界面: a prompt, the current value of a setting ("sOldValue"), the entry field with its
 * default; Enter sends what was typed.
 */
public class InputFragment extends BaseFragment {

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_input;
	}

	/** An amount is typed in fen and shown in yuan beside the entry. */
	private final TextWatcherStub amountWatcher = new TextWatcherStub() {
		@Override
		public void afterTextChanged(Editable edit) {
			String amount = "";
			if ((inputType(bundle) & 0x200) != 0) {
				try {
					amount = AmountFormatter.formatAmount(Long.parseLong(edit.toString()));
				} catch (NumberFormatException e) {
					// nothing typed yet
				}
			}
			setText(R.id.amount, amount);
		}
	};

	@Override
	protected void show(Bundle b) {
		setText(R.id.prompt, b.getString("sPrompt"));
		setText(R.id.info, b.getString("sOldValue"));
		showInput(b);
		input.removeTextChangedListener(amountWatcher);
		input.addTextChangedListener(amountWatcher);
		amountWatcher.afterTextChanged(input.getText());
	}
}
