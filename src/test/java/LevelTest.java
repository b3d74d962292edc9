/*
 * Checks the end of level 12 leading to the outro and the final score, the locked exit and its
 * key, the box broken from below, the boss that drops a key, and how GameAnimation decodes files
 * and skips unused images. Each level test starts a new game and jumps straight to the wanted
 * level through MainCanvas.nextLevel, then moves the player by writing Game's fixed-point position
 * and speed fields, where one cell is 1 << 10 = 1024 units. State is then polled through Phone
 * until it holds or the wait times out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;

/** The end of the game, and the rules of the later levels' objects that a level rests on. */
public class LevelTest {
	Phone phone;

	@After
	public void end() throws Exception {
		// Only a MIDlet still running is ended.
		if (phone != null && phone.isRunning())
			phone.quit();
	}

	/** New game, the intro skipped, then the given level loaded as the game goes on to it, and started. */
	void level(int n) throws Exception {
		phone = Phone.toMainMenu();
		phone.newGame();
		phone.press(Phone.SOFT2);
		phone.awaitLevel(1);
		// With levelNumber set to n - 1, nextLevel advances to n; for n = 12 the counter becomes
		// 11 and level 12 loads. Level 1 needs no jump.
		if (n > 1) {
			phone.set("MainCanvas", "levelNumber", n - 1);
			phone.type("MainCanvas").getMethod("nextLevel").invoke(null);
			phone.awaitLevel(n);
		}
	}

	/** Puts the player on the given cell. */
	void place(int cellX, int cellY) throws Exception {
		// Cell coordinates become fixed point by a 10-bit shift: cell 58 is 58 << 10 = 59392.
		phone.set("Game", "fPlayerPosX", cellX << 10);
		phone.set("Game", "fPlayerPosY", cellY << 10);
		// Zero speed keeps the player from carrying old motion into the new cell.
		phone.set("Game", "fPlayerVX", 0);
		phone.set("Game", "fPlayerVY", 0);
	}

	/**
	 * Returns the first entry of Game.specials whose type matches, or null if there is none;
	 * below, type 5 finds the box of level 3 and type 8 the key of level 12.
	 */
	Object special(int type) throws Exception {
		for (Object s : (Object[]) phone.get("Game", "specials"))
			if ((Integer) Phone.field(s, "type") == type)
				return s;
		return null;
	}

	/**
	 * One shared condition, true once the game shows its level-end table.
	 */
	Phone.Condition endTable = new Phone.Condition() {
		public boolean holds() throws Exception {
			return (Boolean) Phone.field(phone.game(), "endTable");
		}
	};

	@Test
	public void finishingLevelTwelveLeadsToTheOutroAndTheFinalScore() throws Exception {
		level(12);
		// With the key already held, standing on the exit cell (58, 3) is enough to finish the
		// level.
		phone.set("Game", "hasKey", true);
		place(58, 3);
		phone.await("level 12 done", 5000, endTable);
		final int score = phone.getInt("Game", "score");
		phone.press(Phone.FIRE);
		phone.await("the outro's final score", 60000, new Phone.Condition() {
			public boolean holds() throws Exception {
				// The outro uses the intro object, which shows its own end table once it has
				// played through, hence the 60 s wait.
				Object intro = phone.get("MainCanvas", "intro");
				return intro != null && (Boolean) Phone.field(intro, "endTable");
			}
		});
		String[] text = (String[]) Phone.field(phone.get("MainCanvas", "intro"), "endText");
		// The fourth line of the outro's table is the score of the finished game as a decimal
		// string.
		assertEquals("" + score, text[3]);
		assertTrue((Boolean) phone.get("MainCanvas", "enterNick"));
	}

	@Test
	public void lockedExitOpensOnceTheKeyIsTaken() throws Exception {
		level(4);
		assertTrue((Boolean) Phone.field(phone.game(), "isExitLock"));
		place(58, 3);
		// A second on the locked exit without the key must not end the level.
		Thread.sleep(1000);
		assertFalse(endTable.holds());
		assertEquals(3, phone.getInt("Game", "playerBubbleType"));
		// From cell 47, walking right takes the key before reaching the exit at cell 58.
		place(47, 3);
		phone.hold(Phone.RIGHT);
		phone.await("the key taken", 5000, new Phone.Condition() {
			public boolean holds() throws Exception {
				return (Boolean) phone.get("Game", "hasKey");
			}
		});
		phone.await("the level done", 5000, endTable);
		phone.release(Phone.RIGHT);
	}

	@Test
	public void boxBreaksWhenHitFromBelow() throws Exception {
		level(3);
		final Object box = special(5);
		assertEquals(12, Phone.field(box, "cellX"));
		// Cell 12 is the box's column, so a jump there hits it from below; holding UP for 400 ms
		// gives the jump time to reach it.
		place(12, 3);
		phone.hold(Phone.UP);
		Thread.sleep(400);
		phone.release(Phone.UP);
		phone.await("the box broken", 3000, new Phone.Condition() {
			public boolean holds() throws Exception {
				return !(Boolean) Phone.field(box, "isAlive");
			}
		});
	}

	@Test
	public void bossBeatenDropsItsKey() throws Exception {
		level(12);
		final Object key = special(8);
		assertTrue((Boolean) Phone.field(phone.game(), "isExitLock"));
		Object boss = ((Object[]) phone.get("Game", "enemies"))[0];
		// energy is read by getDeclaredField on the boss's own class, unlike Phone.field, which
		// also searches superclasses.
		java.lang.reflect.Field energy = boss.getClass().getDeclaredField("energy");
		energy.setAccessible(true);
		// One energy left, so a single hit beats the boss.
		energy.set(boss, 1);
		phone.await("the boss beaten", 10000, new Phone.Condition() {
			public boolean holds() throws Exception {
				Object boss = ((Object[]) phone.get("Game", "enemies"))[0];
				int w = (Integer) Phone.field(boss, "enemyWidth"), h = (Integer) Phone.field(boss, "enemyHeight");
				// Each poll puts the player at 5/8 of the boss's width, centred by half the
				// player's width (for w = 64 that is fPosX + 40 - playerWidth / 2), and at 5/8 of
				// its height, falling with VY -1024 and a descent time, so the player lands on it
				// again until the key is freed.
				phone.set("Game", "fPlayerPosX", (Integer) Phone.field(boss, "fPosX") + w * 5 / 8 - phone.getInt("Game", "playerWidth") / 2);
				phone.set("Game", "fPlayerPosY", (Integer) Phone.field(boss, "fPosY") + h * 5 / 8);
				phone.set("Game", "fPlayerVY", -1024);
				phone.set("Game", "playerDescentTime", 200);
				// Gives the game at least a frame to resolve the hit before the next poll moves
				// the player again.
				Thread.sleep(50);
				return (Boolean) Phone.field(key, "isKeyMovable");
			}
		});
		phone.await("the key fallen to the ground", 5000, new Phone.Condition() {
			public boolean holds() throws Exception {
				// The key has come down once its y is below cell row 10, 10 << 10 = 10240.
				return (Integer) Phone.field(key, "fPosY") < (10 << 10);
			}
		});
	}

	/**
	 * Builds a GameAnimation through its non-public constructor from a file name, an image name
	 * and flags of the animations to load, with a 176 by 208 size as the drawing target below
	 * uses.
	 */
	Object animation(String name, String images, boolean[] isAnimation) throws Exception {
		java.lang.reflect.Constructor<?> c = phone.type("GameAnimation").getDeclaredConstructor(MIDlet.class, String.class, String.class, boolean[].class, int.class, int.class);
		c.setAccessible(true);
		return c.newInstance(phone.midlet, name, images, isAnimation, 176, 208);
	}

	@Test
	public void animationsReadBytesAsUnsignedAndPaintFramesWhoseImagesWereLeftOut() throws Exception {
		phone = Phone.toMainMenu();
		Class<?> type = phone.type("GameAnimation");

		// a packed (type 4) file, src/test/resources/packed.ani: positions whose low byte is 128 or more
		((MIDletClassLoader) type.getClassLoader()).addURL(new File("target/test-classes").toURI().toURL());
		Object packed = animation("packed.ani", "key", null);
		// Each expected value is 128 or more, which a signed byte read would give as negative (200
		// would become -56).
		assertEquals(200, ((short[][]) Phone.field(packed, "animationFramePositionX"))[0][0]);
		assertEquals(144, ((short[][]) Phone.field(packed, "animationFramePositionY"))[0][0]);
		assertEquals(129, ((short[][]) Phone.field(packed, "animationPositionX"))[0][0]);
		assertEquals(255, ((short[][]) Phone.field(packed, "animationPositionY"))[0][0]);

		// a pixel of palette index 200
		java.lang.reflect.Method rgb = type.getDeclaredMethod("createFromBGSCreateRGBImageVersion", int.class, int.class, byte.class, byte.class, byte[].class, byte[][].class, byte[].class);
		rgb.setAccessible(true);
		byte[][] colours = new byte[256][3];
		colours[200] = new byte[] {0x12, 0x34, 0x56};
		byte[] alphas = new byte[256];
		// -1 as a byte is 0xFF unsigned, an opaque alpha.
		alphas[200] = -1;
		Image image = (Image) rgb.invoke(null, 1, 1, (byte) 0, (byte) 0, new byte[] {(byte) 200}, colours, alphas);
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		// The colour bytes of palette entry 200 with full alpha; a signed read of index 200 would
		// reach for entry -56 instead.
		assertEquals(0xFF123456, pixel[0]);

		// tiles of the animations that a level does not use are not loaded
		Object tiles = animation("layer2.ani", "layer2", new boolean[] {true, false, false, false, false, false});
		// Only the first animation is flagged as used, so the image for animation 1 is never
		// loaded.
		assertEquals(null, ((Image[]) Phone.field(tiles, "animationImage"))[1]);
		Graphics g = Image.createImage(176, 208).getGraphics();
		// Painting animation 1 by either method must finish without an exception although its
		// image is null.
		type.getMethod("paintAnimation", int.class, int.class, int.class, int.class, boolean.class, Graphics.class).invoke(tiles, 1, 0, 0, 0, false, g);
		type.getMethod("paintAnimationQuick", int.class, int.class, int.class, Graphics.class).invoke(tiles, 1, 0, 0, g);
	}
}
