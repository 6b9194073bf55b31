package com.garsario.channel;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/** Runs the payment flow of LTSMS.sendSMS(MIDlet, Displayable) off the caller's thread. */
final class SmsSendThread extends Thread {
	private final MIDlet midlet;
	private final Displayable parent;

	/** startTime and price are the caller's; the flow takes its price from the fee info. */
	SmsSendThread(long startTime, int price, MIDlet midlet, Displayable parent) {
		this.midlet = midlet;
		this.parent = parent;
	}

	public void run() {
		LTSMS.sendSMS(midlet, parent);
	}
}
