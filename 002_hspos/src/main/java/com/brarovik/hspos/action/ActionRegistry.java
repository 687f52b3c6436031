/*
 * Maps integer action ids to Action objects for the business flow. A fixed static table of
 * ActionEntry records lists each Action class with one or more ids. findAction scans the table,
 * builds an entry's instance by reflection the first time any of its ids is requested, caches it
 * in the entry, and sets the requested id on it before returning it. Because the cache lives in a
 * static table, all callers of any id in the same entry share one object and its state for the
 * life of the process.
 */
package com.brarovik.hspos.action;

import android.util.Log;

import com.brarovik.hspos.action.setting.text.MasterKeyAction;
import com.brarovik.hspos.action.setting.text.TerminalParamAction;
import com.brarovik.hspos.action.param.terminal.EncryptedMasterKeyAction;
import com.brarovik.hspos.action.setting.number.NumberParamAction;
import com.brarovik.hspos.action.param.option.DefaultHeaderOptionAction;
import com.brarovik.hspos.action.param.option.YesNoOptionAction;
import com.brarovik.hspos.action.setting.toggle.trans.ToggleGroupAction;
import com.brarovik.hspos.action.param.menu.list.ControlSwitchAction;
import com.brarovik.hspos.action.input.AuthorizedOrgCodeAction;
import com.brarovik.hspos.action.input.TipOrAdjustAmountAction;
import com.brarovik.hspos.action.input.MasterNewPasswordAction;
import com.brarovik.hspos.action.input.MasterPasswordConfirmAction;
import com.brarovik.hspos.action.input.MasterPasswordAction;
import com.brarovik.hspos.action.input.AuthorizationCodeAction;
import com.brarovik.hspos.action.input.OriginalBatchNoAction;
import com.brarovik.hspos.action.input.Cvn2Action;
import com.brarovik.hspos.action.input.CardholderNameAction;
import com.brarovik.hspos.action.input.CardExpiryAction;
import com.brarovik.hspos.action.input.ProductCodeAction;
import com.brarovik.hspos.action.input.IdCardNoAction;
import com.brarovik.hspos.action.input.IdCardSixDigitsAction;
import com.brarovik.hspos.action.input.InstallmentCountAction;
import com.brarovik.hspos.action.input.MobilePhoneNumberAction;
import com.brarovik.hspos.action.input.OperatorNumberAction;
import com.brarovik.hspos.action.input.OperatorPasswordConfirmAction;
import com.brarovik.hspos.action.input.OperatorNewPasswordAction;
import com.brarovik.hspos.action.input.OperatorOldPasswordAction;
import com.brarovik.hspos.action.input.OperatorPasswordAction;
import com.brarovik.hspos.action.input.CardSwipeAction;
import com.brarovik.hspos.action.input.OriginalReferenceNoAction;
import com.brarovik.hspos.action.input.ReservationCodeAction;
import com.brarovik.hspos.action.input.SecurityNewPasswordAction;
import com.brarovik.hspos.action.input.SecurityPasswordConfirmAction;
import com.brarovik.hspos.action.input.SecurityPasswordAction;
import com.brarovik.hspos.action.input.MobileNumberAction;
import com.brarovik.hspos.action.input.SystemAdminNewPasswordAction;
import com.brarovik.hspos.action.input.SystemAdminPasswordConfirmAction;
import com.brarovik.hspos.action.input.SystemAdminPasswordCheckAction;
import com.brarovik.hspos.action.input.OriginalTerminalNoAction;
import com.brarovik.hspos.action.input.TipAmountAction;
import com.brarovik.hspos.action.input.OriginalVoucherNoAction;
import com.brarovik.hspos.action.input.TransAmountAction;
import com.brarovik.hspos.action.input.OriginalTransDateAction;
import com.brarovik.hspos.action.trans.PaymentQrAction;
import com.brarovik.hspos.action.trans.OrderNoInputAction;
import com.brarovik.hspos.action.trans.TermAuthAction;
import com.brarovik.hspos.action.trans.ReceiptPrintAction;
import com.brarovik.hspos.action.trans.QrScanInputAction;
import com.brarovik.hspos.action.trans.QrCodeDisplayAction;
import com.brarovik.hspos.action.menu.LockChoiceAction;
import com.brarovik.hspos.action.menu.AuthChoiceAction;
import com.brarovik.hspos.action.menu.PointsChoiceAction;
import com.brarovik.hspos.action.menu.CardBrandAction;
import com.brarovik.hspos.action.menu.AppSelectAction;
import com.brarovik.hspos.action.menu.FeeMethodAction;
import com.brarovik.hspos.action.menu.IdTypeAction;
import com.brarovik.hspos.action.emv.RechargeConfirmAction;
import com.brarovik.hspos.action.emv.CardInfoAction;
import com.brarovik.hspos.action.emv.IdCheckAction;
import com.brarovik.hspos.action.emv.PrintReceiptAction;
import com.brarovik.hspos.action.emv.PrintDetailConfirmAction;
import com.brarovik.hspos.action.emv.BankCardPayAction;
import com.brarovik.hspos.action.emv.TransDetailAction;
import com.brarovik.hspos.action.emv.CardReadAction;
import com.brarovik.hspos.action.emv.TransferCardAction;
import com.brarovik.hspos.action.emv.CardInsertAction;
import com.brarovik.hspos.action.emv.ErrorAction;
import com.brarovik.hspos.action.emv.ResultAction;
import com.brarovik.hspos.action.emv.CardRecordPage;
import com.brarovik.hspos.action.emv.EmvStatusInfo;
import com.brarovik.hspos.action.emv.OperatorList;
import com.brarovik.hspos.action.emv.RemoveCard;
import com.brarovik.hspos.action.emv.TransPreCheck;
import com.brarovik.hspos.action.display.BatchSummary;
import com.brarovik.hspos.action.emv.UnpaidAmount;
import com.brarovik.hspos.action.emv.TerminalInfo;
import com.brarovik.hspos.action.emv.online.ClearTransLogAction;
import com.brarovik.hspos.action.emv.online.PinEntryAction;
import com.brarovik.hspos.action.emv.online.EmvProcessAction;
import com.brarovik.hspos.action.online.OnlineTransAction;
import com.brarovik.hspos.action.emv.online.MobileChipReadAction;

/**
 * Used only through its static method; holds no per-instance state.
 */
public class ActionRegistry {
	/**
	 * Log tag for failed reflective construction.
	 */
	private static final String TAG = ActionRegistry.class.getSimpleName();
	
	/**
	 * Table order is search order: findAction returns the first entry whose id list holds the
	 * requested id, so an id listed in two entries would always resolve to the earlier one. Ids
	 * need not be sorted or contiguous. Entries with several ids serve all of them with one class
	 * and one cached instance, which can tell them apart only through getId(). Each entry starts
	 * with action null.
	 */
	private static final ActionEntry[] ACTIONS = new ActionEntry[]{
		new ActionEntry(ClearTransLogAction.class, 1320),

		new ActionEntry(RechargeConfirmAction.class, 1),

		new ActionEntry(CardInfoAction.class, 2),
		new ActionEntry(PaymentQrAction.class, 1455),
		new ActionEntry(IdCheckAction.class, 1460),
		new ActionEntry(LockChoiceAction.class, 1470),
		new ActionEntry(PrintReceiptAction.class, 1480),
		new ActionEntry(PrintDetailConfirmAction.class, 1490),


		new ActionEntry(BankCardPayAction.class, 1620),

		new ActionEntry(AuthorizedOrgCodeAction.class, 2110),
		new ActionEntry(TipOrAdjustAmountAction.class, 2120),
		new ActionEntry(MasterNewPasswordAction.class, 2130),
		new ActionEntry(MasterPasswordConfirmAction.class, 2140),

		new ActionEntry(MasterPasswordAction.class, 3),
		new ActionEntry(AuthorizationCodeAction.class, 4),

		new ActionEntry(OriginalBatchNoAction.class, 6),

		new ActionEntry(Cvn2Action.class, 2190),
		new ActionEntry(CardholderNameAction.class, 2180),
		new ActionEntry(CardExpiryAction.class, 5),
		new ActionEntry(ProductCodeAction.class, 2220),
		new ActionEntry(IdCardNoAction.class, 2230),
		new ActionEntry(IdCardSixDigitsAction.class, 2240),
		new ActionEntry(InstallmentCountAction.class, 2250),
		new ActionEntry(MobilePhoneNumberAction.class, 2260),
		new ActionEntry(OperatorNumberAction.class, 2270),
		new ActionEntry(OperatorNewPasswordAction.class, 2280),
		new ActionEntry(OperatorPasswordConfirmAction.class, 2290),
		new ActionEntry(OperatorOldPasswordAction.class, 2300),
		new ActionEntry(OperatorPasswordAction.class, 2310),
		new ActionEntry(OrderNoInputAction.class, 2311),
		new ActionEntry(CardSwipeAction.class, 2320),
		new ActionEntry(PinEntryAction.class, 7),
		new ActionEntry(OriginalReferenceNoAction.class, 8),
		new ActionEntry(ReservationCodeAction.class, 2350),
		new ActionEntry(SecurityNewPasswordAction.class, 2360),
		new ActionEntry(SecurityPasswordConfirmAction.class, 2370),
		new ActionEntry(SecurityPasswordAction.class, 2380),
		new ActionEntry(TermAuthAction.class, 2390),
		new ActionEntry(MobileNumberAction.class, 2400),
		new ActionEntry(SystemAdminNewPasswordAction.class, 2410),
		new ActionEntry(SystemAdminPasswordConfirmAction.class, 2420),
		new ActionEntry(SystemAdminPasswordCheckAction.class, 2430),
		new ActionEntry(OriginalTerminalNoAction.class, 2440),
		new ActionEntry(TipAmountAction.class, 2450),
		new ActionEntry(OriginalVoucherNoAction.class, 9),

		new ActionEntry(TransAmountAction.class, 11),
		new ActionEntry(OriginalTransDateAction.class, 10),

		new ActionEntry(ReceiptPrintAction.class, 2710),
		new ActionEntry(EmvProcessAction.class, 2810),
		new ActionEntry(OnlineTransAction.class, 13),
		new ActionEntry(MobileChipReadAction.class, 2830),
		new ActionEntry(TransDetailAction.class, 3110),
		new ActionEntry(CardReadAction.class, 12),
		new ActionEntry(TransferCardAction.class, 3350),
		new ActionEntry(CardInsertAction.class, 3370),

		new ActionEntry(QrScanInputAction.class, 3410),

		new ActionEntry(AuthChoiceAction.class, 3520),
		new ActionEntry(PointsChoiceAction.class, 3530),
		new ActionEntry(CardBrandAction.class, 3540),
		new ActionEntry(AppSelectAction.class, 3550),
		new ActionEntry(FeeMethodAction.class, 3560),
		new ActionEntry(IdTypeAction.class, 3570),

		new ActionEntry(ErrorAction.class, 3820),
		new ActionEntry(ResultAction.class, 3850),

		new ActionEntry(CardRecordPage.class, 3810),
		new ActionEntry(EmvStatusInfo.class, 3830),
		new ActionEntry(OperatorList.class, 3840),
		new ActionEntry(QrCodeDisplayAction.class, 3845),


		new ActionEntry(RemoveCard.class, 3310),
		new ActionEntry(TransPreCheck.class, 15),
		new ActionEntry(BatchSummary.class, 14),
		new ActionEntry(UnpaidAmount.class, 3880),
		new ActionEntry(TerminalInfo.class, 3890),



		new ActionEntry(EncryptedMasterKeyAction.class, 4220),
		new ActionEntry(MasterKeyAction.class, 4240),

		new ActionEntry(DefaultHeaderOptionAction.class, 4400),

		new ActionEntry(ToggleGroupAction.class, 240, 230, 250, 270, 280, 260, 210, 220),
        new ActionEntry(ControlSwitchAction.class, 410, 400, 420),
        new ActionEntry(NumberParamAction.class, 4110, 4140, 4150, 4165, 4151, 4200, 4210, 4230, 4270, 4265, 4280,
		                                        4310, 4380, 4470, 4160, 4500, 4530, 4540, 4542),
        new ActionEntry(TerminalParamAction.class,  4180, 4190, 4290, 4300, 4410, 4490, 4520),
        new ActionEntry(YesNoOptionAction.class, 4155, 4170, 4250, 4260, 4320, 4330, 4390, 4450, 4460, 4510)};
	
	// Instances are created lazily on first lookup and then reused for every id of the entry.
	public static Action findAction(int id) {
		// Linear scan over every entry and each of its ids; no index is built, so cost grows with
		// table size.
		for(ActionEntry entry: ACTIONS) {
			for(int actionId: entry.actionIds) {
				if(actionId == id) {
					if(entry.action == null) {
						try {
							// newInstance needs an accessible no-argument constructor; a missing
							// constructor or an exception thrown by it is caught below.
							entry.action = (Action) entry.actionClass.newInstance();
						} catch (Exception e) {
							// On failure entry.action stays null, so this lookup returns null and
							// the next lookup of any id in the entry tries construction again.
							Log.e(TAG, "Failed to create Action: " + entry.actionClass.getName());
							e.printStackTrace();
						}
					}
					
					if(entry.action != null) {
						// The shared instance takes the id of the latest lookup. After
						// findAction(410) and then findAction(420), both callers hold the same
						// ControlSwitchAction object, and getId() returns 420.
						entry.action.setId(id);
					}
					// The returned object is reused, not rebuilt, so it may keep state from
					// earlier use. onCreate(BusinessFlow) resets business, title, transType and
					// timerSeconds, but fields added by a subclass keep their values unless the
					// subclass resets them.
					return entry.action;
				}
			}
		}
		// An id found in no entry gives null, which callers must check before use.
		return null;
	}
}
