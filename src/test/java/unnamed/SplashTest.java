package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SplashTest
{
    @Test
    public void soundOnLeadsThroughStillAndSpinToTheCover() throws Exception
    {
        Phone.start();
        Phone.answerSound(Phone.LEFT_SOFT);
        // sound on: volume 50, primary byte 0 = 2, slot 0 saved at once; the sting is sound 2
        assertEquals(50, Phone.volume());
        assertEquals(2, Phone.record(0, 4, 4)[4]);
        Phone.waitFor("the sting", () -> Phone.sound() == 2, 2000);
        List<Object> states = new ArrayList<Object>();
        Phone.waitFor("the cover", () -> {
            Object s = Phone.screen();
            if (s instanceof SplashScreen && !states.contains(Phone.get(SplashScreen.class, s, "state")))
            {
                states.add(Phone.get(SplashScreen.class, s, "state"));
            }
            return s instanceof CoverScreen;
        }, 15000);
        assertEquals("still, spin, hand-over", "[2, 3, 4]", states.toString());
        Phone.waitCover();
        // a fresh store: both slots created, and this first start counted in primary int 0
        assertEquals(1, Phone.record(0, 4, 4)[0]);
        assertArrayEquals(new int[] { 0, 0 }, Phone.record(1, 2, 0));
    }
}
