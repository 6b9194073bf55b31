import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class LevelTest
{
    static Game game;

    @BeforeClass
    public static void start()
    {
        Phone.boot();
        new CMIDlet();
        game = new Game();
    }

    /** "Chơi mới" on the main menu starts level 0. */
    @Before
    public void newGame()
    {
        MenuScreen.pushMenu(0);
        Phone.tap(game, -5);
        assertEquals(-1, MenuScreen.currentMenu);
    }

    private static void frames(int n)
    {
        for(int i = 0; i < n; i++)
            Game.tick();
    }

    @Test
    public void aBlowOfThePlayerLowersAnEnemysLife()
    {
        BattleUnit p = Game.player;
        Enemy e = (Enemy) Game.getActor(3);
        e.setPosition((short) (p.attrs[8] + 20), p.attrs[9]);
        int life = e.stats[4];
        Phone.tap(game, -5);
        frames(8);
        assertTrue(e.stats[4] < life);
    }

    @Test
    public void anItemPickedUpHealsThePlayer()
    {
        BattleUnit p = Game.player;
        Actor item = Game.getActor(11);
        p.setPosition(item.attrs[8], item.attrs[9]);
        p.stats[4] = 100;
        Phone.tap(game, -5);
        assertEquals(400, p.stats[4]);
        assertTrue(item.hasFlag(4096));
    }

    @Test
    public void clearingTheEnemiesEndsTheLevelWithARecord()
    {
        for(int i = 0; i < Game.firstGroupSize; i++)
            Game.actors[Game.firstGroup[i]].setFlag(4096);
        BattleUnit.elapsedTicks = 1234;
        frames(60);
        assertEquals(0, MenuScreen.currentMenu);
        Game.loadRecords();
        assertEquals(1234, Game.records[0][2]);
        assertEquals(0, Game.records[0][1]);
    }
}
