/*
 * Models one brick on the board and draws it with its explosion. init places it on a 20 by 12 cell
 * and sets how many hits it takes. onHit decides from the ball state and hit direction whether the
 * brick breaks; hold then stores the icon in pendingState and sets state to -2, so paint draws
 * only an outline. start stamps the explosion start time. drawOverlay then plays the explosion
 * chosen by pendingState until the animation reports its end. The static turnDirection reduces a
 * diagonal contact side to one axis.
 */
package game.sprite;

import javax.microedition.lcdui.Graphics;

import z.playw.hyperblocks.GameMIDlet;

/**
 * 磚塊圖示實作。
 * @see Actor
 */
public final class Pointer extends Actor {
	/**
	 * Set to 0 by any breaking hit; only icon 14 counts it down one hit at a time.
	 */
	public byte hitsLeft;
	/**
	 * Icon saved by hold, because state is overwritten with -2; drawOverlay picks the explosion
	 * from it.
	 */
	private byte pendingState;
	public boolean exploding;
	/**
	 * Set once by start; play receives now - startTime as the elapsed time.
	 */
	private long startTime;
	/**
	 * Shared by all instances: allocated and zero-filled by the first constructor call, then
	 * reused.
	 */
	static private short[] table = null;
	
	//-----------------------------------------------------------------
	public Pointer() {
		super();
		if (table == null) {
			table = new short[20];
			for (int i=0; i<20; ++i) table[i] = 0;
		}
	}
	//-----------------------------------------------------------------
	public final void start(long now) {
		// Repeated start calls keep the first start time, so an explosion already running is not
		// restarted.
		if (!exploding) {
			exploding = true;
			startTime = now;
		}
	}
	//-----------------------------------------------------------------
	public final void init(int x, int y, byte icon) {
		kind = 0;
		state = icon;
		// The centre is half the 20 by 12 cell from the given top-left corner: (40, 30) gives a
		// centre of (50, 36).
		centerX = x + 10;
		centerY = y + 6;
		width = 20;
		height = 12;
		// icon 14 takes three hits, every other icon one
		hitsLeft = (byte)((icon == 14) ? 3 : 1);
		setSlices(1);
		buildTable();
		// Clearing exploding lets a reused instance start without a leftover explosion.
		active = true;
		exploding = false;
	}
	//-----------------------------------------------------------------
	static public byte turnDirection(byte type, int side,
			int top, int bottom, int left, int right, int tileTop, int tileBottom, int tileLeft, int tileRight) {
		// for the diagonal cases 5..8 pick the axis with the smaller distance
		switch (side) {
		    // Cases 5 to 8 compare two distances and return 0 to 3; any other side returns type
		    // unchanged.
		    case 5:
		        // Example: right 105, tileLeft 100 and bottom 110, tileTop 102 give 5 < 8, so 0 is
		        // returned; equal distances fall to 3.
		        if ((right - tileLeft) < (bottom - tileTop)) return 0;
		        else return 3;
		    case 6:
		        if ((tileRight - left) < (bottom - tileTop)) return 1;
		        else return 3;
		    case 7:
		        if ((right - tileLeft) < (tileBottom - top)) return 0;
		        else return 2;
		    case 8:
		        if ((tileRight - left) < (tileBottom - top)) return 1;
		        else return 2;
		}
		return type;
	}
	//-----------------------------------------------------------------
	public final void onHit(byte ballState, int dir) {
		// Ball states 53 and 54 break any brick at once, whatever its icon or the direction,
		// including icon 14 with hits left.
		switch (ballState) {
		case 53:
		case 54:
			hitsLeft = 0;
			hold();
			return;
		}
		// Icons 0 to 3 break only when hit from one of three listed directions. Icons with no case
		// here, such as 4, 7 and 9, are never changed by a hit.
		switch (this.state) {
		case 0:
			if ((dir == 3) || (dir == 5) || (dir == 7)) {
				hitsLeft = 0;
				hold();
			}
			return;
		case 1:
			if ((dir == 4) || (dir == 6) || (dir == 8)) {
				hitsLeft = 0;
				hold();
			}
			return;
		case 2:
			if ((dir == 2) || (dir == 7) || (dir == 8)) {
				hitsLeft = 0;
				hold();
			}
			return;
		case 3:
			if ((dir == 1) || (dir == 5) || (dir == 6)) {
				hitsLeft = 0;
				hold();
			}
			return;
		case 5:
		case 6:
		case 8:
		case 10:
		case 11:
		case 12:
		case 13:
			hitsLeft = 0;
			hold();
			return;
		case 14:
			// Icon 14 goes 3, 2, 1, 0 and is held only when the count reaches 0.
			hitsLeft--;
			if (hitsLeft == 0) {
				hold();
			}
			return;
	} }
	//-----------------------------------------------------------------
	public final void hold() {
		pendingState = state;
		state = -2;
	}
	//-----------------------------------------------------------------
	/**
	 * 繪製重疊圖層。
	 * @param g 繪圖上下文
	 * @param now 當前時間
	 * @param x 地圖偏移 X 座標
	 * @param y 地圖偏移 Y 座標
	 */
	public final void drawOverlay(Graphics g, long now, int x, int y) {
		// Explosions are clipped to the panel area, 228 pixels tall from lineTop.
		g.setClip(GameCanvas.panelX, GameCanvas.lineTop, GameCanvas.panelWidth, 228);
		if (active && exploding) {
			// Each broken icon has its own explosion; play() returning -1 means it has ended, and
			// only then is exploding cleared.
			switch (pendingState) {
		case 0:
			// Icons 0 and 1 share animation 8 and differ only in sequence, 0 or 1.
			if (GameMIDlet.brickExplosionAnimations[8].play(
					g, 0, (now - startTime),
					centerX - x, centerY - y, (byte)0, false) != -1) {
				return;
			}
			break;
		case 1:
			if (GameMIDlet.brickExplosionAnimations[8].play(
					g, 1, (now - startTime),
					centerX - x, centerY - y, (byte)0, false) != -1) {
				return;
			}
			break;
		case 2:
			if (GameMIDlet.brickExplosionAnimations[7].play(
					g, 0, (now - startTime),
					centerX - x, centerY - y, (byte)0, false) != -1) {
				return;
			}
			break;
		case 3:
			if (GameMIDlet.brickExplosionAnimations[9].play(
					g, 0, (now - startTime),
					centerX - x, centerY - y, (byte)0, false) != -1) {
				return;
			}
			break;
		case 5:
			if (GameMIDlet.brickExplosionAnimations[6].play(
					g, 0, (now - startTime),
					centerX - x, centerY - y, (byte)0, false) != -1) {
				return;
			}
			break;
		case 6:
			if (GameMIDlet.brickExplosionAnimations[3].play(
					g, 0, (now - startTime),
					centerX - x, centerY - y, (byte)0, false) != -1) {
				return;
			}
			break;
		case 10:
			if (GameMIDlet.brickExplosionAnimations[4].play(
					g, 0, (now - startTime),
					centerX - x, centerY - y, (byte)0, false) != -1) {
				return;
			}
			break;
		case 11:
			if (GameMIDlet.brickExplosionAnimations[2].play(
					g, 0, (now - startTime),
					centerX - x, centerY - y, (byte)0, false) != -1) {
				return;
			}
			break;
		case 12:
			if (GameMIDlet.brickExplosionAnimations[0].play(
					g, 0, (now - startTime),
					centerX - x, centerY - y, (byte)0, false) != -1) {
				return;
			}
			break;
		case 13:
			if (GameMIDlet.brickExplosionAnimations[5].play(
					g, 0, (now - startTime),
					centerX - x, centerY - y, (byte)0, false) != -1) {
				return;
			}
			break;
		case 14:
			if (GameMIDlet.brickExplosionAnimations[1].play(
					g, 0, (now - startTime),
					centerX - x, centerY - y, (byte)0, false) != -1) {
				return;
			}
			break;
		// Icons without an explosion here, such as 4, clear exploding at once.
		default:
			break;
			} 
			// Reached when play returns -1 or the icon has no explosion, so the next call draws
			// nothing.
			exploding = false;
		} 
	}
	//-----------------------------------------------------------------
	private final void drawBox(Graphics g, int x, int y) {
		// outline of the brick
		x = getLeft() - x;
		// Board coordinates minus the map offset give screen coordinates.
		y = getTop() - y;
		g.setColor(0x6E6E6E6E);
		// The outline uses the full screen as its clip, unlike the icon and explosion drawing,
		// which clip to the panel.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// The outline is inset by one pixel: a 20 by 12 brick at screen (50, 30) draws from (51,
		// 31) with width 17 and height 9.
		g.drawRect(x + 1, y + 1, width - 3, height - 3);
	}
	//-----------------------------------------------------------------
	private static void drawIcon(Graphics g, byte state, int x, int y) {
		// The icon or state value is used directly as the frame index into brickSprites.
		g.setClip(GameCanvas.panelX, GameCanvas.lineTop, GameCanvas.panelWidth, 228);
		GameMIDlet.brickSprites.drawFrame(
				g, state, x, y, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.LEFT | Graphics.TOP);
	}
	//-----------------------------------------------------------------
	/**
	 * 繪製角色圖形。
	 * @param g 繪圖上下文
	 * @param now 當前時間
	 * @param x 地圖偏移 X 座標
	 * @param y 地圖偏移 Y 座標
	 */
	public final void paint(Graphics g, long now, int x, int y) {
		if (active) {
			switch (state) {
			// A held brick shows only its outline here; its explosion is drawn by drawOverlay.
			case -2:
				drawBox(g, x, y);
				break;
			case -1:
				break;
			// The explosion here runs only if start was called while state was still 14. paint
			// places it at the top-left corner, whereas drawOverlay places it at the centre.
			case 14:
				if (exploding) {
					if (GameMIDlet.brickExplosionAnimations[1].play(
							g, 0, now - startTime, getLeft() - x,
							getTop() - y, (byte)0, false) != -1) return;
					exploding = false;
					break;
				}
				// The frame follows the hits left: 3 draws frame 14, 2 draws frame 9 and 1 draws
				// frame 4; any other count draws nothing.
				switch (hitsLeft) {
				case 1:
					drawIcon(g, (byte) 4, getLeft() - x, getTop() - y);
					break;
				case 2:
					drawIcon(g, (byte) 9, getLeft() - x, getTop() - y);
					break;
				case 3:
					drawIcon(g, (byte) 14, getLeft() - x, getTop() - y);
					break;
				}
				break;
			default:
				// While the animation runs, states with no explosion return without drawing and
				// keep exploding set.
				if (exploding) {
					switch (state) {
						case 5:
							if (GameMIDlet.brickExplosionAnimations[6].play(
									g, 0, (now - startTime),
									getLeft()-x, getTop()-y, (byte)0, false) != -1) return;
							break;
						case 6:
							if (GameMIDlet.brickExplosionAnimations[3].play(
									g, 0, (now - startTime),
									getLeft()-x, getTop()-y, (byte)0, false) != -1) return;
							break;
						case 10:
							if (GameMIDlet.brickExplosionAnimations[4].play(
									g, 0, (now - startTime),
									getLeft()-x, getTop()-y, (byte)0, false) != -1) return;
							break;
						case 11:
							if (GameMIDlet.brickExplosionAnimations[2].play(
									g, 0, (now - startTime),
									getLeft()-x, getTop()-y, (byte)0, false) != -1) return;
							break;
						case 12:
							if (GameMIDlet.brickExplosionAnimations[0].play(
									g, 0, (now - startTime),
									getLeft()-x, getTop()-y, (byte)0, false) != -1) return;
							break;
						case 13:
							if (GameMIDlet.brickExplosionAnimations[5].play(
									g, 0, (now - startTime),
									getLeft()-x, getTop()-y, (byte)0, false) != -1) return;
							break;
						default:
							return;
					}
					exploding = false;
				} else {
					// Without an explosion, the icon number itself is the frame drawn.
					drawIcon(g, state, getLeft() - x, getTop() - y);
				}
			}
		}
	}
	//-----------------------------------------------------------------
}
