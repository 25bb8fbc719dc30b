/*
 * Supplies stateless integer math for sprites: sine and cosine in whole degrees read from a
 * quarter-wave table rising from 0 at index 0 to 1024 at index 90, edge tests built from an
 * Actor's center and half-size, a random draw that weightedChoice builds on, interpolation over
 * elapsed time, and HSV to RGB conversion. The only state is one Random seeded from the clock at
 * class load.
 */
package game.sprite;

import java.util.Random;

public final class MathUtil
{

	public static final int[] SINE_TABLE = { 0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177, 195, 212, 230, 247, 265,  
	282, 299, 316, 333, 350, 366, 383, 400, 416, 432, 448, 464, 480, 496, 511, 527, 542, 557, 572, 587,  
	601, 616, 630, 644, 658, 671, 685, 698, 711, 724, 736, 748, 760, 772, 784, 795, 806, 817,  
	828, 838, 848, 858, 868, 877, 886, 895, 904, 912, 920, 928, 935, 942, 949, 955, 962, 968,  
	973, 979, 984, 989, 993, 997, 1001, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022,  
	1023, 1023, 1024 };
	
	private static Random random = new Random(System.currentTimeMillis());
	
	/**
	 * Folds the angle into 0..359, then mirrors it into the 0..90 table: sin(200) negates
	 * SINE_TABLE[20] to give -350. A negative multiple of 360 becomes 360 and folds to index 0.
	 */
	public static final int sin(int degrees) {
		if (degrees < 0) {
			degrees = 360 + (degrees % 360);
		} else if (degrees >= 360) {
			degrees %= 360;
		}
		
		if (degrees > 270) {
			return -SINE_TABLE[360-degrees];
		} else if (degrees > 180) {
			return -SINE_TABLE[degrees-180];
		} else if (degrees > 90) {
			return SINE_TABLE[180-degrees];
		} else {
			return SINE_TABLE[degrees];
		}
	}

	public static final int cos(int degrees) {
		// Uses cos(a) = sin(90 - a), so cos(0) reads sin(90) = 1024.
		return sin(90 - degrees);
	}


	/**
	 * True when the bottom edge, the center plus the half height truncated by the shift, is at or
	 * past position + length.
	 */
	public static final boolean isBottomReaching(Actor actor, int position, int length)
	{
		if (actor.centerY + (actor.height >> 1) >= position + length) {
			return true;
		}
		else {
			return false;
		}
	}


	public static final boolean isTopAbove(Actor actor, int position)
	{
		if (actor.centerY - (actor.height >> 1) <= position) {
			return true;
		}
		else {
			return false;
		}
	}


	public static final boolean isLeftOf(Actor actor, int position)
	{
		if (actor.centerX - (actor.width >> 1) <= position) {
			return true;
		}
		else {
			return false;
		}
	}
	
	
	public static final boolean isRightReaching(Actor actor, int position, int length)
	{
		if (actor.centerX + (actor.width >> 1) >= position + length) {
			return true;
		}
		else {
			return false;
		}
	}


	/**
	 * Inclusive on both ends.
	 */
	public static final int randomInt(int min, int max) {
		// The unsigned shift clears the sign bit so the remainder is never negative; randomInt(1,
		// 6) yields 0..5 plus 1. An empty range makes the modulo throw ArithmeticException.
		return (random.nextInt() >>> 1) % (max - min + 1) + min;
	}


	public static int lerp(int start, int target, long time, long total) {
		if (time <= 0) {
			return start;
		} else if (time >= total) {
			return target;
		} else {			
			// progress as a 10-bit fixed point fraction
			time = (time << 10) / total;
			// With start 0, target 100 and time 250 of 1000, progress is 256/1024 and the result
			// is 25600 >> 10 = 25.
			return (int) (start + (time * (target - start) >> 10));
		}
	}

	
	public static final int weightedChoice(int[] weights, int[] values) {
		int index = -1; // returned when the arguments are invalid
		
		if (weights != null && values != null && weights.length == values.length) {
			int weightSum = 0;
			int len = weights.length;
			
			for (int i=0; i<len; i++) {
				weightSum += weights[i];
			}
			
			// Draws from 1 to the sum inclusive, so each positive weight gets as many outcomes as it weighs.
			int choice = randomInt(1, weightSum);			
			
			int processed = 0;
			for (int i=0; i<len; i++) {
				// Weights of zero or below add no outcomes: with weights {2, 0, 3}, a draw of 1..2
				// picks the first value and 3..5 the third.
				if (weights[i] > 0)
				{
					processed += weights[i];
					
					if (choice <= processed) {
						return values[i];
					}
				}
			}
			
			// If no item was chosen, fall back to the last value
			return values[values.length - 1];
		}
		else {
			return index;
		}
	}

	
	/**
	 * Hue is in degrees, saturation and value in percent; each channel is scaled to 0..255 and
	 * packed as 0xRRGGBB, so hue 120 at 100/100 gives 0x00FF00.
	 */
	public static final int hsvToRgb(int hue,int saturation,int value) {
		int h, s, v, i, f, m, n, k;
		int[] rgb = new int[3];

		h = hue;
		s = saturation;
		v = value;

		if (s == 0) {
			rgb[0] = (v * 255) / 100;
			rgb[1] = (v * 255) / 100;
			rgb[2] = (v * 255) / 100;
		} else {
			if (h == 360) {
				h = 0;
			}

			// i is the 60-degree sextant, f the percent travelled through it; m, n and k are the
			// low, falling and rising channel levels. A hue of 361 or more matches no case and
			// stays black.
			i = h / 60;
			f = (h * 100 / 60) - i * 100;
			m = (v * (100 - s)) / 100;
			n = (v * (100 - (s * f) / 100)) / 100;
			k = (v * (100 - (s * (100 - f)) / 100)) / 100;
			switch (i) {
				case 0:
					rgb[0] = (v * 255) / 100;
					rgb[1] = (k * 255) / 100;
					rgb[2] = (m * 255) / 100;
					break;
				case 1:
					rgb[0] = (n * 255) / 100;
					rgb[1] = (v * 255) / 100;
					rgb[2] = (m * 255) / 100;
					break;
				case 2:
					rgb[0] = (m * 255) / 100;
					rgb[1] = (v * 255) / 100;
					rgb[2] = (k * 255) / 100;
					break;
				case 3:
					rgb[0] = (m * 255) / 100;
					rgb[1] = (n * 255) / 100;
					rgb[2] = (v * 255) / 100;
					break;
				case 4:
					rgb[0] = (k * 255) / 100;
					rgb[1] = (m * 255) / 100;
					rgb[2] = (v * 255) / 100;
					break;
				case 5:
					rgb[0] = (v * 255) / 100;
					rgb[1] = (m * 255) / 100;
					rgb[2] = (n * 255) / 100;
					break;
			}
		}

		return (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];
	}
}
