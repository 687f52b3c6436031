package com.brarovik.hspos.action.param.terminal;

import android.os.Bundle;

import com.brarovik.util.FieldPadder;
import com.brarovik.hspos.action.setting.text.MasterKeyAction;

/**
 * Manual entry of the master key as ciphertext: 16 bytes under the transport key and 4 bytes of
 * check value, loaded like a downloaded key (103092, answered by updateMasterKeyCompleted).
 */
public class EncryptedMasterKeyAction extends MasterKeyAction
{
	private static final String TAG = EncryptedMasterKeyAction.class.getSimpleName();

	@Override
	public void onCreate()
	{
		String keyIndexText = "(当前密钥索引号: " + termCfg.getInt(14) + ")";
		startTimer(120);
		sendRequest(TAG, "请输入主密钥密文及校验值:", keyIndexText, "", 40, 40, 112);
	}

	@Override
	public int onEnter(Bundle bundle)
	{
		String keyText = bundle.getString("sValue");
		if(keyText == null || keyText.length() != 40)
		{
			setUIDispData("位数必须是40");
			return 0;
		}
		appState.tmkData = FieldPadder.hexToBytes(keyText);
		// The key loader stores the record's terminal and merchant numbers as the terminal's.
		appState.trans.setTid(termCfg.getString(2));
		appState.trans.setMid(termCfg.getString(1));
		sendRequestToController(103092);
		return 4;
	}
}
