/*
 * Drives the cover's main menu with Phone's key presses and reads the results by reflection from
 * GameCanvas, SoundPlayer and the record store. The tests check that items step and wrap, that the
 * options submenu cycles and saves the sound level, and that the help and about text boxes open,
 * scroll and close. All tests share one running MIDlet, opened once by the class setup. Every test
 * must therefore leave the canvas on the main menu, which the per-test check enforces. Items are
 * found by their action id rather than their position, because menuTo steps right until the wanted
 * id shows.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 4 to 7: the main menu, options, help and about, each from the menu's first item. */
public class CoverMenuTest
{
    /**
     * Runs once per class, so menu and sound state left by one test carries into the next.
     */
    @BeforeClass
    public static void toMainMenu() throws Exception
    {
        Phone.toCover();
        Phone.openMainMenu();
    }

    @Before
    public void atMainMenu() throws Exception
    {
        // State 0 and menu 0 is the main menu; a test that leaves a submenu or box open makes the
        // next test fail here.
        assertEquals(0, GameCanvas.currentState);
        assertEquals(0, Phone.menuIndex());
    }

    @Test
    public void menuStepsAndWrapsBothWays() throws Exception
    {
        // Starting on item 3 fixes the order of the six right presses that follow.
        Phone.menuTo(3);
        // no saved stage: no Continue
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < 6; i++)
        {
            Phone.press(Phone.RIGHT);
            seen.append(Phone.item()).append(' ');
        }
        // From 3, six presses visit 14, 7, 5, 6 and 2 and land on 3 again, so the menu holds
        // exactly these six ids and wraps at its end.
        assertEquals("14 7 5 6 2 3 ", seen.toString());
        Phone.press(Phone.LEFT);
        assertEquals(2, Phone.item());
        // Steps back to 3, so later tests' menuTo calls start from the same item.
        Phone.press(Phone.RIGHT);
    }

    @Test
    public void optionsCycleTheSoundLevelAndSaveOnLeaving() throws Exception
    {
        Phone.menuTo(7);
        Phone.press(Phone.SELECT);
        assertEquals(1, Phone.menuIndex());
        // sound was switched on at the splash: mid
        assertEquals(10, Phone.item());
        int[] volumes = new int[4];
        int[] items = new int[4];
        for (int i = 0; i < 4; i++)
        {
            Phone.press(Phone.SELECT);
            items[i] = Phone.item();
            volumes[i] = Phone.volume();
        }
        // Each select advances mid (10) to high, off and low and then back to mid, and the volume
        // changes in step: 100, 0, 33, 66.
        assertArrayEquals("high, off, low, mid", new int[] { 11, 8, 9, 10 }, items);
        assertArrayEquals(new int[] { 100, 0, 33, 66 }, volumes);
        Phone.press(Phone.SELECT);
        // A fifth select sets high, but the stored byte after the record's four ints still holds
        // 2, the value for mid, until the submenu is left.
        assertEquals("not saved before leaving", 2, Phone.record(0, 4, 4)[4]);
        Phone.press(Phone.RIGHT_SOFT);
        // Leaving the submenu stores 3 for high.
        assertEquals(3, Phone.record(0, 4, 4)[4]);
        // back on the item that opened the submenu
        assertEquals(0, Phone.menuIndex());
        assertEquals(7, Phone.item());
    }

    /** Chooses a menu item that opens a text box in the given state, and returns the box's lines. */
    static String[] openTextBox(int item, int state) throws Exception
    {
        Phone.menuTo(item);
        Phone.press(Phone.SELECT);
        assertEquals(state, GameCanvas.currentState);
        // infoBox is static, so a null instance is passed to read it.
        RichTextBox box = (RichTextBox) Phone.get(GameCanvas.class, null, "infoBox");
        return (String[]) Phone.get(RichTextBox.class, box, "lines");
    }

    @Test
    public void helpShowsTheHelpTextAndGoesBack() throws Exception
    {
        // The first laid-out line of the help box is its title.
        assertEquals("\u5e2e\u52a9", openTextBox(5, 1)[0]);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, GameCanvas.currentState);
        assertEquals(5, Phone.item());
    }

    @Test
    public void helpBoxScrollsByLineAndPage() throws Exception
    {
        openTextBox(5, 1);
        // the help text fits a 240x320 screen; a shorter box shows the scrolling
        RichTextBox box = new RichTextBox(0, 200, 60, -1, -1, -16777216, 0);
        // colour tags: the overflow lays the text out again, with each tag once
        box.setText("`cFF00001\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n`b00FF0012");
        int[][] spans = (int[][]) Phone.get(RichTextBox.class, box, "tagSpans");
        assertEquals(2, spans.length);
        // The second span starts at line index 11, which holds the text 12. It carries both
        // colours, each given a full alpha byte: FF0000 becomes 0xFFFF0000.
        assertArrayEquals(new int[] { 11, 0, 0, 0xFFFF0000, 0xFF00FF00 }, spans[1]);
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("infoBox");
        f.setAccessible(true);
        // Puts the short box into the canvas's static field, so the key presses below scroll it
        // instead of the help box.
        f.set(null, box);
        int line = (Integer) Phone.get(RichTextBox.class, box, "lineHeight");
        int page = (Integer) Phone.get(RichTextBox.class, box, "pageHeight");
        Phone.press(Phone.DOWN);
        assertEquals(line, Phone.get(RichTextBox.class, box, "scrollPos"));
        Phone.press(Phone.RIGHT);
        assertEquals(line + page, Phone.get(RichTextBox.class, box, "scrollPos"));
        Phone.press(Phone.UP);
        assertEquals(page, Phone.get(RichTextBox.class, box, "scrollPos"));
        Phone.press(Phone.LEFT);
        // The trace runs down to one line, right adds a page, up drops a line to leave one page,
        // and left drops that page to reach 0.
        assertEquals(0, Phone.get(RichTextBox.class, box, "scrollPos"));
        Phone.press(Phone.UP);
        // Scrolling is clamped at the top, so a further up stays at 0.
        assertEquals("stops at the top", 0, Phone.get(RichTextBox.class, box, "scrollPos"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, GameCanvas.currentState);
    }

    @Test
    public void aboutShowsTheAboutTextAndGoesBack() throws Exception
    {
        String[] lines = openTextBox(6, 2);
        assertTrue(lines[lines.length - 2].startsWith("\u5f00\u53d1\u5546"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, GameCanvas.currentState);
        assertEquals(6, Phone.item());
    }
}
