/*
 * Holds a tile's label, kind, level and x and y offsets in public fields filled by the
 * constructor, which does not store tileMap or extraByte.
 */
package unnamed;

public final class TileInfo {
    public String label;
    public byte kind;
    public short offsetX;
    public short offsetY;
    public byte level;
    
    TileInfo(final TileMap tileMap, final String label, final byte kind, final short offsetX, final short offsetY, final byte level, byte extraByte) {
        this.label = label;
        this.kind = kind;
        this.level = level;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

}
