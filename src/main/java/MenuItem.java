/*
 * Represents one menu row: either a link that opens a submenu, or a slide row whose value cycles
 * through range settings. Menu sets the shared width through setWidth, uses getHeight for row
 * spacing, and calls paint with selection and active flags. paint builds a centred bar from left,
 * centre and right images, uses the highlighted set for the selected row, draws the label, and
 * lays greyed images over inactive rows.
 */
import javax.microedition.lcdui.Graphics;

public class MenuItem {

    int ID;
    public Menu goTo = null;
    protected int h;
    protected int w;
    public boolean isActive = true;
    boolean isSlideItem = false;
    int range;
    int value = 0;
    int IDValue;

    public MenuItem(int text_ID, Menu goTo) {
        ID = text_ID;
        this.goTo = goTo;
        h = BPFontReader.getFontHeight(ID) + MainCanvas.lineSpacing;
        update();
    }

    public MenuItem(int ID, int IDValue, int range) {
        this.ID = ID;
        h = BPFontReader.getFontHeight(ID) + MainCanvas.lineSpacing;
        update();
        this.IDValue = IDValue;
        this.range = range;
        isSlideItem = true;
    }

    /**
     * Opens the submenu through MainCanvas.showMenu, then scrolls the new active menu back to the
     * top and lays it out again. Rows without a submenu do nothing and return false.
     */
    public boolean GoToNextMenu(Menu parent) {
        if (goTo != null) {
            MainCanvas.showMenu(goTo, parent, 0);
            MainCanvas.activeMenu.MENU_OFFSET = 0;
            MainCanvas.activeMenu.show();
            return true;
        }
        return false;
    }

    public void update() {
        if (goTo != null) {
            // Menu.update calls this for each row, so updating a menu walks down through its
            // submenus.
            goTo.update();
        }
    }

    public int getHeight() {
        // For a 20 pixel text height and a 25 pixel bar image, this gives 25 * 6 / 5 = 30.
        return Math.max(h, MainCanvas.menuImages[MainCanvas.MENU_BAR_LEFT].getHeight()) * 6 / 5;
    }

    public int getTextWidth() {
        if (isSlideItem) {
            int w = 0;
            for (int i = 0; i < range; i++) {
                // Measures the label together with each value text, IDValue through IDValue +
                // range - 1, and keeps the widest.
                int _w = BPFontReader.getGraphicTextWidth(ID, 0) + BPFontReader.getGraphicTextWidth(IDValue + i, 0);
                if (_w > w) {
                    w = _w;
                }
            }

            return w;
        } else {
            return BPFontReader.getGraphicTextWidth(ID, 0);
        }
    }

    public void setWidth(int _w) {
        w = _w;
    }

    public void increment() {
        if (++value >= range) {
            value = 0;
        }
    }

    public void decrement() {
        if (--value < 0) {
            value = range - 1;
        }
    }

    public void paint(Graphics g, boolean isSelected, boolean isActive, int x, int y, int ANCHOR) {
        g.setClip(0, 0, MainCanvas.MX, MainCanvas.MY);
        // rysowanie srodka
        int k = 0;
        if (isSelected) {
            k = 3;
        }
        y += (getHeight() - MainCanvas.menuImages[MainCanvas.MENU_BAR_LEFT].getHeight()) / 2;
        int iw = MainCanvas.menuImages[MainCanvas.MENU_BAR_LEFT].getWidth();
        // Counts the tiles needed to cover the width, rounded to the nearest tile, plus both caps.
        // With w 88 and 10 pixel tiles: (88 + 5) / 10 + 2 = 11 tiles, 110 pixels, centred on the
        // screen width.
        int n = (w + iw / 2) / iw + 2;
        int rw = n * iw;
        int x1 = (MainCanvas.MX - rw) / 2;
        g.drawImage(MainCanvas.menuImages[MainCanvas.MENU_BAR_LEFT + k], x1, y, Graphics.LEFT | Graphics.TOP);

        x1 += iw;
        for (int i = 1; i < n - 1; i++) {
            g.drawImage(MainCanvas.menuImages[MainCanvas.MENU_BAR_CENTER + k], x1, y, Graphics.LEFT | Graphics.TOP);
            x1 += iw;
        }
        g.drawImage(MainCanvas.menuImages[MainCanvas.MENU_BAR_RIGHT + k], x1, y, Graphics.LEFT | Graphics.TOP);

        int oy = y;

        y += (MainCanvas.menuImages[MainCanvas.MENU_BAR_LEFT].getHeight() - h + 1) / 2;
        if (!isSlideItem) {
            if (!isSelected) {
                BPFontReader.drawGraphicTextLine(ID, 0, x, y, g, ANCHOR);
            } else {
                BPFontReader.drawGraphicTextLine(ID, 0, x, y, g, ANCHOR);
            }
        } else {
            // A slide row shows its label, a colon and the on text for any nonzero value, or the
            // off text for zero.
            if (value > 0) {
                BPFontReader.drawComposedText2(ID, 0, " : ", MainCanvas.IDOn, 0, x, y, 0, 0, g, ANCHOR);
            } else {
                BPFontReader.drawComposedText2(ID, 0, " : ", MainCanvas.IDOff, 0, x, y, 0, 0, g, ANCHOR);
            }
        }

        g.setClip(0, 0, MainCanvas.MX, MainCanvas.MY);
        // Inactive rows get the off bar drawn over the same tiles after the text.
        if (!isActive) {
            x1 = (MainCanvas.MX - rw) / 2;
            y = oy;

            g.drawImage(MainCanvas.menuImages[MainCanvas.MENU_BAR_OFF_LEFT], x1, y, Graphics.LEFT | Graphics.TOP);

            x1 += iw;
            for (int i = 1; i < n - 1; i++) {
                g.drawImage(MainCanvas.menuImages[MainCanvas.MENU_BAR_OFF_CENTER], x1, y, Graphics.LEFT | Graphics.TOP);
                x1 += iw;
            }
            g.drawImage(MainCanvas.menuImages[MainCanvas.MENU_BAR_OFF_RIGHT], x1, y, Graphics.LEFT | Graphics.TOP);
        }

    }
}
