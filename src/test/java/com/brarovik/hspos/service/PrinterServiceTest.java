/*
 * Checks receipts and reports as printed text. setUp points hspos.printer.out at a temporary file
 * and resets the shared application's record and details. print sends 109010 with a job number,
 * waits for 901010 on group 1000, and returns only the text the job added to the file. Each test
 * first fills the record, batch totals or stored transactions a job reads, then matches lines with
 * multiline regular expressions. Jobs 0 to 7 all print here, and job 9 is expected to answer arg2
 * -2.
 */
package com.brarovik.hspos.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.brarovik.hspos.bank.PosApplication;
import com.brarovik.hspos.controller.Controller;
import com.brarovik.hspos.db.Trans;
import com.brarovik.hspos.settlement.SettlementTotals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Print jobs as the actions start them (109010, job type) and the printer stand-in prints them; 901010 answers. */
@RunWith(RobolectricTestRunner.class)
public class PrinterServiceTest {
    private final LinkedBlockingQueue<Message> answers = new LinkedBlockingQueue<>();
    private HandlerThread thread;
    private File out;
    private PosApplication app;

    @Before
    public void setUp() throws Exception {
        thread = new HandlerThread("test");
        thread.start();
        Controller.getInstance();
        Controller.addOutboxHandler(thread.getLooper(), msg -> answers.add(Message.obtain(msg)), 1000);
        out = File.createTempFile("hspos-printer", ".txt");
        System.setProperty("hspos.printer.out", out.getPath());
        app = BasicService.settings;
        // Type -1 clears the reprint types 152 and 155 that tests set, so none carries into the
        // next test.
        app.clearTransDetail();
        app.trans.reset();
        app.setTransType(-1);
    }

    @After
    public void tearDown() {
        thread.quitSafely();
        out.delete();
    }

    /**
     * Fills the given record in place and returns it, so one object can be changed and inserted
     * several times with other trace numbers and amounts.
     */
    private static Trans sale(Trans t, int trace, int amount) {
        t.setTransType(1);
        t.setTrace(trace);
        t.setAmount(amount);
        t.setPan("6222021234567890");
        t.setEntryMode((byte) 2);
        t.setCardOrganization("CUP");
        t.setAuthCode("A1B2C3");
        t.setRrn("123456789012");
        t.setExpiry("3012");
        t.setTransYear("2026");
        t.setTransDate("1216");
        t.setTransTime("181818");
        t.setMerchantName("TEST SHOP");
        return t;
    }

    /** Sends the job and returns what was printed; the job must answer (job type, 0). */
    private String print(int job) throws Exception {
        // The file is read before sending, so the result can be cut down to what this job added
        // after earlier output.
        String before = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        answers.clear();
        Controller.notifyOutboxHandlers(109010, job, 0);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Message m = answers.poll(100, TimeUnit.MILLISECONDS);
            if (m != null && m.what == 901010) {
                assertEquals(job, m.arg1);
                assertEquals(0, m.arg2);
                return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).substring(before.length());
            }
        }
        throw new AssertionError("no print result");
    }

    private static void assertLine(String printed, String regex) {
        // MULTILINE lets ^ and $ match at each printed line; find allows a match anywhere in the
        // text.
        assertTrue(regex + " in\n" + printed, Pattern.compile(regex, Pattern.MULTILINE).matcher(printed).find());
    }

    @Test
    public void receiptCopiesPrintTheSale() throws Exception {
        sale(app.trans, 42, 12345);
        // Copy 0 prints the merchant copy with a signature line; copy 1 prints the cardholder copy
        // without it.
        app.receiptCopy = 0;
        String merchant = print(0);
        assertLine(merchant, "^商户存根");
        // The PAN is masked to its first 6 and last 4 digits, with S after it. The amount 12345
        // prints as 123.45.
        assertLine(merchant, "^622202\\*{6}7890 S$");
        assertLine(merchant, "凭证号:000042  授权码:A1B2C3");
        assertLine(merchant, "2026/12/16 18:18:18");
        assertLine(merchant, "金额:  RMB 123.45");
        assertLine(merchant, "^持卡人签名");
        assertFalse(merchant.contains("DUPLICATED"));
        assertFalse(merchant.contains("可用余额"));

        app.receiptCopy = 1;
        // With type 152 the same sale prints with the duplicate marker.
        app.setTransType(152);
        String cardholder = print(0);
        assertLine(cardholder, "^持卡人存根");
        assertLine(cardholder, "重打印凭证/DUPLICATED");
        assertFalse(cardholder.contains("持卡人签名"));
    }

    @Test
    public void totalsAndSettlementsPrintTheBatch() throws Exception {
        SettlementTotals batch = app.getCurrentBatch();
        batch.resetTotals();
        // The sale is recorded into the current batch totals, which job 1 prints as one
        // transaction of 123.45.
        batch.recordTransaction(sale(new Trans(), 42, 12345));
        String totals = print(1);
        assertLine(totals, "^内卡借记\\s+1\\s+123.45$");
        assertLine(totals, "^时间:\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d$");

        // The stored settlement's date and time come back as the printed timestamp. The flag 0x10
        // here and 0x01 below lead to different heading lines.
        batch.saveSettle("20261216", "181818", 0x10, "123456789012345", "12345678", "01");
        String settle = print(2);
        assertLine(settle, "^内卡对账平$");
        assertLine(settle, "^消费交易\\s+1\\s+123.45$");
        assertLine(settle, "2026/12/16 18:18:18");
        assertFalse(settle.contains("重印结算单"));

        SettlementTotals last = app.getOtherBatch();
        last.resetTotals();
        last.saveSettle("20261215", "090000", 0x01, "123456789012345", "12345678", "01");
        // Type 155 with job 3 prints the other batch's saved settlement, whose totals are zero
        // after resetTotals, with the reprint marker.
        app.setTransType(155);
        String reprint = print(3);
        assertLine(reprint, "^外卡对账平$");
        assertLine(reprint, "^消费交易\\s+0\\s+0.00$");
        assertLine(reprint, "重印结算单");
    }

    @Test
    public void listsPrintTheirRows() throws Exception {
        // t is reused, so flags carry over: 43, 44 and 45 all keep void flag 1, and 44 and 45 also
        // get upload flags 2 and 3.
        Trans t = sale(new Trans(), 42, 12345);
        app.transDao.insert(t);
        sale(t, 43, 500);
        t.setVoidFlag((byte) 1);
        app.transDao.insert(t);
        sale(t, 44, 600);
        t.setUploadTransFlag((byte) 2);
        app.transDao.insert(t);
        sale(t, 45, 700);
        t.setUploadTransFlag((byte) 3);
        app.transDao.insert(t);

        String detail = print(4);
        assertLine(detail, "^000042     S A1B2C3\\s+123.45$");
        assertLine(detail, "^\\s*622202\\*{6}7890$");
        // The detail list leaves out the voided row 43; job 6 shows row 44 but not 45, and job 7
        // shows 45.
        assertFalse(detail.contains("000043"));

        String unsent = print(6);
        assertLine(unsent, "^000044    S\\s+6.00$");
        assertLine(unsent, "^\\s*622202\\*{6}7890$");
        assertFalse(unsent.contains("000045"));
        String denied = print(7);
        assertLine(denied, "^000045    S\\s+7.00$");
        assertLine(denied, "^\\s*622202\\*{6}7890$");
    }

    @Test
    public void rangedPrintSendsOnlyItsBytes() throws Exception {
        // Calls BasicPrinter directly: offset 0 with length 4 must print just 1234 on its own
        // line.
        BasicPrinter.openPrinter(180, 0, 0);
        BasicPrinter.print("1234567890".getBytes(StandardCharsets.US_ASCII), 0, 4);
        BasicPrinter.feedline();
        BasicPrinter.closePrinter();
        assertLine(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8), "^1234$");
    }

    @Test
    public void parametersAndUnknownJob() throws Exception {
        app.terminalParams.setString(3, "127.0.0.1");
        String params = print(5);
        assertLine(params, "^服务器IP:127.0.0.1$");
        // The copy count is read from parameter 6 rather than fixed, so the test holds for
        // whatever value is stored.
        assertLine(params, "^打印联数:" + app.terminalParams.getInt(6) + "$");

        answers.clear();
        Controller.notifyOutboxHandlers(109010, 9, 0);
        Message m;
        // Other codes are skipped until 901010 arrives; each poll waits up to 10 s.
        do {
            m = answers.poll(10, TimeUnit.SECONDS);
        } while (m != null && m.what != 901010);
        assertEquals(9, m.arg1);
        assertEquals(-2, m.arg2);
    }
}
