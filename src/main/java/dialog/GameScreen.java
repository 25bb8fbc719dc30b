/*
 * Runs a 128x128 full-screen canvas with its own fixed-step loop: run() banks elapsed time, calls
 * update in 20 ms steps, then repaints. Key callbacks only set flags in keys, and processKeys acts
 * on them during update, choosing a handler by state (menu, intro, game) and by the game loop's
 * phase. When the intro or a game ends, update writes midlet.gameStatus and nextScreen and clears
 * running, which ends the loop. During play, paint redraws each HUD part only when its dirty flag
 * is raised, and clears that flag afterwards.
 */
package dialog;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import z.playw.hyperblocks.GameMIDlet;

public final class GameScreen extends Canvas implements Runnable
{
	/**
	 * The constructor does not start a thread, so running stays false until run() begins and all
	 * key events are ignored before then.
	 */
	public GameScreen(GameMIDlet midlet)
	{
		this.midlet = midlet;
		setFullScreen();
		reset();
	}

	/**
	 * Clearing titleInit makes the next title draw recompute titleX.
	 */
	public final void reset()
	{
		titleInit = false;
		
		clearKeys();
		System.currentTimeMillis();
	}
	
	private final void setFullScreen()
	{
		setFullScreenMode(true);
	}

	/**
	 * Phase 16 is the phase that fireA, fireB, confirm and cancel treat as an in-game menu.
	 * Entering it here means a hide or a cancel during play leaves the player in that menu with
	 * the state saved.
	 */
	public final void saveGame()
	{
		midlet.gameLoop.suspend();
		midlet.gameLoop.setPhase((byte)16, GameInfo.time());
		midlet.gameLoop.saveState();
	}
	
	/**
	 * Saves only when a game loop exists, gameStatus is 1 (the value update sets for intro result
	 * 0) and the canvas is in GS_GAME.
	 */
	public final void hideNotify()
	{
		if (midlet.gameLoop != null)
		{
			if (midlet.gameStatus == 1)
			{
				if (state == GS_GAME)
					saveGame();
			}
		}
	}
	
	public final void showNotify()
	{
	}
	
	/**
	 * Only records logical keys; the action runs on the next update step through processKeys.
	 * Codes -6 and -7 are taken as the select and cancel soft keys.
	 */
	public final void keyPressed(int keyCode)
	{
		if (!running)
			return;

		/* Soft keys */
		if (keyCode == -7)
		{
			pressKey(KEY_CANCEL);
			return;
		}
		else
			if (keyCode == -6)
			{
				pressKey(KEY_SELECT);
				return;
			}
		
		getGameAction(keyCode);
		GameMIDlet.registerKey(keyCode);

		// These digits return early, so they never reach the direction mapping below.
		if (keyCode == Canvas.KEY_NUM1)
		{
			pressKey(KEY_CHEAT_SOUND);
			return;
		}
		else if (keyCode == Canvas.KEY_NUM3)
		{
			pressKey(KEY_CHEAT_SKIP);
			return;
		}
		else if (keyCode == Canvas.KEY_NUM7)
		{
			pressKey(KEY_CHEAT_FAST);
			return;
		}
		else if (keyCode == Canvas.KEY_NUM9)
		{
			pressKey(KEY_CHEAT_CODE);
			return;
		}
		
		/* Retrieve game action */
		int action = getGameAction(keyCode);

		/* Left */
		if (keyCode == Canvas.KEY_NUM4 || action == Canvas.LEFT)
			pressKey(KEY_LEFT);
		/* Right */
		else if (keyCode == Canvas.KEY_NUM6 || action == Canvas.RIGHT)
			pressKey(KEY_RIGHT);
		/* A */
		if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP)
			pressKey(KEY_A);
		/* B */
		else if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN)
			pressKey(KEY_B);
		/* Fire */
		if ((keyCode == Canvas.KEY_NUM5) || action == Canvas.FIRE)
			pressKey(KEY_FIRE);
	}

	/**
	 * Mirrors keyPressed. In game, releasing left or right also calls stopMoving, because moveLeft
	 * and moveRight leave those flags set while the key is held.
	 */
	public final void keyReleased(int keyCode) 
	{
		if (!running) return;

		/* Soft keys */
		if (keyCode == -6)
		{
			releaseKey(KEY_SELECT);
			return;
		}
		else
			if (keyCode == -7)
			{
				releaseKey(KEY_CANCEL);
				return;
			}
		
		/* Get game action */
		int action = getGameAction(keyCode);

		if (keyCode == Canvas.KEY_NUM4 || action == Canvas.LEFT)
		{
			switch(state)
			{
				case GS_GAME:
					midlet.gameLoop.stopMoving();
					break;
			}
			releaseKey(KEY_LEFT);
		}
		else if (keyCode == Canvas.KEY_NUM6 || action == Canvas.RIGHT)
		{
			switch(state)
			{
				case GS_GAME:
					midlet.gameLoop.stopMoving();
					break;
			}
			releaseKey(KEY_RIGHT);
		}

		if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP)
			releaseKey(KEY_A);
		else if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN)
			releaseKey(KEY_B);

		if (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE)
			releaseKey(KEY_FIRE);
		else if (keyCode == Canvas.KEY_NUM1)
			releaseKey(KEY_CHEAT_SOUND);
		else if (keyCode == Canvas.KEY_NUM3)
			releaseKey(KEY_CHEAT_SKIP);
		else if (keyCode == Canvas.KEY_NUM7)
			releaseKey(KEY_CHEAT_FAST);
		else if (keyCode == Canvas.KEY_NUM9)
			releaseKey(KEY_CHEAT_CODE);
	}

	public final void clearKeys()
	{
		for (int c = 0; c < keys.length; c++)
			keys[c] = false;
	}
	
	/**
	 * keys has eleven slots, indices 0 to 10 matching the KEY_ constants, and other indices are
	 * ignored.
	 */
	private void pressKey(byte key)
	{
		if (key >= 0 && key < keys.length)
			keys[key] = true;
	}

	public final void releaseKey(byte key)
	{
		if (key >= 0 && key < keys.length)
			keys[key] = false;
	}

	/**
	 * In the intro and the phase 16 menu the flag is released after one move, so a held key does
	 * not repeat on every 20 ms step.
	 */
	private void fireA()
	{
		switch (state)
		{
			case GS_INTRO:
				midlet.intro.up();
				releaseKey(KEY_A);
				break;
				
			case GS_GAME:
				switch (midlet.gameLoop.phase)
				{
					case 16:
						midlet.gameLoop.menuUp();
						releaseKey(KEY_A);
						break;
				}
				break;
		}
	}

	private void fireB()
	{
		switch (state)
		{
			case GS_INTRO:
				midlet.intro.down();
				releaseKey(KEY_B);
				break;

			case GS_GAME:
				switch (midlet.gameLoop.phase)
				{
					case 16:
						midlet.gameLoop.menuDown();
						releaseKey(KEY_B);
						break;
				}
				break;
		}
	}

	/**
	 * During play the flag is kept, so gameLoop.moveLeft runs on every update step until
	 * keyReleased clears it. In the intro the flag is released so each press moves once.
	 */
	private void moveLeft()
	{
		switch (state)
		{
			case GS_INTRO:
				midlet.intro.left();
				releaseKey(KEY_LEFT);
				break;
			case GS_GAME:
				if (midlet.gameLoop.isPlaying())
				{
					midlet.gameLoop.moveLeft();
					return;
				}
				break;
		}
	}
	
	private void moveRight()
	{
		switch (state)
		{
			case GS_INTRO:
				midlet.intro.right();
				releaseKey(KEY_RIGHT);
				break;
			case GS_GAME:
				if (midlet.gameLoop.isPlaying())
				{
					midlet.gameLoop.moveRight();
					return;
				}
				break;
		}
	}

	/**
	 * In the menu, clearing running ends run(). In every game branch, fire, select and cancel are
	 * all released so one press confirms once.
	 */
	private void confirm()
	{
		switch (state)
		{
			case GS_MENU:
				releaseKey(KEY_FIRE);
				releaseKey(KEY_SELECT);

				running = false;
				break;
				
			case GS_INTRO:
				midlet.intro.confirm();
				releaseKey(KEY_FIRE);
				releaseKey(KEY_SELECT);
			return;

			case GS_GAME:
				switch (midlet.gameLoop.phase)
				{
					case 0:
						// The first start goes to phase 2 and shows hint 1. Clearing firstRun
						// sends later starts straight to phase 1.
						if (midlet.gameLoop.firstRun)
						{
							midlet.gameLoop.setPhase((byte)2, GameInfo.time());
							midlet.gameLoop.showHint((byte)1);
							midlet.gameLoop.firstRun = false;
						}
						else
						{
							midlet.gameLoop.setPhase((byte)1, GameInfo.time());
						}
						break;
						
					case 16:
						midlet.gameLoop.menuSelect();
						break;
						
					default:
						{
							if (midlet.gameLoop.isPlaying())
							{
								// With power-up 10 held, confirm only raises powerUpTriggered for
								// the game loop instead of calling perform(1).
								if (midlet.gameLoop.hasPowerUp((byte)10))
									midlet.gameLoop.powerUpTriggered = true;
								else
									midlet.gameLoop.perform((byte)1);
							}
						}
						break;
				}
				releaseKey(KEY_FIRE);
				releaseKey(KEY_SELECT);
				releaseKey(KEY_CANCEL);
				return;
		}
	}

	/**
	 * Outside phase 16, cancel calls saveGame, which itself switches the game loop to phase 16.
	 */
	private void cancel()
	{
		switch (state)
		{
			case GS_INTRO:
				midlet.intro.back();
				releaseKey(KEY_CANCEL);
				break;
			case GS_GAME:
				switch (midlet.gameLoop.phase)
				{
					case 16:
						midlet.gameLoop.menuBack();
						break;
					default:
						saveGame();
						break;
				}
				releaseKey(KEY_CANCEL);
				break;
		}
	}

	/**
	 * The cheat actions work only in game with cheatsEnabled, and the flag is released only when
	 * the action took effect.
	 */
	private void toggleSound()
	{
		switch (state)
		{
			case GS_GAME:
				if (GameMIDlet.cheatsEnabled)
				{
					GameMIDlet.soundEnabled = !GameMIDlet.soundEnabled;
					releaseKey(KEY_CHEAT_SOUND);
				}
				break;
		}
	}
	
	/**
	 * skipLevel is consumed when a game finishes with exitMode 3, advancing exactly one level.
	 */
	private void enableSkip()
	{
		switch (state)
		{
			case GS_GAME:
				if (GameMIDlet.cheatsEnabled)
				{
					GameMIDlet.skipLevel = true;
					releaseKey(KEY_CHEAT_SKIP);
				}
				break;
		}
	}
	
	private void enableFast()
	{
		switch (state)
		{
			case GS_GAME:
				if (GameMIDlet.cheatsEnabled)
				{
					GameMIDlet.fastSkip = true;
					releaseKey(KEY_CHEAT_FAST);
				}
				break;
		}
	}
	
	/**
	 * Holding left and right together stops movement and returns, so no other key is handled on
	 * that step.
	 */
	private void processKeys()
	{
		if (!((keys[KEY_LEFT] && keys[KEY_RIGHT])))
		{
			if (keys[KEY_RIGHT])
			{
				moveRight();
			}
			else
				if (keys[KEY_LEFT])
				{
					moveLeft();
				}
		}
		else
		{
			if (midlet.gameLoop.isPlaying())
				midlet.gameLoop.stopMoving();
			return;
		}

		// A and B are exclusive per step, and A wins.
		if (keys[KEY_A])
		{
			fireA();
		}
		else
			if (keys[KEY_B])
			{
				fireB();
			}

		if (keys[KEY_CANCEL])
		{
			cancel();
		}
			
		if (keys[KEY_FIRE] || keys[KEY_SELECT])
		{
			confirm();
		}
		
		if (keys[KEY_CANCEL])
		{
			cancel();
		}

		if (keys[KEY_CHEAT_SOUND])
		{
			toggleSound();
		}
		
		if (keys[KEY_CHEAT_SKIP])
		{
			enableSkip();
		}
		
		if (keys[KEY_CHEAT_FAST])
		{
			enableFast();
		}
	}

	/**
	 * While not running, only the black screen or the loading menu is drawn. While running, an
	 * overlay dialog replaces the state screen.
	 */
	public final void paint(Graphics g)
	{
		if (!running) 
		{
			switch(state)
			{
				default:
					fillRect(g, 0, 0, 128, 128, 0xFF000000);
					break;

				case GS_MENU:
					drawMenu(g);
					break;
			}

			return;
		}
				
		if (overlay != null)
		{
			overlay.paint(g);
		}
		else
		{
			switch(state)
			{
				case GS_INIT:
					fillRect(g, 0, 0, 128, 128, 0xFF000000);
					break;
	
				case GS_MENU:
					drawMenu(g);
					break;
	
				case GS_INTRO:
					drawIntro(g);
					break;
				
				case GS_GAME:
					drawGame(g);
					break;
			}
		}
	}

	/**
	 * Draws a bevelled block: a darker outer rect, a full-value inner rect inset by 1, light top
	 * and left edges, and darker bottom and right edges. For x=4, y=113, 11x7, the inner rect
	 * starts at (5,114) and is 9x5, and the right and bottom lines fall on the outer rect's last
	 * column 14 and row 119.
	 */
	private static void drawButton(Graphics g, int hue, int x, int y, int width, int height)
	{
		final int x_1 = x + 1;
		final int y_1 = y + 1;
		final int w_1 = width - 2;
		final int h_1 = height - 2;

		final int x_1_w_1 = x_1 + w_1;
		final int y_1_h_1 = y_1 + h_1;
		
		g.setColor(Interpolator.hsv(hue, 100, 65));
		g.fillRect(x, y, width, height);
		
		g.setColor(Interpolator.hsv(hue, 100, 100));
		g.fillRect(x_1, y_1, w_1, h_1);
		
		g.setColor(Interpolator.hsv(hue, 47, 100));
		g.drawLine(x_1, y_1, x_1, y_1_h_1);
		g.drawLine(x_1, y_1, x_1_w_1, y_1);
		
		g.setColor(Interpolator.hsv(hue, 100, 82));
		g.drawLine(x_1_w_1, y_1, x_1_w_1, y_1_h_1);
		g.drawLine(x_1, y_1_h_1, x_1_w_1, y_1_h_1);
	}

	/**
	 * A loading screen whose bar gains buttons as midlet.loadProgress nears loadTotal, scaled by
	 * Interpolator.lerp to 0..12.
	 */
	private final void drawMenu(Graphics g)
	{
		g.setColor(0xFF000000);
		g.setClip(0, 0, 128, 128);
		g.fillRect(0, 0, 128, 128);
		
		GameMIDlet.font.drawWrapped(g, GameMIDlet.texts[34], 0, 0, 128, 128, 3);
		
		int h = 0;
		int s = 100;
		int d = 100;
		
		g.setColor(0xFFFFFFFF);
		g.drawRect(3, 112, 122, 8);
		
		// one coloured button per loading step reached
		int x = 4;
		int nextHue = 0;
		final int buttonCount = Interpolator.lerp(0, 12, midlet.loadProgress, midlet.loadTotal);
			for (int c = 0; c < buttonCount; c++)
			{
			h = nextHue;
			g.setColor(Interpolator.hsv(h, s, d));
			drawButton(g, h, x, 113, 11, 7);
			
			// Buttons are 11 wide but step by 10, so neighbours share a column. The twelfth button
			// starts at 114 and ends at 124, inside the outline's right edge at 125, and its hue
			// reaches 330.
			x += 10;
			nextHue += 30;
			}
	}

	private final void drawIntro(Graphics g)
	{
		midlet.intro.paint(g);
		
		// Shows text 39 for two seconds after checkCheat enables cheats.
		if (System.currentTimeMillis() - cheatActivatedTime < 2000L && GameMIDlet.cheatsEnabled)
		{
			GameMIDlet.font.drawString(g, GameMIDlet.texts[39], 3, 3, Graphics.LEFT | Graphics.TOP);
		}
	}

	private static void drawBackground(Graphics g)
	{
		// Clips to the play area, columns 4 to 123 and rows 18 to 132, which lies inside the frame
		// lines.
		g.setClip(4, 18, 120, 115);
		g.drawImage(GameMIDlet.background, 4, 18, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * In phase 16 the game loop paints the whole screen. Otherwise the background and game loop
	 * are painted every frame, and HUD parts only when flagged.
	 */
	private final void drawGame(Graphics g)
	{
		if (midlet.gameLoop.phase == 16)
		{
			midlet.gameLoop.paint(g);
		}
		else
		{
			drawBackground(g);
			
			midlet.gameLoop.paint(g);
			
			if (midlet.gameLoop.titleDirty)
			{
				g.setClip(0, 0, SCR_W, 18);
				g.setColor(GameMIDlet.palettes[GameMIDlet.currentLevel() / GameMIDlet.levelsPerPalette][1]);
				g.fillRect(0, 0, SCR_W, 18);
				
				g.setColor(0xFF000000);
				g.fillRect(0, 15, SCR_W, 3);
				
				g.setColor(0xFFFFFFFF);
				g.drawLine(0, 16, SCR_W, 16);
				
				// titleX is computed once after reset and right-aligns the title 3 pixels left of
				// TOP_X_END, so a 40-pixel-wide image gives 103 - 40 - 3 = 60.
				if (!titleInit)
				{
					titleX = TOP_X_END - GameMIDlet.titleImage.getWidth() - 3;
					titleInit = true;
				}
				
				// Centres the image vertically in the 15-row band, so a height of 9 gives y = (15
				// - 9) >> 1 = 3.
				g.drawImage(GameMIDlet.titleImage, titleX, (15 - GameMIDlet.titleImage.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP );
				
				midlet.gameLoop.titleDirty = false;
			}
			
			if (midlet.gameLoop.topBarDirty)
			{
				drawTopBar(g);
				midlet.gameLoop.topBarDirty = false;
			}
			
			if (midlet.gameLoop.rightPanelDirty)
			{
				g.setClip(0, 0, SCR_W, 18);
				drawRightPanel(g);
				midlet.gameLoop.rightPanelDirty = false;
			}
			
			if (midlet.gameLoop.leftPanelDirty)
			{
				g.setClip(0, 0, SCR_W, 18);
				drawLeftPanel(g);
				midlet.gameLoop.leftPanelDirty = false;
			}
			
			if (midlet.gameLoop.frameDirty)
			{
				drawFrame(g);
				clearBar(g);
				midlet.gameLoop.frameDirty = false;
			}
			
			if (midlet.gameLoop.message != null)
			{
				clearBar(g);
				drawMessage(g, midlet.gameLoop.message);
				
				// This is a reference comparison, so the title is drawn under a message only when
				// it is that same text 8 string object.
				if (midlet.gameLoop.title == GameMIDlet.texts[8])
					drawTitle(g, midlet.gameLoop.title);
			}
			else
			{
				clearBar(g);
				
				if (midlet.gameLoop.title != null)
					drawTitle(g, midlet.gameLoop.title);
			}

			if (midlet.gameLoop.bottomBarDirty)
			{
				clearBar(g);
				midlet.gameLoop.bottomBarDirty = false;
			}
			
			if (midlet.gameLoop.livesVisible)
			{
				drawLives(g);
			}
			
			if (midlet.gameLoop.progress != 0)
			{
				drawTopBarProgress(g, midlet.gameLoop.progress);
			}
		}
	}

	/**
	 * Lights every other pixel, shifting one column each row: row 0 takes columns 0, 2, 4 and row
	 * 1 takes 1, 3. With the width of 1 that drawSideBorders passes, only even rows get a dot. The
	 * clip is reset to the full screen afterwards.
	 */
	public static final void drawCheckerboard(Graphics g, int startX, int startY, int w, int h)
	{
		g.setClip(startX, startY, w, h);
		
		g.setColor(0xFF9B9B9B);
		
		int y = startY;
		
		for (int row = 0; row < h; row++)
		{
			int x = startX;
			
			for (int col = 0; col < w; col++)
			{
				switch (row % 2)
				{
					case 0:
						if (col % 2 == 0)
							g.fillRect(x, y,1, 1);
						break;
						
					default:
						if (col % 2 == 1)
							g.fillRect(x, y, 1, 1);
					break;
				}
				
				x++;
			}
			
			y++;
		}
		
		g.setClip(0, 0, SCR_W, SCR_H);
	}
	
	private static void drawTitle(Graphics g, String text)
	{
		g.setClip(0, 0, 128, 128);
		
		GameMIDlet.font.drawString(g, text, 64, 130, 3);
	}
	
	/**
	 * Wraps the text in a 110x104 box starting at (6,20), inside the play area.
	 */
	private static void drawMessage(Graphics g, String text)
	{
		g.setClip(0, 18, 124, 132);
		GameMIDlet.font.drawWrapped(g, text, 6, 20, 110, 104, 3);
	}
	
	private int titleX;
	private boolean titleInit;
	
	/**
	 * The band is filled with the palette colour before drawing, so old score digits are erased.
	 * All levels in one group of levelsPerPalette share colour entry 1.
	 */
	private final void drawLeftPanel(Graphics g)
	{
		g.setClip(3, ((15 - GameMIDlet.leftFont.height) >> 1), 56, GameMIDlet.leftFont.height);
		
		g.setColor(GameMIDlet.palettes[GameMIDlet.currentLevel() / GameMIDlet.levelsPerPalette][1]);
		g.fillRect(3, ((15 - GameMIDlet.leftFont.height) >> 1), 56, GameMIDlet.leftFont.height);
		
		GameMIDlet.leftFont.drawString(g, GameInfo.scoreText(), 3, ((15 - GameMIDlet.leftFont.height) >> 1), Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * The level text occupies columns 103 to 124 from TOP_X_END, so the title must end left of it.
	 */
	private final void drawRightPanel(Graphics g)
	{
		g.setClip(TOP_X_END, ((15 - GameMIDlet.rightFont.height) >> 1), 22, GameMIDlet.rightFont.height);
		
		g.setColor(GameMIDlet.palettes[GameMIDlet.currentLevel() / GameMIDlet.levelsPerPalette][1]);
		g.fillRect(TOP_X_END, ((15 - GameMIDlet.rightFont.height) >> 1), 22, GameMIDlet.rightFont.height);

		GameMIDlet.rightFont.drawString(g, GameInfo.levelText(), TOP_X_END, ((15 - GameMIDlet.rightFont.height) >> 1), Graphics.LEFT | Graphics.TOP);
	}

	private static void clearBar(Graphics g)
	{
		g.setColor(GameMIDlet.palettes[GameMIDlet.currentLevel() / GameMIDlet.levelsPerPalette][1]);
		
		g.setClip(0, 136, SCR_W, 0);
		g.fillRect(0, 136, SCR_W, 0);
	}

	/**
	 * Places the image 5 pixels left of the block row, with its right edge at 114 - 8n against the
	 * row starting at 119 - 8n, and centres it vertically on row 130.
	 */
	private final void drawLives(Graphics g)
	{		
		g.setClip(0, 0, SCR_W, SCR_H);
		
		g.drawImage(GameMIDlet.livesImage, 114 - Difficulty.bufferSizes[GameMIDlet.difficulty] * 8 - GameMIDlet.livesImage.getWidth() , 130 - (GameMIDlet.livesImage.getHeight() >> 1), Graphics.LEFT | Graphics.TOP);

		drawBlocks(g);
	}

	/**
	 * Draws one 8-pixel cell per buffer slot on a black strip ending at column 119. For example, a
	 * bufferSize of 4 gives a strip from 87 to 118, with the dots starting at 88.
	 */
	private final void drawBlocks(Graphics g)
	{
		final byte bufferSize = Difficulty.bufferSizes[GameMIDlet.difficulty];
		
		final int backgroundX = 119 - bufferSize * 8;
		final int backgroundWidth = 8 * bufferSize;
		
		final int startX = 120 - bufferSize * 8;
		
		final int lessY = 126;
		
		//BLACK
		g.setColor(0);
		g.fillRect(backgroundX, 126, backgroundWidth, 8);
		
		//WHITE
		g.setColor(0xFFFFFF);
		// Five 2x2 white dots per cell form an X pattern.
		for (int c = 0; c < bufferSize; c++)
		{
			g.fillRect(startX + (8 * c), lessY + 1, 2, 2);
			g.fillRect(startX + (8 * c), lessY + 5, 2, 2);
			g.fillRect(startX + 4 + (8 * c), lessY + 1, 2, 2);
			g.fillRect(startX + 2 + (8 * c), lessY + 3, 2, 2);
			g.fillRect(startX + 4 + (8 * c), lessY + 5, 2, 2);
		}
		
		//RED
		g.setColor(0xFF0000);
		// The first filled cells turn red, each 7 wide except the last slot, which is 6 wide.
		for (int c = 0; c < midlet.gameLoop.buffer.filled; c++)
		{
			if (c + 1 == bufferSize)
				g.fillRect(backgroundX + (8 * c) + 1, lessY + 1, 6, 6);
			else
				g.fillRect(backgroundX + (8 * c) + 1, lessY + 1, 7, 6);
		}
	}
	
	private final void drawFrame(Graphics g)
	{
		drawFrameLines(g);
		drawSideBorders(g);
	}

	/**
	 * Draws paired black lines with a white line between them, on the left (1 and 3 around 2), the
	 * right (124 and 126 around 125) and the bottom (133 and 135 around 134).
	 */
	private static void drawFrameLines(Graphics g)
	{
		g.setClip(0, 0, SCR_W, SCR_H);
				
		//BLACK LINES
		g.setColor(0xFF000000);
		//LEFT BORDERS
		g.drawLine(1, 18, 1, 132);
		g.drawLine(3, 18, 3, 132);
				
		//RIGHT BORDERS
		g.drawLine(124, 18, 124, 132);
		g.drawLine(126, 18, 126, 132);
		
		//BOTTOM BORDER
		g.drawLine(0, 133, SCR_W, 133);
		g.drawLine(0, 135, SCR_W, 135);
			
		//WHITE LINES
		g.setColor(0xFFFFFFFF);
		//LEFT BORDER
		g.drawLine(2, 17, 2, 133);
		//RIGHT BORDER
		g.drawLine(125, 17, 125, 133);
		//BOTTOM BORDER
		g.drawLine(0, 134, SCR_W, 134);		
	}
	
	/**
	 * Fills the outermost columns 0 and 127 with black, then adds grey dots.
	 */
	private static void drawSideBorders(Graphics g)
	{
		g.setClip(0, 0, SCR_W, SCR_H);
		
		g.setColor(0);
		//LEFT BORDER
		g.fillRect(0, 18, 1, 115);
		//RIGHT BORDER
		g.fillRect(127, 18, 1, 115);
		
		//BACKGROUND CHECKERS
		drawCheckerboard(g, 0, 18, 1, 115);
		drawCheckerboard(g, 127, 18, 1, 115);
	}

	/**
	 * The fill covers the whole 18-row band, but the clip limits it to rows 12 to 14, so only the
	 * progress strip is repainted.
	 */
	private static void drawTopBar(Graphics g)
	{
		final int y = 12;
		
		g.setClip(0, y, SCR_W, 3);
		//BACKGROUND
		g.setColor(GameMIDlet.palettes[GameMIDlet.currentLevel() / GameMIDlet.levelsPerPalette][1]);
		g.fillRect(0, 0, SCR_W, 18);
	}

	private static void drawTopBarProgress(Graphics g, int value)
	{
		final int y = 12;

		g.setClip(0, y, SCR_W, 3);
		
		//BACKGROUND
		g.setColor(GameMIDlet.palettes[GameMIDlet.currentLevel() / GameMIDlet.levelsPerPalette][1]);
		g.fillRect(0, 0, SCR_W, 18);

		// A value of 50 draws a black bar over columns 0 to 49 and a green line from column 1 to
		// 48 on row 13. Values of 1 or 2 leave only the cleared strip.
		if (value > 2)
		{
			g.setColor(0xFF000000);
			g.fillRect(0, y, value, 3);
			g.setColor(0xFF00FF00);
			g.drawLine(1, y+1, value-2, y+1);
		}
	}
	
	/**
	 * Called when run() starts, so the first delta measures from that moment and not from an older
	 * time.
	 */
	private final void resetTimer()
	{
		lastFrameTime = System.currentTimeMillis();
		frameAccumulator = 0L;
	}
	
	// elapsed time since the last call, capped at 80 ms
	private final long frameDelta()
	{
		long now;
		// Also advances lastFrameTime, so every call measures from the previous one. The 80 ms cap
		// keeps a long stall, such as while hidden, from causing a burst of catch-up updates.
		long delta = (now = System.currentTimeMillis()) - lastFrameTime;
		
		lastFrameTime = now;
		
		// After a long stall this returns 80, so with at most 20 ms left over, run() performs no
		// more than four catch-up steps.
		return (delta < 80L) 
		? delta 
		: 80L;
	}

	private final void update(long delta)
	{
		switch (state)
		{
			case GS_INIT:
				break;

			case GS_MENU:
				processKeys();
				break;
				
			case GS_INTRO:
				{
					// Once the intro is done, update stops the loop. Result 0 sets gameStatus to
					// 1, result 1 sets it to -1, and any other result leaves it unchanged.
					if (midlet.intro.done)
					{
						running = false;
						
						switch (midlet.intro.result)
						{
							case 0:
								midlet.gameStatus = 1;
								break;
								
							case 1:
								midlet.gameStatus = -1;
								break;
						}
						
						return;
					}
					
					// Cheat input is read only while the intro's state is 2. clearKeys after the
					// intro update drops any key that was not used on this step.
					if (midlet.intro.state == 2)
					{
						if (keys[KEY_CHEAT_FAST] || keys[KEY_CHEAT_SOUND] || keys[KEY_CHEAT_CODE] || keys[KEY_CHEAT_SKIP])
							checkCheat();
					}
					
					processKeys();
					
					midlet.intro.update(delta);
					
					clearKeys();
					
				}
				break;
				
			case GS_GAME:
				{
					// Each handled exitMode sets state to -1 (GS_INIT) so later paints are black.
					// A mode without a case returns while running stays set, so this branch runs
					// again on the next step.
					if (midlet.gameLoop.finished)
					{
						switch (midlet.gameLoop.exitMode)
						{
							case 0:
							{
								GameMIDlet.stopAll();
								
								midlet.gameStatus = 0;
								midlet.nextScreen = 2;
							}
							
							state = -1;
							break;
							
							case 1:
							{
								// Clears the saved record store, then picks screen 17 when arcade
								// is configured and the dialog returns 1, otherwise screen 2.
								GameMIDlet.clearRecordStore("savedhyperblocks");
								final byte [] buttons = {0, 2};
								final int choice = Dialog.showDialog(GameMIDlet.dialogTexts[3], GameMIDlet.font, -15781286, 1, (byte)3, GameMIDlet.dialogIcon, buttons, null, this);
								
								if (Config.hasArcade && choice == 1)
								{	
									midlet.gameStatus = 0;
									midlet.nextScreen = 17;
								}
								else
								{
									midlet.gameStatus = 0;
									midlet.nextScreen = 2;
								}
							}
							
							state = -1;
							break;
							
							case 2:
							{
								midlet.gameStatus = 0;
								midlet.nextScreen = 16;
							}
							
							state = -1;
							break;
							
							case 3:
							{
								// fastSkip advances at least once and keeps going until a
								// checkpoint level. skipLevel advances one level and is then
								// cleared.
								if (GameMIDlet.fastSkip)
								{	
									do
									{
										GameMIDlet.nextLevel();
									}
									while(!GameMIDlet.isCheckpoint(GameMIDlet.currentLevel()));
								}
								else
									if (GameMIDlet.skipLevel)
									{
										GameMIDlet.nextLevel();
										
										GameMIDlet.skipLevel = false;
									}
									else
									{
										switch (GameMIDlet.currentLevel())
										{
											// These levels advance only when advanceAllowed is
											// set, and that flag is used up. At level 39 the game
											// goes to screen 16 instead of the next level.
											case 6:
											case 12:
											case 24:
											case 35:
												if (GameMIDlet.advanceAllowed)
												{
													GameMIDlet.nextLevel();
													GameMIDlet.advanceAllowed = false;
												}
												break;
												
											default:
												if (GameMIDlet.currentLevel() == 39)
												{
													midlet.gameStatus = 0;
													midlet.nextScreen = 16;
													
													state = -1;
													running = false;
												}
												else
													GameMIDlet.nextLevel();
												break;
										}
									}
								
								state = -1;
							}
							break;
							
							default:
								return;
						}
		
						running = false;
						return;
					}
					
					processKeys();
					midlet.gameLoop.update(delta);
				}
				break;
		}
	}

	/**
	 * Consumes at most one matching key per step. Following cheatCode, the digits are 1, 9, 7, 9.
	 * A wrong key leaves cheatIndex unchanged. After the fourth match, cheats turn on, the time is
	 * stamped and the index returns to 0.
	 */
	private final void checkCheat()
	{
		if (keys[cheatCode[cheatIndex]])
		{
			releaseKey(cheatCode[cheatIndex]);
			
			cheatIndex++;
		}
		else
		{
			System.out.println("Reseteo cheat level");
			
			return;
		}

		if (cheatIndex == cheatCode.length)
		{
			GameMIDlet.cheatsEnabled = true;
			cheatActivatedTime = System.currentTimeMillis();
			cheatIndex = 0;
		}
	}
	
	/**
	 * drawIntro uses this time for its two-second window.
	 */
	private long cheatActivatedTime;
	
	/**
	 * Leftover time carries over, so an accumulator of 45 runs two updates and keeps 5. The test
	 * is strict, so exactly 20 waits for the next pass. serviceRepaints finishes the paint before
	 * the 15 ms sleep, and an interrupt is only printed.
	 */
	public final void run() 
	{
		running = true;
		resetTimer();

		while (running) 
		{
			// fixed 20 ms update steps
			frameAccumulator += frameDelta();
			while (frameAccumulator > 20L)
			{
				update(20L);
				frameAccumulator -= 20L;
			}

			repaint();
			serviceRepaints();

			try
			{
				Thread.sleep(15L);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	public static final void fillRect(Graphics g, int x, int y, int width, int height, int color)
	{
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}

	public static final void resetClip(Graphics g)
	{
		g.setClip(0, 0, 128, 128);
	}

	/**
	 * The KEY_ constants are indices into keys.
	 */
	public static final byte KEY_LEFT = 0;
	public static final byte KEY_RIGHT = 1;
	public static final byte KEY_A = 2;
	public static final byte KEY_B = 3;
	public static final byte KEY_FIRE = 4;
	public static final byte KEY_SELECT = 5;
	public static final byte KEY_CANCEL = 6;
	
	public static final byte KEY_CHEAT_SOUND = 7;
	public static final byte KEY_CHEAT_SKIP = 8;
	public static final byte KEY_CHEAT_FAST = 9;
	public static final byte KEY_CHEAT_CODE = 10;

	/**
	 * The GS_ constants are the states; update also assigns -1 when a game ends.
	 */
	public static final byte GS_INIT	= -1;
	public static final byte GS_MENU	= 0;
	public static final byte GS_INTRO	= 1;
	public static final byte GS_GAME	= 2;

	/**
	 * Written by the key callbacks and read by update on the thread running run().
	 */
	public boolean[] keys = { false, false, false, false, false, false, false, false, false, false, false };
	
	public static final int SCR_W = 128;
	public static final int SCR_H = 128;
	
	/**
	 * The column where the level panel starts and the title must end.
	 */
	public static final int TOP_X_END = 103;
	
	/**
	 * Inside this class it is only ever set to -1.
	 */
	public byte state;
	
	/**
	 * Set by run(). It is cleared by confirm in the menu and by update when the intro or a game
	 * ends. It gates key input and chooses the paint path.
	 */
	public boolean running;
	private long lastFrameTime;
	private long frameAccumulator;

	/**
	 * The position of the next expected key in cheatCode.
	 */
	private byte cheatIndex = 0;
	
	private GameMIDlet midlet;
	
	/**
	 * While running, a non-null overlay is painted instead of the state screen.
	 */
	public Dialog overlay; 
	
	static
	{
		// discarded array initialisers
		(new int[1])[0] = -15781286;
		(new int[1])[0] = -14983508;
		(new int[1])[0] = -9386249;
	}
	
	/**
	 * The key order that checkCheat expects, one key per update step.
	 */
	public static final byte[] cheatCode =
		{KEY_CHEAT_SOUND, KEY_CHEAT_CODE, KEY_CHEAT_FAST, KEY_CHEAT_CODE};
}
