package unnamed;

import java.lang.reflect.Field;
import java.util.Arrays;

/** Small helpers for the stage tests (jobs 12 to 17), on top of Phone. */
final class Moves
{
    /** An int field of the play screen. */
    static int num(String name) throws Exception
    {
        return ((Number) Phone.field(name)).intValue();
    }

    /** Sets an int field of the play screen, as a test's starting point. */
    static void set(String name, int value) throws Exception
    {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(Phone.game(), value);
    }

    static int shakeFrames() throws Exception { return (Integer) Phone.get(GameCanvas.class, null, "shakeFrames"); }

    /** Holds a key until the condition holds, then lets it go. */
    static void holdUntil(int key, String what, Phone.Condition c) throws Exception
    {
        Phone.canvas.keyPressed(key);
        try
        {
            Phone.waitFor(what, c, 8000);
        }
        finally
        {
            Phone.canvas.keyReleased(key);
        }
        Phone.frames(1);
    }

    /** Takes the player to x 60 near the start, away from enemies, standing and no longer blinking. */
    static void calm() throws Exception
    {
        Phone.teleport(60, 287);
        Phone.waitFor("the player standing, not blinking", () -> {
            GameObject p = Phone.player();
            if (p.state == 2 || p.state == 4)
            {
                Phone.press(Phone.UP);
            }
            return p.state == 0 && p.data[1] <= 0 && p.vy == 0;
        }, 8000);
    }

    static boolean listed(int list, GameObject o) { return Arrays.asList(ObjectRegistry.objectLists[list]).contains(o); }

    static int count(int list, int type)
    {
        return (int) Arrays.stream(ObjectRegistry.objectLists[list]).filter(o -> o.type == type).count();
    }
}
