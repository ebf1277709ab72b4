package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 13 and 15: the charge attack (hold 7) throws the enemies in view up and stuns them. */
public class ChargeTest
{
    @Test
    public void chargeAttackThrowsTheEnemyInViewUp() throws Exception
    {
        Phone.newGame();
        GameObject thrower = Phone.find(5, 17);
        Moves.calm();
        // in the thrower's pen, so it stays in view; blinking, so its darts cannot break the charge
        Phone.teleport(680, 287);
        Phone.player().data[1] = 120;
        int y = thrower.y;
        Moves.holdUntil(55, "the charge attack", () -> Phone.player().state == 32);
        Phone.waitFor("the thrower thrown up", () -> thrower.y <= y - 30, 3000);
        assertEquals("stunned", 2, thrower.state);
    }
}
