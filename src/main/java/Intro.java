/*
 * Plays the scripted scenes that come before and after the levels. loadIntro or loadOutro loads
 * the level map, the animations and the background, and sets the type field. myAction then drives
 * the fixed-step physics until finish() sets end. The intro and outro step methods move the car,
 * the burglers, the sheriff and the player through chains of timed states, and share the inherited
 * player, camera and input flags. The paint methods only read that state: they convert fixed-point
 * sector positions to screen pixels, with world y measured upward from the bottom of the screen.
 */
import javax.microedition.lcdui.Graphics;

public class Intro extends Game
{
	/**
	 * Maximum length in milliseconds of one physics step for each scene type; physic() splits
	 * every frame into steps no longer than this.
	 */
	public static final int PHYSIC_INTRO_TIME =	17;
	public static final int PHYSIC_OUTRO_TIME =	50;
	/**
	 * Starting camera height in sectors; the intro eases the camera down from here to zero.
	 */
	public static final int SCREEN_START_HEIGHT =	12;
	
	/**
	 * Indices into anims. RUN, RUMB and TAKE must stay consecutive, because paintBurglers selects
	 * the animation as INTRO_ANIM_BURGLER_RUN plus burglersState.
	 */
	public static final int INTRO_ANIM_CAR = 0; 
	public static final int INTRO_ANIM_BURGLER_RUN	= 1;
	public static final int INTRO_ANIM_BURGLER_RUMB = 2;
	public static final int INTRO_ANIM_BURGLER_TAKE = 3;
	public static final int INTRO_ANIM_NUM = 4;
	
	private GameAnimation[] anims;

	public static final int CAR_MAX_SPEED = 20;
	public static final int CAR_BREAKING = 23;
	public static final int CAR_ACCELERATE = 15;
	
	private int carfPos;
	/**
	 * The car starts at full speed and keeps it until carfPos reaches zero, then brakes.
	 */
	private int carfV = CAR_MAX_SPEED*BIT_MOVE_VALUE;
	private int carWidth;
	private int carHeight;
	private int carHeightInPixels;
	
	public static final int BURGLERS_NUM = 4;
	public static final int BURGLER_SPEED =	5;
	
	/**
	 * Parallel arrays holding one slot per burgler. Only the first burglers slots are live and
	 * drawn.
	 */
	private int[] burglersfPosX;
	private int[] burglersfPosY;
	private int[] burglersfVY;
	private int	burglerHeightInPixels;
	private int	burglerWidth;
	private int	burglers;
	/**
	 * Intro stage: 0 while burglers leave the car and run left, 1 while they wait and return to
	 * the car, 2 once the car drives away and the player takes over.
	 */
	private int burglersState;
	private int takeWidth;
	private int takeHeightInPixels;
	/**
	 * Counts milliseconds of the player's help-bubble sequence in stage 2. Its 0, 500 and 1500
	 * thresholds pick the sub-step.
	 */
	private int sheriffHelpBubbleTime;
	
	/**
	 * Camera x in fixed-point sector units, so the final pan can advance in sub-pixel amounts.
	 */
	private int	camerafX;
	
	public static final int TEXT_GRATULATIONS	= 10;
	public static final int TEXT_MORE_FUN	= 11;
	public static final int TEXT_VISIT	= 12;
	public static final int TEXT_ADDRESSES	= 13;
	/**
	 * Caches the widest line of each outro label, indexed by label number minus TEXT_GRATULATIONS.
	 * A value of 0 means the width is not computed yet.
	 */
	public int[] textWidths	= new int[4];
	
	/**
	 * Fixed sheriff x in the outro. It is compared directly against fPlayerPosX to stop the
	 * player's first walk.
	 */
	public static final int	OUTRO_SHERIFF_POSX = 68*256;
	
	private int outroState;
	private int jumpNum;
	
	public static final int TYPE_INTRO =	0;
	public static final int TYPE_OUTRO =	1;
	private int	type;
	
	private GameAnimation sheriffAnim;
	private int sheriffWidth;
	private int sheriffHeight;
	private int sheriffWidthInPixels;
	private int sheriffHeightInPixels;
	/**
	 * Milliseconds since the burglers were all back in the car. It drives the kidnap animation in
	 * paintSheriff and is capped by the 750 check in physicIntro.
	 */
	private int	sheriffTime;
	private int	sheriffBubbleTime;
	
	/**
	 * Milliseconds of scene time. It drives the camera descent, the burgler frame (time/100) and
	 * the outro's first idle second.
	 */
	private int time;
	
	/**
	 * Once set by finish(), further physics steps return at once.
	 */
	private boolean	end;
	
	/**
	 * Loading reports progress through tickProgressBar up to 1024. Setting fLoading to 1025
	 * afterwards is what makes paint() switch from the loading screen to the scene.
	 */
	public void loadIntro()
	{
		tickProgressBar(0);
		initLevelData(MainCanvas.midlet,	"/level0.wmp");
		tickProgressBar(250);
		initLevelAnimations(MainCanvas.midlet);
		tickProgressBar(600);
		
		type = TYPE_INTRO;
		
		// Init animations
		anims = new GameAnimation[INTRO_ANIM_NUM];
		anims[INTRO_ANIM_CAR] = new	GameAnimation(MainCanvas.midlet,	"car.ani", "car", null, SCREEN_WIDTH, SCREEN_HEIGHT);
		anims[INTRO_ANIM_BURGLER_RUMB] = new GameAnimation(MainCanvas.midlet,	"rumb.ani",	"rumb",	null, SCREEN_WIDTH, SCREEN_HEIGHT);
		anims[INTRO_ANIM_BURGLER_RUN] =	new	GameAnimation(MainCanvas.midlet,	"run.ani",	"run",	null, SCREEN_WIDTH, SCREEN_HEIGHT);
		anims[INTRO_ANIM_BURGLER_TAKE] = new GameAnimation(MainCanvas.midlet,	"take.ani",	"take",	null, SCREEN_WIDTH, SCREEN_HEIGHT);
		
		sheriffAnim	= new GameAnimation(MainCanvas.midlet, "sheriff.ani",	"sheriff", null, SCREEN_WIDTH, SCREEN_HEIGHT); 
		
		tickProgressBar(800);
		// Init background
		gradient =	MainCanvas.createImage("/gradient2.png",  isDoublePixel);
		landscape =	MainCanvas.createImage("/landscape1.png",  isDoublePixel);
		// If gradient2 is missing, the day gradient is used and the landscape's black is
		// recoloured to the day rock colour. Otherwise it gets the dusk colour.
		if (gradient == null)
		{
			gradient = MainCanvas.createImage("/gradient1.png",  isDoublePixel);
			if (landscape != null)
				landscape = MainCanvas.replaceColor(landscape,	0x000000, ROCKS_DAY_COLOR);
		}
		else 
		{
			if (landscape != null)
				landscape = MainCanvas.replaceColor(landscape,	0x000000, ROCKS_DUSK_COLOR);
		}
		
		tickProgressBar(900);
		
		// Center the camera on the sheriff's start column
		int center = 7*sectorWidth;
		// Centres the view on sector column 7, clamped at 0. Camera x is then also stored in fixed
		// point so the stage-2 pan continues from this exact spot.
		screenPositionX = center-SCREEN_WIDTH/2;
		if (screenPositionX < 0)
			screenPositionX = 0;
		
		camerafX = (screenPositionX<<BIT_MOVE)/sectorWidth;
		
		screenPositionY = SCREEN_START_HEIGHT*sectorHeight;
		
		// The car starts exactly one car-width left of x = 0, so it enters from off screen.
		carfPos = -(anims[INTRO_ANIM_CAR].getWidth()<<BIT_MOVE)/sectorWidth;
		carHeightInPixels = anims[INTRO_ANIM_CAR].getHeight();
		carHeight = (carHeightInPixels<<BIT_MOVE)/sectorHeight;
		carWidth = (anims[INTRO_ANIM_CAR].getWidth()<<BIT_MOVE)/sectorWidth;
		burglerHeightInPixels = anims[INTRO_ANIM_BURGLER_RUN].getHeight();
		// Burgler width uses the wider of the run and rumb frames, because the same burgler is
		// drawn with either one depending on burglersState.
		int burglerWidthInPixels = Math.max(anims[INTRO_ANIM_BURGLER_RUN].getWidth(), anims[INTRO_ANIM_BURGLER_RUMB].getWidth());
		burglerWidth = (burglerWidthInPixels<<BIT_MOVE)/sectorWidth;
		sheriffHeightInPixels = sheriffAnim.getHeight();
		sheriffWidthInPixels = sheriffAnim.getWidth();
		sheriffHeight = (sheriffHeightInPixels<<BIT_MOVE)/sectorHeight;
		sheriffWidth = (sheriffWidthInPixels<<BIT_MOVE)/sectorWidth;
		takeWidth = (anims[INTRO_ANIM_BURGLER_TAKE].getWidth()<<BIT_MOVE)/sectorWidth;
		takeHeightInPixels = anims[INTRO_ANIM_BURGLER_TAKE].getHeight();
		
		burglersfPosX = new	int[BURGLERS_NUM];
		burglersfPosY = new	int[BURGLERS_NUM];
		burglersfVY	= new int[BURGLERS_NUM];
		
		// Init player
		playerWidth = (playerWidthInPixels<<BIT_MOVE)/sectorWidth;
		playerHeight = (playerHeightInPixels<<BIT_MOVE)/sectorHeight;
		initPlayer();
		playerBubbleTime = 0;
		// The player starts one width off screen, moving right. playerOutOfScreenAllowed lets the
		// player move while off screen.
		fPlayerPosX = -playerWidth;
		fPlayerPosY = 2<<BIT_MOVE;
		fPlayerVX =	10<<BIT_MOVE;
		fPlayerVY =	0;
		playerOutOfScreenAllowed = true;
		
		tickProgressBar(1024);
		fLoading = 1025;
		
		MainCanvas.playSound(0,	true);
	}
	
	/**
	 * Same loading pattern as loadOutro's counterpart, but it uses only the sheriff animation and
	 * places the player at sector (6, 3) with the camera snapped there.
	 */
	public void loadOutro()
	{
		tickProgressBar(0);
		initLevelData(MainCanvas.midlet,	"/outro.wmp");
		tickProgressBar(250);
		initLevelAnimations(MainCanvas.midlet);
		tickProgressBar(600);
		
		type = TYPE_OUTRO;
		
		// Init animations
		sheriffAnim	= new GameAnimation(MainCanvas.midlet, "sheriff.ani",	"sheriff", null, SCREEN_WIDTH, SCREEN_HEIGHT); 
		
		tickProgressBar(700);
		// Init background
		gradient =	MainCanvas.createImage("/gradient1.png",  isDoublePixel);
		landscape =	MainCanvas.createImage("/landscape2.png",  isDoublePixel);
		// If the outro landscape is missing, it falls back to the first landscape recoloured to
		// day rocks.
		if (landscape == null)
		{
			landscape = MainCanvas.createImage("/landscape1.png",  isDoublePixel);
			if (landscape != null)
				landscape = MainCanvas.replaceColor(landscape,	0x000000, ROCKS_DAY_COLOR);
		}
		tickProgressBar(800);
		sheriffHeightInPixels = sheriffAnim.getHeight();
		sheriffWidthInPixels = sheriffAnim.getWidth();
		sheriffHeight = (sheriffHeightInPixels<<BIT_MOVE)/sectorHeight;
		sheriffWidth = (sheriffWidthInPixels<<BIT_MOVE)/sectorWidth;
		
		playerWidth = (playerWidthInPixels<<BIT_MOVE)/sectorWidth;
		
		playerHeight = (playerHeightInPixels<<BIT_MOVE)/sectorHeight;
		
		// Init player
		initPlayer();
		fPlayerPosX =	6<<BIT_MOVE;
		fPlayerPosY =  3<<BIT_MOVE;
		
		updateCamera(0,	true);
		
		tickProgressBar(1024);
		fLoading = 1025;
		
		MainCanvas.playSound(0,	true);
	}
	
	public void close()
	{
		closeLevelData();
	}
	
	/**
	 * Soft key 2 skips the scene whenever no end table is shown. Soft key 1 stores a record only
	 * while a nickname is being entered and is non-empty. Once the plain end table is shown, any
	 * key leaves to game over, passing whether a real record was set.
	 */
	public void actionKeyPressed(int keyCode)
	{
		if (keyCode	== MainCanvas.actSOFT2 && endTable == false)
		{
			finish();
			return;
		}
		
		if (keyCode	== MainCanvas.actSOFT1	&& isNewRecordTable	&& MainCanvas.canvas.NickClass.getVisibleText().length()>0)
		{
			addNewRecord();
			return;	
		}
		
		if (endTable &&	isNewRecordTable ==	false)
		{
			MainCanvas.stopSound();
			if (isNewRealRecord)
				MainCanvas.gameOver(true);
			else
				MainCanvas.gameOver(false);
			return;
		}
	}
	
	public void	actionKeyReleased(int keyCode)
	{
		
	}
	
	/**
	 * Places the next burgler at the car's x, one fifth of the car height above ground row 2.
	 * Callers only call this while burglers is below BURGLERS_NUM, because the arrays have no
	 * further slots.
	 */
	private void createBurgler()
	{
		burglersfPosX[burglers]	= carfPos;
		burglersfPosY[burglers]	= (2<<BIT_MOVE)+carHeight/5;
		burglers++;
	}
	
	/**
	 * The intro always continues to the next level. The outro shows the end table for a
	 * non-negative score and otherwise goes straight to game over.
	 */
	private void finish()
	{
		end	= true;
		
		if (type ==	TYPE_INTRO)
		{
			playerOutOfScreenAllowed = false;
			MainCanvas.stopSound();
			MainCanvas.nextLevel();
		}
		else if (score >= 0)
		{
			createEndTable();
		}
		else 
		{
			MainCanvas.stopSound();
			MainCanvas.gameOver(false);
		}
	}
	
	private void physicIntro(int delta)
	{
		if (end)
			return;
		
		time +=	delta;
		
		int descentTime = 2000;
		
		// Quadratic ease-out descent. At time 0 the result is 12 sector heights; at time 1000, t²
		// is 10⁶, a quarter of 4·10⁶, so the result is 3 sector heights; from 2000 on it is 0.
		if (time < descentTime)
		{
			int t =	descentTime-time;
			t *= t;
			screenPositionY	= (t*SCREEN_START_HEIGHT*sectorHeight)/(descentTime*descentTime);
		}
		else 
		{
			screenPositionY	= 0;
			
			if (carfPos <	0)
				carfPos	+= carfV*delta/BIT_MOVE_VALUE;
			else
			{
				// Braking runs only while burglersState is 0. Once carfV is clamped to 0, the same
				// branch no longer fires and control falls to the burgler logic.
				if (carfV > 0 && burglersState == 0)
				{
					carfV -= CAR_BREAKING*delta;
					if (carfV < 0)
						carfV = 0;
					carfPos += carfV*delta/BIT_MOVE_VALUE;
				}
				else
				{
					if (burglersState == 0)
					{
						if (burglers ==	0)
							createBurgler();
						
						for (int i = 0; i < burglers; i++)
						{
							burglersfPosX[i] -= BURGLER_SPEED*delta;
							
							// Two nested conditions: a burgler falls only while above ground row 2
							// and once it is left of the car by half its width.
							if (burglersfPosY[i] > (2<<BIT_MOVE))
							if (burglersfPosX[i] < carfPos-burglerWidth/2)
							{
								burglersfVY[i] -= GRAVITY*delta;
								if (-burglersfVY[i]	> MAX_DESCENT_SPEED*BIT_MOVE_VALUE)
									burglersfVY[i] = -MAX_DESCENT_SPEED*BIT_MOVE_VALUE;
								burglersfPosY[i] +=	burglersfVY[i]*delta/BIT_MOVE_VALUE;
								if (burglersfPosY[i] <= 2<<BIT_MOVE)
								{
									burglersfPosY[i] = 2<<BIT_MOVE;
									burglersfVY[i] = 0;
									// Each landing lets the next burgler out, so they leave the
									// car one after another until all BURGLERS_NUM exist.
									if (burglers < BURGLERS_NUM)
										createBurgler();
								}
							}
						}
						// Slot BURGLERS_NUM-1 holds 0 until it is created, so this test cannot
						// pass before the last burgler exists and has run off the left edge.
						if (burglersfPosX[BURGLERS_NUM-1]+burglerWidth < 0)
							burglersState =	1;
					}
					else
					{
						// The sheriff's question bubble is shown for 2000 ms before the burglers
						// turn back.
						if (burglersState == 1 && sheriffBubbleTime	< 2000)
							sheriffBubbleTime += delta;
						else
						{	
							if (burglersState == 1 && burglers > 0 && sheriffBubbleTime	>= 2000)
							{
								for	(int i = 0;	i <	burglers; i++)
								{
									int prevPosX = burglersfPosX[i];
									burglersfPosX[i] +=	BURGLER_SPEED*delta;
									
									int jumpPoint = carfPos-burglerWidth;
									
									// A jump starts only on the step in which the burgler crosses
									// jumpPoint, so it fires once per burgler. Gravity is clamped
									// at zero speed, so a burgler rises and then holds its height
									// rather than falling.
									if (burglersfPosX[i] >= jumpPoint && prevPosX <	jumpPoint)
										burglersfVY[i] = (7<<BIT_MOVE);
									
									if (burglersfPosY[i] > (2<<BIT_MOVE))
									{
										burglersfVY[i] -= GRAVITY*delta;
										if (burglersfVY[i] < 0)
											burglersfVY[i] = 0;
									}
									
									burglersfPosY[i] +=	burglersfVY[i]*delta/BIT_MOVE_VALUE;
									
									// Reaching the car drops the highest live slot. Later burglers
									// left the car later and all move at the same speed, so the
									// highest index is the one nearest the car.
									if (burglersfPosX[i] >= carfPos)
										burglers--;									
								}
							}
							else if	(burglersState == 1	&& burglers	== 0 &&	sheriffTime	< 750)
								sheriffTime	+= delta;
							else if	(burglersState == 1	&& burglers	== 0)
							{
								// The car accelerates away with the sheriff. Past 15 sectors,
								// stage 2 starts and the player scene begins.
								carfV +=  CAR_ACCELERATE*delta;
								if (carfV >	CAR_MAX_SPEED*BIT_MOVE_VALUE)
									carfV =	CAR_MAX_SPEED*BIT_MOVE_VALUE;
								carfPos	+= carfV*delta/BIT_MOVE_VALUE;
								
								if (carfPos	> 15*BIT_MOVE_VALUE)
									burglersState =	2;
							}
							else	if (burglersState == 2 && fPlayerPosX	<5*BIT_MOVE_VALUE)
							{
								// Stage 2 chain: the player walks right to 5 sectors, releases
								// right until stopped, shows the sheriff bubble for 500 ms, idles
								// in animation 0 until 1500 ms, then walks on while the camera
								// pans.
								carfPos	+= carfV*delta/BIT_MOVE_VALUE;
								actRight = true;
								updatePlayer(delta);
							}
							else	if (burglersState == 2 &&	fPlayerVX > 0 && sheriffHelpBubbleTime == 0)
							{
								carfPos	+= carfV*delta/BIT_MOVE_VALUE;
								actRight = false;
								updatePlayer(delta);
							}
							else	if (burglersState == 2 && sheriffHelpBubbleTime	< 500)
							{
								carfPos	+= carfV*delta/BIT_MOVE_VALUE;
								playerBubbleType = BUBBLE_SHERIFF;
								if (playerBubbleTime ==	0)
									playerBubbleTime = 2000;
								sheriffHelpBubbleTime +=	delta;
								updatePlayer(delta);
							}
							else	if (burglersState == 2 && sheriffHelpBubbleTime	< 1500)
							{
								playerActiveAnim = 0;
								playerAnimTime = 1000;
								carfPos	+= carfV*delta/BIT_MOVE_VALUE;
								sheriffHelpBubbleTime +=	delta;
								updatePlayer(delta);
							}
							else	if (burglersState == 2)
							{
								carfPos	+= carfV*delta/BIT_MOVE_VALUE;
								actRight = true;
								updatePlayer(delta);
								// Ten fixed-point units per millisecond of pan; screenPositionX is
								// derived from camerafX so the two stay consistent.
								camerafX += delta*10;
								screenPositionX	= (camerafX*sectorWidth)/BIT_MOVE_VALUE;
							}
						}
					}
				}
			}
		}
		// The scene ends once the view's right edge reaches the level width, whichever stage is
		// running.
		if (screenPositionX + SCREEN_WIDTH >= levelWidth*BOARD_WIDTH*sectorWidth)
			finish();
	}
	
	private void physicOutro(int delta)
	{
		if (end)
			return;
		
		time += delta;
		
		// The player stands for the first second, then states 0 to 10 run in order. Each state
		// sets the input flags, updates the player and camera, and moves on at a position or idle
		// threshold.
		if (time <	1000)
		{
			
			updatePlayer(delta);
		}
		else 
		{
			if (outroState == 0)
			{
				actWalk	= true;
				actRight = true;
				updatePlayer(delta);
				updateCamera(delta,	false);
				// The walk stops when the player is within one player width left of the sheriff.
				if (OUTRO_SHERIFF_POSX-fPlayerPosX < playerWidth )
				{
					actWalk	= false;
					actRight = false;
					outroState = 1;
				}
			}
			else		if (outroState == 1)
			{
				// idleTime grows only while horizontal speed is zero, so each wait starts after
				// the player has actually stopped.
				if (fPlayerVX == 0)
					idleTime += delta;
				updatePlayer(delta);
				updateCamera(delta,	false);
				if (idleTime > 3000)
				{
					idleTime = 0;
					outroState = 2;
				}
			}
			else		if (outroState == 2)
			{
				// Up is held only while below height 4. The jumpNum test therefore counts the
				// steps in which an upward crossing of height 4 happens; after three crossings and
				// a return below 4, the next state starts.
				if (fPlayerPosY < (4<<BIT_MOVE))
					actUp =	true;
				else
					actUp =	false;
				updatePlayer(delta);
				updateCamera(delta,	false);
				if (actUp &&	fPlayerPosY	>= (4<<BIT_MOVE))
					jumpNum++;
				if (jumpNum	>= 3 &&	fPlayerPosY	< (4<<BIT_MOVE))
					outroState = 3;
			}
			else	if (outroState == 3)
			{
				actUp = true;
				updatePlayer(delta);
				updateCamera(delta,	false);
				// Here up stays held and every step at or above height 4 counts. The state ends
				// once at least 4 are counted and vertical speed is zero.
				if (fPlayerPosY >= (4<<BIT_MOVE))
					jumpNum++;
				if (jumpNum >= 4 && fPlayerVY == 0)
				{
					actUp =	false;
					outroState = 4;
				}
			}
			else	if (outroState == 4)
			{
				actLeft = true;
				updatePlayer(delta);
				updateCamera(delta,	false);
				if (fPlayerPosX <	12*BIT_MOVE_VALUE )
				{
					actLeft	= false;
					outroState = 5;
				}
			}
			else	if (outroState == 5)
			{
				// Jumps are triggered only inside the given x windows, in sector units, while
				// walking right.
				actRight = true;
				if (fPlayerPosX >	13*BIT_MOVE_VALUE && fPlayerPosX < 16*BIT_MOVE_VALUE )
					actUp = true;
				else	if (fPlayerPosX	> 26*BIT_MOVE_VALUE && fPlayerPosX <	29*BIT_MOVE_VALUE )
					actUp = true;
				else
					actUp =	false;
				updatePlayer(delta);
				updateCamera(delta,	false);
				if (fPlayerPosX >	32*BIT_MOVE_VALUE )
				{
					actRight = false;
					actUp =	false;
					outroState = 6;
				}
			}
			else if	(outroState	== 6)
			{
				if (fPlayerVX	== 0)
					idleTime +=	delta;
				updatePlayer(delta);
				updateCamera(delta,	false);
				if (idleTime > 2000)
				{
					idleTime = 0;
					outroState = 7;
				}
			}
			else if	(outroState	== 7)
			{
				actRight = true;
				if (fPlayerPosX >	35*BIT_MOVE_VALUE && fPlayerPosX <	38*BIT_MOVE_VALUE )
					actUp = true;
				else
					actUp =	false;
				updatePlayer(delta);
				updateCamera(delta,	false);
				if (fPlayerPosX > 40*BIT_MOVE_VALUE )
				{
					actRight = false;
					actUp =	false;
					outroState = 8;
				}
			}
			else	if (outroState == 8)
			{
				if (fPlayerVX	== 0)
					idleTime +=	delta;
				updatePlayer(delta);
				updateCamera(delta,	false);
				if (idleTime > 500)
				{
					idleTime = 0;
					outroState = 9;
				}
			}
			else	if (outroState == 9)
			{
				actRight = true;
				if (fPlayerPosX >	47*BIT_MOVE_VALUE && fPlayerPosX <	49*BIT_MOVE_VALUE )
					actUp = true;
				else if (fPlayerPosX > 56*BIT_MOVE_VALUE && fPlayerPosX	<	59*BIT_MOVE_VALUE )
					actUp = true;
				else
					actUp =	false;
				updatePlayer(delta);
				updateCamera(delta,	false);
				if (fPlayerPosX >	67*BIT_MOVE_VALUE )
				{
					actRight = false;
					actUp =	false;
					outroState = 10;
				}
			}
			else	if (outroState == 10)
			{
				if (fPlayerVX	== 0)
					idleTime +=	delta;
				updatePlayer(delta);
				updateCamera(delta,	false);
				// After the last 3-second wait the outro ends through finish().
				if (idleTime > 3000)
				{
					idleTime = 0;
					finish();
				}
			}
		}
	}
	
	private void _physic(int delta)
	{
		if (end)
			return;
		
		if (type == TYPE_INTRO)
			physicIntro(delta);
		else 
			physicOutro(delta);
	}
	
	/**
	 * Frames longer than 100 ms are capped, then split into steps no longer than physicTime. For
	 * the intro with delta 100: four 17 ms steps leave 32, which is not above 34 but above 17, so
	 * it ends with steps of 16 and 16.
	 */
	private void physic(int delta)
	{
		if (delta > 100)
			delta = 100;
		
		int physicTime;
		if (type == TYPE_INTRO)
			physicTime = PHYSIC_INTRO_TIME;
		else 
			physicTime = PHYSIC_OUTRO_TIME;
		
		// Split the frame time into fixed physics steps
		for	(; delta > (physicTime<<1);	delta -= physicTime)
			_physic(physicTime);
		if (delta > physicTime)
		{
			_physic(delta/2);
			_physic(delta-delta/2);
		}
		else if	(delta > 0)
			_physic(delta);
	}
	
	/**
	 * Physics runs until the end table appears, and also during nickname entry. Otherwise the
	 * table's display time counts down and game over follows when it runs out.
	 */
	public void myAction(int delta)
	{
		if (endTable ==	false	|| isNewRecordTable)
			physic(delta);
		else
		{
				endTableTime -= delta;
				if (endTableTime < 0)
				{
					endTableTime = 0;
					endTable = false;
					MainCanvas.stopSound();
					if (isNewRealRecord)
						MainCanvas.gameOver(true);
					else
						MainCanvas.gameOver(false);
				}
				
		}
	}
	
	private void paintCar(Graphics g)
	{
		int x =	(carfPos*sectorWidth)/BIT_MOVE_VALUE-screenPositionX;
		int yi = 2;
		int yr = (yi*sectorHeight)-screenPositionY;
		// World y grows upward while screen y grows downward, so the image top is the screen
		// height minus the bottom edge's height minus the image height.
		int y =	SCREEN_HEIGHT	- yr - carHeightInPixels + 1;
		GameAnimation anim = anims[INTRO_ANIM_CAR];
		anim.paintAnimation(0, 0, x, y,	false, g);
	}
	
	private void paintSheriff(Graphics g)
	{
		int	sheriffPosX, sheriffPosY, frame = 0;
		
		if (type ==	TYPE_INTRO)
		{
			// Move sheriff from bottom to car
			int sheriffPosX1 =	6*BIT_MOVE_VALUE+BIT_MOVE_VALUE/2;
			// In the intro the sheriff is moved from ground x 6.5 to the car over 500 ms, starting
			// 250 ms into sheriffTime. For sheriffTime 500, _sheriffTime is 250, giving the
			// midpoint and frame 250*4/500 = 2. Because the end point is carfPos, the sheriff then
			// rides with the car.
			int sheriffPosY1 =	2*BIT_MOVE_VALUE;
			int sheriffPosX2 =	carfPos;
			int sheriffPosY2 =	(2<<BIT_MOVE)+carHeight/5;
			
			int _sheriffTime = sheriffTime-250;
			if (_sheriffTime < 0)
				_sheriffTime = 0;
			
			int t = 500;
			
			sheriffPosX	= (sheriffPosX2*_sheriffTime+sheriffPosX1*(t-_sheriffTime))/t;
			sheriffPosY	= (sheriffPosY2*_sheriffTime	+sheriffPosY1*(t-_sheriffTime))/t;
			
			frame	= (_sheriffTime<<2)/t;
		}
		else
		{
			sheriffPosX	= OUTRO_SHERIFF_POSX;
			sheriffPosY	= 3*BIT_MOVE_VALUE;
		}
		// The bubble is drawn only while the timer is between 0 and 2000 exclusive. The outro
		// never advances it, so there is no bubble there.
		if (sheriffBubbleTime	> 0)
		{
			if (sheriffBubbleTime	< 2000)
				paintBubble(sheriffPosX+sheriffWidth/2,	sheriffPosY+sheriffHeight, BUBBLE_WHAT, sheriffBubbleTime, g);
		}
		int x =	((sheriffPosX*sectorWidth)/BIT_MOVE_VALUE-sectorWidth/2)+sectorWidth/2-screenPositionX;
		int yr = (sheriffPosY*sectorHeight)/BIT_MOVE_VALUE-screenPositionY;
		int y =	SCREEN_HEIGHT	- yr - sheriffHeightInPixels + 1;
		GameAnimation anim = sheriffAnim;
		anim.paintAnimation(1, frame, x,	y,	false, g);
		
		// The grabbing arms are drawn beside the car's left edge from 100 ms to 499 ms. The frame
		// follows the hundreds digit: 1→0, 2→2, 3→1, 4→0.
		if (sheriffTime	>=	100	&&	sheriffTime	<	500)
		{
			x =	((carfPos+carWidth/40-takeWidth)*sectorWidth)/BIT_MOVE_VALUE-screenPositionX;
			yr = (((2<<BIT_MOVE)+carHeight*2/5)*sectorHeight)/BIT_MOVE_VALUE-screenPositionY;
			y =	SCREEN_HEIGHT	- yr - takeHeightInPixels	+ 1;
			anim = anims[INTRO_ANIM_BURGLER_TAKE];
			frame = 0;
			
			int n = sheriffTime/100;
			
			if (n == 1)
				frame	= 0;
			if (n == 2)
				frame	= 2;
			if (n == 3)
				frame	= 1;
			if (n == 4)
				frame	= 0;
			anim.paintAnimation(0, frame, x,	y,	false, g);
		}
		
	}
	
	private void paintBurglers(Graphics	g)
	{
		for(int i	= 0; i<	burglers;	i++)
		{
			int x =	(burglersfPosX[i]*sectorWidth)/BIT_MOVE_VALUE-screenPositionX;
			int yr = (burglersfPosY[i]*sectorHeight)/BIT_MOVE_VALUE-screenPositionY;
			int y =	SCREEN_HEIGHT	- yr - burglerHeightInPixels	+ 1;
			// With burglersState 0 this picks the run animation, and with 1 the rumb animation. In
			// stage 2 no burglers remain to draw.
			GameAnimation anim = anims[INTRO_ANIM_BURGLER_RUN + burglersState];
			anim.paintAnimation(0, anim.correctFrame(0, time/100,0), x,	y,	false, g);
		}
		
	}
	
	/**
	 * Draws a multi-line label centred on (x, y), where y is measured from the bottom of the
	 * screen. The label width is the widest line, computed on first use and then cached.
	 */
	private void paintLabel(int labelNum, int x, int y, Graphics g)
	{
		int lines = BPFontReader.getLinesNum(labelNum);
		int w = textWidths[labelNum-TEXT_GRATULATIONS];
		if (w == 0)
		{
			for(int i = 0; i<lines; i++)
			{
				int _w = BPFontReader.getGraphicTextWidth(labelNum, i);
				if (_w >w)
					w = _w;
			}	
			
			textWidths[labelNum-TEXT_GRATULATIONS] = w;
		}
		int h =	lines*(BPFontReader.getFontHeight(labelNum)+MainCanvas.lineSpacing);
		
		y = SCREEN_HEIGHT-y;
		BPFontReader.drawGraphicTextInWindow(labelNum, 0, 0, x-w/2, y-h/2, w, h, g, 3, MainCanvas.lineSpacing);
		
		// Resets the clip to the whole screen so later drawing is not limited to the label window.
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}
	
	private void paintLabels(Graphics g)
	{
		// Outro labels sit 8 sectors up at world columns 18, 36, 44 and 71, so they scroll into
		// view as the player walks.
		int y =	8*sectorHeight;
		paintLabel(TEXT_GRATULATIONS,	18*sectorWidth-screenPositionX, y-screenPositionY, g);
		paintLabel(TEXT_MORE_FUN,	36*sectorWidth-screenPositionX, y-screenPositionY, g);
		paintLabel(TEXT_VISIT, 44*sectorWidth-screenPositionX,	y-screenPositionY, g);
		paintLabel(TEXT_ADDRESSES, 71*sectorWidth-screenPositionX, y-screenPositionY, g);
	}
	
	/**
	 * Paint order sets layering: labels first, then the sheriff, then the burglers and the car
	 * over them, and the player on top.
	 */
	protected void paintObjects(Graphics g)
	{
			if (type == TYPE_OUTRO)
				paintLabels(g);

			paintSheriff(g);
			if (type ==	TYPE_INTRO)
			{
				paintBurglers(g);
				paintCar(g);
			}
		
			paintPlayer(g);
	}
	
	public void paint(Graphics g)
	{
		// Until loading sets fLoading past 1024, only the loading screen is drawn.
		if (fLoading <= 1024)
			paintLoading(g);
		else
		{
			paintBackground(0xccce9c, g);
			MainCanvas.paintLogo(g);
			
			// While no end table is shown, the soft keys offer Skip, which actionKeyPressed maps
			// to finish().
			if (MainCanvas.gameStage == 1)
			{
				paintLevel(g);
				
				if (endTable)
					paintEndTable(g);
				else
					MainCanvas.drawSofts(g, MainCanvas.SOFT_NULL, MainCanvas.SOFT_SKIP);
			}
		}
	}
}
