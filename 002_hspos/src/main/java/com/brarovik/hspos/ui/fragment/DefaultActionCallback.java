/*
 * ActionCallback whose onActionComplete does nothing, so completions reported to it are dropped.
 */
package com.brarovik.hspos.ui.fragment;

class DefaultActionCallback implements ActionCallback {
	@Override
	public void onActionComplete(boolean confirmed, String action, String text) {
	}
}
