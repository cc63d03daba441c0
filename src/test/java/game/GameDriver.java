package game;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the game in MicroEmulator's headless host in this JVM and plays it
 * through the canvas, as a player's keys would.
 */
public final class GameDriver {
    /**
     * Key codes sent to the canvas; digits and '#' are passed as their char codes.
     */
    public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    // Starts the MIDlet with the JAD's properties plus the given lines, its RMS in home
    public static void start(File home, String... jadLines) throws Exception {
        // MenuTest looks for the record stores under this directory's .microemulator folder.
        System.setProperty("user.home", home.getPath());
        File jad = new File(home, "game.jad");
        FileWriter out = new FileWriter(jad);
        // The path is relative to the working directory, so the tests must run from the project
        // root.
        out.write(new String(Files.readAllBytes(new File("src/main/jad/tabletennis.jad").toPath()), "UTF-8"));
        // The base JAD must end in a newline, or the first added line joins its last line.
        for (String line : jadLines)
            out.write(line + "\n");
        out.close();
        final String[] args = {"--usesystemclassloader", "--rms", "file", "com.dorbeno.j2me.game.GameApp",
                "--propertiesjad", jad.getPath()};
        Thread host = new Thread() {
            public void run() {
                Headless.main(args);
            }
        };
        // A daemon thread, so the emulator never keeps the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        waitFor("the game to load", new Condition() {
            public boolean holds() {
                return FrameClock.ready;
            }
        }, 30000);
    }

    public static File newHome() throws Exception {
        return Files.createTempDirectory("tabletennis").toFile();
    }

    public interface Condition {
        boolean holds();
    }

    /**
     * Polls every 10 ms and fails with the description once millis have passed; a condition that
     * already holds returns at once.
     */
    public static void waitFor(String what, Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    public static void frames(int n) {
        // Counts n more frames from now. It fails after 5 s, so the game clock must be running.
        final int target = GameScreen.frameCount + n;
        waitFor(n + " frames", new Condition() {
            public boolean holds() {
                return GameScreen.frameCount >= target;
            }
        }, 5000);
    }

    /**
     * An interrupt is swallowed, and the sleep may then end early.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
        }
    }

    // Presses and releases a key on the game's canvas, each held for a few frames
    public static void key(int code) {
        press(code);
        release(code);
    }

    public static void keys(int... codes) {
        for (int i = 0; i < codes.length; i++)
            key(codes[i]);
    }

    public static void press(int code) {
        send("keyPressed", code);
        frames(2);
    }

    public static void release(int code) {
        send("keyReleased", code);
        frames(2);
    }

    // Hands a key event to the canvas at the start of a frame
    public static void send(String event, int code) {
        frames(1);
        try {
            // Looks up the public method by name on the canvas's runtime class; a wrong name fails
            // the test as a RuntimeException.
            Method m = GameScreen.canvas.getClass().getMethod(event, int.class);
            m.setAccessible(true);
            m.invoke(GameScreen.canvas, code);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    // Touches the canvas at a point and lifts the finger there
    public static void tap(int x, int y) {
        for (String event : new String[] {"pointerPressed", "pointerReleased"}) {
            frames(1);
            try {
                Method m = GameScreen.canvas.getClass().getMethod(event, int.class, int.class);
                m.setAccessible(true);
                m.invoke(GameScreen.canvas, x, y);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            // Two frames after both the press and the lift, as key() does.
            frames(2);
        }
    }

    // From the title screen, with sound on, to a quick match of the first two players at the first venue
    public static void quickMatch() {
        toMainMenu();
        quickMatchFromMenu();
    }

    public static void toMainMenu() {
        key(FIRE);
        waitScreen(Fonts.alertScreen);
        key(SOFT_LEFT);
        waitScreen(MainMenu.mainMenu);
    }

    public static void quickMatchFromMenu() {
        key(FIRE);
        waitScreen(MainMenu.startMenu);
        key(FIRE);
        waitScreen(MainMenu.resultScreen);
        key(FIRE);
        // Portrait phase 1 must be reached before the two FIREs pick the first two players.
        waitFor("the portraits", new Condition() {
            public boolean holds() {
                return MemoryGameScreen.phase == 1;
            }
        }, 5000);
        keys(FIRE, FIRE);
        waitScreen(MainMenu.levelScreen);
        key(FIRE);
        waitScreen(Fonts.alertScreen);
        key(SOFT_LEFT);
        waitFor("the match", new Condition() {
            public boolean holds() {
                // Screen 2 with match state 0 is the point every match test starts from.
                return com.dorbeno.j2me.game.GameApp.screen == 2 && ShotScreen.ballState.state == 0;
            }
        }, 5000);
    }

    public static MainMenu menu() {
        return MainMenu.instance;
    }

    public static void waitScreen(final BaseScreen screen) {
        waitFor("screen " + screen, new Condition() {
            public boolean holds() {
                // Matches only when the screen is current and inputMode is 1, so a screen still in
                // transition does not count.
                return menu().currentScreen == screen && menu().inputMode == 1;
            }
        }, 5000);
    }

    // Waits until the menus' current screen has settled and takes item actions
    public static void settle() {
        waitFor("the menu to settle", new Condition() {
            public boolean holds() {
                // A null nextScreen means no screen change is pending.
                return menu().nextScreen == null && menu().inputMode == 1;
            }
        }, 5000);
    }

    public static Item selectedItem() {
        // Valid only while the current screen is a SelectionPanel; otherwise the cast throws.
        return ((SelectionPanel) menu().currentScreen).selectedItem();
    }

    public static String label(Item item) {
        // Assumes the item's label is a TextLabel.
        return ((TextLabel) item.label).text;
    }
}
