/*
 * Drives the game in the emulator against a local RankingServer: a game ended with no lives sends
 * its score under a name typed by multi-tap, both ranking lists are read back, a name the server
 * already holds is asked again, a closed server brings the connection error and its retry, and the
 * web link opens a page and ends the MIDlet. The tests share the server, the emulator and the
 * stored name, and each leaves the main menu showing for the next, so the order fixed by the a_ to
 * e_ prefixes matters; e_ ends the MIDlet and must run last.
 */
package game.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import stubs.RankingServer;
import z.playw.hyperblocks.GameMIDlet;

/**
 * Job 5: rankings, score sending and the web link, against the rankings stand-in on a free local
 * port. The MIDlet reads pg_url from the JAD, so the class starts the emulator with a copy of
 * game.jad whose pg_url names that port. The tests run in order on one emulator.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RankingsTest {

    // another player on the stand-in: a lower score than the game below, a higher level
    private static final String OTHER_ZEDID = "00200000000000000000000000000000000";
    /**
     * The name c_ types first, so the server answers it as already taken.
     */
    private static final String OTHER_NAME = "ZED";

    private static RankingServer server;
    private static int port;
    private static GameMIDlet midlet;
    /**
     * Set from the emulator's message listener and polled by e_ through waitFor; volatile makes
     * the write visible to the polling thread.
     */
    private static volatile String requestedUrl;

    @BeforeClass
    public static void startStandInAndEmulator() throws IOException {
        // The server starts before the JAD copy is written because the copy needs its port; d_
        // restarts it on that same port.
        server = RankingServer.start(0);
        port = server.getPort();
        seedOtherPlayer();
        // The copy goes under target so game.jad itself stays unchanged; ISO-8859-1 on both the
        // read and the write keeps each byte of the file as it was apart from the replaced line.
        Path jad = Paths.get("target", "rankings-test.jad");
        String text = new String(Files.readAllBytes(Paths.get("game.jad")), StandardCharsets.ISO_8859_1);
        // (?m) lets ^ and $ match at each line, so only the line that begins pg_url: is replaced,
        // naming host and port with no scheme.
        Files.write(jad, text.replaceAll("(?m)^pg_url:.*$", "pg_url: 127.0.0.1:" + port).getBytes(StandardCharsets.ISO_8859_1));
        // the headless emulator reports a platformRequest as an info message
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                if (text != null && text.indexOf("/pg/gw") >= 0) {
                    requestedUrl = text.substring(text.indexOf("http://"));
                }
            }
        });
        // FIRE confirms state 8 and the right soft key leaves state 0, so every test starts from
        // menu state 2.
        midlet = Emulator.start(jad.toString());
        Emulator.waitForMenu(8);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(0);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMenu(2);
    }

    @AfterClass
    public static void stopStandIn() {
        server.close();
    }

    @Test
    public void a_finishedGameSendsItsScoreAfterANameTypedWithTheKeypad() {
        openMenuItem(GameMIDlet.langStrings[19]);
        Emulator.waitFor("the game", new Emulator.Condition() {
            public boolean holds() {
                return midlet.state == 1 && GameMIDlet.gameCanvas != null && GameMIDlet.gameCanvas.state == 2;
            }
        });
        // losing every ball would take long: the level goes to its game-over state, no lives left
        GameMIDlet.lives = 0;
        // 4321 is far above the seeded player's 10, which b_ relies on for ACE to head the score
        // list.
        GameMIDlet.score = 4321;
        Emulator.waitFor("the game over question", new Emulator.Condition() {
            public boolean holds() {
                // Checked on every poll: while the MIDlet is in the game, the level is put back
                // into state 11, so the game-over path runs even if the level moved to another
                // state first.
                if (midlet.state == 1 && midlet.gameScreen.state != 11) {
                    midlet.gameScreen.setState((byte) 11, Clock.getTime());
                }
                return dialogShows(GameMIDlet.highScoreStrings[3]);
            }
        });
        // Read while the question shows, to compare with the top table entry after the name is
        // sent.
        long score = GameMIDlet.score;
        answer(GameMIDlet.highScoreStrings[3], Emulator.SOFT_LEFT);
        answer(GameMIDlet.highScoreStrings[2], Emulator.SOFT_LEFT);
        waitForDialog(GameMIDlet.highScoreStrings[5]);
        // the input field stands below the question's lines
        TextDialog prompt = GameMIDlet.gameCanvas.overlay;
        BitmapFont font = GameMIDlet.standardFont;
        // The input field's top edge is top + boxHeight - 2 * lineHeight + 3; it must sit at or
        // below the last line of the question wrapped to boxWidth - 10.
        int top = ((Integer) Emulator.field(prompt, "top")).intValue();
        int textLines = font.wrap(GameMIDlet.highScoreStrings[5].toCharArray(),
                ((Integer) Emulator.field(prompt, "boxWidth")).intValue() - 10).length;
        assertTrue(top + ((Integer) Emulator.field(prompt, "boxHeight")).intValue() - 2 * font.lineHeight + 3
                >= top + textLines * (font.lineHeight + font.lineGap));
        // a key pressed again at once after its letter was deleted types a new letter
        GameMIDlet.gameCanvas.keyPressed(50);
        // The second press of 50 comes right after the deletion, so it must type a fresh A rather
        // than step the deleted letter on.
        backspace();
        GameMIDlet.gameCanvas.keyPressed(50);
        assertEquals("A", GameMIDlet.textBuffer.toString());
        backspace();
        // A, C (three taps), E (two taps)
        type(new int[][] {{50}, {50, 50, 50}, {51, 51}});
        assertEquals("ACE", GameMIDlet.textBuffer.toString());
        Emulator.press(Emulator.SOFT_LEFT);
        // State 18 is the score list, the same one b_ opens as list 0.
        waitForTable(18);
        assertEquals("ACE", GameMIDlet.highScoreName.toString());
        // Entry 0 is the top of the table: ACE's 4321 beats the seeded 10, so it ranks number 1.
        GameMenu.Entry best = midlet.gameMenu.entries[0];
        assertEquals("ACE", best.name);
        assertEquals(score, best.score);
        assertEquals(1, best.number);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMenu(2);
    }

    @Test
    public void b_rankingsShowsTheBestScoresAndTheHighestLevels() {
        // List 0 shows scores in state 18 under langStrings[41], list 1 levels in state 19 under
        // langStrings[42]; ACE leads the first with 4321 against 10, while ZED leads the second
        // with level 7.
        openRankingList(0);
        waitForTable(18);
        assertEquals(GameMIDlet.langStrings[41], Emulator.field(midlet.gameMenu, "listTitle"));
        assertEquals("ACE", midlet.gameMenu.entries[0].name);
        assertEquals(OTHER_NAME, midlet.gameMenu.entries[1].name);
        Emulator.press(Emulator.SOFT_RIGHT);
        openRankingList(1);
        waitForTable(19);
        assertEquals(GameMIDlet.langStrings[42], Emulator.field(midlet.gameMenu, "listTitle"));
        assertEquals(OTHER_NAME, midlet.gameMenu.entries[0].name);
        assertEquals(7, midlet.gameMenu.entries[0].level);
        assertEquals("ACE", midlet.gameMenu.entries[1].name);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMenu(2);
    }

    @Test
    public void c_aTakenNameIsAskedAgain() {
        // a new player on this phone: no stored name, a zedid the stand-in has not seen
        GameMIDlet.highScoreName.setLength(0);
        RequestTask.zedId = "00300000000000000000000000000000000";
        openRankingList(0);
        answer(GameMIDlet.highScoreStrings[2], Emulator.SOFT_LEFT);
        waitForDialog(GameMIDlet.highScoreStrings[5]);
        // Z (four taps), E (two taps), D
        type(new int[][] {{57, 57, 57, 57}, {51, 51}, {51}});
        Emulator.press(Emulator.SOFT_LEFT);
        // ZED was registered by seedOtherPlayer, so the server refuses it and highScoreStrings[10]
        // shows before the prompt opens again.
        answer(GameMIDlet.highScoreStrings[10], Emulator.SOFT_LEFT);
        waitForDialog(GameMIDlet.highScoreStrings[5]);
        // 2 twice, 3 twice, 2 once: B, E, A.
        type(new int[][] {{50, 50}, {51, 51}, {50}});
        Emulator.press(Emulator.SOFT_LEFT);
        waitForTable(18);
        assertEquals("BEA", GameMIDlet.highScoreName.toString());
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMenu(2);
    }

    @Test
    public void d_anUnreachableServerShowsTheConnectionErrorAndRetries() throws IOException {
        // The expected text joins the code, highScoreStrings[7] and highScoreStrings[14] as one
        // string, matched exactly.
        final String error = "-5: " + GameMIDlet.highScoreStrings[7] + ". " + GameMIDlet.highScoreStrings[14];
        server.close();
        try {
            openRankingList(0);
            waitForDialog(error);
            // still down: the retry asks again
            final TextDialog first = GameMIDlet.gameCanvas.overlay;
            Emulator.press(Emulator.SOFT_LEFT);
            Emulator.waitFor("the error asked again", new Emulator.Condition() {
                public boolean holds() {
                    // A different overlay object with the same text shows the retry ran and failed
                    // again, rather than the first dialog still being up.
                    return GameMIDlet.gameCanvas.overlay != first && dialogShows(error);
                }
            });
        } finally {
            // Restarted in finally on the same port, so the JAD's pg_url still reaches it even if
            // an assertion above fails.
            server = RankingServer.start(port);
        }
        // Seeded again after the restart so the other player's entry is in the table the retry
        // loads.
        seedOtherPlayer();
        // With the server back, this retry loads the score list.
        Emulator.press(Emulator.SOFT_LEFT);
        waitForTable(18);
        assertEquals(OTHER_NAME, midlet.gameMenu.entries[0].name);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMenu(2);
    }

    @Test
    public void e_theWebLinkAsksFirstOpensTheGamePageAndEndsTheMIDlet() throws IOException {
        // Answering the langStrings[43] question with the left soft key lets the game make its
        // platform request, which the listener records.
        openMenuItem(GameMIDlet.langStrings[24]);
        answer(GameMIDlet.langStrings[43], Emulator.SOFT_LEFT);
        Emulator.waitFor("the web page request", new Emulator.Condition() {
            public boolean holds() {
                return requestedUrl != null;
            }
        });
        // The request must name the host and port from the JAD copy and carry its data in the dat
        // parameter.
        assertTrue(requestedUrl, requestedUrl.startsWith("http://127.0.0.1:" + port + "/pg/gw?dat="));
        HttpURLConnection page = (HttpURLConnection) new URL(requestedUrl).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(new String(readAll(page.getInputStream()), StandardCharsets.UTF_8).indexOf("<html>") >= 0);
        Emulator.waitFor("the MIDlet to end", new Emulator.Condition() {
            public boolean holds() {
                // The MIDlet counts as ended once the emulator's current MIDlet is no longer this
                // one.
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    /** From the main menu, skips the intro and confirms the item with the given label. */
    private static void openMenuItem(final String label) {
        Emulator.waitForMenu(2);
        // FIRE skips the intro until menuPhase is 16.
        while (((Byte) Emulator.field(midlet.gameMenu, "menuPhase")).byteValue() != 16) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.waitFor("menu item " + label, new Emulator.Condition() {
            public boolean holds() {
                // Each poll that finds another item selected presses RIGHT once, so the selection
                // steps along until the label is reached.
                if (label.equals(selectedItem())) {
                    return true;
                }
                Emulator.press(Emulator.RIGHT);
                return false;
            }
        });
        Emulator.press(Emulator.FIRE);
    }

    private static void openRankingList(int index) {
        openMenuItem(GameMIDlet.langStrings[23]);
        // State 6 is the choice of list; index is the number of RIGHT presses from its first item.
        Emulator.waitForMenu(6);
        for (int i = 0; i < index; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.press(Emulator.FIRE);
    }

    /** Waits for the list state with its requests done: the canvas loop, blocked meanwhile, runs again. */
    private static void waitForTable(int state) {
        Emulator.waitForMenu(state);
        // animOffset is read once the state is reached; a different value later is taken as a
        // frame run since, and a null overlay as no dialog pending.
        final Object offset = Emulator.field(GameMIDlet.gameCanvas, "animOffset");
        Emulator.waitFor("the table on screen", new Emulator.Condition() {
            public boolean holds() {
                GameCanvas canvas = GameMIDlet.gameCanvas;
                return canvas != null && canvas.overlay == null && !offset.equals(Emulator.field(canvas, "animOffset"));
            }
        });
    }

    private static String selectedItem() {
        java.util.Vector items = (java.util.Vector) Emulator.field(midlet.gameMenu, "items");
        return items.elementAt(((Integer) Emulator.field(midlet.gameMenu, "selectedIndex")).intValue()).toString();
    }

    private static boolean dialogShows(String text) {
        GameCanvas canvas = GameMIDlet.gameCanvas;
        // Null-safe for both the canvas and its overlay, so it can be polled while screens change.
        TextDialog dialog = canvas != null ? canvas.overlay : null;
        return dialog != null && text.equals(Emulator.field(dialog, "text"));
    }

    private static void waitForDialog(final String text) {
        Emulator.waitFor("dialog \"" + text + "\"", new Emulator.Condition() {
            public boolean holds() {
                return dialogShows(text);
            }
        });
    }

    private static void answer(String text, int keyCode) {
        waitForDialog(text);
        Emulator.press(keyCode);
    }

    /** Deletes the last letter with the right soft key, as the prompt does, and waits for it to go. */
    private static void backspace() {
        // The length is read before the key goes down, so the wait ends once any letter is gone,
        // and only then is the key released.
        final int length = GameMIDlet.textBuffer.length();
        GameMIDlet.gameCanvas.keyPressed(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the letter deleted", new Emulator.Condition() {
            public boolean holds() {
                return GameMIDlet.textBuffer.length() < length;
            }
        });
        GameMIDlet.gameCanvas.keyReleased(Emulator.SOFT_RIGHT);
    }

    /** Types one letter a group of taps on a digit key, pausing between letters as a person would. */
    private static void type(int[][] letters) {
        for (int i = 0; i < letters.length; i++) {
            // 600 ms before each group lets the previous letter settle, so taps on the same key in
            // the next group start a new letter.
            Emulator.sleep(600);
            for (int j = 0; j < letters[i].length; j++) {
                Emulator.press(letters[i][j]);
            }
        }
    }

    /** Registers the other player's name and a score of 10 at level 7, as a second phone would. */
    private static void seedOtherPlayer() throws IOException {
        // Both requests must answer code 0: op 1 sends the name, op 7 sends the bytes built below,
        // score 10 and level 7 written as longs.
        assertEquals(0, post((byte) 1, OTHER_NAME.getBytes(StandardCharsets.ISO_8859_1)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {0x22, 1, 0, 1, 1, 3});
        out.writeLong(10);
        out.writeLong(7);
        out.writeByte(10);
        assertEquals(0, post((byte) 7, bytes.toByteArray()));
    }

    /** Sends one request frame as OTHER_ZEDID and returns the answer's code byte. */
    private static int post(byte op, byte[] tail) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {5, 5, 5});
        // The int counts the bytes after it: 37 is the op byte, the zero byte and the 35-character
        // zedid, plus the tail.
        out.writeInt(37 + tail.length);
        out.writeByte(op);
        out.writeByte(0);
        out.write(OTHER_ZEDID.getBytes(StandardCharsets.ISO_8859_1));
        out.write(tail);
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/pg/mi").openConnection();
        // setDoOutput makes HttpURLConnection send the frame as a POST body.
        connection.setDoOutput(true);
        connection.getOutputStream().write(bytes.toByteArray());
        byte[] answer = readAll(connection.getInputStream());
        assertNotNull(answer);
        // Byte 7 of the answer is the code that seedOtherPlayer checks against 0.
        return answer[7];
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read returns -1, then closes the stream, so the whole body comes back as one
        // array.
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }
}
