package com.brarovik.hspos.controller;

import android.os.Message;

/**
 * Implemented by the parts that take part in the controller's message loop; the controller hands
 * the running business flow each message it does not handle itself through onMessage.
 */
public interface ControllerProtocol {
	default void onMessage(Message msg) {
	}
}
