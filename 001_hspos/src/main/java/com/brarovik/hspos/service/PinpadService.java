/*
 * Runs PIN pad requests off the message thread. handleMessage wraps each Message in a PinpadTask,
 * which picks one service method by its 1030xx request code. Each method opens the pad if needed,
 * drives PinPadInterface and replies through sendResult with the matching 3010xx code, or 307010
 * for a MAC for requester 6. Every method that opens the pad goes through the synchronized open,
 * so they share the one deviceState field. Most key operations pick their key index by the same
 * rule: flag 70, then HuashiApi.acctIndex.
 */
package com.brarovik.hspos.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.brarovik.util.AmountFormatter;
import com.brarovik.util.FieldPadder;
import com.brarovik.util.HexUtils;
import com.brarovik.hspos.api.HuashiApi;
import com.brarovik.hspos.controller.Controller;
import com.brarovik.hspos.settings.SettingsStore;
import com.brarovik.jni.PinPadInterface;
import com.brarovik.jni.TmkSecuritModInterface;

/**
 * The PIN pad service (group 3000): each request runs as a PinpadTask on the Controller's pool
 * and answers 3010xx (a MAC for the host communication, 307010).
 */
public class PinpadService extends DeviceService implements Handler.Callback {
	private static final String TAG = PinpadService.class.getSimpleName();
	// here settings are the terminal parameters
	private static final SettingsStore settings = params;

	/**
	 * message.obj must be null or a Bundle, or the cast throws. Returning true marks the message
	 * as handled; the work itself runs later inside the task.
	 */
	public boolean handleMessage(Message message) {
		Log.d(TAG, "PinpadService Received message: " + message);
		Controller.run(new PinpadTask(this, message.what, (Bundle) message.obj));
		return true;
	}

	/**
	 * Opens the pad only from state 0 (closed) or 2 (closing); in state 3 or 1 it only waits or
	 * returns. ensure=true is used by every operation that needs a usable pad; callers treat only
	 * a result of 1 as open.
	 */
	public synchronized byte open(boolean ensure) {
		Log.d(TAG, "pinpad open");
		// state 0: closed, 2: closing
		if (deviceState == 0 || deviceState == 2) {
			Log.d(TAG, "pinpad waiting closed or closing");
			waitForClosed();
			openPinpad();
		}
		if (ensure) {
			Log.d(TAG, "pinpad wait opening");
			waitForOpened();
		}
		Log.d(TAG, "pinpad state = " + deviceState);
		return deviceState;
	}

	private void openPinpad() {
		// State 3 marks opening while the native open runs, so a concurrent reader sees neither
		// closed nor open.
		deviceState = 3;
		if (PinPadInterface.open() < 0) {
			deviceState = 0;
		} else {
			Log.d(TAG, "pinpad open completed");
			PinPadInterface.setPinLength(12, 1);
			// transaction type 39 gets an extra PIN length setting
			if (app.getTransType() == 39)
				PinPadInterface.setPinLength(4, 0);

			deviceState = 1;
		}
		// The reply is sent on both outcomes and carries the final state, 0 on failure and 1 on
		// success.
		sendResult(301010, deviceState);
	}

	@Override
	public synchronized void close() {
		// Native close runs only from state 1. Clearing the callback handler before
		// PinPadInterface.close stops native callbacks from reaching this service mid-close. A
		// reply is sent even when nothing was closed.
		prepareClose();
		if (deviceState == 1) {
			PinPadInterface.setupCallbackHandler(null);
			deviceState = 2;
			PinPadInterface.close();
			deviceState = 0;
		}

		sendResult(301020, deviceState);
	}

	/**
	 * Reports failure under the PIN-entry reply code 301030 and sends nothing on success.
	 */
	final void ensureOpen() {
		int ret = open(true);
		if (ret != 1) {
			sendResult(301030, -1);
		}
	}

	private void inputPin(Bundle data) {
		int result = 0;
		if (open(true) != 1) {
			sendResult(301030, -1);
			return;
		}
		String pan = app.session.getCardNumber();
		// The fixed fallback PAN is used when there is no card number or the low byte of the entry
		// mode equals 0x96.
		if (TextUtils.isEmpty(pan) || (byte) (app.session
				.getEntryMode() & 0xff) == (byte) 0x96)
			pan = "0000000000000000";
		byte[] output = new byte[8];

		int amount = app.session.getAmount();
		String amountText = "";

		// Flag 70 set uses parameter 14. Otherwise acctIndex 0 selects parameter 14 and any other
		// value selects 30.
		int key_index = 0;
		if (settings.getFlag(70)) {
			key_index = settings.getInt(14);
		} else
			key_index = HuashiApi.acctIndex == 0 ? settings.getInt(14) : settings
					.getInt(30);
		// select the PIN working key
		PinPadInterface.setKey(2, key_index, 0, 1);
		// show the formatted value on the pinpad before PIN entry
		// The amount prompt is shown only for a positive amount.
		if (amount > 0) {
			amountText = amountText + AmountFormatter.format(amount);
			byte[] amountBytes = amountText.getBytes();
			PinPadInterface.setText(0, amountBytes, amountBytes.length, 0);
		}

		int ret = PinPadInterface.inputPIN(pan.getBytes(), pan.length(),
				output, 60000, 0);
		// Error mapping: -65792 passes through, -65646 and -65538 both become -65646, and any
		// other negative becomes -1. A return of 0 clears the stored PIN block and reports -3. A
		// positive return stores the 8-byte block and sets PIN flag 0x10, leaving result at 0.
		if (ret < 0) {
			// map PED error codes to result codes
			if (ret == -65792) {
				result = -65792;
			} else {
				result = (ret == -65646) || (ret == -65538) ? -65646 : -1;
			}
		} else if (0 == ret) {
			app.session.setPinBlock(null);
			result = -3;
		} else {
			app.session.setPinBlock(output);
			app.session.setPinFlag((byte) 0x10);
		}
		sendResult(301030, result);
	}

	private void outputMacResult(int result, byte[] result_value, int requester) {
		Bundle bundle = new Bundle();
		// Only requesters 0 and 6 get a reply. Any other requester is logged and the caller
		// receives nothing.
		switch (requester) {
		case 0:
			bundle.putByteArray("aOutput", result_value);
			Log.d(TAG, "PINPAD_C_MAC_RESULT");
			sendResult(301040, result, -1, bundle);
			break;

		case 6:
			bundle.putByteArray("aOutput", result_value);
			Log.d(TAG, "PINPAD_DC_MAC_RESULT");
			sendResult(307010, result, -1, bundle);
			break;

		default:
			Log.d(TAG, "outputMACResult, error requester " + requester);
			break;

		}
	}

	final void calculateMac(Bundle data) {
		Log.d(TAG, "start calculateMAC");
		int ret = 0;
		byte[] block = new byte[8];
		byte[] bp_buf = new byte[8];
		int requester = 0;
		// Input-validation failures always answer on 301040, even when requester is 6.
		if (data == null || !data.containsKey("aInput")) {
			sendResult(301040, -2);
			return;
		}
		requester = data.getInt("iRequester");
		byte[] bp = data.getByteArray("aInput");
		int bp_offset = data.getInt("iInputOffset");
		int bp_len = data.getInt("iInputLength");
		// Written as bp_offset > bp.length - bp_len so the check cannot overflow int. Example:
		// length 10, offset 4, len 8 gives 4 > 2, so the request is rejected.
		if (bp == null || bp_offset < 0 || bp_len < 0
				|| bp_offset > bp.length - bp_len) {
			sendResult(301040, -2);
			return;
		}

		int key_index = 0;
		if (settings.getFlag(70)) {
			key_index = settings.getInt(14);
		} else
			key_index = HuashiApi.acctIndex == 0 ? settings.getInt(14) : settings
					.getInt(30);

		// The pad is opened after validation, so a malformed request never opens the device.
		if (open(true) != 1) {
			Log.d(TAG, "pinpad not opened");
			outputMacResult(-1, null, requester);
			return;
		}

		Log.d(TAG, "update user key");
		ret = PinPadInterface.setKey(2, key_index, 1, 0);
		if (0 > ret) {
			outputMacResult(-1, null, requester);
			return;
		}

		// XOR the input into one 8-byte block
		int offset = bp_offset;
		int remain = bp_len;
		for (int i = 0; i < bp_len; i += 8) {
			int n = Math.min(8, remain);
			for (int j = 0; j < n; j++) {
				block[j] = (byte) (block[j] ^ bp[(offset++)]);
			}
			remain -= n;
		}

		// The 8-byte block becomes 16 ASCII hex characters. Only the first 8 characters are
		// encrypted here, and the result is then XORed with characters 8..15 and encrypted again.
		byte[] tmpBlock = HexUtils.toHexString(block).getBytes();
		ret = PinPadInterface.encrypt(tmpBlock, 8, bp_buf);
		if (0 > ret) {
			outputMacResult(-1, null, requester);
			return;
		}

		for (int i = 0; i < 8; i++) {
			bp_buf[i] ^= tmpBlock[(8 + i)];
		}
		ret = PinPadInterface.encrypt(bp_buf, 8, block);
		if (0 > ret) {
			Log.e(TAG, "cal mac error");
			outputMacResult(-1, null, requester);
			return;
		}

		// The final ciphertext is rendered as hex text and only its first 8 characters are
		// returned as the MAC bytes.
		byte[] b_inner = FieldPadder.bytesToHex(block, false).getBytes();
		byte[] r_data = new byte[8];
		System.arraycopy(b_inner, 0, r_data, 0, 8);
		outputMacResult(0, r_data, requester);
	}

	final void encryptData(Bundle data) {
		int ret = 0;
		byte[] output = new byte[8];
		byte[] input = null;
		byte[] workingKey = null;
		// Always uses parameter 14, unlike the flag-70/acctIndex rule used for PIN and MAC keys.
		int tmkIndex = settings.getInt(14);
		// open pinpad first
		if (open(true) != 1) {
			sendResult(301050, -1);
			return;
		}
		if (data != null && data.containsKey("aInput")) {
			input = data.getByteArray("aInput");
			// An optional working key is loaded before the key is selected, so the encryption
			// below uses the newly loaded key.
			if (data.containsKey("aWorkingKey")) {
				workingKey = data.getByteArray("aWorkingKey");
				ret = PinPadInterface.updateUserKey(tmkIndex, 1, workingKey,
						workingKey.length);
				if (0 > ret) {
					sendResult(301050, -1);
					return;
				}
			}
			ret = PinPadInterface.setKey(2, tmkIndex, 1, 1);
			if (0 > ret) {
				sendResult(301050, -1);
				return;
			}

			ret = PinPadInterface.encrypt(input, 8, output);
			if (0 > ret) {
				sendResult(301050, -1);
				return;
			}
			Bundle bundle = new Bundle();
			bundle.putByteArray("aOutput", output);
			sendResult(301050, 0, bundle);
		} else {
			sendResult(301050, -2);
			return;
		}
	}

	// Track data encryption is not implemented; always returns null
	public static byte[] encryptTrackData(byte[] trackData) {
		return null;
	}

	final void updateMasterKey(Bundle data) {
		if (open(true) != 1) {
			sendResult(301060, -1);
			return;
		}
		if (data == null || !data.containsKey("sValue")) {
			sendResult(301060, -2);
			return;
		}
		String aKeyByteStr = data.getString("sValue");
		byte[] aValue = FieldPadder.hexToBytes(aKeyByteStr);

		// keyBuffer is passed to the native call together with the decoded hex value from sValue.
		int rslt = PinPadInterface.updateMasterKey(settings.getInt(14), keyBuffer,
				keyBuffer.length, aValue, aValue.length);
		if (0 > rslt) {
			sendResult(301060, -1);
		} else
			sendResult(301060, 0);

		// Parameter 0 is cleared after any native attempt, whether it succeeded or failed.
		settings.set(0, false);
	}

	public void updateWorkingKey() {
		byte dataBlock[] = { 0, 0, 0, 0, 0, 0, 0, 0 };
		byte checkResult[] = new byte[8];
		int ret = 0;

		int tmkIndex = 0;
		if (settings.getFlag(70)) {
			tmkIndex = settings.getInt(14);
		} else
			tmkIndex = HuashiApi.acctIndex == 0 ? settings.getInt(14) : settings
					.getInt(30);

		if (open(true) != 1) {
			sendResult(301070, -1);
			return;
		}
		// Both keys must be present before anything is loaded, so a request never loads only one
		// of them.
		if (app.pinKey == null || app.macKey == null) {
			sendResult(301070, -2);
			return;
		}
		ret = PinPadInterface.updateUserKey(tmkIndex, 0, app.pinKey,
				app.pinKey.length);
		if (0 > ret) {
			sendResult(301070, -1);
			return;
		}
		ret = PinPadInterface.setKey(2, tmkIndex, 0, 1);
		if (0 > ret) {
			sendResult(301070, -1);
			return;
		}
		// The PIN key's check value is the first 4 bytes of dataBlock encrypted under it; a
		// mismatch reports -4.
		ret = PinPadInterface.encrypt(dataBlock, 8, checkResult);
		if (0 > ret) {
			sendResult(301070, -1);
			return;
		}

		if (0 != HexUtils.compare(app.pinKeyCheck, 0, checkResult, 0, 4)) {
			Log.e(TAG, HexUtils.formatDump("pinKeyCheck: ", app.pinKeyCheck, 4));
			Log.e(TAG, HexUtils.formatDump("pin checkResult = ", checkResult, 8));
			sendResult(301070, -4);
			return;
		}
		// On a PIN key mismatch, the MAC key is never loaded.
		// check mac key
		ret = PinPadInterface.updateUserKey(tmkIndex, 1, app.macKey,
				app.macKey.length);
		if (0 > ret) {
			sendResult(301070, -1);
			return;
		}
		ret = PinPadInterface.setKey(2, tmkIndex, 1, 0);
		if (0 > ret) {
			sendResult(301070, -1);
			return;
		}
		// checkResult is reused, so this comparison sees only the MAC key's encryption.
		ret = PinPadInterface.encrypt(dataBlock, 8, checkResult);
		if (0 > ret) {
			sendResult(301070, -1);
			return;
		}
		if (0 != HexUtils.compare(app.macKeyCheck, 0, checkResult, 0, 4)) {
			Log.e(TAG, HexUtils.formatDump("macKeyCheck = ", app.macKeyCheck, 4));
			Log.e(TAG, HexUtils.formatDump("mac checkResult = ", checkResult, 8));
			sendResult(301070, -4);
			return;
		}

		Log.d(TAG, "macKey check OK");
		sendResult(301070, 0);
	}

	final void loadTmk() {
		if (app.tmkData == null) {
			sendResult(301092, -2);
			return;
		}
		int ret = 0;
		int tmkIndex = 0;
		if (settings.getFlag(70)) {
			tmkIndex = settings.getInt(14);
		} else
			tmkIndex = HuashiApi.acctIndex == 0 ? settings.getInt(14) : settings
					.getInt(30);
		// The pad is closed before the security module call, which runs on a closed device and
		// does not reopen it.
		close();

		ret = TmkSecuritModInterface.DecryptAndCheckTMK(app.tmkData, tmkIndex,
				keyBuffer, keyBuffer.length);

		// Any nonzero module result becomes -4. On success, flag 70 set or acctIndex other than 1
		// stores terminal and merchant IDs in parameters 2 and 1; acctIndex 1 stores them in 26
		// and 25.
		if (ret != 0)
			ret = -4;
		else if (settings.getFlag(70) || HuashiApi.acctIndex != 1) {
			settings.set(2, app.session.getTerminalId());
			settings.set(1, app.session.getMerchantId());
		} else {
			settings.set(26, app.session.getTerminalId());
			settings.set(25, app.session.getMerchantId());
		}

		// tmkData and parameter 0 are cleared whether loading succeeded or not.
		app.tmkData = null;
		settings.set(0, false);

		sendResult(301092, ret);
	}

	/**
	 * Carries one request code and its Bundle into Controller.run; each code maps to exactly one
	 * service method.
	 */
	public static class PinpadTask implements Runnable {
		final PinpadService service;
		private int what;
		private Bundle bundle;

		public PinpadTask(PinpadService callback, int id, Bundle bundle) {
			this.service = callback;
			this.what = id;
			this.bundle = bundle;
		}

		@Override
		public void run() {
			switch (what) {
			case 103070:
				service.updateWorkingKey();
				break;

			case 103030:
				service.inputPin(bundle);
				break;

			case 103010:
				// open(false) starts opening without waiting, while 103029 calls ensureOpen, which
				// waits. Request codes not listed are ignored with no reply.
				service.open(false);
				break;

			case 103040:
				service.calculateMac(bundle);
				break;

			case 103060:
				service.updateMasterKey(bundle);
				break;

			case 103092:
				service.loadTmk();
				break;

			case 103050:
				service.encryptData(bundle);
				break;

			case 103020:
				service.close();
				break;

			case 103029:
				service.ensureOpen();
				break;

			}
		}
	}

}
