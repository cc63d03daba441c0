package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet base and the game's clock: a thread that runs the game's
 * initialisation once, then reads the keys, updates the game and plays the
 * queued music every frame. Frame times are kept in milliseconds and in
 * 16.16 fixed-point seconds.
 */
public abstract class FrameClock extends MIDlet implements Runnable {
    public static FrameClock app;
    public static Object midlet;
    public static Display display;

    public static int frameDelta = 0;
    public static int tickDelta = 0;
    public static int frameTime = 0;
    public static int elapsed = 0;
    public static int frameTicks = 0;

    public static boolean started = false;
    public static boolean paused = false;
    public static boolean ready = false;
    public static boolean loadingVisible = false;
    public static boolean loadingDrawn = false;
    public static boolean inputPending = false;

    /**
     * 33 ms per frame gives about 30 frames a second.
     */
    private static final int frameLength = 33;
    /**
     * A frame never counts more than 100 ms, so a stall or a clock jump cannot move the game by a
     * large step.
     */
    private static final int maxFrameLength = 100;
    private static final int splashTime = 1000;
    private static long lastTime = 0;
    private static boolean running = false;

    protected FrameClock() {
        app = this;
        midlet = this;
        display = Display.getDisplay(this);
    }

    public abstract void initGame();

    public abstract void update();

    public abstract void pauseGame();

    public abstract void restoreScreen();

    public void destroyApp(boolean unconditional) {
        running = false;
    }

    // Starts the thread that initialises the game and then runs it
    public final void startClock() {
        running = true;
        loadingVisible = true;
        new Thread(this).start();
    }

    public final void run() {
        // initGame runs on this thread. Until ready is set, Fonts paints only the logo.
        initGame();
        started = true;
        ready = true;
        loadingVisible = false;
        // The timer is reset so the time spent loading is not counted as the first frame.
        resetTimer();
        while (running) {
            long now = System.currentTimeMillis();
            int ms = (int) (now - lastTime);
            lastTime = now;
            ms = ms < 0 ? 0 : (ms > maxFrameLength ? maxFrameLength : ms);
            frameTime = elapsed = frameTicks = ms;
            // Milliseconds in 16.16 seconds: 33 ms gives (33 << 16) / 1000 = 2162, and the 100 ms
            // maximum gives 6553, well within an int.
            frameDelta = tickDelta = (ms << 16) / 1000;
            if (!paused) {
                try {
                    GameScreen.processKeyEvents();
                    // While the pause overlay is up, only the screen is ticked and the game is not
                    // updated.
                    if (GameScreen.pauseOverlay)
                        GameScreen.tick();
                    else
                        update();
                    SoundPlayer.applyPending();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            loadingVisible = false;
            // The thread sleeps for the rest of the frame, but always at least 5 ms, so other
            // threads get time even when a frame overruns.
            long wait = frameLength - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait < 5 ? 5 : wait);
            } catch (InterruptedException ex) {
            }
        }
    }

    // Shows the current screen (the logo during loading) and keeps it up for a moment
    public final void showSplash() {
        GameScreen.tick();
        try {
            // The calling thread is blocked for splashTime, one second.
            Thread.sleep(splashTime);
        } catch (InterruptedException ex) {
        }
    }

    public final void fail(int code) {
        System.out.println("Initialisation failed, code " + code);
    }

    // Saves and ends the MIDlet
    public static void exit() {
        // destroyApp ends the clock loop before the MIDlet reports itself destroyed.
        app.destroyApp(true);
        app.notifyDestroyed();
    }

    // Shows the loading bar while a screen changes
    public static void beginTransition() {
        loadingVisible = true;
    }

    // A screen change may take long: the next frame starts from here
    public static void endTransition() {
        resetTimer();
    }

    public static void resetTimer() {
        lastTime = System.currentTimeMillis();
    }

    public static void reset() {
        resetTimer();
        frameDelta = tickDelta = 0;
    }

    public static void refresh() {
        reset();
    }

    // Stopping a player can block: the time is not counted as a frame
    public static void resetSound() {
        resetTimer();
    }

    public static void flush() {
        collectGarbage();
    }

    public static void clearCache() {
        collectGarbage();
    }

    public static void collectGarbage() {
        System.gc();
    }
}
