import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest
{
    static Game game;

    @BeforeClass
    public static void start()
    {
        Phone.boot();
        new CMIDlet();
        game = new Game();
    }

    @Test
    public void startsAtTheMainMenuAndCyclesItsLabels()
    {
        assertEquals(0, MenuScreen.currentMenu);
        Phone.tap(game, -4);
        Phone.tap(game, -4);
        Phone.tap(game, -5);
        assertEquals(1, MenuScreen.currentMenu);
        Phone.tap(game, -7);
        assertEquals(0, MenuScreen.currentMenu);
    }
}
