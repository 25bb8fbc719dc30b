/*
 * Full-screen MIDP canvas that drives the game. Its run loop measures elapsed time, advances the
 * current screen in fixed 20 ms steps, scrolls the background and repaints. Key events only set
 * flags in keyStates; processKeys, called from updateGame inside the loop, turns those flags into
 * menu, popup, paddle and cheat actions depending on state, and most actions clear their own flag
 * so they fire once per press. paint dispatches on the same state to a loading bar, the menu or
 * the play screen, where dirty flags on midlet.gameScreen decide which parts of the top bar and
 * frame get redrawn. Screen-switch decisions in updateGame set the owning MIDlet's state and
 * nextState and end the loop by clearing running.
 */
package game.sprite;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import z.playw.hyperblocks.GameMIDlet;

/**
 * Implements Runnable so run() can drive the loop; running is set true there, and any path that
 * sets it false ends the loop after the current iteration.
 */
public final class GameCanvas extends Canvas implements Runnable
{

	// Current screen: -1 blank, 0 loading, 1 start screen, 2 game.
	public byte state;
	// Set to false to stop the main game loop.
	public boolean running;

	public static final int screenWidth = ScreenSize.screenWidth;
	public static final int screenHeight = ScreenSize.screenHeight;

	// Layout math derived from screen dimensions.
	public static final int barX = (screenWidth - 242) >> 1;
	public static final int barY = screenHeight - 28;
	/**
	 * Vertical scale in thousandths relative to a 208-pixel-tall reference; a 320-pixel screen
	 * gives 320000/208 = 1538, so topBarHeight becomes 26*1538/1000 = 39.
	 */
	public static final int unitTall = screenHeight * 1000
			/ 208;
	/**
	 * Horizontal scale in thousandths relative to a 176-pixel-wide reference; a 240-pixel screen
	 * gives 1363, so iconMargin = 5*1363/1000 = 6 and rightLabelX = 240 - 6 - 39 = 195.
	 */
	public static final int unitShort = screenWidth * 1000
			/ 176;

	public static final int topBarHeight = 26 * unitTall / 1000;
	/**
	 * topBarClipY marks the 3-pixel stripe just above topBarHeight that drawTopStripe and
	 * drawTimerBar repaint; topBarBottom, 3 pixels below topBarHeight, is where the play panel
	 * starts.
	 */
	public static final int topBarClipY = topBarHeight - 3;
	public static final int topBarBottom = topBarHeight + 3;
	public static final int iconMargin = 5 * unitShort / 1000;
	public static final int rightLabelX = screenWidth
			- (5 * unitShort / 1000) - 39;
	public static final int labelGap = 5 * unitShort / 1000;

	/**
	 * The play panel is 240 wide and 228 tall, centred horizontally; on a 240x320 screen panelX is
	 * 0, panelWidth 240, panelY 42 and panelBottom 270.
	 */
	public static final int panelX = (screenWidth - 240) >> 1;
	public static final int panelY = topBarBottom;
	public static final int panelWidth = screenWidth - (panelX << 1);
	public static final int panelLeft = panelX;
	public static final int panelTop = panelY;
	public static final int lineTop = topBarBottom;
	public static final int panelBottom = panelY + 228;
	public static final int panelRight = panelX + panelWidth;
	public static final int contentX = panelX;
	public static final int centerX = screenWidth >> 1;
	/**
	 * centerY and queueY sit midway between panelBottom and the bottom edge, e.g. 270 + (50 >> 1)
	 * = 295 on a 320-pixel screen.
	 */
	public static final int centerY = panelBottom
			+ ((screenHeight - panelBottom) >> 1);
	/**
	 * The boss-life strip ends at queueX and grows leftwards by 8 pixels per slot; queueBottom is
	 * its top edge, so the 8-pixel-tall strip is centred on queueY.
	 */
	public static final int queueX = panelX + panelWidth - 5;
	public static final int queueRight = queueX - 5;
	public static final int queueY = panelBottom
			+ ((screenHeight - panelBottom) >> 1);
	public static final int queueBottom = queueY - 4;

	// Unused colour constants.
	private static final int[] COLORS_0 = { -15781286 };
	private static final int[] COLORS_1 = { -14983508 };
	private static final int[] COLORS_2 = { -9386249 };

	// Key indices: 0=Left, 1=Right, 2=Up, 3=Down, 4=Fire, 5=Left soft key,
	// 6=Right soft key, 7-10=Numeric keys 1, 3, 7, 9.
	public boolean[] keyStates = { false, false, false, false, false, false,
			false, false, false, false, false };

	// Key indices into keyStates.
	public static final byte KEY_LEFT = 0;
	public static final byte KEY_RIGHT = 1;
	public static final byte KEY_UP = 2;
	public static final byte KEY_DOWN = 3;
	public static final byte KEY_FIRE = 4;
	public static final byte KEY_SOFT_LEFT = 5;
	public static final byte KEY_SOFT_RIGHT = 6;
	public static final byte KEY_1 = 7;
	public static final byte KEY_3 = 8;
	public static final byte KEY_7 = 9;
	public static final byte KEY_9 = 10;

	// Cheat code sequence tracking.
	public static final byte[] cheatSequence = { KEY_1, KEY_9, KEY_7, KEY_9 };
	/**
	 * Position in cheatSequence of the next expected key; checkCheatCode resets it to 0 on a wrong
	 * key or after the last one.
	 */
	private byte cheatIndex = 0;
	/**
	 * Time the cheat sequence was completed, read by drawStartScreen to show a notice for 2000 ms.
	 */
	private long cheatTime;

	// Background scroll/offset counters.
	private int animOffset;

	// Time tracking for the main loop and palette transitions.
	private long lastFrameTime;
	/**
	 * Milliseconds not yet consumed by 20 ms update steps; run() carries the remainder into the
	 * next iteration.
	 */
	private long frameAccumulator;
	/**
	 * Start of the current 2000 ms colour fade in drawGameBackground; reset() restarts it.
	 */
	private long lastRedrawTime;

	// Reference to top-level MIDlet that owns the canvas.
	private GameMIDlet midlet;

	// Cached label position information.
	private int labelX;
	/**
	 * Set once labelX has been computed from the life icon's width; reset() clears it so the next
	 * top-bar redraw recomputes it.
	 */
	private boolean labelPositioned;

	// Optional full-screen overlay dialog.
	public TextDialog overlay;

	/**
	 * Saves gameScreen's current state and switches it to state 16, the popup state whose up,
	 * down, select and back handling lives in moveUp, moveDown, select and back.
	 */
	public final void pause()
	{
		midlet.gameScreen.savePrevState();
		midlet.gameScreen.setState((byte)16, Clock.getTime());
		midlet.gameScreen.repaintPopup();
	}

	/**
	 * Pauses only when gameScreen is non-null, the MIDlet is in state 1 and this canvas shows the
	 * game (state 2).
	 */
	public final void hideNotify()
	{
		if (midlet.gameScreen != null && midlet.state == 1 && state == 2)
		{
			pause();
		}
	}

	public final void showNotify()
	{

	}

	/**
	 * Clears all key flags, restarts the palette fade timer, rewinds the background scroll and
	 * forces labelX to be recomputed.
	 */
	public final void reset()
	{
		labelPositioned = false;
		clearKeys();
		lastRedrawTime = System.currentTimeMillis();
		animOffset = 0;
	}

	/**
	 * Keeps the owning MIDlet, whose gameMenu, gameScreen and state fields the rest of the class
	 * reads and writes.
	 */
	public GameCanvas(GameMIDlet MIDlet)
	{
		midlet = MIDlet;
		enterFullScreen();
		reset();
	}

	private final void enterFullScreen()
	{
		setFullScreenMode(true);
	}

	/**
	 * Moves the scroll by 256 per frame in units of 1/1024 pixel, a quarter pixel per frame;
	 * 233472 >> 10 is 228, the panel height, so it wraps after 912 frames.
	 */
	private final void advanceAnimation()
	{
		animOffset += 256;
		if (animOffset >= 233472)
		{
			animOffset = 0;
		}
	}

	/**
	 * Sets flags only while running; the soft keys (-6, -7) and digits 1, 3, 7 and 9 return early,
	 * so they never also count as game actions.
	 */
	public final void keyPressed(int keyCode)
	{
		if (running)
		{
			switch (keyCode)
			{
			case -7:
				pressKey(KEY_SOFT_RIGHT);
				return;
			case -6:
				pressKey(KEY_SOFT_LEFT);
				return;
			default:
				getGameAction(keyCode);
				// Every non-soft key is reported to GameMIDlet.handleKey before it is mapped.
				GameMIDlet.handleKey(keyCode);
				switch (keyCode)
				{
				case KEY_NUM1:
					pressKey(KEY_1);
					return;
				case KEY_NUM3:
					pressKey(KEY_3);
					return;
				case KEY_NUM7:
					pressKey(KEY_7);
					return;
				case KEY_NUM9:
					pressKey(KEY_9);
					return;
				default:
					// Digits 4, 6, 2, 8 and 5 share flags with the matching game actions; left and
					// right are exclusive, as are up and down, while fire can be set in the same
					// event.
					int gameAction = getGameAction(keyCode);

					if (keyCode == KEY_NUM4 || gameAction == LEFT)
					{
						pressKey(KEY_LEFT);
					}
					else if (keyCode == KEY_NUM6 || gameAction == RIGHT) // right
					{
						pressKey(KEY_RIGHT);
					}

					if (keyCode == KEY_NUM2 || gameAction == UP) // up
					{
						pressKey(KEY_UP);
					}
					else if (keyCode == KEY_NUM8 || gameAction == DOWN) // down
					{
						pressKey(KEY_DOWN);
					}
					if (keyCode == KEY_NUM5 || gameAction == FIRE) // fire
					{
						pressKey(KEY_FIRE);
					}
					return;
				}
			}
		}
	}

	/**
	 * Mirror of keyPressed that clears flags; the digits 1, 3, 7 and 9 are checked only when fire
	 * did not match.
	 */
	public final void keyReleased(int keyCode)
	{
		if (running)
		{
			switch (keyCode)
			{
			case -7:
				releaseKey(KEY_SOFT_RIGHT);
				return;
			case -6:
				releaseKey(KEY_SOFT_LEFT);
				return;
			default:
				int gameAction = getGameAction(keyCode);

				if (keyCode == KEY_NUM4 || gameAction == LEFT)
				{
					// Lifting left or right during play calls restartPaddleMode before the flag is
					// cleared.
					switch (state)
					{
					case 2:
						midlet.gameScreen.restartPaddleMode();
						break;
					default:
						break;
					}

					releaseKey(KEY_LEFT);
				}
				else if (keyCode == KEY_NUM6 || gameAction == RIGHT)
				{
					switch (state)
					{
					case 2:
						midlet.gameScreen.restartPaddleMode();
						break;
					default:
						break;
					}

					releaseKey(KEY_RIGHT);
				}

				if (keyCode == KEY_NUM2 || gameAction == UP)
				{
					releaseKey(KEY_UP);
				}
				else if (keyCode == KEY_NUM8 || gameAction == DOWN)
				{
					releaseKey(KEY_DOWN);
				}

				if (keyCode == KEY_NUM5 || gameAction == FIRE)
				{
					releaseKey(KEY_FIRE);
				}
				else if (keyCode == KEY_NUM1)
				{
					releaseKey(KEY_1);
				}
				else if (keyCode == KEY_NUM3)
				{
					releaseKey(KEY_3);
				}
				else if (keyCode == KEY_NUM7)
				{
					releaseKey(KEY_7);
				}
				else if (keyCode == KEY_NUM9)
				{
					releaseKey(KEY_9);
				}
			}
		}
	}

	public final void clearKeys()
	{
		for (int i = 0; i < keyStates.length; i++)
		{
			keyStates[i] = false;
		}
	}

	private void pressKey(byte key)
	{
		if (key >= 0 && key < keyStates.length)
		{
			keyStates[key] = true;
		}
	}

	public final void releaseKey(byte key)
	{
		if (key >= 0 && key < keyStates.length)
		{
			keyStates[key] = false;
		}
	}

	/**
	 * In the menu it scrolls once and clears the flag, so a held key does not repeat; in play only
	 * the popup (gameScreen state 16) reacts.
	 */
	private void moveUp()
	{
		switch (state)
		{
		case 1:
			midlet.gameMenu.scrollUp();
			releaseKey(KEY_UP);
			break;
		case 2:
			switch (midlet.gameScreen.state)
			{
			case 16:
				midlet.gameScreen.popupUp();
				releaseKey(KEY_UP);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	private void moveDown()
	{
		switch (state)
		{
		case 1:
			midlet.gameMenu.scrollDown();
			releaseKey(KEY_DOWN);
			break;
		case 2:
			switch (midlet.gameScreen.state)
			{
			case 16:
				midlet.gameScreen.popupDown();
				releaseKey(KEY_DOWN);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The play branch leaves KEY_LEFT set, so a held key moves the paddle on every 20 ms update
	 * until keyReleased clears it.
	 */
	private void moveLeft()
	{
		switch (state)
		{
		case 1:
			midlet.gameMenu.selectPrevious();
			releaseKey(KEY_LEFT);
			break;
		case 2:
			if (midlet.gameScreen.isIdleState())
			{
				midlet.gameScreen.moveLeft();
			}
			break;
		default:
			break;
		}
	}

	private void moveRight()
	{
		switch (state)
		{
		case 1:
			midlet.gameMenu.selectNext();
			releaseKey(KEY_RIGHT);
			break;
		case 2:
			if (midlet.gameScreen.isIdleState())
			{
				midlet.gameScreen.moveRight();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * State 0 ends the loop, state 1 confirms the menu entry, and in play the effect depends on
	 * gameScreen's state; the fire and soft-key flags are then cleared so one press acts once.
	 */
	private void select()
	{
		switch (state)
		{
		case 0:
			releaseKey(KEY_FIRE);
			releaseKey(KEY_SOFT_LEFT);
			running = false;
			break;
		case 1:
			midlet.gameMenu.confirmSelection();
			releaseKey(KEY_FIRE);
			releaseKey(KEY_SOFT_LEFT);
			break;
		case 2:
			switch (midlet.gameScreen.state)
			{
			// With subLevel set, gameScreen goes to state 2 and setBallMotion(1) is called before
			// subLevel is cleared; otherwise it goes to state 1.
			case 0:
				if (midlet.gameScreen.subLevel)
				{
					midlet.gameScreen.setState((byte) 2, Clock.getTime());
					midlet.gameScreen.setBallMotion((byte) 1);
					midlet.gameScreen.subLevel = false;
				}
				else
				{
					midlet.gameScreen.setState((byte) 1, Clock.getTime());
				}
				break;
			case 16:
				midlet.gameScreen.selectPopupItem(); 
				break;
			default:
				// In other idle states fire sets hasTimer when isTriggered(10) holds, otherwise it
				// launches balls.
				if (midlet.gameScreen.isIdleState())
				{
					if (midlet.gameScreen.isTriggered((byte) 10))
					{
						midlet.gameScreen.hasTimer = true;
					}
					else
					{
						midlet.gameScreen.launchBalls((byte) 1);
					}
				}
				break;
			}
			releaseKey(KEY_FIRE);
			releaseKey(KEY_SOFT_LEFT);
			releaseKey(KEY_SOFT_RIGHT);
			break;
		default:
			break;
		}
	}

	/**
	 * In the menu it goes back; in play it resumes from the popup, or opens the popup through
	 * pause().
	 */
	private void back()
	{
		switch (state)
		{
		case 1:
			midlet.gameMenu.goBack();
			releaseKey(KEY_SOFT_RIGHT);
			break;
		case 2:
			switch (midlet.gameScreen.state)
			{
			case 16:
				midlet.gameScreen.resumeGame();
				releaseKey(KEY_SOFT_RIGHT);
				break;
			default:
				pause();
				releaseKey(KEY_SOFT_RIGHT);
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Each cheat acts only during play after checkCheatCode has set cheatsEnabled, and clears its
	 * own key so one press toggles once.
	 */
	private void toggleInvincible()
	{
		switch (state)
		{
		case 2:
			if (GameMIDlet.cheatsEnabled)
			{
				GameMIDlet.invincible = !GameMIDlet.invincible;
				releaseKey(KEY_1);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sets heroDied, which the nextScreen 3 branch of updateGame consumes by advancing progress
	 * once.
	 */
	private void skipLevel()
	{
		switch (state)
		{
		case 2:
			if (GameMIDlet.cheatsEnabled)
			{
				GameMIDlet.heroDied = true;
				releaseKey(KEY_3);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sets heroStuck; the nextScreen 3 branch then advances progress at least once and until
	 * isSpecialLevel holds.
	 */
	private void skipToBoss()
	{
		switch (state)
		{
		case 2:
			if (GameMIDlet.cheatsEnabled)
			{
				GameMIDlet.heroStuck = true;
				releaseKey(KEY_7);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Holding left and right together calls restartPaddleMode when idle and skips every other key
	 * for that update; otherwise right wins over left and up over down.
	 */
	private void processKeys()
	{
		if (keyStates[KEY_LEFT] && keyStates[KEY_RIGHT])
		{
			if (midlet.gameScreen.isIdleState())
			{
				midlet.gameScreen.restartPaddleMode();
			}
			return;
		}

		if (keyStates[KEY_RIGHT])
		{
			moveRight();
		}
		else if (keyStates[KEY_LEFT])
		{
			moveLeft();
		}

		if (keyStates[KEY_UP])
		{
			moveUp();
		}
		else if (keyStates[KEY_DOWN])
		{
			moveDown();
		}
		
		if (keyStates[KEY_SOFT_RIGHT])
		{
			back();
		}
		
		if (keyStates[KEY_FIRE] || keyStates[KEY_SOFT_LEFT])
		{
			select();
		}
		
		if (keyStates[KEY_SOFT_RIGHT])
		{
			back();
		}

		if (keyStates[KEY_1])
		{
			toggleInvincible();
		}

		if (keyStates[KEY_3])
		{
			skipLevel();
		}

		if (keyStates[KEY_7])
		{
			skipToBoss();
		}
	}

	/**
	 * While running, an overlay dialog hides everything else; once running is false only the
	 * loading bar is kept, and any other state paints a blank screen.
	 */
	public final void paint(Graphics g)
	{
		if (running)
		{
			if (overlay != null)
			{
				overlay.paint(g);
				return;
			}
			switch (state)
			{
			case -1:
				fillRectColor(g, 0, 0, screenWidth, screenHeight, -16777216);
				break;
			case 0:
				drawLoadingBar(g);
				return;
			case 1:
				drawStartScreen(g);
				return;
			case 2:
				drawGameScreen(g);
				return;
			default:
				return;
			}
		}
		else
		{
			switch (state)
			{
			case 0:
				drawLoadingBar(g);
				return;
			default:
				fillRectColor(g, 0, 0, screenWidth, screenHeight, -16777216);
				break;
			}
		}
	}

	/**
	 * Draws one block: an outer one-pixel border, an inner fill, then top-left and bottom-right
	 * edge lines, each pass with the same hue but different second and third hsvToRgb arguments.
	 */
	private static void drawBevel(Graphics g, int hue, int x, int y, int w,
			int h)
	{
		int innerRight = x + w - 1;
		int innerBottom = y + h - 1;
		int innerW = w - 2;
		int innerH = h - 2;

		g.setColor(MathUtil.hsvToRgb(hue, 100, 65));
		g.fillRect(x, y, w, h);

		g.setColor(MathUtil.hsvToRgb(hue, 100, 100));
		g.fillRect(x + 1, y + 1, innerW, innerH);

		g.setColor(MathUtil.hsvToRgb(hue, 47, 100));
		g.drawLine(x + 1, y + 1, x + 1, innerBottom);
		g.drawLine(x + 1, y + 1, innerRight, y + 1);

		g.setColor(MathUtil.hsvToRgb(hue, 100, 82));
		g.drawLine(innerRight, y + 1, innerRight, innerBottom);
		g.drawLine(x + 1, innerBottom, innerRight, innerBottom);
	}

	private final void drawLoadingBar(Graphics g)
	{
		g.setColor(-16777216);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);
		GameMIDlet.standardFont.drawText(g, GameMIDlet.langStrings[34], 0, 0, screenWidth, screenHeight, 3);
		g.setColor(-1);
		g.drawRect(barX, barY, 242, 14);
		// The block count comes from MathUtil.lerp between 0 and 12 over the MIDlet's frameCount
		// and frameTarget.
		int filled = MathUtil.lerp(0, 12, midlet.frameCount, midlet.frameTarget);
		int x = barX + 1;
		int y = barY + 1;
		int hue = 0; // start at red

		for (int i = 0; i < filled; i++)
		{
			g.setColor(MathUtil.hsvToRgb(hue, 100, 100));
			drawBevel(g, hue, x, y, 21, 13);
			// Blocks are 21 wide but step by 20, so neighbours share a pixel; 12 blocks end at
			// barX + 1 + 220 + 21 = barX + 242, the outline's right edge, and hue runs from 0 to
			// 330.
			x += 20;
			hue += 30; // advance hue
		}
	}

	private final void drawStartScreen(Graphics g)
	{
		midlet.gameMenu.paint(g);
		// The cheat notice stays up for 2000 ms after cheatTime.
		if (System.currentTimeMillis() - cheatTime < 2000 && GameMIDlet.cheatsEnabled)
		{
			GameMIDlet.standardFont.drawString(g, GameMIDlet.langStrings[39], 3, 3, 20);
		}
	}

	/**
	 * Swaps element by element over a's length, so b must be at least as long.
	 */
	private static void swapArrays(int[] a, int[] b)
	{
		for (int i = 0; i < a.length; i++)
		{
			int t = a[i];
			a[i] = b[i];
			b[i] = t;
		}
	}
	
	private final void drawGameBackground(Graphics g)
	{
		// Palette row chosen by progress divided by paletteStep; colour cycling applies only where
		// cyclingColors marks that row.
		int base = GameMIDlet.getProgress() / GameMIDlet.paletteStep;
		if (GameMIDlet.cyclingColors[base])
		{
			int r;
			int gCol;
			int b2;

			long paletteNow = System.currentTimeMillis();
			long elapsed = paletteNow - lastRedrawTime;
			// Every 2000 ms the from and to colours swap, so the fade reverses and runs back and
			// forth; between swaps each of the three components comes from lerp over elapsed out
			// of 2000.
			if (elapsed > 2000)
			{
				lastRedrawTime = paletteNow;
				swapArrays(GameMIDlet.fromColors[base], GameMIDlet.toColors[base]);
				r = GameMIDlet.fromColors[base][0];
				gCol = GameMIDlet.fromColors[base][1];
				b2 = GameMIDlet.fromColors[base][2];

			}
			else
			{
				r = MathUtil.lerp(GameMIDlet.fromColors[base][0], GameMIDlet.toColors[base][0], elapsed, 2000L);
				gCol = MathUtil.lerp(GameMIDlet.fromColors[base][1], GameMIDlet.toColors[base][1], elapsed, 2000L);
				b2 = MathUtil.lerp(GameMIDlet.fromColors[base][2], GameMIDlet.toColors[base][2], elapsed, 2000L);
			}
			g.setColor(MathUtil.hsvToRgb(r, gCol, b2));
			// The fill covers the whole screen, but the clip limits it to the 229-pixel-tall
			// panel.
			g.setClip(panelX, panelY, panelWidth, 229);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}

		// Scrolling is decided from cyclingColors at progress >> 3 rather than at base; without
		// cycling, two copies 228 pixels apart keep the panel covered as animOffset >> 10 runs
		// from 0 to 227.
		int bgIndex = GameMIDlet.getProgress() >> 3;
		if (!GameMIDlet.cyclingColors[bgIndex])
		{
			g.setClip(panelX, panelY, panelWidth, 229);
			g.drawImage(GameMIDlet.background, panelX, panelY + (animOffset >> 10), 20);
			g.drawImage(GameMIDlet.background, panelX, panelY + (animOffset >> 10) - 228, 20);
		}
		else
		{
			g.drawImage(GameMIDlet.background, panelX, panelY, 20);
		}
	}

	/**
	 * In the popup state only gameScreen paints; otherwise background and gameScreen are drawn
	 * every frame, while the top bar, score, lives and frame are redrawn only when their dirty
	 * flags are set, each flag cleared after drawing.
	 */
	private final void drawGameScreen(Graphics g)
	{
		switch (midlet.gameScreen.state)
		{
		case 16:
			midlet.gameScreen.paint(g);
			break;
		default:
			drawGameBackground(g);
			midlet.gameScreen.paint(g);

			if (midlet.gameScreen.menuDirty)
			{
				g.setClip(0, 0, screenWidth, topBarHeight + 3);
				g.setColor(GameMIDlet.colorPalettes[GameMIDlet.getProgress() / GameMIDlet.paletteStep][1]);
				g.fillRect(0, 0, screenWidth, panelY);
				g.setColor(-16777216);
				g.fillRect(0, topBarHeight, screenWidth, 3);
				g.setColor(-1);
				g.drawLine(0, topBarHeight + 1, screenWidth, topBarHeight + 1);
				if (!labelPositioned)
				{
					labelX = rightLabelX - GameMIDlet.lifeIcon.getWidth() - labelGap;
					labelPositioned = true;
				}
				// The shift binds after the subtraction, so the icon's y is (topBarHeight -
				// iconHeight) >> 1, centring it vertically.
				g.drawImage(GameMIDlet.lifeIcon, labelX, topBarHeight
						- (GameMIDlet.lifeIcon.getHeight()) >> 1, 20);
				midlet.gameScreen.menuDirty = false;
			}

			if (midlet.gameScreen.animQueued)
			{
				drawTopStripe(g);
				midlet.gameScreen.animQueued = false;
			}

			if (midlet.gameScreen.livesDirty)
			{
				g.setClip(0, 0, screenWidth, topBarHeight + 3);
				drawLives(g);
				midlet.gameScreen.livesDirty = false;
			}

			if (midlet.gameScreen.scoreDirty)
			{
				g.setClip(0, 0, screenWidth, topBarHeight + 3);
				drawScore(g);
				midlet.gameScreen.scoreDirty = false;
			}

			if (midlet.gameScreen.levelDirty && panelWidth <= screenWidth)
			{
				drawFrame(g);
				clearBottomArea(g);
				midlet.gameScreen.levelDirty = false;
			}

			// The bottom strip is cleared every frame; hover text goes into the panel, and the
			// tooltip joins it only when toolTip is the same String object as langStrings[8],
			// since == compares references.
			if (midlet.gameScreen.hoverText != null)
			{
				clearBottomArea(g);
				drawPanelText(g, midlet.gameScreen.hoverText);
				if (midlet.gameScreen.toolTip == GameMIDlet.langStrings[8])
				{
					drawCenteredText(g, midlet.gameScreen.toolTip);
				}
			}
			else
			{
				clearBottomArea(g);
				if (midlet.gameScreen.toolTip != null)
				{
					drawCenteredText(g, midlet.gameScreen.toolTip);
				}
			}

			if (midlet.gameScreen.tipExpired)
			{
				clearBottomArea(g);
				midlet.gameScreen.tipExpired = false;
			}

			// Boss lives are redrawn every frame while bossDirty is set; this method does not
			// clear that flag.
			if (midlet.gameScreen.bossDirty)
			{
				drawBossLives(g);
			}

			if (midlet.gameScreen.timerBarWidth != 0)
			{
				drawTimerBar(g, midlet.gameScreen.timerBarWidth);
			}
		}
	}

	/**
	 * Sets single pixels where row + col is even, covering half the area, then resets the clip to
	 * the whole screen.
	 */
	public static final void drawCheckerboard(Graphics g, int x, int y, int w,
			int h)
	{
		g.setClip(x, y, w, h);
		g.setColor(-6579301);

		int py = y;
		for (int row = 0; row < h; row++)
		{
			int px = x;
			for (int col = 0; col < w; col++)
			{
				if (row % 2 == 0)
				{
					if (col % 2 == 0)
					{
						g.fillRect(px, py, 1, 1);
					}
				}
				else
				{
					if (col % 2 == 1)
					{
						g.fillRect(px, py, 1, 1);
					}
				}
				px++;
			}
			py++;
		}

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private static void drawCenteredText(Graphics g, String text)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		GameMIDlet.standardFont.drawString(g, text, centerX, centerY, 3);
	}

	private static void drawPanelText(Graphics g, String text)
	{
		g.setClip(0, panelY, panelX + panelWidth, panelY + 228);
		GameMIDlet.standardFont.drawText(g, text, panelLeft + 2, panelTop + 2, panelWidth - 10,
				218, 3);
	}

	/**
	 * Erases a 72-pixel box at the left of the top bar with the palette colour, then draws
	 * Clock.formatScore() there, centred vertically by (topBarHeight - lineHeight) >> 1.
	 */
	private final void drawScore(Graphics g)
	{
		g.setClip(iconMargin, (topBarHeight - GameMIDlet.gameFont.lineHeight) >> 1, 72,
				GameMIDlet.gameFont.lineHeight);
		g.setColor(GameMIDlet.colorPalettes[GameMIDlet.getProgress() / GameMIDlet.paletteStep][1]);
		g.fillRect(iconMargin, (topBarHeight - GameMIDlet.gameFont.lineHeight) >> 1, 72,
				GameMIDlet.gameFont.lineHeight);
		GameMIDlet.gameFont.drawString(g, Clock.formatScore(), iconMargin, (topBarHeight - GameMIDlet.gameFont.lineHeight) >> 1, 20);
	}

	/**
	 * Same pattern as drawScore for the 39-pixel box at rightLabelX, using numericFont and
	 * Clock.formatLives(); the life icon sits labelGap pixels left of it.
	 */
	private final void drawLives(Graphics g)
	{
		g.setClip(rightLabelX, (topBarHeight - GameMIDlet.numericFont.lineHeight) >> 1, 39,
				GameMIDlet.numericFont.lineHeight);
		g.setColor(GameMIDlet.colorPalettes[GameMIDlet.getProgress() / GameMIDlet.paletteStep][1]);
		g.fillRect(rightLabelX, (topBarHeight - GameMIDlet.numericFont.lineHeight) >> 1, 39,
				GameMIDlet.numericFont.lineHeight);
		GameMIDlet.numericFont
				.drawString(g, Clock.formatLives(), rightLabelX, (topBarHeight - GameMIDlet.numericFont.lineHeight) >> 1, 20);
	}

	/**
	 * Fills the strip starting 4 pixels below panelBottom with the palette colour, wiping tooltips
	 * and boss lives before they are redrawn.
	 */
	private static void clearBottomArea(Graphics g)
	{
		g.setColor(GameMIDlet.colorPalettes[GameMIDlet.getProgress() / GameMIDlet.paletteStep][1]);
		g.setClip(0, panelBottom + 4, screenWidth, screenHeight - panelBottom
				+ 4);
		g.fillRect(0, panelBottom + 4, screenWidth, screenHeight - panelBottom
				+ 4);
	}

	/**
	 * The icon sits 5 pixels left of the life strip, since queueRight is queueX - 5, and is
	 * centred vertically on queueY.
	 */
	private final void drawBossLives(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(GameMIDlet.bossIcon, queueRight
				- (Walker.LIVES[GameMIDlet.bossIndex] * 8)
				- GameMIDlet.bossIcon.getWidth(),
				queueY - (GameMIDlet.bossIcon.getHeight() >> 1), 20);
		drawBossLifeBlocks(g);
	}

	/**
	 * Draws count 8-pixel slots ending at queueX, each with five 2x2 dots at its corners and
	 * centre, then fills the first boss.lives slots, the last slot 6 wide instead of 7; with count
	 * 3 and queueX 235 the strip spans x 211 to 234 and slot 0's fill starts at 212.
	 */
	private final void drawBossLifeBlocks(Graphics g)
	{
		int count = Walker.LIVES[GameMIDlet.bossIndex];
		int leftColumn = 1 + queueX - count * 8;
		int middleColumn = queueX + 4 - 1 - count * 8;
		int rightColumn = queueX + 4 + 1 - count * 8;
		int topRow = 1 + queueBottom;
		int middleRow = queueBottom + 4 - 1;
		int bottomRow = queueBottom + 4 + 1;

		g.setColor(0);
		g.fillRect(queueX - (count * 8), queueBottom, count * 8, 8);

		for (int i = 0; i < count; i++)
		{
			int offset = i * 8;
			g.setColor(16777215);
			g.fillRect(leftColumn + offset, topRow, 2, 2);
			g.fillRect(leftColumn + offset, bottomRow, 2, 2);
			g.fillRect(rightColumn + offset, topRow, 2, 2);
			g.fillRect(middleColumn + offset, middleRow, 2, 2);
			g.fillRect(rightColumn + offset, bottomRow, 2, 2);
		}

		for (int seg = 0; seg < midlet.gameScreen.boss.lives; seg++)
		{
			g.setColor(16711680);
			if (seg + 1 == count)
			{
				g.fillRect(1 + queueX + 8 * seg - (count * 8), 1 + queueBottom,
						6, 6);
			}
			else
			{
				g.fillRect(1 + queueX + 8 * seg - (count * 8), 1 + queueBottom,
						7, 6);
			}
		}
	}

	private final void drawFrame(Graphics g)
	{
		drawFrameLines(g);
		drawSideShadows(g);
	}

	/**
	 * Draws paired vertical lines beside both panel edges and three horizontal lines below
	 * panelBottom, alternating two colours to form the border.
	 */
	private static void drawFrameLines(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(-16777216);
		g.drawLine(panelLeft - 3, lineTop, panelLeft - 3, panelBottom);
		g.drawLine(panelLeft - 1, lineTop, panelLeft - 1, panelBottom);
		g.drawLine(panelLeft + panelWidth, lineTop, panelLeft + panelWidth,
				panelBottom);
		g.drawLine(panelLeft + 2 + panelWidth, lineTop, panelLeft + 2
				+ panelWidth, panelBottom);

		g.drawLine(0, panelBottom + 1, screenWidth, panelBottom + 1);
		g.drawLine(0, panelBottom + 3, screenWidth, panelBottom + 3);

		g.setColor(-1);
		g.drawLine(panelLeft - 2, lineTop - 1, panelLeft - 2, panelBottom + 1);
		g.drawLine(panelLeft - 2 + 3 + panelWidth, lineTop - 1, panelLeft - 2
				+ 3 + panelWidth, panelBottom + 1);
		g.drawLine(0, panelBottom + 2, screenWidth, panelBottom + 2);
	}

	/**
	 * Fills the areas outside the border, each panelX - 3 wide, then stipples them; on a screen
	 * exactly 240 wide that width is -3 and nothing is drawn.
	 */
	private static void drawSideShadows(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, panelY, panelX - 3, 229);
		g.fillRect(3 + panelX + panelWidth, panelY, panelX - 3, 229);
		drawCheckerboard(g, 0, panelY, panelX - 3, 229);
		drawCheckerboard(g, 3 + panelX + panelWidth, panelY, panelX - 3,
				229);
	}

	/**
	 * Repaints the 3-pixel stripe above topBarHeight with the palette colour, erasing the timer
	 * bar; the clip trims the large fill.
	 */
	private static void drawTopStripe(Graphics g)
	{
		g.setClip(0, topBarClipY, screenWidth, 3);
		g.setColor(GameMIDlet.colorPalettes[GameMIDlet.getProgress() / GameMIDlet.paletteStep][1]);
		g.fillRect(0, 0, screenWidth, panelY);
	}

	/**
	 * A width of 2 or less leaves the stripe blank; otherwise a bar width pixels long is drawn
	 * from the left with a line inset from x 1 to width - 2.
	 */
	private static void drawTimerBar(Graphics g, int width)
	{
		g.setClip(0, topBarClipY, screenWidth, 3);
		g.setColor(GameMIDlet.colorPalettes[GameMIDlet.getProgress() / GameMIDlet.paletteStep][1]);
		g.fillRect(0, 0, screenWidth, panelY);
		if (width > 2)
		{
			g.setColor(-16777216);
			g.fillRect(0, topBarClipY, width, 3);
			g.setColor(-16711936);
			g.drawLine(1, topBarClipY + 1, width - 2, topBarClipY + 1);
		}
	}

	private final void resetFrameTimer()
	{
		lastFrameTime = System.currentTimeMillis();
		frameAccumulator = 0;
	}

	/**
	 * Returns time since the previous call, capped at 80 ms so a stall cannot trigger a long burst
	 * of catch-up updates.
	 */
	private final long getElapsedMillis()
	{
		long now = System.currentTimeMillis();
		long delta = now - lastFrameTime;
		lastFrameTime = now;
		if (delta < 80)
		{
			return delta;
		}
		return 80;
	}

	/**
	 * Runs on ticks where key 1, 3, 7 or 9 is set while the menu is in state 2; a matching key of
	 * 1, 9, 7, 9 is consumed and the index advances, otherwise the index restarts without
	 * consuming anything, and after the fourth match cheats are enabled and the index wraps.
	 */
	private void checkCheatCode()
	{
		if (keyStates[cheatSequence[cheatIndex]])
		{
			releaseKey(cheatSequence[cheatIndex]);
			cheatIndex++;
			if (cheatIndex == cheatSequence.length)
			{
				GameMIDlet.cheatsEnabled = true;
				cheatTime = System.currentTimeMillis();
				cheatIndex = 0;
			}
		}
		else
		{
			System.out.println("Reseteo cheat level");
			cheatIndex = 0;
		}
	}

	/**
	 * One 20 ms step: state 0 only handles keys, state 1 runs the menu, state 2 either handles a
	 * requested screen switch or runs gameScreen.
	 */
	private final void updateGame(long elapsed)
	{
		switch (state)
		{
		case 0:
			processKeys();
			return;
		case 1:
			// When the menu finishes the loop stops; result 0 sets midlet.state to 1, result 1
			// sets it to -1, and any other result leaves it unchanged.
			if (midlet.gameMenu.finished)
			{
				running = false;
				switch (midlet.gameMenu.result)
				{
				case 0:
					midlet.state = 1;
					break;
				case 1:
					midlet.state = -1;
					break;
				default:
					return;
				}
				return;
			}

			if (midlet.gameMenu.state == 2)
			{
				if (keyStates[KEY_7] || keyStates[KEY_1] || keyStates[KEY_9]
						|| keyStates[KEY_3])
				{
					checkCheatCode();
				}
			}
			processKeys();
			midlet.gameMenu.update(elapsed);
			// Clearing all flags after each menu tick makes every press act on at most one tick.
			clearKeys();
			break;
		case 2:
			// nextScreen 0 to 3 each stop the loop and set this canvas to -1; 0 saves and asks for
			// nextState 2, 1 discards the save and picks 17 or 2 from the choice dialog, 2 clears
			// the cheat flags and picks 16, 3 advances level progress.
			if (midlet.gameScreen.switchScreen)
			{
				switch (midlet.gameScreen.nextScreen)
				{
				case 0:
					GameMIDlet.saveGame();
					midlet.state = 0;
					midlet.nextState = 2;
					state = -1;
					running = false;
					break;
				case 1:
					GameMIDlet.clearRecordStore("savedhyperblocks");
					byte[] resultStates = new byte[2];
					resultStates[0] = 0;
					resultStates[1] = 2;
					int selectedIndex = TextDialog.runChoice(
							GameMIDlet.highScoreStrings[3], GameMIDlet.standardFont,
							-15781286, 1, (byte) 3, GameMIDlet.buttonSprite,
							resultStates, null, this);
					byte nextState;
					// Choice index 1 leads to nextState 17 only while RequestTask.rankingsEnabled
					// is set.
					if (RequestTask.rankingsEnabled && selectedIndex == 1)
					{
						nextState = 17;
					}
					else
					{
						nextState = 2;
					}
					midlet.state = 0;
					midlet.nextState = nextState;
					state = -1;
					running = false;
					break;
				case 2:
					GameMIDlet.heroStuck = GameMIDlet.heroDied = false;
					midlet.state = 0;
					midlet.nextState = 16;
					state = -1;
					running = false;
					break;
				case 3:
					// heroStuck skips ahead to a level isSpecialLevel accepts and heroDied skips
					// one; otherwise progress 6, 12, 24 and 35 advance only once specialShown is
					// set, and progress 39 sends the MIDlet to nextState 16 instead of advancing.
					if (GameMIDlet.heroStuck)
					{
						do
						{
							GameMIDlet.advanceProgress();
						}
						while (!GameMIDlet.isSpecialLevel(GameMIDlet.getProgress()));
						GameMIDlet.heroStuck = false;
					}
					else if (GameMIDlet.heroDied)
					{
						GameMIDlet.advanceProgress();
						GameMIDlet.heroDied = false;
					}
					else
					{
						switch (GameMIDlet.getProgress())
						{
						case 6:
						case 12:
						case 24:
						case 35:
							if (GameMIDlet.specialShown)
							{
								GameMIDlet.advanceProgress();
								GameMIDlet.specialShown = false;
							}
							break;
						default:
							if (GameMIDlet.getProgress() == 39)
							{
								midlet.state = 0;
								midlet.nextState = 16;
								state = -1;
								running = false;
							}
							else
							{
								GameMIDlet.advanceProgress();
							}
							break;
						}
					}

					state = -1;
					running = false;
					break;
				}
				return;
			}
			processKeys();
			midlet.gameScreen.update(elapsed);
			break;
		default:
			break;
		}
	}

	/**
	 * Spends accumulated time in 20 ms updateGame steps while more than 20 ms remain, so 80 ms
	 * runs three steps and carries 20; then the scroll advances, serviceRepaints paints the frame
	 * before the loop goes on, and the thread sleeps 15 ms.
	 */
	public final void run()
	{
		running = true;

		resetFrameTimer();
		while (running)
		{
			frameAccumulator += getElapsedMillis();

			while (frameAccumulator > 20)
			{
				updateGame(20);
				frameAccumulator -= 20;
			}

			advanceAnimation();
			repaint();
			serviceRepaints();

			try
			{
				Thread.sleep(15);
			}
			catch (InterruptedException ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/* HELPERS */

	public static final void fillRectColor(Graphics g, int x, int y, int w,
			int h, int color)
	{
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	public static final void resetClip(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
	}
}
