/*
 * Shows the terminal number, the merchant number, a fixed software version and a build date read
 * through MsrInterface into a 20-byte buffer, all in one prompt.
 */
package com.brarovik.hspos.action.emv;

import com.brarovik.jni.MsrInterface;

public class TerminalInfo extends PromptAction {
	private static final String TAG = TerminalInfo.class.getSimpleName();

	@Override
	public void onCreate() {
		String line1 = "终端号: " + appState.posParams.getParam(2);
		String line2 = "商户号: " + appState.posParams.getParam(1);
		String line3 = "软件版本号:V" + "311614";
		byte[] buildTime = new byte[20];
		MsrInterface.getBuildTime(buildTime, buildTime.length);
		String line4 = "编译日期:" + new String(buildTime);
		super.showPrompt(true, TAG, new String[] { line1, line2, line3, line4 });
	}
}
