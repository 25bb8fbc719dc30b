/*
 * Shows a modal message, choice or text-entry box in a 128-pixel square area by putting a Dialog
 * into screen.overlay and polling keys on the calling thread until the box closes. showDialog and
 * promptText build the instance, attach icons and a color, then call runLoop, which alternates
 * handleInput with a synchronous repaint. showAndWait instead paints once and blocks on a worker
 * thread. The constructor wraps the text and sizes and centers the box, and layoutIcons must run
 * after it because it places the buttons from that size. Typed text is shared with GameMIDlet
 * through its static inputBuffer.
 */
package dialog;

import javax.microedition.lcdui.Graphics;

import z.playw.hyperblocks.GameMIDlet;

/**
 * Instances are created only through the static show methods, which set the icons, color and
 * limits after construction and before the first paint.
 */
public final class Dialog {
	// MODE
	private int mode;
	private String text;
	private Font font;
	private int x, y, width, height;

	/**
	 * Value returned by showDialog: in alert mode 1 for confirm and 2 for cancel, otherwise it
	 * stays 0.
	 */
	public int result = 0;
	/**
	 * Set by the constructor when the text does not fit a 96-pixel box, which switches drawing to
	 * a clipped, scrollable view.
	 */
	public boolean paged = false;
	public int contentHeight = 0;

	// bg drawing
	private boolean bg = true;

	// icons
	private IconSheet iconSet;
	private byte[] iconIds;
	private String[] iconTexts;
	private int[] iconX;
	private int iconY;
	private byte iconType;

	// color
	private int bgColor;

	public int maxLength, minLength; // input length limits

	// for paging
	private short[][] pages;
	/**
	 * Measured in steps, with stepsPerLine steps per wrapped line, so scrollOffset / stepsPerLine
	 * is the first drawn line and the remainder is a pixel shift.
	 */
	public int scrollOffset = 0;
	public int visibleLines = 0;
	public int stepsPerLine = 10;

	// canvas
	public GameScreen canvas;

	// loop
	private boolean running;

	public int blinkTick; // cursor blink counter

	private Dialog(String text, Font font, int mode, GameScreen screen,
			IconSheet iconSet, byte[] iconIds) {
		this.canvas = screen;
		this.mode = mode;
		this.text = text;
		this.font = font;
		this.x = 10;
		// Leaves a 10-pixel margin on each side, so the box spans x 10 to 118.
		this.width = 128 - 10 * 2;

		// wrap text into lines
		pages = this.font.wrap(text.toCharArray(), this.width - 10);

		// textArea adaptions
		if (this.mode == MODE_PROMPT) {
			// adapt text
			short[][] newPages = new short[pages.length + 1][];
			// Copies every wrapped line and adds one extra empty row, so the height calculation
			// below reserves a line for the input field.
			for (int i = 0; i < pages.length; i++) {
				newPages[i] = new short[pages[i].length];
				System.arraycopy(pages[i], 0, newPages[i], 0, pages[i].length);
			}
			newPages[pages.length] = new short[] { 0, 0, 0 }; // new line
			pages = newPages;

		}

		// dialog size
		if (iconSet != null)
			this.height = this.pages.length * (this.font.height + this.font.spacing) + 10
					+ iconSet.getHeight(iconIds[0]) + 10;
		else
			this.height = (this.pages.length + 1) * (this.font.height + this.font.spacing)
					+ 10;

		// paged?
		if (this.height > 96) {
			// Caps the box at 96 pixels, for example 9 lines of a 10-pixel line with no icons
			// would need (9 + 1) * 10 + 10 = 100.
			this.height = 96;

			// with scroll
			pages = this.font.wrap(text.toCharArray(), this.width - 10 - 9);

			// The text is rewrapped 9 pixels narrower first so the scroll bar column on the right
			// does not cover it.
			if (iconSet != null) {
				this.visibleLines = (this.height - iconSet.getHeight(iconIds[0]) - 10)
						/ (this.font.height + this.font.spacing);
			} else {
				// visibleLines holds the number of whole lines that fit the content area, e.g. font
				// height 8 and spacing 2 give (96 - 10) / 10 = 8.
				this.visibleLines = (this.height - this.font.height - this.font.spacing)
						/ (this.font.height + this.font.spacing);
			}
			this.paged = true;

			// contentHeight is the text area the clip allows, 96 - 10 = 86 for that font without
			// icons.
			if (iconSet != null)
				this.contentHeight = this.height
						- iconSet.getHeight(iconIds[0]) - 10;
			else
				this.contentHeight = this.height
						- this.font.height - this.font.spacing;
		}

		// Centers the box vertically, for example a 50-pixel box gets y = 78 >> 1 = 39.
		this.y = (128 - this.height) >> 1;

		// message box adaptions
		if (this.mode == MODE_BLOCKING_MSG) {
			// A blocking message sits one font height lower than the centered position, at 47 in
			// that example.
			this.y = ((128 - this.height) >> 1) + this.font.height;
		}
	}

	// ICONS
	private final void setIconData(byte type, IconSheet set, byte[] ids,
			String[] texts) {
		// Must run after the constructor, because layoutIcons reads the final x, y, width and
		// height.
		this.iconType = type;
		this.iconSet = set;
		this.iconTexts = texts;
		this.iconIds = ids;

		// Type 0 leaves an empty position array, so drawIcons draws nothing.
		switch (this.iconType) {
		case 0: // no icons
			iconX = new int[0];
			return;
		default:
			layoutIcons();

		}
	}

	/**
	 * Positions the icons along the bottom edge of the dialog according to the
	 * icon type: 1 left, 2 right, 3 left and right, 4 centered.
	 */
	private final void layoutIcons() {
		// Reads y and height, so it must run after the constructor has sized the box. All sizes
		// but the right-hand icon's width in type 3 come from iconIds[0].
		switch (iconType) {
		// Every case puts the icon row 5 pixels above the bottom edge, using the sheet's icon
		// height or, for text buttons, the font height.
		case 1:
			iconX = new int[1];
			iconX[0] = x + 5;

			if (this.iconSet != null)
				iconY = y + this.height - iconSet.getHeight(iconIds[0]) - 5;
			else
				iconY = y + this.height - font.height - 5;
			break;
		case 2:
			iconX = new int[1];

			if (this.iconSet != null) {
				// Right-aligns with a 5-pixel margin, for example a 16-pixel icon in the 108-pixel
				// box lands at 10 + 108 - 16 - 5 = 97.
				iconX[0] = x + width - iconSet.getWidth(iconIds[0]) - 5;
				iconY = y + this.height - iconSet.getHeight(iconIds[0]) - 5;
			} else {
				iconX[0] = x + width - font.stringWidth(iconTexts[0].toCharArray()) - 5;
				iconY = y + this.height - font.height - 5;
			}
			break;
		case 3:
			iconX = new int[2];
			iconX[0] = x + 5;

			if (this.iconSet != null) {
				iconX[1] = x + width - iconSet.getWidth(iconIds[1]) - 5;
				iconY = y + this.height - iconSet.getHeight(iconIds[0]) - 5;
			} else {
				iconX[1] = x + width - font.stringWidth(iconTexts[1].toCharArray()) - 5;
				iconY = y + this.height - font.height - 5;
			}
			break;
		case 4:
			iconX = new int[1];

			if (this.iconSet != null) {
				iconX[0] = x + ((width - iconSet.getWidth(iconIds[0])) >> 1);
				iconY = y + this.height - iconSet.getHeight(iconIds[0]) - 5;
			} else {
				iconX[0] = x + ((width - font.stringWidth(iconTexts[0].toCharArray())) >> 1);
				iconY = y + this.height - font.height - 5;
			}
			break;

		}
	}

	private final void drawIcons(Graphics g) {
		// Resets the clip to the whole area so buttons are not cut off by the text-area clip used
		// while drawing paged text.
		g.setClip(0, 0, 128, 128);
		for (int i = 0; i < iconX.length; i++) {
			// An icon sheet takes precedence over text labels when both are given.
			if (iconSet != null)
				iconSet.draw(g, iconIds[i], iconX[i], iconY, 128, 128, 20);
			else if (iconTexts != null)
				font.drawString(g, iconTexts[i], iconX[i], iconY, 20);
			else
				System.out.println("Error in renderDialogIcons");
		}
	}

	public final void paint(Graphics g) {
		// The dotted backdrop is drawn only on the first paint of each Dialog, and later paints
		// redraw just the box, its text and buttons.
		if (bg) {
			// Graphics.setColor ignores the top byte, so only the RGB part of this value matters.
			fillBackground(g, 0xff9b9b9b);
			bg = false;
		}
		// dialog
		drawDialog(g);

		// buttons
		if (this.mode != MODE_BLOCKING_MSG)
			drawIcons(g);
	}

	private static void fillBackground(Graphics g, int color) {
		g.setColor(color);
		// Lights every other pixel in a checkerboard, starting at column 0 on even rows and column
		// 1 on odd rows.
		for (int y = 0; y < 128; y++) {
			int x = y % 2 == 0 ? 0 : 1;
			for (; x < 128; x += 2)
				g.fillRect(x, y, 1, 1);
		}
	}

	private void drawDialog(Graphics g) {
		// background
		drawFrame(g, x, y, width, height, bgColor);

		// scrollOffset counts tenths of a line when stepsPerLine is 10. With a 10-pixel line,
		// scrollOffset 23 starts drawing at line 2 and shifts the text up by 3 pixels.
		int dy = scrollOffset % this.stepsPerLine * (this.font.height + this.font.spacing)
				/ this.stepsPerLine;

		if (paged) {
			// drawing text
			g.setClip(x, this.y + 1, this.width - 9, this.contentHeight);
			// Draws one line more than visibleLines so the line entering from below fills the gap
			// while dy shifts the text upward, and the clip cuts it at contentHeight.
			this.font.drawLines(g, this.text.toCharArray(), this.pages, x + 5, this.y
					+ 5 - dy, this.width - 10 - 9, 17, scrollOffset
					/ this.stepsPerLine, visibleLines + 1);

			g.setClip(0,0,128,128);

			// scroll bar
			g.setColor(shadeColor(bgColor, 50));
			// The scroll bar runs from 10 pixels below the top to 5 above the end of the content
			// area, 5 pixels wide at x + width - 9.
			g.fillRect(x + this.width - 9, this.y + 10, 5, this.contentHeight - 15);
			g.setClip(0, 0, 128, 128);

			// pagination		
			g.setClip(0, 0, 128, 128);
			// The up arrow is black while the first line is at the top and light grey once it is
			// possible to scroll back.
			g.setColor(scrollOffset / this.stepsPerLine == 0 ? 0x0 : 0xcacaca);
			// Because + binds tighter than >>, this is (128 + width) >> 1, which is 118 for width
			// 108, so the 7-pixel rows start at 108 and center on the scroll bar at 111.
			g.fillRect((128 + width >> 1) - 9 - 1, y + 8, 16 - 9, 1);
			g.fillRect((128 + width >> 1) - 9, y + 7, 16 - 11, 1);
			g.fillRect((128 + width >> 1) - 9 + 1, y + 6, 16 - 13, 1);
			g.fillRect((128 + width >> 1) - 9 + 2, y + 5, 16 - 15, 1);

			// The down arrow is black once the last wrapped line is within the visible window and
			// light grey while more text lies below.
			g.setColor(scrollOffset / this.stepsPerLine + visibleLines >= pages.length ? 0x0
					: 0xcacaca);
			g.fillRect((128 + width >> 1) - 9 - 1, y + contentHeight + 10 - 15
					+ 1, 16 - 9, 1);
			g.fillRect((128 + width >> 1) - 9, y + contentHeight + 10 - 15 + 2,
					16 - 11, 1);
			g.fillRect((128 + width >> 1) - 9 + 1, y + contentHeight + 10 - 15
					+ 3, 16 - 13, 1);
			g.fillRect((128 + width >> 1) - 9 + 2, y + contentHeight + 10 - 15
					+ 4, 16 - 15, 1);
		} else {
			this.font.drawText(g, text.toCharArray(), (128 - width) >> 1, y + 5,
					width - 4, height - 10, 17, pages);
		}

		// text input area
		if (mode == MODE_PROMPT) {
			g.setClip(0, 0, 128, 128);
			g.setColor(shadeColor(bgColor, -40));
			final int inputHeight = this.font.height + this.font.spacing + 2;
			// The input frame's top is two font heights above the box's bottom edge, which is (128
			// + height) >> 1, for example 89 - 16 + 3 = 76 for a 50-pixel box.
			drawFrame(g, 26, (128 + height >> 1) - (font.height << 1) + 3, 75, inputHeight,
					bgColor);
			// blinkTick grows once per paint, and the cursor is shown on ticks whose remainder by
			// 10 is 6 to 9.
			blinkTick++;
			this.font.drawString(g, GameMIDlet.inputBuffer.toString()
					+ (blinkTick % 10 > 5 ? "_" : ""),
					29,
					(128 + height >> 1) - font.height, 6);
		}
	}

	public final static int MODE_NORMAL = 0;
	public final static int MODE_ALERT_MSG = 1;
	public final static int MODE_BLOCKING_MSG = 2;
	public final static int MODE_PROMPT = 3;
	
	public static int showDialog(String text, Font font, int color, int mode,
			byte iconType, IconSheet iconSet, byte[] iconIds, String[] iconTexts, GameScreen screen) {
		// The dialog stays in screen.overlay while runLoop runs and is removed before the result
		// is returned.
		screen.overlay = new Dialog(text, font, mode, screen, iconSet,
				iconIds);
		screen.overlay.setIconData(iconType, iconSet, iconIds, iconTexts);
		screen.overlay.bgColor = color;
		screen.overlay.runLoop();

		int result = screen.overlay.result;
		screen.overlay = null;
		System.gc();

		return result;
	}

	public static void showAndWait(String text, Font font, int color,
			Thread worker, GameScreen screen) throws Exception {
		// No icons are set up, and paint skips them in this mode.
		screen.overlay = new Dialog(text, font, MODE_BLOCKING_MSG, screen,
				null, null);
		screen.overlay.bgColor = color;
		screen.overlay.setIconData((byte) 0, null, null, null);

		screen.repaint();
		// serviceRepaints makes the box visible before the calling thread blocks in join, since
		// nothing repaints during the wait.
		screen.serviceRepaints();

		// wait for the worker
		worker.join();
		screen.overlay = null;
		System.gc();
	}

	public static String promptText(String text, Font font, int color,
			byte iconType, IconSheet iconSet, byte[] iconIds, String[] iconTexts,
			GameScreen screen, int minLen, int maxLen) {
		String result = "";
		screen.overlay = new Dialog(text, font, MODE_PROMPT, screen, iconSet,
				iconIds);
		screen.overlay.setIconData(iconType, iconSet, iconIds, iconTexts);
		screen.overlay.bgColor = color;
		screen.overlay.maxLength = maxLen;
		screen.overlay.minLength = minLen;

		GameMIDlet.textInputActive = true;
		GameMIDlet.inputMode = 8;
		// Clears text left from an earlier prompt so the field starts empty.
		if (GameMIDlet.inputBuffer.length() > 0) {
			GameMIDlet.inputBuffer.delete(0, GameMIDlet.inputBuffer.length());
		}

		screen.overlay.runLoop();

		// The buffer is read after the loop, so cancelling out of an empty field also ends with
		// the buffer's current text.
		GameMIDlet.textInputActive = false;
		screen.overlay = null;
		System.gc();
		result = GameMIDlet.inputBuffer.toString();

		return result;
	}

	private void handleInput() {
		// checkKeys
		if (this.mode != MODE_BLOCKING_MSG) {
			// ok
			// Only the left soft key (5) confirms a prompt: typing the digit 5 also sets fire (4).
			if ((canvas.keys[GameScreen.KEY_FIRE] && mode != MODE_PROMPT)
					|| canvas.keys[GameScreen.KEY_SELECT]) {
				// Alert mode reports 1 for confirm, normal mode reports 0, and a prompt closes
				// only when the typed length is between minLength and maxLength, otherwise the key
				// is ignored.
				if (this.mode == MODE_ALERT_MSG) {
					// result is ok
					result = 1;
					running = false;
				} else if (mode == MODE_NORMAL) {
					result = 0; // confirm
					running = false;
				} else if (mode == MODE_PROMPT) {
					// check len
					if (GameMIDlet.inputBuffer.length() >= this.minLength
							&& GameMIDlet.inputBuffer.length() <= this.maxLength)
						running = false;
				}
			}

			// cancel
			if (canvas.keys[GameScreen.KEY_CANCEL]) {
				// In normal mode cancel has no effect, while a prompt uses it first as backspace
				// and closes only when the field is already empty.
				if (this.mode == MODE_ALERT_MSG) {
					// result is cancel
					result = 2;
					running = false;
				}

				if (mode == MODE_PROMPT) {
					if (GameMIDlet.inputBuffer.length() > 0)
						GameMIDlet.inputBuffer
								.deleteCharAt(GameMIDlet.inputBuffer.length() - 1);
					else
						running = false;
				}
			}

			// scroll
			if (this.canvas.keys[GameScreen.KEY_A] && paged) {
				// Scrolling up stops at 0, the first line.
				scrollOffset -= GameMIDlet.mainFont.height + GameMIDlet.mainFont.spacing;
				if (scrollOffset < 0)
					scrollOffset = 0;
			}
			if (this.canvas.keys[GameScreen.KEY_B] && paged) {
				scrollOffset += GameMIDlet.mainFont.height + GameMIDlet.mainFont.spacing;
				// Clamps scrolling so the last lines stay in view, e.g. 20 lines with 8 visible
				// allow a scrollOffset of at most 130.
				if (scrollOffset >= (this.pages.length - visibleLines + 1) * this.stepsPerLine)
					scrollOffset = (this.pages.length - visibleLines + 1) * this.stepsPerLine;
			}
		}
		// Key flags are cleared after every pass, so a flag that was set once triggers one action.
		canvas.clearKeys(); // done
	}

	/**
	 * Runs on the caller's thread and returns only when handleInput clears running.
	 */
	private void runLoop() {
		running = true;
		while (running) {
			handleInput();
			canvas.repaint();
			// serviceRepaints blocks until the pending paint is done, so each pass paints at most
			// once before the 10 ms pause.
			canvas.serviceRepaints();

			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}

	// MISC
	private static int shadeColor(int color, int amount) {
		// Adds the same amount to each channel and clamps it to 0 to 255, for example 0x808080
		// with 50 gives 0xb2b2b2.
		int b = (color & 0xff) + amount;
		int g = ((color & 0xff00) >> 8) + amount;
		int r = ((color & 0xff0000) >> 16) + amount;

		if (b > 255)
			b = 255;
		if (b < 0)
			b = 0;
		if (g > 255)
			g = 255;
		if (g < 0)
			g = 0;
		if (r > 255)
			r = 255;
		if (r < 0)
			r = 0;

		// The result always carries an opaque top byte whatever the input had there.
		color = 0xff000000;

		color |= (r & 0xff) << 16;
		color |= (g & 0xff) << 8;
		color |= (b & 0xff);
		return color;
	}

	private static void drawFrame(Graphics g, int x, int y, int w, int h,
			int bgColor) {
		// Draws a black, white and black 1-pixel ring and fills the inside with bgColor, so width
		// and height need to be at least 6.
		g.setColor(0x000000);
		g.fillRect(x, y, w, h);
		g.setColor(0xffffff);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
		g.setColor(0x000000);
		g.fillRect(x + 2, y + 2, w - 4, h - 4);
		g.setColor(bgColor);
		g.fillRect(x + 3, y + 3, w - 6, h - 6);
	}
}
