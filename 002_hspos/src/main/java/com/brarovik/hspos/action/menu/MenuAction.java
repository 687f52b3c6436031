/*
 * Base for the numbered-menu actions. showMenu runs Action.onCreate(true) and then sends the list
 * to the controller. onEnter(Bundle) parses the "sValue" string to an int and hands it to the
 * subclass's onEnter(int), which checks its range.
 */
package com.brarovik.hspos.action.menu;

import android.os.Bundle;

import com.brarovik.hspos.action.Action;
import com.brarovik.hspos.ui.fragment.FragmentArgs;

public class MenuAction extends Action {

	public void showMenu(String which, String title, String descr,String... options) {
		super.onCreate(true);
		sendMenu(which, title, descr, options);
	}

	protected void sendMenu(String which, String title, String descr,String[] options) {
		sendRequestToController(102010, 4, -1,FragmentArgs.listBundle(which, getTitle(), getTransType(),title,descr, options));
	}

	@Override
	public int onEnter(Bundle bundle) {
		int choice = readChoice(bundle);
		return onEnter(choice);
	}

	public int readChoice(Bundle bundle) {
		String choice = bundle.getString("sValue");
		// This marker is below 1. A missing or non-numeric value therefore fails every subclass's
		// 1-to-n check, because Integer.parseInt throws on null and on non-digits.
		int value = -2147483647;
		try {
			value = Integer.parseInt(choice);
		} catch (Exception e) {
			// not a number: keep the invalid marker
		}
		return value;
	}

}
