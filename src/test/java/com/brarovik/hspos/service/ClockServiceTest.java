/*
 * Checks the timing messages the controller sends to outbox group 1000. setUp registers a
 * HandlerThread callback that records each message code in a queue. waitFor polls that queue until
 * a given code appears or a deadline passes. The test expects 801010 to arrive unprompted within
 * 2.5 s, and 601010 to follow 106010 sent with arg 1. It then expects no 601010 once 106020
 * follows 106010 sent with arg 2.
 */
package com.brarovik.hspos.service;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.brarovik.hspos.controller.Controller;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The action timer (group 6000) as actions use it, and the clock tick. */
@RunWith(RobolectricTestRunner.class)
public class ClockServiceTest {
    private final LinkedBlockingQueue<Integer> seen = new LinkedBlockingQueue<>();
    /**
     * Only msg.what is kept. The add result, which is always true for this unbounded queue, tells
     * the Handler the message was handled.
     */
    private final Handler.Callback catcher = msg -> seen.add(msg.what);
    private HandlerThread thread;

    @Before
    public void setUp() {
        thread = new HandlerThread("test");
        thread.start();
        // Called only for its side effect before the handler is registered; the returned instance
        // is not used.
        Controller.getInstance();
        Controller.addOutboxHandler(thread.getLooper(), catcher, 1000);
    }

    @After
    public void tearDown() {
        thread.quitSafely();
    }

    @Test
    public void timerRunsOutUnlessStopped() throws Exception {
        assertEquals(801010, waitFor(801010, 2500));
        Controller.notifyOutboxHandlers(106010, 1);
        assertEquals(601010, waitFor(601010, 4000));

        Controller.notifyOutboxHandlers(106010, 2);
        Controller.notifyOutboxHandlers(106020);
        // The whole 3.5 s window passes as the negative check: -1 means 601010 never arrived after
        // 106020.
        assertEquals(-1, waitFor(601010, 3500));
    }

    private int waitFor(int what, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Integer w = seen.poll(50, TimeUnit.MILLISECONDS);
            // Any other code polled here is dropped from the queue, so a later waitFor can no
            // longer see it.
            if (w != null && w == what) {
                return w;
            }
        }
        return -1;
    }
}
