package unnamed;

//注册游戏对象
public final class ObjectRegistry
{
    public static GameObject[][] objectLists;
    
    public ObjectRegistry() {
        // Replaces the static lists with 15 empty groups. Must run before addObject, render or
        // collision code index objectLists.
        ObjectRegistry.objectLists = new GameObject[15][0];
    }
    
    public static void addObject(final int n, final GameObject gameObject) {
        // Appends at the end, so registry order sets draw order among equal y.
        final int length = ObjectRegistry.objectLists[n].length;
        ObjectRegistry.objectLists[n] = GameObject.resize(ObjectRegistry.objectLists[n], length, 1);
        ObjectRegistry.objectLists[n][length] = gameObject;
    }
    
    public static void removeObjectAt(final int n, final int n2) {
        ObjectRegistry.objectLists[n] = GameObject.resize(ObjectRegistry.objectLists[n], n2, -1);
    }
    
    public final void removeObject(final int n, final GameObject gameObject) {
        // Searches from the end and removes only the last match; nothing happens if the object is
        // absent.
        for (int length = ObjectRegistry.objectLists[n].length, i = length - 1; i >= 0; --i) {
            if (gameObject == ObjectRegistry.objectLists[n][i]) {
                removeObjectAt(n, i);
                break;
            }
        }
    }
    

    public static final boolean overlaps(final GameObject gameObject, final int n, final GameObject gameObject2, final int n2) {
        final int n3 = gameObject.x + gameObject.hitX(n);
        final int n4 = gameObject.y + gameObject.hitY(n);
        final int boxWidth = gameObject.hitWidth(n);
        final int boxHeight = gameObject.hitHeight(n);
        final int n5 = gameObject2.x + gameObject2.hitX(n2);
        final int n6 = gameObject2.y + gameObject2.hitY(n2);
        final int boxWidth2 = gameObject2.hitWidth(n2);
        final int boxHeight2 = gameObject2.hitHeight(n2);
        int n7 = 0;
        final int n8 = n3;
        final int n9 = n4;
        final int n10 = n5;
        final int n11 = boxWidth;
        // Strict comparisons, so boxes that only touch edges do not overlap, and a box with zero
        // or negative size never overlaps. Example: x 0..10 and x 10..20 do not overlap.
        if (n11 > 0 && boxHeight > 0 && boxWidth2 > 0 && boxHeight2 > 0 && n8 < n10 + boxWidth2 && n10 < n8 + n11 && n9 < n6 + boxHeight2 && n6 < n9 + boxHeight) {
            n7 = 1;
        }
        return n7 != 0;
    }
    
    public static final boolean clearLinks(final GameObject gameObject) {
        final boolean b = true;
        // Unlinks both sides. The object must have a linked, or this throws NullPointerException;
        // the result is always true.
        gameObject.linked.linked = null;
        gameObject.linked = null;
        return b;
    }
}
