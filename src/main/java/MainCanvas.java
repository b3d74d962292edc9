/*
 * Runs the whole game screen. A background thread does the loading in numbered stages, shows the
 * splash screens, and then, once per frame, handles input, updates the scene and repaints. Static
 * flags set by game code ask for level changes, restarts or game over, and the thread acts on them
 * between the update and the repaint. The static field activeMenu and gameStage together decide
 * whether the menus, the intro or the game receives keys, updates and painting. Settings, the
 * fifteen-entry high-score table and a resume point go into one record-store record through save
 * and come back through load. Key presses arrive on the UI thread in fields that the frame loop
 * reads and clears.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;


public final class MainCanvas extends FullCanvas {

 public static final String nazwagry_rms = "Save The Sheriff";
 public static int UP_SPACE = 0;
 public static int logoOffset;
 public static int DOWN_SPACE = 0;
 public static int SIGN_X , SIGN_Y ;

 /**
  * Screen centre coordinates. With MX 176 and MY 208 they are 176/2 = 88 and 208/2 = 104.
  */
 public static final int sX = 88;
 public static final int sY = 104;
 /**
  * Set in initAll stage 1 as (menu font height + 4) / 8. For example, a 12-pixel font gives 16/8 =
  * 2.
  */
 public static int lineSpacing;
 public static int letterSpacing;

 /**
  * MENU and NORMAL share the value 0. gameStage and MENU_STATE are compared against MENU and GAME.
  */
 public static final int MENU = 0;
 public static final int GAME = 1;
 public static final int NORMAL = 0;
 /**
  * initAll has branches for stages 0 to 9. The loop keeps calling it until loadingStage passes
  * this value, so one extra call is made with stage 10, which does nothing.
  */
 public static final int NUM_LD_STAGES = 9;

 /**
  * Milliseconds each splash step stays on screen before logoStage advances.
  */
 public static final int LOGO_TIME = 1500;
 public static final long sleepTimeInMenu = 100L;
 public static final String SOFTFILE = "/m";

 public static final String playdoMobiText="PLAYDO.MOBI";
 public static final String highScoreText="HIGHSCORE";
 public static final int ALPHABET_IN_MENU=0;
 public static final int ALPHABET_IN_HIGHSCORE=1;

 public static int MENU_Y=0;


 boolean music_playing = true;
 static public boolean isMainMenuStarted;
 public MainThread mainThread = null;
 public static BPGameMIDlet midlet;
 public static MainCanvas canvas;

 public static int anchor = Graphics.HCENTER;
 public static int MENU_STATE = MENU;
 public static int gameStage = MENU;

 public static Image[] imgSoft;

 public static Image[] playdoImg;
 public static boolean isPlaydo;

 /**
  * Indices into menuImages. Only MENU_LOGO is read in this class.
  */
 public static final int MENU_ARROW_DOWN = 0;
 public static final int MENU_ARROW_UP = 1;
 public static final int MENU_LOGO = 2;
 public static final int MENU_BAR_LEFT = 3;
 public static final int MENU_BAR_CENTER = 4;
 public static final int MENU_BAR_RIGHT = 5;
 public static final int MENU_BAR_SELECTED_LEFT = 6;
 public static final int MENU_BAR_SELECTED_CENTER = 7;
 public static final int MENU_BAR_SELECTED_RIGHT = 8;
 public static final int MENU_BAR_OFF_LEFT = 9;
 public static final int MENU_BAR_OFF_CENTER = 10;
 public static final int MENU_BAR_OFF_RIGHT = 11;
 

 public static Image[] menuImages;
 
 /**
  * Indices of the nine pieces of the table frame in tableImages: corners, edge tiles and the
  * centre tile, in a 3x3 grid.
  */
 public static final int TABLE_UP_LEFT = 0;
 public static final int TABLE_UP = 1;
 public static final int TABLE_UP_RIGHT = 2;
 public static final int TABLE_LEFT = 3;
 public static final int TABLE_CENTER = 4;
 public static final int TABLE_RIGHT = 5;
 public static final int TABLE_DOWN_LEFT = 6;
 public static final int TABLE_DOWN = 7;
 public static final int TABLE_DOWN_RIGHT = 8;
 public static Image[] tableImages;

 public static Background background;

 /**
  * isInit stays true while initAll stages remain. isSplash stays true until the logo has reached
  * step 2 and loading is done.
  */
 boolean isInit = true;
 boolean isSplash = true;
 int loadingStage = 0;
 /**
  * Loading stage reached when the logo first hit step 2. The progress bar counts from here so it
  * starts empty. The value is -1 until then.
  */
 int startStage = -1;


 int logoStage = 0;
 long logoStartTime = 0;
 public static Image[] imgSplash;

 public static final int PROGRESSBAR_INSIDE = 0;
 public static final int PROGRESSBAR_LEFT = 1;
 public static final int PROGRESSBAR_CENTER = 2;
 public static final int PROGRESSBAR_RIGHT = 3;
 public static Image[] progressBar;


 /**
  * Passing this to drawSofts leaves that soft-key corner empty.
  */
 public static final int SOFT_NULL = -100;
 public static final int SPLASH_SCREENS = 2;

 static int keyPressedInMenu = 0;

 /**
  * Parallel arrays of RECORDS_NUM entries: name, score, score as text for drawing, and whether the
  * entry came from a player. Only entry 0's flag enables sending the score.
  */
 public static final int RECORDS_NUM = 15;
 public static String recordNames[] = new String[RECORDS_NUM];
 public static int recordValues[] = new int[RECORDS_NUM];
 public static String recordValuesString[] = new String[RECORDS_NUM];
 public static boolean recordHuman[] = new boolean[RECORDS_NUM];

 /**
  * Saved game values filled by load, passed to Game.load on resume and written back by save.
  */
 public static int rmsLives;
 public static int rmsEnergy;
 public static int rmsCoins;
 public static int rmsScore;
 public static int rmsKey;
 int dots;
 /**
  * -1 means no language stored yet. Stage 9 then opens the language menu before the sound
  * question.
  */
 public static int choosedLanguageID = -1;
 public static int NICK_MAX;
 boolean isNickSet = false;
 static boolean enterNick = false;
 int keyNick = 0;
 TextBox NickClass;
 public static String linkRequest;
 public static String version;
 public static Game game;
 public static Intro intro;
 /**
  * Levels run from 1 to levelNum. Level 0 is the intro, and any number above levelNum leads to the
  * outro.
  */
 public static final int levelNum = 12;

 /**
  * These flags are raised by the static methods below and consumed by MainThread after the frame's
  * update. Level objects are therefore replaced outside the update and paint calls.
  */
 static int levelNumber;
 static boolean toNextLevel;
 static boolean toRestartLevel;
 static boolean toGameOver;
 static boolean toResume;
 static boolean toLoad;
 static boolean toHiscore;

 /**
  * The level is incremented before the flag is raised. Coming from the intro at 0, the first call
  * yields 1, which makes the thread replace the intro with a new Game.
  */
 public static void nextLevel() {
  levelNumber++;
  toNextLevel = true;
 }
 public static void restartLevel() {
  toRestartLevel=true;
 }
 public static void gameOver(boolean _toHiscore) {
  toHiscore=_toHiscore;
  toGameOver = true;
 }

 /**
  * Tears down any intro or game before saving. save then still sees toResume as it was, so a
  * resume point stored earlier is written again before toResume is cleared. Play restarts at level
  * 0 with the intro.
  */
 public void newGame() {
  stopSound();
  if (intro != null) {
   intro.close();
   intro = null;
  }
  if (game != null) {
   game.closeLevel();
   game = null;
  }
  save();
  toResume = false;

  intro = new Intro();
  gameStage = GAME;

  intro.loadIntro();

  levelNumber = 0;
  clearKeys();
 }

 /**
  * Only the splash and progress-bar images are loaded here, because the splash is painted while
  * the thread runs the other loading stages.
  */
 public MainCanvas(BPGameMIDlet m) {
  setFullScreenMode(true);

  version=" : "+ m.getAppProperty("MIDlet-Version")+" ";

  midlet = m;
  canvas = this;


  loadSplash();

  progressBar = loadImages("/pg",false);




  MENU_STATE = MENU;
  enterNick = false;


  NICK_MAX = 8;

  // The thread is started last, so it sees midlet, canvas and the loaded images already set.
  mainThread = new MainThread(this);
  mainThread.start();
 }
 /**
  * Cleared by theEnd. The thread loop then exits and destroys the MIDlet.
  */
 public boolean isActive = true;

 /**
  * True while the canvas counts as visible. It lets setCanvasOff run once per hide instead of
  * every half-second poll.
  */
 boolean canvasIsShown;

 /**
  * Frame loop owning all game progress: pacing, staged loading, splash timing, input dispatch,
  * updates, level transitions and repaint. When the canvas is hidden it only polls every 500 ms.
  */
 public static class MainThread extends Thread {
  /**
   * In the fixed 100 ms modes this holds the start time of the current frame. In free mode it
   * tracks the clock and is advanced by each delta.
   */
  private long timeUsed;
  private final MainCanvas owner;

  public MainThread(MainCanvas canvas) {
   owner = canvas;

  }

  public void run() {
   owner.canvasIsShown = true;
   owner.logoStartTime = System.currentTimeMillis();

   while (owner.isActive) {

    if (owner.isShown()){
     int delta=0;
     // menu and locked-fps game run at a fixed 100 ms frame, otherwise the real elapsed time is used
     if(gameStage == MENU)
     {
      // timeUsed becomes the time spent since the last frame start, and the sleep fills the rest
      // of 100 ms with at least 1 ms. A 30 ms frame sleeps 70 ms, while delta stays a nominal 100.
      timeUsed = System.currentTimeMillis() - timeUsed;
      try {
       Thread.sleep( (100 - timeUsed) > 1 ? (100 - timeUsed) : 1);
      } catch (InterruptedException e) {
      }
      delta = 100;
      timeUsed = System.currentTimeMillis();
     }
     else if(Game.lockFps) {
      timeUsed = System.currentTimeMillis() - timeUsed;
      try {
       Thread.sleep( (100 - timeUsed) > 1 ? (100 - timeUsed) : 1);
      } catch (InterruptedException e) {
      }
      delta = 100;
      timeUsed = System.currentTimeMillis();
     }
     else {
      try {
       Thread.sleep(1);
      } catch (InterruptedException e) {
      }
      // Adding delta back sets timeUsed to the moment just measured without reading the clock
      // again. The next delta then counts exactly from here.
      delta = (int) (System.currentTimeMillis() - timeUsed);
      timeUsed += delta;
     }
     owner.canvasIsShown = true;



     // One stage per frame lets the splash and progress bar repaint between stages. loadingStage
     // runs 0..10 through initAll, isInit clears after stage 10, and the counter ends at 11.
     if (owner.isInit) {
      owner.initAll(owner.loadingStage);
      if(owner.loadingStage>NUM_LD_STAGES)
       owner.isInit=false;
      owner.loadingStage++;
      // Presses made during loading are dropped so they do not act once the menus appear.
      owner.keyCodePressed = 0;
      owner.lastKeyCodePressed = 0;
     }
     if (owner.isSplash) {

      // Every LOGO_TIME the logo advances one step, up to 2. The loading stage current at step 2
      // becomes the progress bar's origin.
      if (System.currentTimeMillis() - owner.logoStartTime > LOGO_TIME){

       if (owner.logoStage < 2)
        owner.logoStage++;

       owner.logoStartTime = System.currentTimeMillis();

       if (owner.logoStage == 2 && owner.startStage == -1)
        owner.startStage = owner.loadingStage;
      }
      // The splash stays until both the logo sequence and loading have finished, whichever comes
      // later.
      if (owner.logoStage >= 2 && !owner.isInit) {
       owner.disposeSplash();
       owner.isSplash = false;
      }
     }

     // True from the frame after loading ends, because loadingStage is 11 by then.
     if (owner.loadingStage > NUM_LD_STAGES + 1) {




      if (owner.keyCodePressed != 0){
       int key = owner.keyCodePressed;
       owner.actionKeyPressed();
       synchronized (owner) {
        // a key pressed meanwhile waits for the next frame
        if (owner.keyCodePressed == key)
         owner.keyCodePressed = 0;
       }
      }


      // The update runs after the press and before the release. A key pressed and released within
      // one frame is therefore still seen in that order.
      owner.myAction(delta);


      if (owner.keyCodeReleased != 0) {
       owner.actionKeyReleased();
       owner.keyCodeReleased = 0;
      }

      // Level 1 means leaving the intro: the Game is created and the position is saved. A level
      // past levelNum takes the score before closing the game, shows the outro and sets toResume
      // so Resume can show it again.
      if (toNextLevel) {
       if (levelNumber == 1) {
        intro.close();
        intro = null;
        game = new Game();
        game.initLevel(levelNumber);
        save();
       } else if (levelNumber > levelNum) {
        int score = game.getScore();
        game.closeLevel();
        game = null;
        intro = new Intro();
        intro.loadOutro();
        intro.setScore(score);
        toResume = true;
       } else {
        game.closeLevel();
        game.initLevel(levelNumber);
       }
       toNextLevel = false;
       owner.clearKeys();
      }
      // A restart reuses the current Game through the soft close and init pair instead of building
      // a new one.
      if (toRestartLevel) {
       game.closeLevelSoft();
       game.initLevelSoft();
       toRestartLevel = false;
      }
      // Both intro and game are closed, and the high-score table or the main menu is chosen by the
      // flag from gameOver. Menu music then restarts.
      if (toGameOver) {
       if (intro != null) {
        intro.close();
        intro = null;
       }
       if (game != null) {
        game.closeLevel();
        game = null;
       }
       gameStage = MENU;
       if(toHiscore) {
        showMenu(scoresMenu, null, 0);
       } else {
        showMenu(mainMenu, null, 0);
       }
       toGameOver = false;
       playSound(0, true);
      }

      // Raised when Resume is chosen with no live Game but a stored resume point. A stored level
      // past levelNum reopens the outro with score -1; otherwise a Game is rebuilt from the rms
      // values.
      if (toLoad) {
       stopSound();
       if (levelNumber > levelNum ) {
        intro = new Intro();
        gameStage = GAME;

        intro.loadOutro();
        intro.setScore(-1);
        toResume = true;
       } else {
        game = new Game();
        gameStage = GAME;
        game.load(rmsLives,rmsEnergy,rmsCoins,rmsScore,rmsKey);
        game.initLevel(levelNumber);
       }

       toLoad = false;
       owner.clearKeys();
      }
     }

     // serviceRepaints blocks until paint has run, so the next frame's state changes do not
     // overlap the drawing.
     owner.repaint();
     owner.serviceRepaints();

    }
    else {

     // Runs setCanvasOff only on the first poll after the canvas becomes hidden.
     if (owner.canvasIsShown) {
      owner.setCanvasOff();
     }

     try {
      Thread.sleep(500);
     } catch (InterruptedException e) {
     }
    }
   }
   // Reached once isActive is false. The application closes from this thread.
   midlet.destroyApp(true);
   midlet.notifyDestroyed();
  }
 }

 /**
  * Until loading ends only the vibration, flags and nick key are reset. Afterwards sound stops, a
  * release of the last pressed key is queued, and a running, ready game is paused into the in-game
  * menu. music_playing false makes the next key press restart music.
  */
 protected void setCanvasOff() {
  if (loadingStage > NUM_LD_STAGES) {
	  stopSound();
   int key = lastKeyCodePressed;
   clearKeys();
   // clearKeys has already zeroed the key fields, so this call mainly sets keyCodeReleased. The
   // next processed frame then sends that key's release to the menu or game.
   keyReleased(key);

   if(gameStage==GAME && !enterNick && intro==null && game!=null && game.isReady()) {
    activeMenu=inGameMenu;
    activeMenu.show();
    gameStage=MENU;
   }
  }

  midlet.display.vibrate(0);
  canvasIsShown = false;

  music_playing = false;
  keyNick=0;
 }

 protected void hideNotify() {
 }

 protected void showNotify() {

  canvasIsShown = true;
 }

 public void theEnd() {
  isActive = false;
  stopSound();
 }

 /**
  * Advances nickname entry, the sending animation, a waiting server reply, and then exactly one of
  * menu background plus active menu, the intro or the game.
  */
 public void myAction(int delta) {
  if(enterNick) {
   NickClass.update(delta);
   NickClass.isKeyRepeated(keyNick);
  }
  if(activeMenu==sendingTxt) {
   // dots cycles 0..19. paint draws dots/5 of them, so 0 to 3 dots at a time.
   dots++;
   if(dots>=20) {
    dots=0;
   }
  }
  // The reply is compared with one fixed success message. Any other reply, including an error
  // text, shows the failure screen.
  if(getIsResult()) {
   if(result.compareTo("INF/Wynik zostal wprowadzony.")==0) {
    activeMenu=sendSuccesTxt;
    activeMenu.show();
   } else {
    activeMenu=sendFailedTxt;
    activeMenu.show();
   }
   isResult=false;
  }
  if (gameStage == MENU) {
   if(isMainMenuStarted) {
   background.myAction(delta);
   }
   activeMenu.run();
  }
  else if(intro != null)
  intro.myAction(delta);
  else if (game != null)
  game.myAction(delta);
 }
 /**
  * keyCodePressed and keyCodeReleased are written on the UI thread and cleared by the frame loop
  * after handling. lastKeyCodePressed survives so a release can be queued when the canvas is
  * hidden.
  */
 int keyCodePressed = 0;
 int lastKeyCodePressed = 0;
 int keyCodeReleased = 0;

 /**
  * One bit per action currently held, set in keyPressed and cleared in keyReleased. Several
  * directions can be held at once.
  */
 static int actionKeys;
 public static Menu activeMenu;

 public static TextMenu soundTxt;
 public static Menu mainMenu;
 public static Menu inGameMenu;
 public static Menu inGameSettingsMenu;
 public static Menu settingsMenu;
 public static Menu scoresMenu;
 public static TextMenu exitMenu;
 public static TextMenu aboutTxt;
 public static TextMenu byeTxt;
 public static TextMenu helpTxt;
 public static TextMenu newGameTxt;
 public static TextMenu playdoTxt;


 public static MenuItem newGame;
 public static MenuItem resume;
 public static MenuItem menu;
 public static MenuItem settings;
 public static MenuItem ingamesettings;
 public static MenuItem reset;
 public static MenuItem help;
 public static MenuItem about;
 public static MenuItem playdo;
 public static MenuItem scores;
 public static MenuItem exit;
 public static MenuItem exitGame;
 public static MenuItem sound;
 public static MenuItem vibra;
 
 public static Menu chooseLangMenu;
 public static MenuItem languages[];

 public static MenuItem lang;

 public static TextMenu sendQuestionTxt;
 public static TextMenu sendingTxt;
 public static TextMenu sendSuccesTxt;
 public static TextMenu sendFailedTxt;
 public static TextMenu resetAsk;


 /**
  * Indices into imgSoft used by drawSofts for the soft-key labels.
  */
 public static final int SOFT_BACK = 0;
 public static final int SOFT_CANCEL = 1;
 public static final int SOFT_CONNECT = 2;
 public static final int SOFT_LEFT = 3;
 public static final int SOFT_OK = 4;
 public static final int SOFT_PAUSE2 = 5;
 public static final int SOFT_RIGHT = 6;
 public static final int SOFT_SKIP = 7;
 /**
  * Text identifiers passed to menus and BPFontReader. Language menu items use 1000 plus the
  * language index instead.
  */
 public static final int IDLoading = 14;
 public static final int IDSoundTxt = 15;
 public static final int IDYes = 16;
 public static final int IDNo = 17;
 public static final int IDContinue = 18;
 public static final int IDNewGame = 19;
 public static final int IDSettings = 20;
 public static final int IDScores = 21;
 public static final int IDHelp = 22;
 public static final int IDPlaydo = 23;

 public static final int IDAbout = 24;
 public static final int IDExit = 25;
 public static final int IDSound = 26;
 public static final int IDVibra = 27;
 public static final int IDReset = 28;
 public static final int IDLang = 29;
 public static final int IDMAX = 30;
 public static final int IDOn = 30;
 public static final int IDOff = 31;

 public static final int IDHelpTxt = 32;
 public static final int IDVersion = 33;
 public static final int IDAboutTxt = 34;
 public static final int IDMain = 35;
 public static final int IDExitGame = 36;
 public static final int IDByeTxt = 37;

 public static final int IDResetAsk = 38;

 public static final int IDSendQuestion = 39;

 public static final int IDSending = 40;
 public static final int IDSendSucces = 41;
 public static final int IDSendFailed = 42;
 public static final int IDSend = 43;
 public static final int IDHomePage = 44;
 public static final int IDPlaydoTxt = 45;
 public static final int IDNewGameTxt = 46;


 /**
  * Each action owns one bit, so several can be combined in actionKeys.
  */
 public static final int actUP = 1 << 0;
 public static final int actDOWN = 1 << 1;
 public static final int actLEFT = 1 << 2;
 public static final int actRIGHT = 1 << 3;
 public static final int actUP_LEFT = 1 << 4;
 public static final int actUP_RIGHT = 1 << 5;
 public static final int actDOWN_LEFT = 1 << 6;
 public static final int actDOWN_RIGHT = 1 << 7;
 public static final int actFIRE = 1 << 8;
 public static final int actFIRE2 = 1 << 9;
 public static final int actSOFT1 = 1 << 10;
 public static final int actSOFT2 = 1 << 11;
 public static final int actCancel = 1 << 12;
 public static final int actBACK = 1 << 13;
 /**
  * All flags sit below bit 31, so a set bit always gives a positive result.
  */
 public static boolean isActionKeyPressed(int actionKey) {
  return (actionKeys & actionKey) > 0;
 }
 public void clearKeys() {
  keyCodePressed = 0;
  lastKeyCodePressed = 0;
  keyCodeReleased = 0;
  actionKeys = 0;
 }

 /**
  * Synchronized with the frame loop's check-and-clear. A key arriving while the previous one is
  * handled is kept for the next frame, not wiped.
  */
 public synchronized void keyPressed(int key) {
  keyCodePressed = key;
  lastKeyCodePressed = key;
 actionKeys |= getAction(key);
  if(enterNick) {
   keyNick=keyCodePressed;
  }
  keyPressedInMenu=keyCodePressed;
 }

 /**
  * Clears only the bit of this key's action. Other held actions stay set.
  */
 public void keyReleased(int key) {
 actionKeys &= ~getAction(key);
  keyCodeReleased = key;
  if(enterNick) {
   NickClass.keyReleased();
   keyNick=0;
  }
 }

 /**
  * Handles one queued key press. The checks run in a fixed order: music restart, nickname entry,
  * the isPlaydo screen, then menu-specific keys, then the active menu. Outside the menus the
  * action goes to the intro or the game.
  */
 public void actionKeyPressed() {
  int actionCode = getAction(keyCodePressed);
  // The first key after the canvas was hidden restarts music if sound is on. On the sound question
  // that key itself decides instead.
  if (!music_playing && activeMenu != soundTxt) {
   	if(sound.value>0) {
	    playSound(0,true);
	  }
   music_playing = true;
  }

  // In nickname entry every raw key goes to the text box. Text longer than NICK_MAX then triggers
  // wpisywanie with klawiszSOFT2.
  if(enterNick) {
   isNickSet=true;

   NickClass.wpisywanie(keyCodePressed);
   if (NickClass.getVisibleText().length() > NICK_MAX) {
    NickClass.wpisywanie(klawiszSOFT2);
   }
   activeMenu.show();
  }
  // While this screen is up only the soft keys act: SOFT2 closes it, and SOFT1 stores the link
  // property and ends the application.
  if(isPlaydo) {
    if(actionCode==actSOFT2) {
      isPlaydo=false;
    }
    if(actionCode==actSOFT1) {
      linkRequest=midlet.getAppProperty("PLAYDO-WAP");
      theEnd();
    }
    return;
  }
  if (gameStage == MENU) {
   if(activeMenu==playdoTxt && actionCode==actSOFT1) {
      linkRequest=midlet.getAppProperty("PLAYDO-WAP");
      theEnd();
      return;
   }
   if(activeMenu==newGameTxt && (actionCode==actSOFT1||actionCode==actFIRE)) {
      newGame();
      return;
   }
   
   if(activeMenu==inGameMenu && actionCode==actSOFT2) {
    gameStage=GAME;
    return;
   }

  // LEFT and RIGHT both flip the selected two-value item. Only the vibra change is saved, because
  // save stores vibra.value but not sound.value.
  if ((actionCode == actLEFT) && (activeMenu == settingsMenu || activeMenu == inGameSettingsMenu)) {
    MenuItem x=activeMenu.getSelected();
     if(x==sound) {
      if(sound.value==1) {
       sound.value=0;
 stopSound();
      } else {
       sound.value=1;
	    playSound(0,true);
      }
     }
     if(x==vibra) {
      if(vibra.value==1) {
       vibra.value=0;
      } else {
       vibra.value=1;
       vibrate(300);
      }
	  save();
     }
     return;
  }
  if ((actionCode == actRIGHT) && (activeMenu == settingsMenu || activeMenu == inGameSettingsMenu)) {
    MenuItem x=activeMenu.getSelected();
     if(x==sound) {
      if(sound.value==1) {
       sound.value=0;
    stopSound();
    	  } else {
       sound.value=1;
  	    playSound(0,true);
	  }
     }
      if(x==vibra) {
      if(vibra.value==1) {
       vibra.value=0;
      } else {
       vibra.value=1;
       vibrate(300);
      }
	  save();
     }
     return;
   }
   
  // Back-key order: the success screen goes to the scores, and the language menu opened at first
  // start ignores back so a language must be picked. In the main or in-game menu, back moves the
  // selection to the last item. Text screens handle back themselves, and other menus return to
  // their parent.
  if (actionCode == actSOFT2) {
   if(activeMenu==sendSuccesTxt) {
    activeMenu=scoresMenu;
    activeMenu.show();
    return;
   }
   if(activeMenu==chooseLangMenu && activeMenu.parent==soundTxt) {
	 return;
   }
   if(activeMenu==mainMenu || activeMenu==inGameMenu) {
    activeMenu.setSelected(activeMenu.items.size()-1);
    return;
   }
   if(activeMenu instanceof TextMenu) {
 	  activeMenu.keyPressed(actionCode);
	  return;
   }
   if(activeMenu.parent!=null) {
    activeMenu=activeMenu.parent;
   }
   activeMenu.show();
   return;
  }
  // SOFT1 and FIRE both confirm. A language chosen at first start leads to the sound question;
  // from settings it returns with the selection kept, because 100 leaves it unchanged.
  if(actionCode == actSOFT1||actionCode == actFIRE) {
     if(activeMenu==chooseLangMenu && (actionCode == actSOFT1||actionCode == actFIRE)) {
      setLanguage(activeMenu.selected,false);
      save();
      if(activeMenu.parent!=settingsMenu) {
       showMenu(soundTxt,null,0);
      } else if(activeMenu.parent==settingsMenu) {
       showMenu(activeMenu.parent,null,100);
      }
	  return;
	} else if(activeMenu==exitMenu) {
      theEnd();
      return;
    } else if(activeMenu == sendQuestionTxt) {
      activeMenu=sendingTxt;
      activeMenu.show();
      sendToServer();
      return;
    }
else if(activeMenu == scoresMenu && recordHuman[0]) {
      activeMenu=sendQuestionTxt;
      activeMenu.show();
      activeMenu.parent=scoresMenu;
	}

	// Confirming the sound question turns sound on and starts music before the main menu opens.
	if(activeMenu == soundTxt) {
      if(actionCode == actSOFT1||actionCode == actFIRE) {
      sound.value=1;
      playSound(0,true);
        music_playing = true;
      } else if(actionCode == actSOFT2) {
        sound.value=0;
      }
      showMenu(mainMenu,null,0);
      return;
    }
    // Restores the default table, saves it, and returns to the screen the question came from,
    // passing that screen's own parent along.
    if(activeMenu==resetAsk) {
      defaultResults();
      save();
      showMenu(resetAsk.parent,resetAsk.parent.parent,0);
      return;
    }
    // Items without a selection and inactive items ignore the confirm key.
    MenuItem x=activeMenu.getSelected();
    if(x==null || !x.isActive) {
     return;
    }
    if(x==playdo) {
      isPlaydo=true;
      return;
    }

    // Resume returns to the game with cleared keys. Other items open their target through
    // GoToNextMenu, and choosing the main menu restarts menu music.
    if(activeMenu == inGameMenu) {
     if(x==resume) {
      gameStage=GAME;
      clearKeys();
     }
     x.GoToNextMenu(inGameMenu);
     if(x==ingamesettings) {
       activeMenu.show();
      }
     if(x==menu) {
      playSound(0,true);
     }
      return;
    }

    // FIRE on a settings item toggles it as LEFT and RIGHT do. The language entry opens the
    // language menu with settingsMenu as parent, which the confirm handler above checks.
    if(activeMenu == inGameSettingsMenu || activeMenu == settingsMenu) {
     if(x==sound) {
      if(sound.value==1) {
       sound.value=0;
     stopSound();
     } else {
      sound.value=1;
	    playSound(0,true);
     }
     return;
     }
     if(x==vibra) {
      if(vibra.value==1) {
       vibra.value=0;
      } else {
       vibra.value=1;
       vibrate(300);
      }
	  save();
     return;
     }
     if(x==lang) {
      showMenu(chooseLangMenu,settingsMenu,0);
      return;
     }
     if(x==reset) {
      if(activeMenu == inGameSettingsMenu) {
       x.GoToNextMenu(inGameSettingsMenu);
      } else {
       x.GoToNextMenu(settingsMenu);
      }
      return;
     }

     
    }
    
    if(activeMenu == byeTxt || activeMenu == exitMenu) {
      theEnd();
      return;
    }
    // Resume and newGame were created with no target menu, so they reach this branch.
    if(!x.GoToNextMenu(mainMenu)) {
     // A live Game is continued directly. Otherwise a stored resume point is handed to the frame
     // loop through toLoad.
     if(x==resume) {
      background.full();
      if(game!=null) {
       gameStage=GAME;
       clearKeys();
       game.resumeSound();
      } else if(toResume) {
       toResume=false;
       toLoad=true;
	   }
     } else if(x==newGame) {
      background.full();
      // When progress could be lost, a confirmation screen comes before starting anew.
      if(canResume()) {
       showMenu(newGameTxt,mainMenu,0);
       activeMenu.MENU_OFFSET=0;
     activeMenu.show();
     } else {
      newGame();
     }
     }
    }
   } else {
    activeMenu.keyPressed(actionCode);
   }
  } else {
   if(intro != null) {
    intro.actionKeyPressed(actionCode);
   } else if (game != null) {
    game.actionKeyPressed(actionCode);
   }
  }
 }
 /**
  * Mirrors the press routing, sending the release to the active menu, the intro or the game.
  */
 public void actionKeyReleased() {
  int actionCode = getAction(keyCodeReleased);
  if (gameStage == MENU) {
   activeMenu.keyReleased(actionCode);
  } else {
	  if(intro != null) {
	   intro.actionKeyReleased(actionCode);
	  } else if (game != null) {
	   game.actionKeyReleased(actionCode);
	  }
  }
 }

 /**
  * One loading step per call, run in order by the frame loop. Later stages depend on earlier ones:
  * menus exist before their items, items before load fills vibra.value, and everything before
  * stage 9 shows the first screen.
  */
 public void initAll(int stage) {
  if (stage == 0) {

  } else if (stage == 1) {
    // Only the language is read here, because vibra does not exist until stage 7.
    load(true);

   BPFontReader.init(midlet, false, true);

   int ahs = BPFontReader.getFontHeightByAlphabetId(ALPHABET_IN_MENU);
   // For example, a 20-pixel menu font gives (20+4)/8 = 3 pixels of line and letter spacing.
   lineSpacing = (ahs + 4) / 8;
   letterSpacing = (ahs + 4) / 8;



   if(choosedLanguageID!=-1)
	   setLanguage(choosedLanguageID,true);
   else
   {
	   setLanguage(0,true);
	   choosedLanguageID=-1;
   }



  } else if (stage == 2) {
   game = new Game();
   game=null;
  }

  else if (stage == 3) {


   // Soft-key margins come from the first label's size. A 40x16 label gives SIGN_X 10, SIGN_Y 5
   // and DOWN_SPACE (16+5)*5/4 = 26.
   imgSoft = loadImages(SOFTFILE,false);
   SIGN_X = imgSoft[0].getWidth()/4;
   SIGN_Y = imgSoft[0].getWidth()/8;
   DOWN_SPACE = (imgSoft[0].getHeight()+SIGN_Y)*5/4;

   menuImages = loadImages("/menu", false);
   UP_SPACE = menuImages[MENU_LOGO].getHeight()*5/4;

   int d=1;
   if(Game.isDoublePixel)
    d=2;
   // Above 240 logical pixels of height, the logo moves down by half its height and the top
   // reserve grows by the same amount.
   if(MY/d>240) {
    logoOffset = menuImages[MENU_LOGO].getHeight()/2;
    UP_SPACE += logoOffset;
   }



   try
   {

   tableImages = canvas.loadImages("/endTable", false);
   }
   catch(Exception e)
   {
   }
  }

  else if (stage == 4) {
   background = new Background();

   playdoImg=canvas.loadImages("/playdo",false);
  }
  else if (stage == 5) {
   // Top-level menus get a null parent. The others point back to the menu that opens them, and
   // that link is used by the back key.
   mainMenu = new Menu(anchor, null);
   settingsMenu = new Menu(anchor, mainMenu);
   scoresMenu = new Menu(anchor, mainMenu);
   inGameMenu = new Menu(anchor, null);
   inGameMenu.setUpSpace(0);
   inGameSettingsMenu = new Menu(anchor, inGameMenu);

   soundTxt = new TextMenu(IDSoundTxt,mainMenu,lineSpacing,Graphics.HCENTER | Graphics.VCENTER,false);
   exitMenu = new TextMenu(IDByeTxt,mainMenu,lineSpacing,Graphics.HCENTER | Graphics.VCENTER,false);
   sendQuestionTxt=new TextMenu(IDSendQuestion,scoresMenu,lineSpacing,Graphics.HCENTER | Graphics.VCENTER,false);
   sendingTxt=new TextMenu(IDSending,scoresMenu,lineSpacing,Graphics.HCENTER | Graphics.VCENTER,false);
   sendSuccesTxt=new TextMenu(IDSendSucces,mainMenu,lineSpacing,Graphics.HCENTER | Graphics.VCENTER,false);
   sendFailedTxt=new TextMenu(IDSendFailed,mainMenu,lineSpacing,Graphics.HCENTER | Graphics.VCENTER,false);

   byeTxt = new TextMenu(IDByeTxt,exitMenu,lineSpacing,Graphics.HCENTER | Graphics.VCENTER,false);
   aboutTxt = new TextMenu(IDAboutTxt,mainMenu,lineSpacing,Graphics.HCENTER | Graphics.VCENTER,true);
   helpTxt = new TextMenu(IDHelpTxt,mainMenu,lineSpacing,Graphics.HCENTER | Graphics.VCENTER,true);
   newGameTxt = new TextMenu(IDNewGameTxt,mainMenu,lineSpacing,Graphics.HCENTER | Graphics.VCENTER,false);
   playdoTxt = new TextMenu(IDPlaydoTxt,mainMenu,lineSpacing,Graphics.HCENTER | Graphics.VCENTER,true);
   resetAsk = new TextMenu(IDResetAsk,settingsMenu,lineSpacing,Graphics.HCENTER | Graphics.VCENTER,false);
  }
  else if (stage == 6) {
   // Players are prepared here, before any menu screen can call playSound.
   initSound();

               chooseLangMenu=new Menu(anchor, null);
               languages = new MenuItem[BPFontReader.getLangsNumber()];
          	   for (int i=0; i<BPFontReader.getLangsNumber(); i++) {
                // One item per available language, identified as 1000 plus its index.
                languages[i] = new MenuItem(1000+i, null);
                 chooseLangMenu.addItem(languages[i]);
              }

  } else if (stage == 7) {
   resume = new MenuItem(IDContinue,null);
   newGame = new MenuItem(IDNewGame,null);
   settings = new MenuItem(IDSettings,settingsMenu);
   ingamesettings = new MenuItem(IDSettings,inGameSettingsMenu);
   help = new MenuItem(IDHelp,helpTxt);
   reset = new MenuItem(IDReset,resetAsk);
   scores = new MenuItem(IDScores,scoresMenu);
   about = new MenuItem(IDAbout,aboutTxt);
   playdo = new MenuItem(IDPlaydo,playdoTxt);
   exit = new MenuItem(IDExit,exitMenu);
   // sound starts off each run because save never stores it, and the sound question sets it. vibra
   // starts on until load overwrites it.
   sound = new MenuItem(IDSound,IDMAX,2);
   sound.value=0;

   vibra = new MenuItem(IDVibra,IDMAX,2);
   vibra.value=1;

   lang=new MenuItem(IDLang,chooseLangMenu);

   mainMenu.addItem(resume);
   mainMenu.addItem(newGame);
   mainMenu.addItem(settings);
   mainMenu.addItem(scores);
   mainMenu.addItem(help);
   mainMenu.addItem(playdo);
   mainMenu.addItem(about);
   mainMenu.addItem(exit);

   exitGame = new MenuItem(IDExitGame,exitMenu);
   menu = new MenuItem(IDMain,mainMenu);

   // resume and help are the same objects in both the main and the in-game menu.
   inGameMenu.addItem(resume);
   inGameMenu.addItem(ingamesettings);
   inGameMenu.addItem(help);
   inGameMenu.addItem(menu);
   inGameMenu.addItem(exitGame);
   settingsMenu.addItem(sound);
   inGameSettingsMenu.addItem(sound);

   settingsMenu.addItem(vibra);
   inGameSettingsMenu.addItem(vibra);

   // The language entry appears only when there is more than one language to choose.
   if(BPFontReader.getLangsNumber()>1) {
    settingsMenu.addItem(lang);
   }

   settingsMenu.addItem(reset);


  } else if (stage == 8) {
   // Defaults go in first, so a missing or unreadable record leaves the default table.
   defaultResults();
   load(false);


  } else  if (stage == 9) {
   // A first start with several languages asks for a language and then for sound. Otherwise the
   // sound question comes first.
   if(choosedLanguageID == -1) {
    if(BPFontReader.getLangsNumber()>1) {
     showMenu(chooseLangMenu,soundTxt,0);
    } else {
     showMenu(soundTxt,mainMenu,0);
    }
   } else {
    showMenu(soundTxt,mainMenu,0);
   }
  }
 }

 public void dispose() {
 }



/**
 * A null parent keeps the menu's existing parent. A selection of 100 keeps its existing selection.
 */
public static void showMenu(Menu item,Menu parent,int selected) {
	   activeMenu = item;

	   if(parent!=null) {

	    activeMenu.parent = parent;
	   }
	   if(selected!=100) {
	   activeMenu.selected = selected;
	   }
	   activeMenu.show();
	  }

	 /**
	  * Loads the language texts and re-splits the two reply messages to the screen width. At
	  * startup it stops there, because the menus are built in later stages. Otherwise every menu
	  * refreshes its text, and so does any running game.
	  */
	 private void setLanguage(int pLangID,boolean onStart) {
		 BPFontReader.loadLanguage(midlet, pLangID);
		 BPFontReader.splitGraphicText(IDSendSucces, MX,true);
		 BPFontReader.splitGraphicText(IDSendFailed, MX,true);
		 choosedLanguageID=pLangID;
 		  if(onStart)
		   return;

			 chooseLangMenu.reset();




		   mainMenu.update();
		   inGameMenu.update();
		   settingsMenu.update();
		   inGameSettingsMenu.update();
		   scoresMenu.update();
		   exitMenu.update();
		   aboutTxt.update();
		   byeTxt.update();
		   helpTxt.update();
		   newGameTxt.update();
		   playdoTxt.update();
		   resetAsk.update();

		   soundTxt.update();
		   sendFailedTxt.update();
		   sendQuestionTxt.update();
		   sendSuccesTxt.update();
		   sendingTxt.update();

		   if(game!=null) {
		    game.resetLanguage();
		   }



		  }
	 /**
	  * Resource layout: an image count, then for each image a byte length followed by that many
	  * bytes. A length of 0 or less gives a null slot, so counts 2, 100 bytes, 0 give [image,
	  * null]. Any failure returns null for the whole array.
	  */
	 private Image[] _loadImages(String name) {
		    
		  InputStream is = null;
		  DataInputStream dis = null;
		  Image[] images = null;
		  try {
			  is = getClass().getResourceAsStream(name);
		   dis = new DataInputStream(is);
		    
		   int count = 0;
		   int imagesNumber=0;
		   imagesNumber = dis.readInt();
		   images = new Image[imagesNumber];

		   for (int imageCount = 0; imageCount < (imagesNumber); imageCount++) {
		    count = dis.readInt();
		    if(count>0)
		    {
		    byte[] temp = new byte[count];
		    for (int k = 0; k < count; k++) {
		     temp[k] = dis.readByte();
		    }
			    images[imageCount] = Image.createImage(temp, 0, temp.length);

		   }
		   else
		    images[imageCount] = null;
		   }
		   dis.close();
		   dis = null;
		   is = null;

		  } catch (Exception e) {

		   System.out.println("loadImages Exception: B\u0142\u0105d pliku o nazwie:  " + name);
		   images = null;

		   if (is != null) {
		    try {
		     is.close();
		    } catch (Exception ed) {
		    }
		    is = null;
		   }
		   if (dis != null) {
		    try {
		     dis.close();
		    } catch (Exception ed) {
		    }
		    dis = null;
		   }

		  }

		  
		  return images;
		 }

	 /**
	  * Matches on RGB only and keeps each pixel's own alpha. With color1 0xFF0000 and color2
	  * 0x00FF00, pixel 0x80FF0000 becomes 0x8000FF00.
	  */
	 public static Image replaceColor(Image img,int color1,int color2)
     {
       int w=img.getWidth(),h=img.getHeight(),c;
       int[] rgb=new int[w*h];
       img.getRGB(rgb,0,w,0,0,w,h);
       img=null;
       int t=0;
       for(int y=0;y<h;y++)
        for(int x=0;x<w;x++,t++)
        {
          c=  rgb[t]&0x00FFFFFF;
          if(c==color1) rgb[t]=color2|(rgb[t]&0xFF000000);
        }
       img=Image.createRGBImage(rgb,w,h,true);
       rgb=null;

       return img;
     }

/**
 * doublePixel has no effect here.
 */
public Image[] loadImages(String name, boolean doublePixel) {
  return _loadImages(name);
}

/**
 * Returns null instead of throwing when the image cannot be created.
 */
public static Image createImage(String name, boolean doublePixel) {
 try {
  Image img=Image.createImage(name);

  return img;
 } catch (Exception e) {
  return null;
 }
}

/**
 * Clearing the low bit rounds the position down to an even pixel, so 7 becomes 6.
 */
public static void drawImage(Image img, int x, int y, int anchor,
		Graphics g, boolean doublePixel) {
	 if (doublePixel) {
		 x = x & ~1;
		 y = y & ~1;
	 }
 
	 g.drawImage(img, x, y, anchor);
}

void loadSplash() {
 imgSplash = loadImages("/s",false);

 // Without splash images the splash phase is skipped and the loading progress is not drawn.
 if (imgSplash == null) {
  isSplash = false;
 }

}
void disposeSplash() {
 if (imgSplash != null) {
  for (int i = 0; i < imgSplash.length; i++) {
   imgSplash[i] = null;
  }
  imgSplash=null;
 }
}

/**
 * True with a live game or a stored resume point.
 */
public static boolean canResume() {
	return (game!=null || toResume);
}

/**
 * Fifteen fixed entries in descending order. All are marked as not set by a player, which hides
 * the send option.
 */
public void defaultResults() {

   recordNames[0] = "WIESIO";
   recordValues[0] = 20000;
   recordValuesString[0] = "" + recordValues[0];
  recordNames[1] = "GIANA";
  recordValues[1] = 15000;
  recordValuesString[1] = "" + recordValues[1];
  recordNames[2] = "TAREK";
  recordValues[2] = 10000;
  recordValuesString[2] = "" + recordValues[2];
  recordNames[3] = "EBI";
  recordValues[3] = 7500;
  recordValuesString[3] = "" + recordValues[3];
  recordNames[4] = "TOFIK";
  recordValues[4] = 5000;
  recordValuesString[4] = "" + recordValues[4];
  recordNames[5] = "FLORA";
  recordValues[5] = 3500;
  recordValuesString[5] = "" + recordValues[5];
  recordNames[6] = "JAUN";
  recordValues[6] = 2000;
  recordValuesString[6] = "" + recordValues[6];
  recordNames[7] = "FIONA";
  recordValues[7] = 1500;
  recordValuesString[7] = "" + recordValues[7];
  recordNames[8] = "EVA";
  recordValues[8] = 1000;
  recordValuesString[8] = "" + recordValues[8];
  recordNames[9] = "KARTOL";
  recordValues[9] = 750;
  recordValuesString[9] = "" + recordValues[9];
  recordNames[10] = "GAROU";
  recordValues[10] = 500;
  recordValuesString[10] = "" + recordValues[10];
  recordNames[11] = "MOUSES";
  recordValues[11] = 350;
  recordValuesString[11] = "" + recordValues[11];
  recordNames[12] = "FELIX";
  recordValues[12] = 200;
  recordValuesString[12] = "" +recordValues[12];
  recordNames[13] = "ATRAP";
  recordValues[13] = 150;
  recordValuesString[13] = "" +recordValues[13];
  recordNames[14] = "GIGLI";
  recordValues[14] = 100;
  recordValuesString[14] = "" +recordValues[14];

  for (int i = 0; i < recordHuman.length; i++) {
    recordHuman[i]=false;
  }
}

/**
 * Splits into the loading and splash view and the normal view. The normal view paints the menu
 * screens, or the intro or game, plus any nickname box on top.
 */
public void paint(Graphics g) {
  g.setClip(0,0,MX,MY);

  if (! isSplash  && !isInit) {
   if (gameStage == MENU) {

    if (MENU_STATE == MENU) {
      if(isPlaydo) {
   		  g.setColor(0xffffff);
    		g.fillRect(0,0,MX,MY);

        // Splits the free height into three equal gaps. With label 20, images 60 and 40: s =
        // (208-120)/3 = 29, so image 0 sits at 29 and image 1 at 29+60+29 = 118.
        int s=(MY-imgSoft[0].getHeight()-playdoImg[0].getHeight()-playdoImg[1].getHeight())/3;

   		  g.drawImage(playdoImg[1],sX,s+playdoImg[0].getHeight()+s,Graphics.TOP|Graphics.HCENTER);
      		g.drawImage(playdoImg[0],sX,s,Graphics.TOP|Graphics.HCENTER);
      		drawSofts(g,SOFT_CONNECT,SOFT_BACK);
      		int  pmX=SIGN_X+imgSoft[0].getWidth();
      	    int pmY=MY-SIGN_Y-(imgSoft[0].getHeight()>>1)-(BPFontReader.fontHeight[0]>>1)+2;
            BPFontReader.drawGraphicTextLine(playdoMobiText,pmX,pmY,0,-1,g,0);
     return;
    }
     paintMenuBackground(g, false,false);
     if(activeMenu != inGameMenu) {
      paintLogo(g);
     }

     // The in-game menus are drawn over the paused intro or game.
     if((activeMenu == inGameMenu) || (activeMenu == inGameSettingsMenu)) {
      if(intro != null) {
       intro.paint(g);
      } else  if(game != null) {
       game.paint(g);
      }
      activeMenu.paint(g,sX,MENU_Y);
     } else {
      if(activeMenu == scoresMenu) {
       paintScores(g);
      } else if(activeMenu == sendingTxt) {
       // The sending text is centred, and the animated dots are drawn one by one after it.
       int w=BPFontReader.getGraphicTextWidth(IDSending,0);
       int x=(MX-w)/2;
       int y=(MY-BPFontReader.getFontHeight(IDSending))/2;
       BPFontReader.drawGraphicTextLine(IDSending,0,x,y,g,Graphics.LEFT);
       g.setClip(0,0,MX,MY);
       x+=w;
       for(int i=0;i<dots/5;i++)
       {
        BPFontReader.drawASCIIChar('.',x,y,0,g);
        g.setClip(0,0,MX,MY);
        x+=BPFontReader.getTextWidth(".",0,letterSpacing)+letterSpacing;
       }
      } else if(activeMenu == sendSuccesTxt) {
        BPFontReader.drawGraphicTextInWindow(IDSendSucces, 0, 0, 0, 0, MX, MY,g,Graphics.HCENTER | Graphics.VCENTER,lineSpacing);
        g.setClip(0,0,MX,MY);
        drawSofts(g,SOFT_NULL,SOFT_BACK);
      } else if(activeMenu == sendFailedTxt) {
        BPFontReader.drawGraphicTextInWindow(IDSendFailed, 0, 0, 0, 0, MX, MY,g,Graphics.HCENTER | Graphics.VCENTER,lineSpacing);
        g.setClip(0,0,MX,MY);
        drawSofts(g,SOFT_NULL,SOFT_BACK);
      } else {
       g.setClip(0,0,MX,MY);
       activeMenu.paint(g, sX, MENU_Y);
      }
     }
    }

   } else if (intro != null) {
    intro.paint(g);
   } else if (game != null) {
    game.paint(g);
   }

   if(enterNick) {
    NickClass.paint(g);
   }
  } else {
   if (imgSplash != null) {
    g.setColor(0);
    g.fillRect(0, 0, MX, MY);


    // Steps 1 and 2 show images 3 and 2, and step 0 shows images 1 and 0. Step 2 adds the bar.
    // With startStage 3 and loadingStage 6 it shows 3 of 7 parts, and it stops once loadingStage
    // reaches 10.
    if (logoStage >= 2) {
     drawImage(imgSplash[3], sX, sY, Graphics.HCENTER | Graphics.VCENTER, g , false);
     drawImage(imgSplash[2], sX, MY - imgSplash[2].getHeight() * 3 / 2, Graphics.HCENTER | Graphics.VCENTER, g , false);

     int y = 156;
     int h = getProgressBarHeight();

     int maxStage = 10;
     if (loadingStage < maxStage) {
       drawProgressBar(g, y - h / 2, loadingStage - startStage,  maxStage - startStage, 0x00000000, 0x00FFFFFF, 0x00FF0000);
     }

    } else if (logoStage == 1) {
     drawImage(imgSplash[3], sX, sY, Graphics.HCENTER | Graphics.VCENTER, g , false);
     drawImage(imgSplash[2], sX, MY - imgSplash[2].getHeight() * 3 / 2, Graphics.HCENTER | Graphics.VCENTER, g , false);


    } else if (logoStage == 0) {
     drawImage(imgSplash[1], sX, sY, Graphics.HCENTER | Graphics.VCENTER, g , false);
     drawImage(imgSplash[0], sX, MY - imgSplash[0].getHeight() * 3 / 2, Graphics.HCENTER | Graphics.VCENTER, g , false);
    }

   }
  }
 }

/**
 * Unless forced, the flag is true only for the four top-level menus.
 */
public static void paintMenuBackground(Graphics g, boolean force,boolean paintLevel) {
 if(force) {
  background.paint(g,paintLevel);
 } else {
  background.paint(g,(activeMenu==mainMenu || activeMenu==settingsMenu || activeMenu==scoresMenu || activeMenu==chooseLangMenu));
 }
}

public static void paintLogo(Graphics g) {
  g.drawImage(menuImages[MENU_LOGO], (MX- menuImages[MENU_LOGO].getWidth())/2,
						  logoOffset, Graphics.TOP | Graphics.LEFT);
}

/**
 * Draws a tiled frame centred between UP_SPACE and DOWN_SPACE and returns its height after
 * snapping to whole tiles. The big table fills the width with height 7/8 of it, capped by the free
 * space. The small one is at least 132 wide and grows to fit the widest line.
 */
public static int paintEndTable(String[] endTableText,int alphabetId,int letterSpacing,boolean big,Graphics g) {
    int width;
    int height;
    if(big) {
     width=MX;
     height=width*7/8;
     if(height>MY-UP_SPACE-DOWN_SPACE)
       height=MY-UP_SPACE-DOWN_SPACE;
    } else {
     width=132;
     height=width*3/4;
    for(int i=0;i<endTableText.length;i++) {
     int w=BPFontReader.getTextWidth(endTableText[i],alphabetId,letterSpacing)+(tableImages[TABLE_LEFT].getWidth()+tableImages[TABLE_RIGHT].getWidth())/2;
     if(w>width)
     width=w;
    }
    }

    int w=width-tableImages[TABLE_UP_LEFT].getWidth()-tableImages[TABLE_UP_RIGHT].getWidth();
    int h=height-tableImages[TABLE_UP_LEFT].getHeight()-tableImages[TABLE_DOWN_LEFT].getHeight();
    // Centre tiles round up to cover the width, but drop one if the frame would reach the screen
    // width. With 8-pixel corners and 16-pixel tiles at width 176: w=160, nx=10, 176>=176, so
    // nx=9.
    int nx=w/tableImages[TABLE_UP].getWidth();
    if(nx*tableImages[TABLE_UP].getWidth()<w)
     nx++;
    if(nx*tableImages[TABLE_UP].getWidth()+tableImages[TABLE_UP_LEFT].getWidth()+tableImages[TABLE_UP_RIGHT].getWidth()>=MX)
      nx--;
    // Adds half a tile before dividing, which rounds the row count to the nearest whole number
    // when tile heights match.
    int ny=(h+tableImages[TABLE_CENTER].getHeight()/2)/tableImages[TABLE_LEFT].getHeight();

    width=nx*tableImages[TABLE_UP].getWidth()+tableImages[TABLE_UP_LEFT].getWidth()+tableImages[TABLE_UP_RIGHT].getWidth();
    height=ny*tableImages[TABLE_LEFT].getHeight()+tableImages[TABLE_UP_LEFT].getHeight()+tableImages[TABLE_DOWN_LEFT].getHeight();
    int posX = (MX- width)/ 2;
    // Centres the frame vertically in the area left between the logo and the soft keys.
    int posY = (MY -UP_SPACE-DOWN_SPACE- height)/ 2+UP_SPACE;

    g.drawImage(tableImages[TABLE_UP_LEFT], posX,
						posY, Graphics.TOP | Graphics.LEFT);
    int x=posX+tableImages[TABLE_UP_LEFT].getWidth();
    for(int j=0;j<nx;j++)
    g.drawImage(tableImages[TABLE_UP], x+j*tableImages[TABLE_UP].getWidth(),
						posY, Graphics.TOP | Graphics.LEFT);
    x+=nx*tableImages[TABLE_UP].getWidth();
    g.drawImage(tableImages[TABLE_UP_RIGHT], x,
						posY, Graphics.TOP | Graphics.LEFT);
    int y=posY+tableImages[TABLE_UP_LEFT].getHeight();
    for(int i=0;i<ny;i++) {
     g.drawImage(tableImages[TABLE_LEFT], posX,
						y, Graphics.TOP | Graphics.LEFT);

     x=posX+tableImages[TABLE_LEFT].getWidth();
     for(int j=0;j<nx;j++)
      g.drawImage(tableImages[TABLE_CENTER], x+j*tableImages[TABLE_CENTER].getWidth(),
						y, Graphics.TOP | Graphics.LEFT);
     x+=nx*tableImages[TABLE_CENTER].getWidth();
     g.drawImage(tableImages[TABLE_RIGHT], x,
						y, Graphics.TOP | Graphics.LEFT);
     y+=tableImages[TABLE_RIGHT].getHeight();
    }
    g.drawImage(tableImages[TABLE_DOWN_LEFT], posX,
						y, Graphics.TOP | Graphics.LEFT);
    x=posX+tableImages[TABLE_DOWN_LEFT].getWidth();
    for(int j=0;j<nx;j++)
    g.drawImage(tableImages[TABLE_DOWN], x+j*tableImages[TABLE_DOWN].getWidth(),
						y, Graphics.TOP | Graphics.LEFT);
    x+=nx*tableImages[TABLE_DOWN].getWidth();
    g.drawImage(tableImages[TABLE_DOWN_RIGHT], x,
						y, Graphics.TOP | Graphics.LEFT);

    if(endTableText!=null)
     BPFontReader.drawGraphicTextInWindow(endTableText,0, 0, 0, MX, MY,g,Graphics.HCENTER | Graphics.VCENTER,lineSpacing,alphabetId,letterSpacing);

    g.setClip(0,0,MX,MY);

    return height;

}

 /**
  * The row pitch comes from the table height. Half the top and bottom borders, the title line and
  * margins of half the title space each side are subtracted, and the rest is shared by 15 rows. A
  * 150-pixel interior with a 20-pixel label and 6-pixel rows gives space (110-90)/15 = 1, so the
  * pitch is 7.
  */
 public void paintScores(Graphics g) {

  int size=paintEndTable(null,ALPHABET_IN_MENU,0,true,g)-(tableImages[TABLE_UP].getHeight()+tableImages[TABLE_DOWN].getHeight())/2;

  int labelSpace=BPFontReader.getFontHeightByAlphabetId(ALPHABET_IN_MENU)+BPFontReader.getFontHeightByAlphabetId(ALPHABET_IN_HIGHSCORE);
  int upSpace=labelSpace/2;
  int downSpace=labelSpace/2;
  size=size-labelSpace-downSpace-upSpace;
  int space=(size-BPFontReader.getFontHeightByAlphabetId(ALPHABET_IN_HIGHSCORE)*recordNames.length)/recordNames.length;
  int h = BPFontReader.getFontHeightByAlphabetId(ALPHABET_IN_HIGHSCORE) + space;

  int offset = ((MY -UP_SPACE-DOWN_SPACE- labelSpace-downSpace-upSpace-h * recordNames.length+1) / 2)+UP_SPACE;


 int offsetHighScore=offset+(BPFontReader.getFontHeightByAlphabetId(ALPHABET_IN_HIGHSCORE)>>1);

 offset+=labelSpace;
  offset+=(space+1) / 2;

  BPFontReader.drawGraphicTextLine(highScoreText,sX,offsetHighScore,ALPHABET_IN_MENU,-1,g,Graphics.HCENTER);


  // Fixed columns for the 176-pixel screen: rank digits, name from 44, and score right-aligned at
  // 154.
  int pos1 = 22;
  int pos2 = pos1 + BPFontReader.getTextWidth("0", ALPHABET_IN_HIGHSCORE,letterSpacing)+ letterSpacing;
  int pos3 = 44;
  int pos4 = 154;


  for (int i = 0; i < recordNames.length; i++) {
   // Adding 48 turns a digit into its character code. Ranks 10 to 15 put the tens digit at pos1 so
   // the ones digits line up with ranks 1 to 9.
   if ((i + 1) < 10) {
    char c=(char) ((i + 1) + 48);
    BPFontReader.drawASCIIChar(c,pos2,offset + upSpace + i * h,ALPHABET_IN_HIGHSCORE,g);
   } else {
    char c1=(char) ((i + 1) / 10 + 48);
    char c2=(char) ((i + 1) % 10 + 48);
    BPFontReader.drawASCIIChar(c1,pos1,offset + upSpace + i * h,ALPHABET_IN_HIGHSCORE,g);
    BPFontReader.drawASCIIChar(c2,pos2,offset + upSpace + i * h,ALPHABET_IN_HIGHSCORE,g);
  }

  BPFontReader.drawGraphicTextLine(recordNames[i], pos3, offset + upSpace + i * h, ALPHABET_IN_HIGHSCORE,1, g, Graphics.TOP | Graphics.LEFT);
  BPFontReader.drawGraphicTextLine(recordValuesString[i], pos4, offset + upSpace + i * h, ALPHABET_IN_HIGHSCORE,1, g, Graphics.TOP | Graphics.RIGHT);



 }

   g.setClip(0,0,MX,MY);
   int s=SOFT_NULL;
   // The left soft key offers sending only when the top entry came from the player.
   if(recordHuman[0]) {
      s=SOFT_CONNECT;
    }

   drawSofts(g,s,SOFT_BACK);
 }

 /**
  * Labels sit SIGN_X in from the side edges and SIGN_Y above the bottom.
  */
 public static final void drawSofts(Graphics g, int ident_left, int ident_right) {
  if (ident_right != SOFT_NULL) {
   g.drawImage(imgSoft[ident_right], MX - SIGN_X - imgSoft[ident_right].getWidth(), MY - SIGN_Y - imgSoft[ident_right].getHeight(), 0);
  }
  if (ident_left != SOFT_NULL) {
   g.drawImage(imgSoft[ident_left], SIGN_X, MY - SIGN_Y - imgSoft[ident_left].getHeight(), 0);
  }
 }

 public static int getProgressBarHeight() {
  return progressBar[PROGRESSBAR_LEFT].getHeight();
 }
 /**
  * Aims at an 88-pixel frame, rounding the number of centre pieces to the nearest whole one. The
  * fill is drawn before the frame so the frame overlaps its edges. With 4-pixel ends and 8-pixel
  * centres, n = (88-8+4)/8 = 10.
  */
 public static void drawProgressBar(Graphics g, int y, int pos, int maxPos, int color1, int color2, int color3) {

  int w = 88;
  int leftWidth = progressBar[PROGRESSBAR_LEFT].getWidth();
  int rightWidth = progressBar[PROGRESSBAR_RIGHT].getWidth();
  int centerWidth = progressBar[PROGRESSBAR_CENTER].getWidth();
  int height = progressBar[PROGRESSBAR_CENTER].getHeight();
  int barHeight = progressBar[PROGRESSBAR_INSIDE].getHeight();
  int insideOffset = (height - barHeight) / 2;

  int n = (w - leftWidth - rightWidth + centerWidth / 2) / centerWidth;


  w = n * centerWidth + leftWidth + rightWidth;

  int x = (MX - w) / 2;
  for (int i = 0; i < n; i++) {
   drawImage(progressBar[PROGRESSBAR_INSIDE], x + leftWidth / 2, y + insideOffset, Graphics.TOP | Graphics.LEFT, g, false);
   x += centerWidth;
  }

  drawImage(progressBar[PROGRESSBAR_INSIDE], (MX - w) / 2 + leftWidth + (n - 1) * centerWidth + rightWidth / 2, y + insideOffset, Graphics.TOP | Graphics.LEFT, g, false);

  int barPos = (MX - w) / 2 + leftWidth / 2;
  int barMaxWidth = rightWidth + n * centerWidth;
  // Rounds the fill to the nearest pixel. A width of 84 at 3 of 7 gives (252+3)/7 = 36.
  int barWidth = (barMaxWidth * pos + maxPos / 2) / maxPos;
  g.setColor(0xffcccc);
  g.fillRect(barPos, y + insideOffset, barWidth, barHeight);
  g.setColor(0xffffff);g.drawLine(barPos, y + insideOffset, barPos+barWidth, y + insideOffset);
  g.setColor(0xcc9999);g.drawLine(barPos+barWidth, y + insideOffset, barPos+barWidth, y + insideOffset+barHeight);


  x = (MX - w) / 2;
  drawImage(progressBar[PROGRESSBAR_LEFT], x, y, Graphics.TOP | Graphics.LEFT, g, false);
  x += leftWidth;
  for (int i = 0; i < n; i++) {
   drawImage(progressBar[PROGRESSBAR_CENTER], x, y, Graphics.TOP | Graphics.LEFT, g, false);
   x += centerWidth;
  }
  drawImage(progressBar[PROGRESSBAR_RIGHT], x, y, Graphics.TOP | Graphics.LEFT, g, false);
 }


 /**
  * Compares absolute values, so a key code matches whatever its sign. Soft keys and cancel map
  * even during nickname entry, while the other keys map only outside it. Unmatched keys give
  * NONE_KEY.
  */
 public int getAction(int key) {
  if ((Math.abs(key) == Math.abs(klawiszSOFT1))) {

   return actSOFT1;

  } else if ((Math.abs(key) == Math.abs(klawiszSOFT2))) {

   return actSOFT2;
  } else if ((Math.abs(key) == Math.abs(KEY_CANCEL))) {
	   return actCancel;
  } else if(!enterNick) {
   if ((Math.abs(key) == Math.abs(klawiszFIRE)) || (Math.abs(key) == Math.abs(klawiszFive)) || (key == '5')) {
    return actFIRE;
   } else if ((Math.abs(key) == Math.abs(klawiszUP)) || (Math.abs(key) == Math.abs(klawiszTwo)) || (key == '2')) {
    return actUP;
   } else if ((Math.abs(key) == Math.abs(klawiszDOWN)) || (Math.abs(key) == Math.abs(klawiszEight)) || (key == '8')) {
    return actDOWN;
   } else if ((Math.abs(key) == Math.abs(klawiszLEFT)) || (Math.abs(key) == Math.abs(klawiszFour)) || (key == '4')) {
    return actLEFT;
   } else if ((Math.abs(key) == Math.abs(klawiszRIGHT)) || (Math.abs(key) == Math.abs(klawiszSix)) || (key == '6')) {
    return actRIGHT;
   } else if (key == '1') {
    return actUP_LEFT;
   } else if (key == '3') {
    return actUP_RIGHT;
   } else if (key == '7') {
    return actDOWN_LEFT;
   } else if (key == '9') {
    return actDOWN_RIGHT;
   } else if (key == '0') {
    return actFIRE2;
   }
  }

  return NONE_KEY;

 }

 /**
  * Record layout: language, vibra, entry count, then name, score and player flag per entry, then a
  * resume flag and six ints. During the intro, fixed values plus rmsScore are stored with the
  * level. The newest record is deleted before adding, so one record is kept. Errors are ignored.
  */
 public static void save() {
  ByteArrayOutputStream baos = new ByteArrayOutputStream();
  DataOutputStream dos = new DataOutputStream(baos);
  RecordStore rs = null;
  try {
   dos.writeInt(choosedLanguageID);
   dos.writeInt(vibra.value);

   dos.writeInt(recordNames.length);

   for (int i = 0; i < recordNames.length; i++) {
    dos.writeUTF(recordNames[i]);
    dos.writeInt(recordValues[i]);
    dos.writeBoolean(recordHuman[i]);
   }

   if (intro != null) {
    dos.writeInt(1);

    dos.writeInt(1);
    dos.writeInt(1);
    dos.writeInt(0);
    dos.writeInt(rmsScore);
    dos.writeInt(0);
    dos.writeInt(levelNumber);

   } else if (canResume()) {

    dos.writeInt(1);
    dos.writeInt(rmsLives);
    dos.writeInt(rmsEnergy);
    dos.writeInt(rmsCoins);
    dos.writeInt(rmsScore);
    dos.writeInt(rmsKey);
    dos.writeInt(levelNumber);
   } else {
    dos.writeInt(0);
   }

   rs = RecordStore.openRecordStore(nazwagry_rms, true);

   if (rs.getNumRecords() != 0) {
    rs.deleteRecord(rs.getNextRecordID() - 1);
   }

   byte b[] = baos.toByteArray();
   rs.addRecord(b, 0, b.length);
   dos.close();
   baos.close();
   b = null;
  } catch (Exception e) {
  } finally {
   try {
    rs.closeRecordStore();
   } catch (Exception ex) {
   }
  }
 }

 /**
  * Reads the record with the newest id. With onlyLanguage it stops after the first int. The stored
  * entry count is read and skipped, and recordNames.length entries are read instead.
  */
 public static void load(boolean onlyLanguage) {
	 byte b[] = null;
	  RecordStore rs = null;
	  ByteArrayInputStream bais = null;
	  DataInputStream dis = null;
	  try {

    rs = RecordStore.openRecordStore(nazwagry_rms, true);
    if (rs == null || rs.getNumRecords() <= 0) {
      rs.closeRecordStore();
      return;
    }
			int next =rs.getNextRecordID();

			b=rs.getRecord(next-1);
			bais = new ByteArrayInputStream(b);
   dis = new DataInputStream(bais);
   choosedLanguageID = dis.readInt();
   if(onlyLanguage) {
    dis.close();
    bais.close();
    rs.closeRecordStore();
    return;
   }
   vibra.value = dis.readInt();
   dis.readInt();
   StringBuffer sb=new StringBuffer();
   for (int i = 0; i < recordNames.length; i++) {
    recordNames[i] = dis.readUTF();
    recordValues[i] = dis.readInt();
    sb.delete(0,sb.length());
    sb.append(recordValues[i]);
    recordValuesString[i] = sb.toString();
    recordHuman[i] = dis.readBoolean();
   }
   int isGameSaved = dis.readInt();
   // A resume point is accepted only with a positive lives value. It then sets toResume so the
   // Resume item works.
   if (isGameSaved > 0) {
    int lives = dis.readInt();
    if (lives > 0) {
     rmsLives = lives;
     rmsEnergy = dis.readInt();
     rmsCoins = dis.readInt();
     rmsScore = dis.readInt();
     rmsKey = dis.readInt();
     levelNumber = dis.readInt();
     toResume = true;
    }
   }
   dis.close();
   bais.close();
  } catch (Exception e) {
  } finally {
   try {
    rs.closeRecordStore();
   } catch (Exception ex) {
   }
  }

 }

 static Random random = new Random();

 public static final int SOUND_COUNT = 1;
 public static final int NONE = 100;
 public static final int SOUND_LEVEL_LIMIT = 2;

 static Player[] playery;
 /**
  * Inclusive at both ends: getRandom(1, 6) is 1 + |n| % 6, which lies in 1..6.
  */
 public static int getRandom(int a, int b) {
  return a + Math.abs(random.nextInt()) % (1 + b - a);
 }

 /**
  * Each player is built from the resource named by its index. It is realized and prefetched so
  * starting it later is quick. A failed player stays null.
  */
 public static void initSound() {
  playery = new Player[SOUND_COUNT];
  for (int i = 0; i < SOUND_COUNT; i++) {
   try {
    InputStream is = midlet.getClass().getResourceAsStream("/"+i+".mid");
    
    playery[i] = Manager.createPlayer(is, "audio/midi");
    
    playery[i].realize();
    playery[i].prefetch();
    is = null;
   } catch (Exception e) {
   }
  }
 }

 /**
  * Everything is stopped first, so turning sound off still silences music. A looped sound gets a
  * loop count of 127.
  */
 public static void playSound(int nr, boolean looped) {
  stopSound();
  if(sound.value==0) {
      return;
  }

  try {
   if (looped) {
	    playery[nr].setLoopCount(127);
   }
    playery[nr].start();
  } catch (Exception e) {
  }
 }

 public static void stopSound() {
  if (playery==null) {
   return;
  }

  for (int i = 0; i < SOUND_COUNT; i++) {
   try {
   	// Only players currently in the started state are rewound and stopped.
   	if (playery[i]!=null && playery[i].getState()!=Player.CLOSED && playery[i].getState()==Player.STARTED){
		   	try {
		   		playery[i].setMediaTime(-1);
		   	}
		   	catch(Exception f) {
		   	}
   		playery[i].stop();
   	}
   } catch (Exception e) {
   }
  }
 }

/**
 * Does nothing while the vibra setting is off.
 */
public static void vibrate(int time) {
	if(vibra.value>0) {
		try {
	midlet.display.vibrate(time);
		} catch(Exception e) {}
	}
}

/**
 * Fixed screen size used for all layout and clipping in this class.
 */
public static final short MX = 176;
public static final short MY = 208 ;

/**
 * 48 plus a digit is that digit's character code, the same value the key press reports.
 */
public static final int klawiszEight = 8 + 48;
 public static final int klawiszTwo = 2 + 48;
 public static final int klawiszFive = 5 + 48;
 public static final int klawiszSix = 6 + 48;
 public static final int klawiszFour = 4 + 48;

 /**
  * Navigation and soft keys use negative codes. getAction compares them by absolute value.
  */
 public static final int klawiszUP = -1;
 public static final int klawiszDOWN = -2;
 public static final int klawiszLEFT = -3;
 public static final int klawiszRIGHT = -4;
 public static final int klawiszFIRE = -5;
 public static final int klawiszSOFT1 = -6;
 public static final int klawiszSOFT2 = -7;


 public static final int klawiszStar = 42;
 public static final int klawiszPound = 35;


	public static final int KEY_CANCEL = -8; 


public static final int NONE_KEY = 0;


HTTPConnection httpConnection;
private Thread httpThread;
String result;

/**
 * Sends the top entry's name and score on a separate thread so the frame loop keeps running. The
 * reply comes back through requestResult.
 */
private void sendToServer() {
 String nickname = recordNames[0];
 String wynik = recordValuesString[0];
 httpConnection = new HTTPConnection(true,"MAXX/R/"+nickname+"/SaveTheSheriff/"+ wynik);
 httpThread = new Thread(httpConnection);
 httpThread.start();
}

boolean isResult=false;

/**
 * Stores the reply and raises the flag under the same lock as getIsResult. myAction polls it each
 * frame and clears it after choosing the result screen.
 */
public synchronized void requestResult(String grade) {
 result=grade;
 isResult=true;
}

synchronized boolean getIsResult() {
 return isResult;
}


}
