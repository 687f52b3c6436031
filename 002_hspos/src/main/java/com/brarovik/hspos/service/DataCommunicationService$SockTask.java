package com.brarovik.hspos.service;

import android.os.Bundle;
import android.util.Log;

import com.brarovik.util.HexUtil;
import com.brarovik.hspos.api.EnumTransErrCode;
import com.brarovik.hspos.iso.IsoPackager;

public class DataCommunicationService$SockTask implements Runnable {
    final DataCommunicationService service;

    public DataCommunicationService$SockTask(DataCommunicationService s) {
        this.service = s;
    }

    @Override
    public void run() {
        this.service.proceed2(TransStep.START_SOCK, TransStep.START_PACK);
        if (doRun()) {
            this.service.proceed2(TransStep.OVER, TransStep.UNSTARTED);
        } else {
            this.service.proceed2(TransStep.CHECK_MAC, TransStep.UNSTARTED);
        }
    }

    public boolean doRun() {
        boolean closeNeeded = true;
        DataCommunicationService.settings.signatureDone = false;
        int errToReport = 701050;
        this.service.recvBuffer = null;
        this.service.makeConnection();
        this.service.proceed2(TransStep.RESUME_SOCK, TransStep.CHECK_MAC);
        if (this.service.isConnected()) {
            Log.d(DataCommunicationService.logTag, "Connected");
            DataCommunicationService.notifyOutbox(701010);
            DataCommunicationService.settings.recoverUnfinished();
            DataCommunicationService.settings.signatureDone = (this.service.packStatus != 2);
            if (DataCommunicationService.settings.signatureDone) {
                Log.d(DataCommunicationService.logTag, "package8583 error");
                DataCommunicationService.notifyOutbox(errToReport);
            } else {
                Log.d(DataCommunicationService.logTag, "package8583 OK");
                this.service.recvBuffer = this.service.sendBuffer;
                try {
                    closeNeeded = this.service.sendAndReceive();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.service.closeSocket(closeNeeded);
        } else {
            DataCommunicationService.settings.signatureDone = true;
        }
        if (DataCommunicationService.settings.signatureDone) {
            DataCommunicationService.notifyOutbox(errToReport);
        } else if (closeNeeded) {
            DataCommunicationService.notifyOutbox(701060);
        } else {
            onResult(0, null, null);
        }
        if (!closeNeeded && !DataCommunicationService.settings.signatureDone) {
            return true;
        }

        return false;
    }

    public void onResult(int resultCode, String aid, byte[] tags) {
        boolean error = true;
        int errToReport = 0;
        Log.i(DataCommunicationService.logTag, "onResult: resultCode = " + resultCode);
        Log.d(DataCommunicationService.logTag, HexUtil.dump("Recv Data: ", this.service.recvBuffer, 0, this.service.dataLength));
        try {
            errToReport = IsoPackager.unpackMessage(this.service.recvBuffer, this.service.dataLength);
            if (errToReport != 0) {
                DataCommunicationService.notifyOutbox(701040, errToReport);
            } else if (!DataCommunicationService.settings.trans.isMacRequired() || !DataCommunicationService.settings.isResponseAcceptable()) {
                errToReport = 701020;
                DataCommunicationService.notifyOutbox(errToReport);
            } else {
                error = false;

                this.service.macPhase = 1;
                Bundle data = new Bundle();
                data.putByteArray("aInput", this.service.recvBuffer);
                data.putInt("iRequester", 6);
                data.putInt("iInputOffset", 0);
                data.putInt("iInputLength", this.service.dataLength - 5 - 6 - 8);
                DataCommunicationService.notifyOutbox(103040, data);
            }
        } catch (Exception e) {
            DataCommunicationService.notifyOutbox(701040, EnumTransErrCode.Unpack8583Error.getCode());
            Log.d(DataCommunicationService.logTag, "ISOPackager.unpack Exception");
            e.printStackTrace();
        } finally {
            if (error) {
                this.service.proceed2(TransStep.CHECK_MAC, TransStep.OVER);
            }
        }

    }
}
