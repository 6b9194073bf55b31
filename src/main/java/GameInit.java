/** What the game prepares once, before its canvas is made. */
public final class GameInit
{
    public static final void init()
    {
        Game.loadSettings();
        GameDataLoader.load();
        Game.sound = new SoundManager();
    }
}
