package com.brarovik.hspos.service;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Timer;

public class ClockService extends DeviceService implements Handler.Callback {
    private static final String logTag = ClockService.class.getSimpleName();

    public ClockService() {
        new Timer(true).schedule(new ClockTask(this), 0, 1000);
    }

    @Override
    public boolean handleMessage(Message msg) {
        Log.d(logTag, "Received message: " + msg);
        int what = msg.what;
        return true;
    }
}
