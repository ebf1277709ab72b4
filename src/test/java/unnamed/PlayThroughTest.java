/*
 * Continues at stage 1 with 30 points and plays stages 1 to 7, clearing each and checking that all
 * three keys are held. After each stage it checks that the next stage comes up and that save
 * record 1 holds the new stage with the same 30. After stage 7 the record's stage returns to 0,
 * screen 7 shows for at least 38 frames, and the cover's menu opens on item 3.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class PlayThroughTest
{
    @Test
    public void everyGateLeadsToTheNextStageUntilTheEnd() throws Exception
    {
        Phone.continueAt(1, 30);
        for (int stage = 1; stage <= 7; stage++)
        {
            assertEquals(stage, Phone.field("stageNumber"));
            Phone.clearSmallStage();
            assertEquals("all three keys", (byte) 7, Phone.field("collectedKeys"));
            final int next = stage + 1;
            if (next < 8)
            {
                // The wait also requires loading to be over, so the record is read after the stage
                // change has been saved.
                Phone.waitFor("stage " + next, () -> Phone.field("stageNumber").equals(next) && GameCanvas.currentScreenId == 1
                        && !Phone.loading(), 20000);
                assertArrayEquals(new int[] { next, 30 }, Phone.record(1, 2, 0));
                Phone.frames(2);
            }
        }
        // stage 8 is the end: the saved stage goes back to 0 and the game-over text shows
        Phone.waitFor("the game-over text", () -> GameCanvas.currentScreenId == 7, 20000);
        assertArrayEquals(new int[] { 0, 30 }, Phone.record(1, 2, 0));
        int shown = Draw.tick;
        Phone.waitFor("the cover's menu", () -> Phone.screen() instanceof CoverScreen && GameCanvas.currentScreenId == 1, 10000);
        assertTrue("about 41 frames of game over", Draw.tick - shown >= 38);
        assertEquals("no Continue", 3, Phone.item());
    }
}
