/*
 * Keeps 15 global GameObject lists that grow and shrink by one element through GameObject.resize.
 * It also has a hit-box overlap test and a helper that breaks a two-way link. TileMap scans these
 * lists for blocking objects and for drawing.
 */
package unnamed;

//注册游戏对象
public final class ObjectRegistry
{
    public static GameObject[][] objectLists;
    
    /**
     * Must run before any static method here, since objectLists stays null until then.
     */
    public ObjectRegistry() {
        ObjectRegistry.objectLists = new GameObject[15][0];
    }
    
    public static void addObject(final int list, final GameObject gameObject) {
        final int length = ObjectRegistry.objectLists[list].length;
        // Grows the list by one slot at its end, then fills that slot.
        ObjectRegistry.objectLists[list] = GameObject.resize(ObjectRegistry.objectLists[list], length, 1);
        ObjectRegistry.objectLists[list][length] = gameObject;
    }
    
    public static void removeObjectAt(final int list, final int index) {
        // A count of -1 takes the element at index out of the list.
        ObjectRegistry.objectLists[list] = GameObject.resize(ObjectRegistry.objectLists[list], index, -1);
    }
    
    public final void removeObject(final int list, final GameObject gameObject) {
        // Matches by identity, scanning from the end, so only the last copy of a duplicate is
        // removed.
        for (int i = ObjectRegistry.objectLists[list].length - 1; i >= 0; --i) {
            if (gameObject == ObjectRegistry.objectLists[list][i]) {
                removeObjectAt(list, i);
                break;
            }
        }
    }
    

    public static final boolean overlaps(final GameObject gameObject, final int box, final GameObject gameObject2, final int box2) {
        final int boxX = gameObject.x + gameObject.hitX(box);
        final int boxY = gameObject.y + gameObject.hitY(box);
        final int boxWidth = gameObject.hitWidth(box);
        final int boxHeight = gameObject.hitHeight(box);
        final int boxX2 = gameObject2.x + gameObject2.hitX(box2);
        final int boxY2 = gameObject2.y + gameObject2.hitY(box2);
        final int boxWidth2 = gameObject2.hitWidth(box2);
        final int boxHeight2 = gameObject2.hitHeight(box2);
        // Boxes with zero or negative size never overlap, and touching edges do not count. For
        // example, x spans 0 to 10 and 10 to 20 fail because 10 < 10 is false.
        return boxWidth > 0 && boxHeight > 0 && boxWidth2 > 0 && boxHeight2 > 0 && boxX < boxX2 + boxWidth2 && boxX2 < boxX + boxWidth && boxY < boxY2 + boxHeight2 && boxY2 < boxY + boxHeight;
    }
    
    public static final boolean clearLinks(final GameObject gameObject) {
        // Unlinks both sides. The object must have a linked, or this throws NullPointerException;
        // the result is always true.
        gameObject.linked.linked = null;
        gameObject.linked = null;
        return true;
    }
}
