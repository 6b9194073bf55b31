/*
 * Runs a stack of menu screens on a 240x320 canvas: a main menu, a saves list, a two-row settings
 * page and two scrolling text pages, with ids 0 to 4. pushMenu adds a menu or cuts the stack back
 * to an existing entry, then runs that menu's setup in openMenu. update passes input only to the
 * top menu, while paintStack paints every menu on the stack from the bottom up. Menu state lives
 * in static fields shared with Game and KeyInput. loadImages must run before any background is
 * drawn, because drawSpriteLayer reads menuImages by index.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main menu, save browser, settings, help, and background rendering.
 */
public final class MenuScreen {
    /**
     * Definition rows for buildTileGroups: a negative first value marks a row as usable, and
     * values 4 and 5 are read as width and height.
     */
    private static final short[][] tileDefs = new short[0][];
    /**
     * Indexed [layer][row][col]; each cell is a flat run of triples (definition index, x, y), with
     * x and y measured from the screen centre.
     */
    public static final short[][][][] tileLayers = new short[0][][][];
    /**
     * Maps the decimal string of layer<<16 | row<<8 | col to an int[][] of {id, left, top, w, h}
     * rows built by buildTileGroups.
     */
    private static Hashtable tileGroups;
    /**
     * Id of the top menu, or -1 when the stack is empty; updateMenu and paintMenu dispatch ids 0
     * to 4.
     */
    public static int currentMenu;
    /**
     * Menu ids from the bottom (index 0) up to menuDepth; popMenu does not clear the slots above
     * the top.
     */
    private static int[] menuStack;
    private static int menuDepth;
    private static final String[] optionKeys;
    /**
     * Same three-byte layout as navState, sized for optionKeys.
     */
    private static byte[] optionState;
    private static final String[] menuLabels;
    /**
     * Main-menu selection as {selected index, item count, mode}, written by initState and moved by
     * pollMenuInput.
     */
    private static byte[] navState;
    /**
     * While true, updateMainMenu ignores normal navigation and waits only for confirm (quit) or
     * back (cancel).
     */
    private static boolean logoutPending;
    /**
     * Rects in this class use indexes 1 to 4 as x, y, width, height; index 0 is not read by the
     * drawing code.
     */
    public static int[] listRect;
    /**
     * Vertical shift passed to drawWrappedText on the text pages; it starts at listRect[4] (275)
     * and drops by 3 on each paint.
     */
    private static int scrollOffset;
    public static int frameTick;
    /**
     * Four groups of rects in the same {_, x, y, w, h} form, chosen through getHitArea.
     */
    private static int[][][] hitAreas;
    /**
     * Settings focus: true while the difficulty row is active.
     */
    public static boolean subPageOpen;
    /**
     * Settings focus: true while the sound row is active; updateSettings keeps at most one of
     * these two flags set.
     */
    public static boolean settingsOpen;
    /**
     * Filled lazily by loadImages, one image per imagePaths entry, at the same index.
     */
    public static Image[] menuImages;
    public static String[] imagePaths;
    /**
     * Each row is {image index, srcX, srcY, w, h} with an optional sixth value picking the
     * transform in drawRotatedSprite.
     */
    public static short[][] spriteRects;
    /**
     * Indexed [layer][row][col]; each cell holds triples (sprite id, dx, dy), and a one-value cell
     * draws that sprite with no offset.
     */
    public static short[][][][] spriteLayouts;

    static {
        menuStack = new int[15];
        menuDepth = -1;
        currentMenu = -1;
        // Fills the stack with -1 so unused slots never hold a valid menu id.
        for (int idx = menuStack.length - 1; idx >= 0; idx--) {
            menuStack[idx] = -1;
        }
        buildTileGroups();
        optionKeys = new String[]{"xx", "yy"};
        optionState = new byte[3];
        initState(optionState, optionKeys.length, 0);
        menuLabels = new String[]{"Chơi mới", "Cuộc giao tranh", "Hồ sơ", "Tùy chọn", "Giúp đỡ", "Tác giả", "Ra"};
        navState = new byte[3];
        // Seven labels give a wrapping selection range of 0 to 6.
        initState(navState, menuLabels.length, 0);
        listRect = new int[]{-1, 5, 5, 230, 275};
        frameTick = 0;
        // The fourth group is a text band built from FontSet metrics: inset one character width on
        // each side and two font heights tall, centred on y = 160.
        hitAreas = new int[][][]{{{-1, 0, 262, 240, 58}, {-1, 0, 246, 16, 16}}, {{-1, 0, 0, 240, 58}, {-1, 224, 246, 16, 16}}, {{-1, 0, 262, 240, 58}, {-1, 0, 246, 16, 16}}, {{-1, FontSet.charWidth, 160 - FontSet.fontHeight, 240 - 2 * FontSet.charWidth, 2 * FontSet.fontHeight}}};
        subPageOpen = false;
        settingsOpen = false;
        imagePaths = new String[]{"ui/menu"};
        spriteRects = new short[][]{{0, 0, 0, 240, 320}};
        spriteLayouts = new short[][][][]{{{{0, 0, 0}}}, {{{0, 0, 0}}}};
    }

    /**
     * Sets the selection to 0 and stores count and mode as bytes, so counts above 127 would not
     * fit.
     */
    private static void initState(byte[] state, int count, int mode) {
        state[0] = 0;
        state[1] = (byte) count;
        state[2] = (byte) mode;
    }

    /** Moves the selection with up/down; returns -1 on confirm, -2 on back, else 0. */
    private static int pollMenuInput(byte[] state) {
        int result = 0;
        if (state[2] == 0 && KeyInput.isPressed(4) || state[2] == 1 && KeyInput.isPressed(4)) {
            // The pre-decrement stores the new value before the test reads it back; with 7 items,
            // index 0 becomes -1 and wraps to 6.
            state[0] = --state[0] < 0 ? (byte) (state[1] - 1) : state[0];
        }
        if (state[2] == 0 && KeyInput.isPressed(8) || state[2] == 1 && KeyInput.isPressed(8)) {
            // With 7 items, index 6 becomes 7, which is above 6, so the selection wraps to 0.
            state[0] = ++state[0] > state[1] - 1 ? (byte) 0 : state[0];
        }
        // Confirm is tested before back, so if both are reported in one frame the call returns -1.
        if (KeyInput.isPressed(327680)) {
            result = -1;
        } else if (KeyInput.isPressed(131072)) {
            result = -2;
        }
        return result;
    }

    /** Preloads menu images. */
    public static final void enter() {
        loadImages();
    }

    /**
     * For every tileLayers cell it matches each triple's definition index against the rows flagged
     * in tileDefs and turns its centre point into a screen rect. Example: w = 20, h = 10 at (0, 0)
     * gives left 0 - 10 + 120 = 110 and top 0 - 5 + 160 = 155. Cells that match nothing get no
     * entry in tileGroups.
     */
    private static void buildTileGroups() {
        tileGroups = new Hashtable();
        Hashtable defs = new Hashtable();
        for (int i = 0; i < tileDefs.length; i++) {
            if (tileDefs[i][0] < 0) {
                defs.put(String.valueOf(i), tileDefs[i]);
            }
        }
        if (defs.size() == 0) {
            return;
        }
        for (int layer = 0; layer < tileLayers.length; layer++) {
            for (int row = 0; row < tileLayers[layer].length; row++) {
                for (int col = 0; col < tileLayers[layer][row].length; col++) {
                    Vector group = new Vector();
                    int entryCount;
                    // A cell shorter than three values is still read once, at index 0.
                    int loopCount = (entryCount = tileLayers[layer][row][col].length / 3) == 0 ? 1 : entryCount;
                    for (int entry = 0; entry < loopCount; entry++) {
                        String key = String.valueOf(tileLayers[layer][row][col][entry * 3]);
                        if (defs.containsKey(key)) {
                            short[] def;
                            short id = (def = (short[]) defs.get(key))[0];
                            short w = def[4];
                            short h = def[5];
                            short x = tileLayers[layer][row][col][entry * 3 + 1];
                            short y = tileLayers[layer][row][col][entry * 3 + 2];
                            group.addElement(new int[]{id, x - (w >> 1) + 120, y - (h >> 1) + 160, w, h});
                        }
                    }
                    if (group.size() != 0) {
                        int groupData[][] = new int[group.size()][5];
                        int fromIdx = 0;
                        int i = 0;
                        while (i < groupData.length) {
                            groupData[i] = (int[]) group.elementAt(fromIdx);
                            i++;
                            fromIdx++;
                        }
                        // Example key: layer 1, row 2, col 3 packs to 65536 + 512 + 3 = 66051.
                        // Rows or columns above 255 would overlap the next field.
                        tileGroups.put(String.valueOf(layer << 16 | row << 8 | col), groupData);
                    }
                }
            }
        }
    }

    /**
     * Turns a MIDP Graphics anchor combination into the matching point of a rect, for example 3 =
     * HCENTER|VCENTER gives the centre and 40 = BOTTOM|RIGHT gives the bottom-right corner.
     * Anchors not listed here return (0, 0). Case 65 (BASELINE|HCENTER) takes the vertical centre
     * and adds FontSet.baselineOffset.
     */
    private static int[] anchorPoint(int[] rect, int anchor) {
        int[] point = new int[2];
        switch (anchor) {
            default:
                break;
            case 3:
                point[0] = rect[1] + (rect[3] >> 1);
                point[1] = rect[2] + (rect[4] >> 1);
                break;
            case 40:
                point[0] = rect[1] + rect[3];
                point[1] = rect[2] + rect[4];
                break;
            case 36:
                point[0] = rect[1];
                point[1] = rect[2] + rect[4];
                break;
            case 33:
                point[0] = rect[1] + (rect[3] >> 1);
                point[1] = rect[2] + rect[4];
                break;
            case 24:
                point[0] = rect[1] + rect[3];
                point[1] = rect[2];
                break;
            case 6:
                point[0] = rect[1];
                point[1] = rect[2] + (rect[4] >> 1);
                break;
            case 65:
                point[0] = rect[1] + (rect[3] >> 1);
                point[1] = rect[2] + (rect[4] >> 1) + FontSet.baselineOffset;
                break;
            case 10:
                point[0] = rect[1] + rect[3];
                point[1] = rect[2] + (rect[4] >> 1);
                break;
            case 17:
                point[0] = rect[1] + (rect[3] >> 1);
                point[1] = rect[2];
                break;
            case 20:
                point[0] = rect[1];
                point[1] = rect[2];
                break;
        }
        return point;
    }

    /**
     * Breaks text into lines by adding up character widths from the current font. An '&' forces a
     * break, and going past area[3] steps back one character so it starts the next line. Each line
     * is drawn at the anchor point of a row fontHeight + 2 tall, shifted down by dy. Returns the y
     * just below the last line, not counting dy; with area y = 5, three lines and fontHeight 12
     * that is 5 + 3 * 14 = 47. Text with no characters returns 0.
     */
    public static final int drawWrappedText(Graphics graphics, String text, int dy, int[] area, int anchor) {
        String line = null;
        int lineWidth = 0;
        int lx = area[1];
        int ly = area[2];
        int maxWidth = area[3];
        int lastY = 0;
        int lineStart = 0;
        for (int ci = 0; ci < text.length(); ci++) {
            lineWidth += graphics.getFont().charWidth(text.charAt(ci));
            if (text.charAt(ci) == '&') {
                line = text.substring(lineStart, ci);
                lineStart = ci + 1;
                lineWidth = 0;
            } else if (lineWidth > maxWidth) {
                // Stepping back makes the loop's next ci++ revisit the character that overflowed,
                // so its width is counted again on the new line.
                ci--;
                line = text.substring(lineStart, ci + 1);
                lineWidth = 0;
                lineStart = ci + 1;
            } else if (ci == text.length() - 1) {
                line = text.substring(lineStart, ci + 1);
                lineWidth = 0;
            }
            if (line != null) {
                // Clips to the whole area, not to the current row, then restores the full 240x320
                // screen after each line.
                graphics.setClip(area[1], area[2], area[3], area[4]);
                int[] point = anchorPoint(new int[]{-1, lx, ly, area[3], FontSet.fontHeight + 2}, anchor);
                graphics.drawString(line, point[0], point[1] + dy, anchor);
                lastY = ly += FontSet.fontHeight + 2;
                line = null;
                graphics.setClip(0, 0, 240, 320);
            }
        }
        return lastY;
    }

    public static final void update() {
        updateMenu(currentMenu);
    }

    /**
     * Drawing bottom to top lets upper menus paint over the ones beneath them.
     */
    public static final void paintStack(Graphics graphics) {
        for (int idx = 0; idx <= menuDepth; idx++) {
            paintMenu(graphics, menuStack[idx]);
        }
    }

    /**
     * If the menu is already on the stack, the stack is cut back to it and the menus above it are
     * dropped, so no duplicates appear. Example: stack [0, 2] and pushMenu(0) leaves [0]. openMenu
     * runs in both cases, so setup such as resetting the scroll happens again.
     */
    public static final void pushMenu(int menu) {
        int found = 0;
        int idx = 0;
        while (idx <= menuDepth) {
            if (menuStack[idx] != menu) {
                idx++;
            } else {
                found = 1;
                menuDepth = idx;
                currentMenu = menuStack[menuDepth];
                break;
            }
        }
        if (found == 0) {
            currentMenu = menu;
            menuDepth++;
            menuStack[menuDepth] = currentMenu;
        }
        openMenu(currentMenu);
    }

    /**
     * The menu underneath does not get openMenu again. menuDepth is held at -1 so that later
     * pushes start at slot 0.
     */
    private static void popMenu() {
        menuDepth--;
        if (menuDepth >= 0) {
            currentMenu = menuStack[menuDepth];
        } else {
            currentMenu = -1;
            if (menuDepth < -1) {
                menuDepth = -1;
            }
        }
    }

    private static final void updateMainMenu() {
        if (logoutPending) {
            if (KeyInput.isPressed(327680)) {
                popMenu();
                Game.quit();
                return;
            } else if (KeyInput.isPressed(131072)) {
                logoutPending = false;
                return;
            } else {
                return;
            }
        }
        // Items 0 and 1 both start level 0. Items 2 to 5 pop the main menu before pushing menu 1
        // to 4, so the main menu is not painted under them. Item 6 only raises the exit prompt.
        switch (pollMenuInput(navState)) {
            default:
                break;
            case -1:
                switch (navState[0]) {
                    default:
                        break;
                    case 0:
                        Game.levelIndex = 0;
                        popMenu();
                        Game.startLevel(0);
                        break;
                    case 1:
                        Game.levelIndex = 0;
                        popMenu();
                        Game.startLevel(0);
                        break;
                    case 2:
                        popMenu();
                        pushMenu(1);
                        break;
                    case 3:
                        popMenu();
                        pushMenu(2);
                        break;
                    case 4:
                        popMenu();
                        pushMenu(3);
                        break;
                    case 5:
                        popMenu();
                        pushMenu(4);
                        break;
                    case 6:
                        logoutPending = true;
                        break;
                }
                break;
        }
    }

    private static final void paintMainMenu(Graphics graphics) {
        // Draws background layer 0 centred on the screen centre (120, 160).
        drawSpriteLayer(graphics, 0, 0, 0, 120, 160);
        graphics.setColor(0xffffff);
        // Only the selected label is shown, bottom-centred (anchor 33) at y = 300.
        graphics.drawString(menuLabels[navState[0]], 120, 300, 33);
        if (logoutPending) {
            graphics.setColor(0xffffff);
            graphics.drawString("Đăng xuất? Truy cập portal.example ", 120, 160, 65);
        }
    }

    private static final void resetHelpScroll() {
        scrollOffset = listRect[4];
    }

    private static final void updateHelp() {
        if (KeyInput.isPressed(131072)) {
            popMenu();
            pushMenu(0);
        }
    }

    /**
     * Scrolls the help text up by 3 pixels per paint through a translucent black overlay.
     * drawRotatedSprite sets its own clip and restores the full screen, so the overlay covers all
     * 240x320.
     */
    private static final void paintHelp(Graphics graphics) {
        frameTick++;
        graphics.setClip(0, 0, 120, 160);
        drawSpriteLayer(graphics, 1, 0, 0, 120, 160);
        MathUtil.fillAlphaRect(graphics, 0, 0, 240, 320, 0x66000000);
        graphics.setColor(0xffffff);
        int textHeight = drawWrappedText(graphics, "Điều khiển Menu Chính: Phím mũi tên — Các tùy chọn di chuyển; Phím mềm trái — Xác nhận; Phím mềm phải — Quay lại. Điều khiển Trò chơi: Phím mũi tên hoặc (phím 1, 3, 7, 9, 2, 4, 6, 8) — Điều khiển chuyển động của nhân vật chính; Nhấn phím mũi tên hai lần hoặc (nhấn phím 1, 3, 7, 9, 2, 4, 6, 8 hai lần) — Điều khiển nhân vật chính chạy; Phím giữa hoặc (phím 5) — Tấn công; Phím * — Nhảy; Phím O hoặc (phím xuống + phím lên + phím tấn công) — Kỹ năng đá móc; Phím # hoặc (phím * + phím tấn công) — Chiêu cuối Xoay tròn; Nhấn phím trái/phải khi tóm lấy kẻ địch hoặc (Đấm + Trái, Đấm + Phải) — Ném kẻ địch; Nhấn phím lên/xuống khi tấn công hoặc (Đấm + Lên, Đấm + Xuống) — Ném kẻ địch; Nhấn phím trái/phải khi nhảy hoặc (Trái + Đấm, Phải + Đấm) — Đá trượt trên không.",
                scrollOffset -= 3, listRect, 20);
        // Resets once the last line has moved above the top. Example: with a returned height of
        // 300, lines sit at y + scrollOffset, so the reset happens when scrollOffset drops below
        // -300.
        if (-scrollOffset > textHeight) {
            scrollOffset = listRect[4];
        }
        // Anchor 0 is treated as TOP|LEFT by MIDP, which puts the menu soft-key label near the
        // bottom-right corner.
        graphics.drawString("T.đơn", 204, 290, 0);
    }

    private static final void resetScrollTop() {
        scrollOffset = listRect[4];
    }

    private static final void updateAbout() {
        if (KeyInput.isPressed(131072)) {
            popMenu();
            pushMenu(0);
        }
    }

    /**
     * Uses the same scroll cycle as paintHelp, but the text is centred with anchor 65
     * (BASELINE|HCENTER).
     */
    private static final void paintAbout(Graphics graphics) {
        graphics.setClip(0, 0, 120, 160);
        drawSpriteLayer(graphics, 1, 0, 0, 120, 160);
        MathUtil.fillAlphaRect(graphics, 0, 0, 240, 320, 0x66000000);
        graphics.setColor(0xffffff);
        int textHeight = drawWrappedText(graphics, "", scrollOffset -= 3, listRect, 65);
        if (-scrollOffset > textHeight) {
            scrollOffset = listRect[4];
        }
        graphics.drawString("T.đơn", 204, 290, 0);
    }

    /**
     * Fills the first rect of a hit-area group black and outlines it in green. The width and
     * height are reduced by one so the drawRect border stays inside the filled area.
     */
    public static final void drawSelection(Graphics graphics, int id) {
        int[] rect = getHitArea(id)[0];
        graphics.setColor(0);
        graphics.fillRect(rect[1], rect[2], rect[3], rect[4]);
        graphics.setColor(0x52eb52);
        graphics.drawRect(rect[1], rect[2], rect[3] - 1, rect[4] - 1);
    }

    /**
     * Only the four ids listed select a group; any other id returns null.
     */
    public static final int[][] getHitArea(int id) {
        switch (id) {
            case 327680:
                return hitAreas[0];
            case 327681:
                return hitAreas[1];
            case 327682:
                return hitAreas[2];
            case 327683:
                return hitAreas[3];
            default:
                return null;
        }
    }

    /**
     * Runs per-menu setup: the saves list loads its records and images, settings put focus on the
     * sound row, and both text pages restart their scroll. The main menu needs no setup.
     */
    private static void openMenu(int menu) {
        switch (menu) {
            case 1:
                startGame();
                break;
            case 2:
                openSettings();
                break;
            case 3:
                resetHelpScroll();
                break;
            case 4:
                resetScrollTop();
                break;
            case 0:
                break;
        }
    }

    /**
     * Ids without a case, including -1 for an empty stack, do nothing.
     */
    private static void updateMenu(int menu) {
        switch (menu) {
            case 0:
                updateMainMenu();
                break;
            case 1:
                updateSaves();
                break;
            case 2:
                updateSettings();
                break;
            case 3:
                updateHelp();
                break;
            case 4:
                updateAbout();
                break;
        }
    }

    private static void paintMenu(Graphics graphics, int menu) {
        switch (menu) {
            case 0:
                paintMainMenu(graphics);
                break;
            case 1:
                paintSaves(graphics);
                break;
            case 2:
                paintSettings(graphics);
                break;
            case 3:
                paintHelp(graphics);
                break;
            case 4:
                paintAbout(graphics);
                break;
        }
    }

    /** Loads the saved records into the save browser and loads its images. */
    public static final void startGame() {
        Game.loadRecords();
        // The pager is sized from the records just loaded, so loadRecords must come first.
        Game.recordPager = new Pager(Game.records.length, 10);
        Game.numberImage = MathUtil.loadImage("shizi", true);
        Game.fontImage = MathUtil.loadImage("font", true);
    }

    private static final void updateSaves() {
        if (KeyInput.isPressed(131072)) {
            popMenu();
            pushMenu(0);
        }
    }

    /**
     * Lists up to one page of saved records: a row number, the label in records[row][1] and the
     * number in records[row][2]. Row n is drawn at y = 42 + 20n, with its boxes 4 pixels lower;
     * for row 3 that is 102 and 106.
     */
    private static final void paintSaves(Graphics graphics) {
        graphics.fillRect(0, 0, 160, 240);
        graphics.fillRect(160, 0, 160, 240);
        graphics.setClip(0, 0, 120, 160);
        drawSpriteLayer(graphics, 1, 0, 0, 120, 160);
        MathUtil.fillAlphaRect(graphics, 0, 0, 240, 320, 0x66000000);
        // With no records, one centred message is shown in place of the rows.
        if (Game.records.length != 0) {
            byte pageSize = Game.recordPager.getPageSize();
            for (int row = 0; row < pageSize; row++) {
                graphics.setColor(0xffffff);
                graphics.drawString(new StringBuffer().append(" ").append(row + 1).append(" ").toString(), 30, 42 + row * 20, 0);
                Game.drawLabel(graphics, Game.records[row][1], new int[]{0, 70, 46 + row * 20, 55, 12}, 0);
                MathUtil.drawNumber(graphics, Game.numberImage, Game.records[row][2], new int[]{0, 150, 46 + row * 20, 55, 12});
                // Restores the full-screen clip after each row's label and number are drawn.
                graphics.setClip(0, 0, 240, 320);
            }
        } else {
            graphics.drawString("Không còn bất kỳ hồ sơ nào được lưu giữ về Thế vận hội Nova.", 120, 160, 17);
        }
        graphics.drawString("T.đơn", 204, 290, 0);
    }

    public static final void openSettings() {
        subPageOpen = false;
        settingsOpen = true;
    }

    /**
     * One pair of key masks moves focus between the two rows, back saves the settings and returns
     * to the main menu, and three other masks flip the setting in the focused row. The row to flip
     * is chosen before the focus change in the same call, so a focus key and a toggle key pressed
     * together still flip the row that was focused before.
     */
    private static final void updateSettings() {
        if (settingsOpen) {
            if (KeyInput.isPressed(65) || KeyInput.isPressed(4098)) {
                settingsOpen = false;
                subPageOpen = true;
            }
            if (KeyInput.isPressed(131072)) {
                Game.saveSettings();
                popMenu();
                pushMenu(0);
                return;
            } else if (KeyInput.isPressed(65536) || KeyInput.isPressed(262144) || KeyInput.isPressed(512)) {
                Game.soundOn = !Game.soundOn;
                return;
            } else {
                return;
            }
        } else if (subPageOpen) {
            if (KeyInput.isPressed(65) || KeyInput.isPressed(4098)) {
                subPageOpen = false;
                settingsOpen = true;
            }
            if (KeyInput.isPressed(131072)) {
                Game.saveSettings();
                popMenu();
                pushMenu(0);
                return;
            } else if (KeyInput.isPressed(65536) || KeyInput.isPressed(262144) || KeyInput.isPressed(512)) {
                Game.hardMode = !Game.hardMode;
                return;
            } else {
                return;
            }
        } else {
            return;
        }
    }

    /**
     * The focused row is drawn in white and the other row in grey (0xa7a7a7).
     */
    private static final void paintSettings(Graphics graphics) {
        graphics.setClip(0, 0, 120, 160);
        if (settingsOpen) {
            drawSpriteLayer(graphics, 1, 0, 0, 120, 160);
            MathUtil.fillAlphaRect(graphics, 0, 0, 240, 320, 0x66000000);
            graphics.setColor(0xffffff);
            if (Game.soundOn) {
                graphics.drawString("Âm thanh: có", 120, 140, 17);
            } else {
                graphics.drawString("Âm thanh: không", 120, 140, 17);
            }
            graphics.setColor(0xa7a7a7);
            if (Game.hardMode) {
                graphics.drawString("Độ khó: Khó", 120, 180, 17);
            } else {
                graphics.drawString("Độ khó: Dễ", 120, 180, 17);
            }
        } else if (subPageOpen) {
            drawSpriteLayer(graphics, 1, 0, 0, 120, 160);
            MathUtil.fillAlphaRect(graphics, 0, 0, 240, 320, 0x66000000);
            graphics.setColor(0xa7a7a7);
            if (Game.soundOn) {
                graphics.drawString("Âm thanh: có", 120, 140, 17);
            } else {
                graphics.drawString("Âm thanh: không", 120, 140, 17);
            }
            graphics.setColor(0xffffff);
            if (Game.hardMode) {
                graphics.drawString("Độ khó: Khó", 120, 180, 17);
            } else {
                graphics.drawString("Độ khó: Dễ", 120, 180, 17);
            }
        }
        graphics.setColor(0xffffff);
        graphics.drawString("T.đơn", 204, 290, 0);
    }

    /**
     * Does nothing if the images are already loaded, so it can be called on every entry.
     */
    public static final void loadImages() {
        if (menuImages == null) {
            menuImages = new Image[imagePaths.length];
            for (int idx = 0; idx < menuImages.length; idx++) {
                menuImages[idx] = MathUtil.loadImage(imagePaths[idx], true);
            }
        }
    }

    /**
     * Drops every reference; the next loadImages call loads the images again.
     */
    public static final void unloadImages() {
        if (menuImages != null) {
            for (int idx = 0; idx < menuImages.length; idx++) {
                if (menuImages[idx] != null) {
                    menuImages[idx] = null;
                }
            }
            menuImages = null;
        }
    }

    /**
     * Draws every triple in cell [layer][row][col], centring each sprite on (baseX + dx, baseY +
     * dy). Returns the next column index in that row, wrapping to 0 after the last, so callers can
     * step through frames. Example: with three columns, col 1 returns 2 and col 2 returns 0. A
     * 240x320 sprite centred at (120, 160) lands with its top-left at (0, 0).
     */
    public static final int drawSpriteLayer(Graphics graphics, int layer, int row, int col, int baseX, int baseY) {
        int length = spriteLayouts[layer][row].length;
        int count;
        if ((count = spriteLayouts[layer][row][col].length / 3) == 0) {
            count = 1;
        }
        for (int entry = 0; entry < count; entry++) {
            short dy;
            short dx;
            if (spriteLayouts[layer][row][col].length == 1) {
                dx = 0;
                dy = 0;
            } else {
                dx = spriteLayouts[layer][row][col][entry * 3 + 1];
                dy = spriteLayouts[layer][row][col][entry * 3 + 2];
            }
            short spriteId = spriteLayouts[layer][row][col][entry * 3];
            short rotation = 0;
            // Rows with only five values draw with transform 0.
            if (spriteRects[spriteId].length > 5) {
                rotation = spriteRects[spriteId][5];
            }
            drawRotatedSprite(graphics, menuImages[spriteRects[spriteId][0]], spriteRects[spriteId][1], spriteRects[spriteId][2], spriteRects[spriteId][3], spriteRects[spriteId][4], baseX + dx - spriteRects[spriteId][3] / 2, baseY + dy - spriteRects[spriteId][4] / 2, 20, rotation);
        }
        if (col >= length - 1) {
            col = 0;
        } else {
            col++;
        }
        return col;
    }

    /**
     * Draws a w x h piece of an atlas image by clipping to the destination rect and offsetting the
     * whole image. Example for transform 0: src (10, 20) and dst (100, 100) draw the image at (90,
     * 80), so that source pixel lands at the clip corner. Transforms 1 to 5 use the Nokia
     * DirectGraphics rotate and flip modes, working out where the piece sits in the transformed
     * image. For 90 and 270 degrees the clip swaps w and h. Values above 5 draw nothing.
     */
    public static final void drawRotatedSprite(Graphics graphics, Image image, int srcX, int srcY, int w, int h, int dstX, int dstY, int anchor, int transform) {
        if (transform == 0) {
            graphics.setClip(dstX, dstY, w, h);
            graphics.drawImage(image, dstX - srcX, dstY - srcY, anchor);
            graphics.setClip(0, 0, 240, 320);
        } else if (transform == 1) {
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            graphics.setClip(dstX, dstY, h, w);
            directGraphics.drawImage(image, dstX - srcY, dstY - (image.getWidth() - srcX - w), anchor, 90);
            graphics.setClip(0, 0, 240, 320);
        } else if (transform == 2) {
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            graphics.setClip(dstX, dstY, w, h);
            // After a 180-degree turn the piece starts at (imageWidth - srcX - w, imageHeight -
            // srcY - h) in the turned image, so the image is moved back by that amount.
            directGraphics.drawImage(image, dstX - (image.getWidth() - srcX - w), dstY - (image.getHeight() - srcY - h), anchor, 180);
            graphics.setClip(0, 0, 240, 320);
        } else if (transform == 3) {
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            graphics.setClip(dstX, dstY, h, w);
            directGraphics.drawImage(image, dstX - (image.getHeight() - srcY - h), dstY - srcX, anchor, 270);
            graphics.setClip(0, 0, 240, 320);
        } else if (transform == 4) {
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            graphics.setClip(dstX, dstY, w, h);
            directGraphics.drawImage(image, dstX - (image.getWidth() - srcX - w), dstY - srcY, anchor, DirectGraphics.FLIP_HORIZONTAL);
            graphics.setClip(0, 0, 240, 320);
        } else if (transform == 5) {
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            graphics.setClip(dstX, dstY, w, h);
            directGraphics.drawImage(image, dstX - srcX, dstY - (image.getHeight() - srcY - h), anchor, DirectGraphics.FLIP_VERTICAL);
            graphics.setClip(0, 0, 240, 320);
        }
    }
}
