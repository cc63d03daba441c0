/*
 * Checks scoring, serve order and faults by driving the shared RaceController directly while the
 * menus stay on screen. newMatch resets the characters, the level and the event code before each
 * test. point fakes a scored point by setting an event and entering state 4. shot places the ball
 * and ticks the simulation at a fixed frame step until it leaves state 2, keeping the last event
 * it raised. The tests then read lapCount for points, gamesWon for games, and currentSide for the
 * server.
 */
package game;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static game.GameDriver.*;
import static org.junit.Assert.*;

/** Scoring and the ball's faults, run on the match simulation while the menus are shown. */
public class RulesTest {
    static RaceController match;
    /**
     * Holds the most recent positive eventCode seen while a shot runs, because the check comes
     * after the loop.
     */
    static int lastEvent;

    @BeforeClass
    public static void boot() throws Exception {
        start(newHome());
        match = ShotScreen.ballState;
    }

    @Before
    public void newMatch() {
        RaceController.setCharacters(0, 1);
        ShotScreen.startLevel(0);
        match.eventCode = 0;
    }

    static void point(int side) {
        // Entering state 4 scores the point for eventSide, as the tests below show.
        match.eventCode = 3;
        match.eventSide = side;
        match.setState(4);
    }

    @Test
    public void aGameGoesToElevenWonByTwo() {
        match.lapCount[0] = 10;
        match.lapCount[1] = 5;
        point(0);
        assertEquals(1, ShotScreen.gamesWon[0]);
        assertEquals(0, match.winner);
        // 10-5 plus one point is 11-5, a lead of two, so the game ends and update returns false.
        assertFalse("the game is over", ShotScreen.update());

        ShotScreen.startLevel(0);
        match.lapCount[0] = 10;
        match.lapCount[1] = 10;
        point(1);
        assertEquals(0, ShotScreen.gamesWon[1]);
        point(0);
        point(0);
        // From 10-10 the score goes to 10-11 and then 12-11, still only one ahead. The next point
        // makes it 13-11 and wins.
        assertEquals("11-11 is not enough", 0, ShotScreen.gamesWon[0]);
        point(0);
        assertEquals(1, ShotScreen.gamesWon[0]);
    }

    @Test
    public void theServeChangesEveryTwoPointsAndEveryPointAtDeuce() {
        assertEquals(0, match.currentSide);
        point(1);
        // setState(1) prepares the next serve, so currentSide is read after it.
        match.setState(1);
        assertEquals(0, match.currentSide);
        point(1);
        match.setState(1);
        assertEquals(1, match.currentSide);
        match.lapCount[0] = 10;
        match.lapCount[1] = 10;
        point(0);
        match.setState(1);
        // With 10-10 set, each further point passes the serve: 11-10 goes to side 0, then 11-11 to
        // side 1.
        assertEquals(0, match.currentSide);
        point(1);
        match.setState(1);
        assertEquals(1, match.currentSide);
    }

    // Starts a shot towards side `to`, two units before the net, x across the table; runs the simulation until it is decided
    static void shot(int to, double x, double z, double vy, double vz, int hits) {
        match.setState(2);
        match.eventCode = 0;
        match.netHit = false;
        lastEvent = 0;
        match.activeSide = to;
        match.phaseCounter = 0;
        match.returnCount = hits;
        match.carPos[0] = fx(x);
        // y runs along the table. A shot to side 1 starts at -2 and moves by +vy; a shot to side 0
        // starts at +2 and moves by -vy.
        match.carPos[1] = fx(to == 1 ? -2 : 2);
        match.carPos[2] = fx(z);
        match.carVel[0] = 0;
        match.carVel[1] = fx(to == 1 ? vy : -vy);
        match.carVel[2] = fx(vz);
        match.carSpin[0] = match.carSpin[1] = 0;
        // The 300-frame cap stops a shot that is never decided from looping forever.
        for (int i = 0; i < 300 && match.state == 2; i++) {
            // Set before every tick so each step uses the same delta and the run repeats exactly.
            FrameClock.frameDelta = 2048;
            match.tick();
            if (match.eventCode > 0)
                lastEvent = match.eventCode;
        }
    }

    static int fx(double d) {
        // Converts to 16.16 and truncates toward zero: 8.6 gives 563609.
        return (int) (d * 65536);
    }

    @Test
    public void faultsGiveThePointToTheRightSide() {
        shot(1, 0, 8.6, 20, 2, 1);
        assertEquals("net", 2, lastEvent);
        assertEquals("the opponent scores the net", 1, match.lapCount[1]);

        shot(1, 0, 9.5, 45, 3, 1);
        assertEquals("out", 3, lastEvent);
        assertEquals(2, match.lapCount[1]);

        shot(0, 6, 9.5, 8, 4, 1);
        assertEquals("double bounce", 4, lastEvent);
        assertEquals("the player let it bounce twice", 3, match.lapCount[1]);

        int played = match.lapCount[0] + match.lapCount[1];
        // With no returns counted, a ball that touches the net is a let (event 1), and the point
        // total stays the same.
        shot(1, 0, 9.1, 20, 1, 0);
        assertEquals("let", 1, lastEvent);
        assertEquals("a let scores nothing", played, match.lapCount[0] + match.lapCount[1]);
    }

}
