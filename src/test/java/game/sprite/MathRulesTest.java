/*
 * Pins the integer maths that AngleTable and MathUtil give the game: quadrant angles from a pair
 * of components, a sine folded onto one table by symmetry, clamped linear interpolation, HSV
 * packed into 0xRRGGBB, and weighted random choice, checked both for exclusion and for a rough
 * even split.
 */
package game.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The angle and interpolation rules that ball bounces and menu slides rest on. */
public class MathRulesTest {

    @Test
    public void angleOfFollowsTheQuadrants() {
        assertEquals(45, AngleTable.angleOf(1, 1));
        assertEquals(135, AngleTable.angleOf(1, -1));
        assertEquals(225, AngleTable.angleOf(-1, -1));
        assertEquals(315, AngleTable.angleOf(-1, 1));
        // A zero first argument with a positive second gives 360, not 0, while a zero second
        // argument gives 90 or 270 by the first's sign.
        assertEquals(360, AngleTable.angleOf(0, 5));
        assertEquals(90, AngleTable.angleOf(5, 0));
        assertEquals(270, AngleTable.angleOf(-5, 0));
        // a ratio under the first threshold is nearly flat, not 45 degrees
        assertEquals(0, AngleTable.angleOf(1, 2000));
        assertEquals(180, AngleTable.angleOf(1, -2000));
    }

    @Test
    public void sineFoldsEveryAngleOntoTheTable() {
        assertEquals(MathUtil.SINE_TABLE[30], MathUtil.sin(30));
        assertEquals(-MathUtil.SINE_TABLE[30], MathUtil.sin(-30));
        // 150 mirrors 30 about 90, 210 is 30 past 180 and so negated, and 390 wraps a full turn
        // back to 30.
        assertEquals(MathUtil.SINE_TABLE[30], MathUtil.sin(150));
        assertEquals(-MathUtil.SINE_TABLE[30], MathUtil.sin(210));
        assertEquals(MathUtil.sin(30), MathUtil.sin(390));
        assertEquals(MathUtil.sin(60), MathUtil.cos(30));
    }

    @Test
    public void lerpClampsAndInterpolates() {
        // A step of -1 clamps to the start and 9 of 4 clamps to the end; 1 of 4 gives a quarter of
        // 100, 25.
        assertEquals(0, MathUtil.lerp(0, 100, -1, 4));
        assertEquals(25, MathUtil.lerp(0, 100, 1, 4));
        assertEquals(100, MathUtil.lerp(0, 100, 9, 4));
    }

    @Test
    public void hsvToRgbPacksTheSectors() {
        assertEquals(0xFF0000, MathUtil.hsvToRgb(0, 100, 100));
        assertEquals(0x00FF00, MathUtil.hsvToRgb(120, 100, 100));
        assertEquals(0x0000FF, MathUtil.hsvToRgb(240, 100, 100));
        // Zero saturation gives grey, and value 50 of 100 lands on 127 per channel, not 128, so
        // half of 255 is rounded down.
        assertEquals(0x7F7F7F, MathUtil.hsvToRgb(0, 0, 50));
    }

    @Test
    public void weightedChoiceSkipsZeroWeightsAndRejectsMismatches() {
        for (int i = 0; i < 50; i++) {
            // With value 5 weighted 0, each of 50 draws must be 7.
            assertEquals(7, MathUtil.weightedChoice(new int[] {0, 3}, new int[] {5, 7}));
        }
        assertEquals(-1, MathUtil.weightedChoice(new int[] {1}, new int[] {1, 2}));
    }

    @Test
    public void weightedChoiceGivesEqualWeightsEqualOdds() {
        int first = 0;
        for (int i = 0; i < 4000; i++) {
            if (MathUtil.weightedChoice(new int[] {1, 1}, new int[] {0, 1}) == 0) {
                first++;
            }
        }
        // 4000 fair draws have a standard deviation of about 32 around 2000, so the window of 300
        // either side is some nine deviations wide.
        assertTrue("first value drawn " + first + " times of 4000", first > 1700 && first < 2300);
    }
}
