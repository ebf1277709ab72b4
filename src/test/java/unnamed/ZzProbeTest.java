package unnamed;

import org.junit.Test;

public class ZzProbeTest
{
    static void p(String s) { System.out.println(s); }
    static String o(GameObject g) { return g == null ? "null" : "t" + g.type + " " + g.x + "," + g.y + " s" + g.state + " f" + g.frame + " fc" + g.facing + " v" + g.vx + "," + g.vy + " ph" + g.phase + " pa" + g.param + " vis" + g.visible
        + " b1[" + g.hitX(1) + "," + g.hitY(1) + "," + g.hitWidth(1) + "," + g.hitHeight(1) + "] b2[" + g.hitX(2) + "," + g.hitY(2) + "," + g.hitWidth(2) + "," + g.hitHeight(2) + "] wh" + g.width + "x" + g.height + " d" + java.util.Arrays.toString(g.data); }
    static void lists() { for (int i = 0; i < ObjectRegistry.objectLists.length; i++) for (GameObject g : ObjectRegistry.objectLists[i]) p("L" + i + " " + o(g)); }
    static void st(String tag) throws Exception { p(tag + " tick" + Draw.tick + " P " + o(Phone.player()) + " cam " + TileMap.cameraX + "," + TileMap.cameraY + " lives " + Phone.field("lives") + " score " + Phone.field("score") + " keys " + Phone.field("collectedKeys") + " shake " + Phone.get(GameCanvas.class, null, "shakeFrames") + " scr " + GameCanvas.currentScreenId); }
    static void trace(String tag, int n) throws Exception { for (int i = 0; i < n; i++) { Phone.frames(1); st(tag + i); } }

    @Test
    public void probe() throws Exception
    {
        Phone.newGame();
        st("start");
        p("sound " + Phone.sound() + " prog " + Phone.get(GameCanvas.class, null, "displayProgress") + " bg " + Phone.field("background"));
        TileMap m = (TileMap) Phone.field("map");
        p("map h " + m.mapHeight + " entries " + m.mapEntries.length);
        lists();
        GameObject s3 = Phone.find(11, 26);
        for (int pa = 5; pa >= -1; pa -= 2) {
            final int want = pa;
            Phone.teleport(1205, 287); Phone.frames(3);
            Phone.waitFor("phase", () -> s3.phase == 0 && s3.param == want, 10000);
            Phone.canvas.keyPressed(Phone.RIGHT); Phone.canvas.keyPressed(Phone.UP); Phone.frames(2); Phone.canvas.keyReleased(Phone.RIGHT); Phone.canvas.keyReleased(Phone.UP);
            int maxLift = 999; String land = "";
            for (int i = 0; i < 45; i++) { Phone.frames(1); GameObject pl = Phone.player(); if (pl.state == 0 && land.isEmpty()) land = pl.x + "," + pl.y + " top " + (s3.y - 16); if (s3.phase == 2) { p("pa" + pa + " i" + i + " P " + pl.x + "," + pl.y + " s" + pl.state + " top " + (s3.y - 16)); } }
            p("pa" + pa + " landed " + land + " final " + Phone.player().x + "," + Phone.player().y);
        }
        // state 20 tap down
        Phone.teleport(60, 287); Phone.frames(3);
        Phone.press(Phone.UP); st("afterUp"); Phone.press(Phone.DOWN); trace("tapDown", 10);
        Phone.teleport(60, 287); Phone.frames(3);
        Phone.canvas.keyPressed(Phone.RIGHT); Phone.canvas.keyPressed(Phone.UP); Phone.frames(1); Phone.canvas.keyReleased(Phone.UP); Phone.canvas.keyReleased(Phone.RIGHT); st("afterUpR"); Phone.press(Phone.DOWN); trace("tapDownR", 6);
    }
}
