/*
 * Saves an earlier game at stage 2 with 50 points, then starts a new game from the cover menu. It
 * checks that the difficulty choice wraps both ways and that the new game starts at stage 0 with 0
 * points. Slot 1 is reset and the chosen difficulty is saved.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest
{
    @Test
    public void difficultyWrapsAndNewGameStartsStageZero() throws Exception
    {
        Phone.toCover();
        // an earlier game saved stage 2 with 50 points
        GameCanvas.setSecondaryInt(0, 2);
        GameCanvas.setSecondaryInt(1, 50);
        // Writes the secondary ints, stage then score, to slot 1, which is the record
        // Phone.record(1, 2, 0) reads back.
        GameCanvas.saveSlots(1);
        Phone.openMainMenu();
        Phone.menuTo(3);
        Phone.press(Phone.SELECT);
        assertEquals(3, GameCanvas.currentScreenId);
        Object cover = Phone.screen();
        Phone.press(Phone.LEFT);
        // Left from easy wraps to hard (2), and right from hard wraps back to easy (0).
        assertEquals("easy wraps to hard", 2, Phone.get(CoverScreen.class, cover, "difficulty"));
        Phone.press(Phone.RIGHT);
        assertEquals("hard wraps to easy", 0, Phone.get(CoverScreen.class, cover, "difficulty"));
        // One more right picks medium (1), which is saved as the third byte of record 0.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        Phone.waitPlay();
        assertEquals(0, Phone.field("stageNumber"));
        assertEquals(0, Phone.field("score"));
        assertArrayEquals(new int[] { 0, 0 }, Phone.record(1, 2, 0));
        assertEquals("medium saved", 1, Phone.record(0, 4, 4)[2]);
    }
}
