/*
 * Plays level 0 through the game's static loop on one Game built for the class. Each test restarts
 * the level from the main menu, then drives it with key events and a counted number of Game.tick
 * calls before reading the actors' numbered attrs and stats. Static flags such as hardMode and
 * soundOn carry over between tests, so the tests that change them set them back.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Level 0 played through the game's own loop. */
public class LevelTest
{
    static Game game;

    @BeforeClass
    public static void start()
    {
        game = Phone.startGame();
    }

    /** "Chơi mới" on the main menu starts level 0. */
    @Before
    public void newGame()
    {
        // Menu 0 is pushed first so the tap below always starts from the main menu, whatever
        // screen the previous test ended on.
        MenuScreen.pushMenu(0);
        Phone.tap(game, -5);
        assertEquals(-1, MenuScreen.currentMenu);
    }

    /**
     * These counts come on top of the two ticks that each Phone.tap already runs.
     */
    private static void frames(int n)
    {
        for(int i = 0; i < n; i++)
            Game.tick();
    }

    @Test
    public void levelZeroHasOneActorOfEachClassWithItsRowsStats()
    {
        Class[] kinds = {BattleUnit.class, Enemy.class, Enemy2.class, Hero.class, Hunter.class, Companion.class,
                IdleEntity.class, ShooterEntity.class, LeaderEntity.class, ConditionRule.class};
        for(int k = 0; k < kinds.length; k++)
        {
            boolean found = false;
            for(int i = 0; Game.actors[i] != null; i++)
                found |= kinds[k].isInstance(Game.actors[i]);
            assertTrue(kinds[k].getName(), found);
        }
        // Each pair must match after spawning: attrs[22] with stats[20] for the player, attrs[24]
        // with stats[5] for actor 4, and attrs[33] with stats[12] for actor 11.
        assertEquals(Game.player.attrs[22], Game.player.stats[20]);
        Actor boss = Game.getActor(4);
        assertEquals(boss.attrs[24], boss.stats[5]);
        assertEquals(Game.getActor(11).attrs[33], Game.getActor(11).stats[12]);
    }

    @Test
    public void hardModeDoublesEnemyLife()
    {
        // hardMode is static, so it is switched off right after startLevel has run; with it on,
        // actor 4's life in stats[4] must be twice attrs[24].
        Game.hardMode = true;
        Game.startLevel(0);
        Game.hardMode = false;
        Actor boss = Game.getActor(4);
        assertEquals(2 * boss.attrs[24], boss.stats[4]);
    }

    /** Puts enemy 3 right in front of the player, standing, never blocking. */
    private static Enemy enemyInFront()
    {
        BattleUnit p = Game.player;
        Enemy e = (Enemy) Game.getActor(3);
        e.setPosition((short) (p.attrs[8] + 20), p.attrs[9]);
        e.stats[18] = 0;
        e.setState((short) 23);
        return e;
    }

    @Test
    public void aBlowOfThePlayerLowersAnEnemysLife()
    {
        Enemy e = enemyInFront();
        int life = e.stats[4];
        Phone.tap(game, -5);
        frames(6);
        assertTrue(e.stats[4] < life);
        assertTrue(BattleUnit.score > 0);
    }

    @Test
    public void aBlowThatLandsStartsTheHitSoundUnlessSoundIsOff() throws Exception
    {
        Game.soundOn = true;
        SoundManager.players[1].stop();
        enemyInFront();
        Phone.tap(game, -5);
        frames(6);
        assertEquals(Player.STARTED, SoundManager.players[1].getState());
        Game.soundOn = false;
        // Every player is stopped and 20 frames pass before the second blow, so a STARTED state
        // seen next would come from that blow; soundOn is restored before the checks.
        for(int i = 0; i < SoundManager.players.length; i++)
            SoundManager.players[i].stop();
        frames(20);
        enemyInFront();
        Phone.tap(game, -5);
        frames(6);
        Game.soundOn = true;
        for(int i = 0; i < SoundManager.players.length; i++)
            assertTrue(SoundManager.players[i].getState() != Player.STARTED);
    }

    @Test
    public void theArrowsAndStarRunJumpGrabAndThrow()
    {
        BattleUnit p = Game.player;
        Phone.tap(game, -4);
        // Key -4 is tapped and then held; attrs[3] is the field compared with the expected action
        // codes 2, 3, 14 and 18.
        game.keyPressed(-4);
        Game.tick();
        assertEquals(2, p.attrs[3]);
        game.keyReleased(-4);
        frames(30);
        Phone.tap(game, 42);
        assertEquals(3, p.attrs[3]);
        frames(40);
        Enemy e = enemyInFront();
        // Holding -4 with an enemy in front must give the player 14 and the enemy 10 after four
        // frames, then the player 18 after four more.
        game.keyPressed(-4);
        frames(4);
        assertEquals(14, p.attrs[3]);
        assertEquals(10, e.attrs[3]);
        frames(4);
        game.keyReleased(-4);
        assertEquals(18, p.attrs[3]);
    }

    @Test
    public void anEnemyKilledDropsAnItemFromItsTemplate()
    {
        Enemy e = (Enemy) Game.getActor(3);
        int items = Game.listCount;
        e.stats[4] = 1;
        e.canCollideWith(Game.player, 0);
        assertEquals(items + 1, Game.listCount);
        // The drop fills the slot of listIndices at the old count; it must record that same index
        // in attrs[1], start at the enemy's attrs[8] and carry flag 16.
        Actor drop = Game.actors[Game.listIndices[items]];
        assertEquals(Game.listIndices[items], drop.attrs[1]);
        assertEquals(e.attrs[8], drop.attrs[8]);
        assertTrue(drop.hasFlag(16));
    }

    @Test
    public void anItemPickedUpHealsThePlayer()
    {
        BattleUnit p = Game.player;
        Actor item = Game.getActor(11);
        p.setPosition(item.attrs[8], item.attrs[9]);
        // From life 100 the pickup must give 400, and the item gets flag 4096, the flag other
        // tests set to take actors out of play.
        p.stats[4] = 100;
        Phone.tap(game, -5);
        assertEquals(400, p.stats[4]);
        assertTrue(item.hasFlag(4096));
    }

    @Test
    public void aWeaponPickedUpIsCarriedAndFired()
    {
        BattleUnit p = Game.player;
        // The cast requires a ShooterEntity at id 13; after the second tap its stats[15] must be
        // one below stats[3].
        ShooterEntity gun = (ShooterEntity) Game.getActor(13);
        p.setPosition(gun.attrs[8], gun.attrs[9]);
        Phone.tap(game, -5);
        assertSame(gun, p.mount);
        frames(4);
        Phone.tap(game, -5);
        frames(4);
        assertEquals(gun.stats[3] - 1, gun.stats[15]);
    }

    @Test
    public void reachingTheWaveLocksTheCameraAndBringsItsMembers()
    {
        BattleUnit p = Game.player;
        Actor wave = Game.getActor(17);
        Actor boss = Game.getActor(4);
        assertFalse(boss.hasFlag(8));
        // From x 700, 16 frames of -4 carry the player into wave 17; walkArea[0] must lock at 728
        // while the player goes past 736.
        p.setPosition((short) 700, p.attrs[9]);
        game.keyPressed(-4);
        frames(16);
        game.keyReleased(-4);
        assertTrue(wave.hasFlag(8));
        assertTrue(boss.hasFlag(8));
        assertEquals(728, Game.walkArea[0]);
        assertTrue(p.attrs[8] > 736);
        for(int id = 4; id <= 6; id++)
            Game.getActor(id).setFlag(4096);
        frames(20);
        assertTrue(wave.hasFlag(4096));
        assertEquals(8, Game.walkArea[0]);
    }

    @Test
    public void clearingTheEnemiesEndsTheLevelWithARecord()
    {
        for(int i = 0; i < Game.firstGroupSize; i++)
            Game.actors[Game.firstGroup[i]].setFlag(4096);
        BattleUnit.score = 1234;
        frames(2);
        assertEquals(1, Game.levelResult);
        frames(60);
        assertEquals(0, MenuScreen.currentMenu);
        Game.loadRecords();
        assertEquals(1234, Game.records[0][2]);
        assertEquals(0, Game.records[0][1]);
    }

    @Test
    public void losingThePlayerEndsTheLevelLostAndTheRuleFiresOnce()
    {
        Game.player.setFlag(4096);
        frames(2);
        assertEquals(-1, Game.levelResult);
        Actor rule = Game.getActor(18);
        // Rule 18's update returns false after the loss and again once the enemies are cleared,
        // and ConditionRule.state stays -1, so a win does not replace the loss.
        assertFalse(rule.update());
        Game.player.clearFlag(4096);
        for(int i = 0; i < Game.firstGroupSize; i++)
            Game.actors[Game.firstGroup[i]].setFlag(4096);
        assertFalse(rule.update());
        assertEquals(-1, ConditionRule.state);
    }

    @Test
    public void anItemDroppedOnAWallMovesToTheNearestFreeCell()
    {
        // With walls under and on 200,200, the nearest free cell is the one to the right, so
        // setPosition must move item 12 to 216,200.
        for(int x = 184; x <= 216; x += 16)
            Level.setTile((byte) 1, x, 216, (byte) 1);
        Level.setTile((byte) 1, 200, 200, (byte) 1);
        Actor item = Game.getActor(12);
        item.setPosition((short) 200, (short) 200);
        assertEquals(216, item.attrs[8]);
        assertEquals(200, item.attrs[9]);
    }

    @Test
    public void anEnemyAttacksAPlayerCloseInItsThirdAreaAndStepsTowardsOneFarther()
    {
        BattleUnit p = Game.player;
        Enemy e = (Enemy) Game.getActor(3);
        // With every timer at -1 and stats 33, 36, 37 and 25 fixed, distance decides: at 10 units
        // waitTimer starts at 5, at 30 units stepTimer starts at 15.
        e.turnTimer = e.stepTimer = e.chaseTimer = e.dashTimer = e.waitTimer = e.guardTimer = e.retreatTimer = -1;
        e.stats[33] = e.stats[36] = 0;
        e.stats[37] = 100;
        e.stats[25] = 100;
        e.setPosition((short) (p.attrs[8] + 10), p.attrs[9]);
        e.chooseBehavior();
        assertEquals(5, e.waitTimer);
        assertEquals(-1, e.stepTimer);
        e.waitTimer = -1;
        e.setPosition((short) (p.attrs[8] + 30), p.attrs[9]);
        e.chooseBehavior();
        assertEquals(15, e.stepTimer);
        assertEquals(-1, e.waitTimer);
    }
}
