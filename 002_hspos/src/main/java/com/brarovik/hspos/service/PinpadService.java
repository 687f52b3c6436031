package com.brarovik.hspos.service;

import android.os.Bundle;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.brarovik.util.AmountFormatter;
import com.brarovik.util.ByteUtils;
import com.brarovik.util.FieldPadder;
import com.brarovik.hspos.controller.Controller;
import com.brarovik.jni.PinPadInterface;
import com.brarovik.jni.TmkSecuritModInterface;

/**
 * Each message runs as a PinpadTask on the Controller thread; every request reports through
 * notifyResult under its own code.
 */
public class PinpadService extends DeviceService implements
		Callback {
    private static final String logTag = PinpadService.class.getSimpleName();

	@Override
	public boolean handleMessage(Message message) {
		Log.d(logTag, "PinpadService Received message: " + message);
        Controller.run(new PinpadTask(message.what, (Bundle) message.obj));
		return true;
	}

	/**
	 * A native open starts only from idle or closing. With ensure set, it waits until opening
	 * ends; callers need a return of 1.
	 */
	public byte open(boolean ensure) {
		Log.d(logTag, "pinpad open");
		// device states: 0 idle, 1 opened, 2 closing, 3 opening
		if (deviceState == 0
				|| deviceState == 2) {
			Log.d(logTag, "pinpad waiting closed or closing");
			waitClosed();
			openPinPad();
		}
		if (ensure) {
			Log.d(logTag, "pinpad wait opening");
			waitOpened();
		}
		Log.d(logTag, "pinpad state = " + deviceState);
		return deviceState;
	}

	private void openPinPad() {
		deviceState = 3;
		if (PinPadInterface.open() < 0) {
			deviceState = 0;
		} else {
			Log.d(logTag, "pinpad open completed");
			PinPadInterface.setPinLength(12, 1);
			if (AppState.getTransCode() == 39) {
				PinPadInterface.setPinLength(4, 0);
			}
			deviceState = 1;
		}
		// Reports the resulting state: 1 when opened, 0 when the native open failed.
		notifyResult(301010, deviceState);
	}

	@Override
	public void close() {
		waitIdle();
		if (deviceState == 1) {
			// The callback handler is cleared before the native close. 301020 is sent even when
			// the device wasn't open.
			PinPadInterface.setupCallbackHandler(null);
			deviceState = 2;
			PinPadInterface.close();
			deviceState = 0;
		}
		notifyResult(301020, deviceState);
	}

	final void ensureOpened() {
		if (open(true) != 1) {
			notifyResult(301030, -1);
		}
	}

	private void inputPin(Bundle args) {
		if (open(true) != 1) {
			notifyResult(301030, -1);
			return;
		}
		String pinPanBlock = AppState.transaction.getPinPan();
		// An empty PAN string, or a PAN format whose low byte is 0x96 (-106 signed), falls back to
		// sixteen '0' characters.
		if (TextUtils.isEmpty(pinPanBlock)
				|| (byte) (AppState.transaction.getPanFormat() & 0xff) == -106) {
			pinPanBlock = "0000000000000000";
		}
        byte[] output = new byte[8];
		int amount = AppState.transaction.getAmount();

		PinPadInterface.setKey(2, ParamStore.getInt(14), 0, 1);
		// The amount prompt is shown only for a positive amount.
		if (amount > 0) {
			byte[] random = ("RMB" + AmountFormatter.format(amount)).getBytes();
			PinPadInterface.setText(0, random, random.length, 0);
		}
		int result = PinPadInterface.inputPIN(pinPanBlock.getBytes(),
				pinPanBlock.length(), output, 60 * 1000, 0);
		int returnCode = 0;
		// Negative codes collapse into -65792, -65646 or -1. A zero result clears the PIN block
		// and reports -3. A positive result stores the 8-byte block as format 16.
		if (result < 0) {
			// map PED error codes to result codes
			if (result == -65792) {
				returnCode = -65792;
			} else if (result == -65646 || result == -65538) {
				returnCode = -65646;
			} else {
				returnCode = -1;
			}
		} else if (result == 0) {
			AppState.transaction.setPinBlock(null);
			returnCode = -3;
		} else {
			AppState.transaction.setPinBlock(output);
			AppState.transaction.setPinBlockFormat((byte) 16);
		}
		notifyResult(301030, returnCode);
	}

	private void outputMacResult(int resultCode, byte[] mac,
			int requester) {
		Bundle result = new Bundle();
		result.putByteArray("aOutput", mac);
		// Requester 0 answers on 301040 and 6 on 307010; any other requester gets no result at
		// all.
		switch (requester) {
		case 0:
			Log.d(logTag, "PINPAD_C_MAC_RESULT");
			notifyResult(301040, resultCode, -1, result);
			break;
		case 6:
			Log.d(logTag, "PINPAD_DC_MAC_RESULT");
			notifyResult(307010, resultCode, -1, result);
			break;
		default:
			Log.d(logTag,
					"outputMACResult, error requester " + requester);
			break;
		}
	}

	final void calculateMac(Bundle args) {
		Log.d(logTag, "start calculateMAC");
		byte[] output = new byte[8];
		if (args == null || !args.containsKey("aInput")) {
			notifyResult(301040, -2);
			return;
		}
		int requester = args.getInt("iRequester");
		byte[] input = args.getByteArray("aInput");
		int inputOffset = args.getInt("iInputOffset");
		int inputLength = args.getInt("iInputLength");
		// Written as offset > length - inputLength so that offset + length can't overflow int.
		if (input == null || inputOffset < 0 || inputLength < 0
				|| inputOffset > input.length - inputLength) {
			notifyResult(301040, -2);
			return;
		}
		int mkId = ParamStore.getInt(14);
		if (open(true) != 1) {
			Log.d(logTag, "pinpad not opened");
			outputMacResult(-1, null, requester);
			return;
		}
		Log.d(logTag, "update user key");
		if (PinPadInterface.setKey(2, mkId, 1, 0) < 0) {
			outputMacResult(-1, null, requester);
			return;
		}
		byte[] des1 = new byte[8];
		byte[] des2 = new byte[8];
		// All input is XORed into des1 in 8-byte blocks, with a short final block. Example: 20
		// bytes gives 3 blocks of 8, 8 and 4.
		int blockCount = (inputLength + 8 - 1) / 8;
		int offset = inputOffset;
		for (int i = 0; i < blockCount; i++) {
			int blockLength = Math.min(8, inputLength - i * 8);
			// execute XOR
			for (int j = 0; j < blockLength; j++) {
				des1[j] = (byte) (des1[j] ^ input[offset++]);
			}
		}

        // des1 as 16 ASCII hex chars: the first 8 are encrypted, the result is XORed with the last
        // 8 and encrypted again. The first 8 hex chars of that final result are returned as the
        // MAC.
        String hexDes = ByteUtils.toHexString(des1);
		byte[] cbc_input = hexDes.getBytes();
		if (PinPadInterface.encrypt(cbc_input, 8, des2) < 0) {
			outputMacResult(-1, null, requester);
			return;
		}

		for (int i = 0; i < 8; i++) {
			des2[i] = (byte) (des2[i] ^ cbc_input[i + 8]);
		}

		if (PinPadInterface.encrypt(des2, 8, des1) < 0) {
			Log.e(logTag, "cal mac error");
			outputMacResult(-1, null, requester);
			return;
		}
		String hexCbc = FieldPadder.bytesToHex(des1, false);
		byte[] cbcBytes = hexCbc.getBytes();
		System.arraycopy(cbcBytes, 0, output, 0, 8);
		outputMacResult(0, output, requester);
	}

	/**
	 * A missing aInput returns -2. An optional aWorkingKey is loaded into user key 1 before
	 * selection. Only the first 8 bytes of aInput are encrypted.
	 */
	final void encryptData(Bundle args) {
		byte[] aInput = null;
		byte[] aWorkingKey = null;
		byte[] output = new byte[8];

		int mkId = ParamStore.getInt(14);

		if (open(true) != 1) {
			notifyResult(301050, -1);
			return;
		}
		if (args != null && args.containsKey("aInput")) {
			aInput = args.getByteArray("aInput");
			if (args.containsKey("aWorkingKey")) {
				aWorkingKey = args.getByteArray("aWorkingKey");
				if (PinPadInterface.updateUserKey(mkId, 1,
						aWorkingKey, aWorkingKey.length) < 0) {
					notifyResult(301050, -1);
					return;
				}
			}
			if (PinPadInterface.setKey(2, mkId, 1, 1) < 0) {
				notifyResult(301050, -1);
				return;
			}
		} else {
			notifyResult(301050, -2);
			return;
		}

		if (PinPadInterface.encrypt(aInput, 8, output) < 0) {
			notifyResult(301050, -1);
			return;
		}

		Bundle result = new Bundle();
		result.putByteArray("aOutput", output);
		notifyResult(301050, 0, result);
	}

	public static byte[] encryptTrackData(byte[] input) {
		return null;
	}

	/**
	 * sValue is hex. Flag 0 is cleared whether the update succeeds or fails; a missing sValue
	 * leaves it unchanged.
	 */
	final void updateMasterKey(Bundle args) {
		if (open(true) != 1) {
			notifyResult(301060, -1);
			return;
		}
		if (args != null && args.containsKey("sValue")) {
			byte[] newTmkBytes = FieldPadder.hexToBytes(args
					.getString("sValue"));
			if (PinPadInterface.updateMasterKey(
					ParamStore.getInt(14), defaultBytes, defaultBytes.length,
					newTmkBytes, newTmkBytes.length) < 0) {
				notifyResult(301060, -1);
			} else {
				notifyResult(301060, 0);
			}
			ParamStore.setFlag(0, false);
		} else {
			notifyResult(301060, -2);
		}
	}

	/**
	 * Loads the PIN key as user key 0 and the MAC key as user key 1. Each time it encrypts the
	 * freshly allocated des block and compares 4 bytes with the check value. -1 means a device
	 * error, -4 a mismatch and -2 missing keys.
	 */
	public void updateWorkingKey() {

		byte output[] = new byte[8];
		byte des[] = new byte[8];

		int mkId = ParamStore.getInt(14);

		if (open(true) != 1) {
			notifyResult(301070, -1);
			return;
		}

		if (AppState.pinKey != null && AppState.macKey != null) { // check tpk and mak

			if (PinPadInterface.updateUserKey(mkId, 0,
					AppState.pinKey, AppState.pinKey.length) < 0
					|| PinPadInterface.setKey(2, mkId,
							0, 1) < 0
					|| PinPadInterface.encrypt(des, 8, output) < 0) {
				notifyResult(301070, -1);
				return;
			}

			// On a PIN key mismatch, the MAC key is never loaded.
			if (ByteUtils.compare(AppState.pinKeyCheck, 0, output, 0, 4) != 0) {
				Log.e(logTag, ByteUtils.dump(
						"pinKeyCheck: ", AppState.pinKeyCheck, 4));
				Log.e(logTag, ByteUtils.dump(
						"pin checkResult = ", output, 8));
				notifyResult(301070, -4);
				return;
			}

			// check mac key

			if (PinPadInterface.updateUserKey(mkId, 1,
					AppState.macKey, AppState.macKey.length) < 0
					|| PinPadInterface.setKey(2, mkId,
							1, 0) < 0
					|| PinPadInterface
							.encrypt(des, 8, output) < 0) {
				notifyResult(301070, -1);
				return;
			}

			if (ByteUtils.compare(AppState.macKeyCheck, 0, output, 0, 4) != 0) {
				Log.e(logTag, ByteUtils.dump(
						"macKeyCheck = ", AppState.macKeyCheck, 4));
				Log.e(logTag, ByteUtils.dump(
						"mac checkResult = ", output, 8));
				notifyResult(301070, -4);
				return;
			}
			Log.d(logTag, "macKey check OK");
			notifyResult(301070, 0);

		} else {
			notifyResult(301070, -2);
		}
	}

	/**
	 * Closes the pinpad before the TMK call. Any nonzero result becomes -4, and the KSNs are
	 * stored only on success. encryptedTmk and flag 0 are cleared either way.
	 */
	final void decryptMasterKey() {
		if (AppState.encryptedTmk != null) {
			this.close();
			int result = TmkSecuritModInterface
					.DecryptAndCheckTMK(AppState.encryptedTmk,
							ParamStore.getInt(14), defaultBytes,
							defaultBytes.length);
			if(result!=0) {
				result = -4;
			}
			if(result==0) {
				ParamStore.setValue(2,
						AppState.transaction.getMasterKsn1());
				ParamStore.setValue(1,
						AppState.transaction.getMasterKsn2());
			}
			AppState.encryptedTmk = null;
			ParamStore.setFlag(0, false);
			notifyResult(301092, result);
		} else {
			notifyResult(301092, -2);
		}
	}
    class PinpadTask implements Runnable {
        private int what;
        private Bundle args;

        PinpadTask(int what, Bundle args) {
            Log.d(logTag, "PinpadTask : " + what);
            this.what = what;
            this.args = args;
        }

        public void run() {
            switch (what) {
                case PinpadRequest.INPUT_PIN:
                    Log.d("PINPAD", "input pin");
                    inputPin(args);
                    break;
                case PinpadRequest.CALCUATE_MAC:
                    calculateMac(args);
                    break;
                case PinpadRequest.ENCRYPT_DATA:
                    encryptData(args);
                    break;
                case PinpadRequest.ENSURE_OPEN:
                    ensureOpened();
                    break;
                case PinpadRequest.UPDATE_MASTER_KEY:
                    updateMasterKey(args);
                    break;
                case PinpadRequest.UPDATE_KEY:
                    updateWorkingKey();
                    break;
                case PinpadRequest.DECRYPT_TMK:
                    decryptMasterKey();
                    break;
                // An unknown request is only logged; the caller receives no result.
                default:
                    Log.e(logTag, "error request " + what);
            }
        }
    }
}
