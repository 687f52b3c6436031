// Stand-in for the terminal SDK's magnetic stripe reader: a swipe is the next line of a file.
package com.brarovik.jni;

import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The file named by the system property hspos.msr.in (default hspos-msr.txt in java.io.tmpdir)
 * holds one swipe a line, "track2[ track3]"; poll consumes the first line. Track 0 is ISO
 * track 1 (never on these cards), 1 track 2, 2 track 3.
 */
public class MsrInterface {
    private static final String TAG = "MSR";
    private static String[] tracks = new String[3];

    public static int open() {
        tracks = new String[3];
        return 0;
    }

    public static int close() {
        return 0;
    }

    /** 0 when a card was swiped within timeoutMs, else -1. */
    public static int poll(int timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            String swipe = nextSwipe();
            if (swipe != null) {
                String[] parts = swipe.trim().split("\\s+");
                tracks = new String[3];
                tracks[1] = parts[0];
                tracks[2] = parts.length > 1 ? parts[1] : null;
                Log.i(TAG, "swiped: " + swipe);
                return 0;
            }
            try {
                Thread.sleep(Math.max(0, Math.min(50, end - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                return -1;
            }
        } while (System.currentTimeMillis() < end);
        return -1;
    }

    /** Copies the track's ASCII text into buf; returns its length, 0 when the track is empty. */
    public static int getTrackData(int track, byte[] buf, int bufLen) {
        if (track < 0 || track > 2 || tracks[track] == null) {
            return 0;
        }
        byte[] data = tracks[track].getBytes(StandardCharsets.US_ASCII);
        int n = Math.min(data.length, bufLen);
        System.arraycopy(data, 0, buf, 0, n);
        return n;
    }

    public static int getBuildTime(byte[] buf, int len) {
        byte[] time = "2024-01-01 00:00:00".getBytes(StandardCharsets.US_ASCII);
        int n = Math.min(time.length, len);
        System.arraycopy(time, 0, buf, 0, n);
        return n;
    }

    private static synchronized String nextSwipe() {
        File file = new File(System.getProperty("hspos.msr.in",
                new File(System.getProperty("java.io.tmpdir"), "hspos-msr.txt").getPath()));
        try {
            if (!file.isFile()) {
                return null;
            }
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            while (!lines.isEmpty() && lines.get(0).trim().isEmpty()) {
                lines.remove(0);
            }
            if (lines.isEmpty()) {
                return null;
            }
            String swipe = lines.remove(0);
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
            return swipe;
        } catch (Exception e) {
            Log.e(TAG, "swipe file " + file, e);
            return null;
        }
    }
}
