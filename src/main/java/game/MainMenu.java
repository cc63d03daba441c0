/*
 * Runs the game's front end: the animated start screen, the main, start, options, language and
 * info menus, the tip, result and unlock-message screens, and the optional operator "get more
 * games" entry read from application properties. loadResources must run after construction and
 * before any menu is shown, because it creates the fonts, sprites, bounds and items that every
 * other method uses. The base class then calls back into onItemFocus, onKeyPressed, onItemAction,
 * onCommand, onScreenChanged, updateGame and paintScreen, and those callbacks change the current
 * screen and the static state. That static state (gameMode, hardMode, soundEnabled, levelProgress
 * and the screenStack queue) carries menu choices into the match screens and back through
 * afterMatch. saveState and loadState persist part of it in one fixed field order.
 */
package game;

import com.dorbeno.j2me.game.GameApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Final subclass of Fonts, so it inherits the current-screen switching, dialogs and font fields it
 * uses; the constructor stores the newest object in the static instance field.
 */
public final class MainMenu extends Fonts {

	public static MainMenu instance;
	/**
	 * Read only by afterMatch: outside tournament mode, a nonzero value makes the end of a match
	 * show the retry dialog.
	 */
	public static int pendingState = 0;
	public static boolean quitRequested = false;
	/**
	 * Set only when the pro tournament entry is picked; buildResultScreen uses it to choose the
	 * intro text for gameMode 1.
	 */
	public static boolean hardMode = false;
	/**
	 * 0 after a quick match pick and 1 after either tournament pick; afterMatch,
	 * buildResultScreen, onItemFocus, paintScreen and drawSoftKeys all branch on it.
	 */
	public static int gameMode = 0;
	/**
	 * Toggled by the options row and set by start-up commands 17 and 18; soundIcon shows frame 0
	 * when on and frame 1 when off.
	 */
	public static boolean soundEnabled = false;
	public static boolean autoPlay = false;
	/**
	 * True while the alert holds a tip. Key -7 then advances to the next tip, and drawSoftKeys
	 * shows the tip labels; enterMainMenu and command 15 clear it.
	 */
	private boolean tipShown = false;
	public static SelectionPanel mainMenu = new SelectionPanel();
	private static SelectionPanel optionsMenu = new SelectionPanel();
	public static SelectionPanel infoMenu = new SelectionPanel();
	/**
	 * Added to infoMenu only when setupGetMoreGames ends with operatorMode 1 or 2 and both a title
	 * and a URL are present.
	 */
	public static Item getMoreGamesItem = new Item(true);
	/**
	 * 0 disables the operator entry; 1 and 2 launch operatorUrl from the info menu; 3 shows
	 * operatorMessage, or the operator logo when one loads.
	 */
	public static int operatorMode = 0;
	public static String operatorUrl = null;
	public static String operatorPrompt = null;
	public static String operatorLogo = null;
	public static String operatorMessage = null;
	public static String operatorMenuTitle = null;
	/**
	 * Holds the game-mode title and the quick match, tournament and pro tournament entries.
	 */
	public static SelectionPanel startMenu = new SelectionPanel();
	public static WorldMapScreen levelScreen;
	public static MemoryGameScreen playScreen;
	public static ScrollScreen resultScreen = new ScrollScreen();
	public static Dialog messageScreen = new Dialog();
	private static SelectionPanel languageMenu = new SelectionPanel();
	/**
	 * The options row that leads to languageMenu; its label is rebuilt by buildMenuItems.
	 */
	private static Item languageItem = new Item(languageMenu);
	private static Item languageTitleItem = new Item(false);
	/**
	 * One selectable row per language, allocated in loadResources before buildMenuItems labels
	 * them.
	 */
	private static Item[] languageItems;
	private static ScrollScreen controlsScreen = new ScrollScreen();
	private static ScrollScreen helpScreen = new ScrollScreen();
	private static ScrollScreen versionScreen = new ScrollScreen();
	public static Dialog creditsScreen = new Dialog();
	/**
	 * Built only after the first key press on the start screen, and only if the menu girl sprite
	 * loads; paintScreen draws it on the main menu.
	 */
	private static AnimPlayer menuGirlAnim;
	public static AnimSprite barAnim;
	public static AnimSprite stickAnim;
	public static AnimSprite titleAnim;
	public static AnimSprite barUnderlayAnim;
	public static AnimSprite playerBarAnim;
	public static AnimSprite leftTriAnim;
	public static AnimSprite rightTriAnim;
	public static AnimSprite lockAnim;
	public static AnimSprite tipAnim;
	public static AnimSprite menuGirlSprite;
	public static AnimSprite confettiAnim = null;
	public static Item continueItem;
	public static Item playItem;
	private static Item modeTitleItem;
	private static Item quickMatchItem;
	private static Item tournamentItem;
	private static Item proTournamentItem;
	private static Item optionsItem;
	private static Item infoItem;
	private static Item quitItem;
	private static Item optionsTitleItem;
	private static Item volumeRow;
	private static Item soundToggleRow;
	private static TextLabel soundLabel;
	private static AnimPlayer soundIcon;
	private static Item infoTitleItem;
	private static Item controlsItem;
	private static Item helpItem;
	private static Item creditsItem;
	private static Item aboutItem;
	private static AnimPlayer leftTriDrawer;
	private static AnimPlayer rightTriDrawer;
	public static AnimResource menuAnimFile;
	public static AnimResource barAnimFile;
	/**
	 * Y of the soft-key bar sprite, centred inside the bottom button strip.
	 */
	public static short barY;
	/**
	 * Shared top edge of every menu and text screen, just below the title sprite.
	 */
	public static short contentTop;
	/**
	 * Holds the content area's height rather than a bottom coordinate; it is copied into each
	 * screen's bounds.height.
	 */
	public static short contentBottom;
	/**
	 * -1 until the first tip is chosen; after that it cycles through 0..10, the range getTipText
	 * covers.
	 */
	private int tipIndex = -1;
	public Image bgImage;
	public Image overlayImage;
	public Image girlImage;
	public Image boyImage;
	/**
	 * Characters after which showOperatorMessage may break a long URL onto a new line.
	 */
	public String[] urlSeparators =
	 {
	 "/", "?", "."
	 };
	/**
	 * Screen opened once showNextMessage has no queued message left; each case of showNextMessage
	 * sets it to playScreen.
	 */
	private BaseScreen pendingScreen;
	/**
	 * Four progress counters persisted by saveState; slots 0 and 1 hold the highest portrait and
	 * arena steps reached and select the image in unlock messages.
	 */
	public static int[] levelProgress;
	/**
	 * Queue of pending unlock-message ids with room for four entries. addScreenHistory pushes,
	 * showNextMessage pops, and the array is never grown, so pushes must not run more than four
	 * ahead of pops.
	 */
	private static int[] screenStack;
	private static int screenStackSize;
	/**
	 * Holds the boolean returned by the last platformRequest; command 19 exits in mode 1 only when
	 * it is true.
	 */
	public static boolean launchedPlatform;
	/**
	 * Millisecond counter kept in 0..1000; the start-screen prompt is drawn only in the half of
	 * each cycle above 500.
	 */
	private static int animTime;
	/**
	 * 16.16 fixed-point x offset of the highlight strip behind the selected menu row, kept within
	 * one screen width.
	 */
	public static int menuScroll;
	/**
	 * 16.16 fixed-point scroll offset of the overlay tiles; drawBackground accumulates it and
	 * wraps it every tile width.
	 */
	public int waterOffset = 0;
	/**
	 * Negative, so the overlay drifts left, and down as well because drawBackground subtracts the
	 * same offset from y.
	 */
	public int bgScrollSpeed = -FixedMath.parseFixed("35.0");
	/**
	 * Starts above the screen; loadResources moves it to minus the title height, and the start
	 * screen lowers it each frame.
	 */
	public int titleY = -50;
	/**
	 * Index 0 is the girl picture and index 1 the boy picture on the start screen; both start
	 * outside the screen and slide in.
	 */
	public int[] menuX = new int[2];
	public int[] menuY = new int[2];
	private int particleTick = 0;
	/**
	 * Thirty confetti particles with 16.16 fixed-point positions and per-frameDelta velocities,
	 * reset by resetParticle.
	 */
	private int[][] particlePos = new int[30][2];
	private int[][] particleVel = new int[30][2];

	static {
		new Item(false);
		continueItem = new Item(true);
		playItem = new Item(true);
		modeTitleItem = new Item(false);
		quickMatchItem = new Item(true);
		tournamentItem = new Item(true);
		proTournamentItem = new Item(true);
		optionsItem = new Item(optionsMenu);
		infoItem = new Item(infoMenu);
		quitItem = new Item(true);
		optionsTitleItem = new Item(false);
		volumeRow = new Item(true);
		soundToggleRow = new Item(true);
		infoTitleItem = new Item(false);
		controlsItem = new Item(controlsScreen);
		new Item(false);
		helpItem = new Item(helpScreen);
		creditsItem = new Item(creditsScreen);
		aboutItem = new Item(versionScreen);
		// Slot 0 starts at 12. Because addScreenHistory always queues id 0, that slot can be
		// lowered, while slot 1 only ever rises.
		levelProgress = new int[]{
			12,
			0,
			0,
			0
		};
		screenStack = new int[4];
		screenStackSize = 0;
		launchedPlatform = false;
		animTime = 0;
		menuScroll = 0;
	}

	/**
	 * Publishes this object through instance so static callers and other classes can reach the
	 * menu.
	 */
	public MainMenu() {
		instance = this;
	}

	/**
	 * Returns to the menu state, then decides the follow-up. A tournament win (first gamesWon
	 * entry above the second) records arena progress and shows either the queued unlock message or
	 * the play screen; a loss or draw offers a retry. Outside tournaments the retry appears only
	 * when pendingState is nonzero.
	 */
	public final void afterMatch() {
		GameApp.showMainMenu();

		if (gameMode == 1) {
			if (ShotScreen.gamesWon[0] > ShotScreen.gamesWon[1]) {
				// Queues a message only when stepIndex beats levelProgress[1]; winning an already
				// cleared step queues nothing and goes straight to playScreen.
				addScreenHistory(1, MemoryGameScreen.stepIndex);
				if (showNextMessage()) nextScreen = messageScreen;
				else nextScreen = playScreen;
				switchScreen();
			} else {
				showRetryDialog();
			}
		} else if (pendingState != 0) {
			showRetryDialog();

		}
	}

	/**
	 * The two numbers match commands handled in onCommand: 11 restarts the current level and 12
	 * returns to the start menu. The alert body is then rebuilt with the same text in gameFont,
	 * and menu track 0 is queued.
	 */
	private void showRetryDialog() {
		showDialog(new StringBuffer().append("").append(Strings.get(189)).append("").toString(),
		 11, 12, true);
		alertScreen.clear();
		
		alertScreen.addText(gameFont, new StringBuffer().append("").append(Strings.get(189)).append("").toString());
		alertScreen.show();

		SoundPlayer.queueTrack(0, 0, true);
	}

	public final void startTips() {

		showRandomTip();
	}

	/**
	 * Maps tip indexes 0..10 to the consecutive string ids 114..124; any other index yields an
	 * empty tip.
	 */
	private static String getTipText(int index) {
		switch (index) {
			case 0:
				return new StringBuffer().append("").append(Strings.get(114)).append("").toString();
			case 1:
				return new StringBuffer().append("").append(Strings.get(115)).append("").toString();
			case 2:
				return new StringBuffer().append("").append(Strings.get(116)).append("").toString();
			case 3:
				return new StringBuffer().append("").append(Strings.get(117)).append("").toString();
			case 4:
				return new StringBuffer().append("").append(Strings.get(118)).append("").toString();
			case 5:
				return new StringBuffer().append("").append(Strings.get(119)).append("").toString();
			case 6:
				return new StringBuffer().append("").append(Strings.get(120)).append("").toString();
			case 7:
				return new StringBuffer().append("").append(Strings.get(121)).append("").toString();
			case 8:
				return new StringBuffer().append("").append(Strings.get(122)).append("").toString();
			case 9:
				return new StringBuffer().append("").append(Strings.get(123)).append("").toString();
			case 10:
				return new StringBuffer().append("").append(Strings.get(124)).append("").toString();
			default:
				return "";
		}
	}

	/**
	 * Picks a random starting tip, opens an alert whose command 15 starts the level selected on
	 * the world map, and shows the tip one after it. For example, a random 10 becomes (10 + 1) %
	 * 11 = 0, so tip 0 is shown.
	 */
	private void showRandomTip() {
		tipIndex = RaceController.randomInRange(0, 9 + 1);
		showDialog("", 15,
		 -1, true);
		tipIndex = (tipIndex + 1) % (10 + 1);
		showTip(tipIndex);
	}

	/**
	 * Replaces the alert body with the tip sprite, the heading string 113 and the tip text, then
	 * sets tipShown so key -7 and command 16 can step to the next tip.
	 */
	private void showTip(int index) {
		alertScreen.clear();
		alertScreen.addSprite(tipAnim, 0);
		alertScreen.addText(gameFont, new StringBuffer().append("\n").append(Strings.get(113)).append("").toString());
		alertScreen.addText(displayFont, getTipText(index));
		alertScreen.show();
		tipShown = true;

	}

	/**
	 * Order matters here: fonts come first because buildMenuItems and the label widths use them,
	 * titleAnim must exist before the bounds are computed, and languageItems must be allocated
	 * before buildMenuItems labels them. If building the world map or play screen throws, the
	 * error is only printed and the field stays null.
	 */
	public final void loadResources() {

		AnimResource displayResource = new AnimResource("/display-small.is.anim", true, true);
		displayFont = new TextRenderer(displayResource, "display-small");
		AnimResource gameFontResource = new AnimResource("/gamefont.is.anim", true, true);
		// Without the gamefont sprite, gameFont becomes the same object as displayFont, so the
		// spacing tweaks are skipped and the extraLeft lines below set one object twice.
		if (gameFontResource.getSprite("gamefont") != null) {
			gameFont = new TextRenderer(gameFontResource, "gamefont");
			gameFont.letterSpacing = 0;
			gameFont.spaceWidth = 4;
		} else {
			gameFont = displayFont;
		}

		gameFont.extraLeft = 0;
		displayFont.extraLeft = 0;
		// Every generic font field inherited from Fonts is pointed at one of the two loaded
		// renderers.
		font = bodyFont = actionFont = fontLarge = displayFont;
		titleFont = labelFont = fontSmall = gameFont;

		barAnimFile = new AnimResource("/menubars.is.anim", true, false);
		barAnim = barAnimFile.getSprite("bar");
		titleAnim = barAnimFile.getSprite("menu-title");
		barUnderlayAnim = barAnimFile.getSprite("bar-underlay");
		// The title begins exactly one frame height above the screen, so it is hidden until the
		// start screen drops it in.
		titleY = -titleAnim.frameHeight(0);

		menuAnimFile = new AnimResource("/menu.is.anim", true, false);
		playerBarAnim = menuAnimFile.getSprite("player-bar");
		buttonAnim = menuAnimFile.getSprite("button");
		buttonIconAnim = menuAnimFile.getSprite("button-icon");
		stickAnim = menuAnimFile.getSprite("stick");
		leftTriAnim = menuAnimFile.getSprite("left-tri");
		rightTriAnim = menuAnimFile.getSprite("right-tri");
		lockAnim = menuAnimFile.getSprite("lock");
		tipAnim = menuAnimFile.getSprite("tip");
		iconAnim = menuAnimFile.getSprite("bt");
		confettiAnim = menuAnimFile.getSprite("confetti");
		leftTriDrawer = new AnimPlayer(leftTriAnim, 0);

		rightTriDrawer = new AnimPlayer(rightTriAnim, 0);

		bgImage = AnimResource.loadImage("/bg_gradient.png");
		overlayImage = AnimResource.loadImage("/gradient_overlay.png");

		// The girl picture starts one screen width off to the left; initScreen later replaces this
		// with the picture's own width.
		menuX[0] = -GameScreen.screenWidth;
		FrameClock.resetTimer();
		loadLogo("/slglogo.png");
		// Re-checked in onItemFocus each time the main menu gains focus, because
		// ShotScreen.update() can change after a match.
		continueItem.hidden = !ShotScreen.update();

		buttonHeight = buttonAnim.frameHeight(0);

		// Worked example: with a 320 px screen, a 40 px title and a 30 px button, the menu starts
		// at y 42 and is 320 - 42 - 30 + 4 = 252 px tall.
		mainMenu.bounds.x = (short) (GameScreen.toScreenX(120));
		mainMenu.bounds.width = (short) (GameScreen.toScreenX(120));
		mainMenu.bounds.y = (short) (titleAnim.frameHeight(0) + 2);
		mainMenu.bounds.height = (short) ((GameScreen.screenHeight - mainMenu.bounds.y) - buttonHeight + 4);
		contentTop = mainMenu.bounds.y;
		contentBottom = mainMenu.bounds.height;
		// All menu and text screens share the main menu's vertical area, so they fit under the
		// title and above the soft-key bar.
		helpScreen.bounds.y = controlsScreen.bounds.y = versionScreen.bounds.y = startMenu.bounds.y = optionsMenu.bounds.y = infoMenu.bounds.y = contentTop;
		helpScreen.bounds.height = controlsScreen.bounds.height = versionScreen.bounds.height = startMenu.bounds.height = optionsMenu.bounds.height = infoMenu.bounds.height = contentBottom;
		creditsScreen.bounds.y = contentTop;
		creditsScreen.bounds.height = contentBottom;
		
		// These two screens start at the top and stop above the button strip, because no title is
		// drawn over them.
		messageScreen.bounds.height = resultScreen.bounds.height = (short) (GameScreen.screenHeight  - buttonHeight + 4);
		// Worked example: with a 320 px screen, a 30 px button and a 20 px bar, barY = 320 - 30 +
		// (30 - 20) / 2 = 295.
		barY = (short) (GameScreen.screenHeight - buttonAnim.frameHeight(0) + (buttonAnim.frameHeight(0) - barAnim.frameHeight(0)) / 2);
		
		try {
			levelScreen = new WorldMapScreen();
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		try {
			playScreen = new MemoryGameScreen();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		languageItems = new Item[Strings.count];
		for (int i = 0; i < Strings.count; i++) languageItems[i] = new Item(true);

			// Labels must exist before the items are added, so that layout uses their real sizes.
			buildMenuItems();
			
			
			// The order of addItem calls is the on-screen row order; continueItem stays first even
			// while hidden.
			mainMenu.addItem(continueItem);
			mainMenu.addItem(playItem);
			mainMenu.addItem(optionsItem);
			mainMenu.addItem(infoItem);
			mainMenu.addItem(aboutItem);
			mainMenu.addItem(quitItem);
			startMenu.addItem(modeTitleItem);
			startMenu.addItem(quickMatchItem);
			startMenu.addItem(tournamentItem);
			startMenu.addItem(proTournamentItem);
			optionsMenu.addItem(optionsTitleItem);
			optionsMenu.addItem(soundToggleRow);
			optionsMenu.addItem(volumeRow);
			languageMenu.bounds.y = contentTop;
			languageMenu.bounds.height = contentBottom;
			optionsMenu.addItem(languageItem);
			languageMenu.addItem(languageTitleItem);

			for (int i = 0; i < Strings.count; i++)	languageMenu.addItem(languageItems[i]);

			infoMenu.addItem(infoTitleItem);
			infoMenu.addItem(controlsItem);
			infoMenu.addItem(helpItem);

			// Any exception in the operator setup is only printed, so credits are still appended;
			// when the operator entry is added, it sits between help and credits.
			try {
				setupGetMoreGames();
			} catch (Exception exception) {
				System.out.println("Exception in setupGetMoreGames()");
			}
			infoMenu.addItem(creditsItem);
		
		

	}

	/**
	 * Reads the Operator-Mode application property and picks the first digit found, testing 0, 1,
	 * 2, 3 in that order. For example, "12" gives mode 1, and a value containing "0" always gives
	 * 0. If the property is absent, the mode stays as it was. A mode that lacks the data it needs
	 * falls back to 0, which prints every operator property for diagnosis.
	 */
	private void setupGetMoreGames() {

		String gmgModeProp;
		if ((gmgModeProp = ((MIDlet) FrameClock.midlet).getAppProperty("Operator-Mode")) != null) {

			if (gmgModeProp.indexOf("0") != -1) operatorMode = 0;

			else if (gmgModeProp.indexOf("1") != -1) operatorMode = 1;

			else if (gmgModeProp.indexOf("2") != -1) operatorMode = 2;

			else if (gmgModeProp.indexOf("3") != -1) operatorMode = 3;
		}

		if (operatorMode != 0) {

			readOperatorProperties();
			operatorLogo = readOperatorProperty("Operator-Logo");

			if (operatorMode == 3) {

				// In mode 3 the logo named by Operator-Logo is loaded from the jar root. If no
				// image results, the name is cleared, which sends showOperatorIfActive down the
				// message path instead.
				FrameClock.resetTimer();
				loadLogo(new StringBuffer().append("/").append(operatorLogo).toString());
				if (logoImage == null)  operatorLogo = null;
			}

			if (operatorMode == 1 || operatorMode == 2) {

				// Modes 1 and 2 need both a menu title and a URL that are non-empty; otherwise the
				// entry is dropped and the mode reverts to 0.
				if ((operatorMenuTitle == null) || (operatorUrl == null) ||
				 (operatorMenuTitle.length() == 0) || (operatorUrl.length() == 0)) {
					System.out.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
					operatorMode = 0;
				} else {
					getMoreGamesItem.label = new TextLabel(displayFont, operatorMenuTitle);
					infoMenu.addItem(getMoreGamesItem);
				}
			}
		}

		if (operatorMode == 0) {

			System.out.println("GetMoreGames: disabled from JAD");
			System.out.println(
			 new StringBuffer().append("Operator-Mode=").append(gmgModeProp).toString());
			System.out.println(new StringBuffer().append("Operator-URL=").append(operatorUrl).toString());
			System.out.println(
			 new StringBuffer().append("Operator-Prompt=").append(operatorPrompt).toString());
			System.out.println(
			 new StringBuffer().append("Operator-Logo=").append(operatorLogo).toString());
			System.out.println(
			 new StringBuffer().append("Operator-Message=").append(operatorMessage).toString());
			System.out.println(
			 new StringBuffer().append("Operator-Menu=").append(operatorMenuTitle).toString());
		}
	}

	/**
	 * Returns the smallest position after index at which any separator occurs, or -1 if none does.
	 * Searching from index + 1 lets the caller pass the previous hit to move on. Example: "A/B.C"
	 * with index 0 gives 1.
	 */
	private int findSeparator(String line, int index) {

		int lowest = -1;

		for (int i = 0; i < urlSeparators.length; i++) {

			int pos = line.indexOf(urlSeparators[i], index + 1);

			if (pos != -1 && (pos < lowest || lowest == -1)) lowest = pos;
		}

		return lowest;
	}

	/**
	 * Replaces each backslash-u sequence followed by four hex digits with that char and copies
	 * everything else unchanged. For example, a six-char escape for hex 0042 becomes 'B'. If those
	 * four chars are not hex, Integer.parseInt throws NumberFormatException.
	 */
	private static String unescapeUnicode(String in) {

		int i = 0, len = in.length();
		StringBuffer out = new StringBuffer();
		char c;
		String s;

		while (i < len) {

			c = in.charAt(i);

			if (c == '\\' && i + 6 <= len && in.charAt(i + 1) == 'u') {

				s = in.substring(i + 2, i + 6);
				out.append((char) Integer.parseInt(s, 16));
				i += 6;

			} else {

				out.append(c);
				i++;
			}
		}

		return out.toString();
	}

	/**
	 * Looks the property up in three steps: first with the current language code as a suffix, then
	 * with the "-gn" suffix, then without a suffix. It returns null only when all three are
	 * missing, and unescapes whatever value it finds.
	 */
	private String readOperatorProperty(String property) {

		String result, suffix = Strings.getLanguageCode();

		if ((result = ((MIDlet) FrameClock.midlet).getAppProperty(property + "-" + suffix)) == null)
		 result = ((MIDlet) FrameClock.midlet).getAppProperty(property + "-gn");
		if (result == null)
		 result = ((MIDlet) FrameClock.midlet).getAppProperty(property);

		if (result == null) return null;
		return unescapeUnicode(result);
	}

	/**
	 * Prompt, message and menu title are upper-cased for display, while the URL keeps its case.
	 * The entry is relabelled only if it already has a label, so after a language change it picks
	 * up the new title.
	 */
	private void readOperatorProperties() {

		operatorUrl = readOperatorProperty("Operator-URL");

		operatorPrompt = readOperatorProperty("Operator-Prompt");
		if (operatorPrompt != null) operatorPrompt = operatorPrompt.toUpperCase();

		operatorMessage = readOperatorProperty("Operator-Message");
		if (operatorMessage != null) operatorMessage = operatorMessage.toUpperCase();

		operatorMenuTitle = readOperatorProperty("Operator-Menu");
		if (operatorMenuTitle != null) operatorMenuTitle = operatorMenuTitle.toUpperCase();

		if (getMoreGamesItem.label != null)
		 getMoreGamesItem.label = new TextLabel(displayFont, operatorMenuTitle);
	}

	/**
	 * Wraps the upper-cased URL by appending a space after the last separator whose prefix still
	 * fits the screen width minus 16 scaled px, then repeats on the rest. Example: if "AB.CD/"
	 * fits but all of "AB.CD/EF" does not, the text becomes "AB.CD/ EF". If no break fits, the
	 * remaining text is kept whole. The dialog offers command 20 (go to the main menu) when
	 * skipping is allowed, and otherwise the do-nothing command 3.
	 */
	private void showOperatorMessage(boolean allowSkip) {

		String url = operatorUrl == null ? null : operatorUrl.toUpperCase(), subStr = "";
		int pos, last;

		// Break the URL at separators so each line fits the screen width
		while (url != null) {
			pos = findSeparator(url, 0);
			last = -1;

			while (pos != -1 && displayFont.measureWidth(url.substring(0, pos)) < GameScreen.screenWidth - GameScreen.toScreenX(16)) {
				last = pos;
				pos = findSeparator(url, pos);
			}

			if (last != -1 && displayFont.measureWidth(url) > GameScreen.screenWidth - GameScreen.toScreenX(16)) {
				subStr = new StringBuffer().append(subStr).append(url.substring(0, last + 1)).append(" ").toString();
				url = url.substring(last + 1, url.length());
			} else {
				subStr = new StringBuffer().append(subStr).append(url).toString();
				url = null;
			}

			
		}

		showDialog(new StringBuffer().append(operatorMessage).append("\n\n").append(subStr).toString(),
		 allowSkip ? 20 : 3, -1, true);
	}

	/**
	 * Rebuilds every localized label from the currently selected language; it runs at load time
	 * and again after a language pick, so every text label must be created here. Composite rows
	 * are positioned by their centres. For example, 10 px arrows around a 60 px volume label are
	 * centred at 5, 40 and 75 inside an 80 px row.
	 */
	private void buildMenuItems() {

		continueItem.label =
		 new TextLabel(displayFont, new StringBuffer().append("").append(Strings.get(11)).append("").toString());
		playItem.label =
		 new TextLabel(displayFont, new StringBuffer().append("").append(Strings.get(9)).append("").toString());
		optionsItem.label =
		 new TextLabel(displayFont, new StringBuffer().append("").append(Strings.get(13)).append("").toString());
		infoItem.label =
		 new TextLabel(displayFont, new StringBuffer().append("").append(Strings.get(14)).append("").toString());
		aboutItem.label =
		 new TextLabel(displayFont, new StringBuffer().append("").append(Strings.get(46)).append("").toString());
		quitItem.label =
		 new TextLabel(displayFont, new StringBuffer().append("").append(Strings.get(15)).append("").toString());
		modeTitleItem.label =
		 new TextLabel(gameFont, new StringBuffer().append("").append(Strings.get(16)).append("").toString());
		quickMatchItem.label =
		 new TextLabel(displayFont, new StringBuffer().append("").append(Strings.get(17)).append("").toString());
		tournamentItem.label =
		 new TextLabel(displayFont, new StringBuffer().append("").append(Strings.get(18)).append("").toString());
		proTournamentItem.label =
		 new TextLabel(displayFont, new StringBuffer().append("").append(Strings.get(19)).append("").toString());

		readOperatorProperties();

		for (int i = 0; i < Strings.count; i++)
		 languageItems[i].label = new TextLabel(displayFont, Strings.names[i]);

		languageTitleItem.label =
		 new TextLabel(gameFont, new StringBuffer().append("").append(Strings.get(8)).append("").toString());
		languageItem.label =
		 new TextLabel(displayFont, new StringBuffer().append("").append(Strings.get(8)).append("").toString()); 
		optionsTitleItem.label =
		 new TextLabel(gameFont, new StringBuffer().append("").append(Strings.get(13)).append("").toString());
		TextLabel volumeLabel = new TextLabel(displayFont, new StringBuffer().append(" ").append(Strings.get(41)).append(" ").toString());

		LayoutGroup volumeLayout = new LayoutGroup(1);
		volumeLayout.addItem(leftTriDrawer, leftTriDrawer.bounds.width / 2);
		volumeLayout.addItem(
		 volumeLabel, leftTriDrawer.bounds.width + (volumeLabel.bounds.width / 2));
		volumeLayout.addItem(rightTriDrawer,
		 leftTriDrawer.bounds.width + volumeLabel.bounds.width + (rightTriDrawer.bounds.width / 2));
		volumeLayout.bounds.width =
		 (short) (leftTriDrawer.bounds.width + volumeLabel.bounds.width + rightTriDrawer.bounds.width);
		volumeLayout.bounds.height = volumeLabel.bounds.height;
		volumeLayout.layout();
		volumeRow.label = volumeLayout;
		soundLabel =
		 new TextLabel(displayFont, new StringBuffer().append("").append(Strings.get(42)).append(" ").toString());

		// Frame 0 means sound on and frame 1 off; the same mapping is used by the options toggle,
		// commands 17 and 18, and loadState.
		soundIcon = new AnimPlayer(buttonIconAnim, (soundEnabled ? 0 : 1));
		LayoutGroup soundLayout = new LayoutGroup(1);
		soundLayout.addItem(soundLabel, soundLabel.bounds.width / 2);
		soundLayout.addItem(soundIcon, soundLabel.bounds.width + (soundIcon.bounds.width / 2));
		soundLayout.bounds.width = (short) (soundLabel.bounds.width + soundIcon.bounds.width);
		// The row is as tall as its taller part, so neither the text nor the icon is clipped.
		soundLayout.bounds.height =
		 (short) (soundLabel.bounds.height > soundIcon.bounds.height ? soundLabel.bounds.height :
		 soundIcon.bounds.height);
		soundLayout.layout();
		soundToggleRow.label = soundLayout;
		infoTitleItem.label =
		 new TextLabel(gameFont, new StringBuffer().append("").append(Strings.get(14)).append("").toString());
		controlsItem.label =
		 new TextLabel(displayFont, new StringBuffer().append("").append(Strings.get(43)).append("").toString());
		helpItem.label =
		 new TextLabel(displayFont, new StringBuffer().append("").append(Strings.get(44)).append("").toString());
		controlsScreen.dialog.style = 1;
		helpScreen.dialog.style = 1;
		creditsItem.label =
		 new TextLabel(displayFont, new StringBuffer().append("").append(Strings.get(45)).append("").toString());
		creditsScreen.style = 1;
		versionScreen.dialog.style = 1;
	}

	/**
	 * Rebuilt each time the screen gains focus. Besides the localized lines, it shows "V" followed
	 * by the MIDlet-Version property; if that property is missing, StringBuffer appends "null".
	 */
	private static void buildVersionScreen() {

		versionScreen.dialog.clear();
		versionScreen.dialog.addText(gameFont, new StringBuffer().append("").append(Strings.get(55)).append("").toString());
		versionScreen.dialog.addText(displayFont,
		 new StringBuffer().append("").append(Strings.get(56)).append("V")
		 .append(((MIDlet) FrameClock.midlet).getAppProperty("MIDlet-Version")).append("\n\n\n")
		 .toString());
		versionScreen.dialog.addText(displayFont,
		 new StringBuffer().append("").append(Strings.get(57)).append("").toString());
		versionScreen.dialog.addText(displayFont,
		 new StringBuffer().append("").append(Strings.get(58)).append("\n\n")
		 .toString());
	}

	/**
	 * Rebuilt on each focus: the help heading, then string ids 48 to 54 in order.
	 */
	private static void buildHelpScreen() {

		helpScreen.dialog.clear();
		helpScreen.dialog.addText(gameFont, new StringBuffer().append("\n").append(Strings.get(44)).append("\n")
		 .toString());
		helpScreen.dialog.addText(displayFont,
		 new StringBuffer().append("").append(Strings.get(48)).append("").toString());
		helpScreen.dialog.addText(displayFont,
		 new StringBuffer().append("").append(Strings.get(49)).append("").toString());
		helpScreen.dialog.addText(displayFont,
		 new StringBuffer().append("").append(Strings.get(50)).append("").toString());
		helpScreen.dialog.addText(displayFont,
		 new StringBuffer().append("").append(Strings.get(51)).append("").toString());
		helpScreen.dialog.addText(displayFont,
		 new StringBuffer().append("").append(Strings.get(52)).append("").toString());
		helpScreen.dialog.addText(displayFont,
		 new StringBuffer().append("").append(Strings.get(53)).append("").toString());
		helpScreen.dialog.addText(displayFont,
		 new StringBuffer().append("").append(Strings.get(54)).append("\n\n")
		 .toString());
	}

	/**
	 * Rebuilt on each focus: a heading and the single controls text, string 47.
	 */
	private static void buildControlsScreen() {

		controlsScreen.dialog.clear();
		controlsScreen.dialog.addText(gameFont, new StringBuffer().append("\n").append(Strings.get(43)).append("\n")
		 .toString());
		controlsScreen.dialog.addText(displayFont,
		 new StringBuffer().append("\n").append(Strings.get(47)).append("\n")
		 .toString());
	}

	/**
	 * Rebuilt on each focus. The long runs of blank lines at the start and end give updateGame's
	 * automatic scroll empty space before and after the text. The extra section, string 61,
	 * appears only while unlocked is set.
	 */
	private static void buildCreditsScreen() {

		creditsScreen.clear();
		creditsScreen.addText(gameFont, "\n\n\n\n\n\n\n\n\n\n\n");

		creditsScreen.addText(displayFont, "\n\n\n***\n\n\n");
		creditsScreen.addText(gameFont, new StringBuffer().append("").append(Strings.get(59)).append("").toString());
		creditsScreen.addText(displayFont, "\n\n\n***\n\n\n");
		creditsScreen.addText(displayFont,
								new StringBuffer().append("").append(Strings.get(60)).append("").toString());
		creditsScreen.addText(displayFont, "\n\n\n***\n\n\n\n");
		if (unlocked) {
			creditsScreen.addText(displayFont,
			 new StringBuffer().append("").append(Strings.get(61)).append("\n\n")
			 .toString());
		}
		creditsScreen.addText(gameFont, new StringBuffer().append("").append(Strings.get(45)).append("\n\n\n\n")
		 .toString());
		creditsScreen.addText(displayFont,
		 new StringBuffer().append("").append(Strings.get(62)).append("\n\n")
		 .toString());
		creditsScreen.addText(gameFont, "ALEX MORGAN\n");
		creditsScreen.addText(gameFont, "SAM TURNER\n\n\n\n");
		creditsScreen.addText(displayFont,
		 new StringBuffer().append("").append(Strings.get(63)).append("\n\n")
		 .toString());
		creditsScreen.addText(gameFont, "JAMIE REED\n");
		creditsScreen.addText(gameFont, "ROBIN HALE\n");
		creditsScreen.addText(gameFont, "DANA FROST\n\n\n\n");
		creditsScreen.addText(displayFont,
		 new StringBuffer().append("").append(Strings.get(64)).append("\n\n")
		 .toString());
		creditsScreen.addText(gameFont, "LEE PARKS\n\n\n\n");
		creditsScreen.addText(displayFont,
		 new StringBuffer().append("").append(Strings.get(65)).append("\n\n")
		 .toString());
		creditsScreen.addText(gameFont, "DANA FROST\n\n\n\n");
		creditsScreen.addText(displayFont,
		 new StringBuffer().append("").append(Strings.get(66)).append("\n\n")
		 .toString());
		creditsScreen.addText(gameFont, "KIM WELLS\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
	}

	/**
	 * Opens resultScreen; its text is filled by buildResultScreen when onItemFocus sees that
	 * screen.
	 */
	private void showResultScreen() {

		openScreen(resultScreen);
	}

	/**
	 * Quick match uses strings 27 and 28, the tournament uses 29 and 30, and the pro tournament
	 * uses 31 and 32. Any other gameMode leaves the screen empty apart from its layout.
	 */
	private static void buildResultScreen() {

		resultScreen.dialog.style = 3;
		resultScreen.dialog.clear();

		switch (gameMode) {

		case 0:
			resultScreen.dialog.addText(gameFont, new StringBuffer().append("").append(Strings.get(27)).append("\n").toString());
			resultScreen.dialog.addText(displayFont,
			 new StringBuffer().append("").append(Strings.get(28)).append("").toString());
			break;

		case 1:
			if (hardMode) {
				resultScreen.dialog.addText(gameFont, new StringBuffer().append("").append(Strings.get(31)).append("\n").toString());
				resultScreen.dialog.addText(
				 displayFont, new StringBuffer().append("").append(Strings.get(32)).append("")
				 .toString());
			} else {
				resultScreen.dialog.addText(gameFont, new StringBuffer().append("").append(Strings.get(29)).append("\n").toString());
				resultScreen.dialog.addText(
				 displayFont, new StringBuffer().append("").append(Strings.get(30)).append("")
				 .toString());
			}
			break;

		default:
			break;
		}

		resultScreen.layout();
	}

	/**
	 * Pops one queued id and fills messageScreen with its unlock notice. It returns false without
	 * touching the screen when the queue is empty. Id 0 shows the portrait at levelProgress[0], id
	 * 1 shows the arena preview at levelProgress[1], and any other id shows "UNKNOWN" with the
	 * number. In every case pendingScreen becomes playScreen.
	 */
	private boolean showNextMessage() {

		if (screenStackSize == 0) return false;

		messageScreen.style = 3;
		messageScreen.clear();
		messageScreen.addText(gameFont, new StringBuffer().append("").append(Strings.get(71)).append("\n\n")
		 .toString());
		screenStackSize--;

		switch (screenStack[screenStackSize]) {

		case 0:
			// The portrait frames must be reloaded first, because releaseScreen frees them and
			// restoreScreen does not reload them.
			MemoryGameScreen.portraitAnim.reload();
			messageScreen.addText(displayFont,
			 new StringBuffer().append("\n").append(Strings.get(72)).append("\n\n")
			 .toString());
			messageScreen.addImage(MemoryGameScreen.portraitFrames, levelProgress[0]);
			messageScreen.addText(displayFont, new StringBuffer().append("\n").append(MemoryGameScreen.getLabel(levelProgress[0])).toString());
			pendingScreen = playScreen;
			break;

		case 1:
			WorldMapScreen.arenaBundle.reload();
			messageScreen.addText(displayFont,
			 new StringBuffer().append("\n").append(Strings.get(73)).append("\n\n")
			 .toString());
			if (WorldMapScreen.previewAnim != null) messageScreen.addImage(WorldMapScreen.previewAnim, levelProgress[1]);
			messageScreen.addText(displayFont, new StringBuffer().append("\n").append(WorldMapScreen.getTitle(levelProgress[1])).toString());
			pendingScreen = playScreen;
			break;

		default:
			messageScreen.addText(displayFont,
			 new StringBuffer().append("\nUNKNOWN ").append(screenStack[screenStackSize]).append("\n\n")
			 .toString());
			pendingScreen = playScreen;
			break;

		}

		messageScreen.show();

		// Id 2 always queues track 1; for other ids it is queued only when track 1 is not already
		// current.
		if (screenStack[screenStackSize] == 2) {
			SoundPlayer.queueTrack(0, 1, false);
		}
		else if (SoundPlayer.currentTrack != 1)
		 SoundPlayer.queueTrack(0, 1, false);
		return true;
	}

	/**
	 * Prepares the start screen: it clears caches, loads the two pictures and places them off
	 * screen. The girl sits at 3/4 of the vertical slack and the boy at 1/4; for example, a 200 px
	 * tall girl on a 320 px screen gets y = 120 * 3 / 4 = 90. menuFlags 4 makes key presses
	 * refresh the menu.
	 */
	public final void initScreen() {
		
		FrameClock.refresh();
		logoImage = null;
		FrameClock.clearCache();

		girlImage = AnimResource.loadImage("/menu_girl.png");
		boyImage = AnimResource.loadImage("/menu_boy.png");

		// Only the girl picture is checked, so the boy picture is expected to load whenever the
		// girl picture does.
		if (girlImage != null) {
			
			menuX[0] = -girlImage.getWidth();
			menuY[0] = (GameScreen.screenHeight - girlImage.getHeight()) * 3 / 4;
		
			menuX[1] = GameScreen.screenWidth;
			menuY[1] = (GameScreen.screenHeight - boyImage.getHeight()) / 4;
			
		}

		FrameClock.resetTimer();

		backColor = -1;
		menuFlags = 4;
		
		active = true;
	}

	/**
	 * Frees the large menu resources when the screen stops being active; the active flag makes a
	 * second call do nothing until restoreScreen runs.
	 */
	public final void releaseScreen() {
		
		if (active) {
			
			active = false;
			FrameClock.collectGarbage();
			if (currentScreen != null) currentScreen.release();
			WorldMapScreen.arenaBundle.release();
			MemoryGameScreen.portraitAnim.release();
			logoImage = null;
			if (menuGirlSprite != null) menuGirlSprite.release();
			bgImage = overlayImage = null;
			FrameClock.collectGarbage();
			
		}
	}

	/**
	 * Reloads only the images that were cleared, plus the menu sprites. Portrait and arena data
	 * are reloaded later by showNextMessage, just before they are drawn.
	 */
	public final void restoreScreen() {
		
		if(! active) {

			FrameClock.collectGarbage();
			
			if (bgImage == null) bgImage = AnimResource.loadImage("/bg_gradient.png");
			if (overlayImage == null) overlayImage = AnimResource.loadImage("/gradient_overlay.png");
			if (menuGirlSprite != null) menuGirlSprite.reload();
			menuAnimFile.reload();
			FrameClock.collectGarbage();
			active = true;
		}
	}

	/**
	 * Clears tip mode, shows the main menu and sets its background colour. The menu track is
	 * restarted only when sound is on and another track is current, so returning to the menu does
	 * not restart the music.
	 */
	public final void enterMainMenu() {
		tipShown = false;
		super.setScreen(mainMenu);
		backColor = 4673145;
		if (soundEnabled && SoundPlayer.currentTrack != 0) {
			SoundPlayer.queueTrack(0, 0, true);
			
		}
		if (menuGirlSprite != null) menuGirlSprite.reload();
	}

	/**
	 * Leaving the play screen brings back the menu music and the menu girl frames before the base
	 * class pops the screen.
	 */
	public final boolean handleBack() {

		if (currentScreen == playScreen)  {

			if (soundEnabled) SoundPlayer.queueTrack(0, 0, true);
			if (menuGirlSprite != null) menuGirlSprite.reload();
		}

		return super.handleBack();
	}

	/**
	 * Queues a message only for progress beyond the stored value, except id 0, which is always
	 * queued. Example: with levelProgress[1] at 2, series 3 pushes 1 and stores 3, while series 2
	 * does nothing.
	 */
	public static void addScreenHistory(int id, int series) {

		if ((levelProgress[id] < series) || ((id == 0))) {

			screenStack[screenStackSize++] = id;
			levelProgress[id] = series;
		}
	}

	/**
	 * Does nothing in demo mode, which is how command 11 starts a level without first opening the
	 * play screen.
	 */
	private void enterPlayScreen(boolean inDemo) {

		if (!inDemo) {
			playScreen.pendingReveal = false;
			nextScreen = playScreen;
			switchScreen();
		}
	}

	/**
	 * Refreshes per-screen content and sets menuFlags. Bit 1 draws the back label, bit 2 the
	 * select label and bit 4 refreshes the menu on key presses. The checks run in order, so later
	 * ones override earlier ones; the version, controls and help screens, for example, end with 1.
	 */
	public final void onItemFocus(BaseScreen menu) {

		if (menu == mainMenu) {

			// The play label switches between strings 10 and 9, and the rows are laid out again
			// because hiding continue changes the visible rows.
			continueItem.hidden = !ShotScreen.update();
			TextLabel playLabel = (TextLabel) playItem.label;

			playLabel.setText(ShotScreen.update() ? new StringBuffer().append("").append(Strings.get(10)).append("").toString() : new StringBuffer().append("").append(Strings.get(9)).append("")
			 .toString());

			mainMenu.layoutItems();
		}

		// Pro tournament stays hidden until every player is unlocked.
		if (menu == startMenu) proTournamentItem.hidden = !MemoryGameScreen.allPlayersUnlocked();

		if (menu instanceof SelectionPanel) {

			SelectionPanel tempMenu = (SelectionPanel) menu;
			// Resetting to -1 before selectNext restarts the selection from the top each time the
			// panel gains focus.
			tempMenu.selected = -1;
			tempMenu.selectNext();
			menuFlags = (tempMenu == mainMenu) ? 2 : 3;
		}

		if (menu instanceof ScrollScreen || menu instanceof Dialog)
		 menuFlags = (unlocked) ? 2 : 1;
		if (menu == versionScreen) {

			menuFlags = 1;
			buildVersionScreen();
		}
		if (menu == controlsScreen) {

			menuFlags = 1;
			buildControlsScreen();
		}
		if (menu == helpScreen) {
			
			menuFlags = 1;
			buildHelpScreen();
		}
		if (menu == creditsScreen) {
			menuFlags = (unlocked) ? 2 : 1;
			buildCreditsScreen();
		}


		// Alerts always get the select label, plus the back label when a second command exists.
		if (menu == alertScreen) menuFlags =
		 (2 | ((dialogNoCommand == -1) ? 0 : 1));
		
		if (menu == levelScreen) {
			 if(gameMode == 0)
			 {
				 menuFlags = 3;
			 }
			 else
			 {
				 menuFlags = 2;
			 }
		}
			
		if (menu == playScreen) menuFlags = 3;
		if (menu == resultScreen) {

			buildResultScreen();
			menuFlags = 3;
		}
		if (menu == messageScreen) menuFlags = 2;
		
	}

	/**
	 * Keys are ignored until the frame clock is ready, the menu is active and the game is not
	 * paused. On a tip alert, key -7 steps to the next tip before the base class sees the key. Any
	 * exception raised while handling a key is printed and not passed on.
	 */
	public final void onKeyPressed(int keyCode) {

		try {
			if (! FrameClock.ready || ! active || FrameClock.paused) return;
			if ((currentScreen == alertScreen) && tipShown && keyCode == -7) {
				onCommand(16);
				return;
			}
			super.onKeyPressed(keyCode);


			// State 0 is the start screen. Any key drops the intro pictures, loads the menu girl,
			// enters the menu state and asks a question whose answers, commands 17 and 18, switch
			// sound on or off.
			if (GameApp.screen == 0) { 
				girlImage = boyImage = null;
				menuGirlSprite = AnimSprite.loadSprite("/menu_girl.png");
				if (menuGirlSprite != null) menuGirlAnim = new AnimPlayer(menuGirlSprite, 0);
				GameApp.showMainMenu();
				showDialog(new StringBuffer().append("").append(Strings.get(7)).append("")
				 .toString(), 17, 18, true);

			} else if (GameApp.screen == 1) {
				
				// menuFlags bit 4 is set by initScreen, so the first key after the intro rebuilds
				// the menu.
				if (((menuFlags & 4) != 0) && (GameScreen.keyState != 0)) refreshMenu();

				if ((currentScreen == resultScreen) && ((GameScreen.keyState & 0x210) != 0)) {
					handleBack();
					enterPlayScreen(false);
				}

				// Each confirm press shows the next queued message. When none are left, it opens
				// pendingScreen, or the main menu if pendingScreen is null.
				if ((currentScreen == messageScreen) && ((GameScreen.keyState & 0x210) != 0)) {
					if (!showNextMessage()) {
						if(pendingScreen != null)
						{
							openScreen(pendingScreen);
						}
						else
							GameApp.showMainMenu();
					}
				}

				if (currentScreen == optionsMenu) {
					if (optionsMenu.selectedItem() == volumeRow) {
						// Volume moves in steps of 10, clamped to 0..100. For example, 95 + 10
						// becomes 100 and 5 - 10 becomes 0.
						if ((GameScreen.keyState & 2) != 0) SoundPlayer.setMusicVolume(0, (SoundPlayer.musicVolume - 10) < 0 ? 0 : ((SoundPlayer.musicVolume - 10) > 100 ? 100 : SoundPlayer.musicVolume - 10));
						if ((GameScreen.keyState & 4) != 0) SoundPlayer.setMusicVolume(0, (SoundPlayer.musicVolume + 10) < 0 ? 0 : ((SoundPlayer.musicVolume + 10) > 100 ? 100 : SoundPlayer.musicVolume + 10));
					}
					// Both horizontal key bits on the sound row toggle it, exactly as selecting it
					// does.
					if ((optionsMenu.selectedItem() == soundToggleRow) && ((GameScreen.keyState & 6) != 0)) {
						onItemAction(optionsMenu, soundToggleRow);
					}
				}

			}

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * In the menu state, actions are ignored unless inputMode is 1. Each block tests its own
	 * screen, so one call can match more than one block only through getMoreGamesItem, which is
	 * checked for any screen.
	 */
	public final void onItemAction(BaseScreen menu, Item menuItem) {

		if (inputMode != 1 && GameApp.screen == 1) return;
		if (menu == mainMenu) {
			if (menuItem == continueItem && ShotScreen.update()) {

				// A finished saved game shows the level map and schedules event 6 after 2500 ms;
				// an unfinished one resumes it with level track 4 + levelIndex in game state 2.
				if (ShotScreen.gameFinished) {
					openScreen(levelScreen);

					scheduleScreen(6, 2500);

				} else {
					SoundPlayer.queueTrack(0, 4 + ShotScreen.levelIndex, true);
					GameApp.setScreen(2);
				}

			}

			if (menuItem == playItem) {
				// Starting over with a saved game first asks for confirmation: command 4 drops the
				// saved game, and command 5 does nothing.
				if (ShotScreen.update()) showDialog(new StringBuffer().append("").append(Strings.get(67)).append("").toString(), 4,
				 5, true);

				else {
					openScreen(startMenu);

				}
			}

			// Quit asks first; command 2 exits and command 3 does nothing.
			if (menuItem == quitItem) showDialog(new StringBuffer().append("").append(Strings.get(68)).append("").toString(), 2,
			 3, false);
		}
		if (menuItem == getMoreGamesItem) {

			if (operatorMode == 1 || operatorMode == 2) {

				// A non-empty prompt asks first, with command 19 to launch; otherwise the URL is
				// launched at once.
				if (operatorPrompt != null && operatorPrompt.length() != 0) showDialog(operatorPrompt, 19, 3, false);
				else onCommand(19);
			} else if (operatorMode == 3) showOperatorMessage(false);

		}

		// Both branches reset indices and quitRequested, then open the intro text for the chosen
		// mode; hardMode is true only for the pro tournament.
		if (menu == startMenu) {
			if (menuItem == quickMatchItem) {
				gameMode = 0;
				hardMode = false;
				quitRequested = false;
				MemoryGameScreen.resetIndices();
				showResultScreen();
			}
			if (menuItem == tournamentItem || menuItem == proTournamentItem) {
				gameMode = 1;
				quitRequested = false;
				hardMode = (menuItem == proTournamentItem);
				MemoryGameScreen.resetIndices();
				showResultScreen();
			}
		}
		if (menu == optionsMenu) {
			if (menuItem == soundToggleRow) {
				// Flips the flag, keeps the icon in step, tells the player and restarts menu track
				// 0.
				soundEnabled = !soundEnabled;
				soundIcon.frame = soundEnabled ? 0 : 1;
				SoundPlayer.setSoundEnabled(soundEnabled);
				SoundPlayer.queueTrack(0, 0, true);
			}
		}
		if (menu == languageMenu) {
			// Choosing a language rebuilds every label in it and refreshes the menu, so the new
			// text shows at once.
			for (int i = 0; i < Strings.count; i++) {
				if (menuItem == languageItems[i]) {
					Strings.select(i);
					buildMenuItems();
					refreshMenu();
				}
			}
		}
	}

	private static void updateSlider(ScrollScreen scrollingScreen) {

		// Scrolling happens only when the text frame is taller than the view, so short pages stay
		// still.
		if (scrollingScreen.dialog.frame.height > scrollingScreen.bounds.height) {
			// 16.16 fixed-point: 128.0 scaled by the vertical screen scale, then by the frame delta
			int sliderDelta =
			 ((0x800000 ^ GameScreen.scaleY) & 0x8000000) != 0 ? -(int) (-8388608L * GameScreen.scaleY >> 16) : (int) (8388608L * GameScreen.scaleY >> 16);
			// Example: at scaleY 1.0 the speed is 128.0, and a frameDelta of 3277 (0.05 in 16.16)
			// gives 128 * 3277 = 419456, about 6.4 px. Key bit 1 scrolls by this amount, key bit 8
			// by its negative, and the slider follows the opposite of the dialog's velocity.
			int scrollAmount = ((FrameClock.frameDelta ^ sliderDelta) & 0x8000000) != 0 ? -(int) ((long) (-FrameClock.frameDelta) * sliderDelta >> 16) : (int) ((long) FrameClock.frameDelta * sliderDelta >> 16);
			if ((GameScreen.keyState & 1) != 0)
			 scrollingScreen.dialog.scroll(scrollAmount);
			else if ((GameScreen.keyState & 8) != 0)
			 scrollingScreen.dialog.scroll(-scrollAmount);
			scrollingScreen.slider.move(-(scrollingScreen.dialog.velocity));
		}
	}

	/**
	 * Advances the blink timer; for example, 990 + 30 ms wraps to 20. It also drives scrolling for
	 * text screens and automatically scrolls the credits.
	 */
	public final void updateGame() {

		super.updateGame();
		animTime += FrameClock.frameTime;
		if (animTime > 1000) animTime -= 1000;

		if (currentScreen instanceof ScrollScreen) updateSlider((ScrollScreen) currentScreen);

		if (currentScreen == creditsScreen) {

			Dialog credits = (Dialog) currentScreen;
			// 0x200000 is 32.0 in 16.16, scaled by scaleY; multiplied by frameDelta, it sets how
			// far the credits rise this frame.
			int verticalMove = ((0x200000 ^ GameScreen.scaleY) & 0x8000000) != 0 ? -(int) (-2097152L * GameScreen.scaleY >> 16) : (int) (2097152L * GameScreen.scaleY >> 16);
			int frameDisplacement = ((FrameClock.frameDelta ^ verticalMove) & 0x8000000) != 0 ? -(int) ((long) (-FrameClock.frameDelta) * verticalMove >> 16) : (int) ((long) FrameClock.frameDelta * verticalMove >> 16);

			// When the credits can no longer scroll, the menu is refreshed and unlocked is
			// cleared, so the extra section and the unlocked labels disappear.
			if (!credits.scroll(-frameDisplacement)) {
				refreshMenu();
				unlocked = false;
			}
		}
	}

	/**
	 * The base class handles each command first; the switch then adds this menu's actions for the
	 * ids used by its dialogs and schedules.
	 */
	public final void onCommand(int message) {

		super.onCommand(message);

		switch (message) {

			case 2:
				FrameClock.exit();
				break;

			case 3:
				break;

			case 4:
				// Confirming a new game marks the saved game finished, goes to the start menu and
				// replays the slide-in animation.
				ShotScreen.gameFinished = true;
				autoPlay = false;
				nextScreen = startMenu;
				switchScreen();

				onScreenChanged(0);

				break;

			case 5:
				break;

			case 6: 
				levelScreen.confirmSelection();
				break;

			case 7: 
				levelScreen.activate();
				break;
			
			case 10: { 
				  refreshMenu();
				break;
			}
			case 11: 
				// enterPlayScreen(true) does nothing, so this restarts the current level directly
				// in game state 2.
				enterPlayScreen(true);
				ShotScreen.startLevel(ShotScreen.levelIndex);
				GameApp.setScreen(2);
				break;

			case 12: 
				autoPlay = false;
				GameApp.showMainMenu();
				nextScreen = startMenu;
				switchScreen();
				break;

			case 15: 
				// Starts the level selected on the world map; this is the command the tip alert
				// offers.
				ShotScreen.startLevel(WorldMapScreen.getSelected());
				GameApp.setScreen(2);
				tipShown = false;
				break;

			case 16: 
				// Cycles through the 11 tips; for example, tip 10 is followed by tip 0.
				tipIndex = (tipIndex + 1) % (10 + 1);
				showTip(tipIndex);
				break;
			case 17: 
				// Answer to the start-up question: sound on. The operator message can show first,
				// before the main menu.
				soundEnabled = true;
				FrameClock.refresh();

				soundIcon.frame = soundEnabled ? 0 : 1;
				SoundPlayer.setSoundEnabled(soundEnabled);
				SoundPlayer.queueTrack(0, 0, true);
				
				if (showOperatorIfActive()) break;
				enterMainMenu();
				break;

			case 18: 
				// Answer to the start-up question: sound off, with no track queued.
				soundEnabled = false;
				soundIcon.frame = soundEnabled ? 0 : 1;
				SoundPlayer.setSoundEnabled(soundEnabled);
				if (showOperatorIfActive()) break;
				enterMainMenu();
				break;

				case 19:
				{
					try
					{
						System.out.println(new StringBuffer().append("Attempting to connect to: ").append(operatorUrl).toString());

						// A launch that does not throw counts as success. In mode 1 the app then
						// exits only when platformRequest returned true. On failure, the operator
						// message is shown if one is configured.
						if (tryPlatformRequest(operatorUrl)) {
							if (operatorMode == 1) {
								System.out.println("Connected OK, quitting...");
								if (launchedPlatform) onCommand(2);
							}
						} else if (operatorMessage != null && operatorMessage.length() != 0) {
							System.out.println("Failed to connect, showing error message...");
							showOperatorMessage(false);
						}
					}
					catch (Exception exception)
					{
						System.out.println(new StringBuffer().append("Exception reading app property: ").append(exception).toString());
						// Any exception here ends the app through command 2.
						onCommand(2);
					}
					
	   			}
				break;

			case 20:
				// Closes the skippable operator message and opens the main menu.
				enterMainMenu();
				break;

			default:
				break;
		}
	}

	/**
	 * Returns true only in mode 3 with no loaded logo and a non-empty message, after showing that
	 * message. Mode 3 without a message is turned off, and diagnostics are printed whenever it
	 * returns false.
	 */
	private boolean showOperatorIfActive() {
		if (operatorMode == 3 && (operatorLogo == null || operatorLogo.length() == 0)) {
			if (operatorMessage != null && operatorMessage.length() != 0) {

				System.out.println("GetMoreGames: showing screen");
				showOperatorMessage(true);
				return true;
			}

			System.out.println("GetMoreGames: error reading Operator-Message from JAD");
			operatorMode = 0;
		}
		System.out.println("GetMoreGames: Message not active");
		System.out.println(
		 new StringBuffer().append("gmgMode=").append(operatorMode).append(" gmgLogo=").append(operatorLogo).toString());
		return false;
	}

	/**
	 * Returns true when platformRequest did not throw. Its own boolean result goes to
	 * launchedPlatform; under MIDP, true means the MIDlet must exit before the request is served.
	 */
	private static boolean tryPlatformRequest(String url) {
		
		try {
			launchedPlatform = ((MIDlet) FrameClock.midlet).platformRequest(url);
			return true;
			
		} catch (ConnectionNotFoundException ex) {
			System.out.println(ex.toString());
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		return false;
	}

	/**
	 * State 0 slides each row in 75 ms after the previous one and moves to state 1 250 ms after
	 * the last starts. Example: with 5 rows, the delays are 0..300 and state 1 follows at 4 * 75 +
	 * 250 = 550 ms.
	 */
	public final void onScreenChanged(int stateType) {

		super.onScreenChanged(stateType);

		switch (stateType) {

			case 0:
				if (currentScreen instanceof SelectionPanel) {
					SelectionPanel menu = (SelectionPanel) currentScreen;
					menu.layoutItems();
					int delay;
					for (delay = 0; delay < menu.items.size(); delay++) {
						slideIn((Widget) menu.items.elementAt(delay), delay * 75);
					}
					scheduleScreen(1, (delay - 1) * 75 + 250);
					if (menu == mainMenu && menuGirlAnim != null) {
						// On the main menu, the girl animation sits 8 scaled px from the left
						// edge, centred vertically in the content area.
						menuGirlAnim.bounds.x = (short) (GameScreen.toScreenX(8));
						menuGirlAnim.bounds.y = (short) (contentTop + ((contentBottom -
						 menuGirlSprite.frameHeight(0)) / 2));
					}
					
				} else if (currentScreen == levelScreen) scheduleScreen(1, 750);
				else scheduleScreen(1, 0);

				break;

			case 1:
				break;

			case 2:
				if (currentScreen instanceof SelectionPanel) {
					SelectionPanel menu = (SelectionPanel) currentScreen;
					menu.layoutItems();
					// The wait comes from the larger distance from the selected row. Example: 6
					// rows with selection 1 gives row delays of 75, 0, 75, 150, 225, 300 ms and
					// state 1 after max(1, 5) * 75 + 250 = 625 ms.
					int delay = (menu.selected > (menu.items.size() - menu.selected)) ?
					 menu.selected : menu.items.size() - menu.selected;
					for (int i = 0; i < menu.items.size(); i++) {
						slideIn((Widget) menu.items.elementAt(i), Math.abs(i - menu.selected) * 75);
					}
					scheduleScreen(1, delay * 75 + 250);
				} else scheduleScreen(1, 0);
				break;

			case 3:
				if (currentScreen instanceof SelectionPanel) {
					SelectionPanel menu = (SelectionPanel) currentScreen;
					menu.layoutItems();
					int delay;
					for (delay = 0; delay < menu.items.size(); delay++) {
						slideIn((Widget) menu.items.elementAt(delay), delay * 75);
						menu.items.size();
					}
					scheduleScreen(1, (delay - 1) * 75 + 250);
				} else scheduleScreen(1, 0);
				break;

			default:
				break;
		}
	}

	/**
	 * The same timer step as in updateGame, for screens that run without that update.
	 */
	public static void updateBackdropTimer() {

		animTime += FrameClock.frameTime;
		if (animTime > 1000) animTime -= 1000;
	}

	/**
	 * Tiles the background across the top, or fills it with backColor when the image is missing,
	 * then draws the scrolling overlay grid.
	 */
	private void drawBackground(Graphics canvas) {

		if (bgImage != null) {
			int tileWidth = bgImage.getWidth();
			int xPos = 0;
			for (int x = 0; x < GameScreen.screenWidth; x += bgImage.getWidth()) {
				canvas.drawImage(bgImage, x, 0, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			canvas.setColor(backColor);
			canvas.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		}
		if (overlayImage != null) {
			int xOffset;

			// The overlay scrolls diagonally; the offset is kept in 16.16 fixed point
			int dx =
			 ((bgScrollSpeed ^ FrameClock.frameDelta) & 0x8000000) != 0 ? -(int) ((long) (-bgScrollSpeed) * FrameClock.frameDelta >> 16) : (int) ((long) bgScrollSpeed * FrameClock.frameDelta >> 16);

			// Example: a speed of -35.0 with frameDelta 0.05 gives dx of -1.75, so at scaleX 1.0
			// the overlay moves 1.75 px per frame.
			waterOffset += ((dx ^ GameScreen.scaleX) & 0x8000000) != 0 ? -(int) ((long) (-dx) * GameScreen.scaleX >> 16) : (int) ((long) dx * GameScreen.scaleX >> 16);

			// Once the whole-pixel offset passes minus one tile width, one width is added back.
			// Example: with 64 px tiles, -65 becomes -1, so the tiling repeats without a gap.
			if ((xOffset = waterOffset < 0 ? -(-waterOffset >> 16) : waterOffset >> 16) < -overlayImage.getWidth()) {

				waterOffset += (overlayImage.getWidth() < 0 ? -(-overlayImage.getWidth() << 16) : overlayImage.getWidth() << 16);
				xOffset = waterOffset < 0 ? -(-waterOffset >> 16) : waterOffset >> 16;
			}

			int tileWidth = overlayImage.getWidth();
			int tileHeight = overlayImage.getHeight();

			// The grid overshoots the screen by two tile rows and one tile column, so the diagonal
			// shift never uncovers an edge.
			for (int y = 0; y < GameScreen.screenHeight + (tileHeight * 2); y += tileHeight) {
				for (int x = 0; x < GameScreen.screenWidth + tileWidth; x += tileWidth) {
					canvas.drawImage(overlayImage, x + xOffset, -overlayImage.getHeight() + y - xOffset, Graphics.TOP | Graphics.LEFT);
				}
			}



		}
	}



	/**
	 * Draws nothing while inactive or paused. State 1 draws the menus, with the title over panels
	 * and info screens. State 0 is the start-screen intro, where the images and title move a step
	 * on every call.
	 */
	public final void paintScreen(Graphics canvas) {

		if (!active || FrameClock.paused) return;
		if (GameApp.screen == 1 && barAnim != null) {

			drawBackground(canvas);

			if ((currentScreen != null && currentScreen instanceof SelectionPanel) || (currentScreen == versionScreen) ||
				(currentScreen == controlsScreen) || (currentScreen == helpScreen) || (currentScreen == creditsScreen)) {
				titleAnim.draw(canvas, 0, (GameScreen.screenWidth - titleAnim.frameWidth(0)) / 2, 2);

				if (currentScreen instanceof SelectionPanel)
				 drawMenuItems(canvas, (SelectionPanel) currentScreen);
			}

			super.paintScreen(canvas);

			// The lock is drawn over the world map's third node when the selected level is beyond
			// levelProgress[1], except in tournament mode.
			if ((inputMode == 1) && (currentScreen == levelScreen) &&
			 (WorldMapScreen.getSelected() > levelProgress[1]) && gameMode != 1) {
				Widget widget = levelScreen.nodes[2];
				lockAnim.draw(canvas, 0, (GameScreen.screenWidth - lockAnim.frameWidth(0)) >> 1, widget.bounds.y + ((widget.bounds.height - lockAnim.frameHeight(0)) >> 1));
			}
			
			if(menuGirlAnim != null && currentScreen == mainMenu)
			{
				
				menuGirlAnim.paint(canvas);
			}
				drawSoftKeys(canvas);

		} else if (GameApp.screen == 0) {

			if (!FrameClock.ready) {
				super.paintScreen(canvas);
				return;
			}

			drawBackground(canvas);

			boolean allDone = false;

			// Slide the two menu pictures in before the title drops into place
			if (boyImage != null && girlImage != null) {
				// The boy picture moves 8 scaled px per frame until its right edge is 8 px from
				// the screen edge; only then does the girl picture start.
				int acceptX = GameScreen.screenWidth - boyImage.getWidth() - GameScreen.toScreenX(8);
				
				if (menuX[1] > acceptX) menuX[1] += -(GameScreen.toScreenX(8));
				
				else {
					if (menuX[0] < GameScreen.toScreenX(8)) {
						int displacement = GameScreen.toScreenX(8) - menuX[0];
						displacement = Math.abs(displacement);
						
						// The girl picture closes half its remaining distance each frame and snaps
						// into place once 2 px or less remain.
						menuX[0] += displacement >> 1;
						if (displacement <= 2) menuX[0] = GameScreen.toScreenX(8);
					} else allDone = true;
				}
				canvas.drawImage(boyImage, menuX[1], menuY[1], Graphics.TOP | Graphics.LEFT);
				canvas.drawImage(girlImage, menuX[0], menuY[0], Graphics.TOP | Graphics.LEFT);
			} else {				mainMenu.bounds.x = 0;
				mainMenu.bounds.width = (short) GameScreen.screenWidth;
				allDone = true;
			}

			if (allDone) {
				// Example: a 320 px screen, a 40 px title and toScreenY(30) = 30 give a target of
				// 155. The title falls 20 scaled px per frame while farther than 115 px away, then
				// closes half the gap each frame.
				int finalPosition = (GameScreen.toScreenY(30) + (GameScreen.screenHeight - titleAnim.frameHeight(0))) >> 1;
				int displacement = Math.abs(finalPosition - titleY);
				if (displacement > Math.abs(finalPosition - titleAnim.frameHeight(0))) 
				titleY += GameScreen.toScreenY(20);
				else
					titleY += displacement >> 1;
			}
			titleAnim.draw(canvas, 0, (GameScreen.screenWidth - titleAnim.frameWidth(0)) >> 1, titleY);

			if (animTime > 500) {
				String text = new StringBuffer().append("").append(Strings.get(6)).append("").toString();
				short x = displayFont.measureWidth(text);
				displayFont.drawText(canvas, text, (GameScreen.screenWidth - x) / 2, GameScreen.toScreenY(280), GameScreen.clip);
			}
		}

	}

	/**
	 * Draws the bar behind each visible row, centred on it; for example, a 30 px bar on a 20 px
	 * row starts 5 px above it. The selected row gets frame 1, drawn twice, one screen width
	 * apart, so the scrolling strip wraps without a gap.
	 */
	public static void drawMenuItems(Graphics canvas, SelectionPanel menu) {
		Vector items = menu.items;
		for (int i = 0; i < items.size(); i++) {
			Item item = (Item) items.elementAt(i);
			Widget widget = item;

			if (item.hidden) continue;

			if (i == menu.selected) {
				// Adds ten times frameDelta each frame; the loops below keep the offset within one
				// screen width in 16.16.
				menuScroll += (FrameClock.frameDelta) * 10;
				while (menuScroll < 0) menuScroll += (GameScreen.screenWidth < 0 ? -(-GameScreen.screenWidth << 16) : GameScreen.screenWidth << 16) + (1 - (0));
				while (menuScroll > (GameScreen.screenWidth < 0 ? -(-GameScreen.screenWidth << 16) : GameScreen.screenWidth << 16)) menuScroll -= (GameScreen.screenWidth < 0 ? -(-GameScreen.screenWidth << 16) : GameScreen.screenWidth << 16) + (1 - (0));
				
				barAnim.draw(canvas, 1, (menuScroll < 0 ? -(-menuScroll >> 16) : menuScroll >> 16), widget.bounds.y - (barAnim.frameHeight(0) - widget.bounds.height) / 2);
				barAnim.draw(canvas, 1, (menuScroll < 0 ? -(-menuScroll >> 16) : menuScroll >> 16) - GameScreen.screenWidth, widget.bounds.y - (barAnim.frameHeight(0) - widget.bounds.height) / 2);
			} else barAnim.draw(canvas, 0, 0, widget.bounds.y - (barAnim.frameHeight(0) - widget.bounds.height) / 2);
		}
	}

	/**
	 * Picks the labels and the stick hint. The hint frame is 0 on the volume row, 2 on other panel
	 * rows and 3 on text that can scroll, and the hint is drawn only when one of these applies.
	 */
	private void drawSoftKeys(Graphics canvas) {
		int defaultSoftKey = -1;

		int yPos = GameScreen.screenHeight - buttonAnim.frameHeight(0);

		if (currentScreen != null && currentScreen instanceof SelectionPanel) {

			SelectionPanel menu = (SelectionPanel) currentScreen;

			if (menu == optionsMenu) {

				if (menu.selectedItem() == volumeRow) defaultSoftKey = 0;
				if (menu.selectedItem() == soundToggleRow) defaultSoftKey = 2;
			} else defaultSoftKey = 2;
		}

		if (currentScreen != null && currentScreen instanceof ScrollScreen) {
			ScrollScreen scroll = (ScrollScreen) currentScreen;
			if (scroll.dialog.frame.height > scroll.bounds.height) defaultSoftKey = 3;
		}

		if (currentScreen == alertScreen) {
			barAnim.draw(canvas, 0, 0, barY);
			// Tip alerts show strings 74 and 80. Alerts without a second command show only 74, and
			// alerts with one show 78 and 79.
			if (tipShown) {
				drawLabel(canvas, 0, new StringBuffer().append("").append(Strings.get(74)).append("")
				 .toString(), yPos, 0, 0);
				drawLabel(canvas, 1, new StringBuffer().append("").append(Strings.get(80)).append("")
				 .toString(), yPos, 0, 3);
			} else if (dialogNoCommand == -1) drawLabel(canvas, 0, new StringBuffer().append("").append(Strings.get(74)).append("")
			 .toString(), yPos, 0, 0);
			else {
				drawLabel(canvas, 0, new StringBuffer().append("").append(Strings.get(78)).append("")
				 .toString(), yPos, 0, 0);
				drawLabel(canvas, 1, new StringBuffer().append("").append(Strings.get(79)).append("")
				 .toString(), yPos, 0, 1);
			}
		} else if (currentScreen == levelScreen && gameMode == 1) {
			barAnim.draw(canvas, 0, 0, barY);
		} else if (currentScreen == messageScreen) {
			barAnim.draw(canvas, 0, 0, barY);
			drawLabel(canvas, 0, new StringBuffer().append("").append(Strings.get(74)).append("")
			 .toString(), yPos, 0, 0);
		} else if (currentScreen == creditsScreen) {
			barAnim.draw(canvas, 0, 0, barY);
			if (!unlocked) {
				drawLabel(canvas, 1, new StringBuffer().append("").append(Strings.get(76)).append("")
				 .toString(), yPos, 0, 2);
			}
		} else if (currentScreen == playScreen) {
			// Outside phase 6 the bar, the confirm label and, with bit 1, the back label are
			// drawn; in phase 6 only a blank left label is drawn.
			if (MemoryGameScreen.phase != 6) {
				barAnim.draw(canvas, 0, 0, barY);
				drawLabel(canvas, 0, new StringBuffer().append("").append(Strings.get(74)).append("")
				 .toString(), yPos, 0, 0);
				if ((menuFlags & 1) != 0) {
					drawLabel(canvas, 1, new StringBuffer().append("").append(Strings.get(76)).append("")
					 .toString(), yPos, 0, 2);
				}
			} else if (currentScreen == resultScreen) {
				barAnim.draw(canvas, 0, 0, barY);
				drawLabel(canvas, 0, new StringBuffer().append("").append(Strings.get(74)).append("")
				 .toString(), yPos, 0, 0);
				drawLabel(canvas, 1, new StringBuffer().append("").append(Strings.get(76)).append("")
				 .toString(), yPos, 0, 2);
			} else {
				drawLabel(canvas, 0, " ", yPos, 0, 0);
			}
		} else {
			// Generic screens draw the bar when either flag bit is set. Bit 1 adds the back label,
			// and bit 2 adds string 74 or 77, depending on unlocked, when the hint is absent or
			// frame 2.
			if ((menuFlags & 3) != 0) barAnim.draw(canvas, 0, 0, barY);
			if ((menuFlags & 1) != 0) {
				drawLabel(canvas, 1, new StringBuffer().append("").append(Strings.get(76)).append("")
				 .toString(), yPos, 0, 2);
			}
			if ((menuFlags & 2) != 0 && (defaultSoftKey == -1 || defaultSoftKey == 2)) {
				if (unlocked) {
					drawLabel(canvas, 0, new StringBuffer().append("").append(Strings.get(74)).append("")
					 .toString(), yPos, 0, 0);
				} else {
					drawLabel(canvas, 0, new StringBuffer().append("").append(Strings.get(77)).append("")
					 .toString(), yPos, 0, 0);
				}
			}
		}

		if (defaultSoftKey != -1 && stickAnim != null) {
			stickAnim.draw(canvas, defaultSoftKey, (GameScreen.screenWidth - stickAnim.frameWidth(defaultSoftKey)) / 2,
			 barY + (barAnim.frameHeight(0) - stickAnim.frameHeight(defaultSoftKey)) / 2);
		}
	}

	/**
	 * In pixel terms: x is anywhere across the screen, y is 16 px to one screen height above the
	 * top, vx is -16..16 and vy is 24..40. The constants are those pixel values shifted left by
	 * 16.
	 */
	private void resetParticle(int index) {

		particlePos[index][0] = RaceController.randomInRange(0, GameScreen.screenWidth < 0 ? -(-GameScreen.screenWidth << 16) : GameScreen.screenWidth << 16);
		particlePos[index][1] = -RaceController.randomInRange(1048576, GameScreen.screenHeight < 0 ? -(-GameScreen.screenHeight << 16) : GameScreen.screenHeight << 16);


		particleVel[index][0] = RaceController.randomInRange(-1048576, 1048576);
		particleVel[index][1] = RaceController.randomInRange(1572864, 2621440);
	}


	/**
	 * Re-randomizes all 30 particles and restarts the blink timer.
	 */
	public final void resetParticles(boolean revolving) {

		for (int i = 0; i < 30; i++)
		 resetParticle(i);

		particleTick = 0;
	}

	/**
	 * Moves each particle by its velocity times frameDelta and recycles it once it leaves 8 px
	 * past the left or right edge or falls below maxY. With dune true, maxY is 32 px, and the tick
	 * wraps above 10 so it never passes 250, which keeps frame 0 on screen. Otherwise the frame
	 * flips every 250 ms.
	 */
	public final void drawParticles(Graphics canvas, boolean dune) {

		particleTick += FrameClock.frameTime;

		if (!dune) {

			if (particleTick > 500) particleTick = 0;
		} else {
			if (particleTick > 10) particleTick = 0;
		}

		for (int i = 0; i < 30; i++) {

			particlePos[i][0] += (((particleVel[i][0] ^ FrameClock.frameDelta) & 0x8000000) != 0 ? -(int) ((long) (-particleVel[i][0]) * FrameClock.frameDelta >> 16) : (int) ((long) particleVel[i][0] * FrameClock.frameDelta >> 16));
			particlePos[i][1] += (((particleVel[i][1] ^ FrameClock.frameDelta) & 0x8000000) != 0 ? -(int) ((long) (-particleVel[i][1]) * FrameClock.frameDelta >> 16) : (int) ((long) particleVel[i][1] * FrameClock.frameDelta >> 16));

			int maxY = GameScreen.screenHeight + 8;
			if (dune) maxY = 32;

			if (particlePos[i][0] < -524288 || particlePos[i][0] > (GameScreen.screenWidth + 8 < 0 ? -(-(GameScreen.screenWidth + 8) << 16) : GameScreen.screenWidth + 8 << 16) || particlePos[i][1] > (maxY < 0 ? -(-maxY << 16) : maxY << 16)) {
				resetParticle(i);
			}

			confettiAnim.draw(canvas, particleTick > 250 ? 1 : 0, (particlePos[i][0] < 0 ? -(-particlePos[i][0] >> 16) : particlePos[i][0] >> 16), (particlePos[i][1] < 0 ? -(-particlePos[i][1] >> 16) : particlePos[i][1] >> 16));
		}
	}

	/**
	 * Writes four progress ints, the playerUnlocked bytes, the bonus flag and the music volume, in
	 * the order loadState reads them. An exception is only printed, so the stream may hold only
	 * part of the data.
	 */
	public static void saveState(DataOutputStream stream) {

		try {

			for (int i = 0; i < levelProgress.length; i++)
			 stream.writeInt(levelProgress[i]);
			
			stream.write(MemoryGameScreen.playerUnlocked);

			stream.writeBoolean(MemoryGameScreen.bonusUnlocked);
			stream.writeInt(SoundPlayer.musicVolume);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Reads fields in the same order saveState wrote them. Sound on or off is not stored, so the
	 * icon is refreshed from the current flag. An exception is printed, and fields read before it
	 * keep their new values.
	 */
	public static void loadState(DataInputStream stream) throws IOException {

		try {

			for (int i = 0; i < levelProgress.length; i++)
			 levelProgress[i] = stream.readInt();

			stream.read(MemoryGameScreen.playerUnlocked);
			MemoryGameScreen.bonusUnlocked = stream.readBoolean();
			int volume = stream.readInt();
			if (soundIcon != null) soundIcon.frame = soundEnabled ? 0 : 1;
		
			SoundPlayer.setMusicVolume(0, volume);

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

}
