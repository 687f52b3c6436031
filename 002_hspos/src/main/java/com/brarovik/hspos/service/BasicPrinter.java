/*
 * Static printing helpers built on PrinterInterface. Text is encoded with a shared charset and
 * written in line pieces, and each '\n' is replaced by a printer linefeed command. PrinterCommand
 * byte sequences set alignment, bold, size, line height and cutting. openPrinter must run before
 * printing: it opens the device, calls begin, sends init, and derives paperWidth, canCutPaper and
 * canSmallFont from four property bytes. Separators and cutPaper then depend on those fields.
 * closePrinter ends and closes the device, and each label helper builds one fixed-layout line.
 */
package com.brarovik.hspos.service;

import com.brarovik.util.AmountFormatter;
import com.brarovik.util.FieldPadder;
import com.brarovik.jni.PrinterCommand;
import com.brarovik.jni.PrinterInterface;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class BasicPrinter extends DeviceService {
    /**
     * Static, so every caller shares it; print(String) uses it to encode each line piece.
     */
    private static String encoding = "GB2312";

    /**
     * Device capabilities filled in by openPrinter from the property bytes. paperWidth is the
     * character count of a full line and stays 0 until openPrinter succeeds.
     */
    public static boolean canCutPaper = false;
    public static int paperWidth = 0;
    public static boolean canSmallFont = false;

    /**
     * Swaps the shared charset and returns the previous one so a caller can restore it. If the
     * platform does not support the name, print(String) drops every text piece silently, because
     * UnsupportedEncodingException is ignored there, while the linefeeds are still sent.
     */
    public String setEncoding(String e) {
        String result = encoding;
        encoding = e;
        return result;
    }

    public static void println(String pattern, Object... args) {
        printf(pattern, args);
        feedline();
    }

    public static void println(String s) {
        print(s);
        feedline();
    }

    /**
     * A null or empty pattern prints nothing. String.format runs only when arguments are given, so
     * a pattern holding a literal '%' but no arguments is printed unchanged instead of being
     * parsed as a format.
     */
    public static void printf(String pattern, Object... args) {
        if (pattern == null || pattern.length() <= 0) {
            return;
        }
        if (args.length > 0) {
            pattern = String.format(pattern, args);
        }
        print(pattern);
    }

    /**
     * Splits at each '\n': the text before it is encoded and written, then a linefeed command
     * stands in for the newline itself. Trace "ab\n\ncd": it writes "ab" and feeds, meets the
     * second newline at once so only feeds, then writes "cd" with no feed, since text after the
     * last newline gets none.
     */
    public static void print(String pattern) {
        if (pattern == null || pattern.length() <= 0) {
            return;
        }
        String s;
        int e;
        int b = 0, n;
        final int l = pattern.length();
        while (b < l) {
            // e ends the current piece: the next newline index, or the string length when none is
            // left.
            e = (n = pattern.indexOf('\n', b)) < 0 ? l : n;
            if (b < e) {
                try {
                    s = pattern.substring(b, e);
                    byte[] buff = s.getBytes(encoding);
                    PrinterInterface.write(buff, buff.length);
                } catch (UnsupportedEncodingException ignore) {
                }
            }
            // n is -1 when no newline remains, so this holds only when a newline ended the piece;
            // empty pieces between consecutive newlines still feed.
            if (b <= n) {
                feedline();
            }
            b = e + 1;
        }
    }

    public static void print(byte[] buff) {
        if (buff != null && buff.length > 0) {
            PrinterInterface.write(buff, buff.length);
        }
    }

    /**
     * Invalid ranges (null array, negative offset, non-positive length, or a range past the end)
     * are ignored. write receives only an array and a length, so a non-zero offset first copies
     * the slice into a new array; e.g. offset 4 with length 3 copies buff[4..6].
     */
    public static void print(byte[] buff, int offset, int length) {
        if (buff != null && offset >= 0 && length > 0
                && offset + length <= buff.length) {
            if (offset > 0) {
                byte[] data = new byte[length];
                System.arraycopy(buff, offset, data, 0, length);
                buff = data;
            }
            PrinterInterface.write(buff, length);
        }
    }

    public static void setAlignMode(int mode) {
        print(PrinterCommand.setAlignMode(mode));
    }

    public static void setFontBold(int mode) {
        print(PrinterCommand.setFontBold(mode));
    }

    public static void setFontEnlarge(int mode) {
        print(PrinterCommand.setFontEnlarge(mode));
    }

    public static void setFontSmall(int mode) {
        print(PrinterCommand.setFont(1));
        print(PrinterCommand.setFontCN(1));
    }

    public static void setHeatTime(int time) {
        print(PrinterCommand.setHeatTime(time));
    }

    public static void setLineHeight(int value) {
        print(PrinterCommand.setLineHeight(value));
    }

    public static void feedline(int n) {
        print(PrinterCommand.feedLine(n));
    }

    public static void feedline() {
        print(PrinterCommand.linefeed());
    }

    /**
     * Returns false and changes nothing when open reports a negative code. On success it starts
     * from a 32-column setup without cutting; if getProperty fails, those defaults stay.
     */
    public static boolean openPrinter(int level, int align, int bold) {
        boolean success = PrinterInterface.open() >= 0;
        if (success) {
            PrinterInterface.begin();
            print(PrinterCommand.init());
            setAlignMode(align);
            setFontBold(bold);
            canCutPaper = false;
            paperWidth = 32;

            byte[] value = new byte[4];
            int rc = PrinterInterface.getProperty(value, 4);
            if (rc >= 0) {
                // A first property byte of 1 selects the 48-column width.
                if (value[0] == 1) {
                    paperWidth = 48;
                }
                if (value[1] == 1) {
                    canCutPaper = true;
                }
                // Small font widens the line, 32 to 42 or 48 to 62, and the small-font and 24
                // line-height commands are sent right away.
                if (value[2] == 1) {
                    paperWidth = paperWidth == 32 ? 42 : 62;
                    canSmallFont = true;
                    setFontSmall(1);
                    setLineHeight(24);
                }
            }
        }
        return success;
    }

    /**
     * Undoes openPrinter's open and begin, in the opposite order.
     */
    public static void closePrinter() {
        PrinterInterface.end();
        PrinterInterface.close();
    }

    public static void println_LabelValue(String label, String value) {
        print(label);
        println(value);
    }

    /**
     * The label id is resolved to text through settings.getString.
     */
    public static void println_LabelValue(int labelId, String value) {
        println_LabelValue(settings.getString(labelId), value);
    }

    public static void println_LabelValue(String label, long value) {
        println_LabelValue(label, Long.toString(value));
    }

    public static void println_LabelAmount(String label, long amount) {
        println_LabelValue(label, AmountFormatter.format(amount));
    }

    public static void println_LabelCountAmount(String label, int count, long amount) {
        // Fixed 27-column line: label left-aligned in 7, count right-aligned in 3, formatted
        // amount right-aligned in 17. A longer label is not cut and pushes the rest to the right.
        println("%-7s%3d%17s", label, count, AmountFormatter.format(amount));
    }

    public static void println_LabelCountAmount(String label, int labelWidth,
                                                int count, long amount) {
        // The label column is 12 - labelWidth wide; e.g. labelWidth 4 gives "%-8s%3d%17s", 28
        // columns. labelWidth must stay below 12, otherwise the pattern has no valid width and
        // String.format throws.
        println("%-" + (12 - labelWidth) + "s%3d%17s", label, count, AmountFormatter.format(amount));
    }

    public static int paperWidth() {
        return paperWidth;
    }

    /**
     * True for any width above 32, such as the 42, 48 and 62 that openPrinter can set.
     */
    public static boolean widePaper() {
        return 32 < paperWidth;
    }

    /**
     * Without a cutter it feeds feedLineCount lines instead.
     */
    public static void cutPaper(int feedLineCount) {
        if (canCutPaper) {
            print(PrinterCommand.cutPaper());
        } else {
            feedline(feedLineCount);
        }
    }

    public static void println_Seperator() {
        println_Seperator('-');
    }

    public static void println_Seperator(char tag) {
        // One tag character per column of paperWidth. Before openPrinter sets the width the line
        // is empty, so only a linefeed is printed.
        char[] line = new char[paperWidth()];
        Arrays.fill(line, tag);
        println(String.valueOf(line));
    }

    public static void println_If(String data) {
        if (!FieldPadder.isEmpty((CharSequence) data))
            println(data);
    }

    public static void println_LV_If(String label, String value) {
        if (!FieldPadder.isEmpty((CharSequence) value))
            println_LabelValue(label, value);
    }

    // return true if it's paper out
    public static boolean isPaperOut() {
        // Opens the device just for the query and closes it again. A failed open leaves v at -1,
        // which reports paper present; only a query result of 0 means paper out.
        int v = -1;
        if (PrinterInterface.open() >= 0) {
            v = PrinterInterface.query();
            PrinterInterface.close();
        }
        return v == 0;
    }

}
