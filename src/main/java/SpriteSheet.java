/*
 * Stores one animation set read from a binary stream and draws it from several part sheets. Each
 * animation lists its steps as pairs of shorts. The first short holds a frame id in bits 0-9 and a
 * duration in bits 10-14; the second holds step data split into nibbles. Each frame is a run of
 * packed draw commands naming a part image, a transform code and a signed offset. Parts numbered
 * 700 or more come from the shared Actor.animations[0]. advance and getElapsed move a two-short
 * cursor made of a step and a tick.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet
{
    /**
     * getSlotValues returns these shared arrays, so each call overwrites the result of the
     * previous call.
     */
    private static short scratchB[] = new short[4];
    private static short scratchA[] = new short[4];
    /**
     * Holds one short per part: its high and low bytes are passed to that part's setFrame. It is
     * filled from the parts' getState when read finishes.
     */
    private short cachedValues[];
    public short partCount; // spritesheet가 나누어진 개수
    private SpriteSheet2 parts[]; // 나누어진 spritesheet 의 수만큼 존재하는 객체들
    private short tableSize;
    private short partRefs[];
    private short frameCount;
    private byte frameIndexPairs[];
    private byte frameLengths[];
    private short frameStart[];
    private short cmdCount;
    private int packedEntries[]; // 좌표와 상태정보
    public short actionCount;
    private byte actionIndex[];
    public byte actionFlags[];
    /**
     * actionStart[a] is where animation a begins in actionEntries, and actionFlags[a] is its
     * number of steps.
     */
    public short actionStart[];
    private short actionEntryCount;
    public short actionEntries[];
    private short slotCount;
    private short slotCountW;
    private short slotsA[];
    private short slotsB[];
    private short rowCount;
    private byte rowData[];

    public final void paint(Graphics g, int animationID, int step, int screenX, int screenY, boolean flip, short values[])
    {
        // A null values array falls back to cachedValues, so the parts are drawn with their
        // default frames.
        if(values == null)
            values = cachedValues;
        for(int i = 0; i < partCount; i++)
        	parts[i].setFrame(values[i] >> 8 & 0xff, values[i] & 0xff);
        paintParts(g, animationID, step, screenX, screenY, flip);
    }

    public final void paint(Graphics g, int animationID, int step, int screenX, int screenY, boolean flip)
    {
        paint(g, animationID, step, screenX, screenY, flip, cachedValues);
        
    }
 
    public final void paintParts(Graphics g, int animationID, int step, int screenX, int screenY, boolean flip)
    {

        // Step s of an animation reads the short at actionStart plus 2s; bits 10-14 of that same
        // short hold its duration.
        int frameID = actionEntries[actionStart[animationID] + (step << 1)] & 0b1111111111; //animation step 에 해당하는 frame 번호
        for(int i = 0; i < frameLengths[frameID]; i++)
        {
        	int index = frameStart[frameID] + i;
        	// Each command int packs the transform in bits 28-30, the part reference in bits
        	// 18-27, the x offset in bits 9-17 and the y offset in bits 0-8.
        	int partID = packedEntries[index] >> 18 & 0b1111111111;   
        	int moveX = packedEntries[index] >> 9 & 0b111111111;
        	int moveY = packedEntries[index] & 0b111111111;
        	int direction = packedEntries[index] >> 28 & 0b111;
        
            // For example, 0x1F0 becomes -16.
            if((moveX & 0x100) != 0) 	//9비트 값의 부호 확장
            	moveX |= 0xfffffe00;
            if((moveY & 0x100) != 0)
            	moveY |= 0xfffffe00;
 
            SpriteSheet ss;
            if(partID < 0x2bc)
                ss = this;
            else
            {
                // 700 이상은 공용 sheet 를 참조
                ss = Actor.animations[0];
                partID -= 0x2bc;
            }

            // A part reference holds the part sheet index in bits 13-15 and the image index within
            // that sheet in the low 13 bits.
            int partIDx = ss.partRefs[partID] >> 13 & 0b111;
            int partIDy = ss.partRefs[partID] & 0b1111111111111;
            // Mirroring swaps transform codes 0 and 4 and codes 2 and 5, and maps 1 to 6 and 3 to
            // 7. The x offset becomes -x minus the image width, or minus its height for codes 6
            // and 7; for example, x 10 with width 20 becomes -30.
            if(flip)
            {
                if(direction == 0)
                	direction = 4;
                else if(direction == 4)
                	direction = 0;
                else if(direction == 2) 
                	direction = 5; 
                else if(direction == 5) 
                    direction = 2;
                else if(direction == 1)
                	direction = 6;
                else if(direction == 3)
                	direction = 7;
                
                if(direction == 6 || direction == 7)
                	moveX = -moveX - ss.parts[partIDx].getHeight(partIDy);
                else
                	moveX = -moveX - ss.parts[partIDx].getWidth(partIDy);
            }

            // 20 is Graphics.TOP plus Graphics.LEFT (16+4), so each offset places the image's
            // top-left corner.
            ss.parts[partIDx].drawFrame(g, partIDy, screenX + moveX, screenY + moveY, 20, direction);
        }
    }

    public final short[] getValues()
    {
        // The cache is built only once. Callers always get a new copy, so changing it leaves the
        // defaults untouched.
        if(cachedValues == null)
        {
            cachedValues = new short[partCount];
            for(int i = 0; i < partCount; i++)
                cachedValues[i] = parts[i].getState();

        }
        short values[] = new short[cachedValues.length];
        System.arraycopy(cachedValues, 0, values, 0, cachedValues.length);
        return values;
    }

    public final short[] getSlotValues(byte slot, int animationID, int step)
    {
    	int frameID = actionEntries[actionStart[animationID] + (step << 1)] & 0b1111111111;
        switch(slot)
        {
        case 1:
            // Slot 1 uses the frame's first index byte and slot 2 its second. Each index selects
            // four consecutive shorts; for example, index 3 copies entries 12-15.
            int k = (frameIndexPairs[frameID << 1] & 0xff) << 2;
            System.arraycopy(slotsA, k, scratchA, 0, 4);
            return scratchA;

        case 2:
            int slotID = (frameIndexPairs[(frameID << 1) + 1] & 0xff) << 2;
            System.arraycopy(slotsB, slotID, scratchB, 0, 4);
            return scratchB;
            
        default:
            return null;
        }
    }

    public final boolean isVisibleAt(int animationID, int index)
    {
        // The short is sign-extended, so a value with its top bit set counts as not visible, the
        // same as 0.
        int value = actionEntries[actionStart[animationID] + ((index << 1) + 1)];
        if(value > 0)
            return true;
        else
            return false;
    }

    public final int getNibbleLow(int animationID, int index)
    {
    	// The four nibble getters split the same second short of a step into bits 0-3, 4-7, 8-11
    	// and 12-15.
    	return (actionEntries[actionStart[animationID] + ((index << 1) + 1)] & 0xf);
    }

    public final int getNibbleLowMid(int animationID, int index)
    {
        return (actionEntries[actionStart[animationID] + ((index << 1) + 1)] & 0xf0) >> 4;
    }

    public final int getNibbleMid(int animationID, int index)
    {
        return (actionEntries[actionStart[animationID] + ((index << 1) + 1)] & 0xf00) >> 8;
    }

    public final int getNibbleHigh(int animationID, int index)
    {
        return (actionEntries[actionStart[animationID] + ((index << 1) + 1)] & 0xf000) >> 12;
    }

    public final int getRowValue(int rowID)
    {
        // actionIndex maps the id to a row; each row spans 5 bytes, and only its first byte is
        // returned.
        return rowData[actionIndex[rowID] * 5];
    }

    public final void advance(short animationID, short step[])
    {
        // step[0] is the step index and step[1] the tick within that step. When the ticks reach
        // the step's duration the cursor moves to the next step, and after the last step it wraps
        // to 0. With durations 2 and 3 the cursor goes (0,1), (1,0), (1,1), (1,2), (0,0).
        step[1]++;
        if(step[1] < ((actionEntries[actionStart[animationID] + (step[0] << 1)] >> 10) & 0b11111))
            return;
        step[1] = 0;
        step[0]++;
        if(step[0] < actionFlags[animationID])
            return;
        step[0] = 0;
    }

    public final int totalDuration(int animationID)
    {
        int nums = 0;
        for(int i = 0; i < actionFlags[animationID]; i++)
            nums += ((actionEntries[actionStart[animationID] + (i << 1)] >> 10) & 0b11111);
        return nums;
    }

    public final int getElapsed(int animationID, short step[])
    {
        int elapsed = 0;
        // Counts the ticks already spent: the full durations of earlier steps plus the tick in the
        // current step. With durations 2 and 3 and cursor (1,2), it returns 4.
        for(int i = 0; i < step[0]; i++)
            elapsed += ((actionEntries[actionStart[animationID] + (i << 1)] >> 10) & 0b11111);
        return elapsed + step[1];
    }
    
    /**
     * Fields are read in this fixed stream order, and each count comes before its array.
     * frameStart and actionStart hold one entry more than their counts.
     */
    public static final SpriteSheet read(DataInputStream dis)
        throws Exception
    {
        SpriteSheet ss = new SpriteSheet();
        ss.partCount = (short)dis.readByte();
        ss.parts = new SpriteSheet2[ss.partCount];
        
        for(int i = 0; i < ss.partCount; i++){
        	ss.parts[i] = SpriteSheet2.readSheet(dis); 
        }
        ss.tableSize = dis.readShort();
        ss.partRefs = new short[ss.tableSize];
        for(int i = 0; i < ss.tableSize; i++){
            ss.partRefs[i] = dis.readShort();
        }
        ss.frameCount = dis.readShort();
        ss.frameIndexPairs = new byte[ss.frameCount << 1];
        dis.readFully(ss.frameIndexPairs);
        ss.frameLengths = new byte[ss.frameCount];
        dis.readFully(ss.frameLengths);

        ss.frameStart = new short[ss.frameCount + 1];
        for(int i = 0; i < ss.frameStart.length; i++)
            ss.frameStart[i] = dis.readShort();

        ss.cmdCount = dis.readShort();
        ss.packedEntries = new int[ss.cmdCount];
        for(int i = 0; i < ss.cmdCount; i++)
            ss.packedEntries[i] = dis.readInt();
        ss.actionCount = dis.readShort();

        ss.actionIndex = new byte[ss.actionCount]; 
        dis.readFully(ss.actionIndex);
        ss.actionFlags = new byte[ss.actionCount];
        dis.readFully(ss.actionFlags);
        ss.actionStart = new short[ss.actionCount + 1];
        for(int i = 0; i < ss.actionStart.length; i++)
            ss.actionStart[i] = dis.readShort();

        ss.actionEntryCount = dis.readShort();
        // actionEntryCount counts steps, and each step is two shorts, so the array is twice that
        // size.
        ss.actionEntries = new short[ss.actionEntryCount << 1];
        for(int i = 0; i < ss.actionEntries.length; i++)
            ss.actionEntries[i] = dis.readShort();

        ss.slotCount = dis.readShort();
        ss.slotCountW = dis.readShort();
        // Each slot in slotsA and slotsB is four shorts.
        ss.slotsA = new short[ss.slotCount << 2];
        ss.slotsB = new short[ss.slotCountW << 2];
        for(int i = 0; i < ss.slotsA.length; i++){
            ss.slotsA[i] = dis.readShort();
            }
        for(int i = 0; i < ss.slotsB.length; i++){
            ss.slotsB[i] = dis.readShort();
            }

        ss.rowCount = dis.readShort();
        ss.rowData = new byte[ss.rowCount * 5];
        dis.readFully(ss.rowData);

        // cachedValues is built now, while the parts still hold their starting state.
        ss.getValues();

       
        return ss;
    }
    
    public final void release()
    {
        // After release the sheet can no longer be drawn. frameStart, actionStart and cachedValues
        // are kept, and each part frees its own data.
        if(parts != null)
        {
            for(int i = 0; i < parts.length; i++)
                parts[i].releaseData();

            parts = null;
        }
        partRefs = null;
        frameIndexPairs = null;
        frameLengths = null;
        packedEntries = null;
        actionIndex = null;
        actionFlags = null;
        actionEntries = null;
        slotsA = null;
        slotsB = null;
        rowData = null;
    }

}
