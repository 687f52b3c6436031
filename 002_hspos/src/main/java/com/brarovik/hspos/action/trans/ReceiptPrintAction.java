/*
 * Drives reprints and summary prints. An empty current batch (codes 147 and 153) or an empty last
 * batch (code 155) ends the action with a toast. Codes 147 and 152 look up the original voucher
 * and print its receipt, while codes 153, 154, 155 and 206 map to a printer code sent to the
 * controller. After each successful print, printCompleted offers another copy while the configured
 * copy count is greater than receiptCopy + 1, and dialogExit continues printing on a yes.
 */
package com.brarovik.hspos.action.trans;

import com.brarovik.hspos.R;
import com.brarovik.hspos.action.Action;
import com.brarovik.hspos.api.EnumTransErrCode;

public class ReceiptPrintAction extends Action {
	public static final int LAYOUT_ID = R.layout.fragment_show_text;

	@Override
	public void onCreate() {
		String msg = null;
		int printerTransCode = Integer.MIN_VALUE;
		if (appState.getCurrentBatch().getTransCount() == 0 && (appState.getTransCode() == 147 || appState.getTransCode() == 153)) {
			msg = "终端内没有交易流水";
		} else if (appState.getLastBatch().getTotalCount() == 0 && appState.getTransCode() == 155) {
			msg = "终端内没有上批总计";
		} else {
			switch (appState.getTransCode()) {
				case 147:
				case 152:
					if (appState.transDb.findTrans(appState.transData.getOrigVoucherNo(), (byte) -1, (byte) -1, appState.transData)) {
						appState.transData.setResponseCode(new byte[] { '0', '0' });
						// With custom printing of type 2, the action finishes without printing at
						// this point.
						if (appState.customPrintEnabled && appState.customPrintType == 2) {
							business.finish();
						} else {
							appState.receiptCopy = 0; // 打印多次打印的第一次
							printReceipt();
						}
					} else {
						error(EnumTransErrCode.TransNotFound.getCode());
					}
					break;
				case 155:
					printerTransCode = 3;
					break;
				case 154:
					printerTransCode = 1;
					break;
				case 153:
					printerTransCode = 4;
					break;
				case 206:
					printerTransCode = 5;
					break;
				default:
					break;
			}
		}
		// printerTransCode stays Integer.MIN_VALUE for codes 147 and 152 and for unlisted codes,
		// so in those cases nothing further is sent to the printer here.
		if(msg != null) {
			showToast(msg);
			business.finish();
		}else if (printerTransCode != Integer.MIN_VALUE) {
			sendRequestToController(109010, printerTransCode);
		}
	}

	@Override
	public int printCompleted(int printerState, int feedResult) {
		int next_state = 3;
		// Another copy is offered only after a successful print. With copies 2 and receiptCopy 0, 2
		// > 1, so it asks.
		if(printerState == 0 && termCfg.getInt(6) > appState.receiptCopy + 1) {
			next_state = 4;
			showDialog("提示", "是否继续打印?");		
		}
		return next_state;
	}

	@Override
	public int dialogExit(int ret) {
		// Any dialog result other than 1 ends with 1 and prints no more copies.
		int next_state = 1;
		if (ret == 1) {
			next_state = 4;
			continuePrintReceipt();
		}
		return next_state;
	}

	@Override
	public int onBack() {
		return 4;
	}

}
