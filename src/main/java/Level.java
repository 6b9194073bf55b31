import java.io.DataInputStream;

/** The loaded scene's tile map, in pixel coordinates. Layer 0 is the ground, layer 1 blocks movement, layer 2 holds zones. */
public final class Level
{
    private static byte layers[][];
    private static int cols;
    private static int rows;
    private static int tileWidth;
    private static int tileHeight;

    public static final void load(DataInputStream dis) throws Exception
    {
        cols = dis.readShort();
        rows = dis.readShort();
        tileWidth = dis.readShort();
        tileHeight = dis.readShort();
        layers = new byte[3][cols * rows];
        for(int i = 0; i < 3; i++)
            dis.readFully(layers[i]);
    }

    /** The tile under pixel (x, y); -1 outside the map. */
    public static final int getTile(byte layer, int x, int y)
    {
        if(x < 0 || y < 0 || x >= getWidth() || y >= getHeight())
            return -1;
        return layers[layer][(y / tileHeight) * cols + x / tileWidth];
    }

    public static final void setTile(byte layer, int x, int y, byte value)
    {
        if(x < 0 || y < 0 || x >= getWidth() || y >= getHeight())
            return;
        layers[layer][(y / tileHeight) * cols + x / tileWidth] = value;
    }

    public static final int getWidth()
    {
        return cols * tileWidth;
    }

    public static final int getHeight()
    {
        return rows * tileHeight;
    }

    public static final int getTileWidth()
    {
        return tileWidth;
    }

    public static final int getTileHeight()
    {
        return tileHeight;
    }

    /** Outside the map, or a blocking cell of layer 1. */
    public static final boolean isBlocked(int x, int y)
    {
        int tile = getTile((byte) 1, x, y);
        return tile > 0 || x < 0 || y < 0 || x >= getWidth() || y >= getHeight();
    }
}
