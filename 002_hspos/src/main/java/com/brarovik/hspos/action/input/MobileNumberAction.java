/*
 * Collects a promotion phone number only when config flags 52 and 54 are set, the transaction is a
 * promotion, no phone is recorded yet and the promotion state is not negative. A valid number is
 * set on transData and then written through transDao.updateSignMobile.
 */
package com.brarovik.hspos.action.input;

import android.text.TextUtils;

public class MobileNumberAction extends EmptyInputAction {
	private static final String TAG = MobileNumberAction.class.getSimpleName();
	/**
	 * 活动开启且尚未录入手机号时弹出输入框
	 */
	@Override
	public void onCreate() {
		boolean needInput = false;
		if (termCfg.getBoolean(52)
				&& termCfg.getBoolean(54)
				&& appState.isPromotionTrans()
				&& TextUtils.isEmpty(appState.transData.getPromotionPhone())
				&& appState.transData.getPromotionState() >= 0) {
			needInput = true;
		}
		if (!needInput) {
			skipAction();
		} else {
			// A minimum length of 0 lets an empty entry through (EmptyInputAction returns 3).
			// onEnter returns 4 for any length other than 11.
			super.showInputPrompt(true, TAG, "请输入手机号:", 0, 11, 16);
		}
	}

	@Override
	public int onEnter(String phoneNumber) {
		int stat = 3;
		if (phoneNumber.length() != 11) {
			stat = 4;
		} else {
			appState.transData.setPromotionPhone(phoneNumber);
			appState.transDao.updateSignMobile(appState.transData);
		}
		return stat;
	}

	/**
	 * Cancel and back return 3, the same status a valid entry returns.
	 */
	@Override
	public int onCancel() {
		return 3;
	}
	@Override
	public int onBack() {
		return 3;
	}
}
