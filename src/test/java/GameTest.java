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
		if (phone != null && phone.isRunning())
			phone.quit();
	}

	Object game() throws Exception {
		return phone.get("MainCanvas", "game");
	}

	int gameInt(String field) throws Exception {
		return phone.getInt("Game", field);
	}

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
		phone.press(Phone.FIRE);
		phone.await("the intro", 10000, new Phone.Condition() {
			public boolean holds() throws Exception {
				Object intro = phone.get("MainCanvas", "intro");
				return intro != null && (Integer) Phone.field(intro, "fLoading") > 1024;
			}
		});
		phone.press(Phone.SOFT2);
		awaitLevelReady();
		assertEquals(1, phone.getInt("MainCanvas", "levelNumber"));
		assertNull(phone.get("MainCanvas", "intro"));
	}

	void awaitLevelReady() throws Exception {
		phone.await("the level loaded", 10000, new Phone.Condition() {
			public boolean holds() throws Exception {
				return game() != null && (Integer) Phone.field(game(), "fLoading") > 1024;
			}
		});
		assertFalse((Boolean) Phone.field(game(), "ready"));
		phone.press(Phone.FIRE);
		assertTrue((Boolean) Phone.field(game(), "ready"));
	}

	/** Walks right, falls on the frog in its pit, takes the coins, jumps the step, reaches the exit. */
	void playLevelOne() throws Exception {
		phone.hold(Phone.RIGHT);
		phone.await("the frog beaten", 10000, new Phone.Condition() {
			public boolean holds() throws Exception {
				return gameInt("score") >= 100;
			}
		});
		final int[] jumps = {0};
		phone.await("the level done", 20000, new Phone.Condition() {
			public boolean holds() throws Exception {
				if (jumps[0]++ % 10 == 0) {
					phone.press(Phone.UP);
				}
				return (Boolean) Phone.field(game(), "endTable");
			}
		});
		phone.release(Phone.RIGHT);
	}

	@Test
	public void newGamePlaysIntroThenLevelOneToItsExitThenLevelTwo() throws Exception {
		newGameToLevelOne();
		playLevelOne();
		assertTrue(gameInt("coins") > 0);
		assertEquals("LEVEL DONE", ((String[]) Phone.field(game(), "endText"))[0]);
		int score = gameInt("score");
		assertTrue(score > 100 + gameInt("coins") * 100);
		phone.press(Phone.FIRE);
		phone.await("level 2", 10000, new Phone.Condition() {
			public boolean holds() throws Exception {
				return phone.getInt("MainCanvas", "levelNumber") == 2 && (Integer) Phone.field(game(), "levelNum") == 2;
			}
		});
	}
}
