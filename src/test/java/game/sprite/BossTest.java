package game.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.hyperblocks.GameMIDlet;

/**
 * Job 7: on the boss levels 7, 15, 23, 31 and 39 the boss moves, acts (shoots, catches the ball,
 * drops bonuses, lays tiles), takes hits and is beaten. The ball is kept in play (the bottom acts as
 * a wall) and put on its way to the boss while the game is paused.
 */
public class BossTest {

    @BeforeClass
    public static void startAtTheMainMenu() {
        Emulator.startAtTheMainMenu(Emulator.SOFT_LEFT);
        GameMIDlet.invincible = true;
    }

    @AfterClass
    public static void keepTheBallsMortal() {
        GameMIDlet.invincible = false;
    }

    @Test
    public void firstBossMovesTakesHitsOneAtATimeAndIsBeaten() {
        final Walker boss = playBossLevel(7, 0);
        assertEquals(6, boss.lives);
        final int x = boss.centerX;
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the boss to move", new Emulator.Condition() {
            public boolean holds() {
                return boss.centerX != x;
            }
        });

        long score = GameMIDlet.score;
        hit(boss);
        waitForLives(boss, 5);
        assertTrue(boss.released);
        assertEquals(score + 5, GameMIDlet.score);
        // A hit while the boss still blinks does not count.
        hit(boss);
        Emulator.sleep(500);
        assertEquals(5, boss.lives);

        Emulator.waitFor("the boss to be hittable again", new Emulator.Condition() {
            public boolean holds() {
                return boss.canAct;
            }
        });
        boss.lives = 1;
        hit(boss);
        Emulator.waitFor("the boss beaten", new Emulator.Condition() {
            public boolean holds() {
                return ((Byte) Emulator.field(boss, "mode")).byteValue() == 24;
            }
        });
        assertEquals(0, boss.lives);
        assertSame(GameMIDlet.langStrings[16], clock().hoverText);
        Emulator.waitFor("level 8", new Emulator.Condition() {
            public boolean holds() {
                return GameMIDlet.getProgress() == 8 && clock() != null && clock().state == 15;
            }
        });
    }

    @Test
    public void laterBossesShowTheirOwnLookAndShootCatchDropBonusesAndLayTiles() {
        // Boss 2 shoots when it stops walking; a shot on the paddle costs a life.
        Walker boss = playBossLevel(15, 1);
        Emulator.press(Emulator.FIRE);
        final Walker shooter = boss;
        Emulator.waitFor("boss shots", new Emulator.Condition() {
            public boolean holds() {
                return shot() != null;
            }
        });
        Emulator.pause();
        Enemy paddle = (Enemy) Emulator.field(clock(), "paddle");
        shot().launch((byte) 1, paddle.centerX, paddle.getTop() - 20);
        Emulator.resume();
        Emulator.waitFor("the life lost", new Emulator.Condition() {
            public boolean holds() {
                return clock().state == 8;
            }
        });
        assertEquals(2, GameMIDlet.lives);
        assertEquals(20, ((Byte) Emulator.field(shooter, "mode")).byteValue());

        // Boss 3 catches a ball that meets its claws while it stands.
        boss = playBossLevel(23, 2);
        Emulator.press(Emulator.FIRE);
        stun(boss);
        final Walker catcher = boss;
        Emulator.waitFor("the boss to stop", new Emulator.Condition() {
            public boolean holds() {
                return catcher.isStunned();
            }
        });
        final SpriteMover caught = Emulator.firstBall();
        Emulator.pause();
        Emulator.aim(caught, boss.centerX, boss.getBottom() + 14, 270);
        Emulator.resume();
        Emulator.waitFor("the ball caught", new Emulator.Condition() {
            public boolean holds() {
                return caught.speed == 0;
            }
        });

        // Boss 4 drops one of its bonuses when it stops.
        boss = playBossLevel(31, 3);
        Emulator.press(Emulator.FIRE);
        stun(boss);
        Emulator.waitFor("a boss bonus", new Emulator.Condition() {
            public boolean holds() {
                for (Actor a = Emulator.pool("bonusPool").cursor; a != null; a = a.next) {
                    if (a.active && (a.state == 2 || a.state == 3 || a.state == 6 || a.state == 12)) {
                        return true;
                    }
                }
                return false;
            }
        });

        // Boss 5 lays a tile under itself when it stops.
        boss = playBossLevel(39, 4);
        Emulator.press(Emulator.FIRE);
        final Pointer[] tiles = (Pointer[]) Emulator.field(clock(), "gameSlots");
        stun(boss);
        Emulator.waitFor("a tile under the boss", new Emulator.Condition() {
            public boolean holds() {
                for (int i = 0; i < tiles.length; i++) {
                    if (tiles[i].state == 13) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private static Clock clock() {
        return Emulator.midlet.gameScreen;
    }

    /** From the main menu or a level: plays level n and checks its boss's look. */
    private static Walker playBossLevel(int n, int skin) {
        Emulator.playLevel(n);
        Walker boss = clock().boss;
        assertEquals(skin, boss.state);
        assertEquals(Walker.WIDTHS[skin], boss.width);
        assertEquals("the boss's own animation", Walker.HEIGHTS[skin], GameMIDlet.bossAnimation.getFrameHeight(0));
        return boss;
    }

    /** Sends the ball sideways at the boss's upper half from the side nearer the middle. */
    private static void hit(Walker boss) {
        SpriteMover ball = Emulator.firstBall();
        Emulator.pause();
        boolean fromRight = boss.centerX < GameCanvas.panelLeft + 120;
        Emulator.aim(ball, boss.centerX + (fromRight ? 1 : -1) * ((boss.width >> 1) + 12), boss.centerY - 5, fromRight ? 180 : 0);
        Emulator.resume();
    }

    /** Ends the boss's walk now (rather than after up to 8 s), so it stops and acts. */
    private static void stun(Walker boss) {
        boss.walkStartTime = Clock.getTime() - Walker.WALK_TIMES[boss.state] - 1;
    }

    private static void waitForLives(final Walker boss, final int lives) {
        Emulator.waitFor("boss lives " + lives, new Emulator.Condition() {
            public boolean holds() {
                return boss.lives == lives;
            }
        });
    }

    private static Projectile shot() {
        for (Actor a = Emulator.pool("shotPool").cursor; a != null; a = a.next) {
            if (a.active && a.kind == 5 && a.state == 1) {
                return (Projectile) a;
            }
        }
        return null;
    }
}
