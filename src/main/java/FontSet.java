/*
 * Creates three shared LCDUI fonts once at class load and derives line metrics from the small font
 * for text layout.
 */
import javax.microedition.lcdui.Font;

public final class FontSet {
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

    public static final int fontHeight;
    public static final int charWidth;
    public static final int baselineOffset;

    private static final int baseline;
    
    static {
	fontHeight = smallFont.getHeight() - 1;
	charWidth = smallFont.stringWidth("宽");
	baseline = smallFont.getBaselinePosition();
	// Distance from a line's vertical centre to the baseline. For example, height 16 gives
	// fontHeight 15 and half 7, so baseline 13 gives 6.
	baselineOffset = (baseline - (fontHeight >> 1));
    }
}
