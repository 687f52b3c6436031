package com.brarovik.hspos.service;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * The chip readers (group 5000): 105020/105030 open the contact/contactless reader, 105040/105050
 * close them; closing the contactless reader answers 501040. Card events (501020) come only from a
 * reader that sees a card, and this terminal's stand-in has none: a kernel run on the chip (105010)
 * ends at once with an error (501010), and a mobile chip read (105060) fails (501030).
 */
public class EMVCardService extends DeviceService implements Handler.Callback {
    private static final String logTag = EMVCardService.class.getSimpleName();
    // open readers: 1 contact, 2 contactless
    private int openReaders = 0;

    @Override
    public boolean handleMessage(Message msg) {
        Log.d(logTag, "Received message: " + msg);
        switch (msg.what) {
        case 105010:
            notifyOutbox(501010, 0, -1);
            break;
        case 105060:
            notifyOutbox(501030, -1);
            break;
        case 105020:
            openReaders |= 1;
            break;
        case 105030:
            openReaders |= 2;
            break;
        case 105040:
            openReaders &= ~1;
            break;
        case 105050:
            openReaders &= ~2;
            notifyOutbox(501040);
            break;
        }
        deviceState = (byte) (openReaders != 0 ? 1 : 0);
        return true;
    }
}
