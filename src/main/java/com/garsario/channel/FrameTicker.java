package com.garsario.channel;

import javax.microedition.lcdui.Canvas;

/** The payment screen's frame clock and keys: held keys, keys newly pressed at this tick, and a one-second beat. */
final class FrameTicker {
	static int keyState;
	private static int heldKeys;
	private static int pressedKeys;
	private static int ticks;

	/** Once a frame: what is held now and was not at the last tick counts as pressed. */
	static void tick() {
		pressedKeys = keyState & ~heldKeys;
		heldKeys = keyState;
		ticks++;
	}

	static void setKeys(int keys) {
		keyState = keys;
	}

	/** FIRE confirms, as the left soft key does. */
	static int toKeyMask(int gameAction) {
		if (gameAction == Canvas.FIRE) {
			return 65536;
		}
		return 0;
	}

	static boolean isPressed(int mask) {
		return (pressedKeys & mask) != 0;
	}

	/** True on every twentieth tick, about once a second (not before the first). */
	static boolean isTickReady() {
		return ticks > 0 && ticks % 20 == 0;
	}
}
