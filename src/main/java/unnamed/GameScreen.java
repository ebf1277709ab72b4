/*
 * Runs one playable stage: it loads a stage, builds its objects, steps them every tick and draws
 * the scene and HUD. onEnter switches on GameCanvas.currentScreenId, and enterStage loads images,
 * builds the TileMap and turns each map entry into a GameObject in one of ObjectRegistry's
 * numbered lists. update is called per tick and dispatches on the same screen id; during play it
 * calls updateSprites, which runs one updater per list in a fixed order. Most objects change
 * behaviour through setState and updateFrame, which read stateBoxTable and frameBoxTable by type
 * and state, and most hits go through collideWithGroup. Lives, score, collected keys, the cannon
 * direction and the lift guard are fields shared by all these steps; draw reads them to paint the
 * HUD.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements MapConfig, Screen, SpriteKeys {
    /**
     * Counts ticks on screen 7; onEnter resets it and update leaves that screen once it passes 40,
     * so the end text shows for 41 ticks.
     */
    private static int sceneTick = 0;
    private TileMap map;
    private ObjectRegistry sprites;
    private GameObject player;
    /**
     * Private and assigned nowhere else, so this and spareCounter stay 0 and serve as the x and y
     * origin of every HUD draw call.
     */
    private static int panelX = 0;
    private static int spareCounter = 0;
    /**
     * Copied from GameCanvas once, when the class is initialised; later changes to
     * GameCanvas.screenWidth or screenHeight do not reach these copies.
     */
    private static int screenWidth = GameCanvas.screenWidth;
    private static int screenHeight = GameCanvas.screenHeight;
    private int stageNumber;
    private static Animation playerImages;
    private static Animation goldImage;
    private static Animation goldNumberImages;
    private static Image background;
    private static Animation deadNumImages;
    private RichTextBox fadeBanner;
    private int cameraX;
    private int cameraY;
    private int lastCameraTick;
    /**
     * Indexed [type][state] by setState. Column 0 holds flag bits: 1 turns the object toward dx, 2
     * sets vx from facing, 4 sets vx = dx * column, 8 sets vy = dy * column, 16 sets vy to a fixed
     * column. Type 3 state 23 is {21, 0, -40}: flags 1, 4 and 16 give vx = dx * 0 and vy = -40. A
     * null row means the type has no table entry, so calling setState on it throws.
     */
    private int[][][] stateBoxTable = new int[][][] {
        null, null, null,
        { {5, 0}, {13, 5, 0}, {5, 0}, {13, 0, 0}, {5, 2}, {13, 0, 22},
          {1}, {21, 0, -8}, {13, 0, 0}, {21, 0, -8}, {13, 0, 0},
          {5, 0}, {13, 0, 0}, {13, 0, 0}, {13, 0, 0}, {13, 0, 0},
          {13, 5, 0}, {13, 0, 23}, {5, 0}, {12, 0, 0}, {13, 0, 22},
          {4, 0}, {5, 0}, {21, 0, -40}, {21, 0, 0}, {4, 0},
          {20, 0, -5}, {20, 0, 0}, {20, 0, -15}, {16, 0}, {1},
          {21, 0, 0}, {21, 0, 0}, {20, 0, 0}, {20, 0, 0}, {20, 0, 0} },
        null, null, null, null, null, null, null, null, null, null, null,
        { {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0} },
        { {12, 0, 0}, {12, 4, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0},
          {20, 0, -11}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0},
          null, null },
        { {12, 0, 0}, {12, 3, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0},
          {20, 0, -11}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0},
          null, null },
        null, null, null, null, null,
        { {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0} },
        { {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0} },
        null, null, null, null, null, null
    };
    /**
     * Indexed [type][state] by updateFrame. Column 0 holds flags: 1 jumps to state column 1 on the
     * last frame, 16 jumps at frame 0 (checked only without 1), 2 calls advance and 4 calls
     * animate. Type 3 state 3 is {3, 0}: it advances each tick and returns to state 0 at its last
     * frame. Type 15 state 2 is {3, 3}, so the door's opening row hands over to row 3.
     */
    private int[][][] frameBoxTable = new int[][][] {
        null, null, null,
        { {4}, {4}, {2}, {3, 0}, {4}, {2}, {2}, {2}, {3, 2}, {2},
          {3, 0}, {3, 6}, {3, 0}, {4}, {3, 15}, {4}, {4}, {2}, {2},
          {3, 0}, {2}, {2}, {3, 21}, {2}, {4}, {4}, {4}, {4}, {4}, {4},
          {4}, {3, 21}, {3, 0}, {3, 34}, {4}, {3, 34} },
        null, null, null, null, null, null, null, null, null, null, null,
        { {4}, {3, 0}, {3, 3}, {2}, {2} },
        { {4}, {4}, {2}, {2}, {4}, {2}, {2}, {4}, {3, 1}, {3, 1}, null,
          null },
        { {4}, {4}, {2}, {4}, {4}, {2}, {2}, {4}, {3, 1}, {3, 1}, null,
          null },
        null, null, null, null, null,
        { {3, 1}, {3, 2}, {2}, {2} },
        { {4}, {4}, {4}, {4} },
        null, null, null, null, null, null
    };
    /**
     * Incremented once per update call; updatePlayers reads its parity so an invulnerable player
     * is drawn only on even ticks.
     */
    private int tickCounter;
    /**
     * Position of the last spawnPlayer call, used by screen 9 as the respawn point after a death.
     */
    private int playerX = 0;
    private int playerY = 0;
    private int savedX = 0;
    private int savedY = 0;
    /**
     * Where the player was when a life was lost; handleDeath writes these two.
     */
    private int deadX = 0;
    private int deadY = 0;
    /**
     * resetLives sets both to 8. lives falls through applyDamage and handleDeath, rises by one per
     * coin once scoreTotal passes 40, and is capped at 8. draw shows one icon per remaining life.
     */
    private int maxLives;
    private int lives;
    /**
     * Each is -1, 0 or 1, built from held keys in updatePlayers; holding both opposite keys adds
     * to 0. Items and stools read them later in the same tick.
     */
    private int inputDx = 0;
    private int inputDy = 0;
    /**
     * Grows by 5 per tick while key 128 is held in player state 0 or 1. Starting from 0 it reaches
     * 90 on the 18th tick, which is at least 87, so the player enters state 32 and the timer
     * resets. draw shows a bar once it is 4 or more.
     */
    private int chargeTimer;
    /**
     * Set when a life is lost or a continue is chosen; screen 9 then scrolls back and respawns the
     * player, and clears it.
     */
    private boolean deadPending;
    /**
     * Flipped each time an enemy in state 2 jitters, so the enemy moves alternately by -2 and +2
     * pixels.
     */
    private int shakeSign = 2;
    /**
     * Static, so it survives leaving the screen; enterStage reloads it from save slot 1, and it is
     * capped at 99999. scoreTotal is never reloaded, and once it is over 40 each coin adds a life.
     */
    private static int score;
    private static int scoreTotal;
    /**
     * Hint banner state. Phase 0 slides in by 25 pixels per tick down to flashMinX, phase 1 holds
     * while flashTimer falls by 2, phase 2 slides out by 25, and phase 3 ends it. With a timer of
     * 35 the hold lasts 18 ticks: 35, 33, … 1, then -1.
     */
    private boolean flashActive;
    private byte flashTimer;
    private byte flashPhase;
    private byte flashKind;
    private int flashX;
    private int flashY;
    /**
     * The banner starts fully off the right edge. Its y is three quarters down the screen: a
     * height of 320 gives 320 - 80 = 240.
     */
    private static int flashStartX = GameCanvas.screenWidth;
    private static int flashStartY = GameCanvas.screenHeight - (GameCanvas.screenHeight >> 2);
    /**
     * Left stop of the banner; 120 matches the banner width passed to Draw.drawButton, so the
     * banner ends flush with the right edge.
     */
    private static int flashMinX = GameCanvas.screenWidth - 120;
    /**
     * Indexed by flashKind. startFlash(0) fires on a money bag pickup, 1 on a key pickup and 2
     * when the door is tried without all keys.
     */
    private String[] hintTexts = { "获得钱袋", "获得钥匙", "钥匙不足" };
    /**
     * The object made from the last "stage" map entry. The door cutscene reads its frame and reads
     * data[0] as the next stage number.
     */
    private GameObject stageObject;
    /**
     * Bit 1, 2 or 4 is set for a key whose param is 0, 1 or any other value. The door opens only
     * with all three bits set, draw shows one key icon per bit, and onEnter clears it for screen
     * 4.
     */
    private byte collectedKeys;
    /**
     * Lets the player ride a lift: state 24 calls updateObject only while this is false, then sets
     * it. Crouching, jumping and spawning clear it, and collideWithGroup only stops a lift ride
     * while it is true.
     */
    private boolean liftBusy;
    /**
     * Cannon direction, 0, 4 or 8, copied from the cannon's param on entry. It is the base of the
     * cannon's frame rows (switchState + 1 to + 3) and picks the launch velocity and the landing
     * test in player state 30.
     */
    private byte switchState;
    /**
     * Camera target x on screen 9 outside the respawn path; each step moves it by 8.
     */
    private int hudOffset;
    /**
     * Drives updateSlide: while true, the black bars at top and bottom grow; while false, they
     * shrink.
     */
    private boolean paused = false;
    /**
     * Height in pixels of each letterbox bar, kept between 0 and 40 by updateSlide.
     */
    private int panelSlide;
    private static int panelEdge = GameCanvas.screenWidth;
    /**
     * Extra offsets for the bottom HUD. draw moves them toward -140, 140 and 80 while the player
     * is near the bottom of the view, and back toward 0 otherwise, sliding the parts out of the
     * way.
     */
    private int coinShiftA;
    private int coinShiftB;
    private int coinShiftC;
    /**
     * Top-left corner of the charge bar, a quarter of the way across and down the screen.
     */
    private static int hudIconX = GameCanvas.screenWidth >> 2;
    private static int hudIconY = GameCanvas.screenHeight >> 2;
    /**
     * onEnter sets it to 9, and screen 2 checks and decrements it every 20 ticks. The checks see 9
     * down to 0 and then -1, so the screen switches after 11 checks (about 220 ticks). draw shows
     * max(deadCountdown, 0).
     */
    private int deadCountdown;
    
    public GameScreen() {
    }
    
    /**
     * Turns map entry i into objects according to its label, then removes the entry from
     * map.mapEntries. A kind of 8 means facing 0 and any other kind means facing 1. Entries with
     * no matching label, such as "player" and "mapEat_coin", are still removed here. The method
     * returns true on every path.
     */
    private boolean applyAdorning(int i, boolean flag) {
        // Direction signs go into list 1; param holds the entry level and offsets the frame row
        // the sign shows when the player comes near.
        if (map.mapEntries[i].label.equals("mapAdorning_direction")) {
            GameObject gameobject = GameObject.create(20, map.mapEntries[i].offsetX,
                    map.mapEntries[i].offsetY, (byte) 0);
            gameobject.setFrame(0, 0);
            gameobject.param = map.mapEntries[i].level;
            gameobject.phase = 0;
            ObjectRegistry.addObject(1, gameobject);
        } else if (map.mapEntries[i].label.equals("mapAdorning_tree")) {
            // The pre-decrement changes the stored entry before the clamp: level 1 gives frame 0,
            // level 3 gives 2, and level 0 gives -1, clamped to 0. The entry is removed right
            // after, so the change is not seen again.
            spawnDecoration(21, map.mapEntries[i].offsetX,
                    map.mapEntries[i].offsetY,
                    --map.mapEntries[i].level <= 0 ? 0
                            : map.mapEntries[i].level,
                    map.mapEntries[i].kind == 8 ? (byte) 0 : (byte) 1,
                    (byte) 0);
        } else if (map.mapEntries[i].label.equals("mapAdorning_flower3")) {
            spawnDecoration(22, map.mapEntries[i].offsetX,
                    map.mapEntries[i].offsetY,
                    --map.mapEntries[i].level <= 0 ? 0
                            : map.mapEntries[i].level,
                    map.mapEntries[i].kind == 8 ? (byte) 0 : (byte) 1,
                    (byte) 0);
        } else if (map.mapEntries[i].label.equals("force_creeping")) {
            // Creeping forces ignore kind for their flags, and spawnAt passes param 0; these land
            // in list 0 and become invisible on the next updateSprites.
            spawnAt(0, map.mapEntries[i].offsetX, map.mapEntries[i].offsetY,
                    map.mapEntries[i].level,
                    map.mapEntries[i].kind == 8 ? (byte) 0 : (byte) 1,
                    (byte) 0);
        } else if (map.mapEntries[i].label.equals("force_changeDirect")) {
            spawnAt(1, map.mapEntries[i].offsetX, map.mapEntries[i].offsetY,
                    0,
                    map.mapEntries[i].kind == 8 ? (byte) 0 : (byte) 1,
                    (byte) 0);
        } else if (map.mapEntries[i].label.equals("force_stage")) {
            // The stage force takes its target stage number from the entry level through
            // spawnDirected's param; touching it saves and loads that stage.
            spawnDirected(2, map.mapEntries[i].offsetX,
                    map.mapEntries[i].offsetY, 0,
                    map.mapEntries[i].kind == 8 ? (byte) 0 : (byte) 1,
                    map.mapEntries[i].level, (byte) 0);
        } else if (map.mapEntries[i].label.equals("cameraMove")) {
            // Camera markers keep the entry level in data[0] and facing from kind, and go into
            // list 7 with the doors and keys.
            int direction = map.mapEntries[i].kind == 8 ? 0 : 1;
            GameObject gameobject = GameObject.create(13, map.mapEntries[i].offsetX,
                    map.mapEntries[i].offsetY, (byte) 0);
            gameobject.data = new byte[1];
            gameobject.data[0] = (byte) map.mapEntries[i].level;
            gameobject.facing = (byte) direction;
            ObjectRegistry.addObject(7, gameobject);
        } else if (map.mapEntries[i].label.equals("dailog")) {
            GameObject gameobject = GameObject.create(14, map.mapEntries[i].offsetX,
                    map.mapEntries[i].offsetY, (byte) 0);
            gameobject.param = map.mapEntries[i].level;
            ObjectRegistry.addObject(7, gameobject);
        } else if (map.mapEntries[i].label.equals("stage")) {
            // stageObject ends up as the last "stage" entry handled; since entries are walked from
            // the end, that is the one with the lowest index.
            GameObject gameobject = GameObject.create(15, map.mapEntries[i].offsetX,
                    map.mapEntries[i].offsetY, (byte) 0);
            gameobject.data = new byte[1];
            gameobject.data[0] = (byte) map.mapEntries[i].level;
            stageObject = gameobject;
            ObjectRegistry.addObject(7, gameobject);
        } else if (map.mapEntries[i].label.equals("key")) {
            int direction = map.mapEntries[i].kind == 8 ? 0 : 1;
            // Key levels start at 1, so level 1 gives frame row and param 0, which sets bit 1 of
            // collectedKeys when collected.
            int keyIndex = map.mapEntries[i].level - 1;
            GameObject gameobject = GameObject.create(30, map.mapEntries[i].offsetX,
                    map.mapEntries[i].offsetY, (byte) 4);
            if (direction == 1) {
                gameobject.setDirection(1);
            }
            gameobject.setFrame(keyIndex, 0);
            gameobject.param = keyIndex;
            ObjectRegistry.addObject(7, gameobject);
        } else if (map.mapEntries[i].label.equals("mapEat_Moneybag")) {
            // Money bags use the entry level as their base frame row (phase in spawnItem) and are
            // not thrown, so they start without coin physics.
            spawnItem(5, map.mapEntries[i].offsetX,
                    map.mapEntries[i].offsetY,
                    map.mapEntries[i].level,
                    map.mapEntries[i].kind == 8 ? 0 : 1, false, 0, 0);
        } else if (map.mapEntries[i].label.equals("enemy2")) {
            spawnEnemy(16, map.mapEntries[i].offsetX,
                    map.mapEntries[i].offsetY,
                    map.mapEntries[i].kind == 8 ? 0 : 1);
        } else if (map.mapEntries[i].label.equals("enemy3")) {
            spawnEnemy(17, map.mapEntries[i].offsetX,
                    map.mapEntries[i].offsetY,
                    map.mapEntries[i].kind == 8 ? 0 : 1);
        } else if (map.mapEntries[i].label.equals("organ_awl")) {
            spawnAwl(23, map.mapEntries[i].offsetX,
                    map.mapEntries[i].offsetY, 0, 0, (byte) 4);
        } else if (map.mapEntries[i].label.equals("organ_lift")) {
            // Lift levels start at 1; the frame row picks the lift's variant and updateFrame
            // drives it afterwards from frameBoxTable row 24.
            int frame = map.mapEntries[i].level - 1;
            GameObject gameobject = GameObject.create(24, map.mapEntries[i].offsetX,
                    map.mapEntries[i].offsetY, (byte) 0);
            gameobject.setFrame(frame, 0);
            ObjectRegistry.addObject(12, gameobject);
        } else if (map.mapEntries[i].label.equals("stools_jump_stool2")) {
            // The raw kind is passed as direction; spawnProp reads kind 10 as a vertical stool and
            // 9 as one that starts moving left, and the level becomes the travel time.
            spawnPropSimple(25,
                    map.mapEntries[i].offsetX,
                    map.mapEntries[i].offsetY, 0,
                    map.mapEntries[i].kind, (byte) 4,
                    map.mapEntries[i].level);
        } else if (map.mapEntries[i].label.equals("stools_jump_stool3")) {
            spawnPropSimple(26, map.mapEntries[i].offsetX,
                    map.mapEntries[i].offsetY,
                    0,
                    map.mapEntries[i].kind, (byte) 0,
                    map.mapEntries[i].level);
        } else if (map.mapEntries[i].label.equals("stools_jump_stone")) {
            spawnPropSimple(27,
                    map.mapEntries[i].offsetX,
                    map.mapEntries[i].offsetY, 0, 0,
                    (byte) 2, 0);
        } else if (map.mapEntries[i].label.equals("stools_jump_cannon")) {
            // Cannon levels start at 1; level - 1 becomes the cannon's param, which is both its
            // starting frame row and its initial switchState value.
            spawnPropSimple(28,
                    map.mapEntries[i].offsetX,
                    map.mapEntries[i].offsetY,
                    0,
                    0, (byte) 0,
                    map.mapEntries[i].level - 1);
        } else if (map.mapEntries[i].label.equals("stools_jump_door")) {
            spawnPropSimple(29,
                    map.mapEntries[i].offsetX,
                    map.mapEntries[i].offsetY, 0, 0,
                    (byte) 0, 0);
        }
        // Removing index i shifts only later entries down, which is why callers walk the array
        // from the end.
        map.mapEntries = TileMap.removeAt(map.mapEntries, i, -1);
        return true;
    }
    
    /**
     * Walks from the last index to the first so that each removal at i leaves all entries not yet
     * visited at their own indices; when it finishes, mapEntries holds nothing.
     */
    private void applyAllAdornings() {
        for (int i = map.mapEntries.length - 1; i >= 0; i--)
            applyAdorning(i, true);
    }
    
    /**
     * Sets up the screen that GameCanvas has just switched to. Screens 0 and 4 build a stage, 2
     * starts the continue countdown, 6 and 7 handle the ending, and 20 and 21 only drop pending
     * input.
     */
    public final void onEnter() {
        GameCanvas.clearMenu();
        switch (GameCanvas.currentScreenId) {
        case 0:
            enterStage();
            return;

        case 1:
            openMenu();
            return;

        case 2:
            paused = true;
            if (deadNumImages != null)
                deadNumImages.clearFrames();
            // The continue screen reloads its 13 images from their own pak each time; the old
            // frames are cleared first.
            Draw.loadPak("/deadNum.pak");
            deadNumImages = new Animation();
            for (int i = 0; i < 13; i++) {
                deadNumImages.addFrame(Draw.loadImage(i + 0));
                new StringBuffer().append("deadNumImage:").append(i)
                        .toString();
            }
            Draw.closePak();
            // 9 is the first value shown; update decrements it every 20 ticks.
            deadCountdown = 9;
            return;

        case 3:
            return;

        case 4:
            enterStage();
            // Screen 4 is reached after a stage exit; clearing the keys here means the next stage
            // starts without any.
            collectedKeys = 0;
            return;

        case 5:
            return;

        case 6:
            // The banner is built once and kept, so re-entering screen 6 resumes the same
            // scrolling text.
            if (fadeBanner == null) {
                fadeBanner = new RichTextBox(2, GameCanvas.screenWidth,
                        GameCanvas.screenHeight, -1, -65536, 0, 0);
                fadeBanner.setText("恭喜通关");
            }
            // Resets the saved stage in slot 0 to 0 and saves, so a later start begins from stage
            // 0.
            GameCanvas.setSecondaryInt(0, 0);
            GameCanvas.saveSlots(1);
            return;

        case 7:
            // Leaving the end text drops the banner so screen 6 would build a fresh one.
            sceneTick = 0;
            if (fadeBanner != null) {
                fadeBanner.clear();
                fadeBanner = null;
                return;
            }
            break;

        case 9:
            return;

        case 20:
        case 21:
            GameCanvas.clearInputState();
            break;

        default:
            break;
        }
    }
    
    /**
     * Replaces every sprite image set and the map tiles with those for stageNumber. All
     * GameCanvas.images entries are nulled first, then each index in SpriteKeys.keyIndices is
     * loaded from "/<name>.pak", so sprite types not listed stay null. The map pak name comes from
     * MapConfig.mapFileNames without a ".pak" suffix added.
     */
    private final void loadStageImages(int stageNumber) {
        try {
            // Dropping the old references before System.gc gives the collector a chance to free
            // them before the new paks are decoded.
            for (int i = GameCanvas.images.length - 1; i >= 0; i--)
                GameCanvas.images[i] = null;
            
            System.gc();
            // Each pak is opened, read in full into a new array sized to Draw.packedImages, and
            // closed before the next one opens; loadImage reads from the pak that is currently
            // open.
            for (int i = 0; i < SpriteKeys.keyIndices.length; i++) {
                Draw.loadPak(new StringBuffer().append("/")
                        .append(SpriteKeys.keyNames[SpriteKeys.keyIndices[i]])
                        .append(".pak").toString());
                GameCanvas.images[SpriteKeys.keyIndices[i]] = new Image[Draw.packedImages.length];
                for (int j = 0; j < Draw.packedImages.length; j++)
                    GameCanvas.images[SpriteKeys.keyIndices[i]][j] =
                        Draw.loadImage(j);
                
                new StringBuffer().append("读取需要精灵 :   ").append(i)
                        .toString();
                Draw.closePak();
            }
            
            Draw.loadPak(new StringBuffer().append("/")
                    .append(MapConfig.mapFileNames[stageNumber])
                    .toString());
            // Old tile images are released and collected before the new set is allocated, so both
            // sets need not be in memory at once.
            if (map.images != null) {
                for (int i = map.images.length - 1; i >= 0; i--)
                    map.images[i] = null;
                
                map.images = null;
                System.gc();
            }
            map.images = new Image[Draw.packedImages.length];
            for (int i = 0; i < map.images.length; i++)
                map.images[i] = Draw.loadImage(i);
            
            Draw.closePak();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        System.gc();
    }
    
    /**
     * Builds the stage whose number is in save slot 0. The steps run in this order: lives and
     * score, HUD images, background, TileMap and sprite images, object lists, the map-entry
     * spawns, then the first camera placement and the switch to screen 1.
     */
    private final void enterStage() {
        stageNumber = GameCanvas.getSecondaryInt(0);
        // Stage 8 is the end of the game: nothing is loaded, the save goes back to stage 0 and
        // control passes to state 7.
        if (stageNumber == 8) {
            fadeBanner = null;
            GameCanvas.setSecondaryInt(0, 0);
            GameCanvas.saveSlots(1);
            GameCanvas.queueState(7);
            return;
        }
        // Lives reset on every stage entry, while the score carries over through save slot 1.
        resetLives();
        score = GameCanvas.getSecondaryInt(1);
        paused = false;
        playerX = 0;
        playerY = 0;
        savedX = 0;
        savedY = 0;
        deadX = 0;
        deadY = 0;
        if (playerImages != null) {
            playerImages.clearFrames();
            playerImages = null;
        }
        if (background != null)
            background = null;
        GameCanvas.startLoadingSequence();
        // playerImages was nulled just above, so this block runs on every entry and reloads the
        // HUD art: frames 0 to 12 are HUD pieces, 13 to 22 the ten score digits and 23 the charge
        // icon.
        if (playerImages == null) {
            Draw.loadPak("/gameImage.pak");
            playerImages = new Animation();
            for (int i = 0; i < 13; i++) {
                playerImages.addFrame(Draw.loadImage(i + 0));
                new StringBuffer().append("playerStuImage:")
                        .append(i).toString();
            }

            goldNumberImages = new Animation();
            for (int i = 0; i < 10; i++) {
                goldNumberImages.addFrame(Draw.loadImage(i + 13));
                new StringBuffer().append("goldNumberImage:")
                        .append(i).toString();
            }

            goldImage = new Animation();
            goldImage.addFrame(Draw.loadImage(23));
            Draw.closePak();
        }
        Draw.loadPak("/bg.pak");
        background = Draw.loadImage(0);
        Draw.closePak();
        // Dropping the old map, player and stage object before new TileMap gives the old stage's
        // objects up for collection.
        if (map != null) {
            map = null;
            player = null;
            stageObject = null;
        }
        // The TileMap must exist before loadStageImages, because that method writes map.images.
        map = new TileMap(stageNumber);
        loadStageImages(stageNumber);
        map.setViewport(GameCanvas.screenWidth, GameCanvas.screenHeight);
        sprites = new ObjectRegistry();
        cameraX = 0;
        cameraY = 0;
        // Coins and the player are spawned in a separate first pass. Each coin's level - 1 picks
        // its frame row, and collideWithGroup reads that row as its value: row 0 is worth 10, row
        // 1 is worth 5 and other rows are worth 1.
        for (int i = map.mapEntries.length - 1; i >= 0; i--) {
            if (map.mapEntries[i].label.equals("mapEat_coin"))
                spawnItem(4, map.mapEntries[i].offsetX,
                        map.mapEntries[i].offsetY,
                        map.mapEntries[i].level - 1,
                        map.mapEntries[i].kind == 8 ? 0 : 1, false, 0, 0);
            // Stage 100 gets no player entry here, so player is only set by this loop on other
            // stages.
            if (stageNumber != 100 && map.mapEntries[i].label.equals("player"))
                spawnPlayer(3, map.mapEntries[i].offsetX,
                        map.mapEntries[i].offsetY,
                        map.mapEntries[i].kind == 8 ? (byte) 0 : (byte) 1,
                        (byte) 3, map.mapEntries[i].level);
            new StringBuffer().append("+++++++++++++++ : ")
                    .append(map.mapEntries[i].label).append("\n")
                    .append(map.mapEntries[i].offsetX).append(",")
                    .append(map.mapEntries[i].offsetY).toString();
        }

        // Converts and removes every remaining entry, including the coin and player entries
        // already handled above.
        applyAllAdornings();
        // The camera starts ahead of the player in its facing direction by an eighth of the
        // screen: x 100 facing 0 on a 240-wide screen aims at 130. This call reads player, so the
        // stage needs a "player" entry.
        map.scrollCamera(player.facing == 1 ? player.x - screenWidth / 8
                        : player.x + screenWidth / 8, player.y, 100, 100);
        GameCanvas.clearInputState();
        Draw.effectTime = 100;
        // Play starts on screen 1; sound 1 is restarted from the beginning.
        GameCanvas.setPendingScreenId(1);
        SoundPlayer.stop();
        SoundPlayer.play(1);
    }
    
    // Switches the object to a new state and applies the velocities listed in stateBoxTable.
    private final boolean setState(GameObject gameobject, int state, int dx, int dy) {
        // Restarting at frame 0 lets updateFrame's last-frame test count the new state's frames
        // from the beginning.
        gameobject.frame = 0;
        gameobject.setFrame(state, 0);
        // A state index beyond the row, or a type with a null row, throws here; every state passed
        // in must have an entry for the object's type.
        int row[] = stateBoxTable[gameobject.type][state];
        int flags = row[0];
        // operand is the next unread column after the flags; flags 2 and 4 each consume one
        // column, so the vy column moves to index 2 when a vx column is present.
        int operand = 1;
        // For type 3 state 1, {13, 5, 0}, flag 1 turns the player toward dx before flag 4 sets vx
        // = dx * 5, so dx -1 gives vx -5 with the player facing left.
        if (Draw.hasFlag(flags, 1))
            pushFacing(gameobject, dx);
        if (Draw.hasFlag(flags, 2)) {
            int sign = gameobject.facing == 0 ? 1 : -1;
            operand++;
            // Flag 2 ignores input: facing 0 gives +row[1] and facing 1 gives -row[1].
            gameobject.vx = sign * row[1];
        } else if (Draw.hasFlag(flags, 4)) {
            // Flag 4 is skipped when flag 2 is present, since the else-if makes them exclusive.
            operand++;
            gameobject.vx = dx * row[1];
        }
        // Type 3 state 5, {13, 0, 22}, with dy -1 gives vy = -22, the launch speed of a jump.
        if (Draw.hasFlag(flags, 8))
            gameobject.vy = dy * row[operand++];
        // Flag 16 reads row[operand] without advancing. With flag 4 set it uses row[2]; alone it
        // uses row[1], so {16, 0} sets vy to 0.
        if (Draw.hasFlag(flags, 16))
            gameobject.vy = row[operand];
        return true;
    }
    
    // Advances the animation and follows the state transition listed in frameBoxTable.
    private final void updateFrame(GameObject gameobject, int dx, int dy) {
        // The row is chosen from the object's current state; types or states missing from the
        // table throw.
        int row[] = frameBoxTable[gameobject.type][gameobject.state];
        int flags = row[0];
        // The transition is checked before this tick's advance or animate, so the last frame is
        // shown for at least one tick before the state changes.
        if (Draw.hasFlag(flags, 1)) {
            if (gameobject.frame == gameobject.frames.length - 1)
                setState(gameobject, row[1], dx, dy);
        } else if (Draw.hasFlag(flags, 16) && gameobject.frame == 0) {
            setState(gameobject, row[1], dx, dy);
        }
        // Flags 2 and 4 are not exclusive; rows with 3 both advance and transition, and rows with
        // 4 only animate.
        if (Draw.hasFlag(flags, 2))
            gameobject.advance();
        if (Draw.hasFlag(flags, 4))
            gameobject.animate();
    }
    
    /**
     * One logic tick, driven by GameCanvas.currentScreenId. A key-wait overlay or an open menu
     * freezes everything else. During play, screens 1 and 3 move the camera, the hint banner and
     * all objects. Screen 2 is the continue countdown and 9 is the respawn scroll; 6, 7 and 25 to
     * 27 only wait on timers.
     */
    public final void update() {
        tickCounter++;
        // While the overlay is up, only key 262144 closes it; on every other tick the sound is
        // stopped, so music resumes only when the key closes the overlay.
        if (GameCanvas.waitingForKey) {
            if (GameCanvas.isKeyJustPressed(262144)) {
                GameCanvas.waitingForKey = false;
                SoundPlayer.play(1);
                return;
            }
            SoundPlayer.stop();
            return;
        }
        // While a menu is open, only the menu is updated. Results -2 and 0 both clear input, drop
        // the menu data and rebuild the in-game menu items.
        if (GameCanvas.menuData != null) {
            switch (GameCanvas.updateState()) {
            case -2:
                GameCanvas.clearInputState();
                GameCanvas.menuData = null;
                openMenu();
                return;

            case 0:
                GameCanvas.clearInputState();
                GameCanvas.menuData = null;
                openMenu();
                break;

            default:
                break;
            }
            return;
        }
        
        switch (GameCanvas.currentScreenId) {
        // Screen 3 is the door cutscene; it shares the play update so the camera and objects keep
        // moving, while updatePlayers ignores input on it.
        case 1:
        case 3:
            // Key 65536 opens menu 2 and returns at once, so no objects move on that tick.
            if (GameCanvas.isKeyJustPressed(65536)) {
                GameCanvas.setupMenu(2, 0, 0);
                return;
            }
            if (GameCanvas.isKeyJustPressed(131072))
                GameCanvas.pauseGame(true);
            // These two counters shift opposite to the map camera's movement, cameraX by 2 and
            // cameraY by 1 per tick, each wrapping at one screen width: with width 240, cameraX
            // runs 0, -2, … -238, then -240 wraps to 0.
            if (TileMap.cameraX > lastCameraTick) {
                if ((cameraX -= 2) <= -screenWidth)
                    cameraX = 0;
                if (--cameraY <= -screenWidth)
                    cameraY = 0;
                lastCameraTick = TileMap.cameraX;
            }
            if (TileMap.cameraX < lastCameraTick) {
                if ((cameraX += 2) >= screenWidth)
                    cameraX = 0;
                if (++cameraY >= screenWidth)
                    cameraY = 0;
                lastCameraTick = TileMap.cameraX;
            }
            // The camera follows the player except in state 31, the landing after a cannon launch.
            if (player != null && player.state != 31)
                map.scrollCamera(player.x, player.y, 50, 50);
            // With a screen width of 240, flashX goes 240, 215, … 140, then 115, which is clamped
            // to 120 on the fifth tick. On the way out the banner moves until it passes 240, and
            // phase 3 ends it one tick later.
            if (flashActive) {
                if (flashPhase == 0) {
                    if ((flashX -= 25) <= flashMinX) {
                        flashX = flashMinX;
                        flashPhase = 1;
                    }
                } else if (flashPhase == 1) {
                    if ((flashTimer -= 2) <= 0) {
                        flashTimer = -1;
                        flashPhase = 2;
                    }
                } else if (flashPhase == 2) {
                    if ((flashX += 25) > screenWidth) {
                        flashX = screenWidth + 1;
                        flashPhase = 3;
                    }
                } else {
                    flashActive = false;
                }
            }
            updateSlide();
            updateSprites();
            return;
            
        case 2:
            // The countdown steps once per 20 ticks of Draw.tick. The key test below runs on every
            // tick, so a continue can be chosen between steps.
            if (Draw.tick % 20 == 0) {
                if (deadCountdown-- < 0)
                    GameCanvas.switchScreen(2);
                else
                    new StringBuffer().append("时间在走: ")
                            .append(deadCountdown).toString();
            }
            // Choosing continue restores full lives and goes to screen 9, which, with deadPending
            // set, scrolls back and respawns the player at the stage start point.
            if (GameCanvas.isKeyJustPressed(327712)) {
                resetLives();
                paused = true;
                deadPending = true;
                GameCanvas.setPendingScreenId(9);
            } else if (GameCanvas.isKeyJustPressed(131072)) {
                GameCanvas.switchScreen(2);
            }
            updateSlide();
            return;
            
        case 6:
            if (fadeBanner != null && fadeBanner.updateScroll()) {
                GameCanvas.queueState(7);
                return;
            }
            break;
            
        case 7:
            // The pre-increment ends the screen when sceneTick becomes 41.
            if (++sceneTick > 40) {
                GameCanvas.queueScreen(2, 1);
                return;
            }
            break;
            
        case 9:
            if (!deadPending) {
                if (Draw.hasFlag(0, 2)) {
                    map.scrollCamera(hudOffset += 8, 0, 25, 25);
                    if (hudOffset >= player.x && Draw.hasFlag(0, 4)) {
                        paused = false;
                        GameCanvas.setPendingScreenId(1);
                    }
                }
                if (Draw.hasFlag(0, 4)) {
                    map.scrollCamera(hudOffset -= 8, 0, 25, 25);
                    if (hudOffset <= player.x && Draw.hasFlag(0, 2)) {
                        paused = false;
                        GameCanvas.setPendingScreenId(1);
                    }
                }
            } else {
                // Respawn path: the camera scrolls toward x = panelX (0) on the spawn row until it
                // reaches the left edge, then the player is rebuilt at playerX and playerY.
                map.scrollCamera(panelX, playerY, 10, 10);
                if (TileMap.cameraX <= panelX) {
                    int respawnX = playerX;
                    int respawnY = playerY;
                    spawnEffect(9, 0, respawnX, respawnY, 0, (byte) 4, 0, 0);
                    if (stageNumber != 100) {
                        // The fresh player starts facing 0 in state 12; stage 100 gets no new
                        // player, but the next lines still read player.
                        spawnPlayer(3, respawnX, respawnY, (byte) 0, (byte) 3, 0);
                        setState(player, 12, 0, 0);
                    }
                    // updatePlayers decrements data[1] each tick and blinks the player while it
                    // stays above 0, and collideWithGroup applies damage only once it is 0 or
                    // less. 66 therefore gives 65 ticks of blinking invulnerability.
                    player.data[1] = 66;
                    paused = false;
                    GameCanvas.setPendingScreenId(1);
                    deadPending = false;
                }
            }
            updateSprites();
            return;
            
        case 20:
            return;
            
        case 21:
            return;
            
        case 25:
            // These timed screens move on when Draw.tick is a multiple of 40 or 60, so the wait
            // lasts at most that many ticks from entry.
            if (Draw.tick % 40 == 0) {
                GameCanvas.setPendingScreenId(1);
                return;
            }
            break;
            
        case 26:
            if (Draw.tick % 40 == 0) {
                GameCanvas.queueState(1);
                return;
            }
            break;
            
        case 27:
            if (Draw.tick % 60 == 0)
                GameCanvas.switchScreen(2);
            break;

        default:
            break;
        }
    }
    
    /**
     * Runs once per tick while the stage is active, in a fixed order. Decorations and forces come
     * first, then each object list. Draw.tickEffect and the shake run last.
     */
    private final void updateSprites() {
        // Decorations (list 1) have a visibility margin of 60 pixels, but only those within 30
        // pixels of the view are stepped.
        int i1 = ObjectRegistry.objectLists[1].length;
        while (--i1 >= 0) {
            GameObject gameobject = ObjectRegistry.objectLists[1][i1];
            clampVisibility(gameobject, 60);
            // The sign's frame row is param + 2 while the player approaches and param + 1 while
            // the player leaves. Phase 1 waits until advance returns true and the player is more
            // than 70 pixels away, and phase 2 finishes the row and rests at frame 0.
            if (gameobject.x > TileMap.cameraX - 30 && gameobject.x < TileMap.cameraX +
                TileMap.screenWidth + 30) {
                switch (gameobject.type) {
                case 20:
                    if (player != null) {
                        if (gameobject.phase == 0) {
                            if (Math.abs(player.x - gameobject.x) <= 70) {
                                gameobject.setFrame(gameobject.param + 2, 0);
                                gameobject.phase = 1;
                            }
                        } else if (gameobject.phase == 1) {
                            if (gameobject.advance() && Math.abs(player.x - gameobject.x) > 70) {
                                gameobject.setFrame(gameobject.param + 1, 0);
                                gameobject.phase = 2;
                            }
                        } else if (gameobject.phase == 2 && gameobject.advance()) {
                            gameobject.setFrame(0, 0);
                            gameobject.phase = 0;
                        }
                    }
                    break;

                case 21:
                case 22:
                    gameobject.animate();
                    break;

                default:
                    break;
                }
            }
        }
        // Forces (list 0) are invisible markers. Type 0 blocks the player like a wall, type 1 only
        // hides, and type 2 ends the stage.
        int j1 = ObjectRegistry.objectLists[0].length;
        while (--j1 >= 0) {
            GameObject gameobject1 = ObjectRegistry.objectLists[0][j1];
            switch (gameobject1.type) {
            case 0:
                if (gameobject1.visible)
                    gameobject1.visible = false;
                // The wall acts only when the force overlaps the player list (3) or list 8 and a
                // player exists.
                if (!collideWithGroup(gameobject1, 1, 3, 1, false, (byte) 0, (short) 0)
                        && !collideWithGroup(gameobject1, 1, 8, 1, false, (byte) 0, (short) 0)
                        || player == null)
                    break;
                // In states 2 and 4 the player is crouching or crawling, so the wall clears the
                // player's direction flags instead of pushing.
                if (player.type == 3 && (player.state == 2 || player.state == 4)) {
                    player.setDirectionFlags(false, false);
                } else if (player.x + player.vx >= leftEdge(gameobject1, 1) &&
                           player.x <= gameobject1.x + gameobject1.hitX(1) +
                           (gameobject1.hitWidth(1) >> 1)) {
                    // The force box is split at its centre. A player at or left of the centre is
                    // pinned to the left edge, and one right of it to the right edge. With x 100,
                    // hitX -20 and width 40, the edges are 80 and 120: a player at 95 moving by 3
                    // is set to 80. data[0] remembers the player's facing, so
                    // setDirectionFlags(true, false) runs only when the player pushes the same way
                    // as the last time.
                    if (player.facing == gameobject1.data[0])
                        player.setDirectionFlags(true, false);
                    player.setPosition(leftEdge(gameobject1, 1), player.y);
                    gameobject1.data[0] = player.facing;
                } else if (player.x + player.vx <= rightEdge(gameobject1, 1) &&
                           player.x > gameobject1.x + gameobject1.hitX(1) +
                           (gameobject1.hitWidth(1) >> 1)) {
                    if (player.facing == gameobject1.data[0])
                        player.setDirectionFlags(true, false);
                    player.setPosition(rightEdge(gameobject1, 1), player.y);
                    gameobject1.data[0] = player.facing;
                } else {
                    player.setDirectionFlags(false, false);
                }
                break;

            case 1:
                if (gameobject1.visible)
                    gameobject1.visible = false;
                break;

            case 2:
                if (gameobject1.visible)
                    gameobject1.visible = false;
                // Touching a stage force saves its target stage and the current score, then queues
                // state 4, which reloads through enterStage; updateTriggers uses the same sequence
                // for doors.
                if (collideWithGroup(gameobject1, 2, 3, 1, false, (byte) 0, (short) 0)) {
                    stageNumber = gameobject1.param;
                    new StringBuffer().append("curStageNumber: ")
                            .append(stageNumber).toString();
                    GameCanvas.setSecondaryInt(0, stageNumber);
                    GameCanvas.setSecondaryInt(1, score);
                    new StringBuffer().append("存入当前关卡: ")
                            .append(stageNumber).toString();
                    GameCanvas.queueState(4);
                    GameCanvas.saveSlots(1);
                }
                break;

            default:
                break;
            }
        }
        // Runs in this order on purpose: items come after players, so a carried money bag copies
        // the player's position from this tick. Stools come after players too, so a player
        // standing on one is moved again after its own step.
        updateEnemies();
        updateExtras();
        updatePlayers();
        updateProjectiles();
        updateItems();
        updateSpikes();
        updateEffects();
        updateTriggers();
        updateLifts();
        updateAwls();
        updateEchoes();
        updateStools();
        Draw.tickEffect();
        GameCanvas.updateShake();
    }
    
    /**
     * Adds a decoration to list 1 at the given frame row; a failure is caught and the sprite key
     * name for objType is printed, so objType must also be a valid keyNames index.
     */
    private final void spawnDecoration(int objType, int offsetX, int offsetY,
            int frame, byte direction, byte flags) {
        try {
            GameObject gameobject = GameObject.create(objType, offsetX, offsetY, (byte) 0);
            if (direction == 1)
                gameobject.setDirection(1);
            gameobject.setFrame(frame, 0);
            ObjectRegistry.addObject(1, gameobject);
        } catch (Exception exception) {
            System.out.println(new StringBuffer()
                                .append(SpriteKeys.keyNames[objType])
                                .append("!!!!!!!!!!!!!").toString());
        }
    }
    
    /**
     * Adds a force to list 0. Type 2 stores the target stage in param, and every force gets a
     * one-byte data array, which a type 0 wall uses to remember the player's facing.
     */
    private final void spawnDirected(int objType, int offsetX, int offsetY, int frame,
            byte direction, byte param, byte flags) {
        GameObject gameobject = GameObject.create(objType, offsetX, offsetY, flags);
        if (direction == 1) {
            gameobject.facing = 1;
            gameobject.setDirection(1);
        } else {
            gameobject.facing = 0;
        }
        if (objType == 2)
            gameobject.param = param;
        gameobject.setFrame(frame, 0);
        gameobject.data = new byte[1];
        ObjectRegistry.addObject(0, gameobject);
    }
    
    /**
     * Forwards to spawnDirected with param 0 and flags 0.
     */
    private final void spawnAt(int objType, int offsetX, int offsetY, int frame,
            byte direction, byte flags) {
        spawnDirected(objType, offsetX, offsetY, frame, direction, (byte) 0, (byte) 0);
    }
    
    /**
     * Both values are 8, the same cap the coin bonus in collideWithGroup enforces.
     */
    private final void resetLives() {
        maxLives = 8;
        lives = 8;
    }
    
    /**
     * Builds the player as type 3 with flags 3 in list 3, whatever objType and flags are passed,
     * and makes it the shared player reference. data[0] holds the input-lock ticks, data[1] the
     * invulnerability ticks and data[2] a counter decremented each tick down to -1.
     */
    private final void spawnPlayer(int objType, int x, int y, byte direction,
            byte flags, int frame) {
        GameObject gameobject = GameObject.create(3, x, y, (byte) 3);
        gameobject.data = new byte[3];
        player = gameobject;
        if (direction == 1)
            gameobject.setDirection(1);
        // 15 by 30 is the standing box; crouching (state 2) shrinks it to 15 by 15, and idle
        // (state 0) restores it.
        gameobject.setHitBox(15, 30);
        gameobject.setFrame(frame, 0);
        // This spawn point becomes the respawn target used by screen 9.
        playerX = x;
        playerY = y;
        liftBusy = false;
        ObjectRegistry.addObject(3, gameobject);
    }
    
    /**
     * Player state machine for one tick: each case reads dx and dy (-1, 0 or 1) and may call
     * setState. Within a case, later checks override earlier ones in the same tick. After the
     * switch, falling off the map costs a life and updateObject applies gravity and movement.
     */
    private final void updateActorState(GameObject gameobject, int dx, int dy) {
        switch (gameobject.state) {
        case 0:
            // Idle always restores the standing hit box, so leaving a crouch through any path ends
            // up full height again.
            gameobject.setHitBox(15, 30);
            gameobject.vx = 0;
            if (dx != 0)
                setState(gameobject, 1, dx, dy);
            // Down while overlapping a lift (list 12) with collision value 1 half a tile below
            // steps 2 pixels down and boards the lift in state 24. Otherwise down means crouch.
            if (dy == 1) {
                if (collideWithGroup(player, 1, 12, 1, false, (byte) 0, (short) 0) &&
                    map.getCollision(gameobject.x, gameobject.y + (map.tileHeight >> 1)) == 1) {
                    gameobject.setPosition(gameobject.x, gameobject.y + 2);
                    setState(player, 24, 0, 0);
                } else {
                    setState(gameobject, 2, dx, dy);
                }
                liftBusy = false;
            }
            // Up on a lift with free space below (collision 0) boards it; otherwise up starts the
            // straight jump, state 20.
            if (dy == -1) {
                if (collideWithGroup(player, 1, 12, 1, false, (byte) 0, (short) 0) &&
                    map.getCollision(gameobject.x, gameobject.y + (map.tileHeight >> 1)) == 0) {
                    setState(player, 24, 0, 0);
                } else {
                    setState(gameobject, 20, dx, dy);
                }
                liftBusy = false;
            }
            // Runs after the single-key checks, so holding a direction with up gives the forward
            // jump, state 5, instead of state 1 or 20.
            if (dx != 0 && dy == -1)
                setState(gameobject, 5, dx, dy);
            // updateObject adds 3 to vy every tick, so a vy above 3 means more than one tick's
            // gravity has built up; the player is then treated as falling, state 21.
            if (gameobject.vy > 3)
                setState(gameobject, 21, dx, dy);
            break;

        case 1:
            // Walking speed is 5 pixels per tick in the input direction, applied every tick rather
            // than only once by setState.
            gameobject.vx = dx * 5;
            if (dx == 0)
                setState(gameobject, 0, dx, dy);
            if (dy == 1) {
                setState(gameobject, 2, dx, dy);
                liftBusy = false;
            }
            if (dy == -1) {
                setState(gameobject, 20, dx, dy);
                liftBusy = false;
            }
            if (dx != 0 && dy == -1)
                setState(gameobject, 5, dx, dy);
            if (gameobject.vy > 3)
                setState(gameobject, 21, dx, dy);
            // A dust puff is spawned on every even frame of the walk animation.
            if (gameobject.frame % 2 == 0)
                spawnEffect(11, 0, gameobject.x, gameobject.y,
                            gameobject.facing, (byte) 2, 0, 0);
            break;

        case 2:
            gameobject.vx = 0;
            // Crouching halves the hit box height from 30 to 15, so low hazards can pass over the
            // player.
            gameobject.setHitBox(15, 15);
            // Standing up needs up pressed, no vertical motion and no overlap with a force marker
            // (list 0).
            if (!collideWithGroup(gameobject, 1, 0, 1, true, (byte) 0, (short) 0) && dy == -1 &&
                gameobject.vy == 0)
                setState(gameobject, 0, dx, dy);
            if (dx != 0)
                setState(gameobject, 4, dx, dy);
            break;

        case 3:
            gameobject.vx = 0;
            break;

        case 4:
            // Crawling moves 2 pixels per tick. Releasing the direction or turning around resets
            // the crawl to the crouch row at frame 2.
            gameobject.vx = dx << 1;
            if (dx == 0 || pushFacing(gameobject, dx))
                gameobject.setFrame(2, 2);
            break;

        case 5:
            // The forward jump keeps a fixed 6 pixels per tick in the facing direction; input only
            // matters for the switch to a slam.
            gameobject.vx = gameobject.facing == 0 ? 6 : -6;
            // vy of 0 or more marks the top of the jump, where the falling half, state 6, takes
            // over.
            if (gameobject.vy >= 0)
                setState(gameobject, 6, dx, dy);
            if (dy == 1)
                setState(gameobject, 25, dx, dy);
            break;

        case 6:
            gameobject.vx = gameobject.facing == 0 ? 6 : -6;
            // vy at 0 or less after the gravity and movement of the last tick is taken as a
            // landing; a landing puff (frame 1) follows.
            if (gameobject.vy <= 0) {
                setState(gameobject, 0, dx, dy);
                spawnEffect(11, 1, gameobject.x, gameobject.y,
                            gameobject.facing, (byte) 2, 0, 0);
            }
            if (dy == 1)
                setState(gameobject, 25, dx, dy);
            break;

        case 7:
            // Knock-back drifts 2 pixels per tick away from the facing direction, while the -8 vy
            // from setState lifts the player, until vertical motion stops.
            gameobject.vx = gameobject.facing == 0 ? -2 : 2;
            if (gameobject.vy == 0)
                setState(gameobject, 0, 0, 0);
            break;

        case 9:
            // At the last frame of the death animation the player is removed, and play moves to
            // the continue screen (2).
            if (gameobject != null &&
                gameobject.frame == gameobject.frames.length - 1) {
                if (gameobject.linked != null)
                    ObjectRegistry.clearLinks(gameobject);
                sprites.removeObject(3, gameobject);
                if (GameCanvas.currentScreenId == 1)
                    GameCanvas.setPendingScreenId(2);
            }
            break;

        case 10:
            // The dash (state 10) stops when the player reaches the stage object's box 2, which
            // keeps a dash from running past the exit.
            if (stageObject != null &&
                ObjectRegistry.overlaps(stageObject, 2, gameobject, 1)) {
                setState(gameobject, 0, 0, 0);
                break;
            }
            gameobject.vx = gameobject.facing == 0 ? 8 : -8;
            // A dash into an enemy (list 5) or list 14 stuns both sides for 4 ticks through
            // collideWithGroup, then recoils the player into state 28.
            if (collideWithGroup(gameobject, 2, 5, 1, false, (byte) 4, (short) 0) ||
                collideWithGroup(gameobject, 2, 14, 1, false, (byte) 4, (short) 0))
                setState(gameobject, 28, dx, dy);
            // A dust puff appears once per dash cycle: on frame 1 when the object's timer is 0.
            if (gameobject.frame == 1 && gameobject.timer == 0)
                spawnEffect(11, 2, gameobject.x, gameobject.y,
                            gameobject.facing, (byte) 2, 0, 0);
            break;

        case 15:
            // States 15 to 18 are the carrying versions of idle, walk, jump and fall; updateObject
            // keeps the linked object 33 pixels above the player in these states.
            gameobject.vx = 0;
            if (dx != 0)
                setState(gameobject, 16, dx, dy);
            if (dy == -1)
                setState(gameobject, 17, dx, dy);
            if (gameobject.vy > 0)
                setState(gameobject, 18, dx, dy);
            break;

        case 16:
            gameobject.vx = dx * 5;
            if (dx == 0)
                setState(gameobject, 15, dx, dy);
            if (dy == -1)
                setState(gameobject, 17, dx, dy);
            if (gameobject.vy > 0)
                setState(gameobject, 18, dx, dy);
            break;

        case 17:
            gameobject.vx = dx * 6;
            if (gameobject.vy >= 0)
                setState(gameobject, 18, dx, dy);
            break;

        case 18:
            gameobject.vx = dx * 6;
            if (gameobject.vy == 0)
                setState(gameobject, 15, dx, dy);
            break;

        case 19:
            gameobject.vx = 0;
            // The throw state puts the carried object 33 pixels above, sends it into its own state
            // 5 and breaks the link, so it flies on alone.
            if (gameobject.linked != null) {
                gameobject.linked.setPosition(gameobject.x, gameobject.y - 33);
                setState(gameobject.linked, 5, dx, dy);
                ObjectRegistry.clearLinks(gameobject);
            }
            break;

        case 20:
            // The straight jump still allows air control at 6 pixels per tick and becomes the
            // fall, state 21, at its peak.
            gameobject.vx = dx * 6;
            if (gameobject.vy >= 0)
                setState(gameobject, 21, dx, dy);
            break;

        case 21:
            gameobject.vx = dx * 6;
            // vy == 3 also counts as landed: it is exactly one tick of gravity added to a vy of 0.
            if (gameobject.vy <= 0 || gameobject.vy == 3) {
                setState(gameobject, 0, dx, dy);
                spawnEffect(11, 1, gameobject.x, gameobject.y,
                            gameobject.facing, (byte) 2, 0, 0);
            }
            if (dy == 1)
                setState(gameobject, 25, dx, dy);
            break;

        case 22:
            // At frame 2 this state hits enemies (list 5) with a 2-tick stun.
            gameobject.vx = dx * 6;
            if (gameobject.frame == 2)
                collideWithGroup(gameobject, 2, 5, 1, false, (byte) 2, (short) 0);
            break;

        case 23:
            // The death hop uses moveStep without tile collision (updateObject skips moveObject in
            // state 23), so the player falls through the floor and is removed 30 pixels below the
            // view.
            gameobject.moveStep();
            if (gameobject != null && gameobject.y >
                TileMap.cameraY + TileMap.screenHeight + 30) {
                if (gameobject.linked != null)
                    ObjectRegistry.clearLinks(gameobject);
                sprites.removeObject(3, gameobject);
                if (GameCanvas.currentScreenId == 1)
                    GameCanvas.setPendingScreenId(2);
            }
            break;

        case 24:
            // On a lift the animation moves only while up or down is held, and vy is twice dy,
            // because updateObject adds no gravity in state 24.
            if (dy != 0)
                gameobject.animate();
            gameobject.vy = dy << 1;
            // liftBusy limits this extra movement call to once until it is cleared, on top of the
            // updateObject call at the end of this method.
            if (!liftBusy) {
                updateObject(gameobject, dx, dy, true);
                liftBusy = true;
            }
            // Leaving the lift's box ends the ride.
            if (!collideWithGroup(player, 1, 12, 1, false, (byte) 0, (short) 0))
                setState(player, 0, 0, 0);
            break;

        case 25:
            // The slam forces vy to 20 each tick and leaves one afterimage per tick.
            gameobject.vy = 20;
            addEcho(gameobject, 1, 1);
            if (collideWithGroup(gameobject, 2, 5, 1, false, (byte) 4, (short) 0)) {
                setState(gameobject, 26, dx, dy);
                spawnEffect(11, 1, gameobject.x, gameobject.y,
                            gameobject.facing, (byte) 2, 0, 0);
            }
            // Any tile collision value other than -1 one pixel below ends the slam with a screen
            // shake. The y + 1 < mapHeight check keeps the lookup inside the map.
            if (gameobject.y + 1 < map.mapHeight && map.getCollision(gameobject.x, gameobject.y + 1) != -1) {
                setState(gameobject, 26, dx, dy);
                GameCanvas.startShake(6, 0, 6);
            }
            break;

        case 26:
            // State 26 starts with vy -5 from setState; once that small bounce peaks, four puffs
            // go out and state 27 waits for the landing.
            if (gameobject.vy >= 0) {
                int puff = 0;
                // puff is 1 to 4 inside the loop. Puffs go at x + 20 and x + 40 facing 0, and at x -
                // 30 and x - 40 facing 1.
                while (puff++ < 4)
                    spawnEffect(11, 0, gameobject.x + (puff <= 2 ? puff * 20 : puff * -10),
                            gameobject.y, puff <= 2 ? 0 : 1, (byte) 3, 0, 0);
                setState(gameobject, 27, dx, dy);
            }
            break;

        case 27:
            if (gameobject.vy == 0)
                setState(gameobject, 0, dx, dy);
            break;

        case 28:
            gameobject.vx = gameobject.facing == 0 ? -4 : 4;
            if (gameobject.vy >= 0)
                setState(gameobject, 29, dx, dy);
            break;

        case 29:
            gameobject.vx = gameobject.facing == 0 ? -4 : 4;
            if (gameobject.vy == 0)
                setState(gameobject, 0, dx, dy);
            break;

        case 30:
            // After a cannon launch, an upward shot (switchState 0) lands when vy reaches 0, and a
            // sideways shot (4 or 8) lands when either speed reaches 0. While still flying, the
            // player hits enemies with a 4-tick stun.
            if (switchState == 0 && gameobject.vy == 0) {
                setState(gameobject, 31, 0, 0);
                GameCanvas.startShake(6, 0, 6);
            } else if (switchState == 4 &&
                   (gameobject.vx == 0 || gameobject.vy == 0)) {
                setState(gameobject, 31, 0, 0);
                GameCanvas.startShake(6, 0, 6);
            } else if (switchState == 8 &&
                   (gameobject.vx == 0 || gameobject.vy == 0)) {
                setState(gameobject, 31, 0, 0);
                GameCanvas.startShake(6, 0, 6);
            } else {
                collideWithGroup(gameobject, 2, 5, 1, false, (byte) 4, (short) 0);
            }
            break;

        case 32:
            // The charge attack fires once, when the animation reaches its sixth-from-last frame.
            // It shakes the screen, knocks every enemy inside the view into state 2 with vy -15,
            // shatters every stone in view and throws every door in view upward.
            chargeTimer = 0;
            if (player.frame == player.frames.length - 6) {
                GameCanvas.startShake(6, 0, 6);
                // Only enemies whose x and y lie inside the current camera rectangle are affected.
                for (int kx = ObjectRegistry.objectLists[5].length - 1; kx >= 0; kx--) {
                    GameObject enemy;
                    if ((enemy = ObjectRegistry.objectLists[5][kx]).x >=
                        TileMap.cameraX && enemy.x <= TileMap.cameraX +
                        TileMap.screenWidth && enemy.y >= TileMap.cameraY &&
                        enemy.y <= TileMap.cameraY + TileMap.screenHeight) {
                        setState(enemy, 2, 0, 0);
                        enemy.vy = -15;
                    }
                }

                // A stone in view becomes 8 falling pieces with random frame rows 2 to 5, and is
                // removed; the first three pieces get leftward speeds and the rest rightward ones.
                int idx = ObjectRegistry.objectLists[11].length;
                while (--idx >= 0) {
                    GameObject prop;
                    if ((prop = ObjectRegistry.objectLists[11][idx]).type == 27 &&
                        prop.x >= TileMap.cameraX &&
                        prop.x <= TileMap.cameraX + TileMap.screenWidth &&
                        prop.y >= TileMap.cameraY &&
                        prop.y <= TileMap.cameraY + TileMap.screenHeight) {
                        for (int ix = 0; ix < 8; ix++) {
                            spawnProp(27, prop.x, prop.y - (prop.hitHeight(1) >> 1),
                                Draw.randomRange(2, 5), 0, (byte) 3, 0,
                                ix < 3 ? Draw.randomRange(-6, 0) : Draw.randomRange(0, 6),
                                Draw.randomRange(-6, -12));
                        }

                        sprites.removeObject(11, prop);
                    }
                    // A door in view is launched with vy -25, which starts its phase cycle in
                    // updateStools; a player touching it is launched too, with vy -26.
                    if (prop.type == 29 &&
                        prop.x >= TileMap.cameraX &&
                        prop.x <= TileMap.cameraX + TileMap.screenWidth &&
                        prop.y >= TileMap.cameraY &&
                        prop.y <= TileMap.cameraY + TileMap.screenHeight) {
                        if (collideWithGroup(prop, 1, 3, 1, false, (byte) 0, (short) 0))
                            gameobject.vy = -26;
                        prop.vy = -25;
                    }
                }
            }
            break;

        default:
            break;
        }
        // Falling 10 pixels below the map bottom costs a life. The object is removed and unlinked
        // first; handleDeath then records the place and starts the respawn.
        if (gameobject != null && gameobject.y >= map.mapHeight + 10) {
            sprites.removeObject(3, gameobject);
            if (gameobject.linked != null)
                ObjectRegistry.clearLinks(gameobject);
            handleDeath(gameobject, 3);
        }
        // Gravity, facing, tile movement and the screen-edge clamp run for every state, after the
        // state logic above.
        updateObject(gameobject, dx, dy, true);
    }
    
    /**
     * Returns true and turns the object with setDirection(1) only when dx points opposite to its
     * facing: facing 0 with dx -1, or facing 1 with dx 1. dx of 0 never turns it.
     */
    private static boolean pushFacing(GameObject gameobject, int dx) {
        if (dx != 0 && (gameobject.facing == 0 && dx < 0 ||
            gameobject.facing == 1 && dx > 0)) {
            gameobject.setDirection(1);
            return true;
        }
        return false;
    }
    
    private final boolean updateObject(GameObject gameobject, int dx, int dy,
                    boolean flag) {
        // Gravity is 3 per tick, except on a lift (24), during the slam (25, which sets its own
        // vy) and during the cannon flight and landing (30, 31).
        if (gameobject.state != 24 && gameobject.state != 25 &&
            gameobject.state != 30 && gameobject.state != 31)
            gameobject.vy += 3;
        // In these free-moving states the player turns with the input on every tick, even with no
        // state change.
        switch (gameobject.state) {
        case 0:
        case 1:
        case 5:
        case 6:
        case 15:
        case 16:
        case 17:
        case 18:
        case 20:
        case 21:
            pushFacing(gameobject, dx);
            break;

        default:
            break;
        }
        // Cannon flight moves with a null list argument, death (23) skips this tile step (it moves
        // only by moveStep inside its case), and all other states pass list 11 to moveObject.
        if (gameobject.state == 30)
            map.moveObject(gameobject, null);
        else if (gameobject.state != 23)
            map.moveObject(gameobject, new int[] { 11 });
        // A dash whose vx was cut to 0 by the move, for example against a wall, turns into the
        // recoil.
        if (gameobject.state == 10 && gameobject.vx == 0)
            setState(gameobject, 28, 0, 0);
        // A slam that stopped vertically in the move also ends in state 26 with a shake; this
        // catches landings that the collision probe in the case missed.
        if (gameobject.state == 25 && gameobject.vy == 0) {
            setState(gameobject, 26, dx, dy);
            GameCanvas.startShake(6, 0, 6);
        }
        // A carried object is pinned 33 pixels above the carrier, its vy is cleared so it does not
        // fall, and it is turned to match the carrier's facing.
        if (gameobject.linked != null)
            switch (gameobject.state) {
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                gameobject.linked.setPosition(gameobject.x,
                        gameobject.y - 33);
                gameobject.linked.vy = 0;
                if (gameobject.facing != gameobject.linked.facing)
                    gameobject.linked.setDirection(1);
                break;

            default:
                break;
            }
        // During play, objects are kept 5 pixels inside the view: with the camera at 200 and a
        // width of 240, x stays between 205 and 435.
        if (GameCanvas.currentScreenId == 1) {
            if (gameobject.x + gameobject.vx <= TileMap.cameraX + 5)
                gameobject.setPosition(TileMap.cameraX + 5,
                        gameobject.y);
            
            if (gameobject.x + gameobject.vx >= TileMap.cameraX +
                TileMap.screenWidth - 5)
                gameobject.setPosition(TileMap.cameraX +
                        TileMap.screenWidth - 5,
                        gameobject.y);
        }
        return true;
    }
    
    /**
     * Costs one life for a fall out of the map. With lives left it records the death point,
     * removes the player and sets up the respawn on screen 9. At 0 lives it queues the continue
     * state while playing.
     */
    private final void handleDeath(GameObject gameobject, int listIndex) {
        // lives never stays below 0 after this; at 0 the player is not removed here, and outside
        // screen 1 nothing else happens.
        if (--lives <= 0) {
            lives = 0;
            if (GameCanvas.currentScreenId == 1) {
                GameCanvas.queueState(2);
                return;
            }
        } else {
            // player is read here, so the shared reference must still point at the fallen actor.
            deadX = player.x;
            deadY = player.y;
            new StringBuffer().append("死亡坐标remmenberPlayerDeadXPos ： ")
                               .append(deadX).toString();
            new StringBuffer().append("死亡坐标remmenberPlayerDeadYPos ： ")
                               .append(deadY).toString();
            sprites.removeObject(3, gameobject);
            GameCanvas.setPendingScreenId(9);
            paused = true;
            deadPending = true;
        }
    }
    
    /**
     * Moves value toward 0 by step without crossing it: decay(7, 3) = 4, decay(2, 3) = 0,
     * decay(-7, 3) = -4, decay(0, step) = 0.
     */
    private static int decay(int value, int step) {
        int result = value + (value > 0 ? -1 : 1) * step;
        if (value > 0 && result >= 0 || value < 0 && result <= 0)
            return result;
        return 0;
    }
    
    // Leaves a blinking afterimage of the object at its current position.
    private final void addEcho(GameObject gameobject, int length, int rate) {
        // The echo copies the source's type, position, state row, frame and facing, and it is not
        // stepped itself. With param 2 and phase 1, updateEchoes shows it for param 2, 1 and 0 on
        // ticks where Draw.tick % 3 is not 0, and removes it on the fourth pass.
        GameObject echo = GameObject.create(gameobject.type, gameobject.x,
                                            gameobject.y, (byte) 1);
        echo.param = 2;
        echo.phase = 1;
        echo.setFrame(gameobject.state, gameobject.frame);
        if (gameobject.facing == 1)
            echo.setDirection(1);
        // The echo is inserted at index 0 of list 13 instead of going through addObject.
        ObjectRegistry.objectLists[13] = GameObject.resize(
                                        ObjectRegistry.objectLists[13], 0, 1);
        ObjectRegistry.objectLists[13][0] = echo;
    }
    
    /**
     * Adds a walking enemy to list 5. data[0] holds the stun ticks, data[1] the AI wait, which
     * starts at 10, data[2] marks whether the attack effect was spawned, and data[4] the jitter
     * count. The hit box is 10 by 20.
     */
    private final void spawnEnemy(int objType, int offsetX, int offsetY,
                    int direction) {
        try {
            GameObject gameobject = GameObject.create(objType, offsetX, offsetY, (byte) 2);
            if (direction == 1)
                gameobject.setDirection(1);
            gameobject.data = new byte[5];
            gameobject.data[1] = 10;
            gameobject.data[2] = 0;
            gameobject.data[3] = 0;
            gameobject.shortData = new short[4];
            gameobject.intData = new int[1];
            gameobject.setHitBox(10, 20);
            ObjectRegistry.addObject(5, gameobject);
        } catch (Exception exception) {
            exception.printStackTrace();
            System.out.println(SpriteKeys.keyNames[objType]);
        }
    }
    
    /**
     * Enemy decision step. While data[1] counts down from its last value, the enemy only reacts to
     * force markers (list 0), such as direction changers. When it drops below 0, a new wait of 10
     * to 15 ticks is drawn and the enemy picks its next state.
     */
    private final void updateEnemyAi(GameObject gameobject, int stateFlags) {
        if (--gameobject.data[1] >= 0) {
            collideWithGroup(gameobject, 1, 0, 1, false, (byte) 0, (short) 0);
            return;
        }
        gameobject.data[1] = (byte) Draw.randomRange(10, 15);
        byte roll = (byte) Draw.randomRange(0, 1);
        switch (gameobject.type) {
        // Type 16 attacks (state 8) when the player is within 35 pixels horizontally during play,
        // with a roll of 0 or 1 out of 0 to 2, and otherwise goes idle.
        case 16:
            if (player != null &&
                Math.abs(player.x - gameobject.x) <= 35 &&
                GameCanvas.currentScreenId == 1)
                setState(gameobject, Draw.randomRange(0, 2) <= 1 ? 8 : 0, 0, 0);
            // 0x102 is (1 << 1) | (1 << 8), so a roll of 0 starts a walk only when the enemy is
            // neither walking (state 1) nor attacking (state 8).
            if (roll == 0 && (stateFlags & 0x102) == 0)
                setState(gameobject, 1, 0, 0);
            break;

        case 17:
            // Type 17 shoots only at a player on nearly the same row, within 10 pixels vertically.
            // It first turns to face the player, so a shooter at x 200 facing 0 with the player at
            // x 150 turns around before firing.
            if (roll == 0 && player != null &&
                Math.abs(player.y - gameobject.y) <= 10) {
                if (GameCanvas.currentScreenId == 1) {
                    if (player != null && (gameobject.x >= player.x && gameobject.facing == 0 ||
                        gameobject.x < player.x && gameobject.facing == 1))
                        gameobject.setDirection(1);
                    setState(gameobject, 8, 0, 0);
                    return;
                }
                break;
            }
            // Otherwise the shooter idles or walks at random; on screens other than 1 it keeps its
            // current state.
            setState(gameobject, Draw.randomRange(0, 1), 0, 0);
            return;

        default:
            break;
        }
    }
    
    /**
     * Adds an effect to list 9 at x, y with the given velocity. Only type 10 is linked both ways
     * to link, and updateEffects removes a type 10 once that link is cleared.
     */
    private final void spawnLinkedEffect(int objType, int frame, int x, int y, int direction,
                    byte flags, int vx, int vy, GameObject link) {
        try {
            GameObject gameobject = GameObject.create(objType, x, y, flags);
            if (direction == 1)
                gameobject.setDirection(1);
            gameobject.setFrame(frame, 0);
            gameobject.setPosition(x, y);
            gameobject.vx = vx;
            gameobject.vy = vy;
            // The two-way link lets either side break the pair with ObjectRegistry.clearLinks.
            if (objType == 10) {
                gameobject.linked = link;
                link.linked = gameobject;
            }
            ObjectRegistry.addObject(9, gameobject);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    
    private final void spawnEffect(int objType, int frame, int x, int y, int direction,
                    byte flags, int vx, int vy) {
        spawnLinkedEffect(objType, frame, x, y, direction, flags, 0, 0, null);
    }
    
    /**
     * Adds a coin (type 4) or money bag (type 5) to list 2. data[1] is 1 for a thrown coin, and
     * only thrown coins get gravity and drift in updateItems.
     */
    private final void spawnItem(int objType, int offsetX, int offsetY,
                    int frame, int direction,
                    boolean thrown, int vx, int vy) {
        try {
            GameObject gameobject = GameObject.create(objType, offsetX, offsetY, (byte) 2);
            if (direction == 1)
                gameobject.setDirection(1);
            gameobject.vx = vx;
            gameobject.vy = vy;
            gameobject.setFrame(frame, 0);
            gameobject.data = new byte[2];
            gameobject.data[1] = thrown ? (byte) 1 : (byte) 0;
            // A money bag stores its base frame row in phase, so its later rows are phase + 1 to +
            // 3. param 10 is the number of extra key presses it takes, and timer 3 is set before
            // the first step.
            if (objType == 5) {
                gameobject.phase = frame;
                gameobject.param = 10;
                gameobject.setFrame(gameobject.phase, 0);
                gameobject.timer = 3;
            }
            ObjectRegistry.addObject(2, gameobject);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    
    /**
     * kind indexes hintTexts, so it must be 0 to 2.
     */
    private final void startFlash(byte kind) {
        // A new call restarts the banner from the right edge even if one is already showing.
        flashActive = true;
        flashTimer = 35;
        flashPhase = 0;
        flashX = flashStartX;
        flashY = flashStartY;
        flashKind = kind;
    }
    
    /**
     * Adds a falling spike to list 10. Whatever objType and flags are passed, it is built as type
     * 23 with flags 4, and its start point is kept in intData so updateAwls can put a fresh one
     * back there.
     */
    private final void spawnAwl(int objType, int offsetX, int offsetY,
                    int frame, int direction, byte flags) {
        GameObject gameobject = GameObject.create(23, offsetX, offsetY, (byte) 4);
        gameobject.vx = 0;
        gameobject.vy = 0;
        gameobject.setFrame(0, 0);
        gameobject.data = new byte[2];
        gameobject.intData = new int[2];
        gameobject.intData[0] = offsetX;
        gameobject.intData[1] = offsetY;
        ObjectRegistry.addObject(10, gameobject);
    }
    
    /**
     * Adds a prop to list 11, giving every prop the same data, shortData and intData arrays and
     * the given velocity.
     */
    private final void spawnProp(int objType, int x, int y, int frame, int direction,
                    byte flags, int param, int vx, int vy) {
        try {
            GameObject gameobject = GameObject.create(objType, x, y, flags);
            gameobject.data = new byte[2];
            gameobject.shortData = new short[1];
            gameobject.intData = new int[2];
            gameobject.vx = vx;
            gameobject.vy = vy;
            gameobject.setFrame(frame, 0);
            if (direction == 1)
                gameobject.setDirection(1);
            // For moving stools, direction 10 means vertical travel (data[0] = 2), 9 means it
            // starts leftward (1), and anything else means it starts rightward (0). shortData[0]
            // holds the travel time, and the stool starts in phase 0 with a 5-tick wait.
            if (objType == 25 || objType == 26) {
                if (direction == 10)
                    gameobject.data[0] = 2;
                else if (direction == 9)
                    gameobject.data[0] = 1;
                else
                    gameobject.data[0] = 0;
                gameobject.shortData[0] = (short) param;
                setActorState(gameobject, 0, 5);
            }
            // An unbroken stone (state below 2) gets a 1-pixel-high box as wide as its box 2, so
            // it acts as a thin surface; pieces keep their full box.
            if (objType == 27 && gameobject.state < 2)
                gameobject.setHitBox(gameobject.hitWidth(2), 1);
            // A cannon's param is both its starting frame row and its direction code (0, 4 or 8);
            // cannons in the 8 rows start facing 1.
            if (objType == 28) {
                gameobject.param = param;
                gameobject.setFrame(param, 0);
                if (gameobject.facing == 0 && gameobject.state >= 8)
                    gameobject.setDirection(1);
            }
            if (objType == 29)
                gameobject.phase = 0;
            ObjectRegistry.addObject(11, gameobject);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    
    private final void spawnPropSimple(int objType, int x, int y, int frame,
                    int direction, byte flags, int param) {
        spawnProp(objType, x, y, 0, direction, flags, param, 0, 0);
    }
    
    /**
     * Sets the stool's phase, reloads its countdown with j, and stops it; updateStools sets the
     * speeds again each tick of the moving phases.
     */
    private static void setActorState(GameObject gameobject, int i, int j) {
        gameobject.phase = i;
        gameobject.param = j;
        gameobject.vx = 0;
        gameobject.vy = 0;
    }
    
    /**
     * Both branches step panelSlide twice per call, so the bars grow or shrink by 4 per tick. From
     * 0 while paused it reads 4, 8, … 36, then 38 + 2 = 40, and stays at 40.
     */
    private final void updateSlide() {
        if (paused)
            panelSlide = (panelSlide += 2) >= 40 ? 40 :
                         panelSlide + 2;
        if (!paused && panelSlide > 0)
            panelSlide = (panelSlide -= 2) <= 0 ? 0 :
                         panelSlide - 2;
    }
    
    // Tests the object against every member of one object list and reacts to each hit.
    private final boolean collideWithGroup(GameObject gameobject, int box, int listIndex,
                    int targetBox, boolean firstOnly, byte stunTime, short damage) {
        // The source's box number box is tested against box 1 of every object in list listIndex.
        // The hits, and the reaction chosen for each, depend on the target's type.
        GameObject group[] = ObjectRegistry.objectLists[listIndex];
        byte hits[] = new byte[0];
        // Matches are found from the highest index down and each is placed at the front, so hits
        // ends in ascending order. firstOnly keeps only the highest-index match. Indices are
        // bytes, so the group must hold at most 128 objects.
        for (byte index = (byte)(group.length - 1); index >= 0; index--) {
            if (ObjectRegistry.overlaps(gameobject, box, group[index], 1)) {
                (hits = Draw.padBytes(hits, 0, 1))[0] = index;
                if (firstOnly)
                    break;
            }
        }
        // The hit list is walked from its end, so the highest-index target reacts first. The
        // result is true as soon as one target overlaps, even if it has no matching reaction.
        boolean hit = false;
        if (hits.length > 0) {
            for (int h = hits.length - 1; h >= 0; h--) {
                GameObject other = ObjectRegistry.objectLists[listIndex][hits[h]];
                hit = true;
                switch (other.type) {
                // Type 1 force: a just-pressed key 4100 makes a crouching player stand up, and an
                // enemy passing over turns to match the force's facing.
                case 1:
                    if (GameCanvas.isKeyJustPressed(4100) &&
                        gameobject.type == 3 &&
                        gameobject.state == 2)
                        setState(player, 0, 0, 0);
                    if ((gameobject.type == 16 ||
                         gameobject.type == 17) &&
                        gameobject.facing != other.facing)
                        gameobject.setDirection(1);
                    break;

                // The target is the player. Off screen 1 the method returns false at once, which
                // also skips every other pending hit.
                case 3:
                    if (GameCanvas.currentScreenId != 1)
                        return false;
                    
                    switch (gameobject.type) {
                    // A coin's state row sets its value, so row 0 is worth 10, row 1 is worth 5
                    // and any other row is worth 1. Once scoreTotal is over 40, every coin also
                    // adds a life, up to 8.
                    case 4:
                        if (gameobject.state == 0) {
                            score += 10;
                            scoreTotal += 10;
                        } else if (gameobject.state == 1) {
                            score += 5;
                            scoreTotal += 5;
                        } else {
                            score++;
                            scoreTotal++;
                        }
                        if (score >= 99999)
                            score = 99999;
                        if (scoreTotal - 40 > 0)
                            lives++;
                        if (lives > 8)
                            lives = 8;
                        break;

                    // A door in phase 3 (falling) knocks the player back through state 7, with the
                    // player turned toward the door, and deals the damage value passed in.
                    case 29:
                        if (gameobject.phase == 3 &&
                            other.state != 7) {
                            if (gameobject.x <= other.x &&
                                other.facing == 0 ||
                                gameobject.x > other.x &&
                                other.facing == 1)
                                other.setDirection(1);
                            setState(other, 7, 0, 0);
                            applyDamage(other, damage);
                        }
                        break;

                    // A key sets its collectedKeys bit, is removed from list 7, leaves a sparkle
                    // and shows the key banner; param values other than 0 and 1 all set bit 4.
                    case 30:
                        if (gameobject.param == 0)
                            collectedKeys |= 1;
                        else if (gameobject.param == 1)
                            collectedKeys |= 2;
                        else
                            collectedKeys |= 4;
                        sprites.removeObject(7, gameobject);
                        spawnEffect(8, 0, other.x, other.y,
                                    other.facing, (byte) 3, 0, 0);
                        startFlash((byte) 1);
                        break;

                    default:
                        break;
                    }
                    // Damage from enemy type 16, bullets (18), falling objects (19) and spikes
                    // (23) lands only when the player's invulnerability counter data[1] is used
                    // up. A carried object is dropped at the player's position first.
                    if (other.data[1] <= 0) {
                        switch (gameobject.type) {
                        case 16:
                        case 18:
                        case 19:
                        case 23:
                            if (player.linked != null &&
                                player.type == 3) {
                                player.linked.setPosition(player.x,
                                        player.y);
                                ObjectRegistry.clearLinks(player);
                            }
                            applyDamage(other, damage);
                            break;

                        default:
                            break;
                        }
                    }
                    break;

                // Enemy targets react only to the player. A dash stuns an enemy on the first hit
                // (state 2) and finishes it on the second (state 6), and a slam finishes it at
                // once.
                case 16:
                case 17:
                    if (gameobject.type == 3) {
                        GameCanvas.startShake(6, 0, 6);
                        spawnSparks(7, 0, gameobject, other,
                                            (byte) 4, 0, 0);
                        if (gameobject.state == 10) {
                            if (other.state != 2)
                                setState(other, 2, 0, 0);
                            else if (other.state == 2) {
                                spawnEffect(7, 0, other.x, other.y,
                                            other.facing, (byte) 4, 0, 0);
                                setState(other, 6, 0, 0);
                            }
                        } else if (gameobject.state == 25) {
                            spawnSparks(7, 0, gameobject,
                                                    other, (byte) 4, 0, 0);
                            setState(other, 6, 0, 0);
                        }
                        // The stun is applied to both sides only when the player is not already
                        // locked: the player's input stops for stunTime ticks and the enemy's
                        // update for the same span.
                        if (gameobject.data[0] <= 0) {
                            gameobject.data[0] = stunTime;
                            other.data[0] = stunTime;
                        }
                    }
                    break;

                // While riding, a lift in state 1 with the player above it, or in state 0 with the
                // player below it, drops the player back to idle.
                case 24:
                    if (liftBusy) {
                        if (other.state == 1 &&
                            player.y < other.y)
                            setState(player, 0, 0, 0);
                        else if (other.state == 0 &&
                                 player.y > other.y)
                            setState(player, 0, 0, 0);
                    }
                    break;

                // A stone breaks into 6 scattered pieces when hit from the cannon or a slam, and
                // into 8 pieces thrown away from the player when hit by a dash. Any other touch
                // removes it without pieces.
                case 27:
                    if (player.state == 30 ||
                        player.state == 31 ||
                        player.state == 25) {
                        for (int j2 = 0; j2 < 6; j2++) {
                            spawnProp(27, other.x,
                                other.y - (other.hitHeight(1) >> 1),
                                Draw.randomRange(2, 5), 0, (byte) 3, 0,
                                j2 < 3 ? Draw.randomRange(-6, 0) : Draw.randomRange(0, 6),
                                Draw.randomRange(-6, -12));
                        }
                    } else if (player.state == 10) {
                        for (int k2 = 0; k2 < 8; k2++) {
                            spawnProp(27, other.x,
                                other.y - (other.hitHeight(1) >> 1),
                                Draw.randomRange(2, 5), 0, (byte) 3, 0,
                                player.facing == 1 ? Draw.randomRange(-6, -4) : Draw.randomRange(4, 6),
                                Draw.randomRange(-6, -12));
                        }
                    }
                    // Outside a slam, breaking a stone locks the player's input for one tick, and
                    // a dash turns into the recoil.
                    sprites.removeObject(11, other);
                    if (player.state != 25)
                        player.data[0] = 1;
                    if (player.state == 10)
                        setState(player, 28, 0, 0);
                    break;

                default:
                    break;
                }
            }
        }
        return hit;
    }
    
    /**
     * Box 2 of the source is tested against the player list with damage 1.
     */
    private final boolean hitPlayer(GameObject gameobject, byte stunTime) {
        return collideWithGroup(gameobject, 2, 3, 1, false, stunTime,
                (short) 1);
    }
    
    // Spawns a spark at a random point inside the overlap of the two hit boxes.
    private final void spawnSparks(int objType, int frame, GameObject attacker,
                    GameObject target, byte flags, int vx, int vy) {
        // The spark range is the overlap of the attacker's box 2 and the target's box 1. The
        // min/max guards keep randomRange's bounds in order even when the boxes do not really
        // overlap.
        int left = Math.max(attacker.x + attacker.hitX(2), target.x + target.hitX(1));
        int right = Math.min(attacker.x + attacker.hitX(2) + attacker.hitWidth(2),
                          target.x + target.hitX(1) + target.hitWidth(1));
        int top = Math.max(attacker.y + attacker.hitY(2), target.y + target.hitY(1));
        int bottom = Math.min(attacker.y + attacker.hitY(2) + attacker.hitHeight(2),
                          target.y + target.hitY(1) + target.hitHeight(1));
        spawnLinkedEffect(
            7, 0, Draw.randomRange(Math.min(left, right - 1), Math.max(left, right - 1)),
            Draw.randomRange(Math.min(top, bottom - 1), Math.max(top, bottom - 1)),
            target.facing, (byte) 4, 0, 0, null);
    }
    
    /**
     * World x of the left side of box j; rightEdge adds the box width.
     */
    private static int leftEdge(GameObject gameobject, int j) {
        return gameobject.x + gameobject.hitX(j);
    }
    
    private static int rightEdge(GameObject gameobject, int j) {
        return gameobject.x + gameobject.hitX(j) + gameobject.hitWidth(j);
    }
    
    /**
     * lives is one pool for all damage, so an amount of 1 costs one life icon; lives are not
     * clamped here, but the next check treats 0 or below as dead.
     */
    private final void applyDamage(GameObject actor, short amount) {
        Math.max(lives -= amount, 0);
        // At 0 lives the player enters the death hop, state 23, once; a player already in it is
        // left alone.
        if (lives <= 0) {
            if (actor.type == 3) {
                if (actor.state != 23)
                    setState(actor, 23, 0, 0);
                return;
            }
        } else {
            // A crouching or crawling player takes the low knock-back (state 8), any other state
            // the standing one (state 7).
            if (actor.type == 3) {
                if (actor.state == 2 || actor.state == 4)
                    setState(actor, 8, 0, 0);
                else
                    setState(actor, 7, 0, 0);
            }
            // 33 invulnerable ticks follow a hit: updatePlayers blinks the player for 32 of them,
            // and further damage is blocked until the counter runs out.
            actor.data[1] = 33;
        }
    }
    
    /**
     * Steps every object in list 3, the players, for one tick. The blink counter is updated first;
     * input, the frame step and the state machine run only when the input lock data[0] has run
     * out.
     */
    private final void updatePlayers() {
        int i = ObjectRegistry.objectLists[3].length;
        while (--i >= 0) {
            GameObject gameobject = ObjectRegistry.objectLists[3][i];
            // The door cutscene drives the player from updateTriggers, so here it is only kept
            // visible.
            if (GameCanvas.currentScreenId == 3) {
                player.visible = true;
                continue;
            }
            // While data[1] is above 0 the player shows only on even ticks.
            if (--gameobject.data[1] > 0) {
                gameobject.visible = tickCounter % 2 == 0;
            } else {
                gameobject.data[1] = 0;
                gameobject.visible = true;
            }
            // A locked player skips input, animation, the state logic and physics for the whole
            // tick, so it hangs in place, gravity included.
            if (--gameobject.data[0] <= 0) {
                gameobject.data[0] = 0;
                inputDx = 0;
                inputDy = 0;
                if (GameCanvas.currentScreenId == 1) {
                    // Each axis adds -1 and +1 from two held-key masks, so one key gives -1 or 1
                    // and both keys cancel to 0. Input is read only on screen 1, and stays 0
                    // elsewhere.
                    inputDx = (GameCanvas.isKeyHeld(16402) ? -1 : 0) +
                              (GameCanvas.isKeyHeld(32840) ? 1 : 0);
                    inputDy = (GameCanvas.isKeyHeld(4110) ? -1 : 0) +
                              (GameCanvas.isKeyHeld(8448) ? 1 : 0);
                    int dx = inputDx;
                    int dy = inputDy;
                    switch (gameobject.type) {
                    case 3:
                        // A just-pressed 262176 starts the dash only from idle or walking, and
                        // never during the death hop.
                        if (gameobject.state != 23 &&
                            GameCanvas.isKeyJustPressed(262176)) {
                            switch (gameobject.state) {
                            case 0:
                            case 1:
                                setState(gameobject, 10, dx, dy);
                                break;

                            default:
                                break;
                            }
                        }
                        // Charging needs key 128 held in idle or walk. Releasing it, or any other
                        // state, resets the charge, so the 18 ticks must be continuous.
                        if (GameCanvas.isKeyHeld(128)) {
                            switch (gameobject.state) {
                            case 0:
                            case 1:
                                if ((chargeTimer += 5) >= 87) {
                                    chargeTimer = 0;
                                    setState(gameobject, 32, dx, dy);
                                }
                                break;

                            default:
                                break;
                            }
                        } else {
                            chargeTimer = 0;
                        }
                        break;

                    default:
                        break;
                    }
                }
                // data[2] counts down by one per tick and stops at -1.
                if (gameobject.data[2]-- < 0)
                    gameobject.data[2] = -1;
                switch (gameobject.type) {
                case 3:
                    // On a lift the frame step is skipped; state 24 animates only while up or down
                    // is held.
                    if (player.state != 24)
                        updateFrame(gameobject, inputDx, inputDy);
                    updateActorState(gameobject, inputDx, inputDy);
                    break;

                default:
                    break;
                }
            }
        }
    }
    
    /**
     * Steps each on-screen enemy in list 5. Off-screen enemies freeze completely, and a stunned
     * one (data[0] above 0) skips the tick. stateFlags has a single bit, 1 << state, so each
     * hasFlag test below picks one state: 1 is idle, 2 walk, 4 stunned, 32 thrown, 64 dying, 128
     * knocked, 256 attacking, 2048 frozen.
     */
    private final void updateEnemies() {
        for (int i = ObjectRegistry.objectLists[5].length - 1; i >= 0; i--) {
            GameObject gameobject = ObjectRegistry.objectLists[5][i];
            if (!TileMap.isOnScreen(gameobject))
                continue;
            clampVisibility(gameobject, 120);
            // The stun counter is decremented before the test and floored at 0.
            if (--gameobject.data[0] <= 0) {
                gameobject.data[0] = 0;
                updateFrame(gameobject, 0, 0);
                int stateFlags;
                // Idle: the enemy stands still and thinks. Type 16 also hurts a player it touches,
                // with a 2-tick stun.
                if (Draw.hasFlag(stateFlags = 1 << gameobject.state, 1)) {
                    gameobject.vx = 0;
                    gameobject.vy = 0;
                    updateEnemyAi(gameobject, stateFlags);
                    if (gameobject.type == 16)
                        hitPlayer(gameobject, (byte) 2);
                }
                // Walking speed is 4 for type 16 and 3 for type 17, always in the facing
                // direction.
                if (Draw.hasFlag(stateFlags, 2)) {
                    switch (gameobject.type) {
                    case 16:
                        gameobject.vx = gameobject.facing == 0 ? 4 : -4;
                        break;

                    case 17:
                        gameobject.vx = gameobject.facing == 0 ? 3 : -3;
                        break;

                    default:
                        break;
                    }
                    updateEnemyAi(gameobject, stateFlags);
                    if (gameobject.type == 16)
                        hitPlayer(gameobject, (byte) 2);
                }
                // Stunned: while data[4] is above 0 the enemy jitters by ±2 each tick, it stops at
                // frame 2, and one linked effect 10 is spawned at its box 2, which data[2] guards.
                if (Draw.hasFlag(stateFlags, 4)) {
                    if (gameobject.data[4] > 0) {
                        gameobject.data[4]--;
                        gameobject.setPosition(gameobject.x + (shakeSign = -shakeSign),
                                gameobject.y);
                    }
                    if (gameobject.frame == 2)
                        gameobject.vx = 0;
                    // The effect's link makes updateEffects keep it until the enemy clears its
                    // links in state 7.
                    if (gameobject.data[2] == 0) {
                        spawnLinkedEffect(10, 0, gameobject.x + gameobject.hitX(2),
                            gameobject.y + gameobject.hitY(2),
                            gameobject.facing, (byte) 3, 0, 0, gameobject);
                        gameobject.data[2] = 1;
                    }
                }
                // Thrown: the enemy hops up with vy -11 on frame 1, then flies at 15 pixels per
                // tick, stunning other enemies it hits for 5 ticks.
                if (Draw.hasFlag(stateFlags, 32)) {
                    if (gameobject.frame > 1)
                        gameobject.vx = gameobject.facing == 0 ? 15 : -15;
                    if (gameobject.frame == 1)
                        gameobject.vy = -11;
                    collideWithGroup(gameobject, 1, 5, 1, false, (byte) 5, (short) 0);
                }
                // A dying enemy is removed at the last frame of its animation.
                if (Draw.hasFlag(stateFlags, 64) &&
                    gameobject.frame == gameobject.frames.length - 1) {
                    if (gameobject.linked != null)
                        ObjectRegistry.clearLinks(gameobject);
                    ObjectRegistry.removeObjectAt(5, i);
                }
                if (Draw.hasFlag(stateFlags, 128) && gameobject.linked != null)
                    ObjectRegistry.clearLinks(gameobject);
                if (Draw.hasFlag(stateFlags, 256)) {
                    switch (gameobject.type) {
                    case 16:
                        hitPlayer(gameobject, (byte) 2);
                        break;

                    case 17:
                        // A shooter fires on frame 2, and the bullet starts at ±4. It then recoils
                        // 7 pixels per tick backward, and decay brings that back to 0: -7, -4, -1,
                        // 0.
                        if (gameobject.frame == 2) {
                            GameObject bullet = GameObject.create(18,
                                    gameobject.x + gameobject.hitX(2),
                                    gameobject.y + gameobject.hitY(2), (byte) 4);
                            if (gameobject.facing == 1)
                                bullet.setDirection(1);
                            bullet.data = new byte[1];
                            // updateProjectiles sets the bullet to ±10 after its first move, so
                            // only that first step uses 4.
                            bullet.vx = bullet.facing == 0 ? 4 : -4;
                            bullet.vy = 0;
                            ObjectRegistry.addObject(6, bullet);
                            gameobject.vx = gameobject.facing == 0 ? -7 : 7;
                        } else {
                            gameobject.vx = decay(gameobject.vx, 3);
                        }
                        break;

                    default:
                        break;
                    }
                }
                // State 11 holds the enemy still.
                if (Draw.hasFlag(stateFlags, 2048)) {
                    gameobject.vx = 0;
                    gameobject.vy = 0;
                }
                // A knocked-out enemy leaving the view vertically, below by more than 1 pixel or
                // above the top, is removed.
                if (gameobject.state == 7 &&
                    (gameobject.y > TileMap.cameraY + TileMap.screenHeight + 1 ||
                     gameobject.y < TileMap.cameraY)) {
                    if (gameobject.linked != null)
                        ObjectRegistry.clearLinks(gameobject);
                    ObjectRegistry.removeObjectAt(5, i);
                }
                // Thrown and knocked enemies move with moveStep, without tile collision, so they
                // pass through terrain; all others collide with tiles through moveObject. All get
                // 3 of gravity.
                if (gameobject.state != 5 && gameobject.state != 7) {
                    gameobject.vy += 3;
                    map.moveObject(gameobject, new int[] { 11 });
                } else {
                    gameobject.vy += 3;
                    gameobject.moveStep();
                }
            }
        }
    }
    
    /**
     * List 14 objects are only animated from frameBoxTable; they have no logic of their own here.
     */
    private final void updateExtras() {
        for (int i = ObjectRegistry.objectLists[14].length - 1; i >= 0; i--) {
            GameObject gameobject = ObjectRegistry.objectLists[14][i];
            updateFrame(gameobject, 0, 0);
        }
    }
    
    /**
     * Steps list 6: type 18 bullets fly straight and type 19 objects fall.
     */
    private final void updateProjectiles() {
        int i = ObjectRegistry.objectLists[6].length;
        while (--i >= 0) {
            GameObject gameobject = ObjectRegistry.objectLists[6][i];
            switch (gameobject.type) {
            case 18:
                gameobject.moveStep();
                // Speed is set after the move, so a new bullet moves first at its spawn speed and
                // then at 10 pixels per tick.
                gameobject.vx = gameobject.facing == 0 ? 10 : -10;
                hitPlayer(gameobject, (byte) 0);
                if (gameobject.x < TileMap.cameraX - 10 ||
                    gameobject.x > TileMap.cameraX +
                    TileMap.screenWidth + 10)
                    ObjectRegistry.removeObjectAt(6, i);
                break;

            // A falling object drops 10 pixels per tick and hits at most one player, for 1 damage
            // and a 1-tick stun. It is removed once it reaches the bottom of the view.
            case 19:
                if (gameobject.y >= TileMap.cameraY +
                    TileMap.screenHeight) {
                    ObjectRegistry.removeObjectAt(6, i);
                } else {
                    gameobject.animate();
                    gameobject.vy = 10;
                    gameobject.moveStep();
                    collideWithGroup(gameobject, 2, 3, 1,
                            true, (byte) 1, (short) 1);
                }
                break;

            default:
                break;
            }
        }
    }
    
    /**
     * Steps list 2, the coins and money bags.
     */
    private final void updateItems() {
        int i = ObjectRegistry.objectLists[2].length;
        while (--i >= 0) {
            GameObject gameobject = ObjectRegistry.objectLists[2][i];
            clampVisibility(gameobject, 30);
            switch (gameobject.type) {
            case 4:
                gameobject.animate();
                // Thrown coins get gravity and tile movement. On the ground, their sideways speed
                // decays by 1 per tick, so 5 runs out after 5 ticks.
                if (gameobject.data[1] == 1) {
                    gameobject.vy += 3;
                    map.moveObject(gameobject, null);
                    // In the air, a coin that has stopped or reached a view edge is sent 8 pixels
                    // per tick opposite to the player's facing, which keeps spilled coins in play.
                    if (gameobject.vy == 0) {
                        gameobject.vx = decay(gameobject.vx, 1);
                    } else if ((gameobject.vx == 0 ||
                        gameobject.x <= TileMap.cameraX ||
                        gameobject.x >= TileMap.cameraX + TileMap.screenWidth)
                        && player != null) {
                        gameobject.vx = player.facing == 0 ? -8 : 8;
                    }
                    if (gameobject.y >= TileMap.cameraY +
                        TileMap.screenHeight + 30)
                        ObjectRegistry.removeObjectAt(2, i);
                }
                // Coins are collected only inside the view; the score is added inside
                // collideWithGroup when the coin meets the player list.
                if (gameobject.x >= TileMap.cameraX &&
                    gameobject.x <= TileMap.cameraX + TileMap.screenWidth &&
                    gameobject.y >= TileMap.cameraY &&
                    gameobject.y <= TileMap.cameraY + TileMap.screenHeight &&
                    (collideWithGroup(gameobject, 2, 3, 1, false, (byte) 0, (short) 0) ||
                     collideWithGroup(gameobject, 2, 8, 1, false, (byte) 0, (short) 0))) {
                    ObjectRegistry.removeObjectAt(2, i);
                    spawnEffect(8, 0, gameobject.x, gameobject.y,
                                gameobject.facing, (byte) 3, 0, 0);
                }
                break;

            // A money bag's state row is phase plus an offset, so each case pairs the matching
            // rows of the two variants: 0, 1, 5, 2, 6, 3, 7, 4 and 8.
            case 5:
                switch (gameobject.state) {
                // Row 0 follows the player and sprays coins each tick. Each of 5 tries spawns a
                // thrown coin unless the roll is 3, inside the player's box 2, moving forward by 2
                // to 10 and upward by 35 to 85.
                case 0:
                    if (player.facing != gameobject.facing)
                        gameobject.setDirection(1);
                    if (player.state == 34)
                        gameobject.setFrame(gameobject.phase + 3, 0);
                    gameobject.setPosition(player.x, player.y);
                    for (int ii = 0; ii < 5; ii++) {
                        if (Draw.randomRange(1, 3) != 3) {
                            int coinX = Draw.randomRange(leftEdge(player, 2),
                                    rightEdge(player, 2));
                            int top = player.y + player.hitY(2);
                            int bottom = player.y + player.hitY(2) + player.hitHeight(2);
                            spawnItem(4, coinX, Draw.randomRange(top, bottom),
                                Draw.randomRange(0, 1), 0, true,
                                player.facing == 0 ? Draw.randomRange(2, 10)
                                        : Draw.randomRange(-10, -2),
                                Draw.randomRange(-35, -85));
                        }
                    }
                    break;

                // A falling bag shows row phase + 2. When it touches the living player, the player
                // takes it in state 33 and the bag moves to row phase + 3; the banner shows only
                // when the player was not already in state 33.
                case 1:
                case 5:
                    if (gameobject.vy > 0)
                        gameobject.setFrame(gameobject.phase + 2, 0);
                    if (player != null &&
                        player.state != 23 &&
                        collideWithGroup(gameobject, 2, 3, 1, true,
                                (byte) 0, (short) 0)) {
                        if (player.state != 33)
                            startFlash((byte) 0);
                        setState(player, 33, 0, 0);
                        gameobject.setFrame(gameobject.phase + 3, 0);
                    }
                    break;

                case 2:
                case 6:
                    if (gameobject.frame == gameobject.frames.length - 1)
                        gameobject.setFrame(gameobject.phase, 0);
                    break;

                // When the bag lands, the screen shakes and the bag goes to row phase + 1.
                case 3:
                case 7:
                    if (gameobject.vy == 0) {
                        GameCanvas.startShake(6, 0, 6);
                        gameobject.setFrame(gameobject.phase + 1, 0);
                    }
                    break;

                // A held bag faces the player and sits at the player's box 2 while the player is
                // in state 33 or 34. Each key press spends one of the 10 presses in param and puts
                // the player in state 35, and the eleventh press ends the hold and removes the
                // bag.
                case 4:
                case 8:
                    if (player != null &&
                        player.facing == gameobject.facing)
                        gameobject.setDirection(1);
                    if (player.state == 33 ||
                        player.state == 34)
                        gameobject.setPosition(player.x + player.hitX(2),
                                player.y + player.hitY(2));
                    if (GameCanvas.isKeyJustPressed(-1)) {
                        if (gameobject.param-- > 0) {
                            setState(player, 35, inputDx, inputDy);
                            gameobject.setFrame(0, 0);
                            break;
                        }
                        setState(player, 0, inputDx, inputDy);
                        spawnEffect(7, 0, gameobject.x, gameobject.y,
                                    gameobject.facing, (byte) 4, 0, 0);
                        ObjectRegistry.removeObjectAt(2, i);
                    }
                    break;

                default:
                    break;
                }
                gameobject.animate();
                // Held rows (0, 4 and 8) ignore gravity, because their position is copied from the
                // player.
                if (gameobject.state != 8 && gameobject.state != 4 &&
                    gameobject.state != 0) {
                    gameobject.vy += 3;
                    map.moveObject(gameobject, new int[] { 11 });
                }
                // A bag in row 0 lasts only while the player is not in state 0 or 1; once the
                // player idles or walks, it is removed.
                if (player != null &&
                    (player.state == 0 || player.state == 1)
                    && gameobject.state == 0)
                    ObjectRegistry.removeObjectAt(2, i);
                break;

            default:
                break;
            }
        }
    }
    
    /**
     * Only counts each on-screen list 4 object's data[0] down to 0; the counter is not read
     * anywhere in this class.
     */
    private final void updateSpikes() {
        int i = ObjectRegistry.objectLists[4].length;
        while (--i >= 0) {
            GameObject gameobject;
            if (TileMap.isOnScreen(gameobject = ObjectRegistry.objectLists[4][i]) &&
                --gameobject.data[0] <= 0)
                gameobject.data[0] = 0;
        }
    }
    
    /**
     * Steps list 9. Types 6, 7, 8, 11 and 12 play their animation once while drifting, type 9
     * plays once in place, and type 10 loops until its link is cleared.
     */
    private final void updateEffects() {
        int i = ObjectRegistry.objectLists[9].length;
        while (--i >= 0) {
            GameObject gameobject = ObjectRegistry.objectLists[9][i];
            switch (gameobject.type) {
            case 6:
            case 7:
            case 8:
            case 11:
            case 12:
                // When advance returns true the effect is removed; otherwise it moves one step.
                if (gameobject.advance())
                    ObjectRegistry.removeObjectAt(9, i);
                else
                    gameobject.moveStep();
                break;

            case 9:
                if (gameobject.advance())
                    ObjectRegistry.removeObjectAt(9, i);
                break;

            // A type 10 effect has no end frame; the linked enemy clearing the link is what
            // removes it.
            case 10:
                gameobject.animate();
                if (gameobject.linked == null)
                    ObjectRegistry.removeObjectAt(9, i);
                break;

            default:
                break;
            }
        }
    }
    
    /**
     * Counts down each afterimage's param and removes it once param is below 0. An afterimage is
     * visible only when param is divisible by phase and Draw.tick % 3 is not 0, which makes it
     * flicker; any exception is printed and the loop goes on.
     */
    private final void updateEchoes() {
        int i = ObjectRegistry.objectLists[13].length;
        while (--i >= 0) {
            GameObject gameobject = ObjectRegistry.objectLists[13][i];
            try {
                if (gameobject.param >= 0) {
                    if (gameobject.param % gameobject.phase == 0 &&
                        Draw.tick % 3 != 0)
                        gameobject.visible = true;
                    else
                        gameobject.visible = false;
                    gameobject.param--;
                } else {
                    ObjectRegistry.removeObjectAt(13, i);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }
    
    /**
     * Steps list 7. Type 15 doors open with all keys and play the exit cutscene, and type 30 keys
     * wait for the player to touch them.
     */
    private final void updateTriggers() {
        int i = ObjectRegistry.objectLists[7].length;
        while (--i >= 0) {
            GameObject gameobject = ObjectRegistry.objectLists[7][i];
            switch (gameobject.type) {
            case 15:
                updateFrame(gameobject, 0, 0);
                // The door opens only when the player stands within 35 pixels horizontally and 10
                // vertically, the door is closed (state 0) and 262176 is just pressed.
                if (player != null &&
                    Math.abs(player.x - gameobject.x) <= 35 &&
                    Math.abs(player.y - gameobject.y) < 10 &&
                    gameobject.state == 0 &&
                    GameCanvas.isKeyJustPressed(262176)) {
                    // With all three key bits, the door enters its opening row (2) and the
                    // cutscene screen (3). Otherwise it plays the refusal row (1), which returns
                    // to 0, and shows the missing-keys banner.
                    if ((collectedKeys & 1) != 0 &&
                        (collectedKeys & 2) != 0 &&
                        (collectedKeys & 4) != 0) {
                        setState(gameobject, 2, 0, 0);
                        GameCanvas.setPendingScreenId(3);
                    } else {
                        setState(gameobject, 1, 0, 0);
                        startFlash((byte) 2);
                    }
                    setState(player, 0, 0, 0);
                }
                // Everything below runs only during the cutscene.
                if (GameCanvas.currentScreenId != 3)
                    break;
                player.animate();
                switch (gameobject.state) {
                // The player walks to a point 12 pixels in front of the door at 5 pixels per tick,
                // then covers the last few pixels exactly. With the target at 112 and the player
                // at 100 it goes to 105, then 110, and a distance of 2 finishes it.
                case 3: {
                    int targetX = gameobject.x + (gameobject.facing == 0 ? 12 : -12);
                    int distance;
                    boolean arrived;
                    // distance is taken once, before the move, so arrived describes the position
                    // at the start of this tick.
                    if (Math.abs(distance = targetX - player.x) < 5) {
                        player.vx = distance;
                        arrived = true;
                    } else {
                        player.vx = distance > 0 ? 5 : -5;
                        arrived = false;
                    }
                    if (player.vx == 0 && Math.abs(targetX - player.x) <= 15)
                        player.setFrame(0, 0);
                    if (!arrived) {
                        if (player.state != 1)
                            player.setFrame(1, 0);
                        if (player.vx <= 0 && player.facing == 0 ||
                            player.vx > 0 && player.facing == 1)
                            player.setDirection(1);
                        player.moveStep();
                    } else {
                        if (gameobject.frame == gameobject.frames.length - 1)
                            gameobject.setFrame(4, 0);
                        if (Math.abs(player.x -
                            (gameobject.x + (gameobject.facing == 0 ? 12 : -12))) < 5)
                            setState(player, 0, 0, 0);
                    }
                    break;
                }

                // State 4 reads stageObject, not this door. The timer is set to 4 at frame 2, and
                // at the last frame the stage in stageObject.data[0] and the score are saved and
                // state 4 is queued.
                case 4:
                    if (stageObject.frame == 2)
                        stageObject.timer = 4;
                    // The same save sequence as a stage force: slot 0 gets the next stage, slot 1
                    // the score, then the slots are written.
                    if (stageObject.frame == stageObject.frames.length - 1) {
                        stageNumber = stageObject.data[0];
                        new StringBuffer().append("curStageNumber: ")
                                .append(stageNumber).toString();
                        GameCanvas.setSecondaryInt(0, stageNumber);
                        GameCanvas.setSecondaryInt(1, score);
                        new StringBuffer().append("存入当前关卡: ")
                                .append(stageNumber).toString();
                        GameCanvas.queueState(4);
                        GameCanvas.saveSlots(1);
                    }
                    break;

                default:
                    break;
                }
                break;

            // Keys animate in place, and touching the player collects them through the key branch
            // of collideWithGroup.
            case 30:
                hitPlayer(gameobject, (byte) 0);
                gameobject.animate();
                break;

            default:
                break;
            }
        }
    }
    
    /**
     * Steps on-screen list 10 spikes within 30 pixels of the view whose data[0] wait has run out.
     * A spike hurts the player on touch in every state, drops 8 pixels per tick in state 2, and is
     * replaced by a fresh one at its origin in state 3.
     */
    private final void updateAwls() {
        int i = ObjectRegistry.objectLists[10].length;
        while (--i >= 0) {
            GameObject gameobject = ObjectRegistry.objectLists[10][i];
            if (!TileMap.isOnScreen(gameobject))
                continue;
            clampVisibility(gameobject, 60);
            // data[0] is floored at 0 once it runs out, so an active spike acts every tick.
            if (gameobject.x > TileMap.cameraX - 30 && gameobject.x < TileMap.cameraX +
                TileMap.screenWidth + 30 && --gameobject.data[0] <= 0) {
                gameobject.data[0] = 0;
                try {
                    updateFrame(gameobject, 0, 0);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    System.out.println(SpriteKeys.keyNames[gameobject.type]);
                }
                int stateFlags = 1 << gameobject.state;
                switch (gameobject.type) {
                case 23:
                    hitPlayer(gameobject, (byte) 1);
                    // The move may zero vy on contact; a spike that has landed turns into state 3.
                    if (Draw.hasFlag(stateFlags, 4)) {
                        gameobject.vy = 8;
                        map.moveObject(gameobject, new int[] { 11 });
                        if (gameobject.vy == 0)
                            setState(gameobject, 3, 0, 0);
                    }
                    // A spike in state 3 is replaced when it is 30 pixels below the view or its
                    // animation has ended. The new spike is built at the stored origin and this
                    // one is removed, so the trap repeats.
                    if (Draw.hasFlag(stateFlags, 8) &&
                        (gameobject.y >= TileMap.cameraY + TileMap.screenHeight + 30 ||
                         gameobject.frame == gameobject.frames.length - 1)) {
                        spawnAwl(23, gameobject.intData[0],
                                gameobject.intData[1], 0, 0, (byte) 4);
                        ObjectRegistry.removeObjectAt(10, i);
                    }
                    break;

                default:
                    break;
                }
            }
        }
    }
    
    /**
     * Steps the list 11 props: moving stools (25, 26), stones (27), cannons (28) and doors (29).
     * Nothing here moves while the player is dying.
     */
    private final void updateStools() {
        int i = ObjectRegistry.objectLists[11].length;
        while (--i >= 0) {
            GameObject gameobject = ObjectRegistry.objectLists[11][i];
            clampVisibility(gameobject, 30);
            if (player != null && player.state == 23)
                continue;
            switch (gameobject.type) {
            // A stool with travel time 0 never moves. Otherwise phases 0 to 3 go wait, go, wait,
            // return, and each uses param-- < 0 as its countdown.
            case 25:
            case 26:
                if (gameobject.shortData[0] != 0) {
                    int phaseFlags;
                    // A countdown starting at n runs n + 2 ticks: 5 counts 5, 4, … 0 and then -1.
                    // A travel time of 10 therefore gives 12 ticks at 3 pixels per tick, or 36
                    // pixels each way.
                    if (Draw.hasFlag(phaseFlags = 1 << gameobject.phase, 1) &&
                        gameobject.param-- < 0)
                        setActorState(gameobject, 1, gameobject.shortData[0]);
                    // The outward direction comes from data[0]: 0 goes right, 1 goes left and 2
                    // goes up; phase 3 moves the same axis in reverse, so the stool ends where it
                    // started.
                    if (Draw.hasFlag(phaseFlags, 2)) {
                        if (gameobject.data[0] == 0)
                            gameobject.vx = 3;
                        if (gameobject.data[0] == 1)
                            gameobject.vx = -3;
                        if (gameobject.data[0] == 2)
                            gameobject.vy = -3;
                        if (gameobject.param-- < 0)
                            setActorState(gameobject, 2, 5);
                    }
                    if (Draw.hasFlag(phaseFlags, 4) && gameobject.param-- < 0)
                        setActorState(gameobject, 3, gameobject.shortData[0]);
                    if (Draw.hasFlag(phaseFlags, 8)) {
                        if (gameobject.data[0] == 0)
                            gameobject.vx = -3;
                        if (gameobject.data[0] == 1)
                            gameobject.vx = 3;
                        if (gameobject.data[0] == 2)
                            gameobject.vy = 3;
                        if (gameobject.param-- < 0)
                            setActorState(gameobject, 0, 5);
                    }
                    gameobject.moveStep();
                    // The player rides a stool when the player's y is within 5 pixels of the
                    // stool's box 2 top and within 40 pixels horizontally, while not rising. The
                    // stool's velocity is copied to the player, who is moved against the tiles
                    // again.
                    if (player != null &&
                        player.y < gameobject.y + gameobject.hitY(2) + 5 &&
                        player.y > gameobject.y + gameobject.hitY(2) - 5 &&
                        Math.abs(player.x - gameobject.x) <= 40 &&
                        player.vy >= 0) {
                        player.vx = gameobject.vx;
                        player.vy = gameobject.vy;
                        if (player.state == 6 || player.state == 25)
                            setState(player, 0, inputDx, inputDy);
                        map.moveObject(player, new int[] { 11 });
                    }
                }
                break;

            // Stones act only inside the view. An intact stone (state below 2) checks the player
            // touch, and a dashing, slamming or launched player's box 2 is tested against all
            // props so stones can break.
            case 27:
                if (player != null && gameobject.x >=
                    TileMap.cameraX && gameobject.x <= TileMap.cameraX +
                    TileMap.screenWidth && gameobject.y >= TileMap.cameraY &&
                    gameobject.y <= TileMap.cameraY + TileMap.screenHeight) {
                    if (gameobject.state < 2) {
                        collideWithGroup(gameobject, 2, 3, 1, true,
                                (byte) 0, (short) 0);
                        if (player.state == 10 ||
                            player.state == 25 ||
                            player.state == 30 ||
                            player.state == 31)
                            collideWithGroup(player, 2, 11, 1,
                                    false, (byte) 0, (short) 0);
                    } else {
                        // Pieces (state 2 or more) fall with gravity, without tile collision, and
                        // are removed at the bottom of the view.
                        gameobject.moveStep();
                        gameobject.vy += 3;
                        if (gameobject.y >= TileMap.cameraY +
                            TileMap.screenHeight)
                            sprites.removeObject(11, gameobject);
                    }
                }
                break;

            // A cannon's rows are switchState + 0 to + 3 for each direction 0, 4 or 8: rest,
            // entering, aiming and firing. The player stays hidden on it, 20 pixels above, from
            // entry until the shot.
            case 28:
                if (player == null)
                    break;
                // A slam that lands on a cannon stops in idle with a shake, instead of entering
                // it.
                if (player.state == 25 &&
                    Math.abs(player.y - gameobject.y) <= gameobject.hitHeight(2) + 10 &&
                    Math.abs(player.x - gameobject.x) <= gameobject.hitWidth(2)) {
                    GameCanvas.startShake(6, 0, 6);
                    setState(player, 0, 0, 0);
                }
                switch (gameobject.state) {
                // A player touching a resting cannon enters it, and the cannon's param becomes
                // switchState.
                case 0:
                case 4:
                case 8:
                    if (collideWithGroup(gameobject, 1, 3, 1, true,
                            (byte) 0, (short) 0)) {
                        switchState = (byte) gameobject.param;
                        player.vx = 0;
                        player.vy = 0;
                        player.setPosition(gameobject.x, gameobject.y - 20);
                        player.visible = false;
                        setState(player, 0, 0, 0);
                        gameobject.setFrame(switchState + 1, 0);
                        gameobject.animate();
                    }
                    break;

                case 1:
                case 5:
                case 9:
                    player.vx = 0;
                    player.vy = 0;
                    player.setPosition(gameobject.x, gameobject.y - 20);
                    player.visible = false;
                    setState(player, 0, 0, 0);
                    if (gameobject.advance())
                        gameobject.setFrame(switchState + 2, 0);
                    break;

                // While aiming, 262176 fires, 16400 turns the aim from 0 to 8 or from 4 to 0, and
                // 32832 turns it from 0 to 4 or from 8 to 0; pressing further the same way has no
                // effect. The new aim's aiming row is shown right away.
                case 2:
                case 6:
                case 10:
                    if (GameCanvas.isKeyJustPressed(262176)) {
                        gameobject.setFrame(switchState + 3, 0);
                    } else if (GameCanvas.isKeyJustPressed(16400)) {
                        switch (switchState) {
                        case 0:
                            gameobject.param = 8;
                            switchState = 8;
                            if (gameobject.facing == 0)
                                gameobject.setDirection(1);
                            break;

                        case 4:
                            gameobject.param = 0;
                            switchState = 0;
                            break;

                        default:
                            break;
                        }
                        gameobject.setFrame(switchState + 2, 0);
                    } else if (GameCanvas.isKeyJustPressed(32832)) {
                        switch (switchState) {
                        case 0:
                            gameobject.param = 4;
                            switchState = 4;
                            if (gameobject.facing == 1)
                                gameobject.setDirection(1);
                            break;

                        case 8:
                            gameobject.param = 0;
                            switchState = 0;
                            break;

                        default:
                            break;
                        }
                        gameobject.setFrame(switchState + 2, 0);
                    }
                    player.vx = 0;
                    player.vy = 0;
                    player.setPosition(gameobject.x, gameobject.y - 20);
                    player.visible = false;
                    setState(player, 0, 0, 0);
                    gameobject.animate();
                    break;

                // On frame 1 of the firing row, with timer 0, the player is placed at the cannon's
                // box 1 and launched. Aim 0 gives vy -30 straight up, aim 4 gives vx 20, vy -20,
                // and aim 8 gives vx -20, vy -20. The player then enters state 30 and shows again.
                case 3:
                case 7:
                case 11:
                    if (gameobject.frame == 1 && gameobject.timer == 0) {
                        if (switchState == 0) {
                            player.setPosition(gameobject.x,
                                    gameobject.y + gameobject.hitY(1));
                            player.vy = -30;
                        } else if (switchState == 4) {
                            player.setPosition(gameobject.x + gameobject.hitX(1),
                                    gameobject.y + gameobject.hitY(1));
                            if (player.facing == 1)
                                player.setDirection(1);
                            player.vx = 20;
                            player.vy = -20;
                        } else if (switchState == 8) {
                            player.setPosition(gameobject.x + gameobject.hitX(1),
                                    gameobject.y + gameobject.hitY(1));
                            if (player.facing == 1)
                                player.setDirection(1);
                            player.vx = -20;
                            player.vy = -20;
                        }
                        setState(player, 30, 0, 0);
                        player.visible = true;
                    }
                    if (gameobject.advance())
                        gameobject.setFrame(switchState, 0);
                    break;

                default:
                    break;
                }
                break;

            // Doors cycle through phases. Phase 0 waits with param 30 until the charge attack
            // gives them a negative vy, phase 1 rises, phase 2 hangs, and phase 3 falls and hurts
            // the player until it lands.
            case 29:
                switch (gameobject.phase) {
                case 0:
                    gameobject.param = 30;
                    if (gameobject.vy < 0)
                        gameobject.phase = 1;
                    break;

                // The hang lasts 30 ticks (param 30 down to 1), then phase 3 starts. continue
                // skips the gravity and phase checks below while it hangs.
                case 2:
                    gameobject.vy = 0;
                    if (gameobject.param-- > 0)
                        continue;
                    gameobject.phase = 3;
                    break;

                // While falling, the door tests the player list with 1 damage; the door branch of
                // collideWithGroup knocks the player back.
                case 3:
                    collideWithGroup(gameobject, 2, 3, 1, false,
                            (byte) 0, (short) 1);
                    break;

                default:
                    break;
                }
                if (gameobject.phase != 2) {
                    gameobject.vy += 3;
                    map.moveObject(gameobject, new int[] { 3 });
                }
                // The rising door starts hanging once vy turns positive, and a falling door rests
                // again once it stops.
                if (gameobject.phase == 1 && gameobject.vy > 0)
                    gameobject.phase = 2;
                else if (gameobject.phase == 3 && gameobject.vy == 0)
                    gameobject.phase = 0;
                break;

            default:
                break;
            }
        }
    }
    
    /**
     * Lifts in list 12 near the view are only animated here; the rider logic is in the player's
     * state 24 and in the lift branch of collideWithGroup.
     */
    private final void updateLifts() {
        int i = ObjectRegistry.objectLists[12].length;
        while (--i >= 0) {
            GameObject gameobject = ObjectRegistry.objectLists[12][i];
            clampVisibility(gameobject, 30);
            if (gameobject.x > TileMap.cameraX - 30 && gameobject.x <
                TileMap.cameraX + TileMap.screenWidth + 30)
                updateFrame(gameobject, 0, 0);
        }
    }
    
    /**
     * An object is visible only when its x lies strictly within margin i beyond both view edges:
     * with the camera at 100, a width of 240 and i of 30, that is 71 to 369.
     */
    private final void clampVisibility(GameObject gameobject, int i) {
        gameobject.visible = gameobject.x < TileMap.cameraX +
                                       TileMap.screenWidth + i && gameobject.x >
                             TileMap.cameraX - i;
    }
    
    /**
     * Paints one frame for the current screen. Play-like screens draw the background, the map, the
     * HUD, the hint banner, the continue countdown and the letterbox bars, in that order. The menu
     * dimming and the key-wait overlay come last, so they cover everything.
     */
    public final void draw(Graphics g) {
        GameCanvas.clearScreen(g, -16777216);
        switch (GameCanvas.currentScreenId) {
        case 1:
        case 2:
        case 3:
        case 5:
        case 9:
        case 10:
        case 11:
            // The background goes first and the map over it; the HUD below is drawn on top of
            // both.
            Draw.drawImageFlipped(g, background, 0, 0, 0);
            
            map.render(g);
            
            // The life bar is as wide as the slots it can hold: (maxLives - 1) * lifeWidth +
            // lastLifeWidth + iconWidth. With widths 8, 10 and 20 and 8 slots that is 56 + 10 + 20
            // = 86.
            if (playerImages != null && player != null) {
                int lifeCount = lives;
                int lifeSlots = maxLives;
                int iconWidth = playerImages.frameWidth(2);
                int lifeWidth = playerImages.frameWidth(0);
                int lastLifeWidth = playerImages.frameWidth(1);
                int cornerHeight = playerImages.frameHeight(11);
                int cornerWidth = playerImages.frameWidth(12);
                int stripHeight = playerImages.frameHeight(10);
                int barHeight = playerImages.frameHeight(4);
                int barEndWidth = playerImages.frameWidth(3);
                int keyWidth = playerImages.frameWidth(6);
                
                int barWidth = (lifeSlots - 1) * lifeWidth + lastLifeWidth + iconWidth;
                Draw.drawRegion(g, playerImages.frames[4], 0, 10, barWidth,
                    playerImages.frames[4].getHeight(), 0);
                playerImages.drawFrame(g, 3, barWidth, 10);
                // Every life but the last uses frame 0, 5 pixels below the bar top; the last one
                // uses frame 1, 2 pixels below, so the final icon stands out.
                for (int life = 0; life < lifeCount; life++)
                    playerImages.draw(
                        g, life < lifeCount - 1 ? 0 : 1,
                        panelX + iconWidth + life * lifeWidth,
                        spareCounter + 10 + (life < lifeCount - 1 ? 5 : 2),
                        screenWidth, screenHeight, 0, 20);
                
                playerImages.drawFrame(g, 2, panelX, spareCounter);
                // Stage 100 gets no bottom HUD, no keys, score or charge bar.
                if (stageNumber != 100) {
                    // The approach calls run inside draw, so the HUD slides 18 pixels per drawn
                    // frame. Within 50 pixels of the bottom, the left part moves 140 left, the
                    // right part 140 right and the strip 80 down.
                    if (player != null &&
                        player.y - TileMap.cameraY >= screenHeight - 50) {
                        coinShiftA = Draw.approach(coinShiftA, -140, 18);
                        coinShiftB = Draw.approach(coinShiftB, 140, 18);
                        coinShiftC = Draw.approach(coinShiftC, 80, 18);
                    } else {
                        coinShiftA = Draw.approach(coinShiftA, 0, 18);
                        coinShiftB = Draw.approach(coinShiftB, 0, 18);
                        coinShiftC = Draw.approach(coinShiftC, 0, 18);
                    }
                    playerImages.draw(
                        g, 10, panelX,
                        spareCounter + screenHeight - cornerHeight - stripHeight + coinShiftC,
                        screenWidth, stripHeight, 0, 3);
                    Draw.drawRegion(g, playerImages.frames[4],
                        panelX + coinShiftA,
                        spareCounter + screenHeight - cornerHeight - barHeight - 2,
                        (screenWidth >> 1) - (cornerWidth >> 1), barHeight, 0);
                    playerImages.drawFrame(
                        g, 3, panelX +
                        (screenWidth >> 1) - (cornerWidth >> 1) -
                        barEndWidth + coinShiftA,
                        spareCounter + screenHeight - cornerHeight - barHeight - 2);
                    Draw.drawRegion(g, playerImages.frames[4],
                        panelX + (screenWidth >> 1) + (cornerWidth >> 1) + coinShiftB,
                        spareCounter + screenHeight - cornerHeight - barHeight - 2,
                        (screenWidth >> 1) - (cornerWidth >> 1), barHeight, 0);
                    Draw.drawImageFlipped(
                        g, playerImages.frames[3],
                        panelX + (screenWidth >> 1) + barEndWidth - 2 + coinShiftB,
                        spareCounter + screenHeight - cornerHeight - barHeight - 2, 2);
                    playerImages.drawFrame(
                        g, 5,
                        panelX + (playerImages.frameWidth(5) >> 1) + coinShiftA,
                        spareCounter + screenHeight - stripHeight);
                    // Key icons are placed side by side, each keyWidth + 4 pixels further right,
                    // and each shows only if its bit is set.
                    if (Draw.hasFlag(collectedKeys, 1))
                        playerImages.drawFrame(
                            g, 6,
                            panelX + (screenWidth >> 1) + cornerWidth + coinShiftB,
                            spareCounter + screenHeight - stripHeight + 2);
                    if (Draw.hasFlag(collectedKeys, 2))
                        playerImages.drawFrame(
                            g, 7,
                            panelX + (screenWidth >> 1) + cornerWidth +
                            keyWidth + 4 + coinShiftB,
                            spareCounter + screenHeight - stripHeight + 2);
                    if (Draw.hasFlag(collectedKeys, 4))
                        playerImages.drawFrame(
                            g, 8,
                            panelX + (screenWidth >> 1) + cornerWidth +
                            (keyWidth << 1) + 8 + coinShiftB,
                            spareCounter + screenHeight - stripHeight + 2);
                    // The score is padded to five digits: 42 becomes "00042". Scores of 10000 and
                    // above show as they are, and the 99999 cap keeps them at five digits.
                    String scoreText;
                    if (score < 10)
                        scoreText = new StringBuffer().append("0000")
                                        .append(score).toString();
                    else if (score < 100)
                        scoreText = new StringBuffer().append("000")
                                        .append(score).toString();
                    else if (score < 1000)
                        scoreText = new StringBuffer().append("00")
                                        .append(score).toString();
                    else if (score < 10000)
                        scoreText = new StringBuffer().append("0")
                                        .append(score).toString();
                    else
                        scoreText = new StringBuffer().append("")
                                        .append(score).toString();
                    Draw.drawSpriteText(
                        g, goldNumberImages, '0', 2, scoreText,
                        panelX + (playerImages.frameWidth(5) << 1) + coinShiftA,
                        spareCounter + screenHeight - stripHeight + 3);
                    // The bar shows from a charge of 4. Its fill width is chargeTimer * 100 / 87
                    // minus 9: a charge of 45 gives 51 - 9 = 42 pixels.
                    if (chargeTimer >= 4) {
                        int chargePercent = chargeTimer * 100 / 87;
                        goldImage.drawFrame(g, 0, hudIconX, hudIconY);
                        Draw.fillRect(g, hudIconX + 9, hudIconY + 5, chargePercent - 9, 6,
                                      -262270);
                    }
                    // The corner pieces are drawn last, over the sliding bar ends, and do not
                    // slide.
                    playerImages.drawFrame(g, 11, panelX,
                            screenHeight - cornerHeight);
                    playerImages.drawFrame(g, 12,
                            screenWidth - cornerWidth,
                            screenHeight - cornerHeight);
                }
            }
            // The banner box follows flashX, and its text shows only in phase 1, while it holds
            // still.
            if (flashActive) {
                Draw.drawButton(g, panelX + flashX, spareCounter + flashY, 120,
                             30, 30, 30, 2, 16753426, 0);
                if (flashPhase == 1)
                    Draw.drawText(
                        g, hintTexts[flashKind],
                        -201599, -16777216, panelX + flashX,
                        spareCounter + flashY, 120, 30, 170, 3);
            }
            // The continue screen draws frame 10 of deadNumImages as its banner 50 pixels from the
            // top, with the countdown digits 4 pixels under it, drawn from the same image set.
            if (GameCanvas.currentScreenId == 2) {
                Draw.drawImageAligned(
                    g, deadNumImages.frames[10], panelX,
                    spareCounter + 50, screenWidth, screenHeight, 0, 17);
                Draw.drawSpriteTextAligned(g, deadNumImages, '0', 2,
                    new StringBuffer().append(Math.max(deadCountdown, 0))
                            .append("").toString(),
                    panelX, spareCounter + 50 + deadNumImages.frameHeight(10) + 4,
                    screenWidth, screenHeight, 17);
            }
            // The letterbox bars grow from the top and bottom edges by panelSlide pixels each.
            Draw.fillRect(g, panelX, spareCounter, panelX + panelEdge,
                          spareCounter + panelSlide, -16777216);
            Draw.fillRect(g, panelX, spareCounter + screenHeight - panelSlide,
                          panelX + panelEdge, spareCounter + screenHeight,
                          -16777216);
            break;

        case 6:
            if (fadeBanner != null)
                fadeBanner.paintAt(g, panelX, spareCounter,
                                   screenWidth, screenHeight, 3);
            break;

        case 7:
            Draw.drawText(g, "游戏结束", -65536, -1,
                          panelX, spareCounter - Draw.fontHeight, screenWidth,
                          screenHeight, 0, 3);
            break;

        default:
            break;
        }
        // An open menu dims the whole screen and then draws over it.
        if (GameCanvas.menuData != null) {
            Draw.fillRect(g, panelX, spareCounter, screenWidth,
                          screenHeight, -1610612736);
            GameCanvas.renderState(g);
        }
        // The key-wait overlay paints the screen over with one colour and draws its prompt on top,
        // so nothing behind it shows.
        if (GameCanvas.waitingForKey) {
            Draw.fillRect(g, 0, 0, screenWidth, screenHeight, -16777216);
            Draw.drawText(g, "按中键继续", -1, -16777216,
                          panelX, spareCounter, screenWidth,
                          screenHeight, 0, 3);
        }
    }
    
    /**
     * Adds the two in-game menu items. Both use the width of one fixed sample string and the font
     * height plus 4, so the two items have the same size.
     */
    public static final void openMenu() {
        int itemWidth = Draw.stringWidth("菜单8");
        int itemHeight = Draw.fontHeight + 4;
        int areaWidth = GameCanvas.screenWidth - 2;
        int areaHeight = GameCanvas.screenHeight - 2;
        GameCanvas.addMenuItem(new SpriteNode(SpriteNode.alignStart, "菜单"),
                               itemWidth, itemHeight, 1, 1, areaWidth, areaHeight, 36);
        GameCanvas.addMenuItem(new SpriteNode(SpriteNode.alignCenter, "返回"),
                               itemWidth, itemHeight, 1, 1, areaWidth, areaHeight, 40);
    }
}
