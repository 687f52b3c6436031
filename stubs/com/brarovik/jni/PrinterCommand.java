// Stand-in for the terminal SDK's printer command builder: ESC/POS byte sequences.
package com.brarovik.jni;

/**
 * Each method builds a new array holding one command, and any int argument is cut to its low byte;
 * nothing here sends bytes to a printer.
 */
public class PrinterCommand {
    private static final byte ESC = 0x1B, GS = 0x1D, FS = 0x1C;

    public static byte[] init() {
        return new byte[] { ESC, '@' };
    }

    public static byte[] linefeed() {
        return new byte[] { 0x0A };
    }

    public static byte[] feedLine(int n) {
        return new byte[] { ESC, 'd', (byte) n };
    }

    /** 0 left, 1 centre, 2 right. */
    public static byte[] setAlignMode(int mode) {
        return new byte[] { ESC, 'a', (byte) mode };
    }

    public static byte[] setFontBold(int mode) {
        return new byte[] { ESC, 'E', (byte) mode };
    }

    /** Nonzero doubles width and height. */
    public static byte[] setFontEnlarge(int mode) {
        return new byte[] { GS, '!', (byte) (mode != 0 ? 0x11 : 0) };
    }

    public static byte[] setFont(int font) {
        return new byte[] { ESC, 'M', (byte) font };
    }

    public static byte[] setFontCN(int font) {
        return new byte[] { FS, 'M', (byte) font };
    }

    public static byte[] setHeatTime(int time) {
        return new byte[] { ESC, '7', 7, (byte) time, 2 };
    }

    public static byte[] setLineHeight(int dots) {
        return new byte[] { ESC, '3', (byte) dots };
    }

    public static byte[] cutPaper() {
        return new byte[] { GS, 'V', 1 };
    }
}
