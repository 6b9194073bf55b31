import javax.microedition.midlet.MIDlet;

/** Test helper: boots MicroEmulator's headless phone once, so that images, fonts and RMS work in tests. */
public class Phone extends MIDlet
{
    /**
     * Set before the emulator starts, so a second call never boots it again.
     */
    private static boolean booted;

    public static synchronized void boot()
    {
        if(!booted)
        {
            booted = true;
            // "Phone" names this class as the MIDlet to run, which is why it extends MIDlet with
            // empty lifecycle methods.
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "Phone"});
        }
    }

    /** Starts the game as the phone does: the MIDlet, then its canvas at the main menu. */
    public static Game startGame()
    {
        boot();
        new CMIDlet();
        return new Game();
    }

    /** Presses and lets go of a key within one frame, then runs one more. */
    public static void tap(Game game, int keyCode)
    {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        // Two ticks let the game see both the press and the release.
        Game.tick();
        Game.tick();
    }

    protected void startApp()
    {
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
