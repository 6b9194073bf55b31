/*
 * Checks the rules underneath the fight directly, without a menu: map tiles and blocking, the
 * MathUtil rectangle and angle helpers, a sprite sheet read from a resource, and BulletFactory.
 * The phone is booted and level 0 loaded once for the class, and all tests share that static
 * level.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the fight rests on: the map, rectangles, directions, sheets and bullets. */
public class RulesTest
{
    @BeforeClass
    public static void start()
    {
        Phone.boot();
        new CMIDlet();
        Game.startLevel(0);
    }

    @Test
    public void tilesAndBlockingAtTheMapsEdges()
    {
        // The map is 960 wide; x -1 and x 960 read tile -1 and count as blocked, while the edge
        // columns 0 and 959 at y 200 are open.
        int w = Level.getWidth();
        assertEquals(960, w);
        assertEquals(-1, Level.getTile((byte) 0, -1, 200));
        assertEquals(-1, Level.getTile((byte) 0, w, 200));
        assertTrue(Level.isBlocked(-1, 200));
        assertTrue(Level.isBlocked(w, 200));
        assertFalse(Level.isBlocked(w - 1, 200));
        assertFalse(Level.isBlocked(0, 200));
        assertTrue(Level.isBlocked(100, 100));
        assertEquals(3, Level.getTile((byte) 2, 170, 250));
        // The tile set at 100,200 also blocks 100,207, and it is set back to 0 because later tests
        // share the map.
        Level.setTile((byte) 1, 100, 200, (byte) 1);
        assertTrue(Level.isBlocked(100, 207));
        Level.setTile((byte) 1, 100, 200, (byte) 0);
    }

    @Test
    public void rectanglesOverlapAndHoldPointsAtTheirBorders()
    {
        // Rects are left, top, right, bottom with inclusive edges: touching only at the corner
        // 10,10 counts as overlap, and a point on the right edge is inside, while a one-unit gap
        // does not overlap.
        short[] a = {0, 0, 10, 10};
        assertTrue(MathUtil.intersects(a, new short[] {10, 10, 20, 20}));
        assertFalse(MathUtil.intersects(a, new short[] {11, 0, 20, 10}));
        assertFalse(MathUtil.intersects(a, new short[] {0, 11, 10, 20}));
        assertTrue(MathUtil.isInside(10, 0, a));
        assertFalse(MathUtil.isInside(0, 11, a));
        MathUtil.offsetRect(a, 5, -5);
        assertArrayEquals(new short[] {5, -5, 15, 5}, a);
    }

    @Test
    public void anglesInEachQuadrantGiveEnemiesTheirEightDirections()
    {
        // A full turn is 256 steps, so each eighth adds 32.
        assertEquals(0, MathUtil.angle(10, 0));
        assertEquals(32, MathUtil.angle(10, 10));
        assertEquals(64, MathUtil.angle(0, 10));
        assertEquals(96, MathUtil.angle(-10, 10));
        assertEquals(128, MathUtil.angle(-10, 0));
        assertEquals(160, MathUtil.angle(-10, -10));
        assertEquals(192, MathUtil.angle(0, -10));
        assertEquals(224, MathUtil.angle(10, -10));
        // With 8 sectors, the deltas taken round from +x map to 1, 7, 3, 6, 0, 4, 2, 5, so sector
        // numbers do not follow the angle order.
        short[] dirs = {1, 7, 3, 6, 0, 4, 2, 5};
        int[][] deltas = {{9, 1}, {9, 9}, {1, 9}, {-9, 9}, {-9, 1}, {-9, -9}, {1, -9}, {9, -9}};
        for(int i = 0; i < dirs.length; i++)
            assertEquals(dirs[i], Enemy.sectorFromDelta(deltas[i][0], deltas[i][1], 8));
        // sqrt rounds down: 15 gives 3.
        assertEquals(3, MathUtil.sqrt(15));
        assertEquals(4, MathUtil.sqrt(16));
    }

    /** The sheet comes in pieces, as a phone's resource stream may hand it. */
    @Test
    public void aSheetGivesTheBodyAndAttackRectsAndTheHitEvent() throws Exception
    {
        SpriteSheet s = SpriteSheet.read(new DataInputStream(new FilterInputStream("".getClass().getResourceAsStream("/bin/anim1.bin"))
        {
            public int read(byte b[], int off, int len) throws IOException
            {
                return super.read(b, off, Math.min(len, 32));
            }
        }));
        assertArrayEquals(new short[] {-8, -40, 8, 0}, s.getSlotValues((byte) 1, 5, 1));
        assertArrayEquals(new short[] {-30, -34, -6, -14}, s.getSlotValues((byte) 2, 5, 1));
        assertEquals(1, s.getNibbleHigh(5, 1));
        assertEquals(0, s.getNibbleHigh(5, 0));
        assertEquals(3, s.getRowValue(1));
        short[] step = new short[2];
        s.advance((short) 5, step);
        assertArrayEquals(new short[] {1, 0}, step);
        s.advance((short) 5, step);
        s.advance((short) 5, step);
        s.advance((short) 5, step);
        s.advance((short) 5, step);
        assertArrayEquals(new short[] {0, 0}, step);
    }

    @Test
    public void aBulletHitsTheFirstFoeItMeets()
    {
        // A bullet fired by the player from 60,230 reaches the enemy at 100,230 within five
        // updates; the enemy loses exactly the player's stats[8], and owners[0] empties on the
        // hit.
        Enemy e = (Enemy) Game.getActor(1);
        e.stats[42] = 1;
        e.setPosition((short) 100, (short) 230);
        int life = e.stats[4];
        BulletFactory.createAt("shot", 0, true, 60, 230, 20, Game.player);
        for(int i = 0; i < 5; i++)
            BulletFactory.update();
        assertEquals(life - Game.player.stats[8], e.stats[4]);
        assertNull(BulletFactory.owners[0]);
    }

    @Test
    public void aBulletEndsPastTheView()
    {
        // clear empties the pool so the new bullet takes slot 0; fired 5 units past bounds[0], it
        // must end after a single update.
        BulletFactory.clear();
        BulletFactory.fire("shot", 0, false, Game.bounds[0] + 5, 300, 20, Game.getActor(2));
        BulletFactory.update();
        assertNull(BulletFactory.owners[0]);
    }
}
