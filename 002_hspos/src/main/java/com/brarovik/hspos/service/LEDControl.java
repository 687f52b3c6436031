/*
 * Drives four LEDs from a background thread that reconciles the modes callers request with what
 * the hardware shows. Public setters only write requestedStates, and the loop started by the
 * constructor applies each change through LEDInterface. A light in mode 2 is toggled on every
 * pass, so it blinks at 200 ms. turnOnGBY adds a timed window: once no light is blinking, the loop
 * sleeps blinkInterval ms and then clears blue through green.
 */
package com.brarovik.hspos.service;

import com.brarovik.hspos.bank.DefaultBytes;
import com.brarovik.jni.LEDInterface;

public class LEDControl implements DefaultBytes, Runnable {

	public static final int LIGHT_COUNT = 4;
	public static final int LIGHT_BLUE = 0;
	public static final int LIGHT_ORANGE = 1;
	public static final int LIGHT_GREEN = 2;
	public static final int LIGHT_RED = 3;

	// light modes: 0 off, 1 on, 2 blinking
	private byte requestedStates[] = new byte[LIGHT_COUNT];
	/**
	 * Holds only 0 or 1, the state last sent to the LED, so the loop can detect changes.
	 */
	private byte currentStates[] = new byte[LIGHT_COUNT];

	/**
	 * Positive only between turnOnGBY and the next non-blinking pass, which resets it to 0.
	 */
	private int blinkInterval = 0;

	public LEDControl() {
		LEDInterface.open();
		new Thread(this).start();
	}

	@Override
	public void run() {

		while (true) {

			boolean hasBlink = false;

			for (int i = 0; i < LIGHT_COUNT; i++) {
				if (requestedStates[i] != currentStates[i]) {

					byte newState = requestedStates[i];
					if (newState == 2) {
						hasBlink = true;
						// Requested mode 2 never equals a current value of 0 or 1, so a flashing
						// light is revisited every pass: current 0 becomes 1, the next pass
						// becomes 0, and so on.
						newState = currentStates[i] == 1 ? (byte) 0
								: (byte) 1;
					}
					currentStates[i] = newState;
					switch (newState) {
					case 1:
						LEDInterface.turn_on(i);
						break;
					case 0:
						LEDInterface.turn_off(i);
						break;
					}
				}
			}
			boolean turnOffGBY = false;

			try {

				if (hasBlink) {
					Thread.sleep(200); // blink light
				} else if (blinkInterval > 0) {
					// Only reached when no light is blinking, so lights lit by turnOnGBY stay on
					// for the full interval before the finally block clears them.
					turnOffGBY = true;
					Thread.sleep(blinkInterval);
				} else {
					Thread.sleep(500);
				}

			} catch (InterruptedException ex) {
			} finally {
				if (turnOffGBY) {
					blinkInterval = 0;
					set(LIGHT_BLUE, LIGHT_GREEN, (byte) 0);
				}
			}
		}
	}

	/**
	 * Clamps the range to 0..LIGHT_COUNT-1, so callers passing LIGHT_RED + 1 reach index 3 and
	 * stop there.
	 */
	public void set(int from, int to, byte mode) {

		if (from < 0) {
			from = 0;
		}

		if (to >= LIGHT_COUNT) {
			to = LIGHT_COUNT - 1;
		}

		for (int i = from; i <= to; i++) {
			requestedStates[i] = mode;
		}

	}

	public void set(int light, byte mode) {

		if (light < 0 || light >= LIGHT_COUNT) {
			return;
		}

		requestedStates[light] = mode;
	}

	public void turnOn(int light) {
		set(light, (byte) 1);
	}

	public void turnOnGBY(int interval) {
		set(LEDControl.LIGHT_BLUE, LEDControl.LIGHT_GREEN, (byte) 1);
		blinkInterval = interval;
	}

	public void turnOnOnly(int light) {
		set(LIGHT_BLUE, LIGHT_RED + 1, (byte) 0);
		set(light, (byte) 1);
	}

	public void turnOff(int light) {
		set(light, (byte) 0);
	}

	public void turnOffAllLights() {
		set(LIGHT_BLUE, LIGHT_RED + 1, (byte) 0);
	}

	public void flash(int light) {
		set(light, (byte) 2);
	}
}
