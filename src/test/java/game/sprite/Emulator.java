package game.sprite;

import static org.junit.Assert.assertTrue;

import org.microemu.MIDletBridge;

import z.playw.hyperblocks.GameMIDlet;

/**
 * Starts the MIDlet in MicroEmulator's headless mode, as the README's start command does in a
 * window, and presses keys on its canvas. Surefire gives each test class a JVM of its own, so every
 * class starts from a fresh emulator with empty record stores.
 */
final class Emulator {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds();
    }

    static GameMIDlet midlet;

    static GameMIDlet start() {
        return start("game.jad");
    }

    static GameMIDlet start(String jad) {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                "z.playw.hyperblocks.GameMIDlet", "--propertiesjad", jad});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /** Presses and releases a key, giving the game loop time to see it held. */
    static void press(int keyCode) {
        GameMIDlet.gameCanvas.keyPressed(keyCode);
        sleep(120);
        GameCanvas canvas = GameMIDlet.gameCanvas;
        if (canvas != null) {
            canvas.keyReleased(keyCode);
        }
        sleep(120);
    }

    static void hold(int keyCode, long millis) {
        GameMIDlet.gameCanvas.keyPressed(keyCode);
        sleep(millis);
        GameMIDlet.gameCanvas.keyReleased(keyCode);
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(50);
        }
    }

    /** Waits for the menu to reach the given GameMenu state with the canvas taking keys. */
    static void waitForMenu(final int state) {
        waitFor("menu state " + state, new Condition() {
            public boolean holds() {
                return midlet.gameMenu != null && midlet.gameMenu.state == state && GameMIDlet.gameCanvas != null
                        && GameMIDlet.gameCanvas.running && GameMIDlet.gameCanvas.state == 1;
            }
        });
    }

    static void waitForLevelState(final Clock clock, final int state) {
        waitFor("level state " + state, new Condition() {
            public boolean holds() {
                return clock.state == state;
            }
        });
    }

    /** Starts the MIDlet, picks the first language and answers the sound prompt with the given soft key. */
    static GameMIDlet startAtTheMainMenu(int soundPromptKey) {
        start();
        waitForMenu(8);
        press(FIRE);
        waitForMenu(0);
        press(soundPromptKey);
        waitForMenu(2);
        return midlet;
    }

    static void waitForTheIntrosEnd() {
        waitFor("the intro's end", new Condition() {
            public boolean holds() {
                return ((Byte) field(midlet.gameMenu, "menuPhase")).byteValue() == 16;
            }
        });
    }

    static void waitForALevelInPlay() {
        waitFor("a level in play", new Condition() {
            public boolean holds() {
                return midlet.state == 1 && GameMIDlet.gameCanvas != null && GameMIDlet.gameCanvas.state == 2
                        && midlet.gameScreen != null && midlet.gameScreen.state == 2;
            }
        });
    }

    /** From the main menu or a level: saves progress n with three lives, then Play and Continue. */
    static void playLevel(int n) {
        toThePlayItemWithTheIntroSkipped();
        saveLevelThenPlayAndContinue(n);
    }

    /** From the main menu or a level (quit through the pause popup): the main menu with its intro skipped. */
    static void toThePlayItemWithTheIntroSkipped() {
        if (GameMIDlet.gameCanvas.state == 2) {
            pause();
            press(UP);
            press(FIRE);
            waitForMenu(2);
        }
        while (((Byte) field(midlet.gameMenu, "menuPhase")).byteValue() != 16) {
            press(FIRE);
        }
    }

    /** On the main menu: saves progress n with three lives, then Play and Continue, and waits for play. */
    static void saveLevelThenPlayAndContinue(final int n) {
        GameMIDlet.lives = 3;
        GameMIDlet.setProgress(n);
        GameMIDlet.saveGame();
        press(FIRE);
        waitForMenu(15);
        press(FIRE);
        waitFor("play at level " + n, new Condition() {
            public boolean holds() {
                return GameMIDlet.gameCanvas != null && GameMIDlet.gameCanvas.state == 2 && midlet.gameScreen != null
                        && midlet.gameScreen.state == 2;
            }
        });
    }

    /** Pauses the level with the right soft key. */
    static void pause() {
        press(SOFT_RIGHT);
        waitFor("the pause popup", new Condition() {
            public boolean holds() {
                return midlet.gameScreen.state == 16;
            }
        });
    }

    /** Leaves the pause popup with the right soft key. */
    static void resume() {
        press(SOFT_RIGHT);
        waitFor("play again", new Condition() {
            public boolean holds() {
                return midlet.gameScreen.state != 16;
            }
        });
    }

    /** While paused, sends a ball from (x, y) at the given angle and its speed. */
    static void aim(SpriteMover ball, int x, int y, int angle) {
        ball.centerX = x;
        ball.centerY = y;
        ball.angle = angle;
        ball.setSpeed(ball.speed);
        ball.saveStart();
    }

    /** One of the level's actor pools, by its field name. */
    static ActorPool pool(String name) {
        return (ActorPool) field(midlet.gameScreen, name);
    }

    static SpriteMover firstBall() {
        for (Actor a = pool("ballPool").cursor; a != null; a = a.next) {
            if (a.active) {
                return (SpriteMover) a;
            }
        }
        throw new AssertionError("no ball");
    }

    /** Reads a field the game keeps private, such as a menu's item list. */
    static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
