/*
 * Defines an actor that never collides and is never passable. Each update it moves in direction
 * attrs[14] at the speed held in stats[2]. That speed starts at the frame delay and is replaced by
 * the frame range whenever a frame marker with a nonzero range is reached. Facing in attrs[15]
 * follows the direction. paint mirrors the sprite when facing is 1, then adds floating text, an
 * overlay and status while flag 4096 is clear.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy2 extends Actor
{
    public static final short table[][] = {
        new short[1], {
            1
        }, {
            2
        }, {
            3
        }, {
            4
        }, {
            5
        }, {
            6
        }, {
            7
        }, {
            8
        }, {
            10
        }, {
            11
        }, {
            12
        }, {
            13
        }, {
            14
        }, {
            15
        }
    };
    
    public final void initStats()
    {
        stats = new short[19];
        // stats[2] is the movement speed used by onSpawn until a frame marker replaces it.
        stats[2] = (short)getFrameDelay();
    }
    
    public final boolean update()
    {
        updateFacing();
        if(isFrameReached() && getFrameRange() != 0)
        {
        	stats[2] = (short)getFrameRange();
        }
        if(isBlocked())
            return false;
        // Every state from 0 to 14 moves through onSpawn; any other state value skips movement for
        // that frame.
        switch(attrs[3])
        {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
            onSpawn();
            break;

        }
        return false;
    }
    
    public final void applyFrame()
    {
        super.setFrame(table[attrs[3]][0]);
    }
    
    public final byte[][] getBoxes()
    {
        return null;
    }

    public final boolean canCollideWith(Actor other, int damageBase)
    {
        return false;
    }

    public final boolean isFlying()
    {
        return false;
    }

    public final boolean isPassable()
    {
        return false;
    }
    
    public final void updateFacing()
    {
        // Directions 0, 4 and 6 set facing 1, and directions 1, 5 and 7 set facing 0. Any other
        // direction keeps the facing it had.
        switch(attrs[14])
        {
        case 0:
        case 4:
        case 6:
            attrs[15] = 1;
            return;

        case 1:
        case 5:
        case 7:
            attrs[15] = 0;
            break;
        }
    }
    
    public final void onSpawn()
    {
        stateTimer++;
        // The same stats[2] value is passed for both speed arguments of moveWithCollision, and
        // stateTimer counts how many moves were made.
        moveWithCollision(attrs[14], stats[2], stats[2]);
    }
    
    public final void paint(Graphics g, int x, int y)
    {
        SpriteSheet ss = getAnimation();
        if(ss == null)
            return;
        // Kind 4 goes through SpriteSheet.paint, which first sets each part's frame from this
        // actor's palette. Other kinds call paintParts, which draws with whatever frames the parts
        // already hold.
        if(matchesKind(4))
            ss.paint(g, attrs[7], animOffset[0], x, y, attrs[15] == 1, palette);
        else
            ss.paintParts(g, attrs[7], animOffset[0], x, y, attrs[15] == 1);
        if(!hasFlag(4096))
        {
            drawFloatingText(g, x, y);
            drawOverlay(g, x, y - 50);
            drawStatus(g, x, y - 55);
        }
    }

}
