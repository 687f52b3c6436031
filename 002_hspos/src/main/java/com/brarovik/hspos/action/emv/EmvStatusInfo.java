/*
 * Shows a TVR line and a TSI line, taken from terminal configuration entries 18 and 17, in one
 * prompt.
 */
package com.brarovik.hspos.action.emv;

public class EmvStatusInfo extends PromptAction {
	private static final String TAG = EmvStatusInfo.class.getSimpleName();

	@Override
	public void onCreate() {
		String line2 = "TVR:" + termCfg.getString(18);
		String line3 = "TSI:" + termCfg.getString(17);

		super.showPrompt(true, TAG, new String[] { line2, line3 });
	}
}
