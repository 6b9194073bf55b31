/*
 * Static helpers: random chances, tests on rectangles held as left, top, right, bottom, an integer
 * square root, and a table-based angle in 256 steps a turn. They also draw outlined text and
 * digits from an image strip on the 240 by 320 screen, and load PNG images and WAV players from
 * /res, with fallbacks when loading fails.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Dice, rectangles (left, top, right, bottom), integer maths, text and resource loading. */
public final class MathUtil
{
    /**
     * One generator is shared by both chance methods.
     */
    private static final Random random = new Random();
    // atan(i / 32) in 256 steps a turn
    private static final byte[] atanTable = {0,1,3,4,5,6,8,9,10,11,12,13,15,16,17,18,19,20,21,22,23,24,25,25,26,27,28,29,29,30,31,31,32};

    /** True with p percent. */
    public static final boolean chance(int p)
    {
        return chance(p, 100);
    }

    /** True a times in b. */
    public static final boolean chance(int a, int b)
    {
        if(b <= 0)
            return false;
        // The mask clears the sign bit, so the remainder lies in 0..b-1; chance(30) is true for 30
        // of the 100 remainders, and a at or above b is always true.
        return (random.nextInt() & 0x7fffffff) % b < a;
    }

    public static final boolean intersects(short a[], short b[])
    {
        // Edges are inclusive, so rectangles that only touch count as intersecting.
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    public static final boolean isInside(int x, int y, short rect[])
    {
        return x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3];
    }

    public static final void offsetRect(short rect[], int dx, int dy)
    {
        rect[0] += dx;
        rect[1] += dy;
        rect[2] += dx;
        rect[3] += dy;
    }

    public static final int sqrt(int n)
    {
        // Zero and negative input give 0.
        if(n <= 0)
            return 0;
        int x = n;
        int y = (x + 1) >> 1;
        while(y < x)
        {
            x = y;
            // Newton steps down to the floor root: n 10 goes 10, 5, 3, then stops at 3.
            y = (x + n / x) >> 1;
        }
        return x;
    }

    /** Direction of (dx, dy) in 256 steps a turn: 0 right, 64 down, 128 left, 192 up. */
    public static final int angle(int dx, int dy)
    {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        if(ax == 0 && ay == 0)
            return 0;
        // The smaller side over the larger, scaled by 32, indexes the table's 0..32 range; when
        // the step is steeper than 45 degrees, the angle is taken from 64 instead.
        int a = ay <= ax ? atanTable[ay * 32 / ax] : 64 - atanTable[ax * 32 / ay];
        // Mirrors into the left half, then the upper half; & 0xff turns 256 into 0.
        if(dx < 0)
            a = 128 - a;
        if(dy < 0)
            a = 256 - a;
        return a & 0xff;
    }

    public static final void drawText(Graphics g, String text, int x, int y, int anchor, int color, int outline)
    {
        g.setColor(outline);
        // Four copies offset by one pixel in the outline colour form a border under the text.
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** Draws value with the digits 0-9 laid side by side in img, at rect {id, x, y, w, h}. */
    public static final void drawNumber(Graphics g, Image img, int value, int rect[])
    {
        String digits = String.valueOf(value);
        if(img == null)
        {
            g.setColor(0xffffff);
            g.drawString(digits, rect[1], rect[2], Graphics.TOP | Graphics.LEFT);
            return;
        }
        // The strip holds ten digits of equal width, side by side.
        int w = img.getWidth() / 10;
        int h = img.getHeight();
        for(int i = 0; i < digits.length(); i++)
        {
            int d = digits.charAt(i) - '0';
            int x = rect[1] + i * w;
            g.setClip(x, rect[2], w, h);
            // The clip shows one cell; the strip is shifted left by d cells so digit d falls in
            // it.
            g.drawImage(img, x - d * w, rect[2], Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 240, 320);
    }

    public static final void fillAlphaRect(Graphics g, int x, int y, int w, int h, int argb)
    {
        // One row of colour is drawn h times with alpha processing, so argb's alpha blends the
        // fill.
        int row[] = new int[w];
        for(int i = 0; i < w; i++)
            row[i] = argb;
        for(int j = 0; j < h; j++)
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
    }

    /** Loads /res/name.png; null when it is missing (reported when required). */
    public static final Image loadImage(String name, boolean required)
    {
        try
        {
            return Image.createImage((new StringBuffer()).append("/res/").append(name).append(".png").toString());
        }
        catch(Exception e)
        {
            if(required)
                System.out.println((new StringBuffer()).append("missing image ").append(name).toString());
        }
        return null;
    }

    /** A player for the WAV /res/name; a silent one where the phone has no sound line. */
    public static final Player createPlayer(String name)
    {
        InputStream is = null;
        Player p = null;
        try
        {
            is = "a".getClass().getResourceAsStream((new StringBuffer()).append("/res/").append(name).toString());
            // Typed as WAV, and prefetched so a failure shows up here rather than on first play.
            p = Manager.createPlayer(is, "audio/x-wav");
            p.prefetch();
            return p;
        }
        catch(Exception e)
        {
            // On failure the half-made player and the stream are released, and a SilentPlayer
            // stands in.
            if(p != null)
                p.close();
            close(is);
            return new SilentPlayer();
        }
    }

    /** Closes a stream that was opened. */
    public static final void close(InputStream is)
    {
        try
        {
            // A failure on close is ignored.
            if(is != null)
                is.close();
        }
        catch(Exception e) { }
    }
}
