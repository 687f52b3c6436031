/*
 * A numbered-choice screen on the input layout: it lists the items of a listBundle under the
 * prompt and takes the choice as a number. A digit key within the list count sends that choice at
 * once. Enter sends whatever was typed as sValue in 201020, with no bounds check.
 */
package com.brarovik.hspos.ui.fragment;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;

import com.brarovik.hspos.R;
import com.brarovik.hspos.controller.Controller;

public class KeyFragment extends ScreenFragment implements OnKeyListener {
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_input;
	}

	/** The items as given (each carries its number); the choice is typed, or a digit key picks it. */
	@Override
	protected void show(Bundle b) {
		StringBuilder items = new StringBuilder();
		for (int i = 1; i <= b.getInt("iListNumber"); i++)
			items.append(i > 1 ? "\n" : "").append(b.getString("sListItem" + i));
		setText(R.id.prompt, b.getString("sPrompt"));
		setText(R.id.info, items.toString());
		showInput(b);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setOnKeyListener(this);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// KEYCODE_0 to KEYCODE_9 are consecutive, so KEYCODE_3 gives 3. With four items, key 5
		// returns false and the field takes the digit normally.
		int n = keyCode - KeyEvent.KEYCODE_0;
		if (event.getAction() != KeyEvent.ACTION_DOWN || n < 1 || n > 9 || n > bundle.getInt("iListNumber"))
			return false;
		choose(String.valueOf(n));
		return true;
	}

	@Override
	protected void onEnter() {
		choose(input.getText().toString());
	}

	private void choose(String item) {
		Bundle value = new Bundle();
		value.putString("sValue", item);
		Controller.notifyOutboxHandlers(201020, value);
	}
}
