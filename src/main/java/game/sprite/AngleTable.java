/*
 * Converts a vector given as (dy, dx) into a whole-degree angle between 0 and 360 using only
 * integer arithmetic. The absolute slope, scaled by 1000, is looked up in the tangent table to get
 * a first-quadrant angle. angleOf then reflects that angle into the right quadrant from the signs
 * of dy and dx. The static initializer fills the table once, when the class loads.
 */
package game.sprite;

public final class AngleTable {

    // tangent of each whole degree from 0 to 89, in thousandths
    public static final long[] tanThresholds;

    static {
        // sine and cosine tables in thousandths; built but never kept
        long[] sines = {
            0L,17L,34L,52L,69L,87L,104L,121L,
            139L,156L,173L,190L,207L,224L,241L,258L,
            275L,292L,309L,325L,342L,358L,374L,390L,
            406L,422L,438L,453L,469L,484L,499L,515L,
            529L,544L,559L,573L,587L,601L,615L,629L,
            642L,656L,669L,681L,694L,707L,719L,731L,
            743L,754L,766L,777L,788L,798L,809L,819L,
            829L,838L,848L,857L,866L,874L,882L,891L,
            898L,906L,913L,920L,927L,933L,939L,945L,
            951L,956L,961L,965L,970L,974L,978L,981L,
            984L,987L,990L,992L,994L,996L,997L,998L,
            999L,999L,1000L
        };
        long[] cosines = {
            1000L,999L,999L,998L,997L,996L,994L,992L,
            990L,987L,984L,981L,978L,974L,970L,965L,
            961L,956L,951L,945L,939L,933L,927L,920L,
            913L,906L,898L,891L,882L,874L,866L,857L,
            848L,838L,829L,819L,809L,798L,788L,777L,
            766L,754L,743L,731L,719L,707L,694L,681L,
            669L,656L,642L,629L,615L,601L,587L,573L,
            559L,544L,529L,515L,500L,484L,469L,453L,
            438L,422L,406L,390L,374L,358L,342L,325L,
            309L,292L,275L,258L,241L,224L,207L,190L,
            173L,156L,139L,121L,104L,87L,69L,52L,
            34L,17L,0L
        };
        // Entry i is the smallest scaled ratio counted as angle i, so a lookup floors to the
        // degree below it. The table must stay ascending for indexOfRatio's interval test to work.
        tanThresholds = new long[] {
            1L,17L,34L,52L,69L,87L,105L,122L,
            140L,158L,176L,194L,212L,230L,249L,267L,
            286L,305L,324L,344L,364L,383L,404L,424L,
            445L,466L,487L,509L,531L,554L,577L,600L,
            624L,649L,674L,700L,726L,753L,781L,809L,
            839L,869L,900L,932L,965L,1000L,1035L,1072L,
            1110L,1150L,1191L,1234L,1279L,1327L,1376L,1428L,
            1482L,1539L,1600L,1664L,1732L,1804L,1880L,1962L,
            2050L,2144L,2246L,2355L,2475L,2605L,2747L,2904L,
            3077L,3270L,3487L,3732L,4010L,4331L,4704L,5144L,
            5671L,6313L,7115L,8144L,9514L,11430L,14300L,19081L,
            28636L,57290L
        };
    }

    /**
     * Returns the largest i whose threshold is at most ratio; a ratio of 0 falls below every entry
     * and yields 0.
     */
    private static int indexOfRatio(long ratio) {
        // Linear scan for the interval [t[i], t[i+1]). For ratio 1000 it stops at i=45, since
        // t[45]=1000 and t[46]=1035.
        for (int i = 0; i < tanThresholds.length - 1; i++) {
            if (ratio >= tanThresholds[i] && ratio < tanThresholds[i + 1]) {
                return i;
            }
        }
        // A ratio at or above the last entry, 57290, gets the top index, 89.
        if (ratio >= tanThresholds[tanThresholds.length - 1]) return (tanThresholds.length - 1);
        return 0;
    }

    public static int angleOf(long dy, long dx) {

        // Scaling by 1000 matches the table's units. When dx is 0 the division is skipped and the
        // vector is vertical, giving index 90.
        int index = dy == 0 ? 0 :
		    (dx != 0 ? indexOfRatio(Math.abs(dy) * 1000L / Math.abs(dx)) : 90);

        // Quadrant mapping from the signs: dy=1,dx=1 gives 45; dy=1,dx=-1 gives 135; dy=-1,dx=-1
        // gives 225; dy=-1,dx=1 gives 315.
        if (dy > 0) {
            if (dx > 0)
                return index;
            return 180 - index;
        }
        if (dx > 0) {
            return (360 - index);
        }
        return 180 + index;
    }
}
