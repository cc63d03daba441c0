/*
 * Plays through the tournament from the main menu using keys and direct writes to the match state.
 * waitMatch waits for the venue to be chosen, confirms it, waits for a fresh match, and checks the
 * opponent and venue. finishMatch plays one real point, then writes a score that the next point
 * settles, and checks the end state and music. The single test loses once, retries, wins three
 * matches, and then checks level progress, the unlocked player, the ending and the credits. All
 * steps share one started game, so their order matters.
 */
package game;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

import static game.GameDriver.*;
import static org.junit.Assert.*;

/** The tournament ladder: a loss and its retry, three wins that unlock venues and a player, the ending and credits. */
public class TournamentTest {

    @BeforeClass
    public static void boot() throws Exception {
        start(newHome());
        toMainMenu();
    }

    static void waitMatch(final int opponent, final int venue) {
        waitScreen(MainMenu.levelScreen);
        waitFor("the venue to be chosen", new Condition() {
            public boolean holds() {
                // The alert screen appears once the venue has been picked, and only then is
                // getSelected read.
                return menu().currentScreen == Fonts.alertScreen;
            }
        }, 8000);
        assertEquals(venue, WorldMapScreen.getSelected());
        key(FIRE);
        waitFor("the match", new Condition() {
            public boolean holds() {
                // Screen 2 is the match, and ballState state 0 means it has not yet started.
                return GameApp.screen == 2 && ShotScreen.ballState.state == 0;
            }
        }, 5000);
        assertEquals(opponent, RaceController.playerCharacter[1]);
        assertEquals(venue, ShotScreen.levelIndex);
    }

    // Plays a point, then lets the given side take the deciding point of the second game
    static void finishMatch(int winner) {
        final RaceController match = ShotScreen.ballState;
        sleep(1100);
        key(FIRE);
        key(FIRE);
        waitFor("a point", new Condition() {
            public boolean holds() {
                return match.state == 4;
            }
        }, 20000);
        match.lapCount[winner] = 10;
        match.lapCount[1 - winner] = 3;
        // With 10-3 in points and one game already won, the point scored through setState(4) makes
        // 11-3 and a second game, which ends the match.
        ShotScreen.gamesWon[winner] = 1;
        ShotScreen.gamesWon[1 - winner] = 0;
        match.eventSide = winner;
        match.setState(4);
        assertEquals(2, ShotScreen.gamesWon[winner]);
        key(FIRE);
        // FIRE moves the finished match on to state 5.
        assertEquals(5, match.state);
        frames(3);
        // After three frames the music is track 1 when side 0 wins and track 3 when it loses.
        assertEquals(winner == 0 ? 1 : 3, SoundPlayer.currentTrack);
        key(FIRE);
    }

    @Test
    public void ladderUnlocksAndEnds() {
        keys(FIRE);
        waitScreen(MainMenu.startMenu);
        keys(DOWN, FIRE);
        waitScreen(MainMenu.resultScreen);
        assertEquals(1, MainMenu.gameMode);
        key(FIRE);
        waitFor("the portraits", new Condition() {
            public boolean holds() {
                return MemoryGameScreen.phase == 1;
            }
        }, 5000);
        key(FIRE);
        assertEquals(3, MemoryGameScreen.phase);
        waitMatch(1, 0);

        finishMatch(1);
        waitScreen(Fonts.alertScreen);
        key(FIRE);
        // The retry restarts the same match, so the opponent's games go back to 0.
        waitFor("the retry", new Condition() {
            public boolean holds() {
                return GameApp.screen == 2 && ShotScreen.gamesWon[1] == 0;
            }
        }, 5000);

        finishMatch(0);
        waitScreen(MainMenu.messageScreen);
        assertEquals(1, MainMenu.levelProgress[1]);
        key(FIRE);
        waitMatch(2, 1);

        finishMatch(0);
        waitScreen(MainMenu.messageScreen);
        assertEquals(2, MainMenu.levelProgress[1]);
        key(FIRE);
        waitMatch(3, 2);

        assertEquals(0, MemoryGameScreen.playerUnlocked[3]);
        // Slots 4 to 11 are marked unlocked, so the final allPlayersUnlocked check rests on this
        // win unlocking slot 3.
        for (int i = 4; i < 12; i++)
            MemoryGameScreen.playerUnlocked[i] = 1;
        finishMatch(0);
        assertEquals("the beaten player is unlocked", 1, MemoryGameScreen.playerUnlocked[3]);
        waitScreen(MainMenu.messageScreen);
        assertEquals(3, MainMenu.levelProgress[0]);
        key(FIRE);
        waitFor("the ending", new Condition() {
            public boolean holds() {
                return menu().currentScreen == MainMenu.playScreen && MemoryGameScreen.phase == 6;
            }
        }, 5000);
        key(FIRE);
        waitScreen(MainMenu.creditsScreen);
        assertTrue(Fonts.unlocked);
        assertTrue("hard tournament open", MemoryGameScreen.allPlayersUnlocked());
    }
}
