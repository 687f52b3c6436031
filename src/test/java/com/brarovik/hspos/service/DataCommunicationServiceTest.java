/*
 * Runs one terminal sign-in end to end. HostStandIn listens on a local port, 103060 loads the
 * master key, and the communication parameters are pointed at that port. 107010 runs the exchange,
 * and the test then checks the response code and that 103070 loads the working keys. Every step
 * goes through request, which sends a code to the controller and waits on a group-1000 handler for
 * the matching answer code. The steps depend on their order, because the keys loaded last are the
 * ones the sign-in exchange put in place.
 */
package com.brarovik.hspos.service;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.brarovik.hspos.bank.PosApplication;
import com.brarovik.hspos.controller.Controller;
import com.brarovik.hspos.host.HostStandIn;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A terminal sign-in through the communication service over TLS to the host stand-in, then its working keys loaded. */
@RunWith(RobolectricTestRunner.class)
public class DataCommunicationServiceTest {
    private static final String TMK = "0123456789ABCDEFFEDCBA9876543210";

    private final LinkedBlockingQueue<Message> answers = new LinkedBlockingQueue<>();
    private final Handler.Callback catcher = msg -> answers.add(Message.obtain(msg));
    private HandlerThread thread;

    @After
    public void tearDown() throws Exception {
        HostStandIn.stop();
    }

    @Test
    public void signInIsAnsweredAndItsWorkingKeysLoad() throws Exception {
        PosApplication app = BasicService.settings;
        System.setProperty("hspos.pinpad.tmk", TMK);
        int port = HostStandIn.start();
        thread = new HandlerThread("test");
        thread.start();
        Controller.getInstance();
        Controller.addOutboxHandler(thread.getLooper(), catcher, 1000);
        Bundle key = new Bundle();
        key.putString("sValue", TMK);
        // 103060 loads TMK, passed as the hex string in sValue, as the master key; arg1 0 in the
        // 301060 answer is success.
        assertEquals(0, request(103060, key, 301060).arg1);

        // Parameter 3 takes the host address and parameter 18 the port HostStandIn.start returned,
        // so the exchange reaches the local listener.
        BasicService.params.setString(3, "127.0.0.1");
        BasicService.params.setInt(18, port);
        // The record is cleared, type 11 is set on both the application and the record, and
        // process state becomes 3, all before 107010 starts the exchange.
        app.trans.reset();
        app.setTransType(11);
        app.trans.setTransType(11);
        app.setProcessState((byte) 3);
        request(107010, null, 701020);
        // A response code of "00" in app.trans shows that the reply was received and parsed into
        // the shared record.
        assertEquals("00", new String(app.trans.getResponseCode()));
        assertEquals(0, request(103070, null, 301070).arg1);
    }

    /** Sends a request to its service and waits for the answer to group 1000; any host error fails. */
    private Message request(int what, Bundle data, int answer) throws InterruptedException {
        answers.clear();
        // Both int arguments are -1; data may be null, as it is for 107010 and 103070.
        Controller.notifyOutboxHandlers(what, -1, -1, data);
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            Message m = answers.poll(100, TimeUnit.MILLISECONDS);
            if (m != null && m.what == answer) {
                return m;
            }
            // Answers 701030 through 701070 end the wait with a failure, so a host error is
            // reported at once instead of after the 30 s timeout.
            if (m != null && m.what >= 701030 && m.what <= 701070) {
                throw new AssertionError("host exchange failed: " + m.what + " " + m.arg1);
            }
        }
        throw new AssertionError("no answer " + answer + " to " + what);
    }
}
