/*
 * Stand-in for a phone's speaker where the host has none (MicroEmulator on a machine without a sound card,
 * as under Xvfb and in CI): a Player that goes through its states and plays nothing.
 */
import javax.microedition.media.Control;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SilentPlayer implements Player {
    private int state = UNREALIZED;

    public void realize() { state = REALIZED; }
    public void prefetch() { state = PREFETCHED; }
    public void start() { state = STARTED; }
    public void stop() { state = PREFETCHED; }
    public void deallocate() { state = REALIZED; }
    public void close() { state = CLOSED; }
    public long setMediaTime(long now) { return 0; }
    public long getMediaTime() { return 0; }
    public int getState() { return state; }
    public long getDuration() { return 0; }
    public String getContentType() { return "audio/x-wav"; }
    public void setLoopCount(int count) { }
    public void addPlayerListener(PlayerListener playerListener) { }
    public void removePlayerListener(PlayerListener playerListener) { }
    public Control[] getControls() { return new Control[0]; }
    public Control getControl(String controlType) { return null; }
}
