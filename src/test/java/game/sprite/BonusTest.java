package game.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.hyperblocks.GameMIDlet;

/**
 * Job 6: a bonus dropped above the paddle through Clock's own pool and FloatingEffect.setup (as
 * Clock.spawnBonus does, with the type chosen) falls, is caught and does its job; the timed ones
 * show the timer bar.
 */
public class BonusTest {

    @BeforeClass
    public static void startAtTheMainMenu() {
        Emulator.startAtTheMainMenu(Emulator.SOFT_LEFT);
    }

    @Test
    public void paddleBonusesAddALifeResizeStickSlowAndReverseWithTheTimerBar() {
        playLevel(0);
        Enemy paddle = (Enemy) Emulator.field(clock(), "paddle");

        catchBonus(0);
        assertEquals(4, GameMIDlet.lives);
        assertSame(GameMIDlet.langStrings[2], clock().toolTip);

        catchBonus(1);
        assertSame(GameMIDlet.langStrings[10], clock().toolTip);
        waitFor("the long paddle", paddle, 67);
        catchBonus(2);
        assertSame(GameMIDlet.langStrings[11], clock().toolTip);
        waitFor("the short paddle", paddle, 47);

        // Slow paddle: half the speed, a shrinking timer bar, the speed back once the 15 s run out.
        catchBonus(12);
        assertEquals(1500, paddle.speed);
        assertSame(GameMIDlet.langStrings[13], clock().toolTip);
        Emulator.waitFor("the timer bar", new Emulator.Condition() {
            public boolean holds() {
                return clock().timerBarWidth > 0;
            }
        });
        int bar = clock().timerBarWidth;
        Emulator.sleep(300);
        assertTrue("timer bar " + bar + " then " + clock().timerBarWidth, bar > clock().timerBarWidth && clock().timerBarWidth > 0);
        setLong("timer2Start", Clock.getTime() - 15001);
        Emulator.waitFor("the slow paddle to end", new Emulator.Condition() {
            public boolean holds() {
                return !clock().isTriggered((byte) 12);
            }
        });
        assertEquals(3000, paddle.speed);
        assertEquals(0, clock().timerBarWidth);

        // Reversed controls: the left key moves the paddle right while its bar runs.
        catchBonus(3);
        assertSame(GameMIDlet.langStrings[14], clock().toolTip);
        int x = paddle.centerX;
        Emulator.hold(Emulator.LEFT, 200);
        assertTrue("paddle at " + x + " then " + paddle.centerX, paddle.centerX > x);
        assertTrue(clock().timerBarWidth > 0);

        // Sticky paddle (which drops the reversal): a ball coming down onto the paddle stays on it.
        catchBonus(9);
        assertFalse(clock().isTriggered((byte) 3));
        assertEquals(0, clock().timerBarWidth);
        assertSame(GameMIDlet.langStrings[3], clock().toolTip);
        Emulator.press(Emulator.FIRE);
        final SpriteMover ball = Emulator.firstBall();
        assertTrue(ball.speed > 0);
        Emulator.pause();
        Emulator.aim(ball, paddle.centerX, paddle.getTop() - 20, 90);
        Emulator.resume();
        Emulator.waitFor("the ball held on the paddle", new Emulator.Condition() {
            public boolean holds() {
                return ball.speed == 0;
            }
        });
        int held = ball.centerX - paddle.centerX;
        Emulator.hold(Emulator.RIGHT, 200);
        assertEquals(held, ball.centerX - paddle.centerX);
    }

    @Test
    public void ballBonusesSpeedUpSplitEnlargeAndSetTheBallOnFire() {
        playLevel(0);
        GameMIDlet.invincible = true;
        try {
            Emulator.press(Emulator.FIRE);
            SpriteMover ball = Emulator.firstBall();
            int speed = ball.speed;
            catchBonus(6);
            assertEquals(Math.min(180, speed + Clock.speedBonus), ball.speed, Clock.speedStep);
            assertSame(GameMIDlet.langStrings[12], clock().toolTip);

            catchBonus(7);
            assertEquals(3, balls());
            assertSame(GameMIDlet.langStrings[4], clock().toolTip);

            catchBonus(5);
            for (Actor a = Emulator.pool("ballPool").cursor; a != null; a = a.next) {
                assertTrue(!a.active || (a.state == 53 && a.width == 20));
            }
            assertSame(GameMIDlet.langStrings[6], clock().toolTip);

            // Fire ball does not combine with the big ball: one ball is kept, and it burns through.
            catchBonus(4);
            assertFalse(clock().isTriggered((byte) 5));
            assertEquals(1, balls());
            ball = Emulator.firstBall();
            assertEquals(54, ball.state);
            assertEquals(8, ball.width);
            assertSame(GameMIDlet.langStrings[5], clock().toolTip);
        } finally {
            GameMIDlet.invincible = false;
        }
    }

    @Test
    public void laserShootsTheTilesAndTheBombDetonatesWithFire() {
        playLevel(0);
        GameMIDlet.invincible = true;
        try {
            final int tiles = tilesLeft();
            catchBonus(8);
            assertSame(GameMIDlet.langStrings[9], clock().toolTip);
            Emulator.waitFor("laser shots", new Emulator.Condition() {
                public boolean holds() {
                    int shots = 0;
                    for (Actor a = Emulator.pool("shotPool").cursor; a != null; a = a.next) {
                        shots += a.active && a.kind == 5 && a.state == 0 ? 1 : 0;
                    }
                    return shots == 2;
                }
            });
            Emulator.waitFor("a tile shot down", new Emulator.Condition() {
                public boolean holds() {
                    return tilesLeft() < tiles;
                }
            });

            // The bomb does not combine with the laser: catching it launches the resting ball, and
            // fire then detonates it as it runs along under the tiles.
            catchBonus(10);
            assertFalse(clock().isTriggered((byte) 8));
            assertEquals(57, ((Enemy) Emulator.field(clock(), "paddle")).width);
            final SpriteMover ball = Emulator.firstBall();
            assertTrue(ball.speed > 0);
            assertEquals(52, ball.state);
            assertEquals(GameMIDlet.langStrings[7] + ": " + GameMIDlet.langStrings[36], clock().toolTip);
            Emulator.pause();
            Emulator.aim(ball, 40, GameCanvas.panelTop + 54, 0);
            int before = tilesLeft();
            Emulator.resume();
            Emulator.press(Emulator.FIRE);
            Emulator.waitFor("the bomb to go off", new Emulator.Condition() {
                public boolean holds() {
                    return ball.transitioning;
                }
            });
            assertTrue("tiles " + before + " then " + tilesLeft(), tilesLeft() <= before - 4);
        } finally {
            GameMIDlet.invincible = false;
        }
    }

    @Test
    public void skipBonusEndsTheLevel() {
        playLevel(2);
        catchBonus(11);
        assertEquals(13, clock().state);
        assertSame(GameMIDlet.langStrings[8], clock().toolTip);
        assertSame(GameMIDlet.langStrings[16], clock().hoverText);
        Emulator.waitFor("the next level", new Emulator.Condition() {
            public boolean holds() {
                return GameMIDlet.getProgress() == 3 && clock() != null && clock().state == 15;
            }
        });
    }

    private static Clock clock() {
        return Emulator.midlet.gameScreen;
    }

    /** From the main menu or a level: saves progress n with three lives, then Play and Continue. */
    private static void playLevel(int n) {
        Emulator.toThePlayItemWithTheIntroSkipped();
        GameMIDlet.score = 1;
        Emulator.saveLevelThenPlayAndContinue(n);
    }

    /**
     * Drops a bonus 20 pixels above the paddle while paused, then waits until it is caught. A bonus
     * a broken tile dropped at random is taken away first, so only the chosen one is caught.
     */
    private static void catchBonus(final int type) {
        Emulator.pause();
        for (Actor a = Emulator.pool("bonusPool").cursor; a != null; a = a.next) {
            a.active = false;
        }
        Enemy paddle = (Enemy) Emulator.field(clock(), "paddle");
        final FloatingEffect bonus = (FloatingEffect) Emulator.pool("bonusPool").acquire();
        bonus.setup((byte) type, paddle.centerX, paddle.getTop() - 20);
        Emulator.resume();
        Emulator.waitFor("bonus " + type + " caught", new Emulator.Condition() {
            public boolean holds() {
                return !bonus.active;
            }
        });
        assertTrue("bonus " + type, clock().isTriggered((byte) type));
    }

    private static void waitFor(String what, final Enemy paddle, final int width) {
        Emulator.waitFor(what, new Emulator.Condition() {
            public boolean holds() {
                return paddle.width == width;
            }
        });
    }

    private static int balls() {
        int n = 0;
        for (Actor a = Emulator.pool("ballPool").cursor; a != null; a = a.next) {
            n += a.active ? 1 : 0;
        }
        return n;
    }

    private static int tilesLeft() {
        return ((Integer) Emulator.field(clock(), "tilesLeft")).intValue();
    }

    private static void setLong(String name, long value) {
        try {
            java.lang.reflect.Field f = Clock.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setLong(clock(), value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
