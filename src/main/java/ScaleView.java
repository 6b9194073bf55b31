/*
 * Lets the game draw at a fixed 240x320 size on any canvas. beginScaled returns the real Graphics
 * when the canvas already has that size; otherwise it returns the Graphics of an offscreen buffer.
 * flushScaled then resamples that buffer onto the canvas, so the two calls must be paired each
 * frame with drawing between them. setup builds tables that give, for each output column and row,
 * a source index and an 8-bit fraction. Sizes that are whole multiples use nearest sampling, and
 * other sizes blend bilinearly.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Scene 의 배율 구간
public final class ScaleView
{
	//native 수치의 해상도
    private static final int LW = 240;
    private static final int LH = 320;

    //출력 구간
    private static final int BAND = 32;

    private static Image buf; //가상 버퍼 이미지
    private static Graphics bufferGraphics; //가상공간 graphic
    // 화면 크기
    private static int srcWidth;
    private static int srcHeight;
    
    //destination - 출력 크기
    private static int dstWidth;
    private static int dstHeight;
    
    //중심좌표 찾기
    private static int offsetX;
    private static int offsetY;
    private static boolean active;
    private static boolean exact;  //정수배 확대 여부
    
    private static int[] src; 
    private static int[] out;
    
    private static int[] srcXIndex;
    private static int[] srcXFrac;
    private static int[] srcYIndex;
    private static int[] srcYFrac;
    
    
    public static Graphics beginScaled(Canvas c, Graphics g)
    {
        int w = c.getWidth();  //크기 가져오기
        int h = c.getHeight();

        // 원래 해상도와 같으면 그대로 사용
        if(w == LW && h == LH)
        {
            active = false;
            return g;
        }

        // 크기가 바뀌면 재설정
        if(buf == null || w != srcWidth || h != srcHeight)
            setup(w, h);

        active = true;

        // This clears any translation left on the buffer by the previous frame, putting its origin
        // back at 0,0 before the game draws.
        bufferGraphics.translate(-bufferGraphics.getTranslateX(), -bufferGraphics.getTranslateY());
        //Clip 크기 조정 
        bufferGraphics.setClip(0, 0,LW, LH);   
        return bufferGraphics;
    }

    public static void flushScaled(Graphics g)
    {
        if(!active)
            return;
        
        // The screen Graphics is reset the same way, so the fills and drawRGB below use absolute
        // canvas coordinates.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, srcWidth, srcHeight);   //화면 크기 구간 Clipping
        g.setColor(0);

        // These bars paint black over whatever part of the canvas the scaled image leaves
        // uncovered on each side.
        if(offsetX > 0)
        {
            g.fillRect(0, 0, offsetX, srcHeight);   //좌측
            g.fillRect(offsetX + dstWidth, 0, srcWidth - offsetX - dstWidth, srcHeight); //우측
        }

        if(offsetY > 0)
        {
            g.fillRect(0, 0, srcWidth, offsetY);  //상단
            g.fillRect(0, offsetY + dstHeight, srcWidth, srcHeight - offsetY - dstHeight); //하단
        }

        // The whole 240x320 buffer is copied into src once per flush, and all sampling below reads
        // from that array.
        buf.getRGB(src, 0, LW, 0, 0, LW, LH);

        int maxRows;
        for(int band = 0; band < dstHeight; band += maxRows)
        {
            maxRows = dstHeight - band;
            if(maxRows > BAND)
                maxRows = BAND;

            for(int row = 0; row < maxRows; row++)
            {
                int dstY = band + row;
                int outBase = row * dstWidth;
                int r0 = srcYIndex[dstY] * LW;
                if(exact)
                {
                    for(int col = 0; col < dstWidth; col++)
                        out[outBase + col] = src[r0 + srcXIndex[col]];

                } 
                
                else                            
                {
                    // r1 is the next source row, kept at the last row when r0 is already there, so
                    // edge samples stay inside src.
                    int r1 = (srcYIndex[dstY] + 1 < LH ? srcYIndex[dstY] + 1 : srcYIndex[dstY]) * LW;
                    
                    // Weights are in 1/256 units: row r1 gets dyFrac and row r0 gets 256 minus
                    // dyFrac.
                    int dyFrac = srcYFrac[dstY];
                    int dyInv = 256 - dyFrac;
                    
                    for(int col = 0; col < dstWidth; col++)
                    {
                        int x0 = srcXIndex[col];
                        int x1 = x0 + 1 < LW ? x0 + 1 : x0;
                        int dxFrac = srcXFrac[col];
                        int dxInv = 256 - dxFrac;
                        int c00 = src[r0 + x0];
                        int c10 = src[r0 + x1];
                        int c01 = src[r1 + x0];
                        int c11 = src[r1 + x1];
                        
                        //RGB 채널별 bilinear 보간
                        out[outBase + col] = 0xff000000 
                        		| (((((c00 >> 16 & 0xff) * dxInv + (c10 >> 16 & 0xff) * dxFrac) * dyInv + ((c01 >> 16 & 0xff) * dxInv + (c11 >> 16 & 0xff) * dxFrac) * dyFrac) >> 16) << 16)
                                | (((((c00 >>  8 & 0xff) * dxInv + (c10 >>  8 & 0xff) * dxFrac) * dyInv + ((c01 >>  8 & 0xff) * dxInv + (c11 >>  8 & 0xff) * dxFrac) * dyFrac) >> 16) << 8) 
                                |  ((((c00        & 0xff) * dxInv + (c10        & 0xff) * dxFrac) * dyInv + ((c01        & 0xff) * dxInv + (c11        & 0xff) * dxFrac) * dyFrac) >> 16);
                    }

                }
            }

            // Each band of up to 32 rows is drawn at its own y offset, with processAlpha false.
            g.drawRGB(out, 0, dstWidth, offsetX, offsetY + band, dstWidth, maxRows, false);
        }

    }
    

    private static void setup(int newW, int newH)
    {
        srcWidth = newW;
        srcHeight = newH;
        dstWidth = newW;
        dstHeight = newH;

        if(dstWidth < 1)
            dstWidth = 1;
        if(dstHeight < 1)
            dstHeight = 1;

        //중심좌표
        offsetX = ((newW - dstWidth) / 2);
        offsetY = ((newH - dstHeight) / 2);
        // Exact holds only when both sizes are whole multiples, as with 480x640 or 480x320. A
        // 360x480 canvas is not exact, so it is blended bilinearly.
        exact = dstWidth % LW == 0 && dstHeight % LH == 0;  //정수배이면 최근접, 아니면 bilinear
        // The 240x320 buffer and the src array are created once. A size change rebuilds only the
        // tables that depend on the output size.
        if(buf == null)
        {
            buf = Image.createImage(LW, LH);
            bufferGraphics = buf.getGraphics();
            src = new int[LW * LH];
        }

        out = new int[dstWidth * BAND];
        
        srcXIndex = new int[dstWidth];
        srcXFrac = new int[dstWidth];
        srcYIndex = new int[dstHeight];

        srcYFrac = new int[dstHeight];
        
        map(dstWidth, LW, srcXIndex, srcXFrac, exact);
        map(dstHeight, LH, srcYIndex, srcYFrac, exact);
    }

    private static void map(int dst, int src_dim, int index[], int frac[], boolean ex)
    {
        for(int i = 0; i < dst; i++)
            if(ex)
            {
                // Nearest sampling maps output i to floor(i*src/dst). For example, dst 480 and src
                // 240 map i=5 to 2.
                index[i] = i * src_dim / dst;
                frac[i] = 0;
            } else
            {
                // This finds the pixel centre in 16.16 fixed point, (2i+1)*src/(2*dst), minus half
                // a pixel. With src 240, dst 360 and i=1, that is 720*65536/720 = 65536, and minus
                // 32768 leaves 32768: index 0 with fraction 128.
                int s = (int)((long)(2 * i + 1) * (long)src_dim * 65536L / (2L * dst)) - 32768;
                // Near the left or top edge the start would be negative, so it is clamped to 0,
                // and the index is capped at src_dim-1.
                if(s < 0)
                    s = 0;
                int idx = s >> 16;
                if(idx > src_dim - 1)
                    idx = src_dim - 1;
                index[i] = idx;
                // This keeps the top 8 bits of the 16-bit fraction as a weight from 0 to 255.
                frac[i] = s >> 8 & 0xff;
            }

    }

}
