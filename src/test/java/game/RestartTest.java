/*
 * Checks that a match left by quitting and the chosen language are both kept across a restart. The
 * first start switches the menus to Spanish, plays a quick match until a point is scored, records
 * the score and opponent, and quits. A second emulator then runs the game's classes in a new class
 * loader, so its statics start fresh and only the record stores carry state over. The test reaches
 * that second instance only through reflection: get reads its fields and keyTo sends key events to
 * its canvas. Both helpers need second to be set first.
 */
package game;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

import static game.GameDriver.*;
import static org.junit.Assert.*;

/**
 * A match left by quitting the app, and the chosen language, come back when
 * the app is started again: the second start runs in a class loader of its
 * own, reading the first one's record stores.
 */
public class RestartTest {
    /**
     * Set partway through the test; get and keyTo only work after that.
     */
    static ClassLoader second;

    @Test
    public void savedMatchAndLanguageSurviveARestart() throws Exception {
        start(newHome());
        toMainMenu();
        keys(DOWN, FIRE);
        settle();
        keys(DOWN, DOWN, FIRE);
        settle();
        keys(DOWN, FIRE);
        settle();
        key(SOFT_RIGHT);
        waitScreen(MainMenu.mainMenu);
        // The menu keys above changed the language, and the language code is the evidence.
        assertEquals("es", Strings.getLanguageCode());
        quickMatchFromMenu();
        final RaceController match = ShotScreen.ballState;
        sleep(1100);
        keys(FIRE, FIRE);
        waitFor("a point", new Condition() {
            public boolean holds() {
                return match.state == 4;
            }
        }, 20000);
        // Score and opponent are copied before quitting so they can be compared with what the
        // second start restores.
        int[] score = {match.lapCount[0], match.lapCount[1]};
        int opponent = RaceController.playerCharacter[1];
        key(SOFT_LEFT);
        keys(DOWN, FIRE);
        waitScreen(MainMenu.mainMenu);
        keys(UP, FIRE);
        waitScreen(Fonts.alertScreen);
        send("keyPressed", FIRE);
        sleep(1000);

        File classes = new File("target/classes");
        // The jar or folder that holds the emulator classes, found from the code source of its
        // headless entry class.
        File host = new File(org.microemu.app.Headless.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The parent is the system loader's parent, so neither the game nor the emulator classes
        // are shared with the test, and the second start gets its own statics.
        second = new URLClassLoader(new URL[] {classes.toURI().toURL(), host.toURI().toURL()}, ClassLoader.getSystemClassLoader().getParent());
        // "--rms file" asks for record stores kept in files, which the second start reads back
        // from the first.
        final Object[] args = {new String[] {"--usesystemclassloader", "--rms", "file", "com.dorbeno.j2me.game.GameApp",
                "--propertiesjad", new File(System.getProperty("user.home"), "game.jad").getPath()}};
        Thread thread = new Thread() {
            public void run() {
                try {
                    // Any failure is only printed, so a start that breaks shows up as the wait
                    // below timing out.
                    second.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null, args);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        // Lets code in the second instance that resolves classes through the context loader find
        // its own copies.
        thread.setContextClassLoader(second);
        thread.start();
        waitFor("the second start", new Condition() {
            public boolean holds() {
                // get rethrows lookup failures as RuntimeException.
                return Boolean.TRUE.equals(get("game.FrameClock", "ready"));
            }
        }, 30000);
        assertEquals("es", second.loadClass("game.Strings").getMethod("getLanguageCode").invoke(null));
        keyTo(FIRE);
        keyTo(SOFT_LEFT);
        sleep(1500);
        // A visible continue item means the restarted menu found the saved match.
        assertEquals(Boolean.FALSE, get("game.MainMenu", "continueItem", "hidden"));
        keyTo(FIRE);
        waitFor("the match again", new Condition() {
            public boolean holds() {
                return Integer.valueOf(2).equals(get("com.dorbeno.j2me.game.GameApp", "screen"));
            }
        }, 5000);
        int[] laps = (int[]) get("game.ShotScreen", "ballState", "lapCount");
        assertEquals(score[0], laps[0]);
        assertEquals(score[1], laps[1]);
        assertEquals(opponent, ((int[]) get("game.RaceController", "playerCharacter"))[1]);
        assertEquals(0, get("game.ShotScreen", "levelIndex"));
        String grid = "game.MemoryGameScreen";
        // The grid is four columns wide, so the index is row * 4 + col; row 1, col 2 gives 6.
        assertEquals(get(grid, "cursorIndex"), (Integer) get(grid, "cursorRow") * 4 + (Integer) get(grid, "cursorCol"));
        assertEquals(get(grid, "pairIndex"), (Integer) get(grid, "pairRow") * 4 + (Integer) get(grid, "pairCol"));
    }

    // A static field of the second start, or a field of it
    static Object get(String className, String... names) {
        try {
            Object value = null;
            Class type = second.loadClass(className);
            for (int i = 0; i < names.length; i++) {
                Field f = (value == null ? type : value.getClass()).getDeclaredField(names[i]);
                f.setAccessible(true);
                value = f.get(value);
            }
            return value;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    // Presses and releases a key on the second start's canvas
    static void keyTo(int code) throws Exception {
        // getMethod finds only public methods. setAccessible still allows the call when the canvas
        // class itself is not public.
        Object canvas = get("game.GameScreen", "canvas");
        for (String event : new String[] {"keyPressed", "keyReleased"}) {
            Method m = canvas.getClass().getMethod(event, int.class);
            m.setAccessible(true);
            m.invoke(canvas, code);
            sleep(300);
        }
    }
}
