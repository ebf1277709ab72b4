/*
 * Opens the in-game menu from play on stage 0 with the left soft key. It checks that continue,
 * options, help, about and return-to-menu each lead where they should, and that a new game plays
 * again afterwards. A second test pauses play in three ways and checks that the music stops, input
 * is held and select resumes both. The class setup starts one game for both tests. The first test
 * ends back in play, which is where the second test expects to start.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 18 and 19: the in-game menu and pause, from play on stage 0. */
public class GameMenuTest
{
    @BeforeClass
    public static void play() throws Exception
    {
        Phone.newGame();
    }

    @Test
    public void menuContinuesShowsOptionsAndHelpAndReturnsToTheCover() throws Exception
    {
        assertNull(GameCanvas.menuData);
        // The in-game menu is index 2, and continue is its first item.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, Phone.menuIndex());
        assertEquals("continue first", 0, Phone.item());
        int x = Phone.player().x;
        Phone.press(Phone.SELECT);
        assertNull("continue closes it", GameCanvas.menuData);
        Phone.hold(Phone.RIGHT, 5);
        // Holding right after continue moves the player, so play has resumed.
        assertTrue(Phone.player().x > x);
        Phone.press(Phone.LEFT_SOFT);
        Phone.menuTo(7);
        Phone.press(Phone.SELECT);
        assertEquals("the sound level", 10, Phone.item());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(7, Phone.item());
        Phone.menuTo(5);
        Phone.press(Phone.SELECT);
        assertEquals("help", 1, GameCanvas.currentState);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.menuTo(6);
        Phone.press(Phone.SELECT);
        assertEquals("about", 2, GameCanvas.currentState);
        Phone.press(Phone.RIGHT_SOFT);
        // return to the main menu: no resumes play, yes goes to the cover
        Phone.menuTo(1);
        Phone.press(Phone.SELECT);
        // State 7 is the return confirmation; the right soft key answers no.
        assertEquals(7, GameCanvas.currentState);
        Phone.press(Phone.RIGHT_SOFT);
        assertNull(GameCanvas.menuData);
        assertTrue(Phone.screen() instanceof GameScreen);
        Phone.press(Phone.LEFT_SOFT);
        Phone.menuTo(1);
        Phone.press(Phone.SELECT);
        // The first select opens the confirmation and the second one confirms, going to the cover.
        Phone.press(Phone.SELECT);
        Phone.waitCover();
        // and a new game plays again
        Phone.openMainMenu();
        Phone.menuTo(3);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        Phone.waitPlay();
    }

    @Test
    public void pauseStopsTheMusicUntilSelect() throws Exception
    {
        Phone.waitPlay();
        assertEquals("the stage music", 1, Phone.sound());
        // The three triggers are none (the right soft key then pauses), the canvas losing
        // visibility, and the platform pausing the MIDlet.
        for (Runnable pause : new Runnable[] { () -> { }, Phone.canvas::hideNotify, ((main.GameMIDlet) Draw.midlet)::pauseApp })
        {
            pause.run();
            // Only a trigger that did not already pause play needs the key press.
            if (!GameCanvas.waitingForKey)
            {
                Phone.press(Phone.RIGHT_SOFT);
            }
            Phone.frames(2);
            assertTrue(GameCanvas.waitingForKey);
            assertEquals(-1, Phone.sound());
            int x = Phone.player().x;
            Phone.hold(Phone.RIGHT, 4);
            // While paused, holding right must not move the player.
            assertEquals("play holds", x, Phone.player().x);
            assertTrue(GameCanvas.waitingForKey);
            Phone.press(Phone.SELECT);
            assertFalse(GameCanvas.waitingForKey);
            assertEquals(1, Phone.sound());
        }
    }
}
