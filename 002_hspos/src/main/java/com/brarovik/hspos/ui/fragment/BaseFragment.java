package com.brarovik.hspos.ui.fragment;

import android.app.Fragment;
import android.inputmethodservice.KeyboardView.OnKeyboardActionListener;
import android.view.View;
import android.view.View.OnClickListener;

import com.brarovik.hspos.bank.DefaultBytes;
import com.brarovik.hspos.bank.PosApplication;
import com.brarovik.hspos.controller.ControllerProtocol;
import com.brarovik.hspos.settings.SettingsStore;
import com.brarovik.hspos.ui.MainActivity;

public abstract class BaseFragment extends Fragment
		implements OnKeyboardActionListener, OnClickListener, ControllerProtocol, DefaultBytes {
	/**
	 * Static, so this is read once when the class loads and shared by every fragment.
	 */
	protected static final PosApplication logger = PosApplication.getInstance();
	/**
	 * All fragments read and write the same SettingsStore instance.
	 */
	protected static final SettingsStore settings = logger.terminalParams;
	protected MainActivity activity = null;
	protected View rootView = null;
}
