/*
 * Runs the game on a canvas whose own thread ticks and repaints about every 75 ms. Each frame goes
 * to the menu screens while one is open, or else to the level. startLevel reads a level file into
 * shared static state (map, class kinds and flags, sprite sheets, script paths and actors) and
 * sorts actor slots into the per-kind index lists that other classes walk. Each level frame runs
 * scripts or updates, then bullets, then the camera, until finishLevel sets a result; a countdown
 * then saves a record and reopens menu 0. Key events reach the loop as bit masks under a lock on
 * the class, and records and settings persist as ints in record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** The game's canvas: the frame loop, the keys, the menus and the level being played. */
public final class Game extends Canvas implements Runnable
{
    /**
     * Target length of a frame in milliseconds: run sleeps for what is left of it, and
     * messageTimer drops by it once per level frame.
     */
    public static final int FRAME_TICKS = 75;
    /**
     * Set by registerActor to the last BattleUnit registered, and reset to null by startLevel.
     */
    public static BattleUnit player;
    public static SoundManager sound;
    public static boolean soundOn = true;
    public static boolean hardMode;
    public static short effectId;
    public static short playerAction = 4;
    public static int levelIndex;
    public static int elapsedFrames;
    public static int bestCombo;
    /**
     * updateCamera clamps this to 0..level width minus 240 and sets cameraY to 0.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * The visible area in level pixels as left, top, right, bottom, refreshed by updateCamera;
     * BulletFactory ends shots whose x leaves bounds[0]..bounds[2].
     */
    public static short bounds[] = new short[4];
    /**
     * Lies 8 pixels inside the locked camera span, or inside the level when nothing is locked,
     * over the level's full height.
     */
    public static short walkArea[] = new short[4];
    /**
     * A 10 by 20 pixel box standing on the player's feet at (attrs[8], attrs[9]).
     */
    public static short playerBox[] = new short[4];
    public static LeaderEntity leader;
    public static int musicTrack = -1;

    // the scene's actors and the lists that the actors walk; an actor's id (attrs[1]) is its slot in actors[]
    public static Actor actors[] = new Actor[0];
    /**
     * Indexed like classKinds, by an actor's attrs[0].
     */
    public static int classFlags[];
    /**
     * Each list holds actors[] slots, and its count is the used length; all have room for the
     * level's actor count plus 64.
     */
    public static int activeIndices[], activeCount;
    public static int enemies[], enemyCount;
    public static int objectIndices[], objectCount;
    public static int listIndices[], listCount;
    public static int firstGroup[], firstGroupSize;
    public static int secondGroup[], secondGroupSize;
    public static int thirdGroup[], thirdGroupSize;
    public static short labelStates[] = new short[0];
    /**
     * A single set of scripts, each stored in the level file as a short length and then that many
     * bytes.
     */
    public static byte scriptPaths[][][];
    public static int sceneIndex;
    public static int scriptTick;
    /**
     * Counts level frames; scriptTick is a third of it, so frame 7 gives tick 2.
     */
    public static int scriptFrame;

    /**
     * Rows of {level, label id, points}, filled by loadRecords.
     */
    public static int records[][] = new int[0][];
    public static Pager recordPager;
    public static Image numberImage;
    public static Image fontImage;

    /** 1 when the level is cleared, -1 when it is lost, 0 while it is played. */
    public static byte levelResult;
    /**
     * True from startLevel until endLevel or quit; tick and paint touch the level only while it is
     * set.
     */
    private static boolean playing;
    /**
     * Keeps run looping; showNotify starts a thread only while it is false, so one loop runs at a
     * time.
     */
    private static boolean running;
    /**
     * Frames left before endLevel once a result is set.
     */
    private static int endTimer;
    private static int classKinds[];
    /**
     * Count of filled slots in actors[], which is also the next free slot.
     */
    private static int actorSlots;
    /**
     * While set, the camera slides toward lockRect[0]; it is cleared when the leader gains flag
     * 4096.
     */
    private static short lockRect[];
    private static int lockSpeed;
    /**
     * Keys let go since the last frame; tick removes them from the held keys only after
     * KeyInput.update has read them.
     */
    private static int releasedKeys;
    /**
     * Five HUD text slots, each with two blink colours and a timer counted in frames.
     */
    private static String texts[] = new String[5];
    private static int textColors[][] = new int[5][2];
    private static int textTimers[] = new int[5];
    /**
     * Index into messages, or -1 for none; messageTimer counts milliseconds.
     */
    private static int messageId = -1;
    private static int messageTimer;
    private static final String messages[] = {"Qua màn!", "Thua cuộc!", "Thợ săn xuất hiện!"};
    private static final int tileColors[] = {0x303048, 0x6b5a3c, 0x2f7d32, 0x505050};

    public Game()
    {
        // Opening menu 0 here means the first frame draws the menu rather than a level.
        setFullScreenMode(true);
        MenuScreen.enter();
        MenuScreen.pushMenu(0);
    }

    protected final void showNotify()
    {
        if(!running)
        {
            running = true;
            // The loop runs on its own thread, so frame work stays off the system's event thread.
            new Thread(this).start();
        }
    }

    public final void run()
    {
        while(running)
        {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            // If tick and painting took 30 ms, the thread sleeps 45; a frame longer than 75 ms
            // starts the next one at once.
            long wait = FRAME_TICKS - (System.currentTimeMillis() - start);
            if(wait > 0)
                try
                {
                    Thread.sleep(wait);
                }
                catch(InterruptedException e) { }
        }
    }

    /** One frame: the keys, then the open menu or the level. */
    static final void tick()
    {
        // A key pressed and released between two frames is read here and then dropped, so it is
        // seen for exactly one frame.
        KeyInput.update();
        synchronized(Game.class)
        {
            KeyInput.fallbackKeys &= ~releasedKeys;
            releasedKeys = 0;
        }
        // The menu comes first, so the level stays frozen while any menu is open.
        if(MenuScreen.currentMenu != -1)
            MenuScreen.update();
        else if(playing)
            updateLevel();
    }

    protected final void keyPressed(int keyCode)
    {
        // A negative key code and its positive value map to the same mask.
        int mask = KeyInput.keyToMask(Math.abs(keyCode));
        synchronized(Game.class)
        {
            KeyInput.fallbackKeys |= mask;
            // Pressing again before the next frame cancels a pending release, so the key stays
            // held.
            releasedKeys &= ~mask;
        }
    }

    // a key let go is still seen by the next frame, so that a short tap counts
    protected final void keyReleased(int keyCode)
    {
        synchronized(Game.class)
        {
            releasedKeys |= KeyInput.keyToMask(Math.abs(keyCode));
        }
    }

    public final void paint(Graphics g)
    {
        // All drawing uses a 240 by 320 space: beginScaled supplies the Graphics for it, and
        // flushScaled hands the result to g.
        Graphics sg = ScaleView.beginScaled(this, g);
        sg.setClip(0, 0, 240, 320);
        sg.setColor(0);
        sg.fillRect(0, 0, 240, 320);
        if(MenuScreen.currentMenu != -1)
            MenuScreen.paintStack(sg);
        else if(playing)
            paintLevel(sg);
        ScaleView.flushScaled(g);
    }

    public static final void quit()
    {
        // The loop ends after its current frame; destroyApp is called only if the MIDlet instance
        // exists.
        running = false;
        playing = false;
        if(CMIDlet.instance != null)
            CMIDlet.instance.destroyApp(true);
    }

    /** Loads /bin/level{n}.bin: the map, the classes, the animation sheets, the scripts and the actors. */
    public static final void startLevel(int n)
    {
        levelIndex = n;
        DataInputStream dis = null;
        DataInputStream anim = null;
        try
        {
            // Level 3 reads /bin/level3.bin, in this order: map; short class count, then a byte
            // kind and int flags per class; byte sheet count; short effectId; byte script count,
            // then each script as a short length and its bytes; short actor count, then per actor
            // a byte group, short script, short attribute count and the attributes.
            dis = new DataInputStream("".getClass().getResourceAsStream((new StringBuffer()).append("/bin/level").append(n).append(".bin").toString()));
            Level.load(dis);
            int classes = dis.readShort();
            classKinds = new int[classes];
            classFlags = new int[classes];
            for(int i = 0; i < classes; i++)
            {
                classKinds[i] = dis.readByte();
                classFlags[i] = dis.readInt();
            }
            Actor.animations = new SpriteSheet[dis.readByte()];
            for(int i = 0; i < Actor.animations.length; i++)
            {
                // Each sheet comes from its own file, /bin/anim0.bin upward, and the sheets are
                // stored on Actor for all actors to share.
                anim = new DataInputStream("".getClass().getResourceAsStream((new StringBuffer()).append("/bin/anim").append(i).append(".bin").toString()));
                Actor.animations[i] = SpriteSheet.read(anim);
                anim.close();
            }
            effectId = dis.readShort();
            scriptPaths = new byte[1][dis.readByte()][];
            for(int i = 0; i < scriptPaths[0].length; i++)
            {
                scriptPaths[0][i] = new byte[dis.readShort()];
                dis.readFully(scriptPaths[0][i]);
            }
            int count = dis.readShort();
            // 64 spare slots leave room for actors made during play by createActor; 30 actors from
            // the file give 94 slots.
            int room = count + 64;
            actors = new Actor[room];
            activeIndices = new int[room];
            enemies = new int[room];
            objectIndices = new int[room];
            listIndices = new int[room];
            firstGroup = new int[room];
            secondGroup = new int[room];
            thirdGroup = new int[room];
            // Resetting the counts makes the previous level's lists and actors be overwritten.
            actorSlots = activeCount = enemyCount = objectCount = listCount = 0;
            firstGroupSize = secondGroupSize = thirdGroupSize = 0;
            player = null;
            leader = null;
            for(int i = 0; i < count; i++)
            {
                int group = dis.readByte();
                int script = dis.readShort();
                short attrs[] = new short[dis.readShort()];
                for(int j = 0; j < attrs.length; j++)
                    attrs[j] = dis.readShort();
                newActor(attrs, script);
                // The slot is taken as the newest one counted in actorSlots, so the group lists
                // hold actors[] indices.
                int slot = actorSlots - 1;
                // Group 1, 2 or 3 joins that list; any other group joins none.
                if(group == 1)
                    firstGroup[firstGroupSize++] = slot;
                else if(group == 2)
                    secondGroup[secondGroupSize++] = slot;
                else if(group == 3)
                    thirdGroup[thirdGroupSize++] = slot;
            }
            // This runs after every actor exists, so the wave with id attrs[5] is found whatever
            // the file order; -1 or lower means no wave.
            for(int i = 0; i < actorSlots; i++)
                if(actors[i].attrs[5] > -1)
                    checkStopped(actors[i]);
        }
        catch(Exception e)
        {
            // A failed read is printed, and the level still starts with whatever loaded before it.
            e.printStackTrace();
        }
        MathUtil.close(dis);
        MathUtil.close(anim);
        elapsedFrames = scriptFrame = scriptTick = 0;
        levelResult = 0;
        lockRect = null;
        messageId = -1;
        BulletFactory.clear();
        // The digit and label images load on the first level and are kept after it.
        if(numberImage == null)
        {
            numberImage = MathUtil.loadImage("shizi", true);
            fontImage = MathUtil.loadImage("font", true);
        }
        // Places the camera and the player box before the first level frame is painted.
        updateCamera();
        playing = true;
    }

    private static Actor newActor(short attrs[], int script)
    {
        Actor a;
        // The kind comes from the actor's class (attrs[0]): with classKinds[2] == 4, an actor of
        // class 2 becomes a Hunter; any kind past 8 becomes a ConditionRule.
        switch(classKinds[attrs[0]])
        {
        case 0: a = new BattleUnit(); break;
        case 1: a = new Enemy(); break;
        case 2: a = new Enemy2(); break;
        case 3: a = new Hero(); break;
        case 4: a = new Hunter(); break;
        case 5: a = new Companion(); break;
        case 6: a = new IdleEntity(); break;
        case 7: a = new ShooterEntity(); break;
        case 8: a = new LeaderEntity(); break;
        default: a = new ConditionRule(); break;
        }
        // The script index is set before bind, so bind can already see it.
        a.scriptIndex = script;
        a.bind(attrs);
        return a;
    }

    /** Puts a bound actor into the scene and into the lists of its kind. */
    public static final void registerActor(Actor a)
    {
        // Takes the next slot without a bound check; createActor checks for room before making a
        // copy.
        int slot = actorSlots++;
        actors[slot] = a;
        if(a instanceof BattleUnit)
            player = (BattleUnit) a;
        // the player's blows knock back the fighters and only hurt the objects, which react by themselves
        if(a instanceof Enemy)
            activeIndices[activeCount++] = slot;
        // The lists overlap: a Companion goes into both enemies and objectIndices.
        if(a instanceof Enemy || a instanceof Companion)
            enemies[enemyCount++] = slot;
        if(a instanceof Companion || a instanceof Hunter)
            objectIndices[objectCount++] = slot;
        if(a instanceof ShooterEntity)
            listIndices[listCount++] = slot;
    }

    /** A copy of template, bound into the scene; its id is its slot unless keepId. */
    public static final Actor createActor(Actor template, boolean keepId)
    {
        // Returns null once every slot is filled, so callers must handle a missing copy.
        if(actorSlots >= actors.length)
            return null;
        // The attributes are copied, so the template keeps its own.
        short attrs[] = new short[template.attrs.length];
        System.arraycopy(template.attrs, 0, attrs, 0, attrs.length);
        // With 30 slots filled, the copy gets id 30; with keepId it shares the template's id, and
        // getActor finds whichever holds the lower slot.
        if(!keepId)
            attrs[1] = (short) actorSlots;
        // Script -1 means the copy follows no script.
        return newActor(attrs, -1);
    }

    public static final Actor getActor(int id)
    {
        // Linear search by id (attrs[1]): the first match wins, and null comes back when none
        // matches.
        for(int i = 0; i < actorSlots; i++)
            if(actors[i].attrs[1] == id)
                return actors[i];
        return null;
    }

    /** Joins the actor to the wave (LeaderEntity) whose id is its attrs[5]. */
    public static final void checkStopped(Actor a)
    {
        Actor wave = getActor(a.attrs[5]);
        // The actor is stopped even when its id names no LeaderEntity.
        if(wave instanceof LeaderEntity)
            ((LeaderEntity) wave).addMember(a);
        a.stopped = true;
    }

    private static void updateLevel()
    {
        // the HUD's texts and message last a number of frames
        for(int i = 0; i < textTimers.length; i++)
            if(textTimers[i] > 0)
                textTimers[i]--;
        if(messageTimer > 0)
            messageTimer -= FRAME_TICKS;
        // Once a result is set, actors, bullets and the camera stop, and only the countdown runs.
        if(levelResult != 0)
        {
            if(--endTimer <= 0)
                endLevel();
            return;
        }
        elapsedFrames++;
        // a key newly pressed moves the player's key sequences on (double taps, combos)
        if(player != null && !KeyInput.isPressed(0))
            player.advanceSlots();
        for(int i = 0; i < actorSlots; i++)
        {
            Actor a = actors[i];
            // Actors with flag 4096 get no update here and are also left out of painting.
            if(a.hasFlag(4096))
                continue;
            // A scripted actor only follows its script and syncs its animation; it gets no update
            // call.
            if(a.scriptIndex >= 0)
            {
                a.followScript();
                a.syncAnimation();
                continue;
            }
            // Only flag-8 actors update; others are only checked for starting a wave, with the
            // test point 8 pixels left of the player.
            if(a.hasFlag(8))
            {
                a.syncAnimation();
                a.update();
            }
            // a wave starts once the player stands where its locked camera lets him walk
            else if(a instanceof LeaderEntity && MathUtil.isInside(player.attrs[8] - 8, player.attrs[9], a.getBounds()))
                ((LeaderEntity) a).activate();
        }
        scriptFrame++;
        scriptTick = scriptFrame / 3;
        // Shots move after the actors, so hits use this frame's positions.
        BulletFactory.update();
        if(leader != null && leader.hasFlag(4096))
        {
            leader = null;
            lockRect = null;
        }
        // The camera goes last, so it follows the player's final position this frame.
        updateCamera();
    }

    /** A level rule fired: show its message, then save the record and return to the menu. */
    public static final void finishLevel(byte result)
    {
        // The first result wins; later calls do nothing until startLevel clears it.
        if(levelResult != 0)
            return;
        levelResult = result;
        endTimer = 40;
        // Message 0 on a win, 1 on a loss, lasting 40 × 75 = 3000 ms, as long as the countdown.
        showMessage(result == 1 ? 0 : 1, endTimer * FRAME_TICKS);
    }

    private static void endLevel()
    {
        playing = false;
        // Label 0 marks a win and 1 a loss; write with id 0 adds a new record each time.
        saveRecord(levelResult == 1 ? 0 : 1, BattleUnit.score);
        MenuScreen.pushMenu(0);
    }

    private static void updateCamera()
    {
        // Centres the player: x = attrs[8] - 120.
        int x = player == null ? cameraX : player.attrs[8] - 120;
        if(lockRect != null)
        {
            // Locked, the camera moves at most lockSpeed a frame: cameraX 100, target 160, speed 8
            // gives 108.
            x = cameraX + Math.max(-lockSpeed, Math.min(lockSpeed, lockRect[0] - cameraX));
        }
        // On a 960 pixel level this keeps cameraX within 0..720; a level narrower than 240 gives
        // 0.
        cameraX = Math.max(0, Math.min(Level.getWidth() - 240, x));
        cameraY = 0;
        bounds[0] = (short) cameraX;
        bounds[1] = (short) cameraY;
        bounds[2] = (short) (cameraX + 240);
        bounds[3] = (short) (cameraY + 320);
        // A lock at x 480 lets the player walk 488..712; unlocked, from 8 to the level width minus
        // 8.
        walkArea[0] = (short) ((lockRect != null ? lockRect[0] : 0) + 8);
        walkArea[1] = 0;
        walkArea[2] = (short) ((lockRect != null ? lockRect[0] + 240 : Level.getWidth()) - 8);
        walkArea[3] = (short) (Level.getHeight() - 1);
        if(player != null)
        {
            playerBox[0] = (short) (player.attrs[8] - 5);
            playerBox[1] = (short) (player.attrs[9] - 20);
            playerBox[2] = (short) (player.attrs[8] + 5);
            playerBox[3] = player.attrs[9];
        }
    }

    /** Holds the camera on rect until the wave is beaten, moving speed pixels a frame. */
    public static final void lockCamera(short rect[], int speed)
    {
        // The copy means later changes to the caller's array do not move the lock.
        lockRect = new short[] {rect[0], rect[1], rect[2], rect[3]};
        lockSpeed = speed;
    }

    private static void paintLevel(Graphics g)
    {
        int tw = Level.getTileWidth();
        int th = Level.getTileHeight();
        for(int y = 0; y < Level.getHeight(); y += th)
            for(int x = cameraX - cameraX % tw; x < cameraX + 240; x += tw)
            {
                // The low two bits of a layer-0 tile pick one of four colours; off the map, -1 & 3
                // gives 3.
                g.setColor(tileColors[Level.getTile((byte) 0, x, y) & 3]);
                g.fillRect(x - cameraX, y - cameraY, tw, th);
            }
        // actors from back to front
        int order[] = new int[actorSlots];
        int n = 0;
        for(int i = 0; i < actorSlots; i++)
        {
            Actor a = actors[i];
            // Only actors with flag 16 and without flag 4096 are drawn.
            if(!a.hasFlag(16) || a.hasFlag(4096))
                continue;
            int j = n++;
            // Insertion by feet y (attrs[9]), so actors lower on screen are drawn later, over the
            // others; equal y keeps slot order because the test is strict.
            while(j > 0 && actors[order[j - 1]].attrs[9] > a.attrs[9])
            {
                order[j] = order[j - 1];
                j--;
            }
            order[j] = i;
        }
        for(int i = 0; i < n; i++)
            actors[order[i]].paint(g, actors[order[i]].attrs[8] - cameraX, actors[order[i]].attrs[9] - cameraY);
        // Shots and the HUD are drawn over every actor.
        BulletFactory.paint(g);
        paintHud(g);
    }

    private static void paintHud(Graphics g)
    {
        if(player != null)
        {
            drawBar(g, 4, 4, 80, player.stats[4], player.stats[5], 0x00e000);
            // Anchor 20 is TOP | LEFT.
            MathUtil.drawText(g, (new StringBuffer()).append("x").append(player.stats[20]).toString(), 90, 2, 20, 0xffffff, 0);
            // The score is drawn at x 150, y 4.
            MathUtil.drawNumber(g, numberImage, BattleUnit.score, new int[] {0, 150, 4, 80, 12});
        }
        for(int i = 0; i < texts.length; i++)
            if(textTimers[i] > 0)
                MathUtil.drawText(g, texts[i], 120, 60 + i * 16, 17, textColors[i][(textTimers[i] >> 1) & 1], 0);
        if(messageId != -1 && messageTimer > 0)
            MathUtil.drawText(g, messages[messageId], 120, 150, 17, 0xffff00, 0);
    }

    private static void drawBar(Graphics g, int x, int y, int w, int value, int max, int color)
    {
        g.setColor(0x400000);
        g.fillRect(x, y, w, 6);
        g.setColor(color);
        // The fill is value × w / max: 30 of 120 over 80 pixels gives 20; a negative value gives
        // none, and max 0 gives an empty bar.
        g.fillRect(x, y, max > 0 ? Math.max(0, value) * w / max : 0, 6);
        g.setColor(0xffffff);
        g.drawRect(x, y, w, 6);
    }

    /** The life bar of a boss or of a hurt actor, under the player's. */
    public static final void drawHealthBar(Graphics g, int cls, int hp, int max, boolean dying)
    {
        // The bar is grey while the actor is dying.
        drawBar(g, 80, 24, 150, hp, max, dying ? 0x808080 : 0xe00000);
    }

    /** The carried weapon of class cls with count of max shots left. */
    public static final void drawSprite(Graphics g, int cls, int count, int max, boolean flag)
    {
        // Anchor 24 (TOP | RIGHT) aligns the text to the right, near the screen's right edge.
        MathUtil.drawText(g, (new StringBuffer()).append(count).append("/").append(max).toString(), 236, 20, 24, 0xffee00, 0);
    }

    public static final void drawOverlay(Graphics g, int id, int x, int y)
    {
        // A 55 by 12 label centred on x, with its bottom at y.
        drawLabel(g, id, new int[] {0, x - 27, y - 12, 55, 12}, 0);
    }

    /** Label id of the labels stacked in fontImage, each rect[4] high, at rect {id, x, y, w, h}. */
    public static final void drawLabel(Graphics g, int id, int rect[], int anchor)
    {
        if(fontImage == null)
            return;
        // The clip shows one row of the strip: id 2 with height 12 draws the image 24 pixels
        // higher, so the third label falls in the window.
        g.setClip(rect[1], rect[2], rect[3], rect[4]);
        g.drawImage(fontImage, rect[1], rect[2] - id * rect[4], Graphics.TOP | Graphics.LEFT);
        // This resets the clip to the full screen rather than to the one in force before.
        g.setClip(0, 0, 240, 320);
    }

    /** A HUD line in slot, blinking between two colours. */
    public static final void showText(int slot, String text, int color, int color2)
    {
        texts[slot] = text;
        textColors[slot][0] = color;
        textColors[slot][1] = color2;
        // 20 frames, counted down by updateLevel.
        textTimers[slot] = 20;
    }

    public static final void showMessage(int id, int millis)
    {
        messageId = id;
        // millis drops by FRAME_TICKS each level frame, so 3000 lasts 40 frames.
        messageTimer = millis;
    }

    /** Type 1 adds points. */
    public static final void addBonus(int type, int amount)
    {
        // Any other type is ignored.
        if(type == 1)
            player.addPoints(amount);
    }

    public static final void setMusicTrack(int id)
    {
        musicTrack = id;
    }

    public static final void vibrate(int times, int millis)
    {
        if(CMIDlet.instance != null)
            Display.getDisplay(CMIDlet.instance).vibrate(times * millis);
    }

    public static final short toShort(byte hi, byte lo)
    {
        // Big-endian: hi 0x01 and lo 0xFF give 511; masking lo keeps a negative byte from setting
        // the high bits.
        return (short) ((hi & 0xff) << 8 | lo & 0xff);
    }

    /** Compares value with target by op: 0 ==, 1 !=, 2 <, 3 <=, 4 >, 5 >=. */
    public static final boolean compare(int value, int op, int target)
    {
        switch(op)
        {
        case 0: return value == target;
        case 1: return value != target;
        case 2: return value < target;
        case 3: return value <= target;
        case 4: return value > target;
        // Any op outside 0..4 acts as >=.
        default: return value >= target;
        }
    }

    /** Reads the saved records, best points first: {level, label id, points}. */
    public static final void loadRecords()
    {
        records = read("records", 3);
        for(int i = 1; i < records.length; i++)
        {
            int row[] = records[i];
            int j = i;
            // Insertion sort by points, highest first; equal points keep their stored order.
            while(j > 0 && records[j - 1][2] < row[2])
            {
                records[j] = records[j - 1];
                j--;
            }
            records[j] = row;
        }
    }

    private static void saveRecord(int label, int points)
    {
        write("records", 0, new int[] {levelIndex, label, points});
    }

    public static final void saveSettings()
    {
        // Record 1: the first save adds it, since the store holds no records yet, and later saves
        // overwrite it.
        write("settings", 1, new int[] {soundOn ? 1 : 0, hardMode ? 1 : 0});
    }

    /** Writes values as record id of store; id 0 adds a record. */
    private static void write(String store, int id, int values[])
    {
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            for(int i = 0; i < values.length; i++)
                dos.writeInt(values[i]);
            byte data[] = bos.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(store, true);
            // Record ids start at 1, so id 1 on an empty store falls to addRecord, which creates
            // record 1.
            if(id == 0 || rs.getNumRecords() < id)
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(id, data, 0, data.length);
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /** Reads back what saveSettings stored. */
    static final void loadSettings()
    {
        // Only the first record's two ints are used; an empty store keeps the defaults.
        int settings[][] = read("settings", 2);
        if(settings.length > 0)
        {
            soundOn = settings[0][0] == 1;
            hardMode = settings[0][1] == 1;
        }
    }

    /** Every record of store, count ints each. */
    private static int[][] read(String store, int count)
    {
        // Stays empty if the store cannot be opened.
        int rows[][] = new int[0][];
        try
        {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            rows = new int[rs.getNumRecords()][count];
            for(int i = 0; i < rows.length; i++)
            {
                // Reads ids 1 up to the record count, count ints each.
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(i + 1)));
                for(int j = 0; j < count; j++)
                    rows[i][j] = dis.readInt();
            }
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
            // A failure partway leaves the unread rows zero.
            e.printStackTrace();
        }
        return rows;
    }
}
