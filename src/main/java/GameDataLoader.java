/*
 * Loads the bundled table file /bin/flyer.bin into static arrays. load reads five sections in a
 * fixed order from one DataInputStream. The order matters because each reader starts where the
 * previous one stopped and the file has no section markers. Only the step rows and patrol routes
 * are kept in fields. A read error, including a negative count, is printed and stops loading, and
 * the stream is closed afterwards either way.
 */
import java.io.DataInputStream;

public final class GameDataLoader {

    /**
     * One row per path, holding pairs of signed byte values widened to short, so every row that is
     * set has even length.
     */
    public static short[][] pathSteps;
    /**
     * Groups of rows of exactly three shorts, in the layout that readRoutes reads.
     */
    public static short[][][] patrolRoutes;

    /**
     * Must finish before pathSteps or patrolRoutes are read; if reading fails, the fields not yet
     * reached keep their previous values, which are null on a first call.
     */
    public static final void load() {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(
                    "".getClass().getResourceAsStream("/bin/flyer.bin"));
            readTriples(stream);
            readSprites(stream);
            readPaths(stream);
            pathSteps = readSteps(stream);
            patrolRoutes = readRoutes(stream);
        } catch (Exception error) {
            error.printStackTrace();
        }
        // Runs after the catch, so the stream is closed whether reading succeeded or not.
        MathUtil.close(stream);
    }

    /**
     * Section layout: a short group count, then for each group a short entry count followed by
     * three big-endian shorts per entry; a count of zero gives an empty array.
     */
    private static short[][][] readTriples(DataInputStream stream) throws Exception {
        short groups = stream.readShort();
        short[][][] result = new short[groups][][];
        for (int g = 0; g < groups; g++) {
            short entries = stream.readShort();
            short[][] rows = new short[entries][];
            for (int e = 0; e < entries; e++) {
                short[] values = new short[3];
                values[0] = stream.readShort();
                values[1] = stream.readShort();
                values[2] = stream.readShort();
                rows[e] = values;
            }
            result[g] = rows;
        }
        return result;
    }

    private static short[][][] readSprites(DataInputStream stream) throws Exception {
        short groups = stream.readShort();
        short[][][] result = new short[groups][][];
        for (int g = 0; g < groups; g++) {
            short entries = stream.readShort();
            short[][] rows = new short[entries][];
            for (int e = 0; e < entries; e++) {
                short[] values = new short[14];
                values[0] = stream.readShort();
                values[1] = stream.readShort();
                values[2] = stream.readShort();
                values[3] = stream.readShort();
                values[4] = stream.readShort();
                // Folds negative values into the 0 to 359 range and then maps them onto a reversed
                // 256-step scale: 90 gives 256 - 90*256/360 = 192, -90 becomes 270 and gives 64,
                // and 0 gives 256 rather than 0.
                if (values[4] < 0) values[4] += 360;
                values[4] = (short) (256 - values[4] * 256 / 360);
                values[5] = stream.readShort();
                values[6] = stream.readShort();
                values[7] = stream.readShort();
                values[8] = stream.readShort();
                values[9] = stream.readShort();
                values[10] = stream.readShort();
                values[11] = stream.readShort();
                values[12] = stream.readShort();
                values[13] = stream.readShort();
                rows[e] = values;
            }
            result[g] = rows;
        }
        return result;
    }

    /**
     * Same layout as readTriples, but with five shorts per entry.
     */
    private static short[][][] readPaths(DataInputStream stream) throws Exception {
        short groups = stream.readShort();
        short[][][] result = new short[groups][][];
        for (int g = 0; g < groups; g++) {
            short entries = stream.readShort();
            short[][] rows = new short[entries][];
            for (int e = 0; e < entries; e++) {
                short[] values = new short[5];
                values[0] = stream.readShort();
                values[1] = stream.readShort();
                values[2] = stream.readShort();
                values[3] = stream.readShort();
                values[4] = stream.readShort();
                rows[e] = values;
            }
            result[g] = rows;
        }
        return result;
    }

    private static short[][] readSteps(DataInputStream stream) throws Exception {
        short rows = stream.readShort();
        short[][] result = new short[rows][];
        for (int r = 0; r < rows; r++) {
            // count is the number of pairs, so a count of 3 reads six bytes; each byte is read
            // signed, so values run from -128 to 127.
            int count = stream.readShort();
            short[] values = new short[count << 1];
            for (int i = 0; i < values.length; i++) {
                values[i] = stream.readByte();
                // an empty row is left null
                result[r] = values;
            }
        }
        return result;
    }

    private static short[][][] readRoutes(DataInputStream stream) throws Exception {
        short groups = stream.readShort();
        short[][][] result = new short[groups][][];
        for (int g = 0; g < groups; g++) {
            short entries = stream.readShort();
            short[][] rows = new short[entries][];
            for (int e = 0; e < entries; e++) {
                short[] values = new short[3];
                values[0] = stream.readShort();
                values[1] = stream.readShort();
                values[2] = stream.readShort();
                rows[e] = values;
            }
            result[g] = rows;
        }
        return result;
    }

}
