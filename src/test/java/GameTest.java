/*
 * Drives the game MIDlet through Phone, pressing keys and reading or writing static fields of the
 * game's classes by reflection, to check a whole play of level 1, the pause menu and a hidden
 * screen, losing lives up to game over with a high-score name, and continuing a saved game after a
 * restart. Every test begins with newGameToLevelOne, whose toMainMenu empties the record store, so
 * no saved state carries over from another test. The @After method stops the MIDlet's main loop so
 * that the next test starts its own emulator run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class GameTest {
	Phone phone;

	@After
	public void end() throws Exception {
		// Only a running MIDlet is ended; quit would otherwise call theEnd and wait on a loop that
		// has already stopped.
		if (phone != null && phone.isRunning())
			phone.quit();
	}

	/**
	 * Reads a static field of Game as loaded by the MIDlet's class loader; any Number is narrowed
	 * to int.
	 */
	int gameInt(String field) throws Exception {
		return phone.getInt("Game", field);
	}

	/**
	 * Polls MainCanvas.gameStage every 20 ms for up to 10 s and fails the test if it never
	 * matches; below, stage 0 holds while the in-game menu is open and stage 1 once play resumes.
	 */
	void awaitGameStage(final int stage) throws Exception {
		phone.await("game stage " + stage, 10000, new Phone.Condition() {
			public boolean holds() throws Exception {
				return phone.getInt("MainCanvas", "gameStage") == stage;
			}
		});
	}

	/** New game from the main menu; the intro is skipped, level 1 loads and waits on "get ready" for a key. */
	void newGameToLevelOne() throws Exception {
		phone = Phone.toMainMenu();
		phone.newGame();
		// SOFT2 skips the intro, so the level loads without playing it through.
		phone.press(Phone.SOFT2);
		phone.awaitLevel(1);
		assertEquals(1, phone.getInt("MainCanvas", "levelNumber"));
		// A null intro shows the intro object has been let go once level 1 is running.
		assertNull(phone.get("MainCanvas", "intro"));
	}

	/** Walks right, falls on the frog in its pit, takes the coins, jumps the step, reaches the exit. */
	void playLevelOne() throws Exception {
		// The player keeps walking right for the whole level; the first 100 points come from the
		// frog, so score >= 100 marks it beaten.
		phone.hold(Phone.RIGHT);
		phone.await("the frog beaten", 10000, new Phone.Condition() {
			public boolean holds() throws Exception {
				return gameInt("score") >= 100;
			}
		});
		// A one-element array lets the anonymous Condition count its own calls, because a captured
		// local must be final.
		final int[] jumps = {0};
		phone.await("the level done", 20000, new Phone.Condition() {
			public boolean holds() throws Exception {
				// UP goes in on every tenth poll: nine polls of about 20 ms plus a 300 ms press,
				// so roughly one jump every half second, enough to clear the step.
				if (jumps[0]++ % 10 == 0) {
					phone.press(Phone.UP);
				}
				return (Boolean) Phone.field(phone.game(), "endTable");
			}
		});
		// Releasing RIGHT keeps the held key from mixing with the keys the caller sends next.
		phone.release(Phone.RIGHT);
	}

	@Test
	public void newGamePlaysIntroThenLevelOneToItsExitThenLevelTwo() throws Exception {
		newGameToLevelOne();
		playLevelOne();
		assertTrue(gameInt("coins") > 0);
		assertEquals("LEVEL DONE", ((String[]) Phone.field(phone.game(), "endText"))[0]);
		int score = gameInt("score");
		// The score must exceed the frog's 100 plus 100 per coin (with 3 coins, more than 400), so
		// something beyond those has been added by the end of the level.
		assertTrue(score > 100 + gameInt("coins") * 100);
		phone.press(Phone.FIRE);
		phone.await("level 2", 10000, new Phone.Condition() {
			public boolean holds() throws Exception {
				// Both the canvas's level counter and the new Game object's levelNum must reach 2.
				return phone.getInt("MainCanvas", "levelNumber") == 2 && (Integer) Phone.field(phone.game(), "levelNum") == 2;
			}
		});
	}

	/**
	 * Runs a public static no-argument method of Game by name; invoke(null) works because the
	 * method is static.
	 */
	void call(String method) throws Exception {
		phone.type("Game").getMethod(method).invoke(null);
	}

	@Test
	public void pauseMenuResumesOpensOnHiddenScreenAndLeadsToMainMenuThatContinuesOrAsksBeforeNewGame() throws Exception {
		newGameToLevelOne();
		phone.press(Phone.SOFT2);
		phone.awaitMenu("inGameMenu");
		// Opening the in-game menu sets the game stage to 0; FIRE on its first item resumes play
		// and brings it back to 1.
		assertEquals(0, phone.getInt("MainCanvas", "gameStage"));
		phone.press(Phone.FIRE);
		awaitGameStage(1);

		Object canvas = phone.get("MainCanvas", "canvas");
		org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess();
		// Putting another Displayable on screen hides the canvas, which must bring the in-game
		// menu up by itself.
		display.setCurrent(new javax.microedition.lcdui.Form("call"));
		phone.awaitMenu("inGameMenu");
		display.setCurrent((javax.microedition.lcdui.Displayable) canvas);
		phone.await("the game shown again", 5000, new Phone.Condition() {
			public boolean holds() throws Exception {
				return ((javax.microedition.lcdui.Displayable) phone.get("MainCanvas", "canvas")).isShown();
			}
		});

		Thread.sleep(600); // the main loop looks at a hidden screen twice a second
		// Three items down in the in-game menu leads to the main menu while the game object is
		// kept.
		phone.open(3);
		phone.awaitMenu("mainMenu");
		// Because the game still exists, FIRE on the main menu's first item continues it instead
		// of starting anew.
		assertNotNull(phone.game());
		phone.press(Phone.FIRE);
		awaitGameStage(1);

		phone.press(Phone.SOFT2);
		phone.awaitMenu("inGameMenu");
		phone.open(3);
		phone.awaitMenu("mainMenu");
		// With a game in progress, New game asks first; SOFT1 confirms, the intro starts and the
		// old game object is dropped.
		phone.open(1);
		phone.awaitMenu("newGameTxt");
		phone.press(Phone.SOFT1);
		phone.await("the intro", 10000, new Phone.Condition() {
			public boolean holds() throws Exception {
				return phone.get("MainCanvas", "intro") != null && phone.game() == null;
			}
		});
	}

	@Test
	public void hitTakesEnergyDeathCostsALifeGameOverWithRecordAsksNameForHighScores() throws Exception {
		newGameToLevelOne();
		call("hit");
		// One hit takes energy from 4 to 3.
		assertEquals(3, gameInt("energy"));
		call("kill");
		phone.await("the level restarted with a life less", 10000, new Phone.Condition() {
			public boolean holds() throws Exception {
				// After a death the level restarts with energy back at 4 and lives down from 5 to
				// 4.
				return gameInt("lives") == 4 && gameInt("energy") == 4 && !(Boolean) phone.get("Game", "isDieing");
			}
		});
		phone.set("Game", "lives", 1);
		// 50000 beats the default top score of 20000, so game over opens the record table with
		// name entry.
		phone.set("Game", "score", 50000);
		call("kill");
		phone.await("the game over table asking a name", 10000, new Phone.Condition() {
			public boolean holds() throws Exception {
				return (Boolean) phone.get("MainCanvas", "enterNick");
			}
		});
		assertEquals("NEW RECORD!", ((String[]) Phone.field(phone.game(), "endText"))[0]);
		// Keypad multi-tap: '5' once gives J and '6' three times gives O; each pause lets the
		// letter settle before the next key, which yields the name "JO".
		phone.press('5');
		Thread.sleep(1200);
		phone.press('6');
		phone.press('6');
		phone.press('6');
		Thread.sleep(1200);
		phone.press(Phone.SOFT1);
		assertFalse((Boolean) phone.get("MainCanvas", "enterNick"));
		phone.press(Phone.FIRE);
		phone.awaitMenu("scoresMenu");
		assertEquals("JO", ((String[]) phone.menu("recordNames"))[0]);
		assertEquals(50000, ((int[]) phone.menu("recordValues"))[0]);
		// The entry is flagged as a player's record, not one of the defaults.
		assertTrue(((boolean[]) phone.menu("recordHuman"))[0]);
	}

	@Test
	public void continueAfterRestartResumesSavedLevelLivesAndScore() throws Exception {
		newGameToLevelOne();
		playLevelOne();
		final int score = gameInt("score");
		phone.press(Phone.FIRE);
		phone.awaitLevel(2);
		phone.press(Phone.SOFT2);
		phone.awaitMenu("inGameMenu");
		// Four items down in the in-game menu is the exit question; SOFT1 confirms it before quit
		// waits for the loop to end.
		phone.open(4);
		phone.awaitMenu("exitMenu");
		phone.press(Phone.SOFT1);
		phone.quit();

		// start, unlike firstStart, keeps the record store, so the language question is skipped
		// and only sound is asked.
		phone = Phone.start();
		phone.awaitMenu("soundTxt");
		phone.press(Phone.SOFT2);
		phone.awaitMenu("mainMenu");
		// FIRE on the main menu continues the saved game at level 2.
		phone.press(Phone.FIRE);
		phone.awaitLevel(2);
		assertEquals(2, phone.getInt("MainCanvas", "levelNumber"));
		// Lives are still 5 because level 1 was played without a death.
		assertEquals(5, gameInt("lives"));
		assertEquals(score, gameInt("score"));
	}
}
