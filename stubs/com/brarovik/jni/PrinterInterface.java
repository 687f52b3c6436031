// Stand-in for the terminal SDK's thermal printer: what is printed goes to a text file and the log.
package com.brarovik.jni;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Interprets the ESC/POS bytes of PrinterCommand and GB2312 text on a 32-column paper: a line
 * ends at LF and is laid out by its alignment (a CJK character is two columns, an enlarged one
 * twice as wide). end() appends the lines of the job to the file named by the system property
 * hspos.printer.out (default hspos-printer.txt in java.io.tmpdir) and logs them.
 */
public class PrinterInterface {
    private static final String TAG = "Printer";
    private static final int COLUMNS = 32;
    private static final Charset GB2312 = Charset.forName("GB2312");
    private static final StringBuilder job = new StringBuilder();
    private static final ByteArrayOutputStream line = new ByteArrayOutputStream();
    private static byte[] pending = new byte[0];
    private static int align;
    private static boolean enlarged;

    public static int open() {
        return 0;
    }

    public static synchronized int close() {
        return end();
    }

    public static synchronized int begin() {
        align = 0;
        enlarged = false;
        return 0;
    }

    /** 0 means out of paper; the stand-in never runs out. */
    public static int query() {
        return 1;
    }

    /** No wide paper, no cutter, no small font. */
    public static int getProperty(byte[] value, int len) {
        for (int i = 0; i < Math.min(len, value.length); i++) {
            value[i] = 0;
        }
        return 0;
    }

    public static synchronized int write(byte[] data, int len) {
        byte[] b = new byte[pending.length + len];
        System.arraycopy(pending, 0, b, 0, pending.length);
        System.arraycopy(data, 0, b, pending.length, len);
        int i = 0;
        while (i < b.length) {
            int c = b[i] & 0xff;
            int n = command(b, i);
            if (n < 0) {
                break;                 // command split across writes
            } else if (n > 0) {
                i += n;
            } else if (c == 0x0A) {
                flushLine();
                i++;
            } else {
                line.write(c);
                i++;
            }
        }
        pending = java.util.Arrays.copyOfRange(b, i, b.length);
        return len;
    }

    /** Appends the job's lines to the output file and the log. */
    public static synchronized int end() {
        if (line.size() > 0) {
            flushLine();
        }
        if (job.length() == 0) {
            return 0;
        }
        String text = job.toString();
        job.setLength(0);
        Log.i(TAG, "\n" + text);
        File out = new File(System.getProperty("hspos.printer.out",
                new File(System.getProperty("java.io.tmpdir"), "hspos-printer.txt").getPath()));
        try (Writer w = new OutputStreamWriter(new FileOutputStream(out, true), StandardCharsets.UTF_8)) {
            w.write(text);
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + out, e);
            return -1;
        }
        return 0;
    }

    /** Length of the command at b[i] (0 = not a command, -1 = incomplete), applying it. */
    private static int command(byte[] b, int i) {
        int c = b[i] & 0xff;
        if (c != 0x1B && c != 0x1C && c != 0x1D) {
            return 0;
        }
        if (i + 1 >= b.length) {
            return -1;
        }
        char op = (char) b[i + 1];
        int args;
        if (c == 0x1B) {
            args = op == '@' ? 0 : op == '7' ? 3 : 1;
        } else if (c == 0x1D && op == 'v') {
            if (i + 8 > b.length) {
                return -1;
            }
            int w = (b[i + 4] & 0xff) + ((b[i + 5] & 0xff) << 8);
            int h = (b[i + 6] & 0xff) + ((b[i + 7] & 0xff) << 8);
            if (i + 8 + w * h > b.length) {
                return -1;
            }
            if (line.size() > 0) {
                flushLine();
            }
            job.append("[image ").append(w * 8).append('x').append(h).append("]\n");
            return 8 + w * h;
        } else {
            args = 1;
        }
        if (i + 2 + args > b.length) {
            return -1;
        }
        int v = args > 0 ? b[i + 2] & 0xff : 0;
        if (c == 0x1B && op == '@') {
            align = 0;
            enlarged = false;
        } else if (c == 0x1B && op == 'a') {
            align = v;
        } else if (c == 0x1B && op == 'd') {
            for (int k = 0; k < v; k++) {
                flushLine();
            }
        } else if (c == 0x1D && op == '!') {
            enlarged = v != 0;
        } else if (c == 0x1D && op == 'V') {
            if (line.size() > 0) {
                flushLine();
            }
            job.append("-------- cut --------\n");
        }
        return 2 + args;
    }

    private static void flushLine() {
        String s = new String(line.toByteArray(), GB2312);
        line.reset();
        int width = 0;
        for (int k = 0; k < s.length(); k++) {
            width += s.charAt(k) < 0x80 ? 1 : 2;
        }
        if (enlarged) {
            width *= 2;
        }
        int pad = align == 1 ? (COLUMNS - width) / 2 : align == 2 ? COLUMNS - width : 0;
        for (int k = 0; k < pad; k++) {
            job.append(' ');
        }
        job.append(s).append('\n');
    }
}
