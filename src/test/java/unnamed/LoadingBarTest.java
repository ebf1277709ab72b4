package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class LoadingBarTest
{
    @Test
    public void barClimbsToFullAndDropsKeysMeanwhile() throws Exception
    {
        Phone.start();
        Phone.answerSound(Phone.LEFT_SOFT);
        Phone.waitFor("the loading bar", Phone::loading, 15000);
        int shown = 0;
        while (Phone.loading())
        {
            int now = (Integer) Phone.get(GameCanvas.class, null, "displayProgress");
            assertTrue("the bar never goes back", now >= shown);
            shown = now;
            // a key pressed on the bar must not open the cover's menu (none near the end, where a
            // press could land in the first frame after the bar)
            if (now < 90)
            {
                Phone.canvas.keyPressed(Phone.SELECT);
                Thread.sleep(10);
                Phone.canvas.keyReleased(Phone.SELECT);
            }
            Thread.sleep(10);
        }
        assertEquals(100, (int) (Integer) Phone.get(GameCanvas.class, null, "displayProgress"));
        Phone.frames(3);
        assertTrue(Phone.screen() instanceof CoverScreen);
        assertEquals("still the cover's prompt", 0, GameCanvas.currentScreenId);
    }
}
