/*
 * Short-lived item effect of kind 3 that plays one of 13 looping itemAnimation sequences chosen by
 * its type and drifts down one fixed-point step per advance call. setup records the type in state,
 * the start time and a 25 by 13 box with one centred slice, then activates it.
 */
package game.sprite;

import javax.microedition.lcdui.Graphics;

import z.playw.hyperblocks.GameMIDlet;

public final class FloatingEffect extends Actor
{
	// fixed point
	private int yFixed;
	
	public FloatingEffect()
	{
	}

	public final void setup(byte type, int posX, int posY)
	{
		kind = 3;
	
		state = type;
		timestamp = Clock.getTime();
		centerX = posX;
		centerY = posY;
		yFixed = centerY << 10;
	
		width = 25;
		height = 13;
		setSlices(1);
		fillOffsets();
	
		active = true;
	}

	/**
	 * Writes each group of four as left offset, top offset, width and height; for 25 by 13 that is
	 * -12, -6, 25, 13, a box from centerX-12 to centerX+13.
	 */
	private final void fillOffsets()
	{
		int halfHeight = height >> 1;
		int halfWidth = width >> 1;
		for (int idx = 0; idx < values.length; idx++)
		{
			switch (idx % 4)
			{
				case 0:
				{
					values[idx] = -halfWidth;
				} break;
	
				case 1:
				{
					values[idx] = -halfHeight;
				} break;
	
				case 2:
				{
					values[idx] = width;
				} break;
	
				case 3:
				{
					values[idx] = height;
				} break;
			}
		}
	}

	public final void paint(Graphics g, long currentTime, int scrollX, int scrollY)
	{
		long delta = currentTime - timestamp;
		// The clip is set even when the effect is inactive and nothing is drawn.
		g.setClip(GameCanvas.panelX, GameCanvas.lineTop, GameCanvas.panelWidth, 228);

		Animation sheet;
		int index;
		if (active)
		{
			switch (state)
			{
				case 9:
				{
					sheet = GameMIDlet.itemAnimation;
					index = 4;
				} break;
	
				case 10:
				{
					sheet = GameMIDlet.itemAnimation;
					index = 11;
				} break;
	
				case 12:
				{
					sheet = GameMIDlet.itemAnimation;
					index = 6;
				} break;
	
				case 3:
				{
					sheet = GameMIDlet.itemAnimation;
					index = 2;
				} break;
	
				case 1:
				{
					sheet = GameMIDlet.itemAnimation;
					index = 0;
				} break;
	
				case 4:
				{
					sheet = GameMIDlet.itemAnimation;
					index = 8;
				} break;
	
				case 0:
				{
					sheet = GameMIDlet.itemAnimation;
					index = 7;
				} break;
	
				case 6:
				{
					sheet = GameMIDlet.itemAnimation;
					index = 5;
				} break;
	
				case 11:
				{
					sheet = GameMIDlet.itemAnimation;
					index = 9;
				} break;
	
				case 7:
				{
					sheet = GameMIDlet.itemAnimation;
					index = 3;
				} break;
	
				case 8:
				{
					sheet = GameMIDlet.itemAnimation;
					index = 1;
				} break;
	
				case 5:
				{
					sheet = GameMIDlet.itemAnimation;
					index = 10;
				} break;
	
				case 2:
				{
					sheet = GameMIDlet.itemAnimation;
					index = 12;
				} break;
	
				// Types outside 0 to 12 draw nothing.
				default: return;
			}
	
			sheet.play(g, index, delta, centerX - scrollX, centerY - scrollY, (byte)0, true);
		}
	}

	public final void advance()
	{
		// Moves about 0.98 pixel per call: from 102400 (y 100) one call gives 103400, still y 100,
		// and a second gives 104400, y 101.
		yFixed += 1000;
		centerY = yFixed >> 10;
	}
}
