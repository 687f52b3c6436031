/*
 * Runs a one-second clock and a single countdown. A daemon Timer created in the constructor calls
 * tick every second. tick posts 801010 every time and posts 601010 once when the countdown reaches
 * zero. handleMessage starts, stops, restarts, pauses and resumes the countdown. Both paths lock
 * on this object because tick runs on the Timer's own thread.
 */
package com.brarovik.hspos.service;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class ClockService extends DeviceService implements Handler.Callback {
    private static final String logTag = ClockService.class.getSimpleName();

    public ClockService() {
        // A daemon timer, so it does not keep the process alive. The first tick comes immediately,
        // and each later one a second after the previous (fixed delay). Each instance starts its
        // own timer.
        new Timer(true).schedule(new ClockTask(this), 0, 1000);
    }

    // the action timer: seconds set by 106010, seconds left, counting or not, paused
    private int timerSeconds, secondsLeft;
    private boolean counting, paused;

    @Override
    public boolean handleMessage(Message msg) {
        Log.d(logTag, "Received message: " + msg);
        int what = msg.what;
        synchronized (this) {
            switch (what) {
            case 106010: // start, arg1 seconds
                timerSeconds = secondsLeft = msg.arg1;
                // A zero or negative arg1 leaves the countdown off.
                counting = secondsLeft > 0;
                break;
            case 106020: // stop
                counting = false;
                break;
            case 106030: // restart
                // Reuses the seconds from the last start.
                secondsLeft = timerSeconds;
                counting = secondsLeft > 0;
                break;
            case 106070: // pause
                paused = true;
                break;
            case 106080: // resume
                paused = false;
                break;
            }
        }
        return true;
    }

    /** Each second: the clock tick 801010, and 601010 when the action timer runs out. */
    void tick() {
        boolean expired;
        synchronized (this) {
            // Short-circuiting means the decrement runs only while counting and not paused.
            // Example: a start of 3 expires on the third tick after it; a start of 1 expires on
            // the next tick, which may come in under a second.
            expired = counting && !paused && --secondsLeft <= 0;
            if (expired) {
                counting = false;
            }
        }
        // Posted after the lock is released.
        notifyOutbox(801010);
        if (expired) {
            notifyOutbox(601010);
        }
    }

    static class ClockTask extends TimerTask {
        private final ClockService service;

        ClockTask(ClockService service) {
            this.service = service;
        }

        @Override
        public void run() {
            service.tick();
        }
    }
}
