package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu engine MainMenu builds on: the shared fonts, the screen history,
 * timed events and item slides, the yes/no dialog and the soft keys.
 * Left soft key (-6) selects when menuFlags bit 2 is set, right soft key
 * (-7) goes back when bit 1 is set; they add key bits 0x200 and 0x400.
 */
public class Fonts extends GameScreen implements SceneListener {
    public static TextRenderer displayFont;
    public static TextRenderer gameFont;
    // The two fonts under the names the screens read: body text and titles
    public static TextRenderer font;
    public static TextRenderer bodyFont;
    public static TextRenderer actionFont;
    public static TextRenderer fontLarge;
    public static TextRenderer titleFont;
    public static TextRenderer labelFont;
    public static TextRenderer fontSmall;
    // Soft-key icons
    public static AnimSprite iconAnim;
    // Where timed events are posted
    public static Fonts eventQueue;
    // The yes/no dialog
    public static Dialog alertScreen = new Dialog();

    public BaseScreen currentScreen;
    public BaseScreen nextScreen;
    public boolean active = true;
    // 1 once the current screen has settled and takes item actions
    public int inputMode = 0;
    // Set while a screen is shown as a reward outside the menus: OK instead of BACK
    public static boolean unlocked = false;
    public int menuFlags = 0;
    // Command of the dialog's second answer, -1 when it has one answer
    public int dialogNoCommand = -1;
    public int backColor = 0;
    public int backgroundColor = 0;
    public int startMode = 0;
    public Image logoImage;
    public AnimSprite buttonAnim;
    public AnimSprite buttonIconAnim;
    public int buttonHeight = 0;

    /**
     * At most 8 screens are remembered; once the history is full, more are not recorded, and going
     * back skips them.
     */
    private BaseScreen[] history = new BaseScreen[8];
    private int historySize = 0;
    private int dialogYesCommand = -1;
    private boolean dialogOverlay = false;
    private int keysBefore = 0;
    private static Vector tweens = new Vector();
    private static int[] eventIds = new int[16];
    private static long[] eventTimes = new long[16];
    private static int eventCount = 0;

    public Fonts() {
        eventQueue = this;
        running = true;
    }

    public void loadLogo(String path) {
        logoImage = AnimResource.loadImage(path);
    }

    // ---- screen history ----

    // Shows nextScreen now; the screen it replaces can be gone back to
    public void switchScreen() {
        BaseScreen target = nextScreen;
        nextScreen = null;
        if (target == null)
            return;
        // The dialog is never pushed, so going back from it returns to the screen it was opened
        // over, which was pushed when the dialog opened.
        if (currentScreen != null && currentScreen != target && currentScreen != alertScreen
                && historySize < history.length)
            history[historySize++] = currentScreen;
        enter(target, 0);
    }

    // Shows a screen as a reward outside the menus (the ending's credits)
    public void switchScreen(BaseScreen screen) {
        // unlocked is only set here and is not cleared anywhere in this class.
        unlocked = true;
        nextScreen = screen;
        switchScreen();
    }

    // Shows a screen from the next frame on
    public void openScreen(BaseScreen screen) {
        nextScreen = screen;
    }

    public void showScreen(BaseScreen screen) {
        if (currentScreen != screen)
            openScreen(screen);
    }

    public void onEvent(BaseScreen screen) {
        openScreen(screen);
    }

    // Starts the menus afresh from a screen
    public void setScreen(BaseScreen screen) {
        while (historySize > 0)
            history[--historySize] = null;
        nextScreen = null;
        enter(screen, 0);
    }

    public boolean handleBack() {
        return back(2);
    }

    // Leaves the current screen for the one before it, which slides in afresh
    public void refreshMenu() {
        back(3);
    }

    private boolean back(int change) {
        if (historySize == 0)
            return false;
        BaseScreen previous = history[--historySize];
        // The slot is cleared so the array keeps only the screens still reachable by going back.
        history[historySize] = null;
        enter(previous, change);
        // resume runs after the full enter sequence and onScreenChanged.
        previous.resume();
        return true;
    }

    // change: 0 opened, 2 gone back to, 3 left a screen that ended
    private void enter(BaseScreen screen, int change) {
        if (currentScreen != null) {
            // The old screen's hide and leave both run before anything of the new screen is
            // called.
            currentScreen.hide();
            currentScreen.leave();
        }
        currentScreen = screen;
        // The listener is set before the screen's hooks, so items activated during enter reach
        // this object.
        screen.listener = this;
        onItemFocus(screen);
        screen.enter();
        screen.refresh();
        screen.onEnter();
        onScreenChanged(change);
    }

    // ---- hooks ----

    public void onItemFocus(BaseScreen screen) {
    }

    public void onItemAction(BaseScreen screen, Item item) {
    }

    public void onScreenChanged(int change) {
        // Every screen change drops item actions until command 1 arrives.
        inputMode = 0;
    }

    public void onCommand(int command) {
        if (command == 1)
            inputMode = 1;
    }

    public void onUpdate(BaseScreen screen) {
        onItemFocus(screen);
    }

    public void handleEvent(BaseScreen screen, Item item) {
        if (item.target != null)
            openScreen(item.target);
        else
            onItemAction(screen, item);
    }

    // ---- timed events and slides ----

    // Runs the command after delay milliseconds; a command already waiting is moved
    public static void schedule(int command, int delay) {
        // i-- rechecks the entry that moved into the removed slot.
        for (int i = 0; i < eventCount; i++)
            if (eventIds[i] == command)
                removeEvent(i--);
        // The queue holds 16 events; further ones are dropped without notice.
        if (eventCount == eventIds.length)
            return;
        eventIds[eventCount] = command;
        // Times are absolute, so a delay of 0 runs on the next updateGame.
        eventTimes[eventCount++] = System.currentTimeMillis() + delay;
    }

    private static void removeEvent(int i) {
        eventCount--;
        // The count is lowered first, so eventCount - i is the number of entries after i. With 5
        // events, removing index 1 copies entries 2..4 to 1..3.
        System.arraycopy(eventIds, i + 1, eventIds, i, eventCount - i);
        System.arraycopy(eventTimes, i + 1, eventTimes, i, eventCount - i);
    }

    public void scheduleScreen(int command, int delay) {
        schedule(command, delay);
    }

    public void post(int command) {
        schedule(command, 0);
    }

    public static void remove(MoveTween tween) {
        tweens.removeElement(tween);
    }

    // Slides a widget in from the left to where it stands, after delay milliseconds
    public void slideIn(Widget widget, int delay) {
        // Earlier slides of the same widget are dropped so that two tweens never move it at once.
        for (int i = tweens.size() - 1; i >= 0; i--)
            if (((MoveTween) tweens.elementAt(i)).target == widget)
                tweens.removeElementAt(i);
        MoveTween tween = new MoveTween();
        tween.target = widget;
        tween.duration = 250;
        tween.delay = delay;
        tween.startTime = System.currentTimeMillis();
        // The widget starts one screen width to the left and is placed there at once, so it does
        // not show at its final place during the delay.
        tween.startX = widget.bounds.x - GameScreen.screenWidth;
        tween.startY = widget.bounds.y;
        tween.deltaX = GameScreen.screenWidth;
        widget.bounds.x = (short) tween.startX;
        tweens.addElement(tween);
    }

    public void updateGame() {
        // Stepping backwards means a tween that takes itself out of the vector does not cause the
        // next one to be skipped.
        for (int i = tweens.size() - 1; i >= 0; i--)
            ((MoveTween) tweens.elementAt(i)).step();
        long now = System.currentTimeMillis();
        for (int i = 0; i < eventCount; i++) {
            if (eventTimes[i] <= now) {
                int command = eventIds[i];
                // The event is removed before onCommand, so a command that schedules itself again
                // is kept.
                removeEvent(i--);
                onCommand(command);
            }
        }
        // The screen change comes after the events, so a command that opens a screen takes effect
        // in the same frame.
        if (nextScreen != null)
            switchScreen();
        if (currentScreen != null)
            currentScreen.update();
    }

    // ---- keys ----

    public void handleKeyPress(int keyCode) {
        // keysBefore is taken before the base class sets the new bit, so pressed holds only keys
        // that just went down.
        keysBefore = keyState;
        super.handleKeyPress(keyCode);
        onKeyPressed(keyCode);
    }

    public void onKeyPressed(int keyCode) {
        // The soft keys count only when menuFlags allows them, and they become bits of keyState
        // like any other key.
        if (keyCode == -6 && (menuFlags & 2) != 0)
            keyState |= 0x200;
        if (keyCode == -7 && (menuFlags & 1) != 0)
            keyState |= 0x400;
        int pressed = keyState & ~keysBefore;
        if (currentScreen == alertScreen) {
            // The left soft key or fire answers yes. The right soft key answers no, and with
            // noCommand -1 onCommand still receives -1.
            if ((pressed & 0x210) != 0)
                closeDialog(dialogYesCommand);
            else if ((pressed & 0x400) != 0)
                closeDialog(dialogNoCommand);
        } else if ((pressed & 0x400) != 0) {
            // On the first screen handleBack finds no history and the key does nothing.
            handleBack();
        } else if (currentScreen != null) {
            currentScreen.handleKey(pressed, keyCode);
        }
    }

    // ---- the yes/no dialog ----

    // Asks a question: the left soft key or fire runs yesCommand, the right one noCommand (-1: none).
    // Unless standalone, the screen below stays drawn behind the question.
    public void showDialog(String text, int yesCommand, int noCommand, boolean standalone) {
        dialogYesCommand = yesCommand;
        dialogNoCommand = noCommand;
        // The flag is read by paintScreen, which draws the top history screen behind the dialog.
        dialogOverlay = !standalone;
        alertScreen.style = 3;
        alertScreen.bounds.x = 12;
        alertScreen.bounds.width = (short) (GameScreen.screenWidth - 24);
        alertScreen.bounds.y = 0;
        // The box stops above the soft-key buttons at the bottom of the screen.
        alertScreen.bounds.height = (short) (GameScreen.screenHeight - buttonHeight);
        alertScreen.setText(displayFont, text);
        // Laid out before it is opened, so contentBounds is ready for the first paint of the
        // frame.
        alertScreen.show();
        openScreen(alertScreen);
    }

    // Returns to the screen the dialog was opened over, then runs the answer
    private void closeDialog(int command) {
        // Going back first means the answer runs with the earlier screen current, and a screen the
        // command opens is not undone.
        handleBack();
        onCommand(command);
    }

    // ---- painting ----

    // Draws a soft-key button at the left (side 0) or right (side 1) with its icon and label
    public void drawLabel(Graphics g, int side, String text, int y, int state, int icon) {
        int width = buttonAnim.frameWidth(state);
        // The right button is aligned to the right edge of the screen.
        int x = side == 0 ? 0 : GameScreen.screenWidth - width;
        buttonAnim.drawFrame(g, state, x, y);
        buttonIconAnim.drawFrame(g, icon, x + (width - buttonIconAnim.frameWidth(icon)) / 2,
                y + (buttonHeight - buttonIconAnim.frameHeight(icon)) / 2);
        int textWidth = displayFont.measureWidth(text);
        // The label sits on the inner side of the button, 2 px from it.
        displayFont.drawText(g, text, side == 0 ? x + width + 2 : x - 2 - textWidth,
                y + (buttonHeight - displayFont.height()) / 2, GameScreen.clip);
    }

    public void paintScreen(Graphics g) {
        // Each frame starts with the full clip, whatever the last draw of the previous frame left.
        if (AnimSprite.clipDirty) {
            g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
            AnimSprite.clipDirty = false;
        }
        // Until initialisation has finished, only the background and the centred logo are drawn.
        if (!FrameClock.ready) {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            if (logoImage != null)
                g.drawImage(logoImage, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,
                        Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        if (currentScreen == null)
            return;
        if (currentScreen == alertScreen) {
            if (dialogOverlay && historySize > 0)
                history[historySize - 1].draw(g);
            if (AnimSprite.clipDirty) {
                g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
                AnimSprite.clipDirty = false;
            }
            Rect box = alertScreen.contentBounds;
            g.setColor(0x16325C);
            // The box reaches 3 px past the content on each side. drawRect covers width + 6 pixels
            // when given width + 5, so the border lies on the box's outer pixels.
            g.fillRect(box.x - 3, box.y - 3, box.width + 6, box.height + 6);
            g.setColor(0xFFFFFF);
            g.drawRect(box.x - 3, box.y - 3, box.width + 5, box.height + 5);
        }
        currentScreen.draw(g);
    }
}
