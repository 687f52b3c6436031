// Stand-in for the terminal SDK's PIN pad callback interface (key events from the PIN pad).
package com.brarovik.jni;

public interface PinPadCallbackHandler {
    void processCallback(byte[] in);
}
