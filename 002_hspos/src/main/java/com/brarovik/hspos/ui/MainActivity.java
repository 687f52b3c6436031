package com.brarovik.hspos.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.os.Handler;
import android.widget.TextView;

import com.brarovik.hspos.bank.DefaultBytes;
import com.brarovik.hspos.bank.PosApplication;
import com.brarovik.hspos.controller.ControllerProtocol;
import com.brarovik.hspos.ui.fragment.BaseFragment;
import com.brarovik.hspos.ui.fragment.HomeFragment;
import com.brarovik.hspos.ui.fragment.InfoFragment;
import com.brarovik.hspos.ui.fragment.KeyFragment;
import com.brarovik.hspos.ui.fragment.ListFragment;
import com.brarovik.hspos.ui.fragment.MenuFragment;
import com.brarovik.hspos.ui.fragment.PinPadFragment;
import com.brarovik.hspos.ui.fragment.ReceiptFragment;
import com.brarovik.hspos.ui.fragment.ScanFragment;

/**
 * 主交易界面
 * 
 */
public class MainActivity extends Activity
		implements FragmentManager.OnBackStackChangedListener, Handler.Callback,
		ControllerProtocol, DefaultBytes {
	private static final String TAG = MainActivity.class.getSimpleName();
	protected static final PosApplication logger = PosApplication.getInstance();
	private BaseFragment currentFragment = null;
	/**
	 * -1 means no fragment is shown yet.
	 */
	private int currentIndex = -1;
	private TextView titleView = null;
	/**
	 * The position of each class here is the index used for both this array and fragments.
	 */
	private Class[] fragmentClasses = { ListFragment.class, HomeFragment.class, PinPadFragment.class,
			InfoFragment.class, KeyFragment.class, ReceiptFragment.class,
			ScanFragment.class, MenuFragment.class,
	};
	/**
	 * Holds one instance per entry of fragmentClasses, in the same order.
	 */
	private BaseFragment fragments[] = new BaseFragment[fragmentClasses.length];
	private AlertDialog dialog = null;
}
