package com.brarovik.hspos.service;

import android.os.Bundle;

import com.brarovik.hspos.bank.PosApplication;
import com.brarovik.hspos.settings.SettingsStore;

/**
 * Base of the device services: BasicService plus the device state that open and close move
 * through, and the waits on it.
 */
public class DeviceService extends BasicService {
    // other names the services use for settings and params
    final protected static PosApplication AppState = settings, app = settings;
    final protected static SettingsStore ParamStore = params;
    final protected static byte[] keyBuffer = defaultBytes;

    // device states: 0 idle, 1 opened, 2 closing, 3 opening
    protected volatile byte deviceState = 0;

    public void open() {
    }

    public void close() {
    }

    protected void waitClosed() {
        waitWhile(2, 2);
    }

    protected void waitOpened() {
        waitWhile(3, 3);
    }

    protected void waitForClosed() {
        waitClosed();
    }

    protected void waitForOpened() {
        waitOpened();
    }

    protected void prepareClose() {
        waitWhile(2, 3);
    }

    private void waitWhile(int s1, int s2) {
        while (deviceState == s1 || deviceState == s2) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected static void notifyResult(int what, int arg1) {
        notifyOutbox(what, arg1);
    }

    protected static void notifyResult(int what, int arg1, int arg2) {
        notifyOutbox(what, arg1, arg2);
    }

    protected static void sendResult(int what, int arg1) {
        notifyOutbox(what, arg1);
    }

    protected static void sendResult(int what, int arg1, Bundle data) {
        notifyOutbox(what, arg1, data);
    }

    protected static void sendResult(int what, int arg1, int arg2, Bundle data) {
        notifyOutbox(what, arg1, arg2, data);
    }
}
