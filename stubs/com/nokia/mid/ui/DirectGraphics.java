/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
 * Only the members the game calls, done on MIDP 2.0's Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws through the Graphics it wraps. A manipulation is the sum of FLIP_HORIZONTAL (8192),
 * FLIP_VERTICAL (16384) and a counter-clockwise rotation of 0, 90, 180 or 270 degrees; the flips
 * come first.
 */
public final class DirectGraphics
{
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    /** Sprite transforms for a clockwise rotation of 0, 90, 180 and 270 degrees, plain and mirrored. */
    private static final int[][] transforms = {
        { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 },
        { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 }
    };

    private final Graphics g;

    DirectGraphics(Graphics g)
    {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation)
    {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        int ccw = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
        // A vertical flip is a mirror turned half way round.
        int cw = ((flipV ? 180 : 0) + 360 - ccw) % 360;
        int transform = transforms[flipH != flipV ? 1 : 0][cw / 90];
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /**
     * Fills a convex polygon, its outline included. The pixels go into an image with argb's alpha
     * that is drawn over what is there, so a translucent colour blends.
     */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argb)
    {
        int left = Integer.MAX_VALUE, right = Integer.MIN_VALUE, top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++)
        {
            left = Math.min(left, xPoints[i] + xOffset);
            right = Math.max(right, xPoints[i] + xOffset);
            top = Math.min(top, yPoints[i] + yOffset);
            bottom = Math.max(bottom, yPoints[i] + yOffset);
        }
        int w = right - left + 1;
        int[] pixels = new int[w * (bottom - top + 1)];
        for (int row = top; row <= bottom; row++)
        {
            // the span of this row: from the leftmost to the rightmost edge crossing
            int from = Integer.MAX_VALUE, to = Integer.MIN_VALUE;
            for (int i = 0; i < nPoints; i++)
            {
                int j = (i + 1) % nPoints;
                int x0 = xPoints[i] + xOffset, y0 = yPoints[i] + yOffset;
                int x1 = xPoints[j] + xOffset, y1 = yPoints[j] + yOffset;
                if (row < Math.min(y0, y1) || row > Math.max(y0, y1))
                {
                    continue;
                }
                int a = y0 == y1 ? x0 : x0 + (x1 - x0) * (row - y0) / (y1 - y0);
                int b = y0 == y1 ? x1 : a;
                from = Math.min(from, Math.min(a, b));
                to = Math.max(to, Math.max(a, b));
            }
            for (int x = from; x <= to; x++)
            {
                pixels[(row - top) * w + x - left] = argb;
            }
        }
        g.drawImage(Image.createRGBImage(pixels, w, bottom - top + 1, true), left, top, Graphics.TOP | Graphics.LEFT);
    }
}
