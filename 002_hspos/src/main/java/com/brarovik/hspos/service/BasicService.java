/*
 * Base for services. It shares the application, terminal-parameter and controller singletons,
 * forwards outbox notifications to Controller, and lets a service drop a message while a related
 * one is still queued. A subclass lists groups of mutually exclusive message ids in
 * getExclusivePairs. shouldDiscard finds the first group holding the message's id and reports the
 * first id from that group still waiting on the message's target Handler.
 */
package com.brarovik.hspos.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brarovik.util.ArrayUtil;
import com.brarovik.hspos.bank.DefaultBytes;
import com.brarovik.hspos.bank.PosApplication;
import com.brarovik.hspos.controller.Controller;
import com.brarovik.hspos.settings.SettingsStore;

public class BasicService implements DefaultBytes, Runnable {
    // base members for Service
    final protected static PosApplication settings = PosApplication.getInstance();
    /**
     * Read from settings during class initialization, so PosApplication.getInstance must already
     * return a non-null instance when this class loads.
     */
    final protected static SettingsStore params = settings.terminalParams;
    final protected static Controller controller = Controller.getInstance();

    @Override
    public void run() {
    }

    /**
     * Only services that also implement Handler.Callback can register; for the others the message
     * type is just logged and dropped.
     */
    @SuppressWarnings("unused")
    public void addOutboxHandler(int msgType) {
        if (this instanceof Handler.Callback) {
            controller.addOutboxHandler((Handler.Callback) this, msgType);
        } else {
            Log.i("addOutboxHandler", "msgType discarded: " + msgType);
        }
    }

    protected static void notifyOutbox(int what) {
        Controller.notifyOutboxHandlers(what);
    }

    protected static void notifyOutbox(int what, int arg1) {
        Controller.notifyOutboxHandlers(what, arg1);
    }

    protected static void notifyOutbox(int what, int arg1, int arg2) {
        Controller.notifyOutboxHandlers(what, arg1, arg2);
    }

    protected static void notifyOutbox(int what, Bundle data) {
        Controller.notifyOutboxHandlers(what, data);
    }

    /**
     * No arg2 is given, so -1 fills that slot.
     */
    protected static void notifyOutbox(int what, int arg1, Bundle data) {
        Controller.notifyOutboxHandlers(what, arg1, -1, data);
    }

    protected static void notifyOutbox(int what, int arg1, int arg2, Bundle data) {
        Controller.notifyOutboxHandlers(what, arg1, arg2, data);
    }

    /**
     * Example: pairs {{10, 11}}, msg.what 10, and an 11 still queued. seekPending returns 11, the
     * log reads "message discarded: 10 for: 11", and true is returned.
     */
    public boolean shouldDiscard(Message msg) {
        int rc = seekPending(msg);
        boolean blocked = rc != -1;
        if (blocked) {
            Log.i(getClass().getSimpleName(), "message discarded: " + msg.what
                    + (rc == msg.what ? "" : " for: " + rc));
        }
        return blocked;
    }

    /**
     * Checks ids in argument order and returns the first one queued on h, or -1 when none is.
     */
    public static int seekMessages(Handler h, int... msgID) {
        for (int id : msgID) {
            if (h.hasMessages(id)) {
                return id;
            }
        }
        return -1;
    }

    /**
     * The default has no groups. shouldDiscard and seekPending(Message) iterate over this array,
     * so a subclass that calls them has to return a non-null one.
     */
    public int[][] getExclusivePairs() {
        return null;
    }

    public int seekPending(Message msg) {
        return seekPending(msg, getExclusivePairs());
    }

    /**
     * Only the first group containing the id is checked; an id listed in no group returns -1.
     */
    public int seekPending(Message msg, int[][] filters) {
        int id = msg.what;
        for (int[] range : filters) {
            if (ArrayUtil.indexOf(id, range) >= 0) {
                Handler h = msg.getTarget();
                return seekMessages(h, range);
            }
        }
        return -1;
    }
}
