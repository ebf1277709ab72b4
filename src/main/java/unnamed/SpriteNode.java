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
    
    public SpriteNode(final int align, final String text) {
    }
    
    public SpriteNode(final int align, final Image image) {
    }
    
    public final void setPosition(final int x, final int y) {
        // Coordinates are stored as shorts, so values outside ±32767 wrap.
        this.x = (short)x;
        this.y = (short)y;
    }
    
    public final void alignX(final int anchorX, final int anchorY, final int right, final int bottom, final int textAlign) {
        // Only alignedX is written; x itself is unchanged.
        this.alignedX = (short)Draw.alignX(this.x, anchorX, right, textAlign);
    }
    
    public static final SpriteNode[] insertAt(final SpriteNode[] array, final int index, final int size) {
        // Returns a copy one longer with a null gap at index for the caller to fill; size is not
        // read. Example: length 3 with index 1 shifts items 1 and 2 up.
        final int length = array.length;
        final SpriteNode[] longer = new SpriteNode[length + 1];
        System.arraycopy(array, 0, longer, 0, index);
        System.arraycopy(array, index, longer, index + 1, length - index);
        return longer;
    }
}
