/*
 * In Operator-Mode 3 the message shows as a second alert after the sound question, upper-cased
 * with the URL after it; FIRE then reaches the main menu, whose Info menu lacks the get more games
 * item.
 */
package game;

import org.junit.Test;

import static game.GameDriver.*;
import static org.junit.Assert.*;

/** Operator-Mode 3 shows Operator-Message after the sound question, then the main menu. */
public class OperatorMessageTest {

    @Test
    public void messageComesBeforeTheMainMenu() throws Exception {
        start(newHome(), "Operator-Mode: 3", "Operator-Message: visit our site", "Operator-URL: http://localhost/games");
        key(FIRE);
        waitScreen(Fonts.alertScreen);
        key(SOFT_LEFT);
        // The same alert screen is waited for again, now holding the message.
        waitScreen(Fonts.alertScreen);
        assertTrue(MenuTest.text(Fonts.alertScreen).startsWith("VISIT OUR SITE"));
        assertTrue(MenuTest.text(Fonts.alertScreen).indexOf("HTTP://LOCALHOST/GAMES") > 0);
        key(FIRE);
        waitScreen(MainMenu.mainMenu);
        keys(DOWN, DOWN, FIRE);
        waitScreen(MainMenu.infoMenu);
        assertFalse("no Info item in mode 3", MainMenu.infoMenu.items.contains(MainMenu.getMoreGamesItem));
    }
}
