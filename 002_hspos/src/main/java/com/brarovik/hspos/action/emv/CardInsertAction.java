/*
 * Prompts for the card to transfer funds out of, with both the stripe reader and the contact
 * reader open, and handles the reader callbacks. A swiped chip card has its track data cleared and
 * is asked to be inserted instead. A swiped non-chip card closes the readers and returns 3. An
 * insertion closes the stripe reader, sets entry mode 5 and returns 3. A power-on error flags the
 * IC read as failed, so the next onCreate adds the read-error status.
 */
package com.brarovik.hspos.action.emv;

import android.os.Bundle;
import android.util.Log;

import com.brarovik.hspos.api.EnumTransErrCode;

/**
 * 打开磁条，插卡界面
 * 转出界面  close 磁条
 * 
 * */
public class CardInsertAction extends PromptAction {
	
	private static final String TAG = CardInsertAction.class.getSimpleName();
	
	private String prompt;
	private String status;
	
	@Override
	public void onCreate() {
		super.onCreate(true);
		this.openMSR(false);
		this.openContactCard(false);
		// Both readers are opened first, then cardReady is cleared, and the transaction is marked
		// as not a transfer-in.
		this.appState.cardReady = false;
		
		appState.transContext.setTransferIn(false);
		
		prompt = "请刷或插转出卡";
		status = "";
		if (appState.transContext.isIcReadFailed()) {
			status =EnumTransErrCode.ReadIcError.getMessage();
		}
		sendPrompt(TAG, new String[]{prompt, status});
	}
	

	/**判断是否为IC卡，若是则提示插IC卡
	 * 否则退出
	 * 
	 * */
	@Override
	public int msrReadCompleted(int result){
		Log.d(TAG, "msrReadCompleted: "+result);
		switch (result) {
		case 0://读卡成功
			
			boolean isIC = this.appState.transContext.isIcCard(true);
			if (isIC) {
				this.appState.transContext.clearTrackData();
				appState.chipCardSwiped = true;
				prompt = "请插转出卡";
				status = "本卡是IC卡";
				this.setUiPrompt(TAG, prompt, status);
				return 0;
			}else{
				this.closeAllCards();
				return 3;
			}
		default:
			// For any result other than 0, the stripe reader is reopened so the operator can swipe
			// again, and the method returns 4.
			this.openMSR(false);
			break;
		}
		return 4;
	}

	@Override
	public void onResume() {
		this.openMSR(false);
		this.openContactCard(false);
	}
	
	@Override
	public void onPause() {
		// Pause, cancel, back and the timer all close every reader, so none is left open when the
		// screen is left.
		this.closeAllCards();
	}

	@Override
	public int onEnter(Bundle data) {
		return 4;
	}

	@Override
	public int onCancel() {
		this.closeAllCards();
		return 1;
	}

	@Override
	public int onBack() {
		this.closeAllCards();
		return 1;
	}

	/**
	 * 插IC卡
	 * 
	 * */
	@Override
	public int cardInserted(){
		this.closeMSR(true);
		appState.transContext.setIcReadFailed(false);
		appState.transContext.setEntryMode((byte)5);//转出插卡
		return 3;
	}
	
	@Override
	public int cardPowerOnError() {
		appState.transContext.setIcReadFailed(true);
		status = "IC卡上电失败";
		this.setUiPrompt(TAG, prompt, status);
		return 0;
	}
	
	@Override
	public int timerOccured() {
		this.closeAllCards();
		return 1;
	}

}
