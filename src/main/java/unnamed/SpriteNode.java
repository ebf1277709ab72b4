package unnamed;

import javax.microedition.lcdui.Image;

public final class SpriteNode
{
    public short x;
    public short y;
    public short alignedX;
    private static byte defaultAlign;
    public static byte alignStart;
    public static byte alignCenter;
    static {
        SpriteNode.defaultAlign = 0;
        SpriteNode.alignStart = 1;
        SpriteNode.alignCenter = 2;
    }
    
    public SpriteNode(final int n, final String s) {
    }
    
    public SpriteNode(final int n, final Image image) {
    }
    
    public final void setPosition(final int n, final int n2) {
        // Coordinates are stored as shorts, so values outside ±32767 wrap.
        this.x = (short)n;
        this.y = (short)n2;
    }
    
    public final void alignX(final int n, final int n2, final int n3, final int n4, final int n5) {
        // Only alignedX is written; x itself is unchanged.
        this.alignedX = (short)Draw.alignX(this.x, n, n3, n5);
    }
    
    public static final SpriteNode[] insertAt(final SpriteNode[] array, final int n, final int n2) {
        // Returns a copy one longer with a null gap at index n for the caller to fill. Example:
        // length 3 with n=1 shifts items 1 and 2 up.
        final int length = array.length;
        final SpriteNode[] array2 = array;
        final SpriteNode[] array3 = new SpriteNode[length + 1];
        System.arraycopy(array2, 0, array3, 0, n);
        System.arraycopy(array2, n, array3, n + 1, length - n);
        return array3;
    }
}
