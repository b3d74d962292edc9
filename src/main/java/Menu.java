/*
 * Keeps an ordered list of MenuItem rows for one menu screen and handles selection, scrolling and
 * drawing. addItem sums row heights into h, and isOverSize compares that sum with the band between
 * upSpace and MainCanvas.DOWN_SPACE. show writes the list's start into the shared
 * MainCanvas.MENU_Y and gives every row one width. keyPressed, run and keyReleased step the
 * selection once on a press and then repeatedly while a direction is held. increment and decrement
 * move MENU_OFFSET so the selected row stays in view. On the main menu, row 0 is skipped and drawn
 * greyed while MainCanvas.canResume() is false.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Menu {
    Vector items;
    boolean isUp;
    boolean isDown;
    int framesCnt = 0;
    int upSpace;

    public static final int TIME_REACTION = 4;
    public static final int TIME_WAITING_BETWEEN_ITEMS = 2;
    int speedRatio = 0;
    int selected = 0;

    int h = 0;
    int w = 0;

    public Menu parent;

    boolean isStress = true;
    /**
     * Vertical scroll in pixels, added to upSpace in count_menuY; it is made more negative to move
     * the list up and less negative to move it down.
     */
    protected int MENU_OFFSET = 0;
    int ANCHOR;
    public int licznikKlawisza = 0;

    public Menu(int anc, Menu parent) {
        items = new Vector();
        ANCHOR = anc;
        this.parent = parent;
        upSpace = MainCanvas.UP_SPACE;
    }

    public void setUpSpace(int s) {
        upSpace = s;
    }

    public void addItem(MenuItem it) {
        h += it.getHeight();
        items.addElement(it);
    }

    public void noSelector() {
        isStress = false;
    }

    // tells if on screen is whole menu or only a part
    protected boolean isOverSize() {
        boolean isOver = false;
        if (!items.isEmpty()) {
            if (h > MainCanvas.MY - upSpace - MainCanvas.DOWN_SPACE)
            {
                isOver = true;
            }
        }
        return isOver;
    }

    protected void count_menuY() {
        if (isOverSize()) {
            MainCanvas.MENU_Y = upSpace + MENU_OFFSET;
        } else {
            // When everything fits, the list is centred in the free band. For example, with MY
            // 320, upSpace 40, DOWN_SPACE 40 and h 120, the band is 240 tall and MENU_Y becomes 40
            // + 0 + 60 = 100.
            MainCanvas.MENU_Y = upSpace + MENU_OFFSET + (MainCanvas.MY - upSpace - MainCanvas.DOWN_SPACE - h) / 2;
        }
    }

    public MenuItem getSelected() {
        if (items.size() > 0) {
            return (MenuItem) items.elementAt(selected);
        }

        return null;
    }

    private void setCommonWidth() {
        // Rows are never narrower than 88 pixels, and the widest text raises that width for all
        // rows alike, so the bars line up.
        w = 88;
        for (int i = 0; i < items.size(); i++) {
            int _w = ((MenuItem) items.elementAt(i)).getTextWidth();
            if (_w > w) {
                w = _w;
            }
        }

        for (int i = 0; i < items.size(); i++) {
            ((MenuItem) items.elementAt(i)).setWidth(w);
        }
    }

    public void show() {
        if (this == MainCanvas.mainMenu) {
            MainCanvas.isMainMenuStarted = true;
        }
        count_menuY();
        {
            // On opening, if row 0 is selected on the main menu and nothing can be resumed,
            // increment moves the selection past it.
            if (selected == 0 && this == MainCanvas.mainMenu && (!MainCanvas.canResume())) {
                increment();
            }
        }
        setCommonWidth();
    }

    public void reset() {
        MENU_OFFSET = 0;
        selected = 0;
    }

    public void setSelected(int n) {
        selected = n;
        if (isOverSize()) {
            // The offset is recomputed from zero using the selected row's height as if every row
            // shared it. Each pass lifts the list one row until that row's bottom fits the band.
            MENU_OFFSET = 0;
            // scroll until the selected item fits on screen
            while ((selected + 1) * ((MenuItem) items.elementAt(selected)).getHeight() + MENU_OFFSET > MainCanvas.MY - MainCanvas.DOWN_SPACE - upSpace) {
                MENU_OFFSET -= getSelected().getHeight();
            }
            show();
        }
    }

    public void update() {
        setCommonWidth();
        for (int i = 0; i < items.size(); i++) {
            ((MenuItem) items.elementAt(i)).update();
        }
    }

    public void paint(Graphics g, int x, int y) {
        if ((MainCanvas.activeMenu == MainCanvas.chooseLangMenu) && (MainCanvas.activeMenu.parent == MainCanvas.soundTxt)) {
            MainCanvas.drawSofts(g, MainCanvas.SOFT_OK, MainCanvas.SOFT_NULL);
        } else {
            MainCanvas.drawSofts(g, MainCanvas.SOFT_OK, MainCanvas.SOFT_BACK);
        }

        int height = MainCanvas.MY - MainCanvas.DOWN_SPACE - upSpace;
        // Only whole rows of the first row's height fit the band, and the leftover is split above
        // and below. A 240 pixel band with 36 pixel rows holds 6 rows (216 pixels), so y moves
        // down by 12.
        int n = height / ((MenuItem) items.elementAt(0)).getHeight();
        int hr = n * ((MenuItem) items.elementAt(0)).getHeight();
        y += (height - hr) / 2;
        // draw small arrows
        if (isOverSize()) {
            int w = MainCanvas.menuImages[MainCanvas.MENU_ARROW_UP].getWidth();
            g.drawImage(MainCanvas.menuImages[MainCanvas.MENU_ARROW_UP], MainCanvas.sX - w * 5 / 4, MainCanvas.MY - MainCanvas.SIGN_Y,
                    Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(MainCanvas.menuImages[MainCanvas.MENU_ARROW_DOWN], MainCanvas.sX + w / 4, MainCanvas.MY - MainCanvas.SIGN_Y,
                    Graphics.BOTTOM | Graphics.LEFT);
        }

        for (int i = 0; i < items.size(); i++) {
            MenuItem item = (MenuItem) items.elementAt(i);
            // A row whose bottom would pass the lower limit is neither drawn nor counted, so y
            // stops advancing there. Rows above upSpace still advance y but are not drawn.
            if (y + item.getHeight() <= MainCanvas.MY - MainCanvas.DOWN_SPACE)
            {
                if (y >= upSpace) {
                    // Row 0 of the main menu is drawn inactive while nothing can be resumed.
                    boolean active = (i != 0 || this != MainCanvas.mainMenu || MainCanvas.canResume());
                    item.paint(g, selected == i, active, x, y, ANCHOR);
                }
                y += item.getHeight();
            }
        }
    }

    public void keyPressed(int actionCode) {
        if (!items.isEmpty()) {
            if (actionCode == MainCanvas.actDOWN) {
                isUp = false;
                isDown = true;
                increment();
                framesCnt = TIME_REACTION;
            } else if (actionCode == MainCanvas.actUP) {
                isUp = true;
                isDown = false;
                decrement();
                framesCnt = TIME_REACTION;
            } else if (getSelected().isSlideItem) {
                if (actionCode == MainCanvas.actLEFT) {
                    getSelected().decrement();
                } else if (actionCode == MainCanvas.actRIGHT || actionCode == MainCanvas.actFIRE || actionCode == MainCanvas.actSOFT1) {
                    getSelected().increment();
                }
            }

        }
    }

    /**
     * Called once per frame while a key is held. keyPressed sets framesCnt to 4 and the next four
     * calls count it down to 0. The fifth call steps and sets it to 2, and from then on every
     * second call steps again.
     */
    public void run() {
        if (isUp) {
            if (framesCnt <= 0) {
                decrement();
                framesCnt = 2;
            }
        } else if (isDown) {
            if (framesCnt <= 0) {
                increment();
                framesCnt = 2;
            }
        }
        framesCnt--;

        if (speedRatio < 20) {
            speedRatio += 10;
        }
    }

    public void increment() {
        if (++selected > items.size() - 1) {
            selected = 0;
            if (isOverSize()) {
                MENU_OFFSET = 0;
                show();
            }
        }

        // If the new row's bottom falls below the band, the list scrolls up by one row height,
        // which assumes rows of equal height.
        if ((selected + 1) * ((MenuItem) items.elementAt(selected)).getHeight() + MENU_OFFSET > MainCanvas.MY - MainCanvas.DOWN_SPACE - upSpace) {
            MENU_OFFSET -= getSelected().getHeight();
            show();
        }
        // skip the first main menu item when nothing can be resumed
        if ((selected == 0) && (this == MainCanvas.mainMenu) && (!MainCanvas.canResume())) {
            // The recursive call moves on to row 1, so row 0 can't stay selected.
            increment();
        }
    }

    public void decrement() {
        if (--selected < 0) {
            selected = items.size() - 1;
            if (isOverSize()) {
                while ((selected + 1) * ((MenuItem) items.elementAt(selected)).getHeight() + MENU_OFFSET > MainCanvas.MY - MainCanvas.DOWN_SPACE - upSpace) {
                    MENU_OFFSET -= getSelected().getHeight();
                }
                show();
            }
        }
        // If the new row's top lies above the band, the list scrolls down by one row.
        if (selected * ((MenuItem) items.elementAt(selected)).getHeight() + MENU_OFFSET < 0) {
            MENU_OFFSET += getSelected().getHeight();
            show();
        }
        // skip the first main menu item when nothing can be resumed
        if ((selected == 0) && (this == MainCanvas.mainMenu) && (!MainCanvas.canResume())) {
            // The recursive call wraps to the last row, stepping over row 0.
            decrement();
        }
    }

    public void keyReleased(int keyCode) {
        isUp = false;
        isDown = false;

        speedRatio = 1;
    }
}
