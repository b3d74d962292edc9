/*
 * Checks the menus through Phone: the sound and vibration switches, choosing a language and the
 * letter spacing of its name, resetting high scores, the high-score list, help scrolling and the
 * version in About, the more-games request and the exit question. Settings that must outlive a
 * restart are checked by quit followed by Phone.start, which keeps the in-memory record store that
 * toMainMenu or firstStart empties. value reads the value field of a menu item, and text renders a
 * text id in the current language through BPFontReader.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class MenuTest {
	Phone phone;

	@After
	public void end() throws Exception {
		// Only a MIDlet still running is ended; several tests here end it themselves.
		if (phone != null && phone.isRunning())
			phone.quit();
	}

	int value(String item) throws Exception {
		return (Integer) Phone.field(phone.menu(item), "value");
	}

	String text(int id) throws Exception {
		return (String) phone.type("BPFontReader").getMethod("getStringFromOffsets", int.class).invoke(null, id);
	}

	@Test
	public void soundQuestionYesTurnsMusicOnAndSettingsSwitchIt() throws Exception {
		phone = Phone.firstStart();
		phone.awaitMenu("chooseLangMenu");
		phone.press(Phone.SOFT1);
		phone.awaitMenu("soundTxt");
		// Yes to the sound question turns music on.
		phone.press(Phone.SOFT1);
		phone.awaitMenu("mainMenu");
		assertEquals(1, value("sound"));
		phone.open(1);
		phone.awaitMenu("settingsMenu");
		// FIRE on the first settings item switches sound off, and RIGHT switches it back, so
		// either key toggles it.
		phone.press(Phone.FIRE);
		assertEquals(0, value("sound"));
		phone.press(Phone.RIGHT);
		assertEquals(1, value("sound"));
	}

	@Test
	public void soundQuestionNoLeavesMusicOff() throws Exception {
		phone = Phone.toMainMenu();
		// toMainMenu answers No to the sound question.
		assertEquals(0, value("sound"));
	}

	@Test
	public void vibrationSwitchOutlivesRestart() throws Exception {
		phone = Phone.toMainMenu();
		// Vibration is on by default; DOWN then FIRE switches the second settings item off.
		assertEquals(1, value("vibra"));
		phone.open(1);
		phone.awaitMenu("settingsMenu");
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(0, value("vibra"));
		phone.quit();
		phone = Phone.start();
		// The sound question is asked again after the restart, but vibration is read back as off
		// from the record store.
		phone.awaitMenu("soundTxt");
		assertEquals(0, value("vibra"));
	}

	@Test
	public void languageFromSettingsSwitchesTextsAndOutlivesRestart() throws Exception {
		phone = Phone.toMainMenu();
		assertEquals("NEW GAME", text(19));
		phone.open(1);
		phone.awaitMenu("settingsMenu");
		phone.open(2);
		phone.awaitMenu("chooseLangMenu");
		// DOWN selects the second language in the list; after it text 19 reads in Polish.
		phone.press(Phone.DOWN);
		phone.press(Phone.SOFT1);
		phone.awaitMenu("settingsMenu");
		assertEquals("NOWA GRA", text(19));
		phone.press(Phone.SOFT2);
		phone.awaitMenu("mainMenu");
		phone.quit();
		phone = Phone.start();
		phone.awaitMenu("soundTxt");
		assertEquals("NOWA GRA", text(19));
	}

	int[] pixels(Image image) {
		// Reads all pixels as ARGB, one image row after another, with the row length as the scan
		// length.
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return pixels;
	}

	@Test
	public void languageNameInTheMenuTakesTheLanguagesLetterSpacing() throws Exception {
		phone = Phone.toMainMenu();
		((short[]) phone.get("BPFontReader", "langsLetterSpacing"))[0] = 3;
		Class<?> font = phone.type("BPFontReader");
		byte[] name = ((byte[][][]) phone.get("BPFontReader", "langsAsOffset"))[0][0];
		int alphabet = ((short[]) phone.get("BPFontReader", "langsAlphabetIndex"))[0];
		// Text 1000 in a menu line must measure as the language name does at that language's
		// spacing.
		assertEquals(font.getMethod("getTextAsOffsetWidth", byte[].class, int.class, int.class).invoke(null, name, alphabet, 3),
				font.getMethod("getGraphicTextWidth", int.class, int.class).invoke(null, 1000, 0));
		Image item = Image.createImage(176, 20), lang = Image.createImage(176, 20);
		font.getMethod("drawGraphicTextLine", int.class, int.class, int.class, int.class, Graphics.class, int.class)
				.invoke(null, 1000, 0, 10, 0, item.getGraphics(), Graphics.TOP | Graphics.LEFT);
		font.getMethod("drawGraphicLang", int.class, int.class, int.class, int.class, Graphics.class).invoke(null, 0, 0, 10, 0, lang.getGraphics());
		// Drawing text 1000 as a menu line and drawing language 0's name must produce the same
		// pixels.
		assertArrayEquals(pixels(lang), pixels(item));
	}

	@Test
	public void resetAsksFirstNoKeepsScoresYesRestoresDefaultsAndSavesThem() throws Exception {
		phone = Phone.toMainMenu();
		// The array shown is the one the game holds, so writing into it changes the high scores in
		// place.
		String[] names = (String[]) phone.menu("recordNames");
		names[0] = "TESTER";
		phone.open(1);
		phone.awaitMenu("settingsMenu");
		phone.open(3);
		phone.awaitMenu("resetAsk");
		// No keeps the changed name, and the cursor stays on reset, so FIRE asks again.
		phone.press(Phone.SOFT2);
		phone.awaitMenu("settingsMenu");
		assertEquals("TESTER", names[0]);
		phone.press(Phone.FIRE);
		phone.awaitMenu("resetAsk");
		// Yes restores the default list, whose first name is WIESIO.
		phone.press(Phone.SOFT1);
		phone.awaitMenu("settingsMenu");
		assertEquals("WIESIO", names[0]);
		phone.quit();
		phone = Phone.start();
		phone.awaitMenu("soundTxt");
		// After a restart the names are null until the high scores load from the store.
		phone.await("the high scores loaded", 5000, new Phone.Condition() {
			public boolean holds() throws Exception {
				return phone.isRunning() && ((String[]) phone.menu("recordNames"))[0] != null;
			}
		});
		assertEquals("WIESIO", ((String[]) phone.menu("recordNames"))[0]);
	}

	@Test
	public void highScoresShowFifteenAndBackReturns() throws Exception {
		phone = Phone.toMainMenu();
		phone.open(2);
		phone.awaitMenu("scoresMenu");
		// The list holds 15 entries, the default top score being 20000.
		assertEquals(15, ((String[]) phone.menu("recordNames")).length);
		assertEquals(20000, ((int[]) phone.menu("recordValues"))[0]);
		phone.press(Phone.SOFT2);
		phone.awaitMenu("mainMenu");
	}

	@Test
	public void helpScrollsAndAboutShowsTheVersion() throws Exception {
		phone = Phone.toMainMenu();
		phone.open(3);
		phone.awaitMenu("helpTxt");
		final Object help = phone.menu("helpTxt");
		// Holding DOWN scrolls help past 40; holding UP brings it back to 0.
		phone.hold(Phone.DOWN);
		phone.await("help scrolled down", 3000, new Phone.Condition() {
			public boolean holds() throws Exception {
				return (Integer) Phone.field(help, "scrollPos") > 40;
			}
		});
		phone.release(Phone.DOWN);
		phone.hold(Phone.UP);
		phone.await("help scrolled back up", 3000, new Phone.Condition() {
			public boolean holds() throws Exception {
				return (Integer) Phone.field(help, "scrollPos") == 0;
			}
		});
		phone.release(Phone.UP);
		phone.press(Phone.SOFT2);
		phone.awaitMenu("mainMenu");
		phone.open(2);
		phone.awaitMenu("aboutTxt");
		assertEquals(" : 1.0.0 ", phone.menu("version"));
	}

	@Test
	public void moreGamesBackReturnsAndConnectAsksToOpenPlaydo() throws Exception {
		phone = Phone.toMainMenu();
		// The fifth main-menu item sets isPlaydo; SOFT2 clears it, and FIRE then SOFT1 send the
		// platform request that ends the MIDlet.
		phone.open(4);
		assertTrue((Boolean) phone.menu("isPlaydo"));
		phone.press(Phone.SOFT2);
		assertFalse((Boolean) phone.menu("isPlaydo"));
		phone.press(Phone.FIRE);
		phone.press(Phone.SOFT1);
		phone.await("the MIDlet ends", 5000, new Phone.Condition() {
			public boolean holds() throws Exception {
				return Phone.platformRequests.size() > 0;
			}
		});
		// The request's URL is recorded by Phone's emulator context, which answers false.
		assertEquals("http://playdo.mobi", Phone.platformRequests.get(0));
		assertFalse(phone.isRunning());
	}

	@Test
	public void exitAsksFirstBackReturnsYesEnds() throws Exception {
		phone = Phone.toMainMenu();
		// UP from the first main-menu item wraps round to the last one, the exit.
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		phone.awaitMenu("exitMenu");
		phone.press(Phone.SOFT2);
		phone.awaitMenu("mainMenu");
		phone.press(Phone.FIRE);
		phone.awaitMenu("exitMenu");
		phone.press(Phone.SOFT1);
		phone.await("the MIDlet ends", 5000, new Phone.Condition() {
			public boolean holds() throws Exception {
				return !phone.isRunning();
			}
		});
		// A plain exit makes no platform request; firstStart cleared the list.
		assertTrue(Phone.platformRequests.isEmpty());
	}
}
