/*
 * Sprite instance whose frame layout, animation timing and hit boxes come from static per-sprite
 * tables that loadTables reads from resources; loadTables must run before any object is created.
 * Each sprite frame has a list of parts (image index, transform, x and y offset) and eight bytes
 * of box data. Each sequence is a list of (frame, duration) byte pairs. An object copies one
 * sequence's frame ids into frames, steps through them with advance or animate, and after each
 * step rebuilds its two boxes in bounds with the current flip applied.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class GameObject implements SpriteKeys {

    /**
     * Position within frames, not a frame id: frames[frame] is the id used for parts and boxes.
     */
    public int         frame;
    /**
     * Counts calls since the last frame step; advanceTimer resets it.
     */
    public int         timer;
    public byte        layer;
    public int         x;
    public int         y;
    public int         width;
    public int         height;
    private boolean     active;
    public boolean      visible;
    public int[]       intData;
    public byte[]      data;
    public short[]     shortData;
    public int         param;
    public int         phase;
    public int         type;
    public int         state;
    private boolean     flipX;
    private boolean     flipY;
    public byte        facing;
    /**
     * Frame ids of the current sequence, copied from the even positions of frameOffsets.
     */
    public int[] frames;
    /**
     * Read in the constructor while still 0, so a new object always starts on sequence 0.
     */
    private int      startFrame;
    public GameObject linked;
    /**
     * Holds two boxes: entries 0-3 answer hitX and the related getters when p==1, and entries 4-7
     * answer any other p.
     */
    private short bounds[] = new short[8]; // 0 = x start, 1 = y start  2 = x end 3 = y end

    /**
     * Static tables indexed by sprite id, with room for 31 sprites. frameParts[s][f] holds part
     * quadruples, pixelData[s] eight box bytes per frame, frameOffsets[s][seq] the (frame,
     * duration) pairs, and frameCounts[s][seq] the pair count.
     */
    private static short [][][] frameParts;
    private static byte [][] pixelData;
    private static byte [][][] frameOffsets;
    private static short [][] frameCounts;

    /**
     * Set through setDirectionFlags; move and moveStep leave a locked axis unchanged.
     */
    private boolean lockX;
    private boolean lockY;

    public int vx;
    public int vy;

    public final int hitX(int p) {
        return bounds[p==1?0:4];
    }
    public final int hitWidth(int p) {
        // Math.abs keeps the size positive, even after a flip has negated and swapped the ends.
        return Math.abs(bounds[p==1?2:6]-bounds[p==1?0:4]);
    }
    public final int hitY(int p) {
        return bounds[p==1?1:5];
    }
    public final int hitHeight(int p) {
        return Math.abs(bounds[p==1?3:7]-bounds[p==1?1:5]);
    }
    public static final void loadTables() {
        frameParts = new short[31][][];
        pixelData = new byte[31][];
        frameOffsets = new byte[31][][];
        frameCounts = new short[31][];

        DataInputStream dis = null;

        try {
            // Loads each listed sprite from a "/<name>.bin" resource. An exception ends the loop,
            // so sprites after the failing one keep null tables.
            for (int i = 0; i < keyIndices.length; i++){
                dis = new DataInputStream(Draw.midlet.getClass().getResourceAsStream("/"+keyNames[keyIndices[i]]+".bin"));
                readFrameData(dis, keyIndices[i]);
                dis.close();
            }
        } catch(Exception exc){
            exc.printStackTrace();
        }
    }

    private GameObject(int sprite, int x, int y, byte l) {
        // Starts on sequence startFrame at frame 0 with a 2x2 size, and builds its boxes for the
        // unflipped state.
        frames= new int[frameCounts[sprite][0]];
        fillFrameIndices(sprite, startFrame, frames);
        this.active = true;
        this.visible = true;
        this.type = sprite;

        this.layer = l;
        this.width = 0;
        this.height = 0;

        setPosition(x, y);
        this.setHitBox(2, 2);
        updateBounds(this.type, this.flipX, this.flipY);
    }

    public final void setHitBox(int x, int y){
        this.width = x;
        this.height = y;
    }

    private static short[] swapShorts(short arr[], int i, int j) {
        short tmp = arr[i];
        arr[i] = arr[j];
        arr[j] = tmp;
        return arr;
    }

    /**
     * Stream layout: a frame count byte; for each frame a part count byte, four shorts per part
     * and eight box bytes; then a sequence count byte; and for each sequence a pair count byte
     * followed by that many (frame, duration) byte pairs.
     */
    private static void readFrameData(DataInputStream dis, int index) {
        try {

            int pixelIndex=0;
            byte nPixelData=0;
            int nPixels=0;
            byte nFrameOffsets=0;
            byte nSections=0;

            nPixelData=dis.readByte();
            // Eight box bytes per frame, so frame f's box starts at f<<3; 5 frames take 40 bytes.
            pixelData[index]=new byte[nPixelData<<3];

            frameParts[index] = new short[nPixelData][];

            for (int i = 0; i < nPixelData; i++){
                try {
                    nSections = dis.readByte();
                    nPixels = nSections << 2;
                    pixelIndex=i<<3;
                    frameParts[index][i] = new short[nPixels];
                    readShorts(dis, frameParts[index][i], 0, nPixels);
                    readBytes(dis, pixelData[index], pixelIndex, 8);
                } catch(Exception exc){
                }
            }

            nFrameOffsets = dis.readByte();
            frameOffsets[index] = new byte[nFrameOffsets][];
            frameCounts[index] = new short[nFrameOffsets];

            for (int i = 0; i < nFrameOffsets; i++) {
                int N = dis.readByte();
                int nBytes = N << 1;
                // The pair count is stored separately, so range checks don't have to halve the
                // byte array length.
                frameCounts[index][i] = (short) N;
                frameOffsets[index][i] = new byte[nBytes];
                readBytes(dis, frameOffsets[index][i], 0, nBytes);
            }

        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    private void fillFrameIndices(int sprite, int start, int arr[])
    {
        // Copies the first frameCounts[sprite][start] frame ids of sequence start into arr, which
        // must be at least that long.
        for (int i = 0; i < frameCounts[sprite][start]; i++)
        {
            arr[i] = getOffsetData(sprite, start, i);
        }
    }

    // frame index stored for the given row and frame, or -1 when out of range
    private int getOffsetData(int sprite, int row, int frame) {
        if (row >= 0 && row < frameCounts[sprite].length) {
            if (frame >= 0 && frame < frameCounts[sprite][row]) {
                // Frame ids sit at even offsets, each followed by its duration at the next odd
                // offset, which is where getDuration reads.
                return frameOffsets[sprite][row][frame << 1];
            }
        }
        return -1;
    }

    private static int readShorts(DataInputStream dis, short[] shortArr,
            int startIndex, int length) {
        try {
            int i=0;
            for (i = 0; i < length; i++) {
                shortArr[i + 0] = dis.readShort();

            }
            return length;
        } catch (Exception exc) {
        }
        return -1;
    }

    private static int readBytes(DataInputStream dis, byte[] byteArr,
            int startIndex, int length) {
        try {
            for (int i = 0; i < length; i++) {
                // Writes from startIndex onward. Returns length, or -1 if reading fails partway,
                // leaving the bytes read so far in place.
                byteArr[startIndex+i] = dis.readByte();
            }
            return length;
        } catch (Exception exc) {
        }
        return -1;
    }

    /**
     * Copies the current frame's 8 bounds, then mirrors them. Negating and swapping keeps start
     * below end: x 2..10 flipped becomes -10..-2. Call this after any change to frames, frame
     * or flip.
     */
    private final void updateBounds(int sprite, boolean flipX, boolean flipY){
        for (int i=0; i<8; i++) {
            // Box bytes are signed, so each stored edge lies in -128..127.
            bounds[i]=(short)pixelData[sprite][(frames[frame]<<3)+i];
        }
        if (flipX){
            for (int i = 0; i < bounds.length; i+=2){
                bounds[i]=(short)-bounds[i];
            }
            bounds = swapShorts(bounds, 0, 2);
            bounds = swapShorts(bounds, 4, 6);
        }
        if (flipY){
            for (int i = 1; i < bounds.length; i+=2){
                bounds[i]=(short)-bounds[i];
            }
            bounds = swapShorts(bounds, 1, 3);
            bounds = swapShorts(bounds, 5, 7);
        }

    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setDirectionFlags(boolean lockX, boolean lockY) {
        this.lockX = lockX;
        this.lockY = lockY;
    }

    public final void move(int dx, int dy) {
        if (!lockX) {
            this.x += dx;
        }
        if (!lockY) {
            this.y += dy;
        }
    }

    public final void moveStep() {
        if (!lockX) {
            this.x += vx;
        }
        if (!lockY) {
            this.y += vy;
        }
    }

    /**
     * facing mirrors flipX as 0 or 1. Bounds are rebuilt at once so the boxes follow the flip.
     */
    public final void setDirection(int i) {
        // Each call toggles the flip, so two calls restore the original facing.
        this.flipX = !this.flipX;
        this.facing=(byte)(this.flipX?1:0);
        updateBounds(type, flipX, flipY);
    }

    public final void draw(Graphics g) {
        try {
            // Each part is four shorts: an image index into GameCanvas.images[type], a transform,
            // an x offset and a y offset.
            short[] frameRef = frameParts[type][frames[frame]];
            for (int i = 0; i < frameRef.length; i += 4) {

                int rot = frameRef[i+1];
                if (this.visible) {
                    // Subtracting the camera position turns world coordinates into screen
                    // coordinates.
                    int drawX = this.x - TileMap.cameraX;
                    int drawY = this.y - TileMap.cameraY;
                    int dx = GameCanvas.images[type][frameRef[i]].getWidth();
                    int dy = GameCanvas.images[type][frameRef[i]].getHeight();
                    // Flipping negates the part's offset and toggles the horizontal (bit 0) or
                    // vertical (bit 1) mirror bit of its transform.
                    if (this.flipX) {
                        drawX -= frameRef[i + 2];
                        rot ^= 1;
                    } else {
                        drawX += frameRef[i + 2];
                    }
                    if (this.flipY) {
                        drawY -= frameRef[i + 3];
                        rot ^= 2;
                    } else {
                        drawY += frameRef[i + 3];
                    }
                    // A mirrored part is pulled back by its drawn size so that it grows away from
                    // its offset. Without a quarter turn, a 16-wide part mirrored at offset 10
                    // spans x-26 to x-11. With turn bit 4 set, the footprint is the image height
                    // wide, so x shifts by dy and y by dx.
                    if ((rot & 4) != 0) {
                        if ((rot & 1) == 0) {
                            drawX -= dy;
                        }
                        if ((rot & 2) != 0) {
                            drawY -= dx;
                        }
                    } else {
                        if ((rot & 1) != 0) {
                            drawX -= dx;
                        }
                        if ((rot & 2) != 0) {
                            drawY -= dy;
                        }
                    }

                    // Remaps the transform before drawing: 1 and 2 trade places, as do 4 and 5 and
                    // also 6 and 7, while 0 and 3 stay the same.
                    switch (rot) {
                        case 0:
                            rot = 0;
                            break;
                        case 1:
                            rot = 2;
                            break;
                        case 2:
                            rot = 1;
                            break;
                        case 3:
                            rot = 3;
                            break;
                        case 4:
                            rot = 5;
                            break;
                        case 5:
                            rot = 4;
                            break;
                        case 6:
                            rot = 7;
                            break;
                        case 7:
                            rot = 6;
                    }
                    // Parts with transform 0 take the plain drawImage path, with no clip or
                    // DirectGraphics work.
                    if (rot == 0) {
                        g.drawImage(GameCanvas.images[type][frameRef[i]], drawX, drawY, Graphics.TOP|Graphics.LEFT);
                    } else {
                        Draw.drawImageTransformed(g, GameCanvas.images[type][frameRef[i]], 0, 0, dx, dy, drawX, drawY, rot);
                    }
                }
            }

        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Fires once every targetTime calls; a targetTime of 0 or less fires on every call.
     */
    private boolean advanceTimer(int targetTime) {
        this.timer++;
        if (this.timer >= targetTime) {
            this.timer = 0;
            return true;
        }
        return false;
    }

    public final void setFrame(int sequence, int firstFrame) {
        // firstFrame must be below this sequence's length, because updateBounds reads
        // frames[frame].
        frames = new int[frameCounts[type][sequence]];
        fillFrameIndices(this.type, sequence, frames);
        startFrame = firstFrame;
        this.state=sequence;
        this.frame = startFrame;
        updateBounds(type, this.flipX, this.flipY);
    }

    /**
     * Plays the sequence once, holding each frame for its own duration in calls. On the last frame
     * it stays put and returns true each time the timer fires, and false otherwise.
     */
    public final boolean advance() {
        boolean animDone = false;
        if (this.active) {
            if (advanceTimer(getDuration(this.state, this.frame))) {


                if (this.frame >= frames.length-1) {
                    this.frame = frames.length-1;
                    animDone = true;
                } else {
                    this.frame++;
                    animDone = false;
                }
            }
        }
        updateBounds(type, this.flipX, this.flipY);
        return animDone;
    }

    /**
     * Like advance, but wraps back to frame 0 after the last frame, so the sequence loops.
     */
    public final void animate() {
        if (this.active) {
            if (advanceTimer(getDuration(this.state, this.frame))) {

                this.frame++;
                if (this.frame >= frames.length) {
                    this.frame = 0;
                }
            }
        }
        updateBounds(type, this.flipX, this.flipY);
    }

    private int getDuration(int seq, int f) {
        // Reads from sequence state, which setFrame keeps in step with frames; a new object has
        // state 0 to match its sequence 0.
        return frameOffsets[type][seq][(f << 1) + 1];
    }

    /**
     * A positive size inserts that many null slots at idx; a negative size removes -size entries
     * starting at idx. For a 5-element array, resize(arr, 2, -1) drops element 2 and returns 4
     * elements.
     */
    public static final GameObject[] resize(GameObject arr[], int idx, int size) {
        GameObject[] src = arr;
        GameObject[] newArr = new GameObject[arr.length + size];
        System.arraycopy(src, 0, newArr, 0, idx);
        if (size > 0) {
            System.arraycopy(src, idx, newArr, idx + size, arr.length - idx);
        }
        else {
            System.arraycopy(src, idx - size, newArr, idx, arr.length + size - idx);
        }
        return newArr;
    }

    public static final GameObject create(int sprite, int x, int y, byte layer) {

        GameObject s = new GameObject(sprite, x, y, layer);
        return s;
    }
}
