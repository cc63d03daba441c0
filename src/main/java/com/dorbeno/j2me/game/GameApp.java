/*
 * Runs the MIDlet on top of FrameClock: the constructor restores the saved language from the
 * "locale" store, loads strings, builds the MainMenu and starts the clock, and initGame then
 * registers sounds, reads menu options from "options", builds the ShotScreen and reads progress
 * from "game". The static screen id chooses what update() drives each frame, and setScreen leaves
 * the old screen before entering the new one. pauseGame remembers the playing track, and
 * restoreScreen replays it. destroyApp writes all three stores back through saveAll, which deletes
 * and recreates each store so that its single record is record 1, the one the loaders read.
 */
package com.dorbeno.j2me.game;

import game.BaseScreen;
import game.FixedMath;
import game.FrameClock;
import game.GameScreen;
import game.MainMenu;
import game.MemoryGameScreen;
import game.ShotScreen;
import game.SoundPlayer;
import game.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameApp extends FrameClock {
	/**
	 * Ids 0 and 1 both show the MainMenu and id 2 shows the ShotScreen. Only id 1 also applies the
	 * sound setting and restores the menu, and update() handles only 0, 1 and 2.
	 */
	public static int screen = 0;
	/**
	 * -1 means there is no track for restoreScreen to replay.
	 */
	private static int pausedTrack = -1;
	public static boolean cheatMode = false;

	public static MainMenu options = null;
	public static ShotScreen gameState = null;

	public static final String[] musicTracks = { "/menu.mid", "/win.mid",
			"/charselect.mid", "/lose.mid", "/europe.mid", "/america.mid",
			"/china.mid" };
	public static final String[] soundEffects = { "/ball_bounce_01.amr",
			"/ball_bounce_02.amr", "/ball_bounce_03.amr", "/paddle_02.amr",
			"/paddle_07.amr" };

	/**
	 * Creates the store if it is missing and returns null instead of throwing, so every caller
	 * tests the result for null before reading or writing.
	 */
	public static synchronized RecordStore openStore(String name) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
		} catch (RecordStoreException ex) {
			return null;
		}
		return store;
	}

	/**
	 * Swallows both a missing store and other failures, so saveAll can call this unconditionally
	 * before recreating a store.
	 */
	public static synchronized void deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreNotFoundException ex) {
		} catch (RecordStoreException ex) {
		}
	}

	public GameApp() {
		// Restore the saved language before the strings are loaded
		RecordStore lang = null;
		try {
			if ((lang = openStore("locale")) != null) {
				byte[] buffer = null;
				ByteArrayInputStream in = null;
				DataInputStream reader = null;
				try {
					// A newly created, empty store has no record 1, so this throws and the
					// language keeps its defaults.
					buffer = lang.getRecord(1);
					in = new ByteArrayInputStream(buffer);
					reader = new DataInputStream(in);
					Strings.loadState(reader);
				} catch (Exception ex) {
					lang.closeRecordStore();
				} finally {
					try {
						in.close();
						reader.close();
					} catch (Exception ex) {
					}
				}
				lang.closeRecordStore();
			}
		} catch (Exception ex) {
		}
		Strings.loadStrings("/ml.bin");
		options = new MainMenu();
		options.backgroundColor = 0xFFFFFF;
		GameScreen.setScreen(options);
		options.loadLogo("/plr1logo.png");
		System.currentTimeMillis();
		FixedMath.loadTables();
		GameScreen.setScale(240, 320);
		startClock();
		try {
			// getAppProperty yields null when the property is absent, and the resulting exception
			// is caught, so cheatMode stays false unless the value is exactly "true" or "TRUE".
			if (getAppProperty("cheat").equals("true")
					|| getAppProperty("cheat").equals("TRUE"))
				cheatMode = true;
		} catch (Exception ex) {
		}
	}

	/**
	 * Each fatal step reports its own code to fail: 2 for sound setup, 1 for menu resources and 3
	 * for ShotScreen construction. Saved options are read before loadResources and initScreen run.
	 */
	public final void initGame() {
		try {
			SoundPlayer.setTracks(0, musicTracks);
			SoundPlayer.setTracks(1, soundEffects);
			showSplash();
		} catch (Exception ex) {
			ex.printStackTrace();
			fail(2);
		}
		RecordStore file = null;
		try {
			if ((file = openStore("options")) != null) {
				byte[] buffer = null;
				ByteArrayInputStream in = null;
				DataInputStream reader = null;
				try {
					buffer = file.getRecord(1);
					in = new ByteArrayInputStream(buffer);
					reader = new DataInputStream(in);
					MainMenu.loadState(reader);
				} catch (Exception ex) {
					file.closeRecordStore();
				} finally {
					try {
						in.close();
						reader.close();
					} catch (Exception ex) {
					}
				}
				file.closeRecordStore();
			}
		} catch (Exception ex) {
		}
		try {
			options.loadResources();
		} catch (Exception ex) {
			ex.printStackTrace();
			fail(1);
		}
		showSplash();
		options.initScreen();
		try {
			gameState = new ShotScreen();
		} catch (Exception ex) {
			ex.printStackTrace();
			fail(3);
		}
		// Must come after gameState is built, because loadProgress calls gameState.loadState.
		loadProgress();
	}

	public static void showMainMenu() {
		setScreen(1);
		options.enterMainMenu();
	}

	public static void dispatchEvent(BaseScreen notify) {
		setScreen(1);
		options.onEvent(notify);
	}

	/**
	 * The outgoing screen (menu or game) is released between beginTransition and endTransition,
	 * and only then is the new id stored and its screen entered.
	 */
	public static void setScreen(int screenId) {
		beginTransition();
		switch (screen) {
		case 1:
			options.releaseScreen();
			break;
		case 2:
			gameState.leave();
			break;
		}
		endTransition();
		screen = screenId;
		switch (screen) {
		case 0:
			GameScreen.setScreen(options);
			break;
		case 1:
			GameScreen.setScreen(options);
			SoundPlayer.setSoundEnabled(MainMenu.soundEnabled);
			options.restoreScreen();
			break;
		case 2:
			// The menu index is set to 1 before refresh, which starts its search at the current
			// index, so entry 1 stays selected if it can be selected.
			gameState.awaitReady();
			ShotScreen.menu.selected = 1;
			MemoryGameScreen.refreshPortraits();
			gameState.enter();
			ShotScreen.setMenuText();
			ShotScreen.menu.refresh();
			GameScreen.setScreen(gameState);
			ShotScreen.applyShotState();
			break;
		default:
			break;
		}
	}

	/**
	 * Per-frame work for the current screen runs first, then GameScreen.tick runs for every screen
	 * id.
	 */
	public final void update() {
		switch (screen) {
		case 0:
			MainMenu.updateBackdropTimer();
			break;
		case 1:
			options.updateGame();
			break;
		case 2:
			gameState.updateFrame();
			break;
		}
		GameScreen.tick();
	}

	public final void startApp() throws MIDletStateChangeException {
		// started and paused come from FrameClock. A restart reloads progress, and a return from
		// pause restarts audio.
		if (started)
			loadProgress();
		if (paused)
			resumeGame();
	}

	public final void pauseApp() {
		pauseGame();
	}

	public final void pauseGame() {
		// Only the first pause records the track and stops the player, so repeated pauseApp calls
		// leave pausedTrack unchanged.
		if (!paused) {
			try {
				// Remember the playing track so it can be restarted later
				pausedTrack = SoundPlayer.currentTrack;
				SoundPlayer.stopPlayer();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		paused = true;
	}

	public final void resumeGame() {
		if (paused) {
			paused = false;
			GameScreen.showPauseOverlay();
			// The track lists are registered again because pauseGame stopped the player.
			SoundPlayer.setTracks(0, musicTracks);
			SoundPlayer.setTracks(1, soundEffects);
		}
	}

	public final void restoreScreen() {
		if (GameScreen.activeScreen == gameState) {
			ShotScreen.applyShotState();
		} else if (pausedTrack != -1) {
			SoundPlayer.setSoundEnabled(false);
			SoundPlayer.setSoundEnabled(true);
			SoundPlayer.playTrack(0, pausedTrack, true);
		}
		pausedTrack = -1;
	}

	public final void destroyApp(boolean unconditional) {
		try {
			// Nothing is saved unless the app has started.
			if (started) {
				SoundPlayer.stopPlayer();
				saveAll();
			}
			super.destroyApp(unconditional);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void loadProgress() {
		// When ShotScreen.update() is true, nothing is loaded, which is the same condition under
		// which saveAll writes the "game" store.
		if (ShotScreen.update())
			return;
		RecordStore file = null;
		try {
			if ((file = openStore("game")) != null) {
				byte[] buffer = null;
				ByteArrayInputStream in = null;
				DataInputStream reader = null;
				try {
					buffer = file.getRecord(1);
					in = new ByteArrayInputStream(buffer);
					reader = new DataInputStream(in);
					gameState.loadState(reader);
				} catch (Exception ex) {
					file.closeRecordStore();
				} finally {
					try {
						in.close();
						reader.close();
					} catch (Exception ex) {
					}
				}
				file.closeRecordStore();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Each store is deleted, reopened (which creates it) and given one record, so the loaders find
	 * it as record 1. When ShotScreen.update() is false, "game" is only deleted, so the next
	 * loadProgress opens an empty store and its read fails silently.
	 */
	public static void saveAll() {
		deleteStore("locale");
		RecordStore lang = null;
		try {
			if ((lang = openStore("locale")) != null) {
				ByteArrayOutputStream out = null;
				DataOutputStream writer = null;
				try {
					out = new ByteArrayOutputStream();
					writer = new DataOutputStream(out);
					Strings.saveState(writer);
					lang.addRecord(out.toByteArray(), 0, out.size());
				} finally {
					try {
						out.close();
						writer.close();
					} catch (Exception ex) {
					}
				}
				lang.closeRecordStore();
			}
		} catch (Exception ex) {
		}
		if (ShotScreen.update()) {
			deleteStore("game");
			RecordStore file = null;
			try {
				if ((file = openStore("game")) != null) {
					ByteArrayOutputStream out = null;
					DataOutputStream writer = null;
					try {
						out = new ByteArrayOutputStream();
						writer = new DataOutputStream(out);
						ShotScreen.saveState(writer);
						file.addRecord(out.toByteArray(), 0, out.size());
					} finally {
						try {
							out.close();
							writer.close();
						} catch (Exception ex) {
						}
					}
					file.closeRecordStore();
				}
			} catch (Exception ex) {
			}
		} else {
			deleteStore("game");
		}
		deleteStore("options");
		try {
			// The lang variable is reused here for the "options" store.
			if ((lang = openStore("options")) != null) {
				ByteArrayOutputStream out = null;
				DataOutputStream writer = null;
				try {
					out = new ByteArrayOutputStream();
					writer = new DataOutputStream(out);
					MainMenu.saveState(writer);
					lang.addRecord(out.toByteArray(), 0, out.size());
				} finally {
					try {
						out.close();
						writer.close();
					} catch (Exception ex) {
					}
				}
				lang.closeRecordStore();
			}
		} catch (Exception ex) {
		}
	}
}
