/*
 * Keeps a growable array of frame images and draws one frame chosen by index. A frame is drawn
 * either at a top-left point or aligned and transformed inside a box through
 * Draw.drawImageAligned. Frames are only ever appended, and each add copies the whole array once.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation
{
    public Image[] frames;

    public Animation()
    {
        clearFrames();
    }

    public final int frameWidth(int index)
    {
        return this.frames[index].getWidth();
    }

    public final int frameHeight(int index)
    {
        return this.frames[index].getHeight();
    }

    // reset the sprite's members
    public final void clearFrames() {
        this.frames = new Image[0];
    }

    // append a frame image to the end of the frame list
    public final void addFrame(Image frame_)
    {
        Image[] oldFrames = this.frames;
        // The array grows by exactly one slot per call, so adding n frames makes n array copies.
        this.frames = new Image[this.frames.length + 1];
        System.arraycopy(oldFrames, 0, this.frames, 0, oldFrames.length);
        this.frames[this.frames.length - 1] = frame_;
    }

    public final void drawFrame(Graphics g, int frame_, int px, int py) {
        g.drawImage(frames[frame_], px, py, Graphics.TOP|Graphics.LEFT);
    }

    public final void draw(Graphics g, int frame_, int px, int py, int w, int h, int trans, int alignment) {
        Draw.drawImageAligned(g, frames[frame_],px, py, w, h, trans, alignment);
    }
}
