/*
 * Drives a card read through the controller. The test writes lines to a temporary file named by
 * the hspos.msr.in property, sends 104010, and reads arg1 of the 401010 answer on group 1000. A
 * successful read fills the shared BasicService.settings.trans record with PAN, expiry, both
 * tracks and entry mode. The second read meets a line without track-2 form and answers -2. After
 * both reads the file is expected to be empty.
 */
package com.brarovik.hspos.service;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.brarovik.hspos.controller.Controller;
import com.brarovik.hspos.db.Trans;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A swipe read as the controller asks for it: 104010, the swipe file, 401010 to group 1000. */
@RunWith(RobolectricTestRunner.class)
public class MSRServiceTest {
    private final LinkedBlockingQueue<Message> answers = new LinkedBlockingQueue<>();
    private final Handler.Callback catcher = msg -> answers.add(Message.obtain(msg));
    private HandlerThread thread;
    private File swipes;

    @Before
    public void setUp() throws Exception {
        thread = new HandlerThread("test");
        thread.start();
        Controller.getInstance();
        Controller.addOutboxHandler(thread.getLooper(), catcher, 1000);
        // Each test gets a new temporary file, and its path goes into the property the read takes
        // its input from.
        swipes = File.createTempFile("hspos-msr", ".txt");
        System.setProperty("hspos.msr.in", swipes.getPath());
    }

    @After
    public void tearDown() {
        thread.quitSafely();
        swipes.delete();
    }

    @Test
    public void swipeIsReadIntoTheRecord() throws Exception {
        Trans trans = BasicService.settings.trans;
        String track2 = "6212345678901234567=3012101000000000";
        String track3 = "996212345678901234567=1561560000000000000003000000114000030120=000000000000=000000000000=00000000";
        // Line one holds track 2 and track 3 separated by a space. The second line is the one
        // meant to fail parsing.
        Files.write(swipes.toPath(), (track2 + " " + track3 + "\n1234=5\n").getBytes(StandardCharsets.US_ASCII));

        assertEquals(0, swipe());
        // The PAN is the digits before '='. The expiry is the four digits after it: "3012" from
        // "=3012101000000000".
        assertEquals("6212345678901234567", trans.getPan());
        assertEquals("3012", trans.getExpiry());
        assertEquals(track2, trans.getTrack2Data());
        assertEquals(track3, trans.getTrack3Data());
        assertEquals(2, trans.getEntryMode());

        // the next swipe does not parse as track 2 (asked once the reader has closed)
        Thread.sleep(300);
        // A line that does not parse answers -2. The file still ends up empty, so the bad line is
        // consumed as well.
        assertEquals(-2, swipe());
        assertEquals("", new String(Files.readAllBytes(swipes.toPath()), StandardCharsets.US_ASCII).trim());
    }

    private int swipe() throws InterruptedException {
        answers.clear();
        Controller.notifyOutboxHandlers(104010);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Message m = answers.poll(100, TimeUnit.MILLISECONDS);
            // Only arg1 of 401010 is returned; any other code polled meanwhile is dropped.
            if (m != null && m.what == 401010) {
                return m.arg1;
            }
        }
        throw new AssertionError("no swipe result");
    }
}
