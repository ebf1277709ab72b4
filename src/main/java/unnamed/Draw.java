/*
 * Static rendering and resource helpers shared by the game. They fill rectangles with optional
 * alpha through the DirectGraphics extension, draw images under one of eight mirror or rotate
 * transforms, and align text and sprite-glyph strings inside boxes. Others read a packed image
 * archive and plain resources, and keep byte records in a record store. The current font and its
 * height are shared state: setFont changes them and every text routine reads them. loadPak fills a
 * static table of decoded bytes that loadImage turns into Images until closePak drops it.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Draw
{
    /**
     * Frame counter read by tickEffect, whose parity picks which of two colours to use.
     */
    public static int tick = 0;
    /**
     * Must be assigned before loadPak, readResource or GameObject.loadTables run, because those
     * open resources through its class.
     */
    public static MIDlet midlet;
    public static int loadProgress;

    // DirectGraphics manipulation values indexed by transform
    private static final short[] flipTable =
    {
        0,
        DirectGraphics.FLIP_VERTICAL,
        DirectGraphics.FLIP_HORIZONTAL,
        180,
        DirectGraphics.FLIP_VERTICAL + 90,
        270,
        90,
        DirectGraphics.FLIP_HORIZONTAL + 90
    };

    public static Font font = Font.getDefaultFont();


    static {
        // Static initializers run in textual order, so this fallback runs before fontHeight below
        // is computed from font.
        if(font == null)
        {
            font = Font.getFont(0,0,Font.SIZE_SMALL);
        }
    }
    public static int fontHeight = font.getHeight();

    static {
        new Hashtable();
        new Hashtable();
        new Vector();
    }

    /**
     * Colours with alpha byte 0xFF take the plain Graphics path. Partly transparent ARGB colours
     * go through DirectGraphics fillPolygon, and alpha 0 draws nothing; for example 0x80FF0000
     * fills a half-transparent red quad.
     */
    public static final void fillRect(Graphics g, int x, int y, int w, int h, int c) {
        if ((c & 0xFF000000) == 0xFF000000) {
            g.setColor(c);
            g.fillRect(x, y, w, h);
        }
        else if ((c & 0xFF000000) != 0)
        {
            // The polygon corners are inclusive, so w=4 spans x to x+3, which is the same w pixels
            // a plain fillRect covers.
            DirectUtils.getDirectGraphics(g).fillPolygon(new int [] { x, x, x + w - 1, x + w - 1 }, 0, new int [] { y, y + h - 1, y + h - 1, y }, 0, 4, c);
        }
    }

    /**
     * Draws four width-thick strips clockwise from the top, each offset so that no pixel is
     * covered twice, which keeps translucent borders even. With w=10 and width=2, the top strip
     * covers x1..x1+7 and the right strip starts at x1+8.
     */
    public static final void drawBorder(Graphics g, int x1, int y1, int w, int h, int width, int color) {
        fillRect(g, x1,y1,w-width,width,color);
        fillRect(g, x1+w-width,y1,width,h-width,color);
        fillRect(g, x1+width,y1+h-width,w-width,width,color);
        fillRect(g, x1,y1+width,width,h-width,color);
    }

    public static final void drawButton(Graphics g, int x, int y, int tleft, int n, int w, int h, int m, int xOffset, int yOffset ) {
        g.setColor(0);
        g.fillRoundRect(x-2, y-2, 62*2,  15*2 +4, 15*2,  15*2);
        g.setColor(0xffa312);
        g.fillRoundRect(x, y, 62*2,  15*2, 15*2,  15*2);
    }

    public static final void drawImageTransformed(Graphics g_, Image img, int sx, int sy, int sw, int sh, int dx, int dy, int orientaion)
    {
        try {
            int clipx = g_.getClipX();
            int clipy = g_.getClipY();
            int clipw = g_.getClipWidth();
            int cliph = g_.getClipHeight();
            switch(orientaion)
            {
                case 0:
                    g_.clipRect(dx, dy, sw, sh);
                    DirectUtils.getDirectGraphics(g_).drawImage(img, dx, dy, Graphics.TOP|Graphics.LEFT, flipTable[orientaion]);
                    break;
                case 1:
                    // A mirrored frame is shifted left by the image width minus sw. With a 32-wide
                    // image and sw 16 it starts at dx-16, and the clip shows only the 16 columns
                    // inside dx..dx+15.
                    g_.clipRect(dx, dy, sw, sh);DirectUtils.getDirectGraphics(g_).drawImage(img, dx - img.getWidth() + sw+0, dy, Graphics.TOP|Graphics.LEFT, flipTable[orientaion]);
                    break;
                case 2:
                    g_.clipRect(dx, dy, sw, sh);DirectUtils.getDirectGraphics(g_).drawImage(img, dx, dy - img.getHeight() + sh, Graphics.TOP|Graphics.LEFT, flipTable[orientaion]);
                    break;
                case 3:
                    g_.clipRect(dx, dy, sw, sh);DirectUtils.getDirectGraphics(g_).drawImage(img, dx - img.getWidth() + sw, dy - img.getHeight() + sh, Graphics.TOP|Graphics.LEFT, flipTable[orientaion]);
                    break;
                case 4:
                    // From here on the clip box is sh wide and sw tall because a quarter turn
                    // swaps the axes; for the same reason the offsets use the image height on x
                    // and its width on y.
                    g_.clipRect(dx, dy, sh, sw);DirectUtils.getDirectGraphics(g_).drawImage(img, dx - img.getHeight() + sh, dy, Graphics.TOP|Graphics.LEFT, flipTable[orientaion]);
                    break;
                case 5:
                    g_.clipRect(dx, dy, sh, sw);DirectUtils.getDirectGraphics(g_).drawImage(img, dx, dy, Graphics.TOP|Graphics.LEFT, flipTable[orientaion]);
                    break;
                case 6:
                    g_.clipRect(dx, dy, sh, sw);DirectUtils.getDirectGraphics(g_).drawImage(img, dx - img.getHeight() + sh, dy - img.getWidth() + sw, Graphics.TOP|Graphics.LEFT, flipTable[orientaion]);
                    break;
                case 7:
                    g_.clipRect(dx, dy, sh, sw);DirectUtils.getDirectGraphics(g_).drawImage(img, dx, dy - img.getWidth() + sw, Graphics.TOP|Graphics.LEFT, flipTable[orientaion]);
                    break;
            }
            // Puts back the caller's clip, which the clipRect calls above only narrowed.
            g_.setClip(clipx, clipy, clipw, cliph);
        } catch (IllegalArgumentException ex){}
    }

    public static final void drawImageFlipped(Graphics g, Image img, int x, int y, int trans) {
        // Transform 0 draws through plain Graphics; any other value indexes flipTable, so trans
        // must be in 0 to 7.
        if(trans==0){g.drawImage(img, x, y, Graphics.TOP|Graphics.LEFT);return;}
        DirectUtils.getDirectGraphics(g).drawImage(img, x,y, Graphics.LEFT|Graphics.TOP, flipTable[trans]);
    }
    public static final void drawImageAligned(Graphics g_, Image img, int x, int y, int w, int h, int transform, int alignment) {
        int imgW;
        int imgH;
        // Quarter-turn transforms (4 to 7) give a footprint that is the image height wide and its
        // width tall, so the sizes are swapped before aligning; a 16x32 image with transform 6 is
        // placed as 32x16.
        if(transform<4)
        {
            imgW=img.getWidth();
            imgH=img.getHeight();
        }
        else
        {
            imgW=img.getHeight();
            imgH=img.getWidth();
        }
        drawImageFlipped(g_,img,alignX(imgW,x,w,alignment),alignY(imgH,y,h,alignment),transform);
    }

    // tile the given image
    public static final void drawRegion(Graphics g, Image img, int x, int y, int w, int h, int trans) {
        int iw = img.getWidth();
        int ih = img.getHeight();
        // Ceiling division, so a partial tile covers the remainder: w=50 with 16-pixel tiles gives
        // 4 columns, and the clip below cuts the last one.
        int ncols = (w + iw - 1) / iw;
        int nrows = (h + ih - 1) / ih;
        int clipx = g.getClipX();
        int clipy = g.getClipY();
        int clipw = g.getClipWidth();
        int cliph = g.getClipHeight();
        g.clipRect(x, y, w, h);
        for (int row = 0; row < nrows; row++) {
            int drawX = x;
            for (int col = 0; col < ncols; col++) {
                drawImageFlipped(g, img, drawX, y, trans);
                drawX += iw;
            }
            // The parameter y can be advanced here because the clip was already fixed from its
            // first value.
            y += ih;
        }
        g.setClip(clipx, clipy, clipw, cliph);
    }

    public static final void setFont(int size) {
        // Rebuilds the font only when the size differs, keeping its face and style, and refreshes
        // fontHeight with it so that drawText aligns by the new height.
        if (Draw.font.getSize() != size) {
            Draw.font = Font.getFont(Draw.font.getFace(), Draw.font.getStyle(), size);
            Draw.fontHeight = Draw.font.getHeight();
        }
    }

    public static final int stringWidth(String s) {
        return Draw.font.stringWidth(s);
    }

    public static final void drawText(Graphics g_, String str, int fgColor, int outlineColor, int x, int y, int w, int h, int outline, int alignment)
    {
        // The measured string width and the font height are aligned inside the w-by-h box with the
        // same Graphics anchor bits used by alignX and alignY.
        x = alignX(Draw.font.stringWidth(str), x, w, alignment);
        y = alignY(Draw.fontHeight, y, h, alignment);
        Draw.drawOutlinedString(g_, str, x, y,outline, outlineColor, fgColor);
    }
    private static final void drawOutlinedString(Graphics g, String str, int x, int y, int outline, int outlineColor, int fgColor)
    {
        g.setFont(Draw.font);
        // outline is a 9-bit mask over the 3x3 neighbourhood, read row by row from the top-left
        // with the low bit first. Bit 0 is (x-1,y-1), bit 4 the centre and bit 8 (x+1,y+1), so
        // 0x1EF draws a full ring and 0xAA only the four orthogonal copies.
        if ( outline != 0 ) {
            g.setColor( outlineColor );
            for (int i = y - 1; i <= y + 1; i++ ) {
                for ( int j = x - 1; j <= x + 1; j++ ) {
                    if (( outline & 1 ) !=  0 )
                    {
                        g.drawString(str, j, i, Graphics.TOP |Graphics.LEFT);
                    }
                    outline >>= 1;
                }
            }
        }

        g.setColor(fgColor);
        g.drawString( str, x, y, Graphics.TOP |Graphics.LEFT);
    }

    // just like drawString, but with sprites as the alpha-numeric characters
    public static final void drawSpriteText(Graphics g, Animation s, char l, int kern, String text, int x, int y) {
        for (int i = 0; i < text.length(); i++) {
            // Characters index frames relative to l, so with l='0' the text "12" draws frames 1
            // and 2. Each advance uses that frame's own width plus kern.
            int ch = text.charAt(i) - l;
            s.drawFrame(g, ch, x, y);
            x += s.frameWidth(ch) + kern;
        }
    }

    public static final void drawSpriteTextAligned(Graphics g_, Animation s, char l, int kern, String str, int drawX, int drawY, int drawW, int drawH, int horizontalAlignment)
    {
        // Total width is taken from frame 0 as n*(width+kern)-kern, so 3 glyphs 8 wide with kern 1
        // give 26. The same alignment bits are applied to both axes.
        Draw.drawSpriteText(g_, s, l, kern, str, alignX(((s.frameWidth(0) + kern) * str.length()) - kern, drawX, drawW, horizontalAlignment), alignY(s.frameHeight(0), drawY, drawH, horizontalAlignment));
    }

    /**
     * Decoded archive entries: filled by loadPak, read by loadImage, cleared by closePak.
     */
    static byte packedImages[][];

    /**
     * Reads a short count and then, for each entry, a 16-bit length and that many bytes,
     * subtracting 2*count+1 from every byte; with 3 entries each byte drops by 7. Returns the
     * count, or -1 if reading the count itself throws an IOException.
     */
    public static final short loadPak(String imgFilename) {
        short size = -1;
        try {
            packedImages=null;
            InputStream is = midlet.getClass().getResourceAsStream(imgFilename);
            DataInputStream dis = new DataInputStream(is);
            packedImages = new byte[size = dis.readShort()][];
            int pass = (packedImages.length<<1)+1;
            for (int i = 0; i < packedImages.length; i++) {
                int imgLen = dis.readShort();
                // readShort is signed, so lengths from 32768 to 65535 come back negative and are
                // lifted back into range: -1 becomes 65535.
                if(imgLen<0)
                    imgLen+=0x10000; // 65536
                packedImages[i] = new byte[imgLen];
                dis.readFully(packedImages[i]);
                for (int j = packedImages[i].length-1 ; j >=0 ; j--) {
                    // Byte subtraction wraps modulo 256, so 3 minus 7 gives -4, which is 252
                    // unsigned.
                    packedImages[i][j] -= pass;
                }
            }
            is.close();
        } catch (IOException e) {}
        return size;
    }
    public static final void closePak(){
        Draw.packedImages = null;
    }

    /**
     * Builds a new Image on every call. loadPak must have run, and index must be below
     * its count.
     */
    public static final Image loadImage(int index) {
        byte [] buf;
        return Image.createImage(buf=packedImages[index], 0, buf.length);
    }

    /**
     * Opens the resource twice: the first pass reads byte by byte only to count its length, and
     * the second reads into an array of exactly that size. Returns null if either pass throws.
     */
    public static final byte[] readResource(String resFilename) {
        byte arr[] = null;
        try {
            InputStream is = null;
            int filesize = 0;
            is = midlet.getClass().getResourceAsStream(resFilename);
            while (is.read() != -1) {
                filesize++;
            }
            is.close();
            arr = new byte[filesize];
            is = midlet.getClass().getResourceAsStream(resFilename);
            DataInputStream dis = new DataInputStream(is);
            dis.readFully(arr);
            is.close();
        } catch (Exception exc) {}
        return arr;
    }

    /**
     * Slot id maps to record id+1 because record store ids start at 1. Returns null when that slot
     * doesn't exist yet or the store can't be opened.
     */
    public static final byte[] loadRecord(int id) {
        byte arr[] = null;
        try {
            RecordStore db = RecordStore.openRecordStore("PyramidAdv_N73", true);
            if (db.getNumRecords() > id) {
                arr = db.getRecord(id+1);
            }
            db.closeRecordStore();
        } catch (Exception exc) {}

        return arr;
    }

    /**
     * Rewrites every record in place, and adds the missing ones, so record ids stay slot+1. Slots
     * between the old end and id are filled with empty arrays.
     */
    public static final void saveRecord(int id, byte arr[]) {
        try {
            RecordStore db = RecordStore.openRecordStore("PyramidAdv_N73", true);
            int size = Math.max(id+1, db.getNumRecords());
            byte tmp[][] = new byte[size][0];

            // All existing records are read into tmp first, because the loop below overwrites the
            // same store.
            for (int i = db.getNumRecords(); i > 0; i--) {
                tmp[i - 1] = db.getRecord(i);
            }
            tmp[id] = arr;

            for (int i = 0; i < tmp.length; i++) {
                // The record count is re-read on each pass and grows by one with each addRecord,
                // so new slots are appended in order. With 2 records and id 4, slots 2 and 3 are
                // added empty and arr becomes record 5.
                if (i < db.getNumRecords()) {
                    db.setRecord(i + 1, tmp[i], 0, tmp[i].length);
                } else {
                    db.addRecord(tmp[i], 0, tmp[i].length);
                }
            }
            db.closeRecordStore();
        } catch (Exception exc) {}
    }

    public static final int clamp(int val, int min, int max) {
        if (val < min) {
            val = min;
        } else if (val > max) {
            val = max;
        }
        return val;
    }

    // returns a copy of src with one leading zero byte
    public static final byte[] padBytes(byte[] src, int leftPadding, int rightPadding) {
        byte[] dst = new byte[src.length + 1];
        System.arraycopy(src, 0, dst, 0, 0);
        System.arraycopy(src, 0, dst, 1, src.length);
        return dst;
    }

    public static final boolean hasFlag(int value, int flag)
    {
        return (value & flag) != 0;
    }

    private static Random rnd = new Random();

    static {
        buildCrcTable();
    }

    public static final int randomRange(int lo, int hi)
    {
        // Inclusive at both ends: the >>>1 makes the value non-negative before the modulo, so
        // randomRange(3,5) yields 3, 4 or 5.
        return (Math.abs(rnd.nextInt()>>>1) % ((hi - lo) + 1)) + lo;
    }

    /**
     * Each of the 256 entries is byte n run through eight shift-and-xor steps, the table-driven
     * form of reflected CRC-32.
     */
    private static final int[] buildCrcTable() {
        int crcTable[] = new int[256];
        int temp, crc;
        int i;
        int n;
        for ( n = 0; n < 256; n++ )
        {
            crc = n;
            for ( i = 0; i < 8; i++ )
            {
                if ( ( crc & 1 ) != 0 )
                {
                    crc = ( crc >>> 1 ) ^ 0xEDB88320;
                }
                else
                {
                    crc = ( crc >>> 1 );
                }
            }
            crcTable[n] = crc;
        }
        return crcTable;
    }

    public static final int alignX(int contentWidth, int x, int boxWidth, int align) {
        // LEFT is checked before RIGHT, and with neither bit set the content is centred. For
        // content 20 wide in a 100-wide box at x 10, LEFT gives 10, RIGHT gives 90 and centring
        // gives 50.
        return ((align) & Graphics.LEFT) != 0?x:((align) & Graphics.RIGHT) != 0?x + boxWidth - contentWidth:x + ((boxWidth - contentWidth) >> 1);
    }

    public static final int alignY(int contentHeight, int y, int boxHeight, int align) {
        // Same rule on the vertical bits: TOP first, then BOTTOM, otherwise centred; that includes
        // VCENTER and BASELINE.
        return ((align) & Graphics.TOP) != 0?y:((align) & Graphics.BOTTOM) != 0?y + boxHeight - contentHeight:y + ((boxHeight - contentHeight) >> 1);
    }

    private static int effectColor;
    static int effectTime;
    public static final void tickEffect()
    {
        // While effectTime is positive, opaque white is picked on even ticks and opaque black on
        // odd ticks. effectTime keeps decreasing on every call, even below zero.
        if(effectTime > 0)
        {
            int[] effectColors = { -1, -16777216 };
            if((tick % 2) == 0)
            {
                effectColor = effectColors[0];
            }
            else
            {
                effectColor = effectColors[1];
            }
        }
        --effectTime;
    }
    public static final void drawEffect(Graphics g)
    {
        if(effectTime > 0)
        {
            fillRect(g, 0, 0, 0, 0, effectColor);
        }
    }
    public static final int approach(int value, int target, int factor)
    {
        // Moves value toward target. Within 17 of it the step is exactly 1; beyond that it is 18%
        // of the gap truncated toward zero, and that is at least 3. From 0 toward 100 this gives
        // 18, and from 0 toward -50 it gives -9.
        if(target == value)
        {
            return target;
        }
        int diff = target - value;
        if(Math.abs(diff) < 18)
        {
            return value + (diff > 0 ? 1 : -1);
        }
        return value + ((diff * 18) / 100);
    }
}
