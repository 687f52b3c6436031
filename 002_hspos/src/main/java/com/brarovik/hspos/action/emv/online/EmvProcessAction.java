package com.brarovik.hspos.action.emv.online;

import com.brarovik.hspos.action.emv.PromptAction;
import com.brarovik.hspos.api.EnumTransErrCode;
import com.brarovik.hspos.emv.EmvFlowRouter;
import com.brarovik.hspos.emv.flow.EmvKernelStep;
import com.brarovik.util.ArrayUtil;

/**
 * Chip (EMV) processing of a card read by contact or contactless. Step 0 starts the kernel (105010)
 * unless the reader already ran it; while it runs (step 1) the kernel may ask for an application
 * choice (3550), an ID check (1460), the PIN, the amount or another card (the flow's steps before
 * this one), whose steps lead back here, where the kernel goes on. Its result starts the steps
 * TagMapping lists (step 2); after the last of them the flow goes on past this step, by the host
 * first when the kernel asked for it and the type's steps have no online step (there the card's
 * offline approval completes the record).
 */
public class EmvProcessAction extends PromptAction {
	private static final String TAG = EmvProcessAction.class.getSimpleName();

	@Override
	public void onCreate() {
		byte readFrom = appState.trans.getReadFrom();
		// A card not read from its chip (swipe, manual entry) has nothing for the kernel.
		if (readFrom != 5 && readFrom != 7 && readFrom != -104) {
			skipAction();
			return;
		}
		switch (business.getStep()) {
		case 0:
			business.setStep(1);
			if (appState.trans.isEmvProcessed()) {
				business.onActionResult(endKernel(appState.trans.getEmvError()));
				return;
			}
			showPrompt(true, TAG, "正在处理IC卡...", "请勿拔卡");
			sendRequestToController(105010, kernelOptions(), 0);
			break;
		case 1:
			showPrompt(true, TAG, "正在处理IC卡...", "请勿拔卡");
			sendRequestToController(105010, kernelOptions(), 1);
			break;
		default:
			if (!business.nextInSequence()) {
				business.setStep(0);
				boolean online = ArrayUtil.indexOf(13, EmvFlowRouter.tagsFor(business.getTransType())) >= 0;
				// a cryptogram for the host (ARQC) in a type whose steps go online nowhere
				if (appState.trans.getCryptogramType() == 0 && !online) {
					business.runAction(13, false);
					return;
				}
				// the card's offline approval (TC) there is stored as the offline types are, for the
				// settlement's offline pass to upload; with no host reply (field 63) to name the card's
				// organisation, CUP's applications (RID A000000333) are CUP's
				if (appState.trans.getCryptogramType() == 1 && !online) {
					if (appState.trans.getAid().startsWith("A000000333"))
						appState.trans.setCardOrg("CUP");
					appState.trans.setOfflineFlag((byte) 1);
					appState.finishTrans();
				}
				business.next();
			}
			break;
		}
	}

	/**
	 * 1: the kernel's requests lead to steps that come back here (the chip flow); 2: the PIN is
	 * asked at the kernel's request, when the type's PIN step comes before this step and none after.
	 */
	private int kernelOptions() {
		if (!(business instanceof EmvKernelStep))
			return 0;
		int[] steps = EmvFlowRouter.tagsFor(business.getTransType());
		int at = ArrayUtil.indexOf(2810, steps);
		return ArrayUtil.indexOf(7, -1, steps, at) >= 0 && ArrayUtil.indexOf(7, 1, steps, at) < 0 ? 3 : 1;
	}

	/**
	 * status 1: application choice (appState.candidateList/candidateCount), 2: ID check of the
	 * cardholder, 3: the PIN, 4: the amount, 5: another card (no application the terminal takes:
	 * the stripe instead); any other status ends the kernel's run, err 0 meaning no error.
	 */
	@Override
	public int emvProcessCallback(byte status, byte err) {
		switch (status) {
		case 1:
			business.runAction(3550, false);
			return 4;
		case 2:
			business.runAction(1460, false);
			return 4;
		case 3:
			return 9;
		case 4:
			return 17;
		case 5:
			appState.trans.setFallback(true);
			appState.icCardError = true;
			business.setStep(0);
			return 16;
		}
		appState.trans.setEmvProcessed(true);
		appState.trans.setEmvStatus(status);
		appState.trans.setEmvError(err);
		return endKernel(err);
	}

	private int endKernel(int err) {
		if (err != 0) {
			appState.setErrorCode(EnumTransErrCode.ReadIcError.getCode());
			return 5;
		}
		// An offline approval (TC) only confirms the card; a cryptogram for the host (ARQC, type 0)
		// takes the steps this type needs before going online.
		business.onResult(appState.trans.getCryptogramType() != 0);
		return 4;
	}

	@Override
	public int cardRemoved() {
		appState.setErrorCode(EnumTransErrCode.ReadIcError.getCode());
		return 5;
	}
}
