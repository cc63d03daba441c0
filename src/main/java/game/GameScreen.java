/*
 * Owns one shared GameCanvas and sends its paint, key, pointer and show/hide callbacks to
 * whichever subclass instance is the active screen. Canvas callbacks only append to a ten-slot
 * event queue. processKeyEvents later drains that queue into handleKeyPress, handleKeyRelease and
 * handlePointerClick, which fold keys into the keyState bitmask. Painting runs from canvas.paint
 * to drawFrame to the subclass paintScreen, and the pause dialog and loading bar are drawn on top.
 * All of this state is static, so every screen shares one input state, one clip stack and one pair
 * of scale factors.
 */
package game;

import com.dorbeno.j2me.game.GameApp;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Top-level renderable screen for the J2ME application - handles canvas, input, and frame rendering.
 */
public
abstract class GameScreen {
    /**
     * Turned on by typing the canvas cheat sequence and off by '#', and only while
     * GameApp.cheatMode is set.
     */
    public static boolean cheatActive      = false;
    public static game.GameScreen activeScreen;
    /**
     * Clip rectangle handed to font drawing; it starts as the full 240x320 screen.
     */
    public static Rect clip                = new Rect(0, 0, 240, 320);
    public static int screenWidth          = 240;
    public static int screenHeight         = 320;
    /**
     * Computed once at class load from the starting height, giving 296; only pointer presses above
     * this row can become taps (see setPointer).
     */
    public static int softKeyY             = GameScreen.screenHeight - 24;
    /**
     * Clips saved by pushClip. It holds five, so pushes must be undone by popClip, or by
     * clearClipStack at the start of each frame.
     */
    private static Rect[] clipStack        = new Rect[5];
    private static int clipDepth           = 0;
    /**
     * 16.16 fixed-point factors written by setScale; 65536 is 1.0, so coordinates pass through
     * unchanged until setScale runs.
     */
    public static int scaleX               = 65536;
    public static int scaleY               = 65536;
    public static int pauseDepth           = 0;
    public boolean running                 = false;
    public static int frameCount           = 0;
    /**
     * Bitmask of held inputs: 1 up, 2 left, 4 right, 8 down, 16 fire or key 5, 32/64/128/256 keys
     * 1/3/7/9, 4096 key 0, 8192 '#', 16384 '*', 32768 and 65536 codes -6 and -7, 0x800 an armed
     * pointer press, 0x20000 any digit.
     */
    public static int keyState             = 0;
    /**
     * Copy of keyState taken at the start of each processKeyEvents, so comparing the two shows
     * which bits changed during that batch.
     */
    public static int prevKeyState         = 0;
    /**
     * Value 0-9 of the last key pressed when it was a digit, otherwise -1.
     */
    public static int digitKey             = -1;
    /**
     * Parallel queue arrays of at most ten events. For pointer events the code packs (x << 16) |
     * y, so (10, 20) is stored as 655380.
     */
    private static int[] keyCodes          = new int[10];
    private static int[] keyTypes          = new int[10];
    private static int keyCount            = 0;
    public static int repaintCount         = 0;
    public static GameCanvas canvas        = null;
    public static int pointerX;
    public static int pointerY;
    /**
     * While true, drawFrame paints the pause dialog and processKeyEvents drops every event except
     * a release of key 5.
     */
    public static boolean pauseOverlay     = false;
    /**
     * Set when a pointer tap pressed key 5, so the next processKeyEvents releases that key.
     */
    private static boolean pointerClicked  = false;

    public static
    void pushClip(Rect rect) {
        // The current clip goes on the stack before it is replaced, so popClip restores clips in
        // reverse order of pushing.
        clipStack[clipDepth++] = game.GameScreen.clip;
        game.GameScreen.clip   = rect;
    }

    public static
    void popClip() {
        if (clipDepth > 0) {
            // Popping an empty stack leaves the clip as it is. The emptied slot is nulled so the
            // stack keeps no old rectangles.
            clip                        = clipStack[clipDepth - 1];
            clipStack[--clipDepth]      = null;
        } //if
    } //popClip

    public static
    void clearClipStack() {
        // Unwinding every level brings back the clip that was current before the first push.
        while (clipDepth > 0)
            popClip();
    } //clearClipStack

    //Dispatches the queued input events to the active screen.
    //Event types: 1/2 = key pressed/released, 3/4 = pointer pressed/released.
    public static
    void processKeyEvents() {
        // Snapshot taken before dispatch, so prevKeyState holds the state left by the previous
        // batch.
        prevKeyState = keyState;
        // A tap in the previous batch pressed key 5. Releasing it here, before new events, makes
        // that synthetic press last exactly one batch.
        if (pointerClicked) {
            pointerClicked = false;
            activeScreen.handleKeyRelease(53);
        } //if
        // Events are handled in arrival order. While the overlay is up, anything but a key-5
        // release is discarded, because keyCount is reset below either way.
        for (int i = 0; i < keyCount; i++)
            if (pauseOverlay)
                switch (keyTypes[i]) {
                    case 2:
                        if (isFireKey(keyCodes[i]))
                            closePauseOverlay();
                        break;
                }
            else
                switch (keyTypes[i]) {
                    case 1:
                        activeScreen.handleKeyPress(keyCodes[i]);
                        break;
                    case 2:
                        activeScreen.handleKeyRelease(keyCodes[i]);
                        break;
                    case 3:
                        // A pointer press only records where it happened; whether it was a tap is
                        // decided on release by comparing positions.
                        setPointer(keyCodes[i] >> 16, keyCodes[i] & 0xFFFF);
                        break;
                    case 4:
                        activeScreen.handlePointerClick(keyCodes[i] >> 16, keyCodes[i] & 0xFFFF);
                        break;
                } //switch
        // Emptying the queue frees room for the canvas callbacks, which drop events once ten are
        // waiting.
        keyCount = 0;
    } //processKeyEvents

    public static
    void setScreen(game.GameScreen screen) {
        // Held keys are cleared so a key held on the old screen does not stay held on the new one.
        if (screen != null)
            clearInput();
        if (activeScreen != null)
            clearInput();
        activeScreen = screen;
    } //setScreen

    public static
    void requestRepaint() {
        // repaint only schedules a paint; tick is the variant that waits for it.
        if (canvas != null)
            canvas.repaint();
    } //requestRepaint

    /**
     * Counts a repaint and paints the canvas immediately.
     */
    public static
    void tick() {
        if (canvas != null) {
            // serviceRepaints blocks until pending paints have run, so drawFrame has finished by
            // the time tick returns.
            repaintCount++;
            canvas.repaint();
            canvas.serviceRepaints();
        } //if
    } //tick

    public static
    int getGameAction(int keyCode) {
        try {
            // Canvas.getGameAction throws for invalid key codes, and a null canvas throws too. The
            // 0 returned then matches none of the game-action cases in the key handlers.
            return canvas.getGameAction(keyCode);
        }
        catch (Exception e) {
            return 0;
        } //catch
    } //getGameAction

    public
    GameScreen() {
        // Only the first GameScreen built creates the canvas; later screens reuse it through the
        // static field.
        if (canvas == null) {
            canvas = new GameCanvas(false) {
                // typing 3662 turns the cheat on, # turns it off
                int[] cheatSequence  = new int[] { '3', '6', '6', '2'};
                // Count of sequence keys matched so far. A wrong key resets it to 0 and is not
                // retried as a first key, so 3,3,6,6,2 does not match.
                int cheatIndex = 0;

                {
                    // The screen size is set to 240x320 whatever the canvas itself reports.
                    setFullScreenMode(true);
                    game.GameScreen.screenWidth  = 240;
                    game.GameScreen.screenHeight = 320;
                } //initializer

                public final
                void paint(Graphics g) {
                    // Painting is skipped while no screen is active.
                    if (game.GameScreen.activeScreen != null)
                        game.GameScreen.activeScreen.drawFrame(g);
                } //paint

                public final
                void keyPressed(int keyCode) {
                    if (GameApp.cheatMode) {
                        // 35 is the '#' key code.
                        if (keyCode == 35) {
                            game.GameScreen.cheatActive = false;
                            cheatIndex                  = 0;
                            System.out.println("Cheat DISABLED");
                        } //if

                        // The sequence only advances while the cheat is off; matching all four
                        // keys turns cheatActive on.
                        if (game.GameScreen.cheatActive == false) {
                            if (keyCode == cheatSequence[cheatIndex])
                                cheatIndex++;
                            else
                                cheatIndex = 0;
                        } //if
                        if (cheatIndex == cheatSequence.length) {
                            game.GameScreen.cheatActive = true;
                            System.out.println("Cheat ACTIVE");
                        } //if
                    } //if

                    // Every press is queued, whether or not it belonged to the cheat sequence; an
                    // eleventh event before a drain is dropped.
                    if (game.GameScreen.getKeyCount() < 10) {
                        game.GameScreen.getKeyCodes()[game.GameScreen.getKeyCount()] = keyCode;
                        game.GameScreen.getKeyTypes()[game.GameScreen.getKeyCount()] = 1;
                        game.GameScreen.addKeyEvent();
                    } //if
                } //keyPressed

                public final
                void keyReleased(int keyCode) {
                    if (game.GameScreen.getKeyCount() < 10) {
                        game.GameScreen.getKeyCodes()[game.GameScreen.getKeyCount()]    = keyCode;
                        game.GameScreen.getKeyTypes()[game.GameScreen.getKeyCount()]    = 2;
                        game.GameScreen.addKeyEvent();
                    } //if
                } //keyReleased

                public final
                void pointerPressed(int x, int y) {
                    if (game.GameScreen.getKeyCount() < 10) {
                        // y must lie in 0..65535, because unpacking takes y from the low 16 bits
                        // and x from the rest.
                        game.GameScreen.getKeyCodes()[game.GameScreen.getKeyCount()]    = (x << 16) | y;
                        game.GameScreen.getKeyTypes()[game.GameScreen.getKeyCount()]    = 3;
                        game.GameScreen.addKeyEvent();
                    } //if
                } //pointerPressed

                public final
                void pointerReleased(int x, int y) {
                    if (game.GameScreen.getKeyCount() < 10) {
                        game.GameScreen.getKeyCodes()[game.GameScreen.getKeyCount()]    = (x << 16) | y;
                        game.GameScreen.getKeyTypes()[game.GameScreen.getKeyCount()]    = 4;
                        game.GameScreen.addKeyEvent();
                    } //if
                } //pointerReleased

                public final
                void hideNotify() {
                    // pauseDepth drops by one on every hide, either through the screen's pauseGame
                    // or through the else branch, and showNotify raises it by one in the same two
                    // ways.
                    if (game.GameScreen.activeScreen != null)
                        game.GameScreen.activeScreen.pauseGame();
                    else
                        game.GameScreen.pauseDepth--;
                    // The superclass is told after the screen has paused; showNotify calls it
                    // before resuming.
                    super.hideNotify();
                } //hideNotify

                public final
                void showNotify() {
                    super.showNotify();
                    if (game.GameScreen.activeScreen != null)
                        game.GameScreen.activeScreen.resumeGame();
                    else
                        game.GameScreen.pauseDepth++;
                } //showNotify
            };
            // Making the canvas current shows it as soon as the first screen is constructed.
            FrameClock.display.setCurrent(canvas);
        } // end if
    } //initializer

    public abstract
    void paintScreen(Graphics g);

    //Blocks until the screen is marked as running.
    public final
    void awaitReady() {
        // Polls every 50 ms until another thread sets running; exceptions from sleep are ignored
        // and the wait goes on.
        while (!running) {
            try {
                Thread.sleep(50L);
            }
            catch (Exception _ex) { }
        } // end while
    } //awaitReady

    /**
     * Computes 16.16 fixed-point scale factors from a source screen size to the actual screen size.
     */
    public static
    void setScale(int sourceWidth, int sourceHeight) {
        // Each factor is target over source in 16.16: the target is shifted 32 bits inside a long
        // and divided by the source shifted 16. For example, 240 over 176 gives 89367, about
        // 1.364. Sources must be non-zero and sizes below 32768 so the int shift holds.
        scaleX = (int)((((long)((screenWidth < 0) ? -(-screenWidth << 16) : (screenWidth << 16))) << 16)
                       / ((sourceWidth < 0) ? -(-sourceWidth << 16) : (sourceWidth << 16)));
        scaleY = (int)((((long)((screenHeight < 0) ? -(-screenHeight << 16) : (screenHeight << 16))) << 16)
                       / ((sourceHeight < 0) ? -(-sourceHeight << 16) : (sourceHeight << 16)));
    } //setScale

    // Scale coord to target-screen.
    // Return coord.
    public static
    int toScreenX(int x) {
        // x is turned into 16.16 and multiplied by the scale on magnitudes, with the sign put back
        // afterwards. With scale 131072 (2.0), x = -3 gives fx -196608, a product of -393216 and a
        // result of -6.
        int fx     = (x < 0) ? -(-x << 16) : (x << 16);
        int scaled = (((scaleX ^ fx) & 0x80000000) != 0) ? -(int)(((long)-scaleX * fx) >> 16)
                                                        : (int)(((long)scaleX * fx) >> 16);
        // Shifting the magnitude, not the signed value, rounds toward zero: -1.5 becomes -1 rather
        // than -2.
        if (scaled < 0)
            return -(-scaled >> 16);
        return scaled >> 16;
    } //toScreenX

    // Scale coord to target-screen.
    // Return coord.
    public static
    int toScreenY(int y) {
        // Same steps as toScreenX, using scaleY.
        int fy     = (y < 0) ? -(-y << 16) : (y << 16);
        int scaled = (((scaleY ^ fy) & 0x80000000) != 0) ? -(int)(((long)-scaleY * fy) >> 16)
                                                        : (int)(((long)scaleY * fy) >> 16);
        if (scaled < 0)
            return -(-scaled >> 16);
        return scaled >> 16;
    } //toScreenY

    //Renders one frame: the screen itself, then the paused overlay and the loading bar when needed.
    public final
    void drawFrame(Graphics g) {
        // Nothing is drawn until the screen has been marked running.
        if (!running)
            return;
        // Drops clips pushed in earlier frames, so each frame starts from the base clip.
        clearClipStack();

        try {
            // An exception in the subclass painter is printed, and the overlays and the frame
            // counter still run.
            paintScreen(g);
        }
        catch (Exception err) {
            err.printStackTrace();
        } //catch

        if (pauseOverlay)
            drawPauseOverlay(g);
        if (FrameClock.loadingVisible) {
            drawLoadingBar(g);
            // loadingDrawn records whether the bar appeared in the latest frame.
            FrameClock.loadingDrawn = true;
        }
        else
            FrameClock.loadingDrawn = false;
        frameCount++;
    } //drawFrame

    public
    void handleKeyPress(int keyCode) {
        if (!running)
            return;
        // Any key press clears FrameClock.inputPending and digitKey; digitKey is set again below
        // only for '0' to '9'.
        FrameClock.inputPending = false;
        digitKey                = -1;

        if ((keyCode >= '0') && (keyCode <= '9')) {
            digitKey    = keyCode - '0';
            keyState    |= 0x20000;
        } //if
        if (keyCode == -6)
            keyState |= 32768;
        if ((keyCode == -7) || (keyCode == -7))
            keyState |= 65536;

        try {
            // A game action and a number key can set the same bit: '2' and UP both set 1, so
            // holding either one reads as up.
            switch (getGameAction(keyCode)) {
                case Canvas.LEFT:
                    keyState |= 2;
                    break;
                case Canvas.RIGHT:
                    keyState |= 4;
                    break;
                case Canvas.UP:
                    keyState |= 1;
                    break;
                case Canvas.DOWN:
                    keyState |= 8;
                    break;
                case Canvas.FIRE:
                    keyState |= 16;
                    break;
            } //switch

            // Keypad layout: 2, 4, 6 and 8 reuse the direction bits and 5 the fire bit, while 1,
            // 3, 7, 9, 0, '#' and '*' get bits of their own.
            switch (keyCode) {
                case 42:
                    keyState |= 16384;
                    break;
                case 35:
                    keyState |= 8192;
                    break;
                case 48:
                    keyState |= 4096;
                    break;
                case 49:
                    keyState |= 32;
                    break;
                case 50:
                    keyState |= 1;
                    break;
                case 51:
                    keyState |= 64;
                    break;
                case 52:
                    keyState |= 2;
                    break;
                case 53:
                    keyState |= 16;
                    break;
                case 54:
                    keyState |= 4;
                    break;
                case 55:
                    keyState |= 128;
                    break;
                case 56:
                    keyState |= 8;
                    break;
                case 57:
                    keyState |= 256;
                    break;
                default:
                    break;
            } //switch
        }
        catch (Exception err) {
        } //catch
    } //handleKeyPress

    public
    void handleKeyRelease(int keyCode) {
        if (!running)
            return;
        // Each negative mask is the complement of a press bit, for example -17 is ~16. Here -33281
        // is ~(32768 | 512), and -66561 below is ~(65536 | 1024), so these releases also clear 512
        // and 1024.
        if (keyCode == -6)
            keyState &= -33281;
        if ((keyCode == -7) || (keyCode == -7))
            keyState &= -66561;
        // Any digit release clears the shared 0x20000 bit, even if another digit is still held.
        if ((keyCode >= '0') && (keyCode <= '9'))
            keyState &= -131073;
        try {
            switch (getGameAction(keyCode)) {
                case Canvas.LEFT:
                    keyState &= -3;
                    break;
                case Canvas.RIGHT:
                    keyState &= -5;
                    break;
                case Canvas.UP:
                    keyState &= -2;
                    break;
                case Canvas.DOWN:
                    keyState &= -9;
                    break;
                case Canvas.FIRE:
                    keyState &= -17;
                    break;
            } //switch
            // Releasing '2' clears bit 1 even if UP is still held, since the two share that bit.
            switch (keyCode) {
                case 42:
                    keyState &= -16385;
                    break;
                case 35:
                    keyState &= -8193;
                    break;
                case 48:
                    keyState &= -4097;
                    break;
                case 49:
                    keyState &= -33;
                    break;
                case 50:
                    keyState &= -2;
                    break;
                case 51:
                    keyState &= -65;
                    break;
                case 52:
                    keyState &= -3;
                    break;
                case 53:
                    keyState &= -17;
                    break;
                case 54:
                    keyState &= -5;
                    break;
                case 55:
                    keyState &= -129;
                    break;
                case 56:
                    keyState &= -9;
                    break;
                case 57:
                    keyState &= -257;
            } //switch
        }
        catch (Exception err) {
        } //catch
    } //handleKeyRelease

    public static
    void setPointer(int x, int y) {
        // The press position is kept for handlePointerClick to compare against.
        pointerX    = x;
        pointerY    = y;
        // Only presses above the soft-key row (y < 296 on a 320-high screen) arm a tap.
        if (y < softKeyY)
            keyState |= 0x800;
    } //setPointer

    /**
     * A pointer release within 3 pixels of where it was pressed acts as pressing key 5;
     * the next frame lets it go.
     */
    public final
    void handlePointerClick(int x, int y) {
        // Each axis must move less than 3 pixels. After a press at (100, 150), a release at (102,
        // 151) is a tap but one at (104, 150) is not.
        if ((Math.abs(pointerX - x) < 3) && (Math.abs(pointerY - y) < 3))
            if ((keyState & 0x800) != 0) {
                handleKeyPress(53);
                pointerClicked = true;
            } //if
        // The arm bit is cleared on every release, tap or not.
        keyState &= ~0x800;
    } //handlePointerClick

    public final
    void pauseGame() {
        // Clearing input means no key stays marked as held across the pause.
        pauseDepth--;
        if (FrameClock.app != null)
            FrameClock.app.pauseGame();
        clearInput();
    } //pauseGame

    public final
    void resumeGame() {
        // cancelPending sets the pending track to -1, which SoundPlayer.applyPending treats as a
        // stop.
        if (pauseOverlay)
            SoundPlayer.cancelPending(0);
        pauseDepth++;
        clearInput();
    } //resumeGame

    public static
    void clearInput() {
        keyState        = 0;
        digitKey        = -1;
        prevKeyState    = 0;
    } //clearInput

    public static
    void showPauseOverlay() {
        pauseOverlay = true;
    } //showPauseOverlay

    public static
    void closePauseOverlay() {
        // FrameClock.app must already be set by the time the overlay is closed.
        pauseOverlay    = false;
        FrameClock.app.restoreScreen();
    } //closePauseOverlay

    public static
    boolean isFireKey(int keyCode) {
        // Code 53 is the '5' key, the only key that closes the pause overlay.
        if (keyCode == 53)
            return true;
        return false;
    } //isFireKey

    public static
    void drawPauseOverlay(Graphics g) {
        // ProgressBar.draw narrows the clip and sets clipDirty, so the clip is widened back to
        // cover the whole screen first.
        if (AnimSprite.clipDirty) {
            g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
            AnimSprite.clipDirty = false;
        } //if

        g.setColor(0);
        // Black lines on every second row darken the frame while leaving the game visible between
        // them.
        for (int line = 0; line < screenHeight; line += 2)
            g.drawLine(0, line, screenWidth, line);

        if (Fonts.font != null) {
            short bodyWidth = Fonts.font.getWidth("" + Strings.get(0) + "");
            short infoWidth = Fonts.font.getWidth("" + Strings.get(1) + "");
            // The box is 16 pixels wider than the longer text and centred. Texts 100 and 80 wide
            // give width 116 at x = 62.
            int maxWidth    = ((bodyWidth > infoWidth) ? bodyWidth : infoWidth) + 16;
            int dialogHeight = Fonts.font.getHeight() * 2;
            int dialogX      = (screenWidth - maxWidth) / 2;
            int dialogY      = (screenHeight / 2) - Fonts.font.getHeight();

            g.setColor(13004800);
            g.fillRect(dialogX, dialogY - 4, maxWidth, dialogHeight + 8);
            g.setColor(16711680);
            g.drawRect(dialogX, dialogY - 4, maxWidth, dialogHeight + 8);
            // A second outline one pixel outside the first makes a two-pixel border.
            g.drawRect(dialogX - 1, dialogY - 5, maxWidth + 2, dialogHeight + 10);

            // The first string sits on the box's top line and the second one line lower, at the
            // screen's vertical centre.
            Fonts.font.drawString(g, "" + Strings.get(0) + "", (screenWidth - bodyWidth) / 2, dialogY,
                                  clip);
            Fonts.font.drawString(g, "" + Strings.get(1) + "", (screenWidth - infoWidth) / 2, screenHeight / 2,
                                  clip);
        } //if
    } //drawPauseOverlay

    public static
    void drawLoadingBar(Graphics g) {
        if (AnimSprite.clipDirty) {
            g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
            AnimSprite.clipDirty = false;
        } //if

        if (Fonts.font != null) {
            String text     = Strings.get(5) + "...";
            short textWidth = Fonts.font.getWidth(text);
            // A font 12 pixels high gives barHeight 14 and topY 306, so the white band starts at
            // 302 and the text at 307.
            int barHeight   = Fonts.font.getHeight() + 2;
            int topY        = screenHeight - barHeight;

            g.setColor(16777215);
            g.fillRect(0, topY - 4, screenWidth, barHeight + 8);
            g.setColor(0);
            // Two-pixel black rule along the band's top edge.
            g.fillRect(0, topY - 4, screenWidth, 2);
            Fonts.font.drawString(g, text, (screenWidth - textWidth) / 2,
                                  topY + ((barHeight - Fonts.font.getHeight()) / 2), clip);
        } //if
    } //drawLoadingBar

    // Return the number of queued input events.
    public static
    int getKeyCount() {
        return keyCount;
    }

    // Return the queued key codes.
    public static
    int[] getKeyCodes() {
        // The live array is returned; canvas callbacks write into it directly at index
        // getKeyCount().
        return keyCodes;
    }

    // Return the queued event types.
    public static
    int[] getKeyTypes() {
        return keyTypes;
    }

    // Count one more queued input event.
    // Return the new count.
    public static
    int addKeyEvent() {
        // Callers fill the slot first, then call this to commit it.
        return ++keyCount;
    }
}
