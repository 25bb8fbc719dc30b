package game.sprite;

import javax.microedition.lcdui.Graphics;

/**
 * A rectangle given by its center and size, split into slices of four values each, and linked into
 * an ActorPool list through next and prev.
 */
public class Actor {
    public byte kind;
    public byte state;
    public long timestamp;
    public int centerX;
    public int centerY;
    public int width;
    public int height;
    public int slices;
    public int[] values;
    public boolean active;
    public Actor next;
    public Actor prev;

    // Default implementations; the base actor does not move and draws nothing.
    public int getVelocityX() { return 0; }
    public int getVelocityY() { return 0; }
    public void paint(Graphics g, long ts, int tx, int ty) { }

    // Each slice stores four values: x offset, y offset, width and height.
    // The bounds are derived from the center point and the size.
    public final int getValue(int slice, byte valueIdx) { return this.values[(slice << 2)+valueIdx]; }
    public final int getLeft() { return this.centerX - (this.width >> 1); }
    public final int getRight() { return this.centerX + (this.width >> 1); }
    public final int getTop() { return this.centerY - (this.height >> 1); }
    public final int getBottom() { return this.centerY + (this.height >> 1); }

    // Sets the number of slices and allocates four values per slice
    public final void setSlices(int slices) {
        // Zero or negative counts are ignored and the previous table is kept.
        if (slices > 0) {
            this.slices = slices;
            this.values = new int[this.slices << 2];
        }
    }

    // Splits the actor horizontally into equal-width slices, storing for each
    // slice its offset from the center, its width and the full height.
    public final void buildTable() {
        // The shift is applied after negation, so odd sizes round down: a width of 5 gives -3, not
        // -2.
        int x = -this.width >> 1;
        int y = -this.height >> 1;
        // Integer division drops the remainder, so a width of 10 in 3 slices gives steps of 3 and
        // covers only 9 pixels.
        int xStep = this.width / this.slices;
        // Expects setSlices to have run first; with slices still zero the division above throws.
        for (int i=0; i<this.values.length; i++) {
            switch (i % 4) {
                case 0:
                    this.values[i] = x;
                    x += xStep;
                break;

                case 1:
                    this.values[i] = y;
                break;

                case 2:
                    this.values[i] = xStep;
                break;

                case 3:
                    this.values[i] = this.height;
                break;
            }
        }
    }

}
