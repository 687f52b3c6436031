/*
 * Callback through which an input step reports confirmation, action and entered text.
 */
package com.brarovik.hspos.ui.fragment;

public interface ActionCallback {
	/**
	 * 反馈输入操作的完成
	 */
	void onActionComplete(boolean confirmed, String action, String text);
}
