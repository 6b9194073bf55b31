/*
 * Runs a full-screen SMS payment screen as a state machine driven by paint. State 5 shows an icon,
 * 0 waits on two ChannelChecker threads for up to 40 seconds, 1 shows the check result, 2 asks to
 * send, 3 shows progress while an SmsSendTask runs, and 4 shows the send result. Key and pointer
 * events only set bits in FrameTicker.keyState; paint polls them through FrameTicker.isPressed,
 * changes state, then draws the chrome, title, body and a centred dialog. The outcome goes back
 * through LTSMS.sendResult and LTSMS.sendDone, and most fields are static so worker threads and
 * UiUtils share them.
 */
package com.garsario.channel;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsCanvas extends Canvas {
	/**
	 * Raw key codes for the soft keys, each side with an alternative code; the key handlers
	 * compare them against Math.abs(keyCode), so negative device codes also match.
	 */
	private int leftSoftKey, rightSoftKey, leftSoftKeyAlt, rightSoftKeyAlt;
	/**
	 * Static so UiUtils and drawDialog can read the screen size; sizeChanged keeps it current.
	 */
	static short screenWidth, screenHeight;
	static ChannelInfo smsSource;
	/**
	 * sentCount counts messages sent successfully in this payment, and the payment completes once
	 * it reaches targetCount.
	 */
	static int channelId, sentCount, targetCount;
	private static String statusText;
	/**
	 * Read by paint and written as 4 by SmsSendTask from its own thread.
	 */
	int state;

	private Hashtable buttons = new Hashtable();
	public static int panelColor = 0xC4FF, textColor = 0xB4EEFF;
	static int backgroundColor = 0x253948;
	public static int barColor = 0x2390B1, buttonColor = 0x2390B1;

	/**
	 * drawChrome recomputes this from the font height on every paint, so this starting value only
	 * stands until the first paint.
	 */
	private static int footerHeight = 18;
	static int borderColor = 0x014869;
	
	private int initResult;
	/**
	 * Codes stored in initResult and read through the getter methods at the end of the class.
	 */
	private static int statusIdle = 0, statusSuccess = 1, statusFailed = 2;
	private String[] linkParts;
	private static boolean hasPlatformLink = false;

	static MessageConnection smsConnection = null;
	/**
	 * Set by sendSms: 0 after a message is sent, 2 after any failure; paint's state 4 branches on
	 * these two values.
	 */
	static byte smsResult;
	/**
	 * Set by startInit; state 0 measures both its 40-second timeout and its countdown from it.
	 */
	private static long startTime;

	public SmsCanvas(ChannelInfo channelInfo, int id, String text) {
		setFullScreenMode(true);
		screenWidth = (short) getWidth();
		screenHeight = (short) getHeight();

		leftSoftKey = 6;
		rightSoftKey = 7;
		leftSoftKeyAlt = 21;
		rightSoftKeyAlt = 22;

		SmsCanvas.sentCount = 0;
		
		SmsCanvas.smsSource = channelInfo;
		SmsCanvas.channelId = id;
		SmsCanvas.statusText = text;

		// Starts on the icon screen; paint moves to state 0 and starts the checks once FrameTicker
		// reports a tick ready.
		state = 5;
	}

	/**
	 * Soft keys become bit 65536 (left) or 131072 (right) and other keys their game-action mask;
	 * the bit is OR-ed into the shared key state, which paint polls.
	 */
	protected final void keyPressed(final int keyCode) {
		int keyBit = 0;

		if (Math.abs(keyCode) == leftSoftKey
				|| Math.abs(keyCode) == leftSoftKeyAlt) {
			keyBit = 65536;
		} else if (Math.abs(keyCode) == rightSoftKey
				|| Math.abs(keyCode) == rightSoftKeyAlt) {
			keyBit = 131072;
		} else {
			keyBit = FrameTicker.toKeyMask(getGameAction(keyCode));
		}
		FrameTicker.setKeys(FrameTicker.keyState |= keyBit);
	}

	/**
	 * Clears the bit keyPressed set, so a key counts as held until it is released.
	 */
	protected final void keyReleased(final int keyCode) {
		int keyBit = 0;
		if (Math.abs(keyCode) == leftSoftKey) {
			keyBit = 65536;
		} else if (Math.abs(keyCode) == rightSoftKey) {
			keyBit = 131072;
		} else {
			keyBit = FrameTicker.toKeyMask(getGameAction(keyCode));
		}

		FrameTicker.setKeys(FrameTicker.keyState &= ~keyBit);
	}

	/**
	 * A 40-pixel square in each bottom corner acts as that side's soft key; e.g. on a 240x320
	 * screen a tap at (10, 300) falls in {0, 280, 40, 320} and presses the left soft key.
	 */
	protected final void pointerPressed(final int x, final int y) {
		final short[] zone = new short[4];

		zone[0] = 0;
		zone[2] = 40;
		zone[3] = screenHeight;
		zone[1] = (short) (screenHeight - 40);
		if (UiUtils.hitTestRect(x, y, zone)) {
			keyPressed(leftSoftKey);
			return;
		}
		zone[0] = (short) (screenWidth - 40);
		zone[2] = screenWidth;
		if (UiUtils.hitTestRect(x, y, zone)) {
			keyPressed(rightSoftKey);
			return;
		}
		final Enumeration keys = buttons.keys();
		while (keys.hasMoreElements()) {
			if (UiUtils.hitTestRect(x, y, ((HitArea) buttons
					.get(keys.nextElement())).getBounds())) {
				return;
			}
		}
	}

	/**
	 * Mirrors pointerPressed so the soft-key bit set by a tap is cleared on release.
	 */
	protected final void pointerReleased(final int x, final int y) {
		final short[] zone = new short[4];

		zone[0] = 0;
		zone[2] = 40;
		zone[3] = screenHeight;
		zone[1] = (short) (screenHeight - 40);
		if (UiUtils.hitTestRect(x, y, zone)) {
			keyReleased(leftSoftKey);
			return;
		}
		zone[0] = (short) (screenWidth - 40);
		zone[2] = screenWidth;
		if (UiUtils.hitTestRect(x, y, zone)) {
			keyReleased(rightSoftKey);
			return;
		}
	}

	public final void paint(final Graphics graphics) {
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));
		// This first switch handles input and timeouts and may change state; the second switch
		// further down draws whatever state results.
		switch (state) {
		case 0:
			// initialization gives up after 40 seconds
			if (startTime != 0
					&& System.currentTimeMillis() - startTime >= 40000L) {
				// A timeout counts as no answer: the idle result makes state 1 offer a retry.
				initResult = SmsCanvas.getIdleStatus();
				state = 1;
			}
			break;
		case 1:
			// On either soft key: success follows the link if the message had one, otherwise it
			// ends unpaid; idle restarts the checks; failure ends unpaid.
			if (FrameTicker.isPressed(65536)
					|| FrameTicker.isPressed(131072)) {
				if (initResult == SmsCanvas.getSuccessStatus()) {
					if (hasPlatformLink) {
						try {
							((MIDlet) null).platformRequest(linkParts[1]);
							Thread.sleep(100L);
						} catch (final Exception e) {
							e.printStackTrace();
						}
					} else {
						LTSMS.sendResult = false;
						LTSMS.sendDone = true;
					}
				} else if (initResult == SmsCanvas.getIdleStatus()) {
					state = 0;
					startInit();
				} else {
					LTSMS.sendResult = false;
					LTSMS.sendDone = true;
				}
			}
			break;
		case 2:
			// Left sends the first message on a worker thread; right cancels and ends unpaid.
			if (FrameTicker.isPressed(65536)) {
				state = 3;
				new Thread(new SmsSendTask(this)).start();
			} else if (FrameTicker.isPressed(131072)) {
				LTSMS.sendResult = false;
				LTSMS.sendDone = true;
			}
			break;
		case 4:
			switch (smsResult) {
			case 0:
				// Once every required message is sent, the payment finishes when a tick is ready,
				// recording success, resetting the cost and saving under "RMS_LT_SMS".
				if (sentCount >= targetCount) {
					if (FrameTicker.isTickReady()) {
						LTSMS.sendResult = true;
						LTSMS.resetCost(0);
						SaveStore.saveState("RMS_LT_SMS", 1);
						LTSMS.sendDone = true;
					}
				} else if (FrameTicker.isPressed(65536)) {
					state = 3;
					new Thread(new SmsSendTask(this)).start();
					break;
				} else if (FrameTicker.isPressed(131072)) {
					state = 2;
					break;
				}
				break;
			case 2:
				// After a failure either soft key returns to confirmation, where left retries.
				if (FrameTicker.isPressed(65536)
						|| FrameTicker.isPressed(131072)) {
					state = 2;
				}
				break;
			}
			break;
		case 5:
			if (FrameTicker.isTickReady()) {
				state = 0;
				startInit();
			}
			break;
		}

		// drawChrome must run first because it sets footerHeight, which the body height below
		// uses.
		drawChrome(graphics);

		// bounds[1] is the y just below the title, where the body text starts.
		final int[] bounds = drawShadowText(graphics, "支付信息", 5, 28, 20,
				textColor, true);
		final StringBuffer body = new StringBuffer();

		if (statusText != null) {
			body.append(statusText);
			body.append("\n\n");
		}
		// The charge message is shown only on the confirmation, sending and result screens.
		switch (state) {
		case 2:
		case 3:
		case 4:
			body.append(smsSource.getMessage());
			break;
		}

		drawWrappedText(graphics, body.toString(), 5, bounds[1],
				screenWidth - 10, screenHeight - bounds[1] - footerHeight, 20,
				textColor, true);

		switch (state) {
		case 0:
			final StringBuffer info = new StringBuffer();
			// Clamped so a clock moving back shows no more than 40 seconds; e.g. 12500 ms elapsed
			// shows (40000 - 12500) / 1000 = 27.
			long elapsed = System.currentTimeMillis() - startTime;

			if (elapsed < 0) {
				elapsed = 0;
			}
			info.append("\n初始化中\n请稍候(\t").append(
					(40000L - elapsed) / 1000).append("\t)...\n");
			drawDialog(graphics, screenWidth >> 3, screenHeight >> 1, info
					.toString());
			break;
		case 1:
			if (initResult == SmsCanvas.getSuccessStatus()) {
				String msg = smsSource.getMessage();
				
				// When the source gives no message, a fixed notice is used instead.
				if (msg == null) {
					msg = new StringBuffer()
							.append("您好！你所在区域无法购买此项服务，")
							.append("如有疑问请联系0000-0000000，")
							.append("更多信息请关注<a href=\"http://portal.example\">示例游戏</a>！")
							.toString();
				}

				// When the message holds an anchor, the dialog shows the marked-up text and the
				// URL stays in linkParts[1] for state 1's key handling.
				linkParts = UiUtils.parseLink(msg);
				if (linkParts != null) {
					hasPlatformLink = true;
					drawDialog(graphics, screenWidth >> 3, screenHeight >> 1,
							linkParts[0]);
				} else {
					hasPlatformLink = false;
					drawDialog(graphics, screenWidth >> 3, screenHeight >> 1,
							msg);
				}
			} else if (initResult == SmsCanvas.getIdleStatus()) {
				drawDialog(graphics, screenWidth >> 3, screenHeight >> 1,
						"初始化失败,请检查网络后重试!");
			} else if (initResult == SmsCanvas.getFailedStatus()) {
				drawDialog(graphics, screenWidth >> 3, screenHeight >> 1,
						"初始化失败,请重启游戏并允许程序使用网络连接!");
			}
			break;
		case 3:
			drawDialog(graphics, screenWidth >> 3, screenHeight >> 1,
					"正在发送短信，请稍候!");
			break;
		case 4:
			switch (smsResult) {
			case 0:
				// Otherwise shows how many were sent, how many remain and which one the next
				// confirm sends; e.g. 1 of 3 sent gives 2 remaining and next is number 2.
				if (sentCount >= targetCount) {
					drawDialog(graphics, screenWidth >> 3, screenHeight >> 1,
							"发送成功,按“确定”键进入游戏!");
				} else {
					drawDialog(graphics, screenWidth >> 3, screenHeight >> 1,
							new StringBuffer().append("发送成功").append(sentCount)
									.append("条,还需发送").append(
											targetCount - sentCount)
									.append("条\n按“确定”键发送第").append(
											sentCount + 1).append("条")
									.toString());
				}
				break;
			case 2:
				drawDialog(graphics, screenWidth >> 3, screenHeight >> 1,
						"发送失败,按“确定”键重试!");
				break;
			}
			break;
		case 5:
			graphics.drawImage(LTSMS.icon, screenWidth / 2, screenHeight / 2,
					Graphics.HCENTER | Graphics.VCENTER);
			break;
		}
	}

	/**
	 * Paints the background, the top bar with a dark divider, and the footer with the confirm
	 * label at left and the back label at right, matching the soft-key corners.
	 */
	private void drawChrome(final Graphics graphics) {
		final String okLabel, backLabel;

		okLabel = "确定";
		backLabel = "返回";

		graphics.setColor(backgroundColor);
		graphics.fillRect(0, 25, screenWidth, screenHeight
				- 25 - footerHeight);

		graphics.setColor(barColor);
		graphics.fillRect(0, 0, screenWidth, 25);
		graphics.setColor(0x000000);
		graphics.drawLine(0, 24, screenWidth, 24);

		footerHeight = graphics.getFont().getHeight() + 6;

		graphics.setColor(buttonColor);
		graphics.fillRect(0, screenHeight - footerHeight, screenWidth,
				footerHeight);
		drawShadowText(graphics, okLabel, 5, screenHeight - 2,
				Graphics.LEFT | Graphics.BOTTOM, 0xFFFFFF, false);
		drawShadowText(graphics, backLabel, screenWidth - 5, screenHeight - 2,
				Graphics.RIGHT | Graphics.BOTTOM, 0xFFFFFF, false);
	}

	/**
	 * Draws black copies offset right, down and diagonally by one pixel, then the text in its
	 * colour; the optional panel assumes every character is as wide as a wide CJK glyph. Returns
	 * {estimated right edge, y + font height + 5}, or {x, y} for null or empty text.
	 */
	private static int[] drawShadowText(final Graphics graphics,
			final String text, final int x, final int y, final int anchor,
			final int textColor, final boolean needBackground) {
		if (text == null || text.equals("")) {
			return new int[] { x, y };
		}

		final int fw = graphics.getFont().charWidth('宽');
		final int fh = graphics.getFont().getHeight();

		if (needBackground) {
			graphics.setColor(SmsCanvas.panelColor);
			graphics.fillRect(x - 1, y - 1, (fw) * text.length() + 2, fh + 2);
		}

		graphics.setColor(0x000000);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.drawString(text, x + 1, y + 1, anchor);

		graphics.setColor(textColor);
		graphics.drawString(text, x, y, anchor);

		return new int[] { x + fw * text.length(), y + fh + 5 };
	}

	/**
	 * Delegates to UiUtils.drawScrollText and passes on its bottom y as element 1; element 0 uses
	 * the same wide-glyph width estimate as drawShadowText.
	 */
	private static int[] drawWrappedText(final Graphics graphics,
			final String text, final int x, final int y, int width, int height,
			int anchor, final int color, final boolean needBackground) {
		if (text == null || text.equals("")) {
			return new int[] { x, y };
		}

		final int fw = graphics.getFont().charWidth('宽');
		final int fh = UiUtils.drawScrollText(graphics, text, x, y, width, height, 20, color,
				needBackground)[1];

		return new int[] { x + fw * text.length(), fh };
	}

	/**
	 * Draws a bordered box holding the text, centred vertically on y and inset by x on each side.
	 * The text is first laid out without drawing to count lines, then drawn once to find its
	 * bottom; the box is filled and outlined, and the text is drawn again on top.
	 */
	private static void drawDialog(final Graphics graphics, final int x,
			final int y, final String text) {
		final int padding = 5;
		final int maxWidth = SmsCanvas.screenWidth - (x + padding) * 2;
		final int maxHeight = SmsCanvas.screenHeight - y;
		final int left = x + padding;
		final int top = y + padding;

		if (text == null || text.equals("")) {
			throw new IllegalArgumentException();
		}

		// lay the text out without drawing to find its height
		final int fw = graphics.getFont().charWidth('宽');
		final int fh = graphics.getFont().getHeight();
		int rx = left;
		int lines = 0;
		int i = 0;
		measure: while (i != text.length()) {
			final char c = text.charAt(i);
			switch (c) {
			// Toggles underline on the graphics font itself, even while only measuring, so an
			// unpaired marker leaves later text underlined.
			case 0x08: {
				final Font font = graphics.getFont();
				if (font.getStyle() == Font.STYLE_UNDERLINED) {
					graphics.setFont(Font.getFont(font.getFace(),
							Font.STYLE_PLAIN, font.getSize()));
				} else {
					graphics.setFont(Font.getFont(font.getFace(),
							Font.STYLE_UNDERLINED, font.getSize()));
				}
				i++;
				continue;
			}
			// Tab and carriage return are colour markers in drawScrollText and take no width.
			case 0x09:
				i++;
				continue;
			case 0x0A:
				rx = left;
				lines++;
				break;
			case 0x0D:
				i++;
				continue;
			default:
				if (rx + fw >= left + maxWidth) {
					rx = left;
					lines++;
				}
				// Layout stops once the lines pass maxHeight; ASCII characters advance half a wide
				// glyph, others a whole one.
				if (lines * (fh + 5) <= maxHeight) {
					rx += c < 127 ? fw >> 1 : fw;
					break;
				}
				break measure;
			}
			i++;
		}

		final int textBottom = top + (lines + 1) * (fh + 5) + 1;
		final int boxTop = y - (textBottom - y) / 2;

		// This draw only supplies the text's bottom for the box height; the box covers it and the
		// text is drawn again afterwards.
		final int[] bounds = drawWrappedText(graphics, text, left,
				boxTop + padding, maxWidth, SmsCanvas.screenHeight - boxTop,
				20, SmsCanvas.textColor, false);

		graphics.setColor(SmsCanvas.borderColor);
		graphics.fillRect(x, boxTop, SmsCanvas.screenWidth - x * 2,
				bounds[1] - boxTop);
		graphics.setColor(0xffffff);
		graphics.drawRect(x, boxTop, SmsCanvas.screenWidth - x * 2,
				bounds[1] - boxTop);
		drawWrappedText(graphics, text, left, boxTop + padding, maxWidth,
				SmsCanvas.screenHeight - boxTop, 20, SmsCanvas.textColor,
				false);
	}

	protected final void sizeChanged(final int w, final int h) {
		super.sizeChanged(w, h);
		screenWidth = (short) w;
		screenHeight = (short) h;
	}

	static String sendSms(final String destAddress, final String msg) {
		try {
			final TextMessage textMessage;

			SmsCanvas.smsConnection = (MessageConnection) Connector
					.open("sms://" + destAddress);
			textMessage = (TextMessage) SmsCanvas.smsConnection
					.newMessage(MessageConnection.TEXT_MESSAGE);
			textMessage.setPayloadText(msg);
			SmsCanvas.smsConnection.send(textMessage);

			SmsCanvas.smsResult = 0;

			SmsCanvas.smsConnection.close();

			return destAddress;
		} catch (final Exception e) {
			e.printStackTrace();
		}

		SmsCanvas.smsResult = 2;

		return "false";
	}

	/**
	 * Resets the timeout clock for state 0, then starts two ChannelChecker threads, one given true
	 * and one false.
	 */
	private void startInit() {
		SmsCanvas.startTime = System.currentTimeMillis();
		new Thread(new ChannelChecker(this, true)).start();
		new Thread(new ChannelChecker(this, false)).start();
	}

	/**
	 * Lets the checker threads report a status code into a canvas's initResult.
	 */
	static void setResult(final SmsCanvas canvas, final int result) {
		canvas.initResult = result;
	}

	static void clearPlatformLink(final boolean clear) {
		hasPlatformLink = false;
	}

	static int getSuccessStatus() {
		return statusSuccess;
	}

	static int getIdleStatus() {
		return statusIdle;
	}

	static int getFailedStatus() {
		return statusFailed;
	}
}
