package com.brarovik.hspos.action.input;

public class SecurityNewPasswordAction extends InputAction {
	private static final String TAG = SecurityNewPasswordAction.class.getSimpleName();

	@Override
	public void onCreate() {
		// The length is fixed at 8. SecurityPasswordConfirmAction compares the next entry with it.
		super.showInputPrompt(true, TAG, "请输入8位新安全密码:", 8, 8, 2064);
	}

	@Override
	public int onEnter(String result) {
		appState.tempPassword = result;
		return 3;
	}
}
