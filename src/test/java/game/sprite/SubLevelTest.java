/*
 * Plays level 6 and level 12 up to a type-8 tile being hit, then checks the wipe (Clock state 14),
 * the return to play (state 2) on the rebuilt sub-level board, and the move on to level 7. Both
 * tests share one emulator started once at the main menu, and read the board and pool through
 * Emulator.field. catchBonus places a bonus straight above the paddle so that a chosen bonus takes
 * effect without steering play.
 */
package game.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.hyperblocks.GameMIDlet;

/**
 * Job 8: the type-8 tile of levels 6, 12, 24 and 35 wipes the board and rebuilds it from the
 * level's sub-level map; after the sub-level the game goes on with the next level.
 */
public class SubLevelTest {

    @BeforeClass
    public static void startAtTheMainMenu() {
        Emulator.startAtTheMainMenu(Emulator.SOFT_LEFT);
    }

    @Test
    public void ballOnTheTypeEightTileWipesToTheSubLevelThenTheGameGoesOnToLevelSeven() {
        // The paddle is walked to the wall first so that the serve follows the path the existing
        // comment describes.
        Emulator.playLevel(6);
        // From the left wall the serve at 45 degrees meets the type-8 tile in row 9, column 5.
        final Enemy paddle = (Enemy) Emulator.field(clock(), "paddle");
        GameMIDlet.gameCanvas.keyPressed(Emulator.LEFT);
        Emulator.waitFor("the paddle at the left wall", new Emulator.Condition() {
            public boolean holds() {
                return paddle.getLeft() <= GameCanvas.panelLeft + 1;
            }
        });
        GameMIDlet.gameCanvas.keyReleased(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the wipe", new Emulator.Condition() {
            public boolean holds() {
                return clock().state == 14;
            }
        });
        final SpriteMover ball = Emulator.firstBall();
        Emulator.waitFor("the ball stopped for the wipe", new Emulator.Condition() {
            public boolean holds() {
                // During the wipe the ball is held at speed 0; the check after play resumes shows
                // it moves again.
                return ball.speed == 0;
            }
        });
        assertEquals(14, clock().state);
        Emulator.waitFor("play on the sub-level", new Emulator.Condition() {
            public boolean holds() {
                return clock().state == 2;
            }
        });
        assertTrue(ball.speed > 0);
        // Progress is still 6 on the sub-level, so the sub-level is not counted as a level of its
        // own.
        assertEquals(6, GameMIDlet.getProgress());
        assertMap(new int[] {14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14}, 1);
        assertMap(new int[] {5, -1, 5, -1, 5, -1, 5, -1, 5, -1, 5, -1}, 3);
        // The rebuilt board reports 18 tiles still to clear.
        assertEquals(18, ((Integer) Emulator.field(clock(), "tilesLeft")).intValue());

        // After bonus type 11 is caught the game reaches level 7, with clock() pointing at a new
        // screen in state 15.
        catchBonus(11);
        Emulator.waitFor("level 7", new Emulator.Condition() {
            public boolean holds() {
                return GameMIDlet.getProgress() == 7 && clock() != null && clock().state == 15;
            }
        });
    }

    @Test
    public void laserShotOnTheTypeEightTileWipesToo() {
        Emulator.playLevel(12);
        // No serve is aimed here; catching bonus type 8 is what leads to the tile being hit.
        catchBonus(8);
        Emulator.waitFor("the wipe", new Emulator.Condition() {
            public boolean holds() {
                return clock().state == 14;
            }
        });
        Emulator.waitFor("play on the sub-level", new Emulator.Condition() {
            public boolean holds() {
                return clock().state == 2;
            }
        });
        assertMap(new int[] {-1, 6, -1, 13, 13, 13, 13, 13, 13, -1, 6, -1}, 3);
        assertEquals(12, GameMIDlet.getProgress());
    }

    /**
     * Read afresh on each call, so it follows the screen that replaces the old one and may be null
     * between levels, as the level 7 wait allows.
     */
    private static Clock clock() {
        return Emulator.midlet.gameScreen;
    }

    /**
     * The board is row-major with 12 columns: row 3, column 0 is tile 36.
     */
    private static void assertMap(int[] row, int r) {
        Pointer[] tiles = (Pointer[]) Emulator.field(clock(), "gameSlots");
        for (int c = 0; c < 12; c++) {
            assertEquals("row " + r + " column " + c, row[c], tiles[r * 12 + c].state);
        }
    }

    /** Drops a bonus 20 pixels above the paddle while paused, then waits until it is caught. */
    private static void catchBonus(final int type) {
        // The bonus is set up while play is held, so it starts at the paddle's centre 20 pixels
        // above its top.
        Emulator.pause();
        Enemy paddle = (Enemy) Emulator.field(clock(), "paddle");
        final FloatingEffect bonus = (FloatingEffect) ((ActorPool) Emulator.field(clock(), "bonusPool")).acquire();
        bonus.setup((byte) type, paddle.centerX, paddle.getTop() - 20);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("bonus " + type + " caught", new Emulator.Condition() {
            public boolean holds() {
                // An inactive bonus counts as caught.
                return !bonus.active;
            }
        });
    }
}
