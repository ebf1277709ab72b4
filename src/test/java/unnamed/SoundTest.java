package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest
{
    @Test
    public void coverMusicStopsOnPauseAndComesBack() throws Exception
    {
        Phone.toCover();
        Phone.openMainMenu();
        // no sound device here: the player is built, cannot start, and the game goes on
        Phone.waitFor("the cover's music", () -> Phone.sound() == 0, 2000);
        Phone.canvas.hideNotify();
        Phone.frames(2);
        assertTrue(GameCanvas.waitingForKey);
        assertEquals(-1, Phone.sound());
        Phone.canvas.showNotify();
        Phone.press(Phone.SELECT);
        assertFalse(GameCanvas.waitingForKey);
        assertEquals(0, Phone.sound());
        Phone.press(Phone.RIGHT);
        assertEquals(14, Phone.item());
    }
}
