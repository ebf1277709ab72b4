/*
 * Runs a startup sequence as a per-frame state machine: a logo, then a sound on or off choice,
 * then three logo pieces that spin in turn and settle, then a switch to screen 2. The constructor
 * loads 14 images and registers sounds. update advances state and the tick and frame counters, and
 * draw reads the same fields to pick which images to show and where.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements Screen {

    /**
     * Holds /logo0.png to /logo13.png; a load failure is printed and leaves that image and every
     * later one null.
     */
    private Image[] logoImages;
    /**
     * 0 shows the logo, 1 the sound choice, 2 plays sound and pauses, 3 runs the spin animation,
     * and 4 hands off.
     */
    private int state;
    private int stateTicks;
    /**
     * Each spin frame runs from 0 to 2 and selects image 5 plus that value.
     */
    private int spinFrameMid;
    private int spinFrameLeft;
    private int spinFrameRight;
    private int logoCount;
    /**
     * Counted from onEnter; state 0 ends when it reaches 20.
     */
    private int frameCount;

    public SplashScreen() {
        GameCanvas.frameInterval = 100;
        try {
            logoCount = 14;
            logoImages = new Image[logoCount];
            for (int i = 0; i < logoCount; ++i) {
                logoImages[i] = Image.createImage("/logo" + i + ".png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        SoundPlayer.addSound("/0.mid", -1);
        SoundPlayer.addSound("/1.mid", -1);
        SoundPlayer.addSound("/sound.mid", 1);
        SoundPlayer.setVolume(50);
    }

    @Override
    public final void onEnter() {
        // Only frameCount is reset here; state and stateTicks keep their values.
        frameCount = 0;
    }

    @Override
    public final void update() {
        // While the canvas waits for a key, a press tested against mask -1, with all bits set,
        // releases it, and frameCount does not advance.
        if (GameCanvas.waitingForKey) {
            if (GameCanvas.isKeyJustPressed(-1)) {
                GameCanvas.waitingForKey = false;
            }
            return;
        }

        switch (state) {
            case 0 -> {
                if (frameCount == 20) {
                    // The sound choice saves slot 0, so the stored slot is read first.
                    GameCanvas.loadSaveSlots(0);
                    state = 1;
                }
            }
            case 1 -> {
                if (state == 1) {
                    // Each choice sets the volume, stores a matching value in primary byte 0 and
                    // saves slot 0.
                    if (GameCanvas.isKeyJustPressed(65536)) {
                        SoundPlayer.setVolume(50);
                        GameCanvas.setPrimaryByte(0, 2);
                        state = 2;
                        GameCanvas.saveSlots(0);
                    } else if (GameCanvas.isKeyJustPressed(131072)) {
                        state = 2;
                        SoundPlayer.setVolume(0);
                        GameCanvas.setPrimaryByte(0, 0);
                        GameCanvas.saveSlots(0);
                    }
                }
            }
            case 2 -> {
                SoundPlayer.play(2);
                // The post-increment makes state 2 last 11 updates, with SoundPlayer.play(2)
                // called on each one.
                if (stateTicks++ >= 10) {
                    stateTicks = 0;
                    state = 3;
                    // Different starting frames keep the three pieces out of step.
                    spinFrameMid = 0;
                    spinFrameLeft = 2;
                    spinFrameRight = 1;
                }
            }
            case 3 -> {
                ++stateTicks;
                if (stateTicks >= 0) {
                    // The old value is tested and the incremented one kept, so the frames cycle 0,
                    // 1, 2, 0.
                    spinFrameLeft = (spinFrameLeft++ < 2) ? spinFrameLeft : 0;
                }
                // The other two pieces start spinning 4 and 8 ticks later.
                if (stateTicks >= 4) {
                    spinFrameMid = (spinFrameMid++ < 2) ? spinFrameMid : 0;
                }
                if (stateTicks >= 8) {
                    spinFrameRight = (spinFrameRight++ < 2) ? spinFrameRight : 0;
                }
                // State 3 lasts 33 updates.
                if (stateTicks > 32) {
                    stateTicks = 0;
                    state = 4;
                }
            }
            // The switch is requested again on every update while in state 4.
            case 4 -> GameCanvas.switchScreen(2);
        }
        ++frameCount;
    }

    @Override
    public final void draw(final Graphics g) {
        // The screen is cleared to opaque black, 0xFF000000.
        GameCanvas.clearScreen(g, -16777216);

        if (state == 0) {
            // Anchors are Graphics constants: 17 is HCENTER|TOP, 33 HCENTER|BOTTOM, 36
            // LEFT|BOTTOM, 40 RIGHT|BOTTOM, 3 HCENTER|VCENTER and 20 LEFT|TOP.
            g.drawImage(logoImages[0], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 2, 17);
        }
        if (state == 1) {
            g.drawImage(logoImages[0], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 2, 17);
            g.drawImage(logoImages[4], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight, 33);
            g.drawImage(logoImages[2], 2, GameCanvas.screenHeight - 2, 36);
            g.drawImage(logoImages[3], GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2, 40);
        }
        if (state == 2) {
            g.drawImage(logoImages[1], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
            // A shift binds looser than a minus, so (width - w) >> 1 centres an image. The left
            // piece sits one pixel plus image 8's width left of that centred x, and the right
            // piece one pixel past the centred piece's right edge.
            g.drawImage(logoImages[8], (GameCanvas.screenWidth - logoImages[8].getWidth() >> 1) - 1 - logoImages[8].getWidth(), GameCanvas.screenHeight - logoImages[8].getHeight() >> 1, 20);
            g.drawImage(logoImages[11], GameCanvas.screenWidth - logoImages[11].getWidth() >> 1, GameCanvas.screenHeight - logoImages[11].getHeight() >> 1, 20);
            g.drawImage(logoImages[12], (GameCanvas.screenWidth + logoImages[12].getWidth() >> 1) + 1, GameCanvas.screenHeight - logoImages[12].getHeight() >> 1, 20);
        }
        if (state == 3) {
            g.drawImage(logoImages[1], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
            // Each piece spins for 14 ticks and then a still image replaces it: the centre piece
            // from tick 15 with image 8, the left from tick 19 with image 9, and the right from
            // tick 23 with image 10.
            if (stateTicks > 0 && stateTicks <= 14) {
                g.drawImage(logoImages[5 + spinFrameLeft], GameCanvas.screenWidth - logoImages[5].getWidth() >> 1, GameCanvas.screenHeight - logoImages[5].getHeight() >> 1, 20);
            }
            if (stateTicks > 4 && stateTicks <= 18) {
                g.drawImage(logoImages[5 + spinFrameMid], (GameCanvas.screenWidth - logoImages[5].getWidth() >> 1) - 1 - logoImages[8].getWidth(), GameCanvas.screenHeight - logoImages[5].getHeight() >> 1, 20);
            }
            if (stateTicks > 8 && stateTicks <= 22) {
                g.drawImage(logoImages[5 + spinFrameRight], (GameCanvas.screenWidth + logoImages[5].getWidth() >> 1) + 1, GameCanvas.screenHeight - logoImages[5].getHeight() >> 1, 20);
            }
            if (stateTicks > 14) {
                g.drawImage(logoImages[8], GameCanvas.screenWidth - logoImages[8].getWidth() >> 1, GameCanvas.screenHeight - logoImages[8].getHeight() >> 1, 20);
            }
            if (stateTicks > 18) {
                g.drawImage(logoImages[9], (GameCanvas.screenWidth - logoImages[9].getWidth() >> 1) - 1 - logoImages[8].getWidth(), GameCanvas.screenHeight - logoImages[9].getHeight() >> 1, 20);
            }
            if (stateTicks > 22) {
                g.drawImage(logoImages[10], (GameCanvas.screenWidth + logoImages[10].getWidth() >> 1) + 1, GameCanvas.screenHeight - logoImages[10].getHeight() >> 1, 20);
            }
        }
        if (state == 4) {
            // Shows the same layout that state 3 ends on.
            g.drawImage(logoImages[1], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
            g.drawImage(logoImages[9], (GameCanvas.screenWidth - logoImages[9].getWidth() >> 1) - 1 - logoImages[8].getWidth(), GameCanvas.screenHeight - logoImages[9].getHeight() >> 1, 20);
            g.drawImage(logoImages[8], GameCanvas.screenWidth - logoImages[8].getWidth() >> 1, GameCanvas.screenHeight - logoImages[8].getHeight() >> 1, 20);
            g.drawImage(logoImages[10], (GameCanvas.screenWidth + logoImages[10].getWidth() >> 1) + 1, GameCanvas.screenHeight - logoImages[10].getHeight() >> 1, 20);
        }
    }
}
