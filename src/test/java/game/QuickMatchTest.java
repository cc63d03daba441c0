/*
 * Plays one quick match end to end in name order, since each step begins where the last stopped.
 * Steps press keys, then wait on match.state or the current music track rather than fixed delays,
 * and some write match fields directly to reach rare cases such as a full replay buffer or a won
 * game.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.dorbeno.j2me.game.GameApp;

import static game.GameDriver.*;
import static org.junit.Assert.*;

/** A quick match from the start menu: set-up, play, replay, pause and continue, with each screen's music. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickMatchTest {
    /**
     * Set once the match screen is up in the first step; every later step reads it.
     */
    static RaceController match;

    @BeforeClass
    public static void boot() throws Exception {
        start(newHome());
        toMainMenu();
    }

    static void waitMatchState(final int state, long millis) {
        waitFor("match state " + state, new Condition() {
            public boolean holds() {
                return match.state == state;
            }
        }, millis);
    }

    static void waitTrack(final int track) {
        waitFor("music track " + track, new Condition() {
            public boolean holds() {
                return SoundPlayer.currentTrack == track;
            }
        }, 3000);
    }

    @Test
    public void a_setUpPicksPlayersAndVenue() {
        key(FIRE);
        waitScreen(MainMenu.startMenu);
        assertEquals("QUICK MATCH", label(selectedItem()));
        // Entry 3 of the start menu stays hidden on a fresh home, which holds no progress.
        assertTrue("hard tournament locked", ((Item) MainMenu.startMenu.items.elementAt(3)).hidden);
        key(FIRE);
        waitScreen(MainMenu.resultScreen);
        key(FIRE);
        waitFor("the portraits to arrive", new Condition() {
            public boolean holds() {
                return menu().currentScreen == MainMenu.playScreen && MemoryGameScreen.phase == 1;
            }
        }, 5000);
        waitTrack(2);
        // Each RIGHT, FIRE moves the portrait cursor and confirms: the first pick leaves cursor 1
        // and phase 2, the second pair index 2 and phase 3, matching playerCharacter 1 and 2
        // checked below.
        keys(RIGHT, FIRE);
        assertEquals(2, MemoryGameScreen.phase);
        assertEquals(1, MemoryGameScreen.cursorIndex);
        keys(RIGHT, FIRE);
        assertEquals(3, MemoryGameScreen.phase);
        assertEquals(2, MemoryGameScreen.pairIndex);
        waitScreen(MainMenu.levelScreen);
        // Confirming the locked venue leaves nothing pending; going back left and confirming
        // starts the load.
        keys(RIGHT, FIRE);
        assertEquals("venue 1 is locked", 1, WorldMapScreen.getSelected());
        assertFalse(MainMenu.levelScreen.pending);
        keys(LEFT, FIRE);
        assertTrue(MainMenu.levelScreen.pending);
        waitScreen(Fonts.alertScreen);
        String tip = MenuTest.text(Fonts.alertScreen);
        key(SOFT_RIGHT);
        assertFalse("next tip", tip.equals(MenuTest.text(Fonts.alertScreen)));
        key(SOFT_LEFT);
        waitFor("the match", new Condition() {
            public boolean holds() {
                return GameApp.screen == 2;
            }
        }, 5000);
        match = ShotScreen.ballState;
        assertEquals(0, ShotScreen.levelIndex);
        assertEquals(1, RaceController.playerCharacter[0]);
        assertEquals(2, RaceController.playerCharacter[1]);
        waitTrack(4);
    }

    @Test
    public void b_matchServesRalliesAndScores() {
        waitMatchState(0, 1000);
        sleep(1100);
        key(FIRE);
        waitMatchState(1, 1000);
        assertEquals(0, match.currentSide);
        key(FIRE);
        waitMatchState(2, 1000);
        // The rally may end before any return, so state 4 also ends the wait, and the held UP is
        // tried only while state 2 holds.
        waitFor("the computer to return the ball", new Condition() {
            public boolean holds() {
                return match.state == 2 && match.activeSide == 0 && match.returnCount >= 1 || match.state == 4;
            }
        }, 8000);
        if (match.state == 2) {
            press(UP);
            waitFor("a topspin being charged", new Condition() {
                public boolean holds() {
                    return ShotScreen.ballPhase[0] == 4 && ShotScreen.ballPower[0] > 0 || match.state != 2;
                }
            }, 5000);
            release(UP);
        }
        waitMatchState(4, 15000);
        assertEquals("one point played", 1, match.lapCount[0] + match.lapCount[1]);
        assertTrue(match.eventCode == -1);
    }

    @Test
    public void c_replayShowsTheLastRally() {
        assertTrue(match.trailCount > 0);
        key(SOFT_RIGHT);
        waitMatchState(3, 1000);
        // replayTime must advance by more than 20000 within two seconds for the replay to count as
        // running.
        final int time = ShotScreen.replayTime;
        waitFor("the replay to run", new Condition() {
            public boolean holds() {
                return ShotScreen.replayTime > time + 20000;
            }
        }, 2000);
        key(FIRE);
        waitMatchState(1, 1000);
    }

    @Test
    public void c_replayShowsTheOldestSampleOfAFullRecordingFirst() {
        // A full recording whose oldest sample is in slot 40; each sample's ball y is its age in replay time
        for (int slot = 0; slot < 128; slot++) {
            // Ball y is ((slot - 40) & 127) << 12, so slot 40 holds 0, slot 41 holds 4096 and slot
            // 39 holds 127 << 12; a replay that starts at the oldest sample shows y close to
            // replayTime.
            match.replayBall[slot] = new int[] {0, (slot - 40 & 127) << 12, 0};
            match.replayPaddle0[slot] = match.trackPos[0].clone();
            match.replayPaddle1[slot] = match.trackPos[1].clone();
        }
        // A full buffer with the write index at 40 makes slot 40 the oldest sample.
        match.trailCount = 128;
        match.trailIndex = 40;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            press(SOFT_RIGHT);
            assertEquals(3, match.state);
            // Allows 8192, two samples' worth of replay time, between the shown ball y and the
            // replay clock.
            assertEquals("the first frames show the oldest samples", ShotScreen.replayTime, match.carPos[1], 8192);
            release(SOFT_RIGHT);
            // Jumping the clock to the last sample drives the replay past the buffer's end, where
            // it must wrap with no exception printed to stderr.
            ShotScreen.replayTime = 127 << 12;
            waitFor("the replay to loop", new Condition() {
                public boolean holds() {
                    return ShotScreen.replayTime > 129 << 12;
                }
            }, 10000);
        } finally {
            System.setErr(stderr);
        }
        assertFalse(err.toString(), err.toString().contains("Exception"));
        key(FIRE);
        waitMatchState(1, 1000);
    }

    @Test
    public void d_pauseMenuResumesAndQuits() {
        key(SOFT_LEFT);
        assertTrue(ShotScreen.inputLocked);
        assertEquals(1, ShotScreen.menu.selected);
        key(FIRE);
        assertFalse(ShotScreen.inputLocked);
        key(SOFT_LEFT);
        keys(DOWN, FIRE);
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                return GameApp.screen == 1 && menu().currentScreen == MainMenu.mainMenu;
            }
        }, 5000);
        waitTrack(0);
        assertTrue("the match stays saved", ShotScreen.update());
        assertFalse("Continue is offered", MainMenu.continueItem.hidden);
    }

    @Test
    public void e_continueResumesTheMatch() {
        settle();
        // Score is copied before continuing so the resumed match can be compared with it.
        int[] score = {match.lapCount[0], match.lapCount[1]};
        assertEquals("CONTINUE", label(selectedItem()));
        key(FIRE);
        waitFor("the match", new Condition() {
            public boolean holds() {
                return GameApp.screen == 2;
            }
        }, 5000);
        assertEquals(score[0], match.lapCount[0]);
        assertEquals(score[1], match.lapCount[1]);
        assertEquals(2, RaceController.playerCharacter[1]);
        waitTrack(4);
    }

    @Test
    public void f_aWonGameStartsTheNextOfThree() {
        assertEquals("the match resumed waiting for the serve", 1, match.state);
        key(FIRE);
        waitMatchState(4, 20000);
        // Sets 10 to 0 with side 0 as scorer and re-enters state 4, so the game counts as won by
        // side 0.
        match.lapCount[0] = 10;
        match.lapCount[1] = 0;
        match.eventSide = 0;
        match.setState(4);
        assertEquals(1, ShotScreen.gamesWon[0]);
        key(FIRE);
        // FIRE after the won game leads to state 5; the next FIRE starts the next game with the
        // score reset while the match screen stays.
        assertEquals(5, match.state);
        key(FIRE);
        assertFalse(ShotScreen.gameFinished);
        assertEquals(0, match.lapCount[0] + match.lapCount[1]);
        assertEquals("the match goes on", 2, GameApp.screen);
    }
}
