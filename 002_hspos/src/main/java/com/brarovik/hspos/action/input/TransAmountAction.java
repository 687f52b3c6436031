/*
 * Reads the transaction amount unless one is already set, stores it, then applies checks by
 * transaction code. Codes 42 and 44 with a positive load limit are compared only against that
 * limit. Otherwise the amount goes to the EMV kernel for codes 1 and 35 or for EMV transactions.
 * Codes 3, 23, 19, 28 and 36 are then checked against config entry 15.
 */
package com.brarovik.hspos.action.input;

import com.brarovik.util.FieldPadder;
import com.brarovik.util.AmountFormatter;
import com.brarovik.hspos.api.EnumTransErrCode;
import com.brarovik.hspos.service.EMVFunction;
import com.brarovik.jni.EMVKernelInterface;

public class TransAmountAction extends InputAction {
	private static final String TAG = TransAmountAction.class.getSimpleName();

	@Override
	public void onCreate() {
		boolean needInput = true;
		if(appState.transData.hasAmount()) {
			needInput = false;
		}

		if (!needInput) {
			skipAction();
		} else {
			super.showInputPrompt(true, TAG,
					"请输入交易金额:", 1, 999999999, 784);
		}
	}
	
	@Override
	public int onEnter(int intValue) {
		int stat = 3;
		int transType = appState.getTransCode();
		long maxAmount = appState.transData.getMaxLoadAmount();
		// The amount is stored before any check, so a rejected entry still leaves it in transData.
		appState.transData.setAmount(intValue);
		// 充值类交易有可充金额时只校验金额上限
		if((transType == 42
				|| transType == 44) && maxAmount > 0){
			if(intValue > maxAmount){
				stat = 0;
				setUIDispData("充值金额不能大于可充金额\n" + AmountFormatter.format(maxAmount));
			}
			return stat;
		}
		boolean isContactTrans = (transType == 1 || transType == 35);
		boolean passToKernel = true;
		
		if(!isContactTrans && !appState.transData.isEmvTrans(true)){
            passToKernel = false;
        }
		if (passToKernel) {
			EMVFunction.setEMVTransAmount(intValue);
			// Codes 1 and 35 also clear force-online and set tags 9A and 9F21 from the last two
			// year digits plus the date, and from the time, each packed into 3 bytes.
			if(isContactTrans) {
				EMVKernelInterface.emv_set_force_online(0);
				String dateStr  = appState.transData.getTransYear().substring(2, 4) + appState.transData.getTransDate();
				EMVKernelInterface.emv_set_tag_data(0x9A, FieldPadder.hexToBytes(dateStr), 3);
				EMVKernelInterface.emv_set_tag_data(0x9F21, FieldPadder.hexToBytes(appState.transData.getTransTime()), 3);
	        }
		}
		
		if(transType == 3
				|| transType == 23
				|| transType == 19
				|| transType == 28
				|| transType == 36
				) {
			// Going over this limit sets RefundOverLimit and returns 5, where the load-limit check
			// returns 0.
			if(intValue > termCfg.getInt(15)) {
				appState.setErrorCode(EnumTransErrCode.RefundOverLimit.getCode());
				stat = 5;
			}
		}
		if(transType == 9){
			appState.refreshAmount();
		}
		return stat;
	}
}
