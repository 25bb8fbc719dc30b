package game.sprite;

import javax.microedition.lcdui.Graphics;

/** SKELETON: the API agreed for the callers; the body is being written. */
public final class Animation {

    public Animation(byte[] data, int[] palette, boolean flag, int ms) {
    }

    /** Draws sequence seq at the given elapsed time; returns -1 once a non-looping sequence has ended. */
    public int play(Graphics g, int seq, long elapsed, int x, int y, byte transform, boolean loop) {
        return -1;
    }

    /** Draws one still frame. */
    public void draw(Graphics g, int frame, int x, int y, byte transform) {
    }

    public int getFrameHeight(int seq) {
        return 0;
    }
}
