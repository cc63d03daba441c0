/*
 * Drives the Info menu with the operator JAD lines set: its third item must be the get more games
 * item, labelled in upper case. Its prompt is checked, dismissed with the right soft key,
 * reopened, then accepted while standard output is captured for the connection message.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import static game.GameDriver.*;
import static org.junit.Assert.*;

/** Operator-Mode 1: an Info item named by Operator-Menu asks Operator-Prompt, then requests Operator-URL. */
public class GetMoreGamesTest {

    @Test
    public void infoItemPromptsThenRequestsThePage() throws Exception {
        start(newHome(), "Operator-Mode: 1", "Operator-Menu: more games", "Operator-URL: http://localhost/games",
                "Operator-Prompt: leave the game?");
        toMainMenu();
        keys(DOWN, DOWN, FIRE);
        waitScreen(MainMenu.infoMenu);
        keys(DOWN, DOWN);
        assertSame(MainMenu.getMoreGamesItem, selectedItem());
        assertEquals("MORE GAMES", label(selectedItem()));
        key(FIRE);
        waitScreen(Fonts.alertScreen);
        assertEquals("LEAVE THE GAME?", MenuTest.text(Fonts.alertScreen));
        key(SOFT_RIGHT);
        waitScreen(MainMenu.infoMenu);
        keys(DOWN, DOWN, FIRE);
        waitScreen(Fonts.alertScreen);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        // The finally restores System.out even when the key wait times out, so later output is not
        // lost into the buffer.
        try {
            key(FIRE);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().indexOf("Attempting to connect to: http://localhost/games") >= 0);
    }
}
