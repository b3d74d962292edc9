/*
 * A read-only text screen that scrolls vertically. update wraps the text to the screen width minus
 * both margins and stores its total pixel height. keyPressed and keyReleased set a scroll
 * direction, run applies it on each tick within the text bounds, and paint draws the visible
 * window, a proportional scrollbar and softkeys chosen by the active menu. Fire or either softkey
 * resets the scroll and returns to the parent menu.
 */
import javax.microedition.lcdui.Graphics;

/** Scrollable text menu. */
public class TextMenu
	extends Menu {
	/** Scrollbar width */
	public static final int		SCROLLBAR_WIDTH = 8;
	/** Scrollbar overlap color */
	public static final int		COLOR_OVERLAP = 0x000000;
	/** Scrollbar background color */
	public static final int		COLOR_BACKGROUND = 0x14467C;
	/** Scrollbar zaznaczenie color */
	public static final int		COLOR_RECT = 0xC1E1FF;

	/** Where to paint text */
	private int anchor;
	/** Text ID */
	private int textId;
	/** Lines of text */
	private byte[][] splittedText;
	/** Text side margins */
	private int space;
	/** Spaces between lines */
	private int lineSpacing;
	/** Text scrolling position */
	private int scrollPos;
	/** Length of paint text */
	private int allPixels;
	/** If scroll text */
	private int scroll;
	/**
	 * Picks the null/back softkeys instead of ok/cancel in paint.
	 */
	private boolean finalMenu;

	/** Creates new menu*/
	public TextMenu(int _textId, Menu parent,
			int _lineSpacing, int _anchor, boolean _finalMenu) {
		super(_anchor, parent);
		textId = _textId;
		finalMenu = _finalMenu;
		anchor = _anchor;
		space = 9;
		lineSpacing = _lineSpacing;
		update();
	}

	public void update() {
		splittedText = BPFontReader.splitGraphicText(
			textId, MainCanvas.MX - 2*space, false);
		// The last line has no spacing after it, e.g. 10 lines of font height 12 with spacing 2
		// give 10*14 - 2 = 138 pixels.
		allPixels = splittedText.length*(BPFontReader.getFontHeight(textId) + lineSpacing)
			- lineSpacing;
	}

	/** Paint menu */
	public void paint(Graphics g, int x, int y) {
		// menu height
		int height = MainCanvas.MY - MainCanvas.UP_SPACE - MainCanvas.DOWN_SPACE;
		// Scroll bar strat
		int pos1 = ((scrollPos << 10) + (allPixels / 2)) / allPixels;
		// scroll end
		int pos2 = (((scrollPos + height) << 10) + (allPixels / 2)) / allPixels;

		// if text end
		int anchor2 = anchor;
		// While the window stays within the text, only the horizontal anchor bits are kept; for
		// text shorter than the window the full anchor also aligns it vertically.
		if (scrollPos + height <= allPixels)
			anchor2 = anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT);

		// text
		int alphabetId = BPFontReader.getAlphabetId(textId);
		int letterSpacing = BPFontReader.getLetterSpacing(textId);
		BPFontReader.drawGraphicTextInWindow(
			splittedText, scrollPos,
			                            space, MainCanvas.UP_SPACE, MainCanvas.MX-2*space, height,
			                            g, anchor2, lineSpacing,
			                            alphabetId, letterSpacing
		);
		if (textId == MainCanvas.IDAboutTxt) {
			// paint version after the text
			int letterSpacing2 = BPFontReader.getLetterSpacing(MainCanvas.IDVersion);
			int alphabetId2 = BPFontReader.getAlphabetId(MainCanvas.IDVersion);
			int pos = BPFontReader.getFontHeight(textId) + lineSpacing;
			// The version line sits one line below the top of the text, moves with scrolling, and
			// is drawn only when it fits fully inside the window.
			int yv = MainCanvas.UP_SPACE + pos - scrollPos;
			if (! ((yv < MainCanvas.UP_SPACE) || (yv+BPFontReader.getFontHeight(textId) >= MainCanvas.MY-MainCanvas.DOWN_SPACE)))
				BPFontReader.drawComposedText(
					MainCanvas.IDVersion,0 ,MainCanvas.version,MainCanvas.sX, yv,
					alphabetId2, letterSpacing2, g, anchor2
				);
		}

		// The scrollbar lies in the right margin, so the clip is widened to the whole screen.
		g.setClip(0, 0, MainCanvas.MX, MainCanvas.MY);
		// scrollbar
		if (pos2 - pos1 < 1024) {
			// background
			g.setColor(COLOR_BACKGROUND);
			// The bar is drawn only when the window shows less than the whole text, as fractions
			// are scaled by 1024.
			g.fillRect(MainCanvas.MX-space, MainCanvas.UP_SPACE,
				SCROLLBAR_WIDTH, height);
			// zaznaczenie
			g.setColor(COLOR_RECT);
			// Scaled positions map onto the bar's inner height; e.g. allPixels 400, height 200,
			// scrollPos 100 give pos1 256 and pos2 768, so y1 = 49 and y2 = 148.
			int y1 = pos1*(height - 2) >> 10;
			int y2 = pos2*(height - 2) >> 10;
			g.fillRect(MainCanvas.MX-space+1, MainCanvas.UP_SPACE+y1 + 1,
				SCROLLBAR_WIDTH - 2, y2 - y1);
			// border
			g.setColor(COLOR_OVERLAP);
			g.drawRect(MainCanvas.MX-space, MainCanvas.UP_SPACE,
				SCROLLBAR_WIDTH - 1, height - 1);
		}
		if(MainCanvas.activeMenu == MainCanvas.playdoTxt)
			MainCanvas.drawSofts(g, MainCanvas.SOFT_CONNECT, MainCanvas.SOFT_BACK);
		else if(finalMenu)
			MainCanvas.drawSofts(g, MainCanvas.SOFT_NULL, MainCanvas.SOFT_BACK);
		else
			MainCanvas.drawSofts(g, MainCanvas.SOFT_OK, MainCanvas.SOFT_CANCEL);
	}

	/** Scroll text */
	public void run() {
		// menu height
		int height = MainCanvas.MY - MainCanvas.UP_SPACE - MainCanvas.DOWN_SPACE;

		// text to short for scroll
		if (height > allPixels) return;

		int fontHeight = BPFontReader.getFontHeight(textId) + lineSpacing;
		int vel = 5*fontHeight; // speed 5 rows
		// Each call moves a tenth of five line heights, e.g. font height plus spacing 14 gives 7
		// pixels per call.
		scrollPos += (scroll*vel)*100/1000;

		if (scrollPos < 0) scrollPos = 0;
		// Stops scrolling once the last line reaches the bottom of the window.
		if (height + scrollPos > allPixels)
			scrollPos = allPixels - height;
	}

	public void show() {
	};

	public void keyPressed(int actionCode) {
		if (actionCode == MainCanvas.actFIRE ||
		    actionCode == MainCanvas.actSOFT1  ||
		    actionCode == MainCanvas.actSOFT2) {
			scroll = 0;
			scrollPos = 0;
			// parent menu
			MainCanvas.activeMenu = parent;
			MainCanvas.activeMenu.show();
		}
		// The direction holds until keyReleased, so run keeps scrolling while the key is down.
		if (actionCode == MainCanvas.actUP) {
			scroll = -1;
		} else
		if (actionCode == MainCanvas.actDOWN) {
			scroll = 1;
		}
	}

	public void keyReleased(int actionCode) {
		scroll = 0;
	}
}
