/*
 * Runs the game's frame loop, buffers key input, shows a loading progress bar, keeps the save
 * data, and drives a built-in menu, help, about and exit-dialog state machine. Key callbacks set
 * bits in pending masks under the instance lock; each frame copies them into pressedKeys and
 * heldKeys, so every isKey query in that frame sees the same snapshot. Screen changes requested
 * through switchScreen or queueScreen are applied at the start of the next frame, and the first
 * non-splash screen loads or resets both save slots while the progress bar is shown. Menus are
 * built by setupMenu, stepped once per frame by updateState, which returns the chosen action, and
 * drawn by renderState.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Screen, Runnable
{
  /**
   * Distance of the < and > arrows from centerX; state 0 recomputes it every frame from Draw.tick,
   * so the arrows sway.
   */
  public static int arrowOffset;

	private static Graphics graphics;

	public static int screenWidth;

	public static int screenHeight;

	/**
	 * Target frame length in milliseconds; the loop sleeps for whatever the frame left over, and
	 * every screen switch resets it to 60.
	 */
	public static int frameInterval = 60;

	/**
	 * Set only when an unknown screen id is requested, which ends the loop in update.
	 */
	private static boolean stopped = false;

	/**
	 * While true, paint covers whatever was drawn with a black screen and a prompt.
	 */
	public static boolean waitingForKey = false;

	public static Image[][] images;

	/**
	 * Per-slot field counts: slot 0 holds 4 ints and 4 bytes, slot 1 holds 2 ints. Load and save
	 * both iterate these counts in the same order, so changing a count changes the record layout
	 * and older records no longer read back the same.
	 */
	private static byte[] intSlotCounts = { 4, 2 };
	private static byte[] shortSlotCounts = { 0, 0 };
	private static byte[] byteSlotCounts = { 4, 0 };
	private static byte[] stringSlotCounts = { 0, 0 };
	/**
	 * Backing arrays for the counts above; each row must be at least as long as its count.
	 */
	private static int[][] intSlots = new int[][] {{ 0, 0, 0, 0 }, {
		0, 0 }};
	private static short[][] shortSlots = new short[][] { new short[0], new short[0] };
	private static byte[][] byteSlots = new byte[][] { new byte[4], new byte[0] };
	private static String[][] stringSlots = new String[][] {new String[0], new String[0]};

  /**
   * Bits of keys that are down right now, updated at once by the key callbacks.
   */
  private static int keyState = 0;

  /**
   * Bits pressed since the last frame snapshot, so a key pressed and released within one frame
   * still counts as pressed.
   */
  private static int pendingPressedKeys = 0;

  private static int pendingReleasedKeys = 0;

  /**
   * Frame snapshot of keyState.
   */
  private static int heldKeys = 0;

  /**
   * Frame snapshot of pendingPressedKeys, read by isKeyJustPressed.
   */
  private static int pressedKeys = 0;

	/**
	 * Set by the constructor; startLoading uses it to start the loader thread and to repaint.
	 */
	private static GameCanvas instance;

	private static Screen currentScreen = null;

	/**
	 * Screen to construct on the next frame, or -1 for none; starting at 1 makes the first frame
	 * build SplashScreen.
	 */
	private static int nextScreenId = 1;

	/**
	 * When 0 or more, the next frame copies it into currentScreenId and calls onEnter on the
	 * current screen.
	 */
	private static int pendingScreenId;

	static int currentScreenId;

	/**
	 * True until the first non-splash screen is built; gates the one-time save loading in update.
	 */
	public static boolean firstRun = true;

	private static final byte[] fontSizes = new byte[] {8, 10, 10, 8, 8, 16, 16};

	private static int randomValue = 3;

	/**
	 * Computed once from the initial randomValue; refreshRandomSeed rerolls only while it is true.
	 */
	private static boolean randomEnabled = (randomValue == -2);

	/**
	 * While true, the loop skips screen updates and clears input, run animates the bar, and paint
	 * clears the flag once the bar reaches 100.
	 */
	private static boolean loading = false;

	/**
	 * Eased copy of Draw.loadProgress that the bar actually shows.
	 */
	private static int displayProgress = 0;

	/**
	 * Shake offsets are applied by paint as a translation; shakeFrames counts the frames left.
	 */
	private static int shakeX;

	private static int shakeY;

	private static int shakeFrames;

	/**
	 * For each menuData row, the item id that opens it: row 1 is opened by item 7, while rows 0
	 * and 2 hold -1, which no item value matches.
	 */
	private static byte[] navigationIds = new byte[] {-1, 7, -1};

	/**
	 * Rows of byte ids; each id is both an index into buttonLabels and an action for handleAction.
	 */
	public static byte[][] menuData;

	/**
	 * Root row of the current menu; backing out of it makes updateState return -2.
	 */
	private static byte menuType;

	private static final String[] buttonLabels = new String[] {
		"\u7ee7\u7eed\u6e38\u620f", "\u56de\u4e3b\u83dc\u5355", "\u9000\u51fa",
		"\u65b0\u7684\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9009\u9879",
		"\u58f0\u97f3\u5173", "\u58f0\u97f3\u5c0f", "\u58f0\u97f3\u4e2d", "\u58f0\u97f3\u5927",
		"\u9707\u52a8\u5173", "\u9707\u52a8\u5f00", "\u66f4\u591a\u6e38\u620f", "\u786e\u5b9a", "\u8fd4\u56de"
	};

	/**
	 * Created only for states 1 and 2; updateState resets it to null on every state change.
	 */
	private static RichTextBox infoBox = null;

	private static byte currentMenuIndex;

	private static byte currentItemIndex;

	private static byte previousMenuType;

	private static byte selectionPhase;

	public static byte currentState = 0;

	/**
	 * State to switch to on the next updateState call; -1 means no change is queued.
	 */
	private static byte pendingState = 0;

	/**
	 * Set when a setting item changes a value; the slot-0 save is written when the menu is left.
	 */
	private static boolean menuDirty = false;

	private static SpriteNode[] menuItems = new SpriteNode[0];

	/**
	 * Set by setupMenu: half the screen width, and 42 pixels above the bottom edge.
	 */
	public static int centerX;

	public static int menuY;

	private static int frameCounter = 0;

	private static int lowerBound = -7680;

	private static int upperBound = 9600;

	/**
	 * False on the first page of the exit dialog and true on its confirmation page.
	 */
	private static boolean exitConfirming = true;

	/**
	 * Frames loaded in handleAction: 0 and 1 serve as button sprites, 2 is the first page, and 3
	 * and 4 the confirmation page.
	 */
	private static Animation exitDialog;

	private static String[] helpText = {
		"\u5e2e\u52a9", "", "-\u4e3b\u83dc\u5355/\u6e38\u620f\u5185\u83dc\u5355-",
		"\u65b9\u5411\u5de6/\u53f3\u952e\u53ca\u6570\u5b574/6\u952e\uff1a\u63a7\u5236\u65b9\u5411",
		"\u5de6\u8f6f\u952e/\u4e2d\u95f4\u952e\uff1a\u786e\u5b9a", "\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de", "",
		"-\u6e38\u620f\u4e2d-",
		"\u65b9\u5411\u952e\u4e0a/\u4e0b/\u5de6/\u53f3\u53ca\u6570\u5b572/4/6/8\u952e\uff1a\u63a7\u5236\u65b9\u5411",
		"\u4e2d\u95f4\u952e/5\u952e\uff1a\u653b\u51fb", "\u5de6\u8f6f\u952e\uff1a\u83dc\u5355",
		"\u53f3\u8f6f\u952e\uff1a\u6682\u505c", "\u6309\u4f4f7\u53f7\u952e\uff1a\u7838\u5730", "",
		"\u6e38\u620f\u4e2d\u6bcf\u901a\u8fc7\u4e00\u5173\u5361\uff0c\u7cfb\u7edf\u4f1a\u81ea\u52a8\u4fdd\u5b58\u8fdb\u5ea6\u3002"
	};

	private static String[] aboutText = {
		"\u8fd0\u8425\u516c\u53f8\uff1a\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4",
    "\u6e38\u620f\u540d\u79f0\uff1a\u6cd5\u8001\u738b\u7684\u5b9d\u85cf",
    "\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000",
		"\u5ba2\u670d\u90ae\u7bb1\uff1asupport@studio.example",
		"\u5f00\u53d1\u5546\uff1a\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4" };

	/**
	 * The help or about lines, each followed by a newline, joined for the info box.
	 */
	private static String helpTextBuffer;

	/**
	 * Zeroes every field of the slot and then applies its defaults: slot 0 gets byte 1 and byte 3
	 * set to 1, while slot 1 is written to storage straight away.
	 */
	private static void resetSaveSlots(int slot)
	{
		for (int i = 0; i < intSlotCounts[slot]; i++)
		{
			intSlots[slot][i] = 0;
		}
		for (int i = 0; i < shortSlotCounts[slot]; i++)
		{
			shortSlots[slot][i] = 0;
		}
		for (int i = 0; i < byteSlotCounts[slot]; i++)
		{
			byteSlots[slot][i] = 0;
		}
		for (int i = 0; i < stringSlotCounts[slot]; i++)
		{
			stringSlots[slot][i] = "";
		}
		switch (slot)
		{
		case 0: {

      setPrimaryByte(0, 0);
      setPrimaryByte(1, 1);

			byteSlots[0][3] = 1;
		} break;
		case 1:
    {
      setSecondaryInt(0, 0);
      saveSlots(1);
    }break;
		}
	}

	public static boolean loadSaveSlots(int slot)
	{
		byte[] data;
		// For slot 1 the id adds Draw.clamp of slot 0's byte 2 with bounds 0 and 0, so slot 0
		// should be loaded first; saveSlots derives the id the same way.
		int recordId = (slot == 1) ? slot + Draw.clamp(GameCanvas.byteSlots[0][2], 0, 0) : slot;
		// A null record means nothing was saved yet, and the caller then applies defaults.
		if ((data = Draw.loadRecord(recordId)) == null)
		{
			return false;
		}
		try
		{
			// Fields are read in the order saveSlots writes them: ints, shorts, bytes, strings. A
			// record too short throws, returning false with the fields read so far already
			// overwritten.
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
			for (int i = 0; i < intSlotCounts[slot]; i++)
			{
        intSlots[slot][i] = input.readInt();
			}
			for (int i = 0; i < shortSlotCounts[slot]; i++)
			{
        shortSlots[slot][i] = input.readShort();
			}
			for (int i = 0; i < byteSlotCounts[slot]; i++)
			{
        byteSlots[slot][i] = input.readByte();
			}
			for (int i = 0; i < stringSlotCounts[slot]; i++)
			{
				stringSlots[slot][i] = input.readUTF();
			}
			input.close();
			return true;
		}
		catch (IOException e)
		{
		}
		return false;
	}

	/**
	 * Serializes the slot into one record; an IOException is swallowed, so the record may not be
	 * written.
	 */
	public static void saveSlots(int slot)
	{
		int recordId = (slot == 1) ? slot + Draw.clamp(GameCanvas.byteSlots[0][2], 0, 0) : slot;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(buffer);
		try
		{
			for (int i = 0; i < intSlotCounts[slot]; i++)
			{
        output.writeInt(intSlots[slot][i]);
			}
			for (int i = 0; i < shortSlotCounts[slot]; i++)
			{
				output.writeShort(shortSlots[slot][i]);
			}
			for (int i = 0; i < byteSlotCounts[slot]; i++)
			{
				output.writeByte(byteSlots[slot][i]);
			}
			for (int i = 0; i < stringSlotCounts[slot]; i++)
			{
				output.writeUTF(stringSlots[slot][i]);
			}
			output.close();
			byte[] data = buffer.toByteArray();
			buffer.close();
      Draw.saveRecord(recordId, data);
		}
		catch (IOException e)
		{
		}
	}

  public static int getPrimaryInt(int index) {
    return intSlots[0][index];
  }

  public static void setPrimaryInt(int index, int value) {
    intSlots[0][index] = value;
  }

  public static void setPrimaryByte(int index, int value) {
    byteSlots[0][index] = (byte)value;
  }

  public static int getSecondaryInt(int index) {
    return intSlots[1][index];
  }

  public static void setSecondaryInt(int index, int value) {
    intSlots[1][index] = value;
  }

  // Maps a raw key code to its bit in the key masks.
  private static final int keyToFlag(int rawKey)
	{
		switch (rawKey)
		{
		case -50:
			return 4194304;
		case -31:
			return 67108864;
		case -30:
		case -9:
			return 33554432;
		case -23:
		case 23:
			return 8388608;
		case -22:
		case -7:
		case 22:
			return 131072; // right soft key
		case -21:
		case -6:
		case 21:
			return 65536; // left soft key
		case -20:
		case -5:
		case 20:
			return 262144; // select
		case -12:
			return 16777216;
		case -11:
			return 1048576;
		case -10:
		case 10:
			return 524288;
		case -8:
			return 69206016;
		case -4:
		case 5:
			return 32768; // right
		case -3:
		case 2:
			return 16384; // left
		case -2:
		case 6:
			return 8192; // down
		case -1:
		case 1:
			return 4096; // up
		case 35:
			return 1024; // #
		case 42:
			return 2048; // *
		case 48:
			return 1;
		case 49:
			return 2;
		case 50:
			return 4;
		case 51:
			return 8;
		case 52:
			return 16;
		case 53:
			return 32;
		case 54:
			return 64;
		case 55:
			return 128;
		case 56:
			return 256;
		case 57:
			return 512;
		default:
			return 0x80000000;
		}
	}

	/**
	 * Synchronized with the snapshot block in update, so a press cannot land between copying the
	 * pending mask and clearing it.
	 */
	protected final synchronized void keyPressed(int rawKey)
	{
		int mask = keyToFlag(rawKey);
		pendingPressedKeys |= mask;
		keyState |= mask;
	}

	/**
	 * Clears only the held bit; a press that happened since the last snapshot is still reported
	 * this frame.
	 */
	protected final synchronized void keyReleased(int rawKey)
	{
		int mask = keyToFlag(rawKey);
		pendingReleasedKeys |= mask;
		keyState &= ~mask;
	}

	protected final void pointerPressed(int x, int y)
	{
	}

	protected final void pointerReleased(int x, int y)
	{
	}

	protected final void pointerDragged(int x, int y)
	{
	}

	/**
	 * Used while loading, on showNotify, and in the exit dialog, where it drops the current press
	 * so the same key does not also act on the page just opened.
	 */
	static final void clearInputState()
	{
		heldKeys = pendingReleasedKeys = pendingPressedKeys = keyState = pressedKeys = 0;
	}

	/**
	 * True if any bit of the mask was pressed since the previous frame; masks combine keys, e.g.
	 * 327712 is 262144 + 65536 + 32.
	 */
	public static final boolean isKeyJustPressed(int mask)
	{
		if ((pressedKeys & mask) != 0)
		{
			return true;
		}
		return false;
	}

	public static final boolean isKeyHeld(int mask)
	{
		if ((heldKeys & mask) != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * True if any masked key was either pressed this frame or is still held.
	 */
	public static final boolean isKeyActive(int mask)
	{
		if (((pressedKeys | heldKeys) & mask) != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Stops sound and raises the press-any-key overlay, as hideNotify does.
	 */
	public static final void pauseGame(boolean sound)
	{
		SoundPlayer.stop();
		waitingForKey = true;
	}

	public static final void clearScreen(Graphics g, int color)
	{
		// Always fills with opaque black, 0xFF000000.
		g.setColor(-16777216);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	public GameCanvas()
	{
		instance = this;
	}

	public final void onEnter()
	{
	}

	/**
	 * Keeps the largest size seen so far, so 176x208 followed by 176x180 stays 176x208.
	 */
	protected final synchronized void sizeChanged(int width, int height)
	{
		screenWidth = Math.max(screenWidth, width);
		screenHeight = Math.max(screenHeight, height);
	}

	/**
	 * Main loop, run on the caller's thread until stopped. Each frame snapshots input, applies
	 * queued screen changes, updates the screen, paints, and then sleeps the rest of
	 * frameInterval: a 25 ms frame with interval 60 sleeps 35 ms, while a frame over 60 ms only
	 * yields.
	 */
	public final void update()
	{
		Display.getDisplay(Draw.midlet).setCurrent(this);
		sizeChanged(getWidth(), getHeight());
		try
		{
			while (!stopped)
			{
				long frameStart = System.currentTimeMillis();
				if (!loading)
				{
					synchronized (this)
					{
						pressedKeys = pendingPressedKeys;
						heldKeys = keyState;
						pendingPressedKeys = 0;
						pendingReleasedKeys = 0;
					}
				}
				else
				{
					// While the bar is showing, input is discarded so keys pressed during loading
					// do not reach the next screen.
					clearInputState();
				}
				if (!loading)
				{
					if (nextScreenId >= 0)
					{
						currentScreen = null;
						frameInterval = 60;
						// Each non-splash switch starts a fresh image table; on the first one,
						// both save slots are loaded or reset behind the loading bar.
						if (nextScreenId != 1)
						{
							images = new Image[31][];
							if (firstRun)
							{
								startLoading();
								Draw.loadProgress += 2;
								if (!loadSaveSlots(0))
								{
									resetSaveSlots(0);
								}
								// Int 0 of slot 0 goes up by one on each first run; byte 0 then
								// passes through Draw.clamp with an offset of 8 and bounds 8 and
								// 11, the same offset buildMenuData adds to choose labels 8 to 11.
								setPrimaryInt(0, getPrimaryInt(0) + 1);
								setPrimaryByte(0, Draw.clamp(8 + byteSlots[0][0], 8, 11) - 8);
								saveSlots(0);
								Draw.loadProgress += 2;
								if (!loadSaveSlots(1))
								{
									resetSaveSlots(1);
									saveSlots(1);
								}
							}
						}
						// Stays -1 until a pending screen id is applied below.
						currentScreenId = -1;
						switch (nextScreenId)
						{
						case 1:
							currentScreen = new SplashScreen();
							break;
						case 2:
							currentScreen = new CoverScreen();
							break;
						case 6:
							currentScreen = new GameScreen();
							break;
						default:
							// An unknown screen id stops the loop, and the sounds are released
							// before returning.
							stopped = true;
							SoundPlayer.release();
							return;
						}
						if (nextScreenId != 1)
						{
							firstRun = false;
						}
						nextScreenId = -1;
					}
					// onEnter runs after the constructor, with currentScreenId already set;
					// switchScreen queues 0, so every switch also triggers onEnter.
					if (pendingScreenId >= 0)
					{
						currentScreenId = pendingScreenId;
						pendingScreenId = -1;
						currentScreen.onEnter();
					}
					currentScreen.update();
				}
				// serviceRepaints blocks until paint finishes, so the measured frame time includes
				// drawing.
				repaint();
				serviceRepaints();
				Draw.tick++;
				long elapsed;
				if ((elapsed = System.currentTimeMillis() - frameStart) < frameInterval)
				{
					Thread.sleep(frameInterval - elapsed);
				}
				else
				{
					Thread.yield();
				}
			}
			SoundPlayer.release();
		}
		catch (Exception e)
		{
		}
	}

	private static void refreshRandomSeed()
	{
		if (randomValue != -1 && randomEnabled)
		{
			randomValue = Draw.randomRange(0, 6);
		}
	}

	/**
	 * Queues the screen with pending id 0 and rerolls the random value.
	 */
	public static final void switchScreen(int screen)
	{
		queueScreen(screen, 0);
	}

	/**
	 * Applied on the next frame; screen ids other than 1, 2 and 6, such as 0, end the loop.
	 */
	public static final void queueScreen(int screen, int pending)
	{
		nextScreenId = screen;
		pendingScreenId = pending;
		refreshRandomSeed();
	}

	/**
	 * Same as queueState but leaves randomValue untouched.
	 */
	public static final void setPendingScreenId(int screen)
	{
		pendingScreenId = screen;
	}

	public static final void queueState(int screen)
	{
		pendingScreenId = screen;
		refreshRandomSeed();
	}
	/**
	 * Starts a thread running run to animate the bar and paints once at once, so the bar appears
	 * before the work that follows blocks the loop thread. The caller then adds to
	 * Draw.loadProgress as steps finish.
	 */
	private static void startLoading()
	{
		SoundPlayer.stop();
		Draw.loadProgress = 0;
		displayProgress = 0;
		loading = true;
		new Thread(instance).start();
		instance.repaint();
		instance.serviceRepaints();
	}

	/**
	 * The increments add up to 100 (2+10+20+20+15+10+10+13), so the bar fills and loading ends
	 * once paint shows 100.
	 */
	public static void startLoadingSequence()
	{
		startLoading();
		Draw.loadProgress += 2;
		Draw.loadProgress += 10;
		Draw.loadProgress += 20;
		Draw.loadProgress += 20;
		Draw.loadProgress += 15;
		Draw.loadProgress += 10;
		Draw.loadProgress += 10;
		Draw.loadProgress += 13;
	}

	public final void run()
	{
		long lastTime = System.currentTimeMillis();
		while (loading)
		{
			// Moves a quarter of the remaining gap, at least 1: with target 40, 0 goes to 10, then
			// 17, then 22, and so on; the clamp below stops overshoot.
			displayProgress += Math.max(1, (Draw.loadProgress - displayProgress) >> 2);
			if (displayProgress > Draw.loadProgress)
				displayProgress = Draw.loadProgress;
			repaint();
			serviceRepaints();
			try
			{
				Thread.sleep(Math.max(1L, frameInterval - (System.currentTimeMillis() - lastTime)));
			}
			catch (InterruptedException e)
			{
			}
			lastTime = System.currentTimeMillis();
		}
	}

	public final void paint(Graphics g)
	{
		graphics = g;
		// Resets any translation left over from the last frame before the shake offset is applied.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		graphics.translate(shakeX, shakeY);
		try
		{
			if (loading)
			{
				int clipY = 0;
				clearScreen(graphics, -16777216);
				// The bar sits above the bottom quarter: with height 208, the quarter is 52 and
				// the border starts at y 146, filled in proportion to displayProgress.
				int clipHeight = screenHeight >> 2;
				clipY += screenHeight - clipHeight;
				int clipWidth = screenWidth;
				Draw.drawBorder(graphics, 1, clipY - 10, clipWidth - 2, 8, 1, -1);
				Draw.fillRect(graphics, 3, clipY + 2 - 10, (clipWidth - 6) * displayProgress / 100, 4, -65536);
				Draw.drawText(graphics, new StringBuffer().append(displayProgress).append("").toString(), -1576850, -16777216,
						0, 0, clipWidth - 20, screenHeight - 20, 0, 40);
				Draw.drawText(graphics, "%", -1576850, -16777216, 0, 0, clipWidth, screenHeight - 20, 0, 40);
				// Loading ends here, so the frame showing 100 is drawn before screen updates
				// resume.
				if (displayProgress >= 100)
				{
					loading = false;
				}
			}
			else if (currentScreen != null)
			{
				currentScreen.draw(graphics);
			}
			int width = getWidth();
			if (waitingForKey)
			{
				Draw.fillRect(graphics, 0, 0, width, getHeight(), -16777216);
				Draw.drawText(graphics, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", -1, -16777216, 0, 0, width, getHeight(), 0,
						3);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Every call starts the same shake: an X offset of 6 lasting 6 frames.
	 */
	public static void startShake(int amplitude, int frequency, int delay)
	{
		shakeX = 6;
		shakeY = 0;
		shakeFrames = 6;
	}

	/**
	 * Each frame moves an offset one step toward zero and flips its sign: from 6, X goes -5, 4,
	 * -3, 2, -1, 0, then both reset once the frames run out.
	 */
	public static void updateShake()
	{
		if (--shakeFrames >= 0)
		{
			if (shakeX > 0)
			{
				shakeX--;
			}
			else if (shakeX < 0)
			{
				shakeX++;
			}
			else
			{
				shakeX = 0;
			}
			if (shakeY > 0)
			{
				shakeY--;
			}
			else if (shakeY < 0)
			{
				shakeY++;
			}
			else
			{
				shakeY = 0;
			}
			shakeX = -shakeX;
			shakeY = -shakeY;
		}
		else
		{
			shakeY = shakeX = 0;
		}
	}

	public final void hideNotify()
	{
		SoundPlayer.stop();
		waitingForKey = true;
	}

	/**
	 * Drops keys pressed or held while the canvas was hidden.
	 */
	public final void showNotify()
	{
		clearInputState();
	}

	public final void draw(Graphics g)
	{
	}

	/**
	 * Resets menu navigation to the first item of the given row and rebuilds menuData. When
	 * targetProgress is above currentProgress, it also advances the bar: from 0 to 40 it starts
	 * loading and adds 2, 12 and 12, then snaps to 40.
	 */
	public static void setupMenu(int menu, int currentProgress, int targetProgress)
	{
		boolean isIncreasing;
		int delta;
		if ((isIncreasing = (delta = targetProgress - currentProgress) > 0)) {
			if (currentProgress == 0) {
				startLoading();
			}

			Draw.loadProgress += (delta * 5) / 100;
		}
		centerX = 0 + (screenWidth >> 1);
		menuY = (0 + screenHeight) - 42;
		GameCanvas.pendingState = 0;
		menuType = GameCanvas.currentMenuIndex = (byte)menu;
		currentItemIndex = 0;
		previousMenuType = menuType;
		selectionPhase = 0;

		if (isIncreasing) {
			Draw.loadProgress += (delta * 30) / 100;
		}
		if (isIncreasing) {
			Draw.loadProgress += (delta * 30) / 100;
		}

		// One row per navigationIds entry; rows this menu does not build stay null, and navigation
		// skips null rows.
		GameCanvas.menuData = new byte[navigationIds.length][];

		buildMenuData();

		if (isIncreasing) {
			Draw.loadProgress = targetProgress;
		}
	}

	public static void clearMenu()
	{
		GameCanvas.menuData = null;
		GameCanvas.menuItems = new SpriteNode[0];
	}

	/**
	 * Row 0 gains a leading item 4 when slot 1's int 0 is nonzero. Row 1 is always rebuilt as the
	 * single item 8 plus slot 0's byte 0, so after a setting changes, its label follows the new
	 * value.
	 */
	private static void buildMenuData()
	{
		switch (menuType)
		{
		case 0:

			if (getSecondaryInt(0) == 0)
			{
				menuData[0] = new byte[] { 3, 14, 7, 5, 6, 2 };
			}
			else
			{
				menuData[0] = new byte[] { 4, 3, 14, 7, 5, 6, 2 };
			}
			break;
    case 2:
			menuData[2] = new byte[] { 0, 7, 5, 6, 1 };
			break;
		}
		menuData[1] = new byte[] { (byte)(8 + byteSlots[0][0]) };
	}

	/**
	 * Carries out a leaf item: some cases queue a state for the next updateState, others change a
	 * setting and rebuild the rows in place.
	 */
	private static void handleAction(int action)
	{
		switch (action)
		{
		case 1:
			pendingState = 7;
			return;
		case 2:
		{
			Draw.loadPak("/exit.pak");
			exitDialog = new Animation();
			for (int i = 0; i < 5; i++)
			{
				exitDialog.addFrame(Draw.loadImage(i));
			}
			Draw.closePak();
			exitConfirming = false;
			refreshRandomSeed();
			GameCanvas.pendingState = 6;
		}
			break;
		case 3:
			return;
    case 5:
      refreshRandomSeed();
      GameCanvas.pendingState = 1;
      break;
    case 6:
      refreshRandomSeed();
      GameCanvas.pendingState = 2;
      break;

		case 7:
			return;
		// Selecting a sound item moves to the next one: 8 sets byte 0 to 1, so the row shows item
		// 9, then 9 gives 2, 10 gives 3, and 11 gives 0, back to item 8.
		case 8:
      setPrimaryByte(0, 0 + 2);
      setPrimaryByte(0, 1);
			SoundPlayer.setVolume(33);
			menuDirty = true;
			buildMenuData();
			SoundPlayer.play(0);
			return;
		case 9:
      setPrimaryByte(0, 0 + 2);
			SoundPlayer.setVolume(66);
			menuDirty = true;
			buildMenuData();
			return;
		case 10:
      setPrimaryByte(0, 0 + 3);
			SoundPlayer.setVolume(100);
			menuDirty = true;
			buildMenuData();
			return;
		case 11:
      setPrimaryByte(0, 0 + 0);
			SoundPlayer.setVolume(0);
			menuDirty = true;
			buildMenuData();
			return;
		case 12:
		case 13:
      // Item 12 stores 1 and item 13 stores 0.
      setPrimaryByte(1, 13 - action);
			menuDirty = true;
			buildMenuData();
			break;
		case 14:

			pendingState = 5;
      try {
         Draw.midlet.platformRequest("http://games.example/more");
      } catch (ConnectionNotFoundException exception) {}
			// Screen 0 is not a known id, so the next frame stops the loop.
			queueScreen(0, 0);
			break;
		}
	}

	/**
	 * Button positions are derived from the width of label 15 and the current font height.
	 */
	private static final void addMenuButtons(boolean showConfirm, boolean showCancel)
	{
		Draw.setFont(8);
		int left = Draw.stringWidth(buttonLabels[15]) + 2;
		int top = Draw.fontHeight + 2;
		int right = screenWidth - 2;
		int bottom = screenHeight - 2;
		if (showConfirm)
		{
			addMenuItem(new SpriteNode(SpriteNode.alignStart, buttonLabels[15]), left, top, 1, 1, right,
					bottom, 36);
		}
		addMenuItem(new SpriteNode(SpriteNode.alignCenter, buttonLabels[16]), left, top, 1, 1,
				right, bottom, 40);
	}

	/**
	 * Places and aligns the item, then appends it to the end of menuItems.
	 */
	public static final void addMenuItem(SpriteNode item, int x, int y, int anchorX, int anchorY, int right, int bottom,
			int textAlign)
	{
		item.setPosition(x, y);
		item.alignX(anchorX, anchorY, right, bottom, textAlign);
		int length = menuItems.length;
		menuItems = SpriteNode.insertAt(menuItems, length, 1);
		menuItems[length] = item;
	}

	public static final void clearMenuItems()
	{
		menuItems = new SpriteNode[0];
	}

	/**
	 * First applies any queued state, rebuilding menuItems and infoBox, then handles this frame's
	 * input. Returns -1 normally, -2 when backing out of the root row, or the id of the leaf item
	 * chosen.
	 */
	public static int updateState()
	{
		int action = -1;
		if (pendingState >= 0)
		{
			currentState = pendingState;
			pendingState = -1;
			GameCanvas.infoBox = null;
			GameCanvas.menuItems = new SpriteNode[0];
			switch (currentState)
			{
			case 0:
				addMenuButtons(true, true);
				break;
			case 1:
			{
				addMenuButtons(false, true);
				// The box height depends on menuItems[0].y, so addMenuButtons has to run first.
				GameCanvas.infoBox = new RichTextBox(0, screenWidth - 4, screenHeight - 1 - menuItems[0].y, -1, -1,
						-16777216, 0);
				GameCanvas.infoBox.leftMargin = 0;
				helpTextBuffer = "";
				for (int i = 0; i < helpText.length; i++)
				{
					helpTextBuffer = new StringBuffer().append(helpTextBuffer).append(helpText[i]).append("\n").toString();
				}
				GameCanvas.infoBox.setText(helpTextBuffer);
			}
				break;
			case 2:
			{
				addMenuButtons(false, true);
				GameCanvas.infoBox = new RichTextBox(0, screenWidth - 4, screenHeight - 1 - menuItems[0].y, -1, -1,
						-16777216, 0);
				GameCanvas.infoBox.leftMargin = 0;
				helpTextBuffer = "";
				for (int i = 0; i < aboutText.length; i++)
				{
					helpTextBuffer = new StringBuffer().append(helpTextBuffer).append(aboutText[i]).append("\n").toString();
				}
				GameCanvas.infoBox.setText(helpTextBuffer);
				GameCanvas.infoBox.textAlign = 3;
			}
				break;
			case 6:
			{
				Animation dialog = exitDialog;
				int confirmIndex = 0;
				int cancelIndex = 1;
				int confirmX, confirmY;
				int cancelX, cancelY;
				int right = screenWidth - 2;
				int bottom = screenHeight - 2;
				SpriteNode confirmItem, cancelItem;
				addMenuItem(confirmItem = new SpriteNode(SpriteNode.alignStart, dialog.frames[confirmIndex]),
						confirmX = dialog.frameWidth(confirmIndex), confirmY = dialog.frameHeight(confirmIndex), 1, 1, right, bottom, 36);
				addMenuItem(cancelItem = new SpriteNode(SpriteNode.alignCenter, dialog.frames[cancelIndex]),
						cancelX = dialog.frameWidth(cancelIndex), cancelY = dialog.frameHeight(cancelIndex), 1, 1, right, bottom, 40);
			}
				break;
			}
		}
		switch (currentState)
		{
		case 0:
			byte previousIndex = currentItemIndex;
			arrowOffset = 70 + (MathUtils.sin(Draw.tick << 10) >> 4);
			// 131072: right soft key; 327712: select, left soft key or 5
			if (isKeyJustPressed(131072)
					|| ((menuData[GameCanvas.currentMenuIndex][currentItemIndex] == 0)
							&& (isKeyJustPressed(327712))))
			{
				// Pending setting changes are saved before leaving any row.
				if (menuDirty)
				{
					menuDirty = false;
					saveSlots(0);
				}
				if (GameCanvas.currentMenuIndex == menuType)
				{
					action = -2;
				}
				else
				{
					// Returns to the row that holds the opener of the current row: leaving row 1
					// looks for item 7, found at index 2 of the short main row or at index 1 of
					// row 2.
					byte m = 0;
					boolean found = false;
					while (m < menuData.length)
					{
						if (menuData[m] != null)
						{
							for (byte n = 0; n < menuData[m].length; n++)
							{
								if (menuData[m][n] == navigationIds[GameCanvas.currentMenuIndex])
								{
									GameCanvas.currentMenuIndex = m;
									GameCanvas.currentItemIndex = n;
									found = true;
									break;
								}
							}
							if (found)
							{
								break;
							}
						}
						m++;
					}
				}
			}
			else if (isKeyJustPressed(327712))
			{
				// An item equal to a non-null row's opener enters that row at its first item;
				// otherwise the item is a leaf action.
				boolean inChild = false;
				for (byte p = 0; p < navigationIds.length; p++)
				{
					if ((menuData[GameCanvas.currentMenuIndex][currentItemIndex] == navigationIds[p])
							&& (menuData[p] != null))
					{
						GameCanvas.currentMenuIndex = p;
						GameCanvas.currentItemIndex = 0;
						inChild = true;
						break;
					}
				}
				if (!inChild)
				{
					action = menuData[GameCanvas.currentMenuIndex][currentItemIndex];
					handleAction(action);
				}
			}
			else if (isKeyJustPressed(32832)) // right or 6
			{
				currentItemIndex++;
			}
			else if (isKeyJustPressed(16400)) // left or 4
			{
				// Adding length - 1 and reducing below is one step left with wrap: in a 6-item
				// row, index 0 becomes 5.
				currentItemIndex += menuData[GameCanvas.currentMenuIndex].length - 1;
			}
			if (previousIndex != currentItemIndex)
			{
				// The modulo wraps a right step past the end back to 0; in a one-item row, every
				// step lands on 0.
				currentItemIndex = (byte) (currentItemIndex % menuData[GameCanvas.currentMenuIndex].length);
			}
			break;
		case 1:
		case 2:
			infoBox.updateScroll();
			if (isKeyJustPressed(131072))
			{
				refreshRandomSeed();
				GameCanvas.pendingState = 0;
			}
			break;
		case 6:
			if (!exitConfirming)
			{
				if (isKeyJustPressed(65536))
				{
					exitConfirming = true;
					// Without this, the same left soft press would also pass the confirmation
					// check just below.
					clearInputState();
				}
				else if (isKeyJustPressed(131072))
				{
					queueScreen(2, 0);
				}
			}
			if (exitConfirming)
			{
				if (isKeyJustPressed(65536))
				{
					try {
						Draw.midlet.platformRequest("http://games.example/more");
					} catch (ConnectionNotFoundException exception) {}
					queueScreen(0, 0);
				}
				else if (isKeyJustPressed(131072))
				{
					queueScreen(0, 0);
				}
			}
			break;
		case 7:
			if (isKeyJustPressed(327712))
			{
				queueScreen(2, 0);
			}
			if (isKeyJustPressed(131072))
			{
				// Goes back to the in-game menu through GameScreen.openMenu instead of leaving the
				// game.
				clearMenu();
				GameCanvas.menuData = null;
				GameCanvas.currentState = 0;
				GameScreen.openMenu();
			}
			break;
		}
		return action;
	}

	public static void renderState(Graphics g)
	{
		int top = 0;
		Graphics graphics2 = g;
		switch (currentState)
		{
		case 0:
		case 3:
		case 4:
			// Draws a strip at menuY with the current item's label between the two arrows; item 14
			// uses a different text color.
			Draw.fillRect(graphics2, top, menuY - (Draw.fontHeight >> 1), screenWidth, Draw.fontHeight, -16777216);

			int buttonIndex = menuData[GameCanvas.currentMenuIndex][currentItemIndex];
			Draw.drawText(graphics2, buttonLabels[buttonIndex], buttonIndex == 14 ? -65536 : -1, -16777216, centerX,
					menuY, 0, 0, 170, 3);
			Draw.drawText(graphics2, "<", -65536, -16711681, centerX - arrowOffset, menuY, 0, 0, 495, 3);
			Draw.drawText(graphics2, ">", -65536, -16711681, centerX + arrowOffset, menuY, 0, 0, 495, 3);
			break;
		case 1:
		case 2:
		{
			graphics2.setColor(0);
			graphics2.fillRect(0, 0, screenWidth, screenHeight);
			infoBox.paint(graphics2, 2, 0);
		}
			break;
		case 5:
			clearScreen(graphics2, -16777216);
			break;
		case 6:
		{
			clearScreen(graphics2, -16777216);
			// The first page draws frame 2, and the confirmation page frames 4 and 3, each with
			// its own pair of soft-key labels.
			if (!exitConfirming)
			{
				exitDialog.draw(graphics2, 2, 0, 0, screenWidth, screenHeight, 0, 3);
				Draw.drawText(graphics2, "\u9000\u51fa", -65536, -16777216, 8, 0, screenWidth - 16, screenHeight - 10,
						495, 36);
				Draw.drawText(graphics2, "\u8fd4\u56de", -14597380, -1, 8, 0, screenWidth - 16, screenHeight - 10, 0, 40);
			}
			else
			{
				exitDialog.draw(graphics2, 4, 0, 0, screenWidth, screenHeight, 0, 3);
				exitDialog.draw(graphics2, 3, 0, 0, screenWidth, screenHeight, 0, 3);
				Draw.drawText(graphics2, "\u786e\u8ba4", -65536, -16777216, 8, 0, screenWidth - 16, screenHeight - 10, 495,
						36);
				Draw.drawText(graphics2, "\u9000\u51fa", -14597380, -1, 8, 0, screenWidth - 16, screenHeight - 10, 0, 40);
			}
		}
			break;
		case 7:
		{
			// Skips drawing while menuData is null, as it is right after the return-to-menu branch
			// clears it.
			if (menuData == null)
			{
				return;
			}
			clearScreen(graphics2, -16777216);
			Draw.drawBorder(graphics2, 0, 0, screenWidth, screenHeight, 4, -14597380);
			Draw.drawText(graphics2, "\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355", -1, -65536, 0, 0, screenWidth, screenHeight, 170,
					3);
			Draw.drawText(graphics2, "\u662f", -65536, -16777216, 8, 0, screenWidth - 16, screenHeight - 10, 495, 36);
			Draw.drawText(graphics2, "\u5426", -14597380, -1, 8, 0, screenWidth - 16, screenHeight - 10, 0, 40);
		}
			break;
		}
	}
}
