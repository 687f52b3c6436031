/*
 * Takes a 32-character master key as text and shows the current key index from config key 14, then
 * hands the key to the controller. The result comes back later through updateMasterKeyCompleted,
 * which shows a pinpad error when the code is nonzero.
 */
package com.brarovik.hspos.action.setting.text;

import android.os.Bundle;

import com.brarovik.hspos.api.EnumTransErrCode;

public class MasterKeyAction extends TextEntryAction
{

	private static final String TAG = MasterKeyAction.class.getSimpleName();

	public MasterKeyAction()
	{
		super();
	}

	@Override
	public void onCreate()
	{
		// Config key 14 is the key NumberParamAction edits as the master key index (0-9).
		String keyIndexText = "(当前密钥索引号: " + termCfg.getInt(14) + ")";
		this.startTimer(120);
		sendRequest(TAG, "请输入主密钥明文:", keyIndexText, "", 32, 32, 112);

	}

	@Override
	public int onEnter(Bundle bundle)
	{
		int iNext = 4;
		String newKey = bundle.getString("sValue");

		// Any other length shows an error and returns 0 without calling the controller.
		if(newKey.length() != 32)
		{
			setUIDispData("位数必须是32");
			iNext = 0;
		}
		else
		{
			bundle.putString("sValue", newKey);

			sendRequestToController(103060, bundle);

		}

		return iNext;
	}

	@Override
	public int updateMasterKeyCompleted(int resultCode)
	{
		int iNext = 3;

		if(resultCode != 0)
		{
			setUIDispData(EnumTransErrCode.PinpadError.getCode());
			iNext = 0;
		}

		return iNext;
	}

}
