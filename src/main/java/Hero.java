/*
 * Actor with four states: 0 walks in the facing direction, 1 and 2 only pick a frame, and 100
 * steps toward the target set by moveTo. Each update, unless isBlocked reports a stop, runs the
 * state handler and, at marked frame positions, takes a range step and advances the animation
 * offset. setState also copies the default flip and direction into attrs and loads the stride from
 * the frame delay, which steer then uses for its steps.
 */
import javax.microedition.lcdui.Graphics;

public final class Hero extends Actor{
    public static final short[][] stateFrames={{1},{3},{2}};
    public boolean holdAnimation=false;

    /**
     * Captures the facing and flip present at bind time as the defaults that setState restores.
     */
    public final void initStats(){
        this.stats=new short[20];
        this.defaultDirection=this.attrs[14];
        this.defaultFlip=this.attrs[15];
    }

    public final void bind(short[] values){
        super.bind(values);
    }

    /**
     * State 100 uses frame 1; any other state must be 0, 1 or 2 to index stateFrames.
     */
    public final void applyFrame(){
        if(this.attrs[3]==100){
            super.setFrame((short)1);
            return;
        }
        super.setFrame(Hero.stateFrames[this.attrs[3]][0]);
    }

    /**
     * Unlike the base update, state 0 calls walk. isFrameReached is tested twice: before the
     * handler it gates a preview step, after it animOffset[1] advances by the frame step unless
     * holdAnimation is set.
     */
    public final boolean update(){
        if(this.isBlocked())
            return false;
        this.stateTimer++;
        if(this.isFrameReached())
            this.previewMove();
        short state=this.attrs[3];
        switch(state){
            case 0:
                this.walk();
                break;
            case 100:
                this.onFinish();
                break;
        }
        if(this.isFrameReached()&&!this.holdAnimation)
            this.animOffset[1]+=this.getFrameStep();
        return false;
    }

    /**
     * The stride is fixed at 12 here; with a facing direction in attrs[14], moveWithCollision does
     * not use dx and dy.
     */
    public final void walk(){
        this.stats[2]=12;
        super.moveWithCollision(this.attrs[14],this.stats[2],this.stats[2]);
    }

    public final void onFinish(){
        this.steer();
    }

    /**
     * Picks a direction toward the target, x before y, defaulting to 1 at the target, then steps
     * by the stride loaded in setState. An overshoot on the facing axis snaps the committed
     * coordinate: heading 0 from x 104 toward 100 with stride 12 gives trial x 92, so x becomes
     * 100.
     */
    public final void steer(){
        int direction=1;
        if(this.attrs[8]<this.targetX)
            direction=1;
        else if(this.attrs[8]>this.targetX)
            direction=0;
        else if(this.attrs[9]<this.targetY)
            direction=3;
        else if(this.attrs[9]>this.targetY)
            direction=2;
        if(direction!=this.attrs[14])
            this.setDirection((short)direction);
        boolean moved=this.moveWithCollision(this.attrs[14],0,0);
        if(!moved)
            this.stuckCount++;
        switch(this.attrs[14]){
            case 0:
                if(this.posX<this.targetX)
                    this.attrs[8]=this.targetX;
                break;
            case 1:
                if(this.posX>this.targetX)
                    this.attrs[8]=this.targetX;
                break;
            case 2:
                if(this.posY<this.targetY)
                    this.attrs[9]=this.targetY;
                break;
            case 3:
                if(this.posY>this.targetY)
                    this.attrs[9]=this.targetY;
                break;
        }
        // After four failed steps or on reaching the target, state returns to 0, nextState becomes
        // the facing and the input lock from moveTo is released.
        if(this.stuckCount>=4||(this.attrs[8]==this.targetX&&this.attrs[9]==this.targetY)){
            this.setState((short)0);
            this.setDirection(this.nextState);
            if(this.hasFlag(2048)){
                this.clearFlag(2048);
                Actor.lockCount--;
            }
        }
    }

    public final void paint(Graphics s,int cx,int cy){
        SpriteSheet anim=super.getAnimation();
        if(anim==null)
            return;
        anim.paintParts(s,this.attrs[7],this.animOffset[0],cx,cy,this.attrs[15]==1);
        if(this.hasFlag(4096))
            return;
        super.drawFloatingText(s,cx,cy);
        super.drawOverlay(s,cx,cy-50);
        super.drawStatus(s,cx,cy-55);
    }

    public final byte[][] getBoxes(){
        return null;
    }

    public final boolean isPassable(){
        return false;
    }

    public final boolean isFlying(){
        return false;
    }

    /**
     * Restores the default flip and direction before picking the frame, then loads the stride from
     * that frame's delay.
     */
    public final void setState(short state){
        this.prevState=this.attrs[3];
        this.attrs[3]=state;
        this.stateTimer=0;
        super.applyFlip();
        super.applyDirection();
        this.applyFrame();
        this.stats[2]=(short)this.getFrameDelay();
    }

    public final boolean canCollideWith(Actor source,int extraDamage){
        return true;
    }
}
