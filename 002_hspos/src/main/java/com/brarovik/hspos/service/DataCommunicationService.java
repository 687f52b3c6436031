/*
 * Carries out one host exchange per 107010 using two worker tasks coordinated through a TransStep
 * state. proceed(from, to) blocks until the state equals from, then sets to and wakes all waiters.
 * SockTask connects while PackTask packs the request with IsoPackager; if a MAC is required,
 * PackTask asks for it on the outbox (103040) and the 307010 reply appends it. SockTask then
 * sends, reads the length-prefixed reply into the same buffer, unpacks it and requests a MAC over
 * the response, which the second 307010 checks. sendBuffer, recvBuffer, dataLength, packStatus and
 * macPhase are shared by the tasks and the handler, and each cycle ends back at UNSTARTED.
 */
package com.brarovik.hspos.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brarovik.util.ArrayUtil;
import com.brarovik.util.NumberUtils;
import com.brarovik.util.HexUtils;
import com.brarovik.crypto.provider.WizarJCE;
import com.brarovik.hspos.api.EnumTransErrCode;
import com.brarovik.hspos.controller.Controller;
import com.brarovik.hspos.iso.IsoPackager;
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

    /**
     * Kept between transactions when closeSocket leaves it open, and then reused by
     * makeConnection.
     */
    private Socket socket = null;
    private Runnable sockTask;
    private Runnable packTask;

    /**
     * packStatus is 1 while packing, 2 when the request is ready to send, and 3 when packing or
     * its MAC failed. macPhase 0 routes a 307010 reply to the request MAC, and 1 routes it to the
     * response check.
     */
    int packStatus = 0;
    int macPhase = 0;
    /**
     * Counts the valid bytes in sendBuffer, and later in recvBuffer.
     */
    int dataLength;
    byte[] sendBuffer;
    byte[] recvBuffer;
    private TransStep state = TransStep.UNSTARTED;

    public DataCommunicationService() {
        sockTask = new SockTask(this);
        packTask = new PackTask(this);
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
        // Blocks the calling thread until the previous exchange is back at UNSTARTED, then opens
        // the first step. Both counters are reset before either task starts.
        proceed(TransStep.UNSTARTED, TransStep.START_SOCK);
        packStatus = 0;
        macPhase = 0;
        Controller.run(sockTask);
        Controller.run(packTask);
    }

    private void handleMacCompleted(Message msg) {
        int errToReport;
        boolean error = true;

        Log.d(logTag, "onMacCompleted");
        // msg.obj must be a Bundle carrying the MAC output under "aOutput".
        byte[] buffer = ((Bundle) msg.obj).getByteArray("aOutput");

        // Phase 0: a non-zero arg1 leaves packStatus at 3, which SockTask turns into 701050. On
        // success the MAC is written after the packed bytes; e.g. a 120-byte message gets it at
        // bytes 120 to 127, and dataLength becomes 128.
        if (macPhase == 0) {
            packStatus = 3;
            if (msg.arg1 == 0) {
                ArrayUtil.copyInto(sendBuffer, dataLength, buffer);
                // append the 8-byte MAC
                dataLength += 8;
                packStatus = 2;
            }
            // Advances even on failure, so SockTask, waiting for RESUME_SOCK, can go on and
            // report.
            proceed(TransStep.ADD_MAC, TransStep.RESUME_SOCK);
        } else {
            // Phase 1: a non-zero arg1, or a mismatch against settings.trans.getMac(), posts
            // 701070. A match posts 701020, the same code onResult posts when no check is done.
            errToReport = 701070;
            if (msg.arg1 == 0) {
                errToReport = 701020;
                error = HexUtils.compare(buffer, settings.trans.getMac()) != 0;
                if (error) {
                    errToReport = 701070;
                    // On a mismatch in phase 3 with trans flag 32 set, the reversal data is taken
                    // from its source and saved.
                    if (settings.getPhase() == 3 && settings.isTransFlagSet(32)) {
                        settings.trans.setReversalData(settings.trans.getReversalSource());
                        settings.saveReversal((byte) -96);
                    }
                    Log.d(logTag, "error_mac_check");
                }
            }
            notifyOutbox(errToReport);
            // error decides the close only while switch 80 is on; see closeSocket.
            closeSocket(error);
            // Releases SockTask, which is waiting to move from OVER back to UNSTARTED.
            proceed(TransStep.CHECK_MAC, TransStep.OVER);
        }
    }

    /**
     * Waits in a loop because notifyAll wakes every waiter, including those expecting another
     * step; an interruption is logged and the wait resumes. A step that is never reached leaves
     * its waiter blocked for good, so every path has to advance the state.
     */
    synchronized void proceed(TransStep from, TransStep to) {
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
        // Parameter 13 is in seconds; e.g. 30 becomes 30000 ms, used as both the connect and the
        // read timeout.
        int waitSeconds = params.getInt(13);
        int errToReport = 701080;

        // Posted before the first attempt, and again before the backup host is tried.
        notifyOutbox(errToReport);
        // A socket left open by the previous exchange is reused without reconnecting.
        if (!isConnected()) {
            waitSeconds *= 1000;
            // Falls back to the host in parameter 4, on the port in parameter 19, only when the
            // first attempt fails and parameter 4 is not empty.
            if (!connect(params.getString(3), params.getInt(18), waitSeconds)
                    && !params.getString(4).equals("")) {
                notifyOutbox(errToReport);
                connect(params.getString(4), params.getInt(19), waitSeconds);
            }
        }
    }

    // returns true when the exchange failed
    boolean sendAndReceive() throws IOException {
        // Writes dataLength bytes, then reads a 2-byte length header decoded by NumberUtils.toInt.
        // The body is read into recvBuffer from offset 0, overwriting the header. A header read
        // yielding fewer than 2 bytes, a length of 0 or beyond recvBuffer's size, or end of stream
        // mid-body all return true; a read timeout throws instead.
        boolean failed = true;
        DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
        DataInputStream dis = new DataInputStream(socket.getInputStream());

        dos.write(sendBuffer, 0, dataLength);
        Log.d(logTag, HexUtils.formatDumpRange("Send Data: ", sendBuffer, 0, dataLength));
        notifyOutbox(701090);

        ArrayUtil.fill((byte) 0, recvBuffer, 2);
        if (2 == dis.read(recvBuffer, 0, 2)) {
            dataLength = NumberUtils.toInt(recvBuffer);
            if (dataLength > 0 && dataLength <= recvBuffer.length) {
                failed = false;
                // A single read may return only part of the body, so reading continues until
                // dataLength bytes have arrived.
                for (int offset = 0, read; offset < dataLength; offset += read) {
                    if ((read = dis.read(recvBuffer, offset, dataLength - offset)) < 0) {
                        return true;
                    }
                }
            }
        }
        return failed;
    }

    /**
     * Any failure, including a timeout, is caught and shows only as a false return.
     * Security.addProvider does not add a provider already installed under the same name. init
     * with nulls uses the default key and trust managers and random source.
     */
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

    /**
     * Closes when error is true or secondary switch 80 is off; otherwise the connection stays open
     * for the next makeConnection. The field is cleared even if close throws.
     */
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
        // Socket.isConnected stays true after a successful connect, even if the peer later closes.
        return socket != null && socket.isConnected();
    }

    /**
     * Declared in hand-over order. startTransaction sets START_SOCK, SockTask sets START_PACK, and
     * PackTask sets ADD_MAC. RESUME_SOCK follows packing or the request MAC, SockTask sets
     * CHECK_MAC, OVER comes after the response, and the cycle returns to UNSTARTED.
     */
    enum TransStep {
        UNSTARTED, START_SOCK, START_PACK, ADD_MAC, RESUME_SOCK, CHECK_MAC, OVER
    }

    static class PackTask implements Runnable {
        final DataCommunicationService service;

        PackTask(DataCommunicationService s) {
            this.service = s;
        }

        @Override
        public void run() {
            // Starts only after SockTask has begun, so packing overlaps the connection attempt.
            this.service.proceed(TransStep.START_PACK, TransStep.ADD_MAC);
            // false means a MAC was requested, and handleMacCompleted then takes this step.
            if (pack8583()) {
                this.service.proceed(TransStep.ADD_MAC, TransStep.RESUME_SOCK);
            }
        }

        private boolean pack8583() {
            Log.i(DataCommunicationService.logTag, "Pack8583Thread start");
            this.service.packStatus = 1;
            try {
                if (IsoPackager.packMessage()) {
                    this.service.dataLength = IsoPackager.getPackedLength();
                    this.service.sendBuffer = IsoPackager.getPackedMessage();
                    if (DataCommunicationService.settings.trans.isMacRequired()) {
                        Bundle conf = new Bundle();
                        conf.putByteArray("aInput", this.service.sendBuffer);
                        conf.putInt("iRequester", 6);
                        // The MAC covers everything from offset 13 on; e.g. a 120-byte message
                        // gives 107 input bytes.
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
            // Returned both on success without a MAC and on failure, so run advances the state
            // either way and SockTask then reads packStatus.
            return true;
        }
    }

    static class SockTask implements Runnable {
        final DataCommunicationService service;

        SockTask(DataCommunicationService s) {
            this.service = s;
        }

        @Override
        public void run() {
            // Unblocks PackTask.
            this.service.proceed(TransStep.START_SOCK, TransStep.START_PACK);
            // true means the reply went to onResult, and OVER then comes from onResult on error or
            // from handleMacCompleted after the response check. Otherwise doRun left the state at
            // CHECK_MAC, and this step returns to UNSTARTED at once.
            if (doRun()) {
                this.service.proceed(TransStep.OVER, TransStep.UNSTARTED);
            } else {
                this.service.proceed(TransStep.CHECK_MAC, TransStep.UNSTARTED);
            }
        }

        public boolean doRun() {
            boolean closeNeeded = true;
            DataCommunicationService.settings.commFailed = false;
            int errToReport = 701050;
            this.service.recvBuffer = null;
            // Connects while PackTask works, then waits at RESUME_SOCK until packing and any
            // request MAC have finished.
            this.service.makeConnection();
            this.service.proceed(TransStep.RESUME_SOCK, TransStep.CHECK_MAC);
            if (this.service.isConnected()) {
                Log.d(DataCommunicationService.logTag, "Connected");
                DataCommunicationService.notifyOutbox(701010);
                DataCommunicationService.settings.recoverUnfinished();
                // Any packStatus other than 2, including 3 from a failed MAC, counts as a
                // communication failure.
                DataCommunicationService.settings.commFailed = (this.service.packStatus != 2);
                if (DataCommunicationService.settings.commFailed) {
                    Log.d(DataCommunicationService.logTag, "package8583 error");
                } else {
                    Log.d(DataCommunicationService.logTag, "package8583 OK");
                    // The reply is read into the request buffer, so that buffer's size also limits
                    // the response length.
                    this.service.recvBuffer = this.service.sendBuffer;
                    try {
                        // An exception leaves closeNeeded true, so the socket is closed and 701060
                        // is posted.
                        closeNeeded = this.service.sendAndReceive();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                this.service.closeSocket(closeNeeded);
            } else {
                DataCommunicationService.settings.commFailed = true;
            }
            // 701050 means no connection or a bad package, 701060 a failed exchange; otherwise the
            // reply is unpacked.
            if (DataCommunicationService.settings.commFailed) {
                DataCommunicationService.notifyOutbox(errToReport);
            } else if (closeNeeded) {
                DataCommunicationService.notifyOutbox(701060);
            } else {
                onResult(0, null, null);
            }
            if (!closeNeeded && !DataCommunicationService.settings.commFailed) {
                return true;
            }

            return false;
        }

        /**
         * A non-zero result from unpackMessage is posted with 701040. If no MAC is required or the
         * response is not acceptable, 701020 ends the exchange. Otherwise macPhase becomes 1 and a
         * MAC over the response is requested.
         */
        public void onResult(int resultCode, String aid, byte[] tags) {
            boolean error = true;
            int errToReport = 0;
            Log.i(DataCommunicationService.logTag, "onResult: resultCode = " + resultCode);
            Log.d(DataCommunicationService.logTag, HexUtils.formatDumpRange("Recv Data: ", this.service.recvBuffer, 0, this.service.dataLength));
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
                    // Leaves 5 + 6 + 8 = 19 bytes off the end; e.g. a 150-byte reply gives 131
                    // input bytes from offset 0.
                    data.putInt("iInputLength", this.service.dataLength - 5 - 6 - 8);
                    DataCommunicationService.notifyOutbox(103040, data);
                }
            } catch (Exception e) {
                // An unpack exception is reported with 701040 and the Unpack8583Error code.
                DataCommunicationService.notifyOutbox(701040, EnumTransErrCode.Unpack8583Error.getCode());
                Log.d(DataCommunicationService.logTag, "ISOPackager.unpack Exception");
                e.printStackTrace();
            } finally {
                // Every path except the MAC request moves to OVER here so SockTask can finish; on
                // the MAC path handleMacCompleted does it.
                if (error) {
                    this.service.proceed(TransStep.CHECK_MAC, TransStep.OVER);
                }
            }

        }
    }
}
