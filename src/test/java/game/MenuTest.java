/*
 * Walks one game instance through its menus in a fixed order. All steps share the host started
 * once in boot, and each begins on the screen the previous one left, which is why the runner sorts
 * them by name. Steps send keys and taps, then wait on the menu's current screen and input mode
 * before asserting.
 */
package game;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.dorbeno.j2me.game.GameApp;

import static game.GameDriver.*;
import static org.junit.Assert.*;

/** Start, main menu, options, info and quit, as a player goes through them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Temporary user home shared by all steps; the last step finds the emulator's record store
     * under it.
     */
    static File home;

    @BeforeClass
    public static void boot() throws Exception {
        home = newHome();
        start(home);
    }

    @Test
    public void a_startShowsTitleThenAsksForSound() {
        assertEquals(0, GameApp.screen);
        assertEquals(2, Strings.count);
        assertNotNull(menu().girlImage);
        key(FIRE);
        waitScreen(Fonts.alertScreen);
        assertEquals(1, GameApp.screen);
        assertEquals(18, menu().dialogNoCommand);
        key(SOFT_LEFT);
        waitScreen(MainMenu.mainMenu);
        assertTrue(MainMenu.soundEnabled);
        frames(2);
        assertEquals(0, SoundPlayer.currentTrack);
    }

    @Test
    public void b_mainMenuMovesAndOpensItems() {
        assertTrue("no saved match: no Continue", MainMenu.continueItem.hidden);
        assertEquals("PLAY", label(selectedItem()));
        key(DOWN);
        assertEquals("OPTIONS", label(selectedItem()));
        key(UP);
        key(FIRE);
        waitScreen(MainMenu.startMenu);
        key(SOFT_RIGHT);
        waitScreen(MainMenu.mainMenu);
        for (int i = 0; i < 2; i++) {
            // Taps a fixed point that opens the start menu, twice, to check the menu still answers
            // touch after coming back.
            tap(120, 150);
            waitScreen(MainMenu.startMenu);
            key(SOFT_RIGHT);
            waitScreen(MainMenu.mainMenu);
        }
    }

    @Test
    public void c_optionsToggleSoundSetVolumeAndLanguage() throws Exception {
        keys(DOWN, FIRE);
        settle();
        SelectionPanel options = (SelectionPanel) menu().currentScreen;
        assertEquals("OPTIONS", label((Item) options.items.elementAt(0)));
        // The first entry carries the screen's title text and selection starts on entry 1, whose
        // FIRE presses flip the sound and the icon frame.
        assertEquals(1, options.selected);
        AnimPlayer icon = (AnimPlayer) get(MainMenu.class, "soundIcon");
        key(FIRE);
        assertFalse(SoundPlayer.soundEnabled);
        assertEquals(1, icon.frame);
        key(FIRE);
        assertTrue(SoundPlayer.soundEnabled);
        assertEquals(0, icon.frame);
        // Volume moves in steps of 10: two LEFT presses reach 80, so it began at 100;
        // defaultVolume matches only after the two-frame wait.
        keys(DOWN, LEFT, LEFT);
        assertEquals(80, SoundPlayer.musicVolume);
        frames(2);
        assertEquals(80, SoundPlayer.defaultVolume);
        key(RIGHT);
        assertEquals(90, SoundPlayer.musicVolume);
        keys(DOWN, FIRE);
        settle();
        assertEquals(Strings.names[0], label(selectedItem()));
        keys(DOWN, FIRE);
        // Choosing the second language relabels the options entries in place, so the same screen
        // object now reads OPCIONES.
        waitFor("the options menu in Spanish", new Condition() {
            public boolean holds() {
                return "es".equals(Strings.getLanguageCode()) && menu().inputMode == 1;
            }
        }, 5000);
        assertEquals("es", Strings.getLanguageCode());
        assertSame(options, menu().currentScreen);
        assertEquals("OPCIONES", label((Item) options.items.elementAt(0)));
        // English is restored before leaving, since later steps compare English labels.
        keys(DOWN, DOWN, FIRE);
        settle();
        key(FIRE);
        settle();
        assertEquals("en", Strings.getLanguageCode());
        key(SOFT_RIGHT);
        waitScreen(MainMenu.mainMenu);
        assertEquals("PLAY", label(selectedItem()));
    }

    @Test
    public void d_infoShowsControlsHelpAboutAndCredits() {
        keys(DOWN, DOWN, FIRE);
        waitScreen(MainMenu.infoMenu);
        key(FIRE);
        settle();
        ScrollScreen controls = (ScrollScreen) menu().currentScreen;
        // The controls text is taller than the page, so holding DOWN for half a second must move
        // the slider.
        assertTrue(controls.dialog.frame.height > controls.bounds.height);
        press(DOWN);
        sleep(500);
        release(DOWN);
        assertTrue("the controls scroll", controls.slider.value > 0);
        key(SOFT_RIGHT);
        waitScreen(MainMenu.infoMenu);
        keys(DOWN, FIRE);
        settle();
        assertNotSame(controls, menu().currentScreen);
        assertTrue(menu().currentScreen instanceof ScrollScreen);
        key(SOFT_RIGHT);
        waitScreen(MainMenu.infoMenu);
        keys(DOWN, DOWN, FIRE);
        waitScreen(MainMenu.creditsScreen);
        // The credits return to the Info menu on their own; the long limit covers their whole run.
        waitFor("the credits to end", new Condition() {
            public boolean holds() {
                return menu().currentScreen == MainMenu.infoMenu;
            }
        }, 90000);
        key(SOFT_RIGHT);
        waitScreen(MainMenu.mainMenu);
        keys(DOWN, DOWN, DOWN, FIRE);
        settle();
        ScrollScreen about = (ScrollScreen) menu().currentScreen;
        assertTrue(text(about.dialog).indexOf("V1.0.0") >= 0);
        key(SOFT_RIGHT);
        waitScreen(MainMenu.mainMenu);
    }

    @Test
    public void e_quitAsksThenSavesAndEnds() {
        // Records the options file's size before quitting, so a larger file afterwards shows the
        // save happened.
        final File options = new File(new File(home, ".microemulator").listFiles()[0], "options.rs");
        final long before = options.length();
        keys(UP, FIRE);
        waitScreen(Fonts.alertScreen);
        key(SOFT_RIGHT);
        waitScreen(MainMenu.mainMenu);
        keys(UP, FIRE);
        waitScreen(Fonts.alertScreen);
        // Only the press is sent: once the app ends the frame count stops, and release would wait
        // for frames that never come and time out.
        send("keyPressed", FIRE);
        waitFor("the options to be saved", new Condition() {
            public boolean holds() {
                return options.length() > before;
            }
        }, 5000);
        sleep(300);
        int frame = GameScreen.frameCount;
        sleep(300);
        assertEquals("the clock stopped", frame, GameScreen.frameCount);
    }

    /**
     * Reads a static field of the given class, private or not.
     */
    static Object get(Class c, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Joins the second element of each array in the dialog's private entries vector; any
     * reflection failure is rethrown unchecked.
     */
    static String text(Dialog dialog) {
        StringBuffer all = new StringBuffer();
        try {
            java.util.Vector entries = (java.util.Vector) getField(dialog, "entries");
            for (int i = 0; i < entries.size(); i++)
                all.append(((Object[]) entries.elementAt(i))[1]);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return all.toString();
    }

    /**
     * Finds only fields declared on the object's own class, not on a superclass.
     */
    static Object getField(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
