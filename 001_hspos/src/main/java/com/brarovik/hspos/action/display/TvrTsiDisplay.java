package com.brarovik.hspos.action.display;

public class TvrTsiDisplay extends ActionScreen {
	private static final String TAG = TvrTsiDisplay.class.getSimpleName();

	@Override
	public void onCreate() {
		// TVR and TSI are read from separate config slots and shown TVR first.
		String part1 = "TVR:" + this.termCfg.getValue(18);
		String part2 = "TSI:" + this.termCfg.getValue(17);
		super.showScreen(true, TAG, new String[] { part1, part2 });
	}
}
