/*
 * Prints POS receipts, batch totals, settlement slips, transaction lists and parameter pages. A
 * Handler message with what 109010 asks for a job, whose type is in arg1, and queueJob passes this
 * instance to Controller.run. run() opens the printer, picks one static print method by job type,
 * passes a positive result to cutPaper, closes the printer and reports the outcome with code
 * 901010. The print methods read shared static state: AppState.trans, the current and last
 * batches, AppState.transDao and ParamStore. The list printers load each database row into
 * AppState.trans, so they overwrite the current transaction.
 */
package com.brarovik.hspos.service;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.brarovik.util.FieldPadder;
import com.brarovik.util.AmountFormatter;
import com.brarovik.util.PrinterBitmapUtil;
import com.brarovik.hspos.R;
import com.brarovik.hspos.controller.Controller;
import com.brarovik.hspos.db.TransDetailDao;
import com.brarovik.hspos.emv.TransTypeInfo;
import com.brarovik.hspos.settlement.SettlementTotals;
import com.brarovik.jni.PrinterCommand;
import com.brarovik.jni.PrinterInterface;

/**
 * 打印服务
 */
public class PrinterService extends BasicPrinter implements Handler.Callback {
	private static final String TAG = PrinterService.class.getSimpleName();
	/**
	 * Static, so one flag covers every instance: queueJob sets it and run() clears it, and at most
	 * one job waits or prints at a time.
	 */
	private static boolean jobPending = false;
	/**
	 * Read by run() to choose the job. The initial -1 matches no case, so it would end with result
	 * -2.
	 */
	private static int pendingJobType = -1;
	
	@Override
	public boolean handleMessage(Message msg) {
		Log.d(TAG, "Received message: " + msg);
		// Only what 109010 starts a job. Other codes are logged and ignored.
		switch(msg.what) {
		case 109010:
			queueJob(msg.arg1);
			break;
		}
		
		// Returns true for every message, so the Handler treats each one as consumed, including
		// codes that were ignored.
		return true;
	}
	
	private void queueJob(int type) {
		// A request that comes while a job is pending is dropped, not queued, and its type is
		// lost.
		if(!jobPending) {
			pendingJobType = type;
			// The flag is set before the hand-off, so a second message arriving before run()
			// starts is already rejected.
			jobPending = true;
			Controller.run(this);
		}
	}
	
	public synchronized void run() {
		// Result codes: -1 printer did not open, -2 unknown job type, -3 exception while printing,
		// 0 success. A print method's positive return is turned into 0 once the paper is cut.
		int ret = 0;
		
		try {
			if(!openPrinter(180, 1, 1)) {
				ret = -1;
			} else {
				switch(pendingJobType) {
				case 0:
					ret = printReceipt();
					break;
				case 1:
					ret = printTotal();
					break;
				case 2:
					ret = printCurrentSettle();
					break;
				case 3:
					ret = printLastSettle();
					break;
				case 4:
					ret = printTransDetail();
					break;
				case 5:
					ret = printParam();
					break;
				case 6:
					ret = printUploadUnsuccessDetail();
					break;
				case 7:
					ret = printUploadDeniedDetail();
					break;
				default:
					ret = -2;
					break;
				}
			}
		} catch(Exception e) {
			ret = -3;
			// A list job stopped inside its loop never reached its own close.
			if(pendingJobType == 4 || pendingJobType == 6 || pendingJobType == 7) {
				AppState.transDao.close();
			}
		} finally {
			// Only a completed print method gives ret > 0. For example, printReceipt returns 3,
			// cutPaper(3) runs, and the reported result becomes 0. Failure codes skip the cut.
			if(ret > 0) {
				cutPaper(ret);
				ret = 0;
			}
			// Runs on every path, including when openPrinter returned false.
			closePrinter();
		}
		
		// Copied before the flag is cleared, because once jobPending is false a new message may
		// overwrite pendingJobType. The result then names the job that actually ran.
		int jobType = pendingJobType;
		jobPending = false;
		notifyResult(901010, jobType, ret);
	}
	
	public static void printTitle() {
		// Falls back to "银联POS" when ParamStore text 6 is empty or flag 64 is set. "签购单" is
		// appended in both cases.
		String title = ParamStore.getText(6); 
		if(TextUtils.isEmpty(title) || ParamStore.getFlag(64)) {
			title = "银联POS";
		}
		println(appendPostfixForDemo(title + "签购单"));
	}
	
	public static int printReceipt() {
		// The receipt describes AppState.trans. Flag 62 turns on the English parts (copy signature
		// label, English transaction name, English agreement line).
		int transType = AppState.trans.getTransType();
		boolean bilingual = ParamStore.getFlag(62);
		
		printTitle();
		
		setFontBold(0);
		setAlignMode(0);
		println_Seperator();
		println(AppState.trans.getMerchantName());
		// receiptCopy 0, 1 and 2 select the merchant, cardholder and bank copy lines. Any other
		// value prints no copy line between the separators.
		if(AppState.receiptCopy == 0){
			// The width given to FieldPadder shrinks with the Chinese prefix: paperWidth - 10 for
			// the four-character labels and paperWidth - 13 for the five-character one.
			println("商户存根" + FieldPadder.pad("MERCHANT COPY", paperWidth - 10, ' ', true) );
		}else if(AppState.receiptCopy == 1){
			println("持卡人存根" + FieldPadder.pad("CARDHOLDER COPY", paperWidth - 13, ' ', true));
		}else if(AppState.receiptCopy == 2){
			println("银行存根" + FieldPadder.pad("BANK COPY", paperWidth - 10, ' ', true));
		}
		println_Seperator();
		
		println_LabelValue(R.string.mid_tag, AppState.trans.getMerchantId());
		println_LabelValue(R.string.tid_tag, AppState.trans.getTerminalId());
		println_LabelValue(R.string.operator_tag, AppState.trans.getOperatorNo());
		
		// The whole card block (issuer, acquirer, PAN) is skipped when the transaction has no card
		// number.
		if(!TextUtils.isEmpty(AppState.trans.getCardNo())) {
			println_LabelValue("发卡行: ", AppState.trans.getIssuerName());
			print("收单行: ");
			println(AppState.trans.getAcquirerName());
			
			setFontEnlarge(1);
			String acc_no = AppState.trans.getCardNo();
			if(AppState.shouldMaskCardNo()) {
				acc_no = AmountFormatter.maskCardNo(acc_no);
			}
			char type;
			// Entry mode becomes one letter after the PAN: -106, -104 and 7 give C, 1 gives M, 2
			// gives S, 5 gives I, and anything else gives N.
			switch(AppState.trans.getEntryMode()) {
			case -106:
			case -104:
			case 7:
				type = 'C';
				break;
			case 1:
				type = 'M';
				break;
			case 2:
				type = 'S';
				break;
			case 5:
				type = 'I';
				break;
			default:
				type = 'N';
				break;
			}
			// With small fonts the label and the PAN share one line; otherwise they print on two
			// lines.
			if(canSmallFont) {
				println(AppState.getString(R.string.pan_tag) + acc_no + ' ' + type);
			} else {
				println(AppState.getString(R.string.pan_tag));
				println(acc_no + ' ' + type);
			}
			setFontEnlarge(0);
		}
		
		println(AppState.getString(R.string.trans_type_tag));
		
		TransTypeInfo typeInfo = AppState.trans.getTransTypeInfo();
		String txnName = typeInfo.name;
		String txnSubName = typeInfo.englishName;
		// The English name is added only in bilingual mode and only when it is not empty, e.g.
		// "name / englishName".
		if(bilingual && !TextUtils.isEmpty(txnSubName)) {
			txnName = txnName + " / " + typeInfo.englishName;
		}
		println(txnName);
		String org = AppState.trans.getCardOrg();
		// The card organisation line prints only when it is set and is not "CUP".
		if(!TextUtils.isEmpty(org) && !"CUP".equals(org)) {
			println( "国际卡组织: " + AppState.trans.getCardOrg());
		}
		
		String _expired_date = AppState.trans.getExpiryDate(), expired_date = _expired_date;
		// Only a 4-character value is split with a slash, e.g. "2712" prints as "27/12". Any other
		// length prints as empty.
		if(_expired_date.length() != 4)
			expired_date = "";
		else
			expired_date = _expired_date.substring(0, 2) + "/" + _expired_date.substring(2);
		// The batch number comes from the current batch, not from the transaction, and is
		// zero-padded to 6 digits, e.g. 42 prints as 000042.
		println("批次号:%06d  有效期:%s", AppState.getCurrentBatch().getBatchNo(), expired_date);
		println("凭证号:%06d  授权码:%s", AppState.trans.getVoucherNo(), AppState.trans.getAuthCode());
		println_LabelValue("参考号:", AppState.trans.getReferenceNo());
		
		if (!TextUtils.isEmpty(AppState.trans.getOrderNo())) {
			println_LabelValue("订单号:", AppState.trans.getOrderNo());
		}
		
		println_LabelValue(R.string.date_time_tag, AppState.formatDateTime(" "));
		setFontEnlarge(1);
		// The stored amount includes the tip. With amount 10500 and tip 500, the lines are 10000,
		// 500 and 10500. A tip of zero or less prints one amount line.
		if(AppState.trans.getTipAmount() <= 0) {
			println_LabelAmount("金额:  RMB ", AppState.trans.getAmount());
		} else {
			//小费格式
			println_LabelAmount("金额:  RMB ", AppState.trans.getAmount() - AppState.trans.getTipAmount());
			println_LabelAmount("小费:  RMB ", AppState.trans.getTipAmount());
			println_LabelAmount("总计:  RMB ", AppState.trans.getAmount());
		}
		setFontEnlarge(0);
		
		println("备注/REFERENCE");
		// 按交易类型打印附加信息
		switch(transType) {
		case 17:
		case 18:
			println("分期数:%d 还款币种:RMB", AppState.trans.getInstallmentPeriods());
			println_LabelAmount("首期金额:", AppState.trans.getFirstInstallmentAmount());
			String feetype = "手续费支付方式:";
			// Fee pay mode 0 prints one fee line. Any other mode prints a first-period fee and a
			// per-period fee.
			if (AppState.trans.getFeePayMode() == 0) {
				println(feetype + "一次性");
				println_LabelAmount("手续费:",AppState.trans.getFee());
			} else {
				println(feetype + "分期");
				println_LabelAmount("首期手续费:",AppState.trans.getFirstFee());
				println_LabelAmount("每期手续费:",AppState.trans.getPeriodFee());
			}
			break;
		case 24:
			String phone_no = AppState.trans.getPhoneNo();
			// Numbers of 6 characters or fewer print unmasked.
			if(phone_no.length() > 6)
				phone_no = AmountFormatter.maskMiddle(phone_no, 3, 3);
			println_LabelValue("手机号:", phone_no);
			break;
		case 20:
			println_LabelValue("商品代码:", AppState.trans.getProductCode());
			println_LabelAmount("兑换积分数:", AppState.trans.getPointsRedeemed());
			println_LabelAmount("积分余额:", AppState.trans.getBalance());
			println_LabelAmount("自付金金额:", AppState.trans.getSelfPayAmount());
			break;
		case 13:
		case 14:
		case 8:
		case 25:
		case 21:
		case 27:
		case 32:
		case 47:
		case 52:
			// Type 21 also prints points and self-paid amount. Types 8, 32 and 52 also print the
			// original auth code after the original voucher number.
			if(transType == 21) {
				println_LabelAmount("兑换积分数:", AppState.trans.getPointsRedeemed());
				println_LabelAmount("自付金金额:", AppState.trans.getSelfPayAmount());
			}
			println( "原凭证号:%06d", AppState.trans.getOrigVoucherNo());
			
			if(transType == 8 || transType == 32 || transType == 52) {
				println_LabelValue("原授权码:", AppState.trans.getOrigAuthCode());
			}
			break;
		case 3:
		case 23:
		case 28:
		case 19:
		case 48:
			println_LabelValue("原参考号:", AppState.trans.getOrigReferenceNo());
			// %.2s prints the first two characters and substring(2) the rest, so "0315" prints as
			// "03/15".
			println("原交易日期:%.2s/%s", AppState.trans.getOrigDate(), AppState.trans.getOrigDate().substring(2));
			break;
		case 36:
			println("原交易日期:%.2s/%s", AppState.trans.getOrigDate(), AppState.trans.getOrigDate().substring(2));
			println_LabelValue("原终端号:", AppState.trans.getOrigTerminalId());
			println("原批次号:%06d", AppState.trans.getOrigBatchNo());
			println("原凭证号:%06d", AppState.trans.getOrigVoucherNo());
			break;
		case 7:
		case 5:
		case 50:
		case 51:
		case 30:
		case 31:
			println_LabelValue("原授权码:", AppState.trans.getOrigAuthCode());
			break;
		case 1:
			// Long.MIN_VALUE means no balance was stored, so the line is left out.
			if(AppState.trans.getBalance() != Long.MIN_VALUE) {
				println_LabelAmount("可用余额:RMB", AppState.trans.getBalance());
			}
			break;
		case 44:
		case 40:
			println_LabelValue("转入卡卡号:", AppState.trans.getTransferInCardNo());
			break;
		}
		
		// IC 卡交易打印电子现金余额及 EMV 数据
		boolean printEmv = false;
		// Type 40 always prints the IC block and type 44 never does. Other types print it only for
		// entry modes 5, 7 or -104, so -106 gets the letter C but no IC block.
		if(transType == 40) {
			printEmv = true;
		} else if(transType != 44) {
			int type = AppState.trans.getEntryMode();
			if(type == 5
				|| type == 7
				|| type == -104) {
				printEmv = true;
			}
		}
		
		if(printEmv) {
			if(AppState.trans.getEcBalance() >= 0) {
				println_LabelAmount("电子现金余额:", AppState.trans.getEcBalance());
			}
			
			// Transaction flag 64 gates the detailed chip data. Without it only the e-cash balance
			// can appear.
			if(AppState.trans.hasFlag(64)) {
				int panSeqNo = AppState.trans.getPanSeqNo();
				// A negative sequence number is left out. Otherwise it is left-padded to width 3.
				if(panSeqNo >= 0) {
					println_LabelValue("卡片序列号:", FieldPadder.leftPad(FieldPadder.intToString(panSeqNo), 3));
				}
				
				println_LabelValue("UNPR NUM:", AppState.trans.getUnpredictableNumber());
				// Cryptogram type 0 prints the ARQC. Any other value prints the TC.
				if(AppState.trans.getCryptogramType() == 0) {
					println_LabelValue("ARQC:", AppState.trans.getArqc());
				} else {
					println_LabelValue("TC:", AppState.trans.getTc());
				}
				
				println_LabelValue("TVR:", AppState.trans.getTvr());
				println_LabelValue("AID:", AppState.trans.getAid());
				println_LabelValue("TSI:", AppState.trans.getTsi());
				println_LabelValue("ATC:", AppState.trans.getAtc());
				
				println_LabelValue("应用标签:", AppState.trans.getAppLabel());
				println_LabelValue("应用首选名:", AppState.trans.getAppPreferredName());
				
				println_LabelValue("AIP:", AppState.trans.getAip());
				println_LabelValue("IAD:", AppState.trans.getIad());
				println_LabelValue("TermCap:", AppState.trans.getTermCap());
				
				if(!TextUtils.isEmpty(AppState.trans.getProductId()))
					println_LabelValue("产品标识信息:", AppState.trans.getProductId());
			}
		}
		
		println_If(AppState.trans.getRemark1());
		println_If(AppState.trans.getRemark2());
		println_If(AppState.trans.getRemark3());
		
		// Operations 152 and 147 mark the slip as a duplicate.
		if (AppState.getOperation() == 152 || AppState.getOperation() == 147) {
			println("重打印凭证/DUPLICATED");
		}
		
		println_Seperator();
		// The signature area exists only on the merchant copy. Operation 35 prints a no-signature
		// note, a negative signature size leaves blank lines, and any other size prints the stored
		// bitmap.
		if(AppState.receiptCopy == 0){
			println("持卡人签名%s", bilingual ? "(CARDHOLDER SIGNATURE)" : "");
			if(AppState.getOperation() == 35) {
				feedline(1);
				println("电子现金免签名");
			} else if(AppState.trans.getSignatureSize() < 0) {	
				printSignLines(3);
			}  else {
				// The text session is ended, queried and begun again, and then the bitmap is
				// printed in the new session after the text already sent.
				PrinterInterface.end();
	            PrinterInterface.query();
	            PrinterInterface.begin();
	            PrinterBitmapUtil.printBitmap(AppState.trans.getSignatureBitmap(), 0, 0);
				feedline();
			}
			
			println_Seperator();
		}
		
		println(AppState.getString(R.string.agree_claim_chi_tag));
		if(bilingual) {
			println(AppState.getString(R.string.agree_claim_eng_tag));
		}
		
		// run() passes this value to cutPaper.
		return 3;
	}
	
	/**
	 * Totals for the current batch. Merchant name, merchant ID and terminal ID come from
	 * ParamStore, not from the batch. The width argument is 4 or 5, matching the label's character
	 * count.
	 */
	public static int printTotal() {
		printTitle();
		println_Seperator();
		
		println("POS交易汇总表");
		print(PrinterCommand.setAlignMode(0));
		println(ParamStore.getText(0));
		println_Seperator();
		
		SettlementTotals batch = AppState.getCurrentBatch();
		println_LabelValue(R.string.mid_tag, ParamStore.getText(1));
		println_LabelValue(R.string.tid_tag, ParamStore.getText(2));
		println_LabelValue(R.string.operator_tag, AppState.getOperatorNo());
		println("批次号:%06d", batch.getBatchNo());
		// The clock is refreshed first so the printed time is the time of printing.
		AppState.refreshClock();
		println(AppState.formatWithFields("时间:", 143));
		
		println("类型       笔数             金额");
		println_LabelCountAmount("内卡借记", 4, batch.getDomesticDebitCount(), batch.getDomesticDebitAmount());
		println_LabelCountAmount("内卡贷记", 4, batch.getDomesticCreditCount(), batch.getDomesticCreditAmount());
		println_LabelCountAmount("外卡借记", 4, batch.getForeignDebitCount(), batch.getForeignDebitAmount());
		println_LabelCountAmount("外卡贷记", 4, batch.getForeignCreditCount(), batch.getForeignCreditAmount());
		println_LabelCountAmount("微信消费", 4, batch.getWechatSaleCount(), batch.getWechatSaleAmount());
		println_LabelCountAmount("微信退货", 4, batch.getWechatRefundCount(), batch.getWechatRefundAmount());
		println_LabelCountAmount("支付宝消费", 5, batch.getAlipaySaleCount(), batch.getAlipaySaleAmount());
		println_LabelCountAmount("支付宝退货", 5, batch.getAlipayRefundCount(), batch.getAlipayRefundAmount());
		return 3;
	}
	
	/**
	 * Used for both the current and the last batch. The merchant, terminal, operator and date all
	 * come from the batch itself.
	 */
	public static int printSettle(SettlementTotals batch) {
		printTitle();
		println_Seperator();
		println("结算总计单");
		setAlignMode(0);
		println(ParamStore.getText(0));
		println_Seperator();
		
		println_LabelValue(R.string.mid_tag, batch.getMerchantId());
		println_LabelValue(R.string.tid_tag, batch.getTerminalId());
		println_LabelValue(R.string.operator_tag, batch.getOperatorNo());
		println("批次号:%06d", batch.getBatchNo());
		// The settle date is split after 4 characters, and the two parts and the settle time are
		// passed to formatLabelDateTime.
		println(AppState.formatLabelDateTime(AppState.getString(R.string.date_time_tag), batch.getSettleDate().substring(0, 4), batch.getSettleDate().substring(4), batch.getSettleTime()));
		println("类型       笔数             金额");
		// Domestic result bits are tested in the order 0x10, 0x20, 0x40, so only the first set bit
		// prints a line. No line prints when none is set.
		if((batch.getSettleFlags() & 0x10) != 0) {
			println("内卡对账平");
		} else if((batch.getSettleFlags() & 0x20) != 0) {
			println("内卡对账不平");
		} else if((batch.getSettleFlags() & 0x40) != 0) {
			println("内卡对帐出错");
		}
		println_LabelCountAmount("消费交易", batch.getDomesticSaleCount(), batch.getDomesticSaleAmount());
		println_LabelCountAmount("电子现金", batch.getDomesticEcCount(), batch.getDomesticEcAmount());
		println_LabelCountAmount("完成请求", batch.getDomesticCompleteReqCount(), batch.getDomesticCompleteReqAmount());
		println_LabelCountAmount("完成通知", batch.getDomesticCompleteNoticeCount(), batch.getDomesticCompleteNoticeAmount());
		println_LabelCountAmount("离线交易", batch.getDomesticOfflineCount(), batch.getDomesticOfflineAmount());
		println_LabelCountAmount("退货交易", batch.getDomesticRefundCount(), batch.getDomesticRefundAmount());
		println_LabelCountAmount("圈存交易", batch.getDomesticLoadCount(), batch.getDomesticLoadAmount());
		
		// Foreign result bits follow the same rule with 0x01, 0x02 and 0x04.
		if((batch.getSettleFlags() & 0x01) != 0) {
			println("外卡对账平");
		} else if((batch.getSettleFlags() & 0x02) != 0) {
			println("外卡对账不平");
		} else if((batch.getSettleFlags() & 0x4) != 0) {
			println("外卡对帐出错");
		}
		println_LabelCountAmount("消费交易", batch.getForeignSaleCount(), batch.getForeignSaleAmount());
		println_LabelCountAmount("电子现金 ", batch.getForeignEcCount(), batch.getForeignEcAmount());
		println_LabelCountAmount("完成请求", batch.getForeignCompleteReqCount(), batch.getForeignCompleteReqAmount());
		println_LabelCountAmount("完成通知", batch.getForeignCompleteNoticeCount(), batch.getForeignCompleteNoticeAmount());
		println_LabelCountAmount("离线交易", batch.getForeignOfflineCount(), batch.getForeignOfflineAmount());
		println_LabelCountAmount("退货交易", batch.getForeignRefundCount(), batch.getForeignRefundAmount());
		println_LabelCountAmount("圈存交易", batch.getForeignLoadCount(), batch.getForeignLoadAmount());
		feedline(1);
		println_LabelCountAmount("微信消费", batch.getWechatSaleCount(), batch.getWechatSaleAmount());
		println_LabelCountAmount("微信退货", batch.getWechatRefundCount(), batch.getWechatRefundAmount());
		println_LabelCountAmount("支付宝消费", batch.getAlipaySaleCount(), batch.getAlipaySaleAmount());
		println_LabelCountAmount("支付宝退货", batch.getAlipayRefundCount(), batch.getAlipayRefundAmount());
		// Operation 155 marks the slip as a reprinted settlement.
		if(AppState.getOperation() == 155)
			println("           重印结算单");
		return 3;
	}
	
	public static int printCurrentSettle() {
		return printSettle(AppState.getCurrentBatch());
	}
	
	public static int printLastSettle() {
		return printSettle(AppState.getLastBatch());
	}
	
	/**
	 * Lists the stored transactions one row at a time through the DAO cursor, loading each into
	 * AppState.trans. The second argument to queryFirst is passed as false.
	 */
	public static int printTransDetail() {
		println("交易明细/TXN LIST");
		println_Seperator('=');
		println("凭证号  类型 授权码         金额");
		println("卡号");
		println("VOUCHER TYPE AUTH NO      AMOUNT");
		println("CARD NUMBER");
		println_Seperator();
		
		TransDetailDao dao = AppState.transDao;
		for(boolean flag = dao.queryFirst(AppState.trans, false);
				flag; flag = dao.moveNext(AppState.trans)) {
			// Voided transactions are left out.
			if(AppState.trans.getVoidFlag() != 0) {
				continue;
			}

			// && binds tighter than ||, so the rows skipped are type 1 with follow-up status 1 and
			// type 9 with follow-up status 2.
			if(AppState.trans.getTransType() == 1 && AppState.trans.getFollowUpStatus() == 1 ||
					AppState.trans.getTransType() == 9 && AppState.trans.getFollowUpStatus() == 2) {
				continue;
			}
			
			// Types with no letter stay null and print nothing.
			String name = null;
			switch(AppState.trans.getTransType()) {
			case 1:
			case 15:
			case 24:
			case 26:
			case 46:
				name = "S";
				break;
			case 3:
			case 19:
			case 23:
			case 28:
			case 36:
			case 48:
				name = "R";
				break;
			case 6:
			case 33:
			case 53:
				name = "C";
				break;
			case 7:
			case 31:
			case 51:
				name = "P";
				break;
			case 9:
			case 16:
				name = "L";
				break;
			case 17:
				name = "T";
				break;
			case 20:
				name = "B";
				break;
			case 35:
				name = "E";
				break;
			case 37:
			case 42:
			case 44:
				name = "Q";
				break;
			}
			
			if(name != null) {
				// Voucher zero-padded to 6 digits, then the type letter, the auth code
				// left-aligned in 6 columns and the amount right-aligned in 13.
				println("%06d     %s %-6s%13s", AppState.trans.getVoucherNo(), name, AppState.trans.getAuthCode(), AmountFormatter.formatAmount(AppState.trans.getAmount()));
				String s = AppState.trans.getCardNo();
				if(AppState.shouldMaskCardNo()) {
					s = AmountFormatter.maskCardNo(s);
				}
				println(s);
			}
		}
		
		// Closed after the loop ends; an exception inside the loop goes to run(), which closes it.
		dao.close();
		return 3;
	}
	
	/**
	 * Prints the rows returned by queryUnsuccessful. Only types 1, 15, 9, 16 and 35 get a letter,
	 * and all other rows are left out.
	 */
	public static int printUploadUnsuccessDetail() {
		println("未成功上送交易明细");
		println("UNSUCCESSFUL LIST");
		println_Seperator('=');
		println("凭证号 类型                 金额");
		println("卡号");
		println("VOUCHER TYPE              AMOUNT");
		println("CARD NUMBER");
		println_Seperator();
		
		TransDetailDao dao = AppState.transDao;
		for(boolean flag = dao.queryUnsuccessful(AppState.trans);
				flag; flag = dao.moveNext(AppState.trans)) {
			String type = null;
			
			switch(AppState.trans.getTransType()) {
			case 1:
			case 15:
				type = "S";
				break;
			case 9:
			case 16:
				type = "L";
				break;
			case 35:
				type = "E";
				break;
			}
			
			if(type != null) {
				// The amount is right-aligned in 14 columns, one wider than in the full list.
				println("%06d    %s       %14s", AppState.trans.getVoucherNo(), type, AmountFormatter.formatAmount(AppState.trans.getAmount()));
				println(AppState.shouldMaskCardNo() ? AmountFormatter.maskCardNo(AppState.trans.getCardNo()) : AppState.trans.getCardNo());
			}
		}
		
		// Reached only when the loop ends normally. If an exception is thrown, run() closes the
		// DAO for job type 6.
		dao.close();
		return 3;
	}
	
	/**
	 * Same layout and type filter as the unsuccessful list, over the rows returned by queryDenied.
	 * run() closes the DAO on an exception for job type 7.
	 */
	public static int printUploadDeniedDetail() {
		println("上送后被平台拒绝交易明细");
		println("DENIED LIST");
		println_Seperator('=');
		println("凭证号 类型                 金额");
		println("卡号");
		println("VOUCHER TYPE              AMOUNT");
		println("CARD NUMBER");
		println_Seperator();
		
		TransDetailDao dao = AppState.transDao;
		for(boolean flag = dao.queryDenied(AppState.trans);
				flag; flag = dao.moveNext(AppState.trans)) {
			String type = null;
			
			switch(AppState.trans.getTransType()) {
			case 1:
			case 15:
				type = "S";
				break;
			case 9:
			case 16:
				type = "L";
				break;
			case 35:
				type = "E";
				break;
			}
			
			if(type != null) {
				println("%06d    %s       %14s", AppState.trans.getVoucherNo(), type, AmountFormatter.formatAmount(AppState.trans.getAmount()));
				println(AppState.shouldMaskCardNo() ? AmountFormatter.maskCardNo(AppState.trans.getCardNo()) : AppState.trans.getCardNo());
			}
		}
		
		dao.close();
		return 3;
	}
	
	/**
	 * Lists communication and print settings from ParamStore. It opens no DAO, so run() has
	 * nothing extra to close for job type 5.
	 */
	public static int printParam() {
		setAlignMode(0);
		println("POS参数信息");
		println_LabelValue(R.string.merchant_name_tag, ParamStore.getText(0));
		println_LabelValue(R.string.mid_tag, ParamStore.getText(1));
		println_LabelValue(R.string.tid_tag, ParamStore.getText(2));
		println_LabelValue("服务器IP:", ParamStore.getText(3));
		println_LabelValue("服务器端口:", ParamStore.getInt(18));
		println_LabelValue("备份服务器IP:", ParamStore.getText(4));
		println_LabelValue("备份服务器端口:", ParamStore.getInt(19));
		println_LabelValue("重拨次数:", ParamStore.getInt(12));
		println_LabelValue("TPDU:", ParamStore.getText(5));
		println_LabelValue("消息重发次数:", ParamStore.getInt(11));
		println_LabelValue("打印联数:", ParamStore.getCount(6));
		println_Seperator();
		println_LabelValue("        ", "V311614");
		// Returns 2 rather than 3, so run() calls cutPaper(2) for this page.
		return 2;
	}
	
	public static String appendPostfixForDemo(String msg) {
		// Returns its input unchanged. printTitle passes the title through it.
		return msg;
	}
	
	public static void printSignLines(int number){
		// Gives blank paper for a handwritten signature: printReceipt asks for 3 lines when no
		// signature bitmap is stored.
		feedline(number);
	}
}
