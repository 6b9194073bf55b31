/*
 * Loads a sprite sheet whose palettes each hold one PNG and a block of palette bytes for each
 * frame, and builds each frame's image by writing that frame's bytes into the PNG's PLTE chunk.
 * readSheet reads the item sizes and offsets, then for each palette the frame count, bytes per
 * frame, the palette blocks and the PNG, and finally selects palette 0, frame 0. setFrame patches
 * the PNG bytes in place, rewrites the chunk CRC and decodes the result. Decoded images are cached
 * per palette and frame, and when all of a palette's frames are cached its array slots are
 * cleared. drawFrame cuts item i out of the current image using bounds and offsets, and the CRC
 * table is built on first use and shared by all sheets.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 精灵图项动画
 */
public final class SpriteSheet2 {
    //精灵供图项总数
    private short count;
    //每一图项宽高
    private short[] bounds;
    //每一图项x,y偏移量
    private short[] offsets;
    //调色板总数
    private byte paletteCount;
    //每个调色板的帧数
    private byte[] paletteDepths;
    //每帧调色板字节数
    private short[] frameSizes;
    //调色板索引二维数组
    private byte[][] pixelData;
    //png编码数据
    private byte[][] pngData;
    //每个调色板画面数
    private Image[][] paletteImages;
    //每个调色板帧动画数
    private Image[][] frameImages;
    //全局调色板当前索引
    private int curPalette;
    //当前阶段动画逐帧播放索引
    private int curFrame;
    //当前调色板的帧数
    private byte frameTotal;
    //当前调色板每帧字节数
    private short frameWidth;
    //帧调色板索引
    private byte[] rawPixels;
    //原始png字节数组
    private byte[] pixelBuffer;
    //当前绘制图像
    private Image currentImage;
    //当前图项画面
    private Image[] currentFrames;
    //是否动画序列帧图像
    private boolean animated;
    //crc编码基数
    private static int[] crcTable;

    /**
     * 加载图像，如果调色板索引或帧索引无效，则抛出异常<br>
     *
     * <code>setFrame()</code>方法采用调色板索引和帧索引，为对应的帧生成图像。
     *
     * @param _phs 调色板索引
     * @param _frm 帧索引
     */
    public final void setFrame(int _phs, int _frm) {
        // readSheet sets both indices to -1 first, so its initial setFrame(0,0) never returns
        // here.
        if (_phs == curPalette && _frm == curFrame) return;
        //校验调色板索引合法性
        if (_phs < 0 || _phs >= paletteCount) throw new IllegalArgumentException("ContractionMLG->setImage():Image index is illegal!");
        //调色板是否发生更改
        boolean _pcg = false;
        // A palette switch caches that palette's frame count and source arrays. The frame is
        // reloaded even if its index matches the old one.
        if (_phs != curPalette) {
            _pcg = true;
            curPalette = _phs;
            frameTotal = paletteDepths[curPalette];
            if (!animated) {
                frameWidth = frameSizes[curPalette];
                rawPixels = pixelData[curPalette];
                pixelBuffer = pngData[curPalette];
            }
        }
        //校验帧索引合法性
        if (_frm < 0 || _frm >= frameTotal) throw new IllegalArgumentException("ContractionMLG->setPallette():Pallette index is illegal!");
        //帧索引是否发生更改
        if (!(_frm != curFrame || _pcg)) return;
        curFrame = _frm;
        //重置图像句柄
        currentImage = null;
        // With currentImage left null, drawFrame takes its branch that reads from the frame array.
        if (animated) {
            //使用预切分的帧图像
            currentFrames = frameImages[curPalette];
        } else {
            //若图像转化完毕，则重定向到缓存对象
            if (null != paletteImages[curPalette][curFrame]) {
                //链接完整图项
                currentImage = paletteImages[curPalette][curFrame];
            } else {
                //着色帧调色板索引
                patchPalette(pixelBuffer, rawPixels, curFrame, frameWidth);
                // pngData[curPalette] is the same array as pixelBuffer, which now holds this
                // frame's patched palette. Each frame reuses one buffer, and the decoded Image is
                // kept in the cache.
                paletteImages[curPalette][curFrame] = Image.createImage(pngData[curPalette], 0, pngData[curPalette].length);
                //链接完整图项
                currentImage = paletteImages[curPalette][curFrame];
                //检查图项是否已完全加载
                for (int n = 0; n < frameTotal; n++) {
                    // Returns until every frame of this palette is cached. Only then are the
                    // palette's array slots nulled, though rawPixels and pixelBuffer still refer
                    // to those arrays.
                    if (null == paletteImages[curPalette][n]) return;
                }
                //释放调色板的加载数据
                pixelData[curPalette] = pngData[curPalette] = null;
            }
        }
    }

    /**
     * 打补丁，以便用来自帧（idx）的粘贴字节替换<br>png（pngbytes）的调色板<p>
     *
     * @param _pnb png字节数组
     * @param _pxa 像素字节数组
     * @param _idx 帧索引
     * @param _psz 帧字节数
     */
    private void patchPalette(byte[] _pnb, byte[] _pxa, int _idx, int _psz) {
        //跳过“\211 PNG \r \ n \ 032 \ n”签名
        int _pos = 8,
            _len = 0;
        //逐块查找PLTE块
        while (true) {
            // 获取下一个DataChunk
            _len = (0xff & _pnb[_pos]) << 24;
            // The chunk length is read as big-endian, and masking each byte with 0xff keeps
            // negative bytes from sign-extending.
            _len += (0xff & _pnb[_pos + 1]) << 16;
            _len += (0xff & _pnb[_pos + 2]) << 8;
            // For PLTE, _len bytes are copied from offset _idx*_psz of the palette array into the
            // chunk data at _pos+8. Frame 2 with 48-byte blocks copies from offset 96. The CRC is
            // then rewritten over the type and data; any other chunk is skipped as 4+4+_len+4
            // bytes.
            _len += (0xff & _pnb[_pos + 3]);
            // 这是一个PLTE chunk ?
            if ('P' == _pnb[_pos + 4] && 'L' == _pnb[_pos + 5] && 'T' == _pnb[_pos + 6] && 'E' == _pnb[_pos + 7]) {
                // 将帧的调色板字节复制到PLTE块
                System.arraycopy(_pxa, _idx * _psz, _pnb, _pos + 4 + 4, _len);
                // 更新CRC
                writeChecksum(_pnb, _pos + 4, _len + 4);
                // 补丁完成
                break;
            }
            // 下一个区块
            _pos += ((4 + 4 + _len) + 4);
        }
    }

    /**
     * 生成CRC32表
     */
    private static void initCrcTable() {
        // Builds the reflected CRC-32 table with polynomial 0xedb88320, the checksum used by PNG
        // chunks.
        int _c;
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            _c = n;
            for (int k = 0; k < 8; k++) {
                if ((_c & 1) == 1) {
                    // A set low bit folds in the polynomial after the shift, and a clear bit
                    // shifts only. Eight rounds give the table entry for byte n.
                    _c = 0xedb88320 ^ (_c >>> 1);
                } else {
                    _c >>>= 1;
                }
            }
            crcTable[n] = _c;
        }
    }

    /**
     * 计算并写入CRC32校验和
     *
     * @param _cb 字节数组
     * @param _ps 起始位置
     * @param _ln 长度
     */
    private static void writeChecksum(byte[] _cb, int _ps, int _ln) {
        //CRC-32基数
        int _c = 0xffffffff;
        //校验区间临界值
        int _bd = _ln + _ps;
        //初始化crc编码基数
        if (null == crcTable) initCrcTable();
        // The byte is sign-extended by the XOR, but masking with 0xff keeps the table index
        // between 0 and 255.
        for (int n = _ps; n < _bd; n++) {
            _c = crcTable[(_c ^ _cb[n]) & 0xff] ^ (_c >>> 8);
        }
        // The register is inverted at the end. The result goes big-endian into the four bytes
        // right after the checked range, which is the CRC field that follows a PNG chunk's data.
        _c = ~_c;
        _cb[_bd] = (byte) (0xff & ((0xff000000 & _c) >> 24));
        _cb[_bd + 1] = (byte) (0xff & ((0x00ff0000 & _c) >> 16));
        _cb[_bd + 2] = (byte) (0xff & ((0x0000ff00 & _c) >> 8));
        _cb[_bd + 3] = (byte) (0xff & (0x000000ff & _c));
    }

    /**
     * 获取当前项画面帧索引
     *
     * @return 调色板索引：帧索引
     */
    public final short getState() {
        // Packs the palette into the high byte and the frame into the low byte: palette 2, frame 5
        // gives 0x0205 (517). Values above 255 are cut to 8 bits.
        return (short) (((curPalette & 0xff) << 8) | (0xff & curFrame));
    }

    /**
     * 渲染当前加载图像中设置的图项索引
     *
     * @param _dg 画布句柄
     * @param _i  图项索引
     * @param _x  x坐标
     * @param _y  y坐标
     * @param _anchor 锚点参数
     * @param _transform 变换参数
     */
    public final void drawFrame(Graphics _dg, int _i, int _x, int _y, int _anchor, int _transform) {
        //图项宽高
        short _bdx = bounds[_i << 1];
        // bounds and offsets store pairs, with item i at index 2i and 2i+1.
        short _bdy = bounds[(_i << 1) + 1];
        //动画序列帧执行动画
        if (null == currentImage) {
            // Frames are stored as count items in a row. With count 4, frame 2 and item 1 is index
            // 9.
            MenuScreen.drawRotatedSprite(_dg, currentFrames[_i + count * curFrame], 0, 0, _bdx, _bdy, _x, _y, _anchor, _transform);
        } else {
            //输出图像在精灵图项中的偏移坐标
            short _osx = offsets[_i << 1];
            short _osy = offsets[(_i << 1) + 1];
            // The whole-image branch crops the item from its offset in the current image.
            MenuScreen.drawRotatedSprite(_dg, currentImage, _osx, _osy, _bdx, _bdy, _x, _y, _anchor, _transform);
        }
    }

    /**
     * 获取图项宽度
     *
     * @param _i 图项索引
     * @return 宽度
     */
    public final int getWidth(int _i) {
        return bounds[_i << 1];
    }

    /**
     * 获取图项高度
     *
     * @param _i 图项索引
     * @return 高度
     */
    public final int getHeight(int _i) {
        return bounds[(_i << 1) + 1];
    }

    /**
     * 从包含精灵规格和第一个动画进程的IO流中读取精灵<br>帧<p>
     *
     * @param _is 二进制输入流
     * @return 精灵图项动画
     */
    public final static SpriteSheet2 readSheet(DataInputStream _is) throws Exception {
        SpriteSheet2 _ss = new SpriteSheet2();
        //图项总数
        _ss.count = _is.readShort();

        // Two shorts per item (width, height), matching the _i<<1 lookups in drawFrame.
        _ss.bounds = new short[_ss.count << 1];
        for (int i = 0; i < _ss.count; i++) {
            //x边界大小
            _ss.bounds[i << 1] = _is.readShort();
            //y边界大小
            _ss.bounds[(i << 1) + 1] = _is.readShort();
        }

        //从二进制流中读取偏移位置
        _ss.offsets = new short[_ss.count << 1];
        // The offsets follow all the sizes in the stream, again two shorts per item.
        for (int i = 0; i < _ss.count; i++) {
            //x坐标偏移大小
            _ss.offsets[i << 1] = _is.readShort();
            //y坐标偏移大小
            _ss.offsets[(i << 1) + 1] = _is.readShort();
        }
        //调色板数量
        _ss.paletteCount = _is.readByte();

        //分配各调色板数组
        _ss.paletteDepths = new byte[_ss.paletteCount];
        _ss.frameSizes = new short[_ss.paletteCount];
        _ss.pixelData = new byte[_ss.paletteCount][];
        _ss.pngData = new byte[_ss.paletteCount][];
        _ss.paletteImages = new Image[_ss.paletteCount][];
        _ss.frameImages = new Image[_ss.paletteCount][];

        int _sz;
        //从IO流中读取png数据
        for (int i = 0; i < _ss.paletteCount; i++) {
            // Per palette the stream holds: frame count (byte), bytes per frame (short), the
            // palette blocks, then a length-prefixed PNG.
            _ss.paletteDepths[i] = _is.readByte();
            _ss.paletteImages[i] = new Image[_ss.paletteDepths[i]];
            _ss.frameSizes[i] = _is.readShort();
            //调色板字节数
            _ss.pixelData[i] = new byte[_ss.paletteDepths[i] * _ss.frameSizes[i]];
            // The block area is frames × bytes per frame, so 4 frames of 48 bytes read 192 bytes.
            _is.readFully(_ss.pixelData[i]);
            _sz = _is.readInt();
            //png字节数组
            _ss.pngData[i] = new byte[_sz];
            //读取图像
            _is.readFully(_ss.pngData[i]);
            // Sized count × frames to match drawFrame's index; readSheet only allocates it and
            // does not fill it.
            _ss.frameImages[i] = new Image[_ss.count * _ss.paletteDepths[i]];
        }

        // -1 makes the first setFrame(0,0) go through the load path.
        _ss.curFrame = -1;
        _ss.curPalette = -1;
        //初始化帧、pallette状态
        _ss.setFrame(0, 0);
        return _ss;
    }

    /**
     * 为当前加载的图像释放内部数据缓冲区
     */
    public final void releaseData() {
        //恢复内存
        bounds = null;
        // Drops all geometry and image references; count and the current indices keep their
        // values.
        offsets = null;
        paletteDepths = null;
        frameSizes = null;
        pixelData = null;
        pngData = null;
        paletteImages = null;
        frameImages = null;
        rawPixels = null;
        pixelBuffer = null;
        currentImage = null;
        currentFrames = null;
    }

}
