/*
 * Walks the main menu by key taps on one shared Game. The tests run in name order, and each one
 * moves the selection down with -4 and back up with -3 the same number of times, so the next test
 * starts on the first label.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's jobs, each test leaving the selection on its first label. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    static Game game;

    @BeforeClass
    public static void start()
    {
        game = Phone.startGame();
    }

    private static void taps(int keyCode, int times)
    {
        for(int i = 0; i < times; i++)
            Phone.tap(game, keyCode);
    }

    @Test
    public void test1StartsAtTheMainMenu()
    {
        assertEquals(0, MenuScreen.currentMenu);
        assertNotNull(MenuScreen.menuImages[0]);
    }

    @Test
    public void test2RecordsAreListedFromRmsBestFirst() throws Exception
    {
        // Two records with points 100 and then 300 are written as three ints each; the menu must
        // list 300 first, in column 2 of records[0].
        RecordStore rs = RecordStore.openRecordStore("records", true);
        for(int points = 100; points <= 300; points += 200)
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(0);
            dos.writeInt(1);
            dos.writeInt(points);
            rs.addRecord(bos.toByteArray(), 0, bos.size());
        }
        rs.closeRecordStore();
        taps(-4, 2);
        Phone.tap(game, -6);
        assertEquals(1, MenuScreen.currentMenu);
        assertEquals(2, Game.records.length);
        assertEquals(300, Game.records[0][2]);
        assertEquals(2, Game.recordPager.getPageSize());
        Phone.tap(game, -7);
        assertEquals(0, MenuScreen.currentMenu);
        taps(-3, 2);
    }

    @Test
    public void test3OptionsAreKeptAcrossARestart()
    {
        // The keys pressed inside menu 2 must flip both options and store them. The flags are then
        // set back in memory, so only GameInit.init reading the stored values can make them
        // flipped.
        boolean sound = Game.soundOn;
        boolean hard = Game.hardMode;
        taps(-4, 3);
        Phone.tap(game, -5);
        assertEquals(2, MenuScreen.currentMenu);
        Phone.tap(game, -6);
        Phone.tap(game, -2);
        Phone.tap(game, -5);
        Phone.tap(game, -7);
        assertEquals(0, MenuScreen.currentMenu);
        Game.soundOn = sound;
        Game.hardMode = hard;
        GameInit.init();
        assertEquals(!sound, Game.soundOn);
        assertEquals(!hard, Game.hardMode);
        taps(-3, 3);
    }

    @Test
    public void test4HelpAndAboutOpenAndTheRightSoftKeyGoesBack()
    {
        taps(-4, 4);
        // The fifth and sixth labels open menus 3 and 4; after each one, -7 returns to menu 0 and
        // -4 moves on to the next label.
        for(int menu = 3; menu <= 4; menu++)
        {
            Phone.tap(game, -5);
            assertEquals(menu, MenuScreen.currentMenu);
            Phone.tap(game, -7);
            assertEquals(0, MenuScreen.currentMenu);
            Phone.tap(game, -4);
        }
        taps(-3, 6);
    }

    @Test
    public void test5ExitAsksThenEndsTheMidlet()
    {
        // From the first label, -3 reaches the exit entry; -5 only asks, so CMIDlet.instance stays
        // set until -6 confirms.
        Phone.tap(game, -3);
        Phone.tap(game, -5);
        assertNotNull(CMIDlet.instance);
        Phone.tap(game, -6);
        assertNull(CMIDlet.instance);
    }
}
