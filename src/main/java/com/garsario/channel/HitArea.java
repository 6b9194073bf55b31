package com.garsario.channel;

/** A touch area of the payment screen: left, top, right, bottom. */
final class HitArea {
	private final short[] bounds = new short[4];

	short[] getBounds() {
		return bounds;
	}
}
