/*
 * Drives a large multi-slice enemy whose size, speed, lives and timings all come from per-skin
 * tables. init loads the tables and fills values with one box per slice. tick runs a mode machine:
 * in mode 21 it walks sideways, and when it turns at an edge or after TURN_TIMES it enters mode 22
 * to move vertically to targetY, then returns to 21. After WALK_TIMES it enters stun mode 23.
 * checkCollision and canHit test overlap with the slice boxes and the attack box. release spends a
 * life, and losing the last one selects mode 24. updateState never leaves mode 20, so a caller
 * must use setMode; setTime resets the timers the modes compare against.
 */
package game.sprite;

import javax.microedition.lcdui.Graphics;

import z.playw.hyperblocks.GameMIDlet;

/**
 * 移動角色實作。繼承自「角色實作」。
 * @see Actor
 */
public final class Walker extends Actor {
	// per-skin tables, indexed by skin
	public static final int[] STUN_TIMES = {10000, 1000, 10000, 3000, 1000};
	/**
	 * Durations compared with differences of the now value passed to updateState.
	 */
	public static final int[] WALK_TIMES = {5000, 3000, 3000, 8000, 8000};
	public static final int[] TURN_TIMES = {8000, 5000, 5000, 5000, 5000};
	public static final byte[] LIVES = {6, 6, 8, 8, 9};
	/**
	 * Speeds in 1/1024 pixel per tick: 500 is about 0.49 pixels and 100 about 0.1.
	 */
	public static final int[] SPEEDS_X = {500, 100, 100, 100, 100};
	public static final int[] SPEEDS_Y = {500, 100, 100, 100, 100};
	/**
	 * Each count equals the length of that skin's slice arrays. For skin 0 the five slice widths
	 * add up to 93, its full width.
	 */
	public static final int[] SLICE_COUNTS = {5, 3, 1, 1, 5};
	public static final int[] WIDTHS = {93, 75, 73, 75, 106};
	public static final int[] HEIGHTS = {33, 48, 38, 45, 52};

	// slice widths, heights and vertical offsets of each skin
	public static final byte[] SKIN0_WIDTHS = {25, 15, 13, 15, 25};
	public static final byte[] SKIN0_HEIGHTS = {30, 15, 21, 15, 30};
	public static final byte[] SKIN0_OFFSETS = {-11, -11, -11, -11, -11};
	public static final byte[] SKIN1_WIDTHS = {25, 32, 25};
	public static final byte[] SKIN1_HEIGHTS = {34, 47, 34};
	public static final byte[] SKIN1_OFFSETS = {-16, -26, -16};
	public static final byte[] SKIN2_WIDTHS = {73};
	public static final byte[] SKIN2_HEIGHTS = {38};
	public static final byte[] SKIN2_OFFSETS = {-20};
	public static final byte[] SKIN3_WIDTHS = {75};
	public static final byte[] SKIN3_HEIGHTS = {45};
	public static final byte[] SKIN3_OFFSETS = {-30};
	public static final byte[] SKIN4_WIDTHS = {16, 13, 48, 13, 16};
	public static final byte[] SKIN4_HEIGHTS = {16, 33, 40, 33, 16};
	public static final byte[] SKIN4_OFFSETS = {-10, -24, -18, -24, -10};

	// 20: idle, 21: moving horizontally, 22: moving to targetY,
	// 23: stunned, 24: defeated
	private byte mode;
	public byte lives;
	// positions in fixed point with 10 fraction bits
	private int fixedX;
	/**
	 * Pixel row that mode 22 moves toward, set by pickTarget.
	 */
	private int fixedY;
	private int targetY;
	private int velX;
	private int velY;
	public long walkStartTime;
	private long stunStartTime;
	private long frameStart;
	private long lastTurnTime;
	/**
	 * Attack box, offset from the centre; only skins 0 and 2 set it, and the other skins keep
	 * whatever the fields hold.
	 */
	private byte hitWidth;
	public byte hitHeight;
	private byte hitOffsetX;
	private byte hitOffsetY;
	public boolean finished;
	/**
	 * Cleared by release and setCanAct(false); canHit and checkCollision both require it.
	 */
	public boolean canAct;
	/**
	 * Set true by init, and by tick while stunned once more than 100 has passed since
	 * disabledTime.
	 */
	private boolean ready;
	public boolean released;
	public long releaseTime;
	private long disabledTime;

	/**
	 * Lives 1 becomes 0, which sets mode 24 and returns false; it returns true while at least one
	 * life remains.
	 */
	private boolean tickLife() {
		--lives;
		if (lives < 1) {
			setMode((byte) 24, Clock.getTime());
			return false;
		} else {
			return true;
		}
	}
	public final void setCanAct(boolean canAct, long now) {
		// Only disabling records a time; enabling leaves disabledTime unchanged.
		if (!canAct) disabledTime = now;
		this.canAct = canAct;
	}
	//-------------------------------------------------------------------------
	/**
	 * 實例化角色物件。
	 * @param x X 座標
	 * @param y Y 座標
	 * @param skin 角色外形種類
	 */
	public final void init(int x, int y, byte skin) {
		kind = 4;
		state = skin;
		mode = 20;
		centerX = x;
		centerY = y;
		fixedX = x << 10;
		fixedY = y << 10;
		// The skin indexes every table, so it must be 0 to 4.
		width = WIDTHS[skin];
		height = HEIGHTS[skin];
		velX = SPEEDS_X[skin];
		velY = SPEEDS_Y[skin];
		lives = LIVES[skin];
		// setFrames fills four entries of values per slice, so values must hold exactly four
		// entries for each slice in the skin's arrays.
		setSlices(SLICE_COUNTS[skin]);
		switch (skin) {
		  case 0: setFrames(SKIN0_WIDTHS, SKIN0_HEIGHTS, SKIN0_OFFSETS);
			  setAttackProfile();
		      break;
		  case 1: setFrames(SKIN1_WIDTHS, SKIN1_HEIGHTS, SKIN1_OFFSETS);
		      break;
		  case 2: setFrames(SKIN2_WIDTHS, SKIN2_HEIGHTS, SKIN2_OFFSETS);
			  setAttackProfile();
		      break;
		  case 3: setFrames(SKIN3_WIDTHS, SKIN3_HEIGHTS, SKIN3_OFFSETS);
		      break;
		  case 4: setFrames(SKIN4_WIDTHS, SKIN4_HEIGHTS, SKIN4_OFFSETS);
		      break;
		}
		active = true;
		canAct = true;
		ready = true;
		releaseTime = 0;
	}

	private final void setAttackProfile() {
		switch (state) {
		case 0:
			hitWidth = 45;
			hitHeight = 12;
			hitOffsetX = -22;
			hitOffsetY = 6;
			break;
		case 2:
			hitWidth = 50;
			hitHeight = 18;
			hitOffsetX = -25;
			hitOffsetY = 8;
			break;
		}
	}

	public final int bottom() {
		return centerY + hitOffsetY;
	}

	// fills values with one box per slice: x, y offset, width, height;
	// the slices are laid out side by side from the left edge
	private final void setFrames(
			byte[] widths, byte[] heights, byte[] yOffsets) {
		// For skin 0 the width is 93, so x starts at -47 and the slices begin at -47, -22, -7, 6
		// and 21, with the last one ending at 46.
		int x = -width >> 1;
		int slice = 0;

		for (int i = 0; i < values.length; ++i) {
			switch (i%4) {
				case 0: // x of the slice
					values[i] = x;
					x += widths[slice];
					break;
				case 1: // y offset
					values[i] = yOffsets[slice];
					break;
				case 2: // width
					values[i] = widths[slice];
					break;
				case 3: // height
					values[i] = heights[slice];
					++slice;
					break;
		} }
	}

	public final void setMode(byte mode, long now) {
		// Resetting frameStart restarts the animation that paint selects for the new mode.
		this.mode = mode;
		frameStart = now;
	}

	public final void setTime(long now) {
		walkStartTime = now;
		stunStartTime = now;
		lastTurnTime = now;
	}

  /**
   * The attack box sits at the centre plus the offsets and is tested against the other sprite's
   * full box.
   */
  public final boolean canHit(Actor s) {
		return (canAct && ready) && Clock.intersects(
			centerX + hitOffsetX, centerY + hitOffsetY,
			hitWidth, hitHeight,
			s.getLeft(), s.getTop(), s.width, s.height
		);
  }

	public final boolean checkCollision(Actor other, int[] hitSlice) {
		if (canAct && ready) {
			boolean hit = false;
			// A cheap whole-box test comes first; slices are tested only if the boxes overlap.
			if (!Clock.intersects(getLeft(), getTop(), width, height,
					other.getLeft(), other.getTop(), other.width, other.height)) {
				return false;
			}
			switch (other.kind) {
			case 1:
				// test the slices starting from the side the mover comes from
				int index;
				int step;
				// A mover going left is tested from the rightmost slice first; hitSlice[0]
				// keeps the last slice tested, which is the hit slice.
				if (((SpriteMover)other).velocityX < 0) {
					index = slices - 1;
					step = -1;
				} else {
					index = 0;
					step = 1;
				}
				// The loop stops at the first hit. If nothing is hit, false is returned and
				// hitSlice[0] holds the last index tested.
				for (int n = 0; !hit && n < slices; n++) {
					hitSlice[0] = index;
					// Each slice takes four entries, so slice 2 starts at index 8.
					int base = index << 2;
					hit = Clock.intersects(values[base + 0] + centerX,
							values[base + 1] + centerY,
						values[base + 2], values[base + 3],
						other.getLeft(), other.getTop(), other.width, other.height);
					index += step;
				}
				break;
			default:
				// For any other kind, an overlap of the whole boxes counts as a hit on slice 0.
				hitSlice[0] = 0;
				hit = true;
				break;
			}
			return hit;
		} else {
			return false;
	} }

	public final boolean isStunned() {
		return mode == 23;
	}

	/**
	 * Disables further hits and costs one life; the return value is false when that was the last
	 * life.
	 */
	public final boolean release(long now) {
		releaseTime = now;
		released = true;
		canAct = false;
		return tickLife();
	}
	
	public final void tick() {
		final long now = Clock.getTime();
		if (!ready && mode == 23 && Clock.getTime() - disabledTime > 100L) {
			ready = true;
		}
		updateState(now);
	}

	// turns around at the horizontal bounds
	private boolean turnAtEdge() {
		boolean xBound;
		if (velX > 0) {
			// When the bound is reached, the sprite is put back just inside the right edge and
			// fixedX is resynced so the next step starts from the corrected pixel.
			if (!(xBound = MathUtil.isRightReaching(this, Clock.boardLeft, 240))) {
				return xBound;
			}
			centerX = Clock.boardRight - (width>>1) - 1;
			fixedX = centerX << 10;
			velX = -Math.abs(velX);
		} else {
			if (!(xBound = MathUtil.isLeftOf(this, Clock.boardLeft))) {
				return xBound;
			}
			centerX = Clock.boardLeft + (width>>1) + 1;
			fixedX = centerX << 10;
			velX = Math.abs(velX);
		}
		return xBound;
	}
	
	private boolean snapToTarget() {
		// Two 4 by 4 boxes centred on centerY and targetY are compared, so it counts as reached a
		// few pixels early; centerY is then snapped onto targetY.
		final boolean reached = Clock.intersects(centerX-2, centerY-2, 4, 4, centerX-2, targetY-2, 4, 4);
		if (reached) {
			centerY = targetY;
			fixedY = centerY << 10;
		}
		return reached;
	}
	
	private void pickTarget() {
		// At the top edge the target is just inside it and the sprite moves down: height 33 gives
		// boardTop + 17.
		if (centerY - (height>>1) <= Clock.boardTop) {
			targetY = (Clock.boardTop + (height>>1)) + 1;
			velY = Math.abs(velY);
		} else if (centerY + (height>>1) >= Clock.boardBottom) {
			targetY = (Clock.boardBottom - (height>>1)) - 1;
			velY = -Math.abs(velY);
		} else {
			// Away from both edges it picks 12 pixels up or down at random.
			switch (MathUtil.randomInt(0,1)) {
			case 0:
				targetY = centerY - 12;
				velY = -Math.abs(velY);
				break;
			default:
				targetY = centerY + 12;
				velY = Math.abs(velY);
				break;
		} }
	}

	private void updateState(long now) {
		switch (mode) {

		case 20:
			return;

		case 21:
			// The turn timer is checked before the walk timer, and both before moving. A turn at
			// an edge also starts a vertical move.
			if ((now - lastTurnTime) > TURN_TIMES[state]) {
				pickTarget();
				setMode((byte) 22, now);
				return;
			}
			if ((now - walkStartTime) > WALK_TIMES[state]) {
				stunStartTime = now;
				setMode((byte) 23, now);
				return;
			}
			fixedX += velX;
			centerX = fixedX >> 10;
			if (turnAtEdge()) {
				pickTarget();
				setMode((byte) 22, now);
				return;
			}
			break;

		case 22:
			fixedY += velY;
			centerY = fixedY >> 10;
			if (snapToTarget()) {
				lastTurnTime = now;
				setMode((byte) 21, now);
				return;
			}
			break;

		case 23:
			// Only skin 0 leaves the stun here, walking again with a fresh walkStartTime. Skin 2
			// sets finished, and the other skins stay in mode 23.
			switch (state) {
			case 0:
				if ((now - stunStartTime) > STUN_TIMES[state]) {
					walkStartTime = now;
					setMode((byte) 21, now);
				}
				return;
			case 2:
				if ((now - stunStartTime) > STUN_TIMES[state]) {
					finished = true;
				}
				return;
			default:
				return;
			}
		}
	}

	public final void paint(Graphics g, long now, int x, int y) {
		if (active) {
			// x and y become the centre's screen position.
			x = centerX - x;
			y = centerY - y;
			
			g.setClip(
					GameCanvas.panelX,
					GameCanvas.lineTop,
					GameCanvas.panelWidth,
					228);

			// Sequence 0 loops while moving. The stun uses sequence 1 and defeat plays sequence 2
			// once, except skin 4, which uses 0 and 1.
			switch (mode) {
			case 20:
			case 21:
			case 22:
				GameMIDlet.bossAnimation.play(
					g, 0, now - frameStart, x, y, (byte) 0, true);
        		break;

			case 23:
				if (state == 4) {
					GameMIDlet.bossAnimation.play(
						g, 0, now - frameStart, x, y, (byte) 0, true);
				} else {
					GameMIDlet.bossAnimation.play(
						g, 1, now - frameStart, x, y, (byte) 0, true);
				}
        		break;

			case 24:
				if (state == 4) {
					GameMIDlet.bossAnimation.play(
						g, 1, now - frameStart, x, y, (byte) 0, false);
				} else {
					GameMIDlet.bossAnimation.play(
						g, 2, now - frameStart, x, y, (byte) 0, false);
				}
        		break;
		} }
	}

}
