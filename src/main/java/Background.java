import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Backdrop of the menus and of the loading screens: the sky gradient, with the landscape drifting behind the level menus. */
public class Background
{
	public static final int SCROLL_SPEED = 10;	// pixels per second

	private Image gradient;
	private Image landscape;
	private int time;

	public Background()
	{
		gradient = MainCanvas.createImage("/gradient1.png", Game.isDoublePixel);
		landscape = MainCanvas.createImage("/landscape1.png", Game.isDoublePixel);
		if(landscape != null)
			landscape = MainCanvas.replaceColor(landscape, 0, Game.ROCKS_DAY_COLOR);
	}

	public void myAction(int delta)
	{
		time += delta;
	}

	// the landscape starts over from its first column
	public void full()
	{
		time = 0;
	}

	public void paint(Graphics g, boolean paintLevel)
	{
		// Offset in whole pixels, times three: 1500 ms gives 1500 * 10 / 1000 = 15, then 45.
		// Dividing before the * 3 makes it move in steps of 3.
		PlatformGameEngine._paintBackground(gradient, paintLevel ? landscape : null, time * SCROLL_SPEED / 1000 * 3, 0, Game.ROCKS_DAY_COLOR, g);
	}
}
