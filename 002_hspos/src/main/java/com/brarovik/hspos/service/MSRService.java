/*
 * Reads a magnetic card on a worker thread. handleMessage starts polling through
 * Controller.run(this) for one message code and clears the polling flag for another; run checks
 * that flag between 500 ms polls. When a card is seen, run parses track 2 into PAN, expiry and
 * service code for the first or second card of AppState.transaction and stores track 3. It then
 * closes the device and reports a status through notifyResult. deviceState guards open and close
 * so they only act from the idle and opened states.
 */
package com.brarovik.hspos.service;

import android.os.Handler.Callback;
import android.os.Message;
import android.util.Log;

import com.brarovik.hspos.controller.Controller;
import com.brarovik.jni.MsrInterface;

public class MSRService extends DeviceService implements
		Callback {
    private static final String logTag = MSRService.class.getSimpleName();
    private boolean polling = false;
    private boolean threadBusy = false;


	@Override
	public boolean handleMessage(Message message) {
		Log.d(logTag, "Received message: " + message);
		switch (message.what) {
		case 104010:
			startPolling();
			break;
		case 104020:
			stopPolling();
			break;
		}
		return true;
	}

	private void startPolling() {
		if (!polling) {
			Controller.run(this);
		}
	}

	private void stopPolling() {
		if (polling) {
			polling = false;
		}
	}

	@Override
	public void open() {
		Log.d(logTag, "start open");
		waitClosed();
		// device states: 0 idle, 1 opened, 2 closing, 3 opening
		if (deviceState == 0) {
			deviceState = 3;
			Log.d(logTag, "MsrInterface.open()");
			if (MsrInterface.open() < 0) {
				deviceState = 0;
			} else {
				deviceState = 1;
			}
		}
		Log.d(logTag, "exit open");

	}

	/**
	 * Same steps as open but returns -1 when the native open fails, and 0 otherwise, including
	 * when the device was not idle after waitClosed.
	 */
	public int open_msr() {
        Log.d(logTag, "start open");
		waitClosed();
		int result = 0;
		if (deviceState == 0) {
			deviceState = 3;
			Log.d(logTag, "MsrInterface.open()");
			if (MsrInterface.open() < 0) {
				deviceState = 0;
				result = -1;
			} else {
				deviceState = 1;
			}
		}
		Log.d(logTag, "exit open");
		return result;
	}

	@Override
	public void close() {
		waitOpened();
		if (deviceState == 1) {
			Log.d(logTag, "MsrInterface.close()");
			deviceState = 2;
			MsrInterface.close();
			deviceState = 0;
		}
	}

	@Override
	public void run() {
		polling = true;
		// If threadBusy is set, waits in 200 ms steps until it clears, then claims it.
		if (threadBusy) {
			Log.d(logTag, "MSRThread waiting");
			while (threadBusy) {
				com.brarovik.util.AmountFormatter.pause(200);
			}
			threadBusy = true;
		}
		Log.d(logTag, "MSRThread start");
		// Status codes: MAX_VALUE means stopped without a result and nothing is reported, -1 open
		// failed, -2 card seen but track 2 unusable, 0 card read.
		int status = Integer.MAX_VALUE;
		if (open_msr() != 0) {
			Log.e("MSR", "Open Failed");
			status = -1;
			threadBusy = false;
			polling = false;
			notifyResult(401010, status);
			return;
		}
		// Ends either when a card is handled (polling cleared below) or when stopPolling clears
		// the flag.
		while (polling && deviceState == 1) {
			int result = MsrInterface.poll(500);
			Log.d(logTag, "MsrInterface.poll, " + result);
			if (!polling) {
				status = Integer.MAX_VALUE;
			} else if (result >= 0) {
                status = -2;
				try {
					if (readTrack2()) {
						readTrack3();
						status = 0;
					}
				} catch (Exception e) {
					Log.e(logTag, "MSRThread Exception");
					e.printStackTrace();
				}
				polling = false;
			}
		}
		// An open failure returns early, so this close only runs for a device that was opened.
		if (status != -1) {
			polling = true;
			close();
		}
		if (status != Integer.MAX_VALUE) {
			notifyResult(401010, status);
		}
		threadBusy = false;
		polling = false;
	}

	private boolean readTrack2() {
		byte[] pbTrackData = new byte[255];
		int trackDatalength = MsrInterface.getTrackData(1, pbTrackData,
				pbTrackData.length);
		Log.d(logTag, "trackDatalength="
				+ trackDatalength);
		if (trackDatalength > 0) {
			// Track 2 data outside 21 to 37 bytes is rejected before parsing.
			if (trackDatalength > 37 || trackDatalength < 21) {
				return false;
			}
			int index1 = -1;
			int index2 = -1;

			// digits up to the '=' separator form the card number
			for (int i = 0; i < trackDatalength; i++) {
				if (pbTrackData[i] >= '0' && pbTrackData[i] <= '9') {
					if (index1 == -1) {
						index1 = i;
					}
				} else if (pbTrackData[i] == '=') {
					index2 = i;
					break;
				} else {
					// Any byte other than a digit or '=' before the separator invalidates the
					// track.
					index1 = index2 = -1;
					break;
				}
			}
			// Requires at least 8 bytes from '=' on, so expiry and service code exist. For
			// example, "1234567890123456=25121010000" (28 bytes) gives index1 0, index2 16, PAN
			// "1234567890123456", expiry "2512" and service code "101".
			if (index2 != -1 && index1 != -1 && index2 + 8 <= trackDatalength) {
				if (AppState.transaction.isSecondCard()) {
					AppState.transaction.setSecondPan(new String(pbTrackData, index1, index2
							- index1));
					AppState.transaction.setSecondExpiry(new String(pbTrackData, index2 + 1, 4));
                    AppState.transaction.setSecondTrack2Data(pbTrackData, 0, trackDatalength);
					AppState.transaction.setSecondPayWay((byte) 2);
				} else {
                    AppState.transaction.setPan(new String(pbTrackData, index1, index2
                            - index1));
                    AppState.transaction.setExpiry(new String(pbTrackData, index2 + 1, 4));
                    AppState.transaction.setServiceCode(new String(pbTrackData, index2 + 5, 3));
                    AppState.transaction.setTrack2Data(pbTrackData, 0, trackDatalength);
                    AppState.transaction.setPayWay((byte) 2);
				}
				return true;
			}
			return false;
		}
		return false;
	}

	protected void readTrack3() {
		byte[] trackData = new byte[255];
        // Reads track index 2 as track 3; when nothing is returned, an empty string is stored
        // instead.
        int size = MsrInterface.getTrackData(2, trackData, trackData.length);
		if (size > 0) {
			if (AppState.transaction.isSecondCard()) {
                AppState.transaction.setSecondTrack3Data(trackData, 0, size);
			} else {
                AppState.transaction.setTrack3Data(trackData, 0, size);
			}
		} else {
			if (AppState.transaction.isSecondCard()) {
				AppState.transaction.setSecondTrack3Data("");
			} else {
				AppState.transaction.setTrack3Data("");
			}
		}
	}
}
