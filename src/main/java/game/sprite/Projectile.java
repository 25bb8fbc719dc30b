/*
 * Moves a 2 by 6 shot straight up (type 0) or down (type 1) in 10-bit fixed point, one advance per
 * call. paint draws a bullet image at the top-left corner for type 0 and a centred looping ball
 * animation for type 1.
 */
package game.sprite;

import javax.microedition.lcdui.Graphics;

import z.playw.hyperblocks.GameMIDlet;

/**
 * 發射物件實作。繼承自「角色實作」。
 * @see Actor
 */
public final class Projectile extends Actor {
	private int velX, fixedX, velY, fixedY;
	
	public final void launch(byte type, int x, int y) {
		kind = 5;
		state = type;
		timestamp = Clock.getTime();
		switch (state) {
		case 0:
			// 3000 in 1/1024 pixel is about 2.93 pixels upward per advance.
			setVelocity(0, -3000);
			break;
		case 1:
			setVelocity(0, 3000);
			break;
		}
		centerX = x;
		centerY = y;
		// positions in fixed point with 10 fraction bits
		fixedX = centerX << 10;
		fixedY = centerY << 10;
		width = 2;
		height = 6;
		setSlices(1);
		buildTable();
		active = true;
	}

	public final void paint(Graphics g, long now, int x, int y) {
		if (active) {
		switch (state) {
		case 0:
			g.drawImage(
					GameMIDlet.bulletImage,
					getLeft() - x,
					getTop() - y,
					Graphics.TOP | Graphics.LEFT);
			break;
        case 1:
        	GameMIDlet.ballAnimation.play(g, 1, now - timestamp, centerX - x, centerY - y, (byte) 0, true);
        	return;
		} }
	}

	private void setVelocity(int vx, int vy) {
		velX = vx;
		velY = vy;
	}
	
	public final void advance() {
		fixedX += velX;
		fixedY += velY;
		// An arithmetic shift floors the value, so a fixed value of -1 maps to pixel -1.
		centerX = fixedX >> 10;
		centerY = fixedY >> 10;
	}

}
