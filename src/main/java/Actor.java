/*
 * Base class for game characters: each actor keeps its per-instance data in fixed slots of a short
 * array (attrs) plus a stats array, and the rest of the class reads and writes those slots. A
 * per-frame update dispatches on the state slot to overridable hooks, while setState and
 * applyFrame keep the animation frame in step with the state. Movement goes through
 * moveWithCollision, which checks the level grid and the hit rectangles of other registered actors
 * one axis at a time; followScript instead drives position and frame from a keyframe track held in
 * Game. Painting draws the current sprite frame, then floating texts, an overlay and a status line
 * above the actor.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Actor{
    /**
     * Sprite sheet table indexed by the slot in attrs[6], shared by all actors.
     */
    public static SpriteSheet[] animations;

    public byte[][] collisionBoxes;
    public byte[][] hitBoxes;

    public short speed;
    public short fallSpeed=0;

    public byte[] script;

    /**
     * Set by Game.checkStopped through isBlocked; once it is true, isBlocked no longer asks Game
     * again.
     */
    public boolean stopped;

    public boolean showDebug;
    /**
     * Holds label indices as strings; drawStatus parses each into Game.labelStates and drops those
     * whose state is 100.
     */
    public Vector pendingLabels=new Vector();

    /**
     * Slot layout as used here: 0 class id into Game.classFlags, 1 actor id, 2 flag bits, 3 state,
     * 4 movement mode (100 skips collision), 5 checked by isBlocked, 6 animation slot, 7 frame, 8
     * and 9 x and y, 10 to 13 bounds, 14 direction, 15 flip (1 mirrors).
     */
    public short[] attrs;
    /**
     * Slots read here: 2 movement stride, 4 and 5 a value and its cap, 6 and 7 another value and
     * its cap, 8 the value returned by getRange.
     */
    public short[] stats;
    public short[] palette;

    /**
     * Trial position computed by moveWithCollision before the collision checks; the committed
     * position lives in attrs[8] and attrs[9].
     */
    public short posX;
    public short posY;
    public short prevState;
    public short stateTimer;

    /**
     * Index 0 is the position passed to the sprite sheet for painting and per-frame data; index 1
     * must be zero for isFrameReached and hasFrameEvent to fire, and both zero means the animation
     * is at its start.
     */
    public short[] animOffset=new short[2];

    /**
     * Goal stored by moveTo and used while in state 100; nextState is the value moveTo stores for
     * use on arrival, and stuckCount counts failed steps toward the goal.
     */
    public short targetX;
    public short targetY;
    public short nextState;

    public int stuckCount;

    /**
     * Counts actors holding flag 2048 from moveTo with lockInput; Hero.steer decrements it when it
     * clears that flag.
     */
    public static byte lockCount;

    /**
     * Reused by getBounds on every call, so an array it returned is overwritten by the next call.
     */
    public short[] boundsBuf=new short[4];

    /**
     * Each element is a String[] of the text and its vertical offset as a decimal string, updated
     * in place by drawFloatingText.
     */
    public Vector floatTexts=new Vector();
    public int overlayId=-1;

    /**
     * Shifted by moveHitRect in step with trial moves; hitsOtherActor tests it against other
     * actors' hitRect.
     */
    public short[] hitRect=new short[4];

    /**
     * Direction and flip that applyDirection and applyFlip copy into attrs[14] and attrs[15];
     * followScript sets both from keyframe flag 1.
     */
    public short defaultFlip;
    public short defaultDirection;

    public boolean ready=false;

    public static final byte[] stateCodes;
    /**
     * Index into Game.scriptPaths for the current scene; followScript sets it to -1 when a
     * keyframe carries flag 8. keyframeIndex is the cursor into that track and persists between
     * calls.
     */
    public int scriptIndex;
    public int keyframeIndex=0;
    /**
     * A single slot, so addEffect holds at most one effect at a time.
     */
    public AnimatedSprite[] effects=new AnimatedSprite[1];

    static{
        stateCodes=new byte[]{2,3,4,7,8,9,14};
    }

    /**
     * The array reference is stored, so later writes through attrs reach the caller's array. State
     * slot 3 is reset to 0 and the actor registered before initStats runs, so subclasses can read
     * attrs there (Hero reads slots 14 and 15).
     */
    public void bind(short[] values){
        this.attrs=values;
        this.attrs[3]=0;
        Game.registerActor(this);
        this.initStats();
    }

    /**
     * Emptying the list lets drawStatus call drawDebug again.
     */
    public final void clearPendingText(){
        this.showDebug=false;
        this.pendingLabels.removeAllElements();
    }

    public abstract byte[][] getBoxes();

    public final void setFlag(int bit){
        this.attrs[2]|=bit;
    }

    public final void clearFlag(int bit){
        this.attrs[2]&=~bit;
    }

    public final boolean hasFlag(int bit){
        return (this.attrs[2]&bit)!=0;
    }

    /**
     * Looks up the class bit set for attrs[0] in Game.classFlags and tests it for any overlap with
     * kind; paint uses kind 4 and hitsOtherActor uses kind 2.
     */
    public final boolean matchesKind(int kind){
        int cls=this.attrs[0];
        int bits=Game.classFlags[cls];
        return hasBits(bits,kind);
    }


    public static final boolean hasBits(int bits,int mask){
        if((bits&mask)!=0)
            return true;
        return false;
    }

    /**
     * Returns null for a negative slot, for an empty slot (after printing a diagnostic with the
     * actor and class ids) and when the lookup throws, for example with a slot past the end of the
     * table, since anim is still null at that point.
     */
    public final SpriteSheet getAnimation(){
        SpriteSheet anim=null;
        try{
            short slot=this.attrs[6];
            if(slot<0)
                return null;
            if((anim=Actor.animations[slot])!=null)
                return anim;
            System.out.println(new StringBuffer().append(">>getAnimation(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation\n\tactorID=").append(this.attrs[1]).append("\n\tclassID=").append(this.attrs[0]).toString());
            return null;
        }
        catch(Exception ex){
            ex.printStackTrace();
            return anim;
        }
    }

    public final short[] getBounds(){
        this.boundsBuf[0]=this.attrs[10];
        this.boundsBuf[1]=this.attrs[11];
        this.boundsBuf[2]=this.attrs[12];
        this.boundsBuf[3]=this.attrs[13];
        return this.boundsBuf;
    }

    public final void moveHitRect(int sx,int sy){
        this.hitRect[0]+=sx;
        this.hitRect[1]+=sy;
        this.hitRect[2]+=sx;
        this.hitRect[3]+=sy;
    }

    /**
     * Only consulted while attrs[5] is non-negative; it returns true on the call where
     * Game.checkStopped sets stopped, and false on later calls because stopped is then already
     * true.
     */
    public final boolean isBlocked(){
        if(this.attrs[5]>-1&&(!this.stopped)){
            Game.checkStopped(this);
            if(this.stopped)
                return true;
        }
        return false;
    }

    public final void setMode(short mode){
        this.attrs[4]=mode;
    }

    /**
     * Flag 16 makes an actor a collision target for hitsOtherActor; flag 8 is cleared with it here
     * and by keyframe flag 4.
     */
    public final void resetCollisionFlags(){
        this.clearFlag(16);
        this.clearFlag(8);
    }

    public final void setCollisionFlags(){
        this.setFlag(16);
        this.setFlag(8);
    }

    /**
     * Dispatches on attrs[3]: 0 onSpawn, 1 walk, 6 onHit, 8 onDeath, 100 onFinish (the state
     * moveTo sets); any other state does nothing, and the result is always false.
     */
    public boolean update(){
        short state=this.attrs[3];
        switch(state){
            case 0:
                this.onSpawn();
                break;
            case 1:
                this.walk();
                break;
            case 6:
                this.onHit();
                break;
            case 8:
                this.onDeath();
                break;
            case 100:
                this.onFinish();
                break;
        }
        return false;
    }

    public void onSpawn(){
    }

    public void walk(){
    }

    public void onFinish(){
    }

    public void onHit(){
    }

    public void onDeath(){
    }

    /**
     * Plays the keyframe track for the current scene and scriptIndex against Game.scriptTick: the
     * loop moves keyframeIndex until it sits on a keyframe whose time equals the tick or whose
     * span contains it, then x and y are interpolated toward the next keyframe.
     */
    public final void followScript(){
        byte[] path;
        // each keyframe takes 9 bytes: time (0-1), frame (2), x (4-5), y (6-7), flags (8)
        int kfCount=(path=Game.scriptPaths[Game.sceneIndex][this.scriptIndex]).length/9;
        int base;
        // Each pass either stops (exact match, tick past the last keyframe, or tick strictly
        // inside the current span) or steps keyframeIndex one keyframe back or forward.
        while(true){
            base=this.keyframeIndex*9;
            byte flags=path[base+8];
            // On an exact tick match the keyframe is applied only when scriptFrame is a multiple
            // of 3, so it takes effect once per tick.
            if(Game.scriptTick==Game.toShort(path[base],path[base+1])){
                if(Game.scriptFrame%3==0){
                    if(!(this instanceof BattleUnit)){
                        // Flags 2 or 4 clear collision flag 16 (4 also clears 8); otherwise 16 is
                        // set. BattleUnit instances skip this and the facing update.
                        if(((flags&2)==2)||((flags&4)==4)){
                            this.clearFlag(16);
                            if((flags&4)==4)
                                this.clearFlag(8);
                        }
                        else
                            this.setFlag(16);
                        // Flag 1 sets direction and flip to 1, its absence sets both to 0; the
                        // defaults are written before applyDirection and applyFlip copy them into
                        // attrs, then applyFrame refreshes the frame.
                        if((flags&1)==1){
                            this.defaultDirection=1;
                            this.applyDirection();
                            this.defaultFlip=1;
                            this.applyFlip();
                            this.applyFrame();
                        }
                        else{
                            this.defaultDirection=0;
                            this.applyDirection();
                            this.defaultFlip=0;
                            this.applyFlip();
                            this.applyFrame();
                        }
                    }
                    // Flag 8 ends the track: scriptIndex becomes -1 and the rest of this keyframe
                    // is not applied.
                    if((flags&8)==8){
                        this.scriptIndex=-1;
                        return;
                    }
                    // The frame byte is masked to the range 0 to 255, and the position snaps to
                    // the keyframe's x and y.
                    int animIndex=path[base+2]&0x0ff;
                    this.attrs[8]=Game.toShort(path[base+4],path[base+4+1]);
                    this.attrs[9]=Game.toShort(path[base+6],path[base+6+1]);
                    this.setFrame((short)animIndex);
                }
                break;
            }
            // Stops once the tick is past the last keyframe's time, leaving the cursor where it
            // is, or lies strictly between this keyframe's time and the next one's.
            if(Game.scriptTick>Game.toShort(path[path.length-9],path[path.length-9+1])||Game.scriptTick>Game.toShort(path[base],path[base+1])&&Game.scriptTick<Game.toShort(path[base+9],path[base+9+1]))
                break;
            // A tick earlier than this keyframe walks the cursor back; stepping off the front
            // resets it to 0, clears flag 16 and returns without interpolating.
            if(Game.scriptTick<Game.toShort(path[base],path[base+1])){
                this.keyframeIndex--;
                if(this.keyframeIndex<0){
                    this.clearFlag(16);
                    this.keyframeIndex=0;
                    return;
                }
                continue;
            }
            // A tick at or beyond the next keyframe's time advances the cursor and the loop tests
            // again.
            if(Game.scriptTick>=Game.toShort(path[base+9],path[base+9+1]))
                this.keyframeIndex++;
        }
        // Linear interpolation in scriptFrame units, three per tick, skipped on the last keyframe.
        // Example: times 10 and 12, x 0 and 60, scriptFrame 33 gives range 6, here 3 and x
        // 0+60*3/6=30. After an exact match with scriptFrame equal to time*3, here is 0 and the
        // keyframe's own x results.
        if(this.keyframeIndex<kfCount-1){
            short x0=Game.toShort(path[base+4],path[base+4+1]);
            short y0=Game.toShort(path[base+6],path[base+6+1]);
            short x1=Game.toShort(path[base+4+9],path[base+4+9+1]);
            short y1=Game.toShort(path[base+6+9],path[base+6+9+1]);
            int range=(Game.toShort(path[base+9],path[base+9+1])-Game.toShort(path[base],path[base+1]))*3;
            int here=Game.scriptFrame-(Game.toShort(path[base],path[base+1])*3);
            this.attrs[8]=(short)(x0+((x1-x0)*here)/range);
            this.attrs[9]=(short)(y0+((y1-y0)*here)/range);
        }
    }

    public void paint(Graphics s,int cx,int cy){
        SpriteSheet anim;
        if((anim=this.getAnimation())==null)
            return;
        if(this.matchesKind(4))
            anim.paint(s,this.attrs[7],this.animOffset[0],cx,cy,this.attrs[15]==1,this.palette);
        else
            anim.paintParts(s,this.attrs[7],this.animOffset[0],cx,cy,this.attrs[15]==1);
        if(this.hasFlag(4096))
            return;
        this.drawFloatingText(s,cx,cy);
        this.drawOverlay(s,cx,cy-50);
        this.drawStatus(s,cx,cy-55);
    }

    public final void setOverlay(int id){
        if(this.overlayId!=id)
            this.overlayId=id;
    }

    public final void drawOverlay(Graphics s,int cx,int cy){
        if(this.overlayId!=-1)
            Game.drawOverlay(s,this.overlayId,cx,cy);
    }

    public final void drawDebug(Graphics s,int cx,int cy){
    }

    /**
     * Walks pendingLabels from the end so removals do not shift entries still to be visited; each
     * entry is parsed as an index into Game.labelStates and removed when its state is 100.
     * drawDebug is skipped while any remaining entry has a state above -1.
     */
    public final void drawStatus(Graphics s,int cx,int cy){
        boolean haswait=false;
        if(this.pendingLabels.size()>0){
            short maxState=-1;
            int index=this.pendingLabels.size();
            while(--index>=0){
                short state;
                if((state=Game.labelStates[Integer.parseInt((String)this.pendingLabels.elementAt(index))])==100)
                    this.pendingLabels.removeElementAt(index);
                else if(state>maxState)
                    maxState=state;
            }
            if(maxState!=-1)
                haswait=true;
        }
        if(!haswait)
            this.drawDebug(s,cx,cy+5);
    }

    /**
     * Each call advances every entry's offset: text starting with "-" moves by 2 and is not drawn
     * here, other text moves by 1 and is drawn at cy-20-offset once the offset is positive.
     */
    public final void drawFloatingText(Graphics s,int cx,int cy){
        int x=0;
        for(int index=0;index<this.floatTexts.size();++index){
            String[] floatText;
            x=Integer.parseInt((floatText=(String[])this.floatTexts.elementAt(index))[1]);
            if(floatText[0].startsWith("-"))
                x+=2;
            else if(++x>0)
                MathUtil.drawText(s,floatText[0],cx,cy-20-x,0x21,0xf0ba09,0);
            // Removing and reinserting at the same index stores the new offset while keeping the
            // order; at 30 or more the entry stays removed and index steps back so the entry that
            // slid into this index is still visited.
            this.floatTexts.removeElementAt(index);
            if(x<30){
                floatText[1]=String.valueOf(x);
                this.floatTexts.insertElementAt(floatText,index);
            }
            else
                --index;
        }
    }

    public abstract void initStats();

    public abstract boolean isPassable();

    public abstract boolean isFlying();

    public boolean canCollideWith(Actor source,int extraDamage){
        return true;
    }

    /**
     * Computes a trial position in posX and posY, tests the x change and the y change separately
     * against the committed position, and commits each axis that is not blocked. Returns false
     * only when both axes are blocked.
     */
    public final boolean moveWithCollision(int direction,int dx,int dy){
        short startX=this.posX=this.attrs[8];
        short startY=this.posY=this.attrs[9];
        int savedTile=Level.getTile((byte)1,startX,startY);
        // The tile in layer 1 under the start position is set to -1 while the checks run and
        // restored at the end, so the grid test does not see the value stored there.
        Level.setTile((byte)1,startX,startY,(byte)-1);
        boolean collidedX=false;
        boolean collidedY=false;
        // Direction codes: 0 and 1 decrease and increase x, 2 and 3 decrease and increase y, 4 to
        // 7 combine one of each. A step is taken only if it keeps the actor inside the level: with
        // stride 12 a step toward smaller x from x 12 is refused, from x 13 it lands on 1.
        if(direction!=-1){
            short stride=this.stats[2];
            switch(direction){
                case 0:
                    if(this.posX>stride)
                        this.posX-=stride;
                    break;
                case 1:
                    if(this.posX<Level.getWidth()-stride)
                        this.posX+=stride;
                    break;
                case 2:
                    if(this.posY>stride)
                        this.posY-=stride;
                    break;
                case 3:
                    if(this.posY<Level.getHeight()-stride)
                        this.posY+=stride;
                    break;
                case 4:
                    if(this.posY>stride)
                        this.posY-=stride;
                    if(this.posX>stride)
                        this.posX-=stride;
                    break;
                case 5:
                    if(this.posY>stride)
                        this.posY-=stride;
                    if(this.posX<Level.getWidth()-stride)
                        this.posX+=stride;
                    break;
                case 6:
                    if(this.posY<Level.getHeight()-stride)
                        this.posY+=stride;
                    if(this.posX>stride)
                        this.posX-=stride;
                    break;
                case 7:
                    if(this.posY<Level.getHeight()-stride)
                        this.posY+=stride;
                    if(this.posX<Level.getWidth()-stride)
                        this.posX+=stride;
                    break;
            }
        }
        else{
            // Direction -1 applies dx and dy directly, then pulls a coordinate on or past an edge
            // back to 8 pixels inside it.
            this.posX+=dx;
            this.posY+=dy;
            if(this.posX<=0)
                this.posX=8;
            else if(this.posX>=Level.getWidth())
                this.posX=(short)(Level.getWidth()-8);
            if(this.posY<=0)
                this.posY=8;
            else if(this.posY>=Level.getHeight())
                this.posY=(short)(Level.getHeight()-8);
        }
        // Mode 100 ignores both the grid and other actors.
        if(this.attrs[4]==100){
            collidedX=false;
            collidedY=false;
        }
        else{
            // Each axis is tested from the committed position with only that axis changed; other
            // actors are checked only when the grid is clear.
            if(this.posX!=this.attrs[8]&&(!(collidedX=Level.isBlocked(this.posX,this.attrs[9])))){
                collidedX=this.hitsOtherActor(true,this.posX-this.attrs[8]);
            }
            if(this.posY!=this.attrs[9]&&(!(collidedY=Level.isBlocked(this.attrs[8],this.posY)))){
                collidedY=this.hitsOtherActor(false,this.posY-this.attrs[9]);
            }
        }
        // A BattleUnit whose trial point leaves Game.walkArea is blocked on both axes.
        if(this instanceof BattleUnit&&!MathUtil.isInside(this.posX,this.posY,Game.walkArea)){
            collidedX=true;
            collidedY=true;
        }
        // The second setPosition reads attrs[8] after the first may have updated it, so a free
        // diagonal step commits both axes.
        if(!collidedX)
            this.setPosition(this.posX,this.attrs[9]);
        if(!collidedY)
            this.setPosition(this.attrs[8],this.posY);
        Level.setTile((byte)1,startX,startY,(byte)savedTile);
        return !collidedX||!collidedY;
    }

    /**
     * Only kind-2 actors collide with other actors. hitRect is shifted by the trial distance on
     * one axis and tested against Game.player, then against Game.actors from the last index down
     * to 1, counting only others with flag 16 and kind 2. On a hit the shift is undone; otherwise
     * hitRect keeps it, matching the position moveWithCollision then commits.
     */
    private boolean hitsOtherActor(boolean xAxis,int diff){
        if(this.matchesKind(2)){
            boolean collided=false;
            int ax=xAxis?diff:0;
            int ay=xAxis?0:diff;
            this.moveHitRect(ax,ay);
            boolean found=false;
            Actor hero;
            if(((hero=Game.player)!=null)&&hero!=this&&(hero.hasFlag(16))&&hero.matchesKind(2)){
                if(MathUtil.intersects(this.hitRect,hero.hitRect))
                    found=true;
            }
            if(!found){
                for(int i=Game.actors.length;--i>0;){
                    Actor actor;
                    if(((actor=Game.actors[i])!=null)&&actor!=this&&(actor.hasFlag(16))){
                        if(actor.matchesKind(2)){
                            if(MathUtil.intersects(this.hitRect,actor.hitRect))
                                found=true;
                            if(found)
                                break;
                        }
                    }
                }
            }
            if(found){
                collided=true;
                ax=xAxis?-diff:0;
                ay=xAxis?0:-diff;
                this.moveHitRect(ax,ay);
            }
            return collided;
        }
        return false;
    }

    /**
     * A null text shows the negated amount. A new entry starts at offset 0, or at minus one font
     * height while others are showing, so with a font height of 10 non-"-" text stays hidden for
     * the next 10 calls of drawFloatingText and then trails the earlier text.
     */
    public final void addFloatingText(int amount,String text){
        if(text==null)
            text=String.valueOf(-amount);
        int ofs=0;
        if(this.floatTexts.size()>0)
            ofs=0-FontSet.fontHeight;
        this.floatTexts.addElement(new String[]{text,String.valueOf(ofs)});
    }

    /**
     * The sum is narrowed to short before clampStats runs, so a sum outside the short range wraps
     * before it is clamped.
     */
    public final void changeHealth(int amount){
        int health=this.stats[4];
        health+=amount;
        this.stats[4]=(short)health;
        this.clampStats();
    }

    public final void changeEnergy(int amount){
        int energy=this.stats[6];
        energy+=amount;
        this.stats[6]=(short)energy;
        this.clampStats();
    }

    /**
     * Keeps stats[4] within 0 and stats[5], and stats[6] within 0 and stats[7]; for example 80
     * plus 50 with a cap of 100 ends at 100.
     */
    public final void clampStats(){
        if(this.stats[4]<0){
            this.stats[4]=0;
        }
        else if(this.stats[4]>this.stats[5])
            this.stats[4]=this.stats[5];
        if(this.stats[6]<0){
            this.stats[6]=0;
        }
        else if(this.stats[6]>this.stats[7])
            this.stats[6]=this.stats[7];
    }

    /**
     * Saves the old state in prevState and restarts stateTimer before applyFrame picks the frame
     * for the new state.
     */
    public void setState(short state){
        this.prevState=this.attrs[3];
        this.attrs[3]=state;
        this.stateTimer=0;
        this.applyFrame();
    }

    public final void setDirection(short direction){
        this.attrs[14]=direction;
        this.applyFrame();
    }

    public abstract void applyFrame();

    /**
     * Resetting both offsets makes isAnimFinished report true until the sheet advances them.
     */
    public final void setFrame(short startFrame){
        this.attrs[7]=startFrame;
        this.animOffset[1]=0;
        this.animOffset[0]=0;
    }

    public final boolean isAnimFinished(){
        if(this.animOffset[0]==0&&this.animOffset[1]==0)
            return true;
        return false;
    }

    public void setPosition(short x,short y){
        this.attrs[8]=x;
        this.attrs[9]=y;
    }

    /**
     * Lets the sheet advance animOffset for the current frame; nothing happens when the slot is 0
     * or negative, the frame is negative or the sheet slot is empty.
     */
    public void syncAnimation(){
        short anim=this.attrs[6];
        short frame=this.attrs[7];
        if(anim<=0||frame<0)
            return;
        SpriteSheet sheet;
        if((sheet=Actor.animations[anim])==null)
            return;
        sheet.advance(frame,this.animOffset);
    }

    /**
     * Swaps 0 with 1 and 2 with 3; diagonal codes 4 to 7 and any other value give -1.
     */
    public static final byte opposite(int direction){
        switch(direction){
            case 0:
                return (byte)1;
            case 1:
                return (byte)0;
            case 2:
                return (byte)3;
            case 3:
                return (byte)2;
        }
        return (byte)-1;
    }

    /**
     * Reads the slot-2 rectangle for the current frame position, whose elements 0 and 2 are its
     * horizontal edges relative to the actor. When flipped, they are mirrored unless both are 0:
     * left -4 and right 10 become -10 and 4. The rectangle is then shifted by attrs[8] and
     * attrs[9].
     */
    public short[] getAttackRect(){
        short[] rect=Actor.animations[this.attrs[6]].getSlotValues((byte)2,this.attrs[7],this.animOffset[0]);
        if((rect[0]!=0||rect[0]!=rect[2])&&this.attrs[15]==1){
            short left=rect[0];
            rect[0]=(short)-rect[2];
            rect[2]=(short)(-left);
        }
        MathUtil.offsetRect(rect,this.attrs[8],this.attrs[9]);
        return rect;
    }

    /**
     * Same steps as getAttackRect, reading slot 1 instead of slot 2.
     */
    public final short[] getBodyRect(){
        short[] rect=Actor.animations[this.attrs[6]].getSlotValues((byte)1,this.attrs[7],this.animOffset[0]);
        if((rect[0]!=0||rect[0]!=rect[2])&&this.attrs[15]==1){
            short left=rect[0];
            rect[0]=(short)-rect[2];
            rect[2]=(short)(-left);
        }
        MathUtil.offsetRect(rect,this.attrs[8],this.attrs[9]);
        return rect;
    }

    public int getFrameDelay(){
        return Actor.animations[this.attrs[6]].getRowValue(this.attrs[7]);
    }

    /**
     * True only when the sheet marks the current position and animOffset[1] is back at 0; Hero
     * uses it to gate previewMove and the advance of animOffset[1].
     */
    public boolean isFrameReached(){
        boolean reached=Actor.animations[this.attrs[6]].isVisibleAt(this.attrs[7],this.animOffset[0]);
        if(this.animOffset[1]==0&&reached)
            return true;
        return false;
    }

    public int getTriggerFrame(){
        return Actor.animations[this.attrs[6]].getNibbleLow(this.attrs[7],this.animOffset[0]);
    }

    public final int getFrameStep(){
        return Actor.animations[this.attrs[6]].getNibbleLowMid(this.attrs[7],this.animOffset[0]);
    }

    public int getFrameRange(){
        return Actor.animations[this.attrs[6]].getNibbleMid(this.attrs[7],this.animOffset[0]);
    }

    public final int getFrameDuration(){
        return Actor.animations[this.attrs[6]].totalDuration(this.attrs[7]);
    }

    public final int getFrameCollision(){
        return Actor.animations[this.attrs[6]].getElapsed(this.attrs[7],this.animOffset);
    }

    /**
     * True when the high nibble at the current position is non-zero and animOffset[1] is 0.
     */
    public boolean hasFrameEvent(){
        int n=Actor.animations[this.attrs[6]].getNibbleHigh(this.attrs[7],this.animOffset[0]);
        if(this.animOffset[1]==0&&n!=0)
            return true;
        return false;
    }

    /**
     * Borrows the stride slot: stats[2] is swapped for the frame's range value, one step is taken
     * in the facing direction, and the old stride is put back. A range of 0 skips the move.
     */
    public final void previewMove(){
        short n=(short)this.getFrameRange();
        if(n==0)
            return;
        int n2=this.stats[2];
        this.stats[2]=n;
        this.moveWithCollision(this.attrs[14],0,0);
        this.stats[2]=(short)n2;
    }

    /**
     * State 100 routes update to onFinish; with lockInput, flag 2048 is set and lockCount raised,
     * and Hero.steer undoes both on arrival.
     */
    public final void moveTo(int targetX,int targetY,int asState,boolean lockInput){
        this.targetX=(short)targetX;
        this.targetY=(short)targetY;
        this.nextState=(short)asState;
        this.stuckCount=0;
        this.setState((short)100);
        if(lockInput){
            this.setFlag(2048);
            Actor.lockCount++;
        }
    }

    public final boolean isLocked(){
        if((this.hasFlag(256))||(this.hasFlag(512)))
            return true;
        return false;
    }

    /**
     * Any non-zero input maps to 0.
     */
    public final short invertBit(short value){
        if(value==0)
            return (short)1;
        return (short)0;
    }

    public final short negateBit(short value){
        return (value==0)?(short)1:(short)0;
    }

    /**
     * Only 1 maps to 1; 0, 2 and every other value give 0.
     */
    public final short selectBit(short value){
        return (value==1)?(short)1:(short)0;
    }

    /**
     * Reduces a movement direction to its horizontal part as moveWithCollision applies it: 0, 4
     * and 6 decrease x and give 0, while 1, 5 and 7 increase x and give 1; 2, 3 and other values
     * give 0.
     */
    public final short toBit(short value){
        int n=0;
        switch(value){
            case 0:
            case 4:
            case 6:
                n=0;
                break;
            case 1:
            case 5:
            case 7:
                n=1;
                break;
        }
        return (short)n;
    }

    /**
     * Compares y only: y 100 and 109 count as one row, 100 and 110 do not.
     */
    public final boolean isSameRow(Actor obj){
        int diff=Math.abs(obj.attrs[9]-this.attrs[9]);
        if(diff<10)
            return true;
        return false;
    }

    public final void applyFlip(){
        this.attrs[15]=this.defaultFlip;
    }

    public final void applyDirection(){
        this.attrs[14]=this.defaultDirection;
    }

    public final short getRange(){
        return this.stats[8];
    }

    public final short isGreater(int n,int n2){
        return (short)((n>n2)?1:0);
    }

    /**
     * Fills the first empty slot and returns its index, or -1 when every slot is taken.
     */
    public final int addEffect(short sheetIndex,short animID,int x,int y,int offsetX,int offsetY,boolean worldCoords,byte loops,int tick){
        for(int index=0;index<this.effects.length;++index){
            if(this.effects[index]==null){
                this.effects[index]=new AnimatedSprite(sheetIndex,animID,x,y,offsetX,offsetY,worldCoords,loops,tick);
                return index;
            }
        }
        return -1;
    }

    public final void removeEffect(int id){
        if(this.effects[id]!=null)
            this.effects[id]=null;
    }

    /**
     * Slots whose drawFrame returns true are emptied, freeing them for addEffect.
     */
    public final void drawEffects(Graphics g,int x,int y,int tick){
        for(int i=0;i<this.effects.length;++i){
            if(this.effects[i]!=null){
                if(this.effects[i].drawFrame(g,x,y,tick))
                    this.removeEffect(i);
            }
        }
    }

    /**
     * An id of -1, as addEffect returns when full, and an empty slot are both ignored.
     */
    public final void updateEffect(int id,short newSheetIdx,short newAnim,int nx,int ny,boolean worldCoords,byte loops){
        if(id!=-1){
            if(this.effects[id]!=null)
                this.effects[id].reset(newSheetIdx,newAnim,nx,ny,worldCoords,loops);
        }
    }
}
