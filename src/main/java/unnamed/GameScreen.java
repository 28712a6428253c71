/*
 * Drives the game's front end as a numbered state machine that advances once per tick. Each tick
 * routes input by state, then runs that state's update step, then its draw step. Control passes
 * from logo loading, fade-in and hold, through the sound prompt, the title screen and the
 * save-slot screen, and hands off at state 17. Loading screens spread their work over several
 * ticks: stepCounters[0] is the current step, stepCounters[10] the target, and a state moves on
 * only when the two match. While the MenuScreen is visible it takes over keys, updates and drawing
 * from every state.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameScreen extends GameBase {

  public MenuScreen menu = null;
  public int level = 0;
  public int phase = 2;
  private int[] animationCounts = null;

  // Key
  public Hud input = null;
  public EntityController renderer = null;

  public BattleCanvas canvas;
  public Settings moveSolver;

  public SoundManager soundManager = null;
  public int midiTrack = -1;
  public int musicFlag = -1;
  public Player player = null;

  private String[][] optionLabels;

  public int[] counts = new int[3];
  public int fontSize = 18;
  public int[] counters = {0, 0};
  public int craftStatus = -1;

  // Temporary vars
  private int subPhase = 1;
  private int currentEffect = -1;
  private int frameCounter = 0;
  private int[] cameraPos = {0, 0};

  // Audio counters
  private int[] audioCounters = {0, 0, 0, 0};

  private int cursorValue = -1;
  private int[] startPos = {0, 0};

  // Background
  private byte[] field = {0, 0};

  // Ready to start
  private boolean ready = false;

  private byte[][] statData;
  private int[] tutorial = new int[5];
  private DataSet primarySet = new DataSet();
  private DataSet secondarySet = new DataSet();
  private DataSet activeSet = null;
  private byte[][] layoutBytes;
  private byte[][] overlayBytes;

  private Image[] logoImages = null;
  private Image[] animations = new Image[56];

  // Game vars
  private int flagged = 0;
  private int cellIndex = 0;
  private int frameTimer = 0;

  // Exit code
  private int exitMode = 0;

  private short[] levelData = null;
  private int[] levelCounts = null;
  private int[] menuStates = {0, 3, 0, 0};
  private int[] menuCounters = {0, 0, 0, 0, 0, 0};
  private byte[] recordBytes;
  private byte[] stepCounters;

  private int slot = 0;
  private Animation animation;
  private Animation dataReaderA;
  private int exitCode = 0;
  private int lastChoice = 2;
  private int materialsReady = 0;
  private int[] reconstructed = {0, 0, 0, 0, 0, 0};
  private int actionIndex = 0;
  private short[] comboKeys = {0, 0, 0};
  private int direction = 1;
  public int startupState = 0;

  // Locked levels
  private byte[][][] ranges = {{{0, 6}, {7, 13}, {14, 20}, {21, 31}, {32, 42}, {43, 52}}};
  /**
   * Per-level unlock flags, one for each of the six spans in ranges; only index 2 starts unlocked.
   * Slot loading only ever sets entries to 1, so a level unlocked earlier stays unlocked.
   */
  private byte[] unlockedLevels = {0, 0, 1, 0, 0, 0};
  /**
   * Save-slot table written as record 1. Entries 2 + slot and 4 + slot belong to slots 0 and 1,
   * and deleting a slot zeroes both. Entry 4 + slot is copied into unitTable when that slot is
   * loaded.
   */
  private byte[] slotInfo;
  /**
   * Thirteen bytes, all starting at -1, written at record slot * 11 + 10 when the settings page is
   * confirmed with difficulty 1.
   */
  private byte[] saveRecord;
  private int difficulty;
  private short[][] cursorRects;
  /**
   * Current screen state. handleKeys, updateState and render each switch on it, and a value a
   * phase has no case for does nothing in that phase.
   */
  private int state;
  private byte[] subMenu;
  /**
   * Title state: [0] highlighted item 1 to 5, [1] pending direction or -1, [2] opened page (0 is
   * the main list), [3] row within that page, [4] set to 1 once loadTitle finishes and input is
   * accepted.
   */
  private byte[] titleMenu;
  /**
   * Slot screen state: [0] action (0 idle, 1 awaiting delete confirmation, 2 execute, -2 back),
   * [1] pending direction or -1, [2] chosen slot 0 or 1, [3] mode (0 play, 1 delete).
   */
  private int[] slotMenu;
  private byte[][] mapCells;
  private byte[][] mapFlags;
  private byte[][] mapTriggers;
  private short[][] heroSprites;
  private int selection;
  private short[][] enemySprites;
  private byte[][] enemyPatterns;
  private int[] enemyTimers;
  private short[][] shotSprites;
  private short[][] effectSprites;
  private short[][] itemSprites;
  private short[][] bonusSprites;
  private short[][] debrisSprites;
  private byte[] debrisFlags;
  private short[][] sparkSprites;
  private byte[] sparkFlags;
  private short[][] smokeSprites;
  private byte[] smokeFlags;
  private short[][] flashSprites;
  private byte[] flashFlags;
  private byte[] hitFlags;
  private short[][] trailSprites;
  private short[][] markerSprites;
  private short[][] iconSprites;
  private short[][] labelSprites;
  private short[][] panelSprites;
  private short[][] foregroundTiles;
  private short[][] backgroundTiles;
  private DataSet backupSet;
  private int[] waveTimers;
  private byte[] waveOrder;
  private byte[] waveState;
  private byte[][] stageMaps;
  private byte[][] stageEvents;
  private byte[][] stageSpawns;
  private byte[][] stageRoutes;
  private short[][] routeSprites;
  private short[][] pathSprites;
  private int[][] pathPoints;
  private short[][] popupSprites;
  private short[] popupTimers;
  public int[] pendingChoice;
  public int[] pendingResult;

  public GameScreen(BattleCanvas parent){//Constructor
    //Initialize Variables
    slotInfo = new byte[]{-1, -1, 0, 0, 0, 0};
    saveRecord = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    difficulty = -1;
    cursorRects = new short[][]{{0, 0, 0, 0}, {0, 0, 0, 0}};
    state = 1;
    subMenu = new byte[]{1, -1, 0, 0};
    titleMenu = new byte[]{1, -1, 0, 0, 0};
    slotMenu = new int[]{0, -1, 0, 0};
    selection = 0;
    sparkSprites = (short[][]) null;
    sparkFlags = null;
    smokeSprites = (short[][]) null;
    smokeFlags = null;
    flashSprites = (short[][]) null;
    flashFlags = null;
    trailSprites = (short[][]) null;
    pendingChoice = new int[]{-1};
    pendingResult = new int[]{-1};
    initData();

    // Loader progress starts at step 0 of 35; the other pairs are set the same way initLogos sets
    // them.
    stepCounters = new byte[20];
    stepCounters[0] = 0;
    stepCounters[10] = 35;
    stepCounters[1] = -100;
    stepCounters[11] = 100;
    stepCounters[2] = 0;
    stepCounters[12] = 30;
    stepCounters[3] = 0;
    stepCounters[13] = 15;
    stepCounters[4] = 50;
    stepCounters[14] = 50;
    stepCounters[5] = 0;
    stepCounters[15] = 20;

    renderer = new EntityController(this);
    menu = new MenuScreen(this);
    this.canvas = parent;
    moveSolver = Settings.getInstance();
    input = new Hud("game.key", 171);
    state = 1;
    soundManager = new SoundManager("NOKIA");
    // Passes -1, which is not a slot index; slot deletion calls the same method with 0 or 1.
    loadMapData(-1);
  }//end Constructor

  /**
   * Keys are read before the update so a press acts in the same tick, and key, repeat and release
   * state is cleared before drawing. An exception is printed and that frame's draw is skipped, but
   * the next tick still runs.
   */
  public final void tick() {
    try {
      handleKeys();
      updateState();
      // Clear button states
      input.clearKeys();
      input.updateRepeat();
      input.updateRelease();

      render();
    }
    catch(Exception e) { //Catch exception if any
      e.printStackTrace();
    }
  }

  /*
  Key Handler
  */
  private void handleKeys() {
    // Local vars
    int[] keys = {input.getPressedKeys(), input.getHeldKeys()};

    // Clearing right after copying means each press is handled once.
    input.clearKeys();

    // Handle Menu
    if (menu.visible) {
      menu.handleKeys(keys);
      return;
    }

    switch (state) {
    case 8:
      handleAudioKeys(keys);
      return;
    case 12:
      handleTitleKeys(keys);
      return;
    case 16:
      handleSlotKeys(keys);
      return;
    case 18:
      handleLevelSelectKeys(keys);
      return;
    case 20:
      handleMapKeys(keys);
      return;
    case 23:
      handleShopKeys(keys);
      return;
    case 25:
      handleRecordKeys(keys);
      return;
    case 30:
      handleModeKeys(keys);
      return;
    case 32:
      handleResultKeys(keys);
      return;
    // State 34 ignores keys. States with no case, such as the loading states, simply drop the keys
    // read this tick.
    case 34:
      return;
    }
  }// End Key Handler

  /*
  Update Screen
  */
  private void updateState(){
    // Menu
    if (menu.visible){
      menu.update();
      return;
    }

    switch (state){
    case 1:
      initLogos();
      return;
    case 2:
      return;
    case 3:
      startLogoFadeIn();
      return;
    case 4:
      updateLogoFadeIn();
      return;
    case 5:
      startLogoHold();
      return;
    case 6:
      updateLogoHold();
      return;
    case 8:
      updateAudioSelection();
      return;
    case 11:
      loadTitle();
      return;
    case 12:
      updateTitle();
      return;
    case 15:
      loadSlotSelect();
      return;
    case 16:
      updateSlotSelect();
      return;
    case 17:
      loadLevelSelect();
      return;
    case 18:
      updateLevelSelect();
      return;
    case 19:
      loadMap();
      return;
    case 20:
      updateMap();
      return;
    case 21:
      // The inner catch prints a stage-loading failure without aborting the tick, so the draw step
      // still runs.
      try{
        loadStage();
      }catch(Exception e){
        e.printStackTrace();
      }
      return;
    case 23:
      updateShop();
      return;
    case 25:
      updateRecords();
      return;
    case 30:
      try{
        updateModeSelect();
      }catch(Exception e){
        e.printStackTrace();
      }
      return;
    case 31:
      loadResults();
      return;
    case 32:
      updateResults();
      return;
    case 33:
      return;
    case 34:
      return;
    case 36:
      updateEnding();
      return;
    case 39:
      updateCredits();
      return;
    }
  }// End Update Screen

  /*
  Render Screen
  */
  private void render(){
    // When the base class asks to skip drawing, nothing is drawn this tick, although the update
    // has already run.
    if (GameBase.shouldSkipRender()){
      return;
    }
    // Menu
    if (menu.visible){
      menu.draw();
      return;
    }

    switch (state){
    case 2:
      // State 2 has no update step; drawing it is what moves the machine to state 3, so the fade
      // starts only after one frame has been drawn after loading.
      finishLogoLoad();
      return;
    case 4:
      drawLogoFadeIn();
      return;
    case 6:
      drawLogoHold();
      return;
    case 8:
      drawAudioSelection();
      return;
    case 12:
      drawTitle();
      return;
    case 16:
      drawSlotSelect();
      return;
    case 18:
      drawLevelSelect();
      return;
    case 20:
      drawMap();
      return;
      // Loader
    case 21:
      drawLoader();
      return;
    case 23:
      drawShop();
      return;
    case 25:
      drawRecords();
      return;
    case 30:
      drawModeSelect();
      return;
    case 32:
      drawResults();
      return;
    case 34:
      return;
    case 36:
      drawEnding();
      return;
    case 39:
      drawCredits();
      return;
    }

  }// End Render

  /*
  Loader
  */
  private void drawLoader(){
    // Draw loader
    canvas.drawLoading(stepCounters[0], stepCounters[10]);
  }// End Loader

  /**
   * Resets the step counters with a target of 10 and loads up to four images, logo0.png to
   * logo3.png. A missing file throws out of the loop and leaves that entry and all later ones
   * null; the screen moves on to state 2 either way.
   */
  private void initLogos(){
    // Initialize
    stepCounters = new byte[20];
    stepCounters[0] = 0;
    stepCounters[10] = 10;
    stepCounters[1] = -100;
    stepCounters[11] = 100;
    stepCounters[2] = 0;
    stepCounters[12] = 30;
    stepCounters[3] = 0;
    stepCounters[13] = 15;
    stepCounters[4] = 50;
    stepCounters[14] = 50;
    stepCounters[5] = 0;
    stepCounters[15] = 20;
    logoImages = new Image[4];

    // This local counter leaves the save-slot field of the same name untouched.
    int slot = 0;
    try {
      // Load Logo
      for (; slot < logoImages.length; slot++){
        logoImages[slot] = Image.createImage("/logo" + (slot) + ".png");
      }//End Load Logo for
    }
    catch(Exception e) { //Missing logos are skipped
    }//end try-catch

    state = 2;
  }

  private void finishLogoLoad(){
    state = 3;
  }

  /*
  Start logo fade-in
  */
  private void startLogoFadeIn() {
    stepCounters[0] = 0;
    stepCounters[10] = 30;
    state = 4;
  }

  /**
   * Counts from 0 up to the target of 30, so the fade lasts 31 updates; the update that finds them
   * equal finalizes.
   */
  private void updateLogoFadeIn() {
    // Last step
    if (stepCounters[0] == stepCounters[10]){

      // Finalize
      stepCounters[0] = 0;
      stepCounters[10] = 10;
      state = 5;
    }else{
      stepCounters[0]++;
    }
  }// End Last Step

  private void drawLogoFadeIn(){
    canvas.drawLogo(logoImages, stepCounters);
  }// End Render

  private void startLogoHold(){
    stepCounters[0] = 0;
    stepCounters[10] = 10;
    state = 6;
  }

  /**
   * Holds the logo for 11 updates (steps 0 to 10), then switches input to mode 2 for the sound
   * prompt.
   */
  private void updateLogoHold() {

    // Last Step
    if (stepCounters[0] == stepCounters[10]){
      // Finalize
      stepCounters[0] = 0;
      stepCounters[10] = 10;
      input.setMode((byte)2);

      state = 8;
      return;
    }
    stepCounters[0]++;

  }// End Last Step

  private void drawLogoHold(){
    canvas.drawCenteredImage(logoImages);

  }// End Render

  /**
   * Select (mask 6) turns sound on by setting midiTrack and musicFlag to 1; back (mask 7) turns it
   * off by setting both to 0.
   */
  private void handleAudioKeys(int[] keys){
    // No action if animating
    if (GameBase.isAnimating()){
      return;
    }

    // Sound
    if ((keys[0] & Hud.keyMasks[6]) != 0){
      midiTrack = 1;
      musicFlag = 1;
      return;
    }else if ((keys[0] & Hud.keyMasks[7]) != 0){
      midiTrack = 0;
      musicFlag = 0;
    }
  }

  /**
   * Waits until handleAudioKeys has set midiTrack. It then drops the logo images, restores chunk
   * 0, switches input back to mode 0 and starts a three-step title load.
   */
  private void updateAudioSelection(){
    // Finish selecting Sound
    if (midiTrack != -1){
        stepCounters[0] = 0;
        stepCounters[10] =
          3;
        input.setMode((byte)0);

      for (int loadSlot = 0; loadSlot < logoImages.length; loadSlot++){
        logoImages[loadSlot] = null;
      }// End for

      restoreChunk(0);
      state = 11;
    }

  }

  private void drawAudioSelection(){
    // Draw
    canvas.drawAudioPrompt();
  }// End Render

  /**
   * Does one loading step per tick. With a target of 3, steps 0, 1 and 2 load the start assets,
   * then materials and items, then the cursor and music. The fourth call sees 3 == 3, applies
   * midiTrack as the volume, enables title input and enters state 12.
   */
  private void loadTitle(){
    if (stepCounters[0] != stepCounters[10]){
      if (stepCounters[0] == 0){
        animations = loadImages(animations,"start_animation",animationIds[17]);
        loadDataSlot(10,1344,"start_data",null,0);
      }else if (stepCounters[0] == 1){
        // A 30 by 20 sprite table that page 2 fills with score sprites and that back hides again.
        foregroundTiles = new short[30][20];
        clearFlags(foregroundTiles);

        animations[25] = loadImage(animations[25],"materials_animation");
        loadDataSlot(14,400,"materials_data",null,0);

        animations[26] = loadImage(animations[26],"item_animation");
        loadDataSlot(15,2738,"item_data",null,0);
      }else if (stepCounters[0] == 2){
      // Initialize effects
        effectSprites = new short[1][18];

        // Initialize Cursor
        effectSprites[0][11] = -1;

        // One cursor sprite, placed at 120, 160. Its entry 11 is first set to -1, the same value
        // used elsewhere to hide sprites.
        EntityController.spawnShot(effectSprites, 0,
                                 0, 120, 160,
                                 0, 0, 0, 1);

        // Any earlier player is stopped before the MIDI player is rebuilt from resource 0, because
        // this load also runs again when the slot screen backs out to state 11.
        soundManager.stop(player);
        soundManager.load(0, "sound");
        player = soundManager.createPlayer(soundManager.getResource(0), "mid", 1);
      }
      stepCounters[0]++;
      return;
    }
    soundManager.setVolume(player, midiTrack);
    titleMenu[4] = 1;
    stepCounters[0] = 0;
    stepCounters[10] = 10;

    state = 12;
  }

  /**
   * Ignored until loadTitle sets titleMenu[4]. On the main list, select opens the highlighted item
   * as a page: item 3 also resets difficulty to 0, item 2 builds label pages and score sprites,
   * and item 4 builds other label pages. Directions are only recorded here; updateTitle applies
   * them.
   */
  private void handleTitleKeys(int[] keys){
    if (titleMenu[4] == 1){
      if (titleMenu[2] == 0){
        // Select
        if ((keys[0] & Hud.keyMasks[6]) != 0){
          titleMenu[2] = titleMenu[0];
          if (titleMenu[2] == 3){
            difficulty = 0;
          }
          if (titleMenu[2] == 2){
            optionLabels = Geometry.splitLines(labelSource, 12, 9);
            // Setup Score Labels
            for (int j = 0; j < optionGrid.length; j++){
              for (int i = 0; i < optionGrid[j][1]; i++){
                // For each grid row j, optionGrid[j][1] gives the count of sprites. The value at 2
                // + i*2 picks the kind from unitKinds and is passed again at the end. The value at
                // 3 + i*2 gives a position of 27 + value * 24, so a value of 2 gives 75.
                EntityController.spawnShotScored(foregroundTiles, 0,
                                         0, 0, 27 + optionGrid[j][3 + i*2]*24, 12,
                                         0,
                                         unitKinds[optionGrid[j][2 + i*2]], 1,
                                         optionGrid[j][2 + i*2], 100);
              }
            }
          }else if (titleMenu[2] == 4){
            optionLabels = (String[][]) null;
            optionLabels = Geometry.splitLines(labelSourceB, 12, 16);
          }
        }// End Process Key
        if (input.getDirection() != -1){
          titleMenu[1] = input.getDirection();
        }
        return;
      }
      if (titleMenu[2] == 2){
        // Back
        if ((keys[0] & Hud.keyMasks[7]) != 0 ){

          // Hide score sprites
          for (int i=0; i< foregroundTiles.length; i++){
            foregroundTiles[i][11] = -1;
          }

          // After hiding the score sprites, page and row reset so the main list reappears at its
          // first row.
          titleMenu[2] = 0;
          titleMenu[3] = 0;
        }// End Back
        if (input.getDirection() != -1){
          titleMenu[1] = input.getDirection();
        }
      }else if (titleMenu[2] == 3){
        if (input.getDirection() != -1){
          titleMenu[1] = input.getDirection();
        }
        // Back
        if ((keys[0] & Hud.keyMasks[7]) != 0 ){
          // Back discards the volume edit by copying midiTrack into musicFlag; select does the
          // reverse and applies the volume to the player.
          titleMenu[2] = 0;
          musicFlag = midiTrack;
          titleMenu[3] = 0;
        }else if ((keys[0] & Hud.keyMasks[6]) != 0){
          titleMenu[2] = 0;
          titleMenu[3] = 0;
          midiTrack = musicFlag;
          soundManager.setVolume(player, midiTrack);

          // With difficulty 1, saveRecord becomes eleven zeros and two -2 bytes and is stored at
          // record slot * 11 + 10, which is record 21 for slot 1.
          if (difficulty == 1){
            byte[] defaults = {0, 0, 0, 0, 0, 0, 0,
                               0, 0, 0, 0, -2, -2};
            for (int i = 0; i < saveRecord.length; i++){
              saveRecord[i] = defaults[i];
            }

            writeMapRecord(slot * 11 + 10, saveRecord);
          }
        }
      }else if (titleMenu[2] == 4){
        if ((keys[0] & Hud.keyMasks[7]) != 0 ){
          titleMenu[2] = 0;
          titleMenu[3] = 0;
        }// End Back
        if (input.getDirection() != -1){
          titleMenu[1] = input.getDirection();
        }
      }
    }
  }

  /**
   * Applies what handleTitleKeys recorded, then clears the pending direction. Item 1 ends the
   * title: the menu resets, slots 10 and 13 are cleared, and the step counter is forced to its
   * target so the finalize below runs in this same call and enters state 15 with a target of 5.
   * Item 5 marks the canvas finished.
   */
  private void updateTitle(){
    if (titleMenu[4] == 1){
      // Select
      if (titleMenu[2] == 1){
        // Restart
        titleMenu[0] = 1;
        titleMenu[1] = -1;
        titleMenu[2] = 0;
        titleMenu[3] = 0;
        titleMenu[4] = 0;

        clearSlot(10);
        clearSlot(13);
        // Unload extra assets
        for (int i = 0; i < animationIds[17].length; i++){
          // Releases the start-screen images except ids 32 and 37 to 42, which stay loaded.
          if (animationIds[17][i] != 32 &&
              animationIds[17][i] != 37 &&
              animationIds[17][i] != 38 &&
              animationIds[17][i] != 39 &&
              animationIds[17][i] != 40 &&
              animationIds[17][i] != 41 &&
              animationIds[17][i] != 42){
            animations[animationIds[17][i]] = null;
          }
        }

        input.setMode((byte)0);
        stepCounters[0] = stepCounters[10];

      }else if (titleMenu[2] == 0){
        // Direction 2 moves back through the five items and 3 forward, wrapping: back from 1 gives
        // 5, forward from 5 gives 1.
        if (titleMenu[1] == 2){
          if (titleMenu[0] == 1){
            titleMenu[0] = 5;
          }else{
            titleMenu[0]--;
          }
        }else if (titleMenu[1] == 3){
          if (titleMenu[0] == 5){
            titleMenu[0] = 1;
          }else{
            titleMenu[0]++;
          }
        }
      }else if (titleMenu[2] == 2 ||
                titleMenu[2] == 4){
        if (titleMenu[1] == 0){
          // Directions 0 and 1 page through optionLabels with wraparound; with 3 pages, stepping
          // back from 0 gives 2.
          titleMenu[3] = (titleMenu[3]-1 < 0 ? (byte)(optionLabels.length - 1) : (byte)(titleMenu[3]-1));
        }else if (titleMenu[1] == 1){
          titleMenu[3] = (titleMenu[3]+1 >= optionLabels.length ? 0 : (byte)(titleMenu[3]+1));
        }
      }else if (titleMenu[2] == 3){
        if (titleMenu[1] == 0){
          // The settings page has two rows, so either direction flips between row 0 and row 1.
          titleMenu[3] = ((titleMenu[3] - 1 < 0) ? (byte)1 : (byte)0);
        }else if (titleMenu[1] == 1){
          titleMenu[3] = ((titleMenu[3] + 1 > 1) ? (byte)0 : (byte)1);
        }

        // Volume
        if (titleMenu[3] == 0){
          if (titleMenu[1] == 2){
            // musicFlag stays within 0 to 4; a step past either end leaves it unchanged.
            musicFlag = (musicFlag - 1 < 0 ? musicFlag : musicFlag - 1);
          }else if (titleMenu[1] == 3){
            musicFlag = (musicFlag + 1 > 4 ? musicFlag : musicFlag + 1);
          }
        }

        // Difficulty
        if (titleMenu[3] == 1){
          if (titleMenu[1] == 2){
            // Either direction flips difficulty between 0 and 1; from the initial -1, both
            // directions give 1.
            difficulty = (difficulty - 1 < 0 ? 1 : 0);
          }else if (titleMenu[1] == 3){
            difficulty = (difficulty + 1 > 1 ? 0 : 1);
          }
        }
      }else if (titleMenu[2] == 5){
        canvas.finished = true;
      }
      titleMenu[1] = -1;
    }

    // Last Step
    if (stepCounters[0] != stepCounters[10]){
      return;
    }
    // Finalize
    if (stepCounters[0] == stepCounters[10]){
      stepCounters[0] = 0;
      stepCounters[10] = 5;

      state = 15;
    }

  }// End Last Step

  private void drawTitle(){
    canvas.drawOptions(animations, animationIds,
                           tilesA, tilesB,tilesC,
                           effectSprites, foregroundTiles,
                           spritesA, spritesB, mapFrames,
                           frameBuffer, frameTable, frameIndex,
                           titleMenu, musicFlag, difficulty,
                           optionLabels, optionGrid);
  }// End Render

  /*
  Load slot selection data
  */
  private void loadSlotSelect(){
    // Load Data
    if (stepCounters[0] != stepCounters[10]){
      if (stepCounters[0] == 0){
        // Load Data
        animations[53] = loadImage(animations[53],"reconstruct_animation");
        animations[55] = loadImage(animations[55],"big_arrow_animation");
        loadDataSlot(11,940,"reconstruct_data",null,0);
      }else if (stepCounters[0] == 1){
        effectSprites = new short[1][18];

        clearFlags(effectSprites);
        // The slot cursor starts at 80, the position of slot 0; slot 1 sits at 187.
        EntityController.spawnShot(effectSprites, 0,
                                 0, 15, 80,
                                 0, 0, 15, 1);
      }else if (stepCounters[0] == 2){
        restoreState();
        input.setMode((byte)0);
      }

      stepCounters[0]++;
      return;
    }// End Load

    stepCounters[0] = (byte)(stepCounters[10]-1);
    state = 16;
  }

  /**
   * In play mode, select takes slotMenu[2] as the save slot and executes at once. In delete mode,
   * select must be pressed twice, first to ask and then to confirm, and back from the confirmation
   * returns to idle instead of leaving the screen.
   */
  private void handleSlotKeys(int[] keys){
    if (slotMenu[3] == 0){
      if ((keys[0] & Hud.keyMasks[6]) != 0){

        slot = (byte) slotMenu[2];
        slotMenu[0] = 2;
      }else if ((keys[0] & Hud.keyMasks[7]) != 0){
        slotMenu[0] = -2;
      }
    }else if (slotMenu[3] == 1){
      if (slotMenu[0] == 0){
        if ((keys[0] & Hud.keyMasks[6]) != 0){
          slotMenu[0] = 1;
        }else if ((keys[0] & Hud.keyMasks[7]) != 0){
          slotMenu[0] = -2;
        }
      }else if (slotMenu[0] == 1){
        if ((keys[0] & Hud.keyMasks[6]) != 0){
          slotMenu[0] = 2;
        }else if ((keys[0] & Hud.keyMasks[7]) != 0){
          slotMenu[0] = 0;
        }
      }
    }// End Input

    if (input.getDirection() != -1){
      slotMenu[1] = input.getDirection();
    }
  }

  private void updateSlotSelect(){
    // On select
    if (slotMenu[0] == -2){
      // Back
      for (int i = 0; i < slotMenu.length; i++){
        slotMenu[i] = 0;
      }
      slotMenu[1] = -1;

      stepCounters[0] = 0;
      stepCounters[10] = 3;
      state = 11;
    }
    else if (slotMenu[0] == 2){
      // Load/Continue Slot
      if (slotMenu[3] == 0){
        if (stepCounters[0] != stepCounters[10]){
          stepCounters[0]++;
        }else{
          // Finalize
          stepCounters[0] = 0;

          for (int i = 0; i < slotMenu.length; i++){
            slotMenu[i] = 0;
          }
          slotMenu[1] = -1;
          restoreChunk(slot);
          // The loaded slot's entry 4 + slot in slotInfo goes into the current unit's first field.
          unitTable[currentUnit][0] = (short)slotInfo[4 + slot];

          // Load unlocked levels
          dataReaderA.readRecord(1);
          // Entries 0 to 5 of record 2 unlock the matching levels when they equal 1.
          for (int i = 0; i <= 5; i++){
            byte[] tmp;
            if ((tmp = dataReaderA.readRecord(2))[i] == 1){
              unlockedLevels[i] = 1;
            }
          }

          dataReaderA.readRecord(2);
          // Where record 4 holds 1 at index i, moveRules[i] is filled with 6.
          for (int i = 0; i <= 5; i++){
            byte[] tmp;
            if ((tmp = dataReaderA.readRecord(4))[i] == 1){
              System.arraycopy(new byte[]{6,6,6}, 0,
                               moveRules[i], 0, moveRules[i].length);
            }
          }

          // Hands off to level select.
          state = 17;
        }
      }
      // Delete Slot
      else if (slotMenu[3] == 1){
        // Zeroes both of the slot's entries in slotInfo and rewrites record 1. The menu then
        // returns to idle but stays in delete mode.
        loadMapData(slotMenu[2]);
        slotInfo[slotMenu[2] + 2] = 0;
        slotInfo[slotMenu[2] + 4] = 0;

        writeMapRecord(1, slotInfo);

        // Back to select slot
        slotMenu[0] = 0;
      }
    }

    if (slotMenu[0] == 0){
      if (slotMenu[1] == 0){
        // Slot
        slotMenu[2] -= 1;
        slotMenu[2] = (slotMenu[2] < 0 ? 1 : 0);

        slotMenu[3] = 0;

        clearFlags(effectSprites);
        // The cursor moves to 80 + slot * 107, so 187 for slot 1.
        EntityController.spawnShot(effectSprites, 0,
                                 0, 15, 80 + slotMenu[2]
                                 * 107,
                                 0, 0, 15, 1);
      }else if (slotMenu[1] == 1){
        slotMenu[2] += 1;
        // From 1 the increment gives 2 and so 0; from 0 it gives 1.
        slotMenu[2] = (slotMenu[2] > 1 ? 0 : 1);
        slotMenu[3] = 0;

        clearFlags(effectSprites);
        EntityController.spawnShot(effectSprites, 0,
                                 0, 15, 80 + slotMenu[2]
                                 * 107,
                                 0, 0, 15, 1);
      }else if (slotMenu[1] == 2){
        // Play
        slotMenu[3] = 0;

      }else if (slotMenu[1] == 3){
        // Direction 3 switches to delete mode and direction 2 back to play mode.
        slotMenu[3] = 1;
        slotMenu[0] = 0;
      }
    }
    // The pending direction is always consumed, so a held direction does not repeat unless
    // handleSlotKeys records it again.
    slotMenu[1] = -1;

  }

  /*
  Draw slot selection
  */
  private void drawSlotSelect(){
    canvas.drawProgress(animations, animationIds,
                            menuRows, rowsA, rowsB,
                            effectSprites, slotMenu, slotInfo);
  }// End Render

}// end GameScreen
