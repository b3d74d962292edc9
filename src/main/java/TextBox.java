/*
 * A single-line text entry field driven by a phone keypad, where repeated presses of one key cycle
 * through that key's letters. Key codes enter through wpisywanie, which sends keypad keys to
 * letterPressed and other keys to functionPressed, then countStressPos works out which slice of
 * full_text fits the box and where the cursor sits in pixels. The owner must call update with
 * elapsed time and call isKeyRepeated with the held key on each tick, because hold actions depend
 * on the time counter. paint draws the softkeys, the visible slice and a blinking cursor.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TextBox {
	/**
	 * Gap between the box edge and the text; pos_x is DIST_FROM_EDGE plus this value.
	 */
	int BETWEEN_FRAME_STR;
	int DIST_FROM_EDGE;
	int alphabetId;
	int letterSpacing;
	int WIDTH_BOX;
	int anchor;
	boolean drawSoftsWhenEmpty;
	int pos_x;
	public boolean isActive;
	public int time;
	public int fullTime;

	public TextBox(int pos_inbox_startx, int pos_inbox_starty, int pos_inbox_width, int between_frame_str, int alphabetId, int letterSpacing, int anchor, boolean drawSoftsWhenEmpty) {
		isActive = true;
		time = 0;
		fullTime = 0;
		rewind = false;
		this.alphabetId = alphabetId;
		this.letterSpacing = letterSpacing;
		this.anchor = anchor;
		DIST_FROM_EDGE = pos_inbox_startx;
		WIDTH_BOX = pos_inbox_width;
		BETWEEN_FRAME_STR = between_frame_str;
		pos_y = pos_inbox_starty;
		pos_x = DIST_FROM_EDGE + BETWEEN_FRAME_STR;

		this.drawSoftsWhenEmpty = drawSoftsWhenEmpty;
	}

	/**
	 * Uses a fixed 14-pixel edge and fits the box to the screen width, e.g. MX 176 and gap 4 give
	 * 176 - 28 - 12 = 136; alphabetId, letterSpacing and anchor keep their zero defaults.
	 */
	public TextBox(int pos_inbox_starty, int between_frame_str) {
		this.isActive = true;
		time = 0;
		this.rewind = false;
		pos_y = pos_inbox_starty;
		DIST_FROM_EDGE = 14;
		BETWEEN_FRAME_STR = between_frame_str;
		pos_x = DIST_FROM_EDGE + BETWEEN_FRAME_STR;
		WIDTH_BOX = MainCanvas.MX - 2 * DIST_FROM_EDGE - 3 * BETWEEN_FRAME_STR;

		drawSoftsWhenEmpty = true;
	}

	static final int CURSOR_SPEED = 250;

	// tekst
	public String[] litery = { ".1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6",
			"PQRS7", "TUV8", "WXYZ9", " 0", "*@", "#_-" };
	/**
	 * Parallel to litery and cyfry: index i in each of these 12-entry arrays belongs to the same
	 * key.
	 */
	final public int[] klawisze = { Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4,
			Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_NUM0,
			Canvas.KEY_STAR, Canvas.KEY_POUND };
	final public String[] cyfry = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0",
			"+", " " };
	/**
	 * Cursor as a character index into full_text; shiftLeft can leave it at -1, which the edit and
	 * layout methods treat as position 0.
	 */
	int pos_stress = 0;

	public StringBuffer full_text = new StringBuffer();
	int display_start = 0;
	private String text_display = "";

	/**
	 * lastKeyIndex is the index of the last keypad key in klawisze (-1 for none), and
	 * lastKeyIndexIn is the character within that key's litery entry.
	 */
	int lastKeyIndex = -1;
	int lastKeyIndexIn = 0;
	boolean digitMode;

	boolean keyInsert = false;
	int pos_y;
	int stress_position = 0;

	/**
	 * Set after a letter is added or changed, so the same key pressed again cycles the letter
	 * instead of adding one, and holding it swaps in the digit.
	 */
	boolean isAdded = false;

	void setDigitMode(boolean enable) {
		digitMode = enable;
	}

	int stressColor = 0xffffff;

	void setStressColor(int color) {
		stressColor = color;
	}

	/**
	 * The cursor shows only in the first half of each CURSOR_SPEED cycle, e.g. fullTime 300 gives
	 * 50, which is not above 125, so it is drawn.
	 */
	public void paint(Graphics g) {
		paintSofty(g);
		BPFontReader.drawGraphicTextLine(text_display, pos_x, pos_y, alphabetId, letterSpacing, g, anchor);
		if (isActive) {
			int mryg = fullTime % CURSOR_SPEED;
			if (mryg > CURSOR_SPEED / 2)
				mryg = 1;
			else
				mryg = 0;
			paintStress(pos_x, mryg, g);
		}
	}

	public void paintSofty(Graphics g) {
		if (full_text.length() == 0 && !drawSoftsWhenEmpty)
			return;
		// The second softkey argument is 0 while the text is empty and 1 otherwise.
		int r = (full_text.length() == 0) ? 0 : 1;
		MainCanvas.drawSofts(g, MainCanvas.SOFT_OK, r); // softy r powinien miec wartosc 0 lub 1
	}

	public void paintStress(int pos_x, int change, Graphics g) {

		g.setClip(0, 0, MainCanvas.MX, MainCanvas.MY);
		// zmieniamy kolor kursora
		if (change == 0) {
			if (pos_stress == -1) {
				stress_position = 0;
			}

			g.setColor(stressColor);
			int w = 0;
			// With a centred or right anchor the text starts left of pos_x, so the cursor is moved
			// back by half or all of the text width.
			if ((anchor & Graphics.HCENTER) > 0)
				w = BPFontReader.getTextWidth(text_display, alphabetId,
						letterSpacing) >> 1;
			if ((anchor & Graphics.RIGHT) > 0)
				w = BPFontReader.getTextWidth(text_display, alphabetId,
						letterSpacing);
			g.fillRect(pos_x - 2 + stress_position - w, pos_y, letterSpacing + 1,
					BPFontReader.getFontHeightByAlphabetId(alphabetId));

		}

	}

	boolean rewind = false;

	public void update(int delta) {
		fullTime += delta;
		time += delta;
	}

	int KeyLast = 0;

	public void wpisywanie(int lastKey) {

		boolean keyPre = false;
		// Any key not in klawisze counts as a function key.
		for (int index = 0; index < klawisze.length; index++) {
			if (klawisze[index] == lastKey) {
				keyPre = true;
				break;
			}
		}

		if (!keyPre) {
			functionPressed(lastKey);
		} else {
			letterPressed(lastKey);
		}
		countStressPos();
	}

	public void functionPressed(int lastKey) {
		// Comparing absolute values lets key codes that differ only in sign match.
		if (Math.abs(lastKey) == Math.abs(MainCanvas.klawiszSOFT2)
				|| Math.abs(lastKey) == Math.abs(MainCanvas.KEY_CANCEL)) {
			keyInsert = false;
			isAdded = false;
			deleteLetter();
			// Forgetting the last key makes the next keypad press add a new letter rather than
			// cycle the previous one.
			lastKeyIndex = -1;
		} else if (Math.abs(lastKey) == Math.abs(MainCanvas.klawiszLEFT)) {
			keyInsert = false;
			isAdded = false;
			shiftLeft();
		} else if (Math.abs(lastKey) == Math.abs(MainCanvas.klawiszRIGHT)) {
			keyInsert = false;
			isAdded = false;
			shiftRight();
		}

	}

	/**
	 * Pressing key 2 ("ABC2") repeatedly gives A, B, C, 2, then A again; the do-while skips any
	 * character for which getSeparatorIndex returns -1.
	 */
	public void letterPressed(int lastKey) {
		keyInsert = true;
		//wpisywanie numeru z klawiatury
		if (lastKeyIndex != -1 && klawisze[lastKeyIndex] == lastKey && isAdded
				&& !digitMode) {
			do {
				lastKeyIndexIn++;
				if (lastKeyIndexIn == litery[lastKeyIndex].length()) {
					lastKeyIndexIn = 0;
				}
			} while (BPFontReader.getSeparatorIndex(litery[lastKeyIndex]
					.charAt(lastKeyIndexIn), 0) == -1);

			changeLetter(litery[lastKeyIndex].charAt(lastKeyIndexIn));

		} else if (digitMode) {
			lastKeyIndex = 0;
			// lastKey must be in klawisze for this search to stop inside the array; wpisywanie
			// checks this before calling.
			while (klawisze[lastKeyIndex] != lastKey) {
				lastKeyIndex++;
			}
			lastKeyIndexIn = 0;
			addLetter(cyfry[lastKeyIndex].charAt(lastKeyIndexIn));
		} else {

			lastKeyIndex = 0;
			while (klawisze[lastKeyIndex] != lastKey) {
				lastKeyIndex++;
			}
			lastKeyIndexIn = 0;
			addLetter(litery[lastKeyIndex].charAt(lastKeyIndexIn));
		}

	}

	/**
	 * A new key records itself and restarts time; the same key again checks the hold thresholds.
	 * While rewind is set, left and right keep stepping, limited by the TIME_SHIFT_SPEED check in
	 * the shift methods.
	 */
	public void isKeyRepeated(int keyLast) {

		if (rewind) {
			if (Math.abs(keyLast) == Math.abs(MainCanvas.klawiszLEFT))
				shiftLeft();
			if (Math.abs(keyLast) == Math.abs(MainCanvas.klawiszRIGHT))
				shiftRight();
			countStressPos();
		}

		if (KeyLast == keyLast) {
			boolean isKey = testRepeat(keyLast);
			if (isKey && keyLast != 0) {
				countStressPos();
			}

		} else {
			rewind = false;
			KeyLast = keyLast;
			// poczatek naciskania
			time = 0;
		}

	}

	static final int TIME_CANCEL = 1000;
	static final int TIME_SHIFT = 1000;
	static final int TIME_SHIFT_SPEED = 100;
	static final int TIME_OK = 1000;

	/**
	 * After more than 1000 time units: a delete key clears the text, left or right turns on
	 * rewind, and the key of the letter just added turns that letter into its digit. Returns true
	 * only when the text changed.
	 */
	public boolean testRepeat(int keyLast) {
		if (time > TIME_CANCEL
				&& (Math.abs(keyLast) == Math.abs(MainCanvas.klawiszSOFT2) || Math
						.abs(keyLast) == Math.abs(MainCanvas.KEY_CANCEL))) {
			cancelWord();

			time = 0;
			keyLast = 0;
			return true;
		}

		else if (time > TIME_SHIFT
				&& (Math.abs(keyLast) == Math.abs(MainCanvas.klawiszLEFT) || Math
						.abs(keyLast) == Math.abs(MainCanvas.klawiszRIGHT))) {
			rewind = true;
			time = 0;
		}

		else if (time > TIME_OK && isAdded) {
			if (keyLast == klawisze[lastKeyIndex]) {
				// przytrzymanie klawisza zamienia litere na cyfre
				changeLetter(cyfry[lastKeyIndex].charAt(0));
				return true;
			}
			// A different key held past the threshold ends cycling, so its next press adds a new
			// letter.
			isAdded = false;
			time = 0;
		}
		return false;

	}

	/**
	 * Releasing ends any hold, so the next press starts timing from zero.
	 */
	public void keyReleased() {
		time = 0;
		rewind = false;

	}

	public void countStressPos() {
		if (pos_stress == -1) {
			stress_position = 0;
			text_display = getVisibleText();
			return;
		}
		String nickName = full_text.toString();
		if (nickName.length() == 0) {
			stress_position = 0;
			text_display = "";
			return;
		}

		// Uwaga na font
		for (int i = 0; i < full_text.length(); i++) {
			if (BPFontReader.getTextWidth(nickName.substring(i, pos_stress),
					alphabetId, letterSpacing) < WIDTH_BOX) {
				display_start = i;
				break;
			}
		}

		text_display = getVisibleText();

		// The cursor offset is the pixel width of the visible text before it, plus 1.
		if (pos_stress <= nickName.length())
			stress_position = BPFontReader.getTextWidth(text_display.substring(0,
					pos_stress - display_start), alphabetId, letterSpacing) + 1;
	}

	public String getVisibleText() {
		String nickString = full_text.toString();
		// Grows the slice from display_start until it is wider than WIDTH_BOX, then cuts it back.
		for (int i = display_start; i < nickString.length(); i++) {
			if (BPFontReader.getTextWidth(nickString.substring(display_start, i),
					alphabetId, letterSpacing) > WIDTH_BOX) {
				return nickString.substring(display_start, i - 1);
			}
		}
		return nickString.substring(display_start, nickString.length());
	}

	public void shiftRight() {
		// Steps happen only after more than TIME_SHIFT_SPEED time units and reset time, so a held
		// key moves at most once per 100 units.
		if (time > TIME_SHIFT_SPEED) {
			time = 0;
			if (pos_stress < full_text.length()) {
				pos_stress++;
			}
		}
	}

	public void shiftLeft() {
		if (time > TIME_SHIFT_SPEED) {
			time = 0;
			if (pos_stress >= 0) {
				pos_stress--;
			}
		}
	}

	public void cancelWord() {
		pos_stress = 0;
		display_start = 0;
		full_text = new StringBuffer();
		// -1 holds until the next countStressPos call sets the offset again.
		stress_position = -1;
	}

	/**
	 * Overwrites the character just before the cursor and leaves the cursor where it was, so
	 * pos_stress must be at least 1.
	 */
	public void changeLetter(char letter) {
		isAdded = true;
		pos_stress--;
		full_text.setCharAt(pos_stress, letter);
		pos_stress++;
	}

	public void deleteLetter() {
		if (full_text.length() > 0) {
			// At the start (0 or -1) the first character is removed; elsewhere the character
			// before the cursor is removed and the cursor moves back.
			if (pos_stress == 0 || pos_stress == -1) {
				full_text.deleteCharAt(0);
			} else {
				pos_stress--;
				full_text.delete(pos_stress, pos_stress + 1);
			}
		}

	}

	public void addLetter(char letter) {
		isAdded = true;
		if (pos_stress == full_text.length()) {
			full_text.append(letter);
		} else {
			// A cursor at -1 is moved to 0 before inserting, so the letter goes at the front.
			if (pos_stress == -1) {
				pos_stress++;
			}

			full_text.insert(pos_stress, letter);
		}
		pos_stress++;
	}
}
