package com.brarovik.hspos.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brarovik.util.ArrayUtil;
import com.brarovik.util.ByteUtil;
import com.brarovik.util.HexUtil;
import com.brarovik.crypto.provider.WizarJCE;
import com.brarovik.hspos.controller.Controller;
import com.brarovik.net.ssl.internal.ssl.Provider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.Security;

import javax.net.ssl.SSLContext;

public class DataCommunicationService extends DeviceService implements Handler.Callback {
    static final String logTag = DataCommunicationService.class.getSimpleName();

    private Socket socket = null;
    private Runnable sockTask;
    private Runnable packTask;

    int packStatus = 0;
    int macPhase = 0;
    int dataLength;
    byte[] sendBuffer;
    byte[] recvBuffer;
    private TransStep state = TransStep.UNSTARTED;

    public DataCommunicationService() {
        sockTask = new DataCommunicationService$SockTask(this);
        packTask = new DataCommunicationService$PackTask(this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        Log.d(logTag, "Received message: " + msg);
        switch (msg.what) {
            case 107010:
                startTransaction();
                break;
            case 107020:
                closeSocket(true);
                break;
            case 307010:
                handleMacCompleted(msg);
                break;
            default:
                break;
        }
        return true;
    }

    private void startTransaction() {
        proceed2(TransStep.UNSTARTED, TransStep.START_SOCK);
        packStatus = 0;
        macPhase = 0;
        Controller.run(sockTask);
        Controller.run(packTask);
    }

    private void handleMacCompleted(Message msg) {
        int errToReport;
        boolean error = true;

        Log.d(logTag, "onMacCompleted");
        byte[] buffer = ((Bundle) msg.obj).getByteArray("aOutput");

        if (macPhase == 0) {
            packStatus = 3;
            if (msg.arg1 == 0) {
                ArrayUtil.copyInto(sendBuffer, dataLength, buffer);
                // append the 8-byte MAC
                dataLength += 8;
                packStatus = 2;
            }
            proceed2(TransStep.ADD_MAC, TransStep.RESUME_SOCK);
        } else {
            errToReport = 701070;
            if (msg.arg1 == 0) {
                errToReport = 701020;
                error = HexUtil.compare(buffer, settings.trans.getMac()) != 0;
                if (error) {
                    errToReport = 701070;
                    if (settings.getPhase() == 3 && settings.isTransFlagSet(32)) {
                        settings.trans.setReversalData(settings.trans.getReversalSource());
                        settings.saveReversal((byte) -96);
                    }
                    Log.d(logTag, "error_mac_check");
                }
            }
            notifyOutbox(errToReport);
            closeSocket(error);
            proceed2(TransStep.CHECK_MAC, TransStep.OVER);
        }
    }

    synchronized void proceed2(TransStep from, TransStep to) {
        while (state != from) {
            try {
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        state = to;
        notifyAll();
        Log.d(logTag, "proceed(): " + from + " to " + to);
    }

    void makeConnection() {
        Log.d(logTag, "makeConnection " + params.getString(3) + ":" + params.getInt(18));
        int waitSeconds = params.getInt(13);
        int errToReport = 701080;

        notifyOutbox(errToReport);
        if (!isConnected()) {
            waitSeconds *= 1000;
            if (!connect(params.getString(3), params.getInt(18), waitSeconds)
                    && !params.getString(4).equals("")) {
                notifyOutbox(errToReport);
                connect(params.getString(4), params.getInt(19), waitSeconds);
            }
        }
    }

    // returns true when the exchange failed
    boolean sendAndReceive() throws IOException {
        boolean failed = true;
        DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
        DataInputStream dis = new DataInputStream(socket.getInputStream());

        dos.write(sendBuffer, 0, dataLength);
        Log.d(logTag, HexUtil.dump("Send Data: ", sendBuffer, 0, dataLength));
        notifyOutbox(701090);

        ArrayUtil.fill((byte) 0, recvBuffer, 2);
        if (2 == dis.read(recvBuffer, 0, 2)) {
            dataLength = ByteUtil.toInt(recvBuffer);
            if (dataLength > 0 && dataLength <= recvBuffer.length) {
                failed = false;
                for (int offset = 0, read; offset < dataLength; offset += read) {
                    if ((read = dis.read(recvBuffer, offset, dataLength - offset)) < 0) {
                        return true;
                    }
                }
            }
        }
        return failed;
    }

    boolean connect(String address, int port, int timeOut) {
        try {
            Provider provider = new Provider();
            Security.addProvider(provider);
            Security.addProvider(new WizarJCE());
            SSLContext sslc = SSLContext.getInstance("SSL", provider);
            sslc.init(null, null, null);
            socket = sslc.getSocketFactory().createSocket();
            socket.setSoTimeout(timeOut);
            InetSocketAddress isa = new InetSocketAddress(address, port);
            Log.d(logTag, "Connecting [" + address + ":" + port + "]");
            socket.connect(isa, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isConnected();
    }

    void closeSocket(boolean error) {
        if (error || !params.isSecondarySwitchOn(80)) {
            try {
                if (socket != null)
                    socket.close();
            } catch (IOException e) {
            } finally {
                socket = null;
            }
        }
    }

    boolean isConnected() {
        return socket != null && socket.isConnected();
    }
}
