/*
 * Starts a new game from menu item 3 on the cover and checks stage 0 once play begins. It checks
 * the loading bar at 100, the map's width and floor, and that every map entry became an object. It
 * also checks the player's spot and images, the coins, keys, gate and enemies, the HUD's starting
 * values, the camera around the player and stage music sound 1.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 12: a new game loads stage 0 behind the loading bar. */
public class StageStartTest
{
    @Test
    public void stageZeroComesUpWithItsMapSpritesHudCameraAndMusic() throws Exception
    {
        Phone.toCover();
        Phone.openMainMenu();
        Phone.menuTo(3);
        Phone.press(Phone.SELECT);
        // SELECT stays held from before the loading bar until it shows, and play must still come
        // up after its release.
        Phone.canvas.keyPressed(Phone.SELECT);
        Phone.waitFor("the loading bar", Phone::loading, 5000);
        Phone.canvas.keyReleased(Phone.SELECT);
        Phone.waitPlay();
        assertEquals(100, Phone.get(GameCanvas.class, null, "displayProgress"));
        assertEquals(0, Phone.field("stageNumber"));

        TileMap map = (TileMap) Phone.field("map");
        assertEquals(1920, Phone.get(TileMap.class, map, "mapWidth"));
        // y 288 is one pixel below the player's y of 287, the floor row under the start.
        assertEquals("the floor under the player", 0, map.getCollision(40, 288));
        assertEquals("every map entry became an object", 0, map.mapEntries.length);
        GameObject p = Phone.player();
        assertEquals(40, p.x);
        assertEquals(287, p.y);
        assertNotNull("the player's frames", GameCanvas.images[3]);
        assertNotNull("tiles", map.images[0]);
        assertEquals("coins", 3, Moves.count(2, 4));
        assertEquals("keys", 3, Moves.count(7, 30));
        assertEquals("gate, walker, thrower", "1760 700 760",
                Phone.find(7, 15).x + " " + Phone.find(5, 16).x + " " + Phone.find(5, 17).x);
        assertNotNull("background", Phone.field("background"));
        assertNotNull("HUD images", Phone.field("playerImages"));

        // HUD: eight lives, score 0, no keys
        assertEquals(8, Phone.field("lives"));
        assertEquals(0, Phone.field("score"));
        assertEquals((byte) 0, Phone.field("collectedKeys"));
        // The view is 240 wide and 320 high from the camera's corner.
        assertTrue("player in view", p.x >= TileMap.cameraX && p.x < TileMap.cameraX + 240
                && p.y >= TileMap.cameraY && p.y < TileMap.cameraY + 320);
        assertEquals("stage music", 1, Phone.sound());
    }
}
