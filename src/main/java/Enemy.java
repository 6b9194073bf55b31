/*
 * Drives one enemy actor through each frame. While stats[42] is 0 it only follows a preloaded
 * patrol route. Once stats[42] becomes 1, update() runs a fixed order of steps: chooseBehavior
 * picks a moveMode from the player's distance, six detection boxes and a set of countdown timers;
 * updateHeading turns that mode into a direction; then the handler for the current state in
 * attrs[3] moves, attacks or picks the next state through setState. Damage comes in through
 * canCollideWith, which can end the patrol, drop an object and force the death or break states.
 * paint draws the sprite, the overlays and the effects from the same shared attrs and stats
 * arrays.
 */
import javax.microedition.lcdui.Graphics;

/**
 * State lives in the inherited attrs and stats short arrays. attrs[3] is the current state and
 * attrs[8]/attrs[9] the position that setPosition and the distance checks use. attrs[14] is the
 * current direction code and attrs[15] the flip bit. stats[4] is health, stats[2] is the step size
 * passed to moveWithCollision, and stats[42] is 0 while patrolling and 1 afterwards.
 */
public final class Enemy extends Actor {

    //////////////// 动作关联帧ID数组 ////////////////
    public static final short stateFrames[][] = {
        {0},
        {0},
        {1},
        {2},
        {3},
        {4},
        {5},
        {6},
        {7},
        {8},
        {9},
        {},
        {11},
        {12},
        {13},
        {14},
        {14},
        {15},
        {16},
        {17},
        {18},
        {},
        {20},
        {21},
        {22},
        {24},
        {24},
    };

    // 行为选择结果（由 chooseBehavior 设置）
    private int moveMode;
 
    /**
     * Set by updateHeading when the wanted direction is the exact opposite of attrs[14]. walk and
     * updateFlank then drop back to state 1 for that frame instead of moving.
     */
    private boolean blocked = false;

    /**
     * Offset 0..2 that updateAttack adds to state 4 in mode 18 to cycle states 4, 5 and 6.
     * chooseBehavior seeds it with 0 or 1 at random, and setState clears it whenever state 1 is
     * left.
     */
    private int turnCount = 0;

    /**
     * Each behavior timer is -1 when idle. chooseBehavior starts one at a fixed count, counts it
     * down on each later call that takes the same branch, and sets every other timer to -1, so
     * after any call at most one is above -1. A start value of 15 holds its branch for 17 calls:
     * the start, then 14 down to 0, then the call that turns 0 into -1.
     */
    public int stepTimer = -1;

    /**
     * Started at 15 by the off-screen branch and by detection region 1.
     */
    public int turnTimer = -1;

    /**
     * Drives detection region 5. While it is above 10, lastSide is resampled.
     */
    public int chaseTimer = -1;

    /**
     * Drives detection region 4 (moveMode 17). It starts at 5.
     */
    public int dashTimer = -1;

    /**
     * Started at 1 or 5 when the player is close and an attack mode (18) is chosen.
     */
    public int waitTimer = -1;

    /**
     * Drives detection region 6 (moveMode 19). It starts at 5.
     */
    public int guardTimer = -1;

    /**
     * Only set by the fallback branch, at 2. No branch continues on it, but while it is above -1
     * no detection branch can start.
     */
    public int retreatTimer = -1;

    /**
     * Grows by one every non-patrol update. canCollideWith reads it to tell whether more than 5
     * frames passed since the last hit, then resets it to 0.
     */
    public int hitCount = 0;

    /**
     * One row per route segment. [0] is the row index in GameDataLoader.pathSteps, [1] the repeat
     * count, [2] the rounds completed, [3] the next step pair to apply, and [4] the frame set when
     * the segment starts.
     */
    private short[][] patrolPath;    // 巡逻路径点集合

    // 巡逻控制
    public int patrolLaps = 0;
    
    /**
     * Reset to 0 whenever stepTimer starts and counted up in the region 2 branch. Nothing in this
     * class reads it back.
     */
    public int backtrackSteps = 0;

    /**
     * Direction sector toward the player, sampled during the first five calls of a chase. It is
     * then held so the flanking mode stays the same while chaseTimer runs out. The value -1
     * matches no case, which leaves moveMode at 0.
     */
    public int lastSide = -1;

    /**
     * True when the last attack frame event landed on the player. While it is true, update does
     * not advance animOffset[1].
     */
    public boolean hitFlag  = false;
    
    /**
     * Empty. stats is built by initStats, and the patrol route is built by bind through initPath.
     */
    public Enemy()
    {
    }

    /**
     * Builds a fresh 46-slot stats array from attrs, so every slot not written here starts at 0,
     * including the segment index stats[40] and the lap count stats[41]. Hard mode doubles both
     * health (stats[4]/[5]) and the stats[19]/[20] break pool. For example, attrs[24] = 30 gives
     * 60 health. update and chooseBehavior read stats, so this must run before either.
     */
    public final void initStats()
    {
        stats = new short[46];
        this.defaultDirection = attrs[14];
        this.defaultFlip = attrs[15];
        stats[8] = attrs[25];                   // 攻击力
        // The casts keep the doubled values in short range only while the attrs values are at most
        // 16383.
        if( Game.hardMode ) {
            stats[4] = stats[5] = (short)(2 * attrs[24]);   // 生命值 / 最大生命值
            stats[20] = stats[19] = (short)(2 * attrs[27]);
        }
        else {
            stats[4] = stats[5] = attrs[24];   // 生命值 / 最大生命值
            stats[20] = stats[19] = attrs[27];
        }
        stats[21] = attrs[28];                  // 检测区域1 宽
        stats[22] = attrs[29];                  // 检测区域1 高

        // These assignments replace the values just copied. Detection box 1 used by chooseBehavior
        // therefore always ends up 600 wide and 200 high.
        stats[21] = 600;
        stats[22] = 200;

        stats[23] = attrs[30];                  // 检测区域2 宽
        stats[24] = attrs[31];                  // 检测区域2 高
        stats[25] = attrs[32];                  // 检测区域3 宽
        stats[26] = attrs[33];                  // 检测区域3 高
        stats[27] = attrs[34];                  // 检测区域4 宽
        stats[28] = attrs[35];                  // 检测区域4 高
        stats[29] = attrs[36];                  // 检测区域5 宽
        stats[30] = attrs[37];                  // 检测区域5 高
        stats[31] = attrs[38];                  // 检测区域6 宽
        stats[32] = attrs[39];                  // 检测区域6 高
        // Probability slots do not follow region order. Region 1 uses stats[33], region 2
        // stats[36], region 3 stats[37], region 4 stats[34], region 5 stats[35] and region 6
        // stats[38], and chooseBehavior reads them with exactly this pairing.
        stats[33] = attrs[40];                  // 检测区域1 概率
        stats[36] = attrs[43];                  // 检测区域2 概率
        stats[37] = attrs[44];                  // 检测区域3 概率
        stats[34] = attrs[41];                  // 检测区域4 概率
        stats[35] = attrs[42];                  // 检测区域5 概率
        stats[18] = attrs[26];
        stats[38] = attrs[45];                  // 检测区域6 概率
        stats[39] = attrs[46];                  // 攻击概率
        stats[43] = attrs[47];                  // 巡逻完毕后的状态
        stats[44] = attrs[20];                  // 死亡掉落对象ID
        stats[45] = attrs[21];                  // 死亡掉落概率

        // All timers start idle, so the first chooseBehavior call can only start a branch from
        // detection or from the off-screen test.
        stepTimer = -1;
        turnTimer = -1;
        chaseTimer = -1;
        dashTimer = -1;
        waitTimer = -1;
        retreatTimer = -1;
        guardTimer = -1;
    }
    
    /**
     * initPath runs after super.bind and writes stats[42], so stats must already exist when bind
     * is called.
     */
    public final void bind( short[] defs )
    {
        super.bind( defs );
        
        // 初始化巡逻路径
        initPath();
    }
    
    /**
     * State 100 always shows frame 1. Every other state shows the first entry of its stateFrames
     * row, so attrs[3] must index a non-empty row: rows 11 and 21 are empty and the table has 27
     * rows.
     */
    public final void applyFrame()
    {
        if( attrs[3] == 100 )
        {
            setFrame((short)1);
            return;
        }
        setFrame(stateFrames[attrs[3]][0]);
    }

    /**
     * Always returns false. Order matters here: chooseBehavior must run before updateHeading,
     * because heading is derived from the moveMode it sets, and both run before the state handler
     * that acts on them.
     */
    public final boolean update() {
        // While patrolling, nothing else runs. There are no timers, behavior choice, vibration or
        // tile effects, and only being hit (canCollideWith) or the route ending sets stats[42] to
        // 1.
        if( stats[42] == 0 ) {    // 巡逻中
            stepPath();
            return false;
        }
        
        if( isBlocked() ) {
            return false;
        }
        // Counted before the handlers run. A state entered through setState (which sets stateTimer
        // to 0) therefore shows 1 on the first handler call that follows, which is why handlers
        // test for stateTimer == 1 or 6.
        stateTimer++;

        hitCount++;

        chooseBehavior();
        updateHeading();

        if( isFrameReached() ) {
            previewMove();
        }

        // Vibrations are keyed to fixed frames: frame 18 of state 8 when attrs[0] is 1 or 19, and
        // frame 6 of state 20.
        switch( attrs[3] ) {
        case 8:
            if( ( 1 == attrs[0] || 19 == attrs[0] ) && stateTimer == 18 ) {
                Game.vibrate( 1, 400 );
            }
            break;
        case 20:
            if( 6 == this.stateTimer ) {
                Game.vibrate( 1, 400 );
            }
            break;
        }

        // Dispatch on the current state. States 11, 21 and 25 have no handler, so in those states
        // only the common steps above and below run.
        switch( attrs[3] )
        {
            case 0:
                updateIdle();
                break;
            case 1:
                updateChase();
                break;
            case 2:
                walk();
                break;
            case 3:
                updateFlank();
                break;
            case 4:
            case 5:
            case 6:
                updateAttack();
                break;
            case 7:
                updateGuard();
                break;
            case 8:
                updateRetreat();
                break;
            case 9:
                updateHunt();
                break;
            case 10:
                updateReturn();
                break;
            case 12:
            case 26:
                updateDodge();
                break;
            case 13:
                updateCharge();
                break;
            case 14:
                updateStagger();
                break;
            case 15:
                updateSpecial();
                break;
            case 16:
                updateSummon();
                break;
            case 17:
            case 18:
                updateWait();
                break;
            case 19:
                updateFlee();
                break;
            case 20:
                updateBerserk();
                break;
            case 22:
                updateTaunt();
                break;
            case 23:
                updateSleep();
                break;
            case 24:
                updateAlert();
                break;
            case 100:
                onFinish();
                break;
        }

        // animOffset[1] moves by the frame step only on a frame-reached tick, and not on the tick
        // an attack hit the player.
        if( isFrameReached() && !this.hitFlag ) {
            this.animOffset[1] += getFrameStep();
        }

        // When the layer-2 tile under the enemy is 3, effect 10 is added once. ready stops it from
        // being re-added every frame. Leaving the tile clears ready and removes effect slot 0, and
        // while ready is set, setState swaps that slot between effects 10 and 11.
        if( Level.getTile( (byte)2, attrs[8], attrs[9] ) == 3 ) {
            if( !this.ready ) {

                this.ready = true;
                addEffect(Game.effectId, (short)(10), attrs[8], attrs[9], 0, 0, false, (byte)(-1), 100);
            }

        } else {
            this.ready = false;
            removeEffect(0);
        }
    
        return false;
    }

    /**
     * Idle (state 0) lasts 41 frames, then hands over to state 1.
     */
    public final void updateIdle()
    {
        if( this.stateTimer > 40 ) {
            this.setState((short)1);
        }
    }

    /**
     * State 1 routes each moveMode group to its next state. Mode 0 waits past frame 40, then rolls
     * 70% for state 2 and otherwise state 23. Modes 1-8 only turn, through applyFlip and
     * applyDirection, until attrs[14] equals defaultDirection; state 2 is entered on a later call.
     * Modes 9-16 go to state 3, 17 to state 8, 18 to state 4 and 19 to state 24.
     */
    public final void updateChase() {

        switch( this.moveMode ) {
        case 0:
        {
            if( this.stateTimer > 40 ) {
                if( MathUtil.chance( 70, 100 ) ) {
                    setState( (short)2 );
                } else {
                    setState( (short)23 );
                }
            }
        }
            break;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        if( this.attrs[14] != this.defaultDirection ) {
            applyFlip();
            applyDirection();
        } else {
            setState( (short)2 );
        }
            break;
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        setState( (short)3 );
            break;
        case 17:
            setState( (short)8 );
            break;
        case 18:
            setState( (short)4 );
            break;
        case 19:
            setState( (short)24 );
            break;
        }
    }

    /**
     * Copies route attrs[22] from GameDataLoader.patrolRoutes, taking the path row, repeat count
     * and start frame, and sets rounds to 0 and the step to 1. Step 0's pair is never applied as a
     * move. A route index of -1 means no patrol: stats[42] becomes 1 and the enemy goes straight
     * to state stats[43].
     */
    public final void initPath()
    {
        if( attrs[22] != -1 )
        {
            patrolPath = new short[GameDataLoader.patrolRoutes[attrs[22]].length][5];
            
            for( int i = 0; i < patrolPath.length; i++ )
            {
                for( int j = 0; j < patrolPath[0].length; j++ )
                {
                    // 巡逻路径ID
                    patrolPath[i][0] = GameDataLoader.patrolRoutes[attrs[22]][i][0];

                    // 重复次数
                    patrolPath[i][1] = GameDataLoader.patrolRoutes[attrs[22]][i][1];

                    // 执行轮次
                    patrolPath[i][2] = 0;

                    // 当前步
                    patrolPath[i][3] = 1;

                    // 目标帧ID
                    patrolPath[i][4] = GameDataLoader.patrolRoutes[attrs[22]][i][2];
                }
            }

            // Shows the first segment's start frame and turns patrol mode on. stepPath reads
            // stats[40], which initStats left at 0.
            setFrame( patrolPath[0][4] );
            stats[42] = 0;
        }
        else  // 没有巡逻
        {
            stats[42] = 1;
            setState( stats[43] );
        }
    }
    
    /**
     * Applies one (dx, dy) pair from GameDataLoader.pathSteps per frame. Pair n sits at indices 2n
     * and 2n+1. Example: an 8-short row holds 4 pairs, steps 1 to 3 are applied, then step becomes
     * 4, which is at least 8/2, so one round of the segment ends.
     */
    public final void stepPath()
    {
        if( stats[42] == 1 ) return;
        	
        short[][] defs = GameDataLoader.pathSteps;
        
        // 巡逻路径ID
        short pathID = patrolPath[stats[40]][0];

        // 当前步
        short step = patrolPath[stats[40]][3];

        int nextX = attrs[8] + defs[pathID][step << 1];
        int nextY = attrs[9] + defs[pathID][ (step << 1) + 1];

        // X轴边界处理
        if( nextX <= 0 )
        {
            nextX = Level.getTileWidth() >> 1;
        }
        else if( nextX >= Level.getWidth() )
        {
            nextX = Level.getWidth() - ( Level.getTileWidth() >> 1 );
        }
        // Y轴边界处理
        if( nextY <= 0 )
        {
            nextY = Level.getTileHeight() >> 1;
        }
        else if( nextY >= Level.getHeight() )
        {
            nextY = Level.getHeight() - ( Level.getTileHeight() >> 1 );
        }

        // The casts assume the level fits in short coordinates.
        setPosition( (short)nextX, (short)nextY );

        patrolPath[stats[40]][3]++;

        // 当前路径走完
        if( patrolPath[stats[40]][3] >= defs[patrolPath[stats[40]][0]].length / 2 )
        {
            // 轮数+1
            patrolPath[stats[40]][2]++;

            // 未达到指定轮数则重走
            if( patrolPath[stats[40]][2] < patrolPath[stats[40]][1] )
            {
                // More rounds are due, so this segment restarts from step 1 and the rest of the
                // method is skipped.
                patrolPath[stats[40]][3] = 1;
                return;
            }

            // 切换到下一条路径执行
            stats[40]++;

            // 如果还有可以执行的路径
            if( stats[40] < patrolPath.length )
            {
                // Entering the next segment clears its round count. Its step is still 1 from
                // initPath or from the last lap reset.
                patrolPath[stats[40]][2] = 0;
                setFrame(patrolPath[stats[40]][4]);// 播放开始帧
            }
            // 所有路径执行完毕，检查总圈数（-1 为无限）
            else
            {
                // stats[41] is the lap count, where -1 repeats forever. Otherwise the route is run
                // again while stats[41] > patrolLaps + 1. With stats[41] = 3 the route runs 3
                // times: restarts at laps 0 and 1, then the check 3 > 3 fails. Values of 0 or 1
                // give a single pass.
                if( stats[41] == -1 )
                {
                    // 重头巡逻
                    stats[40] = 0;
                    for( int i = 0; i < patrolPath.length; i++ )
                    {
                        for( int j = 0; j < patrolPath[0].length; j++ )
                        {
                            patrolPath[i][2] = 0;
                            patrolPath[i][3] = 1;
                        }
                    }
                } else if( stats[41] > this.patrolLaps + 1 ) {
                    stats[40] = 0;
                    for( int i = 0; i < patrolPath.length; i++ )
                    {
                        for( int j = 0; j < patrolPath[0].length; j++ )
                        {
                            patrolPath[i][2] = 0;
                            patrolPath[i][3] = 1;
                        }
                    }

                    this.patrolLaps++;
                    return;
                }
                else
                {
                    // The route is finished. Free behavior starts and the state changes to the
                    // configured after-patrol state.
                    stats[42] = 1;
                    setState( stats[43] );
                }
            }
        }

    }

    /**
     * State 2 walks while moveMode is 1-8, turning first when needed. Each call moves by stats[2]
     * along attrs[14] on both axes. It gives up to state 1 when blocked or in mode 0. The other
     * modes hand over exactly as updateChase does.
     */
    public final void walk() {
        
        if( this.blocked ) {
            setState( (short)1 );
            return;
        }

        switch( this.moveMode ) {
        case 0:
            setState( (short)1 );
            break;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        if( this.attrs[14] != this.defaultDirection ) {
            applyFlip();
            applyDirection();
        }

        moveWithCollision(this.attrs[14], stats[2], stats[2]);
            break;
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
            setState( (short)3 );
            break;
        case 17:
            setState( (short)8 );
            break;
        case 18:
            setState( (short)4 );
            break;
        case 19:
            setState( (short)24 );
            break;
        }
    }

    /**
     * State 3 is like walk, except that modes 9-16 move as well, and mode 18 leads to state 7
     * instead of state 4.
     */
    public final void updateFlank() {

        if( this.blocked ) {
            setState( (short)1 );
            return;
        }

        switch( this.moveMode ) {
        case 0:
            setState( (short)1 );
            break;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        if( this.attrs[14] != this.defaultDirection ) {
            applyFlip();
            applyDirection();
        }

        moveWithCollision(this.attrs[14], stats[2], stats[2]);
            break;
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        if( this.attrs[14] != this.defaultDirection ) {
            applyFlip();
            applyDirection();
        }

        moveWithCollision(this.attrs[14], stats[2], stats[2]);
            break;
        case 17:
            setState( (short)8 );
            break;
        case 18:
            setState( (short)7 );
            break;
        case 19:
            setState( (short)24 );
            break;
        }
    }

    /**
     * Used by states 4, 5 and 6. Facing is rebuilt from the flip bit on every call, the enemy
     * keeps moving, and each frame event tries to hit the player. Which state follows once the
     * animation ends depends on moveMode. Modes 17 and 19 switch at once, without waiting for the
     * animation.
     */
    public final void updateAttack() {

        this.defaultDirection = selectBit(attrs[15]);
        applyDirection();

        moveWithCollision(this.attrs[14], stats[2], stats[2]);

        if( isFrameReached() ) {
            attackPlayer();
        }

        switch( this.moveMode ) {
        case 0:
            if( isAnimFinished() )
            {
                setState( (short)1 );
            }
            break;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
            if( isAnimFinished() ) {
                setState( (short)2 );
            }

            if( this.attrs[14] != this.defaultDirection ) {
                applyFlip();
                applyDirection();
            }
            break;
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
            if( isAnimFinished() ) {
                setState( (short)3 );
            }

            if( this.attrs[14] != this.defaultDirection ) {
                applyFlip();
                applyDirection();
            }
            break;
        case 17:
            setState( (short)8 );
            break;
        case 18:
            if( isAnimFinished() )
            {
                // 在状态 4、5、6 之间轮换
                this.turnCount++;
                if( this.turnCount > 2 ) {
                    this.turnCount = 0;
                    setState( (short)(4 + this.turnCount) );
                } else {
                    setState( (short)(4 + this.turnCount) );
                }
            }
            break;
        case 19:
            setState( (short)24 );
            break;
        }
    }

    /**
     * States 7 and 8 share this body. Both return to state 1 when the animation ends, but they
     * still move this frame with the stats[2] that setState just reloaded, and they still test the
     * hit.
     */
    public final void updateGuard() {

        if( isAnimFinished() ) {
            setState( (short)1 );
        }
        
        moveWithCollision(this.attrs[14], stats[2], stats[2]);

        if( isFrameReached() ) {
            attackPlayer();
        }
    }

    public final void updateRetreat() {

        if( isAnimFinished() ) {
            setState( (short)1 );
        }

        moveWithCollision(this.attrs[14], stats[2], stats[2]);

        if( isFrameReached() ) {
            attackPlayer();
        }
    }

    /**
     * State 9 keeps its direction set from the negated direction bit toward the player. When the
     * animation ends, a stats[39] roll decides whether to attack. Three chained 30% rolls then
     * pick state 4, 5 or 8, each only if its probability slot is non-zero. If none of them passes,
     * the state stays 9 and the sequence is tried again at the next animation end.
     */
    public final void updateHunt() {
        defaultDirection = negateBit( toBit(dirTo(Game.player.attrs[8], Game.player.attrs[9], 8)) );
        applyDirection();
        
        if( isAnimFinished() ) {
            if( MathUtil.chance( stats[39] ) ) {
                if( MathUtil.chance( 30, 100 ) && this.stats[37] != 0 ) {
                    setState( (short)4 );
                }
                else if( MathUtil.chance( 30, 100 ) && this.stats[37] != 0 ) {
                    setState( (short)5 );
                }
                else if( MathUtil.chance( 30, 100 ) && this.stats[34] != 0 ) {
                    setState( (short)8 );
                }
            } else {
                setState( (short)1 );
            }
        }
        
        moveWithCollision(this.attrs[14], stats[2], stats[2]);
    }

    /**
     * Waits past frame 30, or until the player's targetIndex is -1, then returns to state 1 and
     * sets the player to state 0. Entering state 10 through setState has already ended any patrol.
     */
    public final void updateReturn() {

        if( this.stateTimer > 30 || Game.player.targetIndex == -1) {
            this.setState( (short)1 );

            this.notifyPlayer( (short)0 );
        }
    }

    /**
     * Handles states 12 and 26. stateTimer gains a second increment here on top of the one in
     * update. At the end of the animation, flag 4096 is set and flags 16 and 8 are cleared. From
     * then on canCollideWith ignores hits, isPassable and isFlying return false, and paint skips
     * the text, overlay and status layers.
     */
    public final void updateDodge() {
        
        stateTimer++;

        // With chance attrs[21], spawns a copy of actor attrs[20] three pixels below the enemy,
        // but only if that actor is a ShooterEntity.
        if( this.stateTimer == 1 && MathUtil.chance( this.attrs[21] ) ) {

            Actor holder = Game.getActor( this.attrs[20] );

            ShooterEntity shooter;
            
            if( holder instanceof ShooterEntity ) {

                shooter = (ShooterEntity)Game.createActor( holder, false );

                shooter.setPosition(this.attrs[8], (short)(this.attrs[9] + 3));
            }
        }

        if( isAnimFinished() ) {
            setFlag(  4096 );
            clearFlag( 16 );
            clearFlag( 8 );
        }
        
        moveWithCollision(this.attrs[14], stats[2], stats[2]);
    }

    /**
     * State 13 keeps sliding with stats[2] until its animation ends, then returns to state 1.
     * attackAllies sends other enemies into state 13 or later.
     */
    public final void updateCharge() {

        if( isAnimFinished() ) {
            setState( (short)1 );
        }
        
        moveWithCollision(this.attrs[14], stats[2], stats[2]);
    }

    /**
     * State 14 is the same as state 13.
     */
    public final void updateStagger() {

        if( isAnimFinished() ) {
            setState( (short)1 );
        }
        
        moveWithCollision(this.attrs[14], stats[2], stats[2]);
    }

    /**
     * State 15 is entered when the stats[20] pool runs out. It hits other enemies on frame events
     * and moves, then goes to state 22. On its first frame a chance of attrs[21] switches attrs[6]
     * between 46 and 13. The switch from 46 to 13 also needs the player to have no mount, and the
     * switch from 13 to 46 also drops the attrs[20] object.
     */
    public final void updateSpecial() {

        if( isAnimFinished() ) {
            setState( (short)22 );
        }

        attackAllies();
        
        moveWithCollision(this.attrs[14], stats[2], stats[2]);

        if(  this.stateTimer == 1 && this.attrs[6] == 46 && MathUtil.chance( this.attrs[21] ) &&  Game.player.mount == null ) {
            this.attrs[6] = 13;
        } else 
        if( this.stateTimer == 1 && this.attrs[6] == 13 && MathUtil.chance( this.attrs[21] ) ) {
            this.attrs[6] = 46;

            Actor holder = Game.getActor( this.attrs[20] );

            ShooterEntity shooter;
            
            if( holder instanceof ShooterEntity ) {

                shooter = (ShooterEntity)Game.createActor( holder, false );

                shooter.setPosition( this.attrs[8], (short)(this.attrs[9] + 3) );
            }
        }
    }

    /**
     * State 16 is state 15 without the attrs[6] switch.
     */
    public final void updateSummon() {

        if( isAnimFinished() ) {
            setState( (short)22 );
        }
        
        attackAllies();
        moveWithCollision(this.attrs[14], stats[2], stats[2]);
    }

    /**
     * States 17 and 18 only wait for the animation to end, then go to state 10.
     */
    public final void updateWait() {

        if( isAnimFinished() ) {
            setState( (short)10 );
        }
    }

    /**
     * State 19 keeps moving until its animation ends, then goes to state 22.
     */
    public final void updateFlee() {
        
        if( isAnimFinished() ) {
            setState( (short)22 );
        }
        
        moveWithCollision(this.attrs[14], stats[2], stats[2]);
    }

    /**
     * Death during state 20 is resolved here, because canCollideWith skips its state-12 switch
     * while attrs[3] is 20. When the animation ends, health at or below 0 leads to state 26 with
     * flag 8192; otherwise the enemy goes to state 22.
     */
    public final void updateBerserk() {

        if( isAnimFinished() ) {

            if( this.stats[4] <= 0 ) {

                setState( (short)26 );
                setFlag( 8192 );
            } else {
                setState( (short)22 );
            }
        }

        if(  this.stateTimer == 6 || this.stateTimer == 12) {
            Game.sound.play( 6 );
        }

        attackAllies();
        
        moveWithCollision(this.attrs[14], stats[2], stats[2]);
    }

    /**
     * State 22 returns to state 1 when its animation ends.
     */
    public final void updateTaunt() {

        if( isAnimFinished() ) {
            setState( (short)1 );
        }
    }

    /**
     * State 23 returns to state 1 after 40 frames, like idle.
     */
    public final void updateSleep() {

        if( this.stateTimer > 40 ) {
            this.setState( (short)1 );
        }
    }

    /**
     * State 24 fires bullet attrs[23] on each frame event, unless that value is negative. The shot
     * starts at the attack rectangle's first coordinate and the enemy's own y. The vertical
     * distance from the rectangle's second coordinate is passed as an offset, and attrs[15] == 1
     * is passed as the flip. The first argument is a text label built from attrs[1] and the bullet
     * id.
     */
    public final void updateAlert() {
        if( isFrameReached() ) {// 发射子弹

            if( this.attrs[23] >= 0 ) {
                short startX = this.getAttackRect()[0];
                short startY = this.getAttackRect()[1];

                BulletFactory.fire( "Enemy " + this.attrs[1] + ": bulletID=" + this.attrs[23], this.attrs[23], this.attrs[15] == 1, startX, this.attrs[9], Math.abs(startY - this.attrs[9]), this );
            }
        }

        if( isAnimFinished() ) {
            setState((short)1);
        }
    }

    /**
     * State 100 moves to targetX/targetY until it arrives or gets stuck.
     */
    public final void onFinish()
    {
        moveTowardTarget();
    }

    /**
     * Closes x before y. The direction code is 1 when the target has a greater x, 0 when it has a
     * smaller x, 3 for a greater y and 2 for a smaller y. It stays 1 when the enemy is already on
     * the target.
     */
    public final void moveTowardTarget() {

        int direction = 1;

        if( this.attrs[8] < this.targetX ) {
            direction = 1;
        } else if( this.attrs[8] > this.targetX ){
            direction = 0;
        } else if( this.attrs[9] < this.targetY ) {
            direction = 3;
        } else if( this.attrs[9] > this.targetY ) {
            direction = 2;
        }

        if( direction != this.attrs[14] ) {
            setDirection( (short)direction );
        }
        
        // The step sizes are 0 here. Each failed move counts toward the stuck limit of 4.
        // stuckCount is not reset in this class.
        if( !moveWithCollision(this.attrs[14], 0, 0) ) {
            stuckCount++;
        }

        // 越过目标点时对齐
        switch( this.attrs[14] ) {
            case 0:
                if( this.posX < this.targetX ) {
                    this.attrs[8] = this.targetX;
                }
                break;

            case 1:
                if( this.posX > this.targetX ) {
                    this.attrs[8] = this.targetX;
                }
                break;
            case 2:
                if( this.posY < this.targetY ) {
                    this.attrs[9] = this.targetY;
                }
                break;

            case 3:
                if( this.posY > this.targetY ) {
                    this.attrs[9] = this.targetY;
                }
                break;
        }

        // 卡住或到达目标点
        if( this.stuckCount >= 4 || ( this.attrs[8] == this.targetX && this.attrs[9] == this.targetY ) ) {

            // On arrival or after 4 failed moves, the enemy returns to state 1 and faces
            // nextState. Flag 2048, if set, is cleared, and Actor.lockCount is decremented once,
            // so each flagged enemy decrements it only one time.
            setState( (short)1 );

            setDirection( this.nextState );

            if( hasFlag( 2048 )) {

                clearFlag( 2048 );
                Actor.lockCount--;
            }
        }
    }

    /**
     * Does nothing without a sprite. It draws sprite part attrs[7] at animOffset[0], mirrored when
     * attrs[15] is 1. Text, overlay and status are drawn 50 and 55 pixels higher and are skipped
     * once flag 4096 is set. The health bar only shows in states 9, 12-18 and 20, and gets a dead
     * flag when health is 0 or less. Effects are drawn last, on top.
     */
    public final void paint( Graphics g, int offsetX, int offsetY )
    {
        SpriteSheet sprite = getAnimation();

        if( sprite == null ) return;

        sprite.paintParts( g, attrs[7], animOffset[0], offsetX, offsetY, attrs[15] == 1 );

        if( !hasFlag( 4096 ))
        {
            drawFloatingText( g, offsetX, offsetY );

            drawOverlay( g, offsetX, offsetY -50 );

            drawStatus( g, offsetX, offsetY -55 );
        }

        if( attrs[3] == 13 || attrs[3] == 14 || attrs[3] == 15 || attrs[3] == 16  || attrs[3] == 9
            || attrs[3] == 12 || attrs[3] == 17 || attrs[3] == 18 || attrs[3] == 20  )
        {
            Game.drawHealthBar(g, attrs[0], stats[4], stats[5], stats[4] <= 0);
        }

        // 绘制特效
        drawEffects(g, offsetX, offsetY, 100 );
    }

    /**
     * Always returns null.
     */
    public final byte[][] getBoxes()
    {
        return null;
    }

    /**
     * The strikeability test used by attackAllies, alertNearby and attackPlayer. Health of exactly
     * -1 rules the enemy out. Otherwise flags 16 and 8 must be set, 4096 must be clear, and the
     * state must not be 12, 20, 22 or 26. States 13 and 14 also need frame duration minus
     * collision frame below 3, and states 15 and 16 need it below 0.
     */
    public final boolean isPassable()
    {
        if( this.stats != null && this.stats[4] == -1 ) {

            return false;
        }

        if( hasFlag( 16 ) && hasFlag( 8 ) && !hasFlag( 4096 ) && attrs[3] != 12 &&
           ( attrs[3] != 13 || getFrameDuration() - getFrameCollision() < 3 ) &&
           ( attrs[3] != 14 || getFrameDuration() - getFrameCollision() < 3 ) &&
           ( attrs[3] != 15 || getFrameDuration() - getFrameCollision() < 0 ) &&
           ( attrs[3] != 16 || getFrameDuration() - getFrameCollision() < 0 ) &&
           attrs[3] != 22 && attrs[3] != 26 && attrs[3] != 20
        ) {

            return true;
        }

        return false;
    }

    /**
     * Same base test as isPassable, but with no frame-timing terms. It excludes states 12, 15, 16
     * and 22, so states 13, 14, 20 and 26 can still pass.
     */
    public final boolean isFlying()
    {
        if( this.stats != null && this.stats[4] == -1 ) {

            return false;
        }

        if( hasFlag( 16 ) && hasFlag( 8 ) && !hasFlag( 4096 ) && attrs[3] != 12 && attrs[3] != 15 && attrs[3] != 16 && attrs[3] != 22 ) {

            return true;
        }

        return false;
    }

    /**
     * defaultFlip is re-aimed at the player on every call. Modes m and m+8 share a direction, so
     * 1/9→2, 2/10→3, 3/11→0, 4/12→1, 5/13→4, 6/14→5, 7/15→6 and 8/16→7. Modes 0 and 17-19 keep the
     * defaultDirection already set, which chooseBehavior writes itself for 17 and 19.
     */
    public final void updateHeading() {// 转向
        blocked = false;
        this.defaultFlip = toBit( dirTo(Game.player.attrs[8], Game.player.attrs[9], 8) );
        switch( this.moveMode ) {
        case 1:
        case 9:
            defaultDirection = 2;
            break;
        case 2:
        case 10:
            defaultDirection = 3;
            break;
        case 3:
        case 11:
            defaultDirection = 0;
            break;
        case 4:
        case 12:
            defaultDirection = 1;
            break;
        case 5:
        case 13:
            defaultDirection = 4;
            break;
        case 6:
        case 14:
            defaultDirection = 5;
            break;
        case 7:
        case 15:
            defaultDirection = 6;
            break;
        case 8:
        case 16:
            defaultDirection = 7;
            break;
        }

        // 目标方向与当前方向相反
        if( defaultDirection == 2 && this.attrs[14] == 3 ) {
            blocked = true;
        } else if( defaultDirection == 3 && this.attrs[14] == 2 ) {
            blocked = true;
        } else if( defaultDirection == 0 && this.attrs[14] == 1 ) {
            blocked = true;
        } else if( defaultDirection == 1 && this.attrs[14] == 0 ) {
            blocked = true;
        } else if( defaultDirection == 4 && this.attrs[14] == 7 ) {
            blocked = true;
        } else if( defaultDirection == 7 && this.attrs[14] == 4 ) {
            blocked = true;
        } else if( defaultDirection == 5 && this.attrs[14] == 6 ) {
            blocked = true;
        } else if( defaultDirection == 6 && this.attrs[14] == 5 ) {
            blocked = true;
        }
    }

    /**
     * Resets moveMode to 0, then tests in priority order: off-screen, detection regions 1 to 6,
     * and a fallback. A region starts when the player's 10-by-20 box above the feet overlaps a box
     * of that region's size centered on the enemy, its chance roll passes, and every other timer
     * is idle. It continues while only its own timer is above -1. "Close" means distance ≤ 16 and
     * vertical gap ≤ 4.
     */
    public final void chooseBehavior() {// 挑选下一个行为
        moveMode = 0;

        // Euclidean distance to the player. Math.abs guards a sum of squares that overflows int
        // once the gaps exceed about 32767.
        final int distance = MathUtil.sqrt( Math.abs(( this.attrs[8] - Game.player.attrs[8] ) * ( this.attrs[8] - Game.player.attrs[8] ) + ( this.attrs[9] - Game.player.attrs[9] ) * ( this.attrs[9] - Game.player.attrs[9] )) );
        final int dh = Math.abs( this.attrs[9] - Game.player.attrs[9] );

        // 不在屏幕范围内
        if ( !MathUtil.isInside( this.attrs[8], this.attrs[9], new short[]{  (short)(Game.bounds[0] - 10), Game.bounds[1], (short)(Game.bounds[2] + 10), Game.bounds[3]  }) )
        {
            this.stepTimer = -1;
            this.chaseTimer = -1;
            this.dashTimer = -1;
            this.waitTimer = -1;
            this.guardTimer = -1;
            this.retreatTimer = -1;

            // 转向
            if( turnTimer <= -1 ) {
                this.turnTimer = 15; // 行为持续时间
            } else if( turnTimer > -1 ) {
                this.turnTimer--;
            }

            // Direction codes map to modes so that updateHeading returns the same code. For
            // example, dirTo = 0 gives mode 3 here and 11 when flanking, and both become
            // defaultDirection 0.
            final short direction = dirTo(Game.player.attrs[8], Game.player.attrs[9], 8);//面向

            if( MathUtil.chance( 80, 100 ) ) {
                if( Level.isBlocked( this.attrs[8] + 16, this.attrs[9] ) || Level.isBlocked( this.attrs[8] - 16, this.attrs[9] ) ) {
                    moveMode = 2;
                }

                else switch( direction ) {
                case 0:
                    moveMode = 11;
                    break;
                case 1:
                    moveMode = 12;
                    break;
                case 2:
                    moveMode = 9;
                    break;
                case 3:
                    moveMode = 10;
                    break;
                case 4:
                    moveMode = 13;
                    break;
                case 5:
                    moveMode = 14;
                    break;
                case 6:
                    moveMode = 15;
                    break;
                case 7:
                    moveMode = 16;
                    break;
                }
            }
            else if( MathUtil.chance( 80, 100 ) ) {
                
                switch( direction ) {
                case 0:
                    moveMode = 3;
                    break;
                case 1:
                    moveMode = 4;
                    break;
                case 2:
                    moveMode = 1;
                    break;
                case 3:
                    moveMode = 2;
                    break;
                case 4:
                    moveMode = 5;
                    break;
                case 5:
                    moveMode = 6;
                    break;
                case 6:
                    moveMode = 7;
                    break;
                case 7:
                    moveMode = 8;
                    break;
                }
            }
            else {
                moveMode = 18;
            }
        }
        else if( 
            ( turnTimer > -1 && this.stepTimer <= -1 && chaseTimer <= -1 && dashTimer <= -1 && waitTimer <= -1 && guardTimer <= -1 && retreatTimer <= -1 ) 
            || 
            ( MathUtil.intersects( new short[]{ (short)(Game.player.attrs[8] - 5), (short)(Game.player.attrs[9] - 20), (short)(Game.player.attrs[8] + 5), Game.player.attrs[9] }, new short[]{  (short)(this.attrs[8] - this.stats[21] / 2), (short)(this.attrs[9] - this.stats[22] / 2), (short)(this.attrs[8] + this.stats[21] / 2), (short)(this.attrs[9] + this.stats[22] / 2)}) 
            &&
            MathUtil.chance( this.stats[33] ) && this.stepTimer <= -1 && chaseTimer <= -1 && dashTimer <= -1 && waitTimer <= -1 && guardTimer <= -1 && retreatTimer <= -1 )
        )
        {
            // When close, a one-step wait with attack mode 18 replaces the turn, and a coin flip
            // decides whether the attack cycle starts at state 4 or state 5.
            if( distance <= 16 && dh <= 4 ) {
                this.turnTimer = -1;
                this.stepTimer = -1;
                this.chaseTimer = -1;
                this.dashTimer = -1;
                this.retreatTimer = -1;
                this.guardTimer = -1;
                
                if( waitTimer <= -1 ) {
                    this.waitTimer = 1; // 行为持续时间
                } else if( waitTimer > -1 ) {
                    this.waitTimer--;
                }

                moveMode = 18;

                this.turnCount = MathUtil.chance( 50 ) ? 0 : 1;
            } else {

                this.stepTimer = -1;
                this.chaseTimer = -1;
                this.dashTimer = -1;
                this.waitTimer = -1;
                this.guardTimer = -1;
                this.retreatTimer = -1;

                // 转向
                if( turnTimer <= -1 ) {
                    this.turnTimer = 15; // 行为持续时间
                } else if( turnTimer > -1 ) {
                    this.turnTimer--;
                }

                final short direction = dirTo(Game.player.attrs[8], Game.player.attrs[9], 8);//面向

                switch( direction ) {
                case 0:
                    moveMode = 3;
                    break;
                case 1:
                    moveMode = 4;
                    break;
                case 2:
                    moveMode = 1;
                    break;
                case 3:
                    moveMode = 2;
                    break;
                case 4:
                    moveMode = 5;
                    break;
                case 5:
                    moveMode = 6;
                    break;

                case 6:
                    moveMode = 7;
                    break;

                case 7:
                    moveMode = 8;
                    break;
                }
            }

        }

        else if( 
            ( this.stepTimer > -1 && turnTimer <= -1 && chaseTimer <= -1 && dashTimer <= -1 && waitTimer <= -1 && guardTimer <= -1 && retreatTimer <= -1 )
            ||
            ( MathUtil.intersects( new short[]{ (short)(Game.player.attrs[8] - 5), (short)(Game.player.attrs[9] - 20), (short)(Game.player.attrs[8] + 5), Game.player.attrs[9] }, new short[]{  (short)(this.attrs[8] - this.stats[23] / 2), (short)(this.attrs[9] - this.stats[24] / 2), (short)(this.attrs[8] + this.stats[23] / 2), (short)(this.attrs[9] + this.stats[24] / 2)}) 
            &&
            MathUtil.chance( this.stats[36] ) && turnTimer <= -1 && chaseTimer <= -1 && dashTimer <= -1 && waitTimer <= -1 && guardTimer <= -1 && retreatTimer <= -1 )
        )
        {
            this.turnTimer = -1;
            this.chaseTimer = -1;
            this.dashTimer = -1;
            this.waitTimer = -1;
            this.retreatTimer = -1;
            this.guardTimer = -1;
            
            if( this.stepTimer <= -1 ) {
                this.backtrackSteps = 0;
                this.stepTimer = 15; // 行为持续时间
            } else if( this.stepTimer > -1 ) {
                this.stepTimer--;
            }

            final byte direction = encodeDir(dirTo(Game.player.attrs[8], Game.player.attrs[9], 8));//面向

            switch( direction ) {
            case 0:
                moveMode = 3;
                break;
            case 1:
                moveMode = 4;
                break;
            case 2:
                moveMode = 1;
                break;
            case 3:
                moveMode = 2;
                break;
            case 4:
                moveMode = 5;
                break;
            case 5:
                moveMode = 6;
                break;

            case 6:
                moveMode = 7;
                break;

            case 7:
                moveMode = 8;
                break;
            }

            backtrackSteps++;
        }

        else if( 
            ( waitTimer > -1 && this.stepTimer <= -1 && chaseTimer <= -1 && dashTimer <= -1 && turnTimer <= -1 && guardTimer <= -1 && retreatTimer <= -1 )
            ||
            ( MathUtil.intersects( new short[]{ (short)(Game.player.attrs[8] - 5), (short)(Game.player.attrs[9] - 20), (short)(Game.player.attrs[8] + 5), Game.player.attrs[9] }, new short[]{  (short)(this.attrs[8] - this.stats[25] / 2), (short)(this.attrs[9] - this.stats[26] / 2), (short)(this.attrs[8] + this.stats[25] / 2), (short)(this.attrs[9] + this.stats[26] / 2)}) 
            &&
            MathUtil.chance( this.stats[37] ) && this.stepTimer <= -1 && chaseTimer <= -1 && dashTimer <= -1 && turnTimer <= -1 && guardTimer <= -1 && retreatTimer <= -1 )
        )
        {
            if( distance > 16 || dh > 4 ) {
                this.turnTimer = -1;
                this.chaseTimer = -1;
                this.dashTimer = -1;
                this.waitTimer = -1;
                this.retreatTimer = -1;
                this.guardTimer = -1;
                
                if( this.stepTimer <= -1 ) {
                    this.backtrackSteps = 0;
                    this.stepTimer = 15; // 行为持续时间
                } else if( this.stepTimer > -1 ) {
                    this.stepTimer--;
                }
            } else {
                this.turnTimer = -1;
                this.stepTimer = -1;
                this.chaseTimer = -1;
                this.dashTimer = -1;
                this.retreatTimer = -1;
                this.guardTimer = -1;
                
                if( waitTimer <= -1 ) {
                    this.waitTimer = 5; // 行为持续时间
                } else if( waitTimer > -1 ) {
                    this.waitTimer--;
                }

                moveMode = 18;

                this.turnCount = MathUtil.chance( 50 ) ? 0 : 1;
            }
        }

        else if( 
            ( dashTimer > -1 && this.stepTimer <= -1 && chaseTimer <= -1 && waitTimer <= -1 && turnTimer <= -1 && guardTimer <= -1 && retreatTimer <= -1 )
            ||
            ( MathUtil.intersects( new short[]{ (short)(Game.player.attrs[8] - 5), (short)(Game.player.attrs[9] - 20), (short)(Game.player.attrs[8] + 5), Game.player.attrs[9] }, new short[]{  (short)(this.attrs[8] - this.stats[27] / 2), 
            (short)(this.attrs[9] - this.stats[28] / 2), (short)(this.attrs[8] + this.stats[27] / 2), (short)(this.attrs[9] + this.stats[28] / 2)}) 
            &&
            MathUtil.chance( this.stats[34] ) && this.stepTimer <= -1 && chaseTimer <= -1 && waitTimer <= -1 && turnTimer <= -1 && guardTimer <= -1 && retreatTimer <= -1 )
        )
        {
            this.turnTimer = -1;
            this.stepTimer = -1;
            this.chaseTimer = -1;
            this.waitTimer = -1;
            this.retreatTimer = -1;
            this.guardTimer = -1;
            
            if( this.dashTimer <= -1 ) {
                this.defaultDirection = dirTo(Game.player.attrs[8], Game.player.attrs[9], 8);
                this.dashTimer = 5; // 行为持续时间
            } else if( this.dashTimer > -1 ) {
                this.dashTimer--;
            }

            moveMode = 17;

        }

        else if( 
            ( chaseTimer > -1 && this.stepTimer <= -1 && dashTimer <= -1 && waitTimer <= -1 && turnTimer <= -1 && guardTimer <= -1 && retreatTimer <= -1 )
            ||
            ( MathUtil.intersects( new short[]{ (short)(Game.player.attrs[8] - 5), (short)(Game.player.attrs[9] - 20), (short)(Game.player.attrs[8] + 5), Game.player.attrs[9] }, new short[]{  (short)(this.attrs[8] - this.stats[29] / 2), 
            (short)(this.attrs[9] - this.stats[30] / 2), (short)(this.attrs[8] + this.stats[29] / 2), (short)(this.attrs[9] + this.stats[30] / 2)}) 
            &&
            MathUtil.chance( this.stats[35] ) && this.stepTimer <= -1 && dashTimer <= -1 && waitTimer <= -1 && turnTimer <= -1 && guardTimer <= -1 && retreatTimer <= -1 ) 
        )
        {
            if( distance <= 16 && dh <= 4 ) {
                this.turnTimer = -1;
                this.stepTimer = -1;
                this.chaseTimer = -1;
                this.dashTimer = -1;
                this.retreatTimer = -1;
                this.guardTimer = -1;
                
                if( waitTimer <= -1 ) {
                    this.waitTimer = 1; // 行为持续时间
                } else if( waitTimer > -1 ) {
                    this.waitTimer--;
                }

                moveMode = 18;

                this.turnCount = MathUtil.chance( 50 ) ? 0 : 1;
            } else {
                this.turnTimer = -1;
                this.stepTimer = -1;
                this.waitTimer = -1;
                this.dashTimer = -1;
                this.retreatTimer = -1;
                this.guardTimer = -1;
                
                if( this.chaseTimer <= -1 ) {
                    this.chaseTimer = 15; // 行为持续时间
                } else if( this.chaseTimer > -1 ) {
                    this.chaseTimer--;
                }

                if( this.chaseTimer > 10 ) {
                    this.lastSide = dirTo(Game.player.attrs[8], Game.player.attrs[9], 8);
                }
                switch( this.lastSide ) {
                case 0:
                    moveMode = 11;
                    break;
                case 1:
                    moveMode = 12;
                    break;
                case 2:
                    moveMode = 9;
                    break;
                case 3:
                    moveMode = 10;
                    break;
                case 4:
                    moveMode = 13;
                    break;
                case 5:
                    moveMode = 14;
                    break;
                case 6:
                    moveMode = 15;
                    break;
                case 7:
                    moveMode = 16;
                    break;
                }
            }
        }

        else if( 
            ( guardTimer > -1 && this.stepTimer <= -1 && chaseTimer <= -1 && dashTimer <= -1 && waitTimer <= -1 && turnTimer <= -1 && retreatTimer <= -1 )
            ||
            ( MathUtil.intersects( new short[]{ (short)(Game.player.attrs[8] - 5), (short)(Game.player.attrs[9] - 20), (short)(Game.player.attrs[8] + 5), Game.player.attrs[9] }, new short[]{  (short)(this.attrs[8] - this.stats[31] / 2), 
            (short)(this.attrs[9] - this.stats[32] / 2), (short)(this.attrs[8] + this.stats[31] / 2), (short)(this.attrs[9] + this.stats[32] / 2)}) 
            &&
            MathUtil.chance( this.stats[38] ) && this.stepTimer <= -1 && chaseTimer <= -1 && dashTimer <= -1 && waitTimer <= -1 && turnTimer <= -1 && retreatTimer <= -1 )
        )
        {
            this.turnTimer = -1;
            this.stepTimer = -1;
            this.chaseTimer = -1;
            this.dashTimer = -1;
            this.retreatTimer = -1;
            this.waitTimer = -1;
            
            if( this.guardTimer <= -1 ) {
                this.guardTimer = 5; // 行为持续时间
            } else if( this.guardTimer > -1 ) {
                this.guardTimer--;
            }

            defaultDirection = dirTo(Game.player.attrs[8], Game.player.attrs[9], 8);

            moveMode = 19;

        }
        else
        {
            if( distance > 16 || dh > 4 ) {
                this.turnTimer = -1;
                this.stepTimer = -1;
                this.chaseTimer = -1;
                this.dashTimer = -1;
                this.guardTimer = -1;
                this.waitTimer = -1;
                
                if( retreatTimer <= -1 ) {
                    this.retreatTimer = 2; // 行为持续时间
                } else if( retreatTimer > -1 ) {
                    this.retreatTimer--;
                }

                moveMode = 0;
            } else {
                this.turnTimer = -1;
                this.chaseTimer = -1;
                this.dashTimer = -1;
                this.waitTimer = -1;
                this.retreatTimer = -1;
                this.guardTimer = -1;

                if( this.stepTimer <= -1 ) {
                    this.backtrackSteps = 0;
                    this.stepTimer = 15; // 行为持续时间
                } else if( this.stepTimer > -1 ) {
                    this.stepTimer--;
                }
            }
        }
    }

    /**
     * Every state change goes through here. It records prevState, restarts stateTimer, and
     * reapplies flip and direction. Leaving state 1 clears turnCount, and entering state 10 ends
     * any patrol. stats[2] is read from the new frame's delay, so it must follow applyFrame;
     * otherwise handlers would move with the old state's step.
     */
    public final void setState( final short state )
    {
        if( state == 34 ) {
            this.prevState = this.attrs[3];
        }

        // 记录上一个状态
        this.prevState = this.attrs[3];
        attrs[3] = state;
        this.stateTimer = 0;  // 重置状态计时器

        applyFlip();
        applyDirection();
        
        switch( this.prevState )
        {
            case 1:
                this.turnCount = 0;
                break;
        }

        switch (attrs[3])
        {
            case 10:
                stats[42] = 1;
                break;
        }

        applyFrame();

        stats[2] = (short)getFrameDelay();

        // While standing on the special tile, effect slot 0 shows effect 11 in states 8, 12, 15,
        // 16, 20 and 26, and effect 10 in all other states.
        if( this.ready ) {

            boolean altEffect = false;
            switch( attrs[3] ) {
                case 8:
                case 12:
                case 15:
                case 16:
                case 20:
                case 26:
                    altEffect = true;
                break;

                default:
            }

            if( altEffect ) {

                updateEffect(0, Game.effectId, (short)(11), attrs[8], attrs[9], false, (byte)(-1));
            } else {
                updateEffect(0, Game.effectId, (short)(10), attrs[8], attrs[9], false, (byte)(-1));
            }
        }
        
    }

    /**
     * Forwards the given state to the player.
     */
    public final void notifyPlayer( final short notify )
    {
        Game.player.setState( notify );
    }

    /**
     * On an attack frame event, every other enemy in the same row that is locked, passable and
     * overlapped by the attack rectangle is turned away by x, takes this enemy's flip, and enters
     * state 13 plus the trigger frame. The extra damage of -(stats[8] - 5) means an Enemy target
     * loses exactly 5 health: for example 12 + (-7) = 5. Its stats[20] pool still drops by the
     * full stats[8].
     */
    public final void attackAllies()
    {
        if( isFrameReached() && hasFrameEvent()) {

            Actor o;// 可攻击对象
            // 测试攻击范围
            for( int i = 0; i < Game.enemyCount; i++ )
            {
                o = Game.actors[Game.enemies[i]];

                if( o != null && o != this && isSameRow(o) && o.isLocked() && o.isPassable() && MathUtil.intersects(getAttackRect(), o.getBodyRect()) )
                {
                    o.defaultDirection = isGreater( o.attrs[8], attrs[8] );
                    o.defaultFlip = attrs[15];

                    o.setState( (short)(13 + getTriggerFrame()) );

                    o.canCollideWith(this, -(stats[8] - 5));
                }
            }

            alertNearby();
        }
    }
    
    /**
     * Passes zero extra damage to every passable object in the same row that the attack rectangle
     * overlaps.
     */
    private void alertNearby()
    {
        for( int i = 0; i < Game.objectCount; i++ )
        {
            Actor o  = Game.actors[Game.objectIndices[i]];
    
            if( o != null && isSameRow(o) && o.isPassable() && MathUtil.intersects(getAttackRect(), o.getBodyRect()) )
            {
                o.canCollideWith(this, 0);
            }
        }
    }

    /**
     * hitFlag is cleared on every attack event and set only when the player is actually struck. A
     * struck player gets the inverted flip bit and state 23 plus the trigger frame.
     */
    public final void attackPlayer()
    {
        if( isFrameReached() && hasFrameEvent()) {

            this.hitFlag = false;

            // 测试攻击范围可攻击对象
            if( Game.player != null && Game.player.isPassable() && isSameRow(Game.player) && MathUtil.intersects(getAttackRect(), Game.player.getBodyRect()) )
            {
                Game.player.defaultDirection = isGreater( Game.player.attrs[8], attrs[8] );
                Game.player.defaultFlip = invertBit(attrs[15]);

                Game.player.setState( (short)( 23 + getTriggerFrame() ) );

                Game.player.canCollideWith(this, 0);
                this.hitFlag = true;
            }

            alertNearby();
        }
    }

    /**
     * Returns false and changes nothing once flag 4096 is set; otherwise it returns true. A hit
     * always ends patrolling and subtracts source.stats[8] + extraDamage from health. At 0 or
     * below, the enemy may drop object stats[44] with chance stats[45], and it enters state 12
     * with flag 8192 unless it is in state 20.
     */
    public final boolean canCollideWith( Actor source, int extraDamage )
    {
        if( hasFlag( 4096 )) {

            return false;
        }

        // 受到攻击后结束巡逻
        if( this.stats[42] == 0 ) {
            stats[42] = 1;
        }

        stats[4] -= (source.stats[8] + extraDamage);
        
        if( stats[4] <= 0 )
        {
            Actor holder;
            ShooterEntity shooter;

            // 死亡时按概率掉落对象
            if( MathUtil.chance( stats[45] ) ) {

                holder = Game.getActor( stats[44] );

                if( holder instanceof ShooterEntity ) {

                    shooter = (ShooterEntity)Game.createActor(holder, false);

                    shooter.setPosition(attrs[8], (short)(attrs[9] + 3));
                }
            }
            
            if( !(attrs[3] == 20 ) )
            {
                setState( (short)( 12 ) );
                setFlag( 8192 );
            }
        }

        // The break pool refills from stats[19] only after a quiet spell. A hit at hitCount 6
        // refills it first, while a hit at hitCount 3 drains what is left. Running the pool out
        // starts state 15, except in states 12, 17, 18 and 20.
        if( hitCount > 5 ) {
            this.stats[20] = this.stats[19];
        }

        hitCount = 0;

        this.stats[20] -= source.stats[8];

        if( this.stats[20] <= 0 
            && 12 != attrs[3] && 17 != attrs[3] && 18 != attrs[3] && 20 != attrs[3] 
        ) {
            setState( (short)( 15 ) );
        }
        return true;
    }

    /**
     * Sector code for the vector from this enemy to (tx, ty). Mode 8 gives codes 0-7; any other
     * mode gives -1.
     */
    public final short dirTo(int tx, int ty, int mode) {
        return sectorFromDelta( tx - this.attrs[8], ty - this.attrs[9], mode);
    }

    /**
     * Narrows toBit's short result to a byte for the region 2 switch.
     */
    public final byte encodeDir( final int dirCode ) {
        return (byte) toBit( (short) dirCode );
    }

    /**
     * Splits MathUtil.angle's value into bands of 32 starting at 16: (16,48]→7, (48,80]→3,
     * (80,112]→6, (112,144]→0, (144,176]→4, (176,208]→2 and (208,240]→5. Angles of 16 or less, or
     * above 240, fall to 1.
     */
    public final static short sectorFromDelta(final int tx, final int ty, int mode) {// 获取方向
        int d = MathUtil.angle( tx, ty );

        switch (mode) {
        case 8:
            if( 16 < d && d <= 48 ) {
                return 7;
            }
            if( 48 < d && d <= 80 ) {
                return 3;
            }
            if( 80 < d && d <= 112) {
                return 6;
            }
            if( 112 < d && d <= 144) {
                return 0;
            }
            if( 144 < d && d <= 176) {
                return 4;
            }
            if( 176 < d && d <= 208) {
                return 2;
            }
            if( 208 < d && d <= 240) {
                return 5;
            }

            return 1;
        default:
            return -1;
        }
    }
}
