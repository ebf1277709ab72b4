/*
 * Walks right over stage 0's three coins with scoreTotal preset to 30 and lives to 7. The first
 * coin scores 10, and a total of 40 leaves lives at 7. The second scores 5 and passes 40, adding a
 * life. With score at 99999, the third adds only its point to scoreTotal, and lives stay at 8.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;

/** Job 14: stage 0's three coins, walked over from the start. */
public class ScoreTest
{
    @Test
    public void coinsScoreByKindCapAt99999AndPast40PointsEachAddsALife() throws Exception
    {
        Phone.newGame();
        // Coins are type 4 in list 2; sorting by x makes their indexes follow the walk's order.
        GameObject[] coins = Arrays.stream(ObjectRegistry.objectLists[2]).filter(o -> o.type == 4)
                .sorted(Comparator.comparingInt(o -> o.x)).toArray(GameObject[]::new);
        // 30 points collected before, one life lost
        Moves.set("scoreTotal", 30);
        Moves.set("lives", 7);
        Moves.holdUntil(Phone.RIGHT, "the first coin", () -> !Moves.listed(2, coins[0]));
        assertEquals(10, Moves.num("score"));
        assertEquals("40 is not past 40", 7, Moves.num("lives"));
        Moves.holdUntil(Phone.RIGHT, "the second coin", () -> !Moves.listed(2, coins[1]));
        assertEquals(15, Moves.num("score"));
        assertEquals(8, Moves.num("lives"));
        // the five digits are full
        Moves.set("score", 99999);
        Moves.holdUntil(Phone.RIGHT, "the third coin", () -> !Moves.listed(2, coins[2]));
        assertEquals(99999, Moves.num("score"));
        assertEquals("one point", 46, Moves.num("scoreTotal"));
        assertEquals("at most 8", 8, Moves.num("lives"));
    }
}
