/*
 * Runs the table-tennis match screen. Each frame, updateFrame steps a state machine: player input
 * and computer paddles write speeds, power, spin and shot types into the static per-side arrays,
 * and these are integrated into the shared RaceController instance ballState. paintScreen then
 * projects ballState's positions through the Projector camera to draw the background, paddles,
 * ball, shadows and HUD. Match states 0 to 5 come from ballState.state, and onStateChange resets
 * per-rally fields and builds the result banners when that state changes. Most fields are static,
 * so the constructor must run before any static update or draw method, because it loads the
 * animations, paddle mesh and camera table those methods read. Values are 16.16 fixed point, with
 * 65536 standing for 1.0.
 */
package game;

import com.dorbeno.j2me.game.GameApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main match screen.
 * Renders the 3D table scene, the paddles and the ball, the shot controls and the result panels.
 */
public final class ShotScreen extends GameScreen implements SceneListener {
    /**
     * Level background drawn by drawScene in three parallax bands; while it is null a flat color
     * fills the screen instead.
     */
    public static Image backgroundImage;
    /**
     * Sprites looked up by name in the constructor; the constructor reads powerBarAnim and
     * spinBarAnim frame sizes at once, so those two names must exist in /game.is.anim.
     */
    private static AnimSprite ballWhiteAnim;
    private static AnimSprite ballShadowAnim;
    private static AnimSprite spinLeftAnim;
    private static AnimSprite spinRightAnim;
    private static AnimSprite aimOnAnim;
    private static AnimSprite aimOffAnim;
    private static AnimSprite spinBarAnim;
    private static AnimSprite powerBarAnim;
    private static AnimSprite impactAnim;
    private static AnimSprite dustAnim;
    public static AnimResource gameAnims;
    public static AnimResource ballAnims;    // ball sprites
    public static AnimResource textAnims;    // game text font
    public static TextRenderer gameTextFont;
    public static Dialog leftBanner;
    /**
     * rightBanner and middleBanner carry the quote text built in onStateChange, which keeps each
     * one at least hudMinHeight tall.
     */
    public static Dialog rightBanner;
    public static Dialog middleBanner;
    public static SelectionPanel menu = new SelectionPanel();  // pause menu
    public static Item pauseTitleItem = new Item(false);
    public static Item resumeItem = new Item(true);
    public static Item quitToMenuItem = new Item(true);
    /**
     * idleTimer accumulates FrameClock.frameDelta and flips idleToggle each time it passes
     * idlePeriod.
     */
    private int idleTimer = 0;
    private int idlePeriod = 500;
    private boolean idleToggle = false;
    public static int impactFrame = -1;   // impact animation frame; -1 = inactive
    public static int dustFrame = -1;     // dust animation frame; -1 = inactive
    /**
     * Both timers accumulate FrameClock.tickDelta, and updateFrame derives the frame as timer * 16
     * >> 16, so every 4096 timer units advance one frame.
     */
    public static int impactTimer = 0;
    public static int dustTimer = 0;
    private static int hudPad;  // HUD edge padding (toScreenY(8))
    private static int hudMinHeight;  // minimum banner height = portrait height + text height + padding*2
    /**
     * replayFrame is the sample index last chosen by interpolateReplay; replayTime is the clock it
     * reads, reset to 0 when state 3 begins.
     */
    public static int replayFrame = 0;
    public static int replayTime = 0;
    /**
     * Countdown set to 2.0 when a rally starts; a computer server serves only after it reaches
     * zero and its paddle has reached its serve x.
     */
    public static int aimTimer = 0;
    /**
     * Screen rectangles of the power and spin gauges, sized from their first animation frame in
     * the constructor and read by drawPowerBars.
     */
    public static Rect powerBarRect = new Rect(0, 0, 0, 0);
    public static Rect spinBarRect = new Rect(0, 0, 0, 0);

    static {
        int[] unusedPoint = {0, FixedMath.parseFixed("14.75"), 196608};
    }

    /**
     * Table-top corners in world units, all at height 7.59: corners 0 and 1 lie at y 13.7, corners
     * 2 and 3 at y -13.7, with corners 0 and 3 on the negative-x side.
     */
    private static final int[][] tableCornerPoints = {
        {FixedMath.parseFixed("-7.65"), FixedMath.parseFixed("13.7"), FixedMath.parseFixed("7.59")},
        {FixedMath.parseFixed("7.65"), FixedMath.parseFixed("13.7"), FixedMath.parseFixed("7.59")},
        {FixedMath.parseFixed("7.65"), FixedMath.parseFixed("-13.7"), FixedMath.parseFixed("7.59")},
        {FixedMath.parseFixed("-7.65"), FixedMath.parseFixed("-13.7"), FixedMath.parseFixed("7.59")}
    };
    /**
     * Screen projections of tableCornerPoints, refreshed by setCamera when the camera changes and
     * read by isInsideTable.
     */
    public static int[][] tableCorners = new int[4][4];
    /**
     * Scratch outputs of projectPoint for the impact and dust effects; slots 0 and 1 are turned
     * into whole pixels in place before drawing.
     */
    public int[] impactScreenPos = new int[4];
    public int[] dustScreenPos = new int[4];
    /**
     * Paddle mesh read from /modeldata.bin: vertex triples and index lists for the blade and the
     * handle, drawn by drawPaddle in two colors.
     */
    public static int[][] bladeVertices;
    public static int[][] handleVertices;
    public static short[] handleIndices;
    public static short[] bladeIndices;
    private static int[] screenPoint = new int[4];  // projected position of the current point
    /**
     * Shared rally and match model, created in the constructor and read by the update, draw and
     * save methods.
     */
    public static RaceController ballState;
    /**
     * -1 until startLevel sets a level. When a background image is drawn it also indexes
     * horizonLines, so it must then be 0 to 2.
     */
    public static int levelIndex = -1;
    /**
     * True between games; update() reports a match in progress only while this is false and a
     * level is set, or when a quit was requested.
     */
    public static boolean gameFinished = true;
    /**
     * Games won per side. State 5 ends the match once either entry reaches 2.
     */
    public static int[] gamesWon = new int[2];
    /**
     * inputLocked is true while the pause menu or the two-line result prompt is up; updateFrame
     * then does nothing and pickShotState silences the music. resultPending selects the prompt
     * over the menu, and resumePending remembers to go back to the prompt when the menu closes.
     */
    public static boolean inputLocked = false;
    public static boolean resultPending = false;
    public static boolean resumePending = false;
    // Per-side paddle velocities, spin, power and shot type
    public static int[] ballSpeedX = new int[2];
    public static int[] ballSpeedY = new int[2];
    public static int[] ballSpeedZ = new int[2];
    public static int[] ballSpin = new int[2];
    public static int[] ballPower = new int[2];
    public static int[] ballPhase = new int[]{0, 0};  // per-side shot type, 0 = none
    // Player input stage: 0 = moving, 1 = approaching the ball, 2 = charging power, 3 = setting spin
    public static int trackPhase = 0;
    public static boolean holdLatched = false;  // ignores held keys until they are released
    /**
     * Set when the paddle was moving away from the target during input stages 1 and 2. While it is
     * set and the player is the active side, updatePlayerInput steers the paddle onto the target x
     * each frame.
     */
    public static boolean trackSlide = false;
    /**
     * Camera matrices rebuilt by setCamera: modelMatrix from the camera's pose parameters,
     * projMatrix from viewScale, viewDistance, the camera's field of view and viewTilt; mulMatrix
     * then combines the two.
     */
    private static int[][] modelMatrix = new int[4][4];
    private static int[][] projMatrix = new int[4][4];
    /**
     * Fixed projection constants: scale 8.5, distance 400.0 and tilt 0.75, paired with each
     * camera's own field of view in setCamera.
     */
    public static final int viewScale = FixedMath.parseFixed("8.5");
    public static final int viewDistance = FixedMath.parseFixed("400.0");
    public static final int viewTilt = FixedMath.parseFixed("0.75");
    /**
     * Camera index currently applied. -1 forces the first setCamera call to build the matrices and
     * project the table corners.
     */
    private static int sceneIndex = -1;
    /**
     * Orientation vectors that setCamera derives from camera parameters 2 and 0.
     */
    private static int[] trackUp = new int[3];
    private static int[] trackRight = new int[3];
    private static int[] lerpDelta = new int[3];  // interpolation delta buffer [dx, dy, dz]
    /**
     * Text box filled by showMessage and drawn by drawBanner in state 4.
     */
    private static Dialog messageDialog = new Dialog();
    public ShotScreen() {
        // ballState must exist before the paddle model is loaded and updatePaddles runs further
        // down.
        ballState = new RaceController();
        gameAnims = new AnimResource("/game.is.anim", false, false);
        gameAnims.findAnim("replay");
        aimOnAnim = gameAnims.findAnim("aim-on");
        aimOffAnim = gameAnims.findAnim("aim-off");
        spinLeftAnim = gameAnims.findAnim("spin-left");
        spinRightAnim = gameAnims.findAnim("spin-right");
        spinBarAnim = gameAnims.findAnim("spinbar");
        powerBarAnim = gameAnims.findAnim("powerbar");
        impactAnim = gameAnims.findAnim("impact");
        dustAnim = gameAnims.findAnim("dust");
        // The power gauge is inset from the left by half its own width and centered vertically;
        // for example, a 20x100 frame on a 240x320 screen lands at x 10, y 110.
        powerBarRect.width = powerBarAnim.frameWidth(0);
        powerBarRect.height = powerBarAnim.frameHeight(0);
        powerBarRect.x = (short) (powerBarRect.width / 2);
        powerBarRect.y = (short) (GameScreen.screenHeight / 2 - powerBarRect.height / 2);
        spinBarRect.width = spinBarAnim.frameWidth(0);
        spinBarRect.height = spinBarAnim.frameHeight(0);
        spinBarRect.x = (short) (GameScreen.screenWidth / 2 - spinBarRect.width / 2);
        // The spin gauge is centered horizontally and lifted one and a half of its own heights
        // plus one small-font line above the bottom edge, which leaves the bottom row free for
        // drawTopBar's score and names.
        spinBarRect.y = (short) (GameScreen.screenHeight - spinBarRect.height * 3 / 2 - Fonts.fontSmall.height());
        textAnims = new AnimResource("/gametext.is.anim", true, true);
        // Falls back to the small system font when /gametext.is.anim has no "gametext" animation,
        // so later text drawing has a font either way.
        if (textAnims.findAnim("gametext") != null) {
            gameTextFont = new TextRenderer(textAnims, "gametext");
            // Tightens the bitmap font: letters overlap by 3 pixels and a space is 8 pixels wide.
            gameTextFont.letterSpacing = -3;
            gameTextFont.spaceWidth = 8;
        } else {
            gameTextFont = Fonts.fontSmall;
        }
        ballAnims = new AnimResource("/balls.is.anim", false, false);
        ballWhiteAnim = ballAnims.findAnim("ball-white");
        ballShadowAnim = ballAnims.findAnim("ball-shadow");
        // The camera table must be loaded and its fields of view scaled before setCamera(0) builds
        // the matrices from it.
        loadCameraTable();
        setCamera(0);
        loadPaddleModel("/modeldata.bin");
        ballState.updatePaddles();
        // Result banners
        leftBanner = new Dialog();
        leftBanner.padding = 3;
        leftBanner.lineHeight = Fonts.fontLarge.height() + 3;
        // hudMinHeight reads MemoryGameScreen.portraitFrames, so that animation has to be
        // available before this screen is constructed.
        hudPad = GameScreen.toScreenY(8);
        // Minimum banner height: portrait height + text height + padding
        hudMinHeight = MemoryGameScreen.portraitFrames.frameHeight(0) + Fonts.fontLarge.height() + hudPad * 2;
        rightBanner = new Dialog();
        rightBanner.padding = 3;
        rightBanner.lineHeight = Fonts.fontLarge.height() - 2;
        // Both result banners are 160 base units wide, converted to pixels, and start at the
        // minimum height; onStateChange may grow them to fit their text.
        rightBanner.bounds.width = (short)GameScreen.toScreenX(160);
        rightBanner.bounds.height = (short)hudMinHeight;
        middleBanner = new Dialog();
        middleBanner.padding = 3;
        middleBanner.lineHeight = Fonts.fontLarge.height() - 2;
        middleBanner.bounds.width = rightBanner.bounds.width;
        middleBanner.bounds.height = (short)hudMinHeight;
        // The pause menu spans the full width and three menu-bar heights, centered vertically.
        menu.bounds.width = (short) GameScreen.screenWidth;
        menu.bounds.x = 0;
        menu.bounds.height = (short) (3 * MainMenu.barAnim.frameHeight(0));
        menu.bounds.y = (short) ((GameScreen.screenHeight - menu.bounds.height) / 2);
        menu.addItem(pauseTitleItem);
        menu.addItem(resumeItem);
        menu.addItem(quitToMenuItem);
        setMenuText();
        // Menu selections come back to handleEvent through this listener.
        menu.listener = this;
        menu.reset();
        running = true;
    }

    /**
     * Reads labels 185 to 187 from the string table (a small-font title and two large-font
     * choices), then has the menu re-measure them.
     */
    public static void setMenuText() {
        pauseTitleItem.label = new TextLabel(Fonts.fontSmall, "" + Strings.getString(185) + "");
        resumeItem.label = new TextLabel(Fonts.fontLarge, "" + Strings.getString(186) + "");
        quitToMenuItem.label = new TextLabel(Fonts.fontLarge, "" + Strings.getString(187) + "");
        menu.refresh();
    }

    /**
     * Reads the mesh in a fixed order: handle indices, blade indices, handle vertices, blade
     * vertices. On an IOException it returns early, and any arrays not yet read keep their
     * previous values. The finally block closes the stream in both cases.
     */
    private void loadPaddleModel(String resourcePath) {
        InputStream is = FrameClock.app.getClass().getResourceAsStream(resourcePath);
        DataInputStream dis = new DataInputStream(is);
        try {
            handleIndices = readShortArray(dis);
            bladeIndices = readShortArray(dis);
            handleVertices = readIntTable(dis);
            bladeVertices = readIntTable(dis);
        } catch (IOException e) {
            return;
        } finally {
            try {
                dis.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Format: a big-endian short count followed by that many single bytes, each sign-extended into
     * a short. A negative count makes the allocation throw NegativeArraySizeException.
     */
    private static short[] readShortArray(DataInputStream dis) throws IOException {
        short count = dis.readShort();
        short[] data = new short[count];
        for (int i = 0; i < count; i++) {
            data[i] = (short) dis.readByte();
        }
        return data;
    }

    /**
     * Format: a short row count, then three big-endian ints per row giving one vertex's x, y and
     * z.
     */
    private static int[][] readIntTable(DataInputStream dis) throws IOException {
        short count = dis.readShort();
        int[][] table = new int[count][3];
        for (int i = 0; i < count; i++) {
            table[i][0] = dis.readInt();
            table[i][1] = dis.readInt();
            table[i][2] = dis.readInt();
        }
        return table;
    }
    public final void onUpdate(BaseScreen sender) {
    }

    public final void handleEvent(BaseScreen sender, Item item) {
        if (item == resumeItem) {
            inputLocked = false;
            applyShotState();
        }
        if (item == quitToMenuItem) {
            GameApp.showMainMenu();
            inputLocked = false;
        }
        // This check runs after the resume branch so it can re-lock input that resume just
        // unlocked. That returns the player to the result prompt the menu was opened from.
        if (resumePending) {
            resumePending = false;
            inputLocked = true;
            resultPending = true;
        }
        GameScreen.clearInput();
    }

    /**
     * Reloads the background only if the level changed, then loads the three animation sets. Any
     * exception is printed and not rethrown.
     */
    public final void enter() {
        try {
            refreshBackground();
            gameAnims.load();
            ballAnims.load();
            textAnims.load();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of enter: drops the background and resets its cache keys so the next enter reloads
     * it, then unloads the animation sets.
     */
    public final void leave() {
        try {
            clearBackground();
            gameAnims.unload();
            ballAnims.unload();
            textAnims.unload();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Cache keys for the level and background index last loaded; -1 means none. A repeated request
     * with the same key does no reloading.
     */
    private int lastLevelIndex = -1;
    private int lastCameraIndex = -1;

    /**
     * Acts only when levelIndex changed. It requests background index 2, which clears
     * backgroundImage. The next drawScene calls setCamera(0), whose loadBackground(0) then sees a
     * different index and loads /bg_<level>.png.
     */
    private void refreshBackground() {
        try {
            if (lastLevelIndex != levelIndex) {
                lastLevelIndex = levelIndex;
                loadBackground(2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once when index matches the cached one. Index 0 loads /bg_<levelIndex>.png into
     * backgroundImage; any other index leaves backgroundImage null. The field is nulled before
     * loading, so the old image is no longer referenced while the new one is created.
     */
    private void loadBackground(int index) {
        String path;
        if (lastCameraIndex == index) {
            return;
        }
        lastCameraIndex = index;
        FrameClock.flush();
        if (index == 0) {
            backgroundImage = null;
            path = "/bg_" + levelIndex + ".png";
            backgroundImage = AnimResource.loadImage(path);
        } else {
            backgroundImage = null;
            AnimResource.loadImage("/cutscene_" + levelIndex + ".png");
        }
    }

    /**
     * Resetting both cache keys to -1 makes the first background request after the next enter
     * reload.
     */
    private void clearBackground() {
        lastCameraIndex = -1;
        lastLevelIndex = -1;
        backgroundImage = null;
        FrameClock.reset();
    }

    /**
     * Starts a new level and resets the match.
     *
     * @param level level number
     */
    public static void startLevel(int level) {
        levelIndex = level;
        gamesWon[0] = 0;
        gamesWon[1] = 0;
        gameFinished = false;
        inputLocked = false;
        resultPending = false;
        resumePending = false;
        ballState.restart();
        FrameClock.reset();
    }

    /**
     * Returns the music track for the given state, or -1 when no music should play.
     */
    private static int pickShotState(int aiShotState) {
        int track;
        // Returns -1 (no music) while a main-menu state is pending, while sound is off, or while
        // the pause menu or prompt is up. Otherwise the level track is 4 + levelIndex, so level 1
        // plays track 5. In state 5 it is track 1 when side 0 won and track 3 otherwise.
        if (MainMenu.pendingState != 0) return -1;
        if (!MainMenu.soundEnabled) return -1;
        if (inputLocked) return -1;

        track = 4 + levelIndex;
        if (aiShotState == 5) {
            track = ballState.winner == 0 ? 1 : 3;
        }
        return track;
    }

    /**
     * Plays the music for the current match state.
     */
    public static void applyShotState() {
        playShotTrack(ballState.state);
    }

    /**
     * Queues the chosen track only when it differs from the one playing, so repeated calls do not
     * restart the same music. A -1 choice cancels pending playback on channel 0. The third
     * argument is false only for tracks 1 and 3.
     */
    private static void playShotTrack(int aiShotState) {
        int trackIndex = pickShotState(aiShotState);
        if (trackIndex != -1) {
            if (SoundPlayer.currentTrack != trackIndex) {
                SoundPlayer.queueTrack(0, trackIndex, trackIndex != 1 && trackIndex != 3);
                return;
            }
        } else {
            SoundPlayer.cancelPending(0);
        }
    }

    /**
     * @return true while a match is in progress
     */
    public static boolean update() {
        // A quit request also counts as in progress, so saveState still writes the match in that
        // case.
        if ((!gameFinished && levelIndex != -1) || MainMenu.quitRequested) {
            return true;
        }
        return false;
    }

    /**
     * Counts a game won by the current winner.
     */
    public static void registerGameWin() {
        // winner must be 0 or 1 here. Setting gameFinished makes states 3 and 4 exit to state 5
        // instead of a new rally.
        gamesWon[ballState.winner]++;
        gameFinished = true;
    }

    /**
     * Maps outcome = character * 2 + variant to a string id. Each character has two consecutive
     * ids, and the ids step by 5 per character (126, 131, ... 181), covering twelve characters.
     * Any other outcome gives an empty string.
     */
    private static String outcomeTextLeft(int outcome) {
        switch (outcome) {
            case 0: return "" + Strings.getString(126) + "";
            case 1: return "" + Strings.getString(127) + "";
            case 2: return "" + Strings.getString(131) + "";
            case 3: return "" + Strings.getString(132) + "";
            case 4: return "" + Strings.getString(136) + "";
            case 5: return "" + Strings.getString(137) + "";
            case 6: return "" + Strings.getString(141) + "";
            case 7: return "" + Strings.getString(142) + "";
            case 8: return "" + Strings.getString(146) + "";
            case 9: return "" + Strings.getString(147) + "";
            case 10: return "" + Strings.getString(151) + "";
            case 11: return "" + Strings.getString(152) + "";
            case 12: return "" + Strings.getString(156) + "";
            case 13: return "" + Strings.getString(157) + "";
            case 14: return "" + Strings.getString(161) + "";
            case 15: return "" + Strings.getString(162) + "";
            case 16: return "" + Strings.getString(166) + "";
            case 17: return "" + Strings.getString(167) + "";
            case 18: return "" + Strings.getString(171) + "";
            case 19: return "" + Strings.getString(172) + "";
            case 20: return "" + Strings.getString(176) + "";
            case 21: return "" + Strings.getString(177) + "";
            case 22: return "" + Strings.getString(181) + "";
            case 23: return "" + Strings.getString(182) + "";
            default: return "";
        }
    }

    /**
     * Same layout as outcomeTextLeft but starting at id 128; used for the state 5 banner.
     */
    private static String outcomeTextRight(int outcome) {
        switch (outcome) {
            case 0: return "" + Strings.getString(128) + "";
            case 1: return "" + Strings.getString(129) + "";
            case 2: return "" + Strings.getString(133) + "";
            case 3: return "" + Strings.getString(134) + "";
            case 4: return "" + Strings.getString(138) + "";
            case 5: return "" + Strings.getString(139) + "";
            case 6: return "" + Strings.getString(143) + "";
            case 7: return "" + Strings.getString(144) + "";
            case 8: return "" + Strings.getString(148) + "";
            case 9: return "" + Strings.getString(149) + "";
            case 10: return "" + Strings.getString(153) + "";
            case 11: return "" + Strings.getString(154) + "";
            case 12: return "" + Strings.getString(158) + "";
            case 13: return "" + Strings.getString(159) + "";
            case 14: return "" + Strings.getString(163) + "";
            case 15: return "" + Strings.getString(164) + "";
            case 16: return "" + Strings.getString(168) + "";
            case 17: return "" + Strings.getString(169) + "";
            case 18: return "" + Strings.getString(173) + "";
            case 19: return "" + Strings.getString(174) + "";
            case 20: return "" + Strings.getString(178) + "";
            case 21: return "" + Strings.getString(179) + "";
            case 22: return "" + Strings.getString(183) + "";
            case 23: return "" + Strings.getString(184) + "";
            default: return "";
        }
    }

    /**
     * Called when the match state changes.
     *
     * @param newState the new match state
     */
    public static void onStateChange(int newState) {
        // Clears bit 16 of keyState, so that key cannot count as held in the new state.
        GameScreen.keyState &= -17;
        switch (newState) {
            case 0:
            playShotTrack(newState);
            MainMenu.instance.resetParticles(true);
            // In state 0 with pendingFinish set, both result banners get a line. r is the parity
            // of games played so far and picks one of each character's two lines; for example, at
            // 1:0 r is 1, so character 3 uses outcome 7.
            if (ballState.pendingFinish) {
                int r = (gamesWon[0] + gamesWon[1]) & 1;
                rightBanner.clear();
                rightBanner.addText(Fonts.fontLarge, "\"" + outcomeTextLeft(RaceController.playerCharacter[0] * 2 + r) + "\"");
                rightBanner.layout();
                // The banner grows to its laid-out content but never shrinks below hudMinHeight.
                rightBanner.bounds.height = (short)(hudMinHeight > rightBanner.contentBounds.height ? hudMinHeight : rightBanner.contentBounds.height);
                middleBanner.clear();
                middleBanner.addText(Fonts.fontLarge, "\"" + outcomeTextLeft(RaceController.playerCharacter[1] * 2 + r) + "\"");
                middleBanner.layout();
                middleBanner.bounds.height = (short)(hudMinHeight > middleBanner.contentBounds.height ? hudMinHeight : middleBanner.contentBounds.height);
            }
            return;
            // State 1 starts a rally. Every per-side speed, power, spin and shot type is zeroed,
            // input returns to stage 0 with no latch, both effects stop, and the computer serve
            // countdown is set to 2.0.
            case 1:
            playShotTrack(newState);
            aimTimer = 131072;
            trackPhase = 0;
            ballPhase[0] = 0;
            ballPhase[1] = 0;
            ballSpin[0] = 0;
            ballSpin[1] = 0;
            ballPower[0] = 0;
            ballPower[1] = 0;
            ballState.resetPaddles();
            ballState.updatePaddles();
            ballSpeedX[0] = 0;
            ballSpeedY[0] = 0;
            ballSpeedZ[0] = 0;
            ballSpeedX[1] = 0;
            ballSpeedY[1] = 0;
            ballSpeedZ[1] = 0;
            trackSlide = false;
            holdLatched = false;
            impactFrame = -1;
            dustFrame = -1;
            if (RaceController.isComputerSide(ballState.currentSide)) {
                // A computer server gets a random serve x, a whole number of units from
                // randomInRange(-10, 10) shifted into fixed point; for example, 3 becomes 196608.
                RaceController.cameraPos[ballState.currentSide][0] = (RaceController.randomInRange(-10, 10) < 0 ? -(-RaceController.randomInRange(-10, 10) << 16) : RaceController.randomInRange(-10, 10) << 16);
            }
            return;
            case 2:
            return;
            // State 3 starts the replay from time zero.
            case 3:
            replayTime = 0;
            replayFrame = 0;
            return;
            case 4:
            return;
            case 5:
            playShotTrack(newState);
            // r2 is 1 when the winner has now reached two games; it selects the second of the
            // winner character's two lines.
            int r2 = gamesWon[ballState.winner] == 2 ? 1 : 0;
            rightBanner.clear();
            rightBanner.addText(Fonts.fontLarge, "\"" + outcomeTextRight(RaceController.playerCharacter[ballState.winner] * 2 + r2) + "\"");
            rightBanner.layout();
            rightBanner.bounds.height = (short)(hudMinHeight > rightBanner.contentBounds.height ? hudMinHeight : rightBanner.contentBounds.height);
            return;
            default:
            return;
        }
    }
    private String statusLabel;
    private int statusLabelKey = -1;
    private int statusLabelWidth = -1;

    /**
     * Label drawn under the aim marker; shot types 1 to 5 use string ids 190 to 194.
     */
    private static String statusText(int phase) {
        switch (phase) {
            case 0: return "NOTSET";
            case 1: return "" + Strings.getString(190) + "";
            case 2: return "" + Strings.getString(191) + "";
            case 3: return "" + Strings.getString(192) + "";
            case 4: return "" + Strings.getString(193) + "";
            case 5: return "" + Strings.getString(194) + "";
            default: return "";
        }
    }

    /**
     * Moves the paddle of the given side automatically toward its target.
     *
     * @param dt   delta time
     * @param side side index (0 or 1)
     */
    public final void updateAutoPaddle(int dt, int side) {
        ballState.updateAiGoal(side);
        int[] params = RaceController.rowFor(side);
        int[] pos = RaceController.cameraPos[side];
        // Per-frame speed change: acceleration is params[1] * dt, and friction is a fixed 12.0 *
        // dt. For example, dt 0.0625 (4096) gives a friction step of 0.75.
        int acceleration = (int)((long)params[1] * (long) dt >> 16);
        int deceleration = (int)(786432L * (long) dt >> 16);
        // Friction comes first. A speed below one friction step snaps to zero; otherwise it
        // shrinks by one step without changing sign.
        int speed = ballSpeedX[side] < 0 ? -ballSpeedX[side] : ballSpeedX[side];
        if (speed < deceleration) {
            ballSpeedX[side] = 0;
        } else {
            ballSpeedX[side] -= (ballSpeedX[side] > 0 ? 1 : (ballSpeedX[side] < 0 ? -1 : 0)) * deceleration;
        }
        // xDiff is paddle x minus goal x. Within half a unit the paddle counts as arrived: its
        // speed is zeroed and its lateral ratio is set straight from the goal position.
        int xDiff = ballState.trackPos[side][0] - pos[0];
        int absXDiff = xDiff < 0 ? -xDiff : xDiff;
        if (absXDiff < 32768) {
            absXDiff = 0;
            ballSpeedX[side] = 0;
            ballState.sideSpeed[side] = RaceController.computeLateralRatio(pos);
        } else {
            // Accelerates toward the goal: a paddle left of the goal gains positive speed, one
            // right of it negative.
            if (ballState.trackPos[side][0] < pos[0]) {
                ballSpeedX[side] += acceleration;
            }
            if (ballState.trackPos[side][0] > pos[0]) {
                ballSpeedX[side] -= acceleration;
            }
        }
        // Cancels any remaining speed that points away from the goal after the friction and
        // acceleration steps.
        if (ballState.trackPos[side][0] > pos[0] && ballSpeedX[side] > 0) {
            ballSpeedX[side] = 0;
        }
        if (ballState.trackPos[side][0] < pos[0] && ballSpeedX[side] < 0) {
            ballSpeedX[side] = 0;
        }
        int maxVelX = params[0];
        ballSpeedX[side] = (ballSpeedX[side] < -maxVelX ? -maxVelX : (ballSpeedX[side] > maxVelX ? maxVelX : ballSpeedX[side]));
        // absXDiff was zeroed inside the half-unit zone and is at least 32768 outside it, so this
        // test and the next are true exactly when the paddle has arrived.
        if (absXDiff > -16 && absXDiff < 16) {
            ballState.sideSpeed[side] = RaceController.computeLateralRatio(pos);
        }
        // The computer starts its shot only after its reaction timer runs out, while it is the
        // side to play and phaseCounter is not negative.
        if (ballState.reactionTimer[side] <= 0 && ballState.activeSide == side && ballState.phaseCounter >= 0) {
            if (absXDiff > -16 && absXDiff < 16) {
                // targetKind 0 means no shot is planned yet: planAiShot picks one, its kind
                // becomes this side's shot type, and spin starts from zero.
                if (RaceController.targetKind == 0) {
                    ballState.planAiShot(side);
                    ballSpin[side] = 0;
                    ballPhase[side] = RaceController.targetKind;
                }
                // Kinds 2 and 3 charge at a fixed 2.5 per time unit, up to aiScale. The other
                // kinds charge at params[3] per unit, up to targetScale.
                int chargeRate = (int)(163840L * (long) dt >> 16);
                int powerGainRate = (int)((long)params[3] * (long) dt >> 16);
                if (RaceController.targetKind == 2 || RaceController.targetKind == 3) {
                    ballPower[side] += chargeRate;
                    ballPower[side] = (ballPower[side] < 0 ? 0 : (ballPower[side] > RaceController.aiScale ? RaceController.aiScale : ballPower[side]));
                } else {
                    ballPower[side] += powerGainRate;
                    ballPower[side] = (ballPower[side] < 0 ? 0 : (ballPower[side] > RaceController.targetScale ? RaceController.targetScale : ballPower[side]));
                    // A kind 1 shot at full power then winds spin at 1.5 times the charge rate. It
                    // moves toward -1.0 for targetSub 2 (kept within -1.0..0) or toward +1.0 for
                    // targetSub 3 (kept within 0..1.0).
                    if (RaceController.targetKind == 1 && ballPower[side] >= RaceController.targetScale) {
                        int freezeRate = (((chargeRate ^ 98304) & 134217728) != 0 ? -(int)((long)(-chargeRate) * (long)98304 >> 16) : (int)((long)chargeRate * (long)98304 >> 16));
                        if (RaceController.targetSub == 2) {
                            ballSpin[side] = ballSpin[side] - freezeRate < -65536 ? -65536 : (ballSpin[side] - freezeRate > 0 ? 0 : ballSpin[side] - freezeRate);
                        } else if (RaceController.targetSub == 3) {
                            ballSpin[side] = ballSpin[side] + freezeRate < 0 ? 0 : (ballSpin[side] + freezeRate > 65536 ? 65536 : ballSpin[side] + freezeRate);
                        }
                    }
                }
                RaceController.aiTimer += dt;
            }
        }
        // Integrates the velocities into ballState after all of this frame's changes.
        updatePaddleMotion(dt, side);
    }

    /**
     * Processes input keys and moves the player's paddle and shot controls.
     *
     * @param dt delta time
     */
    public final void updatePlayerInput(int dt) {
        // The player here is side 0, with tuning row entries [0] max speed, [1] acceleration, [3]
        // power gain, [4] spin scale and [5] spin rate.
        int[] params = RaceController.rowFor(0);
        int acceleration = (int)((long)params[1] * (long) dt >> 16);
        int deceleration = (int)(786432L * (long) dt >> 16);
        // Stage 0, free movement: friction, then keys in mask 162 push x speed negative and keys
        // in mask 324 push it positive.
        if (trackPhase == 0) {
            int speed = ballSpeedX[0] < 0 ? -ballSpeedX[0] : ballSpeedX[0];
            if (speed < deceleration) {
                ballSpeedX[0] = 0;
            } else {
                ballSpeedX[0] -= (ballSpeedX[0] > 0 ? 1 : (ballSpeedX[0] < 0 ? -1 : 0)) * deceleration;
            }
            if ((GameScreen.keyState & 162) != 0) {
                ballSpeedX[0] -= acceleration;
            }
            if ((GameScreen.keyState & 324) != 0) {
                ballSpeedX[0] += acceleration;
            }
            // In state 1 the paddle can also move along y, with key bits 8 and 1.
            if (ballState.state == 1) {
                int speedY = ballSpeedY[0] < 0 ? -ballSpeedY[0] : ballSpeedY[0];
                if (speedY < deceleration) {
                    ballSpeedY[0] = 0;
                } else {
                    ballSpeedY[0] -= (ballSpeedY[0] > 0 ? 1 : (ballSpeedY[0] < 0 ? -1 : 0)) * deceleration;
                }
                if ((GameScreen.keyState & 8) != 0) {
                    ballSpeedY[0] -= acceleration;
                }
                if ((GameScreen.keyState & 1) != 0) {
                    ballSpeedY[0] += acceleration;
                }
            }
            // Aim assist: in a live rally where the player must return a ball on the negative-y
            // half, a paddle already within half a paddle size of the target is pulled the rest of
            // the way.
            int gapX = ballState.targetPos[0] - ballState.trackPos[0][0];
            int absGap = gapX < 0 ? -gapX : gapX;
            if (ballState.activeSide == 0 && ballState.phaseCounter >= 0 && ballState.carPos[1] < 0 && ballState.state > 1 && absGap < RaceController.paddleSize >> 1) {
                if (gapX < 0) {
                    ballSpeedX[0] -= acceleration;
                } else {
                    ballSpeedX[0] += acceleration;
                }
            }
            int maxVelX = params[0];
            ballSpeedX[0] = (ballSpeedX[0] < -maxVelX ? -maxVelX : (ballSpeedX[0] > maxVelX ? maxVelX : ballSpeedX[0]));
            // Switches to stage 1 when the paddle moves toward the target and would get there
            // before the ball. distY is the time to close gapX at the speed from scaleByRatio; it
            // is compared with the ball's time to cover the y distance at carVel[1]. For example,
            // a 2.0 gap at 4.0 takes 0.5, which beats a ball needing 0.8. holdLatched makes stage
            // 2 ignore the keys held now until they are released.
            if (ballState.activeSide == 0 && ballSpeedX[0] != 0 && ballState.carVel[1] != 0) {
                if (ballState.state > 1) {
                    int sign = gapX > 0 ? 1 : (gapX < 0 ? -1 : 0);
                    int sign2 = ballSpeedX[0] > 0 ? 1 : (ballSpeedX[0] < 0 ? -1 : 0);
                    if (sign == sign2) {
                        int velY = ballState.carVel[1];
                        int distY = (int)(((long) gapX << 16) / ballState.scaleByRatio(0, ballSpeedX[0]));
                        if (distY < (int)(((long)(ballState.trackPos[0][1] - ballState.carPos[1]) << 16) / velY)) {
                            trackPhase = 1;
                            holdLatched = true;
                        }
                    }
                }
            }
            // Keeping trackSlide false here leaves the snap-to-target step below inactive during
            // free movement.
            trackSlide = false;
        } else if (trackPhase == 1) {
            // Stage 1, approach: keys add acceleration minus friction, and no separate friction
            // applies. Moving away from the target halves the speed and sets trackSlide. Within
            // one paddle size of the target the player enters stage 2. Power and spin stay zero
            // here.
            int gapAfterAxis = ballState.targetPos[0] - ballState.trackPos[0][0];
            if ((GameScreen.keyState & 162) != 0) {
                ballSpeedX[0] -= acceleration - deceleration;
            }
            if ((GameScreen.keyState & 324) != 0) {
                ballSpeedX[0] += acceleration - deceleration;
            }
            int vMax = params[0];
            ballSpeedX[0] = (ballSpeedX[0] < -vMax ? -vMax : (ballSpeedX[0] > vMax ? vMax : ballSpeedX[0]));
            ballSpeedY[0] = (ballSpeedY[0] < -vMax ? -vMax : (ballSpeedY[0] > vMax ? vMax : ballSpeedY[0]));
            if (gapAfterAxis < 0 && ballSpeedX[0] > 0) {
                ballSpeedX[0] /= 2;
                trackSlide = true;
            }
            if (gapAfterAxis > 0 && ballSpeedX[0] < 0) {
                ballSpeedX[0] /= 2;
                trackSlide = true;
            }
            if ((gapAfterAxis < 0 ? -gapAfterAxis : gapAfterAxis) < RaceController.paddleSize) {
                trackPhase = 2;
            }
            ballPower[0] = 0;
            ballSpin[0] = 0;
        } else if (trackPhase == 2) {
            // Stage 2, charging: any movement away from the target is stopped outright.
            int gap = ballState.targetPos[0] - ballState.trackPos[0][0];
            if (gap < 0 && ballSpeedX[0] > 0) {
                ballSpeedX[0] = 0;
                trackSlide = true;
            }
            if (gap > 0 && ballSpeedX[0] < 0) {
                ballSpeedX[0] = 0;
                trackSlide = true;
            }
            // The latch carried from stage 1 clears only once no key bit in mask 486 is held.
            if (holdLatched && (GameScreen.keyState & 486) == 0) {
                holdLatched = false;
            }
            if (!holdLatched) {
                // Releasing a key from mask 31 (down last frame, up now) ends charging. If a shot
                // type is chosen and trackSlide is set, the player moves to stage 3 to set spin.
                // Otherwise the first held key in the order 16, 2, 4, 1, 8 sets shot type 1 to 5
                // and charges power: types 2 and 3 at the fixed 2.5 rate, the rest at params[3].
                // Power is kept within 0..1.0.
                if (((GameScreen.keyState ^ GameScreen.prevKeyState) & GameScreen.prevKeyState & 31) != 0) {
                    if (ballPhase[0] != 0 && trackSlide) {
                        trackPhase = 3;
                    }
                } else {
                    int powerGain = (int)((long)params[3] * (long) dt >> 16);
                    int chargeRate = (int)(163840L * (long) dt >> 16);
                    if ((GameScreen.keyState & 16) != 0) {
                        ballPhase[0] = 1;
                        ballPower[0] += powerGain;
                    } else if ((GameScreen.keyState & 2) != 0) {
                        ballPhase[0] = 2;
                        ballPower[0] += chargeRate;
                    } else if ((GameScreen.keyState & 4) != 0) {
                        ballPhase[0] = 3;
                        ballPower[0] += chargeRate;
                    } else if ((GameScreen.keyState & 1) != 0) {
                        ballPhase[0] = 4;
                        ballPower[0] += powerGain;
                    } else if ((GameScreen.keyState & 8) != 0) {
                        ballPhase[0] = 5;
                        ballPower[0] += powerGain;
                    }
                    ballPower[0] = (ballPower[0] < 0 ? 0 : (ballPower[0] > 65536 ? 65536 : ballPower[0]));
                }
            }
            ballSpin[0] = 0;
        } else {
            // Stage 3, spin: friction only, with no steering.
            int speed = ballSpeedX[0] < 0 ? -ballSpeedX[0] : ballSpeedX[0];
            if (speed < deceleration) {
                ballSpeedX[0] = 0;
            } else {
                ballSpeedX[0] -= (ballSpeedX[0] > 0 ? 1 : (ballSpeedX[0] < 0 ? -1 : 0)) * deceleration;
            }
            // The latch clears once a key from mask 31 is released or none of those keys is held.
            if (holdLatched && (((GameScreen.keyState ^ GameScreen.prevKeyState) & GameScreen.prevKeyState & 31) != 0 || (GameScreen.keyState & 31) == 0)) {
                holdLatched = false;
            }
            if (!holdLatched) {
                // Spin moves at params[5] * dt, 1.5 times faster for shot type 1. Key bit 2 lowers
                // it and key bit 4 raises it, clamped to -1.0..1.0.
                int spinRate = (int)((long)params[5] * (long) dt >> 16);
                int spinRateModified = ballPhase[0] == 1 ? (((spinRate ^ 98304) & 134217728) != 0 ? -(int)((long)(-spinRate) * (long)98304 >> 16) : (int)((long)spinRate * (long)98304 >> 16)) : spinRate;
                if ((GameScreen.keyState & 2) != 0) {
                    ballSpin[0] -= spinRateModified;
                }
                if ((GameScreen.keyState & 4) != 0) {
                    ballSpin[0] += spinRateModified;
                }
                ballSpin[0] = ballSpin[0] < -65536 ? -65536 : (ballSpin[0] > 65536 ? 65536 : ballSpin[0]);
                // While the opponent is playing and returnCount is 0, the scaled spin goes
                // straight into carSpin[0]; this is the same value applyShotSettings computes.
                if (ballState.activeSide == 1 && ballState.returnCount == 0) {
                    int spinVal = ballSpin[0];
                    ballState.carSpin[0] = (((spinVal ^ params[4]) & 134217728) != 0 ? -(int)((long)(-spinVal) * (long) params[4] >> 16) : (int)((long)spinVal * (long) params[4] >> 16));
                }
            }
        }
        // Snap: outside 1/16 unit (4096) the paddle is nudged toward the target at a quarter of
        // the acceleration, and inside it x speed is zeroed. For example, a gap of -0.5 means the
        // paddle is short of the target, so its speed rises.
        if (trackSlide && ballState.activeSide == 0) {
            int snapGap = ballState.trackPos[0][0] - ballState.targetPos[0];
            int absSnapGap = snapGap < 0 ? -snapGap : snapGap;
            if (absSnapGap > 4096) {
                if (snapGap < 0) {
                    ballSpeedX[0] += acceleration / 4;
                } else {
                    ballSpeedX[0] -= acceleration / 4;
                }
            } else {
                ballSpeedX[0] = 0;
            }
        }
        updatePaddleMotion(dt, 0);
    }

    private static void updatePaddleMotion(int dt, int side) {
        // The goal is cameraPos for a computer side and targetPos for the player.
        int[] focusPos;
        if (RaceController.isComputerSide(side)) {
            focusPos = RaceController.cameraPos[side];
        } else {
            focusPos = ballState.targetPos;
        }
        // Outside state 1 the y and z axes home in on the goal. While phaseCounter is negative,
        // their speeds are held at zero instead.
        if (ballState.state != 1) {
            if (ballState.phaseCounter < 0) {
                ballSpeedY[side] = 0;
                ballSpeedZ[side] = 0;
            } else {
                // y and z use a fixed acceleration of 32.0 * dt and friction of 12.0 * dt,
                // independent of the side's tuning row.
                int zAccel = (int)(2097152L * (long) dt >> 16);
                int frictionAmount = (int)(786432L * (long) dt >> 16);
                // flagB locks the y axis once its speed comes to rest while phaseCounter is
                // positive. This method only ever sets the flag, so the axis stays frozen until it
                // is cleared elsewhere.
                if (!ballState.flagB[side]) {
                    int speedY = ballSpeedY[side] < 0 ? -ballSpeedY[side] : ballSpeedY[side];
                    if (speedY < frictionAmount) {
                        ballSpeedY[side] = 0;
                    } else {
                        ballSpeedY[side] -= (ballSpeedY[side] > 0 ? 1 : (ballSpeedY[side] < 0 ? -1 : 0)) * frictionAmount;
                    }
                    if (ballState.activeSide == side) {
                        int yDiff = focusPos[1] - ballState.trackPos[side][1];
                        int absYDiff = yDiff < 0 ? -yDiff : yDiff;
                        // Accelerates toward the goal when farther than 0.25 (16384) and stops
                        // otherwise; the next two checks cancel any speed pointing away.
                        if (absYDiff > 16384) {
                            if (yDiff > 0) {
                                ballSpeedY[side] += zAccel;
                            } else {
                                ballSpeedY[side] -= zAccel;
                            }
                        } else {
                            ballSpeedY[side] = 0;
                        }
                        if (yDiff < 0 && ballSpeedY[side] > 0) {
                            ballSpeedY[side] = 0;
                        }
                        if (yDiff > 0 && ballSpeedY[side] < 0) {
                            ballSpeedY[side] = 0;
                        }
                        if (ballSpeedY[side] == 0 && ballState.phaseCounter > 0) {
                            ballState.flagB[side] = true;
                        }
                    }
                }
                // The same homing for z, locked by flagC.
                if (!ballState.flagC[side]) {
                    int speedZ = ballSpeedZ[side] < 0 ? -ballSpeedZ[side] : ballSpeedZ[side];
                    if (speedZ < frictionAmount) {
                        ballSpeedZ[side] = 0;
                    } else {
                        ballSpeedZ[side] -= (ballSpeedZ[side] > 0 ? 1 : (ballSpeedZ[side] < 0 ? -1 : 0)) * frictionAmount;
                    }
                    if (ballState.activeSide == side) {
                        int zDiff = focusPos[2] - ballState.trackPos[side][2];
                        int absZDiff = zDiff < 0 ? -zDiff : zDiff;
                        if (absZDiff > 16384) {
                            if (zDiff > 0) {
                                ballSpeedZ[side] += zAccel;
                            } else {
                                ballSpeedZ[side] -= zAccel;
                            }
                        } else {
                            ballSpeedZ[side] = 0;
                        }
                        if (zDiff < 0 && ballSpeedZ[side] > 0) {
                            ballSpeedZ[side] = 0;
                        }
                        if (zDiff > 0 && ballSpeedZ[side] < 0) {
                            ballSpeedZ[side] = 0;
                        }
                        if (ballSpeedZ[side] == 0 && ballState.phaseCounter > 0) {
                            ballState.flagC[side] = true;
                        }
                    }
                }
            }
        }
        // Position limits: y may not exceed 0 in state 1 (1.0 otherwise), and z may not drop below
        // 0 while the paddle is over the table (-1.0 otherwise).
        int yMax = 65536;
        if (ballState.state == 1) {
            yMax = 0;
        }
        int zMin = -65536;
        if (ballState.isPaddleOverTable(side)) {
            zMin = 0;
        }
        // Integration: each unlocked axis adds speed * dt to its accumulator and clamps the
        // result. The x axis feeds sideSpeed within -1.0..1.0.
        if (!ballState.flagA[side]) {
            int speedXTime = (((ballSpeedX[side] ^ dt) & 134217728) != 0 ? -(int)((long)(-ballSpeedX[side]) * (long) dt >> 16) : (int)((long) ballSpeedX[side] * (long) dt >> 16));
            ballState.sideSpeed[side] += speedXTime;
            ballState.sideSpeed[side] = ballState.sideSpeed[side] < -65536 ? -65536 : (ballState.sideSpeed[side] > 65536 ? 65536 : ballState.sideSpeed[side]);
        }
        if (!ballState.flagB[side]) {
            // Side 1's y speed is negated before integrating, which mirrors its direction relative
            // to side 0.
            int speedYTime = side == 0 ? ballSpeedY[side] : -ballSpeedY[side];
            int signedSpeedY = (((speedYTime ^ dt) & 134217728) != 0 ? -(int)((long)(-speedYTime) * (long) dt >> 16) : (int)((long) speedYTime * (long) dt >> 16));
            ballState.sideAccum[side] += signedSpeedY;
            ballState.sideAccum[side] = ballState.sideAccum[side] < -65536 ? -65536 : (ballState.sideAccum[side] > yMax ? yMax : ballState.sideAccum[side]);
        }
        if (!ballState.flagC[side]) {
            int speedZTime = (((ballSpeedZ[side] ^ dt) & 134217728) != 0 ? -(int)((long)(-ballSpeedZ[side]) * (long) dt >> 16) : (int)((long) ballSpeedZ[side] * (long) dt >> 16));
            ballState.driftLimit[side] += speedZTime;
            ballState.driftLimit[side] = ballState.driftLimit[side] < zMin ? zMin : (ballState.driftLimit[side] > 65536 ? 65536 : ballState.driftLimit[side]);
        }
        // The roll angle leans toward +56.0 while sideSpeed is positive and toward -56.0
        // otherwise, at 512.0 per time unit; dt 0.0625 turns it by 32.0 per frame.
        if (ballState.sideSpeed[side] > 0 && ballRollAngle[side] < 3670016) {
            ballRollAngle[side] += ((0x2000000 ^ dt) & 134217728) != 0 ? -(int)((long)-33554432 * (long)dt >> 16) : (int)((long)33554432 * (long)dt >> 16);
            if (ballRollAngle[side] > 3670016) {
                ballRollAngle[side] = 3670016;
            }
        }
        if (ballState.sideSpeed[side] <= 0 && ballRollAngle[side] > -3670016) {
            ballRollAngle[side] -= ((0x2000000 ^ dt) & 134217728) != 0 ? -(int)((long)-33554432 * (long)dt >> 16) : (int)((long)33554432 * (long)dt >> 16);
            if (ballRollAngle[side] < -3670016) {
                ballRollAngle[side] = -3670016;
            }
        }
    }

    /**
     * Copies spin and power of the given side into the shot parameters.
     *
     * @param side the hitting side (0 or 1)
     */
    public static void applyShotSettings(int side) {
        int[] params = RaceController.rowFor(side);
        // Spin is scaled by params[4] and stored in carSpin[0], whichever side is hitting.
        int spin = ballSpin[side];
        int spinScaled = (((spin ^ params[4]) & 134217728) != 0 ? -(int)((long)(-spin) * (long) params[4] >> 16) : (int)((long) spin * (long) params[4] >> 16));
        ballState.carSpin[0] = spinScaled;
        // speedRef is the power scaled by params[2], except that shot types 2 and 3 pass the raw
        // power. aiMode receives the shot type.
        if (ballPhase[side] != 2 && ballPhase[side] != 3) {
            RaceController.speedRef = (int)((long)ballPower[side] * (long) params[2] >> 16);
        } else {
            RaceController.speedRef = ballPower[side];
        }
        RaceController.aiMode = ballPhase[side];
    }

    /**
     * Resets the shot input after a hit by the given side and starts the impact animation.
     *
     * @param side the side that just hit
     */
    public static void endTurn(int side) {
        ballPower[side] = 0;
        // After side 1 hits, the player returns to free movement with held keys latched. After the
        // player hits, the player enters stage 3 to set spin; if already there with shot type 1,
        // keys and spin are cleared as well.
        if (side == 1) {
            trackPhase = 0;
            holdLatched = true;
        } else if (trackPhase != 3) {
            trackPhase = 3;
            holdLatched = true;
        } else if (trackPhase == 3 && ballPhase[side] == 1) {
            holdLatched = true;
            GameScreen.keyState = 0;
            ballSpin[side] = 0;
        }
        // Clearing the shot type and targetKind lets the computer plan a fresh shot, and the
        // impact animation restarts at frame 0.
        ballPhase[side] = 0;
        RaceController.targetKind = 0;
        impactFrame = 0;
        impactTimer = 0;
    }

    /**
     * Starts the dust animation from its first frame; updateFrame advances it, and drawDust places
     * it at ballState.tmpPos.
     */
    public static void resetCounters() {
        dustFrame = 0;
        dustTimer = 0;
    }

    /**
     * Only a side 1 turn sends the player back to stage 0.
     */
    public static void resetPhase(int side) {
        if (side == 1) {
            trackPhase = 0;
        }
    }

    public final void updateFrame() {
        // While locked, no timer, input or physics advances.
        if (inputLocked) {
            return;
        }
        // Keeps the overshoot, so the toggle period does not drift: a timer of 520 with period 500
        // flips the toggle and keeps 20.
        idleTimer += FrameClock.frameDelta;
        if (idleTimer > idlePeriod) {
            idleToggle = !idleToggle;
            idleTimer -= idlePeriod;
        }
        // The frame is timer * 16 >> 16, one frame per 4096 units, so 12288 gives frame 3. Past
        // the last frame the effect returns to -1.
        if (impactFrame != -1) {
            impactTimer += FrameClock.tickDelta;
            impactFrame = impactTimer * 16 < 0 ? -(-(impactTimer * 16) >> 16) : impactTimer * 16 >> 16;
            if (impactFrame >= impactAnim.frameCount) {
                impactFrame = -1;
            }
        }
        if (dustFrame != -1) {
            dustTimer += FrameClock.tickDelta;
            dustFrame = dustTimer * 16 < 0 ? -(-(dustTimer * 16) >> 16) : dustTimer * 16 >> 16;
            if (dustFrame >= dustAnim.frameCount) {
                dustFrame = -1;
            }
        }
        int tickDelta = FrameClock.tickDelta;
        switch (ballState.state) {
            case 0:
            // State 0 starts a rally on a fresh press of key bit 16 (set now but not in
            // prevKeyState), after more than 1.0 in the state and while isPlaying.
            if ((((GameScreen.keyState ^ GameScreen.prevKeyState) & GameScreen.keyState) & 16) != 0 && ballState.stateTime > 65536 && RaceController.isPlaying()) {
                ballState.setState(1);
            }
            break;
            case 1:
            if (RaceController.isPlaying()) {
                // The human serves on key bit 16 when side 0 serves and enters stage 2 directly,
                // skipping the approach stages.
                if ((((GameScreen.keyState ^ GameScreen.prevKeyState) & GameScreen.keyState) & 16) != 0 && ballState.currentSide == 0 && !RaceController.isComputerSide(ballState.currentSide)) {
                    ballState.beginServe();
                    trackPhase = 2;
                    ballState.setState(2);
                } else if (RaceController.isComputerSide(ballState.currentSide)) {
                    // A computer server serves once its paddle is within 16 units of its serve x
                    // and aimTimer has run out.
                    int centeringDiff = ballState.trackPos[ballState.currentSide][0] - RaceController.cameraPos[ballState.currentSide][0];
                    int absCenteringDiff = centeringDiff < 0 ? -centeringDiff : centeringDiff;
                    aimTimer -= tickDelta;
                    if (absCenteringDiff > -16 && absCenteringDiff < 16 && aimTimer <= 0) {
                        ballState.beginServe();
                        ballState.setState(2);
                    }
                }
            }
            // Without autoPlay the player drives side 0 and the computer drives side 1 (unless a
            // menu state is pending); with autoPlay the computer drives both sides.
            if (!MainMenu.autoPlay) {
                updatePlayerInput(tickDelta);
                if (MainMenu.pendingState == 0) {
                    updateAutoPaddle(tickDelta, 1);
                }
            } else {
                updateAutoPaddle(tickDelta, 0);
                updateAutoPaddle(tickDelta, 1);
            }
            // A fresh press of key bit 65536 opens the replay once frames have been recorded.
            if ((((GameScreen.keyState ^ GameScreen.prevKeyState) & GameScreen.keyState) & 65536) != 0 && ballState.trailCount != 0) {
                ballState.setState(3);
            }
            break;
            case 3:
            // In the replay, key bit 16 or 65536 exits to state 5 if the game is over and to a new
            // rally otherwise. replayTime keeps growing, and interpolateReplay wraps it.
            if ((((GameScreen.keyState ^ GameScreen.prevKeyState) & GameScreen.keyState) & 16) != 0 || (((GameScreen.keyState ^ GameScreen.prevKeyState) & GameScreen.keyState) & 65536) != 0) {
                if (gameFinished) {
                    ballState.setState(5);
                } else {
                    ballState.setState(1);
                }
            }
            replayTime += tickDelta;
            interpolateReplay(replayTime);
            break;
            case 4:
            // State 4 exits the same way, or at once under autoPlay, and can also open the replay.
            if ((((GameScreen.keyState ^ GameScreen.prevKeyState) & GameScreen.keyState) & 16) != 0 || MainMenu.autoPlay) {
                if (gameFinished) {
                    ballState.setState(5);
                } else {
                    ballState.setState(1);
                }
            }
            if ((((GameScreen.keyState ^ GameScreen.prevKeyState) & GameScreen.keyState) & 65536) != 0 && ballState.trailCount != 0) {
                ballState.setState(3);
            }
            break;
            case 5:
            // First to two games wins. Below that, the next game starts. A side 0 win in mode 1
            // records the win, runs startEnding when recordWin returns true, then calls
            // afterMatch; in other modes the main menu opens. A side 1 win goes straight to
            // afterMatch.
            if ((((GameScreen.keyState ^ GameScreen.prevKeyState) & GameScreen.keyState) & 16) != 0) {
                if (gamesWon[0] < 2 && gamesWon[1] < 2) {
                    gameFinished = false;
                    ballState.restart();
                } else if (gamesWon[0] > gamesWon[1]) {
                    if (MainMenu.gameMode == 1) {
                        if (MainMenu.gameMode == 1) {
                            if (MainMenu.playScreen.recordWin()) {
                                MainMenu.playScreen.startEnding();
                            }
                            MainMenu.instance.afterMatch();
                        }
                    } else {
                        GameApp.showMainMenu();
                    }
                } else {
                    MainMenu.instance.afterMatch();
                }
            }
            break;
            default:
            break;
        }
        // The rally model advances on every unlocked frame, after the state handling above.
        ballState.tick();
    }
    /**
     * Multiplies each loaded camera's field of view by 1.32 in fixed point, so 1.0 becomes about
     * 1.32.
     */
    private static void loadCameraTable() {
        int count = Projector.loadCameras("/cameras.bin", 0, 6553);
        int fovScale = FixedMath.parseFixed("1.32");
        for (int i = 0; i < count; i++) {
            Projector.cameraFov[i] = (((Projector.cameraFov[i] ^ fovScale) & 134217728) != 0 ? -(int)((long)(-Projector.cameraFov[i]) * (long) fovScale >> 16) : (int)((long) Projector.cameraFov[i] * (long) fovScale >> 16));
        }
    }

    /**
     * Loads a camera position from the table and recalculates projection.
     *
     * @param index camera index
     */
    private void setCamera(int index) {
        // The background cache is checked on every call, but the matrices and table corners are
        // rebuilt only when the camera index changes.
        loadBackground(index);
        if (sceneIndex != index) {
            sceneIndex = index;
            // The pose comes from camera parameters 3, 0, 1 and 2; the projection comes from the
            // view constants and this camera's scaled field of view.
            Projector.setMatrix(modelMatrix, Projector.cameraParams[index][3], Projector.cameraParams[index][0], Projector.cameraParams[index][1], Projector.cameraParams[index][2]);
            Projector.setMatrix(projMatrix, viewScale, viewDistance, Projector.cameraFov[index], viewTilt);
            Projector.mulMatrix(modelMatrix, projMatrix, Projector.cameraParams[index][3]);
            Orientation.fromAngle(trackUp, Projector.cameraParams[index][2]);
            Projector.setViewport(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            Orientation.fromAngle(trackRight, Projector.cameraParams[index][0]);
            // The table corners depend only on the camera, so they are projected here once rather
            // than every frame.
            for (int i = 0; i < 4; i++) {
                Projector.projectPoint(tableCorners[i], tableCornerPoints[i]);
            }
        }
    }

    /**
     * Places the ball and both paddles along the recorded replay at the given time.
     *
     * @param t replay time
     */
    private static void interpolateReplay(int t) {
        // count = trailCount * 4096, because each recorded sample spans 4096 time units: the
        // sample index below is t * 16 >> 16.
        int count = (ballState.trailCount < 0 ? -(-ballState.trailCount << 16) : ballState.trailCount << 16) / 16;
        // Wraps t into 0..count in steps of count + 1, so the replay loops.
        while (t < 0) {
            t += count - 0 + 1;
        }
        while (t > count) {
            t -= count - 0 + 1;
        }
        // index is the whole part and frac the fractional part of t / 4096. For example, t 6144
        // gives index 1 and frac 0.5, halfway between samples 1 and 2.
        int fixedPoint = t * 16;
        int frac = fixedPoint < 0 ? -fixedPoint & 65535 : fixedPoint & 65535;
        int index = fixedPoint < 0 ? -(-fixedPoint >> 16) : fixedPoint >> 16;
        replayFrame = index;
        // With all 128 slots recorded, the index is offset by trailIndex and wrapped into 0..127,
        // so reading goes around the ring from trailIndex.
        if (ballState.trailCount == 128) {
            replayFrame = replayFrame + ballState.trailIndex;
            while (replayFrame < 0) {
                replayFrame = replayFrame + 128;
            }
            while (replayFrame > 127) {
                replayFrame = replayFrame - 128;
            }
        }
        index = replayFrame;
        // The sample after 127 is 0, matching the 128-entry ring.
        int next = index == 127 ? 0 : index + 1;
        // Ball, then paddle 0, then paddle 1: each coordinate is its sample value plus frac times
        // the difference to the next sample.
        lerpDelta[0] = ballState.replayBall[next][0] - ballState.replayBall[index][0];
        lerpDelta[1] = ballState.replayBall[next][1] - ballState.replayBall[index][1];
        lerpDelta[2] = ballState.replayBall[next][2] - ballState.replayBall[index][2];
        ballState.carPos[0] = ballState.replayBall[index][0] + (((lerpDelta[0] ^ frac) & 134217728) != 0 ? -(int)((long)(-lerpDelta[0]) * (long) frac >> 16) : (int)((long) lerpDelta[0] * (long) frac >> 16));
        ballState.carPos[1] = ballState.replayBall[index][1] + (((lerpDelta[1] ^ frac) & 134217728) != 0 ? -(int)((long)(-lerpDelta[1]) * (long) frac >> 16) : (int)((long) lerpDelta[1] * (long) frac >> 16));
        ballState.carPos[2] = ballState.replayBall[index][2] + (((lerpDelta[2] ^ frac) & 134217728) != 0 ? -(int)((long)(-lerpDelta[2]) * (long) frac >> 16) : (int)((long) lerpDelta[2] * (long) frac >> 16));
        lerpDelta[0] = ballState.replayPaddle0[next][0] - ballState.replayPaddle0[index][0];
        lerpDelta[1] = ballState.replayPaddle0[next][1] - ballState.replayPaddle0[index][1];
        lerpDelta[2] = ballState.replayPaddle0[next][2] - ballState.replayPaddle0[index][2];
        ballState.trackPos[0][0] = ballState.replayPaddle0[index][0] + (((lerpDelta[0] ^ frac) & 134217728) != 0 ? -(int)((long)(-lerpDelta[0]) * (long) frac >> 16) : (int)((long) lerpDelta[0] * (long) frac >> 16));
        ballState.trackPos[0][1] = ballState.replayPaddle0[index][1] + (((lerpDelta[1] ^ frac) & 134217728) != 0 ? -(int)((long)(-lerpDelta[1]) * (long) frac >> 16) : (int)((long) lerpDelta[1] * (long) frac >> 16));
        ballState.trackPos[0][2] = ballState.replayPaddle0[index][2] + (((lerpDelta[2] ^ frac) & 134217728) != 0 ? -(int)((long)(-lerpDelta[2]) * (long) frac >> 16) : (int)((long) lerpDelta[2] * (long) frac >> 16));
        lerpDelta[0] = ballState.replayPaddle1[next][0] - ballState.replayPaddle1[index][0];
        lerpDelta[1] = ballState.replayPaddle1[next][1] - ballState.replayPaddle1[index][1];
        lerpDelta[2] = ballState.replayPaddle1[next][2] - ballState.replayPaddle1[index][2];
        ballState.trackPos[1][0] = ballState.replayPaddle1[index][0] + (((lerpDelta[0] ^ frac) & 134217728) != 0 ? -(int)((long)(-lerpDelta[0]) * (long) frac >> 16) : (int)((long) lerpDelta[0] * (long) frac >> 16));
        ballState.trackPos[1][1] = ballState.replayPaddle1[index][1] + (((lerpDelta[1] ^ frac) & 134217728) != 0 ? -(int)((long)(-lerpDelta[1]) * (long) frac >> 16) : (int)((long) lerpDelta[1] * (long) frac >> 16));
        ballState.trackPos[1][2] = ballState.replayPaddle1[index][2] + (((lerpDelta[2] ^ frac) & 134217728) != 0 ? -(int)((long)(-lerpDelta[2]) * (long) frac >> 16) : (int)((long) lerpDelta[2] * (long) frac >> 16));
    }

    private final void drawHud(Graphics g) {
        // Drawn in state 5. lerp clamps its time to 0..1.0, so the portrait slides from just off
        // the left edge to x padding over stateTime 0..0.5. The winner's banner slides in from the
        // right edge over 0.5..1.0.
        if (MemoryGameScreen.portraitSurface != null) {
            int panelY = GameScreen.screenHeight / 8;
            int panelActiveX = -MemoryGameScreen.portraitSurface.frameWidth(0);
            int padding = GameScreen.toScreenX(16);
            // The banner's resting x keeps it 6 base units from the right edge.
            int panelCloseX = GameScreen.screenWidth - rightBanner.bounds.width - GameScreen.toScreenX(6);
            int effectiveAnim = lerp(ballState.stateTime * 2, panelActiveX, padding);
            rightBanner.bounds.x = (short) lerp(ballState.stateTime * 2 - 65536, GameScreen.screenWidth, panelCloseX);
            rightBanner.bounds.y = (short) panelY;
            drawPanel(g, rightBanner, outcomeColors[RaceController.playerCharacter[ballState.winner]]);
            short boxHeight = rightBanner.bounds.height;
            short spriteHeight = MemoryGameScreen.portraitFrames.frameHeight(0);
            short textHeight = Fonts.fontLarge.height();
            // The portrait and name are centered vertically in the banner as one block, with the
            // name 2 pixels below the portrait.
            int baseY = panelY + (boxHeight - spriteHeight - textHeight) / 2;
            BoxedSprite.drawWithShadow(g, MemoryGameScreen.portraitSurface, ballState.winner, effectiveAnim, baseY, null);
            short textWidth = Fonts.fontLarge.stringWidth(MemoryGameScreen.getLabel(RaceController.playerCharacter[ballState.winner]));
            int frameWidth = MemoryGameScreen.portraitFrames.frameWidth(0);
            // The name is centered under the portrait but pinned to x 0 or to the right edge when
            // centering would push it off screen.
            int labelX = frameWidth / 2 - textWidth / 2;
            if (effectiveAnim + labelX < 0) {
                labelX = 0;
            } else if (effectiveAnim + labelX > GameScreen.screenWidth - textWidth) {
                labelX = GameScreen.screenWidth - textWidth;
            } else {
                labelX += effectiveAnim;
            }
            Fonts.fontLarge.drawString(g, MemoryGameScreen.getLabel(RaceController.playerCharacter[ballState.winner]), labelX, panelY + (boxHeight - spriteHeight - textHeight) / 2 + 2 + spriteHeight, GameScreen.clip);
        }
        // The headline depends on the winner: string 195 for side 0, 196 otherwise. From stateTime
        // 0.5 on, the games-won score follows below it.
        if (ballState.winner == 0) {
            drawCentered(g, gameTextFont, "" + Strings.getString(195) + "", GameScreen.screenHeight - gameTextFont.height() >> 1);
        } else {
            drawCentered(g, gameTextFont, "" + Strings.getString(196) + "", GameScreen.screenHeight - gameTextFont.height() >> 1);
        }
        if (ballState.stateTime > 32768) {
            drawCentered(g, Fonts.fontSmall, "" + Strings.getString(197) + "", (GameScreen.screenHeight >> 1) + gameTextFont.height());
            drawCentered(g, Fonts.fontSmall, gamesWon[0] + " : " + gamesWon[1], (GameScreen.screenHeight >> 1) + gameTextFont.height() * 2);
        }
    }

    /**
     * Sets the message dialog text.
     *
     * @param title message title
     * @param body  message body (may be null)
     */
    public static void showMessage(String title, String body) {
        // Lays out the title and an optional body, separated by a blank line, in the game font
        // with 1.25 line spacing.
        messageDialog.padding = 3;
        messageDialog.lineHeight = gameTextFont.height() * 5 / 4;
        messageDialog.clear();
        messageDialog.addText(gameTextFont, title);
        if (body != null) {
            messageDialog.addText(gameTextFont, "\n\n" + body);
        }
        messageDialog.layout();
    }

    /**
     * Sets the dialog's y to anim minus half the screen height; drawTopBar passes half the screen
     * height, which puts it at y 0.
     */
    private static void drawBanner(Graphics g, int anim) {
        messageDialog.bounds.y = (short)(anim - (GameScreen.screenHeight >> 1));
        messageDialog.draw(g);
    }
    /**
     * Panel background colors indexed by playerCharacter, one entry for each of the twelve
     * characters.
     */
    public static final int[] outcomeColors = {
        13340993, 4685953, 2971768, 7891537, 11051131,
        6059602, 10047113, 3559833, 6246265, 5595252,
        5849472, 3617091
    };

    /**
     * Draws a full-width colored strip behind a dialog that opens from its middle. Its height
     * scales by stateTime * 4 clamped to 1.0, so it is fully open at stateTime 0.25. A 60-pixel
     * banner at 0.125 shows 30 pixels centered on the banner's middle, with light lines along the
     * top and bottom.
     */
    private static void drawPanel(Graphics g, Dialog dialog, int bgColor) {
        // clipDirty marks that a narrower clip may still be set; an oversized clip restores
        // full-screen drawing.
        if (AnimSprite.clipDirty) {
            g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
            AnimSprite.clipDirty = false;
        }
        short centerY = dialog.bounds.y;
        short rawHeight = dialog.bounds.height;
        int maxHeight = ballState.stateTime * 4;
        if (maxHeight < 0) maxHeight = 0;
        else if (maxHeight > 65536) maxHeight = 65536;
        int centerAbsY = centerY + rawHeight / 2;
        int scaledHalfHeight = rawHeight * maxHeight;
        if (scaledHalfHeight < 0) scaledHalfHeight = -(-scaledHalfHeight >> 16);
        else scaledHalfHeight = scaledHalfHeight >> 16;
        int panelTop = centerAbsY - scaledHalfHeight / 2;
        Palette.setPaintColor(g, bgColor);
        g.fillRect(0, panelTop, GameScreen.screenWidth, scaledHalfHeight);
        Palette.setPaintColor(g, 16777148);
        g.drawLine(0, panelTop, GameScreen.screenWidth, panelTop);
        g.drawLine(0, panelTop + scaledHalfHeight, GameScreen.screenWidth, panelTop + scaledHalfHeight);
        dialog.draw(g);
    }
    /**
     * Returns center + (actual - center) * t with t clamped to 0..1.0, so out-of-range times hold
     * the end values: lerp(32768, 0, 100) is 50 and lerp(-5, 0, 100) is 0.
     */
    public static int lerp(int t, int center, int actual) {
        if (t < 0) t = 0;
        else if (t > 65536) t = 65536;
        int diff = actual - center;
        int result;
        if (((diff ^ t) & 134217728) != 0) result = -(int)((long)(-diff) * (long) t >> 16);
        else result = (int)((long) diff * (long) t >> 16);
        return result + center;
    }

    /**
     * Drawn in state 0. Side 1's banner slides in from the left over stateTime 0.5..1.0 to the
     * upper quarter, then side 0's banner slides in from the right over 1.0..1.5 to the lower
     * quarter. The portraits stay fixed: side 1 at the right, side 0 at the left.
     */
    private final void drawResultPanel(Graphics g) {
        if (MemoryGameScreen.portraitSurface != null) {
            int rightExpanded = GameScreen.toScreenX(16);
            // Side 1's portrait sits at the right edge, inset by 3 pixels plus 16 base units.
            int rightCollapsed = GameScreen.screenWidth - MemoryGameScreen.portraitFrames.frameWidth(0) - 3 - GameScreen.toScreenX(16);
            int leftExpanded = GameScreen.toScreenX(6);
            int leftCollapsed = GameScreen.screenWidth - rightBanner.bounds.width - GameScreen.toScreenX(6);
            int centeredBottomY = GameScreen.screenHeight / 4 - middleBanner.bounds.height / 2;
            int centeredTopY = GameScreen.screenHeight * 3 / 4 - rightBanner.bounds.height / 2;
            middleBanner.bounds.x = (short) lerp(ballState.stateTime * 2 - 65536, -middleBanner.bounds.width, leftExpanded);
            middleBanner.bounds.y = (short) centeredBottomY;
            drawPanel(g, middleBanner, outcomeColors[RaceController.playerCharacter[1]]);
            rightBanner.bounds.x = (short) lerp(ballState.stateTime * 2 - 131072, GameScreen.screenWidth, leftCollapsed);
            rightBanner.bounds.y = (short) centeredTopY;
            drawPanel(g, rightBanner, outcomeColors[RaceController.playerCharacter[0]]);
            short bannerHeight = middleBanner.bounds.height;
            short portraitHeight = MemoryGameScreen.portraitFrames.frameHeight(0);
            short nameHeight = Fonts.fontLarge.height();
            int bottomVertOffset = centeredBottomY + (bannerHeight - portraitHeight - nameHeight) / 2;
            BoxedSprite.drawWithShadow(g, MemoryGameScreen.portraitSurface, 1, rightCollapsed, bottomVertOffset, null);
            short bottomNameWidth = Fonts.fontLarge.stringWidth(MemoryGameScreen.getLabel(RaceController.playerCharacter[1]));
            int bottomFrameWidth = MemoryGameScreen.portraitFrames.frameWidth(0);
            int bottomNameX = bottomFrameWidth / 2 - bottomNameWidth / 2;
            if (rightCollapsed + bottomNameX < 0) {
                bottomNameX = 0;
            } else if (rightCollapsed + bottomNameX > GameScreen.screenWidth - bottomNameWidth) {
                bottomNameX = GameScreen.screenWidth - bottomNameWidth;
            } else {
                bottomNameX += rightCollapsed;
            }
            Fonts.fontLarge.drawString(g, MemoryGameScreen.getLabel(RaceController.playerCharacter[1]), bottomNameX, bottomVertOffset + 2 + portraitHeight, GameScreen.clip);
            short topBannerHeight = rightBanner.bounds.height;
            BoxedSprite.drawWithShadow(g, MemoryGameScreen.portraitSurface, 0, rightExpanded, centeredTopY + (topBannerHeight - portraitHeight - nameHeight) / 2, null);
            short topNameWidth = Fonts.fontLarge.stringWidth(MemoryGameScreen.getLabel(RaceController.playerCharacter[0]));
            int topFrameWidth = MemoryGameScreen.portraitFrames.frameWidth(0);
            int topNameX = topFrameWidth / 2 - topNameWidth / 2;
            if (rightExpanded + topNameX < 0) {
                topNameX = 0;
            } else if (rightExpanded + topNameX > GameScreen.screenWidth - topNameWidth) {
                topNameX = GameScreen.screenWidth - topNameWidth;
            } else {
                topNameX += rightExpanded;
            }
            Fonts.fontLarge.drawString(g, MemoryGameScreen.getLabel(RaceController.playerCharacter[0]), topNameX, centeredTopY + (topBannerHeight - portraitHeight - nameHeight) / 2 + 2 + portraitHeight, GameScreen.clip);
        }
        // After stateTime 1.5 and while input is unlocked, a prompt appears: one centered line
        // when isPlaying, otherwise two lines near the bottom.
        if (RaceController.isPlaying()) {
            if (ballState.stateTime > 98304 && !inputLocked) {
                drawCentered(g, Fonts.fontLarge, "" + Strings.getString(188) + "", GameScreen.screenHeight - Fonts.fontLarge.height() >> 1);
            }
        } else if (ballState.stateTime > 98304 && !inputLocked) {
            drawCentered(g, Fonts.fontLarge, "" + Strings.getString(207) + "", GameScreen.screenHeight - (Fonts.fontLarge.height() * 7 >> 1));
            drawCentered(g, Fonts.fontLarge, "" + Strings.getString(208) + "", GameScreen.screenHeight - (Fonts.fontLarge.height() * 5 >> 1));
        }
    }

    private static void drawPowerBars(Graphics g) {
        if (AnimSprite.clipDirty) {
            g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
            AnimSprite.clipDirty = false;
        }
        // Frame 1 highlights the gauge for the active stage: power in stage 2, spin in stage 3.
        powerBarAnim.drawFrame(g, trackPhase == 2 ? 1 : 0, powerBarRect.x, powerBarRect.y);
        int fillLevel;
        int fillHeight;
        int barBottomY = powerBarRect.y + powerBarRect.height - 3;
        // The fill height is power times the inner height, >> 16, drawn up from the bottom. Power
        // 0.5 in a 70-pixel gauge with 3-pixel borders gives 32 pixels.
        fillLevel = ballPower[0];
        fillHeight = fillLevel * (powerBarRect.height - 6);
        if (fillHeight < 0) {
            fillHeight = -(-fillHeight >> 16);
        } else {
            fillHeight = fillHeight >> 16;
        }
        if (fillHeight > 0) {
            // The fill color blends between two colors by power level, with one pair per shot
            // type; types 2 and 3 share a pair.
            if (ballPhase[0] == 2 || ballPhase[0] == 3) {
                g.setColor(Palette.blend(fillLevel, 6152387, 1760309));
            }
            if (ballPhase[0] == 4) {
                g.setColor(Palette.blend(fillLevel, 11467076, 16383258));
            }
            if (ballPhase[0] == 5) {
                g.setColor(Palette.blend(fillLevel, 55031, 4485625));
            }
            if (ballPhase[0] == 1) {
                g.setColor(Palette.blend(fillLevel, 16363332, 16187401));
            }
            g.fillRect(powerBarRect.x + 3, barBottomY - fillHeight, powerBarRect.width - 6, fillHeight);
        }
        spinBarAnim.drawFrame(g, trackPhase == 3 ? 1 : 0, spinBarRect.x, spinBarRect.y);
        // Spin fills from the center, to the right for positive spin and to the left otherwise,
        // with width |spin| times half the inner width; the matching arrow icon is drawn beside
        // the gauge.
        int centerX = spinBarRect.x + spinBarRect.width / 2;
        int absSpin = ballSpin[0] < 0 ? -ballSpin[0] : ballSpin[0];
        int barHalfWidth = absSpin * (spinBarRect.width / 2 - 3);
        if (barHalfWidth < 0) {
            barHalfWidth = -(-barHalfWidth >> 16);
        } else {
            barHalfWidth = barHalfWidth >> 16;
        }
        if (ballSpin[0] > 0) {
            g.setColor(Palette.blend(absSpin, 6152387, 1760309));
            g.fillRect(centerX, spinBarRect.y + 3, barHalfWidth, spinBarRect.height - 6);
            spinRightAnim.drawFrame(g, 0, spinBarRect.x - spinRightAnim.frameWidth(0), spinBarRect.y + (spinBarRect.height >> 1) - (spinLeftAnim.frameHeight(0) >> 1));
        } else {
            g.setColor(Palette.blend(absSpin, 6152387, 1760309));
            g.fillRect(centerX - barHalfWidth, spinBarRect.y + 3, barHalfWidth, spinBarRect.height - 6);
            if (ballSpin[0] != 0) {
                spinLeftAnim.drawFrame(g, 0, spinBarRect.x + spinBarRect.width, spinBarRect.y + (spinBarRect.height >> 1) - (spinLeftAnim.frameHeight(0) >> 1));
            }
        }
    }

    /**
     * Draws the HUD for the current state: icons above the bottom row, the score and both names in
     * the bottom row, the gauges in states 0 to 3 with camera 0, and then the state 4 message,
     * state 5 result or state 0 panels.
     */
    private void drawTopBar(Graphics g) {
        int barY = GameScreen.screenHeight - Fonts.fontSmall.height();
        short arrowW = Fonts.iconAnim.frameWidth(0);
        short arrowH = Fonts.iconAnim.frameHeight(0);
        if (ballState.state >= 1) {
            Fonts.iconAnim.drawFrame(g, 4, 0, barY - arrowH);
            if (ballState.trailCount != 0 && (ballState.state == 1 || ballState.state == 4 || ballState.state == 3)) {
                Fonts.iconAnim.drawFrame(g, ballState.state != 3 ? 5 : 6, GameScreen.screenWidth - arrowW, barY - arrowH);
            }
        }
        if (ballState.state >= 1 && ballState.state <= 4) {
            // The score text is rebuilt only when the sum of both lap counts changes, which avoids
            // building a string every frame.
            if (statusLabelKey != (ballState.lapCount[0] + ballState.lapCount[1])) {
                statusLabel = "" + ballState.lapCount[0] + "-" + ballState.lapCount[1];
                statusLabelWidth = Fonts.fontSmall.stringWidth(statusLabel);
                statusLabelKey = ballState.lapCount[0] + ballState.lapCount[1];
            }
            // Shift binds looser than minus, so this is (screenWidth - width) >> 1, centering the
            // score.
            int scoreX = GameScreen.screenWidth - statusLabelWidth >> 1;
            Fonts.fontSmall.drawString(g, statusLabel, scoreX, barY, GameScreen.clip);
            int avatarY = barY + (Fonts.fontSmall.height() - Fonts.fontLarge.height() >> 1);
            Fonts.fontLarge.drawString(g, MemoryGameScreen.getLabel(RaceController.playerCharacter[0]), 0, avatarY, GameScreen.clip);
            Fonts.fontLarge.drawString(g, MemoryGameScreen.getLabel(RaceController.playerCharacter[1]), GameScreen.screenWidth - Fonts.fontLarge.stringWidth(MemoryGameScreen.getLabel(RaceController.playerCharacter[1])), avatarY, GameScreen.clip);
        }
        if (sceneIndex == 0 && ballState.state < 4) {
            drawPowerBars(g);
        }
        if (ballState.state == 4) {
            drawBanner(g, GameScreen.screenHeight >> 1);
        }
        if (ballState.state == 5) {
            drawHud(g);
        }
        if (ballState.state == 0) {
            drawResultPanel(g);
        }
    }
    /**
     * Tests a projected screen point against the projected table outline and handles camera 0
     * only. After a bounding reject on y between corners 0 and 2 and on x between corners 3 and 2,
     * it interpolates the left edge from corner 0 to 3 and the right edge from corner 1 to 2 at
     * the point's y.
     */
    private static boolean isInsideTable(int[] pos) {
        if (sceneIndex != 0) {
            return false;
        }
        int topY = tableCorners[0][1];
        int bottomY = tableCorners[2][1];
        int leftX = tableCorners[0][0];
        int rightX = tableCorners[3][0];
        int topRightX = tableCorners[1][0];
        int bottomRightX = tableCorners[2][0];
        if (pos[1] <= topY || pos[1] >= bottomY || pos[0] <= rightX || pos[0] >= bottomRightX) {
            return false;
        }
        // t is how far the point lies from the top edge toward the bottom edge; halfway down gives
        // 0.5, which averages each edge's two corner x values.
        int t = (int)(((long)(pos[1] - topY) << 16) / (bottomY - topY));
        int interpLeftX = lerp(t, leftX, rightX);
        int interpRightX = lerp(t, topRightX, bottomRightX);
        if (pos[0] > interpLeftX && pos[0] < interpRightX) {
            return true;
        }
        return false;
    }

    private static void drawPaddle(Graphics g, int side) {
        // With camera 1 the two sides are drawn swapped.
        if (sceneIndex == 1) {
            side = 1 - side;
        }
        Projector.projectPoint(screenPoint, ballState.trackPos[side]);
        int screenX = screenPoint[0] < 0 ? -(-screenPoint[0] >> 16) : screenPoint[0] >> 16;
        int screenY = screenPoint[1] < 0 ? -(-screenPoint[1] >> 16) : screenPoint[1] >> 16;
        // The blade color depends on the side; the handle color is shared.
        int offset = side == 1 ? 16711680 : 3289769;
        Projector.setTranslation(ballTransform, ballState.trackPos[side]);
        // When the ball is heading toward this paddle and within shadowRange (5.0) in y, the mesh
        // is shifted along y. deltaY times shadowRatio (1/5.0) gives 0..1.0; lerpTable is read at
        // that value times 128, and the result is scaled by shadowGain (2.0). The sign depends on
        // which half of the table the paddle is on.
        int deltaY = ballState.trackPos[side][1] - ballState.carPos[1];
        if ((ballState.carVel[1] < 0 && deltaY < 0) || (ballState.carVel[1] > 0 && deltaY > 0)) {
            if (deltaY < 0) {
                deltaY = -deltaY;
            }
            if (deltaY < shadowRange) {
                int absZ = ((deltaY ^ shadowRatio) & 134217728) != 0 ? -(int)((long)(-deltaY) * (long) shadowRatio >> 16) : (int)((long) deltaY * (long) shadowRatio >> 16);
                int angle = FixedMath.lerpTable(absZ * 128);
                int shift = ((angle ^ shadowGain) & 134217728) != 0 ? -(int)((long)(-angle) * (long) shadowGain >> 16) : (int)((long) angle * (long) shadowGain >> 16);
                if (ballState.trackPos[side][1] < 0) {
                    ballTransform[3][1] -= shift;
                } else {
                    ballTransform[3][1] += shift;
                }
            }
        }
        int angle;
        // Brings the roll angle into 0..16777216 for the table lookups, in steps of 16777217.
        for (angle = ballRollAngle[side]; angle < 0; angle += 16777217) {
        }
        while (angle > 16777216) {
            angle -= 16777217;
        }
        // Offsets the mesh by the lookups at angle and at angle + 4194304, each scaled by
        // -shadowSpread, before the roll is applied.
        shadowVec[0] = FixedMath.lerpTable(angle);
        shadowVec[1] = 0;
        shadowVec[2] = FixedMath.lerpTable(angle + 4194304);
        shadowVec[0] = ((shadowVec[0] ^ -shadowSpread) & 134217728) != 0 ? -(int)((long)(-shadowVec[0]) * (long) -shadowSpread >> 16) : (int)((long) shadowVec[0] * (long) -shadowSpread >> 16);
        shadowVec[1] = ((shadowVec[1] ^ -shadowSpread) & 134217728) != 0 ? -(int)((long)(-shadowVec[1]) * (long) -shadowSpread >> 16) : (int)((long) shadowVec[1] * (long) -shadowSpread >> 16);
        shadowVec[2] = ((shadowVec[2] ^ -shadowSpread) & 134217728) != 0 ? -(int)((long)(-shadowVec[2]) * (long) -shadowSpread >> 16) : (int)((long) shadowVec[2] * (long) -shadowSpread >> 16);
        ballTransform[3][0] += shadowVec[0];
        ballTransform[3][1] += shadowVec[1];
        ballTransform[3][2] += shadowVec[2];
        Projector.rollMatrix(ballTransform, ballRollAngle[side]);
        // The mesh matrix is active only for the two mesh draws and is reset to null afterwards.
        Projector.setActiveMatrix(ballTransform);
        Palette.setPaintColor(g, offset);
        Projector.drawMesh(g, bladeVertices, bladeIndices);
        Palette.setPaintColor(g, 16775091);
        Projector.drawMesh(g, handleVertices, handleIndices);
        Projector.setActiveMatrix(null);
        // From stage 2 on, markers surround the player's paddle: a chosen shot type shows its
        // highlighted marker and label, and with no type yet all five dim markers appear.
        if (ballState.activeSide == 0 && side == 0 && trackPhase >= 2) {
            if (ballPhase[0] != 0) {
                int idx = ballPhase[0] - 1;
                int shadowSize = (aimOnAnim.frameWidth(idx) >> 1);
                int shadowHeight = (aimOnAnim.frameHeight(idx) >> 1);
                aimOnAnim.drawFrame(g, idx, screenX + GameScreen.toScreenX(shotOffsetX[idx]) - shadowSize, screenY + GameScreen.toScreenX(shotOffsetY[idx]) - shadowHeight);
                Fonts.fontLarge.drawString(g, statusText(ballPhase[0]), screenX - (Fonts.fontLarge.stringWidth(statusText(ballPhase[0])) >> 1), screenY + GameScreen.toScreenX(shotOffsetY[4]) + aimOnAnim.frameHeight(idx), GameScreen.clip);
            } else {
                for (int idx = 0; idx < 5; idx++) {
                    int shadowSize = (aimOffAnim.frameWidth(idx) >> 1);
                    int shadowHeight = (aimOffAnim.frameHeight(idx) >> 1);
                    aimOffAnim.drawFrame(g, idx, screenX + GameScreen.toScreenX(shotOffsetX[idx]) - shadowSize, screenY + GameScreen.toScreenX(shotOffsetY[idx]) - shadowHeight);
                }
            }
        }
    }
    /**
     * Marker offsets for shot types 1 to 5 (index = type - 1) in base units; index 4's y offset
     * also places the label under the marker.
     */
    public static final int[] shotOffsetX = new int[]{0, -24, 24, 0, 0};
    public static final int[] shotOffsetY = new int[]{0, 0, 0, -24, 24};

    /**
     * Centers the current impact frame on the projected scratchPosA, turning fixed-point screen
     * coordinates into whole pixels by truncating toward zero.
     */
    private void drawImpact(Graphics g) {
        if (impactFrame != -1 && impactAnim != null) {
            Projector.projectPoint(impactScreenPos, ballState.scratchPosA);
            impactScreenPos[0] = impactScreenPos[0] < 0 ? -(-impactScreenPos[0] >> 16) : impactScreenPos[0] >> 16;
            impactScreenPos[1] = impactScreenPos[1] < 0 ? -(-impactScreenPos[1] >> 16) : impactScreenPos[1] >> 16;
            impactAnim.drawFrame(g, impactFrame, impactScreenPos[0] - (impactAnim.frameWidth(0) >> 1), impactScreenPos[1] - (impactAnim.frameHeight(0) >> 1));
        }
    }

    /**
     * Same placement for the dust effect, at ballState.tmpPos.
     */
    private void drawDust(Graphics g) {
        if (dustFrame != -1 && dustAnim != null) {
            Projector.projectPoint(dustScreenPos, ballState.tmpPos);
            dustScreenPos[0] = dustScreenPos[0] < 0 ? -(-dustScreenPos[0] >> 16) : dustScreenPos[0] >> 16;
            dustScreenPos[1] = dustScreenPos[1] < 0 ? -(-dustScreenPos[1] >> 16) : dustScreenPos[1] >> 16;
            short dustHiddenW = dustAnim.frameWidth(0);
            int dustHiddenH = dustAnim.frameHeight(0);
            dustAnim.drawFrame(g, dustFrame, dustScreenPos[0] - (dustHiddenW >> 1), dustScreenPos[1] - (dustHiddenH >> 1));
        }
    }
    public static int[][] ballTransform = new int[4][4];  // model matrix for the paddle mesh
    public static int[] ballRollAngle = new int[]{0, 0};  // per-side roll angle
    /**
     * Shadow tuning in fixed point: range 5.0, gain 2.0, spread 1.0. shadowRatio is 1 / range,
     * computed as 2^32 / 327680 = 13107.
     */
    public static int shadowRange = 327680;
    public static int shadowRatio = (int)(4294967296L / shadowRange);
    public static int shadowGain = 131072;
    public static int shadowSpread = 65536;
    private static int[] shadowVec = new int[3];
    /**
     * Scratch copy of the ball position, dropped onto the surface below it for the shadow.
     */
    private static int[] ballPosCopy = new int[3];
    // Per-level pair of screen lines splitting the background into parallax bands
    public static int[][] horizonLines = new int[][]{{50, 82}, {71, 71}, {25, 75}};
    /**
     * Fractions of the bottom band's scroll applied to the top (0.6) and middle (0.8) bands.
     */
    public static int horizonTopRatio = FixedMath.parseFixed("0.6");
    public static int horizonBottomRatio = FixedMath.parseFixed("0.80");

    private void drawBalls(Graphics g) {
        // The effects are drawn first, so the shadow and ball appear over them.
        drawDust(g);
        drawImpact(g);
        ballPosCopy[0] = ballState.carPos[0];
        ballPosCopy[1] = ballState.carPos[1];
        // The shadow's height is the table surface when the ball is over the table and 0
        // otherwise.
        ballPosCopy[2] = ballState.isBallOverTable() ? RaceController.tableHeight : 0;
        int sx;
        int sy;
        // Each sprite is drawn only when projection succeeds and the point is outside the
        // projected table outline or at or above table height.
        if (Projector.projectPoint(screenPoint, ballPosCopy) && (!isInsideTable(screenPoint) || ballPosCopy[2] >= RaceController.tableHeight)) {
            sx = screenPoint[0] < 0 ? -(-screenPoint[0] >> 16) : screenPoint[0] >> 16;
            sy = screenPoint[1] < 0 ? -(-screenPoint[1] >> 16) : screenPoint[1] >> 16;
            // Depth picks the sprite size: scale = depth * frameCount >> 16, clamped to the frame
            // range, and frame = frameCount - 1 - scale. With 8 frames at depth 0.25, scale is 2
            // and the frame is 5.
            int scaled = screenPoint[2] * ballShadowAnim.frameCount;
            int scale = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
            if (scale < 0) {
                scale = 0;
            } else if (scale > ballShadowAnim.frameCount - 1) {
                scale = ballShadowAnim.frameCount - 1;
            }
            int frame = ballShadowAnim.frameCount - scale - 1;
            short shadowW = ballShadowAnim.frameWidth(frame);
            short shadowH = ballShadowAnim.frameHeight(frame);
            int offsetX = sx - (shadowW >> 1);
            // The shadow's top is offset by half the difference between the ball sprite's height
            // and its own.
            int offsetY = sy + (ballWhiteAnim.frameHeight(frame) - shadowH >> 1);
            ballShadowAnim.drawFrame(g, frame, offsetX, offsetY);
        }
        if (Projector.projectPoint(screenPoint, ballState.carPos) && (!isInsideTable(screenPoint) || ballState.carPos[2] >= RaceController.tableHeight)) {
            sx = screenPoint[0] < 0 ? -(-screenPoint[0] >> 16) : screenPoint[0] >> 16;
            sy = screenPoint[1] < 0 ? -(-screenPoint[1] >> 16) : screenPoint[1] >> 16;
            int scaled = screenPoint[2] * ballWhiteAnim.frameCount;
            int scale = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
            if (scale < 0) {
                scale = 0;
            } else if (scale > ballWhiteAnim.frameCount - 1) {
                scale = ballWhiteAnim.frameCount - 1;
            }
            int frame = ballWhiteAnim.frameCount - scale - 1;
            short w = ballWhiteAnim.frameWidth(frame);
            short h = ballWhiteAnim.frameHeight(frame);
            ballWhiteAnim.drawFrame(g, frame, sx - (w >> 1), sy - (h >> 1));
        }
    }

    /**
     * States 0, 3 and 5 draw through this wrapper, which draws exactly as drawScene does.
     */
    private void drawSceneBase(Graphics g) {
        drawScene(g);
    }

    private void drawScene(Graphics g) {
        // Forces camera 0, which also loads the level background on the first draw after a level
        // change.
        setCamera(0);
        if (backgroundImage != null) {
            if (AnimSprite.clipDirty) {
                g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
                AnimSprite.clipDirty = false;
            }
            // The scroll follows the player's sideSpeed: slope = spare width * sideSpeed, so at
            // ±1.0 the bottom band shifts by the full spare width. A 320-pixel image on a
            // 240-pixel screen has 40 spare pixels; at sideSpeed 0.5 the bottom band shifts 20
            // pixels, the middle 16 and the top 12.
            int bgExtraWidth = (backgroundImage.getWidth() - GameScreen.screenWidth) / 2;
            int slope = bgExtraWidth * ballState.sideSpeed[0];
            // Three horizontal bands of the background scroll at different rates for parallax.
            int horizonTopY = GameScreen.toScreenY(horizonLines[levelIndex][0]);
            int horizonBottomY = GameScreen.toScreenY(horizonLines[levelIndex][1]);
            g.setClip(0, 0, GameScreen.screenWidth, horizonTopY);
            // clipDirty tells the next clip-sensitive draw to restore the full clip.
            AnimSprite.clipDirty = true;
            int topShift = ((slope ^ horizonTopRatio) & 134217728) != 0 ? -(int)((long)(-slope) * (long) horizonTopRatio >> 16) : (int)((long) slope * (long) horizonTopRatio >> 16);
            g.drawImage(backgroundImage,
                -bgExtraWidth - (topShift < 0 ? -(-topShift >> 16) : topShift >> 16),
                0, Graphics.LEFT|Graphics.TOP);
            g.setClip(0, horizonTopY, GameScreen.screenWidth, horizonBottomY - horizonTopY);
            AnimSprite.clipDirty = true;
            int middleShift = ((slope ^ horizonBottomRatio) & 134217728) != 0 ? -(int)((long)(-slope) * (long) horizonBottomRatio >> 16) : (int)((long) slope * (long) horizonBottomRatio >> 16);
            g.drawImage(backgroundImage,
                -bgExtraWidth - (middleShift < 0 ? -(-middleShift >> 16) : middleShift >> 16),
                0, Graphics.LEFT|Graphics.TOP);
            g.setClip(0, horizonBottomY, GameScreen.screenWidth, GameScreen.screenHeight);
            AnimSprite.clipDirty = true;
            g.drawImage(backgroundImage,
                -bgExtraWidth - (slope < 0 ? -(-slope >> 16) : slope >> 16),
                0, Graphics.LEFT|Graphics.TOP);
            if (AnimSprite.clipDirty) {
                g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
                AnimSprite.clipDirty = false;
            }
            // Shift the viewport so the table mesh scrolls with the background
            Projector.setViewport(-(slope < 0 ? -(-slope >> 16) : slope >> 16), 0, GameScreen.screenWidth, GameScreen.screenHeight);
        } else {
            if (AnimSprite.clipDirty) {
                g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
                AnimSprite.clipDirty = false;
            }
            // Without a background, the screen gets a flat fill and an unshifted viewport.
            Palette.setPaintColor(g, 3162270);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            Projector.setViewport(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }
        // Drawing order: side 1's paddle, then the effects and ball, then side 0's paddle on top,
        // then the HUD.
        drawPaddle(g, 1);
        drawBalls(g);
        drawPaddle(g, 0);
        drawTopBar(g);
    }

    /**
     * Draws text centered horizontally on screen at the given Y position.
     *
     * @param g    graphics context
     * @param font font to use
     * @param text text to draw
     * @param y    Y position on screen
     */
    private static void drawCentered(Graphics g, TextRenderer font, String text, int y) {
        // Shift binds looser than minus, so x = (screenWidth - w) >> 1.
        short w = font.stringWidth(text);
        font.drawString(g, text, GameScreen.screenWidth - w >> 1, y, GameScreen.clip);
    }

    public final void paintScreen(Graphics g) {
        // Nothing is drawn while FrameClock.paused.
        if (FrameClock.paused) {
            return;
        }
        if (ballState.state == 0 || ballState.state == 5 || ballState.state == 3) {
            drawSceneBase(g);
        } else {
            drawScene(g);
        }
        // Once stateTime passes stateTimer, states 4 and 5 draw string 188 near the bottom; other
        // states leave controlsY at 0 and skip it.
        if (ballState.stateTime > ballState.stateTimer && !inputLocked) {
            int controlsY = 0;
            if (ballState.state == 4) {
                controlsY = GameScreen.screenHeight - (Fonts.fontLarge.height() * 5 >> 1);
            }
            if (ballState.state == 5) {
                controlsY = GameScreen.screenHeight - (Fonts.fontLarge.height() * 3 >> 1);
            }
            if (controlsY != 0) {
                drawCentered(g, Fonts.fontLarge, "" + Strings.getString(188) + "", controlsY);
            }
        }
        // With input locked, the two-line result prompt or the pause menu is drawn over the scene.
        if (inputLocked) {
            if (resultPending) {
                drawCentered(g, Fonts.fontLarge, "" + Strings.getString(211) + "", GameScreen.screenHeight - Fonts.fontLarge.height() >> 1);
                drawCentered(g, Fonts.fontLarge, "" + Strings.getString(212) + "", GameScreen.screenHeight + Fonts.fontLarge.height() >> 1);
            } else {
                menu.prepare();
                MainMenu.drawMenuItems(g, menu);
                menu.draw(g);
            }
        }
    }

    public final void handleKeyPress(int keys) {
        try {
            if (FrameClock.paused) {
                return;
            }
            super.handleKeyPress(keys);
            // A fresh press of key bit 32768 opens the pause menu unless it is already open;
            // opened from the result prompt, it remembers to return there. applyShotState then
            // runs with input locked, so pickShotState returns -1 and the music is cancelled.
            if ((((GameScreen.keyState ^ GameScreen.prevKeyState) & GameScreen.keyState) & 32768) != 0 && (!inputLocked || resultPending)) {
                inputLocked = true;
                resumePending = resultPending;
                resultPending = false;
                applyShotState();
            } else if (!inputLocked || resultPending) {
            } else {
                // While the menu is open, every key goes to it.
                menu.handleKey(GameScreen.keyState, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void handleKeyRelease(int keys) {
        try {
            super.handleKeyRelease(keys);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves current game state to the output stream.
     *
     * @param out the data output stream
     */
    public static void saveState(DataOutputStream out) {
        // Writes a leading flag, then, only for a match in progress with no pending menu state,
        // the scores, turn, serving side, characters, level, difficulty, mode and three flags,
        // followed by the memory game's state. loadState reads these fields in the same order, so
        // both methods must change together.
        FrameClock.flush();
        try {
            if (update() && MainMenu.pendingState == 0) {
                out.writeBoolean(true);
                out.writeInt(ballState.lapCount[0]);
                out.writeInt(ballState.lapCount[1]);
                out.writeInt(gamesWon[0]);
                out.writeInt(gamesWon[1]);
                out.writeInt(ballState.turnCounter);
                out.writeInt(ballState.currentSide);
                out.writeInt(RaceController.playerCharacter[0]);
                out.writeInt(RaceController.playerCharacter[1]);
                out.writeInt(levelIndex);
                out.writeInt(GameOptions.difficulty);
                out.writeInt(MainMenu.gameMode);
                out.writeBoolean(MainMenu.quitRequested);
                out.writeBoolean(MainMenu.autoPlay);
                out.writeBoolean(MainMenu.hardMode);
                MemoryGameScreen.saveState(out);
            } else {
                out.writeBoolean(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads game state from the input stream.
     *
     * @param in the data input stream
     */
    public final void loadState(DataInputStream in) throws IOException {
        try {
            boolean shouldLoad;
            shouldLoad = in.readBoolean();
            if (shouldLoad) {
                // startLevel resets the match first, and the saved fields then overwrite it,
                // levelIndex included.
                startLevel(0);
                ballState.lapCount[0] = in.readInt();
                ballState.lapCount[1] = in.readInt();
                gamesWon[0] = in.readInt();
                gamesWon[1] = in.readInt();
                ballState.turnCounter = in.readInt();
                ballState.currentSide = in.readInt();
                // Java evaluates arguments left to right, so the two characters are read in the
                // order they were written.
                RaceController.setCharacters(in.readInt(), in.readInt());
                levelIndex = in.readInt();
                GameOptions.difficulty = in.readInt();
                MainMenu.gameMode = in.readInt();
                MainMenu.quitRequested = in.readBoolean();
                MainMenu.autoPlay = in.readBoolean();
                MainMenu.hardMode = in.readBoolean();
                MemoryGameScreen.loadState(in);
                // Resumes at state 0. A read error is printed, and the values loaded so far
                // remain.
                ballState.setState(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
