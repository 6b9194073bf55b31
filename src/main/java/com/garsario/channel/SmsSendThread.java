package com.garsario.channel;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/** Runs the payment flow of LTSMS.sendSMS(MIDlet, Displayable) off the caller's thread. */
final class SmsSendThread extends Thread {
	private final long startTime;
	private final int price;
	private final MIDlet midlet;
	private final Displayable parent;

	SmsSendThread(long startTime, int price, MIDlet midlet, Displayable parent) {
		this.startTime = startTime;
		this.price = price;
		this.midlet = midlet;
		this.parent = parent;
	}

	public void run() {
		LTSMS.sendSMS(midlet, parent);
	}
}
