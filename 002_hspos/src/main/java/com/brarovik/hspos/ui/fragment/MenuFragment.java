package com.brarovik.hspos.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brarovik.hspos.R;
import com.brarovik.hspos.controller.Controller;

/**
 * 菜单界面: shows the menu layout "iAdroidId"; a button sends 201040 with the menu node and the
 * button's id, Cancel goes back as Back does.
 */
public class MenuFragment extends BaseFragment {

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_menu;
	}

	@Override
	protected void show(Bundle b) {
		ViewGroup root = (ViewGroup) rootView;
		root.removeAllViews();
		root.addView(listenTo(LayoutInflater.from(activity).inflate(b.getInt("iAdroidId"), root, false)));
	}

	/** A progress line for another screen (an app's sign-in runs while a menu shows) leaves the menu as it is. */
	@Override
	public void update(Bundle b) {
		if (b == null || b.containsKey("iAdroidId") || b.containsKey("sError"))
			super.update(b);
	}

	private View listenTo(View v) {
		if (v instanceof Button)
			v.setOnClickListener(this);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				listenTo(((ViewGroup) v).getChildAt(i));
		return v;
	}

	@Override
	public void onClick(View v) {
		Controller.notifyOutboxHandlers(201040, bundle.getInt("iMenuNodeId"), v.getId());
	}

	@Override
	protected void onCancel() {
		Controller.notifyOutboxHandlers(201030);
	}
}
