/*
 * Pauses the MIDlet mid rally by calling pauseApp directly and checks that the music track becomes
 * -1 and the ball's position stops changing. It then resumes with startApp and checks that only
 * the 5 key lifts the pause overlay and restarts both music and play.
 */
package game;

import org.junit.Test;

import static game.GameDriver.*;
import static org.junit.Assert.*;

/** The MIDlet paused by its host in a rally: play and music stop, then go on once 5 is pressed. */
public class InterruptionTest {

    @Test
    public void hiddenGamePausesAndAsksForFive() throws Exception {
        start(newHome());
        quickMatch();
        final RaceController match = ShotScreen.ballState;
        sleep(1100);
        keys(FIRE, FIRE);
        assertEquals(2, match.state);
        assertEquals(4, SoundPlayer.currentTrack);
        ((com.dorbeno.j2me.game.GameApp) FrameClock.app).pauseApp();
        assertTrue(FrameClock.paused);
        assertEquals("the music stops", -1, SoundPlayer.currentTrack);
        int ball = match.carPos[1];
        sleep(300);
        assertEquals("play stops", ball, match.carPos[1]);

        ((com.dorbeno.j2me.game.GameApp) FrameClock.app).startApp();
        assertTrue("the paused overlay", GameScreen.pauseOverlay);
        keys(FIRE, LEFT);
        assertEquals("other keys wait", ball, match.carPos[1]);
        key('5');
        assertFalse(GameScreen.pauseOverlay);
        waitFor("the music again", new Condition() {
            public boolean holds() {
                return SoundPlayer.currentTrack == 4;
            }
        }, 3000);
        frames(5);
        // Within five frames the ball may already have ended the point, so a changed match state
        // also counts as play going on.
        assertTrue("play goes on", ball != match.carPos[1] || match.state != 2);
    }
}
