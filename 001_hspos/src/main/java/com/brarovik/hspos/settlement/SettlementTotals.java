/*
 * Keeps per-batch settlement counts and amounts in memory and mirrors each update into
 * SharedPreferences under a key equal to the field name, so totals survive a restart. The
 * constructor only opens an editor: loadTotals must be called to pull saved values, and startBatch
 * or resetTotals zero the totals and batch details and write the zeros. recordTransaction routes
 * each TransRecord by transaction type and card org into the matching totals and then, for most
 * types, into a debit or credit total, while voidSale backs out a plain sale. The mutating methods
 * stage their puts on one shared Editor and end with a single commit, so each call's writes are
 * stored in one commit. The short methods at the end forward to these under other names.
 */
package com.brarovik.hspos.settlement;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.brarovik.hspos.app.KeyConstants;
import com.brarovik.hspos.db.TransRecord;

/**
 * Counts are ints and amounts are longs, each pair starting at zero; amounts are summed from the
 * TransRecord getters with no unit conversion here.
 */
public class SettlementTotals implements KeyConstants {
	/**
	 * Starts at 1, the same default loadTotals uses when no batch number was saved; resetTotals
	 * reuses whatever value this holds.
	 */
	private int batchNumber = 1;
	
	private int cupSaleCount = 0;
	private long cupSaleAmount = 0;
	
	private int cupAuthCompCount = 0;
	private long cupAuthCompAmount = 0;
	private int cupAuthSettleCount = 0;
	private long cupAuthSettleAmount = 0;
	
	private int cupRefundCount = 0;
	private long cupRefundAmount = 0;
	
	private int cupOfflineCount = 0;
	private long cupOfflineAmount = 0;
	
	private int cupCashCount = 0;
	private long cupCashAmount = 0;
	
	private int cupLoadCount = 0;
	private long cupLoadAmount = 0;
	
	private int cupDebitCount = 0;
	private long cupDebitAmount = 0;
	private int cupCreditCount = 0;
	private long cupCreditAmount = 0;
	
	private int abrSaleCount = 0;
	private long abrSaleAmount = 0;
	
	private int abrAuthCompCount = 0;
	private long abrAuthCompAmount = 0;
	private int abrAuthSettleCount = 0;
	private long abrAuthSettleAmount = 0;
	
	private int abrRefundCount = 0;
	private long abrRefundAmount = 0;
	
	private int abrOfflineCount = 0;
	private long abrOfflineAmount = 0;
	
	private int abrCashCount = 0;
	private long abrCashAmount = 0;
	
	private int abrLoadCount = 0;
	private long abrLoadAmount = 0;
	
	private int abrDebitCount = 0;
	private long abrDebitAmount = 0;
	private int abrCreditCount = 0;
	private long abrCreditAmount = 0;
	
	private int wxSaleCount = 0;
	private long wxSaleAmount = 0;
	private int aliSaleCount = 0;
	private long aliSaleAmount = 0;
	
	private int wxRefundCount = 0;
	private long wxRefundAmount = 0;
	private int aliRefundCount = 0;
	private long aliRefundAmount = 0;
	
	/**
	 * Kept apart from the per-org offline totals: recordTransaction never touches it, and only
	 * incrementOfflineCount, decrementOfflineCount and the batch reset change it.
	 */
	private int offlineCount = 0;
	
	/**
	 * Counts wallet records and card records whose type matches no case in recordTransaction; it
	 * feeds getCardTransactionCount but has no amount of its own.
	 */
	private int unsettleCount = 0;
	
	private String batchDate = "";
	private String batchTime = "";
	/**
	 * Holds the flag given to setBatchInfo, a byte widened to int when stored.
	 */
	private int settleFlag = 0;
	
	private String tid = "";
	private String mid = "";
	private String operator = "";
	
	/**
	 * One Editor is made in the constructor and shared by every method, so puts staged by one call
	 * stay pending until that call's commit.
	 */
	private Editor editor;
	private SharedPreferences prefs;
	
	/**
	 * Opens the editor but reads nothing; until loadTotals runs, fields hold their initial values.
	 * prefs must be non-null, since edit() is called on it at once.
	 */
	public SettlementTotals(SharedPreferences prefs) {
		super();
		this.prefs = prefs;
		editor = this.prefs.edit();		
	}
	
	/**
	 * Zeros totals and batch details but keeps the current batch number, so batch 7 stays 7 and is
	 * written again as 7.
	 */
	public void resetTotals() {
		startBatch(batchNumber);
	}
	
	/**
	 * Sets every total and batch detail back to its initial value, batchNumber to the argument,
	 * and stages each value under its field's key. Strings become empty and settleFlag 0, so the
	 * details from setBatchInfo are cleared too.
	 */
	public void startBatch(int batchNumber) {
		this.batchNumber = batchNumber;
		editor.putInt("batchNumber", batchNumber);		
    	this.cupSaleCount = 0;
    	editor.putInt("cupSaleCount", 0);
    	this.cupSaleAmount = 0;
		editor.putLong("cupSaleAmount", 0);
		
		this.cupAuthCompCount = 0;
		editor.putInt("cupAuthCompCount", 0);
    	this.cupAuthCompAmount = 0;
		editor.putLong("cupAuthCompAmount", 0);
		this.cupAuthSettleCount = 0;
		editor.putInt("cupAuthSettleCount", 0);
    	this.cupAuthSettleAmount = 0;
		editor.putLong("cupAuthSettleAmount", 0);
		
		this.cupRefundCount = 0;
		editor.putInt("cupRefundCount", 0);
    	this.cupRefundAmount = 0;
		editor.putLong("cupRefundAmount", 0);
		
		this.cupOfflineCount = 0;
		editor.putInt("cupOfflineCount", 0);
    	this.cupOfflineAmount = 0;
		editor.putLong("cupOfflineAmount", 0);
		
		this.cupCashCount = 0;
		editor.putInt("cupCashCount", 0);
    	this.cupCashAmount = 0;
		editor.putLong("cupCashAmount", 0);
		
		this.cupLoadCount = 0;
		editor.putInt("cupLoadCount", 0);
    	this.cupLoadAmount = 0;
		editor.putLong("cupLoadAmount", 0);
				
		this.cupDebitCount = 0;
		editor.putInt("cupDebitCount", 0);
    	this.cupDebitAmount = 0;
		editor.putLong("cupDebitAmount", 0);
		this.cupCreditCount = 0;
		editor.putInt("cupCreditCount", 0);
    	this.cupCreditAmount = 0;
		editor.putLong("cupCreditAmount", 0);
		
		this.abrSaleCount = 0;
		editor.putInt("abrSaleCount", 0);
    	this.abrSaleAmount = 0;
		editor.putLong("abrSaleAmount", 0);
		
		this.abrAuthCompCount = 0;
		editor.putInt("abrAuthCompCount", 0);
    	this.abrAuthCompAmount = 0;
		editor.putLong("abrAuthCompAmount", 0);
		this.abrAuthSettleCount = 0;
		editor.putInt("abrAuthSettleCount", 0);
    	this.abrAuthSettleAmount = 0;
		editor.putLong("abrAuthSettleAmount", 0);
		
		this.abrRefundCount = 0;
		editor.putInt("abrRefundCount", 0);
    	this.abrRefundAmount = 0;
		editor.putLong("abrRefundAmount", 0);
		
		this.abrOfflineCount = 0;
		editor.putInt("abrOfflineCount", 0);
    	this.abrOfflineAmount = 0;
		editor.putLong("abrOfflineAmount", 0);
		
		this.abrCashCount = 0;
		editor.putInt("abrCashCount", 0);
    	this.abrCashAmount = 0;
		editor.putLong("abrCashAmount", 0);
		
		this.abrLoadCount = 0;
		editor.putInt("abrLoadCount", 0);
    	this.abrLoadAmount = 0;
		editor.putLong("abrLoadAmount", 0);
				
		this.abrDebitCount = 0;
		editor.putInt("abrDebitCount", 0);
    	this.abrDebitAmount = 0;
		editor.putLong("abrDebitAmount", 0);
		this.abrCreditCount = 0;
		editor.putInt("abrCreditCount", 0);
    	this.abrCreditAmount = 0;
		editor.putLong("abrCreditAmount", 0);
		
		this.wxSaleCount = 0;
		editor.putInt("wxSaleCount", 0);
    	this.wxSaleAmount = 0;
		editor.putLong("wxSaleAmount", 0);
		this.aliSaleCount = 0;
		editor.putInt("aliSaleCount", 0);
    	this.aliSaleAmount = 0;
		editor.putLong("aliSaleAmount", 0);
		
		this.wxRefundCount = 0;
		editor.putInt("wxRefundCount", 0);
    	this.wxRefundAmount = 0;
		editor.putLong("wxRefundAmount", 0);
		this.aliRefundCount = 0;
		editor.putInt("aliRefundCount", 0);
    	this.aliRefundAmount = 0;
		editor.putLong("aliRefundAmount", 0);
		
		offlineCount = 0;  
		editor.putInt("offlineCount", 0);
		
		unsettleCount = 0;  
		editor.putInt("unsettleCount", 0);
		
		batchDate = "";
		editor.putString("batchDate", batchDate);
		batchTime = "";
		editor.putString("batchTime", batchTime);	
		settleFlag = 0;
		editor.putInt("settleFlag", settleFlag);
		tid = "";
		editor.putString("tid", tid);
		mid = "";
		editor.putString("mid", mid);
		operator = "";
		editor.putString("operator", operator);
		
		// Nothing reaches storage until here; a field added to the class must also be reset above
		// this line, or its saved value will outlive the new batch after a restart.
		editor.commit();
	}
	
	/**
	 * Reads each field back from the key of the same name; keys never written fall back to 0, an
	 * empty string, or 1 for batchNumber, which matches a fresh batch. It stages nothing on the
	 * editor, so nothing is written.
	 */
	public void loadTotals() {
	    batchNumber = prefs.getInt("batchNumber", 1);
	    
	    cupSaleCount = prefs.getInt("cupSaleCount", 0);		
	    cupSaleAmount = prefs.getLong("cupSaleAmount", 0);
			
	    cupAuthCompCount = prefs.getInt("cupAuthCompCount", 0);
	    cupAuthCompAmount = prefs.getLong("cupAuthCompAmount", 0);
	    cupAuthSettleCount = prefs.getInt("cupAuthSettleCount", 0);
	    cupAuthSettleAmount = prefs.getLong("cupAuthSettleAmount", 0);
		
	    cupRefundCount = prefs.getInt("cupRefundCount", 0);	
		cupRefundAmount = prefs.getLong("cupRefundAmount", 0);
		
		cupOfflineCount = prefs.getInt("cupOfflineCount", 0);	
		cupOfflineAmount = prefs.getLong("cupOfflineAmount", 0);
		
		cupCashCount = prefs.getInt("cupCashCount", 0);	
		cupCashAmount = prefs.getLong("cupCashAmount", 0);
		
		cupLoadCount = prefs.getInt("cupLoadCount", 0);	
		cupLoadAmount = prefs.getLong("cupLoadAmount", 0);
		
		cupDebitCount = prefs.getInt("cupDebitCount", 0);	
		cupDebitAmount = prefs.getLong("cupDebitAmount", 0);
		cupCreditCount = prefs.getInt("cupCreditCount", 0);		
		cupCreditAmount = prefs.getLong("cupCreditAmount", 0);
		
		abrSaleCount = prefs.getInt("abrSaleCount", 0);
		abrSaleAmount = prefs.getLong("abrSaleAmount", 0);
		
		abrAuthCompCount = prefs.getInt("abrAuthCompCount", 0);
		abrAuthCompAmount = prefs.getLong("abrAuthCompAmount", 0);
		
		abrAuthSettleCount = prefs.getInt("abrAuthSettleCount", 0);	
		abrAuthSettleAmount = prefs.getLong("abrAuthSettleAmount", 0);
		
		abrRefundCount = prefs.getInt("abrRefundCount", 0);	
		abrRefundAmount = prefs.getLong("abrRefundAmount", 0);
		
		abrOfflineCount = prefs.getInt("abrOfflineCount", 0);	
		abrOfflineAmount = prefs.getLong("abrOfflineAmount", 0);
		
		abrCashCount = prefs.getInt("abrCashCount", 0);	
		abrCashAmount = prefs.getLong("abrCashAmount", 0);
		
		abrLoadCount = prefs.getInt("abrLoadCount", 0);	
		abrLoadAmount = prefs.getLong("abrLoadAmount", 0);
		
		abrDebitCount = prefs.getInt("abrDebitCount", 0);	
		abrDebitAmount = prefs.getLong("abrDebitAmount", 0);
		abrCreditCount = prefs.getInt("abrCreditCount", 0);		
		abrCreditAmount = prefs.getLong("abrCreditAmount", 0);
		
		wxSaleCount = prefs.getInt("wxSaleCount", 0);
		wxSaleAmount = prefs.getLong("wxSaleAmount", 0);
		aliSaleCount = prefs.getInt("aliSaleCount", 0);
		aliSaleAmount = prefs.getLong("aliSaleAmount", 0);
		
		wxRefundCount = prefs.getInt("wxRefundCount", 0);
		wxRefundAmount = prefs.getLong("wxRefundAmount", 0);
		aliRefundCount = prefs.getInt("aliRefundCount", 0);
		aliRefundAmount = prefs.getLong("aliRefundAmount", 0);

		offlineCount = prefs.getInt("offlineCount", 0);

		unsettleCount = prefs.getInt("unsettleCount", 0);
		
		batchDate = prefs.getString("batchDate", "");	
		batchTime = prefs.getString("batchTime", "");	
		settleFlag = prefs.getInt("settleFlag", 0);
		mid = prefs.getString("mid", "");
		tid = prefs.getString("tid", "");
		operator = prefs.getString("operator", "");
		batchNumber = prefs.getInt("batchNumber", 1);
	}

	public int getBatchNumber() {
		return batchNumber;
	}

	/**
	 * Changes and commits only the batch number; the totals are left as they are, unlike
	 * startBatch.
	 */
	public void setBatchNumber(int batchNumber) {
		this.batchNumber = batchNumber;
		editor.putInt("batchNumber", batchNumber);
		editor.commit();
	}

	public long getCupSaleAmount() {
		return cupSaleAmount;
	}

	public int getCupSaleCount() {
		return cupSaleCount;
	}
	
	public long getAbrSaleAmount() {
		return abrSaleAmount;
	}

	public int getAbrSaleCount() {
		return abrSaleCount;
	}
	
	public long getCupAuthCompAmount() {
		return cupAuthCompAmount;
	}
	
	public int getCupAuthCompCount() {
		return cupAuthCompCount;
	}
	
	public long getAbrAuthCompAmount() {
		return abrAuthCompAmount;
	}
	
	public int getAbrAuthCompCount() {
		return abrAuthCompCount;
	}
	
	public long getCupAuthSettleAmount() {
		return cupAuthSettleAmount;
	}
	
	public int getCupAuthSettleCount() {
		return cupAuthSettleCount;
	}
	
	public long getAbrAuthSettleAmount() {
		return abrAuthSettleAmount;
	}
	
	public int getAbrAuthSettleCount() {
		return abrAuthSettleCount;
	}

	public long getCupRefundAmount() {
		return cupRefundAmount;
	}

	public int getCupRefundCount() {
		return cupRefundCount;
	}
	
	public long getAbrRefundAmount() {
		return abrRefundAmount;
	}

	public int getAbrRefundCount() {
		return abrRefundCount;
	}

	public long getWxSaleAmount() {
		return wxSaleAmount;
	}

	public int getWxSaleCount() {
		return wxSaleCount;
	}
	
	public long getWxRefundAmount() {
		return wxRefundAmount;
	}

	public int getWxRefundCount() {
		return wxRefundCount;
	}
	
	public long getAliSaleAmount() {
		return aliSaleAmount;
	}

	public int getAliSaleCount() {
		return aliSaleCount;
	}
	
	public long getAliRefundAmount() {
		return aliRefundAmount;
	}

	public int getAliRefundCount() {
		return aliRefundCount;
	}
	
	public long getCupOfflineAmount() {
		return cupOfflineAmount;
	}

	public int getCupOfflineCount() {
		return cupOfflineCount;
	}
	
	public long getAbrOfflineAmount() {
		return abrOfflineAmount;
	}

	public int getAbrOfflineCount() {
		return abrOfflineCount;
	}

	public long getCupCashAmount() {
		return cupCashAmount;
	}

	public int getCupCashCount() {
		return cupCashCount;
	}
	
	public long getAbrCashAmount() {
		return abrCashAmount;
	}

	public int getAbrCashCount() {
		return abrCashCount;
	}
	
	public long getCupLoadAmount() {
		return cupLoadAmount;
	}

	public int getCupLoadCount() {
		return cupLoadCount;
	}
	
	public long getAbrLoadAmount() {
		return abrLoadAmount;
	}

	public int getAbrLoadCount() {
		return abrLoadCount;
	}
	
	public long getCupDebitAmount() {
		return cupDebitAmount;
	}

	public int getCupDebitCount() {
		return cupDebitCount;
	}
	
	public long getAbrDebitAmount() {
		return abrDebitAmount;
	}

	public int getAbrDebitCount() {
		return abrDebitCount;
	}
	
	public long getCupCreditAmount() {
		return cupCreditAmount;
	}

	public int getCupCreditCount() {
		return cupCreditCount;
	}

	public long getAbrCreditAmount() {
		return abrCreditAmount;
	}

	public int getAbrCreditCount() {
		return abrCreditCount;
	}

	/**
	 * Sum of both card orgs' debit and credit counts plus unsettleCount; 3 debit and 1 credit on
	 * the CUP side, 2 debit on the other and 4 unsettled give 10. Wallet records enter only
	 * through unsettleCount, and types 15 and 16 add nothing here because they change no count.
	 */
	public int getCardTransactionCount() {
		return cupDebitCount + cupCreditCount + abrDebitCount + abrCreditCount + unsettleCount;
	}

	public int getOfflineCount() {
		return offlineCount;
	}

	/**
	 * Raises the stand-alone offline counter and commits at once; no amount is kept with it.
	 */
	public void incrementOfflineCount() {
		offlineCount ++;
		editor.putInt("offlineCount", offlineCount);
		editor.commit();
	}

	/**
	 * Floors at zero: from 0 the count stays 0, yet the value is still written and committed.
	 */
	public void decrementOfflineCount() {
		if (offlineCount > 0) {
			offlineCount --;
		}
		editor.putInt("offlineCount", offlineCount);
		editor.commit();
	}

	/**
	 * Backs out a record of transaction type 1 by lowering its card org's sale and debit counts by
	 * one and their amounts by getAmount. Records for which hasFlag(2) is true are skipped, as
	 * recordTransaction skips them, so a record that was never added is not removed; any other
	 * type commits with no change.
	 */
	public void voidSale(TransRecord transRecord) {
		if(transRecord.hasFlag(2)){
			return;
		}

		// Any card org not exactly "CUP" goes to the abr totals; getCardOrg must not return null,
		// since equals is called on it.
		if (transRecord.getCardOrg().equals("CUP")){
			switch(transRecord.getTransType()) {
			case 1:
				// A sale of 500, recorded as one count and 500 on both sale and debit totals, is
				// taken back here to 0 and 0.
				this.cupSaleCount --;
				this.cupSaleAmount -= transRecord.getAmount();
				editor.putInt("cupSaleCount", cupSaleCount);
				editor.putLong("cupSaleAmount", cupSaleAmount);
				
				this.cupDebitCount --;
				this.cupDebitAmount -= transRecord.getAmount();
				editor.putInt("cupDebitCount", cupDebitCount);
				editor.putLong("cupDebitAmount", cupDebitAmount);
				break;
					
			default:
				break;
			}
		} else {
			switch(transRecord.getTransType()) {
			case 1:
				this.abrSaleCount --;
				this.abrSaleAmount -= transRecord.getAmount();
				editor.putInt("abrSaleCount", abrSaleCount);
				editor.putLong("abrSaleAmount", abrSaleAmount);
				
				this.abrDebitCount --;
				this.abrDebitAmount -= transRecord.getAmount();
				editor.putInt("abrDebitCount", abrDebitCount);
				editor.putLong("abrDebitAmount", abrDebitAmount);
				break;
					
			default:
				break;
			}
		}
		// Commits even when no branch changed a value.
		editor.commit();
	}
	
	/**
	 * Adds one completed record to the totals. Wallet type codes are checked before the card org
	 * is read, so they never reach the card switches; card records update a type bucket and then,
	 * through cardType, a debit or credit total. A type 1 record of 500 on "CUP" gives sale
	 * +1/+500 and debit +1/+500; a type 13 record of 500 gives sale -1/-500 and credit +1/+500.
	 */
	public void recordTransaction(TransRecord transRecord) {

		// Records for which hasFlag(2) is true leave every total and storage untouched, with no
		// commit.
		if(transRecord.hasFlag(2)){
			return;
		}

		// Types 77 and 78 both count as wx sales; each wallet record also raises unsettleCount,
		// which is how it enters getCardTransactionCount.
		if (transRecord.getTransType() ==  77 || transRecord.getTransType() ==  78) {
			this.wxSaleCount ++;
			this.wxSaleAmount += transRecord.getAmount();
			editor.putInt("wxSaleCount", wxSaleCount);
			editor.putLong("wxSaleAmount", wxSaleAmount);
			
			this.unsettleCount ++;
			editor.putInt("unsettleCount", unsettleCount);
		
		} else if(transRecord.getTransType() ==  79) {
			// Type 79 fills the wx refund bucket; the amount is added, so refunds stay a positive
			// total.
			this.wxRefundCount ++;
			this.wxRefundAmount += transRecord.getAmount();
			editor.putInt("wxRefundCount", wxRefundCount);
			editor.putLong("wxRefundAmount", wxRefundAmount);
			
			this.unsettleCount ++;
			editor.putInt("unsettleCount", unsettleCount);
		
		} else if(transRecord.getTransType() ==  80 || transRecord.getTransType() ==  81) {
			// Types 80 and 81 share the ali sale bucket.
			this.aliSaleCount ++;
			this.aliSaleAmount += transRecord.getAmount();
			editor.putInt("aliSaleCount", aliSaleCount);
			editor.putLong("aliSaleAmount", aliSaleAmount);
			
			this.unsettleCount ++;
			editor.putInt("unsettleCount", unsettleCount);
		
		} else if(transRecord.getTransType() ==  82) {
			// Type 82 fills the ali refund bucket, summed as a positive amount like type 79.
			this.aliRefundCount ++;
			this.aliRefundAmount += transRecord.getAmount();
			editor.putInt("aliRefundCount", aliRefundCount);
			editor.putLong("aliRefundAmount", aliRefundAmount);
			
			this.unsettleCount ++;
			editor.putInt("unsettleCount", unsettleCount);
		
		} else if (transRecord.getCardOrg().equals("CUP")){
			// 0: add to debit totals, 1: add to credit totals, 2: neither
			int cardType = 0;
			// Cases that do not set cardType keep its 0 default, so after this switch they also
			// add to the debit totals.
			switch(transRecord.getTransType()) {

			case 1:
			case 17:
			case 20:
			case 24:
			case 26:
				
				this.cupSaleCount ++;
				this.cupSaleAmount += transRecord.getAmount();
				editor.putInt("cupSaleCount", cupSaleCount);
				editor.putLong("cupSaleAmount", cupSaleAmount);
				
				break;
			// These types lower the sale count and amount but are then added as credit, so a sale
			// of 500 followed by one of these for 500 leaves the sale totals at 0 while debit and
			// credit each hold 500.
			case 13:
			case 18:
			case 21:
			case 25:
			case 27:
				cardType = 1;
				this.cupSaleCount --;
				this.cupSaleAmount -= transRecord.getAmount();
				editor.putInt("cupSaleCount", cupSaleCount);
				editor.putLong("cupSaleAmount", cupSaleAmount);
				
				break;
			// Refund types add to the refund bucket and, through cardType 1, to the credit totals.
			case 3:
			case 19:
			case 23:
			case 28:
			case 36:
				cardType = 1;
				this.cupRefundCount ++;
				this.cupRefundAmount += transRecord.getAmount();
				editor.putInt("cupRefundCount", cupRefundCount);
				editor.putLong("cupRefundAmount", cupRefundAmount);										
				break;
			// No cardType is set, so these also add to the debit totals.
			case 7:
			case 31:
			case 51:
				
	        	this.cupAuthCompCount ++;
	        	this.cupAuthCompAmount += transRecord.getAmount();
	    		editor.putInt("cupAuthCompCount", cupAuthCompCount);
	    		editor.putLong("cupAuthCompAmount", cupAuthCompAmount);
	    		
	    		break;
			// Mirror of the case above: the auth comp totals drop by the amount while the credit
			// totals rise by it.
			case 8:
			case 32:
			case 52:
				cardType = 1;
				this.cupAuthCompCount --;
	        	this.cupAuthCompAmount -= transRecord.getAmount();
	    		editor.putInt("cupAuthCompCount", cupAuthCompCount);
	    		editor.putLong("cupAuthCompAmount", cupAuthCompAmount);
	    		
	    		break;
			// Type 9 updates the offline and debit totals itself and sets cardType 2, so the
			// second switch adds nothing more. With an original amount of 300 and an amount of
			// 500, both amounts rise by 200 and no count changes; with no original amount, both
			// counts rise by one and both amounts by 500.
			case 9:
				// an existing original amount is replaced instead of counted again
				if(transRecord.getOriginalAmount() > 0){
					this.cupOfflineAmount -= transRecord.getOriginalAmount();
					this.cupOfflineAmount += transRecord.getAmount();
					this.cupDebitAmount -= transRecord.getOriginalAmount();
					this.cupDebitAmount += transRecord.getAmount();
					
				}else{				
					this.cupOfflineCount ++;
					this.cupOfflineAmount += transRecord.getAmount();					
					this.cupDebitCount ++;
					this.cupDebitAmount += transRecord.getAmount();
				}
				// Counts are written in both branches, including ones that did not change.
				editor.putInt("cupOfflineCount", cupOfflineCount);
				editor.putLong("cupOfflineAmount", cupOfflineAmount);
				editor.putInt("cupDebitCount", cupDebitCount);
				editor.putLong("cupDebitAmount", cupDebitAmount);
				cardType = 2;
				break;
			// Adds only getExtraAmount to the sale and debit amounts, with no count change;
			// cardType 2 keeps the main amount from being added as well.
			case 15:		      
		        this.cupDebitAmount += transRecord.getExtraAmount();
				this.cupSaleAmount += transRecord.getExtraAmount();				
				editor.putLong("cupSaleAmount", cupSaleAmount);
				editor.putLong("cupDebitAmount", cupDebitAmount);
				cardType = 2;
				break;
				
			// Swaps the original amount for the new one with no check, unlike type 9; with an
			// original of 0 this just adds the amount, still with no count change.
			case 16:
	        	this.cupOfflineAmount -= transRecord.getOriginalAmount();
	        	this.cupOfflineAmount += transRecord.getAmount();
	        	this.cupDebitAmount -= transRecord.getOriginalAmount();
	        	this.cupDebitAmount += transRecord.getAmount();
	        	editor.putLong("cupOfflineAmount", cupOfflineAmount);
	        	editor.putLong("cupDebitAmount", cupDebitAmount);
	        	cardType = 2;
	        	break;
			// Auth settle types leave cardType at 0 and add to the debit totals.
			case 6:
			case 33:
			case 53:
				
	        	this.cupAuthSettleCount ++;
	        	this.cupAuthSettleAmount += transRecord.getAmount();
	    		editor.putInt("cupAuthSettleCount", cupAuthSettleCount);
	    		editor.putLong("cupAuthSettleAmount", cupAuthSettleAmount);
	    		
	    		break;
			// Type 35 also adds to the debit totals.
			case 35:
				this.cupCashCount ++;
				this.cupCashAmount += transRecord.getAmount();
				editor.putInt("cupCashCount", cupCashCount);
				editor.putLong("cupCashAmount", cupCashAmount);
				break;		
			// Load types go to the credit totals.
			case 37:
			case 42:
				cardType = 1;
				this.cupLoadCount ++;		
				this.cupLoadAmount += transRecord.getAmount();
				editor.putInt("cupLoadCount", cupLoadCount);
				editor.putLong("cupLoadAmount", cupLoadAmount);				
				break;
			
			// Any other type changes no amount: it only raises unsettleCount and sets cardType 2.
			default:
				cardType = 2;
				
				this.unsettleCount ++;
				editor.putInt("unsettleCount", unsettleCount);
				break;
			}
			
	        // Second step: 0 adds getAmount to the debit totals, 1 to the credit totals, and 2
	        // drops through the empty default.
	        switch(cardType){
	        case 0:
	        	this.cupDebitCount ++;
				this.cupDebitAmount += transRecord.getAmount();
				editor.putInt("cupDebitCount", cupDebitCount);
				editor.putLong("cupDebitAmount", cupDebitAmount);
				break;
	        case 1:			
	        	this.cupCreditCount ++;
				this.cupCreditAmount += transRecord.getAmount();
				editor.putInt("cupCreditCount", cupCreditCount);
				editor.putLong("cupCreditAmount", cupCreditAmount);
				break;
	        default:
	        	
	        }
		} else {
			// 0: add to debit totals, 1: add to credit totals, 2: neither
            int cardType = 0;
			// Same case table as the CUP branch, applied to the abr fields for each record whose
			// card org is not "CUP"; a change to one table needs the same change in the other for
			// the two orgs to total alike.
			switch(transRecord.getTransType()) {

			case 1:
			case 17:
			case 20:
			case 24:
			case 26:
				this.abrSaleCount ++;
				this.abrSaleAmount += transRecord.getAmount();
				editor.putInt("abrSaleCount", abrSaleCount);
				editor.putLong("abrSaleAmount", abrSaleAmount);	
				
				break;
			case 13:
			case 18:
			case 21:
			case 25:
			case 27:
				cardType = 1;
				this.abrSaleCount --;
				this.abrSaleAmount -= transRecord.getAmount();
				editor.putInt("abrSaleCount", abrSaleCount);
				editor.putLong("abrSaleAmount", abrSaleAmount);	
				
				break;
			case 3:
			case 19:
			case 23:
			case 28:
			case 36:
				cardType = 1;
				this.abrRefundCount ++;
				this.abrRefundAmount += transRecord.getAmount();
				editor.putInt("abrRefundCount", abrRefundCount);
				editor.putLong("abrRefundAmount", abrRefundAmount);										
				break;
			case 7:
			case 31:
			case 51:
				
	        	this.abrAuthCompCount ++;
	        	this.abrAuthCompAmount += transRecord.getAmount();
	    		editor.putInt("abrAuthCompCount", abrAuthCompCount);
	    		editor.putLong("abrAuthCompAmount", abrAuthCompAmount);
	    		
	    		break;
			case 8:
			case 32:
			case 52:
				cardType = 1;
				this.abrAuthCompCount --;
	        	this.abrAuthCompAmount -= transRecord.getAmount();
	    		editor.putInt("abrAuthCompCount", abrAuthCompCount);
	    		editor.putLong("abrAuthCompAmount", abrAuthCompAmount);
	    		
	    		break;
			// Same handling as CUP type 9: with an original of 300 and an amount of 500, the abr
			// offline and debit amounts each rise by 200.
			case 9:
				// an existing original amount is replaced instead of counted again
				if(transRecord.getOriginalAmount() > 0){
					this.abrOfflineAmount -= transRecord.getOriginalAmount();
					this.abrOfflineAmount += transRecord.getAmount();
					this.abrDebitAmount -= transRecord.getOriginalAmount();
					this.abrDebitAmount += transRecord.getAmount();
					
				}else{				
					this.abrOfflineCount ++;
					this.abrOfflineAmount += transRecord.getAmount();					
					this.abrDebitCount ++;
					this.abrDebitAmount += transRecord.getAmount();
				}
				editor.putInt("abrOfflineCount", abrOfflineCount);
				editor.putLong("abrOfflineAmount", abrOfflineAmount);
				editor.putInt("abrDebitCount", abrDebitCount);
				editor.putLong("abrDebitAmount", abrDebitAmount);
				cardType = 2;
				break;
			case 15:	
		        this.abrDebitAmount += transRecord.getExtraAmount();
				this.abrSaleAmount += transRecord.getExtraAmount();				
				editor.putLong("abrSaleAmount", abrSaleAmount);
				editor.putLong("abrDebitAmount", abrDebitAmount);
				cardType = 2;
				break;
				
			case 16:
	        	this.abrOfflineAmount -= transRecord.getOriginalAmount();
	        	this.abrOfflineAmount += transRecord.getAmount();
	        	this.abrDebitAmount -= transRecord.getOriginalAmount();
	        	this.abrDebitAmount += transRecord.getAmount();
	        	editor.putLong("abrOfflineAmount", abrOfflineAmount);
	        	editor.putLong("abrDebitAmount", abrDebitAmount);
	        	cardType = 2;
	        	break;
			case 6:
			case 33:
			case 53:
				
	        	this.abrAuthSettleCount ++;
	        	this.abrAuthSettleAmount += transRecord.getAmount();
	    		editor.putInt("abrAuthSettleCount", abrAuthSettleCount);
	    		editor.putLong("abrAuthSettleAmount", abrAuthSettleAmount);
	    		
	    		break;
			case 35:
				this.abrCashCount ++;
				this.abrCashAmount += transRecord.getAmount();
				editor.putInt("abrCashCount", abrCashCount);
				editor.putLong("abrCashAmount", abrCashAmount);
				break;		
			case 37:
			case 42:
				cardType = 1;
				this.abrLoadCount ++;		
				this.abrLoadAmount += transRecord.getAmount();
				editor.putInt("abrLoadCount", abrLoadCount);
				editor.putLong("abrLoadAmount", abrLoadAmount);				
				break;
			
			// Unmatched types count toward the shared unsettleCount, the counter the CUP branch
			// and the wallet types also raise.
			default:
				cardType = 2;
				
				this.unsettleCount ++;
				editor.putInt("unsettleCount", unsettleCount);
				break;
			}
			
	        switch(cardType){
	        case 0:
	        	this.abrDebitCount ++;
				this.abrDebitAmount += transRecord.getAmount();
				editor.putInt("abrDebitCount", abrDebitCount);
				editor.putLong("abrDebitAmount", abrDebitAmount);
				break;
	        case 1:			
	        	this.abrCreditCount ++;
				this.abrCreditAmount += transRecord.getAmount();
				editor.putInt("abrCreditCount", abrCreditCount);
				editor.putLong("abrCreditAmount", abrCreditAmount);
				break;
	        default:
	        	
	        }
		}
		// One commit covers every put staged by whichever branch ran.
		editor.commit();
	}
	
	/**
	 * Stores the batch details and flag in fields and preferences in one commit; they stay until
	 * startBatch or resetTotals clear them.
	 */
	public void setBatchInfo(String date, String time, byte flag, String mid, String tid, String operator) {
		batchDate = date;
		editor.putString("batchDate", date);
		
		batchTime = time;
		editor.putString("batchTime", time);
		
		this.mid = mid;
		editor.putString("mid", mid);
		
		this.tid = tid;
		editor.putString("tid", tid);
		
		this.operator = operator;
		editor.putString("operator", this.operator);
		
		settleFlag = flag;
		editor.putInt("settleFlag", flag);
		
		editor.commit();
	}
	
	public String getBatchDate() {
		return batchDate;
	}
	
	public String getBatchTime() {
		return batchTime;
	}
	
	public int getSettleFlag() {
		return settleFlag;
	}
	
	public String getTid() {
		return tid;
	}
	
	public String getMid() {
		return mid;
	}
	
	public String getOperator() {
		return operator;
	}

	// Other names callers use
	public int getBatchNo() {
		return getBatchNumber();
	}

	public int getTransCount() {
		return getCardTransactionCount();
	}

	public int getSettleFlags() {
		return getSettleFlag();
	}

	/**
	 * Narrows flag to a byte before storing, so values outside -128..127 wrap: 300 is stored as 44
	 * and 200 as -56.
	 */
	public void saveSettle(String date, String time, int flag, String mid, String tid, String operator) {
		setBatchInfo(date, time, (byte) flag, mid, tid, operator);
	}

	/**
	 * The Domestic names read the cup totals.
	 */
	public int getDomesticSaleCount() { return getCupSaleCount(); }
	public long getDomesticSaleAmount() { return getCupSaleAmount(); }
	public int getDomesticRefundCount() { return getCupRefundCount(); }
	public long getDomesticRefundAmount() { return getCupRefundAmount(); }
	public int getDomesticOfflineCount() { return getCupOfflineCount(); }
	public long getDomesticOfflineAmount() { return getCupOfflineAmount(); }
	public int getDomesticLoadCount() { return getCupLoadCount(); }
	public long getDomesticLoadAmount() { return getCupLoadAmount(); }
	public int getDomesticDebitCount() { return getCupDebitCount(); }
	public long getDomesticDebitAmount() { return getCupDebitAmount(); }
	public int getDomesticCreditCount() { return getCupCreditCount(); }
	public long getDomesticCreditAmount() { return getCupCreditAmount(); }
	/**
	 * Ec names map to the cash totals, CompleteReq to auth comp and CompleteNotice to auth settle.
	 */
	public int getDomesticEcCount() { return getCupCashCount(); }
	public long getDomesticEcAmount() { return getCupCashAmount(); }
	public int getDomesticCompleteReqCount() { return getCupAuthCompCount(); }
	public long getDomesticCompleteReqAmount() { return getCupAuthCompAmount(); }
	public int getDomesticCompleteNoticeCount() { return getCupAuthSettleCount(); }
	public long getDomesticCompleteNoticeAmount() { return getCupAuthSettleAmount(); }
	/**
	 * The Foreign names read the abr totals.
	 */
	public int getForeignSaleCount() { return getAbrSaleCount(); }
	public long getForeignSaleAmount() { return getAbrSaleAmount(); }
	public int getForeignRefundCount() { return getAbrRefundCount(); }
	public long getForeignRefundAmount() { return getAbrRefundAmount(); }
	public int getForeignOfflineCount() { return getAbrOfflineCount(); }
	public long getForeignOfflineAmount() { return getAbrOfflineAmount(); }
	public int getForeignLoadCount() { return getAbrLoadCount(); }
	public long getForeignLoadAmount() { return getAbrLoadAmount(); }
	public int getForeignDebitCount() { return getAbrDebitCount(); }
	public long getForeignDebitAmount() { return getAbrDebitAmount(); }
	public int getForeignCreditCount() { return getAbrCreditCount(); }
	public long getForeignCreditAmount() { return getAbrCreditAmount(); }
	public int getForeignEcCount() { return getAbrCashCount(); }
	public long getForeignEcAmount() { return getAbrCashAmount(); }
	public int getForeignCompleteReqCount() { return getAbrAuthCompCount(); }
	public long getForeignCompleteReqAmount() { return getAbrAuthCompAmount(); }
	public int getForeignCompleteNoticeCount() { return getAbrAuthSettleCount(); }
	public long getForeignCompleteNoticeAmount() { return getAbrAuthSettleAmount(); }
	public int getWechatSaleCount() { return getWxSaleCount(); }
	public long getWechatSaleAmount() { return getWxSaleAmount(); }
	public int getWechatRefundCount() { return getWxRefundCount(); }
	public long getWechatRefundAmount() { return getWxRefundAmount(); }
	public int getAlipaySaleCount() { return getAliSaleCount(); }
	public long getAlipaySaleAmount() { return getAliSaleAmount(); }
	public int getAlipayRefundCount() { return getAliRefundCount(); }
	public long getAlipayRefundAmount() { return getAliRefundAmount(); }
	/**
	 * These unprefixed debit and credit names return the cup totals only, not the sum of both
	 * orgs.
	 */
	public int getDebitCount() { return getCupDebitCount(); }
	public long getDebitAmount() { return getCupDebitAmount(); }
	public int getCreditCount() { return getCupCreditCount(); }
	public long getCreditAmount() { return getCupCreditAmount(); }
	public String getMerchantId() { return getMid(); }
	public String getTerminalId() { return getTid(); }
	public String getOperatorNo() { return getOperator(); }
	public String getSettleDate() { return getBatchDate(); }
	public String getSettleTime() { return getBatchTime(); }
	/**
	 * Three more names for getCardTransactionCount, so they include unsettleCount.
	 */
	public int getRecordCount() { return getCardTransactionCount(); }
	public int getCount() { return getCardTransactionCount(); }
	public int getTotalCount() { return getCardTransactionCount(); }
	/** After an offline record has been uploaded. */
	public void refresh() { decrementOfflineCount(); }
	/** A reversal (code 85) takes the reversed sale out of the totals. */
	public void record(TransRecord transRecord) { voidSale(transRecord); }
	/**
	 * Same as saveSettle, so flag is narrowed to a byte here too.
	 */
	public void record(String date, String time, int flag, String mid, String tid, String operator) {
		saveSettle(date, time, flag, mid, tid, operator);
	}
	/**
	 * Both batch setters change and commit only the number; neither resets the totals.
	 */
	public void setBatchNo(int batchNumber) { setBatchNumber(batchNumber); }
	public void setSettledBatch(int batchNumber) { setBatchNumber(batchNumber); }
	/**
	 * Restores the fields from preferences without writing anything.
	 */
	public void load() { loadTotals(); }
	/**
	 * Forwards to recordTransaction, so records for which hasFlag(2) is true are ignored here too.
	 */
	public void addTrans(TransRecord transRecord) { recordTransaction(transRecord); }
	/**
	 * Raises the stand-alone offline count and commits; no totals are changed.
	 */
	public void onTransCompleted() { incrementOfflineCount(); }
}
