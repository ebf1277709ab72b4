/*
 * Collects stage 0's three keys by teleporting onto them. It checks that the gate refuses entry
 * with too few keys and opens with all three. Entering then loads stage 1 and saves the new stage
 * and score in slot 1. gate() and beforeTheGate read the gate object and wait until it and the
 * hint box are idle, so each select starts from the same state.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 16: the three keys and the gate of stage 0, which leads to stage 1. */
public class GateTest
{
    @BeforeClass
    public static void play() throws Exception
    {
        Phone.newGame();
    }

    static GameObject gate() throws Exception { return (GameObject) Phone.field("stageObject"); }

    /** Stands 20 px left of the gate, facing it, once the gate and the hint box are idle. */
    static void beforeTheGate() throws Exception
    {
        // A refusal animation or a hint still showing would change what the next select does, so
        // the test waits for both to end.
        Phone.waitFor("the gate idle", () -> gate().state == 0 && !(Boolean) Phone.field("flashActive"), 5000);
        Phone.teleport(gate().x - 30, 287);
        Phone.press(Phone.RIGHT);
    }

    static void takeKey(int x, int keys) throws Exception
    {
        Phone.teleport(x, 287);
        // The key count is checked as 1, 3 and 7 after the first, second and third pickup.
        assertEquals((byte) keys, Phone.field("collectedKeys"));
        assertEquals("the key hint", (byte) 1, Phone.field("flashKind"));
    }

    @Test
    public void gateOpensWithAllThreeKeysAndLeadsIntoTheSavedNextStage() throws Exception
    {
        assertEquals(0, Phone.field("stageNumber"));
        takeKey(300, 1);
        takeKey(1010, 3);
        beforeTheGate();
        Phone.press(Phone.SELECT);
        // With two keys, select gives gate state 1 and the not-enough-keys hint, and play stays on
        // screen 1.
        assertEquals("refused", 1, gate().state);
        assertTrue((Boolean) Phone.field("flashActive"));
        assertEquals("not enough keys", (byte) 2, Phone.field("flashKind"));
        assertEquals(1, GameCanvas.currentScreenId);
        takeKey(1640, 7);
        int score = Moves.num("score");
        beforeTheGate();
        Phone.press(Phone.SELECT);
        // Screen 3 walks the player in toward x 1772 before stage 1 loads.
        assertEquals("walking in", 3, GameCanvas.currentScreenId);
        Phone.waitFor("the player at the gate", () -> Math.abs(Phone.player().x - 1772) < 5, 3000);
        Phone.waitFor("stage 1", () -> Phone.field("stageNumber").equals(1) && GameCanvas.currentScreenId == 1
                && !Phone.loading(), 20000);
        // Slot 1 now holds stage 1 and the score read before entering.
        assertArrayEquals("slot 1: stage and score", new int[] { 1, score }, Phone.record(1, 2, 0));
        assertEquals(320, Phone.get(TileMap.class, Phone.field("map"), "mapWidth"));
        assertEquals(40, Phone.player().x);
        assertEquals(250, gate().x);
        // The new stage starts with no keys collected.
        assertEquals((byte) 0, Phone.field("collectedKeys"));
    }
}
