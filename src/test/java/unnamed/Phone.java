package unnamed;

import java.io.InputStream;
import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

import org.junit.Assert;

/**
 * Starts main.GameMIDlet in MicroEmulator's headless runner (240x320, in-memory record store) and
 * drives its canvas with the key codes the phone sends.
 */
final class Phone
{
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static GameCanvas canvas;

    interface Condition
    {
        boolean holds() throws Exception;
    }

    /** The link the game last asked the platform to open, and whether the MIDlet has ended. */
    static String requested;
    static boolean destroyed;

    static void start() throws Exception
    {
        org.microemu.app.Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system",
                "main.GameMIDlet" });
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator(new MicroEmulator()
        {
            public RecordStoreManager getRecordStoreManager() { return emulator.getRecordStoreManager(); }
            public Launcher getLauncher() { return emulator.getLauncher(); }
            public String getAppProperty(String key) { return emulator.getAppProperty(key); }
            public InputStream getResourceAsStream(String name) { return emulator.getResourceAsStream(name); }
            public void notifyDestroyed(MIDletContext context) { destroyed = true; emulator.notifyDestroyed(context); }
            public void destroyMIDletContext(MIDletContext context) { emulator.destroyMIDletContext(context); }
            public int checkPermission(String permission) { return emulator.checkPermission(permission); }
            public boolean platformRequest(String url) { requested = url; return emulator.platformRequest(url); }
        });
        waitFor("the game canvas", () -> get(GameCanvas.class, null, "instance") != null && Draw.tick > 0, 20000);
        canvas = (GameCanvas) get(GameCanvas.class, null, "instance");
    }

    static void waitFor(String what, Condition c, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                Assert.fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits for the given number of game frames. */
    static void frames(int n) throws Exception
    {
        int end = Draw.tick + n;
        waitFor(n + " frames", () -> Draw.tick >= end || (Boolean) get(GameCanvas.class, null, "stopped"), 400L * n + 2000);
    }

    static void press(int key) throws Exception
    {
        canvas.keyPressed(key);
        frames(2);
        canvas.keyReleased(key);
        frames(1);
    }

    static void hold(int key, int n) throws Exception
    {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
        frames(1);
    }

    static Object get(Class<?> c, Object o, String name) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static Object screen() throws Exception
    {
        return get(GameCanvas.class, null, "currentScreen");
    }

    static boolean loading() throws Exception
    {
        return (Boolean) get(GameCanvas.class, null, "loading");
    }

    /** Answers the sound question with the given soft key. */
    static void answerSound(int key) throws Exception
    {
        waitFor("the sound question", () -> screen() instanceof SplashScreen && get(SplashScreen.class, screen(), "state").equals(1), 15000);
        press(key);
    }

    /** From start to the cover's "press any key" screen, with the loading bar done. */
    static void toCover() throws Exception
    {
        start();
        answerSound(LEFT_SOFT);
        waitCover();
    }

    static void waitCover() throws Exception
    {
        waitFor("the cover", () -> screen() instanceof CoverScreen && !loading() && GameCanvas.menuData != null, 20000);
        frames(1);
    }

    /** From the cover's prompt into the main menu. */
    static void openMainMenu() throws Exception
    {
        press(SELECT);
        waitFor("the main menu", () -> GameCanvas.currentScreenId == 1, 3000);
    }

    static int menuIndex() throws Exception
    {
        return (Byte) get(GameCanvas.class, null, "currentMenuIndex");
    }

    static int item() throws Exception
    {
        return GameCanvas.menuData[menuIndex()][(Byte) get(GameCanvas.class, null, "currentItemIndex")];
    }

    /** Steps right through the menu until the item with the given action id is shown. */
    static void menuTo(int action) throws Exception
    {
        for (int i = 0; i < 8 && item() != action; i++)
        {
            press(RIGHT);
        }
        Assert.assertEquals(action, item());
    }

    static int primaryByte(int i) throws Exception
    {
        return ((byte[][]) get(GameCanvas.class, null, "byteSlots"))[0][i];
    }

    /** The sound SoundPlayer last built a player for (-1 when stopped), and its volume. */
    static int sound() throws Exception
    {
        return get(SoundPlayer.class, null, "player") == null ? -1 : (Byte) get(SoundPlayer.class, null, "currentIndex");
    }

    static int volume() throws Exception
    {
        return (Byte) get(SoundPlayer.class, null, "volume");
    }

    /** A slot record as the game stores it: the ints, then the bytes. */
    static byte[] slot(int[] ints, int[] bytes) throws Exception
    {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(b);
        for (int v : ints) out.writeInt(v);
        for (int v : bytes) out.writeByte(v);
        return b.toByteArray();
    }

    /** Reads the ints, then the bytes, of a stored slot record. */
    static int[] record(int id, int ints, int bytes) throws Exception
    {
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(Draw.loadRecord(id)));
        int[] v = new int[ints + bytes];
        for (int i = 0; i < v.length; i++)
        {
            v[i] = i < ints ? in.readInt() : in.readByte();
        }
        return v;
    }

    /** From the cover's menu: New game, the difficulty shown, then play at stage 0. */
    static void newGame() throws Exception
    {
        toCover();
        openMainMenu();
        menuTo(3);
        press(SELECT);
        press(SELECT);
        waitPlay();
    }

    static void waitPlay() throws Exception
    {
        waitFor("play", () -> screen() instanceof GameScreen && !loading() && GameCanvas.currentScreenId == 1
                && player() != null, 20000);
        frames(2);
    }

    static GameScreen game() throws Exception
    {
        return (GameScreen) screen();
    }

    static Object field(String name) throws Exception
    {
        return get(GameScreen.class, game(), name);
    }

    static GameObject player() throws Exception
    {
        return (GameObject) field("player");
    }

    /** Puts the player at a map point with the camera on it, as the program's camera would follow. */
    static void teleport(int x, int y) throws Exception
    {
        GameObject p = player();
        ((TileMap) field("map")).scrollCamera(x, y, 100, 100);
        p.setPosition(x, y);
        frames(3);
    }

    /** The first object of the given sprite type in an ObjectRegistry list, or null. */
    static GameObject find(int list, int type)
    {
        for (GameObject o : ObjectRegistry.objectLists[list])
        {
            if (o.type == type)
            {
                return o;
            }
        }
        return null;
    }

    /** Starts with slot 1 holding the given stage and score, and continues that stage from the menu. */
    static void continueAt(int stage, int score) throws Exception
    {
        start();
        Draw.saveRecord(1, slot(new int[] { stage, score }, new int[0]));
        answerSound(LEFT_SOFT);
        waitCover();
        openMainMenu();
        menuTo(4);
        press(SELECT);
        press(SELECT);
        waitPlay();
    }

    /** On a small map: walks right over the three keys, jumps the pit and enters the gate. */
    static void clearSmallStage() throws Exception
    {
        canvas.keyPressed(RIGHT);
        waitFor("the pit's edge", () -> player().x >= 176, 5000);
        press(UP);
        frames(1);
        canvas.keyReleased(RIGHT);
        waitFor("standing at the gate", () -> player().state == 0 && player().y == 287, 5000);
        press(SELECT);
    }
}
