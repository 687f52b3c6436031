package com.brarovik.hspos.action.emv;

import android.os.Bundle;

import com.brarovik.hspos.service.EMVFunction;

/**
 * <p>
 * <b>IdCheckAction</b> - Action to show requester ID info requested by card and
 * allow cashier to check ID and approve or reject transaction<br>
 * </p>
 */

public class IdCheckAction extends PromptAction {
	private static final String LOG_TAG = IdCheckAction.class.getSimpleName();
	private String[] idTypes = {"身份证","军官证","护照","入境证","临时身份证","其它"} ;
	

	@Override
	public void onCreate() {
		int idType = appState.transData.getIdType();
		String title = "请核对持卡人证件";
		String line1 = "";
		// An out-of-range type leaves the type line blank instead of throwing.
		if (idType >= 0 && idType < idTypes.length)
			line1 = idTypes[idType];

		String line2 = appState.transData.getIdNumber();
		super.showPrompt(true, LOG_TAG, title, line1, line2, "检查证件通过请按确认键， \n失败请按取消键");
	}

	/**
	 * Enter and Cancel both return 3. Only the result passed to the EMV kernel differs: 1 for
	 * pass, 0 for fail.
	 */
	@Override
	public int onEnter(Bundle data) {
		EMVFunction.emv_set_id_check_result(1);
		return 3;
	}

	@Override
	public int onCancel() {
		EMVFunction.emv_set_id_check_result(0);
		return 3;
	}

	@Override
	public int onBack() {
		return 4;
	}
}
