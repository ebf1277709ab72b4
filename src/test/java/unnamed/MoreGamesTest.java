/*
 * Opens the cover menu's more-games item and checks that the game asks the platform to open a link
 * and then ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class MoreGamesTest
{
    @Test
    public void moreGamesOpensTheLinkAndEnds() throws Exception
    {
        Phone.toCover();
        Phone.openMainMenu();
        Phone.menuTo(14);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the MIDlet to end", () -> Phone.destroyed, 3000);
        assertEquals("http://games.example/more", Phone.requested);
    }
}
