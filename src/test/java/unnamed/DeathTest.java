package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class DeathTest
{
    /** The last life; the countdown marked as not yet started, since it runs from 9 to -1. */
    static void setLastLife() throws Exception
    {
        Moves.set("lives", 1);
        Moves.set("deadCountdown", -5);
    }

    /** Walks right from the start into stage 1's pit. */
    static void fallIntoThePit() throws Exception
    {
        GameObject before = Phone.player();
        Phone.canvas.keyPressed(Phone.RIGHT);
        Phone.waitFor("the fall", () -> Phone.player() != before || GameCanvas.currentScreenId != 1, 8000);
        Phone.canvas.keyReleased(Phone.RIGHT);
    }

    @Test
    public void fallingOffRespawnsOrCountsDownToContinueOrTheCover() throws Exception
    {
        Phone.continueAt(1, 0);
        // with lives left: screen 9 takes the camera back and respawns the player blinking
        fallIntoThePit();
        assertEquals(9, GameCanvas.currentScreenId);
        assertEquals(7, Phone.field("lives"));
        Phone.waitFor("the respawn", () -> GameCanvas.currentScreenId == 1, 8000);
        GameObject p = Phone.player();
        assertEquals(40, p.x);
        assertTrue("blinking", p.data[1] > 40);
        // the last life: the countdown from 9, then select continues with lives refilled
        Phone.waitFor("the blink to end", () -> Phone.player().data[1] <= 0, 8000);
        setLastLife();
        fallIntoThePit();
        Phone.waitFor("the countdown", () -> GameCanvas.currentScreenId == 2, 3000);
        Phone.waitFor("a count", () -> (Integer) Phone.field("deadCountdown") >= 0 && (Integer) Phone.field("deadCountdown") < 9, 5000);
        assertEquals("its digits", 13, ((Animation) Phone.field("deadNumImages")).frames.length);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the respawn", () -> GameCanvas.currentScreenId == 1, 8000);
        assertEquals(8, Phone.field("lives"));
        assertEquals(40, Phone.player().x);
        // the last life again: the count runs out and the cover comes back
        Phone.waitFor("the blink to end", () -> Phone.player().data[1] <= 0, 8000);
        setLastLife();
        fallIntoThePit();
        Phone.waitFor("the countdown", () -> GameCanvas.currentScreenId == 2, 3000);
        Phone.waitFor("the cover", () -> Phone.screen() instanceof CoverScreen, 20000);
    }
}
