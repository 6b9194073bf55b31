import javax.microedition.lcdui.Graphics;

/**
 * 动画序列帧实例类
 */
public final class AnimatedSprite {
    //动画帧计数器
    public short[] timers = new short[2];
    //动画项任务索引
    public short animIndex = 0;
    //动画帧索引
    public short frameIndex = 0;
    //x坐标
    public int posX = -100;
    //y坐标
    public int posY = -100;
    //是否按世界坐标绘制
    public boolean worldCoords;
    //当前主控动画
    public int turnTick = 0;
    //x偏移
    public int offsetX = 0;
    //y偏移
    public int offsetY = 0;
    //未执行帧事件数
    public int loopsLeft;

    /**
     * 动画序列帧实例类构造函数
     *
     * @param _idx 动画项任务索引编号
     * @param _frm 动画帧索引编号
     * @param _x   x坐标
     * @param _y   y坐标
     * @param _dx  x偏移
     * @param _dy  y偏移
     * @param _tr  是否按世界坐标绘制
     * @param _lc  需执行帧事件数
     * @param _tt  主控动画Tick
     */
    public AnimatedSprite(short _idx, short _frm, int _x, int _y, int _dx, int _dy, boolean _tr, int _lc, int _tt) {
        animIndex = _idx;
        frameIndex = _frm;
        // Timers are cleared before the first advance, so playback always starts from the frame's
        // beginning.
        resetTimers();
        posX = _x;
        posY = _y;
        offsetX = _dx;
        offsetY = _dy;
        worldCoords = _tr;
        loopsLeft = _lc;
        turnTick = _tt;
    }

    /**
     * 推进并渲染序列帧，播放次数用完时返回true
     */
    public final boolean drawFrame(Graphics _g2d, int _x, int _y, int _t) {
        boolean _b = false,
            _tr = false;
        // Only the sprite whose turnTick matches the tick passed in advances and paints. Any other
        // tick returns false and leaves loopsLeft untouched.
        if (turnTick == _t) {
            //在相应主控动画中推进动画播放
            advanceFrame();
            try {
                SpriteSheet _sa = Actor.animations[animIndex];
                if (worldCoords) {
                    // World-space sprites subtract the camera. Otherwise the position is the
                    // caller's _x, _y plus the stored offsets.
                    _sa.paintParts(_g2d, frameIndex, timers[0], posX - Game.cameraX, posY - Game.cameraY, _tr);
                } else {
                    _sa.paintParts(_g2d, frameIndex, timers[0], _x + offsetX, _y + offsetY, _tr);
                }
            } catch (Exception _e) {
                // Errors from the sheet lookup or painting are printed and swallowed, so the loop
                // count below still updates.
                _e.printStackTrace();
            }
            // Both timers back at zero means the frame wrapped, and that uses up one loop. A
            // starting count of 0 or less counts down past 0, so this method does not report
            // completion.
            if (isFinished()) {
                loopsLeft--;
                _b = (0 == loopsLeft);
            }
        }
        return _b;
    }

    /**
     * 帧播放计时器复位
     */
    public final void resetTimers() {
        clearTimers();
    }

    /**
     * 帧播放计时器清零
     */
    public final void clearTimers() {
        timers[1] = timers[0] = 0;
    }

    /**
     * 查询动画序列帧是否播放完毕
     *
     * @return b
     */
    public final boolean isFinished() {
        return ((0 == timers[0]) && (0 == timers[1]));
    }

    /**
     * 按前进方向播放动画序列帧，用两个计时器跟踪动画序列帧的播放进度。
     */
    public final void advanceFrame() {
        SpriteSheet _spr = Actor.animations[animIndex];
        //动画帧递进
        _spr.advance(frameIndex, timers);
    }

    /**
     * 重新设置渲染参数
     *
     * @param _idx 动画项任务索引编号
     * @param _frm 动画帧索引编号
     * @param _x   x坐标
     * @param _y   y坐标
     * @param _tr  是否按世界坐标绘制
     * @param _lc  需执行帧事件数
     */
    public final void reset(short _idx, short _frm, int _x, int _y, boolean _tr, int _lc) {
        animIndex = _idx;
        frameIndex = _frm;
        // The offsets and turnTick keep their old values here.
        resetTimers();
        posX = _x;
        posY = _y;
        worldCoords = _tr;
        loopsLeft = _lc;
    }

}
