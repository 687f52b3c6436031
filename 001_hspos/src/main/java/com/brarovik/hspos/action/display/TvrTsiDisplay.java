/*
 * Shows the TVR and TSI values, read as strings from terminal config keys 18 and 17, on two lines.
 */
package com.brarovik.hspos.action.display;

import com.brarovik.hspos.action.emv.PromptAction;

public class TvrTsiDisplay extends PromptAction {
	private static final String TAG = TvrTsiDisplay.class.getSimpleName();

	@Override
	public void onCreate() {
		String part1 = "TVR:" + this.termCfg.getString(18);
		String part2 = "TSI:" + this.termCfg.getString(17);
		super.showPrompt(true, TAG, new String[] { part1, part2 });
	}
}
