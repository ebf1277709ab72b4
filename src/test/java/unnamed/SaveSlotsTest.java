package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class SaveSlotsTest
{
    @Test
    public void anEarlierStartsSavesAreReadAndCounted() throws Exception
    {
        Phone.start();
        // what an earlier start left in the store: 5 starts, hard, sound high; stage 3 with 120 points
        Draw.saveRecord(0, Phone.slot(new int[] { 5, 0, 2, 0 }, new int[] { 3, 1, 0, 1 }));
        Draw.saveRecord(1, Phone.slot(new int[] { 3, 120 }, new int[0]));
        // sound off: volume 0, primary byte 0 = 0, and no player is built
        Phone.answerSound(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.volume());
        Phone.waitCover();
        assertArrayEquals(new int[] { 6, 0, 2, 0, 0, 1, 0, 1 }, Phone.record(0, 4, 4));
        assertArrayEquals(new int[] { 3, 120 }, Phone.record(1, 2, 0));
        assertEquals(2, Phone.get(CoverScreen.class, Phone.screen(), "difficulty"));
        Phone.openMainMenu();
        assertEquals(-1, Phone.sound());
        // a saved stage other than 0 puts Continue first, and it starts that stage with its score
        assertEquals(4, Phone.item());
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        Phone.waitPlay();
        assertEquals(3, Phone.field("stageNumber"));
        assertEquals(120, Phone.field("score"));
    }
}
