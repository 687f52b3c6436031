// Stand-in for the terminal SDK's LEDs (0 blue, 1 orange, 2 green, 3 red): keeps and logs their states.
package com.brarovik.jni;

import android.util.Log;

public class LEDInterface {
    private static final boolean[] lit = new boolean[4];

    public static int open() {
        return 0;
    }

    public static int turn_on(int idx) {
        return set(idx, true);
    }

    public static int turn_off(int idx) {
        return set(idx, false);
    }

    private static synchronized int set(int idx, boolean on) {
        if (idx < 0 || idx >= lit.length) {
            return -1;
        }
        lit[idx] = on;
        Log.d("LED", "led " + idx + (on ? " on" : " off"));
        return 0;
    }
}
