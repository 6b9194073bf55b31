/*
 * Drawing, image loading, hit testing and link parsing for the payment screen. drawScrollText
 * wraps text, handles inline colour and underline markers and auto-scrolls, keeping its scroll
 * position in static fields shared by every caller; parseLink produces the marker format it reads.
 */
package com.garsario.channel;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class UiUtils {
	private static int scrollOffset;
	private static long scrollStartTime;
	private static String scrollText;

	/**
	 * Draws text one character at a time inside a width x height clip, wrapping on newlines and
	 * when a glyph would cross the right edge; CR toggles red, tab green, backspace underline. If
	 * the text is taller than the area, after one second the offset drops one pixel per call
	 * (applied only when scroll is true) and resets once the text has passed the top. Returns {x +
	 * width, bottom y}.
	 */
	static int[] drawScrollText(final Graphics graphics, final String text, final int x, final int y, final int width,
			final int height, final int anchor, final int defaultColor, final boolean scroll) {
		if (text == null || text.equals("")) {
			throw new IllegalArgumentException();
		}
		
		// New text restarts scrolling from the top with a fresh one-second delay.
		if (scroll && (scrollText == null || !scrollText.equals(text))) {
			scrollOffset = 0;
			scrollStartTime = System.currentTimeMillis();
			scrollText = text;
		}

		final int fw = graphics.getFont().charWidth('宽');
		final int fh = graphics.getFont().getHeight();
		int rx = x;
		
		int ry = y;
		if (scroll) {
			ry += scrollOffset;
		}
		int lines = 0;
		int color = defaultColor;
		int i = 0;
		int tmp = 0;

		graphics.setClip(x, y, width, height);
		while (i != text.length()) {
			switch (text.charAt(i)) {
			case 0x0D:
				if (color == 0xFF0000) {
					color = defaultColor;
				} else {
					color = 0xFF0000;
				}
				break;
			case 0x0A:
				rx = x;
				lines++;
				break;
			case 0x09:
				if (color == 0x00FF00) {
					color = defaultColor;
				} else {
					color = 0x00FF00;
				}
				break;
			case 0x08:
				Font font = graphics.getFont();
				if (font.getStyle() == Font.STYLE_UNDERLINED) {
					graphics.setFont(Font.getFont(font.getFace(),
							Font.STYLE_PLAIN, font.getSize()));
				} else {
					graphics.setFont(Font.getFont(font.getFace(),
							Font.STYLE_UNDERLINED, font.getSize()));
				}
				break;
			default:
				if (rx + fw >= x + width) {
					rx = x;
					lines++;
				}
				if (ry + lines * (fh + 5) <= y + height) {
					final char c = text.charAt(i);
					graphics.setColor(0x000000);
					graphics.drawString(String.valueOf(c), rx, ry + lines
							* (fh + 5) + 1, anchor);
					graphics.drawString(String.valueOf(c), rx + 1, ry + lines
							* (fh + 5), anchor);
					graphics.drawString(String.valueOf(c), rx + 1,
							ry + lines * (fh + 5) + 1, anchor);
					graphics.setColor(color);
					graphics.drawString(String.valueOf(c), rx, ry + lines
							* (fh + 5) + 1, anchor);
					tmp = c < 127 ? fw >> 1 : fw;
				} else {
					// out of the visible area: stop drawing
					i = text.length() - 1;
				}
				rx += tmp;
				break;
			}
			i++;
		}
		
		if ((lines + 1) * (fh + 5) + 1 > height
				&& System.currentTimeMillis() - scrollStartTime > 1000) {
			scrollOffset--;
		}
		if (ry + (lines + 1) * (fh + 5) + 1 <= y) {
			scrollOffset = 0;
		}
		// Restores the full-screen clip so later drawing is not cut to this area.
		graphics.setClip(0, 0, SmsCanvas.screenWidth, SmsCanvas.screenHeight);
		
		return new int[]{x + width, ry + (lines + 1) * (fh + 5) + 1};
	}

	/**
	 * Loads /com/garsario/channel/bin/<name>.png, returning null if loading fails.
	 */
	static final Image loadImage(final String name) {
		Image img = null;

		try {
			img = Image.createImage(new StringBuffer(
					"/com/garsario/channel/bin/").append(name).append(".png")
					.toString());
		} catch (final Exception e) {
		}
		return img;
	}

	/** rect holds left, top, right, bottom. */
	static final boolean hitTestRect(final int x, final int y,
			final short[] rect) {
		// Hits when x is in [left, right) and y in [top, bottom); negative width or height never
		// hits. E.g. with {0, 280, 40, 320}, (10, 300) hits and (40, 300) does not.
		final int w = rect[2] - rect[0];
		final int h = rect[3] - rect[1];
		if ((w | h) < 0) {
			return false;
		}

		if (x < rect[0] || y < rect[1]) {
			return false;
		}

		final int right = w + rect[0];
		final int bottom = h + rect[1];
		if ((right >= rect[0] && right <= x)
				|| (bottom >= rect[1] && bottom <= y)) {
			return false;
		}
		return true;
	}

	/**
	 * Splits the first <a href="...">text</a> into {display text, URL, link text}, wrapping the
	 * link text in CR and backspace markers so drawScrollText shows it red and underlined. E.g.
	 * "ab<a href=\"u\">go</a>!" gives display "ab", CR, BS, "go", BS, CR, "!", then "u" and "go".
	 * Returns null when there is no anchor or a closing part is missing.
	 */
	static final String[] parseLink(final String platformMsg) {
		try {
			int posLink, posUrlStart, posUrlEnd, posLinkStart, posLinkEnd;
			String displayText;
			final String[] urls = new String[3];
			StringBuffer cleanDisplayText;

			posLink = platformMsg.indexOf("<a href=\"");
			if (posLink != -1) {
				cleanDisplayText = new StringBuffer();
				cleanDisplayText.append(platformMsg.substring(0, posLink));

				posUrlStart = posLink + "<a href=\"".length();
				posUrlEnd = platformMsg.indexOf("\">", posLink);
				urls[1] = platformMsg.substring(posUrlStart, posUrlEnd);

				posLinkStart = posUrlEnd + 2;
				posLinkEnd = platformMsg.indexOf("</a>");
				urls[2] = platformMsg.substring(posLinkStart, posLinkEnd);

				cleanDisplayText.append(((char) 0x0D));
				cleanDisplayText.append(((char) 0x08));
				cleanDisplayText.append(urls[2]);
				cleanDisplayText.append(((char) 0x08));
				cleanDisplayText.append(((char) 0x0D));

				// Text after </a> is appended only when some exists.
				if (posLinkEnd + "</a>".length() != platformMsg.length()) {
					cleanDisplayText.append(platformMsg
							.substring(posLinkEnd + "</a>".length()));
				}

				displayText = cleanDisplayText.toString();
				urls[0] = displayText;

				return urls;
			}
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}
}
