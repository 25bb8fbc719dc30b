/*
 * Movable paddle-like actor that keeps its horizontal position in 22.10 fixed point, draws itself
 * from GameMIDlet.paddleAnimation according to a mode and a state, and tests hits against other
 * actors. spawn places it, sets five slices and resets to state 31 and mode 0; setState rebuilds
 * the size and hit table for each new state. moveLeft and moveRight switch mode 0 into the looping
 * modes 1 and 2. The one-shot modes 3 to 5 return to mode 0 with a new state when their animation
 * ends. deactivate turns collisions off until checkReactivate sees more than 100 units of Clock
 * time pass.
 */
package game.sprite;

import javax.microedition.lcdui.Graphics;

import z.playw.hyperblocks.GameMIDlet;

public final class Enemy extends Actor
{
	public static final int[] zoneAngles = { 150, 170, 0, 10, 30 };

	public boolean alive;

	public byte phase;
	
	// movement
	private byte mode;
	/**
	 * The horizontal position in 22.10 fixed point.
	 */
	private int xFixed;
	/**
	 * Added to or taken from xFixed on each move, in the same 22.10 units; the 3000 set by spawn
	 * is about 2.9 pixels per call (3000 / 1024).
	 */
	public int speed;

	// previous horizontal coordinate
	public int prevX;

	// collision checks enabled
	private boolean collidable;

	// time of deactivation
	private long deactivatedAt;

	public Enemy()
	{
	}
	
	/**
	 * timestamp is the start time that paint subtracts, so an animation started here plays from
	 * its first frame.
	 */
	public final void setMode(byte mode, long timestamp)
	{
		this.timestamp = timestamp;
		this.mode = mode;
	}

	public final void spawn(int posX, int posY)
	{
		kind = 2;
		centerX = posX;
		centerY = posY;
		speed = 3000;
		// Seeds the fixed-point position from the pixel centre, e.g. centerX 100 gives 102400.
		xFixed = centerX << 10;
		active = true;
		// The slice count is set before initState, whose setState calls buildTable.
		setSlices(5);
		initState();
		collidable = true;
	}

	/**
	 * applyState runs before buildTable, so the table is built after width and height are set for
	 * the new state.
	 */
	public final void setState(byte newState)
	{
		state = newState;
		applyState();
		buildTable();
	}

	private void initState()
	{
		setState((byte) 31);
		setMode((byte) 0, Clock.getTime());
		alive = false;
	}

	/**
	 * States 30 to 33 map to widths 47, 57, 67 and 57 with a fixed height of 17; any other state
	 * returns early and leaves the old size in place.
	 */
	private final void applyState()
	{
		int width;
		
		switch (state)
		{
			case 32: width = 67; break;
			case 30: width = 47; break;
			case 31:
			case 33: width = 57; break;
			
			default: return;
		}
		
		this.width = width;
		height = 17;
	}

	/**
	 * Passes currentTime itself rather than a delta from timestamp, and returns the play result so
	 * the caller can track the frame.
	 */
	public final int drawFrame(Graphics g, long currentTime, int scrollX, int scrollY)
	{
		int x = centerX - scrollX;
		int y = centerY - scrollY;
		g.setClip(GameCanvas.panelX, GameCanvas.lineTop, GameCanvas.panelWidth, 228);
		return GameMIDlet.paddleAnimation.play(g, 13, currentTime, x, y, (byte)0, false);
	}
	
	public final int drawAltFrame(Graphics g, long currentTime, int scrollX, int scrollY)
	{
		int x = centerX - scrollX;
		int y = centerY - scrollY;
		g.setClip(GameCanvas.panelX, GameCanvas.lineTop, GameCanvas.panelWidth, 228);
		return GameMIDlet.paddleAnimation.play(g, 14, currentTime, x, y, (byte)0, false);
	}

	/**
	 * Time for every animation is measured from the last setMode; an inactive enemy draws nothing,
	 * and modes outside 0 to 5 draw nothing.
	 */
	public final void paint(Graphics g, long currentTime, int scrollX, int scrollY)
	{
		long delta = currentTime - timestamp;

		Animation sheet;
		int index;

		if (active)
		{
			g.setClip(GameCanvas.panelX, GameCanvas.lineTop, GameCanvas.panelWidth, 228);
			int x = centerX - scrollX;
			int y = centerY - scrollY;

			switch (mode)
			{
				case 0:
				{
					switch (state)
					{
						case 32:
						{
							index = 27;
							sheet = GameMIDlet.paddleAnimation;
						} break;

						case 30:
						{
							index = 18;
							sheet = GameMIDlet.paddleAnimation;
						} break;

						case 31:
						{
							// State 31 is the only idle state that loops an animation instead of
							// drawing one static frame.
							GameMIDlet.paddleAnimation.play(g, 0, delta, x, y, (byte)0, true);
							return;
						}

						case 33:
						{
							index = 9;
							sheet = GameMIDlet.paddleAnimation;
						} break;

						default: return;
					}

					sheet.draw(g, index, x, y, (byte)0);
				} break;

				case 1:
				{
					switch (state)
					{
						case 33:
						{
							index = 5;
							sheet = GameMIDlet.paddleAnimation;
						} break;

						case 30:
						{
							index = 8;
							sheet = GameMIDlet.paddleAnimation;
						} break;

						case 31:
						{
							index = 2;
							sheet = GameMIDlet.paddleAnimation;
						} break;

						case 32:
						{
							index = 10;
							sheet = GameMIDlet.paddleAnimation;
						} break;

						default: return;
					}

					sheet.play(g, index, delta, x, y, (byte)0, true);
				} break;

				case 2:
				{
					switch (state)
					{
						case 33:
						{
							index = 4;
							sheet = GameMIDlet.paddleAnimation;
						} break;

						case 30:
						{
							index = 7;
							sheet = GameMIDlet.paddleAnimation;
						} break;

						case 31:
						{
							index = 1;
							sheet = GameMIDlet.paddleAnimation;
						} break;

						case 32:
						{
							index = 9;
							sheet = GameMIDlet.paddleAnimation;
						} break;

						default: return;
					}

					sheet.play(g, index, delta, x, y, (byte)0, true);
				} break;

				case 3:
				{
					// A play result of -1 ends the one-shot, which sets the new state and restarts
					// the clock at currentTime so the next delta starts at zero.
					int step = GameMIDlet.paddleAnimation.play(g, 16, delta, x, y, (byte)0, false);

					// end of cycle
					if (step == -1)
					{
						setState((byte) 32);
						phase = 0;
						setMode((byte) 0, currentTime);
					}
				} break;

				case 4:
				{
					int step = GameMIDlet.paddleAnimation.play(g, 6, delta, x, y, (byte)0, false);

					// end of cycle
					if (step == -1)
					{
						setState((byte) 30);
						phase = 0;
						setMode((byte) 0, currentTime);
					}
				} break;

				case 5:
				{
					int step = GameMIDlet.paddleAnimation.play(g, 3, delta, x, y, (byte)0, false);

					// end of cycle
					if (step == -1)
					{
						setState((byte) 33);
						phase = 0;
						setMode((byte) 0, currentTime);
					}
				} break;
			}
		}
	}

	public final void moveLeft()
	{
		// Only an idle enemy switches to the moving animation, so the timestamp is not reset on
		// every step and one-shot modes 3 to 5 are not cut short.
		if (mode == 0)
		{
			setMode((byte) 1, Clock.getTime());
		}
		xFixed -= speed;
		prevX = centerX;
		// Example: xFixed 102400 minus 3000 is 99400, and 99400 >> 10 gives centerX 97, while
		// prevX keeps 100.
		centerX = xFixed >> 10;

		// compensate for passing left bound
		if (MathUtil.isLeftOf(this, GameCanvas.panelX))
		{
			// clamp to left bound
			centerX = GameCanvas.contentX + (width >> 1) + 1;
			// Resyncs the fixed-point value so the next move starts from the clamped pixel
			// position.
			xFixed = centerX << 10;
		}
	}

	public final void moveRight()
	{
		if (mode == 0)
		{
			setMode((byte) 2, Clock.getTime());
		}
		xFixed += speed;
		prevX = centerX;
		centerX = xFixed >> 10;

		// compensate for passing right bound
		if (MathUtil.isRightReaching(this, GameCanvas.panelX, GameCanvas.panelWidth))
		{
			// clamp to right bound
			centerX = GameCanvas.panelRight - ((width >> 1) + 1);
			xFixed = centerX << 10;
		}
	}

	// check collision with another actor
	public final boolean collides(Actor actor, int[] hitPart)
	{
		if (!collidable)
		{
			return false;
		}

		// a moving hero that does not come down onto this actor is ignored
		if (actor.kind == 1 && (((SpriteMover) actor).speed != 0 && (actor.getVelocityY() <= 0 || actor.getTop() > getTop() + actor.height)))
		{
			return false;
		}
	
		boolean result = false;
	
		// The whole-box test runs first; slices are only scanned when it passes.
		if (Clock.intersects(getLeft(), getTop(), width, height, actor.getLeft(), actor.getTop(), actor.width, actor.height))
		{
			switch (actor.kind)
			{
				case 1:
				{
					SpriteMover ball = (SpriteMover) actor;
					result = false;
					int step;
					int index;
					// A ball moving left is tested from slice 4 downward, any other ball from
					// slice 0 upward, so the first slice met in its direction of travel wins.
					if (ball.velocityX < 0)
					{
						step = -1;
						index = 4;
					}
					else
					{
						step = 1;
						index = 0;
					}

					for (int iterations = 0; !result && iterations < slices; iterations++)
					{
						// hitPart[0] ends as the slice that matched, or the last one tested when
						// none did.
						hitPart[0] = index;
						// Each slice uses four values: left and top offsets from the centre, then
						// width and height; slice 2, for example, reads values[8] to values[11].
						int off = index << 2;
						int left = values[0 + off] + centerX;
						int top = values[1 + off] + centerY;
						int right = left + values[2 + off];
						int bottom = top + values[3 + off];
						result = Clock.intersects(left, top, right - left, bottom - top, actor.getLeft(), actor.getTop(), actor.width, actor.height);
						index += step;
					}
				} break;

				// any other kind counts as a hit
				default:
				{
					hitPart[0] = 0;
					result = true;
				}
			}
		}
		else
		{
			result = false;
		}
	
		return result;
	}

	public final void deactivate(long deactivatedAt)
	{
		this.deactivatedAt = deactivatedAt;
		collidable = false;
	}

	public final void checkReactivate()
	{
		if (!collidable && (Clock.getTime() - deactivatedAt) > 100)
		{
			collidable = true;
		}
	}
}
