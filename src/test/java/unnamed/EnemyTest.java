/*
 * Checks, on a fresh stage 0 game, that both enemies take a life and knock the player back. The
 * walker does it by touch and the thrower by its darts. Both tests share one game from the class
 * setup, so each first calls Moves.calm to move the player away and wait out any blink.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 15: stage 0's walker and thrower hurt the player (dash and pound: PlayerTest; the force: MapObjectsTest). */
public class EnemyTest
{
    @BeforeClass
    public static void play() throws Exception
    {
        Phone.newGame();
    }

    @Test
    public void walkerTouchHurtsKnocksThePlayerBackAndBlinksIt() throws Exception
    {
        GameObject walker = Phone.find(5, 16);
        Moves.calm();
        Phone.teleport(440, 287);
        // Faces the player right before it is placed next to the walker.
        Phone.press(Phone.RIGHT);
        int lives = Moves.num("lives");
        int x = walker.x - 8;
        // Eight pixels left of the walker, so the touch happens within teleport's three frames.
        Phone.teleport(x, 287);
        GameObject p = Phone.player();
        assertEquals(lives - 1, Moves.num("lives"));
        assertEquals("knocked back", 7, p.state);
        boolean[] hidden = { false };
        // Latches any hidden frame, because blinking toggles visibility and a single read could
        // miss it.
        Phone.waitFor("the blink", () -> hidden[0] |= !p.visible, 2000);
        assertTrue("pushed back from the walker", p.x < x);
        // The blink counter has started and counts down from no more than 33.
        assertTrue("blink ticks", p.data[1] > 0 && p.data[1] <= 33);
    }

    @Test
    public void throwerShootsDartsThatHurt() throws Exception
    {
        GameObject thrower = Phone.find(5, 17);
        Moves.calm();
        int lives = Moves.num("lives");
        // level with the thrower, outside the pen (blocks at x 576, 784) on the side that keeps it in view
        Phone.waitFor("a hit", () -> {
            // Chooses the side of the pen by where the thrower stands against 688, and
            // re-teleports only after more than 20 px of drift, so darts have time to reach the
            // player.
            int x = thrower.x >= 688 ? 808 : 567;
            if (Math.abs(Phone.player().x - x) > 20)
            {
                Phone.teleport(x, 287);
            }
            return Moves.num("lives") < lives;
        }, 30000);
        assertEquals(lives - 1, Moves.num("lives"));
        assertEquals(7, Phone.player().state);
        int x = Phone.player().x;
        // A dart is a type 18 object in list 6, and it must still be within 30 px of the hit
        // player.
        assertTrue("a dart at the player", java.util.Arrays.stream(ObjectRegistry.objectLists[6])
                .anyMatch(d -> d.type == 18 && Math.abs(d.x - x) < 30));
    }
}
