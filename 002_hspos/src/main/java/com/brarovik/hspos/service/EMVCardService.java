package com.brarovik.hspos.service;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brarovik.hspos.controller.Controller;
import com.brarovik.hspos.db.Trans;
import com.brarovik.hspos.iso.TransactionTable;
import com.brarovik.util.FieldPadder;

/**
 * The chip readers and the EMV kernel (group 5000). 105020/105030 open the contact/contactless
 * reader and 105040/105050 close them (closing the contactless reader answers 501040); while a
 * reader is open, what is presented to it is reported as 501020: 0 a card (its type from
 * get_card_type), 1 removed, 9 a chip that does not power on, 10 several cards. 105010 runs the
 * kernel on the card (arg1 the step's options, arg2 0 for a new run, 1 to go on after the step the
 * kernel asked for) up to its next request or its end, answered as 501010 (status, error); at the
 * end the record takes what the kernel read. 105060 runs the kernel on a phone's mobile chip held
 * to the contactless reader, up to its cryptogram (501030, 0 when read).
 */
public class EMVCardService extends DeviceService implements Handler.Callback {
    private static final String logTag = EMVCardService.class.getSimpleName();
    // open readers: 1 contact, 2 contactless
    private volatile int openReaders = 0;
    private boolean polling = false;

    @Override
    public boolean handleMessage(Message msg) {
        Log.d(logTag, "Received message: " + msg);
        switch (msg.what) {
        case 105010:
            final int options = msg.arg1, resume = msg.arg2;
            Controller.run(new Runnable() {
                public void run() {
                    runKernel(options, resume == 1, true);
                }
            });
            break;
        case 105060:
            Controller.run(new Runnable() {
                public void run() {
                    notifyOutbox(501030, EMVFunction.get_card_type() == 2 && runKernel(0, false, false) == 0 ? 0 : -1);
                }
            });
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
        if (openReaders != 0) {
            startPolling();
        }
        return true;
    }

    private synchronized void startPolling() {
        if (!polling) {
            polling = true;
            Controller.run(this);
        }
    }

    /** Polls the open readers until none is open. */
    @Override
    public void run() {
        while (true) {
            synchronized (this) {
                if (openReaders == 0) {
                    polling = false;
                    return;
                }
            }
            int event = EMVFunction.poll_card(openReaders, 200);
            if (event >= 0) {
                notifyOutbox(501020, event);
            }
        }
    }

    /**
     * A new run starts from the terminal's data, the amount, date, time and type (9C, the
     * processing code's first byte) of the transaction. The options the step gives (1 it answers
     * requests, 2 the PIN through the flow) are joined by the job's: 4 read the card only (card
     * records, e-cash balance, the transfer-out card of type 40), 8 the load log (138), 16 e-cash
     * (35), 32 the type has a message for the host. Returns the status (sent as 501010 when answer).
     */
    private int runKernel(int options, boolean resume, boolean answer) {
        Trans trans = AppState.trans;
        int type = AppState.getTransType();
        if (!resume) {
            EMVFunction.emv_trans_initialize();
            EMVFunction.setEMVTermInfo();
            if (trans.getAmount() > 0) {
                EMVFunction.setEMVTransAmount(trans.getAmount());
            }
            if (trans.getYear().length() == 4) {
                EMVFunction.emv_set_tag_data(0x9A, FieldPadder.hexToBytes(trans.getYear().substring(2) + trans.getDate()), 3);
                EMVFunction.emv_set_tag_data(0x9F21, FieldPadder.hexToBytes(trans.getTime()), 3);
            }
            byte[] process = TransactionTable.getProcessCode(type);
            if (process != null) {
                EMVFunction.emv_set_tag_data(0x9C, FieldPadder.hexToBytes(new String(process, 0, 2)), 1);
            }
        }
        if (type == 137 || type == 138 || type == 139 || (type == 40 && !trans.isTransferInCard())) {
            options |= 4;
        }
        if (type == 138) {
            options |= 8;
        }
        if (type == 35) {
            options |= 16;
        }
        if (TransactionTable.findEntry(type) != null) {
            options |= 32;
        }
        int status = EMVFunction.emv_process(options);
        Log.d(logTag, "kernel status " + status);
        if (status < 0) {
            if (answer) {
                notifyOutbox(501010, 0, -status);
            }
            return status;
        }
        if (status == 1) {
            AppState.candidateList = new byte[256];
            AppState.candidateCount = EMVFunction.emv_get_candidate_list(AppState.candidateList, 256);
        } else if (status == 2) {
            byte[] value = new byte[40];
            int len = EMVFunction.emv_get_tag_data(0x9F62, value, value.length);
            trans.setIdType(len > 0 ? value[0] : 5);
            len = EMVFunction.emv_get_tag_data(0x9F61, value, value.length);
            trans.setIdNumber(len > 0 ? new String(value, 0, len) : "");
        }
        if (status != 1 && status != 5) {
            EMVFunction.readEMVCardData();
        }
        if (answer) {
            notifyOutbox(501010, status, 0);
        }
        return status;
    }
}
