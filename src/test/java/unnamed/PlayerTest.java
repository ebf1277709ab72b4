/*
 * Drives the player on stage 0 with key presses and frame waits, checking positions, facing,
 * height, states and screen shake. One new game serves the whole class, so the player, enemies and
 * score carry over between tests, and every test calls Moves.calm first.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 13: the player's moves on stage 0, and the dash and pound on its enemies (job 15). */
public class PlayerTest
{
    @BeforeClass
    public static void play() throws Exception
    {
        Phone.newGame();
    }

    @Test
    public void walksBothWaysWithTheCameraAndStopsAtTheWall() throws Exception
    {
        Moves.calm();
        // from x 60, the wall at column 0
        Phone.hold(Phone.LEFT, 8);
        assertEquals(23, Phone.player().x);
        // The camera is sampled before each walk, so each assert compares with where that walk
        // began.
        Phone.teleport(440, 287);
        int camera = TileMap.cameraX;
        Moves.holdUntil(Phone.RIGHT, "walking right", () -> Phone.player().x >= 470);
        GameObject p = Phone.player();
        // Facing is 0 after walking right and 1 after walking left.
        assertEquals(0, p.facing);
        assertTrue("camera follows right", TileMap.cameraX > camera);
        camera = TileMap.cameraX;
        Moves.holdUntil(Phone.LEFT, "walking left", () -> Phone.player().x <= 440);
        assertEquals(1, p.facing);
        assertTrue("camera follows left", TileMap.cameraX < camera);
        // The 240-pixel span is the view width that StageStartTest also uses around the camera.
        assertTrue("in view", p.x > TileMap.cameraX && p.x < TileMap.cameraX + 240);
    }

    @Test
    public void jumpRisesAndLandsAndAMovingJumpClearsABlock() throws Exception
    {
        Moves.calm();
        Phone.press(Phone.UP);
        // A one-element array lets the lambda lower the running minimum, since lambdas capture
        // only effectively final locals.
        int[] top = { 287 };
        Phone.waitFor("the landing", () -> {
            top[0] = Math.min(top[0], Phone.player().y);
            return Phone.player().state == 0 && Phone.player().y == 287;
        }, 3000);
        // 217 is 70 px above the floor line at 287.
        assertEquals("apex", 217, top[0]);
        // the pen's 1-tile block at x 576 stops a walk and not a jump right+up
        Phone.teleport(550, 287);
        Phone.hold(Phone.RIGHT, 8);
        // The walk stops at 568, 8 px short of the block's x of 576.
        assertEquals(568, Phone.player().x);
        // Up goes down before right is held and stays down until state 5 shows the jump is under
        // way.
        Phone.canvas.keyPressed(Phone.UP);
        Moves.holdUntil(Phone.RIGHT, "the jump", () -> Phone.player().state == 5);
        Phone.canvas.keyReleased(Phone.UP);
        Phone.waitFor("the landing", () -> Phone.player().vy == 0 && Phone.player().y == 287, 3000);
        // Past 592 is 16 px beyond the block's start, so the landing is on its far side.
        assertTrue("in the pen", Phone.player().x > 592);
    }

    @Test
    public void downCrouchesAndCrawls() throws Exception
    {
        Moves.calm();
        GameObject p = Phone.player();
        Phone.canvas.keyPressed(Phone.DOWN);
        Phone.waitFor("the crouch", () -> p.state == 2, 2000);
        // Two frames let the crouch's height change take effect before it is read.
        Phone.frames(2);
        assertEquals(15, p.height);
        Phone.canvas.keyPressed(Phone.RIGHT);
        Phone.waitFor("the crawl", () -> p.state == 4, 2000);
        int x = p.x;
        Phone.frames(5);
        // Five frames at 2 px a tick give 10 px; the third argument allows 2 px either way.
        assertEquals("2 px a tick", 10, p.x - x, 2);
        Phone.canvas.keyReleased(Phone.RIGHT);
        Phone.canvas.keyReleased(Phone.DOWN);
        Phone.frames(2);
        // With both keys released the player stays crouched in state 2, since standing takes an up
        // press.
        assertEquals(2, p.state);
        // up stands (a held up then jumps)
        Phone.press(Phone.UP);
        Phone.waitFor("standing", () -> p.state == 0 && p.vy == 0, 3000);
        assertEquals(30, p.height);
    }

    @Test
    public void dashStunsTheWalkerAndASecondDashDefeatsIt() throws Exception
    {
        GameObject walker = Phone.find(5, 16);
        Moves.calm();
        Phone.press(Phone.RIGHT);
        // the walker wanders: dash from 28 px behind it until one lands (5 is the dash key too)
        for (int i = 0; i < 4 && walker.state != 2; i++)
        {
            // blinking, as after a hit, so a touch of the walker cannot spoil the approach
            Phone.player().data[1] = 60;
            Phone.teleport(walker.x - 28, 287);
            // 53 is the key code of the 5 key.
            Phone.press(53);
            Phone.waitFor("the dash to end", () -> Phone.player().state == 0, 3000);
        }
        assertEquals("stunned", 2, walker.state);
        assertTrue(Moves.listed(5, walker));
        Phone.teleport(walker.x - 28, 287);
        Phone.press(Phone.SELECT);
        // Leaving object list 5 is taken as the walker being defeated.
        Phone.waitFor("the walker gone", () -> !Moves.listed(5, walker), 3000);
    }

    @Test
    public void downInTheAirPoundsAndTheLandingShakesTheScreen() throws Exception
    {
        Moves.calm();
        // From y 200 the player is 87 px above the floor line and starts falling.
        Phone.teleport(60, 200);
        Phone.waitFor("the fall", () -> Phone.player().state == 21, 2000);
        assertTrue("no shake yet", Moves.shakeFrames() <= 0);
        // Down held during the fall turns it into a pound, and its landing state 26 starts the
        // shake.
        Moves.holdUntil(Phone.DOWN, "the landing", () -> Phone.player().state == 26);
        assertTrue("shaking", Moves.shakeFrames() > 0);
        Phone.waitFor("standing", () -> Phone.player().state == 0, 2000);
        assertEquals(287, Phone.player().y);
    }

    @Test
    public void poundDefeatsTheThrower() throws Exception
    {
        GameObject thrower = Phone.find(5, 17);
        Moves.calm();
        Phone.press(Phone.UP);
        Phone.waitFor("the fall", () -> Phone.player().state == 21, 2000);
        Phone.canvas.keyPressed(Phone.DOWN);
        Phone.waitFor("the pound", () -> Phone.player().state == 25, 2000);
        // pounding, just above the wandering thrower
        Phone.teleport(thrower.x, 230);
        Phone.canvas.keyReleased(Phone.DOWN);
        Phone.waitFor("the thrower gone", () -> !Moves.listed(5, thrower), 3000);
    }

    @Test
    public void holding7ChargesTheAttackThatShakesTheScreen() throws Exception
    {
        Moves.calm();
        // 55 is the key code of the 7 key, held until the charge attack starts.
        Phone.canvas.keyPressed(55);
        Phone.waitFor("the charge bar", () -> Moves.num("chargeTimer") >= 45, 3000);
        Phone.waitFor("the charge attack", () -> Phone.player().state == 32, 3000);
        Phone.canvas.keyReleased(55);
        Phone.waitFor("the shake", () -> Moves.shakeFrames() > 0, 3000);
        Phone.waitFor("standing", () -> Phone.player().state == 0, 3000);
        // The charge timer is back at 0 once the attack is over.
        assertEquals(0, Moves.num("chargeTimer"));
    }
}
