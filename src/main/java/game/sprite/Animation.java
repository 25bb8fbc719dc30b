package game.sprite;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one image and timed sequences of them, read from an .aej file
 * (DataInputStream, big-endian):
 * <pre>
 * short frameCount
 * frameCount x { short x, y, width, height   (the frame's rectangle in the image)
 *                short offsetX, offsetY }     (where its top-left goes, from the point drawn at)
 * short sequenceCount
 * sequenceCount x { short stepCount
 *                   stepCount x { short frame, short duration in ms } }
 * the PNG image, up to the end of the file
 * </pre>
 * The offsets put the point drawn at where each caller means it: the centre for the ball,
 * paddle, items, boss and brick explosions (they pass centerX/centerY), the top-left corner of
 * the finished brick for the menu bricks (they pass fixed positions).
 * <p>
 * Of the constructor's other arguments no caller needs anything: every caller passes the
 * palette list {0} (the image's own colours, the only ones an .aej holds), false, and a time in
 * ms per file (1000, 5000, 3200, 800, 4000, 2200; GameMIDlet names the bosses' one frameDelays);
 * the timing comes from the durations in the file. They are accepted and ignored.
 */
public final class Animation {

    private Image image;
    /** Six shorts per frame: x, y, width, height, offsetX, offsetY. */
    private short[] frames;
    /** Per sequence, two shorts per step: frame and duration. */
    private short[][] steps;
    /** Per sequence, the sum of its durations. */
    private int[] lengths;

    public Animation(byte[] data, int[] palette, boolean flag, int ms) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            frames = new short[in.readShort() * 6];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = in.readShort();
            }
            steps = new short[in.readShort()][];
            lengths = new int[steps.length];
            for (int s = 0; s < steps.length; s++) {
                steps[s] = new short[in.readShort() << 1];
                for (int i = 0; i < steps[s].length; i += 2) {
                    steps[s][i] = in.readShort();
                    steps[s][i + 1] = in.readShort();
                    lengths[s] += steps[s][i + 1];
                }
            }
            int offset = data.length - in.available();
            image = Image.createImage(data, offset, data.length - offset);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws sequence seq at the given elapsed time; returns -1 once a non-looping sequence has
     * ended (and draws nothing), else the index of the step shown.
     */
    public int play(Graphics g, int seq, long elapsed, int x, int y, byte transform, boolean loop) {
        int step = stepAt(seq, elapsed, loop);
        if (step != -1) {
            draw(g, steps[seq][step << 1], x, y, transform);
        }
        return step;
    }

    /** The step of sequence seq shown at elapsed ms, or -1 once a non-looping sequence has ended. */
    final int stepAt(int seq, long elapsed, boolean loop) {
        if (loop) {
            elapsed %= lengths[seq];
            if (elapsed < 0) {
                elapsed += lengths[seq];
            }
        } else if (elapsed >= lengths[seq]) {
            return -1;
        }
        short[] s = steps[seq];
        int step = 0;
        while (step < (s.length >> 1) - 1 && elapsed >= s[(step << 1) + 1]) {
            elapsed -= s[(step << 1) + 1];
            step++;
        }
        return step;
    }

    /** Draws one still frame; its offset is applied as stored, whatever the transform. */
    public void draw(Graphics g, int frame, int x, int y, byte transform) {
        int i = frame * 6;
        g.drawRegion(image, frames[i], frames[i + 1], frames[i + 2], frames[i + 3], transform,
                x + frames[i + 4], y + frames[i + 5], Graphics.TOP | Graphics.LEFT);
    }

    /** The height of the first frame of sequence seq. */
    public int getFrameHeight(int seq) {
        return frames[steps[seq][0] * 6 + 3];
    }
}
