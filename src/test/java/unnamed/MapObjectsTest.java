/*
 * Exercises each moving or blocking object on stage 0's map through the player alone, along with
 * the direction force that turns the walker. All tests share one game from the class setup. Each
 * test first calls Moves.calm to bring the player back near the start, standing and not blinking.
 * Tests that pass near the enemies either call holdTheThrower or make the player blink, so a stray
 * hit cannot change lives or the player's state mid-test. Objects are found by list and type in
 * ObjectRegistry, then watched through their public fields.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 17: the objects of stage 0's map, and the direction force of job 15. */
public class MapObjectsTest
{
    @BeforeClass
    public static void play() throws Exception
    {
        Phone.newGame();
    }

    /**
     * A short alias for the current player object.
     */
    static GameObject p() throws Exception { return Phone.player(); }

    /** Freezes the thrower for 127 of its ticks (its stun counter), so its darts stay out of a test. */
    static void holdTheThrower()
    {
        GameObject thrower = Phone.find(5, 17);
        if (thrower != null)
        {
            // Does nothing when no thrower is in list 5.
            thrower.data[0] = 127;
        }
    }

    @Test
    public void liftTakesThePlayerUpToThePlatformAndBackDown() throws Exception
    {
        Moves.calm();
        Phone.teleport(1080, 287);
        Phone.canvas.keyPressed(Phone.UP);
        // State 24 is riding the lift, held while up stays pressed.
        Phone.waitFor("on the lift", () -> p().state == 24, 2000);
        Moves.holdUntil(Phone.UP, "off the lift's top", () -> p().state != 24);
        Phone.waitFor("standing", () -> p().state == 0 && p().vy == 0, 3000);
        // After stepping off the lift's top, the player stands on the platform at y 207, 80 px
        // above the ground line of 287.
        assertEquals("on the platform", 207, p().y);
        Moves.holdUntil(Phone.DOWN, "back down", () -> p().y == 287);
    }

    @Test
    public void awlFallsOnThePlayerAndComesBack() throws Exception
    {
        // The awl is the first object of list 10, and its intData[1] is the y where a new awl
        // appears.
        GameObject awl = ObjectRegistry.objectLists[10][0];
        int top = awl.intData[1];
        Moves.calm();
        holdTheThrower();
        int lives = Moves.num("lives");
        Phone.teleport(awl.x, 287);
        Phone.waitFor("the awl's hit", () -> Moves.num("lives") < lives, 15000);
        assertTrue("it came down: " + awl.y, awl.y > 250);
        // A falling awl leaves the list and is replaced by one new awl at the recorded top.
        Phone.waitFor("a new awl at the top", () -> !Moves.listed(10, awl) && ObjectRegistry.objectLists[10].length == 1
                && ObjectRegistry.objectLists[10][0].y == top, 5000);
    }

    @Test
    public void stoolCarriesThePlayerAlongAndBack() throws Exception
    {
        GameObject stool = Phone.find(11, 25);
        Moves.calm();
        Phone.teleport(1330, 287);
        // Waiting for phase 0 at x 1330 puts the player right under the stool's start, so a single
        // jump lands on it.
        Phone.waitFor("the stool at its start", () -> stool.phase == 0 && stool.x == 1330, 10000);
        Phone.press(Phone.UP);
        Phone.waitFor("on the stool", () -> p().state == 0 && p().y == 223, 3000);
        Phone.waitFor("the far end", () -> stool.phase == 2, 5000);
        int offset = p().x - stool.x;
        // At the far end the stool is at x 1393, and the player rides within 23 px of it.
        assertTrue("on it: " + offset, Math.abs(offset) <= 23 && stool.x == 1393);
        Phone.waitFor("back", () -> stool.phase == 0, 5000);
        // The same offset and y 223 after the return show that the stool carried the player both
        // ways without sliding.
        assertEquals("carried both ways", offset + " 223", p().x - stool.x + " " + p().y);
    }

    /**
     * The map's way onto the rising stool: from x 1205 jump right+up while it is down. The stool
     * carries a player up to 40 px off its centre, so its top must hold one that far out.
     */
    @Test
    public void riderOfTheRisingStoolStaysOnItWhenItStops() throws Exception
    {
        GameObject stool = Phone.find(11, 26);
        Moves.calm();
        Phone.teleport(1205, 287);
        // Phase 0 with param 1 marks this stool as about to rise, which is the moment to jump.
        Phone.waitFor("the stool about to rise", () -> stool.phase == 0 && stool.param == 1, 10000);
        Phone.canvas.keyPressed(Phone.RIGHT);
        Phone.canvas.keyPressed(Phone.UP);
        Phone.frames(2);
        Phone.canvas.keyReleased(Phone.UP);
        Phone.canvas.keyReleased(Phone.RIGHT);
        Phone.waitFor("the ride up", () -> p().state == 0 && p().y < 260, 3000);
        Phone.waitFor("the top", () -> stool.phase == 2, 3000);
        Phone.frames(5);
        // The player must rest one pixel above the stool's top: its y plus hitY(2), minus 1.
        assertEquals("on the stool at x " + p().x + ", stool at " + stool.x, stool.y + stool.hitY(2) - 1, p().y);
    }

    @Test
    public void stoneBlocksTheWayUntilADashBreaksIt() throws Exception
    {
        GameObject stone = Phone.find(11, 27);
        Moves.calm();
        Phone.teleport(470, 287);
        Phone.hold(Phone.RIGHT, 8);
        // A standing player walking right from 470 is stopped at 500 by the stone.
        assertEquals("blocked", 500, p().x);
        Phone.teleport(470, 287);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the stone broken", () -> !Moves.listed(11, stone), 2000);
        // Breaking the stone leaves at least one type 27 object, the pieces, in list 11.
        assertTrue("pieces", Moves.count(11, 27) > 0);
    }

    @Test
    public void cannonLoadsAimsRightAndFiresThePlayerPastTheDoor() throws Exception
    {
        GameObject cannon = Phone.find(11, 28);
        Moves.calm();
        Phone.teleport(1420, 287);
        // Walking right into the cannon loads it, which moves it out of state 0.
        Moves.holdUntil(Phone.RIGHT, "loaded", () -> cannon.state != 0);
        Phone.waitFor("hidden in the cannon", () -> !p().visible && p().x == cannon.x, 2000);
        Phone.waitFor("aiming", () -> cannon.state == 2, 3000);
        Phone.press(Phone.RIGHT);
        // A right press while aiming sets switchState to 4.
        assertEquals("aimed right", (byte) 4, Phone.field("switchState"));
        Phone.press(Phone.SELECT);
        Phone.waitFor("the flight", () -> p().state == 30, 2000);
        // States 30 and 31 are the flight and the hit against the ceiling, which starts a screen
        // shake.
        Phone.waitFor("the ceiling", () -> p().state == 31, 3000);
        assertTrue("shaking", Moves.shakeFrames() > 0);
        Phone.waitFor("the landing", () -> p().state == 0 && p().y == 287, 5000);
        assertTrue("past the door: " + p().x, p().x > 1600 && p().visible);
    }

    /** Charges at the door (a solid slab) until it is thrown up, then walks under it. */
    static GameObject underTheThrownDoor() throws Exception
    {
        GameObject door = Phone.find(11, 29);
        Moves.calm();
        Phone.waitFor("the door at rest", () -> door.phase == 0, 5000);
        Phone.teleport(1530, 287);
        Phone.hold(Phone.RIGHT, 6);
        // The closed door stops the player at 1544.
        assertEquals("blocked", 1544, p().x);
        // Key code 55 is the charge key, held here until the door is thrown up into phase 1.
        Moves.holdUntil(55, "the door thrown up", () -> door.phase == 1);
        Phone.waitFor("the door hanging", () -> door.phase == 2, 3000);
        assertTrue("about 90 px up: " + door.y, door.y < 200);
        // Walks right until the player is under the hanging door.
        Moves.holdUntil(Phone.RIGHT, "under the door", () -> p().x >= 1556);
        return door;
    }

    @Test
    public void chargeThrowsTheDoorUpAndItHurtsWhenItFalls() throws Exception
    {
        int lives = Moves.num("lives");
        GameObject door = underTheThrownDoor();
        Phone.waitFor("the fall's hit", () -> Moves.num("lives") < lives, 5000);
        // Phase 3 is the falling door that hit the player.
        assertEquals(3, door.phase);
        assertEquals("knocked back", 7, p().state);
    }

    @Test
    public void moneyBagGrabsThePlayerAndShakesOutCoinsOnAnyKey() throws Exception
    {
        GameObject bag = Phone.find(2, 5);
        Moves.calm();
        Phone.teleport(340, 287);
        // States 33 and 34 are the two grabbed states; either one counts as the grab.
        Moves.holdUntil(Phone.RIGHT, "the grab", () -> p().state == 33 || p().state == 34);
        assertEquals("the bag hint", (byte) 0, Phone.field("flashKind"));
        // Eleven keys, digits and directions included, each should shake the bag while it is held.
        int[] keys = { 53, Phone.DOWN, Phone.UP, 49, 50, 51, 52, 54, 56, 57, Phone.SELECT };
        for (int i = 0; i < keys.length; i++)
        {
            Phone.waitFor("the bag held", () -> bag.state == 4 || bag.state == 8, 5000);
            // Coins are counted as score plus loose coins (type 4 in list 2), so a coin counts
            // whether it was collected at once or dropped first.
            int coins = Moves.num("score") + Moves.count(2, 4);
            Phone.press(keys[i]);
            // The last key is not checked for coins, because it releases the bag.
            if (i < 10)
            {
                Phone.frames(2);
                assertTrue("coins out on key " + i, Moves.num("score") + Moves.count(2, 4) > coins);
            }
        }
        Phone.waitFor("the bag dropped", () -> !Moves.listed(2, bag) && p().state == 0, 3000);
    }

    @Test
    public void signPlaysNearThePlayerAndTreesAndFlowersAnimate() throws Exception
    {
        GameObject sign = Phone.find(1, 20), tree = Phone.find(1, 21), flower = Phone.find(1, 22);
        Moves.calm();
        Phone.waitFor("the sign at rest", () -> sign.phase == 0, 5000);
        Phone.teleport(200, 287);
        // Near the player the sign plays, and its state becomes param plus 2.
        Phone.waitFor("the sign playing", () -> sign.phase == 1 && sign.state == sign.param + 2, 2000);
        Set<String> frames = new HashSet<String>();
        for (int i = 0; i < 20; i++)
        {
            frames.add(tree.frame + "/" + flower.frame);
            Phone.frames(1);
        }
        // Twenty frames of tree and flower frames must include more than one pair.
        assertTrue("trees and flowers animate: " + frames, frames.size() > 1);
        Phone.teleport(60, 287);
        Phone.waitFor("the sign back at rest", () -> sign.phase == 0 && sign.state == 0, 5000);
    }

    @Test
    public void creepingPassageLetsOnlyACrawlingPlayerThrough() throws Exception
    {
        Moves.calm();
        holdTheThrower();
        Phone.teleport(850, 287);
        Phone.hold(Phone.RIGHT, 15);
        // Standing, the player is held at 872 by the passage.
        assertEquals("a standing player is held", 872, p().x);
        Phone.canvas.keyPressed(Phone.DOWN);
        Phone.frames(3);
        // Holding down first makes the player crawl, which gets through to x 976.
        Moves.holdUntil(Phone.RIGHT, "crawled through", () -> p().x >= 976);
        Phone.canvas.keyReleased(Phone.DOWN);
        Phone.press(Phone.UP);
        Phone.waitFor("standing again", () -> p().state == 0 && p().y == 287, 3000);
    }

    @Test
    public void directionForceTurnsTheWalker() throws Exception
    {
        GameObject walker = Phone.find(5, 16);
        Moves.calm();
        holdTheThrower();
        // on the pen's left block, blinking, so the walker is in view and cannot hurt
        Phone.teleport(584, 271);
        // A blink counter of 127 keeps the walker's touch from hurting the player.
        p().data[1] = 127;
        int[] least = { walker.x };
        Phone.waitFor("the walker at the force", () -> {
            // Tracks the walker's smallest x in both waits, so a step past the force would be
            // seen.
            least[0] = Math.min(least[0], walker.x);
            return walker.x <= 630;
        }, 60000);
        Phone.waitFor("turned right", () -> {
            least[0] = Math.min(least[0], walker.x);
            return walker.facing == 0 && walker.x > least[0];
        }, 10000);
        // The force stands at x 595, so the walker must turn there and never go further left.
        assertTrue("no further than the force: " + least[0], least[0] >= 595);
    }
}
