/*
 * Holds one Player for each WAV name in soundFiles, indexed by sound id. loadAll fills the shared
 * array once through MathUtil.createPlayer. playLooped retries a missing entry by loading /res/
 * plus the name as a resource. Both playing and loading do nothing while Game.soundOn is false.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundManager
{
    public static Player players[];
    public static final String soundFiles[] = {
        "good1.wav", "good2.wav", "good3.wav", "good4.wav", "good5.wav", "good6.wav", "good7.wav"
    };

    public SoundManager()
    {
        loadAll();
    }

    public static final void loadAll()
    {
        if(players == null)
        {
            players = new Player[soundFiles.length];
            for(int i = 0; i < soundFiles.length; i++)
                players[i] = MathUtil.createPlayer(soundFiles[i]);

        }
    }

    public final void play(int soundID)
    {
        playLooped(soundID, 1);
    }

    public final void playLooped(int soundID, int nloop)
    {
        if(!Game.soundOn)
            return;
        if(players[soundID] == null)
            loadPlayer(soundFiles[soundID], soundID);
        if(players[soundID] == null)
            return;
        try
        {
            // The loop count is set only when the player is not running, because a started Player
            // does not accept setLoopCount; a sound already playing just continues.
            if(players[soundID].getState() != Player.STARTED)
                players[soundID].setLoopCount(nloop);
            players[soundID].start();
        }
        catch(MediaException mediaexception) { }
    }

    public final void loadPlayer(String filename, int soundID)
    {
        if(!Game.soundOn)
            return;
        InputStream is;
        try
        {
            is = "a".getClass().getResourceAsStream((new StringBuffer()).append("/res/").append(filename).toString());
            players[soundID] = Manager.createPlayer(is, "audio/x-wav");
        }
        catch(MediaException e) { }
        catch(IOException ioexception) { }
    }
}
