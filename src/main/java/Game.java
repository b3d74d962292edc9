/*
 * Runs one platform level on a Java ME canvas: it loads the level and its trigger objects, steps
 * the player, enemies, specials, particles, floating labels, rain and camera each frame, and
 * paints the loading screen, the get-ready screen or the playfield with its HUD and result table.
 * The constructor loads the assets that every level uses, but only once. initLevel then loads one
 * level, builds the Enemy and Special arrays from the trigger grid and calls initLevelSoft, which
 * a restart repeats without reloading anything. Each frame myAction reads the keys and, once the
 * player is ready, runs physic, which updates the player first, then the objects, then contacts,
 * rain and camera. Positions are fixed-point level cells shifted by BIT_MOVE, with Y growing
 * upward, and become screen pixels only when painted. Player state, lives, score and the particle
 * and label pools are static, so the static helpers hit, kill, giveScore, createParticle and
 * detonate act on them without an instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game extends PlatformGameEngine
{
	/**
	 * Upper bound on the step that physic simulates: a delta of 250 is cut to 100, so one slow
	 * frame never moves anything farther than a 100-unit step would.
	 */
	public static final int    GAME_SPEED	                    = 100;
	public static final int    FRAME_TIME_IN_LOCK			 = 100;
	public static boolean      lockFps							= false;

	/**
	 * Written over colour 0 of landscape 1 in initLevel, also when landscape 1 stands in for a
	 * missing landscape 2 or 3.
	 */
	public static final int    ROCKS_DAY_COLOR                = 0xA5D6FF;
	public static final int    ROCKS_DUSK_COLOR               = 0xEBD2AC;

	/**
	 * Terminal falling speed: gravity may drive fPlayerVY down to -MAX_DESCENT_SPEED *
	 * BIT_MOVE_VALUE and no lower.
	 */
	public static final int    MAX_DESCENT_SPEED              = 10;

	/**
	 * Passed to every image load and image draw in this class; nothing in this class changes it.
	 */
	public static boolean      isDoublePixel                  = false;


	/**
	 * Rate at which the player is eased out of a wall: the position moves by PLAYER_PUSHING_SPEED
	 * * delta per step, 300 units at a delta of 100, but never past the cell edge next to the
	 * wall.
	 */
	private static final int   PLAYER_PUSHING_SPEED           = 3;

	/**
	 * Velocities are fixed-point per delta unit. PLAYER_ACCELERATE and PLAYER_BREAKING are applied
	 * times delta, so at a delta of 100 a held direction adds 1500 to fPlayerVX and a released one
	 * takes 2500 away, while the cap is playerMaxSpeed << BIT_MOVE, halved when actWalk is set.
	 */
	protected static final int PLAYER_MAX_SPEED               = 10;
	protected static final int PLAYER_ACCELERATE              = 15;
	protected static final int PLAYER_BREAKING                = 25;
	protected static final int PLAYER_JUMPING_SPEED           = 10;
	/**
	 * A jump keeps its upward speed for at most PLAYER_MAX_JUMP_TIME plus a share of
	 * PLAYER_JUMP_TIME_BONUS that grows with horizontal speed, so running jumps last longer; see
	 * the take-off branch in updatePlayer.
	 */
	protected static final int PLAYER_MAX_JUMP_TIME           = 270;
	protected static final int PLAYER_JUMP_TIME_BONUS         = 90;


	/**
	 * Delay per player animation frame: playerAnimTime / delay picks the frame, so idle frames
	 * change ten times more slowly than the others.
	 */
	protected static final int PLAYER_NORMAL_FRAME_DELAY      = 100;
	protected static final int PLAYER_IDLE_FRAME_DELAY        = 1000;
	/**
	 * Upward speeds set on fPlayerVY: HIT_SOMEONE_SPEED after stomping an enemy,
	 * HIT_BY_SOMEONE_SPEED after being hurt, and KILLED_SPEED as the launch of the death fall and
	 * also its falling cap.
	 */
	protected static final int HIT_SOMEONE_SPEED              = 24;
	protected static final int HIT_BY_SOMEONE_SPEED           = 12;
	protected static final int KILLED_SPEED                   = 10;
	/**
	 * After a survived hit the player cannot be hurt for IMMORTAL_TIME and is hidden on every
	 * other IMMORTAL_BLINK_TIME slice of it.
	 */
	protected static final int IMMORTAL_TIME                  = 1500;
	protected static final int IMMORTAL_BLINK_TIME            = 100;


	/**
	 * A contact only counts as a stomp when the player has been descending longer than this; a
	 * shorter descent lets the enemy hurt the player instead.
	 */
	public static final int    DESCENT_TIME_TO_HIT            = 80;


	/**
	 * PLAYER_GRAVITY times delta is taken from fPlayerVY on each step where the player is neither
	 * holding a jump nor parked at or left of X 0 with playerOutOfScreenAllowed.
	 */
	public static final int    PLAYER_GRAVITY                 = 72;
	public static final int    GRAVITY                        = 48;


	/**
	 * The camera closes on its target by CAMERA_SPEED * delta on each axis per step, 1000 units at
	 * a delta of 100.
	 */
	private static final int   CAMERA_SPEED                   = 10;
	/**
	 * The clock shows LEVEL_TIME minus gameTime / TIME_TIME, so one displayed tick is 750 of game
	 * time and the limit of 300 ticks is 225000. At 50 ticks left the hurry-up text appears, and
	 * past the limit updatePlayer kills the player.
	 */
	private static final int   LEVEL_TIME                     = 300;
	private static final int   TIME_TIME                      = 750;
	private static final int   LEVEL_HURRY_UP_TIME            = 50;

	/**
	 * Player animation states; the animation drawn is state * 2 + isPlayerTurnRight, so each state
	 * has a left-facing and a right-facing animation side by side.
	 */
	protected static final int PLAYER_ANIM_IDLE = 0;
	protected static final int PLAYER_ANIM_WALK = 1;
	protected static final int PLAYER_ANIM_RUN  = 2;
	protected static final int PLAYER_ANIM_BREAKING = 3;
	protected static final int PLAYER_ANIM_JUMP = 4;
	protected static final int PLAYER_ANIM_DESCENT = 5;

	public static GameAnimation playerAnim;
	/**
	 * Fixed-point player position: X is the left edge and Y the bottom edge, with Y growing
	 * upward. The previous values are copied at the start of updatePlayer so updateContacts can
	 * test the whole swept box.
	 */
	public static int          fPlayerPrevPosX, fPlayerPrevPosY;
	public static int          fPlayerPosX, fPlayerPosY;
	public static int          fPlayerVX, fPlayerVY;
	/**
	 * 1 when facing right and 0 when facing left, kept as an int so it can be added straight into
	 * the animation index.
	 */
	public static int          isPlayerTurnRight;
	public static boolean      isPlayerOnFloor;
	public static boolean      isPlayerJumping;
	/**
	 * Cleared when a jump ends and set again only once up is released, so holding up never chains
	 * jumps.
	 */
	public static boolean      isPlayerJumpAllowed;
	public static int          playerMaxJumpTime;
	/**
	 * playerJumpTime counts up while a jump holds its speed and ends it at playerMaxJumpTime;
	 * playerDescentTime counts while moving down and is reset on landing, on a stomp and on a hit.
	 */
	public static int          playerJumpTime;
	public static int          playerDescentTime;
	public static int          playerAnimTime;
	/**
	 * Player size in fixed-point cells, derived in initLevel from the pixel size of the animation
	 * and the sector size of the loaded level.
	 */
	public static int          playerWidth, playerHeight;
	public static int          playerWidthInPixels, playerHeightInPixels;
	public static int          playerActiveAnim;
	/**
	 * Counts down to zero after a hit; while above zero, enemies and particles cannot hurt the
	 * player.
	 */
	public static int          immortalTime;
	/**
	 * Set by kill: from then on updatePlayer only lets the body fall, with no collision test,
	 * until it drops below the level, and updateCamera and updateContacts return at once.
	 */
	public static boolean      isDieing;
	/**
	 * When true, the left and right level edges no longer stop the player, and gravity is
	 * suspended while X is at or left of zero.
	 */
	public static boolean      playerOutOfScreenAllowed;
	public static int          lastJumpfPosX;

	/**
	 * Grows only while no bubble is showing; past 5000 the idle bubble opens. Any direction key, a
	 * hit, a kill or leaving the floor resets it.
	 */
	protected static int       idleTime;

	/**
	 * Indexed by Enemy type, which is the trigger type minus 2; each type's animation is loaded
	 * once and shared by every enemy of that type.
	 */
	private static GameAnimation [] enemiesAnim;
	private static Enemy []         enemies;

	/**
	 * Indexed by Special type, which is the trigger type minus 12, with type 29 mapped to the
	 * small up spring.
	 */
	private static GameAnimation [] specialsAnim;
	private static Special []       specials;

	/**
	 * Fixed pool reused by createParticle; slots stay null until first used and are emptied again
	 * by closeLevelSoft.
	 */
	private static Particle [] particles = new Particle[16];

	/**
	 * Loaded as side effects of the type 7 and type 25 animations in _loadAnimation and dropped by
	 * closeLevel.
	 */
	public static GameAnimation tntAnim;
	public static GameAnimation flaxyAnim;

	/**
	 * Loaded once along with the type 6 animation and released by closeLevel.
	 */
	public static Image maxStoneImage;

	public static Image [] boxExplodeImage;
	public static Image [] explosionImage;

	/**
	 * Bubble animation ids; BUBBLE_OPEN is the opening and closing animation that frames each of
	 * the others.
	 */
	public static final int BUBBLE_OPEN = 0;
	public static final int BUBBLE_WHAT = 1;
	public static final int BUBBLE_SHERIFF = 2;
	public static final int BUBBLE_KEY = 3;
	public static final int BUBBLE_BILLY = 4;
	public static final int BUBBLE_FLAXY = 5;

	/**
	 * A bubble lives BUBBLE_TIME, counting down: above BUBBLE_TIME2 it plays its opening, below
	 * BUBBLE_TIME1 its closing, and in between it shows its own type.
	 */
	public static final int BUBBLE_TIME = 2000;
	public static final int BUBBLE_TIME1 = 500;
	public static final int BUBBLE_TIME2 = 1500;

	public static GameAnimation bubble;
	public static int bubbleHeightInPixels;

	/**
	 * Type and remaining time of the bubble over the player, counted down in updatePlayer and
	 * drawn by paintPlayer while above zero.
	 */
	protected static int playerBubbleType;
	protected static int playerBubbleTime;

	/**
	 * Fixed-point camera position, the bottom-left corner of the view; updateCamera derives
	 * screenPositionX and screenPositionY from it.
	 */
	private int fCameraPosX, fCameraPosY;

	private Image waterImage1;
	private Image waterImage2;
	private boolean isWater;

	private int levelNum;

	/**
	 * Remaining strong and light shake time; shake and littleShake only ever raise them, and
	 * updateCamera counts them down.
	 */
	private static int shakingTime;
	private static int littleShakingTime;

	/**
	 * Exit cell from trigger 27 or 28; a big exit, trigger 28, is one cell taller.
	 */
	private int exitPosX, exitPosY;
	private boolean isBigExit;

	/**
	 * isExitLock is set when the level holds a key or a boss and blocks the exit until hasKey;
	 * isBoss adds the boss bonus when the level is finished.
	 */
	private boolean isExitLock;
	private boolean isBoss;

	/**
	 * Counts from the first pass of initTriggers; enemiesNum and specialNum size the arrays that
	 * initTriggersSoft fills in the same grid order.
	 */
	private int triggersNum;
	private int enemiesNum;
	private int specialNum;

	/**
	 * Rain drops are vertical streaks in fixed-point units: each falls RAIN_DESCENT_SPEED * delta
	 * per step and starts RAIN_HEIGHT long. The three arrays below are parallel, indexed by drop.
	 */
	public static final int RAIN_DESCENT_SPEED = 24;
	public static final int RAIN_HEIGHT = 2048;
	public static final int RAIN_SIZE = 32;
	private int [] rainX;
	private int [] rainY;
	private int [] rainHeight;
	private boolean isRain;

	/**
	 * Shared result buffer of findSpecialGroup, sized for the 3 by 3 cells around a point.
	 */
	private static Special[] specGroup = new Special[9];

	/**
	 * Floating texts as a pool of LABEL_SIZE parallel slots: text, fixed-point position and
	 * remaining life.
	 */
	public static final int LABEL_SIZE = 8;
	public static final int LABEL_SPEED = 4;
	private static int [] labelX = new int[LABEL_SIZE];
	private static int [] labelY = new int[LABEL_SIZE];
	private static int [] labelTimeToLive = new int[LABEL_SIZE];
	private static String [] label = new String[LABEL_SIZE];

	/**
	 * endTable shows the level-done or game-over table and pauses play; endTableTime counts it
	 * down from 5000.
	 */
	protected boolean endTable;
	protected boolean finalTable;
	/**
	 * endText holds the four lines of the result table, endText2 the lines shown while a nickname
	 * is entered.
	 */
	private String [] endText = new String[4];
	private String [] endText2 = new String[4];
	/**
	 * Coins counted for this level; initLevelSoft resets it and each one is worth 10 in the
	 * level-done bonus.
	 */
	private static int levelCoins;
	protected int endTableTime;

	private String levelName;

	/**
	 * Remaining length of the current vibration; vibrate only starts a longer one, and myAction
	 * counts it down.
	 */
	private static int vibraTime;



	/**
	 * isNewRecord: the score beats the last table entry. isNewRealRecord: it beats the first.
	 * isNewRecordTable: the nickname entry is showing.
	 */
	boolean isNewRecordTable;
	boolean isNewRecord;
	boolean isNewRealRecord;

	public static final int ALPHABET_IN_GAME = 0;

	/**
	 * Both are (font height + 4) / 8 of the in-game font, computed in the constructor; a 12-pixel
	 * font gives 2.
	 */
	public static int lineSpacing;
	public static int letterSpacing;

	/**
	 * Indexes into guiImages, which loadImages fills from the /gui resource.
	 */
	public static final int GUI_PLAYER = 0;
	public static final int GUI_COIN = 1;
	public static final int GUI_TIME = 2;
	public static final int GUI_LIVE0 = 3;
	public static final int GUI_LIVE1 = 4;
	public static final int GUI_NUM = 5;

	private static Image [] guiImages;

	/**
	 * Reused buffer for turning numbers into strings without building a new buffer each time.
	 */
	private static StringBuffer sb = new StringBuffer();

	/**
	 * Lives, coins and score outlast level restarts; save and load copy them to and from
	 * MainCanvas fields.
	 */
	private static int lives;
	private static int coins;
	protected static int score;

	/**
	 * Opens a locked exit; initPlayer clears it on every start or restart.
	 */
	private static boolean hasKey;

	/**
	 * Hearts left, 0 to 4: a hit takes one, reaching zero kills, and a lost life with lives
	 * remaining refills it to 4.
	 */
	private static int energy;


	public static final int TEXT_GREAT = 0;
	public static final int TEXT_HURRY_UP = 1;
	public static final int TEXT_BONUS = 2;
	public static final int TEXT_SCORE = 3;
	public static final int TEXT_GAME_OVER = 4;
	public static final int TEXT_LEVEL_DONE = 5;
	public static final int TEXT_LEVEL = 6;
	public static final int TEXT_NEW_RECORD = 7;
	public static final int TEXT_ENTER_NICK = 8;
	public static final int TEXT_GET_READY = 9;


	/**
	 * Loading progress on a scale of 1024: tickProgressBar sets it while initLevel runs, and 1025
	 * marks the end, which paint and actionKeyReleased test.
	 */
	protected int    fLoading;
	/**
	 * Becomes true on the first key release after loading; until then paint shows the get-ready
	 * screen and myAction does not step the game.
	 */
	private boolean  ready;
	private int      loadingFrame = 2;


	/**
	 * Game time since the level was started or restarted, advanced by myAction only while playing;
	 * it drives the clock, the level-name display and the water motion.
	 */
	private int gameTime;

	/**
	 * Key state read in myAction; fire sets up plus the facing direction, and actWalk, when set,
	 * halves the top speed.
	 */
	protected boolean actLeft, actRight, actUp;
	protected boolean actWalk;

	/**
	 * Guards the one-time loading in the constructor, so later Game objects reuse the static
	 * assets.
	 */
	static boolean isInit;

	/**
	 * Builds a new animation for one trigger type, or returns null for an id with no case. Types
	 * 6, 7 and 25 also load a stone image, the dynamite animation or the flaxy animation, each
	 * only while its static field is still null. Types 9 and 10 each get their own copy of the
	 * fish animation.
	 */
	private GameAnimation _loadAnimation(int animId)
	{
		GameAnimation anim;

		switch(animId)
		{
			case 2:
				anim = new GameAnimation(MainCanvas.midlet, "dude.ani", "dude", null, SCREEN_WIDTH, SCREEN_HEIGHT); 
				return anim;

			case 4:
				anim = new GameAnimation(MainCanvas.midlet, "froggy.ani", "froggy", null, SCREEN_WIDTH, SCREEN_HEIGHT); 
				return anim;

			case 5:
				anim = new GameAnimation(MainCanvas.midlet, "snake.ani", "snake", null, SCREEN_WIDTH, SCREEN_HEIGHT); 
				return anim;

			case 6:
				if(maxStoneImage == null)
					maxStoneImage = MainCanvas.createImage("/max_stone.png", isDoublePixel);
				anim = new GameAnimation(MainCanvas.midlet, "max2.ani", "max2", null, SCREEN_WIDTH, SCREEN_HEIGHT); 
				return anim;

			case 7:
				if(tntAnim == null)
				{
					tntAnim = new GameAnimation(MainCanvas.midlet, "dynamite.ani", "dynamite", null, SCREEN_WIDTH, SCREEN_HEIGHT); 
				}
				anim = new GameAnimation(MainCanvas.midlet, "max.ani", "max", null, SCREEN_WIDTH, SCREEN_HEIGHT); 
				return anim;

			case 8:
				anim = new GameAnimation(MainCanvas.midlet, "ted.ani", "ted", null, SCREEN_WIDTH, SCREEN_HEIGHT); 
				return anim;

			case 9:
				anim = new GameAnimation(MainCanvas.midlet, "fish.ani", "fish", null, SCREEN_WIDTH, SCREEN_HEIGHT); 
				return anim;

			case 10:
				anim = new GameAnimation(MainCanvas.midlet, "fish.ani", "fish", null, SCREEN_WIDTH, SCREEN_HEIGHT); 
				return anim;


			case 11:
				anim = new GameAnimation(MainCanvas.midlet, "boss.ani", "boss", null, SCREEN_WIDTH, SCREEN_HEIGHT); 
				return anim;

			case 12:
				anim = new GameAnimation(MainCanvas.midlet, "spring.ani", "spring", null, SCREEN_WIDTH, SCREEN_HEIGHT); 
				return anim;

			case 16:
				anim = new GameAnimation(MainCanvas.midlet, "sax.ani", "sax", null, SCREEN_WIDTH, SCREEN_HEIGHT); 
				return anim;

			case 17:
				anim = new GameAnimation(MainCanvas.midlet, "block.ani", "block", null, SCREEN_WIDTH, SCREEN_HEIGHT); 
				return anim;

			case 18:
				anim = new GameAnimation(MainCanvas.midlet, "bomb.ani", "bomb", null, SCREEN_WIDTH, SCREEN_HEIGHT); 
				return anim;

			case 19:
				anim = new GameAnimation(MainCanvas.midlet, "bridge.ani", "bridge", null, SCREEN_WIDTH, SCREEN_HEIGHT); 
				return anim;

			case 20:	
				anim = new GameAnimation(MainCanvas.midlet, "key.ani", "key", null, SCREEN_WIDTH, SCREEN_HEIGHT); 
				return anim;

			case 21:
				anim = new GameAnimation(MainCanvas.midlet, "detonator.ani", "detonator", null, SCREEN_WIDTH, SCREEN_HEIGHT); 
				return anim;

			case 22:
				anim = new GameAnimation(MainCanvas.midlet, "stone.ani", "stone", null, SCREEN_WIDTH, SCREEN_HEIGHT); 
				return anim;

			case 23:
				anim = new GameAnimation(MainCanvas.midlet, "mark.ani", "mark", null, SCREEN_WIDTH, SCREEN_HEIGHT); 
				return anim;

			case 24:
				anim = new GameAnimation(MainCanvas.midlet, "billy.ani", "billy", null, SCREEN_WIDTH, SCREEN_HEIGHT); 
				return anim;

			case 25:
				if(flaxyAnim == null)
				{
					flaxyAnim = new GameAnimation(MainCanvas.midlet, "flaxy.ani", "flaxy", null, SCREEN_WIDTH, SCREEN_HEIGHT); 
				}
				anim = new GameAnimation(MainCanvas.midlet, "cage.ani", "cage", null, SCREEN_WIDTH, SCREEN_HEIGHT); 
				return anim;

			case 26:
				anim = new GameAnimation(MainCanvas.midlet, "bird.ani", "bird", null, SCREEN_WIDTH, SCREEN_HEIGHT); 
				return anim;
		}
		return null;
	}

	/**
	 * Wraps _loadAnimation for types that share one animation: trigger types 2 and 3 both use the
	 * type 2 animation, stored in both frog slots, and the spring types 12 to 15 and 29 all use
	 * the type 12 animation, stored in all five spring slots.
	 */
	private GameAnimation loadAnimation(int animId)
	{
		if(animId == 2 || animId == 3)
		{
			animId = 2;
			GameAnimation anim = _loadAnimation(animId);
			enemiesAnim[Enemy.TYPE_FROG1] = anim;
			enemiesAnim[Enemy.TYPE_FROG2] = anim;
			return anim;
		}

		if(animId == 12 || animId == 13 || animId == 14 || animId == 15 || animId == 29)
		{
			animId = 12;
			GameAnimation anim = _loadAnimation(animId);
			specialsAnim[Special.TYPE_SPRING_LEFT] = anim;
			specialsAnim[Special.TYPE_SPRING_UP] = anim;
			specialsAnim[Special.TYPE_SPRING_MEGA_UP] = anim;
			specialsAnim[Special.TYPE_SPRING_RIGHT] = anim;
			specialsAnim[Special.TYPE_SPRING_SMALL_UP] = anim;
			return anim;
		}

		return _loadAnimation(animId);
	}

	// Trigger types: 1 player, 2..11 enemies, 12..26 and 29 specials, 27..28 exits
	private void initTriggers()
	{
		// First pass: count every trigger and how many become enemies or specials; a boss counts
		// as one extra special because initTriggersSoft spawns its hidden key with it.
		triggersNum = 0;
		enemiesNum = 0;
		specialNum = 0;

		for(int j = 0; j < triggerType.length; j++)
			for(int i = 0; i < triggerType[j].length; i++)
			{
				triggersNum++;

				if(triggerType[j][i] >= 2 && triggerType[j][i] <= 11)
					enemiesNum++;

				if((triggerType[j][i] >= 12 && triggerType[j][i] <= 26) || triggerType[j][i] == 29)
					specialNum++;

				if(triggerType[j][i] - 2 == Enemy.TYPE_BOSS)
					specialNum++;
			}


		// Animation tables are sized by type, but enemies and specials are sized exactly to the
		// counts, so the type rules here must match those in initTriggersSoft or its array writes
		// will not fit.
		enemiesAnim = new GameAnimation[Enemy.TYPE_NUM];
		specialsAnim = new GameAnimation[Special.TYPE_NUM];

		enemies = new Enemy[enemiesNum];
		specials = new Special[specialNum];

		int e = 0;
		int s = 0;

		isExitLock = false;

		// Second pass: load each needed animation once; a boss also loads the key animation its
		// key special uses.
		for(int j = 0; j < triggerType.length; j++)
			for(int i = 0; i < triggerType[j].length; i++)
			{
				int type = triggerType[j][i];

				if(type >= 2 && type <= 11)
				{
					if(enemiesAnim[type - 2] == null)
						enemiesAnim[type - 2] = loadAnimation(type); 

					e++;

					if(type - 2 == Enemy.TYPE_BOSS)
					{
						if(specialsAnim[Special.TYPE_KEY] == null)
							specialsAnim[Special.TYPE_KEY] = loadAnimation(20);

						s++;
						
					}
				}
				else
				if((type >= 12 && type <= 26) || type == 29)
				{
					// Special type is the trigger type minus 12, except 29, which is the small up
					// spring; trigger 20, for example, gives type 8.
					int _type = type - 12;
					if(type == 29)
						_type = Special.TYPE_SPRING_SMALL_UP;
					if(specialsAnim[_type] == null)
						specialsAnim[_type] = loadAnimation(type);
					s++;
				}
			}
	}

	/**
	 * Rebuilds the level's objects from triggers already counted and animated by initTriggers,
	 * loading nothing: it places the player at trigger 1, creates a fresh Enemy or Special for
	 * each trigger in the same order as the first pass, and records the exit. Every restart calls
	 * it through initLevelSoft, so all object state returns to the level start.
	 */
	private void initTriggersSoft()
	{
		int e = 0;
		int s = 0;

		isExitLock = false;
		isBoss = false;

		for(int j = 0; j < triggerType.length; j++)
			for(int i = 0; i < triggerType[j].length; i++)
			{
				int type = triggerType[j][i];
				// World cell is the cell within its board plus the board's grid position times the
				// board size; cell 3 on the board at grid X 2 is cell 3 + 2 * BOARD_WIDTH.
				int posX = triggerSectorX[j][i] + PlatformGameEngine.boardPositionX[j] * PlatformGameEngine.BOARD_WIDTH;
				int posY = triggerSectorY[j][i] + PlatformGameEngine.boardPositionY[j] * PlatformGameEngine.BOARD_HEIGHT;

				if(type == 1)
				{
					fPlayerPosX = posX << BIT_MOVE;
					fPlayerPosY = posY << BIT_MOVE;
					fPlayerPrevPosX = fPlayerPosX;
					fPlayerPrevPosY = fPlayerPosY; 
				}
				else if(type >= 2 && type <= 11)
				{
					enemies[e] = new Enemy(type - 2, posX << BIT_MOVE, posY << BIT_MOVE, enemiesAnim[type - 2]);
					e++;

					if(type - 2 == Enemy.TYPE_BOSS)
					{
						isBoss = true;
						// The boss brings its key as a special parked at cell -1, -1, outside the
						// level; updateContacts moves it over the boss once the boss dies. A boss
						// and a key trigger both lock the exit.
						specials[s] = new Special(Special.TYPE_KEY, -1, -1, -1 * BIT_MOVE_VALUE, -1 * BIT_MOVE_VALUE, specialsAnim[Special.TYPE_KEY]);
						s++;
						isExitLock = true;
					}
				}
				else if((type >= 12 && type <= 26) || type == 29)
				{
					int _type = type - 12;
					if(type == 29)
						_type = Special.TYPE_SPRING_SMALL_UP;
					specials[s] = new Special(_type, posX, posY, (posX << BIT_MOVE), (posY << BIT_MOVE), specialsAnim[_type]);
					s++;
					if(type - 12 == Special.TYPE_KEY)
						isExitLock = true;
				}
				else if(type >= 27 && type <= 28)
				{
					exitPosX = posX;
					exitPosY = posY; 
					isBigExit = (type == 28);
				}
			}
	}

	/**
	 * Publishes a progress value and forces three repaints with 50 ms sleeps between them, so the
	 * loading screen redraws while initLevel holds the thread; each call stalls loading by about
	 * 150 ms.
	 */
	protected void tickProgressBar(int loading)
	{
		fLoading = loading;

		for(int i = 0; i < 3; i++)
		{
			MainCanvas.canvas.repaint();
			MainCanvas.canvas.serviceRepaints();
			try { Thread.sleep(50); } catch(Exception e) {}
		}
	}

	/**
	 * On the first Game ever built, loads font spacing, block and explosion frames, HUD images,
	 * the bubble and the player animation. Every new game then resets lives, energy, coins and
	 * score and creates the nickname box anchored at MainCanvas.sX, half a line below
	 * MainCanvas.sY.
	 */
	public Game()
	{
		if(!isInit)
		{
			int ahs = BPFontReader.getFontHeightByAlphabetId(ALPHABET_IN_GAME);

			lineSpacing = (ahs + 4) / 8;
			letterSpacing = (ahs + 4) / 8;


			boxExplodeImage = MainCanvas.canvas.loadImages("/blockexpl", isDoublePixel);
			explosionImage = MainCanvas.canvas.loadImages("/explosion", isDoublePixel);

			guiImages = MainCanvas.canvas.loadImages("/gui", isDoublePixel);

			bubble = new GameAnimation(MainCanvas.midlet, "bubble.ani", "bubble", null, SCREEN_WIDTH, SCREEN_HEIGHT); 
			bubbleHeightInPixels = bubble.getHeight();

			playerAnim = new GameAnimation(MainCanvas.midlet, "pet.ani", "pet", null, SCREEN_WIDTH, SCREEN_HEIGHT); 
			playerWidthInPixels = playerAnim.getWidth();
			playerHeightInPixels = playerAnim.getHeight();

			isInit = true;
		}

		energy = 4;
		lives = 5;
		coins = 0;
		score = 0;

		MainCanvas.canvas.NickClass = new TextBox(MainCanvas.sX, MainCanvas.sY + BPFontReader.getFontHeightByAlphabetId(ALPHABET_IN_GAME) / 2 + lineSpacing, 
				140, 0, ALPHABET_IN_GAME, letterSpacing, Graphics.HCENTER | Graphics.TOP, false);
	}

	/**
	 * Loads one level and leaves it ready to play: map and animations, level title, backdrop
	 * images chosen by level number, trigger objects and player size, then the soft state and
	 * rain, with progress running from 0 to 1024 along the way.
	 */
	public void initLevel(int _levelNum)
	{
		levelNum = _levelNum;

		tickProgressBar(0);

		initLevelData(MainCanvas.midlet, "/level" + levelNum + ".wmp");

		tickProgressBar(200);

		initLevelAnimations(MainCanvas.midlet);

		tickProgressBar(450);

		levelName = BPFontReader.getStringFromOffsets(TEXT_LEVEL) + " " + levelNum;

		int gradientNumber;
		// Gradient 1 for levels 1 to 5 and 9 to 11, 2 for levels 6 and 7, 3 for any other number;
		// a missing image falls back to gradient 1.
		if((levelNum >= 1 && levelNum <= 5) || (levelNum >= 9 && levelNum <= 11))
			gradientNumber = 1;
		else
		if(levelNum == 6 || levelNum == 7)
			gradientNumber = 2;
		else
			gradientNumber = 3;

		// Landscape 1 for levels 1, 2 and 4, 2 for levels 3, 6, 7 and 9, 3 for levels 8 and 12;
		// other levels, such as 5 or 10, get none.
		int landscapeNumber = 0;
		if(levelNum == 1 || levelNum == 2 || levelNum == 4)
			landscapeNumber = 1;
		else
		if(levelNum == 3 || levelNum == 6 || levelNum == 7 || levelNum == 9)
			landscapeNumber = 2;
		else
		if(levelNum == 8 || levelNum == 12)
			landscapeNumber = 3;


		// Level 9 has water and levels 8 and 12 rain; the water images are loaded only when
		// needed.
		isWater = (levelNum == 9);
		isRain = (levelNum == 8 || levelNum == 12);
		if(isWater)
		{
			waterImage1 = MainCanvas.createImage("/water1.png", isDoublePixel);
			waterImage2 = MainCanvas.createImage("/water2.png", isDoublePixel);
		}

		gradient = MainCanvas.createImage("/gradient" + gradientNumber + ".png", isDoublePixel);
		if(gradient == null)
			gradient = MainCanvas.createImage("/gradient1.png", isDoublePixel);

		if(landscapeNumber > 0)
		{
			landscape = MainCanvas.createImage("/landscape" + landscapeNumber + ".png", isDoublePixel);
			if(landscapeNumber == 1)
			{
				if(landscape != null)
					landscape = MainCanvas.replaceColor(landscape, 0, ROCKS_DAY_COLOR);
			}
			else
			{
				if(landscape == null)
				{
					landscape = MainCanvas.createImage("/landscape1.png", isDoublePixel);
					if(landscape != null)
						landscape = MainCanvas.replaceColor(landscape, 0, ROCKS_DAY_COLOR);
				}
			}
		}

		tickProgressBar(600);

		tickProgressBar(650);

		initTriggers();

		tickProgressBar(900);

		// Pixels to fixed-point cells: the pixel size is shifted by BIT_MOVE and divided by the
		// sector size. This must run before initLevelSoft, whose updateCamera uses the player
		// size.
		playerWidth = (playerWidthInPixels << BIT_MOVE) / PlatformGameEngine.sectorWidth;
		playerHeight = (playerHeightInPixels << BIT_MOVE) / PlatformGameEngine.sectorHeight;

		endTable = false;

		// Cleared so the get-ready screen shows after loading until the player releases a key.
		ready = false;


		// Runs before the rain set-up because randomRain needs the camera already snapped by
		// updateCamera(0, true).
		initLevelSoft();

		// the drops are spread around the camera of this level
		if(isRain)
		{
			rainX = new int[RAIN_SIZE];
			rainY = new int[RAIN_SIZE];
			rainHeight = new int[RAIN_SIZE];

			for(int i = 0; i < rainX.length; i++)
				randomRain(i, true);
		}

		tickProgressBar(1024);

		// Past 1024: loading is finished
		fLoading = 1025;	
	}

	/**
	 * Rebuilds the level title from BPFontReader after a language change.
	 */
	public void resetLanguage()
	{
		levelName = BPFontReader.getStringFromOffsets(TEXT_LEVEL) + " " + levelNum;	
	}

	/**
	 * Resets motion, jump, animation, immortality, key and death state for a start or restart,
	 * standing and facing right; the sheriff bubble opens at full time as each attempt begins. The
	 * position itself comes from initTriggersSoft.
	 */
	protected void initPlayer()
	{
		fPlayerVX = 0;
		fPlayerVY = 0;
		isPlayerTurnRight = 1;
		playerMaxJumpTime = 0;
		isPlayerJumping = false;
		playerJumpTime = 0;
		playerDescentTime = 0;
		playerAnimTime = 0;

		hasKey = false;

		immortalTime = 0;

		playerBubbleTime = BUBBLE_TIME;
		playerBubbleType = BUBBLE_SHERIFF;

		isDieing = false;

		isPlayerOnFloor = true;
		playerActiveAnim = PLAYER_ANIM_IDLE;
	}
	
	/**
	 * Restart point for a level: rebuilds the objects and the player, clears shakes, the clock and
	 * the level coin count, then snaps the camera straight to the player with no easing.
	 */
	public void initLevelSoft()
	{
		initTriggersSoft();

		initPlayer();


		shakingTime = 0;
		littleShakingTime = 0;

		gameTime = 0;

		levelCoins = 0;
		updateCamera(0, true);
	}


	/**
	 * Ends the objects of the current attempt without freeing loaded assets: live specials are
	 * closed, live particles killed and every particle slot emptied, and all labels cleared.
	 */
	public void closeLevelSoft()
	{
		for(int i = 0; i < specials.length; i++)
			if(specials[i].isAlive())
				specials[i].close();

		for(int i = 0; i < particles.length; i++)
		{
			if(particles[i] != null && particles[i].getTimeToLive() > 0)
				particles[i].kill();
			particles[i] = null;
		}

		for(int i = 0; i < label.length; i++)
			label[i] = null;

	}


	/**
	 * Full teardown after closeLevelSoft: drops the rain arrays, per-level animations, images and
	 * object arrays, clears the record flag, releases level data, stops sound and asks for garbage
	 * collection. initLevel must run again before the next update or paint.
	 */
	public void closeLevel()
	{
		closeLevelSoft();

		rainX = null;
		rainY = null;
		rainHeight = null;

		tntAnim = null;
		maxStoneImage = null;

		flaxyAnim = null;

		enemiesAnim = null;
		specialsAnim = null;

		enemies = null;
		specials = null;

		isNewRecord = false;

		closeLevelData();

		MainCanvas.stopSound();
		System.gc();
	}


	void nextLevel()
	{
		MainCanvas.nextLevel();
	}


	/**
	 * Soft key 2 or back opens the in-game menu, but only once ready; before that it is swallowed.
	 * Soft key 1 stores a record once a nickname has been typed. On the result table, other keys
	 * skip the countdown: to the next level with lives left, else to game over.
	 */
	public void actionKeyPressed(int keyCode)
	{
		if( (keyCode == MainCanvas.actSOFT2 || keyCode == MainCanvas.actBACK) && !endTable)
		{
			if(ready)
			{
				MainCanvas.gameStage = 0;
				MainCanvas.showMenu(MainCanvas.inGameMenu, null, 0);
			}
			return;
		}

		if(keyCode == MainCanvas.actSOFT1 && isNewRecordTable && MainCanvas.canvas.NickClass.getVisibleText().length() > 0)
		{
			addNewRecord();
			return;	
		}

		if(endTable && !isNewRecordTable)
		{
			if(lives > 0)
				nextLevel();
			else
				MainCanvas.gameOver(isNewRecord);
		}		
	}

	/**
	 * The first key release after loading reaches 1024 starts the game and its music; later
	 * releases do nothing here.
	 */
	public void actionKeyReleased(int keyCode)
	{
		if(fLoading >= 1024 && !ready)
		{
			ready = true;

			resumeSound();
		}
	}

	public boolean isReady()
	{
		return ready;
	}

	public void resumeSound()
	{
		MainCanvas.playSound(0, true);
	}

	/**
	 * Only a request longer than the remaining vibration gets through: with 250 left, a 200
	 * request is ignored and a 300 request restarts it.
	 */
	public static void vibrate(int time)
	{
		if(time > vibraTime)
		{
			MainCanvas.vibrate(time);
			vibraTime = time;
		}
	}

	public int getScore()
	{
		return score;
	}

	public void setScore(int newScore)
	{
		score = newScore;
	}

	/**
	 * Relies on the record table being sorted from high to low: beating the last entry earns a
	 * place, beating the first is a new best, and an equal score earns neither.
	 */
	private void checkNewRecord()
	{
		isNewRecord = MainCanvas.recordValues[MainCanvas.recordValues.length - 1] < score;
		isNewRealRecord = MainCanvas.recordValues[0] < score;
		isNewRecordTable = isNewRecord;
	}

	/**
	 * Inserts below every entry with an equal or higher value, shifting later entries down by one
	 * and dropping the last. For values 900, 500 and 100 and a score of 500, the search stops at
	 * index 2 and the 100 is replaced.
	 */
	private void addNewRecord(String name, int score)
	{
		// Find place of new record
		int i = 0;
		while(i < MainCanvas.recordNames.length && score <= MainCanvas.recordValues[i])
			i++;

		// Copy all record and add new one
		for(int j = MainCanvas.recordNames.length - 1; j > i; j--)
		{
			MainCanvas.recordNames[j] = MainCanvas.recordNames[j - 1];
			MainCanvas.recordValues[j] = MainCanvas.recordValues[j - 1];
			MainCanvas.recordValuesString[j] = MainCanvas.recordValuesString[j - 1];
			MainCanvas.recordHuman[j] = MainCanvas.recordHuman[j - 1];
		}

		MainCanvas.recordNames[i] = name;
		MainCanvas.recordValues[i] = score;
		MainCanvas.recordHuman[i] = true;

		sb.delete(0, sb.length());
		sb.append(score);

		MainCanvas.recordValuesString[i] = sb.toString();

		// While lives remain, the saved level is the next one, so a stored game resumes after this
		// level; the counter is put back once saved.
		if(lives > 0)
			MainCanvas.levelNumber++;
		save();
		if(lives > 0)
			MainCanvas.levelNumber--;
	}


	/**
	 * Stores the typed nickname with the current score and closes the nickname entry, which lets
	 * the result table count down again in myAction.
	 */
	protected void addNewRecord()
	{
		addNewRecord(MainCanvas.canvas.NickClass.getVisibleText(), score);

		MainCanvas.enterNick = false;
		isNewRecordTable = false;
	}

	/**
	 * Copies lives, energy, coins, score and the key flag as 1 or 0 into MainCanvas fields and
	 * asks MainCanvas to persist them; load does the reverse.
	 */
	private void save()
	{
		MainCanvas.rmsLives = lives;
		MainCanvas.rmsEnergy = energy;
		MainCanvas.rmsCoins = coins;
		MainCanvas.rmsScore = score;
		if(hasKey)
			MainCanvas.rmsKey = 1;
		else
			MainCanvas.rmsKey = 0;

		MainCanvas.save();
	}

	public void load(int _lives, int _energy, int _coins, int _score, int _key)
	{
		lives = _lives;
		energy = _energy;
		coins = _coins;
		score = _score;
		hasKey = _key == 1;
	}

	/**
	 * Builds the game-over table: the new-record text when the top score was beaten, else game
	 * over, then the score. When the score made the table, the nickname prompt lines are prepared
	 * and nickname entry is switched on.
	 */
	protected void createEndTable()
	{
		checkNewRecord();

		endTable = true;
		endTableTime = 5000;

		sb.delete(0, sb.length());
		sb.append(score);

		if(isNewRealRecord)
			endText[0] = BPFontReader.getStringFromOffsets(TEXT_NEW_RECORD);
		else
			endText[0] = BPFontReader.getStringFromOffsets(TEXT_GAME_OVER);
		endText[1] = "";
		endText[2] = BPFontReader.getStringFromOffsets(TEXT_SCORE);
		endText[3] = sb.toString();

		if(isNewRecordTable)
		{
			endText2[0] = "";
			endText2[1] = BPFontReader.getStringFromOffsets(TEXT_ENTER_NICK);
			endText2[2] = "";
			endText2[3] = "";

			MainCanvas.enterNick = true;
		}
	}

	/**
	 * Advances the player by one step: the death fall and life loss, the idle bubble, jump start
	 * and hold, gravity, rising against ceilings, horizontal speed and facing, wall collisions and
	 * push-out, then falling and landing. Rising is resolved before the horizontal move and
	 * falling after it, each with its own collision test.
	 */
	protected void updatePlayer(int delta)
	{
		fPlayerPrevPosX = fPlayerPosX;
		fPlayerPrevPosY = fPlayerPosY;

		playerBubbleTime -= delta;

		if(playerBubbleTime < 0)
			playerBubbleTime = 0;

		if(!isDieing && gameTime > LEVEL_TIME * TIME_TIME)
			kill();

		int playerNewAnim = playerActiveAnim;

		playerAnimTime += delta;

		// A dying body falls under gravity, capped at KILLED_SPEED, and moves with no collision
		// test.
		if(isDieing)
		{
			fPlayerVY -= PLAYER_GRAVITY * delta;
			if(-fPlayerVY > KILLED_SPEED * BIT_MOVE_VALUE)
				fPlayerVY = -KILLED_SPEED * BIT_MOVE_VALUE;
			fPlayerPosX += fPlayerVX * delta / BIT_MOVE_VALUE;
			fPlayerPosY += fPlayerVY * delta / BIT_MOVE_VALUE;
		}

		// Below the bottom of the level, more than one player height under Y 0, a life is lost. A
		// fall without a prior kill still vibrates; with lives left the hearts refill and the
		// level restarts, otherwise the game-over table opens, and the new state is saved either
		// way.
		if(fPlayerPosY < - playerHeight)
		{
			if(!isDieing)
				vibrate(300);

			lives--;
			if(lives > 0)
			{
				energy = 4;
				MainCanvas.restartLevel();
				save();
			}
			else
			{
				createEndTable();
				save();
			}

			return;
		}

		if(isDieing)
			return;

		// After 5000 of idling the question bubble shows: a closed bubble restarts from full time,
		// and one below half time is lifted back to half, so it keeps showing its content while
		// the idling lasts.
		if(idleTime > 5000)
		{
			playerBubbleType = BUBBLE_WHAT;
			if(playerBubbleTime == 0)
				playerBubbleTime = BUBBLE_TIME;
			else
			if(playerBubbleTime < BUBBLE_TIME / 2)
				playerBubbleTime = BUBBLE_TIME / 2;
		}

		if(!actUp)
			isPlayerJumpAllowed = true;

		// While a jump holds, upward speed stays at least PLAYER_JUMPING_SPEED; releasing up or
		// reaching playerMaxJumpTime ends it and blocks a new jump until up is released.
		if(isPlayerJumping)
		{
			playerJumpTime += delta;
			if(fPlayerVY < PLAYER_JUMPING_SPEED * BIT_MOVE_VALUE)
				fPlayerVY = PLAYER_JUMPING_SPEED * BIT_MOVE_VALUE;

			if(playerJumpTime >= playerMaxJumpTime || !actUp)
			{
				isPlayerJumping = false;
				isPlayerJumpAllowed = false;
			}
		}
		else
		if(actUp && isPlayerOnFloor && isPlayerJumpAllowed)
		{
			isPlayerJumping = true;
			lastJumpfPosX = fPlayerPosX;

			if(fPlayerVY < PLAYER_JUMPING_SPEED * BIT_MOVE_VALUE)
				fPlayerVY = PLAYER_JUMPING_SPEED * BIT_MOVE_VALUE;

			// Standing still gives 270; a horizontal speed of PLAYER_MAX_SPEED * BIT_MOVE_VALUE
			// gives 270 + 90 = 360, and half that speed gives 315.
			playerMaxJumpTime = PLAYER_MAX_JUMP_TIME + PLAYER_JUMP_TIME_BONUS * Math.abs(fPlayerVX) / (PLAYER_MAX_SPEED * BIT_MOVE_VALUE);
			playerJumpTime = 0;
		}

		if(!isPlayerJumping && (!playerOutOfScreenAllowed || fPlayerPosX > 0))
		{
			fPlayerVY -= PLAYER_GRAVITY * delta;
			if(-fPlayerVY > MAX_DESCENT_SPEED * BIT_MOVE_VALUE)
				fPlayerVY = -MAX_DESCENT_SPEED * BIT_MOVE_VALUE;
		}

		// Rising: the column through the player's centre, from just above the head to the head's
		// new height, is tested for a ceiling. On a hit the jump ends, upward speed drops to zero,
		// specials at the collision point react, and the head is set just under the blocking cell.
		int fNewPosY = fPlayerPosY + fPlayerVY * delta / BIT_MOVE_VALUE;
		int fPosX = fPlayerPosX + playerWidth / 2;
		if(fNewPosY != fPlayerPosY && fPlayerVY > 0)
		{
			isPlayerOnFloor = false;
			playerNewAnim = PLAYER_ANIM_JUMP;

			int fNewPosY2 = fNewPosY + playerHeight - 1;
			if(isCollide(fPosX, fPlayerPosY + playerHeight - 1 + 1, fPosX, fNewPosY2, COLLIDE_TYPE_DOWN))
			{
				isPlayerJumping = false;
				isPlayerJumpAllowed = false;
				fPlayerVY = 0;

				updateSpecialsFromCollision(COLLIDE_TYPE_DOWN);

				fPlayerPosY = (collisionY / BIT_MOVE_VALUE << BIT_MOVE) - playerHeight;
			}
			else
			 fPlayerPosY = fNewPosY;
		}


		int playerMaxSpeed = PLAYER_MAX_SPEED;
		if(actWalk)
			playerMaxSpeed /= 2;


		// Holding one direction while the speed does not point against it accelerates toward the
		// cap; on the floor the animation is walk up to PLAYER_MAX_SPEED << 9 and run above it,
		// and the facing follows the key.
		if(actRight && !actLeft && fPlayerVX >= 0)
		{
			if(fPlayerVX < playerMaxSpeed << BIT_MOVE)
			{
				fPlayerVX += PLAYER_ACCELERATE * delta;
				if(fPlayerVX > playerMaxSpeed << BIT_MOVE)
					fPlayerVX = playerMaxSpeed << BIT_MOVE;
			}

			if(isPlayerOnFloor)
			{
				if(fPlayerVX <= PLAYER_MAX_SPEED << 9)
					playerNewAnim = PLAYER_ANIM_WALK;
				else
					playerNewAnim = PLAYER_ANIM_RUN;

				isPlayerTurnRight = 1;
			}
		} 
		else
		if(!actRight && actLeft && fPlayerVX <= 0)
		{
			if(-fPlayerVX < playerMaxSpeed << BIT_MOVE)
			{
				fPlayerVX -= PLAYER_ACCELERATE * delta;
				if(-fPlayerVX > playerMaxSpeed << BIT_MOVE)
					fPlayerVX = -playerMaxSpeed << BIT_MOVE;
			}

			if(isPlayerOnFloor)
			{
				if(fPlayerVX >= -PLAYER_MAX_SPEED << 9)
					playerNewAnim = PLAYER_ANIM_WALK;
				else
					playerNewAnim = PLAYER_ANIM_RUN;

				isPlayerTurnRight = 0;
			}
		}
		else
		if(fPlayerVX > 0)
		{
			fPlayerVX -= PLAYER_BREAKING * delta;

			if(isPlayerOnFloor)
			{
				if(!actRight && actLeft)
					playerNewAnim = PLAYER_ANIM_BREAKING;
				else
				if(fPlayerVX <= PLAYER_MAX_SPEED << 9)
					playerNewAnim = PLAYER_ANIM_WALK;
				else
					playerNewAnim = PLAYER_ANIM_RUN;
				isPlayerTurnRight = 1;
			}

			if(fPlayerVX <= 0)
			{
				if(!actRight && actLeft)
				{
					if(isPlayerOnFloor)
					{
						playerNewAnim = PLAYER_ANIM_WALK;
						isPlayerTurnRight = 0;
					}
				}
				else
				{
					fPlayerVX = 0;
					if(isPlayerOnFloor)
					 playerNewAnim = PLAYER_ANIM_IDLE;
				}
			}
		} 
		else
		if(fPlayerVX < 0)
		{
			fPlayerVX += PLAYER_BREAKING * delta;

			if(isPlayerOnFloor)
			{
				if(actRight && !actLeft)
					playerNewAnim = PLAYER_ANIM_BREAKING;
				else
				if(fPlayerVX >= -PLAYER_MAX_SPEED << 9)
					playerNewAnim = PLAYER_ANIM_WALK;
				else
					playerNewAnim = PLAYER_ANIM_RUN;

				isPlayerTurnRight = 0;
			}

			if(fPlayerVX >= 0)
			{
				if(actRight && !actLeft)
				{
					if(isPlayerOnFloor)
					{
						playerNewAnim = PLAYER_ANIM_WALK;
						isPlayerTurnRight = 1;
					}
				}
				else
				{
					fPlayerVX = 0;
					if(isPlayerOnFloor)
						playerNewAnim = PLAYER_ANIM_IDLE;
				}
			}
		}

		// The level's first cell and the edge one cell short of its end are hard limits unless
		// playerOutOfScreenAllowed. Walls are tested along the player's bottom row at the leading
		// edge; a hit stops the player, lets specials at the collision point react, and eases the
		// player back at pushing speed, never past the cell edge next to the wall.
		if(fPlayerVX != 0)
		{
			int fNewPosX1 = fPlayerPosX + fPlayerVX * delta / BIT_MOVE_VALUE; 
			// A speed too small to change the position this step counts as standing.
			if(fNewPosX1 != fPlayerPosX)
			{
				int fNewPosX2 = fNewPosX1 + playerWidth - 1;

				if(fNewPosX1 < 1 * BIT_MOVE_VALUE && !playerOutOfScreenAllowed)
				{
					fPlayerPosX = 1 * BIT_MOVE_VALUE;
					fPlayerVX = 0;
					playerNewAnim = PLAYER_ANIM_IDLE;
				}
				else
				if(fNewPosX1 + playerWidth >= (levelWidth * BOARD_WIDTH - 1) * BIT_MOVE_VALUE && !playerOutOfScreenAllowed)
				{
					fPlayerPosX = (levelWidth * BOARD_WIDTH - 1) * BIT_MOVE_VALUE - playerWidth;
					fPlayerVX = 0;
					playerNewAnim = PLAYER_ANIM_IDLE;
				}
				else
				if(isCollide(fPlayerPosX + playerWidth - 1, fPlayerPosY, fNewPosX2, fPlayerPosY, COLLIDE_TYPE_LEFT) && fPlayerVX > 0)
				{
					fPlayerVX = 0;
					playerNewAnim = PLAYER_ANIM_IDLE;

					updateSpecialsFromCollision(COLLIDE_TYPE_LEFT);

					int fPlayerPosX2 = (collisionX / BIT_MOVE_VALUE << BIT_MOVE) - playerWidth;

					fPlayerPosX -= PLAYER_PUSHING_SPEED * delta;
					if(fPlayerPosX < fPlayerPosX2)
						fPlayerPosX = fPlayerPosX2;
				}
				else
				if(isCollide(fPlayerPosX, fPlayerPosY, fNewPosX1, fPlayerPosY, COLLIDE_TYPE_RIGHT) && fPlayerVX < 0)
				{
					fPlayerVX = 0;
					playerNewAnim = PLAYER_ANIM_IDLE;

					updateSpecialsFromCollision(COLLIDE_TYPE_RIGHT);

					int fPlayerPosX2 = (collisionX / BIT_MOVE_VALUE + 1) << BIT_MOVE;

					fPlayerPosX += PLAYER_PUSHING_SPEED * delta;
					if(fPlayerPosX > fPlayerPosX2)
						fPlayerPosX = fPlayerPosX2;
				}
				else
					fPlayerPosX = fNewPosX1;
			} else
				playerNewAnim = PLAYER_ANIM_IDLE;

		}

		// At rest, a player overlapping a wall on exactly one side is nudged away at pushing speed
		// toward the nearest cell edge, and the new spot is checked against the wall on the other
		// side; overlapping on both sides leaves it in place.
		if(fPlayerVX == 0)
		{
			boolean leftCollide = isPointCollide(fPlayerPosX + playerWidth - 1, fPlayerPosY, COLLIDE_TYPE_LEFT);
			boolean rightCollide = isPointCollide(fPlayerPosX, fPlayerPosY, COLLIDE_TYPE_RIGHT);

			if(leftCollide & !rightCollide)
			{
				int fPlayerPosX2 = (fPlayerPosX / BIT_MOVE_VALUE + 1) << BIT_MOVE;
				fPlayerPosX2 -= playerWidth;

				int fPlayerPosXP = fPlayerPosX - PLAYER_PUSHING_SPEED * delta;
				if(fPlayerPosXP < fPlayerPosX2)
					fPlayerPosXP = fPlayerPosX2;

				if(isPointCollide(fPlayerPosXP, fPlayerPosY, COLLIDE_TYPE_RIGHT))
					fPlayerPosX = (fPlayerPosXP / BIT_MOVE_VALUE) + 1 << BIT_MOVE;
				else
					fPlayerPosX = fPlayerPosXP;
			}

			if(!leftCollide & rightCollide)
			{
				int fPlayerPosX2 = (fPlayerPosX / BIT_MOVE_VALUE) + 1 << BIT_MOVE;

				int fPlayerPosXP = fPlayerPosX + PLAYER_PUSHING_SPEED * delta;
				if(fPlayerPosXP > fPlayerPosX2)
					fPlayerPosXP = fPlayerPosX2;

				if(isPointCollide(fPlayerPosXP + playerWidth - 1, fPlayerPosY, COLLIDE_TYPE_LEFT))
					fPlayerPosX = ((fPlayerPosXP + playerWidth - 1) / BIT_MOVE_VALUE << BIT_MOVE) - playerWidth;
				else
					fPlayerPosX = fPlayerPosXP;
			}
		}

		// Falling: the centre column is tested from the cell floor under the feet, or the feet
		// themselves when the move stays above that floor, down to the new feet height. A landing
		// only counts when the player's current cell is above the hit cell; it zeroes fall speed
		// and descent time, ends a jump or fall animation, lets specials react, and sets the feet
		// on top of that cell.
		fNewPosY = fPlayerPosY + fPlayerVY * delta / BIT_MOVE_VALUE;
		fPosX = fPlayerPosX + playerWidth / 2;
		if(fNewPosY != fPlayerPosY && fPlayerVY < 0)
		{
			int fZeroPosY = ((fPlayerPosY / BIT_MOVE_VALUE) << BIT_MOVE);
			if(fZeroPosY < fNewPosY)
				fZeroPosY = fPlayerPosY;

			boolean collide = isCollide(fPosX, fZeroPosY - 1, fPosX, fNewPosY, COLLIDE_TYPE_UP);
			if(collide  && fPlayerPosY / BIT_MOVE_VALUE > collisionY / BIT_MOVE_VALUE)
			{
				isPlayerOnFloor = true;

				fPlayerVY = 0;
				playerDescentTime = 0;

				if(playerActiveAnim == PLAYER_ANIM_JUMP || playerActiveAnim == PLAYER_ANIM_DESCENT)
				 playerNewAnim = PLAYER_ANIM_IDLE;

				updateSpecialsFromCollision(COLLIDE_TYPE_UP);

				fPlayerPosY = (collisionY / BIT_MOVE_VALUE + 1) << BIT_MOVE;
			} else
			{
				fPlayerPosY = fNewPosY;
				playerDescentTime += delta;
				playerNewAnim = PLAYER_ANIM_DESCENT;
				isPlayerOnFloor = false;
			}
		}

		if(!isPlayerOnFloor)
			idleTime = 0;

		if(immortalTime > 0)
		{
			immortalTime -= delta;
			if(immortalTime < 0)
				immortalTime = 0;
		}

		// Restarting playerAnimTime on each state change makes a new animation start from time
		// zero.
		if(playerNewAnim != playerActiveAnim)
		{
			playerAnimTime = 0;
			playerActiveAnim = playerNewAnim;
		}
	}


	/**
	 * Eases the camera toward a point ahead of the player and turns it into pixel scroll values
	 * plus shake. The target puts the player's centre 70 pixels from the left edge when facing
	 * right, 105 when facing left, and the feet 104 pixels above the bottom; firstTime snaps to
	 * it. Hard rules then keep the whole player on screen and the view inside the level, at least
	 * one cell from its left, right and bottom edges.
	 */
	protected void updateCamera(int delta, boolean firstTime)
	{
		if(isDieing)
			return;

		int fCameraNewPosX, fCameraNewPosY;
		if(isPlayerTurnRight == 1)
			fCameraNewPosX = fPlayerPosX + playerWidth / 2 - (70 * BIT_MOVE_VALUE) / sectorWidth;
		else
			fCameraNewPosX = fPlayerPosX + playerWidth / 2 - (105 * BIT_MOVE_VALUE) / sectorWidth;

		fCameraNewPosY = fPlayerPosY - (104 * BIT_MOVE_VALUE) / sectorHeight;

		if(!firstTime)
		{
			if(fCameraPosX < fCameraNewPosX)
			{
				fCameraPosX += CAMERA_SPEED * delta;
				if(fCameraPosX > fCameraNewPosX)
					fCameraPosX = fCameraNewPosX;
			}
			if(fCameraPosX > fCameraNewPosX)
			{
				fCameraPosX -= CAMERA_SPEED * delta;
				if(fCameraPosX < fCameraNewPosX)
					fCameraPosX = fCameraNewPosX;
			}

			if(fCameraPosY < fCameraNewPosY)
			{
				fCameraPosY += CAMERA_SPEED * delta;
				if(fCameraPosY > fCameraNewPosY)
					fCameraPosY = fCameraNewPosY;
			}
			if(fCameraPosY > fCameraNewPosY)
			{
				fCameraPosY -= CAMERA_SPEED * delta;
				if(fCameraPosY < fCameraNewPosY)
					fCameraPosY = fCameraNewPosY;
			}

		} else
		{
			fCameraPosX = fCameraNewPosX;
			fCameraPosY = fCameraNewPosY;
		}

		if(fPlayerPosX < fCameraPosX)
			fCameraPosX = fPlayerPosX;
		if(fPlayerPosY < fCameraPosY)
			fCameraPosY = fPlayerPosY;

		if(fPlayerPosX + playerWidth > fCameraPosX + (SCREEN_WIDTH * BIT_MOVE_VALUE) / sectorWidth)
			fCameraPosX = fPlayerPosX + playerWidth - (SCREEN_WIDTH * BIT_MOVE_VALUE) / sectorWidth;

		if(fPlayerPosY + playerHeight > fCameraPosY + (SCREEN_HEIGHT * BIT_MOVE_VALUE) / sectorHeight)
			fCameraPosY = fPlayerPosY + playerHeight - (SCREEN_HEIGHT * BIT_MOVE_VALUE) / sectorHeight;

		if(fCameraPosX < 1 * BIT_MOVE_VALUE)
			fCameraPosX = 1 * BIT_MOVE_VALUE;

		int maxX = levelWidth * BOARD_WIDTH * BIT_MOVE_VALUE - (SCREEN_WIDTH * BIT_MOVE_VALUE) / sectorWidth;
		if(fCameraPosX > maxX - 1 * BIT_MOVE_VALUE)
			fCameraPosX = maxX - 1 * BIT_MOVE_VALUE;

		if(fCameraPosY < 1 * BIT_MOVE_VALUE)
			fCameraPosY = 1 * BIT_MOVE_VALUE;

		// Fixed-point cells back to pixels: times the sector size, then shifted right by BIT_MOVE.
		screenPositionX = (fCameraPosX * sectorWidth) >> BIT_MOVE;
		screenPositionY = (fCameraPosY * sectorHeight) >> BIT_MOVE;

		// Strong shake: offsets follow cos of the remaining time on X and sin of twice it on Y,
		// scaled by two thirds of the sector size over BIT_MOVE_VALUE, and fade linearly over the
		// last 500, so with 250 left they are halved.
		if(shakingTime > 0)
		{
			shakingTime -= delta;
			if(shakingTime < 0)
				shakingTime = 0;

			int shakeX = cos(shakingTime) * sectorWidth * 2 / (3 * BIT_MOVE_VALUE);
			int shakeY = sin(shakingTime * 2) * sectorHeight * 2 / (3 * BIT_MOVE_VALUE);

			if(shakingTime < 500)
			{
				shakeX = (shakeX * shakingTime) / 500;
				shakeY = (shakeY * shakingTime) / 500;
			}

			screenPositionX += shakeX;
			screenPositionY += shakeY;
		}

		// Light shake moves only Y and has no fade-out.
		if(littleShakingTime > 0)
		{
			littleShakingTime -= delta;
			if(littleShakingTime < 0)
				littleShakingTime = 0;

			screenPositionY  += (sin(littleShakingTime) * sectorHeight) / (3 * BIT_MOVE_VALUE);
		}
	}


	/**
	 * First live special in exactly this cell, or null.
	 */
	public static Special findSpecial(int cellX, int cellY)
	{
		for(int i = 0; i < specials.length; i++)
			if(specials[i].isAlive() && cellX == specials[i].getCellX() && cellY == specials[i].getCellY())
			{
				return specials[i];
			}
		return null;
	}

	/**
	 * Collects live specials in the 3 by 3 cells around the given one into the shared specGroup
	 * from index 0; no count is returned, and the next call reuses the array.
	 */
	public static Special[] findSpecialGroup(int cellX, int cellY)
	{
		int cellX1 = cellX - 1;
		int cellY1 = cellY - 1;
		int cellX2 = cellX + 1;
		int cellY2 = cellY + 1;

		int found = 0;

		for(int i = 0; i < specials.length; i++)
			if(specials[i].isAlive() && specials[i].getCellX() >= cellX1 && specials[i].getCellY() >= cellY1 && specials[i].getCellX() <= cellX2 && specials[i].getCellY() <= cellY2)
			{
				specGroup[found] = specials[i];
				found++;
			}

		return specGroup;
	}


	/**
	 * Activates every live, collision-reactive special whose rectangle holds the last collision
	 * point, passing the collision side, for example COLLIDE_TYPE_DOWN when the player's head hits
	 * it while rising.
	 */
	private void updateSpecialsFromCollision(int collType)
	{
		if(specials == null)
			return;

		for(int i = 0; i < specials.length; i++)
		{
			if(specials[i].isAlive() && specials[i].canBeActivatedFromCollision())
			{
				int specialX1 = specials[i].getfPosX();
				int specialY1 = specials[i].getfPosY();
				int specialX2 = specialX1 + specials[i].getWidth() - 1;
				int specialY2 = specialY1 + specials[i].getHeight() - 1;

				if(isPointInRect(collisionX, collisionY, specialX1, specialY1, specialX2, specialY2))
					specials[i].activateFromCollision(collType);
			}
		}
	}


	/**
	 * Resolves contacts of the living player with specials, enemies, hurting particles and the
	 * exit. Only objects overlapping the visible area are tested, and the player box spans both
	 * the previous and current position, so a fast move is not missed. Overlap means any corner of
	 * either rectangle lies inside the other, and the object's own collideConfirm decides last.
	 */
	private void updateContacts()
	{
		if(isDieing)
			return;

		int playerX2 = fPlayerPosX + playerWidth - 1;
		int playerY2 = fPlayerPosY + playerHeight - 1;
		int screenPosX1 = (screenPositionX << BIT_MOVE) / sectorWidth;
		int screenPosY1 = (screenPositionY << BIT_MOVE) / sectorHeight;
		int screenPosX2 = screenPosX1 + (SCREEN_WIDTH * BIT_MOVE_VALUE) / sectorWidth;
		int screenPosY2 = screenPosY1 + (SCREEN_HEIGHT * BIT_MOVE_VALUE) / sectorHeight;

		int fPlayerPrevX2 = fPlayerPrevPosX + playerWidth - 1;
		int fPlayerPrevY2 = fPlayerPrevPosY + playerHeight - 1;

		int fPlayerBoxX1 = Math.min(fPlayerPosX, fPlayerPrevPosX);
		int fPlayerBoxY1 = Math.min(fPlayerPosY, fPlayerPrevPosY);
		int fPlayerBoxX2 = Math.max(playerX2, fPlayerPrevX2);
		int fPlayerBoxY2 = Math.max(playerY2, fPlayerPrevY2);


		for(int i = 0; i < specials.length; i++)
		{
			if(specials[i].isAlive() && (specials[i].canBeActivatedByPlayer() || specials[i].canKill()))
			{
				int specialX1 = specials[i].getfPosX();
				int specialY1 = specials[i].getfPosY();
				int specialX2 = specialX1 + specials[i].getWidth() - 1;
				int specialY2 = specialY1 + specials[i].getHeight() - 1;


				if(specialX2 >= screenPosX1 && specialX1 < screenPosX2 && specialY2 >= screenPosY1 && specialY1 < screenPosY2)
				if(
				(isPointInRect(fPlayerBoxX1, fPlayerBoxY1, specialX1, specialY1, specialX2, specialY2)) ||
				(isPointInRect(fPlayerBoxX2, fPlayerBoxY1, specialX1, specialY1, specialX2, specialY2)) ||
				(isPointInRect(fPlayerBoxX2, fPlayerBoxY2, specialX1, specialY1, specialX2, specialY2)) ||
				(isPointInRect(fPlayerBoxX1, fPlayerBoxY2, specialX1, specialY1, specialX2, specialY2)) ||

				(isPointInRect(specialX1, specialY1, fPlayerBoxX1, fPlayerBoxY1, fPlayerBoxX2, fPlayerBoxY2)) ||
				(isPointInRect(specialX2, specialY1, fPlayerBoxX1, fPlayerBoxY1, fPlayerBoxX2, fPlayerBoxY2)) ||
				(isPointInRect(specialX2, specialY2, fPlayerBoxX1, fPlayerBoxY1, fPlayerBoxX2, fPlayerBoxY2)) ||
				(isPointInRect(specialX1, specialY2, fPlayerBoxX1, fPlayerBoxY1, fPlayerBoxX2, fPlayerBoxY2))
				)
					if(specials[i].collideConfirm(fPlayerPosX, fPlayerPosY, playerX2, playerY2))
					{
						// Specials that can kill do so only when isKill agrees; any other touched
						// special is activated.
						if(specials[i].canKill())
						{
							if(specials[i].isKill(fPlayerPosX, fPlayerPosY, playerX2, playerY2))
								kill();
						}
						else
						{
							specials[i].activate(true);
						}	
					}
			}
		}

		for(int i = 0; i < enemies.length; i++)
		{
			if(enemies[i].isAlive())
			{
				int enemyX1 = enemies[i].getfPosX();
				int enemyY1 = enemies[i].getfPosY();
				int enemyX2 = enemyX1 + enemies[i].getWidth() - 1;
				int enemyY2 = enemyY1 + enemies[i].getHeight() - 1;

				if(enemyX2 >= screenPosX1 && enemyX1 < screenPosX2 && enemyY2 >= screenPosY1 && enemyY1 < screenPosY2)
				if( 
				(isPointInRect(fPlayerBoxX1, fPlayerBoxY1, enemyX1, enemyY1, enemyX2, enemyY2)) ||
				(isPointInRect(fPlayerBoxX2, fPlayerBoxY1, enemyX1, enemyY1, enemyX2, enemyY2)) ||
				(isPointInRect(fPlayerBoxX2, fPlayerBoxY2, enemyX1, enemyY1, enemyX2, enemyY2)) ||
				(isPointInRect(fPlayerBoxX1, fPlayerBoxY2, enemyX1, enemyY1, enemyX2, enemyY2)) ||

				(isPointInRect(enemyX1, enemyY1, fPlayerBoxX1, fPlayerBoxY1, fPlayerBoxX2, fPlayerBoxY2)) ||
				(isPointInRect(enemyX2, enemyY1, fPlayerBoxX1, fPlayerBoxY1, fPlayerBoxX2, fPlayerBoxY2)) ||
				(isPointInRect(enemyX2, enemyY2, fPlayerBoxX1, fPlayerBoxY1, fPlayerBoxX2, fPlayerBoxY2)) ||
				(isPointInRect(enemyX1, enemyY2, fPlayerBoxX1, fPlayerBoxY1, fPlayerBoxX2, fPlayerBoxY2))
				)
					if(enemies[i].collideConfirm(fPlayerPosX, fPlayerPosY, playerX2, playerY2))
					{
						// A stomp needs more than DESCENT_TIME_TO_HIT of falling: a confirmed hit
						// damages the enemy, bounces the player up and restarts the descent timer.
						// Otherwise, unless immortal, the player is hurt and thrown back by
						// reversing horizontal speed.
						if(playerDescentTime > DESCENT_TIME_TO_HIT)
						{
							if(enemies[i].hitConfirm(fPlayerPosX, fPlayerPosY, playerX2, playerY2))
							{
								enemies[i].die();

								if(fPlayerVY < HIT_SOMEONE_SPEED << BIT_MOVE)
									fPlayerVY = HIT_SOMEONE_SPEED << BIT_MOVE;
								playerDescentTime = 0;

								// Once the boss is no longer alive after a stomp, its key is
								// centred horizontally over the boss at a height of 20 cells and
								// made movable.
								if(enemies[i].getType() == Enemy.TYPE_BOSS && !enemies[i].isAlive())
								{
									for(int j = 0; j < specials.length; j++)
										if(specials[j].getType() == Special.TYPE_KEY)
										{
											int x = enemies[i].getfPosX() + (enemies[i].getWidth() - specials[j].getWidth()) / 2;
											specials[j].setfPos(x, 20 << BIT_MOVE);
											specials[j].setKeyMovable(true);
										}
								}
							}
						} else
						if(immortalTime == 0)
						{
							hit();
							fPlayerVX = -fPlayerVX;
						}
					}
			}
		}

		// Particles that can hit only hurt while the player is not immortal, and the hit does not
		// remove them.
		if(immortalTime == 0)
		{
			for(int i = 0; i < particles.length; i++)
			if(particles[i] != null && particles[i].getTimeToLive() > 0 && particles[i].canHit())
			{
				int particleX1 = particles[i].getfPosX();
				int particleY1 = particles[i].getfPosY();
				int particleX2 = particleX1 + particles[i].getWidth() - 1;
				int particleY2 = particleY1 + particles[i].getHeight() - 1;

				if(particleX2 >= screenPosX1 && particleX1 < screenPosX2 && particleY2 >= screenPosY1 && particleY1 < screenPosY2)
				if ( 
				(isPointInRect(fPlayerBoxX1, fPlayerBoxY1, particleX1, particleY1, particleX2, particleY2)) ||
				(isPointInRect(fPlayerBoxX2, fPlayerBoxY1, particleX1, particleY1, particleX2, particleY2)) ||
				(isPointInRect(fPlayerBoxX2, fPlayerBoxY2, particleX1, particleY1, particleX2, particleY2)) ||
				(isPointInRect(fPlayerBoxX1, fPlayerBoxY2, particleX1, particleY1, particleX2, particleY2)) ||

				(isPointInRect(particleX1, particleY1, fPlayerBoxX1, fPlayerBoxY1, fPlayerBoxX2, fPlayerBoxY2)) ||
				(isPointInRect(particleX2, particleY1, fPlayerBoxX1, fPlayerBoxY1, fPlayerBoxX2, fPlayerBoxY2)) ||
				(isPointInRect(particleX2, particleY2, fPlayerBoxX1, fPlayerBoxY1, fPlayerBoxX2, fPlayerBoxY2)) ||
				(isPointInRect(particleX1, particleY2, fPlayerBoxX1, fPlayerBoxY1, fPlayerBoxX2, fPlayerBoxY2))
				)
				{
					hit();
					fPlayerVX = -fPlayerVX;
				}
			}
		}

		// Exit box in fixed units: 2048 wide and high from the exit cell, one BIT_MOVE_VALUE
		// taller for a big exit; any player corner inside it counts.
		int exitX1 = exitPosX << BIT_MOVE;
		int exitY1 = exitPosY << BIT_MOVE;
		int exitX2 = exitX1 + 2048;
		int exitY2 = exitY1 + 2048;

		if(isBigExit)
			exitY2 += BIT_MOVE_VALUE;

		if(	(isPointInRect(fPlayerPosX, fPlayerPosY, exitX1, exitY1, exitX2, exitY2)) ||
			(isPointInRect(playerX2, fPlayerPosY, exitX1, exitY1, exitX2, exitY2)) ||
			(isPointInRect(playerX2, playerY2, exitX1, exitY1, exitX2, exitY2)) ||
			(isPointInRect(fPlayerPosX, playerY2, exitX1, exitY1, exitX2, exitY2))
		)
		{
			// Locked without the key: the key bubble opens, or is held at half time, the same way
			// as the idle bubble.
			if(isExitLock && !hasKey)
			{
				playerBubbleType = BUBBLE_KEY;
				if(playerBubbleTime == 0)
					playerBubbleTime = BUBBLE_TIME;
				else
				if(playerBubbleTime < BUBBLE_TIME / 2)
					playerBubbleTime = BUBBLE_TIME / 2;
			}
			else
			{
				// Level done: bonus is the remaining clock ticks, plus 10 per level coin, plus 500
				// per life, plus 30000 with a boss; 200 ticks, 4 coins and 3 lives give 200 + 40 +
				// 1500 = 1740. It is added to the score and saved with the next level number.
				endTable = true;
				endTableTime = 5000;

				int bonus = LEVEL_TIME - gameTime / TIME_TIME;
				bonus += levelCoins * 10;
				bonus += lives * 500;
				if(isBoss)
					bonus += 30000;

				sb.delete(0, sb.length());
				sb.append(bonus);

				endText[0] = BPFontReader.getStringFromOffsets(TEXT_LEVEL_DONE);
				endText[1] = "";
				endText[2] = BPFontReader.getStringFromOffsets(TEXT_BONUS);
				endText[3] = sb.toString();

				score += bonus;

				MainCanvas.levelNumber++;
				save();
				MainCanvas.levelNumber--;
			}
		}
	}


	/**
	 * Places a drop at a random height in the view when onScreen, used at level start, else at the
	 * top of the view, and at a random X over the view widened by 10 cells on each side; its
	 * length is reset to full.
	 */
	private void randomRain(int index, boolean onScreen)
	{
		int maxY = fCameraPosY + (SCREEN_HEIGHT * BIT_MOVE_VALUE) / sectorHeight;
		if(onScreen)
		{
			rainY[index] = MainCanvas.getRandom(fCameraPosY, maxY);
		} else
			rainY[index] = maxY;

		int x1 = fCameraPosX - 10 * BIT_MOVE_VALUE;
		int x2 = x1 + (SCREEN_WIDTH * BIT_MOVE_VALUE) / sectorWidth + 20 * BIT_MOVE_VALUE;

		rainX[index] = MainCanvas.getRandom(x1, x2);
		rainHeight[index] = RAIN_HEIGHT;
	}


	/**
	 * A drop whose streak is entirely below the view respawns at the top. Surfaces are tested only
	 * when the head crosses a cell boundary: a full-length drop passes through unless getRandom(0,
	 * 2) returns 0; otherwise the head stops on top of the surface and the length shrinks by the
	 * distance it would have gone, draining the streak into the ground until it respawns.
	 */
	private void updateRain(int delta)
	{
		for(int i = 0; i < rainX.length; i++)
		{
			int newY = rainY[i] - RAIN_DESCENT_SPEED * delta;
			if(newY < fCameraPosY - rainHeight[i])
				randomRain(i, false);
			else
			{
				if( (rainY[i] / BIT_MOVE_VALUE != newY / BIT_MOVE_VALUE) && (isCollide(rainX[i], rainY[i], rainX[i], newY, COLLIDE_TYPE_UP)) )
				{
					if(rainHeight[i] == RAIN_HEIGHT && MainCanvas.getRandom(0, 2) != 0)
					{
						rainY[i] = newY;
					} else
					{
						rainY[i] = (collisionY / BIT_MOVE_VALUE + 1) << BIT_MOVE;
						rainHeight[i] -= rainY[i] - newY;
						if(rainHeight[i] <= 0)
							randomRain(i, false);
					}
				}
				else
					rainY[i] = newY;
			}
		}
	}


	/**
	 * Ages live labels down to zero and moves them up by LABEL_SPEED * delta, 400 units at a delta
	 * of 100.
	 */
	void updateLabels(int delta)
	{
		for(int i = 0; i < label.length; i++)
		{
			if(label[i] != null && labelTimeToLive[i] > 0)
			{
				labelTimeToLive[i] -= delta;
				if(labelTimeToLive[i] < 0)
					labelTimeToLive[i] = 0;
				labelY[i] += LABEL_SPEED * delta;
			}
		}
	}



	/**
	 * Costs one heart unless no hearts are left or immortality runs: it vibrates, restarts the
	 * idle and descent timers, bounces the player up, and either kills on the last heart or starts
	 * IMMORTAL_TIME.
	 */
	public static void hit()
	{
		if(energy > 0 && immortalTime <= 0)
		{
			vibrate(200);

			idleTime = 0;

			playerDescentTime = 0;
			energy--;

			if(fPlayerVY < HIT_BY_SOMEONE_SPEED << BIT_MOVE)
				fPlayerVY = HIT_BY_SOMEONE_SPEED << BIT_MOVE;

			if(energy <= 0)
				kill();
			else
				immortalTime = IMMORTAL_TIME;
		}
	}


	/**
	 * Starts the death fall from any state: it vibrates, empties the hearts, launches the player
	 * upward at KILLED_SPEED with a small random sideways push, and sets isDieing so updatePlayer
	 * drops normal control.
	 */
	public static void kill()
	{
		vibrate(300);

		idleTime = 0;

		energy = 0;
		playerActiveAnim = PLAYER_ANIM_IDLE;

		fPlayerVY = KILLED_SPEED << BIT_MOVE;
		fPlayerVX += MainCanvas.getRandom(-2, 2) << BIT_MOVE;
		isDieing = true;
	}

	/**
	 * The 100th coin resets the counter to 0 and adds a life.
	 */
	public static void giveCoin()
	{
		coins++;
		if(coins >= 100)
		{
			coins = 0;
			lives++;
		}
	}

	/**
	 * Adds to the score and floats the amount as a label centred on the given rectangle; only 100,
	 * 200 and 2000 have label text.
	 */
	public static void giveScore(int addedScore, int posX, int posY, int width, int height)
	{
		score += addedScore;

		String text = null;

		if(addedScore == 100)
			text = "100";

		if(addedScore == 200)
			text = "200";

		if(addedScore == 2000)
			text = "2000";

		// Centring in fixed units: the text width in pixels is turned into cells and half the
		// spare width is added to posX; Y is centred the same way with the font height.
		int x = posX + (width - ((BPFontReader.getTextWidth(text, ALPHABET_IN_GAME, letterSpacing) << BIT_MOVE) / sectorWidth)) / 2;
		int y = posY + (height - ((BPFontReader.getFontHeightByAlphabetId(ALPHABET_IN_GAME) << BIT_MOVE) / sectorHeight)) / 2;

		createLabel(text, x, y);
	}

	/**
	 * Grants the key that unlocks the exit and floats the TEXT_GREAT string over the given
	 * rectangle.
	 */
	public static void giveKey(int posX, int posY, int width, int height)
	{
		hasKey = true;

		String text = BPFontReader.getStringFromOffsets(TEXT_GREAT);

		int x = posX + (width - ((BPFontReader.getTextWidth(text, ALPHABET_IN_GAME, letterSpacing) << BIT_MOVE) / sectorWidth)) / 2;
		int y = posY + (height - ((BPFontReader.getFontHeightByAlphabetId(ALPHABET_IN_GAME) << BIT_MOVE) / sectorHeight)) / 2;

		createLabel(text, x, y);
	}


	/**
	 * Only lengthens: a shake shorter than the time remaining is ignored.
	 */
	public static void shake(int time)
	{
		if(shakingTime < time)
			shakingTime = time;
	}

	public static void littleShake(int time)
	{
		if(littleShakingTime < time)
			littleShakingTime = time;
	}


	/**
	 * Picks a slot: slot 0 when empty or expired; otherwise the first later slot that is empty or
	 * expired, else the one with the least time left. For remaining times 500, 300, 800, 300 and
	 * all others alive and longer, slot 1 is taken. A slot's Particle is built on first use and
	 * afterwards recreated in place.
	 */
	public static void createParticle(int type, int subType, int timeToLive,
            int x, int y, int vx, int vy)
	{
		int best = 0;
		int bestTime = 0;

		if(particles[0] != null)
		{
			bestTime = particles[0].getTimeToLive();
			if(bestTime > 0)
			for(int i = 1; i < particles.length; i++)
			{
				int ttl = 0;
				if(particles[i] != null)
					ttl = particles[i].getTimeToLive();

				if(ttl <= 0)
				{
				 best = i;
				 break;
				}

				if(ttl < bestTime)
				{
					bestTime = ttl;
					best = i;
				}
			}
		}

		if(particles[best] == null)
			particles[best] = new Particle();

		particles[best].recreate(type, subType, timeToLive, x, y, vx, vy);

	}

	/**
	 * Same slot choice as createParticle over the label pool; the new label then lives 1000.
	 */
	public static void createLabel(String _label, int x, int y)
	{
		int best = 0;
		int bestTime = 0;

		if(label[0] != null)
		{
			bestTime = labelTimeToLive[0];
			if(bestTime > 0)
			for(int i = 1; i < label.length; i++)
			{
				int ttl = 0;
				if(label[i] != null)
					ttl = labelTimeToLive[i];

				if(ttl <= 0)
				{
				 best = i;
				 break;
				}

				if(ttl < bestTime)
				{
					bestTime = ttl;
					best = i;
				}
			}
		}
		
		label[best] = _label;
		labelX[best] = x;
		labelY[best] = y;
		labelTimeToLive[best] = 1000;

	}

	
	/**
	 * Fires the leftmost live TNT box, taking the highest one when several share that column; for
	 * boxes at cells (5, 2), (5, 4) and (7, 1) it picks (5, 4). Returns false when none is left.
	 */
	public static boolean detonate()
	{
		int bestX = levelWidth * PlatformGameEngine.BOARD_WIDTH;
		int bestY = - 1;
		Special best = null;

		for(int i = 0; i < specials.length; i++)
			if(specials[i].isAlive() && specials[i].getType() == Special.TYPE_BOX_TNT)
			{
				int x = specials[i].getCellX();
				int y = specials[i].getCellY();
				if(x < bestX)
				{
					bestX = x;
					bestY = y;
					best = specials[i];
				}
				else
				if(x == bestX && y > bestY)
				{
					bestX = x;
					bestY = y;
					best = specials[i];
				}
			}

		if(best != null)
		{
			best.activate(false);
			return true;
		}

		return false;
	}
	
	/**
	 * One simulation step in a fixed order: the player, then specials, enemies, particles and
	 * labels, so that contacts see every object at its new position; rain and then the camera come
	 * last.
	 */
	private void physic(int delta)
	{
		if(delta > GAME_SPEED) 
			delta = GAME_SPEED;

		updatePlayer(delta);

		for(int i = 0; i < specials.length; i++)
		 if(specials[i] != null)
		 specials[i].update(delta);

		for(int i = 0; i < enemies.length; i++)
		 enemies[i].update(delta);

		for(int i = 0; i < particles.length; i++)
		 if(particles[i] != null)
		 {
			particles[i].update(delta);
		 }

		updateLabels(delta);
		updateContacts();

		if(isRain)
			updateRain(delta);

		updateCamera(delta, false);
	}

	/**
	 * Only level 10 can set lockFps: true while some live stone is moving or was moving, otherwise
	 * false.
	 */
	private void checkLock()
	{
		boolean found = false;

		if(MainCanvas.levelNumber == 10)
		{
			for(int i = 0; i < specials.length; i++)
				if(specials[i].isAlive() && specials[i].getType() == Special.TYPE_STONE && (specials[i].isMoving() || specials[i].wasMoving()))
				{
					found = true;
					break;
				}
		}

		lockFps = found;
	}


	/**
	 * Per-frame entry: reads the keys unless the nickname entry is showing, then either steps the
	 * game when ready and no table is open, advancing the clock and the idle and vibration timers,
	 * or counts the result table down and leaves for the next level or game over when it runs out.
	 */
	public void myAction(int delta)
	{
		if(!isNewRecordTable)
		{
			actLeft  = MainCanvas.isActionKeyPressed(MainCanvas.actLEFT) || MainCanvas.isActionKeyPressed(MainCanvas.actUP_LEFT);
			actRight = MainCanvas.isActionKeyPressed(MainCanvas.actRIGHT) || MainCanvas.isActionKeyPressed(MainCanvas.actUP_RIGHT);
			actUp    = MainCanvas.isActionKeyPressed(MainCanvas.actUP) || MainCanvas.isActionKeyPressed(MainCanvas.actUP_LEFT) || MainCanvas.isActionKeyPressed(MainCanvas.actUP_RIGHT);

			// Fire jumps forward: it acts as up plus the direction the player faces.
			if(MainCanvas.isActionKeyPressed(MainCanvas.actFIRE))
			{
				actUp = true;
				if(isPlayerTurnRight == 1) 
					actRight = true;
				else
					actLeft = true;
			}
		}

		checkLock();


		if(!endTable && ready)
		{
			gameTime += delta;
			if(playerBubbleTime == 0)
			 idleTime += delta;

			vibraTime -= delta;

			if(vibraTime < 0)
				vibraTime = 0;

			if(actLeft || actRight || actUp)
				idleTime = 0;

			physic(delta);
		} else
		if(endTable && !isNewRecordTable)
		{
			endTableTime -= delta;
			if(endTableTime < 0)
			{
				endTableTime = 0;
				endTable = false;

				if(lives > 0)
					nextLevel();
				else
					MainCanvas.gameOver(isNewRecord);
			}
		}
	}


	/**
	 * Draws the player unless blinking: while immortal it is hidden when immortalTime /
	 * IMMORTAL_BLINK_TIME is odd, so hidden at 1350, phase 13, and shown at 1450, phase 14.
	 * Positions become pixels with Y flipped, since screen Y grows downward.
	 */
	protected static void paintPlayer(Graphics g)
	{
		int blinkPhase = immortalTime / IMMORTAL_BLINK_TIME;

		if((blinkPhase & 1) > 0)
			return; 

		int animType = 0;
		int frameDelay = PLAYER_NORMAL_FRAME_DELAY;

		if(playerActiveAnim == PLAYER_ANIM_IDLE)
		{
			animType = 1;
			frameDelay = PLAYER_IDLE_FRAME_DELAY;
		}
		
		// A jump facing left, for example, is animation 4 * 2 + 0 = 8.
		int anim = playerActiveAnim * 2 + isPlayerTurnRight;
		int x = fPlayerPosX * PlatformGameEngine.sectorWidth / BIT_MOVE_VALUE - PlatformGameEngine.screenPositionX;
		int yr = fPlayerPosY * PlatformGameEngine.sectorHeight / BIT_MOVE_VALUE - PlatformGameEngine.screenPositionY;
		int y = SCREEN_HEIGHT - yr - playerHeightInPixels + 1;

		playerAnim.paintAnimation(anim, playerAnim.correctFrame(anim, playerAnimTime / frameDelay, animType), x, y, false, g);

		if(playerBubbleTime > 0)
			paintBubble(fPlayerPosX + playerWidth / 2, fPlayerPosY + playerHeight, playerBubbleType, playerBubbleTime, g);
	}


	/**
	 * Paint order sets the layers: other specials, then enemies, then coins over them, then
	 * particles, the player and labels on top.
	 */
	protected void paintObjects(Graphics g)
	{
		for(int i = 0; i < specials.length; i++)
			if(specials[i].getType() != Special.TYPE_COIN)
			specials[i].paint(g);

		for(int i = 0; i < enemies.length; i++)
			enemies[i].paint(g);

		for(int i = 0; i < specials.length; i++)
			if(specials[i].getType() == Special.TYPE_COIN)
			specials[i].paint(g);

		for(int i = 0; i < particles.length; i++)
			 if(particles[i] != null)
			 particles[i].paint(g);

		//player
		paintPlayer(g);

		paintLabels(g);
	}   


	/**
	 * Chooses the phase from the remaining time: above BUBBLE_TIME2 the opening animation plays
	 * with time counted up again, 2000 giving 0 and 1500 giving 500; below BUBBLE_TIME1 the same
	 * animation runs from 500 down to 0 as it closes; in between the bubble's own type shows.
	 * Frames last BUBBLE_TIME1 / 5 = 100.
	 */
	public static void paintBubble(int posX, int posY, int bubbleType, int time, Graphics g)
	{
		if(time < BUBBLE_TIME1)
			bubbleType = BUBBLE_OPEN;
		
		if(time > BUBBLE_TIME2)
		{
			bubbleType = BUBBLE_OPEN;
			time = BUBBLE_TIME1 - (time - BUBBLE_TIME2);
			if(time < 0)
				time = 0;
		}
		
		int frameDelay = (BUBBLE_TIME1 / 5);
		int x = posX * PlatformGameEngine.sectorWidth / BIT_MOVE_VALUE - PlatformGameEngine.screenPositionX;
		int yr = posY * PlatformGameEngine.sectorHeight / BIT_MOVE_VALUE - PlatformGameEngine.screenPositionY;
		int y = SCREEN_HEIGHT - yr - bubbleHeightInPixels + 1;
		
		bubble.paintAnimation(bubbleType, bubble.correctFrame(bubbleType, time / frameDelay, 1), x, y, false, g);
	}

	
	private void paintWaterCell(int cellType, int x, int y, Graphics g)
	{
		if(cellType == 1)
			MainCanvas.drawImage(waterImage1, x, y, Graphics.TOP | Graphics.LEFT, g, isDoublePixel);
		if(cellType == 2)
			MainCanvas.drawImage(waterImage2, x, y, Graphics.TOP | Graphics.LEFT, g, isDoublePixel);	
	}


	/**
	 * Back water layer: tiles from one left of the screen to one past its right edge scroll right
	 * by a tile width per 1000 of game time and bob by up to half a tile around one tile height; a
	 * tile 8 high at cos 1024 sits 8 + 1024 * 8 / 2048 = 12 down. Anchored to the level bottom, it
	 * moves with vertical scrolling, and rows below the screen are skipped.
	 */
	private void paintWaterBack(Graphics g)
	{
		int waterWidth = waterImage1.getWidth();
		int waterHeight = waterImage1.getHeight();

		int x1 = screenPositionX / (waterWidth) - 1;
		int x2 = x1 + 1 + (SCREEN_WIDTH - 1) / waterWidth + 1;
		int offsetX = gameTime * waterWidth / 1000 % waterWidth;
		int offsetY = waterHeight + cos(gameTime / 6) * waterHeight / 2048;

		for(int i = x1; i <= x2; i++)
		{
			int y = SCREEN_HEIGHT + screenPositionY - waterHeight * 4;

			if(offsetY + y < SCREEN_HEIGHT)
				{
					paintWaterCell(1, offsetX + i * waterWidth - screenPositionX, offsetY + y, g);

					if(offsetY + y + waterHeight < SCREEN_HEIGHT)
					 paintWaterCell(2, offsetX + i * waterWidth - screenPositionX, offsetY + y + waterHeight, g);
				}
		}
	}


	/**
	 * Front water layer: one tile row lower than the back one and up to three rows deep, with
	 * alternate tiles shifted half a tile so the two layers interleave.
	 */
	private void paintWaterFront(Graphics g)
	{
		int waterWidth = waterImage1.getWidth();
		int waterHeight = waterImage1.getHeight();

		int x1 = screenPositionX / (waterWidth) - 1;
		int x2 = x1 + 1 + (SCREEN_WIDTH - 1) / waterWidth + 1;
		int offsetX = gameTime * waterWidth / 1000 % waterWidth;
		int offsetY = waterHeight + cos(gameTime / 6) * waterHeight / 2048;

		for(int i = x1; i <= x2; i++)
		{
			int y = SCREEN_HEIGHT + screenPositionY - waterHeight * 3;
			if(offsetY + y < SCREEN_HEIGHT)
				{
					paintWaterCell(1, offsetX + waterWidth / 2 + i * waterWidth - screenPositionX, offsetY + y, g);

					if(offsetY + y + waterHeight < SCREEN_HEIGHT)
					{
					paintWaterCell(2, offsetX + waterWidth / 2 + i * waterWidth - screenPositionX, offsetY + y + waterHeight, g);
					paintWaterCell(1, offsetX + i * waterWidth - screenPositionX, offsetY + y + waterHeight, g);

					if(offsetY + y + waterHeight * 2 < SCREEN_HEIGHT)
					 paintWaterCell(2, offsetX + i * waterWidth - screenPositionX, offsetY + y + waterHeight * 2, g);
					}
				}
		}
	}

	
	/**
	 * Each drop is a grey line of its current length ending in a white head pixel; a shortened
	 * drop, one that has hit a surface, also gets six splash strokes every 60 degrees, running
	 * from 256 to 384 units out along 0 degrees.
	 */
	private void paintRain(Graphics g)
	{
		for(int i = 0; i < rainX.length; i++)
		{
			int height = rainHeight[i] * sectorHeight / BIT_MOVE_VALUE;

			int x = rainX[i] * sectorWidth / BIT_MOVE_VALUE - screenPositionX;
			int yr = rainY[i] * sectorHeight / BIT_MOVE_VALUE - screenPositionY;
			int y = SCREEN_HEIGHT - yr - 1;

			g.setColor(0xdddddd);
			g.drawLine(x, y - height, x, y);

			g.setColor(0xffffff);
			g.drawLine(x, y, x, y);

			// Splash around a drop that has hit the ground
			if(rainHeight[i] < RAIN_HEIGHT)
			{
				for(int j = 0; j < 360; j += 60)
				{
					int xs = cos(j);
					int ys = sin(j);
					int x1 = xs / 4;
					int y1 = ys / 4;
					int x2 = xs * 3 / 8;
					int y2 = ys * 3 / 8;

					x1 = x1 * sectorWidth / BIT_MOVE_VALUE;
					y1 = y1 * sectorHeight / BIT_MOVE_VALUE;
					x2 = x2 * sectorWidth / BIT_MOVE_VALUE;
					y2 = y2 * sectorHeight / BIT_MOVE_VALUE;

					g.setColor(0xdddddd);
					g.drawLine(x + x1, y + y1, x + x2, y + y2);
				}
			}
		}
	}



	/**
	 * Draws live labels at their fixed-point position in pixels with Y flipped, restoring the
	 * full-screen clip after each.
	 */
	private void paintLabels(Graphics g)
	{
		for(int i = 0; i < label.length; i++)
		{
			if(label[i] != null && labelTimeToLive[i] > 0)
			{
				int x = labelX[i] * sectorWidth / BIT_MOVE_VALUE - screenPositionX;
				int yr = labelY[i] * sectorHeight / BIT_MOVE_VALUE - screenPositionY;
				int y = SCREEN_HEIGHT - yr - 1;
				BPFontReader.drawGraphicTextLine(label[i], x, y, ALPHABET_IN_GAME, letterSpacing, g, Graphics.TOP|Graphics.LEFT);
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			}
		}
	}


	/**
	 * Draws number with a digit count set by divisor, each digit centred in a cell as wide as '0'
	 * minus 1 plus letter spacing. Higher digits are dropped and leading zeros kept: 1234 with
	 * divisor 100 draws 234, and 7 draws 007.
	 */
	private void drawStringNumber(int number, int divisor, int x, int y, Graphics g)
	{
		int dx = BPFontReader.getASCIICharWidth('0', ALPHABET_IN_GAME) - 1 + letterSpacing;

		while(divisor > 0)
		{
			char c = (char)((number / divisor) % 10 + '0');
			int o = (dx - BPFontReader.getASCIICharWidth(c, ALPHABET_IN_GAME)) / 2;
			BPFontReader.drawASCIIChar(c, x + o, y, ALPHABET_IN_GAME, g);
			divisor /= 10;
			x += dx;
		}
	}


	/**
	 * Shows the level title during the first 1000 of game time, and the hurry-up text while 50 or
	 * fewer clock ticks remain and no table is open.
	 */
	private void paintMainLabels(Graphics g)
	{
		if(gameTime < 1000)
		{
			int letterSpacing = BPFontReader.getLetterSpacing(TEXT_LEVEL);
			BPFontReader.drawGraphicTextLine(levelName, MainCanvas.sX, (SCREEN_HEIGHT - BPFontReader.getFontHeightByAlphabetId(ALPHABET_IN_GAME)) / 2, ALPHABET_IN_GAME, letterSpacing, g, Graphics.HCENTER|Graphics.TOP);
		}

		if(!endTable && LEVEL_TIME - gameTime / TIME_TIME <= LEVEL_HURRY_UP_TIME)
		{
			BPFontReader.drawGraphicTextLine(TEXT_HURRY_UP, 0, MainCanvas.sX, (SCREEN_HEIGHT - BPFontReader.getFontHeight(TEXT_HURRY_UP)) / 2, g, Graphics.HCENTER);
		}

		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	private static final int getGuiImageWidth(int imageIndex)
	{
		return guiImages[imageIndex].getWidth();
	}

	private static final int getGuiImageHeight(int imageIndex)
	{
		return guiImages[imageIndex].getHeight();
	}

	private static final void paintGuiImage(int imageIndex, int x, int y, Graphics g)
	{
		MainCanvas.drawImage(guiImages[imageIndex], x, y, Graphics.TOP | Graphics.LEFT, g, isDoublePixel);
	}	
	
	/**
	 * HUD line: a one-digit lives count, two coin digits, six score digits and a three-digit clock
	 * at the right edge, with four hearts below filled up to energy. The clock is clamped at 0
	 * once the limit has passed.
	 */
	private void paintGui(Graphics g)
	{
		int time = LEVEL_TIME - gameTime / TIME_TIME;
		
		if(time < 0)
			time = 0;
		int w = 0;

		int dx = BPFontReader.getTextWidth("0", ALPHABET_IN_GAME, letterSpacing); 

		w += getGuiImageWidth(GUI_PLAYER);
		w += dx;
		w += getGuiImageWidth(GUI_COIN);
		w += dx * 2;
		w += dx * 6;
		w += getGuiImageWidth(GUI_TIME);
		w += dx * 3;

		int lineHeight = getGuiImageHeight(GUI_PLAYER);


		int e = 3;
		// Width not used by images and digits, split into three equal gaps.
		int space = (SCREEN_WIDTH - w) / e;
		
		int y = (lineHeight - BPFontReader.getFontHeightByAlphabetId(ALPHABET_IN_GAME) + 1) / 2;

		int x = 0;
		paintGuiImage(GUI_PLAYER, x, 1, g);
		x += getGuiImageWidth(GUI_PLAYER);
		drawStringNumber(lives, 1, x, y + 1, g);
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		
		x += dx + space;
		paintGuiImage(GUI_COIN, x, 1, g);
		x += getGuiImageWidth(GUI_COIN);
		drawStringNumber(coins, 10, x, y + 1, g);
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

		x += dx * 2 + space;
		drawStringNumber(score, 100000, x, y + 1, g);
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

		x += dx * 6 + space;
		
		// The clock is right-aligned: its three digits end at the screen edge, with its icon to
		// their left.
		x = SCREEN_WIDTH - dx * 3 - letterSpacing * 3;
		
		paintGuiImage(GUI_TIME, x - getGuiImageWidth(GUI_TIME) - letterSpacing, 1, g);
		drawStringNumber(time, 100, x, y + 1, g);
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

		int yh = (lineHeight - getGuiImageHeight(GUI_LIVE0) + 1) / 2;
		for(int i = 0; i < 4; i++)
		{
			int heart;
			if(i < energy)
				heart = GUI_LIVE1;
			else
				heart = GUI_LIVE0;
			
			int k = 1;
			
			paintGuiImage(heart, i * (getGuiImageWidth(heart) + 1) + 1, lineHeight * k + yh + 1, g);
		}

		if(!endTable)
			MainCanvas.drawSofts(g, MainCanvas.SOFT_NULL, MainCanvas.SOFT_PAUSE2);
	}

	
	/**
	 * While the nickname is being entered, the prompt lines replace the result lines.
	 */
	protected void paintEndTable(Graphics g)
	{
		String [] s;

		if(isNewRecordTable)
			s = endText2;
		else
			s = endText;

		MainCanvas.paintEndTable(s, ALPHABET_IN_GAME, letterSpacing, false, g);
	}

	/**
	 * Loading screen: a descent animation frame advanced on each paint, the loading text, and a
	 * bar filled to fLoading out of 1024.
	 */
	protected void paintLoading(Graphics g)
	{
		MainCanvas.paintMenuBackground(g, true, true);

		loadingFrame++;

		int x = (SCREEN_WIDTH - playerWidthInPixels) / 2;
		int y = (SCREEN_HEIGHT - playerHeightInPixels) / 2;

		int space = BPFontReader.getFontHeight(MainCanvas.IDLoading) / 2;

		int anim = PLAYER_ANIM_DESCENT;
		playerAnim.paintAnimation(anim, playerAnim.correctFrame(anim, loadingFrame, 0), x, y, false, g);

		BPFontReader.drawGraphicTextLine(MainCanvas.IDLoading, 0, MainCanvas.sX, y + playerHeightInPixels + space, g, Graphics.HCENTER);

		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		MainCanvas.drawProgressBar(g, y + playerHeightInPixels + BPFontReader.getFontHeight(MainCanvas.IDLoading) + lineSpacing + space, fLoading, 1024, 0, 0xFFFFFF, 0x34669C);
	}  

	
	/**
	 * Three screens: loading while fLoading has not passed 1024, get-ready until the first key
	 * release, then the playfield. The playfield is drawn only when MainCanvas.gameStage is 1,
	 * layered as back water, level, front water, rain, texts, HUD and the result table.
	 */
	public void paint(Graphics g)
	{
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

		if(fLoading <= 1024)
		{
			paintLoading(g);
		}
		else
		if(!ready)
		{
			MainCanvas.paintMenuBackground(g, true, false);
			BPFontReader.drawGraphicTextLine(TEXT_GET_READY, 0, MainCanvas.sX, (SCREEN_HEIGHT - BPFontReader.getFontHeight(TEXT_GET_READY)) / 2, g, Graphics.HCENTER);
		}
		else
		{
			paintBackground(0xACD6FC, g);
			if(MainCanvas.gameStage == 1)
			{
				if(isWater)
					paintWaterBack(g);

				paintLevel(g);

				if(isWater)
					paintWaterFront(g);

				if(isRain)
					paintRain(g);
				
				paintMainLabels(g);
				paintGui(g);

				if(endTable)
					paintEndTable(g);
			}
		}
		
		
	}

	/**
	 * Cosine table in steps of 2 degrees from 0 to 90, scaled so that cos 0 is 1024 and cos 90 is
	 * 0.
	 */
	private static final short [] cosTab = {
		1024, 1023, 1022, 1018, 1014, 1008, 1002, 994, 984, 974, 962, 949, 935, 920, 904, 887, 868, 849, 828, 807, 784, 761, 737, 711, 685, 658, 630, 602, 573, 543, 512, 481, 449, 416, 384, 350, 316, 282, 248, 213, 178, 143, 107, 71, 36, 0 
};

	
	/**
	 * Integer cosine by symmetry: the angle is made positive, reduced below 360 and folded into 0
	 * to 180; below 90 it reads entry angle / 2, above 90 the mirrored entry negated, and exactly
	 * 90 returns 0. So cos(120) is the negated cos(60) entry, cos(-300) equals cos(60), and an odd
	 * angle below 90 reads the entry of the even angle just under it.
	 */
	public static final int cos(int angle)
	{
		if(angle < 0)
			angle = -angle;

		if(angle >= 360)
			angle = angle % 360;

		if(angle > 180)
			angle = 360 - angle;

		if(angle > 90)
			return -cosTab[(180 - angle) >> 1];
		else
		if(angle < 90)
			return cosTab[angle >> 1];

		return 0;
	}

	/**
	 * Sine as cosine shifted by 90 degrees: sin(90) = cos(0) = 1024 and sin(0) = cos(-90) = 0.
	 */
	public static final int sin(int angle)
	{
		return cos(angle - 90);
	}

	/**
	 * Nearest integer square root by binary search between low and high, which must bracket the
	 * root: it halves the range until it is one step wide, then returns whichever end's square is
	 * closer to value. For sqrtInt(10, 0, 10) the mid points go 5, 2, 3, 4 and the result is 3,
	 * since 9 is closer to 10 than 16.
	 */
	public static final int sqrtInt(int value, int low, int high) 
	{
        int mid = (low + high) >> 1;
        int midSquare = mid * mid;
 
        if (midSquare > value) 
        {
            if (low < mid - 1)
                return sqrtInt(value, low, mid);
            
            int valueA = low * low;
            int deltaA = Math.abs(valueA - value);
            int deltaB = Math.abs(midSquare - value);
            
            if (deltaA < deltaB)
            	return low;
            else
                return mid;
        } 
        else if (midSquare < value) 
        {
            if (mid < high - 1)
                return sqrtInt(value, mid, high);            
                
             int valueA = high * high;
             int deltaA = Math.abs(valueA - value);
             int deltaB = Math.abs(midSquare - value);
             
             if (deltaA < deltaB)
            	 return high;
             else
            	 return mid;
        } 
        else 
            return mid;
    }
	
	
}
