/*
 * Runs a hunter actor as a per-tick state machine keyed on attrs[3]. update advances stateTimer,
 * sends control to one step method per state, and most step methods go back to walking (state 2)
 * when their animation ends. setState is the one place the state changes: it saves prevState,
 * zeroes stateTimer and reapplies flip, direction, frame and the stats[2] step, so initStats must
 * allocate stats before its own setState call. On frame events during walking and pouncing,
 * checkHits tests the attack box against the player and the enemy list and sets hasTarget, which
 * update then reads. canCollideWith takes damage and picks the reaction state, and state 100 walks
 * to targetX/targetY through moveToward.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 猎人
 */
public final class Hunter extends Actor {
    //各状态对应的帧编号
    public static final short[][] frameTable = {{0x0}, {0x1}, {0x2}, {0x3}, {0x4}, {0x5}, {0x1}, {0x6},
        {0x7}
    };
    //目标标志位
    public boolean hasTarget = false;

    /**
     * 初始化属性
     */
    public final void initStats() {
        //属性数组
        stats = new short[20];
        //默认朝向
        defaultDirection = attrs[14];
        //默认镜像
        defaultFlip = attrs[15];
        //攻击力
        stats[8] = attrs[21];
        //最大生命
        stats[4] = attrs[20];
        //当前生命
        stats[5] = stats[4];
        //受击后进入恢复状态的概率
        stats[18] = attrs[22];
        //行动规则
        stats[19] = attrs[23];
        //初始状态
        if (stats[19] == 0) setState((short) 2);
        else setState((short) 0);
    }

    /**
     * 绑定到指定的实例模板
     *
     * @param _mdl 实例模板数据
     */
    public final void bind(short[] _mdl) {
        super.bind(_mdl);
    }

    /**
     * 按当前状态设置帧
     */
    public final void applyFrame() {
        // frameTable only has rows for states 0 to 8, so state 100 uses frame 1 directly instead
        // of indexing past the table.
        if (100 == attrs[3]) {
            super.setFrame((short) 0x1);
        } else {
            // States 1 and 6 both map to frame 1. Any state outside 0 to 8 other than 100 would
            // throw ArrayIndexOutOfBoundsException here.
            super.setFrame(frameTable[attrs[3]][0]);
        }
    }

    /**
     * 刷新
     *
     * @return b
     */
    public final boolean update() {
        // While blocked, the whole tick is skipped, including stateTimer, so timed checks such as
        // stateTimer > 3 pause too.
        if (isBlocked()) {
            return false;
        }
        //状态时钟滴答
        stateTimer++;
        //帧达成
        if (isFrameReached()) {
            //帧事件
            previewMove();
        }
        //行走状态首帧提示
        switch (attrs[3]) {
            case 0x2:
                // update increments stateTimer before this check, so stateTimer is 1 only on the
                // first tick after setState zeroed it. The message therefore shows once per entry
                // into walking, and only for an actor whose attrs[0] is 0x34.
                if (0x34 == attrs[0] && 1 == stateTimer) {
                    Game.showMessage(2, 1200);
                }
                break;
        }
        //状态处理
        switch (attrs[3]) {
            // State 0 has no case, so a standing hunter does nothing until canCollideWith moves it
            // to state 1.
            case 0x1:
                standingHitStep();
                break;
            case 0x2:
                walk();
                break;
            case 0x3:
                pounceStep();
                break;
            case 0x4:
                knockbackStep();
                break;
            case 0x5:
                knockbackStep();
                break;
            case 0x6:
                dyingStep();
                break;
            case 0x7:
                retreatStep();
                break;
            case 0x8:
                recoverStep();
                break;
            case 0x64:
                onFinish();
                break;
        }
        //帧达成
        if (isFrameReached()) {
            //未命中目标时推进帧偏移
            if (!hasTarget) {
                // hasTarget keeps whatever the most recent checkHits call left, which may be from
                // an earlier tick, because only walk and pounceStep call checkHits.
                animOffset[1] += getFrameStep();
            }
        }
        // Always reports false, whatever state ran.
        return false;
    }

    /**
     * 游荡
     */
    public final void walk() {
        //帧达成
        if (isFrameReached() && hasFrameEvent()) {
            // The attack box is tested only on reached frames that carry a frame event, not on
            // every tick.
            checkHits();
        }
        // Because stateTimer is incremented before walk runs, the first move happens on the fourth
        // tick after entering the state.
        if (stateTimer > 3) {
            // stats[2] was set from getFrameDelay in setState, so the speed follows the current
            // state's frame timing.
            moveWithCollision(attrs[14], stats[2], stats[2]);
        }
        //按概率触发攻击
        if (MathUtil.intersects(new short[]{
                (short) (Game.player.attrs[8] - 5), (short) (Game.player.attrs[9] - 20), (short) (Game.player.attrs[8] + 5), Game.player.attrs[9]
            }, new short[]{(short) (attrs[8] - 0x0f), (short) (attrs[9] - 0xa),
                (short) (attrs[8] + 0x0f), (short) (attrs[9] + 0xa)
            }) && MathUtil.chance(10, 100) || MathUtil.chance(1, 100)) {
            // Precedence groups this as (overlap && 10%) || 1%. Overlap means the player's box
            // (x±5, from y-20 to y) meets the hunter's box (x±15, y±10). That overlap gives a 10%
            // chance per tick, and any tick has an extra 1% chance regardless of position.
            setState((short) 3);
        }
        // Once the hunter is 20 past either edge of Game.bounds, it turns back (direction and flip
        // 1 on the left, 0 on the right).
        if (attrs[8] < Game.bounds[0] - 20) {
            defaultFlip = defaultDirection = 1;
            applyFlip();
            applyDirection();
            // Snapping y to the player's y makes the hunter come back on the player's row.
            attrs[9] = Game.player.attrs[9];
        } else if (attrs[8] > Game.bounds[2] + 20) {
            defaultFlip = defaultDirection = 0;
            applyFlip();
            applyDirection();
            attrs[9] = Game.player.attrs[9];
        }
    }

    /**
     * 逃离
     */
    public final void retreatStep() {
        // Retreat forces direction and flip to 0 on every tick, so a knockback cannot turn it
        // around.
        defaultFlip = defaultDirection = 0;
        applyFlip();
        applyDirection();
        moveWithCollision(attrs[14], stats[2], stats[2]);
        // At 40 past either edge, setting 0x1000 and clearing 0x10 and 0x8 makes isPassable return
        // false. checkHits also skips actors with 0x1000 set, and paint stops drawing the
        // overlays.
        if (attrs[8] < Game.bounds[0] - 40 || attrs[8] > Game.bounds[2] + 40) {
            setFlag(0x1000);
            clearFlag(0x10);
            clearFlag(0x8);
        }
    }

    /**
     * 静止时受击
     */
    public final void standingHitStep() {
        //在动画结束时返回行走状态
        if (isAnimFinished()) {
            // Hit while standing: goes back to walking once the hit animation has played.
            setState((short) 2);
        }
    }

    /**
     * 从被击中中恢复
     */
    public final void recoverStep() {
        //在动画结束时返回行走状态
        if (isAnimFinished()) {
            setState((short) 2);
        }
    }

    /**
     * 生命耗尽
     */
    public final void dyingStep() {
        //在动画结束时进入逃离状态
        if (isAnimFinished()) {
            // Dying leads into the retreat state (7), not removal.
            setState((short) 7);
        }
    }

    /**
     * 受击后退
     */
    public final void knockbackStep() {
        //在动画结束时返回行走状态
        if (isAnimFinished()) {
            setState((short) 2);
        }
        // Movement still runs on the tick that switches to state 2, using the new stats[2] that
        // setState just applied.
        moveWithCollision(attrs[14], stats[2], stats[2]);
    }

    /**
     * 攻击
     */
    public final void pounceStep() {
        //帧达成
        if (isFrameReached() && hasFrameEvent()) {
            checkHits();
        }
        //在动画结束时返回行走状态
        if (isAnimFinished()) {
            setState((short) 2);
        }
        // Same ordering as knockbackStep: the move uses the step of whichever state setState left.
        moveWithCollision(attrs[14], stats[2], stats[2]);
    }

    /**
     * 状态100：移向目标点
     */
    public final void onFinish() {
        moveToward();
    }

    /**
     * 朝向(targetX, targetY)移动。使用stuckCount计数受阻次数，受阻过多或到达目标即停止。
     */
    public final void moveToward() {
        //默认向右
        int _dir = 1;
        // x is settled before y is compared, so the path is L-shaped. From (10,5) to (30,50) it
        // moves in direction 1 until x is 30, then in direction 3.
        if (attrs[8] < targetX) {
            //向右
            _dir = 1;
        } else if (attrs[8] > targetX) {
            //向左
            _dir = 0;
        } else if (attrs[9] < targetY) {
            //向下
            _dir = 3;
        } else if (attrs[9] > targetY) {
            //向上
            _dir = 2;
        }
        //更新当前移动方向
        if (_dir != attrs[14]) {
            setDirection((short) _dir);
        }
        // A false result adds to stuckCount. Nothing in this method resets the count, so four
        // failed moves during the approach end it.
        if (!moveWithCollision(attrs[14], 0, 0)) {
            //将计数器增加一个
            stuckCount++;
        }
        // If posX or posY lies past the target in the direction of travel, the matching attrs
        // coordinate is set to the target, so the equality test below can succeed.
        switch (attrs[14]) {
            //取消超调
            case 0x0:
                if (posX < targetX) attrs[8] = targetX;
                break;
            case 0x1:
                if (posX > targetX) attrs[8] = targetX;
                break;
            case 0x2:
                if (posY < targetY) attrs[9] = targetY;
                break;
            case 0x3:
                if (posY > targetY) attrs[9] = targetY;
                break;
        }
        //是否已经到达目标
        if (stuckCount >= 4 || attrs[8] == targetX && attrs[9] == targetY) {
            //站立
            setState((short) 0);
            // On arrival the hunter faces the direction held in nextState.
            setDirection(nextState);
            // The flag is cleared before the decrement, so each locked actor lowers
            // Actor.lockCount once; a later arrival finds the flag clear.
            if (hasFlag(2048)) {
                //清除锁定标志
                clearFlag(2048);
                //减少全局锁定计数
                Actor.lockCount--;
            }
        }
    }

    /**
     * 绘制猎人
     *
     * @param _g2d 图形上下文
     * @param _x1  左上角x坐标
     * @param _y1  左上角y坐标
     */
    public final void paint(Graphics _g2d, int _x1, int _y1) {
        SpriteSheet _sa = getAnimation();
        if (null == _sa) return;
        // Draws frame attrs[7] at timer animOffset[0], mirrored when attrs[15] is 1.
        _sa.paintParts(_g2d, attrs[7], animOffset[0], _x1, _y1, 1 == attrs[15]);
        // The text, overlay and status are stacked above the sprite at offsets 50 and 55. They are
        // hidden while flag 4096 is set.
        if (!hasFlag(4096)) {
            drawFloatingText(_g2d, _x1, _y1);
            drawOverlay(_g2d, _x1, _y1 - 50);
            drawStatus(_g2d, _x1, _y1 - 55);
        }
        //受击与倒地状态下绘制血条
        if (attrs[3] == 0x4 || attrs[3] == 0x5 || attrs[3] == 0x8 || attrs[3] == 0x7) {
            // The last argument is true only in state 7.
            Game.drawHealthBar(_g2d, attrs[0], stats[4], stats[5], 0x7 == attrs[3]);
        }
    }

    /**
     * 获取有效的命中区域
     *
     * @return 命中区域
     */
    public final byte[][] getBoxes() {
        return null;
    }

    /**
     * 是否可被击中
     *
     * @return b
     */
    public final boolean isPassable() {
        //生命为-1时不可被击中
        if (null != stats && -1 == stats[4]) return false;

        // Requires flags 16 and 8 set, flag 4096 clear, and a state other than 1, 6 or 7. In
        // states 4 and 5 the hunter is hittable only when getFrameDuration minus getFrameCollision
        // is below 3; for example 10 - 8 = 2 passes.
        if (hasFlag(16) && hasFlag(8) && !hasFlag(4096) && (attrs[3] != 0x1 && attrs[3] != 0x6 && attrs[3] != 0x7) &&
            (attrs[3] != 0x4 || getFrameDuration() - getFrameCollision() < 3) && (attrs[3] != 0x5 || getFrameDuration()
                - getFrameCollision() < 3))
            return true;
        return false;
    }

    /**
     * 是否飞行
     *
     * @return b
     */
    public final boolean isFlying() {
        return false;
    }

    /**
     * 切换状态并重置状态计时器
     *
     * @param _state 动画状态
     */
    public final void setState(short _state) {
        // prevState must be saved before attrs[3] is overwritten.
        prevState = attrs[3];
        attrs[3] = _state;
        // Zeroing here is what makes the next update see stateTimer equal to 1.
        stateTimer = 0;
        //镜像
        applyFlip();
        //方向
        applyDirection();
        //帧动画
        applyFrame();
        //移动步长
        stats[2] = (short) getFrameDelay();
    }

    /**
     * 检查攻击是否命中其他实例
     *
     * @return b
     */
    private boolean checkHits() {
        // Reset first so that a call with no overlap reports false.
        hasTarget = false;
        //实体攻击盒
        short[] _attackBox = getAttackRect();
        // The player is checked before the enemy list and is hit only when in the same row and
        // overlapping. It gets state 25, faces by isGreater on x, and takes attack plus 200.
        if (null != Game.player && !Game.player.hasFlag(4096) && Game.player.isPassable()) {
            //同一行且攻击盒重叠
            if (isSameRow(Game.player)) {
                if (MathUtil.intersects(_attackBox, Game.player.getBodyRect())) {
                    //设置受击者朝向
                    Game.player.defaultDirection = isGreater(Game.player.attrs[8], attrs[8]);
                    //受击状态
                    Game.player.setState((short) 25);
                    //造成伤害
                    Game.player.canCollideWith(this, 200);
                    hasTarget = true;
                }
            }
        }
        Actor _obj;
        // An Enemy gets state 15, a facing and damage. A Companion gets only a facing and damage,
        // so its own state is left alone.
        for (int i = 0; i < Game.enemyCount; i++) {
            if (null != (_obj = Game.getActor(Game.enemies[i])) && !_obj.hasFlag(4096) && _obj.isPassable()) {
                if (isSameRow(_obj)) {
                    if (MathUtil.intersects(_attackBox, _obj.getBodyRect())) {
                        //怪物
                        if (_obj instanceof Enemy) {
                            //设置受击者朝向
                            _obj.defaultDirection = isGreater(_obj.attrs[8], attrs[8]);
                            //受击状态
                            _obj.setState((short) 15);
                            //造成伤害
                            _obj.canCollideWith(this, 200);
                            hasTarget = true;
                        }
                        //伙伴
                        if (_obj instanceof Companion) {
                            //设置受击者朝向
                            _obj.defaultDirection = isGreater(_obj.attrs[8], attrs[8]);
                            //造成伤害
                            _obj.canCollideWith(this, 200);
                            hasTarget = true;
                        }
                    }
                }
            }
        }
        // True if at least one target was hit on this call.
        return hasTarget;
    }

    /**
     * 承受来自目标实例的攻击
     *
     * @param _e   攻击来源
     * @param _extra 额外伤害
     * @return b
     */
    public final boolean canCollideWith(Actor _e, int _extra) {
        // With flag 4096 the hunter takes no damage and returns false. Otherwise it returns true,
        // even when stats[4] is already negative and nothing changes.
        if (hasFlag(4096)) {
            return false;
        }
        //仍有生命时扣血
        if (stats[4] >= 0) {
            //扣除生命值
            stats[4] -= (_e.stats[8] + _extra);
            // Damage is the attacker's stats[8] plus _extra. With attack 30 and extra 200, 500
            // drops to 270 and the hunter reacts, while 200 drops to -30 and it enters dying (6).
            if (stats[4] <= 0) {
                setState((short) 6);
            } else {
                // A hunter hit while standing (state 0) always goes to state 1, without turning or
                // rolling.
                if (0 == attrs[3]) {
                    setState((short) 1);
                } else {
                    // Otherwise it turns to face the attacker by comparing x values before
                    // choosing the reaction.
                    defaultDirection = isGreater(attrs[8], _e.attrs[8]);
                    applyDirection();
                    // stats[18] is a percent chance of state 8. Failing that, an attacker trigger
                    // frame below 2 gives state 4, and anything else gives state 5.
                    if (MathUtil.chance(stats[18], 100)) {
                        setState((short) 8);
                    } else {
                        if (_e.getTriggerFrame() < 2) {
                            setState((short) 4);
                        } else {
                            setState((short) 5);
                        }
                    }
                }
            }
        }
        return true;
    }
}
