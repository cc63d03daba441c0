/*
 * Starts the game with Operator-Mode 2 but no Operator-URL, capturing standard output during start
 * so both messages can be checked, then expects the mode reset to 0 and the get more games item
 * left out of the Info menu.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import static game.GameDriver.*;
import static org.junit.Assert.*;

/** Operator-Mode 2 without Operator-URL: get more games is disabled with the code's own messages. */
public class OperatorDisabledTest {

    @Test
    public void missingUrlDisablesGetMoreGames() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        // Capture ends in finally, so a failed start does not leave System.out redirected.
        try {
            start(newHome(), "Operator-Mode: 2", "Operator-Menu: more games");
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().indexOf("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD") >= 0);
        assertTrue(printed.toString().indexOf("GetMoreGames: disabled from JAD") >= 0);
        assertEquals(0, MainMenu.operatorMode);
        assertFalse(MainMenu.infoMenu.items.contains(MainMenu.getMoreGamesItem));
    }
}
