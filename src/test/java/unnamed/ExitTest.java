/*
 * Drives the cover menu's exit item through both soft keys. It checks the dialog state and frames
 * by reflection, and checks through Phone's emulator hooks that ending the MIDlet requests no link
 * and leaves SoundPlayer's sound data null.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest
{
    @Test
    public void exitDialogGoesBackOrConfirmsAndEnds() throws Exception
    {
        Phone.toCover();
        Phone.openMainMenu();
        Phone.menuTo(2);
        Phone.press(Phone.SELECT);
        assertEquals(6, GameCanvas.currentState);
        Animation dialog = (Animation) Phone.get(GameCanvas.class, null, "exitDialog");
        assertEquals("frames of exit.pak", 5, dialog.frames.length);
        // F2 at the first step: back to the cover
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitCover();
        assertEquals(0, GameCanvas.currentScreenId);
        Phone.openMainMenu();
        Phone.menuTo(2);
        Phone.press(Phone.SELECT);
        // F1: the confirmation; F2 there ends without a link
        Phone.press(Phone.LEFT_SOFT);
        assertTrue((Boolean) Phone.get(GameCanvas.class, null, "exitConfirming"));
        assertFalse(Phone.destroyed);
        Phone.press(Phone.RIGHT_SOFT);
        // The game ends the MIDlet on its own thread, so the flag is polled rather than read at
        // once.
        Phone.waitFor("the MIDlet to end", () -> Phone.destroyed, 3000);
        assertNull(Phone.requested);
        assertNull("sounds released", Phone.get(SoundPlayer.class, null, "soundData"));
    }
}
