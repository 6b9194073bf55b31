/**
 * Turns raw key bitmasks into a held set and a newly pressed set for each frame. Masks are read
 * from a six-slot ring buffer, and fallbackKeys is used when the buffer is empty. update must run
 * once per frame before isHeld or isPressed are asked. keyToMask maps device key codes to the bits
 * used in these sets.
 */
public final class KeyInput
{
    private static int heldKeys;
    private static int pressedKeys;
    private static int releasedKeys;
    private static int pendingKeys;
    private static int frameCounter;
    public static int fallbackKeys;
    /**
     * This is a ring buffer: queueTail is the next slot to read, and the buffer is empty when head
     * equals tail.
     */
    private static int keyQueue[] = new int[6];
    private static int queueHead;
    private static int queueTail;

    public static final void reset()
    {
        heldKeys = pressedKeys = releasedKeys = pendingKeys = 0;
        frameCounter = 0;
        fallbackKeys = 0;
        for(int k = 0; k < 6; k++)
            keyQueue[k] = 0;

        queueHead = queueTail = 0;
    }
    
    private static int dequeue()
    {
        if(queueHead == queueTail)
            return fallbackKeys;
        int k = keyQueue[queueTail];
        queueTail = (queueTail + 1) % 6;
        return k;
    }
    
    public static final void update() // 버튼 입력 동작
    {
        int current = dequeue();

        // Only bits that were not held in the previous frame count as pressed. For example, held 4
        // and now 4|1 gives pressed 1.
        pressedKeys = current & ~heldKeys;
        heldKeys = current;
        frameCounter++;
        if(pressedKeys != 0)
        {
            // 4 프레임 안에 같은 키를 다시 누르면 연타로 처리
            if(pendingKeys != 0 && frameCounter < 4 && pendingKeys == pressedKeys)
            {
                // For that single frame releasedKeys carries the repeated mask. Clearing
                // pendingKeys means a third tap starts a new pair instead of counting again.
                releasedKeys = pressedKeys;
                pendingKeys = 0;
                return;
            }
        	// The first press of a pair restarts the counter, so the repeat must come on one of
        	// the next three updates.
        	frameCounter = 0;
            releasedKeys = 0;
            pendingKeys = pressedKeys;
        } 
        else 
            if(releasedKeys != 0)
                releasedKeys = 0;
    }
    
    public static final boolean isHeld(int key)
    {
        return (heldKeys & key) != 0;
    }

    public static final boolean isPressed(int key)
    {
        // A key of 0 asks whether nothing at all was newly pressed this frame.
        if(key == 0 && pressedKeys == 0)
            return true;
        else
            return (pressedKeys & key) != 0;
    }

    public static final int keyToMask(int keyCode)
    {
        // Codes 1 to 5 and the number keys 2, 8, 4, 6 and 5 share the same five bits, so either
        // input gives the same mask. Codes not listed here map to 0.
        switch(keyCode)
        {
        case 1:
        case 50: // '2'
            return 1;

        case 2:
        case 56: // '8'
            return 2;

        case 3:
        case 52: // '4'
            return 4;

        case 4:
        case 54: // '6'
            return 8;

        case 5:
        case 53: // '5'
            return 262144;

        case 6:
            return 65536;

        case 7:
            return 131072;

        case 11:
            return 524288;

        case 35: // '#'
            return 32768;

        case 42: // '*'
            return 16384;

        case 48: // '0'
            return 16;

        case 49: // '1'
            return 32;

        case 51: // '3'
            return 128;

        case 55: // '7'
            return 2048;

        case 57: // '9'
            return 8192;
        }
        return 0;
        
    }

}
