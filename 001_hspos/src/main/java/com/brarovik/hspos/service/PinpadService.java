package com.brarovik.hspos.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.brarovik.util.AmountUtil;
import com.brarovik.util.ByteUtil;
import com.brarovik.util.HexUtil;
import com.brarovik.hspos.api.HuashiApi;
import com.brarovik.hspos.controller.Controller;
import com.brarovik.jni.PinPadInterface;
import com.brarovik.jni.TmkSecuritModInterface;

public class PinpadService extends DeviceService implements Handler.Callback {
	private static final String TAG = PinpadService.class.getSimpleName();

	public boolean handleMessage(Message message) {
		Log.d(TAG, "PinpadService Received message: " + message);
		Controller.run(new PinpadTask(this, message.what, (Bundle) message.obj));
		return true;
	}

	public synchronized byte open(boolean ensure) {
		Log.d(TAG, "pinpad open");
		// state 0: closed, 2: closing
		if (state == 0 || state == 2) {
			Log.d(TAG, "pinpad waiting closed or closing");
			waitForClosed();
			openPinpad();
		}
		if (ensure) {
			Log.d(TAG, "pinpad wait opening");
			waitForOpened();
		}
		Log.d(TAG, "pinpad state = " + state);
		return state;
	}

	private void openPinpad() {
		state = 3;
		if (PinPadInterface.open() < 0) {
			state = 0;
		} else {
			Log.d(TAG, "pinpad open completed");
			PinPadInterface.setPinLength(12, 1);
			// device type 39 gets an extra PIN length setting
			if (app.getDeviceType() == 39)
				PinPadInterface.setPinLength(4, 0);

			state = 1;
		}
		sendResult(301010, state);
	}

	@Override
	public synchronized void close() {
		prepareClose();
		if (state == 1) {
			PinPadInterface.setupCallbackHandler(null);
			state = 2;
			PinPadInterface.close();
			state = 0;
		}

		sendResult(301020, state);
	}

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
		String s_pin = app.session.getCardNumber();
		if (TextUtils.isEmpty(s_pin) || (byte) (app.session
				.getTransType() & 0xff) == (byte) 0x96)
			s_pin = "0000000000000000";
		byte[] output = new byte[8];

		int tmp = app.session.getAmount();
		String strtmp = "";

		int key_index = 0;
		if (settings.getFlag(70)) {
			key_index = settings.getInt(14);
		} else
			key_index = HuashiApi.acctIndex == 0 ? settings.getInt(14) : settings
					.getInt(30);
		// select the PIN working key
		PinPadInterface.setKey(2, key_index, 0, 1);
		// show the formatted value on the pinpad before PIN entry
		if (tmp > 0) {
			strtmp = strtmp + AmountUtil.format(tmp);
			byte[] aStrtmp = strtmp.getBytes();
			PinPadInterface.setText(0, aStrtmp, aStrtmp.length, 0);
		}

		int isOk = PinPadInterface.inputPIN(s_pin.getBytes(), s_pin.length(),
				output, 60000, 0);
		if (isOk < 0) {
			if (isOk == -65792) {
				result = -65792;
			} else {
				result = (isOk == -65646) || (isOk == -65538) ? -65646 : -1;
			}
		} else if (0 == isOk) {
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
		if (data == null || !data.containsKey("aInput")) {
			sendResult(301040, -2);
			return;
		}
		requester = data.getInt("iRequester");
		byte[] bp = data.getByteArray("aInput");
		int bp_offset = data.getInt("iInputOffset");
		int bp_len = data.getInt("iInputLength");

		int key_index = 0;
		if (settings.getFlag(70)) {
			key_index = settings.getInt(14);
		} else
			key_index = HuashiApi.acctIndex == 0 ? settings.getInt(14) : settings
					.getInt(30);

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

		byte[] tmpBlock = ByteUtil.toHexString(block).getBytes();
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

		byte[] b_inner = HexUtil.encode(block, false).getBytes();
		byte[] r_data = new byte[8];
		System.arraycopy(b_inner, 0, r_data, 0, 8);
		outputMacResult(0, r_data, requester);
	}

	final void encryptData(Bundle data) {
		int ret = 0;
		byte[] output = new byte[8];
		byte[] input = null;
		byte[] workingKey = null;
		int tmkIndex = settings.getInt(14);
		// open pinpad first
		if (open(true) != 1) {
			sendResult(301050, -1);
			return;
		}
		if (data != null && data.containsKey("aInput")) {
			input = data.getByteArray("aInput");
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
	public static byte[] encryptTrackData(byte[] paramArray) {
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
		byte[] aValue = HexUtil.decode(aKeyByteStr);

		int rslt = PinPadInterface.updateMasterKey(settings.getInt(14), keyBuffer,
				keyBuffer.length, aValue, aValue.length);
		if (0 > rslt) {
			sendResult(301060, -1);
		} else
			sendResult(301060, 0);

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
		ret = PinPadInterface.encrypt(dataBlock, 8, checkResult);
		if (0 > ret) {
			sendResult(301070, -1);
			return;
		}

		if (0 != ByteUtil.compare(app.pinKeyCheck, 0, checkResult, 0, 4)) {
			Log.e(TAG, ByteUtil.dump("pinKeyCheck: ", app.pinKeyCheck, 4));
			Log.e(TAG, ByteUtil.dump("pin checkResult = ", checkResult, 8));
			sendResult(301070, -4);
			return;
		}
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
		ret = PinPadInterface.encrypt(dataBlock, 8, checkResult);
		if (0 > ret) {
			sendResult(301070, -1);
			return;
		}
		if (0 != ByteUtil.compare(app.macKeyCheck, 0, checkResult, 0, 4)) {
			Log.e(TAG, ByteUtil.dump("macKeyCheck = ", app.macKeyCheck, 4));
			Log.e(TAG, ByteUtil.dump("mac checkResult = ", checkResult, 8));
			sendResult(301070, -4);
			return;
		}

		Log.d(TAG, "macKey check OK");
		sendResult(301070, 0);
	}

	final void loadTmk() {
		if (app.tmk == null) {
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
		close();

		ret = TmkSecuritModInterface.DecryptAndCheckTMK(app.tmk, tmkIndex,
				keyBuffer, keyBuffer.length);

		if (ret != 0)
			ret = -4;
		else if (settings.getFlag(70) || HuashiApi.acctIndex != 1) {
			settings.set(2, app.session.getTerminalId());
			settings.set(1, app.session.getMerchantId());
		} else {
			settings.set(26, app.session.getTerminalId());
			settings.set(25, app.session.getMerchantId());
		}

		app.tmk = null;
		settings.set(0, false);

		sendResult(301092, ret);
	}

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
