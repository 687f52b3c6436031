/*
 * Plays alert sounds two ways: a SoundPool sample for a short beep, and a MediaPlayer for a file
 * path or resource that can repeat with a pause between plays. play first calls stop, whose result
 * says whether a new player must be built, then hands start-up to Controller.run. This object's
 * run then starts the player at urgent audio priority. onCompletion counts finished plays and
 * either restarts after the pause or stops. A playCount of -1 marks a stopped player that pause
 * and stop leave alone.
 */
package com.brarovik.hspos.service;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Process;

import com.brarovik.hspos.controller.Controller;

public class Beeper implements MediaPlayer.OnCompletionListener, Runnable {
    private int pauseMillis;
    private int repeatCount;

    private int playCount = 0;
    private MediaPlayer player;
    private SoundPool soundPool;
    private int resourceId = -1;
    private String sourcePath = null;

    public Beeper() {
        this(1, 0);
    }

    public Beeper(int repeat, int pause) {
        // Allows up to 10 simultaneous streams on the system audio stream; the last argument is
        // the sample-rate converter quality.
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        setParams(repeat, pause);
    }

    public void loadCardRemoveBeep(Context appContext, int resourceId) {
        soundPool.load(appContext, resourceId, 1);
    }

    public void playBeeper() {
        // Plays sample id 1 once, at full left and right volume, priority 0 and normal rate. It
        // relies on the card-remove beep being the first sample loaded into this pool and on that
        // load having finished.
        soundPool.play(1, 1, 1, 0, 0, 1);
    }

    public void play(String filePath) {
        try {
            // Passing -1 as resID sends stop down its release branch, so it returns true here and
            // a fresh player is prepared synchronously on each call; the same holds in
            // play(Context, int).
            boolean needNewPlayer = stop(filePath, -1);
            if (needNewPlayer) {
                sourcePath = filePath;
                player = new MediaPlayer();
                player.setOnCompletionListener(this);
                player.setDataSource(filePath);
                player.prepare();
            }
            startPlayer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void play(Context c, int resID) {
        try {
            boolean needNewPlayer = stop(null, resID);
            if (needNewPlayer) {
                resourceId = resID;
                player = MediaPlayer.create(c, resID);
                player.setOnCompletionListener(this);
            }
            startPlayer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startPlayer() {
        Controller.run(this);
    }

    @Override
    public void run() {
        // Runs on whatever thread Controller.run uses. A repeatCount of -1 loops the player
        // without end, so onCompletion is not reached and only stop ends it.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        playCount = 0;
        player.setLooping(repeatCount == -1);
        player.start();
    }

    public void pause() {
        // playCount is -1 once stop has released the player
        if (playCount != -1 && player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public boolean stop() {
        return stop(null, -1);
    }

    /**
     * Bit 0b00001 clears when filePath is the same String object as sourcePath (compared with ==);
     * bit 0b10000 clears when resID equals resourceId. True means at least one bit stays set.
     * Because the reset branch first sets resourceId to -1, the resource match can succeed only
     * after a path match. With no live player nothing is touched and true is returned; either way
     * playCount becomes -1.
     */
    public boolean stop(String filePath, int resID) {
        int flag = 0b10001;
        if (playCount != -1 && player != null) {
            try {
                if (player.isPlaying()) {
                    player.stop(); // throws IllegalStateException
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            if (filePath != null && filePath == sourcePath) {
                flag &= ~0b00001;
            } else {
                resourceId = -1;
                sourcePath = filePath;
                player.reset();
            }
            if (resID != -1 && resID == resourceId) {
                flag &= ~0b10000;
            } else {
                resourceId = resID;
                sourcePath = null;
                player.release();
            }
        }
        playCount = -1;
        return flag != 0;
    }

    public void setParams(int repeat, int pause) {
        repeatCount = repeat;
        pauseMillis = pause;
    }

    /**
     * A timed wait on the player's monitor serves as a pause of pauseMillis before restarting; any
     * exception just cuts the pause short.
     */
    private void replay() {
        if (pauseMillis > 0) {
            try {
                synchronized (player) {
                    player.wait(pauseMillis);
                }
            } catch (Exception ignore) {
            }
        }
        player.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Example: repeat 3, pause 500. run sets playCount to 0; the first two completions bring
        // it to 1 and 2, each followed by a replay after 500 ms. The third reaches 3, so stop
        // releases the player after three plays. The default repeat of 1 plays once.
        if (++ playCount < repeatCount) {
            replay();
        } else {
            stop();
        }
    }
}
