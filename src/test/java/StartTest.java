/*
 * Checks the first start: the language question comes before the sound question, and the chosen
 * language is stored so that after a restart both MainCanvas.choosedLanguageID and
 * BPFontReader.currentLoadLang are 1 while only the sound question is asked.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class StartTest {
	Phone phone;

	@After
	public void end() throws Exception {
		if (phone != null)
			phone.quit();
	}

	@Test
	public void firstStartAsksLanguageThenSoundThenShowsMainMenuAndRemembersLanguage() throws Exception {
		phone = Phone.firstStart();
		phone.awaitMenu("chooseLangMenu");
		// DOWN moves the choice to the second language, id 1.
		phone.press(Phone.DOWN);
		phone.press(Phone.SOFT1);
		phone.awaitMenu("soundTxt");
		assertEquals(1, phone.getInt("MainCanvas", "choosedLanguageID"));
		phone.press(Phone.SOFT1);
		phone.awaitMenu("mainMenu");
		phone.quit();

		phone = Phone.start();
		phone.awaitMenu("soundTxt");
		assertEquals(1, phone.getInt("MainCanvas", "choosedLanguageID"));
		assertEquals(1, phone.getInt("BPFontReader", "currentLoadLang"));
	}
}
