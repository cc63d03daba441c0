/*
 * Runs the character-select screen, a 3-by-4 portrait grid where slot = row * 4 + col, and the
 * ending screen that follows a cleared set. The static phase field drives it: paint() animates
 * cards flying in (0), lets the player pick (1) and, in game mode 0, an opponent (2), and plays
 * the versus animation before switching to the level screen (3); it also draws the scrolling
 * ending (6). handleKey() and advance() move between these phases. Cursor, opponent, ladder and
 * unlock state is static and shared with the rest of the game through recordWin(),
 * saveState()/loadState() and refreshPortraits(). enter() lays out the grid and loads the images
 * that leave() frees, so it must run before paint().
 */
package game;

import com.dorbeno.j2me.game.GameApp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Portrait grid for picking the player's character and the opponent
public final class MemoryGameScreen extends BaseScreen {
    /**
     * Source rectangle of playerBarAnim frame 1 as first read in the constructor;
     * drawPortraitPanel() keeps rewriting that frame's bounds, so these hold the full-width
     * original that each bar is cut from.
     */
    public int anchorX, anchorY, anchorWidth;
    /**
     * Row and column of the player cursor and of the opponent (pair) selector; only pairCol has an
     * initialiser, and resetIndices() or loadState() set all four from the slot indices.
     */
    public static int cursorRow, cursorCol, pairRow, pairCol = 2;
    /**
     * enter() parks both entries off-screen; paint() eases entry 1 halfway toward the right side
     * each frame.
     */
    public int[] sideSlide = new int[2];
    public int targetX, targetY;
    /**
     * Per-row x positions of the two stat panels; enter() starts them further off-screen for each
     * row, and drawPanel() halves their distance to the target x on each call.
     */
    public int[] leftPanelX = new int[4], rightPanelX = new int[4];
    /**
     * Current position of each of the 12 portraits: in phase 0 they ease toward their grid cell,
     * and in phase 6 with the bonus they form a looping parade.
     */
    public int[] cardX = new int[12], cardY = new int[12];
    /**
     * Rotation offset into a color table for each animated border: entry 0 for the player cursor,
     * entry 1 for the opponent.
     */
    public int[] borderPhase = new int[2];
    public int borderTick;
    /**
     * Six colors cycled by drawBorder() for the opponent's frame.
     */
    public static final int[] highlightColors = {
        0xFFAE00, 0xFE9800, 0xFE7900, 0xFE5A00, 0xFD3A00, 0xFC1B00
    };
    /**
     * Six colors cycled by drawBorder() for the player cursor's frame.
     */
    public static final int[] borderColors = {
        0x66E0FA, 0x5AC3FB, 0x4A9AFC, 0x3970FC, 0x2947FE, 0x181DFE
    };
    /**
     * Frames painted so far; bit 3 gives an 8-frames-on, 8-frames-off flash for text.
     */
    public int frame;
    /**
     * cardSize is the full stat bar width in pixels and minSize the shortest bar drawn; the
     * constructor sets them from the bar art, with minSize = cardSize / 5. cardStepX/Y are the
     * card pitch, and enter() recomputes them, together with gridLeft and gridTop, before the grid
     * is drawn.
     */
    public int cardSize = 100, minSize = 20, cardStepX, cardStepY,
            gridLeft = GameScreen.screenWidth - cardStepX * 4 >> 1, gridTop = targetY;

    /**
     * Screen phase: 0 cards flying in, 1 player pick, 2 opponent pick, 3 versus animation, 4
     * confirmed, 6 ending; paint() draws nothing for any other value.
     */
    public static int phase;
    /**
     * Grid slots of the player's character and of the opponent, each row * 4 + col.
     */
    public static int cursorIndex, pairIndex;
    /**
     * Milliseconds spent in phase 3; the versus animation and the switch to the level screen are
     * both timed from it.
     */
    private int introTick;
    private static Rect textRect = new Rect(0, 0, 0, 0);
    /**
     * Minus the length of the bonus parade row, set by startEnding(); paint() uses its magnitude
     * to wrap cards round.
     */
    private int shake;
    private Dialog dialog = new Dialog();
    // x of the two top banners, then of the two bottom banners
    private int[] scrollX = new int[4];
    /**
     * y of the top banners in the ending; it starts above the screen and counts up to scaleY(2).
     */
    private int introSteps;
    /**
     * x of the player's portrait as it slides in from the left in the ending.
     */
    private int introX;
    /**
     * Set by recordWin() after a won race, so that the next visit goes from the fly-in straight to
     * the versus phase; paint() clears it once it does.
     */
    public boolean pendingReveal;
    // 1 = portrait unlocked in that grid slot
    public static byte[] playerUnlocked = {
        (byte)1, (byte)1, (byte)1,
        (byte)0, (byte)0, (byte)0,
        (byte)0, (byte)0, (byte)0,
        (byte)0, (byte)0, (byte)0
    };

    // Opponent ladder for each character, indexed by setIndex
    public static int[][] neighbors = {
        {1, 2, 3},
        {0, 2, 4},
        {1, 3, 5},
        {2, 4, 6},
        {3, 5, 7},
        {4, 6, 8},
        {5, 7, 9},
        {6, 8, 10},
        {6, 7, 9},
        {5, 8, 10},
        {6, 9, 11},
        {7, 8, 10}
    };
    /**
     * setIndex picks the row of neighbors (the player's ladder), and stepIndex is the position of
     * the next opponent in it, 0 to 2.
     */
    public static int setIndex, stepIndex;
    public static int[] currentNeighbors;

    /**
     * Text in the top bar; enter(), advance() and recordWin() swap in other strings.
     */
    public String hintText = "" +
    Strings.getString(81)+
    "";

    /**
     * Frames left during which the banner text flashes; paint() counts it down once per frame.
     */
    public int timer;
    /**
     * Set when a win unlocks the last locked slot; the ending then shows the portrait parade and
     * confirming leads to the credits.
     */
    public static boolean bonusUnlocked = false;
    public static AnimResource portraitAnim;
    public static AnimResource vsAnim;
    public static AnimSprite portraitFrames;
    public static AnimSprite vsFrame;
    public static AnimSprite portraitSurface;
    /**
     * Grayscale copy of the portrait sheet, drawn for locked opponents in the ladder; it stays
     * null if it could not be built.
     */
    public static Image portraitImage;
    /**
     * Toggled each time 250 ms of FrameClock.elapsed has built up in paint().
     */
    public boolean blinkOn;
    public int blinkTimer;

    /**
     * Each grid slot 0..11 maps to its own string id, spaced five apart starting at 125; any other
     * index gives an empty string.
     */
    public static final String
        getLabel(int i)
    {
        switch(i) {
            case  0: return "" +
                Strings.getString(125)+
                "";

            case  1: return "" +
                Strings.getString(130)+
                "";

            case  2: return "" +
                Strings.getString(135)+
                "";

            case  3: return "" +
                Strings.getString(140)+
                "";

            case  4: return "" +
                Strings.getString(145)+
                "";

            case  5: return "" +
                Strings.getString(150)+
                "";

            case  6: return "" +
                Strings.getString(155)+
                "";

            case  7: return "" +
                Strings.getString(160)+
                "";

            case  8: return "" +
                Strings.getString(165)+
                "";

            case  9: return "" +
                Strings.getString(170)+
                "";

            case 10: return "" +
                Strings.getString(175)+
                "";

            case 11: return "" +
                Strings.getString(180)+
                "";

        }
        return "";
    }
    /**
     * Converts a length in the game's reference units to screen pixels along x; scaleY does the
     * same along y.
     */
    private static int scaleX(int n) {
        return GameScreen.toScreenX(n);
    }

    private static int scaleY(int n) {
        return GameScreen.toScreenY(n);
    }
    /**
     * Loads the portrait and versus animations, builds a two-frame surface holding the player and
     * opponent portraits, and reads the player bar geometry that sizes the stat bars.
     */
    public MemoryGameScreen() {
        portraitAnim = new AnimResource("/portraits.is.anim", false, false);
        portraitFrames = portraitAnim.loadSprite("portrait");
        vsAnim = new AnimResource("/versus.is.anim", false, false);
        vsFrame = vsAnim.loadSprite("vs");
        if (portraitFrames != null) {
            // Twice the width of one portrait, so frame 0 (player) and frame 1 (opponent) fit side
            // by side.
            portraitSurface = AnimSprite.create(portraitFrames.frameWidth(0) * 2, portraitFrames.frameHeight(0), 2);
            portraitSurface.copyFrame(portraitFrames, 0, 0);
            portraitSurface.copyFrame(portraitFrames, pairIndex, 1);
        }
        // These labels are created but not kept.
        new TextLabel(Fonts.titleFont, hintText);
        new TextLabel(Fonts.bodyFont, getLabel(0));
        new TextLabel(Fonts.bodyFont, getLabel(pairIndex));
        // Without the bar animation, cardSize and minSize keep their defaults of 100 and 20.
        if (MainMenu.playerBarAnim != null) {
            anchorX = MainMenu.playerBarAnim.getX(1);
            anchorY = MainMenu.playerBarAnim.getY(1);
            anchorWidth = MainMenu.playerBarAnim.getWidth(1);
            cardSize = anchorWidth;
            minSize = cardSize / 5;
        }
        cursorIndex = 0;
    }
    /**
     * Frees the menu sprite, loads both animations and builds portraitImage from the portrait
     * sheet with its palette turned gray. Any failure is caught and leaves portraitImage
     * unchanged, so paint() falls back to blinking the locked portraits; this includes a missing
     * resource, whose null toGrayscale cannot read.
     */
    private void loadImages() {
        if (MainMenu.menuGirlSprite != null) MainMenu.menuGirlSprite.release();
        portraitAnim.load();
        vsAnim.load();
        try {
            byte[] raw = readResource("portraits_00.png");
            raw = toGrayscale(raw);
            portraitImage = Image.createImage(raw, 0, raw.length);
        } catch (Exception e) { }
    }
    /**
     * Releases what loadImages() loaded; leave() calls it.
     */
    private static void unloadImages() {
        portraitAnim.unload();
        vsAnim.unload();
        portraitImage = null;
    }

    /**
     * Puts the player on slot 0 and the opponent on slot 1 and starts ladder 0 at its first step.
     * Rows and columns are derived as index / 4 and index % 4, so slot 6 gives row 1, column 2.
     */
    public static void resetIndices() {
        phase      = 0;
        cursorIndex = 0;
        pairIndex = 1;
        cursorRow = cursorIndex / 4;
        cursorCol = cursorIndex % 4;
        pairRow = pairIndex / 4;
        pairCol = pairIndex % 4;
        setIndex   = 0;
        stepIndex = 0;
        currentNeighbors = neighbors[setIndex];
    }

    public final void enter() {
        loadImages();
        introTick = 0;
        timer = 60;
        hintText = "" +
        Strings.getString(81)+
        "";
        // After a win, the banner shows the next-opponent text and startMode is set to 2 again.
        if (pendingReveal) {
            hintText = "" +
                Strings.getString(83)+
            "";
            MainMenu.instance.startMode = 2;
        }
        // The grid pitch is one portrait plus a scaled gap of 8 units.
        cardStepX = portraitFrames.frameWidth(0) + scaleX(8);
        cardStepY = portraitFrames.frameHeight(0) + scaleY(8);
        // Panels and slide values start one or more bar widths off each side so that they ease in.
        sideSlide[0] = -cardSize;
        for (int i = 0; i < leftPanelX.length; i++) {
            leftPanelX[i] = -(cardSize * (i + 1));
            rightPanelX[i] = GameScreen.screenWidth + cardSize * (i + 1);
        }
        sideSlide[1] = GameScreen.screenWidth;
        AnimSprite buffer = MainMenu.barAnim;
        // Four cards span three pitches plus one portrait width, and centring that span gives
        // gridLeft. Example: a 240 px screen, 40 px portraits and a 48 px pitch give a span of 184
        // and gridLeft 28.
        int contentWidth = cardStepX * 3 + portraitFrames.frameWidth(0);
        gridLeft = (GameScreen.screenWidth - contentWidth) >> 1;
        // The grid starts just below the top bar.
        gridTop  = buffer.frameHeight(0) + scaleY(4);
        // A pending ending resumes at phase 6; otherwise the cards are placed off-screen and phase
        // goes back to 0.
        if (phase == 6)
            startEnding();
        else
            layoutPortraits();
        // Track 2 is queued only when it is not already the current track, so coming back to this
        // screen does not restart it.
        if (SoundPlayer.currentTrack != 2)
        SoundPlayer.queueTrack(0, 2, true);
        portraitFrames.beginEdit();
    }

    public final void leave() {
        unloadImages();
    }
    public final void resume() { }
    /**
     * Draws one frame and advances every animation; this is also where phase 0 ends and where
     * phase 3 hands over to the level screen.
     */
    public final void paint(Graphics gfx) {
        blinkTimer += FrameClock.elapsed;
        if (blinkTimer > 250) {
            blinkTimer -= 250;
            blinkOn = !blinkOn;
        }
        switch (phase) {
        case  0:
        case  1:
        case  2:
        case  3:
        case  4:
            int y = 0, vsIndex;
            AnimSprite spr = MainMenu.barAnim;
            int buffer = spr.frameHeight(0);
            short fontHeight = Fonts.titleFont.height();
            // Centres the font vertically in the top bar.
            int barSpace = (buffer - fontHeight) / 2;
            textRect.height = (short)fontHeight;
            spr.drawFrame(gfx, 0, 0, y);
            textRect.width = Fonts.titleFont.measureWidth(hintText);
            textRect.x = (short)((GameScreen.screenWidth - textRect.width) >> 1);
            // The banner flashes for 60 frames after its text changes; after that it stays steady.
            if (timer > 0) {
                timer--;
            }
            if (timer > 0) {
                if ((frame & 8) > 0)
                Fonts.titleFont.drawText(gfx, hintText, textRect.x, y + barSpace, GameScreen.clip);
            }
            else {
                Fonts.titleFont.drawText(gfx, hintText, textRect.x, y + barSpace, GameScreen.clip);
            }
            int selectX = 0, selectY = 0, cx = 0, cy = 0, c = 0, r, c2;
            for (int row = 0, i = 0, px, py, color; row < 3; row++) {
                r = row;
                for (int col = 0; col < 4; col++, i++) {
                    c2 = col;
                    // In phase 0 each card covers half of its remaining distance per frame. A
                    // positive gap of 1 halves to 0, so a card snaps into place once it is within
                    // 2 px, and c counts the cards that have landed. Example: x = -200 heading for
                    // 40 goes -80, -20, 10, 25, 32, 36, 38, then snaps.
                    if (phase == 0) {
                        int destX = gridLeft + c2 * cardStepX;
                        int destY = gridTop + r * cardStepY;
                        cardX[i] += (destX - cardX[i]) >> 1;
                        cardY[i] += (destY - cardY[i]) >> 1;
                        if (Math.abs(cardX[i] - destX) <= 2) {
                            cardX[i] = destX;
                            c++;
                        }
                    }
                    px = cardX[i];
                    py = cardY[i];
                    // Unlocked slots show their own portrait.
                    if (playerUnlocked[i] == 1) {
                        portraitFrames.drawFrame(gfx, i, px, py);
                    }
                    else {
                        boolean inLadder = false;
                        // In game mode 1 the ladder shown belongs to the slot under the cursor, so
                        // setIndex and currentNeighbors are rewritten every frame while this
                        // screen draws.
                        if (MainMenu.gameMode == 1) {
                            setIndex   = cursorIndex;
                            currentNeighbors = neighbors[setIndex];
                            for (int place = 0; place < currentNeighbors.length; place++) {
                                if (i == currentNeighbors[place]) inLadder = true;
                            }
                        }
                        if (inLadder) {
                            // Swaps the grayscale sheet in for this one draw, then puts the
                            // original back so other draws are unaffected.
                            if (portraitImage != null) {
                                Image ref = portraitFrames.sheetImages[0];
                                portraitFrames.sheetImages[0] = portraitImage;
                                portraitFrames.drawFrame(gfx, i, px, py);
                                portraitFrames.sheetImages[0] = ref;
                            }
                            else {
                                // Without the grayscale image, the portrait blinks against frame
                                // 12, the frame drawn for every other locked slot.
                                portraitFrames.drawFrame(gfx, blinkOn ? 12 : i, px, py);
                            }
                        }
                        else {
                            portraitFrames.drawFrame(gfx, 12, px, py);
                        }
                    }
                    boolean
                    beaten = false,
                    toFight = false;
                    // Ladder markers: slots before stepIndex are beaten and get an X, and the rest
                    // get their 1-based fight order. With stepIndex 1 and ladder {1, 2, 3}, slot 1
                    // shows X and slots 2 and 3 show 2 and 3.
                    if (MainMenu.gameMode == 1) {
                        setIndex   = MemoryGameScreen.cursorIndex;
                        currentNeighbors = neighbors[setIndex];
                        for (int place = 0; place < currentNeighbors.length; place++) {
                            if (i == currentNeighbors[place]) {
                                if (stepIndex > place) {
                                    // already beaten
                                    Fonts.titleFont.drawText(gfx, "X", px, py, GameScreen.clip);
                                    beaten = true;
                                }
                                else {
                                    // still to fight, numbered in ladder order
                                    Fonts.titleFont.drawText(gfx, "" + (place + 1), px, py, GameScreen.clip);
                                    toFight = true;
                                }
                            }
                        }
                    }
                    // When AnimSprite reports a leftover clip, the clip is widened to twice the
                    // screen size each way before plain rectangle drawing.
                    if (AnimSprite.clipDirty) {
                        gfx.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
                        AnimSprite.clipDirty = false;
                    }
                    // Default frame colors; beaten slots turn blue and slots still to fight turn
                    // red.
                    byte
                    fg_R = (byte)0x3B,
                    fg_G = (byte)0x31,
                    fg_B = (byte)0x85,
                    bg_R = (byte)0xB9,
                    bg_G = (byte)0xB4,
                    bg_B = (byte)0xE0;
                    if (beaten) {
                        bg_R = (byte)0x00;
                        bg_G = (byte)0x00;
                        bg_B = (byte)0xFF;
                        fg_R = (byte)0x00;
                        fg_G = (byte)0x00;
                        fg_B = (byte)0xAF;
                    }
                    if (toFight) {
                        bg_R = (byte)0xFF;
                        bg_G = (byte)0x00;
                        bg_B = (byte)0x00;
                        fg_R = (byte)0xAF;
                        fg_G = (byte)0x00;
                        fg_B = (byte)0x00;
                    }
                    // Packs the bytes into 0xRRGGBB; masking with 0xFF undoes the sign extension
                    // of byte values above 0x7F.
                    color = (((bg_R & 0xFF) << 16) |
                             ((bg_G & 0xFF) << 8)  |
                              (bg_B & 0xFF));
                    gfx.setColor(color);
                    // Draws the inner rectangle in the bg color, then one a pixel larger on each
                    // side in the fg color.
                    gfx.drawRect(px, py,
                        portraitFrames.frameWidth(0), portraitFrames.frameHeight(0));
                    color = (((fg_R & 0xFF) << 16) |
                             ((fg_G & 0xFF) << 8)  |
                              (fg_B & 0xFF));
                    gfx.setColor(color);
                    gfx.drawRect(px - 1, py - 1,
                            portraitFrames.frameWidth(0) + 2, portraitFrames.frameHeight(0) + 2);
                    // Records where the cursor and opponent cards are this frame, so their
                    // animated borders follow the cards while they fly in.
                    if (cursorCol == c2 && cursorRow == r) {
                        selectX = px + 0;
                        selectY = py + 0;
                    }
                    if (pairCol   == c2 && pairRow   == r) {
                        cx = px + 0;
                        cy = py + 0;
                    }
                }
            }
            // Once all 12 cards have landed, a pending reveal goes straight to the versus phase;
            // otherwise the player starts picking.
            if (c == cardX.length && phase == 0) {
                if (pendingReveal) {
                    phase = 3;
                    pendingReveal = false;
                }
                else {
                    phase = 1;
                }
            }
            if (phase != 0) {
                if (phase == 1) {
                    drawBorder(gfx, 0, borderColors,
                               selectX,         selectY,
                               portraitFrames.frameWidth(0)  - 1,
                               portraitFrames.frameHeight(0) - 1);
                }
                else {
                    drawBorder(gfx, 0, borderColors,
                               selectX,         selectY,
                               portraitFrames.frameWidth(0)  - 1,
                               portraitFrames.frameHeight(0) - 1);
                }
                // The opponent's border appears once the opponent is chosen, or while
                // MainMenu.pendingState is set.
                if (phase >= 2 || MainMenu.pendingState != 0) {
                    drawBorder(gfx, 1, highlightColors,
                               cx,         cy,
                               portraitFrames.frameWidth(0)  - 1,
                               portraitFrames.frameHeight(0) - 1);
                }
                // The active selector's border rotates one color step every second frame, counting
                // down and wrapping from 0 to 5; the rotation stops in phase 4.
                if (phase != 4) {
                    int n = (phase == 1) ? 0 : 1;
                    if (++borderTick > 1) {
                        borderTick = 0;
                        if (--borderPhase[n] < 0)
                             borderPhase[n] = (borderColors.length - 1);
                    }
                }
            }
            // The bottom area begins a scaled 4 units below the third card row.
            y = gridTop + cardStepY * 3 + scaleY(4);
            int margin = scaleX(8);
            MainMenu.barUnderlayAnim.drawAt(gfx, 0, 0, y);
            if (phase == 3) {
                introTick += FrameClock.elapsed;
                if (vsFrame != null) {
                    // Plays the versus frames over 500 ms and then holds the last one: index =
                    // introTick * frameCount / 500, clamped to 0..frameCount-1. With 5 frames,
                    // introTick 260 gives frame 2, and 700 gives 7, which is clamped to 4.
                    vsIndex = (introTick * vsFrame.frameCount / 500) < 0 ? 0 :
                              (introTick * vsFrame.frameCount / 500) >
                                            vsFrame.frameCount - 1 ?
                                          vsFrame.frameCount - 1 :
                              (introTick * vsFrame.frameCount / 500);
                    vsFrame.drawFrame(gfx, vsIndex,
                            (GameScreen.screenWidth - vsFrame.frameWidth(vsIndex)) >> 1,
                            y + (MainMenu.barUnderlayAnim.getHeight(0) -
                                vsFrame.frameHeight(vsIndex)) / 2);
                }
                // After 2 seconds the level screen is shown; in mode 1 it is first told which
                // ladder step comes next.
                if (introTick > 2000) {
                    if (MainMenu.gameMode == 1)
                        MainMenu.levelScreen.setSelected(stepIndex);
                    MainMenu.instance.showScreen(MainMenu.levelScreen);
                }

            }
            // The player's name is drawn at the left margin; the opponent's name is drawn
            // right-aligned, under the same condition as its border.
            textRect.x = (short)margin;
            textRect.width = Fonts.bodyFont.measureWidth(getLabel(cursorIndex));
            Fonts.bodyFont.drawText(gfx, getLabel(cursorIndex), textRect.x, y, GameScreen.clip);
            if (phase > 1 || MainMenu.pendingState != 0) {
                textRect.x = (short)margin;
                textRect.width = Fonts.bodyFont.measureWidth(getLabel(pairIndex));
                Fonts.bodyFont.drawText(gfx, getLabel(pairIndex),
                        GameScreen.screenWidth - margin - textRect.width, y, GameScreen.clip);
            }
            // The stat panels start below the labels: y is moved down by half the gap between bar
            // height and triangle art, then by the triangle height and a scaled 8 units.
            y += (buffer - MainMenu.leftTriAnim.getHeight(0)) >> 1;
            buffer = y;
            buffer += MainMenu.rightTriAnim.getHeight(0) + scaleY(8);
            sideSlide[1] += ((GameScreen.screenWidth - (cardSize) - margin) - sideSlide[1]) >> 1;
            // Both stat panels take the screen centre as their x.
            drawPanel(gfx, 0, cursorIndex, GameScreen.screenWidth >> 1, buffer);
            drawPanel(gfx, 1, pairIndex, GameScreen.screenWidth >> 1, buffer);
        break;

        case  6:
            y = scaleY(2);
            // The top banners slide down one pixel per frame until they reach scaleY(2).
            if (introSteps < y) ++introSteps;
            MainMenu.instance.drawParticles(gfx, false);
            MainMenu.titleAnim.drawAt(gfx, 0, scrollX[0], introSteps);
            MainMenu.titleAnim.drawAt(gfx, 0, scrollX[1], introSteps);
            buffer = (GameScreen.screenHeight - MainMenu.titleAnim.getHeight(0)) - scaleY(2);
            MainMenu.titleAnim.drawAt(gfx, 0, scrollX[2], buffer);
            MainMenu.titleAnim.drawAt(gfx, 0, scrollX[3], buffer);
            // The top banners scroll left 1 scaled unit per frame and re-enter at the right edge
            // once they are a full screen width off the left. The bottom banners scroll right
            // twice as fast and re-enter just off the left edge.
            scrollX[0] -= scaleX(1);
            scrollX[1] -= scaleX(1);
            if (scrollX[0] < -GameScreen.screenWidth) scrollX[0] = GameScreen.screenWidth;
            if (scrollX[1] < -GameScreen.screenWidth) scrollX[1] = GameScreen.screenWidth;
            scrollX[2] += scaleX(2);
            scrollX[3] += scaleX(2);
            if (scrollX[2] > GameScreen.screenWidth) scrollX[2] = -MainMenu.titleAnim.getWidth(0);
            if (scrollX[3] > GameScreen.screenWidth) scrollX[3] = -MainMenu.titleAnim.getWidth(0);
            int introsprite_x = (GameScreen.screenWidth - portraitFrames.frameWidth(0)) >> 1;
            int championY = y + (MainMenu.titleAnim.getHeight(0) + scaleY(30));
            // The player's portrait slides right one pixel per frame until it is centred.
            if (introX < introsprite_x)
                ++introX;
            // With the bonus, all 12 portraits march right one pixel per frame and are drawn once
            // any part of them can be on screen. A card past the right edge jumps back by the row
            // length |shake|, so the parade loops: with a 48 px pitch the row is 576 px, so x 241
            // becomes -335.
            if (bonusUnlocked) {
                for (int i = 0; i < cardX.length; i++) {
                    ++cardX[i];
                    if (cardX[i] > -portraitFrames.frameWidth(0)) {
                        portraitFrames.drawFrame(gfx, i, cardX[i], championY);
                        gfx.setColor(0xFFFFFF);
                        gfx.drawRect(cardX[i], championY, portraitFrames.frameWidth(0), portraitFrames.frameHeight(0));
                    }
                    if (cardX[i] > GameScreen.screenWidth) {
                        cardX[i] -= Math.abs(shake);
                    }
                }
            }
            else {
                portraitFrames.drawFrame(gfx, cursorIndex, introX, championY);
                gfx.setColor(0xFFFFFF);
                gfx.drawRect(introX, championY, portraitFrames.frameWidth(0), portraitFrames.frameHeight(0));
            }
            y = championY + (portraitFrames.frameHeight(0) + scaleY(4));
            TextRenderer font = Fonts.bodyFont;
            String str = "" +
            Strings.getString(87)+
            "";
            // The message switches between the two fonts every 8 frames.
            if ((frame & 8) > 0) font = Fonts.titleFont;
            short length = font.measureWidth(str);
            font.drawText(gfx, str, (GameScreen.screenWidth - length) >> 1, y, GameScreen.clip);
            // The dialog sits a scaled 20 units below the message.
            dialog.bounds.x = 0;
            dialog.bounds.y = (short)(y + scaleY(20));
            dialog.paint(gfx);
        break;
        default:
        break;
        }
        ++frame;
    }

    /**
     * Places the cards off-screen for the fly-in: rows 0 and 2 to the left, row 1 to the right,
     * each already at its final y. Column col is pushed out by (col + 1) * 2 pitches, so farther
     * columns take more frames to arrive; with a 48 px pitch row 0 starts at x -96, -192, -288,
     * -384. It also resets phase to 0 so paint() runs the fly-in.
     */
    private void layoutPortraits() {
        int step = 2;
        int x = 0, y = 0;
        for (int row = 0, i = 0; row < 3; row++)
            for (int col = 0; col < 4; col++, i++) {
                switch(row) {
                case  0: x = -((col + 1) * step * cardStepX);
                         y = (gridTop) + (row * cardStepY); break;
                case  1: x = GameScreen.screenWidth + ((col + 1) * step * cardStepX);
                         y = (gridTop) + (row * cardStepY); break;
                case  2: x = -((col + 1) * step * cardStepX);
                         y = (gridTop) + (row * cardStepY); break;
                default: break;
                }
                cardX[i] = x;
                cardY[i] = y;
            }
        phase = 0;
    }
    /**
     * Switches to the ending: resets the particles, the banners, the portrait slide and the dialog
     * text, which gets two more strings when the bonus was unlocked.
     */
    public final void startEnding() {
        phase = 6;
        MainMenu.instance.resetParticles(false);
        scrollX[0] = 0;
        // The top pair of banners starts a screen width apart; the bottom pair starts at the right
        // edge and just off the left edge.
        scrollX[1] = GameScreen.screenWidth;
        scrollX[2] = GameScreen.screenWidth - MainMenu.titleAnim.getWidth(0);
        scrollX[3] = -MainMenu.titleAnim.getWidth(0);
        introSteps = -MainMenu.titleAnim.getHeight(0);
        introX = -portraitFrames.frameWidth(0);
        dialog.revealMode = 1;
        dialog.reset();
        String content1 = "" +
        Strings.getString(88)+
        "";
        String content2;
        String content;
        if (bonusUnlocked) {
            content2 = content1 + "" +
            Strings.getString(89)+
            "";
            content = content2 + "" +
            Strings.getString(90)+
            "";
            // Lays the 12 portraits in one row that ends one pitch left of x 0, with shake holding
            // minus the row length. With a 48 px pitch, shake is -576 and card 11 starts at -48.
            int step = portraitFrames.frameWidth(0) + scaleX(8);
            shake = -(step * cardX.length);
            for (int i = 0; i < cardX.length; i++) {
                cardX[i] = shake + (i * step);
            }
        }
        else content = content1;
        dialog.setText(Fonts.bodyFont, content);
        dialog.show();
    }

    /**
     * Draws one stat bar whose width is tX percent of cardSize, clamped to minSize..cardSize; i
     * selects the left (0) or right (1) bar. Example: tX 50 and cardSize 100 give percent 32768,
     * fixedSize 6553600, product 3276800 and offset 50. tX 10 gives 10, which is raised to minSize
     * 20.
     */
    private void drawPortraitPanel(Graphics gfx, int i, int tX, int y) {
        // percentage in 16.16 fixed point, scaled by the full bar width
        int percent = (tX << 16) / 100;
        int fixedSize = (cardSize < 0) ? -(-cardSize << 16) : cardSize << 16;
        int side = ((percent ^ fixedSize) & 0x8000000) != 0
                ? -(int) ((long) -percent * fixedSize >> 16)
                : (int) ((long) percent * fixedSize >> 16);
        int offset = (side < 0) ? -(-side >> 16) : side >> 16;
        if (offset < minSize)
            offset = minSize;
        else if (offset > cardSize)
            offset = cardSize;
        if (i == 0) {
            // Frame 0's bounds are rewritten at its own position with the new width.
            MainMenu.playerBarAnim.setBounds(0, MainMenu.playerBarAnim.getX(0), MainMenu.playerBarAnim.getY(0), offset, MainMenu.playerBarAnim.getHeight(0));
            MainMenu.playerBarAnim.drawAt(gfx, 0,
                        (GameScreen.screenWidth >> 1) - MainMenu.playerBarAnim.getWidth(0),
                        y);
            return;
        }
        // the right bar shrinks towards its right edge
        MainMenu.playerBarAnim.setBounds(1, anchorX + (anchorWidth - offset), anchorY, offset, MainMenu.playerBarAnim.getHeight(1));
        MainMenu.playerBarAnim.drawAt(gfx, 1,
                (GameScreen.screenWidth >> 1),
                y);
    }
    /**
     * Draws four stat rows for one side, one title-font height apart. The left side also draws the
     * row backgrounds, and both sides draw bars from RaceController.tableValue(character, 0..3).
     * Until an opponent is chosen, the right side shows the value 10 on every row. Each call also
     * draws the centred row captions.
     */
    private void drawPanel(Graphics gfx, int side, int character, int x, int y_p) {
        if (AnimSprite.clipDirty) {
            gfx.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
            AnimSprite.clipDirty = false;
        }
        int[] panel = null;
        int rowHeight = Fonts.titleFont.height();
        targetY = y_p;
        targetX = x;
        panel = (side == 0) ? leftPanelX : rightPanelX;
        // Each panel row covers half of its distance to targetX per call.
        for (int i = 0; i < panel.length; i++) {
            panel[i] += (targetX - panel[i]) >> 1;
        }
        if (side == 0) {
            MainMenu.barUnderlayAnim.drawAt(gfx, 0, 0, targetY                     );
            MainMenu.barUnderlayAnim.drawAt(gfx, 0, 0, targetY + (1 * rowHeight));
            MainMenu.barUnderlayAnim.drawAt(gfx, 0, 0, targetY + (2 * rowHeight));
            MainMenu.barUnderlayAnim.drawAt(gfx, 0, 0, targetY + (3 * rowHeight));
        }
        if (side == 0) {
            drawPortraitPanel(gfx, side, RaceController.tableValue(character, 0), targetY                     );
            drawPortraitPanel(gfx, side, RaceController.tableValue(character, 1), targetY + (1 * rowHeight));
            drawPortraitPanel(gfx, side, RaceController.tableValue(character, 2), targetY + (2 * rowHeight));
            drawPortraitPanel(gfx, side, RaceController.tableValue(character, 3), targetY + (3 * rowHeight));
        }
        else {
            if (phase > 1 || MainMenu.pendingState != 0) {
                drawPortraitPanel(gfx, side, RaceController.tableValue(character, 0), targetY                     );
                drawPortraitPanel(gfx, side, RaceController.tableValue(character, 1), targetY + (1 * rowHeight));
                drawPortraitPanel(gfx, side, RaceController.tableValue(character, 2), targetY + (2 * rowHeight));
                drawPortraitPanel(gfx, side, RaceController.tableValue(character, 3), targetY + (3 * rowHeight));
            }
            else {
                drawPortraitPanel(gfx, side, 10, targetY                     );
                drawPortraitPanel(gfx, side, 10, targetY + (1 * rowHeight));
                drawPortraitPanel(gfx, side, 10, targetY + (2 * rowHeight));
                drawPortraitPanel(gfx, side, 10, targetY + (3 * rowHeight));
            }
        }
        String str;
        str = "" + Strings.getString(91) + "";
            Fonts.bodyFont.drawText(gfx, str,
            (GameScreen.screenWidth - Fonts.bodyFont.measureWidth(str)) >> 1,
            targetY, GameScreen.clip);
        str = "" + Strings.getString(92) + "";
            Fonts.bodyFont.drawText(gfx, str,
            (GameScreen.screenWidth - Fonts.bodyFont.measureWidth(str)) >> 1,
            targetY + rowHeight, GameScreen.clip);
        str = "" + Strings.getString(93) + "";
            Fonts.bodyFont.drawText(gfx, str,
            (GameScreen.screenWidth - Fonts.bodyFont.measureWidth(str)) >> 1,
            targetY + (rowHeight * 2), GameScreen.clip);
        str = "" + Strings.getString(94) + "";
            Fonts.bodyFont.drawText(gfx, str,
            (GameScreen.screenWidth - Fonts.bodyFont.measureWidth(str)) >> 1,
            targetY + (rowHeight * 3), GameScreen.clip);
    }

    /**
     * Returns the lowest unlocked slot other than target, or 0 if there is none; with the starting
     * unlocks and target 0 it returns 1.
     */
    private static int findOtherUnlocked(int target) {
        for (int i = 0; i < playerUnlocked.length; i++) {
            if (playerUnlocked[i] == 1 && i != target) {
                return (int) (i);
            }
        }
        return (int) (0);
    }

    /**
     * Draws five nested rectangles, each a pixel larger per side, coloured from borderPhase[n]
     * onward and wrapping through the six colors. With phase 4 the layers use colors 4, 5, 0, 1,
     * 2; as the phase counts down, each layer takes the color of the one inside it, so the colors
     * appear to move outward.
     */
    private final void drawBorder(Graphics gfx, int n, int[] borderColors,
                            int x, int y, int w, int h) {
        if (AnimSprite.clipDirty) {
            gfx.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
            AnimSprite.clipDirty = false;
        }
        int k = borderPhase[n];
        for (int i = 0; i < 5; i++) {
            gfx.setColor(borderColors[k]);
            gfx.drawRect(x - i, y - i, w + (i << 1), h + (i << 1));
            ++k;
            if (k > borderColors.length - 1)
                k = 0;
        }
    }

    // Moves a selector to the next unlocked slot, skipping the other selector's slot
    private static final void moveCursor(int n, int dir) {
        // For the player selector r2 and c2 are -1, so the excluded index r2 * 4 + c2 is -5 and
        // matches no slot; for the opponent selector it is the player's slot.
        int row = 0, r2 = 0, col = 0, c2 = 0;
        switch (n) {
        case  0:
            r2 = -1; row = cursorRow;
            c2 = -1; col = cursorCol; break;
        case  1:
            r2 = cursorRow; row = pairRow;
            c2 = cursorCol; col = pairCol; break;
        default: break;
        }
        switch (dir) {
        case  0:
            // Tries at most four steps; when nothing fits, a row of four wraps back to the
            // starting column.
            for (int i = 0, j; i < 4; i++) {
                if (--col < 0) col = 3;
                j = ((row * 4) + col);
                if (j != r2 * 4 + c2 && playerUnlocked[j] == 1) break;
            }
        break;

        case  1:
            for (int i = 0, j; i < 4; i++) {
                if (++col > 3) col = 0;
                j = ((row * 4) + col);
                if (j != r2 * 4 + c2 && playerUnlocked[j] == 1) break;
            }
        break;

        case  2:
            for (int i = 0, j; i < 4; i++) {
                // With three rows, four steps that find nothing end one row past the start.
                // Example: moving up from slot 0 with only slots 0..2 unlocked tries slot 8, then
                // 4, then 0, which is free for the player, so the cursor stays.
                if (--row < 0) row = 2;
                j = ((row * 4) + col);
                if (j != r2 * 4 + c2 && playerUnlocked[j] == 1) break;
            }
            break;
        case  3:
            for (int i = 0, j; i < 4; i++) {
                if (++row > 2) row = 0;
                j = ((row * 4) + col);
                if (j != r2 * 4 + c2 && playerUnlocked[j] == 1) break;
            }
            break;
        default: break;
        }
        // Only the chosen selector's row, column and index are stored.
        switch (n) {
        case  0:
            cursorRow = row;
            cursorCol = col;
            cursorIndex = ((cursorRow * 4) + cursorCol);
            return;
        case  1:
            pairRow = row;
            pairCol = col;
            pairIndex = ((pairRow * 4) + pairCol);
            break;
        default: break;
        }
    }

    /**
     * Arrow bits move a selector in the phases where picking is allowed, and any bit of 0x210
     * confirms; the method returns true for every key.
     */
    public final boolean
    handleKey(int key, int type) {
        boolean valid = false;
        int n = 0;
        if ((MainMenu.gameMode == 0 && (phase == 1 || phase == 2)) ||
           (MainMenu.gameMode == 1 && (phase == 1))) {
        // In phase 2 the arrows move the opponent selector instead of the player's.
        if (phase == 2) n = 1;
        // Bit 1 moves up a row, bit 8 down a row, bit 2 left and bit 4 right.
        if ((key & 1) != 0) {
            moveCursor(n, 2); valid=true; }
        if ((key & 8) != 0) {
            moveCursor(n, 3); valid=true; }
        if ((key & 2) != 0) {
            moveCursor(n, 0); valid=true; }
        if ((key & 4) != 0) {
            moveCursor(n, 1); valid=true; }
        // Any move restarts the ladder at its first step.
        if (valid) {
        if (phase == 1) {
            stepIndex = 0;
        }
        else if (phase == 2) {
            stepIndex = 0;
        } } }
        // Confirm: in phase 2 of mode 0 it starts the versus, and in phase 6 it returns to the
        // main menu and then, after a bonus, to the credits; in every other phase advance() runs.
        if ((key & 0x210) != 0) {
            if (phase == 2) {
                if (MainMenu.gameMode == 0)
                    startVersus();
            }
            else if (phase != 6) {
                advance();
            }
            else {
                phase = 0;
                GameApp.showMainMenu();
                if (bonusUnlocked) {
                    bonusUnlocked = false;
                    MainMenu.instance.switchScreen(MainMenu.creditsScreen);
                }
            }
        }
        return true;
    }

    /**
     * Called after a won race: unlocks the beaten opponent, sets up the reveal for the next visit
     * and moves on to the next ladder step. Returns true when the last of the three opponents was
     * beaten.
     */
    public final boolean
    recordWin() {
        boolean cleared = false;
        pendingReveal = true;
        hintText = "" +
        Strings.getString(84)+
        "";
        MainMenu.instance.startMode = 2;
        // bonusUnlocked is set only on the win that unlocks the final slot, not when all slots
        // were already open.
        boolean alreadyCleared = allPlayersUnlocked();
        // A slot is unlocked and added to the history only the first time it is beaten.
        if (playerUnlocked[neighbors[setIndex][stepIndex]] == 0) {
            playerUnlocked[neighbors[setIndex][stepIndex]] = 1;
            MainMenu.addScreenHistory(0, pairIndex);
        }
        if (allPlayersUnlocked() && !alreadyCleared) {
            bonusUnlocked = true;
        }
        // At stepIndex 0 or 1 the next ladder opponent becomes the pair; at step 2 the ladder is
        // done.
        if ((stepIndex) < (neighbors[setIndex].length - 1)) {
            ++stepIndex;
            int next = neighbors[setIndex][stepIndex];
            pairRow = next / 4;
            pairCol = next % 4;
            pairIndex = ((pairRow * 4) + pairCol);
            RaceController.setCharacters(cursorIndex, pairIndex);
        }
        else {
            cleared = true;
        }
        return cleared;
    }

    /**
     * Moves phase 1 on to opponent selection or, in mode 1, straight to the versus with the
     * ladder's current opponent; moves phase 2 on to 4.
     */
    private void
    advance()
    {
        if (phase == 1) {
        phase = 2;
        // Restarts the banner flash and the player border's color rotation for the new text.
        timer = 60;
        borderPhase[0] = 0;
        // When MainMenu.pendingState is set, the opponent is left as it is and only the banner
        // changes.
        if (MainMenu.pendingState == 0) {
            int match;
            if (MainMenu.gameMode == 0) {
                // Mode 0 preselects the first unlocked slot other than the player's.
                match = findOtherUnlocked(cursorIndex);
                hintText = "" +
                Strings.getString(82)+
                    "";
            }
            else {
                hintText = "" +
                Strings.getString(83)+
                "";
                // A fresh pick starts the player's own ladder; after a win, the ladder position
                // set by recordWin() is kept.
                if (!pendingReveal) {
                    setIndex   = cursorIndex;
                    stepIndex = 0;
                }
                currentNeighbors = neighbors[setIndex];
                match = neighbors[setIndex][stepIndex];
                MainMenu.instance.startMode = 2;
                phase = 3;
            }
            pairRow = match / 4;
            pairCol = match % 4;
            pairIndex = ((pairRow * 4) + pairCol);
        }
        else {
            hintText = "" +
                Strings.getString(85)+
                "";
        }
        RaceController.setCharacters(cursorIndex, pairIndex);
        }
        else if (phase == 2)
        {
                phase = 4;
                RaceController.setCharacters(cursorIndex, pairIndex);
        }
    }

    /**
     * True only when no slot is locked.
     */
    public static boolean allPlayersUnlocked() {
        for (int i = 0; i < playerUnlocked.length; i++) {
            if (playerUnlocked[i] == 0)
                return false;
        }
        return true;
    }
    private static void
    startVersus() {
        RaceController.setCharacters(cursorIndex, pairIndex);
        phase = 3;
    }
    /**
     * Copies the current player and opponent portraits into the two-frame surface; returns without
     * drawing if the constructor has not built the surface.
     */
    public static void refreshPortraits() {
        if (portraitSurface == null || portraitFrames == null)
            return;
        portraitFrames.beginEdit();
        portraitSurface.copyFrame(portraitFrames, cursorIndex, 0);
        portraitSurface.copyFrame(portraitFrames, pairIndex, 1);
        portraitFrames.endEdit();
    }
    public static void refreshAll() {
        refreshPortraits();
        MainMenu.instance.startTips();
    }
    /**
     * Writes setIndex, stepIndex, cursorIndex and pairIndex as four ints, which loadState() must
     * read back in the same order; write errors are swallowed.
     */
    public static void saveState(DataOutputStream stream) {
        try {
            stream.writeInt(setIndex);
            stream.writeInt(stepIndex);
            stream.writeInt(cursorIndex);
            stream.writeInt(pairIndex);
        } catch (Exception e) {}
    }
    /**
     * Reads the four ints and rebuilds rows, columns and the ladder. On a read error, fields read
     * so far keep their new values and the rest stay unchanged.
     */
    public static void loadState(DataInputStream stream) {
        try {
            setIndex   = stream.readInt();
            stepIndex = stream.readInt();
            cursorIndex = stream.readInt();
            pairIndex = stream.readInt();
            cursorRow = cursorIndex / 4;
            cursorCol = cursorIndex % 4;
            pairRow = pairIndex / 4;
            pairCol = pairIndex % 4;
            currentNeighbors = neighbors[setIndex];
        } catch (Exception e) {}
    }
    /**
     * Turns a paletted PNG gray by rewriting its palette in place, and returns the same array. The
     * search takes the first P, L, T bytes; if none are found, start stays 0 and reading at index
     * -4 throws, which loadImages() catches.
     */
    private static byte[] toGrayscale(byte[] png) {
        // Find the PLTE chunk; its length sits in the four bytes before the tag
        int start = 0;
        for (int pos = 0; pos < png.length - 4; pos++) {
            if (png[pos] == 'P' && png[pos + 1] == 'L' && png[pos + 2] == 'T') {
                start = pos;
                break;
            }
        }
        int i = start - 4;
        int paletteLength = ((png[i] & 0xFF) << 24) |
                               ((png[i + 1] & 0xFF) << 16) |
                               ((png[i + 2] & 0xFF) << 8) |
                               (png[i + 3] & 0xFF);
        // Skips the length and the four tag bytes to reach the palette data.
        i += 8;
        // Palette entries are RGB triples
        for (int pos = i; pos < i + paletteLength; pos += 3) {
            int R = png[pos] & 0xFF;
            int G = png[pos + 1] & 0xFF;
            int B = png[pos + 2] & 0xFF;
            // Luma weights of 30, 59 and 11 percent, each term rounded down: (200, 100, 50) gives
            // 60 + 59 + 5 = 124.
            int gray = R * 30 / 100 + G * 59 / 100 + B * 11 / 100;
            png[pos    ] = (byte)gray;
            png[pos + 1] = (byte)gray;
            png[pos + 2] = (byte)gray;
        }
        // The chunk's CRC-32 over its tag and the new palette follows the data
        int crc = -1;
        // Standard reflected CRC-32 with polynomial 0xEDB88320, starting from all ones and
        // inverted at the end. -(crc & 1) is all ones only when the low bit is set, so the
        // polynomial is XORed in just then. PNG decoders check this value, so a stale one would
        // get the image rejected.
        for (int pos = start; pos < i + paletteLength; pos++) {
            crc ^= png[pos] & 0xFF;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
        }
        crc = ~crc;
        // Stored big-endian right after the palette data.
        for (int k = 0; k < 4; k++)
            png[i + paletteLength + k] = (byte)(crc >>> (24 - 8 * k));
        return png;
    }

    /**
     * Reads a resource from the jar root fully into memory, one byte at a time; returns null on
     * any exception, including a missing resource.
     */
    private static byte[] readResource(String name) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = MainMenu.instance.getClass()
                    .getResourceAsStream("/" + name);
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
