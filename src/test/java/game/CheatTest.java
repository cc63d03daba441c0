/*
 * Plays a quick match started with the cheat line added to the JAD, types the code while standard
 * output is captured to see its message, then checks that two points in a row go to the player and
 * that # clears the flag.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import static game.GameDriver.*;
import static org.junit.Assert.*;

/** With the JAD's cheat property, 3 6 6 2 makes every point the player's; # turns it off. */
public class CheatTest {

    @Test
    public void typedCodeGivesThePointsToThePlayer() throws Exception {
        start(newHome(), "cheat: true");
        quickMatch();
        final RaceController match = ShotScreen.ballState;
        sleep(1100);
        key(FIRE);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Output is captured only around the typed code, so the message check sees just what those
        // four keys print.
        System.setOut(new PrintStream(printed, true));
        keys('3', '6', '6', '2');
        System.setOut(out);
        assertTrue(GameScreen.cheatActive);
        assertTrue(printed.toString().indexOf("Cheat ACTIVE") >= 0);
        for (int point = 1; point <= 2; point++) {
            key(FIRE);
            waitFor("a point", new Condition() {
                public boolean holds() {
                    return match.state == 4;
                }
            }, 20000);
            assertEquals(point, match.lapCount[0]);
            assertEquals(0, match.lapCount[1]);
            key(FIRE);
        }
        key('#');
        assertFalse(GameScreen.cheatActive);
    }
}
