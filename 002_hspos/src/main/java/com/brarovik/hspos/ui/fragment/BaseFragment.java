package com.brarovik.hspos.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView.OnKeyboardActionListener;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brarovik.hspos.R;
import com.brarovik.hspos.bank.DefaultBytes;
import com.brarovik.hspos.bank.PosApplication;
import com.brarovik.hspos.controller.Controller;
import com.brarovik.hspos.controller.ControllerProtocol;
import com.brarovik.hspos.settings.SettingsStore;
import com.brarovik.hspos.ui.MainActivity;

public abstract class BaseFragment extends Fragment
		implements OnKeyboardActionListener, OnClickListener, ControllerProtocol, DefaultBytes {
	/**
	 * Static, so this is read once when the class loads and shared by every fragment.
	 */
	protected static final PosApplication appState = PosApplication.getInstance();
	/**
	 * All fragments read and write the same SettingsStore instance.
	 */
	protected static final SettingsStore settings = appState.terminalParams;
	protected MainActivity activity = null;
	protected View rootView = null;
	/** What the screen shows: the Bundle of the 102010 message that named it. */
	protected Bundle bundle = new Bundle();
	protected EditText input = null;

	protected abstract int getLayoutId();

	/** Fills the screen's views from the Bundle. */
	protected abstract void show(Bundle b);

	/**
	 * Takes the data of a screen to show (setArguments cannot serve: it fails once the fragment
	 * is added); a screen already on view shows it at once.
	 */
	public void setBundle(Bundle b) {
		bundle = b != null ? b : new Bundle();
		if (rootView != null)
			show(bundle);
	}

	/** 102020: new data for the shown screen, or only "sError" telling why an entry was refused. */
	public void update(Bundle b) {
		if (b != null && b.containsKey("sError"))
			Toast.makeText(appState, b.getString("sError"), Toast.LENGTH_SHORT).show();
		else if (b != null)
			setBundle(b);
	}

	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
		activity = (MainActivity) a;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(getLayoutId(), container, false);
		for (int id : new int[] { R.id.ok, R.id.cancel }) {
			View v = rootView.findViewById(id);
			if (v != null)
				v.setOnClickListener(this);
		}
		show(bundle);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		rootView = null;
		super.onDestroyView();
	}

	protected void setText(int id, String text) {
		((TextView) rootView.findViewById(id)).setText(text);
	}

	/**
	 * The screen's "iInputType": 0x10 digits, 0x20-0x80 other characters, 0x100 the bounds are
	 * values, 0x200 an amount in fen, 0x800 masked; -1 or none is any text.
	 */
	protected static int inputType(Bundle b) {
		int type = b.getInt("iInputType", -1);
		return type == -1 ? 0xF0 : type;
	}

	protected void showInput(Bundle b) {
		input = (EditText) rootView.findViewById(R.id.input);
		int type = inputType(b);
		int cls = (type & 0xE0) == 0 ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT;
		if ((type & 0x800) != 0)
			cls |= cls == InputType.TYPE_CLASS_NUMBER ? InputType.TYPE_NUMBER_VARIATION_PASSWORD
					: InputType.TYPE_TEXT_VARIATION_PASSWORD;
		input.setInputType(cls);
		int max = b.getInt("iMaxLength");
		input.setFilters((type & 0x100) == 0 && max > 0
				? new InputFilter[] { new InputFilter.LengthFilter(max) } : new InputFilter[0]);
		input.setText(b.getString("sDefaultValue", ""));
		input.requestFocus();
	}

	/** The entry as 201020 carries it ("lValue" in fen for an amount), or null while out of bounds. */
	protected Bundle typedValue(Bundle b) {
		String text = input.getText().toString();
		int type = inputType(b);
		Bundle value = new Bundle();
		value.putString("sValue", text);
		if ((type & 0x100) != 0) {
			long n;
			try {
				n = Long.parseLong(text);
			} catch (NumberFormatException e) {
				return null;
			}
			if (n < b.getInt("iMinLength") || n > b.getInt("iMaxLength"))
				return null;
			if ((type & 0x200) != 0)
				value.putLong("lValue", n);
		} else if (text.length() < b.getInt("iMinLength")) {
			return null;
		}
		return value;
	}

	/** OK / Enter: sends the entry, if the screen has one and it is within bounds. */
	protected void onEnter() {
		Bundle value = input == null ? new Bundle() : typedValue(bundle);
		if (value != null)
			Controller.notifyOutboxHandlers(201020, value);
	}

	/** Cancel / Escape. */
	protected void onCancel() {
		Controller.notifyOutboxHandlers(201010);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ok)
			onEnter();
		else if (v.getId() == R.id.cancel)
			onCancel();
	}

	/** The terminal's keys: MainActivity hands Enter and Escape on as KEYCODE_DONE and KEYCODE_CANCEL. */
	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		if (rootView == null)
			return;
		switch (primaryCode) {
		case Keyboard.KEYCODE_DONE:
			onEnter();
			break;
		case Keyboard.KEYCODE_CANCEL:
			onCancel();
			break;
		case Keyboard.KEYCODE_DELETE:
			Controller.notifyOutboxHandlers(201080);
			break;
		default:
			Controller.notifyOutboxHandlers(201090, primaryCode);
			break;
		}
	}

	@Override
	public void onPress(int primaryCode) {
	}

	@Override
	public void onRelease(int primaryCode) {
	}

	@Override
	public void onText(CharSequence text) {
	}

	@Override
	public void swipeLeft() {
	}

	@Override
	public void swipeRight() {
	}

	@Override
	public void swipeDown() {
	}

	@Override
	public void swipeUp() {
	}
}
