package com.brarovik.hspos.service;

import android.os.Bundle;
import android.util.Log;

import com.brarovik.hspos.iso.IsoPackager;

public class DataCommunicationService$PackTask implements Runnable {
    final DataCommunicationService service;

    public DataCommunicationService$PackTask(DataCommunicationService s) {
        this.service = s;
    }

    @Override
    public void run() {
        this.service.proceed2(TransStep.START_PACK, TransStep.ADD_MAC);
        if (pack8583()) {
            this.service.proceed2(TransStep.ADD_MAC, TransStep.RESUME_SOCK);
        }
    }

    private boolean pack8583() {
        Log.i(DataCommunicationService.logTag, "Pack8583Thread start");
        this.service.packStatus = 1;
        try {
            if (IsoPackager.packIfNeeded()) {
                this.service.dataLength = IsoPackager.getPackedLength();
                this.service.sendBuffer = IsoPackager.getPackedMessage();
                if (DataCommunicationService.settings.trans.isMacRequired()) {
                    Bundle conf = new Bundle();
                    conf.putByteArray("aInput", this.service.sendBuffer);
                    conf.putInt("iRequester", 6);
                    conf.putInt("iInputOffset", 13);
                    conf.putInt("iInputLength", this.service.dataLength - 13);
                    DataCommunicationService.notifyOutbox(103040, conf);
                    return false;
                }
                this.service.packStatus = 2;
            } else {
                Log.e(DataCommunicationService.logTag, "Pack8583 Failed");
                this.service.packStatus = 3;
                DataCommunicationService.notifyOutbox(701030);
            }
        } catch (Exception e) {
            Log.e(DataCommunicationService.logTag, "Pack8583 Exception");
            this.service.packStatus = 3;
            DataCommunicationService.notifyOutbox(701030);
            e.printStackTrace();
        }
        return true;
    }
}
