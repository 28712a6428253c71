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

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
public final class GameScreen extends GameBase {


  /**
   * Menu that sendAction opens with a save variant; decision paths and cancels call its reset.
   */
  public MenuScreen menu = null;

  /**
   * Read by drawScore; setLevel stores it after truncating to 16 bits.
   */
  public int level = 0;

  /**
   * Passed as the frame index for self_animation and self_data, and on to spawnShot and
   * initActor.
   */
  /**
   * Bullets in `updateEntities` are processed only while this equals 5.
   */
  /**
   * Index into unlocked and into record 2 when a phase 1 dialog is accepted with the first
   * option.
   */
  /**
   * Returned by currentChoice for phase 1.
   */
  public int phase = 2;

  private int[] animationCounts = null;


  // Key
  public Hud input = null;

  /**
   * Spawns projectiles, markers and events and resolves collisions; it is null until assigned,
   * so every method that reaches it needs it set first.
   */
  public EntityController renderer = null;


  public BattleCanvas canvas;

  public Settings moveSolver;


  public SoundManager soundManager = null;

  /**
   * Track passed to soundManager.start together with player in confirm.
   */
  public int midiTrack = -1;

  public int musicFlag = -1;

  public Player player = null;


  private String[][] optionLabels;


  /**
   * Passed unchanged to canvas.drawShopScreen; nothing in this class writes it.
   */
  public int[] counts = new int[3];

  /**
   * Drops by one on each `updateEntities` call and wraps from 0 back to 18, so it cycles through
   * 19 values.
   */
  public int glowPhase = 18;

  /**
   * Set together when the end-of-stage countdown starts: [0] gets the steps left
   * (stepCounters[11] - stepCounters[1]) and [1] gets 20.
   */
  /**
   * Each entry drops by one per frame while positive and stops at zero.
   */
  public int[] counters = {0, 0};

  public int craftStatus = -1;


  // Temporary vars
  private int subPhase = 1;

  /**
   * -1 means no pending effect. In mode 3, 11 saves nothing, 12 saves flags2 unchanged, and any
   * other value sets flags2 at that index to 1 before saving.
   */
  /**
   * -1 means no effect; any other value indexes effectList and makes renderFrame draw the
   * selected-unit panel.
   */
  /**
   * Stays -1 until showEffect stores the id of the last effect shown.
   */
  private int currentEffect = -1;

  private int frameCounter = 0;

  /**
   * Both entries are set in step 18 from enemyUnits.length.
   */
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

  private Messenger primarySet = new Messenger();

  private Messenger secondarySet = new Messenger();

  private Messenger activeSet = null;

  private byte[][] layoutBytes;

  private byte[][] overlayBytes;


  private Image[] logoImages = null;

  /**
   * Fixed slots, one per asset kind (for example 0 self, 1 enemy, 13 tile image, 24 menu). Calls
   * to loadImages reassign the whole array.
   */
  private Image[] animations = new Image[56];


  // Game vars
  /**
   * When it is 1, the confirmed intro screen goes to state 36 instead of 17, and it is then
   * cleared.
   */
  private int flagged = 0;

  private int cellIndex = 0;

  private int frameTimer = 0;


  // Exit code
  /**
   * Set to 0 by handleSelectInput and to 1 by handleSelfInput when they enter state 31;
   * renderScreen reads it on exit to return to state 17 or 19.
   */
  private int exitMode = 0;


  /**
   * Shuffled list of spawn cell indices from buildSpawnList, read at stepCounters[1] + 99 during
   * the timed spawns of maps 20 and 52.
   */
  private short[] levelData = null;

  private int[] menuStates = {0, 3, 0, 0};

  private int[] menuCounters = {0, 0, 0, 0, 0, 0};

  private byte[] recordBytes;

  /**
   * Index 0 is the current loading step and index 10 is the step count at which a loader
   * switches state; every transition resets index 0 and sets index 10.
   */
  /**
   * Index 0 is the loading step and index 10 its end value. Indexes 1 and 11 are set by the boss
   * step. Index 2 counts up to index 12 as the mode-3 acknowledgment delay.
   */
  /**
   * A phase counts its start slot up by one per update until it equals its end slot; a start of
   * -100 with an end of 100 gives 200 updates.
   */
  /**
   * Index pairs 0/10 and 1/11 are always reset together as a counter and its limit.
   */
  private byte[] stepCounters;


  /**
   * Totals are stored under record slot*11+8, so slot 0 uses record 8 and slot 2 uses record
   * 30.
   */
  /**
   * Save slot; advance steps are kept at saveBuffer[slot + 2], the actor id at saveBuffer[slot +
   * 4], and per-entry states in record slot * 11 + 9.
   */
  private int slot = 0;

  /**
   * Record store opened on "tank3_sms"; loadMapData seeds it and writeSmsRecord overwrites
   * single records.
   */
  private Animation animation;

  /**
   * Dialog type from 0 to 4; it selects the branch in updateMode, sendAction and currentChoice.
   */
  private int exitCode = 0;

  private int lastChoice = 2;

  private int materialsReady = 0;

  /**
   * Per-phase flag so the exitCode 2 notice in renderScreen fires once per phase until the
   * upgrade screen is left through cursor[0] == -2.
   */
  private int[] reconstructed = {0, 0, 0, 0, 0, 0};

  private int actionIndex = 0;

  private short[] comboKeys = {0, 0, 0};

  /**
   * Highlighted option: 1 or -1. updateFrame flips between these two values, and a confirm with
   * 1 or -1 picks different records and amounts.
   */
  private int selection = 1;

  public int startupState = 0;


  // Locked levels
  private byte[][][] ranges = {{{0, 6}, {7, 13}, {14, 20}, {21, 31}, {32, 42}, {43, 52}}};

  /**
   * Per-level unlock flags, one for each of the six spans in ranges; only index 2 starts unlocked.
   * Slot loading only ever sets entries to 1, so a level unlocked earlier stays unlocked.
   */
  /**
   * One flag per phase 0..5; renderScreen skips phases whose flag is not 1, so at least one
   * entry must stay 1 for that search to land anywhere.
   */
  /**
   * Six flags; a phase 1 dialog sets one of them to 1 (index phase) or all of them.
   */
  private byte[] unlocked = {0, 0, 1, 0, 0, 0};

  /**
   * Save-slot table written as record 1. Entries 2 + slot and 4 + slot belong to slots 0 and 1,
   * and deleting a slot zeroes both. Entry 4 + slot is copied into positions when that slot is
   * loaded.
   */
  /**
   * restoreState copies record 1 of dataReaderA into it, so it must be at least as long as that
   * record.
   */
  private byte[] saveBuffer;

  /**
   * Thirteen bytes, all starting at -1, written at record slot * 11 + 10 when the settings page is
   * confirmed with difficulty 1.
   */
  /**
   * Per-effect status saved with writeMapRecord at record (slot * 11) + 10. Entry 11 is set to
   * -2 at each stage load.
   */
  /**
   * Indexed by pickup type (or type + 3 for pickups touched by a sprite); an entry of 1 stops
   * showEffect for that index.
   */
  /**
   * Element 11 is the counter used by handleFire.
   */
  private byte[] flags2;

  private int difficulty;

  private short[][] cursorRects;

  /**
   * Current screen state. handleKeys, updateState and render each switch on it, and a value a
   * phase has no case for does nothing in that phase.
   */
  private int state;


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

  private short[][] enemySprites;

  private byte[][] enemyPatterns;

  private int[] enemyTimers;

  private short[][] shotSprites;

  private short[][] effectSprites;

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


  private Messenger backupSet;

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


	/**
	 * Only slot 0 is read here; renderFrame draws the scene for 0 and 3, the pause menu in mode 0
	 * for 1, and mode 1 for 2.
	 */
	/**
	 * showEffect sets element 0 to 3.
	 */
	private byte[] bufferA;


	/**
	 * Passed to initActor in step 18 and zeroed in the final loading step.
	 */
	private int[] moveDir = { 0, 0 };


	public int[] indexB;


	public int[] choice;


	/**
	 * 0 while the options are shown, 1 after the first confirm, so choosing takes two confirm
	 * presses.
	 */
	public int mode = 0;


	/**
	 * Six inclusive cell ranges covering cells 0..52; handleSelectInput only compares the cursor
	 * against each range's first cell.
	 */
	private byte[][][] regionTable = new byte[][][] { { { 0, 6 }, { 7, 13 }, { 14, 20 }, { 21, 31 }, { 32, 42 }, { 43, 52 } } };


	/**
	 * Row 0 holds stored totals and row 1 holds amounts earned in the level; each entry fills two
	 * bytes of the stored record.
	 */
	private short[][] gridA;


	private short[][] playerUnits;


	private short[] input2 = { 0, 0, 0 };


	private int playerIndex;


	private int lockIndex = -1;










	private short[][] bossRows;


	private short[][] effectRows;


	private short[][] blockers;


	/**
	 * Replaced by a single fresh entry each time showEffect runs.
	 */


	private byte[][] actors;


    /**
     * Value runStageStep writes into state once stepCounters[0] reaches stepCounters[10].
     */
    final int st_load_all_done = 30;

    /**
     * One-element holder for the enemy kind, created in step 15 only for uncleared stages and
     * passed to loadData in step 16.
     */
    /**
     * Only element 0 is read; spawnTanks gives every spawned unit this class.
     */
    private int[] enemyKind = null;

    /**
     * Set to 1 at the start of each stage load and to 0 for the flagged final stage. While it is
     * 0, handleKeys2 ignores direction and action input in play mode.
     */
    /**
     * Starts at 1; isWaveCleared only checks the lead enemy against exits while this is 0, and
     * puts it back to 1 once that enemy reaches one.
     */
    /**
     * Selects the spawn mode: with 0 only the enemy at index 0 can be activated, with 1 the enemy
     * at quotient minus one is activated at each interval.
     */
    private int phase2 = 1;

    /**
     * Third value of the trigger triple the player last stepped on.
     */
    private int jumpTarget = -1;

    private boolean busy = false;

    /**
     * Stays null until initializeState replaces it with a Messenger built with argument 1.
     */
    private Messenger activeBuffer = null;

    private byte[][] moveOptionsA;

    /**
     * Menu state: [2] is the open page, [0] the entry opened by the up key, [1] the latest
     * selection and [3] is cleared on leaving a page.
     */
    /**
     * Slot 1 is reset to -1 after each pause update, so one direction press moves the cursor or a
     * value only once.
     */
    private byte[] menu_data;

    private byte[][] aiStates;

    /**
     * One 31-short row per unit, with every slot starting at -1 before the spawn code fills it.
     */
    private short[][] enemyUnits;

    private int[] counter;

    private short[][] spiritEffect;

    private short[][] layerA;

    private byte[] bytesC;

    private short[][] layerB;

    private byte[] bytesD;

    private short[][] layerC;

    private byte[] bytesE;

    private byte[] bytesG;

    private short[][] chasers;



    private short[][] menuEffects;

    private int[] cellValues;

    private byte[] attackMask;

    /**
     * Row 0 entries 4 and 5 multiply cell coordinates into pixels, so they act as the cell width
     * and height everywhere a position is compared.
     */
    /**
     * Row 0 columns 4 and 5 are the cell width and height in pixels. Row 1 holds the grid origin
     * in columns 0 and 1 and the grid width and height in columns 2 and 3.
     */
    /**
     * Six-byte header per layer: bytes 2 and 3 give the cell map's width and height, and bytes 4
     * and 5 are forced to 24 and act as tile width and height.
     */
    private byte[][] cellSizes;

    /**
     * Four bytes per tile for each layer.
     */
    private byte[][] cellFlags;

    private byte[][] cellMap;

    private short[][] gridAA;

    private short[][] viewport;

    private short[] costs;

	/**
	 * Kept in 0 to 4 by the pause settings, which stop at either end rather than wrap.
	 */


 //0.X/1.Y
	/**
	 * Chooses which unit and update mode renderLevel passes to EntityController.updatePosition for
	 * the view; any other value skips that step.
	 */


	/**
	 * Slot 1 holds 1 after a purchase, -1 for back, -2 when the total is under 5, and 0 when
	 * nothing is pending.
	 */
	private int confirmFlags[] = {0, 0};
 //0.Intro/1.Shop
	private boolean stop = false;





 //0.Cursor/1.Direction/2.Command/3.Selected




























	/**
	 * Slot 0 is decremented once for each enemy that updateAnimations removes for running out of
	 * health.
	 */
	private int[] activeCounts = {0, 0};

	/**
	 * Receives the tile events that updateTargets queues through queueTile.
	 */
	private Messenger eventQueue = new Messenger();


	/**
	 * Pool of 30 marker rows; slot 11 = -1 means free, and clearUnitOrders frees every row whose
	 * slot 18 is 4.
	 */
	private short[][] board;


	/**
	 * List that receives the projectile spawned when a door pair opens.
	 */
	private short[][] doorSprites;




	/**
	 * Per-cell marks indexed by Geometry.toIndex; processCommands acts only on marks other than
	 * -1 and then resets them to -1, so a cell is handled once until it is marked again.
	 */

	private int[][] mainUnitStates;


    /**
     * Spawn budget from pickSpawnParams; each spawn step decrements its highest non-zero entry and
     * uses that index into spriteIds.
     */
    private int[] counts2 = null;

    /**
     * Trigger marker state: [0]/[1] screen position, [2] direction 0-3, [3] -1 hidden or 1 shown,
     * [4]/[5] offsets that flip between 0 and ±3.
     */
    private int[] counters3 = new int[]{0, 0, 0, 0, 0, 0};

    /**
     * Index 3 counts active enemies that isWaveCleared removed because they overlapped a type-26
     * blocker.
     */
    private int[] counters2 = {0, 0, 0, 0};

    /**
     * One row per player unit holding enemyUnits indices ordered nearest first, with -1 in unused
     * places; advanceAnimationFrame rebuilds a row on each target scan.
     */
    private byte[][] boardTiles;

    /**
     * Indexed by the direction a moving enemy ended up with; a nonzero entry makes updateUnitBrain
     * remember the reverse direction as the one to avoid.
     */
    /**
     * Holds the five values from the last move-solver call; indexes 0 to 3 are the steps for up,
     * down, left and right as used by the switch in applyAiMoves. Each call overwrites it, and the
     * clamps there zero the direction that hit a wall.
     */
    private int[] layerFlags = new int[5];

    private Messenger effectBuffer = new Messenger();

    private byte[][] directionOptions;

    /**
     * One 21-byte row per entry of enemyUnits, rebuilt whenever the units are spawned.
     */
    private byte[][] aiTimers;

    /**
     * One 3-byte row per unit; element 0 starts at -1.
     */
    private byte[][] actorTargets;

    private short[][] bulletSprites;

    private short[][] bullets;

    private byte[] bytesF;

    private Messenger hudBuffer;

    /**
     * Rows of {index in blockers, cell offset}; applyAreaEffects sets the offset to -1 to free a
     * cell.
     */
    private short[][] gridAB;


	/**
	 * Index 0 is the spawn tick and index 1 the spawn switch; spawning runs only while index 1 is
	 * 1, and it is cleared once the computed enemy index passes the end of `enemyUnits`.
	 */


    /**
     * Record store opened on "tank3"; loadMapData fills it, and writeMapRecord and restoreState
     * use it.
     */
    private Animation dataReaderA;

    /**
     * Rebuilt by loadObjectList from the second section of the level resource, 20 shorts per
     * object.
     */
    private short[][] backgroundTiles;

    /**
     * Two bytes from the level record; element 0 is the row width used for cell offsets in
     * buildTriggers.
     */
    private byte[] bytesH;

    /**
     * Loaded lazily by loadLayer and released at the end of every call, so each call reads the
     * table again.
     */
    private byte[][] levelData2;

    public int currentItem = -1;

    /**
     * Only element 0 is used: the decision latched by updateMode, 1 for confirm, -1 for cancel, 0
     * once handled.
     */
    private int[] stick_dir = {0, 0};

    private byte[] stick_prev = {0, 0};




    /**
     * Variant chosen by sendAction; writeAction uses it again, so it must run after sendAction.
     */
    private int savePhase;

    /**
     * Slot 0 holds the pending decision from setHorizontal or handleKeys, slot 2 holds a one-shot
     * toggle request read by updateFrame, and slot 1 is only ever zeroed on confirm.
     */
    private short[] stick_move_y = {0, 0, 0};




    private short[][] p11Players;













  public GameScreen(BattleCanvas parent){//Constructor
    //Initialize Variables
    saveBuffer = new byte[]{-1, -1, 0, 0, 0, 0};
    flags2 = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    difficulty = -1;
    cursorRects = new short[][]{{0, 0, 0, 0}, {0, 0, 0, 0}};
    state = 1;
    menu_data = new byte[]{1, -1, 0, 0};
    titleMenu = new byte[]{1, -1, 0, 0, 0};
    slotMenu = new int[]{0, -1, 0, 0};
    stageIndex = 0;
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
      handleSelectInput(keys);
      return;
    case 20:
      handleSelfInput(keys);
      return;
    case 23:
      handleIntroKeys(keys);
      return;
    case 25:
      handleRecordKeys(keys);
      return;
    case 30:
      handleKeys2(keys);
      return;
    case 32:
      handleShopKeys(keys);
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
      loadStageAssets();
      return;
    case 18:
      moveCursor();
      return;
    case 19:
      loadSelfStage();
      return;
    case 20:
      cycleSelf();
      return;
    case 21:
      // The inner catch prints a stage-loading failure without aborting the tick, so the draw step
      // still runs.
      try{
        runStageStep();
      }catch(Exception e){
        e.printStackTrace();
      }
      return;
    case 23:
      updateIntro();
      return;
    case 25:
      updatePauseMenu();
      return;
    case 30:
      try{
        renderLevel();
      }catch(Exception e){
        e.printStackTrace();
      }
      return;
    case 31:
      loadMaterialStage();
      return;
    case 32:
      renderScreen();
      return;
    case 33:
      return;
    case 34:
      return;
    case 36:
      updateTransition();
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
      renderSlots();
      return;
    case 20:
      renderItems();
      return;
      // Loader
    case 21:
      drawLoader();
      return;
    case 23:
      drawIntro();
      return;
    case 25:
      drawCursorInfo();
      return;
    case 30:
      renderFrame();
      return;
    case 32:
      drawGrid();
      return;
    case 34:
      return;
    case 36:
      drawEnding();
      return;
    }

  }// End Render

  /*
  Loader
  */
  private void drawLoader(){
    // Draw loader
    canvas.updateLoading(stepCounters[0], stepCounters[10]);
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
    canvas.drawSoundPrompt();
  }// End Render

  /**
   * Does one loading step per tick. With a target of 3, steps 0, 1 and 2 load the start assets,
   * then materials and items, then the cursor and music. The fourth call sees 3 == 3, applies
   * midiTrack as the volume, enables title input and enters state 12.
   */
  private void loadTitle(){
    if (stepCounters[0] != stepCounters[10]){
      if (stepCounters[0] == 0){
        animations = loadImages(animations,"start_animation",sheetMaps[17]);
        loadData(10,1344,"start_data",null,0);
      }else if (stepCounters[0] == 1){
        // A 30 by 20 sprite table that page 2 fills with score sprites and that back hides again.
        foregroundTiles = new short[30][20];
        clearFlags(foregroundTiles);

        animations[25] = loadImage(animations[25],"materials_animation");
        loadData(14,400,"materials_data",null,0);

        animations[26] = loadImage(animations[26],"item_animation");
        loadData(15,2738,"item_data",null,0);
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
                EntityController.spawnEffect(foregroundTiles, 0,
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

          // With difficulty 1, flags2 becomes eleven zeros and two -2 bytes and is stored at
          // record slot * 11 + 10, which is record 21 for slot 1.
          if (difficulty == 1){
            byte[] defaults = {0, 0, 0, 0, 0, 0, 0,
                               0, 0, 0, 0, -2, -2};
            for (int i = 0; i < flags2.length; i++){
              flags2[i] = defaults[i];
            }

            writeMapRecord(slot * 11 + 10, flags2);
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

        clearChunk(10);
        clearChunk(13);
        // Unload extra assets
        for (int i = 0; i < sheetMaps[17].length; i++){
          // Releases the start-screen images except ids 32 and 37 to 42, which stay loaded.
          if (sheetMaps[17][i] != 32 &&
              sheetMaps[17][i] != 37 &&
              sheetMaps[17][i] != 38 &&
              sheetMaps[17][i] != 39 &&
              sheetMaps[17][i] != 40 &&
              sheetMaps[17][i] != 41 &&
              sheetMaps[17][i] != 42){
            animations[sheetMaps[17][i]] = null;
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
    canvas.drawMainMenu(animations, sheetMaps,
                           startRegions, itemRegions,materialsRegions,
                           effectSprites, foregroundTiles,
                           startFrames, startAnimations, itemFrames,
                           itemAnimations, materialsFrames, materialsAnimations,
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
        loadData(11,940,"reconstruct_data",null,0);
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
          // The loaded slot's entry 4 + slot in saveBuffer goes into the current unit's first field.
          positions[selected][0] = (short)saveBuffer[4 + slot];

          // Load unlocked levels
          animation.read(1);
          // Entries 0 to 5 of record 2 unlock the matching levels when they equal 1.
          for (int i = 0; i <= 5; i++){
            byte[] tmp;
            if ((tmp = animation.read(2))[i] == 1){
              unlocked[i] = 1;
            }
          }

          animation.read(2);
          // Where record 4 holds 1 at index i, levelCounts[i] is filled with 6.
          for (int i = 0; i <= 5; i++){
            byte[] tmp;
            if ((tmp = animation.read(4))[i] == 1){
              System.arraycopy(new byte[]{6,6,6}, 0,
                               levelCounts[i], 0, levelCounts[i].length);
            }
          }

          // Hands off to level select.
          state = 17;
        }
      }
      // Delete Slot
      else if (slotMenu[3] == 1){
        // Zeroes both of the slot's entries in saveBuffer and rewrites record 1. The menu then
        // returns to idle but stays in delete mode.
        loadMapData(slotMenu[2]);
        saveBuffer[slotMenu[2] + 2] = 0;
        saveBuffer[slotMenu[2] + 4] = 0;

        writeMapRecord(1, saveBuffer);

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
    canvas.drawProgressScreen(animations, sheetMaps,
                            reconstructRegions, reconstructFrames, reconstructAnimations,
                            effectSprites, slotMenu, saveBuffer);
  }



  /*
   * Runs three selection screens: a cursor on a 53-cell map grid, a picker over six phases, and an
   * upgrade screen that spends material counts to raise three per-phase levels and writes the
   * results to records. Loader methods do one step per call, counting stepCounters[0] up to the
   * target in stepCounters[10], and then switch state. Input handlers turn key masks and Hud picks
   * into codes in choice, indexB or cursor. The update methods consume those codes and reset them to
   * -1. The render methods hand the shared state to BattleCanvas. Grid and upgrade state live in
   * arrays inherited from GameBase, such as positions, cursor and levelCounts.
   */
	private void handleSelectInput(final int[] keys) {
		// Regions start at index 1, so region 0 (cells 0..6) can never be picked here; a match
		// also needs the cell type to be -1 and the frame byte for that region to be 0.
		if ((keys[0] & Hud.keyMasks[6]) != 0) {
			final byte[] bytes = this.animation.read(1);
			// pick the region whose first cell the cursor stands on
			for (int i = 1; i < 6; i++) {
				if (positions[selected][0] == this.regionTable[0][i][0] && cellTypes[selected][positions[selected][0]][0] == -1 && bytes[i] == 0) {
					this.input2[1] = 1;
					positions[selected][3] = (short) i;
					break;
				}
			}
			// input2[1] is only ever set to 1 by the loop above; it is cleared as the offer opens.
			if (this.input2[1] == 1) {
				this.input2[1] = 0;
				this.exitCode = 0;
				this.moveDir[0] = 0;
				this.menu.refresh();
			} else {
				this.stepCounters[0] = 0;
				this.stepCounters[10] = 5;
				this.state = 19;
				this.choice[0] = -1;
			}
		} else if ((keys[0] & Hud.keyMasks[7]) != 0) {
			this.stepCounters[0] = 0;
			this.stepCounters[10] = 3;
			this.state = 11;
			this.indexB[0] = -1;
		} else if ((keys[0] & Hud.keyMasks[14]) != 0) {
			this.stepCounters[0] = 0;
			this.stepCounters[10] = 10;
			this.state = 31;
			this.exitMode = 0;
			this.choice[0] = -1;
		}
		// A Hud selection overrides whatever choice[0] held; moveCursor reads it on a later
		// update.
		if (this.input.getDirection() != -1) {
			this.choice[0] = this.input.getDirection();
		}
	}


	private void loadStageAssets() {
		// Each call runs one step; with a target of 3, steps 0 and 1 load and step 2 only advances
		// the counter, and the call after that switches to state 18.
		if (this.stepCounters[0] != this.stepCounters[10]) {
			if (this.stepCounters[0] == 0) {
				this.animations[53] = loadImage(this.animations[53], "reconstruct_animation");
				this.animations[55] = loadImage(this.animations[55], "big_arrow_animation");
				loadData(11, 940, "reconstruct_data", null, 0);
			} else if (this.stepCounters[0] == 1) {
				this.effectSprites = new short[2][18];
				clearFlags(this.effectSprites);
				EntityController.spawnShot(this.effectSprites, 0, 0, 48, 38, 0, 0, 17, 1);
				EntityController.spawnShot(this.effectSprites, 0, 0, 160, 38, 0, 0, 16, 1);
			}
			this.stepCounters[0]++;
		} else {
			this.state = 18;
		}
	}


	private void moveCursor() {
		// Cycles 0,1,2,3,0 for the canvas animation frame.
		this.frameCounter = this.frameCounter + 1 > 3 ? 0 : this.frameCounter + 1;
		if (this.choice[0] == 0) {
			// Codes 0..3 move the cursor by a row of 10 or by one cell. Example: from cell 7, code
			// 0 clamps to 0; from 45, code 1 tries 55 > 52 and stays put.
			if (positions[selected][0] - 10 >= 0) {
				positions[selected][0] -= 10;
				this.counts[1] = 0;
			} else {
				positions[selected][0] = 0;
				this.counts[1] = 0;
			}
		} else if (this.choice[0] == 1) {
			// A cell type of -2 blocks entry, so moves down or right stop at such cells.
			if (positions[selected][0] + 10 <= 52 && cellTypes[selected][positions[selected][0] + 10][0] != -2) {
				positions[selected][0] += 10;
				this.counts[1] = 0;
			}
		} else if (this.choice[0] == 2) {
			if (positions[selected][0] != 0) {
				positions[selected][0]--;
				this.counts[1] = 0;
			}
		} else if (this.choice[0] == 3 && positions[selected][0] != 52 && cellTypes[selected][positions[selected][0] + 1][0] != -2) {
			positions[selected][0]++;
			this.counts[1] = 0;
		}
		// The code is consumed so one selection moves the cursor only once.
		this.choice[0] = -1;
	}


	private void renderSlots() {
		this.canvas.drawTankFunctions(this.animations, sheetMaps, reconstructRegions, reconstructFrames, reconstructAnimations, this.effectSprites, this.counts, mapInfo, cellData[selected][positions[selected][0]][0], positions[selected][0], this.frameCounter);
	}


	private void handleSelfInput(final int[] keys) {
		if ((keys[0] & Hud.keyMasks[6]) != 0) {
			// A locked phase does not change state; it records the phase in lastChoice and raises
			// exitCode 1 through the menu instead.
			if (this.unlocked[this.phase] == 1) {
				this.stepCounters[0] = 0;
				this.stepCounters[10] = 35;
				this.state = 21;
				this.indexB[0] = -1;
			} else {
				this.lastChoice = this.phase;
				pendingInput[0] = 0;
				this.stepCounters[0] = 0;
				this.stepCounters[10] = 35;
				this.exitCode = 1;
				this.selection = 1;
				this.mode = 0;
				this.menu.refresh();
				pendingInput[0] = 0;
			}
		} else if ((keys[0] & Hud.keyMasks[7]) != 0) {
			this.stepCounters[0] = 0;
			this.stepCounters[10] = 5;
			this.state = 17;
			this.indexB[0] = -1;
		} else if ((keys[0] & Hud.keyMasks[14]) != 0) {
			this.stepCounters[0] = 0;
			this.stepCounters[10] = 5;
			this.state = 31;
			this.indexB[0] = -1;
			this.exitMode = 1;
		}
		// Pending keys 0 and 1 are stored directly and later become counts[2] offsets in
		// cycleSelf; any other pending key stores the Hud selection, where 2 and 3 step the phase.
		if (this.input.getDirection() != -1) {
			if (this.input.getDirection() < 2) {
				this.indexB[0] = this.input.getDirection();
			} else {
				this.indexB[0] = this.input.getDirection();
			}
		}
	}


	private void loadSelfStage() {
		if (this.stepCounters[0] != this.stepCounters[10]) {
			if (this.stepCounters[0] == 0) {
				// The slot is released before self_animation and self_data are reloaded for the
				// current phase, and initActor then rebuilds playerUnits from that data.
				clearChunk(4);
				this.animations[0] = loadImageAt(this.animations[0], "self_animation", this.phase);
				this.animations[26] = loadImage(this.animations[26], "item_animation");
				loadData(15, 2738, "item_data", null, 0);
				loadData(4, 24728, "self_data", new int[] { this.phase }, 1);
				System.out.println("aasdfasdfasdfa :");
				this.renderer.initActor(0, this.playerUnits, this.playerIndex, this.phase, stageIndex, stageCleared, 136, 96, selected, positions, unitInfo, levelCounts, this.moveDir, this.backgroundTiles, this.lockIndex, this.actors);
			} else if (this.stepCounters[0] == 1) {
				this.effectSprites = new short[2][18];
				clearFlags(this.effectSprites);
				this.effectSprites = new short[2][18];
				clearFlags(this.effectSprites);
				EntityController.spawnShot(this.effectSprites, 0, 0, 60, 68, 0, 0, 17, 1);
				EntityController.spawnShot(this.effectSprites, 0, 0, 160, 68, 0, 0, 16, 1);
				System.out.println(new StringBuffer().append("adf : ").append(this.effectSprites.length).toString());
			}
			// With the target of 35 set by the callers, only steps 0 and 1 load; the remaining
			// calls just count up before state 20 is set.
			this.stepCounters[0]++;
		} else {
			this.state = 20;
		}
	}


	private void cycleSelf() {
		this.frameCounter = this.frameCounter + 1 > 3 ? 0 : this.frameCounter + 1;
		if (this.indexB[0] == 2) {
			// Phases wrap within 0..5: phase 0 stepping back gives 5, and phase 5 stepping forward
			// gives 0. Each change reloads the phase assets and actor the same way loadSelfStage
			// does.
			this.phase = this.phase - 1 < 0 ? 5 : this.phase - 1;
			clearChunk(4);
			this.animations[0] = loadImageAt(this.animations[0], "self_animation", this.phase);
			loadData(4, 24728, "self_data", new int[] { this.phase }, 1);
			this.renderer.initActor(0, this.playerUnits, this.playerIndex, this.phase, stageIndex, stageCleared, 136, 96, selected, positions, unitInfo, levelCounts, this.moveDir, this.backgroundTiles, this.lockIndex, this.actors);
			this.counts[1] = 0;
		} else if (this.indexB[0] == 3) {
			this.phase = this.phase + 1 > 5 ? 0 : this.phase + 1;
			clearChunk(4);
			this.animations[0] = loadImageAt(this.animations[0], "self_animation", this.phase);
			loadData(4, 24728, "self_data", new int[] { this.phase }, 1);
			this.renderer.initActor(0, this.playerUnits, this.playerIndex, this.phase, stageIndex, stageCleared, 136, 96, selected, positions, unitInfo, levelCounts, this.moveDir, this.backgroundTiles, this.lockIndex, this.actors);
			this.counts[1] = 0;
		} else if (this.indexB[0] == 0) {
			// Codes 0 and 1 set counts[2] to -4 or 2 for this update, and any other code resets it
			// to 0.
			this.counts[2] = -4;
		} else if (this.indexB[0] == 1) {
			this.counts[2] = 2;
		} else {
			this.counts[2] = 0;
		}
		this.indexB[0] = -1;
	}


	private void renderItems() {
		this.canvas.drawBattleResult(this.animations, sheetMaps, selfRegions, selfFrames, selfAnimations, this.playerUnits, reconstructRegions, reconstructFrames, reconstructAnimations, this.effectSprites, tankNames, this.counts, this.frameCounter, itemFrames, itemRegions, this.unlocked, this.phase);
	}


	private void loadMaterialStage() {
		Object placeholder = null;
		// While paused the counter does not advance, so the same step runs again once play
		// resumes.
		if (GameBase.isPaused()) {
			return;
		}
		// Unlike the other loaders, this one also resets the counters to 0 and 10 for the state 32
		// that follows.
		if (this.stepCounters[0] == this.stepCounters[10]) {
			this.state = 32;
			this.stepCounters[0] = 0;
			this.stepCounters[10] = 10;
			return;
		}
		if (this.stepCounters[0] == 0) {
			// A hint popup or pause left over from the battle would keep this screen from
			// taking keys.
			this.bufferA[0] = 0;
			this.animations[25] = loadImage(this.animations[25], "materials_animation");
			this.animations[26] = loadImage(this.animations[26], "item_animation");
			this.animations[55] = loadImage(this.animations[55], "big_arrow_animation");
			int i = 0;
			loadData(14, 400, "materials_data", null, i);
			loadData(15, 2738, "item_data", null, i);
			loadData(11, 940, "reconstruct_data", null, i);
		} else if (this.stepCounters[0] == 1) {
			this.effectSprites = new short[50][18];
			clearFlags(this.effectSprites);
		} else if (this.stepCounters[0] == 2) {
			clearChunk(4);
			// The phase index here comes from cursor[2], not phase, so the upgrade screen shows
			// whichever phase the cursor names.
			this.animations[0] = loadImageAt(this.animations[0], "self_animation", cursor[2]);
			int i = 0;
			loadData(4, 24728, "self_data", new int[] { cursor[2] }, 1);
			this.renderer.initActor(0, this.playerUnits, this.playerIndex, cursor[2], stageIndex, stageCleared, 136, 96, selected, positions, unitInfo, levelCounts, this.moveDir, this.backgroundTiles, this.lockIndex, this.actors);
		} else if (this.stepCounters[0] == 4) {
			this.layerB = new short[4][20];
			clearFlags(this.layerB);
			// Four positions in a 2x2 layout (x 10 or 140, y 220 or 250). layerC below uses the
			// same layout shifted 10 pixels down, and each entry's value is that wave count plus
			// 4.
			final int[][] keys = { { 10, 220 }, { 10, 250 }, { 140, 220 }, { 140, 250 } };
			for (int i = 0; i < 4; i++) {
				// 0->3
				final int left = waveCounts[i] + 4;
				EntityController.spawnEffect(this.layerB, 0, 0, keys[i][0], keys[i][1], 12, 0, left, 1, i, 100);
			}
			this.layerC = new short[4][20];
			clearFlags(this.layerC);
			final int[][] offsets = { { 10, 230 }, { 10, 260 }, { 140, 230 }, { 140, 260 } };
			for (int i = 0; i < 4; i++) {
				// 0->3
				final int left = waveCounts[i] + 4;
				EntityController.spawnEffect(this.layerC, 0, 0, offsets[i][0], offsets[i][1], 12, 0, left, 1, i, 100);
			}
		}
		this.stepCounters[0]++;
	}


	private void handleShopKeys(final int[] keys) {
		// Keys are ignored while bufferA[0] is nonzero or cursor[5] is 1.
		if (this.bufferA[0] == 0) {
			if (cursor[5] == 1) {
				return;
			}
			// cursor[0] is the screen stage: 0 browsing, 1 confirming, 2 commit, -2 leave. From 1,
			// the key masked by index 7 goes to 2 only when craftStatus is 1, which renderScreen
			// turns into the exitCode 3 notice; otherwise it steps back to 0.
			if (cursor[0] == 1) {
				if ((keys[0] & Hud.keyMasks[6]) != 0) {
					cursor[0] = 2;
				} else if ((keys[0] & Hud.keyMasks[7]) != 0) {
					if (this.craftStatus != -1 && this.craftStatus != 0) {
						cursor[0] = 2;
					} else {
						cursor[0] = 0;
					}
				}
			} else if (cursor[0] == 0) {
				if ((keys[0] & Hud.keyMasks[6]) != 0) {
					cursor[0]++;
				} else if ((keys[0] & Hud.keyMasks[7]) != 0) {
					cursor[0] = -2;
				}
			}
			// Only while browsing does a Hud selection become the cursor[1] command that
			// renderScreen consumes.
			if (cursor[0] == 0 && this.input.getDirection() != -1) {
				cursor[1] = (short) this.input.getDirection();
			}
		}
	}


	private void updateSelection() {
		// Draws one row per stat at y = 132 + i*24. The selected row gets sprite i+8 and marker
		// 15, other rows get sprite i+5. Then six pips: filled sprite 11 up to the level, empty
		// sprite 12 after. Example: level 2 on row 1 gives filled pips at x 60 and 84 and empty
		// ones at x 108..180, y 153.
		for (int i = 0; i < 3; i++) {
			if (cursor[3] == i) {
				EntityController.spawnShot(this.effectSprites, 0, 0, 24, 132 + i * 24, 0, 0, i + 8, 1);
				EntityController.spawnShot(this.effectSprites, 0, 0, 0, 132 + i * 24, 0, 0, 15, 1);
			} else {
				EntityController.spawnShot(this.effectSprites, 0, 0, 24, 132 + i * 24, 0, 0, i + 5, 1);
			}
			for (int j = 0; j < levelCounts[cursor[2]][i]; j++) {
				EntityController.spawnShot(this.effectSprites, 0, 0, 60 + j * 24, 129 + i * 24, 0, 0, 11, 1);
			}
			for (int j = levelCounts[cursor[2]][i]; j < 6; j++) {
				EntityController.spawnShot(this.effectSprites, 0, 0, 60 + j * 24, 129 + i * 24, 0, 0, 12, 1);
			}
		}
		EntityController.spawnShot(this.effectSprites, 0, 0, 60, 68, 0, 0, 17, 1);
		EntityController.spawnShot(this.effectSprites, 0, 0, 160, 68, 0, 0, 16, 1);
		EntityController.spawnShot(this.effectSprites, 0, 0, 0, 24, 0, 0, 0, 1);
		EntityController.spawnShot(this.effectSprites, 0, 0, 0, 204, 0, 0, 0, 1);
		EntityController.spawnShot(this.effectSprites, 0, 0, 0, 310, 0, 0, 1, 1);
		EntityController.spawnShot(this.effectSprites, 0, 0, 0, 110, 0, 0, 2, 1);
	}


	private void renderScreen() {
		// Sprites are rebuilt from scratch on every call, because updateSelection only appends.
		clearFlags(this.effectSprites);
		if (cursor[1] == 2) {
			// Command 2 moves cursor[2] to the nearest lower unlocked phase, wrapping to the top.
			// From 0, only 5 down to 1 are searched, so cursor[2] stays 0 if none of them is
			// unlocked. With only phase 2 unlocked, the search finds nothing and cursor[2] stays
			// 2, but the assets are still reloaded.
			if (cursor[2] == 0) {
				int i = -1;
				for (int j = 5; j > 0; j--) {
					if (this.unlocked[j] == 1) {
						i = j;
						break;
					}
				}
				if (i != -1) {
					cursor[2] = (short) i;
				}
			} else {
				int i = -1;
				for (int j = cursor[2] - 1; j >= 0; j--) {
					if (this.unlocked[j] == 1) {
						i = j;
						break;
					}
				}
				if (i == -1) {
					for (int j = 5; j > cursor[2]; j--) {
						if (this.unlocked[j] == 1) {
							i = j;
							break;
						}
					}
					if (i != -1) {
						cursor[2] = (short) i;
					}
				} else {
					cursor[2] = (short) i;
				}
			}
			clearChunk(4);
			this.animations[0] = loadImageAt(this.animations[0], "self_animation", cursor[2]);
			loadData(4, 24728, "self_data", new int[] { cursor[2] }, 1);
			this.renderer.initActor(0, this.playerUnits, this.playerIndex, cursor[2], stageIndex, stageCleared, 136, 96, selected, positions, unitInfo, levelCounts, this.moveDir, this.backgroundTiles, this.lockIndex, this.actors);
		} else if (cursor[1] == 3) {
			// Command 3 is the mirror case: nearest higher unlocked phase, wrapping to the low
			// end.
			if (cursor[2] == 5) {
				int i = -1;
				for (int j = 0; j < 5; j++) {
					if (this.unlocked[j] == 1) {
						i = j;
						break;
					}
				}
				if (i != -1) {
					cursor[2] = (short) i;
				}
			} else {
				int i = -1;
				for (int j = cursor[2] + 1; j <= 5; j++) {
					if (this.unlocked[j] == 1) {
						i = j;
						break;
					}
				}
				if (i == -1) {
					for (int j = 0; j < cursor[2]; j++) {
						if (this.unlocked[j] == 1) {
							i = j;
							break;
						}
					}
					if (i != -1) {
						cursor[2] = (short) i;
					}
				} else {
					cursor[2] = (short) i;
				}
			}
			clearChunk(4);
			this.animations[0] = loadImageAt(this.animations[0], "self_animation", cursor[2]);
			loadData(4, 24728, "self_data", new int[] { cursor[2] }, 1);
			this.renderer.initActor(0, this.playerUnits, this.playerIndex, cursor[2], stageIndex, stageCleared, 136, 96, selected, positions, unitInfo, levelCounts, this.moveDir, this.backgroundTiles, this.lockIndex, this.actors);
		} else if (cursor[1] == 0) {
			// Commands 0 and 1 move the selected stat row through 0..2 with wraparound.
			cursor[3] = (short) (cursor[3] == 0 ? 2 : cursor[3] - 1);
		} else if (cursor[1] == 1) {
			cursor[3] = (short) (cursor[3] == 2 ? 0 : cursor[3] + 1);
		}
		cursor[1] = -1;
		updateSelection();
		int i = 1;
		// craftStatus: 0 = materials suffice, 1 = materials lacking, -1 = already at max level
		if (cursor[0] == 1) {
			// A stat can be raised only while its level is below the length of its stats row
			// minus 1. The material check compares every entry of gridA[0] with the cost for the
			// current level, and the first shortfall marks it lacking.
			if (levelCounts[cursor[2]][cursor[3]] < stats[cursor[2]][cursor[3]].length - 1) {
				for (int j = 0; j < this.gridA[0].length; j++) {
					if (this.gridA[0][j] < costTable[cursor[2]][cursor[3]][levelCounts[cursor[2]][cursor[3]]][j]) {
						i = 0;
						break;
					}
				}
				if (i != 0) {
					this.craftStatus = 0;
				} else {
					this.craftStatus = 1;
				}
			} else {
				this.craftStatus = -1;
			}
		}
		if (cursor[0] == 0) {
			this.materialsReady = 0;
			// Three stats at the six-pip maximum sum to 18, which marks the phase as fully
			// upgraded.
			if (levelCounts[cursor[2]][0] + levelCounts[cursor[2]][1] + levelCounts[cursor[2]][2] == 18) {
				this.materialsReady = 1;
			}
		}
		// Raising materialsReady here stops the notice from repeating within the same update; the
		// reconstructed flag stops it on later updates.
		if (this.craftStatus != -1 && this.reconstructed[cursor[2]] == 0 && this.materialsReady == 0 && cursor[0] == 1) {
			this.materialsReady++;
			this.exitCode = 2;
			this.reconstructed[cursor[2]] = 1;
			this.menu.refresh();
		}
		if (cursor[0] == 2) {
			if (this.craftStatus == 1) {
				this.exitCode = 3;
				this.mode = 0;
				this.menu.refresh();
			} else if (this.craftStatus == 0) {
				// The costs are deducted first, then each count is packed into 2 bytes and written
				// as record slot*11 + 8. Each slot spans 11 records, with phases 0..5 at slot*11 +
				// 2 to slot*11 + 7.
				for (int j = 0; j < this.gridA[0].length; j++) {
					this.gridA[0][j] -= costTable[cursor[2]][cursor[3]][levelCounts[cursor[2]][cursor[3]]][j];
				}
				byte[] bytes = new byte[this.gridA[0].length * 2];
				byte[] res;
				for (int j = 0; j < this.gridA[0].length; j++) {
					System.arraycopy(res = Geometry.toBytes(this.gridA[0][j]), 0, bytes, j * 2, res.length);
				}
				writeMapRecord(this.slot * 11 + 8, bytes);
				levelCounts[cursor[2]][cursor[3]] = (byte)(levelCounts[cursor[2]][cursor[3]] + 1);
				// Levels 3 and 6 each add one to the slot's byte in saveBuffer, and reaching 18 in
				// total adds a second one. The buffer is then stored as record 1.
				if (levelCounts[cursor[2]][cursor[3]] % 3 == 0) { // 每3次点击记入一个奖励座位
					if (levelCounts[cursor[2]][0] + levelCounts[cursor[2]][1] + levelCounts[cursor[2]][2] == 18) { // 全数值满级的，完美报酬
						this.saveBuffer[this.slot + 2] = (byte)(this.saveBuffer[this.slot + 2] + 1);
					}
					this.saveBuffer[this.slot + 2] = (byte)(this.saveBuffer[this.slot + 2] + 1);
					writeMapRecord(1, this.saveBuffer);
				}
				final byte[] bytes2 = new byte[levelCounts[cursor[2]].length];
				for (int j = 0; j < bytes2.length; j++) {
					bytes2[j] = levelCounts[cursor[2]][j];
				}
				writeMapRecord(this.slot * 11 + cursor[2] + 2, bytes2);
			}
			// After a commit, cursor[1] goes back to -1 and the other entries to 0, except the
			// phase in cursor[2] and the row in cursor[3], so the view stays on the same stat.
			for (int j = 0; j < cursor.length; j++) {
				if (j != 2 && j != 3) {
					if (j == 1) {
						cursor[j] = -1;
					} else {
						cursor[j] = 0;
					}
				}
			}
		} else if (cursor[0] == -2) {
			// Leaving clears the per-phase notice flags and resets the cursor except the phase,
			// then starts a 5-step load back to the state chosen by exitMode.
			for (int j = 0; j < cursor.length; j++) {
				this.reconstructed[j] = 0;
				if (j == 1) {
					cursor[j] = -1;
				} else if (j != 2) {
					cursor[j] = 0;
				}
			}
			if (this.exitMode == 0) {
				this.stepCounters[0] = 0;
				this.stepCounters[10] = 5;
				this.state = 17;
			} else if (this.exitMode == 1) {
				this.stepCounters[0] = 0;
				this.stepCounters[10] = 5;
				this.state = 19;
			}
		}
	}


	private void drawGrid() {
		// Stateless pass-through; every value drawn is prepared by renderScreen and the loaders.
		this.canvas.drawUpgradeScreen(this.animations, sheetMaps, selfRegions, materialsRegions, reconstructRegions, selfFrames, selfAnimations, materialsFrames, materialsAnimations, reconstructFrames, reconstructAnimations, this.playerUnits, this.gridA, this.layerB, this.layerC, this.effectSprites, costTable, levelCounts, stats, this.counts, this.craftStatus, cursor, upgradeTexts);
	}



  /*
   * Loads a game stage in small steps and then handles player and menu keys for it. runStageStep
   * does one numbered loading step per call. It loads images, data and sound, spawns units and sets
   * up a boss, and when the step counter reaches its end value it switches state to
   * st_load_all_done. setupBoss builds the boss row and its helper pools for the two boss types.
   * handleKeys2 is a key handler driven by the mode in bufferA[0]: 0 is play, 1 is the menu, 2 is
   * paused and 3 waits for a timed acknowledgment. All three share the many array fields declared
   * here, which the loading steps fill before input is read.
   */
    /**
     * Each call runs only the step numbered by stepCounters[0] and then increments it, so the
     * caller must keep calling. Empty steps still use up one call. When the counter equals
     * stepCounters[10], no step runs: state becomes st_load_all_done and the counter resets to 0.
     * For example, with an end value of 35, steps 0 to 34 take 35 calls and the 36th call
     * finishes.
     */
    private void runStageStep() {
        if (stepCounters[0] == stepCounters[10]) {
            this.state = this.st_load_all_done;
            this.stepCounters[0] = 0;
            return;
        } else {
            // Step 0 clears the per-stage runtime fields before the layer loads, so nothing from
            // the previous stage carries over.
            if (stepCounters[0] == 0) {
                flags2[11] = -2;
                counts[1] = 0;
                counters[0] = 0;
                counters[1] = 0;
                phase2 = 1;
                currentEffect = -1;
                flagged = 0;
                busy = false;
                resetAll();
                // Reallocated every stage as 40 rows of 20, then passed through clearFlags.
                foregroundTiles = new short[40][20];
                clearFlags(foregroundTiles);
                // On a map's first stage, stageCleared gets one entry per stage of the map,
                // allocated only if it is null. If stage 0 is not marked cleared (1), every entry
                // is reset to -1. Otherwise earlier progress is kept.
                if (stageIndex == 0) {
                    if (stageCleared == null) {
                        stageCleared = new byte[stageNpcs[positions[selected][0]].length];
                    }
                    if (stageCleared[stageIndex] != 1) {
                        for (int i1 = 0; i1 < stageCleared.length; i1++) {
                            stageCleared[i1] = -1;
                        }
                    }
                }
                loadLayer(stageNpcs[positions[selected][0]][stageIndex]);
                // One entry per element of cellMap[1].
                cellValues = new int[cellMap[1].length];
            } else if (stepCounters[0] == 1) {
                // Single-element holder for the image_data frame chosen by NPC id below.
                int[] musicPath = new int[1];
                byte npcId = stageNpcs[positions[selected][0]][stageIndex];

                animations[14] = loadImage(animations[14], "npc_1_animation");

                int index = 0;
                // Each NPC id range, plus one extra id, selects the image_data frame, the sound
                // index and in some cases an extra NPC animation slot. For example, id 20 falls in
                // 17..27 and gives frame 3, index 3 and slot 16. An id matching no range leaves
                // frame 0 and index 0.
                if (npcId >= 0 && npcId <= 8 || npcId == 61) {
                    musicPath[0] = 5;
                    animations[17] = loadImage(animations[17], "npc_4_animation");
                    index = 1;
                } else if (npcId >= 9 && npcId <= 16 || npcId == 64) {
                    musicPath[0] = 6;
                    animations[15] = loadImage(animations[15], "npc_2_animation");
                    index = 2;
                } else if (npcId >= 17 && npcId <= 27 || npcId == 63) {
                    musicPath[0] = 3;
                    animations[16] = loadImage(animations[16], "npc_3_animation");
                    index = 3;
                } else if (npcId >= 28 && npcId <= 35 || npcId == 62) {
                    musicPath[0] = 2;
                    index = 4;
                } else if (npcId >= 36 && npcId <= 46 || npcId == 65) {
                    musicPath[0] = 1;
                    animations[18] = loadImage(animations[18], "npc_5_animation");
                    index = 5;
                } else if (npcId >= 47 && npcId <= 60 || npcId == 66) {
                    musicPath[0] = 0;
                    index = 6;
                }
                // The current player is released before the field is replaced by the player for
                // the new track.
                soundManager.release(player);
                soundManager.load(index, "sound");
                player = soundManager.createPlayer(soundManager.getResource(index), "mid", -1);
                // Step 2 builds the tile grid from this image, so this step must come first.
                animations[13] = loadImageAt(animations[13], "image_data", musicPath[0]);

            } else if (stepCounters[0] == 2) {
                // Build tile grid
                buildTileGrid(animations[13], cellSizes);
            } else if (stepCounters[0] == 3) {
                // Load game menu
                animations[24] = loadImage(animations[24], "game_menu_animation");
                loadData(12, 270, "game_menu_data", null, 0);
            } else if (stepCounters[0] == 4) {
                // Init effect spirit object
                spiritEffect = new short[1][18];
                clearFlags(spiritEffect);

                // The single spiritEffect row, cleared above, is filled by spawnShot with the
                // current phase.
                EntityController.spawnShot(spiritEffect, 0, 0, 0, 320, 0, 0, phase, 1);

            } else if (stepCounters[0] == 5) {
            } else if (stepCounters[0] == 6) {
                // Skip
            } else if (stepCounters[0] == 7) {
                // Load vision images
                animations = loadImages(animations, "vision_animation", sheetMaps[14]);
                // Halo image goes in slot 29, after loadImages may have replaced the array.
                animations[29] = loadImage(animations[29], "halo_animation");
            } else if (stepCounters[0] == 8) {
                // Load vision data
                loadData(7, 7082, "vision_data", null, 0);
            } else if (stepCounters[0] == 9) {
                // Load self images
                animations[0] = loadImageAt(animations[0], "self_animation", phase);
            } else if (stepCounters[0] == 10) {
                // Load self data
                loadData(4, 24728, "self_data", new int[]{phase}, 1);
            } else if (stepCounters[0] == 11) {
                // Load trap images
                if ((stageNpcs[positions[selected][0]][stageIndex] != 16) && (stageNpcs[positions[selected][0]][stageIndex] != 27))
                    animations[19] = loadImage(animations[19], "trap_animation");
            } else if (stepCounters[0] == 12) {
                // Load trap data
                if ((stageNpcs[positions[selected][0]][stageIndex] != 16) && (stageNpcs[positions[selected][0]][stageIndex] != 27))
                    loadData(6, 3246, "trap_data", null, 0);
            } else if (stepCounters[0] == 13) {
                // Skip
            } else if (stepCounters[0] == 14) {
                // Load NPC data
                int npcId = stageNpcs[positions[selected][0]][stageIndex];
                // The blocker list for this NPC id is replaced before buildTriggers runs.
                blockers = loadObjectList(blockers, "npc", npcId);
                buildTriggers();
            } else if (stepCounters[0] == 15) {
                // Load enemy images
                if (stageCleared[stageIndex] != 1) {
                    enemyKind = new int[1];
                    // For maps whose first flag is 1, the kind comes from column 2 of the
                    // stageEnemies row whose column 0 matches the map, or from row 0 if none
                    // matches. Otherwise maps up to 10 use kind 0, maps 11 to 20 use nextRandom()
                    // % 3 and later maps use nextRandom() % 4.
                    if (cellTypes[selected][positions[selected][0]][0] == 1) {
                        int index = 0;
                        for (int i1 = 0; i1 < stageEnemies.length; i1++) {
                            if (stageEnemies[i1][0] == positions[selected][0]) {
                                index = i1;
                                break;

                            }
                        }
                        enemyKind[0] = stageEnemies[index][2];
                    } else if ((positions[selected][0] <= 10)) {
                        enemyKind[0] = 0;
                    } else if (positions[selected][0] <= 20) {
                        enemyKind[0] = (int) (GameBase.nextRandom() % 3);
                    } else {
                        enemyKind[0] = (int) (GameBase.nextRandom() % 4);
                    }

                    System.out.println("kind enemy : "+enemyKind[0]);

                    // Enemy image frame is the chosen kind.
                    animations[1] = loadImageAt(animations[1], "enemy_animation", enemyKind[0]);
                }
            } else if (stepCounters[0] == 16) {
                // Load enemy data
                if (stageCleared[stageIndex] != 1)
                    loadData(3, 8366, "enemy_data", enemyKind, 4);
            } else if (stepCounters[0] == 17) {
            } else if (stepCounters[0] == 18) {
                // Init units
                renderer.initActor(
                        1, playerUnits, playerIndex, phase, stageIndex
                    , stageCleared, 0, 0, selected
                    , positions, unitInfo, levelCounts, moveDir, backgroundTiles, jumpTarget, actors
                );
                // On the map's last stage, a flagged map spawns enemies, sets turnFlags to {0, 1},
                // sets phase2 to 0 on the escort stage, points both cameraPos entries at the last
                // enemy index and initialises renderer state 2 for enemyUnits[0]. An unflagged map
                // spawns tanks instead.
                short map = positions[selected][0];
                if (stageIndex == stageNpcs[map].length - 1) {
                    if (cellTypes[selected][map][0] == 1) {
                        spawnEnemies(map);
                        counter = new int[2];
                        counter[0] = 0;
                        counter[1] = 1;
                        if (conditionTable[selected][map][0] == 1)
                            phase2 = 0;
                        cameraPos[0] = enemyUnits.length-1;
                        cameraPos[1] = enemyUnits.length-1;
                        renderer.initState(2, enemyUnits[0], viewport, attackMask, costs, cellSizes, playerUnits, activeBuffer);
                    } else {
                        spawnTanks();
                        cameraPos[0] = enemyUnits.length;
                        cameraPos[1] = enemyUnits.length;
                    }
                }
                else {
                    // On an already cleared stage, every enemy row gets -1 in column 11, the
                    // marker the pools here also use for empty rows, and cameraPos becomes {0,
                    // enemy count}.
                    if (stageCleared[stageIndex] == 1) {
                        for (int i1 = 0; i1 < enemyUnits.length; i1++) {
                            enemyUnits[i1][11] = -1;
                        }
                        cameraPos[0] = 0;
                        cameraPos[1] = enemyUnits.length;
                    } else {
                        spawnTanks();
                        cameraPos[0] = enemyUnits.length;
                        cameraPos[1] = enemyUnits.length;
                    }
                }
                // Player state is initialised only after enemy setup, then units are bound and the
                // move table is built from cellFlags.
                renderer.initState(1, playerUnits[playerIndex], viewport, attackMask, costs, cellSizes, playerUnits, activeBuffer);
                // No move or fire order is carried over from the last battle.
                clearTarget(playerUnits[playerIndex]);
                renderer.loadWeaponStats(playerIndex, playerUnits, gridAA, levelCounts);
                moveOptionsA = buildMoveTable(moveOptionsA, cellFlags);
            } else if (stepCounters[0] == 19) {
                // Load Boss data
                int npcId = stageNpcs[positions[selected][0]][stageIndex];
                short map = positions[selected][0];
                // NPC id 16 loads the desert boss (index 0) and id 27 the ocean boss (index 1).
                if ((npcId == 16) || (npcId == 27)) {
                    int bossIndex = 0;
                    try {
                        if (npcId == 16) {
                            // Desert
                            animations[8] = loadImage(animations[8], "desert_boss_animation");
                            bossIndex = 0;
                        } else if (npcId == 27) {
                            // Ocean
                            animations = loadImages(animations, "ocean_boss_animation", sheetMaps[3]);
                            bossIndex = 1;
                        }
                        // If either load throws, the rest of the try block, including setupBoss,
                        // is skipped and the trace is printed. The counters below are still set.
                        loadData(5, 5642, "boss_data", new int[]{bossIndex}, 1);
                        setupBoss(bossIndex);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Boss stages get -100 and 2 in these counters. Other stages drop bossRows and
                    // use 0 and either 0 or 50, depending on the map flag.
                    stepCounters[1] = -100;
                    stepCounters[11] = 2;
                } else {
                    if (cellTypes[selected][map][0] != 0) {
                        bossRows = null;
                        stepCounters[1] = 0;
                        stepCounters[11] = 0;
                    } else {
                        bossRows = null;
                        stepCounters[1] = 0;
                        stepCounters[11] = 50;
                    }
                }

            } else if (stepCounters[0] == 20) {
            } else if (stepCounters[0] == 21) {
            } else if (stepCounters[0] == 22) {

            } else if (stepCounters[0] == 23) {
                // Load item images
                animations[26] = loadImage(animations[26], "item_animation");
                loadData(15, 2738, "item_data", null, 0);
            } else if (stepCounters[0] == 24) {
                // Load material images
                animations[25] = loadImage(animations[25], "materials_animation");
                loadData(14, 400, "materials_data", null, 0);
            } else if (stepCounters[0] == 25) {

            } else if (stepCounters[0] == 26) {

            } else if (stepCounters[0] == 27) {
                // Initial data
                computeTileMask(cellTypes[selected][positions[selected][0]][1]);
                // Mode 0 puts handleKeys2 in play mode, and soft-key mode 4 goes with it; every
                // return to mode 0 restores it.
                bufferA[0] = 0;
                input.setMode((byte)4);
            } else if (stepCounters[0] == 28) {

            } else if (stepCounters[0] == 29) {

            } else if (stepCounters[0] == 30) {

            } else if (stepCounters[0] == 31) {

            } else if (stepCounters[0] == 32) {

            } else if (stepCounters[0] == 33){

            } else if (stepCounters[0] == 34) {
                moveDir[0] = 0;
                moveDir[1] = 0;
                // Last step: movement is cleared and the stage music starts on midiTrack.
                soundManager.play(player, midiTrack);
            }
            stepCounters[0]++;
        }
    }


    /**
     * Builds one 24-column boss row filled with -1. Column 11 is set to 1, column 20 to the type,
     * and six bossSpawns values go into columns 12, 13, 21, 22, 16 and 17. A matching 22-byte AI
     * row gets its starting values.
     */
    private void setupBoss(int type) {
        // Initial boss data
        bossRows = new short[1][];
        for (short i1 = 0; i1 < bossRows.length; i1++) {
            bossRows[i1] = new short[24];
            for (int j = 0; j < bossRows[i1].length; j++) {
                bossRows[i1][j] = -1;
            }
        }
        aiStates = new byte[1][];
        for(int i1 = 0; i1 < aiStates.length; i1++){
            aiStates[i1] = new byte[22];
        }
        bossRows[0][11] = 1;
        bossRows[0][6] = 24;
        bossRows[0][6] = 24;
        bossRows[0][20] = (short)type;
        bossRows[0][12] = bossSpawns[type][0];
        bossRows[0][13] = bossSpawns[type][1];
        bossRows[0][21] = bossSpawns[type][2];
        bossRows[0][22] = bossSpawns[type][3];
        bossRows[0][16] = bossSpawns[type][4];
        bossRows[0][17] = bossSpawns[type][5];

        aiStates[0][0] = 50;
        aiStates[0][1] = 120;
        aiStates[0][17] = 10;
        aiStates[0][9] = 0;
        aiStates[0][19] = 30;

        // Type 0 gets three pools of 30 rows of 25 shorts. Each row has -1 in column 11 and a
        // companion byte of -1, marking it empty.
        if(bossRows[0][20] == 0 ){
            layerA = new short[30][];
            bytesC = new byte[30];
            for (int i = 0; i < bytesC.length; i++) {
                layerA[i] = new short[25];
                layerA[i][11] = -1;
                bytesC[i] = -1;
            }

            layerB = new short[30][];
            bytesD = new byte[30];
            for (int i = 0; i < bytesD.length; i++) {
                layerB[i] = new short[25];
                layerB[i][11] = -1;
                bytesD[i] = -1;
            }

            layerC = new short[30][];
            bytesE = new byte[30];
            for (int i = 0; i < bytesE.length; i++) {
                layerC[i] = new short[25];
                layerC[i][11] = -1;
                bytesE[i] = -1;
            }

        }else if(bossRows[0][20] == 1){
            effectRows = new short[4][];
            // Four cells around the boss position at (12, 13). A boss at (10, 5) gives (9, 3), (9,
            // 6), (13, 3) and (13, 6).
            short[][] cornerCells = {
                {(short) (bossRows[0][12]-1), (short) (bossRows[0][13]-2)},
                {(short) (bossRows[0][12]-1), (short) (bossRows[0][13]+1)},
                {(short) (bossRows[0][12]+3), (short) (bossRows[0][13]-2)},
                {(short) (bossRows[0][12]+3), (short) (bossRows[0][13]+1)}
            };

            for(int i1 = 0; i1 < effectRows.length; i1++){
                effectRows[i1] = new short[20];
                effectRows[i1][11] = 1;
                effectRows[i1][6] = 8;
                effectRows[i1][6] = 0;
                effectRows[i1][12] = cornerCells[i1][0];
                effectRows[i1][13] = cornerCells[i1][1];

                // Each corner row gets its own value in column 5, from 12 to 15.
                effectRows[i1][5] = (short)(12 + i1);
                effectRows[i1][0] = 1;

            }

            // Type 1 also gets a 30-row tank pool, marked empty like the ghost pools.
            chasers = new short[30][];
            bytesG = new byte[30];

            for (int i = 0; i < bytesG.length; i++) {
                chasers[i] = new short[25];
                chasers[i][11] = -1;
                bytesG[i] = -1;
            }
        }
    }

    /**
     * Dispatches on bufferA[0] using key masks taken from fixed Hud.keyMasks indexes. Nothing
     * happens while GameBase.inputBlocked() is true.
     */
    private void handleKeys2(int[] inputBits) {
        final int mg_k_kb_up = Hud.keyMasks[6];
        final int mg_k_kb_down = Hud.keyMasks[7];
        final int mg_k_kb_left = Hud.keyMasks[21];
        final int mg_k_kb_right = Hud.keyMasks[23];
        final int mg_k_kb_speed = Hud.keyMasks[14];

        if (GameBase.inputBlocked())
            return;

        // Play mode: up opens the menu (mode 1) with 8 empty menuEffects rows, down pauses (mode
        // 2), and both stop the music. Otherwise unit input is read only while actors columns 16
        // and 6 are equal.
        if (bufferA[0] == 0) {
            if ((inputBits[0] & mg_k_kb_up) != 0) {
                bufferA[0] = 1;
                SoundManager.stop(player);
                input.setMode((byte)0);
                menuEffects = new short[8][];
                for (int i1 = 0; i1 < menuEffects.length; i1++) {
                    menuEffects[i1] = new short[20];
                    menuEffects[i1][11] = -1;
                }
            }

            else if ((inputBits[0] & mg_k_kb_down) != 0) {
                bufferA[0] = 2;
                SoundManager.stop(player);
                input.setMode((byte)0);
            }

            else if (actors[playerIndex][16] == actors[playerIndex][6]) {
                if (phase2 == 0) {
                    return;
                } else if ((playerUnits[playerIndex][20] < 0) && (actors[playerIndex][14] == 0)
                    && (actors[playerIndex][16] == actors[playerIndex][6])) {

                    // Select direction
                    if (input.actionKey() != -1 ) {
                        playerUnits[playerIndex][28] = 1;
                        actors[playerIndex][8] = 100;
                    } else if (((inputBits[0] & mg_k_kb_left) != 0) || ((inputBits[0] & mg_k_kb_right) != 0)) {
                        playerUnits[playerIndex][28] = 2;
                        actors[playerIndex][8] = 100;
                    }
                    if (input.direction() != -1 ) {
                        actors[playerIndex][8] = 100;
                        if (playerUnits[playerIndex][21] >= 0) {
                            playerUnits[playerIndex][19] = (short)input.altDirection();
                        } else {
                            playerUnits[playerIndex][19] = (short)input.direction();
                        }
                    }
                } else {
                    // In any other state, only a unit with 3 in column 23 still takes left or
                    // right.
                    if (playerUnits[playerIndex][23] == 3) {
                        // left right
                        if (((inputBits[0] & mg_k_kb_left) != 0) || ((inputBits[0] & mg_k_kb_right) != 0)) {
                            playerUnits[playerIndex][28] = 2;
                            actors[playerIndex][8] = 100;
                        }
                    }
                }
            }
        } else if (bufferA[0] == 1) {
            // Menu page 0: up opens the entry in bytesA[0], and down decrements the page.
            if (menu_data[2] == 0) {
                if ((inputBits[0] & mg_k_kb_up) != 0) {
                    menu_data[2] = menu_data[0];
                    if(menu_data[2] == 3){
                        difficulty = 0;
                    }
                    if (menu_data[2] == 2) {
                        // Page 2 lays out option text and spawns one effect per optionGrid item.
                        // Each row has its item count in [1] and pairs of item id and column from
                        // [2]. The x position is 27 + column * 24, so column 2 gives 75.
                        optionLabels = Geometry.splitLines(labelSource, 12, 9);
                        for (int i1 = 0; i1 < optionGrid.length; i1++) {
                            for (int k = 0; k < optionGrid[i1][1]; k++) {
                                EntityController.spawnEffect(
                                    menuEffects,
                                    0, 0, 0, 27 + optionGrid[i1][3 + k*2] * 24, 12, 0,
                                    unitKinds[optionGrid[i1][2 + k*2]],
                                    1, optionGrid[i1][2 + k*2], 100
                                );
                            }
                        }
                    }
                } else if ((inputBits[0] & mg_k_kb_down) != 0) {
                    menu_data[2]--;

                }
                if (input.getDirection() != -1)
                    menu_data[1] = input.getDirection();
            } else if (menu_data[2] == 2) {
                if ((inputBits[0] & mg_k_kb_down) != 0) {
                    menu_data[2] = 0;
                    menu_data[3] = 0;
                }

                if (input.getDirection() != -1)
                    menu_data[1] = input.getDirection();
            } else if (menu_data[2] == 3) {
                // Page 3: down copies midiTrack into musicFlag. Up does the reverse and restarts
                // the music. With difficulty 1, up also overwrites flags2 from the 13-entry
                // template, so flags2 must be at most 13 long, and saves it.
                if ((inputBits[0] & mg_k_kb_down) != 0) {
                    menu_data[3] = 0;
                    menu_data[2] = 0;
                    musicFlag = midiTrack;
                } else if ((inputBits[0] & mg_k_kb_up) != 0) {
                    menu_data[3] = 0;
                    menu_data[2] = 0;
                    midiTrack = musicFlag;
                    soundManager.play(player, midiTrack);
                    if(difficulty == 1) {
                        byte[] status = {
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -2, -2
                        };
                        for (int i1 = 0; i1 < flags2.length; i1++) {
                            flags2[i1] = status[i1];
                        }
                        writeMapRecord((slot * 11) + 10, flags2);
                    }
                }

                if (input.getDirection() != -1) {
                    menu_data[1] = input.getDirection();
                }
            }

        } else if (bufferA[0] == 2) {
            // Pause mode: down resumes play mode and the music.
            if ((inputBits[0] & mg_k_kb_down) != 0) {
                bufferA[0] = 0;
                soundManager.play(player, midiTrack);
                input.setMode((byte)4);
            }

        } else if (bufferA[0] == 3) {

            // Each call before the delay ends only increments stepCounters[2]. With a limit of 30,
            // the speed key is ignored for 30 calls.
            if (stepCounters[2] == stepCounters[12]) {
                if ((inputBits[0] & mg_k_kb_speed) != 0) {
                    bufferA[0] = 0;
                    if (currentEffect != 11) {
                        if (currentEffect == 12) {
                            writeMapRecord((slot * 11) + 10, flags2);
                        } else {
                            flags2[currentEffect] = 1;
                            writeMapRecord((slot * 11) + 10, flags2);
                        }
                    }
                    // After saving, the player state is reinitialised and the delay, effect and
                    // soft-key state return to their play-mode values.
                    renderer.initState(1, playerUnits[playerIndex], viewport, attackMask, costs, cellSizes, playerUnits, activeBuffer);
                    currentEffect = -1;
                    counts[1] = 0;
                    stepCounters[2] = 0;
                    stepCounters[12] = 30;
                    input.setMode((byte)4);
                    input.reset();
                }
            } else {
                stepCounters[2]++;
            }

        }
    }

	

  /*
   * Runs one screen of the game as a state machine: renderLevel and renderFrame update and paint a
   * level, and the other pairs handle an earnings screen, a fade transition and a shop screen. All
   * of them share stepCounters, where slot 0 counts up to slot 10 and then slot 1 counts up to slot
   * 11, and input is ignored until both have caught up. Key handlers only set confirmFlags, and the
   * update methods act on those flags on a later call. Leaving a screen sets state, reseeds
   * stepCounters, calls resetAll and releases the canvas images. Earned amounts in gridA are banked
   * into stored totals.
   */
	private void renderLevel()
	{//Ingame update
		// When bufferA[0] is neither 0 nor 1, nothing is updated this call.
		if(bufferA[0]==0)
		{//No popup
			// While unitState[2] is set, only the view and draw order are refreshed, so the world
			// stays frozen but can still be drawn.
			if(costs[2]!=0)
			{//Stopped: follow the player only
				EntityController.updatePosition(playerIndex,playerUnits[playerIndex],cellSizes,attackMask[0],attackMask[1],viewport,240,240,(byte)0,(byte)0,1,layerFlags,attackMask,costs,null);
				buildDrawOrder();
				sortDrawOrder();
				return;
			}
			// Other values of unitState[3] skip the whole simulation step while leaving the last
			// draw order in place.
			if(costs[3]==0||costs[3]==2)
			{
				handleFire(stageInfo[selected][positions[selected][0]][0]);
				onAnimationEnd(playerUnits,playerIndex,4);
				for(int i=0; i<board.length; i++)
				{//Entries
					// Slot 11 set to -1 marks an empty entry throughout these tables, so the
					// update and draw loops skip it.
					if(board[i][11]!=-1)
					{
						onAnimationEnd(board,i,7);
					}
				}
				for(int i=0; i<blockers.length; i++)
				{//Entries
					if(blockers[i][11]!=-1)
					{
						onAnimationEnd(blockers,i,9);
					}
				}
				for(int i=0; i<doorSprites.length; i++)
				{//Entries
					if(doorSprites[i][11]!=-1)
					{
						onAnimationEnd(doorSprites,i,6);
					}
				}
				if(bossRows!=null)
				{//Boss
					onAnimationEnd(bossRows,0,5);
					if(effectRows!=null)
					{
						for(int i=0; i<effectRows.length;i++)
						{
							onAnimationEnd(effectRows,i,17);
						}
					}
				}
				attackUnits(playerIndex,foregroundTiles,playerUnits,enemyUnits);
				updateTargets(bytesF,bulletSprites);
				advanceAnimationFrame(playerIndex,playerUnits,bulletSprites,actors,(byte)4);
				for(int i=0; i<enemyUnits.length;i++)
				{
					if(enemyUnits[i][11]!=-1)
					{//UnitActivated
						advanceAnimationFrame(i,enemyUnits,bulletSprites,aiTimers,(byte)3);
					}
				}
				updateMobileUnits();
				// The stage row's first value picks the AI scope: 1 lets every unit think,
				// otherwise only units that inRange finds within the viewport do.
				if(stageInfo[selected][positions[selected][0]][0]==1)
				{//All units think
					for(int i=0; i<enemyUnits.length;i++)
					{
						updateUnitBrain(enemyUnits[i],cellSizes,cellFlags,cellMap,attackMask,directionOptions[0],(byte)i,(byte)0);
					}
				}
				else
				{//Only units in view think
					for(int i=0; i<enemyUnits.length;i++)
					{
						if(inRange(enemyUnits[i],viewport,0))
						{
							updateUnitBrain(enemyUnits[i],cellSizes,cellFlags,cellMap,attackMask,directionOptions[0],(byte)i,(byte)0);
						}
					}
				}
				// The loop only acts when i equals playerUnit; in phase 5 that unit uses the
				// second AI state table and mode 1.
				for(int i=0; i<playerUnits.length;i++)
				{
					if(i==playerIndex)
					{
						if(phase!=5)
						{
							updateUnitAi(playerUnits,cellSizes,cellFlags,cellMap,attackMask,directionOptions[0],playerIndex,(byte)0);
						}
						else
						{
							updateUnitAi(playerUnits,cellSizes,cellFlags,cellMap,attackMask,directionOptions[1],playerIndex,(byte)1);
						}
					}
				}
				if(bossRows!=null&&bossRows[0][11]!=-1)
				{//Boss active
					updateStage();
				}
				triggerUnitAction(playerIndex,playerUnits,gridAA);
				if(phase2==1)
				{
					EntityController.updatePosition(0,playerUnits[0],cellSizes,attackMask[0],attackMask[1],viewport,240,240,(byte)0,(byte)0,0,layerFlags,attackMask,costs,null);
				}
				else if(phase2==0)
				{
					EntityController.updatePosition(playerIndex,enemyUnits[0],cellSizes,attackMask[0],attackMask[1],viewport,240,240,(byte)0,(byte)0,2,layerFlags,attackMask,costs,actorTargets[0]);
				}
				// Records are spread from eventQueue into hudBuffer before processCommands
				// consumes them, so this order decides what runs this frame.
				spreadRecords(eventQueue,hudBuffer,cellMap);
				processCommands(hudBuffer,cellMap);
				updateEffects(effectBuffer);
				advanceTurn(cellTypes,cellTypes[selected][positions[selected][0]][1],selected,stageCleared);
				// While stop is set, stage progress is not checked, but units, effects and turns
				// still advance.
				if(!stop)
				{
					updateState(positions[selected][0],selected,playerUnits,playerIndex);
				}
				if(bossRows!=null)
				{//Boss
					stepState(bossRows,0,aiStates);
				}
				// The draw order is rebuilt and sorted after all movement, so it reflects this
				// frame's positions.
				updateAnimations(actors,aiTimers,playerUnits,enemyUnits);
				buildDrawOrder();
				sortDrawOrder();
				updateEntities();
				return;
			}
		}
		else if(bufferA[0]==1)
		{//Pause
			// A command of -1 or 1 resumes play; the other values choose what the pressed
			// direction changes.
			if(menu_data[2]!=-1&&menu_data[2]!=1)
			{//AnyEntry
				if(menu_data[2]==0)
				{//Cursor
					if(menu_data[1]==0)
					{//Up
						// The cursor runs over rows 1 to 4: Up on 1 goes to 4, Down on 4 goes back
						// to 1.
						if(menu_data[0]==1)
						{//First wraps to last
							menu_data[0]=4;
						}
						else
						{//Rest
							menu_data[0]--;
						}
					}
					else if(menu_data[1]==1)
					{//Down
						if(menu_data[0]==4)
						{//Last wraps to first
							menu_data[0]=1;
						}
						else
						{//Rest
							menu_data[0]++;
						}
					}
				}
				else if(menu_data[2]==2)
				{//Option list
					if(menu_data[1]==0)
					{//Up
						// Wraps over optionLabels: with 5 labels, Up from 0 gives 4 and Down from
						// 4 gives 0.
						menu_data[3]=(menu_data[3]-1<0?(byte)(optionLabels.length-1):(byte)(menu_data[3]-1));
					}
					else if(menu_data[1]==1)
					{//Down
						menu_data[3]=(menu_data[3]+1>=optionLabels.length?(byte)0:(byte)(menu_data[3]+1));
					}
				}
				else if(menu_data[2]==3)
				{//Settings
					if(menu_data[1]==0)
					{//Up
						// Up and Down both switch between row 0, volume, and row 1, difficulty.
						menu_data[3]=(menu_data[3]-1<0?(byte)1:(byte)0);
					}
					else if(menu_data[1]==1)
					{//Down
						menu_data[3]=(menu_data[3]+1>1?(byte)0:(byte)1);
					}
					if(menu_data[3]==0)
					{//EditVolume
						if(menu_data[1]==2)
						{//Left
							// Volume stops at its ends: Left at 0 stays 0 and Right at 4 stays 4.
							musicFlag=musicFlag-1<0?musicFlag:musicFlag-1;
						}
						else if(menu_data[1]==3)
						{//Right
							musicFlag=musicFlag+1>4?musicFlag:musicFlag+1;
						}
					}
					if(menu_data[3]==1)
					{//EditDifficulty
						if(menu_data[1]==2)
						{//Left
							// For a difficulty of 0 or 1, Left and Right both flip it: 0 becomes 1
							// and 1 becomes 0.
							difficulty=difficulty-1<0?1:0;
						}
						else if(menu_data[1]==3)
						{//Right
							difficulty=difficulty+1>1?0:1;
						}
					}
				}
				else if(menu_data[2]==4)
				{//Quit
					// Quitting drops the level data and images, then starts a three-step fade in
					// state 11.
					bufferA[0]=0;
					menu_data[0]=1;
					menu_data[1]=-1;
					menu_data[2]=0;
					stageIndex=0;
					stageCleared=null;
					input.setMode((byte)0);
					mainUnitStates=(int[][])null;
					resetAll();
					canvas.releaseImages();
					stepCounters[0]=0;
					stepCounters[10]=3; //Time,TimeEnd
					state=11;
				}
			}
			else
			{//Unpause
				bufferA[0]=0;
				menu_data[0]=1;
				menu_data[1]=-1;
				menu_data[2]=0;
				// Resuming restarts the music track and sets the input mode back to 4, the one
				// used in play.
				soundManager.play(player,midiTrack);
				menuEffects=(short[][])null;
				input.setMode((byte)4);
			}
			menu_data[1]=-1;
		}
	}

	
	private void renderFrame()
	{
		// States 0 and 3 fall through to draw the level; state 2 draws the pause menu in mode 1
		// and then returns as well.
		if(bufferA[0]!=0&&bufferA[0]!=3)
		{
			if(bufferA[0]==1)
			{//Pause
				short row=positions[selected][0];
				canvas.drawMissionScreen(animations,sheetMaps,itemRegions,materialsRegions,menuEffects,menu_data,itemFrames,itemAnimations,materialsFrames,materialsAnimations,0,musicFlag,difficulty,optionLabels,positions,stageNpcs,stageIndex,optionGrid,taskTexts,stageInfo[selected][row][0],counts);
				return;
			}
			if(bufferA[0]==2)
			{
				short row=positions[selected][0];
				canvas.drawMissionScreen(animations,sheetMaps,itemRegions,materialsRegions,menuEffects,menu_data,itemFrames,itemAnimations,materialsFrames,materialsAnimations,1,musicFlag,difficulty,optionLabels,positions,stageNpcs,stageIndex,optionGrid,taskTexts,stageInfo[selected][row][0],counts);
			}
			return;
		}
		// If any draw call throws, the trace is printed and the rest of this frame is skipped
		// instead of passing the error on.
		try
		{
			// Layers are drawn in a fixed order: map, modules, tiles, scene objects, board units,
			// boss pieces, weather bars, then the panel and markers last.
			canvas.drawTileMap(animations,sheetMaps,stageLayers,viewport,cellSizes,cellFlags,cellMap,bufferA,hudBuffer);
			canvas.drawUnitMarkers(backgroundTiles,triggers,positions[selected][0],stageIndex,cellSizes,viewport);
			for(int i=0; i<blockers.length; i++)
			{
				// Only grid objects whose slot 18 equals 10 are drawn here; the rest are handled
				// by drawSceneObjects.
				if(blockers[i][18]==10)
				{//Module
					canvas.drawUnitSprite(animations,sheetMaps,trapRegions,i,blockers,trapFrames,trapAnimations,viewport);
				}
			}
			for(int i=0; i<foregroundTiles.length; i++)
			{//Entries
				if(foregroundTiles[i][11]!=-1)
				{//Exists
					canvas.drawUnitByHealth(animations,sheetMaps,materialsRegions,itemRegions,i,foregroundTiles,viewport,itemFrames,itemAnimations,materialsFrames,materialsAnimations);
				}
			}
			canvas.drawEntities(animations,sheetMaps,selfRegions,enemyRegions,trapRegions,visionRegions,bossRegions,playerUnits,enemyUnits,blockers,bulletSprites,bossRows,effectRows,selfFrames,selfAnimations,enemyFrames,enemyAnimations,trapFrames,trapAnimations,visionFrames,visionAnimations,bossFrames,bossAnimations,mainUnitStates,viewport);
			for(int i=0; i<board.length; i++)
			{
				if(board[i][11]!=-1)
				{//Exists
					canvas.drawSpecialUnit(animations,sheetMaps,visionRegions,itemRegions,bossRegions,i,board,visionFrames,visionAnimations,itemFrames,itemAnimations,bossFrames,bossAnimations,viewport);
				}
			}
			if(bossRows!=null)
			{//Boss
				// Boss mode in slot 20 chooses the set to draw: 0 draws stats, parts and specials
				// from boss images, 1 draws bossEffects from effect images.
				if(bossRows[0][20]==0)
				{
					for(int i=0; i<layerA.length; i++)
					{//Entries
						if(layerA[i][11]!=-1)
						{//!Empty
							canvas.drawUnitMode(animations,sheetMaps,visionRegions,i,layerA,visionFrames,visionAnimations,viewport,0);
						}
					}
					for(int i=0; i<layerB.length; i++)
					{//Entries
						if(layerB[i][11]!=-1)
						{
							canvas.drawUnitMode(animations,sheetMaps,visionRegions,i,layerB,visionFrames,visionAnimations,viewport,0);
						}
					}
					for(int i=0; i<layerC.length; i++)
					{//Entries
						if(layerC[i][11]!=-1)
						{//!Empty
							canvas.drawUnitMode(animations,sheetMaps,visionRegions,i,layerC,visionFrames,visionAnimations,viewport,0);
						}
					}
				}
				else if(bossRows[0][20]==1)
				{
					for(int i=0; i<chasers.length; i++)
					{//Entries
						if(chasers[i][11]!=-1)
						{//Exists
							canvas.drawUnitMode(animations,sheetMaps,bossRegions,i,chasers,bossFrames,bossAnimations,viewport,1);
						}
					}
				}
			}
			canvas.drawUnitBars(effectBuffer,enemyUnits,cellSizes,viewport);
			canvas.drawSelector(counters3,positions[selected][0]);
			for(int i=0; i<doorSprites.length; i++)
			{//Entries
				if(doorSprites[i][11]!=-1)
				{
					canvas.drawUnitAt(animations,sheetMaps,trapRegions,i,doorSprites,trapFrames,trapAnimations,viewport);
				}
			}
			// Phase units are drawn only in phase 5, the same phase that switches the player to
			// the second AI table.
			if(phase==5)
			{
				for(int i=0; i<bullets.length; i++)
				{//Entries
					if(bullets[i][11]!=-1)
					{//!Empty
						canvas.drawUnitSpriteAlt(animations,sheetMaps,selfRegions,i,bullets,selfFrames,selfAnimations,viewport);
					}
				}
			}
			canvas.drawHud(playerUnits,playerIndex,stats,levelCounts,glowPhase,gridAA,cameraPos,counters,animations,sheetMaps,spiritEffect,gameMenuRegions,gameMenuFrames,gameMenuAnimations);
			if(currentEffect!=-1)
			{//Effects
				canvas.drawMessageBox(animations,sheetMaps,itemRegions,materialsRegions,menuEffects,itemFrames,itemAnimations,materialsFrames,materialsAnimations,currentEffect,effectList[currentEffect],stepCounters,counts);
			}
			if(bossRows!=null&&bossRows[0][11]!=-1)
			{//Boss health
				// Slot 22 of the boss is passed as the current value and the mode table's fourth
				// column as the bar's scale.
				canvas.drawProgressBar(bossRows[0][22],bossSpawns[bossRows[0][20]][3]);
			}
			drawUnitMarker(playerUnits[playerIndex]);
			return;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return;
		}
	}

	
	private void handleIntroKeys(int keys[])
	{
		if(GameBase.isInputLocked())
		{
			return;
		}
		// Both fade phases must have finished before a key counts, so presses made while the
		// screen animates are dropped.
		if(stepCounters[0]!=stepCounters[10])
		{//Transition
			return;
		}
		if(stepCounters[1]!=stepCounters[11])
		{//Transition2
			return;
		}
		// keys[0] is a bit mask; Hud.keyMasks[6] is the bit treated as confirm here and in the shop.
		if((keys[0]&Hud.keyMasks[6])!=0)
		{//Confirm
			confirmFlags[0]=1;
		}
	}

	
	private void updateIntro()
	{
		if(stepCounters[0]!=stepCounters[10])
		{//Dispatch
			// Banking runs once, on the first update of the first phase; zeroing row 1 afterwards
			// stops the same earnings being added twice.
			if(stepCounters[0]==0)
			{//Start
				menuEffects=new short[4][20];
				clearFlags(menuEffects);
				int[][] positions={{10,190},{10,220},{140,190},{140,220}};
				for(int i=0; i<4; i++)
				{
					// Four entries are placed in a 2x2 grid, x 10 or 140 and y 190 or 220, one for
					// each of the first four tankModels.
					EntityController.spawnEffect(menuEffects,0,0,positions[i][0],positions[i][1],12,0,tankModels[i],1,i,100);
				}
				//Add the earned amounts to the totals and store them
				byte[] bytes=new byte[gridA[0].length*2];
				for(int i=0; i<gridA[0].length; i++)
				{
					// A stored 30 with 12 earned becomes 42, and the whole row is written under
					// the save slot's record.
					gridA[0][i]+=gridA[1][i];
					byte[] bytes2=Geometry.toBytes(gridA[0][i]);
					System.arraycopy(bytes2,0,bytes,i*2,bytes2.length);
				}
				writeMapRecord(slot*11+8,bytes);
				for(int i=0; i<gridA[1].length; i++)
				{
					gridA[1][i]=0;
				}
			}
			stepCounters[0]++;
			return;
		}
		if(stepCounters[1]!=stepCounters[11])
		{
			if(stepCounters[1]==0)
			{//Start
				// With the second phase seeded at -100, this clear happens 100 updates in, partway
				// through the phase.
				confirmFlags[0]=0;
			}
			stepCounters[1]++;
			return;
		}
		if(confirmFlags[0]==1)
		{//Confirmed
			// The next map allocates its own per-part table, as after a lost stage or a quit.
			stageCleared=null;
			if(flagged==1)
			{
				resetAll();
				state=36;
				stepCounters[0]=0;
				stepCounters[10]=5;
				// The next screen's second phase runs from -100 to 100, 200 updates, after a
				// five-step first phase.
				stepCounters[1]=-100;
				stepCounters[11]=100;
				flagged=0;
				canvas.releaseImages();
				return;
			}
			resetAll();
			state=17;
			stepCounters[0]=0;
			stepCounters[10]=5;
			stepCounters[1]=-100;
			stepCounters[11]=100;
			canvas.releaseImages();
		}
	}

	
	private void drawIntro()
	{
		canvas.drawOutcome(animations,sheetMaps,materialsRegions,menuEffects,materialsFrames,materialsAnimations,gridA,stepCounters);
	}

	
	private void updateTransition()
	{//Fade change
		// The first phase only counts, and on its first update sets up a 100-step second phase.
		if(stepCounters[0]!=stepCounters[10])
		{//Anim
			if(stepCounters[0]==0)
			{//Start
				stageIndex=0;
				stageCleared=null;
				stepCounters[1]=0;
				stepCounters[11]=100;
			}
			stepCounters[0]++;
			return;
		}
		// When the second phase ends, the music stops, a zero byte is stored in record 1, and a
		// three-step fade into state 11 begins.
		if(stepCounters[1]==stepCounters[11])
		{//Do
			stepCounters[0]=0;
			stepCounters[10]=3;
			stepCounters[1]=-100;
			stepCounters[11]=100;
			soundManager.stop(player);
			saveBuffer[0]=0;
			writeMapRecord(1,saveBuffer);
			state=11;
			return;
		}
		stepCounters[1]++;
	}

	
	private void drawEnding()
	{
		canvas.drawCleanGreeting(stepCounters,counts);
	}

	
	private void handleRecordKeys(int keys[])
	{
		if(stepCounters[0]!=stepCounters[10])
		{//Transition
			return;
		}
		if(stepCounters[1]!=stepCounters[11])
		{//Transition2
			return;
		}
		// At least 5 of the first total is needed; below that confirm only reports "not enough"
		// and back still works.
		if(gridA[0][0]>=5)
		{//Affordable
			if((keys[0]&Hud.keyMasks[6])!=0)
			{//Buy for 5 and store the totals
				confirmFlags[1]=1;
				byte[] bytes=new byte[gridA[0].length*2];
				// The cost is taken and saved at once, before updatePauseMenu acts on the flag: a
				// total of 12 is stored as 7.
				gridA[0][0]-=5;
				for(int i=0; i<gridA[0].length; i++)
				{//Update
					byte[] bytes2=Geometry.toBytes(gridA[0][i]);
					System.arraycopy(bytes2,0,bytes,i*2,bytes2.length);
				}
				writeMapRecord(slot*11+8,bytes);
				return;
			}
			if((keys[0]&Hud.keyMasks[7])!=0)
			{//Back
				confirmFlags[1]=-1;
				return;
			}
		}
		else
		{
			if((keys[0]&Hud.keyMasks[7])!=0)
			{//Back
				confirmFlags[1]=-1;
				return;
			}
			if((keys[0]&Hud.keyMasks[6])!=0)
			{//Not enough
				confirmFlags[1]=-2;
			}
		}
	}

	
	private void updatePauseMenu()
	{
		if(stepCounters[0]!=stepCounters[10])
		{//Anim
			stepCounters[0]++;
			return;
		}
		if(stepCounters[1]!=stepCounters[11])
		{
			if(stepCounters[1]==0)
			{//Start
				confirmFlags[1]=0;
				// Cycles 0, 1, 2 and back to 0 each time this screen starts.
				menuStates[3]=menuStates[3]+1>=3?0:menuStates[3]+1;
			}
			else if(stepCounters[1]==1)
			{//Add half of the earned amounts to the totals and store them
				byte[] bytes=new byte[gridA[0].length*2];
				for(int i=0; i<gridA[0].length; i++)
				{//Update
					// Only half is banked, rounded down by integer division: 7 earned adds 3.
					gridA[0][i]+=gridA[1][i]/2;
					byte[] bytes2=Geometry.toBytes(gridA[0][i]);
					System.arraycopy(bytes2,0,bytes,i*2,bytes2.length);
				}
				writeMapRecord(slot*11+8,bytes);
				for(int i=0; i<gridA[1].length; i++)
				{//Update
					gridA[1][i]=0;
				}
			}
			stepCounters[1]++;
			return;
		}
		if(confirmFlags[1]==1)
		{//Bought
			// Held keys are cleared so a key still down from the shop does not carry into the next
			// state.
			heldKeys[0]=0;
			heldKeys[1]=0;
			input.setMode((byte)4);
			stepCounters[0]=0;
			stepCounters[10]=35;
			stepCounters[1]=-100;
			stepCounters[11]=100;
			resetAll();
			canvas.releaseImages();
			state=21;
			return;
		}
		if(confirmFlags[1]==-1)
		{//Back
			stageIndex=0;
			stageCleared=null;
			heldKeys[0]=0;
			heldKeys[1]=0;
			stepCounters[0]=0;
			stepCounters[10]=5;
			stepCounters[1]=-100;
			stepCounters[11]=100;
			resetAll();
			canvas.releaseImages();
			state=17;
			return;
		}
		if(confirmFlags[1]==-2)
		{//Not enough
			confirmFlags[1]=0;
			// The flag is reset so the menu opens once for each rejected confirm.
			exitCode=4;
			menu.openMenu();
		}
	}

	
	private void drawCursorInfo()
	{
		canvas.drawNewTankScreen(stepCounters,gridA,counts,menuStates);
	}


	// Counts the visible entities first, then fills the draw list with {kind, index, x, y}

  /*
   * Handles per-frame entity bookkeeping for a tile-based game screen. It builds a draw list of the
   * player, enemies, layer A objects, projectiles and the boss, and sorts that list by y. It picks
   * animations, runs end-of-animation transitions including a two-variant boss attack sequence, and
   * turns projectile hits and queued tile events into sprites and effects. Entity rows are short
   * arrays whose columns share meaning across methods: [0] is a flag that setState writes and
   * onAnimationEnd tests, [1] and [2] are a frame position and count, [5] is the animation id, [11]
   * is -1 when inactive, [12]/[13] are tile column and row, and [14]/[15] are pixel offsets.
   * buildDrawOrder must run before sortDrawOrder, because the sort works on the list it allocates.
   */
	private void buildDrawOrder() {
		byte[][] mainStateTable = aiStates; // the boss AI state
		short[][] jsonBoss = bossRows; // the boss row
		mainUnitStates = null;
		// The counting pass must use exactly the same conditions as the filling pass below; if
		// they differ, w runs past num and the fill throws ArrayIndexOutOfBoundsException, or
		// unused trailing rows stay {0, 0, 0, 0}, which reads as a player entry.
		int num = 0;
		
		// The player is listed only while [25] is positive, and inRange is never applied to it.
		if (playerUnits[playerIndex][25] > 0) {
			num++;
		}
		for (int i = 0; i < enemyUnits.length; i++) {
			if (enemyUnits[i][11] != -1 && inRange(enemyUnits[i], viewport, 0)) {
				num++;
			}
		}
		for (int i = 0; i < blockers.length; i++) {
			if (blockers[i][18] == 9 && inRange(blockers[i], viewport, 0)) {
				num++;
			}
			// The four groups of [18] values (9; 4-7; 0-3 with [19] positive; 19-27) do not
			// overlap, so each layer A entry is counted at most once.
			if ((blockers[i][18] == 4 || blockers[i][18] == 5 || blockers[i][18] == 6 || blockers[i][18] == 7) && inRange(blockers[i], viewport, 0)) {
				num++;
			}
			if ((blockers[i][18] == 0 || blockers[i][18] == 1 || blockers[i][18] == 2 || blockers[i][18] == 3) && blockers[i][19] > 0 && inRange(blockers[i], viewport, 0)) {
				num++;
			}			
			if ((blockers[i][18] == 19 || blockers[i][18] == 20 || blockers[i][18] == 21 || blockers[i][18] == 22|| 
					blockers[i][18] == 23 || blockers[i][18] == 24 || blockers[i][18] == 25|| blockers[i][18] == 26 || 
					blockers[i][18] == 27)&& inRange(blockers[i], viewport, 0)) {
				num++;
			}
		}
		for (int i = 0; i < bulletSprites.length; i++) {
			if (bulletSprites[i][11] != -1 && inRange(bulletSprites[i], viewport, 0)) {
				num++;
			}
		}
		// The boss is left out when it is inactive and also when mainStateTable[0][8] is 2 or 3.
		if (jsonBoss != null && jsonBoss[0][11] != -1 && mainStateTable[0][8] !=2 && mainStateTable[0][8] !=3) {
			num++;
		}
		mainUnitStates = new int[num][4];

		int w = 0;
		if (playerUnits[playerIndex][25] > 0) {
			mainUnitStates[0][0] = 0;
			mainUnitStates[0][1] = 0;
			// Pixel position is the tile index times 24 plus the sub-tile offset, e.g. column 3
			// with offset 10 gives x = 82.
			mainUnitStates[0][2] = (playerUnits[playerIndex][12] * 24 + playerUnits[playerIndex][14]);
			mainUnitStates[0][3] = (playerUnits[playerIndex][13] * 24 + playerUnits[playerIndex][15]);
			w++;
		}

		for (int q = 0; q < enemyUnits.length; q++) {
			if (enemyUnits[q][11] != -1 && inRange(enemyUnits[q], viewport, 0)) {
				mainUnitStates[w][0] = 1;
				mainUnitStates[w][1] = q;
				mainUnitStates[w][2] = (enemyUnits[q][12] * 24 + enemyUnits[q][14]);
				mainUnitStates[w][3] = (enemyUnits[q][13] * 24 + enemyUnits[q][15]);
				w++;
			}
		}

		for (int q = 0; q < blockers.length; q++) {
			if (blockers[q][18] == 9 && inRange(blockers[q], viewport, 0)) {
				mainUnitStates[w][0] = 2;
				mainUnitStates[w][1] = q;
				// Layer A objects have no sub-tile offset, and their y is the lower edge of their
				// tile, e.g. row 5 gives 5 * 24 + 24 = 144.
				mainUnitStates[w][2] = (blockers[q][12] * 24);
				mainUnitStates[w][3] = (blockers[q][13] * 24 + 24);
				w++;
			}
			if ((blockers[q][18] == 4 || blockers[q][18] == 5 || blockers[q][18] == 6 || blockers[q][18] == 7) && inRange(blockers[q], viewport, 0)) {
				mainUnitStates[w][0] = 2;
				mainUnitStates[w][1] = q;
				mainUnitStates[w][2] = (blockers[q][12] * 24);
				mainUnitStates[w][3] = (blockers[q][13] * 24 + 24);
				w++;
			}
			if ((blockers[q][18] == 0 || blockers[q][18] == 1 || blockers[q][18] == 2 || blockers[q][18] == 3) && blockers[q][19] > 0 && inRange(blockers[q], viewport, 0)) {
				mainUnitStates[w][0] = 2;
				mainUnitStates[w][1] = q;
				mainUnitStates[w][2] = (blockers[q][12] * 24);
				mainUnitStates[w][3] = (blockers[q][13] * 24 + 24);
				w++;
			}
			if ((blockers[q][18] == 19 || blockers[q][18] == 20 || blockers[q][18] == 21 || blockers[q][18] == 22|| 
					blockers[q][18] == 23 || blockers[q][18] == 24 || blockers[q][18] == 25|| blockers[q][18] == 26 || 
					blockers[q][18] == 27)&& inRange(blockers[q], viewport, 0)) {
				mainUnitStates[w][0] = 2;
				mainUnitStates[w][1] = q;
				mainUnitStates[w][2] = (blockers[q][12] * 24);
				mainUnitStates[w][3] = (blockers[q][13] * 24 + 24);
				w++;
			}
		}
		for (int q = 0; q < bulletSprites.length; q++) {
			if (bulletSprites[q][11] != -1 && inRange(bulletSprites[q], viewport, 0)) {
				mainUnitStates[w][0] = 3;
				mainUnitStates[w][1] = q;
				mainUnitStates[w][2] = (bulletSprites[q][12] * 24 + bulletSprites[q][14]);
				mainUnitStates[w][3] = (bulletSprites[q][13] * 24 + bulletSprites[q][15]);
				w++;
			}
		}
		// The boss fills the last row, so no further w increment is needed.
		if (jsonBoss != null && jsonBoss[0][11] != -1 && mainStateTable[0][8] !=2 && mainStateTable[0][8] !=3){
			mainUnitStates[w][0] = 4;
			mainUnitStates[w][1] = 0;
			mainUnitStates[w][2] = (jsonBoss[0][12] * 24 + jsonBoss[0][14]);
			mainUnitStates[w][3] = (jsonBoss[0][13] * 24 + jsonBoss[0][15]);
		}
	}


	// Bubble sort of the draw list by y
	private void sortDrawOrder() {
		int[] arr = null;
		// Rows swap only on a strictly greater y, so entries with equal y keep the order
		// buildDrawOrder gave them (player, enemies, layer A, projectiles, boss); whole row
		// references are swapped, and an empty list leaves both loops idle.
		for (int i = 0; i < mainUnitStates.length; i++) {
			for (int j = 0; j < mainUnitStates.length - i - 1; j++) {
				if (mainUnitStates[j][3] > mainUnitStates[j + 1][3]) {
					arr = mainUnitStates[j];
					mainUnitStates[j] = mainUnitStates[j + 1];
					mainUnitStates[j + 1] = arr;
				}
			}
		}
	}


	/**
	 * Tests whether tile column [12] lies between mainGrid[l][4] and [6] and row [13] between [5]
	 * and [7], each widened by one tile; e.g. with [4] = 10 and [6] = 20, columns 9 through 21
	 * pass.
	 */
	private static boolean inRange(short[] ents, short[][] mainGrid, int l) {
		if (ents[12] <= mainGrid[l][6] + 1 
				&& ents[12] >= mainGrid[l][4] - 1
				&& ents[13] <= mainGrid[l][7] + 1 
				&& ents[13]>= mainGrid[l][5] - 1) {
			return true;
		}
		return false;
	}

	
	/**
	 * Runs transitions for row u of g once its animation ends, with i naming the caller's group.
	 * Only rows with [0] equal to 0 whose frame [1] has reached [2] - 1 are handled. Group 4
	 * clears actors[u][4], 7 deactivates the row, 9 restarts the base animation, 5 steps the boss
	 * through mainStateTable[u][4], 17 handles boss projectiles, and 6 turns the row into a
	 * doorSprites projectile.
	 */
	private void onAnimationEnd(short[][] g, int u, int i) {
		byte[][] mainStateTable = aiStates; // the boss AI state
		short[][] jsonBoss = bossRows; // the boss row
		short[][] bossProjectiles = effectRows; // the boss projectile pool
		switch (g[u][0]) {
		case 0:
			if (g[u][1] == g[u][2] - 1) {
				if (i == 4) {
					actors[u][4] = 0;
					return;
				}
				if (i == 7) {
					g[u][11] = -1;
					return;
				}
				if (i == 9) {
					setState(g, u, 9, 0, unitSizes[g[u][18]][0]);
					return;
				}
				if (i == 5) {
					// jsonBoss[0][20] selects one of two step sequences; any other value falls
					// through to the break with no change.
					if (jsonBoss[0][20] == 0){
						if (mainStateTable[u][4] == 0){
							return;
						}else if (mainStateTable[u][4] == 1){
							// Step 1 only adds 2 to mainStateTable[u][8]; step 0 waits.
							mainStateTable[u][8] +=2;
							return;
						}else if (mainStateTable[u][4] == 3){
							mainStateTable[u][4] = 4;
							// Step 3 spawns one entity, into layerE or layerC on a coin flip, one
							// column right of and one row above the boss. It then resets the boss
							// frame counters, plays animation 9 or 2 depending on
							// mainStateTable[0][8], and moves to step 4.
							if(Geometry.random()%2==0){
								EntityController.spawnSeeker(layerC, (byte)(jsonBoss[0][12]+1), (byte)(jsonBoss[0][13]-1), (byte)0, (byte)0, cellSizes);
							}else{								
								spawnEntity(layerA, (byte)(jsonBoss[0][12]+1), (byte)(jsonBoss[0][13]-1), (byte)0, (byte)0);
							}
							jsonBoss[0][1] = 0;
							jsonBoss[0][8] = 0;
							if (mainStateTable[0][8] == 1 || mainStateTable[0][8] == 3){
								setState(jsonBoss, 0, 5, 3, 9);
							}else{
								setState(jsonBoss, 0, 5, 3, 2);
							}
							return;
						}else if (mainStateTable[u][4] == 4){
							// Step 4 moves to 5 with animation 10 or 3; every other step returns
							// to 0.
							mainStateTable[u][4] = 5;
							jsonBoss[0][1] = 0;
							jsonBoss[0][8] = 0;
							if (mainStateTable[0][8] == 1 || mainStateTable[0][8] == 3){
								setState(jsonBoss, 0, 5, 3, 10);
							}else{
								setState(jsonBoss, 0, 5, 3, 3);
							}							
							return;
						}else{
							mainStateTable[u][4] = 0;
							return;
						}					
					}else if (jsonBoss[0][20] == 1){
						if (mainStateTable[u][4] == 0){
							return;
						}else if (mainStateTable[u][4] == 1){								
							mainStateTable[u][2] = 0;
							mainStateTable[u][8] +=2;
							return;
						}else if (mainStateTable[u][4] == 3){
							// Step 3 of the second sequence aims bossProjectiles[1] at player unit
							// 0 by copying its column, row and both offsets, then activates it
							// with [11] = 2 and animation 7.
							for (int i2 = 0; i2 < 4; i2++) {
								bossProjectiles[1][12 + i2] = playerUnits[0][12 + i2];
							}
							bossProjectiles[1][11] = 2;
							bossProjectiles[1][5] = 7;
							bossProjectiles[1][0] = 0;
							mainStateTable[u][4] = 0;
							return;
						}						
						else if (mainStateTable[u][4] == 4){								
							mainStateTable[u][4] = 0;
							return;
						}else if (mainStateTable[u][4] == 5){
							// Step 5 sets mainStateTable[0][10] to 50, clears [0][2] and returns
							// to step 0.
							mainStateTable[0][10] = 50;						
							mainStateTable[0][2] = 0;						
							mainStateTable[u][4] = 0;
							return;
						}else if (mainStateTable[u][4] == 6){
							// Step 6 launches bossProjectiles[1] from one column left of and one
							// row below the boss, with animation 13 and [11] = 1.
							bossProjectiles[1][5] = 13;
							bossProjectiles[1][0] = 1;
							mainStateTable[u][4] = 0;							
							bossProjectiles[1][11] = 1;
							bossProjectiles[1][12] = (short)(jsonBoss[0][12]-1);
							bossProjectiles[1][13] = (short)(jsonBoss[0][13]+1);
							bossProjectiles[1][14] = jsonBoss[0][14];
							bossProjectiles[1][15] = jsonBoss[0][15];
							mainStateTable[u][2] = 0;								
							return;
						}else{
							mainStateTable[u][4] = 0;
							return;
						}
					}
					break;
				}
				// Group 17 reads row 1 of g, not row u. Animation 7 switches to 8. Each time 8
				// ends, the projectile is re-aimed with 7 while counter mainStateTable[0][13] is
				// above zero, which decrements it. At zero the projectile is deactivated and the
				// boss gets step 6 with animation 16. For example, a counter of 2 yields three
				// aimed passes before step 6.
				if (i == 17) {
					if (g[1][5] == 7){
						bossProjectiles[1][5] = 8;
						bossProjectiles[1][0] = 0;
						return;
					}
					if (g[1][5] == 8){						
						if (mainStateTable[0][13] == 0){
							bossProjectiles[1][11] = -1;
							mainStateTable[0][4] = 6;						
							setState(jsonBoss, 0, 5, 3, 16);
							return;
						}
						mainStateTable[0][13]--;
						for (int i2 = 0; i2 < 4; i2++) {
							bossProjectiles[1][12 + i2] = playerUnits[0][12 + i2];
						}
						bossProjectiles[1][11] = 2;
						bossProjectiles[1][5] = 7;
						bossProjectiles[1][0] = 0;
						return;
					}
					// A row in animation 6 restarts with animation 12 + u and [0] = 1; for
					// example, row 2 gets 14.
					if (g[u][5] == 6) {
						g[u][11] = 1;
						g[u][5] = (short) (12 + u);
						g[u][0] = 1;
						return;
					}
					break;
				}
				// Group 6 with animation 0 retires the row and spawns a doorSprites projectile at
				// its exact tile and offset.
				if (i == 6 && g[u][5] == 0) {
					g[u][11] = -1;
					EntityController.spawnProjectile(doorSprites, g[u][12], g[u][13], g[u][14], g[u][15], 24,  0, 1, 1, 1, 0, 0, -30, 20);
				}
			}
			break;
		default:
			break;
		}
	}


	/**
	 * Picks each unit's animation by comparing current and stored values ([16] vs [6] for
	 * movement, [17] vs [7] for jumping). Tables are indexed by type [23] and a base column plus
	 * [18], so [18] must be 0-3. In frameTable the bases are 0 stand, 4 and 8 for the two charge
	 * levels, 12 move, 20 aerial and 24 jump. In actionFrames they are 0 stand, 12 move, 16 aerial
	 * and 20 jump.
	 */
	private void updateAnimations(byte[][] g1, byte[][] g2, short[][] g3, short[][] g4) {
		for (int i = 0; i < g1.length; i++) {
			if (g1[i][16] != g1[i][6]) {// if moved
				// Moving or jumping resets the charge value [4] to 0.
				setState(g3, i, 4, 5, frameTable[g3[i][23]][12 +g3[i][18]]);
				g1[i][4] = 0;
			}else if (g3[i][23] == 2 && g3[i][29] !=0){
				if (g1[i][4] == 2){
					setState(g3, i, 4, 4, frameTable[g3[i][23]][8 +g3[i][18]]);
				}else{					
					setState(g3, i, 4, 5, new int[]{29, 30, 31, 32}[g3[i][18]]);
				}				
			}else if (g1[i][17] != g1[i][7]) {// if jumping
				setState(g3, i, 4, 6, frameTable[g3[i][23]][24 +g3[i][18]]);
				g1[i][4] = 0;
			}else if (g1[i][4] != 0) { // if charge
				if (g1[i][4] == 1) {
					// Charge animations use codes 3 and 4, which set [0] to 0, so onAnimationEnd
					// handles their last frame and its group 4 clears [4].
					setState(g3, i, 4, 3, frameTable[g3[i][23]][4 +g3[i][18]]);
				} else if (g1[i][4] == 2) {
					setState(g3, i, 4, 4, frameTable[g3[i][23]][8 +g3[i][18]]);
				}
			}else if (g3[i][19] == -1) { // if aerial
				short frame = frameTable[g3[i][23]][20 + g3[i][18]];
				setState(g3, i, 4, 0, frame);
			} else {// if stand
				short frame = frameTable[g3[i][23]][0 + g3[i][18]];
				setState(g3, i, 4, 1, frame);
			}
		}		
		for (int i = 0; i < g2.length; i++) {
			// Setting [11] to -1 below stops the row from matching again, so activeCounts[0] is
			// decremented only once per removed enemy.
			if (g4[i][11] != -1 && g4[i][25] <= 0){
				/* selfDestruct flicker	*/	
				Random rn = new Random();
				rn.setSeed(i + rn.nextInt());
				// Math.abs keeps sprType in 0-2: values 0 and 1 spawn different effects, and 2
				// spawns none.
				int sprType = Math.abs(rn.nextInt() % 3);
				byte tileType;	
				// Rounds to the nearest cell: an offset past half the cell width moves to the next
				// column. For example, with a width of 24, an offset of 13 uses column + 1, while
				// 12 keeps the column.
				if (g4[i][14] > (cellSizes[0][4] / 2)){
					tileType = (byte)(g4[i][12]+1);
				}else{
					tileType = (byte)(g4[i][12]);
				}								
				byte tileType2;	
				if (g4[i][15] > (cellSizes[0][5] / 2)){
					tileType2 = (byte)(g4[i][13]+1);
				}else{
					tileType2 = (byte)(g4[i][13]);
				}
				// Enemies with [30] = 2 are removed without an effect.
				if (g4[i][30] != 2){
					if (sprType == 0) {
						EntityController.spawnEffect(foregroundTiles, tileType, tileType2, 0, 0, 12, 0, 0, 0, 0, 100);
					} else if (sprType == 1) {
						EntityController.spawnEffect(foregroundTiles, tileType, tileType2, 0, 0, 12, 0, 1, 0, 1, 100);
					}				
				}
				g4[i][11] = -1;
				activeCounts[0]--;
			}
			// Animation selection still runs for a row removed just above; with no move or jump,
			// the idle animation is set only while [4] is 0.
			if (g2[i][16] != g2[i][6]) {// if moved
				setState(g4, i, 3, 5, actionFrames[g4[i][23]][12 +g4[i][18]]);
			} else if (g2[i][17] != g2[i][7]) {
				setState(g4, i, 3, 6, actionFrames[g4[i][23]][20 +g4[i][18]]);
			} else if (g2[i][4] == 0) {
				if (g4[i][19] == -1) {
					setState(g4, i, 3, 0, actionFrames[g4[i][23]][16 +g4[i][18]]);											
				} else {
					setState(g4, i, 3, 1, actionFrames[g4[i][23]][0 +g4[i][18]]);											
				} 
			}	
		}
	}


	/**
	 * Writes flag [0] and animation id [5] of row index in g, where level picks the caller's group
	 * and code the action. For levels 3, 4, 5 and 9, codes 3 and 4 (only 3 for level 9) set [0] to
	 * 0, which onAnimationEnd requires; the other listed codes set it to 1. Level 2 code 1 and
	 * levels 7 and 8 change only [0] and ignore aa, and any level or code not listed leaves the
	 * row untouched.
	 */
	private static void setState(short[][] g, int index, int level, int code, int aa) {
		switch (level) {
		case 2:
			switch (code) {
			case 1:
				g[index][0] = 1;
				break;
			}
			break;	
		case 3:
		case 4:
			switch (code) {
			case 0:
			case 1:
			case 2:
			case 5:
			case 6:
				g[index][0] = 1;
				g[index][5] = (short) aa;
				break;
			case 3:
			case 4:
				g[index][0] = 0;
				g[index][5] = (short) aa;
				break;
			}
			break;
		case 5:
			switch (code) {
			case 1:
				g[index][0] = 1;
				g[index][5] = (short) aa;
				break;
			case 3:
			case 4:
				g[index][0] = 0;
				g[index][5] = (short) aa;
				break;
			case 5:
			case 6:
				g[index][0] = 1;
				g[index][5] = (short) aa;
				break;			
			}
			break;
		case 7:
			switch (code) {			
			case 0:
			case 1:
				g[index][0] = 0;
				break;			
			}
			break;
		case 8:
			switch (code) {			
			case 0:
				g[index][0] = 1;
				break;			
			}
			break;
		case 9:
			switch (code) {
			case 0:
			case 1:
				g[index][0] = 1;
				g[index][5] = (short) aa;
				break;
			case 3:
				g[index][0] = 0;
				g[index][5] = (short) aa;
				break;
			}
			break;		
		}
	}

	
	/**
	 * Each entry of q maps through Geometry.toIndex to a cell index shared by tileMarks and
	 * projSound[1]. A marked cell may spawn an effect one row below it, and then both values are
	 * reset to -1.
	 */
	private void processCommands(Messenger q, byte[][] projSound) {
		if (q.size != 0){
			for (int c1 = 0; c1 < q.size; c1++) {
				if (cellValues[Geometry.toIndex(q.get(c1))] != -1){					
					// Cell index to grid: column = index % width and row = index / width, with
					// width cellSizes[1][2], then shifted by the origin cellSizes[1][0] and
					// [1][1]. For example, width 20 and index 47 give column 7 and row 2, and
					// origin (5, 3) turns that into (12, 5).
					int tCol = (Geometry.toIndex(q.get(c1)) % cellSizes[1][2]);
					int tRow = (Geometry.toIndex(q.get(c1)) / cellSizes[1][2]);					
					int destX = tCol + cellSizes[1][0];
					int destY = tRow + cellSizes[1][1];
					
					// aud 0 or 1 spawns a plain effect, 4 a sound-linked effect, and 2, 3 or 5
					// nothing; the aud >= 0 test would also reject a negative remainder.
					int aud = Geometry.random()%6;
					short stage = positions[selected][0];
					// Stages whose tile flag [0] is 1 get no effects, but their marks are still
					// cleared below.
					if (stageTileFlags[selected][stage][0] != 1){
						if (aud>=0 && aud<=1){
							EntityController.spawnEffect(foregroundTiles, destX, destY+1, 0, 0, 12, 0, 0, 0, 0, 100);
						}
						else if (aud==4){
							// probPos lies in 0-99 and is passed with the sound-table row to
							// pickIndex.
							int probPos = (int) (GameBase.timeMillis() % 100L);
							byte tileType = stageNpcs[positions[selected][0]][stageIndex];
							int tRow1;
							// Tile types 1-17 use sound row 0 and 18-23 use row 1; every other
							// value, including 0 and negatives, uses row 2.
							if (tileType >= 1 && tileType <= 17) {
								tRow1 = 0;
							} else if (tileType >= 18 && tileType <= 23) {
								tRow1 = 1;
							} else {
								tRow1 = 2;
							}
							byte pick = Geometry.pickIndex(tRow1, brickDrops, probPos);
							EntityController.spawnEffect(foregroundTiles, destX, destY+1, 0, 0, 12, 0, pickupAnimations[brickDrops[tRow1][1][pick]], 0, brickDrops[tRow1][1][pick], 100);
						}
					}
							
					projSound[1][Geometry.toIndex(q.get(c1))] = -1;
					cellValues[Geometry.toIndex(q.get(c1))] = -1;					
				}
			}
		}
	}


	/**
	 * Walks a1 from the last index down and applies each value to the matching projectile. Values
	 * 1 and 3 spawn an impact sprite on board, 2 removes the projectile without one, and any other
	 * value does nothing. clearStates(a1) runs after the loop, including when a1 is null.
	 */
	private void updateTargets(byte[] a1, short[][] projs) {
		if (null != a1) {
			for (int i = (a1.length - 1); i >= 0; i--) {
				
				if (a1[i] == 1 || a1[i] == 3) {
					// Both tables are indexed by kind [20] and then [18], so [18] must be 0-3.
					// Each gdsData pair supplies spawnSprite's x and y arguments, and lengthPair
					// supplies the argument that follows them.
					int[][][] gdsData = new int[][][] { { { 0, 24 }, { 0, 24 },
							{ 12, 24 }, { 12, 24 } }, { { 6, -6 }, { 6, 12 },
							{ -12, 12 }, { 24, 12 } },
							{ { -48, 12 }, { -48, 96 }, { -96, 48 }, { 0, 48 } },
							{ { -6, 0 }, { -6, 24 }, { 0, 12 }, { 24, 12 } } };

					int[][] lengthPair = new int[][] { { 0, 0, 0, 0 },
							{ 7, 7, 7, 7 }, { 10, 12, 13, 11 }, { 6, 6, 6, 6 } };
					// Kinds outside 0-3 spawn nothing but still go through the removal logic
					// below.
					switch (projs[i][20]) {
					case 0:
						EntityController.spawnSprite(board, projs[i][12], projs[i][13], projs[i][14], projs[i][15], gdsData[0][projs[i][18]][0], gdsData[0][projs[i][18]][1], lengthPair[0][projs[i][18]], 0, 7, 0, 0);
						break;
					case 1:
						EntityController.spawnSprite(board, projs[i][12], projs[i][13], projs[i][14], projs[i][15], gdsData[1][projs[i][18]][0], gdsData[1][projs[i][18]][1], lengthPair[1][projs[i][18]], 0, 7, 0, 0);
						break;
					case 2:
						EntityController.spawnSprite(board, projs[i][12], projs[i][13], projs[i][14], projs[i][15], gdsData[2][projs[i][18]][0], gdsData[2][projs[i][18]][1], lengthPair[2][projs[i][18]], 0, 7, 0, 0);
						// Kind 2 also queues a tile event beside the projectile, two rows up or
						// down or one column left or two right depending on [18], passing
						// projs[i][21] as the final value.
						int[][] arrCoords2 = {{0, -2, 0, 0},{0, 2, 0, 0},{-1, 0, 0, 0},{2, 0, 0, 0}};
						queueTile((byte) 1, (byte)(projs[i][12] + arrCoords2[projs[i][18]][0]), (byte)(projs[i][13] + arrCoords2[projs[i][18]][1]), (byte)(projs[i][14] + arrCoords2[projs[i][18]][2]), (byte)(projs[i][15] + arrCoords2[projs[i][18]][3]), (byte) 1, (byte)projs[i][21], eventQueue);
						break;
					case 3:
						EntityController.spawnSprite(board, projs[i][12], projs[i][13], projs[i][14], projs[i][15], gdsData[3][projs[i][18]][0], gdsData[3][projs[i][18]][1], lengthPair[3][projs[i][18]], 0, 7, 0, 0);
						// Kind 3 queues one cell up, down or right, with no shift when [18] is 2,
						// and passes a fixed 80.
						int[][] arrCoords3 = {{0, -1, 0, 0},{0, 1, 0, 0},{0, 0, 0, 0},{1, 0, 0, 0}};
						queueTile((byte) 2, (byte)(projs[i][12] + arrCoords3[projs[i][18]][0]), (byte)(projs[i][13] + arrCoords3[projs[i][18]][1]), (byte)(projs[i][14] + arrCoords3[projs[i][18]][2]), (byte)(projs[i][15] + arrCoords3[projs[i][18]][3]), (byte)6, (byte)80, eventQueue);
						break;
					default:
						break;
					}
										
					// Value 3 always removes the projectile. Value 1 spends one of the counts left
					// in [23] and removes the projectile only when none remain, so [23] = 2
					// survives two hits and is removed on the third.
					if (a1[i] == 3) {
						projs[i][11] = -1;
					} else {
						if (projs[i][23] > 0) {
							projs[i][23]--;
						} else {
							projs[i][11] = -1;	
						}				
					}
				} else if (a1[i] == 2) {
					projs[i][11] = -1;
				}

			}
		}
		clearStates(a1);
	}



  /*
   * Runs the per-frame rules of a level on rows of short-valued units, where column 11 set to -1
   * marks a row inactive, columns 12/13 hold a cell, 14/15 a pixel offset and 16/17 a box size.
   * Pickups are resolved against units, trigger tiles move the player between phases once a phase is
   * cleared, and the last phase collects condition bits until they match the required set. Then it
   * counts down, saves progress and switches state. The pairs stepCounters[0]/[10] and [1]/[11] act
   * as counter and limit, and waveFlags[0] holds the required bits while waveFlags[1] holds the bits
   * gained.
   */
    /**
     * Tests every active pickup in source against unit target[triggered], using a 24x24 box one
     * cell above the pickup's cell and the unit's box with its bottom at the unit's position. A
     * pickup touched by the unit gets its type effect (column 18), a common spawn, an optional
     * showEffect and is deactivated. Pickups of type 5 to 7 that the unit missed are then tested
     * against each sprite instead.
     */
    private void attackUnits(int triggered, short[][] source, short[][] target, short[][] sprites) {
        for (int i = 0; i < source.length; ++i) {
            if (source[i][11] == -1) continue;
            // Unit box top is cell * 24 + offset - height, so rows store their foot position; a
            // pickup at cell (3, 5) tests pixels x 72..95, y 96..119.
            if (target[triggered][11] != -1 && Geometry.overlaps(target[triggered][12] * 24 + target[triggered][14], target[triggered][13] * 24 + target[triggered][15] - target[triggered][17], target[triggered][16], target[triggered][17], source[i][12] * 24, source[i][13] * 24 - 24, 24, 24)) {
                // Types 0 to 3 only count up their gridA[1] slot.
                if (source[i][18] <= 3) {
                    gridA[1][source[i][18]]++;
                } else {
                    switch (source[i][18]) {
                        case 4: {
                            // Heals a third of the maximum from stats, capped at the
                            // maximum: with a maximum of 90, 50 becomes 80, 70 becomes 90 and 90
                            // is left as is.
                            if (target[triggered][25] + stats[target[triggered][23]][0][levelCounts[target[triggered][23]][0]] / 3 < stats[target[triggered][23]][0][levelCounts[target[triggered][23]][0]]) {
                                target[triggered][25] += stats[target[triggered][23]][0][levelCounts[target[triggered][23]][0]] / 3;
                                break;
                            }
                            if (target[triggered][25] >= stats[target[triggered][23]][0][levelCounts[target[triggered][23]][0]]) break;
                            target[triggered][25] = (short)stats[target[triggered][23]][0][levelCounts[target[triggered][23]][0]];
                            break;
                        }
                        case 5: {
                            for (int j = 0; j < sprites.length; ++j) {
                                if (sprites[j][11] == -1) continue;
                                // Sets column 20 to 50 on every active sprite, with a matching
                                // spawn on each; case 6 does the same for column 21.
                                sprites[j][20] = (short)50;
                                EntityController.spawnSprite(board, sprites[j][12], sprites[j][13], sprites[j][14], sprites[j][15], 12, -12, 6, 1, 3, j, 50);
                            }
                            break;
                        }
                        case 6: {
                            for (int j = 0; j < sprites.length; ++j) {
                                if (sprites[j][11] == -1) continue;
                                sprites[j][21] = (short)50;
                                EntityController.spawnSprite(board, sprites[j][12], sprites[j][13], sprites[j][14], sprites[j][15], 12, -12, 1, 1, 3, j, 50);
                            }
                            break;
                        }
                        case 7: {
                            target[triggered][22] = (short)100;
                            EntityController.spawnSprite(board, target[triggered][12], target[triggered][13], target[triggered][14], target[triggered][15], 12, 0, 0, 1, 4, triggered, 100);
                        }
                    }
                }
                // Runs for every collected pickup, whatever its type.
                EntityController.spawnSprite(board, target[triggered][12], target[triggered][13], target[triggered][14], target[triggered][15], 12, 12, 9, 0, 7, 0, 0);
                if (flags2[source[i][18]] != 1) {
                    this.showEffect(source[i][18]);
                }
                // Deactivating here keeps a pickup from being collected again on the next frame.
                source[i][11] = -1;
                continue;
            }
            // Types below 5 only react to the unit itself.
            if (source[i][18] < 5) continue;
            for (int j = 0; j < sprites.length; ++j) {
                if (sprites[j][11] == -1 || !Geometry.overlaps(sprites[j][12] * 24 + sprites[j][14], sprites[j][13] * 24 + sprites[j][15] - sprites[j][17], sprites[j][16], sprites[j][17], source[i][12] * 24, source[i][13] * 24 - 24, 24, 24)) continue;
                switch (source[i][18]) {
                    case 5: {
                        target[triggered][20] = (short)30;
                        EntityController.spawnSprite(board, target[triggered][12], target[triggered][13], target[triggered][14], target[triggered][15], 12, -12, 6, 1, 4, triggered, 30);
                        // Sprite-side effects use flags2 and showEffect at type + 3, so types 5
                        // and 6 use entries 8 and 9.
                        if (flags2[source[i][18] + 3] == 1) break;
                        this.showEffect(source[i][18] + 3);
                        break;
                    }
                    case 6: {
                        target[triggered][21] = (short)50;
                        EntityController.spawnSprite(board, target[triggered][12], target[triggered][13], target[triggered][14], target[triggered][15], 12, -12, 1, 1, 4, triggered, 50);
                        if (flags2[source[i][18] + 3] == 1) break;
                        this.showEffect(source[i][18] + 3);
                        break;
                    }
                    case 7: {
                        sprites[j][22] = (short)50;
                        EntityController.spawnSprite(board, sprites[j][12], sprites[j][13], sprites[j][14], sprites[j][15], 12, 0, 0, 1, 3, j, 50);
                    }
                }
                // A pickup is spent on the first sprite it overlaps; the break stops further
                // sprites from using it.
                source[i][11] = -1;
                break;
            }
        }
    }


    /**
     * Triggers are stored as triples of background tile index, target stageIndex and jump value for
     * each map and stageIndex. On the last stageIndex the work is handed to resolveTurn. A stageIndex marked
     * cleared in flagArray turns its trigger tiles on, updates the marker for the first forward
     * trigger and starts a transition when the player touches a trigger. An uncleared stageIndex only
     * checks whether every enemy is down, so the triggers open on the following call.
     */
    private void advanceTurn(short[][][] source, int mapId, int route, byte[] flagArray) {
        if (this.stageIndex == this.stageNpcs[mapId].length - 1) {
            this.resolveTurn(source, mapId, route);
        } else if (flagArray[this.stageIndex] == 1) {
            for (int i = 0; i < this.triggers[mapId][this.stageIndex].length; i += 3) {
                // Column 19 set to 1 marks the tile as an active trigger.
                this.backgroundTiles[this.triggers[mapId][this.stageIndex][i]][19] = 1;
            }
            for (int i = 0; i < this.triggers[mapId][this.stageIndex].length; i += 3) {
                // Only the first trigger that leads to the next stageIndex drives the marker; the loop
                // always breaks after it.
                if (this.triggers[mapId][this.stageIndex][i + 1] != this.stageIndex + 1) continue;
                // Hides the marker when the tile lies within 120 pixels plus one cell of the
                // player on both axes; with 24-pixel cells that is |dx| and |dy| up to 144.
                if (Geometry.abs(this.backgroundTiles[this.triggers[mapId][this.stageIndex][i]][12] * this.cellSizes[0][4] - (this.playerUnits[this.playerIndex][12] * this.cellSizes[0][4] + this.playerUnits[this.playerIndex][14])) <= 120 + this.cellSizes[0][4] && Geometry.abs(this.backgroundTiles[this.triggers[mapId][this.stageIndex][i]][13] * this.cellSizes[0][5] - (this.playerUnits[this.playerIndex][13] * this.cellSizes[0][5] + this.playerUnits[this.playerIndex][15])) <= 120 + this.cellSizes[0][5]) {
                    this.counters3[3] = -1;
                    break;
                }
                this.counters3[3] = 1;
                // Clamps the marker to a screen edge when the tile is off to one side; with
                // 24-pixel cells, dx 280 gives 216, dx -150 gives 0, and otherwise the tile pixel
                // minus the scroll value in blockMap[0][0] is used.
                this.counters3[0] = this.backgroundTiles[this.triggers[mapId][this.stageIndex][i]][12] * this.cellSizes[0][4] - (this.playerUnits[this.playerIndex][12] * this.cellSizes[0][4] + this.playerUnits[this.playerIndex][14]) > 120 - this.cellSizes[0][4] ? 240 - this.cellSizes[0][4] : (this.backgroundTiles[this.triggers[mapId][this.stageIndex][i]][12] * this.cellSizes[0][4] - (this.playerUnits[this.playerIndex][12] * this.cellSizes[0][4] + this.playerUnits[this.playerIndex][14]) < -120 ? 0 : this.backgroundTiles[this.triggers[mapId][this.stageIndex][i]][12] * this.cellSizes[0][4] - this.viewport[0][0]);
                this.counters3[1] = this.backgroundTiles[this.triggers[mapId][this.stageIndex][i]][13] * this.cellSizes[0][5] - (this.playerUnits[this.playerIndex][13] * this.cellSizes[0][5] + this.playerUnits[this.playerIndex][15]) > 120 - this.cellSizes[0][5] ? 240 - this.cellSizes[0][5] : (this.backgroundTiles[this.triggers[mapId][this.stageIndex][i]][13] * this.cellSizes[0][5] - (this.playerUnits[this.playerIndex][13] * this.cellSizes[0][5] + this.playerUnits[this.playerIndex][15]) < -120 ? 0 : this.backgroundTiles[this.triggers[mapId][this.stageIndex][i]][13] * this.cellSizes[0][5] - this.viewport[0][1]);
                // The larger axis picks the direction, with ties going to the vertical: dx 30 and
                // dy -200 give 0, dy 200 gives 1, and dx -200 with dy 30 gives 2.
                this.counters3[2] = Math.abs(this.backgroundTiles[this.triggers[mapId][this.stageIndex][i]][12] * this.cellSizes[0][4] - (this.playerUnits[this.playerIndex][12] * this.cellSizes[0][4] + this.playerUnits[this.playerIndex][14])) <= Math.abs(this.backgroundTiles[this.triggers[mapId][this.stageIndex][i]][13] * this.cellSizes[0][5] - (this.playerUnits[this.playerIndex][13] * this.cellSizes[0][5] + this.playerUnits[this.playerIndex][15])) ? (this.backgroundTiles[this.triggers[mapId][this.stageIndex][i]][13] * this.cellSizes[0][5] - (this.playerUnits[this.playerIndex][13] * this.cellSizes[0][5] + this.playerUnits[this.playerIndex][15]) >= 0 ? 1 : 0) : (this.backgroundTiles[this.triggers[mapId][this.stageIndex][i]][12] * this.cellSizes[0][4] - (this.playerUnits[this.playerIndex][12] * this.cellSizes[0][4] + this.playerUnits[this.playerIndex][14]) >= 0 ? 3 : 2);
                switch (this.counters3[2]) {
                    case 0: {
                        // Each call flips the offset between 0 and 3, so the marker moves every
                        // other call.
                        this.counters3[5] = this.counters3[5] != 0 ? 0 : 3;
                        break;
                    }
                    case 1: {
                        this.counters3[5] = this.counters3[5] != 0 ? 0 : -3;
                        break;
                    }
                    case 2: {
                        this.counters3[4] = this.counters3[4] != 0 ? 0 : 3;
                        break;
                    }
                    case 3: {
                        this.counters3[4] = this.counters3[4] != 0 ? 0 : -3;
                    }
                }
                break;
            }
            for (int i = 0; i < this.triggers[mapId][this.stageIndex].length; i += 3) {
                // The player must overlap the tile and also share its column 18 value.
                if (!Geometry.overlaps(this.playerUnits[this.playerIndex][12] * this.cellSizes[0][4] + this.playerUnits[this.playerIndex][14], this.playerUnits[this.playerIndex][13] * this.cellSizes[0][5] + this.playerUnits[this.playerIndex][15] - this.playerUnits[this.playerIndex][17], this.playerUnits[this.playerIndex][16], this.playerUnits[this.playerIndex][17], this.backgroundTiles[this.triggers[mapId][this.stageIndex][i]][12] * this.cellSizes[0][4], this.backgroundTiles[this.triggers[mapId][this.stageIndex][i]][13] * this.cellSizes[0][5], this.cellSizes[0][4], this.cellSizes[0][5]) || this.playerUnits[this.playerIndex][18] != this.backgroundTiles[this.triggers[mapId][this.stageIndex][i]][18]) continue;
                this.busy = true;
                this.jumpTarget = this.triggers[mapId][this.stageIndex][i + 2];
                // The stageIndex only moves when the target is next to the current one; any other
                // target leaves the stageIndex unchanged but still sets jumpTarget.
                if (this.triggers[mapId][this.stageIndex][i + 1] == this.stageIndex - 1) {
                    --this.stageIndex;
                } else if (this.triggers[mapId][this.stageIndex][i + 1] == this.stageIndex + 1) {
                    ++this.stageIndex;
                }
                this.clearUnitOrders(this.playerIndex, this.playerUnits);
                this.stepCounters[0] = 0;
                // Starts a 35-step counter for state 21.
                this.stepCounters[10] = 35;
                this.state = 21;
                break;
            }
        } else if (this.isWaveCleared()) {
            flagArray[this.stageIndex] = 1;
        }
    }



  /*
   * Runs per-frame unit logic for a grid-based board where every entity is a row in a short or byte
   * array, slot 11 set to -1 marks a free or removed row, slots 12/13 hold the cell, 14/15 the pixel
   * offset inside it, 16/17 the size and 18 the facing. initializeState allocates these pools and
   * must run first; it also expects gridA to be allocated already. Movement goes through
   * updateUnitMovement, which asks moveSolver and then renderer for a step, applies it along the
   * facing and clamps at the board edge. Enemy AI (updateUnitBrain, updateUnitAi), attacks
   * (advanceAnimationFrame, triggerUnitAction) and the win check (isWaveCleared) all share the same
   * unit arrays and the cell size in cellSizes[0][4]/[5].
   */
    /**
     * True when every enemy's health (column 25) is zero or less, and also for an empty enemy
     * array.
     */
    private boolean isWaveCleared() {
        boolean allDefeated = true;
        for (int i = 0; i < this.enemyUnits.length; ++i) {
            if (this.enemyUnits[i][25] <= 0) continue;
            allDefeated = false;
        }
        return allDefeated;
    }


    /**
     * When the gained condition bits equal the required ones, a countdown runs one step per call
     * until stepCounters[1] reaches stepCounters[11]. The step after that saves route progress,
     * plays midiTrack, resets stageIndex, flags and counters, and switches to state 23. Until the bits
     * match, each call tests this map's conditions and ORs in the bits of those that hold.
     */
    private void resolveTurn(short[][][] source, int mapId, int route) {
        if (GameBase.isStopped()) {
            return;
        }
        if (this.waveFlags[0] == this.waveFlags[1]) {
            this.busy = true;
            this.playerUnits[this.playerIndex][22] = 50;
            // A countdown step: maps other than 20 and 52 only act on step 0, switching the music
            // to source 7.
            if (this.stepCounters[1] != this.stepCounters[11]) {
                if (mapId != 20 && mapId != 52) {
                    if (this.stepCounters[1] == 0) {
                        this.counters[0] = this.stepCounters[11] - this.stepCounters[1];
                        this.counters[1] = 20;
                        this.soundManager.stop(this.player);
                        this.soundManager.load(7, "sound");
                        this.player = this.soundManager.createPlayer(this.soundManager.getResource(7), "mid", 1);
                    }
                } else if (this.stepCounters[1] != -100) {
                    for (int i = this.counts2.length - 1; i >= 0; --i) {
                        if (this.counts2[i] == 0) continue;
                        this.counts2[i]--;
                        // A cell index becomes coordinates as index % width plus origin and index
                        // / width plus origin; with width 16 and origin (0, 2), index 37 gives (5,
                        // 4).
                        int cellX = this.levelData[this.stepCounters[1] + 99] % this.cellSizes[0][2] + this.cellSizes[0][0];
                        int cellY = this.levelData[this.stepCounters[1] + 99] / this.cellSizes[0][2] + this.cellSizes[0][1];
                        EntityController.spawnEffect(this.foregroundTiles, cellX, cellY + 1, 0, 0, 12, 0, this.spriteIds[i], 0, i, 100);
                        EntityController.spawnSprite(board, cellX, cellY + 1, 0, 0, 0, 0, 0, 0, 7, 0, 0);
                        break;
                    }
                } else {
                    int table = 0;
                    // Map 52 uses the second spawnCounts table, and map 20 uses the first.
                    if (mapId == 52) {
                        table = 1;
                    }
                    this.counters[0] = this.stepCounters[11] - this.stepCounters[1];
                    this.counters[1] = 20;
                    this.soundManager.stop(this.player);
                    this.soundManager.load(7, "sound");
                    this.player = this.soundManager.createPlayer(this.soundManager.getResource(7), "mid", 1);
                    byte stageId = this.stageNpcs[this.positions[route][0]][this.stageIndex];
                    this.levelData = this.buildSpawnList(this.levelData, stageId);
                    this.counts2 = GameScreen.pickSpawnParams(this.spawnCounts, table, this.counts2);
                }
                this.stepCounters[1]++;
                return;
            }
            int entry = 0;
            // Looks for the open entry (state -1) for this map, marks it done and opens the next
            // entry, except on map 52, which also sets flagged.
            while (entry < source[route].length) {
                if (source[route][entry][1] == mapId && source[route][entry][0] == -1) {
                    source[route][entry][0] = 1;
                    if (mapId == 0) {
                        source[route][entry + 1][0] = -1;
                        this.positions[route][0] = source[route][entry + 1][1];
                    } else if (mapId == 20) {
                        source[route][entry + 1][0] = -1;
                        this.positions[route][0] = source[route][entry + 1][1];
                        // Map 0 adds no steps to the saved count, maps 20 and 52 add 4, and any
                        // other map adds 1.
                        saveBuffer[this.slot + 2] = (byte)(saveBuffer[this.slot + 2] + 4);
                    } else if (mapId == 52) {
                        saveBuffer[this.slot + 2] = (byte)(saveBuffer[this.slot + 2] + 4);
                        flagged = 1;
                    } else {
                        saveBuffer[this.slot + 2] = (byte)(saveBuffer[this.slot + 2] + 1);
                        source[route][entry + 1][0] = -1;
                        this.positions[route][0] = source[route][entry + 1][1];
                    }
                    // The entry states are cut to bytes and written to this slot's record, so the
                    // opened route survives a reload.
                    byte[] states = new byte[source[route].length];
                    for (int i = 0; i < states.length; ++i) {
                        states[i] = (byte)source[route][i][0];
                    }
                    this.writeMapRecord(this.slot * 11 + 9, states);
                    break;
                }
                ++entry;
            }
            this.soundManager.play(this.player, this.midiTrack);
            // The actor id chosen above is stored in the slot and the whole save buffer is written
            // as record 1.
            saveBuffer[this.slot + 4] = (byte)this.positions[route][0];
            this.writeMapRecord(1, saveBuffer);
            this.state = 23;
            this.stepCounters[0] = 0;
            this.stepCounters[10] = 20;
            this.stepCounters[1] = 0;
            this.stepCounters[11] = 10;
            this.input.setMode((byte)0);
            this.stageCache = null;
            this.stageIndex = 0;
            this.waveFlags[0] = 0;
            this.waveFlags[1] = 0;
        } else {
            for (int i = 0; i < this.conditionTable[route][mapId].length; ++i) {
                // Each listed condition id that passes checkCondition adds its mask from
                // conditionBits to waveFlags[1].
                if ((this.conditionBits[this.conditionTable[route][mapId][i]] & this.waveFlags[1]) != 0 || !this.checkCondition(this.conditionTable[route][mapId][i])) continue;
                this.waveFlags[1] |= this.conditionBits[this.conditionTable[route][mapId][i]];
            }
        }
    }


    /**
     * Evaluates one stage condition by id; unknown ids give false.
     */
    private boolean checkCondition(int condition) {
        boolean result = false;
        switch (condition) {
            case 2: {
                for (int i = 0; i < this.blockers.length; ++i) {
                    // Condition 2 holds while the player overlaps any blocker whose type (column
                    // 18) is 25.
                    if (this.blockers[i][18] != 25 || !Geometry.overlaps(this.playerUnits[this.playerIndex][12] * this.cellSizes[0][4] + this.playerUnits[this.playerIndex][14], this.playerUnits[this.playerIndex][13] * this.cellSizes[0][5] + this.playerUnits[this.playerIndex][15] - this.playerUnits[this.playerIndex][17], this.playerUnits[this.playerIndex][16], this.playerUnits[this.playerIndex][17], this.blockers[i][12] * this.cellSizes[0][4], this.blockers[i][13] * this.cellSizes[0][5], this.blockers[i][16], this.blockers[i][17])) continue;
                    result = true;
                    break;
                }
                break;
            }
            case 0: 
            case 3: {
                boolean allDefeated = true;
                for (int i = 0; i < this.enemyUnits.length; ++i) {
                    if (this.enemyUnits[i][25] <= 0) continue;
                    allDefeated = false;
                }
                // Conditions 0 and 3 also need the boss row, when there is one, to have column 22
                // at zero or less.
                if (this.bossRows != null && this.bossRows[0][22] > 0) {
                    allDefeated = false;
                }
                if (!allDefeated) break;
                result = true;
                break;
            }
            case 1: {
                boolean allCleared = false;
                int trapped = 0;
                int defeated = 0;
                // Condition 1 skips enemy 0 and counts the rest that are defeated or inactive
                // inside a type-26 blocker; it holds when that count equals enemyUnits.length - 1.
                for (int i = 1; i < this.enemyUnits.length; ++i) {
                    if (this.enemyUnits[i][25] <= 0) {
                        ++defeated;
                    } else if (this.enemyUnits[i][11] == -1) {
                        for (int j = 0; j < this.blockers.length; ++j) {
                            if (this.blockers[j][18] != 26 || !Geometry.overlaps(this.enemyUnits[i][12] * this.cellSizes[0][4] + this.enemyUnits[i][14], this.enemyUnits[i][13] * this.cellSizes[0][5] + this.enemyUnits[i][15] - this.enemyUnits[i][17], this.enemyUnits[i][16], this.enemyUnits[i][17], this.blockers[j][12] * this.cellSizes[0][4], this.blockers[j][13] * this.cellSizes[0][5], this.blockers[j][16], this.blockers[j][17])) continue;
                            ++trapped;
                            break;
                        }
                    }
                }
                if (defeated + trapped == this.enemyUnits.length - 1) {
                    allCleared = true;
                }
                if (!allCleared) break;
                result = true;
            }
        }
        return result;
    }


    // Swaps neighbouring blocks of the given size; each pass grows the block size by one.
    private static short[] interleave(short[] values, int blockSize, int passes) {
        short[] current = new short[values.length];
        short[] result = new short[values.length];
        System.arraycopy(values, 0, current, 0, values.length);
        System.arraycopy(values, 0, result, 0, values.length);
        for (int i = 0; i < passes; ++i) {
            // Leftover values that do not fill a whole pair of blocks are not swapped.
            int end = current.length - current.length % (blockSize * 2);
            for (int j = 0; j < end; j += blockSize * 2) {
                for (int k = 0; k < blockSize; ++k) {
                    // With block size 2, [a, b, c, d] becomes [c, d, a, b]; the next pass uses
                    // block size 3, and for four values end is then 0, so nothing moves.
                    result[j + blockSize + k] = current[j + k];
                    result[j + k] = current[j + blockSize + k];
                }
            }
            ++blockSize;
            // Copying back makes each pass work on the result of the one before.
            for (int j = 0; j < result.length; ++j) {
                current[j] = result[j];
            }
        }
        return result;
    }


    // Splits the table's total into two random positive parts and picks one entry from each choice list.
    private static int[] pickSpawnParams(byte[][][] table, int index, int[] current) {
        Random random = new Random();
        // nextInt() % (total - 1) lies within ±(total - 2), so after abs and + 1 the first part
        // lies in 1..total-1; a total of 5 gives 1 to 4, with the second part 4 to 1.
        int first = Math.abs(random.nextInt() % (table[index][0][0] + 0 - 1)) + 1;
        int second = table[index][0][0] - first;
        // abs of the remainder stays below the list length, so it is a valid index.
        byte firstChoice = table[index][1][Math.abs(random.nextInt() % table[index][1].length)];
        byte secondChoice = table[index][2][Math.abs(random.nextInt() % table[index][2].length)];
        return new int[]{first, second, firstChoice, secondChoice};
    }


    /**
     * Collects every cell of layer 0 that can take a spawn, then mixes the order with interleave.
     * Because the mixing has no randomness, the same map always gives the same order. Returns null
     * when the game is stopped.
     */
    private short[] buildSpawnList(short[] previous, int stageId) {
        if (GameBase.isStopped()) {
            return null;
        }
        short[] candidates = new short[this.cellMap[0].length];
        for (int i = 0; i < this.cellMap[0].length; ++i) {
            candidates[i] = -1;
        }
        int count = 0;
        for (short s = 0; s < this.cellMap[0].length; s = (short)(s + 1)) {
            boolean blocked;
            int cellX = s % this.cellSizes[0][2] + this.cellSizes[0][0];
            int cellY = s / this.cellSizes[0][2] + this.cellSizes[0][1];
            // Stage 60 excludes the block x 4..11, y 5..11, and empty cells (-1) are always
            // skipped.
            if (stageId == 60 && cellX >= 4 && cellX <= 11 && cellY >= 5 && cellY <= 11 || this.cellMap[0][s] == -1) continue;
            // Only cells whose tile has flag byte 0 (every fourth byte of cellFlags[0]) are
            // candidates.
            byte cellFlag = this.cellFlags[0][this.cellMap[0][s] * 4];
            if (cellFlag == 0) {
                // A cell outside the region rectangle in cellSizes[1] is taken unless some
                // blocker's columns 0 and 1 equal its coordinates.
                if (this.cellSizes[1][0] > cellX || this.cellSizes[1][1] > cellY || this.cellSizes[1][0] + this.cellSizes[1][2] <= cellX || this.cellSizes[1][1] + this.cellSizes[1][3] <= cellY) {
                    blocked = false;
                    for (int i = 0; i < this.blockers.length; ++i) {
                        if (this.blockers[i][0] != cellX || this.blockers[i][1] != cellY) {
                            continue;
                        }
                        blocked = true;
                        break;
                    }
                    if (blocked) continue;
                    candidates[count] = s;
                    ++count;
                    continue;
                }
                // The region index is local to the rectangle: with origin (3, 4) and width 5, cell
                // (6, 6) gives 3 + 2 * 5 = 13.
                int regionIndex = cellX - this.cellSizes[1][0] + (cellY - this.cellSizes[1][1]) * this.cellSizes[1][2];
                // Inside the region, a cell is only used if layer 1 is empty there.
                if (this.cellMap[1][regionIndex] != -1) continue;
                blocked = false;
                for (int i = 0; i < this.blockers.length; ++i) {
                    if (this.blockers[i][0] != cellX || this.blockers[i][1] != cellY) {
                        continue;
                    }
                    blocked = true;
                    break;
                }
                if (blocked) continue;
                candidates[count] = s;
                ++count;
            }
        }
        short[] cells = new short[count];
        for (int i = 0; i < cells.length; ++i) {
            cells[i] = candidates[i];
        }
        // Six pair-swapping passes with block sizes 2 to 7, then one pass with quarter-length
        // blocks; for 8 cells the last pass swaps blocks of 2.
        short[] shuffled = GameScreen.interleave(cells, 2, 6);
        return GameScreen.interleave(shuffled, shuffled.length / 4, 1);
    }


    /**
     * Runs in two calls. The first call to see isWaveCleared marks waveFlags[1] with -1 and
     * starts a 10-step counter. The next call switches to state 25, resets the input mode and
     * flags, and sets a 25-step countdown.
     */
    private void updateState(int first, int second, short[][] units, int index) {
        if (this.waveFlags[1] == -1) {
            this.state = 25;
            this.input.setMode((byte)0);
            this.waveFlags[0] = 0;
            this.waveFlags[1] = 0;
            this.stepCounters[0] = 0;
            this.stepCounters[10] = 20;
            this.stepCounters[1] = 0;
            this.stepCounters[11] = 25;
        } else if (this.isWaveCleared(first, second, units, index)) {
            this.waveFlags[1] = -1;
            this.stepCounters[0] = 0;
            this.stepCounters[10] = 10;
        }
    }


    /**
     * Returns true when the unit's slot 25 has fallen to zero or below, and in that case also
     * marks the unit removed. On layouts whose first tile option is 1 it can also return true when
     * enough removed enemies stand on type-26 blockers. While phase2 is 0 only the lead enemy is
     * tested, and the method returns right after that test.
     */
    private boolean isWaveCleared(int stage, int slot, short[][] units, int unitIndex)
    {
        boolean cleared = false;
        if (units[unitIndex][25] <= 0)
        {
            units[unitIndex][11] = -1;
            cleared = true;
        }

        // Only layouts whose first option for this slot and stage is 1 use the exit rules; any
        // other layout depends on the health test alone.
        if (conditionTable[slot][stage][0] == 1)
        {
            if (phase2 == 0)
            {
                for (int b = 0; b < blockers.length; ++b)
                {
                    if (blockers[b][18] == 26)
                    {
                        // The unit's box starts at cell * cellSize + offset, and its top edge
                        // subtracts the height, so the box reaches upward from the unit's foot
                        // point. The blocker's box starts at its cell origin and ignores offsets.
                        if (Geometry.overlaps(enemyUnits[0][12] * cellSizes[0][4] + enemyUnits[0][14], enemyUnits[0][13] * cellSizes[0][5] + enemyUnits[0][15] - enemyUnits[0][17], enemyUnits[0][16], enemyUnits[0][17], blockers[b][12] * cellSizes[0][4], blockers[b][13] * cellSizes[0][5], blockers[b][16], blockers[b][17]))
                        {
                            // Reaching an exit fires event 2, returns to phase 1 and removes the
                            // lead enemy, but the return value still comes from the health test
                            // alone.
                            this.renderer.initState(2, units[unitIndex], this.viewport, this.attackMask, this.costs, this.cellSizes, units, this.activeBuffer);
                            phase2 = 1;
                            enemyUnits[0][11] = -1;
                            return cleared;
                        }
                    }
                }

                return cleared;
            }

            int deadCount = 0;

            // Starts at 1, so the lead enemy is never counted, although it still counts toward
            // enemyUnits.length in the threshold below.
            for (int e = 1; e < enemyUnits.length; ++e)
            {
                // An active enemy on an exit is removed and counted in counters2[3] but is not
                // added to deadCount on this call. It only counts on a later call, once it is
                // inactive and still overlapping.
                if (enemyUnits[e][11] != -1)
                {
                    for (int b = 0; b < blockers.length; ++b)
                    {
                        if (blockers[b][18] == 26 && Geometry.overlaps(enemyUnits[e][12] * cellSizes[0][4] + enemyUnits[e][14], enemyUnits[e][13] * cellSizes[0][5] + enemyUnits[e][15] - enemyUnits[e][17], enemyUnits[e][16], enemyUnits[e][17], blockers[b][12] * cellSizes[0][4], blockers[b][13] * cellSizes[0][5], blockers[b][16], blockers[b][17]))
                        {
                            ++this.counters2[3];
                            enemyUnits[e][11] = -1;
                            break;
                        }
                    }
                }
                else if (enemyUnits[e][11] == -1)
                {
                    for (int b = 0; b < blockers.length; ++b)
                    {
                        if (blockers[b][18] == 26)
                        {
                            if (Geometry.overlaps(enemyUnits[e][12] * cellSizes[0][4] + enemyUnits[e][14], enemyUnits[e][13] * cellSizes[0][5] + enemyUnits[e][15] - enemyUnits[e][17], enemyUnits[e][16], enemyUnits[e][17], blockers[b][12] * cellSizes[0][4], blockers[b][13] * cellSizes[0][5], blockers[b][16], blockers[b][17]))
                            {
                                ++deadCount;
                                break;
                            }
                        }
                    }
                }
            }

            // Integer division: with 10 enemy rows, 3 must be counted; with 2 rows the threshold
            // is 0, so this branch always returns true.
            if (deadCount >= enemyUnits.length / 3)
            {
                cleared = true;
            }
        }

        return cleared;
    }


    /**
     * Clears the unit's slots 20 and 21 and frees every active kind-4 marker on the board,
     * whichever unit spawned it.
     */
    private void clearUnitOrders(int unitIndex, short[][] units)
    {
        units[unitIndex][20] = -1;
        units[unitIndex][21] = -1;

        for (int i = 0; i < board.length; ++i)
        {
            if (board[i][11] != -1 && board[i][18] == 4)
            {
                board[i][11] = -1;
            }
        }

    }


    /**
     * Two paths. For kind 4 on a type-5 unit it scans for targets once per arming, guarded by
     * bytes[21]. Every other case charges a per-slot counter and fires a projectile when the
     * counter is full and the unit's action state (slot 28) is 1.
     */
    private void advanceAnimationFrame(int unitIndex, short[][] units, short[][] targets, byte[][] bytes, byte kind)
    {
        if (kind == 4 && units[unitIndex][23] == 5)
        {
            if (bytes[unitIndex][21] == 0 && units[unitIndex][28] == 1)
            {
                // ruleTable column 4 + facing; -2 means no animation entry, anything else raises
                // animation flag bytes[4] to 1.
                if (ruleTable[units[unitIndex][23]][4 + units[unitIndex][18]] != -2)
                {
                    bytes[unitIndex][4] = 1;
                }

                // Capacity comes from gridAA[unitIndex][2]; a capacity of 0 gives empty arrays, so
                // no targets are recorded.
                this.boardTiles[unitIndex] = new byte[gridAA[unitIndex][2]];
                short[] best = new short[gridAA[unitIndex][2]];

                for (int i = 0; i < best.length; ++i)
                {
                    this.boardTiles[unitIndex][i] = -1;
                    best[i] = -1;
                }

                // Keep the nearest enemies sorted by distance
                for (int i = 0; i < enemyUnits.length; ++i)
                {
                    // Only active enemies that inRange accepts against blockMap become candidates.
                    if (enemyUnits[i][11] != -1)
                    {
                        if (inRange(enemyUnits[i], this.viewport, 0))
                        {
                            for (int j = 0; j < best.length; ++j)
                            {
                                // Adds the absolute horizontal and vertical terms built from cell
                                // * size + offset; smaller values sort earlier.
                                int dist = Math.abs(playerUnits[unitIndex][12] * cellSizes[0][4] + playerUnits[unitIndex][14] - enemyUnits[i][12] * cellSizes[0][4] - enemyUnits[i][14]) + Math.abs(playerUnits[unitIndex][13] * cellSizes[0][5] + playerUnits[unitIndex][15] - enemyUnits[i][13] * cellSizes[0][5] - enemyUnits[i][15]);
                                if (best[j] == -1)
                                {
                                    best[j] = (short) dist;
                                    this.boardTiles[unitIndex][j] = (byte) i;
                                    break;
                                }

                                // Strict comparison, so ties keep the earlier enemy first. Example
                                // with capacity 3: distances 50, 30, 40 arrive in that order; 30
                                // shifts 50 to place 1, then 40 shifts 50 to place 2, leaving [30,
                                // 40, 50]. When the list is full, shifting drops the last entry.
                                if (best[j] > dist)
                                {
                                    for (int k = best.length - 2; k >= j; --k)
                                    {
                                        best[k + 1] = best[k];
                                        this.boardTiles[unitIndex][k + 1] = this.boardTiles[unitIndex][k];
                                    }

                                    best[j] = (short) dist;
                                    this.boardTiles[unitIndex][j] = (byte) i;
                                    break;
                                }
                            }
                        }
                    }
                }

                // Spawns a one-off effect at the unit's position into the bullets pool.
                EntityController.spawnProjectile(this.bullets, playerUnits[unitIndex][12], playerUnits[unitIndex][13], playerUnits[unitIndex][14], playerUnits[unitIndex][15], 12, 12, 1, 24, 1, 0, 0, -60, 10);
                // Set to 1 so the scan does not repeat until bytes[21] is back to 0.
                bytes[unitIndex][21] = 1;
            }
        }
        else
        {
            // The unit's slot 27 picks a charge slot: its counter sits at bytes[27 + 1] and its
            // limit ten places later. For slot 2 that is counter bytes[3] and limit bytes[13]. The
            // counter never passes its limit.
            if (bytes[unitIndex][units[unitIndex][27] + 1] < bytes[unitIndex][units[unitIndex][27] + 1 + 10])
            {
                ++bytes[unitIndex][units[unitIndex][27] + 1];
            }

            if (units[unitIndex][28] == 1 && bytes[unitIndex][units[unitIndex][27] + 1] == bytes[unitIndex][units[unitIndex][27] + 1 + 10])
            {
                if (kind == 4 && ruleTable[units[unitIndex][23]][4 + units[unitIndex][18]] != -2)
                {
                    bytes[unitIndex][4] = 1;
                }

                // Per-facing muzzle offsets: facings 0 and 1 shift x by 4, facings 2 and 3 shift y
                // by -7. They apply only when the charge slot is 2.
                int[][] offsets = {{4, 0}, {4, 0}, {0, -7}, {0, -7}};
                int offsetX = 0;
                int offsetY = 0;
                if (units[unitIndex][27] == 2)
                {
                    offsetX = offsets[units[unitIndex][18]][0];
                    offsetY = offsets[units[unitIndex][18]][1];
                }

                // Kind 4 passes the unit type's unitStats entry 1 as an extra value; other kinds
                // pass 0.
                this.renderer.spawnHitbox(units[unitIndex][12], units[unitIndex][13], units[unitIndex][14], units[unitIndex][15], (short) (byte) units[unitIndex][27], units[unitIndex][16], units[unitIndex][17], (byte) units[unitIndex][18], (short) (byte) units[unitIndex][26], (short) kind, kind == 4 ? (short) this.unitStats[units[unitIndex][23]][1] : (short) 0, targets, this.attackMask, offsetX, offsetY);
                // Emptying the counter and setting slot 28 to -1 makes each full charge fire only
                // once.
                bytes[unitIndex][units[unitIndex][27] + 1] = 0;
                units[unitIndex][28] = -1;
            }
        }

    }


    /**
     * Fires the unit's type-specific action once slot 4 of its targets row has reached slot 0
     * while the action state (slot 28) is 2. Afterwards it always empties that counter and the
     * matching actors charge slot, even for types 5 and above, which do nothing else.
     */
    private void triggerUnitAction(int unitIndex, short[][] units, short[][] targets)
    {
        if (units[unitIndex][28] == 2 && targets[unitIndex][4] == targets[unitIndex][0])
        {
            // ruleTable column 8 + facing; any value other than -2 sets animation flag actors[4]
            // to 2.
            if (ruleTable[units[unitIndex][23]][8 + units[unitIndex][18]] != -2)
            {
                actors[unitIndex][4] = 2;
            }

            switch (units[unitIndex][23])
            {
                case 0:
                    // Offsets indexed by facing: 5 px along x for facings 0/1, -4 px along y for
                    // facings 2/3.
                    int[][] offsets = {{5, 0}, {5, 0}, {0, -4}, {0, -4}};
                    this.renderer.spawnHitbox(units[unitIndex][12], units[unitIndex][13], units[unitIndex][14], units[unitIndex][15], (short) 3, units[unitIndex][16], units[unitIndex][17], (byte) units[unitIndex][18], (short) 80, (short) 4, (short) 0, this.bulletSprites, this.attackMask, offsets[units[unitIndex][18]][0], offsets[units[unitIndex][18]][1]);
                    break;
                case 1:
                    // Gives every active enemy the value in targets slot 3 as its order (slot 20)
                    // and a marker above it; updateUnitBrain skips enemies whose slot 20 is 0 or
                    // more.
                    for (int i = 0; i < enemyUnits.length; ++i)
                    {
                        if (enemyUnits[i][11] != -1)
                        {
                            enemyUnits[i][20] = targets[unitIndex][3];
                            EntityController.spawnSprite(board, enemyUnits[i][12], enemyUnits[i][13], enemyUnits[i][14], enemyUnits[i][15], 12, -12, 6, 1, 3, i, targets[unitIndex][3]);
                        }
                    }
                    break;
                case 2:
                    // Slot 29 is what updateUnitBrain reads for a type-2 player when it decides
                    // whether enemies may pick a random value.
                    units[unitIndex][29] = targets[unitIndex][1];
                    break;
                case 3:
                    clearUnitOrders(unitIndex, units);
                    break;
                case 4:
                    // Stores targets slot 1 in the unit's slot 22 and spawns a marker at the
                    // unit's position tagged with its own index.
                    units[unitIndex][22] = targets[unitIndex][1];
                    EntityController.spawnSprite(board, units[unitIndex][12], units[unitIndex][13], units[unitIndex][14], units[unitIndex][15], 12, 0, 0, 1, 4, unitIndex, targets[unitIndex][1]);
            }

            targets[unitIndex][4] = 0;
            actors[unitIndex][units[unitIndex][27] + 1] = 0;
        }

    }


    // Builds one move entry per fourth byte of the source row and fills the fixed direction sets
    private byte[][] buildMoveTable(byte[][] tiles, byte[][] source)
    {
        // source[1] is read in groups of four and only the first byte of each group is used; a
        // length of 10 gives 2 moves, and trailing bytes are ignored.
        byte[][] moves = new byte[source[1].length / 4][6];

        int i;
        for (i = 0; i < moves.length; ++i)
        {
            moves[i][0] = source[1][i * 4];
            // Entries 1 to 5 default to -1, meaning no option, for kinds the passes below do not
            // handle.
            moves[i][1] = -1;
            moves[i][2] = -1;
            moves[i][3] = -1;
            moves[i][4] = -1;
            moves[i][5] = -1;
        }

        for (i = 0; i < moves.length; ++i)
        {
            // Kinds 1, 2 and 3 can't overlap, so the order of these three passes does not change
            // the result.
            if (moves[i][0] == 3)
            {
                moves[i][5] = 2;
            }
        }

        for (i = 0; i < moves.length; ++i)
        {
            if (moves[i][0] == 2)
            {
                moves[i][2] = 1;
                moves[i][5] = 2;
            }
        }

        for (i = 0; i < moves.length; ++i)
        {
            if (moves[i][0] == 1)
            {
                moves[i][5] = 1;
            }
        }

        // Fixed direction sets; set 2, {2, 3}, is the one updateMobileUnits hands to movement.
        // directionOptions must already be allocated by initializeState.
        this.directionOptions[0] = new byte[3];
        this.directionOptions[0][0] = 1;
        this.directionOptions[0][1] = 2;
        this.directionOptions[0][2] = 3;
        this.directionOptions[1] = new byte[2];
        this.directionOptions[1][0] = 1;
        this.directionOptions[1][1] = 3;
        this.directionOptions[2] = new byte[2];
        this.directionOptions[2][0] = 2;
        this.directionOptions[2][1] = 3;
        return moves;
    }


    /**
     * Rebuilds waveFlags[0] as the OR of conditionBits for every tile option of the current level at
     * this slot; options {1, 3} give conditionBits[1] | conditionBits[3]. An empty option list leaves 0.
     * waveFlags[1] is always left at 0.
     */
    private void computeTileMask(int slot)
    {
        this.waveFlags[0] = 0;
        this.waveFlags[1] = 0;

        for (int i = 0; i < this.conditionTable[this.selected][slot].length; ++i)
        {
            this.waveFlags[0] |= this.conditionBits[this.conditionTable[this.selected][slot][i]];
        }

    }


    private void initializeState()
    {
        // A single player row; every slot starts at -1, so the unit is inactive until filled.
        this.playerUnits = new short[1][30];

        int i;
        int j;
        for (i = 0; i < this.playerUnits.length; ++i)
        {
            for (j = 0; j < this.playerUnits[i].length; ++j)
            {
                this.playerUnits[i][j] = -1;
            }
        }

        // 30 moving sprites, each paired with a state byte in bytesF; -1 in both marks a free
        // entry that is also ready to move.
        this.bulletSprites = new short[30][25];
        this.bytesF = new byte[30];

        for (i = 0; i < 30; ++i)
        {
            this.bulletSprites[i][11] = -1;
            this.bytesF[i] = -1;
        }

        this.board = new short[30][21];

        for (i = 0; i < this.board.length; ++i)
        {
            this.board[i][11] = -1;
        }

        this.doorSprites = new short[10][22];

        for (i = 0; i < this.doorSprites.length; ++i)
        {
            this.doorSprites[i][11] = -1;
        }

        this.bullets = new short[10][22];

        for (i = 0; i < this.bullets.length; ++i)
        {
            this.bullets[i][11] = -1;
        }

        this.foregroundTiles = new short[30][20];

        for (i = 0; i < this.foregroundTiles.length; ++i)
        {
            this.foregroundTiles[i][11] = -1;
        }

        // One row of 14 shorts, all -1.
        this.viewport = new short[1][14];

        for (i = 0; i < this.viewport.length; ++i)
        {
            for (j = 0; j < this.viewport[i].length; ++j)
            {
                this.viewport[i][j] = -1;
            }
        }

        this.costs = new short[4];
        this.bufferA = new byte[2];
        this.layerFlags = new int[5];
        this.directionOptions = new byte[3][];
        this.actors = new byte[1][22];

        for (i = 0; i < this.actors.length; ++i)
        {
            for (j = 0; j < this.actors[i].length; ++j)
            {
                this.actors[i][j] = 0;
            }
        }

        // Only row 1 of gridA is zeroed, so gridA needs at least two rows when this runs.
        for (i = 0; i < this.gridA[1].length; ++i)
        {
            this.gridA[1][i] = 0;
        }

        // One row whose array advanceAnimationFrame creates on its first target scan.
        this.boardTiles = new byte[1][];
        this.gridAA = new short[1][5];
        this.hudBuffer = new Messenger();
        this.activeBuffer = new Messenger(1);
        // Every call starts over at level 0.
        this.selected = 0;
    }


    /**
     * Steps every active sprite with step 2 and the direction set {2, 3}. The board tables are
     * passed in fixed places: cellSizes acts as the move table, whose row 0 entries 4 and 5 are
     * the cell size, and attackMask as the limits, whose entries 0 and 1 are the last column and
     * row.
     */
    private void updateMobileUnits()
    {
        for (int i = 0; i < this.bulletSprites.length; ++i)
        {
            if (this.bulletSprites[i][11] != -1)
            {
                this.updateUnitMovement(i, this.bulletSprites, this.bytesF, this.cellSizes, this.cellFlags, this.cellMap, this.attackMask, this.directionOptions[2], (byte) 2);
            }
        }

    }


    /**
     * Works only while the unit's state byte is -1. result[0..3] are the distances per direction
     * and result[4] = 1 means the move finished. Only the component matching the unit's facing is
     * applied: 0 decreases y, 1 increases y, 2 decreases x, 3 increases x.
     */
    private void updateUnitMovement(int unitIndex, short[][] units, byte[] states, byte[][] moves, byte[][] counters, byte[][] frames, byte[] unitFlags, byte[] dirs, byte step)
    {
        if (states[unitIndex] == -1)
        {
            int[] result = new int[5];
            // Speed comes from slot 19: a value of 8 gives 8 / 2 - 1 = 3.
            int speed = units[unitIndex][19] / 2 - 1;
            if (result[4] == 0)
            {
                result = this.moveSolver.computeMove(units[unitIndex][12], units[unitIndex][13], units[unitIndex][14], units[unitIndex][15], units[unitIndex][16], units[unitIndex][17], units[unitIndex][18], (short) speed, moves, counters, frames, dirs, step, this.moveOptionsA, this.hudBuffer);
            }

            if (result[4] == 0)
            {
                // Collision resolution runs only when the solver left result[4] at 0, so a
                // finished solver move skips it.
                result = this.renderer.chooseAction(units, unitIndex, 2, units[unitIndex][19], units[unitIndex][18], this.mainUnitStates, this.playerUnits, this.enemyUnits, units, this.bossRows, this.blockers, this.doorSprites, this.gridAB, moves, unitFlags, this.effectBuffer, this.actors, this.aiTimers, this.aiStates);
            }

            int[] delta = new int[5];

            int i;
            for (i = 0; i < result.length; ++i)
            {
                delta[i] = result[i];
            }

            // Called before the position changes, so the unit still moves by this frame's delta
            // even after it is marked ready.
            if (delta[4] == 1)
            {
                this.setUnitReady(unitIndex, states);
            }

            switch (units[unitIndex][18])
            {
                case 0:
                    units[unitIndex][15] -= delta[0];
                    break;
                case 1:
                    units[unitIndex][15] += delta[1];
                    break;
                case 2:
                    units[unitIndex][14] -= delta[2];
                    break;
                case 3:
                    units[unitIndex][14] += delta[3];
            }

            snapToCell(units[unitIndex], moves[0][5], moves[0][4]);
            // Stop the unit at the edges of the board
            if (units[unitIndex][12] * moves[0][4] + units[unitIndex][14] >= unitFlags[0] * moves[0][4])
            {
                units[unitIndex][12] = (short) unitFlags[0];
                units[unitIndex][14] = 0;
                units[unitIndex][23] = 0;
                resetUnitState(unitIndex, states);
            }
            else if (units[unitIndex][12] * moves[0][4] + units[unitIndex][14] <= 0)
            {
                units[unitIndex][12] = 0;
                units[unitIndex][14] = 0;
                units[unitIndex][23] = 0;
                resetUnitState(unitIndex, states);
            }
            else if (units[unitIndex][13] * moves[0][5] + units[unitIndex][15] >= unitFlags[1] * moves[0][5])
            {
                units[unitIndex][13] = (short) unitFlags[1];
                units[unitIndex][15] = 0;
                units[unitIndex][23] = 0;
                resetUnitState(unitIndex, states);
            }
            else if (units[unitIndex][13] * moves[0][5] + units[unitIndex][15] <= 0)
            {
                units[unitIndex][13] = 0;
                units[unitIndex][15] = 0;
                units[unitIndex][23] = 0;
                resetUnitState(unitIndex, states);
            }

        }
    }


    /**
     * While paused the state stays -1, so the unit stays eligible for movement on the next frame.
     * Otherwise it uses up moveSolver.pendingFlag: state 3 if it was 1, state 1 if not.
     */
    private void setUnitReady(int unitIndex, byte[] states)
    {
        Object emptyRef = null;
        if (GameBase.isPaused())
        {
            return;
        }
        if (moveSolver.pendingFlag == 1)
        {
            states[unitIndex] = 3;
            moveSolver.pendingFlag = 0;
        }
        else
        {
            states[unitIndex] = 1;
        }
    }


    /**
     * Always sets state 1 and, unlike setUnitReady, ignores the pause and pendingFlag.
     */
    private static void resetUnitState(int unitIndex, byte[] states)
    {
        states[unitIndex] = 1;
    }


    /**
     * Sets every state to -1, which makes every unit eligible for updateUnitMovement again.
     */
    private static void clearStates(byte[] states)
    {
        for (int i = 0; i < states.length; ++i)
        {
            states[i] = -1;
        }

    }


    /**
     * Acts only for units whose slot 25 is above 0, and only when the wait counter actors[6]
     * equals its limit actors[16]. Otherwise it counts one more tick and clears slot 7. When it
     * acts, a pending direction in slot 19 that differs from the facing turns the unit without
     * moving it. A matching direction moves the unit through applyAiMoves, and the blocker it
     * lands on is then handled.
     */
    private void updateUnitAi(short[][] units, byte[][] bytes, byte[][] bytes1, byte[][] bytes2, byte[] bytes3, byte[] bytes4, int unitIndex, byte kind)
    {
        if (units[unitIndex][25] > 0)
        {
            if (this.actors[unitIndex][6] == this.actors[unitIndex][16])
            {
                if (units[unitIndex][19] != units[unitIndex][18] && units[unitIndex][19] != -1)
                {
                    units[unitIndex][18] = units[unitIndex][19];
                    this.actors[unitIndex][4] = 0;
                }
                else if (units[unitIndex][19] != -1)
                {
                    units[unitIndex] = applyAiMoves(units[unitIndex], units[unitIndex][12], units[unitIndex][13], units[unitIndex][14], units[unitIndex][15], units[unitIndex][16], units[unitIndex][17], units[unitIndex][18], units[unitIndex][24], bytes, bytes1, bytes2, bytes4, kind, this.moveOptionsA, this.gridAB, bytes3, this.hudBuffer);
                }

                int hitboxIndex = 0;
                Object emptyRef = null;
                int[] hit;
                // Entry 5 of the findBlocker result is the blocker index, or -1 when there is
                // none.
                int blockerIndex = (hit = EntityController.findNearestTarget(units[unitIndex][16], units[unitIndex][17], units[unitIndex][18], units[unitIndex][24], units[unitIndex], this.blockers, bytes))[5];
                // Both are zeroed, so the next call passes the wait check again unless actors[16]
                // is changed first.
                this.actors[unitIndex][6] = 0;
                this.actors[unitIndex][16] = 0;

                if (blockerIndex != -1)
                {
                    // A type-8 blocker whose slot 20 is not -1 ends processing here.
                    if (blockers[blockerIndex][18] == 8 && blockers[blockerIndex][20] != -1)
                    {
                        return;
                    }

                    // Teleporter: move the unit onto a randomly chosen other teleporter
                    if (blockers[blockerIndex][18] == 10 && blockers[blockerIndex][20] == 0)
                    {
                        // The effect is shown only while flags2[10] is not 1.
                        if (this.flags2[10] != 1)
                        {
                            this.showEffect(10);
                        }

                        // Holds the indices of every type-10 blocker except the one entered.
                        int[] teleporters = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
                        int count = 0;

                        for (int k = 0; k < this.blockers.length; ++k)
                        {
                            if (this.blockers[k][18] == 10 && k != blockerIndex)
                            {
                                teleporters[count] = k;
                                ++count;
                            }
                        }

                        Random random = new Random();
                        // Gives a value from 0 to count - 1; with three other teleporters, 0, 1 or
                        // 2.
                        int pick = Math.abs(random.nextInt() % (count - 1 + 0 + 1));
                        units[unitIndex][12] = blockers[teleporters[pick]][12];
                        // The unit lands one row below the chosen teleporter at its cell origin.
                        // The byte cast wraps rows above 127.
                        units[unitIndex][13] = (short) (byte) (blockers[teleporters[pick]][13] + 1);
                        units[unitIndex][14] = 0;
                        units[unitIndex][15] = 0;
                        this.renderer.initState(2, units[unitIndex], this.viewport, bytes3, this.costs, bytes, units, this.activeBuffer);
                        // Both ends get 50 in slot 20, so neither one teleports again until that
                        // slot is back to 0.
                        this.blockers[blockerIndex][20] = 50;
                        this.blockers[teleporters[pick]][20] = 50;
                    }
                }
            }
            else
            {
                units[unitIndex][7] = -1;
                ++this.actors[unitIndex][6];
            }
        }

    }


    /**
     * Runs only for active enemies without an order (slot 20 below 0), and only when the wait
     * timer aiTimers[row][6] has reached aiTimers[row][16]. It picks a random value for slot 28,
     * chooses a direction by one of three rules, moves the enemy through applyAiMoves and restarts
     * the timer.
     */
    private void updateUnitBrain(short[] unit, byte[][] bytes, byte[][] bytes1, byte[][] bytes2, byte[] bytes3, byte[] bytes4, byte row, byte col)
    {
        if (unit[11] != -1)
        {
            Random random = new Random();
            if (unit[20] < 0)
            {
                if (this.aiTimers[row][6] == this.aiTimers[row][16])
                {
                    Object emptyRef = null;
                    long zeroTime = 0L;
                    Object emptyRef2 = null;
                    // Seeding with the row plus the current time gives different rows different
                    // sequences in the same frame.
                    random.setSeed(row + GameBase.currentTime());
                    // A random value 0 to 15 is drawn only for enemies without a slot-21 target
                    // and not of type 2, while the player is not type 2 with slot 29 set and the
                    // player's actors entries 9 and 19 match. Otherwise slot 28 is -1.
                    if (unit[21] < 0 && unit[23] != 2 && (this.playerUnits[this.playerIndex][23] != 2 || this.playerUnits[this.playerIndex][29] == 0) && this.actors[this.playerIndex][9] == this.actors[this.playerIndex][19])
                    {
                        unit[28] = (byte) Math.abs(random.nextInt() % 16);
                    }
                    else
                    {
                        unit[28] = -1;
                    }

                    if (unit[21] >= 0)
                    {
                        // With a target, the facing turns 0 to 1 to 2 to 3 and back to 0.
                        // Resetting the timer to its limit minus 2 gives a turn every third call:
                        // with a limit of 6 it goes 4, 5, 6 and then turns.
                        if (this.aiTimers[row][9] == this.aiTimers[row][19])
                        {
                            if (unit[19] == 3)
                            {
                                unit[19] = 0;
                                unit[18] = unit[19];
                            }
                            else
                            {
                                ++unit[19];
                                unit[18] = unit[19];
                            }

                            this.aiTimers[row][9] = (byte) (this.aiTimers[row][19] - 2);
                        }
                        else
                        {
                            ++this.aiTimers[row][9];
                        }
                    }
                    else if (unit[30] != -1 && unit[30] != 3 && unit[30] != 1)
                    {
                        // Only a slot-30 value of 2 does anything here; other values leave the
                        // direction alone.
                        if (unit[30] == 2)
                        {
                            unit[28] = 0;
                            if (actorTargets[row][2] == 0)
                            {
                                // Cycle the direction 0 -> 3 -> 1 -> 2 -> 0, skipping the stored one
                                if (this.actorTargets[row][1] == 0)
                                {
                                    this.actorTargets[row][1] = 3;
                                }
                                else if (this.actorTargets[row][1] == 3)
                                {
                                    this.actorTargets[row][1] = 1;
                                }
                                else if (this.actorTargets[row][1] == 1)
                                {
                                    this.actorTargets[row][1] = 2;
                                }
                                else
                                {
                                    this.actorTargets[row][1] = 0;
                                }

                                if (this.actorTargets[row][0] == this.actorTargets[row][1])
                                {
                                    if (this.actorTargets[row][1] == 0)
                                    {
                                        this.actorTargets[row][1] = 3;
                                    }
                                    else if (this.actorTargets[row][1] == 3)
                                    {
                                        this.actorTargets[row][1] = 1;
                                    }
                                    else if (this.actorTargets[row][1] == 1)
                                    {
                                        this.actorTargets[row][1] = 2;
                                    }
                                    else
                                    {
                                        this.actorTargets[row][1] = 0;
                                    }
                                }

                                unit[19] = (short) this.actorTargets[row][1];
                                unit[18] = unit[19];
                            }
                            else
                            {
                                // When the stored flag is nonzero, the reverse of the current
                                // direction (0 with 1, 2 with 3) is remembered as the one to skip.
                                if (unit[19] == 0 || unit[19] == 2)
                                {
                                    this.actorTargets[row][0] = (byte) (unit[19] + 1);
                                }

                                if (unit[19] == 1 || unit[19] == 3)
                                {
                                    this.actorTargets[row][0] = (byte) (unit[19] - 1);
                                }
                            }
                        }
                    }
                    else if (this.aiTimers[row][9] == this.aiTimers[row][19])
                    {
                        unit[19] = (byte) Math.abs(random.nextInt() % 4);
                        unit[18] = unit[19];
                        this.aiTimers[row][9] = 0;
                    }
                    else
                    {
                        ++this.aiTimers[row][9];
                    }

                    short[] moved = applyAiMoves(unit, unit[12], unit[13], unit[14], unit[15], unit[16], unit[17], unit[18], unit[24], bytes, bytes1, bytes2, bytes4, col, this.moveOptionsA, this.gridAB, bytes3, this.hudBuffer);
                    // When the move reports 2 in slot 30, its direction and that direction's
                    // layerFlags value are stored for the next decision. A nonzero flag also
                    // stores the reverse direction to skip.
                    if (moved[30] == 2)
                    {
                        if (this.layerFlags[moved[19]] != 0)
                        {
                            if (moved[19] == 0 || moved[19] == 2)
                            {
                                this.actorTargets[row][0] = (byte) (moved[19] + 1);
                            }

                            if (moved[19] == 1 || moved[19] == 3)
                            {
                                this.actorTargets[row][0] = (byte) (moved[19] - 1);
                            }
                        }

                        this.actorTargets[row][1] = (byte) moved[19];
                        this.actorTargets[row][2] = (byte) this.layerFlags[moved[19]];
                    }

                    // Zeroing both ends means the next call passes the wait check again unless
                    // aiTimers[row][16] is raised first.
                    this.aiTimers[row][6] = 0;
                    this.aiTimers[row][16] = 0;
                }
                else
                {
                    ++this.aiTimers[row][6];
                }
            }
        }

    }



  /*
   * Runs per-frame logic for units stored as short rows with fixed slots: [11] is -1 for a free
   * slot, [12]/[13] are the whole cell column and row, [14]/[15] are sub-cell offsets, [18]/[19]
   * hold a direction, [20]/[21] a velocity and [22] a value that is checked against zero and passed
   * on contact. Actors step on a counter cadence held in byte rows, are renormalized into cells and
   * clamped to a bounded area. A behavior routine picks attack modes from cooldowns and fills free
   * slots of pooled arrays. Those pools are then moved and tested for overlap with the current
   * player unit. Per-slot marks in a byte array tell removeDead which slots to free.
   */
    /**
     * Returns at once for a free slot. Otherwise counter [6] rises by one per call until it equals
     * [16]; only then does the actor move, and both are reset to 0, so later calls act every time
     * unless [16] is raised again.
     */
    private void advanceActor(short[] unit, byte[][] stats, byte[] targetSize, int index) {
        if (unit[11] == -1)  return;

        if (aiStates[index][6] == aiStates[index][16]) {
            // The heading is re-picked only when counter [9] reaches [19]. The switch below moves
            // only for 0 (up) or 1 (down); any other value leaves the offset unchanged.
            if (aiStates[index][9] == aiStates[index][19]) {
                unit[19] = (short) (byte) Geometry.abs(Geometry.random() % 2);
                unit[18] = unit[19];
                aiStates[index][9]=0;
            } else {
                aiStates[index][9]++;
            }

            switch (unit[18]) {
                case 0:// up
                    // Speed [21] is added to the vertical sub-cell offset, which snapToCell then
                    // carries into whole rows.
                    unit[15] -= unit[21];
                    break;
                case 1:// down
                    unit[15] += unit[21];
                    break;
            }

            // stats[0][5] and stats[0][4] act as cell height and width, so both must be non-zero.
            snapToCell(unit, stats[0][5], stats[0][4]);
            // clamp horizontal
            if (unit[12] * 24 + unit[14] >= (targetSize[0]-1) * 24) {
                unit[12] = (short) (targetSize[0]-1);
                unit[14] = 0;
            } else if (unit[12] * 24 + unit[14] <= 0) {
                unit[12] = 0;
                unit[14] = 0;
            }

            // clamp vertical
            if (unit[13] * 24 + unit[15] >= targetSize[1] * 24) {
                unit[13] = (short) targetSize[1];
                unit[15] = 0;
            } else if (unit[13] * 24 + unit[15] <= 24) {
                unit[13] = 1;
                unit[15] = 0;
            }

            // update effect rows
            if (effectRows != null) {
                short[][] offsets = {{(short) (unit[12]-1), (short) (unit[13]-2)},
                                     {(short) (unit[12]-1), (short) (unit[13]+1)},
                                     {(short) (unit[12]+3), (short) (unit[13]-2)},
                                     {(short) (unit[12]+3), (short) (unit[13]+1)}};
                for (int i = 0; i < effectRows.length; i++) {
                    if (effectRows[i][11] == 1) {
                        effectRows[i][12] = offsets[i][0];
                        effectRows[i][13] = offsets[i][1];
                        effectRows[i][14] = unit[14];
                        effectRows[i][15] = unit[15];
                    }
                }
            }
            aiStates[index][6] = 0;
            aiStates[index][16] = 0;
        } else {
            aiStates[index][6]++;
        }
    }


    /**
     * Gets per-direction steps from moveSolver, falling back to computeBlockedMoves when element
     * [4] of the first result is 0. It then turns the unit, steps it, renormalizes and clamps it,
     * and returns the same array it was given, changed in place.
     */
    private short[] applyAiMoves(short[] unit,
                                 int offCol, int offRow,
                                 int cellH, int cellW,
                                 int cellCol, int cellRow,
                                 int cellHndex, int cellWndex,
                                 byte[][] costTable, byte[][] dirTable,
                                 byte[][] indexTable, byte[] opt,
                                 byte flags, byte[][] coordTable,
                                 short[][] paramTable, byte[] booleanFlags,
                                 Messenger flipFlags) {

        int[] move = new int[5];
        if (move[4] == 0) {
            move = moveSolver.computeMove((short) offCol, (short) offRow, (short) cellH, (short) cellW,
                    (short) cellCol, (short) cellRow, (short) cellHndex, (short) cellWndex,
                    costTable, dirTable, indexTable, opt, flags, coordTable, flipFlags);
        }
        if (move[4] == 0) {
            int[] move2 = moveSolver.computeBlockedMoves((short) offCol, (short) offRow, (short) cellH, (short) cellW,
                    (short) cellCol, (short) cellRow, (short) cellHndex, (short) cellWndex,
                    paramTable, costTable, booleanFlags);
            // Copied element by element into move, so move2 must have at least five entries.
            for (int i = 0; i < move.length; i++) {
                move[i] = move2[i];
            }
        }

        // Stored in the field so that the clamp steps below can zero the blocked direction for the
        // caller to read.
        for (int i = 0; i < move.length; i++) {
            layerFlags[i] = move[i];
        }


        // A vertical heading (0 or 1) switches to horizontal when a left or right step exists,
        // preferring left; a horizontal heading switches to vertical, preferring up. For example,
        // heading 0 with layerFlags {3,0,0,2,1} becomes 3, and the offset [14] grows by 2.
        if (unit[19] == 0) {
            if (layerFlags[2] != 0) {
                unit[19] = 2;
                unit[18] = 2;
            } else if (layerFlags[3] != 0) {
                unit[19] = 3;
                unit[18] = 3;
            }
        } else if (unit[19] == 1) {
            if (layerFlags[2] != 0) {
                unit[19] = 2;
                unit[18] = 2;
            } else if (layerFlags[3] != 0) {
                unit[19] = 3;
                unit[18] = 3;
            }
        } else if (unit[19] == 2) {
            if (layerFlags[0] != 0) {
                unit[19] = 0;
                unit[18] = 0;
            } else if (layerFlags[1] != 0) {
                unit[19] = 1;
                unit[18] = 1;
            }
        } else if (unit[19] == 3) {
            if (layerFlags[0] != 0) {
                unit[19] = 0;
                unit[18] = 0;
            } else if (layerFlags[1] != 0) {
                unit[19] = 1;
                unit[18] = 1;
            }
        }

        switch (unit[18]) {
            case 0:// up
                unit[15] -= layerFlags[0];
                break;
            case 1:// down
                unit[15] += layerFlags[1];
                break;
            case 2:// left
                unit[14] -= layerFlags[2];
                break;
            case 3:// right
                unit[14] += layerFlags[3];
                break;
        }
        // Here the cell size comes from costTable[0][5] and costTable[0][4].
        snapToCell(unit, costTable[0][5], costTable[0][4]);

        // clamp horizontal
        if (unit[12] * 24 + unit[14] >= (booleanFlags[0]-1) * 24) {
            unit[12] = (short) (booleanFlags[0]-1);
            unit[14] = 0;
            layerFlags[3] = 0;
        } else if (unit[12] * 24 + unit[14] <= 0) {
            unit[12] = 0;
            unit[14] = 0;
            layerFlags[2] = 0;
        }

        // clamp vertical
        if (unit[13] * 24 + unit[15] >= booleanFlags[1] * 24) {
            unit[13] = (short) booleanFlags[1];
            unit[15] = 0;
            layerFlags[1] = 0;
        } else if (unit[13] * 24 + unit[15] <= 24) {
            unit[13] = 1;
            unit[15] = 0;
            layerFlags[0] = 0;
        }

        return unit;
    }

    /**
     * Folds sub-cell offsets into whole cells. With originX 24, column 3 and offset 30 give a
     * total of 102, which becomes column 4 and offset 6. Java division truncates toward zero, so a
     * total of -5 stays as column 0 and offset -5. A zero origin throws ArithmeticException.
     */
    private static void  snapToCell(short[] unit,  byte originY, byte originX) {
        // carry the sub-cell offsets over into whole cells
        short cellCol = (short) ((unit[12] * originX + unit[14]) / originX);
        short  cellOffset = (short) ((unit[12] * originX + unit[14]) % originX);

        unit[12] = cellCol;
        unit[14] = cellOffset;

        short cellId = (short) ((unit[13] * originY + unit[15]) / originY);
        short cellSlot = (short) ((unit[13] * originY + unit[15]) % originY);
        unit[13] = cellId;
        unit[15] = cellSlot;
    }


    /**
     * Acts only while [22] is positive and counter [6] equals [16]. actorM[i][4] is the current
     * mode (0 is idle), [8] is a phase, and [0] and [1] are cooldowns. The parameter layerA
     * shadows the field; this.layerA names the field.
     */
    private void runBehavior(byte[][] actorM, int i, short[][] layerA) {
        short[][] fire = {{0, 1, 4, 5, 6, 13}, {7, 8, 10, 11, 12, 14}};
        if (layerA[i][22] > 0) {
            if (actorM[i][6] == actorM[i][16]) {
                if (actorM[i][4] == 0) {
                    // The phase steps 0 to 1 or 2 to 3 once [22] drops below half of
                    // bossSpawns[0][3] (integer division, so with 100 the threshold is 50). Phases
                    // 1 and 3 are never raised again here.
                    if (actorM[i][8] == 1 ||
                            actorM[i][8] == 3)     {
                    } else if (layerA[i][22] < bossSpawns[0][3] / 2) {
                        actorM[i][8]++;
                    }
                }

                if (actorM[i][4] == 0) {
                    // In phases 0 and 1, a ready cooldown [1] starts mode 1 with the radial burst
                    // and reloads [1] to 50. In phases 2 and 3 it starts mode 2, reloads [1] to
                    // 120 and lowers the phase by 2, so 3 becomes 1.
                    if (actorM[i][8] == 0 ||
                            actorM[i][8] == 1) {
                        if (actorM[i][1] == 0) {
                            actorM[i][4] = 1;
                            layerA[i][1] = 0;
                            layerA[i][8] = 0;
                            actorM[i][1] = 50;
                            spawnRadialShots();
                        }
                    } else if (actorM[i][8] == 2 ||
                            actorM[i][8] == 3) {
                        if (actorM[i][1] == 0) {
                            actorM[i][4] = 2;
                            layerA[i][1] = 0;
                            layerA[i][8] = 0;
                            actorM[i][1] = 120;
                            actorM[i][8] -= 2;
                        }
                    }
                }

                if (actorM[i][4] == 0) {
                    // If the actor is still idle, phases 0 and 1 try mode 3 on cooldown [0] and
                    // then return either way. Phase 3 instead fires one of three random spawns.
                    if (actorM[i][8] == 0 ||
                            actorM[i][8] == 1) {
                        if (actorM[i][0] == 0) {
                            actorM[i][4] = 3;
                            layerA[i][1] = 0;
                            layerA[i][8] = 0;
                            actorM[i][0] = 60;
                        }
                        return;
                    } else if (actorM[i][8] == 3) {
                        if (actorM[i][0] == 0) {
                            // A result of 0 or 1 picks the first two branches; any other value
                            // takes the last one.
                            int a = Geometry.random() % 3;
                            if (a == 0)
                                EntityController.spawnSeeker(layerC, (byte) (layerA[i][12] + 1), (byte) (layerA[i][13] - 1), (byte) 0, (byte) 0, cellSizes);
                            else if (a == 1)
                                spawnRadialShots();
                            else
                                spawnEntity(this.layerA, (byte) (layerA[i][12] + 1), (byte) (layerA[i][13] - 1), (byte) 0, (byte) 0);
                            // This reload applies to all three random choices.
                            actorM[i][0] = 50;
                        }
                    }
                }
            }
        }
    }


  /**
   * Fills only the first free slot; when every slot is in use, nothing is spawned. The new entry
   * is 12 by 12, has 40 in [22], and speed [18] is a third of cellSizes[0][4], so a width of 24
   * gives 8.
   */
  private void spawnEntity(short[][] layerA, byte syncInterval, byte currentTime, byte  eaten, byte lastEatenTime ) {
        for (int i = 0; i < layerA.length; i++) {

            if (layerA[i][11] == -1) {
                layerA[i][11] = 1;
                layerA[i][0] = 1;
                layerA[i][5] = 5;
                layerA[i][6] = 0;
                layerA[i][7] = 0;
                layerA[i][12] = (short)syncInterval;
                layerA[i][13] = (short)currentTime;
                layerA[i][14] = (short)eaten;
                layerA[i][15] = (short)lastEatenTime;
                layerA[i][16] = (short)12;
                layerA[i][17] = (short)12;
                layerA[i][18] = (short)(cellSizes[0][4] / 3);
                layerA[i][19] = (short)0;
                layerA[i][22] = (short)40;
                layerA[i][23] = (short)2;
                layerA[i][24] = (short)3;
                return;
            }
        }
    }


    /**
     * Same first-free-slot rule, but the velocity is given directly in [20] and [21], the box is 6
     * by 6, and [22] is 10.
     */
    private static void spawnProjectile(short[][] layerB, byte syncInterval, byte currentTime, byte eaten, byte lastEatenTime, byte selection, byte speed) {
        for (int i = 0; i < layerB.length; i++) {
            if (layerB[i][11] == -1) {
                layerB[i][11] = 1;
                layerB[i][0] = 1;
                layerB[i][5] = 19;
                layerB[i][6] = 0;
                layerB[i][7] = 0;
                layerB[i][12] = (short)syncInterval;
                layerB[i][13] = (short)currentTime;
                layerB[i][14] = (short)eaten;
                layerB[i][15] = (short)lastEatenTime;
                layerB[i][16] = (short)6;
                layerB[i][17] = (short)6;
                layerB[i][20] = (short)selection;
                layerB[i][21] = (short)speed;
                layerB[i][22] = (short)10;
            return;
        }
    }
    }


    /**
     * Skips the whole pass while updates are suspended; free slots are skipped one by one.
     */
    private void updateAll(short[][] layerB, byte[] playUnlocked) {
        if(GameBase.isUpdateSuspended()) return;
        for (int i = 0; i < layerB.length; i++) {
            if (layerB[i][11] == -1) continue;
            updateEntity(layerB, i, playUnlocked);
        }
    }


    /**
     * Boxes are built in pixels as column times cell width plus offset, with y lowered by the
     * height so that the position marks the box's bottom edge. A hit applies [22] to the player,
     * queues a tile and marks the slot 1; [24] reaching 0 marks it 1 as well.
     */
    private void updateEntity(short[][] layerB, int i, byte[] playUnlocked) {
        if(GameBase.isEntityUpdateSuspended()) return;
        if (Geometry.overlaps(playerUnits[playerIndex][12] * cellSizes[0][4] + playerUnits[playerIndex][14]
                , playerUnits[playerIndex][13] * cellSizes[0][5] + playerUnits[playerIndex][15] - playerUnits[playerIndex][17],
                 playerUnits[playerIndex][16], playerUnits[playerIndex][17],
                 layerB[i][12] * cellSizes[0][4] + layerB[i][14],
                 layerB[i][13] * cellSizes[0][5] + layerB[i][15] - layerB[i][17],
                 layerB[i][16], layerB[i][17])) {
            EntityController.spawnSprite(board, layerB[i][12], layerB[i][13], layerB[i][14], layerB[i][15],
                    0, 48, 8, 0, 7, 0, 0);
            renderer.applyEffect(effectBuffer, playerUnits[playerIndex], playerIndex, actors[playerIndex],
                    layerB[i][22], (byte) 4, (short) 0);
            queueTile((byte) 1, (byte) layerB[i][12], (byte) layerB[i][13], (byte) layerB[i][14], (byte) layerB[i][15],
                    (byte) 1, (byte) layerB[i][22], eventQueue);
            playUnlocked[i] = (byte) 1;
        }
        if (layerB[i][24] == 0) {
            playUnlocked[i] = (byte) 1;
            EntityController.spawnSprite(board, layerB[i][12], layerB[i][13], layerB[i][14], layerB[i][15],
                    0, 48, 8, 0, 7, 0, 0);
            queueTile((byte) 1, (byte) layerB[i][12], (byte) layerB[i][13], (byte) layerB[i][14], (byte) layerB[i][15],
                    (byte) 1, (byte) layerB[i][22], eventQueue);
        }
        // Movement happens only while the mark is still -1, so marks for live slots must start at
        // -1.
        if (playUnlocked[i] == -1) {
            int cellX = layerB[i][12], cellY = layerB[i][13];
            // When timer [19] reaches 0, the velocity is re-aimed at the player, [24] drops by one
            // and [19] is reset to 20. Between re-aims the stored velocity is reused, so re-aiming
            // happens every 21 calls.
            if (layerB[i][19] == 0) {
                // aim at the player: split the speed along the direction to the player
                int dx = playerUnits[playerIndex][12] * cellSizes[0][4] + playerUnits[playerIndex][14] - (layerB[i][12] * cellSizes[0][4] + layerB[i][14]);
                int dy = playerUnits[playerIndex][13] * cellSizes[0][5] + playerUnits[playerIndex][15] - (layerB[i][13] * cellSizes[0][5] + layerB[i][15]);
                int a = Geometry.distance(dx, dy);
                int b = 0;
                int c = 0;
                // Speed [18] is split in proportion to dx and dy. With [18] = 8, dx = 30, dy = -40
                // and a = 50, the velocity becomes (4, -6), with the signs taken from dx and dy.
                int gof = Math.abs(layerB[i][18] * dy) / a;
                int leftx = Math.abs(layerB[i][18] * dx) / a;
                if (dx <= 0) b = -leftx;
                else b = leftx;
                if (dy <= 0) c = -gof;
                else c = gof;
                // The byte casts keep each velocity component within -128 to 127.
                layerB[i][20] = (short) (byte) b;
                layerB[i][21] = (short) (byte) c;

                layerB[i][12] = (short) (byte) ((layerB[i][12] * cellSizes[0][4] + layerB[i][14] + layerB[i][20]) / cellSizes[0][4]);
                layerB[i][13] = (short) (byte) ((layerB[i][13] * cellSizes[0][5] + layerB[i][15] + layerB[i][21]) / cellSizes[0][5]);
                layerB[i][14] = (short) (byte) ((cellX * cellSizes[0][4] + layerB[i][14] + layerB[i][20]) % cellSizes[0][4]);
                layerB[i][15] = (short) (byte) ((cellY * cellSizes[0][5] + layerB[i][15] + layerB[i][21]) % cellSizes[0][5]);
                layerB[i][24]--;
                layerB[i][19] = (short) 20;
            } else {
                layerB[i][12] = (short) (byte) ((layerB[i][12] * cellSizes[0][4] + layerB[i][14] + layerB[i][20]) / cellSizes[0][4]);
                layerB[i][13] = (short) (byte) ((layerB[i][13] * cellSizes[0][5] + layerB[i][15] + layerB[i][21]) / cellSizes[0][5]);
                layerB[i][14] = (short) (byte) ((cellX * cellSizes[0][4] + layerB[i][14] + layerB[i][20]) % cellSizes[0][4]);
            layerB[i][15] = (short) (byte) ((cellY * cellSizes[0][5] + layerB[i][15] + layerB[i][21]) % cellSizes[0][5]);
                layerB[i][19]--;
            }
        }
    }


    /**
     * Unlike updateAll, this pass has no suspension check.
     */
    private void moveAll(short[][] layerB, byte[] playUnlocked) {
        for (int i = 0; i < layerB.length; i++) {
            if (layerB[i][11] == -1) continue;
            moveEntity(layerB, i, playUnlocked);
        }
    }


    /**
     * Contact applies [22] to the player and marks the slot 1, without a sprite or tile. A live
     * entry that moves outside columns 0 to attackMask[0] - 1 or rows 0 to attackMask[1] (rows
     * count from the bottom edge, so row attackMask[1] is the last on the map) is marked 2.
     */
    private void moveEntity(short[][] layerA, int i, byte[] playUnlocked) {
        if (Geometry.overlaps(playerUnits[playerIndex][12] * cellSizes[0][4] + playerUnits[playerIndex][14]
                , playerUnits[playerIndex][13] * cellSizes[0][5] + playerUnits[playerIndex][15] - playerUnits[playerIndex][17],
                playerUnits[playerIndex][16], playerUnits[playerIndex][17],
                layerA[i][12] * cellSizes[0][4] + layerA[i][14],
                layerA[i][13] * cellSizes[0][5] + layerA[i][15] - layerA[i][17],
                layerA[i][16], layerA[i][17])) {
            renderer.applyEffect(effectBuffer, playerUnits[playerIndex], playerIndex, actors[playerIndex],
                    layerA[i][22], (byte) 4, (short) 0);
            playUnlocked[i] = 1;
        }

        if (playUnlocked[i] == -1) {
            int cellX = layerA[i][12], cellY = layerA[i][13];
            layerA[i][12] = (short) (byte) ((layerA[i][12] * cellSizes[0][4] + layerA[i][14] + layerA[i][20]) / cellSizes[0][4]);
            layerA[i][13] = (short) (byte) ((layerA[i][13] * cellSizes[0][5] + layerA[i][15] + layerA[i][21]) / cellSizes[0][5]);
            layerA[i][14] = (short) (byte) ((cellX * cellSizes[0][4] + layerA[i][14] + layerA[i][20]) % cellSizes[0][4]);
        layerA[i][15] = (short) (byte) ((cellY * cellSizes[0][5] + layerA[i][15] + layerA[i][21]) % cellSizes[0][5]);

            if (layerA[i][12] < 0 || layerA[i][12] >= attackMask[0]) {
                playUnlocked[i] = 2;
                return;
            }
            if (layerA[i][13] < 0 || layerA[i][13] > attackMask[1]) {
                playUnlocked[i] = 2;
            }
        }
    }


    /**
     * Marks 1 (hit) and 2 (left the area) both free their slot, and other values are left alone.
     * clearStates runs even when events is null. Every marked index must exist in actorStates.
     */
    private void removeDead(byte[] events, short[][] actorStates) {
        if (null != events) {
            for (int i = events.length - 1; i >= 0; i--) {
                if (events[i] == 1) {
                    actorStates[i][11] = (short) -1;
                } else if (events[i] == 2) {
                    actorStates[i][11] = (short) -1;
                }
            }
        }
        clearStates(events);
    }


    /**
     * Eight projectiles start one column right of and one row above bossRows[0], at 45-degree
     * steps, with 24 on an axis and 18 on each axis of a diagonal. Each takes a free slot in
     * layerB, so any beyond the free count are dropped.
     */
    private void spawnRadialShots() {
        spawnProjectile(layerB, (byte) (bossRows[0][12] + 1), (byte) (bossRows[0][13] - 1), (byte) 14, (byte) -14, (byte) 0, (byte) -24);
        spawnProjectile(layerB, (byte) (bossRows[0][12] + 1), (byte) (bossRows[0][13] - 1), (byte) 14, (byte) -14, (byte) 18, (byte) -18);
        spawnProjectile(layerB, (byte) (bossRows[0][12] + 1), (byte) (bossRows[0][13] - 1), (byte) 14, (byte) -14, (byte) 24, (byte) 0);
        spawnProjectile(layerB, (byte) (bossRows[0][12] + 1), (byte) (bossRows[0][13] - 1), (byte) 14, (byte) -14, (byte) 18, (byte) 18);
        spawnProjectile(layerB, (byte) (bossRows[0][12] + 1), (byte) (bossRows[0][13] - 1), (byte) 14, (byte) -14, (byte) 0, (byte) 24);
        spawnProjectile(layerB, (byte) (bossRows[0][12] + 1), (byte) (bossRows[0][13] - 1), (byte) 14, (byte) -14, (byte) -18, (byte) 18);
        spawnProjectile(layerB, (byte) (bossRows[0][12] + 1), (byte) (bossRows[0][13] - 1), (byte) 14, (byte) -14, (byte) -24, (byte) 0);
        spawnProjectile(layerB, (byte) (bossRows[0][12] + 1), (byte) (bossRows[0][13] - 1), (byte) 14, (byte) -14, (byte) -18, (byte) -18);
    }


    /**
     * Picks an animation state by kind [20]. Kind 0 frees itself and clears three layers when [22]
     * falls to 0 or below. Kind 1 clears chasers and drives effectRows. Both count cooldowns [0]
     * and [1] down to 0, never below.
     */
    private void stepState(short[][] units, int i, byte[][] stats) {
        if (units[i][20] == 0) {
            int invincible = 0;
            short[][] health = {{0, 1, 4, 5, 6, 13}, {7, 8, 10, 11, 12, 14}};
            if (units[i][22] <= 0) {
                units[i][11] = -1;
                clearFlags(layerA);
                clearFlags(layerB);
                clearFlags(layerC);
            }

            // Phases 1 and 3 select the second row of health. Phase 3 returns just below, so only
            // phase 1 reaches that row; for example, phase 1 in mode 2 passes health[1][4], which
            // is 12.
            if (stats[i][8] == 1 ||
                stats[i][8] == 3) {
                invincible = 1;
            } else {
                invincible = 0;
            }

            stats[i][0] = (byte) (stats[i][0] != 0 ? stats[i][0] - 1 : 0);
            stats[i][1] = (byte) (stats[i][1] != 0 ? stats[i][1] - 1 : 0);
            // In phases 2 and 3 the mode is forced back to idle, and no state is set this call.
            if (stats[i][8] == 2 ||
                stats[i][8] == 3) {
                stats[i][4] = (byte) 0;
                return;
            }

            if (stats[i][4] != 0) {
                switch (stats[i][4]) {
                    case 1:
                            setState(units, i, 5, 4, health[invincible][3]);

                        break;
                    case 2:
                        setState(units, i, 5, 4, health[invincible][4]);
                        break;
                    case 3:
                            setState(units, i, 5, 3, health[invincible][1]);
                        return;
                }
            } else {
                // When idle, a counter that differs from its limit ([6]/[16] or [7]/[17]) selects
                // the moving state; otherwise the resting one is used.
                if (stats[i][6] != stats[i][16]) {
                    setState(units, i, 5, 6, health[invincible][5]);
                } else if (stats[i][7] != stats[i][17]) {
                    setState(units, i, 5, 6, health[invincible][5]);
                } else {
                    setState(units, i, 5, 1, health[invincible][0]);
                }
            }
        } else if (units[i][20] == 1) {

            short[] walkStop = {0,1,2,3,4, 18, 19};


            if (units[i][22] <= 0) {
                units[i][11] = -1;
                clearFlags(chasers);
            }

            stats[i][0] = (byte) (stats[i][0] != 0 ? stats[i][0] - 1 : 0);
            stats[i][1] = (byte) (stats[i][1] != 0 ? stats[i][1] - 1 : 0);

            if (stats[i][8] == 2 ||
                stats[i][8] == 3) {
                stats[i][4] = (byte) 0;
                return;
            }


            if (stats[i][4] != 0) {


                switch (stats[i][4]) {

                    case 1: {

                        // Modes 1 and 2 activate every follower row and reset its [0], giving [5]
                        // the value 5 or 6. Mode 3 deactivates only follower row 1.
                        for (int t = 0; t < effectRows.length; t++) {
                            effectRows[t][11] = 1;
                            effectRows[t][5] = 5;
                            effectRows[t][0] = 0;
                        }

                        setState(units, i, 5, 4, walkStop[3]);
                        break;
                    }
                    case 2: {

                        for (int t = 0; t < effectRows.length; t++) {
                            effectRows[t][11] = 1;
                            effectRows[t][5] = 6;
                            effectRows[t][0] = 0;
                        }
                        setState(units, i, 5, 4, walkStop[4]);

                        break;
                    }
                    case 3: {

                        effectRows[1][11] = -1;
                        setState(units, i, 5, 3, walkStop[1]);


                        break;
                    }
                    case 4: {


                        setState(units, i, 5, 3, walkStop[2]);
                        break;
                    }
                    case 5: {



                        setState(units, i,  5, 3, walkStop[2]);
                        break;
                    }
                }
            } else {
                // Counters [6]/[16] and [7]/[17] select separate entries of walkStop here, unlike
                // kind 0, which uses one entry for both.
                if (stats[i][6] != stats[i][16]) {
                    setState(units, i, 5, 5, walkStop[5]);
                } else if (stats[i][7] != stats[i][17]) {
                    setState(units, i,  5, 6, walkStop[6]);
                } else {
                    setState(units, i,  5, 1, walkStop[0]);
                }
            }

        }
    }



  /*
   * Advances the main game scene by one frame: unit timers, enemy spawning, projectiles, spreading
   * area effects and obstacle states. `updateStage` picks a stage mode from `bossRows[0][20]`. In
   * mode 0 it prunes three entity lists, moves the boss and hands the rest to `renderer`. In mode 1
   * it drives chasers and the boss through `renderer`. `updateEntities` counts timers down and moves
   * door sprites and bullets; when one expires it spawns projectiles or sprites and may push a
   * spread record through `queueTile` into `eventQueue`. `spreadRecords` grows each record ring by
   * ring, gathering cells with `spreadToNeighbors` and hitting units with `applyAreaEffects`. Across
   * the row arrays, column 11 equal to -1 marks an inactive entry that the loops skip.
   */
  /**
   * 游戏主场景的逐帧更新：单位计时、投射物、区域扩散效果与障碍物状态。
   */
	private void updateStage() {
		// Mode 0 updates three separate entity lists itself, while mode 1 hands chaser projectiles
		// and triggers to `renderer`; any other value does nothing this frame.
		if (bossRows[0][20] == 0) {
			removeDead(bytesC, layerA);
			removeDead(bytesD, layerB);
			removeDead(bytesE, layerC);
			advanceActor(bossRows[0], cellSizes, attackMask, 0);

			runBehavior(aiStates, 0, bossRows);

			// Runs after the dead entries are removed and the boss has advanced, so `renderer`
			// sees this frame's positions.
			renderer.updateAll(layerC, bytesE, playerUnits, playerIndex, cellSizes, attackMask, unitTable, pathTable,
					actors, aiStates, aiTimers, turnCount, enemyUnits, targetTable);

			updateAll(layerA, bytesC);
			moveAll(layerB, bytesD);
		} else if (bossRows[0][20] == 1) {
			removeDead(bytesG, chasers);
			advanceActor(bossRows[0], cellSizes, attackMask, 0);

			renderer.updateBossAttack(aiStates, 0, bossRows, chasers);
			renderer.updateProjectiles(chasers, bytesG, playerUnits, playerIndex, attackMask, board);
			renderer.checkBossContact(aiStates, playerUnits, playerIndex, actors, effectRows, effectBuffer);
		}
	}


	// 将格子坐标加像素偏移换算为所在格子（向上取整后减一），并生成一条扩散记录
	private void queueTile(byte frameSize, byte startColumn, byte startRow, byte frameDelay, byte unused, byte type,
			byte vfx, Messenger out) {
		// Worked example with a cell width of 16: column 3 with offset 5 gives 53 px, which rounds
		// up to 4 and then drops to cell 3. Offset 0 gives exactly 48 px, which stays 3 and drops
		// to 2, so an exact boundary lands in the cell to its left.
		int endColumn = 0;
		int endRow = 0;
		int startPx = startColumn * cellSizes[0][4] + frameDelay;
		int startPy = startRow * cellSizes[0][5] + unused;

		if (startPx % cellSizes[0][4] > 0) {
			endColumn = startPx / cellSizes[0][4] + 1;
		} else {
			endColumn = startPx / cellSizes[0][4];
		}

		if (startPy % cellSizes[0][5] > 0) {
			endRow = startPy / cellSizes[0][5] + 1;
		} else {
			endRow = startPy / cellSizes[0][5];
		}

		--endColumn;
		--endRow;

		// Record layout: 0 column, 1 row, 2 current radius starting at 1, 3 divisor for the growth
		// steps, 4 step counter, 5 last step allowed, 6 effect id passed to area effects and
		// sprites.
		byte[] data = new byte[7];
		data[0] = (byte) endColumn;
		data[1] = (byte) endRow;
		data[2] = 1;
		data[3] = frameSize;
		data[4] = 0;
		data[5] = type;
		data[6] = vfx;

		out.add(data);
	}


	/**
	 * Walks the list backwards so that `remove(i)` does not shift records that are still
	 * unvisited. Every record is copied with the length of `peek()`, so all records are expected
	 * to share the 7-byte layout from `queueTile`.
	 */
	private void spreadRecords(Messenger recBuf, Messenger contBuf, byte[][] cao) {
		byte[] record;
		for (int i = recBuf.size - 1; i >= 0; --i) {
			record = new byte[recBuf.peek().length];
			System.arraycopy(recBuf.get(i), 0, record, 0, record.length);

			// On its first tick a record only gathers its centre cell; no area effect is applied
			// for radius 0.
			if (record[4] == 0) {
				spreadToNeighbors((byte) 0, record[0], record[1], contBuf, cao, cellSizes, directionOptions[2],
						(byte) 2);
			}

			// Once the step counter passes record[5] the record is dropped.
			if (record[4] <= record[5]) {
				// 到达下一扩散阶段时半径加一，并对新的一圈施加效果
				if (record[4] >= record[5] * record[2] / record[3]) {
					record[2]++;
					record[4]++;

					// `record` is a copy, so the advanced counters must be written back or the
					// record would never progress.
					recBuf.set(i, record);

					spreadToNeighbors((byte) ((byte) (record[2] - 1)), record[0], record[1], contBuf, cao, cellSizes,
							directionOptions[2], (byte) 2);

					applyAreaEffects((byte) ((byte) (record[2] - 1)), record[0], record[1], record[6], playerUnits,
							enemyUnits, cellSizes);
					applyAreaEffects((byte) (record[2] - 1), record[0], record[1], record[6], blockers, cellSizes);
				} else {
					record[4]++;
					recBuf.set(i, record);
				}
			} else {
				recBuf.remove(i);
			}
		}
	}


	// 遍历以起点为中心、半径为 range 的方框四条边上的格子
	private void spreadToNeighbors(byte range, byte startColumn, byte startRow, Messenger nextRecBuf, byte[][] cao,
			byte[][] cellInfo, byte[] directionList, byte state) {

		// Each pair of edge loops covers the corner cells, so corners can be added twice; with
		// range 0 the centre is checked four times.
		for (int col = startColumn - range; col <= startColumn + range; col++) {
			int coordX = col;
			int coordY = startRow - range;
			for (int i = 0; i < directionList.length; i ++) {
				int optionIndex = -1;
				// Finds the `moveOptionsA` row whose column 0 equals this direction; it stays -1
				// when none matches and the cell is then rejected.
				for (int k = 0; k < moveOptionsA.length; k++) {
					if (moveOptionsA[k][0] == directionList[i]) {
						optionIndex = k;
						break;
					}
				}
				// The cell must lie inside the grid from `cellInfo[1]`. Its value in `cao[1]` must
				// not be -1, and `cellFlags[1]` at that value times 4 must equal the direction.
				// The option's column 2 must be 1, and `state` must be 2. The linear index is
				// width*(y-originY)+(x-originX); with origin (2,1) and width 10, cell (5,3) gives
				// 23.
				if (coordX >= cellInfo[1][0] && coordY >= cellInfo[1][1]
						&& coordX < cellInfo[1][0] + cellInfo[1][2]
						&& coordY < cellInfo[1][1] + cellInfo[1][3]
						&& cao[1][cellInfo[1][2] * (coordY - cellInfo[1][1]) + (coordX - cellInfo[1][0])] != -1
						&& cellFlags[1][cao[1][cellInfo[1][2] * (coordY - cellInfo[1][1]) + (coordX - cellInfo[1][0])]
								* 4] == directionList[i]
						&& optionIndex != -1 && state == 2 && moveOptionsA[optionIndex][2] == 1) {
					nextRecBuf.add(Geometry
							.toBytes(cellInfo[1][2] * (coordY - cellInfo[1][1]) + (coordX - cellInfo[1][0])));
				}
			}
		}

		// Bottom edge of the square, same test as the top edge.
		for (int col = startColumn - range; col <= startColumn + range; col++) {
			int coordX = col;
			int coordY = startRow + range;
			for (int i = 0; i < directionList.length; i ++) {
				int optionIndex = -1;
				for (int k = 0; k < moveOptionsA.length; k++) {
					if (moveOptionsA[k][0] == directionList[i]) {
						optionIndex = k;
						break;
					}
				}
				if (coordX >= cellInfo[1][0] && coordY >= cellInfo[1][1]
						&& coordX < cellInfo[1][0] + cellInfo[1][2]
						&& coordY < cellInfo[1][1] + cellInfo[1][3]
						&& cao[1][cellInfo[1][2] * (coordY - cellInfo[1][1]) + (coordX - cellInfo[1][0])] != -1
						&& cellFlags[1][cao[1][cellInfo[1][2] * (coordY - cellInfo[1][1]) + (coordX - cellInfo[1][0])]
								* 4] == directionList[i]
						&& optionIndex != -1 && state == 2 && moveOptionsA[optionIndex][2] == 1) {
					nextRecBuf.add(Geometry
							.toBytes(cellInfo[1][2] * (coordY - cellInfo[1][1]) + (coordX - cellInfo[1][0])));
				}
			}
		}

		// Left edge, walking rows instead of columns.
		for (int row = startRow - range; row <= startRow + range; row++) {
			int coordX = startColumn - range;
			int coordY = row;
			for (int i = 0; i < directionList.length; i ++) {
				int optionIndex = -1;
				for (int k = 0; k < moveOptionsA.length; k++) {
					if (moveOptionsA[k][0] == directionList[i]) {
						optionIndex = k;
						break;
					}
				}
				if (coordX >= cellInfo[1][0] && coordY >= cellInfo[1][1]
						&& coordX < cellInfo[1][0] + cellInfo[1][2]
						&& coordY < cellInfo[1][1] + cellInfo[1][3]
						&& cao[1][cellInfo[1][2] * (coordY - cellInfo[1][1]) + (coordX - cellInfo[1][0])] != -1
						&& cellFlags[1][cao[1][cellInfo[1][2] * (coordY - cellInfo[1][1]) + (coordX - cellInfo[1][0])]
								* 4] == directionList[i]
						&& optionIndex != -1 && state == 2 && moveOptionsA[optionIndex][2] == 1) {
					nextRecBuf.add(Geometry
							.toBytes(cellInfo[1][2] * (coordY - cellInfo[1][1]) + (coordX - cellInfo[1][0])));
				}
			}
		}

		// Right edge.
		for (int row = startRow - range; row <= startRow + range; row++) {
			int coordX = startColumn + range;
			int coordY = row;
			for (int i = 0; i < directionList.length; i ++) {
				int optionIndex = -1;
				for (int k = 0; k < moveOptionsA.length; k++) {
					if (moveOptionsA[k][0] == directionList[i]) {
						optionIndex = k;
						break;
					}
				}
				if (coordX >= cellInfo[1][0] && coordY >= cellInfo[1][1]
						&& coordX < cellInfo[1][0] + cellInfo[1][2]
						&& coordY < cellInfo[1][1] + cellInfo[1][3]
						&& cao[1][cellInfo[1][2] * (coordY - cellInfo[1][1]) + (coordX - cellInfo[1][0])] != -1
						&& cellFlags[1][cao[1][cellInfo[1][2] * (coordY - cellInfo[1][1]) + (coordX - cellInfo[1][0])]
								* 4] == directionList[i]
						&& optionIndex != -1 && state == 2 && moveOptionsA[optionIndex][2] == 1) {
					nextRecBuf.add(Geometry
							.toBytes(cellInfo[1][2] * (coordY - cellInfo[1][1]) + (coordX - cellInfo[1][0])));
				}
			}
		}

	}


	/**
	 * The affected area is a pixel square (2*range+1) cells wide, starting at the top-left of the
	 * ring. With range 1, column 5 and 16 px cells it spans x 64 to 112, which covers columns 4 to
	 * 6.
	 */
	private void applyAreaEffects(byte range, byte startColumn, byte startRow, byte type, short[][] rows,
			short[][] ts, byte[][] cao) {

		// A unit's box starts at column*cellWidth+[14] horizontally and at
		// row*cellHeight+[15]-[17] vertically, with width [16] and height [17].
		for (int i = 0; i < rows.length; i++) {
			if (Geometry
					.overlaps(rows[i][12]
							* cao[0][4] + rows[i][14],
							rows[i][13] * cao[0][5]
									+ rows[i][15]
									- rows[i][17], rows[i][16], rows[i][17],
							(startColumn - range) * cao[0][4],
							(startRow - range) * cao[0][5],
							(range * 2 + 1) * cao[0][4], (range * 2 + 1)
									* cao[0][5])) {
				// Only hits when the actor's column 7 timer has reached its limit in column 17, a
				// limit `updateEntities` counts up to. The effect is applied to `rows[0]` with
				// `actors[0]` and category 4.
				if (actors[i][7] == actors[i][17]) {
					if (rows[0][22] == -1 && rows[0][23] != 0) {
						renderer.applyEffect(effectBuffer, rows[0], 0, actors[0], type, (byte) 4, (short) 2);
					}
				}
			}
		}

		// Enemies are category 3 and use their own `aiTimers` row.
		for (int i = 0; i < ts.length; i++) {
			if (ts[i][11] == -1) {
				continue;
			}

			if (Geometry.overlaps(
							ts[i][12] * cao[0][4]
									+ ts[i][14],
							ts[i][13] * cao[0][5]
									+ ts[i][15] - ts[i][17],
							ts[i][16], ts[i][17], (startColumn - range)
									* cao[0][4],
							(startRow - range) * cao[0][5],
							(range * 2 + 1) * cao[0][4],
							(range * 2 + 1) * cao[0][5])) {
				renderer.applyEffect(effectBuffer, ts[i], i, aiTimers[i], type, (byte) 3, (short) 2);
			}
		}

		if (bossRows != null) {
			// The boss is not hit while its AI state column 8 is 2 or 3. Returning here is safe
			// because the boss check is the last step.
			if (aiStates[0][8] == 2) {
				return;
			} else if (aiStates[0][8] == 3) {
				return;
			}

			if (Geometry.overlaps(
							bossRows[0][12] * cao[0][4]
									+ bossRows[0][14],
							bossRows[0][13] * cao[0][5]
									+ bossRows[0][15]
									- bossRows[0][17], bossRows[0][16],
							bossRows[0][17], (startColumn - range)
									* cao[0][4], (startRow - range)
									* cao[0][5], (range * 2 + 1)
									* cao[0][4], (range * 2 + 1)
									* cao[0][5])) {
				renderer.applyEffect(effectBuffer, bossRows[0], 0, aiStates[0], type, (byte) 5, (short) 2);
			}
		}
	}


	private void updateEntities() {
		glowPhase = glowPhase - 1 < 0 ? 18 : glowPhase - 1;

		for (int i = 0; i < counters.length; i++) {
			if (counters[i] > 0) {
				counters[i]--;
			}
		}

		// Enemy spawning runs only when a schedule exists and its switch is on. The tick advances
		// only while enemy 0's column 11 is not 1.
		if (null != counter && counter[1] == 1) {
			if (enemyUnits[0][11] != 1) {
				counter[0]++;
			}

			// Finds the `spawnTable` row for the current wave id; if none matches, row 0 is used.
			// The spawn interval is that row's last column.
			short cw = positions[selected][0];
			int tg = 0;
			for (int i = 0; i < spawnTable.length; i++) {
				if (spawnTable[i][0] == cw) {
					tg = i;
					break;
				}
			}

			// With an interval of 30, tick 30 targets enemy index 0 and tick 60 targets index 1.
			if (counter[0] % spawnTable[tg][spawnTable[tg].length - 1] == 0) {
				if (phase2 == 0) {
					if (counter[0] / spawnTable[tg][spawnTable[tg].length - 1] - 1 == 0) {
						if (counter[0] / spawnTable[tg][spawnTable[tg].length - 1] - 1 < enemyUnits.length) {
							enemyUnits[counter[0] / spawnTable[tg][spawnTable[tg].length - 1] - 1][11] = 1;
						} else {
							counter[1] = 0;
						}
					}
				} else if (phase2 == 1) {
					if (counter[0] / spawnTable[tg][spawnTable[tg].length - 1] - 1 < enemyUnits.length) {
						enemyUnits[counter[0] / spawnTable[tg][spawnTable[tg].length - 1] - 1][11] = 1;
					} else {
						counter[1] = 0;
					}
				}
			}
		}

		// Counts column 4 up to column 0. When it reaches one below that limit, a negative
		// flags2[12] is raised by one and effect 12 is shown.
		if (gridAA[playerIndex][4] < gridAA[playerIndex][0]) {
			gridAA[playerIndex][4]++;

			if (gridAA[playerIndex][4] == gridAA[playerIndex][0] - 1) {
				if (flags2[12] < 0) {
					flags2[12]++;
					showEffect(12);
				}
			}
		}

		// Player timers 20 to 22 use -1 as off, so they stop at -1. Timer 29 stops at 0.
		if (playerUnits[playerIndex][20] != -1) {
			playerUnits[playerIndex][20]--;
		}

		if (playerUnits[playerIndex][21] != -1) {
			playerUnits[playerIndex][21]--;
		}

		if (playerUnits[playerIndex][22] != -1) {
			playerUnits[playerIndex][22]--;
		}

		if (playerUnits[playerIndex][29] != 0) {
			playerUnits[playerIndex][29]--;
		}

		// This count-up is the readiness check used by `applyAreaEffects`.
		if (actors[playerIndex][7] != actors[playerIndex][17]) {
			actors[playerIndex][7]++;
		}

		if (actors[playerIndex][20] != 0) {
			actors[playerIndex][20]--;
		}

		if (bossRows != null) {
			if (aiStates[0][7] != aiStates[0][17]) {
				aiStates[0][7]++;
			}

			if (aiStates[0][20] != 0) {
				aiStates[0][20]--;
			}
		}

		// Only enemies whose column 11 is not -1 have their timers advanced.
		for (int i = 0; i < enemyUnits.length; i++) {
			if (enemyUnits[i][11] != -1) {
				if (enemyUnits[i][20] != -1) {
					enemyUnits[i][20]--;
				}
				if (enemyUnits[i][21] != -1) {
					enemyUnits[i][21]--;
				}
				if (enemyUnits[i][22] != -1) {
					enemyUnits[i][22]--;
				}
				if (aiTimers[i][7] != aiTimers[i][17]) {
					aiTimers[i][7]++;
				}
				if (aiTimers[i][20] != 0) {
					aiTimers[i][20]--;
				}
			}
		}

		for (int i = 0; i < foregroundTiles.length; i++) {
			if (foregroundTiles[i][11] == -1) {
				continue;
			}

			// Column 19 is the remaining lifetime; the tile is switched off once it reaches zero.
			if (foregroundTiles[i][19] <= 0) {
				foregroundTiles[i][11] = -1;
			} else {
				foregroundTiles[i][19]--;
			}
		}

		for (int i = 0; i < board.length; i++) {
			if (board[i][11] == -1) {
				continue;
			}

			// Kinds 4 and 5 live for column 20 frames. Kind 4 also copies the position, columns 12
			// to 15, of the player whose index is in column 19.
			if (board[i][18] == 4 || board[i][18] == 5) {
				if (board[i][20] <= 0) {
					board[i][11] = -1;
				} else {
					board[i][20]--;
				}
				if (board[i][18] == 4) {
					for (int i2 = 0; i2 < 4; i2++) {
						board[i][i2 + 12] = playerUnits[board[i][19]][i2 + 12];
					}
				}
			} else if (board[i][18] == 3) {
				// Kind 3 follows the enemy indexed by column 19 and ends as soon as that enemy is
				// inactive or its own lifetime runs out.
				if (enemyUnits[board[i][19]][11] == -1) {
					board[i][11] = -1;
				}
				if (board[i][20] <= 0) {
					board[i][11] = -1;
				} else {
					board[i][20]--;
				}
				for (int i2 = 0; i2 < 4; i2++) {
					board[i][i2 + 12] = enemyUnits[board[i][19]][i2 + 12];
				}
			}
		}

		for (int i = 0; i < doorSprites.length; i++) {
			if (doorSprites[i][11] == -1) {
				continue;
			}

			// Column 21 is the flight time. When it runs out, the sprite's kind in column 5
			// decides the payload, and then the sprite is switched off.
			if (doorSprites[i][21] <= 0) {
				if (doorSprites[i][5] == 1) {
					// Kind 1 launches a pair of projectiles from player 0's position, one of them
					// 25 rows higher.
					EntityController.spawnProjectile(doorSprites, playerUnits[0][12],
							playerUnits[0][13] - 25, playerUnits[0][14], doorSprites[i][15], 6, 0, 1, 8, 1, 1, 0, 30, 20);
					EntityController.spawnProjectile(doorSprites, playerUnits[0][12],
							playerUnits[0][13], playerUnits[0][14], playerUnits[0][15], -50, 56, 1, 9, 1, 1, 0, 0, 20);
				} else if (doorSprites[i][5] == 8) {
					EntityController.spawnSprite(board, doorSprites[i][12],
							doorSprites[i][13], doorSprites[i][14], doorSprites[i][15], 0, 24, 6, 0, 7, 0, 0);
					// The spread record starts one row below and 10 px to the right of the sprite,
					// with divisor 2 and last step 4. As traced in `spreadRecords`, it reaches
					// rings 1 and 2.
					queueTile((byte) 2, (byte) doorSprites[i][12],
							(byte) (doorSprites[i][13] + 1),
							(byte) (doorSprites[i][14] + 10),
							(byte) doorSprites[i][15],
							(byte) 4, (byte) 80, eventQueue);
				}

				doorSprites[i][11] = -1;
			} else {
				// Columns 19 and 20 are per-frame pixel velocities added to the pixel offsets
				// before the sprite is snapped to cell size.
				doorSprites[i][14] += doorSprites[i][19];
				doorSprites[i][15] += doorSprites[i][20];

				snapToCell(doorSprites[i], cellSizes[0][5], cellSizes[0][4]);

				doorSprites[i][21]--;
			}
		}

		if (phase == 5) {
			for (int i = 0; i < bullets.length; i++) {
				if (bullets[i][11] == -1) {
					continue;
				}

				if (bullets[i][21] <= 0) {
					// Kind 24 fires from the boss when one exists. Otherwise it fires from each
					// enemy index listed in `boardTiles[playerIndex]` up to a -1 terminator; an
					// empty list only clears player actor column 21.
					if (bullets[i][5] == 24) {
						if (bossRows != null) {
							EntityController.spawnProjectile(bullets, bossRows[0][12],
									bossRows[0][13] - 25, bossRows[0][14], bullets[i][15], 12, 12, 1, 25, 1, 1, 0, 60, 10);
							EntityController.spawnProjectile(bullets, bossRows[0][12],
									bossRows[0][13], bossRows[0][14], bossRows[0][15], 12, -12, 1, 26, 1, 1, 0, 0, 10);
						} else {
							if (boardTiles[playerIndex][0] == -1) {
								actors[playerIndex][21] = 0;
							} else {
								for (int i2 = 0; i2 < boardTiles[playerIndex].length; i2++) {
									if (boardTiles[playerIndex][i2] == -1) {
										break;
									}

									EntityController.spawnProjectile(bullets,
											enemyUnits[boardTiles[playerIndex][i2]][12],
											enemyUnits[boardTiles[playerIndex][i2]][13] - 25,
											enemyUnits[boardTiles[playerIndex][i2]][14],
											bullets[i][15], 12, 12, 1, 25, 1, 1,
											0, 60, 10);
									EntityController.spawnProjectile(bullets,
											enemyUnits[boardTiles[playerIndex][i2]][12],
											enemyUnits[boardTiles[playerIndex][i2]][13],
											enemyUnits[boardTiles[playerIndex][i2]][14],
											enemyUnits[boardTiles[playerIndex][i2]][15], 12,
											-12, 1, 26, 1, 1, 0, 0, 10);
								}
							}
						}
					} else if (bullets[i][5] == 25) {
						EntityController.spawnSprite(board, bullets[i][12],
								bullets[i][13], bullets[i][14], bullets[i][15], 12, 24, 8, 0, 7, 0, 0);
						// Divisor 1 with last step 1 gives one growth step: the record hits ring 1
						// on its second tick and is removed on the third.
						queueTile((byte) 1, (byte) bullets[i][12],
								(byte) bullets[i][13], (byte) bullets[i][14],
								(byte) bullets[i][15], (byte) 1,
								(byte) playerUnits[playerIndex][26], eventQueue);
						actors[playerIndex][21] = 0;
					}

					bullets[i][11] = -1;
				} else {
					bullets[i][14] += bullets[i][19];
					bullets[i][15] += bullets[i][20];

					snapToCell(bullets[i], cellSizes[0][5], cellSizes[0][4]);

					bullets[i][21]--;
				}
			}
		}

		for (int i = 0; i < blockers.length; i++) {
			// Kind 9 counts column 20 down to -50 together with the kind 33 blocker directly to
			// its right in the same row. That partner must exist; otherwise `fi` stays -1 and the
			// array access throws.
			if (blockers[i][18] == 9) {
				if (blockers[i][20] > -50) {
					int c = blockers[i][12] + 1;
					short r = blockers[i][13];
					int fi = -1;
					for (int i2 = 0; i2 < blockers.length; i2++) {
						if (blockers[i2][13] == r && blockers[i2][12] == c) {
							if (blockers[i2][18] == 33) {
								fi = i2;
								break;
							}
						}
					}

					blockers[i][20]--;
					blockers[fi][20]--;

					// Frame column 1 is shown while counting; at exactly -50 the frame returns to
					// column 0, and below that nothing changes.
					blockers[i][5] = frameTable[blockers[i][18]][1];
				} else if (blockers[i][20] == -50) {
					blockers[i][5] = frameTable[blockers[i][18]][0];
				}
			} else if (blockers[i][18] == 10) {
				if (blockers[i][20] > 0) {
					blockers[i][20]--;
				}
			} else {
				if (blockers[i][18] == 4 || blockers[i][18] == 5 || blockers[i][18] == 6
						|| blockers[i][18] == 7) {
					// Kinds 4 to 7 cycle column 20 through 199 down to 0, a 200-frame loop. At
					// 199, 149, 99 and 49 the value/50+4 picks frame rows 7, 6, 5 and 4.
					if (blockers[i][20] == 199 || blockers[i][20] == 49 || blockers[i][20] == 99
							|| blockers[i][20] == 149) {
						setState(blockers, i, 9, 0, frameTable[blockers[i][20] / 50 + 4][0]);
					}

					if (blockers[i][20] == 0) {
						blockers[i][20] = 199;
					} else {
						blockers[i][20]--;
					}
					continue;
				} else if (blockers[i][18] == 0 || blockers[i][18] == 1 || blockers[i][18] == 2 || blockers[i][18] == 3) {
					// Kinds 0 to 3 fire only when column 19 is positive and `inRange` passes.
					// Column 20 counts up to 25, then a shot is fired and the count resets, so one
					// shot comes every 26 in-range frames.
					if (blockers[i][19] > 0) {
						if (inRange(blockers[i], viewport, 0)) {
							if (blockers[i][20] == 25) {
								setState(blockers, i, 9, 3, frameTable[blockers[i][18]][1]);
								// Per-kind pixel offset for the shot, indexed by kind; only kind 2
								// shifts, by -6 in x.
								int[][] ds = new int[][] { { 0, 0 }, { 0, 0 }, { -6, 0 }, { 0, 0 } };
								renderer.spawnHitbox(
										blockers[i][12], (short) (blockers[i][13] + 1),
										blockers[i][14], blockers[i][15], (short) 1,
										blockers[i][16], blockers[i][17],
										(byte) blockers[i][18], (short) 10, (short) 3, (short) 0,
										bulletSprites, attackMask,
										ds[blockers[i][18]][0], ds[blockers[i][18]][1]);
								blockers[i][20] = 0;
							} else {
								blockers[i][20]++;
							}
						}
					}
				}
			}
		}

	}



  /*
   * Builds and updates the level tables behind a tile-based game screen, with each object held as a
   * short array indexed by slot: 11 equal to -1 marks an entry that is skipped, 12 and 13 hold the
   * cell, 18 the type and 19 the strength. loadLayer unpacks the level's map record into a size
   * header, an attack mask and two tile layers, and loadObjectList reads object records from a level
   * resource. buildTriggers then fills blocker defaults and records the blocking cells in gridAB; it
   * needs bytesH from loadLayer. spawnEnemies or spawnTanks build enemyUnits together with the
   * parallel aiTimers and actorTargets arrays. applyAreaEffects damages objects and opens door
   * pairs, while loadMapData, the write helpers and restoreState move fixed byte records through two
   * Animation stores.
   */
    //Applies a hit of the given radius around (cellX, cellY) to every object it overlaps
    private void applyAreaEffects(byte radius, byte cellX, byte cellY, byte damage, short[][] listcap, byte[][] w)
    {
        for(int i = 0; i < listcap.length; i++){ 
            // Skip entries whose slot 11 is -1.
            if(listcap[i][11] == -1) continue; 
            // Only types 0 to 3, 9 and 33 react; all others are ignored even when inside the area.
            if((listcap[i][18] >= 0 && listcap[i][18] <= 3) || listcap[i][18] == 9 || listcap[i][18] == 33){  
                // The object's box is its cell scaled by the tile size, with y moved up one tile;
                // the area is a square of 2*radius+1 cells centred on the hit. With radius 1,
                // cellX 5 and 24-pixel tiles, the area spans x 96 to 168.
                boolean collision = Geometry.overlaps((listcap[i][12] * w[0][4]), (listcap[i][13] * w[0][5] - w[0][5]), w[0][4], w[0][5], (cellX - radius) * w[0][4], (cellY - radius) * w[0][5], ((radius*2) + 1) * w[0][4], ((radius * 2) + 1) * w[0][5]);  
                if(collision == true){  
                    // The double negative is true only for types 0 to 3, which take damage; types
                    // 9 and 33 go to the door branch.
                    if((listcap[i][18] != 0 && listcap[i][18] != 1 && listcap[i][18] != 2 && listcap[i][18] != 3) == false){
                        // Strength may drop below zero, and later hits keep subtracting.
                        listcap[i][19] -= damage;  
                        if(listcap[i][19] <= 0) //Unblock the object's grid cell once its strength is used up
                        {
                            // Every gridAB row owned by this object gets its cell offset cleared,
                            // so the cell no longer matches any blocked position.
                            for(int j = 0; j < gridAB.length; j++)
                            {
                                if(i == gridAB[j][0])
                                {
                                    gridAB[j][1] = -1;
                                }
                            }
                        }
                    } else { 
                        switch(listcap[i][18]) { 
                            case 9: 
                                int key = (listcap[i][12] + 1); //The sibling door sits one cell to the right
                                int siblingDoorIdx = -1;
                                // Takes the first type-33 object at that x; the sibling index
                                // stays -1 when none exists.
                                for(int k = 0; k < listcap.length; k++)
                                {
                                    if(listcap[k][12] == key && listcap[k][18] == 33)
                                    {
                                        siblingDoorIdx = k;
                                        break;
                                    }
                                }
                                // A slot-20 value of -50 marks a door that can open; setting both
                                // halves to 128 keeps later hits from opening the pair again.
                                if(listcap[i][20] == -50){ 
                                    listcap[i][20] = 128;  
                                    listcap[siblingDoorIdx][20] = 128;
                                    // Only the type-9 half spawns the door projectile, at its own
                                    // cell and offsets.
                                    EntityController.spawnProjectile(doorSprites, listcap[i][12], listcap[i][13], listcap[i][14], listcap[i][15], 24, 0, 1, 0, 0, 0, 0, 0, 20);
                                }   
                                break;
                            case 33:
                                int key2 = (listcap[i][12] - 1); //The sibling door sits one cell to the left
                                int siblingDoorIdx2 = -1;
                                for(int l = 0; l < listcap.length; l++)
                                {
                                    if(listcap[l][12] == key2 && listcap[l][18] == 9)
                                    {
                                        siblingDoorIdx2 = l;
                                        break;
                                    }
                                }
                                // Hitting the right half opens the pair too, but spawns nothing.
                                if(listcap[i][20] == -50){
                                    listcap[i][20] = 128;
                                    listcap[siblingDoorIdx2][20] = 128;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }  
            }
        }
    }


    private void updateEffects(Messenger byteRecordList)
    {
        // Walking from the end keeps remove(i) from shifting entries that have not been visited
        // yet.
        for(int i = byteRecordList.size - 1; i >= 0; i--){
            // The copy is sized like a freshly created record, so only that many leading bytes of
            // record i are kept.
            byte[] data = new byte[byteRecordList.peek().length]; 
            System.arraycopy(byteRecordList.get(i), 0, data, 0, data.length); 
            //Entry 0 holds the index of the owning unit
            if(enemyUnits[data[0]][11] == -1){ 
                byteRecordList.remove(i);
            } else if(data[6] == 0) {
                byteRecordList.remove(i);
            } else {
                data[6]--;
                byteRecordList.set(i, data); //Store the decremented counter
            }
        }
    }


    /**
     * Resets slots 19 and 28 of the actor to -1.
     */
    private static void clearTarget(short[] actor)
    {
        actor[19] = -1;
        actor[28] = -1;
    }


    /**
     * Finds the record for pos in levelIndices and reads it in order: 2 bytes of bytesH, a length
     * byte and the attack mask, then per layer a 6-byte header, a tile count byte, four bytes per
     * tile and width*height cell bytes. A layer header of width 10 and height 8 takes 80 cell
     * bytes.
     */
    private void loadLayer(int pos)
    {
        int idx = Geometry.indexOf(levelIndices, 0, pos);
        if(levelData2 == null){
            levelData2 = Geometry.readChunks(levelData2, "map");
        }
        int offset = 0; //Data offset within the current level's record
        bytesH = new byte[(byte)2];
        System.arraycopy(levelData2[idx], offset, bytesH, 0, bytesH.length);
        offset += bytesH.length;
        attackMask = new byte[levelData2[idx][offset++]];
        System.arraycopy(levelData2[idx], offset, attackMask, 0, attackMask.length);
        offset += attackMask.length;
        cellSizes = new byte[2][];
        cellFlags = new byte[2][];
        cellMap = new byte[2][];
        //Two layers, each with a header, a tile set and a cell map
        for(int i = 0; i < 2; i++) 
        {
            cellSizes[i] = new byte[6]; //Layer header
            System.arraycopy(levelData2[idx], offset, cellSizes[i], 0, cellSizes[i].length);
            // The stored tile size is replaced by 24 by 24 for both layers.
            cellSizes[i][4] = (byte)24;
            cellSizes[i][5] = (byte)24;
            offset += cellSizes[i].length;
            byte attackMaskA = levelData2[idx][offset++];
            cellFlags[i] = new byte[attackMaskA * 4];
            System.arraycopy(levelData2[idx], offset, cellFlags[i], 0, cellFlags[i].length); //Tile set

            offset += cellFlags[i].length;
            cellMap[i] = new byte[cellSizes[i][2] * cellSizes[i][3]];
            System.arraycopy(levelData2[idx], offset, cellMap[i], 0, cellMap[i].length); //Cell map

            offset += cellMap[i].length;
        }
        // Drops the table once the level is unpacked; the next call reloads it.
        levelData2 = null;
    }


    //Splits the tile image into frame rectangles {x, y, width, height}, one per tile
    private void buildTileGrid(Image src, byte[][] height)
    {
        if(src != null){
            int rowLength = (src.getWidth() / height[0][4]) * 4; //Four values per tile across one row of the image
            int yI = 0;

            // Total values = values per row times the number of tile rows; a 96 by 48 image with
            // 24-pixel tiles gives 16 * 2 = 32 values, or 8 frames.
            short[] gridBounds = new short[rowLength * (src.getHeight() / height[0][5])];
            gridBounds[0] = 0;
            gridBounds[1] = (short)yI;
            gridBounds[2] = (short)height[0][4];
            gridBounds[3] = (short)height[0][5];

            // Every index is visited, but only indices on a multiple of 4 start a frame; a row
            // boundary resets x to 0 and advances y by one tile height.
            if(gridBounds.length > 4){
                for(int i = 4; i < gridBounds.length; i++)
                {
                    if(i % rowLength == 0){
                        yI += height[0][5];
                        gridBounds[i] = 0;
                        gridBounds[i + 1] = (short)yI;
                        gridBounds[i + 2] = (short)height[0][4];
                        gridBounds[i + 3] = (short)height[0][5];
                    } else {
                        if(i % 4 == 0){
                            // x steps one tile width from the previous frame, giving 0, 24, 48, 72
                            // before the next row starts at (0, 24).
                            gridBounds[i] = (short)(gridBounds[i - 4] + height[0][4]);
                            gridBounds[i + 1] = (short)yI;
                            gridBounds[i + 2] = (short)height[0][4];
                            gridBounds[i + 3] = (short)height[0][5];
                        }
                    }
                }
            }

            int k = 0; //Read position in gridBounds
            // Regroups the flat list into rows of four values, one per frame.
            frames = new short[gridBounds.length / 4][4];
            for(int i = 0; i < frames.length; i++)
            {
                for(int j = 0; j < frames[i].length; j++)
                {
                    frames[i][j] = gridBounds[k];
                    k++;
                }
            }
        }
    }


    /**
     * Returns null at once if isExpired reports true. Otherwise it reads from the resource a
     * header byte, oblenth skipped blocks, a discarded short, then a count byte and that many
     * object records, followed by a short count of map objects. On any exception it prints the
     * trace and returns whatever dsrfg holds by then.
     */
    private short[][] loadObjectList(short[][] dsrfg, String level, int oblenth)
    {
        DataInputStream dsrc = null;

        if(GameBase.isExpired())
        {
            return null;
        }
        try
        {	
            // A leading slash makes getResourceAsStream-style lookups absolute rather than
            // relative to the class's package.
            String file = "/" + level;
			
            dsrc = new DataInputStream(GameBase.openResource(new java.lang.Object().getClass(), file));
            dsrc.readByte();
            
            for(int i = 0; i < oblenth; i++)
            {
                // Each preceding block starts with its length as a short, so oblenth selects which
                // block is read.
                dsrc.skip(dsrc.readShort()); //Skip the records of the preceding levels
            }
            dsrc.readShort();
            dsrfg = new short[dsrc.readByte()][];
            
            for(int i = 0; i < dsrfg.length; i++)
            {		
                dsrfg[i] = new short[23];
                dsrc.readByte();
                dsrfg[i][11] = (byte)0;
                dsrfg[i][12] = dsrc.readByte(); //CellX
                dsrfg[i][13] = dsrc.readByte(); //CellY
                dsrfg[i][14] = (byte)0;
                dsrfg[i][15] = (byte)0;
                dsrc.readByte();
                dsrc.readByte();
                dsrc.readByte();
                dsrfg[i][18] = dsrc.readByte(); //TypeID
                // Two count-prefixed lists of two-byte entries are skipped per object.
                dsrc.skip(dsrc.readByte() * 2);
                dsrc.skip(dsrc.readByte() * 2);
            }
            short lengbn = dsrc.readShort(); 
            backgroundTiles = new short[lengbn][20];
            
            // Each map object takes 11 bytes: x, y, type, three skipped, strength, two skipped.
            for(int b = 0; b < lengbn; b++)
            {	
                backgroundTiles[b][11] = 0;
                backgroundTiles[b][12] = dsrc.readByte();
                backgroundTiles[b][13] = dsrc.readByte();
                backgroundTiles[b][14] = 0;
                backgroundTiles[b][15] = 0;
                // The type is stored one lower than in the file.
                backgroundTiles[b][18] = ((short)(dsrc.readByte()-1));
                dsrc.readByte();
                dsrc.readByte();
                dsrc.readByte();
                backgroundTiles[b][19] = dsrc.readByte();
                dsrc.readByte();
                dsrc.readByte();
                backgroundTiles[b][16] = 24;
                backgroundTiles[b][17] = 24;
            }
            
            dsrc.close();
					
        } catch(Exception qq) {
            qq.printStackTrace();
        } 
        return dsrfg;
    }


    /**
     * The first pass sets defaults on every blocker and counts those of types 0 to 7, 9, 19 to 24
     * and 33. The second pass stores their index and row-major cell offset, which needs bytesH
     * from loadLayer first.
     */
    private void buildTriggers()
    {
        int tc = 0;
		
        for(int r = 0; r < blockers.length; r++)
        {
            blockers[r][0] = 1;
            // The type in slot 18 indexes unitSizes directly, so it must lie inside that table.
            blockers[r][5] = unitSizes[blockers[r][18]][0];
            blockers[r][6] = 12;
            if (blockers[r][18] == 9) //Doors
            {
                blockers[r][6] = 24;
            }
            blockers[r][7] = 24;
            blockers[r][16] = 24;
            blockers[r][17] = 24;
            blockers[r][20] = 0;
            blockers[r][19] = 10; //Default strength
            if((blockers[r][18] == 0 || blockers[r][18] == 1 || blockers[r][18] == 2|| blockers[r][18] == 3))
            {  
                // Types 0 to 3 take 200 damage to break; with 25 damage per hit in
                // applyAreaEffects that is 8 hits.
                blockers[r][19] = 200;
                blockers[r][20] = 0;
            }
            if((blockers[r][18] == 4 || blockers[r][18] == 5 || blockers[r][18] == 6|| blockers[r][18] == 7))
            {
                // Types 4 to 7 get 49, 99, 149 and 199; for type 6, (6-4)*50+49 = 149.
                blockers[r][20] = (short)((((blockers[r][18] - 4)*50)+49));
            }
            if((blockers[r][18] == 0 || blockers[r][18] == 1 || blockers[r][18] == 2|| blockers[r][18] == 3|| blockers[r][18] == 4|| blockers[r][18] == 5|| blockers[r][18] == 6
					|| blockers[r][18] == 7|| blockers[r][18] == 9|| blockers[r][18] == 19|| blockers[r][18] == 20 || blockers[r][18] == 21|| blockers[r][18] == 22 || blockers[r][18] == 23|| blockers[r][18] == 24|| blockers[r][18] == 33))
            {
                tc++;
            }
        }
        gridAB = new short[tc][2]; //Each entry holds the index in blockers and the object's cell offset in the level
        int c = 0;
        for(int q = 0; q < blockers.length; q++)
        {
            if((blockers[q][18] == 0 || blockers[q][18] == 1 || blockers[q][18] == 2|| blockers[q][18] == 3|| blockers[q][18] == 4|| blockers[q][18] == 5|| blockers[q][18] == 6
					|| blockers[q][18] == 7|| blockers[q][18] == 9|| blockers[q][18] == 19|| blockers[q][18] == 20 || blockers[q][18] == 21|| blockers[q][18] == 22 || blockers[q][18] == 23|| blockers[q][18] == 24|| blockers[q][18] == 33))
            {
                 gridAB[c][0] = (short)q;
                 // With a row width of 20, cell (3, 2) gives 2*20+3 = 43.
                 gridAB[c][1] = (short)(blockers[q][13] * bytesH[0] + blockers[q][12]); 
                 c++;
            }
        }
    }

    

    /**
     * Uses the spawnTable row whose element 0 equals lev, or row 0 if none does. Element 1 is the
     * number of type pairs, which follow from element 2; the unit count is the sum of the counts.
     */
    private void spawnEnemies(int lev)
    {
            int wLev = 0;
            for(int c = 0; c < spawnTable.length; c++)
            {
                if(spawnTable[c][0] == lev)
                {
                    wLev = c;
                    break;
                }
            }
            int sp = 0;
            int[] wrdata = new int[(int)(spawnTable[wLev][1] * 2)];
            for(int k = 0; k < spawnTable[wLev][1]; k++)
            {
                sp += spawnTable[wLev][3 + (k * 2)]; 
                wrdata[(k * 2)] = spawnTable[wLev][2 + (k * 2)]; //TypeID in the even slots
                wrdata[(k * 2) + 1] = spawnTable[wLev][3 + (k * 2)]; //Count of that type in the odd slots
            }
            enemyUnits = new short[sp][31];
            for(int w = 0; w < enemyUnits.length; w++)
            {
                 for(int s = 0; s < enemyUnits[w].length; s++)
                {
                    enemyUnits[w][s] = -1;
                }
            }
            int wh = 0;
            for(int t = 0; t < blockers.length; t++)
            {
                // The first type-27 blocker is used; if none exists, blocker 0 is used.
                if(blockers[t][18] == 27) //Enemy spawn point
                {
                    wh = t;
                    break;
                }
            }
            int p = 0;
            // Counts are never decremented, so every unit picks from the same set of types.
            for(int i = 0; i < enemyUnits.length; i++)
            {
                int typel = 0;
                for(int r = 0; r < wrdata.length; r+=2)
                {
                    if(wrdata[r + 1] != 0)
                    {
                        typel++; //Number of types with a non-zero count
                    }
                }
                int fIns = 0;
                int lberr = i;
                Random svm = new Random();
                // The seed mixes the unit index with a value from a freshly created Random.
                svm.setSeed(lberr + svm.nextInt());
                //Pick a random one among the types with a non-zero count
                int intsd = svm.nextInt() % (typel - fIns - 1 + 1);
                intsd = Math.abs(intsd);
                intsd += 1;
                int iwc = 0;
                // Each pair with a non-zero count consumes one pick, and iwc counts the pairs
                // passed. For pairs {2,3, 5,0, 1,4} with a pick of 2, the walk stops at the third
                // pair, so type 1 is chosen.
                for(int u = 0; u < wrdata.length; u+=2)
                {
                    if(wrdata[u + 1] != 0)
                    {
                        iwc++;
                        intsd--;
                    } else {
                        iwc++;
                    }
                    if(intsd == 0){
                        break;
                    }
                }	
                iwc = iwc - 1; 
                // Only types 0 to 4 fill a slot; otherwise p does not advance and the remaining
                // rows stay all -1.
                if(wrdata[iwc * 2] <= 4)
                {
                    enemyUnits[p][18] = 1;
                    enemyUnits[p][19] = (byte)1;
                    enemyUnits[p][23] = (short)wrdata[iwc * 2]; //Class
                    enemyUnits[p][20] = -1;
                    enemyUnits[p][21] = -1;
                    enemyUnits[p][6] = 12;
                    enemyUnits[p][7] = 0;
                    enemyUnits[p][24] = typeStats[enemyUnits[p][23]][0]; 
                    enemyUnits[p][25] = typeStats[enemyUnits[p][23]][1];
                    enemyUnits[p][26] = typeStats[enemyUnits[p][23]][2];
                    enemyUnits[p][16] = 24;
                    enemyUnits[p][17] = 24;
                    // Units start inactive, so updateEffects drops any record owned by them.
                    enemyUnits[p][11] = (byte)-1;
                    enemyUnits[p][12] = (byte)blockers[wh][12];
                    // Units appear one cell below the spawn point.
                    enemyUnits[p][13] = (byte)(blockers[wh][13] + 1);
                    enemyUnits[p][14] = (byte)0;
                    enemyUnits[p][15] = (byte)0;
                    enemyUnits[p][30] = 2;
                    p++;
                }
            }
            aiTimers = new byte[enemyUnits.length][21];
            for(int e = 0; e < aiTimers.length; e++)
            {
                aiTimers[e][6] = 0;
                aiTimers[e][7] = 5;
                aiTimers[e][16] = 0;
                aiTimers[e][17] = 5;
            }
            actorTargets = new byte[enemyUnits.length][3];
            for(int i = 0; i < actorTargets.length; i++)
            {
                actorTargets[i][0] = -1;
                actorTargets[i][1] = 0;
                actorTargets[i][2] = 0;
            }
            // Overrides unit 0's first stat; this needs at least one unit.
            enemyUnits[0][24] = 11;
    }


    /**
     * Returns without touching the arrays when isLocked reports true. Otherwise every blocker of
     * type 12 to 18 or 28 to 32 becomes one active unit one cell below it, with stats copied from
     * typeStats by class.
     */
    private void spawnTanks()
    {
            if(GameBase.isLocked()){
                return;
            }
            int sp = 0;
            for(int r = 0; r < blockers.length; r++)
            {
                if((blockers[r][18] >= 12 && blockers[r][18] <= 18) || (blockers[r][18] >= 28 && blockers[r][18] <= 32))
                {
                    sp++;
                }
            }			
            enemyUnits = new short[sp][31];
            for(int w = 0; w < enemyUnits.length; w++)
            {
                 for(int s = 0; s < enemyUnits[w].length; s++)
                {
                    enemyUnits[w][s] = -1;
                }
            }
            int p = 0;
            for(int i = 0; i < blockers.length; i++)
            {
                if(((blockers[i][18] >= 12 && blockers[i][18] <= 18) || (blockers[i][18] >= 28 && blockers[i][18] <= 32)))
                {  
					enemyUnits[p][4] = (byte)1;
                    enemyUnits[p][6] = 0;
                    enemyUnits[p][7] = 1;
                    //Enemy tank types
                    if(blockers[i][18] >= 12 && blockers[i][18] <= 18)
                    {
                        enemyUnits[p][23] = (short)enemyKind[0]; //Class
                    } else if(blockers[i][18] >= 28 && blockers[i][18] <= 32){
						enemyUnits[p][23] = (short)enemyKind[0];
                    }
                    enemyUnits[p][24] = typeStats[enemyUnits[p][23]][0]; 
                    enemyUnits[p][25] = typeStats[enemyUnits[p][23]][1];
                    enemyUnits[p][26] = typeStats[enemyUnits[p][23]][2]; 
                    enemyUnits[p][27] = typeStats[enemyUnits[p][23]][3];
                    enemyUnits[p][30] = typeStats[enemyUnits[p][23]][4];
                    enemyUnits[p][18] = 1; //typeID
                    enemyUnits[p][20] = -1;
                    enemyUnits[p][21] = -1;
                    // Column 16 plus slot 18 (always 1 here) selects column 17 of the class row in
                    // typeTable.
                    short mgInd = typeTable[enemyUnits[p][23]][16 + enemyUnits[p][18]]; 
                    setState(enemyUnits, p, 3, 0, mgInd);
                    enemyUnits[p][1] = 0;
                    enemyUnits[p][8] = 0;
                    // Set again after setState, overriding the values written earlier in this
                    // block.
                    enemyUnits[p][6] = 12;
                    enemyUnits[p][7] = 0;
                    // Slot 30 comes from typeStats column 4, and a value of 1 also sets slot 29.
                    if(enemyUnits[p][30] == 1)
                    {
                        enemyUnits[p][29] = (byte)4;
                    }
                    enemyUnits[p][16] = 23;
                    enemyUnits[p][17] = 23;
                    enemyUnits[p][11] = (byte)1;
                    enemyUnits[p][12] = (byte)blockers[i][12];
                    enemyUnits[p][13] = (byte)(blockers[i][13] + 1);  
                    enemyUnits[p][14] = (byte)0;
                    enemyUnits[p][15] = (byte)0;
                    p++;
                }
            }
            aiTimers = new byte[enemyUnits.length][21];
             for(int e = 0; e < aiTimers.length; e++)
            {
                aiTimers[e][1] = 2;		
                aiTimers[e][2] = 6;
				aiTimers[e][3] = 8;
				aiTimers[e][4] = 0;
				aiTimers[e][5] = -1;
				
                aiTimers[e][6] = 0;
                aiTimers[e][7] = 5;
				aiTimers[e][8] = -1;
				aiTimers[e][9] = 0;
				
				aiTimers[e][11] = 2;	
                aiTimers[e][12] = 6;
				aiTimers[e][13] = 8; 
				
                aiTimers[e][16] = 0;
                aiTimers[e][17] = 5;
				
				aiTimers[e][19] = 20;
				aiTimers[e][20] = 0;
				
            }
            actorTargets = new byte[enemyUnits.length][3];
            for(int i = 0; i < actorTargets.length; i++)
            {
                actorTargets[i][0] = -1;
                actorTargets[i][1] = 0;
				actorTargets[i][2] = 0;
            }
    }


    /**
     * Only tw equal to 1 acts. A negative flags2[11] counts up by one per call, so -3 takes three
     * calls to reach 0; the next call sets it to 1 and shows effect 11, after which calls do
     * nothing.
     */
    private void handleFire(int tw)
    {
        if(tw == 1){
            if(flags2[11] < 0)
            {
                flags2[11] = (byte)(flags2[11] + 1);
                return;
            }
            if(flags2[11] == 1){
                return;					
            } else {
                flags2[11] = 1;
                showEffect(11);
            }					
        }
    }


    /**
     * Ids 0 to 7 use effectIds[is] directly, ids 8 and 9 reuse entries 5 and 6 with is-3 as the
     * variant, and larger ids spawn nothing; in every case the explosion list is reset, the id is
     * stored and the input mode goes to 0.
     */
    private void showEffect(int is)
    {
        bufferA[0] = (byte)3;
        menuEffects = new short[1][20];
        clearFlags(menuEffects);
            if(is <= 7)
            {
            int egs = effectIds[is];
            EntityController.spawnEffect(menuEffects, 0, 0, 108, 105, 12, 0, egs, 0, is, 100);
            } else if(is <= 9) {
            int egs = effectIds[is - 3];
            EntityController.spawnEffect(menuEffects, 0, 0, 108, 105, 12, 0, egs, 0, is - 3, 100);
            }
        this.currentEffect = is;
        this.input.setMode((byte)0);
    }

    private void loadMapData(int map)
    {
        // Segment boundaries inside the first 125 bytes of rawData; segment s covers beh[s] to
        // beh[s+1].
        short[] beh = {0, 6, 9, 12, 15, 18, 21, 24, 32, 85, 98, 100, 125};
        byte[][] mapData = new byte[23][];
        byte[] allData = new byte[beh[beh.length-1]];
        System.arraycopy(rawData, 0, allData, 0, allData.length);
        dataReaderA = new Animation("tank3");
        if(dataReaderA.status() == 0){ //Empty store: write every record
            for(int b = 0; b < mapData.length; b++)
            {
                int wstart = b;
                // Records 12 to 22 reuse segments 1 to 11; for b = 14, wstart is 3, giving bytes
                // 12 to 14.
                if(b >= 12){
                    wstart = 1 + (b - 12);
                }
                mapData[b] = new byte[beh[wstart + 1] - beh[wstart]];
                System.arraycopy(allData, beh[wstart], mapData[b], 0, mapData[b].length);
                dataReaderA.write(mapData[b], 0, mapData[b].length);
            }
        } else if(map >= 0){
            // map 0 rewrites f 1 to 11 as store records 2 to 12, and map 1 rewrites f 12 to 22 as
            // records 13 to 23; a negative map rewrites nothing.
            for(int f = 1 + (map * 11); f < (1 + (map * 11)) + 11; f++) 
            {
                int wstart = f;
                if(f >= 12){
                    wstart = 1 + (f - 12);
                }
                mapData[f] = new byte[beh[wstart + 1] - beh[wstart]];
                System.arraycopy(allData, beh[wstart], mapData[f], 0, mapData[f].length);
                writeMapRecord(f + 1, mapData[f]);
            }
        }
        dataReaderA.close();
		byte[][] stateData = {{0, 0, 0, 0, 0, 0}, {0, 0, 1, 0, 0, 0}, {0, 0, 1, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, 
                                                       {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}};
		animation = new Animation("tank3_sms");
		// The state records are written only when the store reports status 0.
		if(animation.status() == 0){        
			for(int im = 0; im < stateData.length; im++)
			{
				animation.write(stateData[im], 0, stateData[im].length);
			}
		}
		animation.close();					
    }

    

    //Replacement of record data
    private void writeSmsRecord(int innfo, byte[] bval)
    {
        // Overwrites record innfo with all of bval, then closes the store.
        animation.write(innfo, bval, 0, bval.length);
        animation.close();
    }


    private void writeMapRecord(int innfo, byte[] bval)
    {
        // Overwrites record innfo of the map store with all of bval, then closes it.
        dataReaderA.write(innfo, bval, 0, bval.length);
        dataReaderA.close();
    }

    
    public final short[][] getTiles()
	{
		return positions;
	}

	
	public final int getLives()
	{
		return selected;
	}


    /**
     * The loop body runs once. Record 1 is read twice, first for its length and then for its data,
     * with the store closed after each read, and the data lands at the start of saveBuffer.
     */
    private void restoreState()
    {
        for(int f = 1; f < 2; f++){
            byte[] remdat = new byte[dataReaderA.read(1).length];
            dataReaderA.close();
            byte[] remdatstate = dataReaderA.read(1);
            System.arraycopy(remdatstate, 0, remdat, 0, remdat.length);
            dataReaderA.close();
            System.arraycopy(remdat, 0, saveBuffer, 0, remdat.length); 
        }		
    }



  /*
   * Runs a yes/no dialog that confirms choices, writes save records and moves the game to its next
   * state, and it also handles key and sound events. Key handlers set one-shot requests in
   * stick_move_y. updateFrame uses them to toggle selection, handleKeys turns confirm into a menu
   * opening through sendAction, and updateMode applies a decision according to phase. The decision
   * writes records through writeSmsRecord or writeMapRecord and then sets gameState. restoreChunk
   * reads saved blocks back into the tables, and resetAll clears the tables, queues and most images.
   */
  /**
   * Игровой экран: диалоги выбора и сохранения, обработка клавиш и передача данных для отрисовки.
   */
    /**
     * Восстанавливает сохранённые блоки данных для указанного набора.
     *
     * @param frame индекс набора (0 или 1)
     */
    private void restoreChunk(int frame) {
        if (frame < 0 || frame > 1) return;
        int ptr = 2 + frame * 11;
        for (int idx = ptr; idx < ptr + 11; idx++) {
            int block = idx >= 13 ? idx + 1 - 12 : idx;
            byte[] data = new byte[dataReaderA.read(idx).length];
            // The stream is rewound before and after the copy so that other readers of dataReaderA start
            // from the beginning.
            dataReaderA.close();
            System.arraycopy(dataReaderA.read(idx), 0, data, 0, data.length);
            dataReaderA.close();

            switch (block) {
                case 2:
                    System.arraycopy(data, 0, levelCounts[0], 0, levelCounts[0].length);
                    break;
                case 3:
                    System.arraycopy(data, 0, levelCounts[1], 0, levelCounts[1].length);
                    break;
                case 4:
                    System.arraycopy(data, 0, levelCounts[2], 0, levelCounts[2].length);
                    break;
                case 5:
                    System.arraycopy(data, 0, levelCounts[3], 0, levelCounts[3].length);
                    break;
                case 6:
                    System.arraycopy(data, 0, levelCounts[4], 0, levelCounts[4].length);
                    break;
                case 7:
                    System.arraycopy(data, 0, levelCounts[5], 0, levelCounts[5].length);
                    break;
                case 8:
                    // Each value is rebuilt from two consecutive bytes, so data must hold at least
                    // twice gridA[0].length bytes; this is the reverse of the serialization in
                    // updateMode.
                    for (int i = 0; i < gridA[0].length; i++) {
                        byte[] buf = new byte[2];
                        System.arraycopy(data, i * 2, buf, 0, buf.length);
                        gridA[0][i] = Geometry.readShort(buf);
                    }
                    break;
                case 9:
                    // Only column 0 of each entry in the current slot's chain is restored, one
                    // signed byte per entry.
                    for (int i = 0; i < cellTypes[selected].length; i++) {
                        cellTypes[selected][i][0] = (short) data[i];
                    }
                    break;
                case 10:
                    System.arraycopy(data, 0, flags2, 0, flags2.length);
                    break;
                case 11:
                    System.arraycopy(data, 0, stick_prev, 0, stick_prev.length);
                    break;
                case 12:
                    System.arraycopy(data, 0, sp10bit2, 0, sp10bit2.length);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Сбрасывает таблицы, очереди, блоки данных и освобождает большую часть изображений.
     */
    private void resetAll() {
        mainUnitStates = null;

        clearFlags(playerUnits);
        clearFlags(enemyUnits);
        clearFlags(foregroundTiles);
        clearFlags(bulletSprites);

        clearFlags(board);
        clearFlags(blockers);
        clearFlags(backgroundTiles);
        clearFlags(doorSprites);
        clearFlags(bullets);
        clearFlags(layerA);

        effectRows = null;

        clearChunk(12);
        clearChunk(7);
        clearChunk(6);
        clearChunk(4);
        clearChunk(3);
        clearChunk(5);
        clearChunk(14);
        clearChunk(15);
        clearChunk(11);

        effectBuffer.clear();
        eventQueue.clear();
        hudBuffer.clear();
        activeBuffer.clear();
        // Images at index 32 and 37 to 42 survive the reset; all other slots are released.
        for (int i = 0; i < animations.length; i++) {
            if (i == 32 || i == 37 || i == 38 || i == 39 || i == 40 || i == 41 || i == 42)
                continue;
            animations[i] = null;
        }
    }


    /**
     * Записывает -1 в элемент 11 каждой строки таблицы.
     *
     * @param v таблица
     */
    private static void clearFlags(short[][] v) {
        if (v == null)
            return;
        for (int i = 0; i < v.length; i++) {
            v[i][11] = (short) -1;

        }
    }


    /**
     * Создаёт Image из фрагмента ресурса с указанным индексом.
     */
    private Image loadImageAt(Image unused, String path, int index) {
        byte[][] result = Geometry.readChunks(null, path);
        return createImage(result[index], 0, result[index].length);
    }


    /**
     * Создаёт Image из первого фрагмента ресурса.
     */
    private Image loadImage(Image placeholder, String resourcePath) {
        byte[][] result = null;
        // Returns null without reading the resource while isLocked() holds.
        if (isLocked())
            return null;
        result = Geometry.readChunks(null, resourcePath);
        return createImage(result[0], 0, result[0].length);
    }


    /**
     * Создаёт несколько Images из фрагментов ресурса и раскладывает их по указанным индексам.
     */
    private Image[] loadImages(Image[] placeholders, String resourcePath, int[] frameIndices) {
        byte[][] ch = Geometry.readChunks(null, resourcePath);
        // Chunk i goes to placeholders[frameIndices[i]], so frameIndices needs an entry for each
        // chunk and the array given is filled in place and returned.
        for (int i = 0; i < ch.length; i++)
            placeholders[frameIndices[i]] = createImage(ch[i], 0, ch[i].length);
        return placeholders;
    }


    /**
     * Обёртка для создания Image из массива байтов.
     */
    private static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }


    /**
     * Обрабатывает событие нажатия клавиши.
     *
     * @param key код нажатой клавиши
     */
    public final void onKeyDown(int key) {
        input.press(key);
    }


    /**
     * Обрабатывает событие отпускания клавиши.
     * <p>
     * Если счётчик клавиши от 1 до 4 и экран не ожидает продолжения, сбрасывает накопленный ввод.
     * </p>
     *
     * @param key код отпущенной клавиши
     */
    public final void onKeyUp(int key) {
        // The press count is read before release, which may reset it.
        int i = input.getCount(key);
        input.release(key);
        // A count of 1 to 4 flushes buffered input, except when state is 30 and the first
        // row's entry 19 is already -1.
        if (i >= 1 && i <= 4 && (state != 30 || playerUnits[0][19] != -1))
            input.flush();
        // In play, letting go of a key ends the tank's move and fire orders.
        if (state == 30)
            clearTarget(playerUnits[playerIndex]);
    }


    /**
     * Освобождает проигрыватель; в состоянии 30 при первом вызове также сбрасывает флаги игрока
     * и состояние ввода. Затем сбрасывает ввод.
     */
    public final void onSelect() {
        // bufferA[0] is set to 2, so this branch runs once until something else sets it back to 0.
        // This branch releases player without the null checks used below.
        if (state == 30 && bufferA[0] == 0) {
            bufferA[0] = 2;
            SoundManager.release(player);
            playerUnits[playerIndex][19] = -1;
            playerUnits[playerIndex][28] = -1;
            input.setMode((byte) 0);
        } else {
            if (soundManager != null && player != null)
                SoundManager.release(player);
        }
        input.reset();
    }


    /**
     * Задаёт решение в диалоге: 1 — подтвердить, -1 — отменить.
     *
     * @param op код решения
     */
    public final void setHorizontal(int op) {
        if (isHalted())
            return;
        // Only stored here; updateMode picks it up and clears it.
        stick_move_y[0] = (short) op;
    }


    /**
     * Устанавливает текущий уровень.
     *
     * @param level новый уровень
     */
    public final void setLevel(int level) {
        // Truncates to 16 bits before widening back: 70000 becomes 4464.
        this.level = (short) level;
    }


    /**
     * Обновляет кадр диалога: пока меню не открыто, готовит спрайты и переключает выбор да/нет.
     */
    public final void updateFrame() {
        // Runs only while the options are shown (mode 0); after the first confirm the toggle
        // requests wait.
        if (mode == 0) {
            clearFlags(p11Players);
            // The row flags are cleared first so that the spawn starts from unmarked rows.
            EntityController.spawnShot(p11Players, 0, 0, 15, 174, 0, 0, 15, 1);
            int jt = stick_move_y[2];
            // Up and down have the same effect: each request flips 1 to -1 or -1 to 1 and is
            // consumed.
            if (jt == 1) {
                stick_move_y[2] = 0;

                if (selection == 1) {
                    selection = -1;
                } else if (selection == -1) {
                    selection = 1;
                }
            } else if (jt == -1) {
                stick_move_y[2] = 0;

                if (selection == 1) {
                    selection = -1;
                } else if (selection == -1) {
                    selection = 1;
                }
            }

        }
    }


    /**
     * Применяет решение, принятое в диалоге текущего типа: сохраняет данные и переходит
     * в следующее состояние игры.
     */
    public final void updateMode() {
        byte[] prev = stepCounters; // the step counters, as this dialog names them
        // In each phase the pending request is first latched into stick_dir[0], and confirm also
        // zeroes stick_move_y[1]. Every outcome zeroes stick_dir[0], so it is applied once, and
        // sets prev[0]=0 and prev[10]=5 before state changes.
        switch (exitCode) {
            case 0:
                if (stick_move_y[0] == 1) {
                    stick_move_y[0] = 0;
                    stick_dir[0] = 1;
                    stick_move_y[1] = 0;
                } else if (stick_move_y[0] == -1) {
                    stick_move_y[0] = 0;
                    stick_dir[0] = -1;
                }
                if (stick_dir[0] == 1 && selection == 1) {

                    // The current slot's entry 3 is the byte marked in record 1; currentChoice
                    // returns the same value for phase 0.
                    short iscenario_ptr = positions[selected][3];

                    byte[] v = animation.read(1);
                    v[iscenario_ptr] = (byte) 1;
                    writeSmsRecord(1, v);

                    stick_dir[0] = 0;
                    prev[0] = 0;
                    prev[10] = 5;
                    state = 19;

                } else if (stick_dir[0] == 1 && selection == -1) {

                    // Declining overwrites record 1 with six ones, not only the current entry.
                    writeSmsRecord(1, new byte[]{1, 1, 1, 1, 1, 1});

                    stick_dir[0] = 0;
                    prev[0] = 0;
                    prev[10] = 5;
                    state = 19;
                    return;
                } else if (stick_dir[0] == -1) {

                    // Cancel here, unlike the other phases, clears entry 2 of the slot and goes to
                    // state 17 instead of 19.
                    stick_dir[0] = 0;
                    stick_move_y[1] = 0;
                    positions[selected][2] = 0;
                    prev[0] = 0;
                    prev[10] = 5;
                    menu.reset();
                    state = 17;


                }
                break;
            case 1:
                if (stick_move_y[0] == 1) {
                    stick_move_y[0] = 0;
                    stick_dir[0] = 1;
                    stick_move_y[1] = 0;
                } else if (stick_move_y[0] == -1) {
                    stick_move_y[0] = 0;
                    stick_dir[0] = -1;
                }
                if (stick_dir[0] == 1 && selection == 1) {

                    // The same index is set in memory and in record 2, so unlocked stays in step
                    // with the saved record.
                    unlocked[phase] = 1;
                    byte[] v = animation.read(2);
                    v[phase] = 1;
                    writeSmsRecord(2, v);

                    stick_dir[0] = 0;
                    prev[0] = 0;
                    prev[10] = 5;
                    state = 19;

                } else if (stick_dir[0] == 1 && selection == -1) {

                    // Declining sets all six flags and the record together, and it clears
                    // items[0], as cancel does.
                    for (int t = 0; t <= 5; t++)
                        unlocked[t] = 1;
                    writeSmsRecord(2, new byte[]{1, 1, 1, 1, 1, 1});

                    stick_dir[0] = 0;
                    prev[0] = 0;
                    prev[10] = 5;
                    pendingInput[0] = -1;
                    state = 19;

                } else if (stick_dir[0] == -1) {

                    stick_dir[0] = 0;

                    prev[0] = 0;
                    prev[10] = 5;
                    pendingInput[0] = -1;
                    menu.reset();
                    state = 19;


                }
                break;
            case 2:
                System.out.println("issave 0");
                if (stick_move_y[0] == 1) {
                    System.out.println("issave 1");

                    stick_move_y[0] = 0;
                    stick_dir[0] = 1;
                    stick_move_y[1] = 0;
                } else if (stick_move_y[0] == -1) {

                    System.out.println("issave 2");

                    stick_move_y[0] = 0;
                    stick_dir[0] = -1;
                }
                // Phase 2 has no second option: any confirm takes this path whatever selection
                // holds.
                if (stick_dir[0] == 1) {
                    int totalPower = 0;
                    // Each of the first three entries is divided by 3 on its own before summing:
                    // {6,6,6} gives 2+2+2=6, so 7-6 adds 1, while {3,0,1} gives 1, adding 6.
                    for (int d = 0; d < 3; d++)
                        totalPower += levelCounts[cursor[2]][d] / 3;

                    totalPower = 7 - totalPower;
                    // Both counters are bytes, so the sum wraps past 127.
                    saveBuffer[2] += (byte) totalPower;
                    saveBuffer[3] += (byte) totalPower;

                    writeMapRecord(1, saveBuffer);

                    stick_dir[0] = 0;
                    byte[] v0 = new byte[]{6, 6, 6};
                    // The copy takes the row's length from levelCounts, so it relies on the row
                    // holding at most three entries; the loop above needs at least three.
                    System.arraycopy(v0, 0, levelCounts[cursor[2]], 0, levelCounts[cursor[2]].length);

                    short tt = cursor[2];
                    byte[] v = animation.read(4);
                    v[tt] = (byte) 1;
                    writeSmsRecord(4, v);

                    System.out.println("issave ");


                    prev[0] = 0;
                    prev[10] = 5;
                    currentItem = -1;
                    state = 31;


                } else if (stick_dir[0] == -1) {

                    stick_dir[0] = 0;

                    prev[0] = 0;
                    prev[10] = 5;
                    menu.reset();
                    state = 31;


                }
                break;
            case 3:
                if (stick_move_y[0] == 1) {
                    stick_move_y[0] = 0;
                    stick_dir[0] = 1;
                    stick_move_y[1] = 0;
                } else if (stick_move_y[0] == -1) {
                    stick_move_y[0] = 0;
                    stick_dir[0] = -1;
                }
                if (stick_dir[0] == 1 && selection == 1) {

                    stick_dir[0] = 0;
                    final short val[] = new short[]{50, 50, 0, 0};
                    // Accepting adds {50,50,0,0} element-wise to gridA[0], which must not be
                    // longer than these four values.
                    for (int t = 0; t < gridA[0].length; t++)
                        gridA[0][t] += val[t];


                    // Each value becomes two bytes via Geometry.toBytes, the layout restoreChunk's
                    // block 8 reads back.
                    byte[] buf = new byte[gridA[0].length * 2];
                    for (int g = 0; g < gridA[0].length; g++) {
                        byte[] b = Geometry.toBytes(gridA[0][g]);
                        System.arraycopy(b, 0, buf, g * 2, b.length);
                    }
                    // Record slot*11+8 follows restoreChunk's layout of 11 indexes per frame:
                    // slot 0 gives 8, slot 1 gives 19, and both map to block 8.
                    writeMapRecord(slot * 11 + 8, buf);


                    prev[0] = 0;
                    prev[10] = 5;
                    state = 31;

                } else if (stick_dir[0] == 1 && selection == -1) {

                    stick_dir[0] = 0;
                    // Declining adds the larger bundle {200,100,2,1}.
                    final short val[] = new short[]{200, 100, 2, 1};
                    for (int t = 0; t < gridA[0].length; t++)
                        gridA[0][t] += val[t];


                    byte[] buf = new byte[gridA[0].length * 2];
                    for (int g = 0; g < gridA[0].length; g++) {
                        byte[] b = Geometry.toBytes(gridA[0][g]);
                        System.arraycopy(b, 0, buf, g * 2, b.length);
                    }
                    writeMapRecord(slot * 11 + 8, buf);


                    prev[0] = 0;
                    prev[10] = 5;
                    state = 31;
                    return;
                } else if (stick_dir[0] == -1) {

                    stick_dir[0] = 0;

                    prev[0] = 0;
                    prev[10] = 5;
                    menu.reset();
                    state = 31;


                }
                break;
            case 4:
                // Phase 4 repeats phase 3's amounts and record, but every outcome goes to state 25
                // instead of 31.
                if (stick_move_y[0] == 1) {
                    stick_move_y[0] = 0;
                    stick_dir[0] = 1;
                    stick_move_y[1] = 0;
                } else if (stick_move_y[0] == -1) {
                    stick_move_y[0] = 0;
                    stick_dir[0] = -1;
                }
                if (stick_dir[0] == 1 && selection == 1) {

                    stick_dir[0] = 0;
                    final short val[] = new short[]{50, 50, 0, 0};
                    for (int t = 0; t < gridA[0].length; t++)
                        gridA[0][t] += val[t];


                    byte[] buf = new byte[gridA[0].length * 2];
                    for (int g = 0; g < gridA[0].length; g++) {
                        byte[] b = Geometry.toBytes(gridA[0][g]);
                        System.arraycopy(b, 0, buf, g * 2, b.length);
                    }
                    writeMapRecord(slot * 11 + 8, buf);


                    prev[0] = 0;
                    prev[10] = 5;
                    state = 25;

                } else if (stick_dir[0] == 1 && selection == -1) {


                    stick_dir[0] = 0;
                    final short val[] = new short[]{200, 100, 2, 1};
                    for (int t = 0; t < gridA[0].length; t++)
                        gridA[0][t] += val[t];


                    byte[] buf = new byte[gridA[0].length * 2];
                    for (int g = 0; g < gridA[0].length; g++) {
                        byte[] b = Geometry.toBytes(gridA[0][g]);
                        System.arraycopy(b, 0, buf, g * 2, b.length);
                    }
                    writeMapRecord(slot * 11 + 8, buf);


                    prev[0] = 0;
                    prev[10] = 5;
                    state = 25;
                } else if (stick_dir[0] == -1) {

                    stick_dir[0] = 0;

                    prev[0] = 0;
                    prev[10] = 5;
                    menu.reset();
                    state = 25;


                }
                break;

            default:
                break;
        }
    }


    /**
     * Передаёт полотну данные для отрисовки вариантов диалога.
     */
    public final void updateFrameView() {
        canvas.drawShopScreen(counts, selection, this.exitCode, this.mode);


    }


    /**
     * Передаёт полотну текущий уровень для отрисовки.
     */
    public final void drawScore() {
        // Only level is passed to drawYesNo.
        canvas.drawPurchaseResult(level);
    }



    /**
     * Делегирует отрисовку панели полотну.
     */
    public final void drawPanel() {
        canvas.drawNotAdded();


    }


    /**
     * Обрабатывает нажатые клавиши в диалоге: подтверждение, отмену и переключение выбора.
     *
     * @param state состояние клавиш
     * @return {@code true}, если выбор подтверждён и открыто меню, {@code false} иначе
     */
    public final boolean handleKeys(int[] state) {
        // Returns false while locked, and none of the requests are changed.
        if (isLocked())
            return false;
        boolean result = false;

        // Masks are tested in the order confirm (6), cancel (7), up (1), down (2), and only the
        // first match is handled in a call.
        if ((state[0] & Hud.keyMasks[6]) != 0) {
            // Phase 2 opens the menu on the first confirm; the other phases need mode 1 first.
            if (exitCode == 2) {
                System.out.println("reconstruct");
                result = true;
                sendAction();
            } else if (mode == 1) {
                System.out.println(" no reconstruct");
                result = true;
                sendAction();
            } else if (mode == 0) {
                mode = 1;
                stick_move_y[2] = 0;
            }
        } else if ((state[0] & Hud.keyMasks[7]) != 0) {
            // Cancel applies at once through updateMode in phase 2 and in mode 0, but in mode 1 it
            // only returns to mode 0 and drops a pending toggle.
            if (exitCode == 2) {
                stick_move_y[0] = -1;
                updateMode();
            } else if (mode == 1) {
                mode = 0;
                stick_move_y[2] = 0;
            } else if (mode == 0) {
                stick_move_y[0] = -1;
                updateMode();
            }

        } else if ((state[0] & Hud.keyMasks[1]) != 0) {
            stick_move_y[2] = 1;
        } else if ((state[0] & Hud.keyMasks[2]) != 0) {
            stick_move_y[2] = -1;
        }
        return result;
    }


    /**
     * Определяет вариант сохранения по типу диалога и выбору и открывает меню с его данными.
     */
    private void sendAction() {
        if (exitCode == 0 && selection == 1) {
            savePhase = 0;
        } else if (exitCode == 0 && selection == -1) {
            savePhase = 1;
        } else if (exitCode == 1 && selection == 1) {
            savePhase = 4;
        } else if (exitCode == 1 && selection == -1) {
            savePhase = 5;
        } else if (exitCode == 2) {
            savePhase = 6;
        } else if ((exitCode == 3 || exitCode == 4) && selection == 1) {
            savePhase = 2;
        } else if ((exitCode == 3 || exitCode == 4) && selection == -1) {
            savePhase = 3;
        }
        // The record is 5+savePhase, so phase 1 with selection -1 reads record 10; its first two
        // bytes go to the menu.
        byte[] buf = animation.read(5 + savePhase);
        menu.open(savePhase, 0, buf[0], buf[1]);
    }


    /**
     * Записывает значение в запись текущего варианта сохранения.
     *
     * @param ch записываемое значение
     */
    public final void writeAction(int ch) {
        byte[] aa = animation.read(5 + savePhase);
        // Only byte 0 changes, the byte that sendAction passed to menu.open.
        aa[0] = (byte) ch;
        writeSmsRecord(5 + savePhase, aa);
    }


    /**
     * Возвращает индекс, выбранный для текущего типа диалога.
     *
     * @return 0 при остановке, иначе выбранный индекс
     */
    public final int currentChoice() {
        // Returns 0 while halted, and for phases 3 and 4.
        if (isHalted())
            return 0;
        int rttt = 0;
        switch (exitCode) {
            case 0:
                rttt = positions[selected][3];

                break;
            case 1:
                rttt = phase;
                break;
            case 2:
                rttt = cursor[2];
                break;
            default:
                break;

        }

        return rttt;
    }


    /**
     * Запускает воспроизведение; в состоянии 30 предварительно сбрасывает флаги игрока.
     */
    public final void confirm() {
        // In state 30 the player's entries 19 and 28 are cleared and playback starts without the
        // null and pending checks; in other states the menu's pending count must be 0.
        if (state == 30) {
            playerUnits[playerIndex][19] = -1;
            playerUnits[playerIndex][28] = -1;
            soundManager.play(player, midiTrack);
        } else if (soundManager != null && player != null && menu.pending == 0) {
            soundManager.play(player, midiTrack);
        }
    }

    /** Allocates the materials table and the unit pools, before the save records are read. */
    private void initData() {
        gridA = new short[2][4];
        choice = new int[] {-1};
        indexB = new int[] {-1};
        p11Players = new short[1][18];
        initializeState();
    }

    /**
     * Reads sprite data into data slot `slot`: each chunk of the resource is one record holding
     * regions, frames and animations. ids picks the record (chunk 0 when null); slot 3 holds one
     * set per enemy kind and takes the file's first `count` records.
     */
    private void loadData(int slot, int size, String name, int[] ids, int count) {
        byte[][] chunks = Geometry.readChunks(null, name);
        if (slot == 3) {
            for (int k = 0; k < count && k < chunks.length; k++) {
                Object[] set = readSpriteSet(chunks[k]);
                enemyRegions[k] = (short[][]) set[0];
                enemyFrames[k] = (short[][][]) set[1];
                enemyAnimations[k] = (short[][][]) set[2];
            }
            return;
        }
        Object[] set = readSpriteSet(chunks[ids == null ? 0 : ids[0]]);
        setSlot(slot, (short[][]) set[0], (short[][][]) set[1], (short[][][]) set[2]);
    }

    /** Frees data slot `slot`. */
    private void clearChunk(int slot) {
        if (slot == 3) {
            enemyRegions = new short[4][][];
            enemyFrames = new short[4][][][];
            enemyAnimations = new short[4][][][];
        } else {
            setSlot(slot, null, null, null);
        }
    }

    private void setSlot(int slot, short[][] regions, short[][][] frames, short[][][] anims) {
        switch (slot) {
            case 4: selfRegions = regions; selfFrames = frames; selfAnimations = anims; break;
            case 5: bossRegions = regions; bossFrames = frames; bossAnimations = anims; break;
            case 6: trapRegions = regions; trapFrames = frames; trapAnimations = anims; break;
            case 7: visionRegions = regions; visionFrames = frames; visionAnimations = anims; break;
            case 10: startRegions = regions; startFrames = frames; startAnimations = anims; break;
            case 11: reconstructRegions = regions; reconstructFrames = frames; reconstructAnimations = anims; break;
            case 12: gameMenuRegions = regions; gameMenuFrames = frames; gameMenuAnimations = anims; break;
            case 14: materialsRegions = regions; materialsFrames = frames; materialsAnimations = anims; break;
            case 15: itemRegions = regions; itemFrames = frames; itemAnimations = anims; break;
            default: break;
        }
    }

    /**
     * One record: u16 R, R x {u8 n, n x s16} regions; u16 F, F x {u8 P, P x 4 x s16} frames;
     * u16 A, A x {u8 S, S x 2 x s16} animations.
     */
    private static Object[] readSpriteSet(byte[] record) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        try {
            short[][] regions = new short[in.readUnsignedShort()][];
            for (int i = 0; i < regions.length; i++) {
                regions[i] = readShorts(in, in.readUnsignedByte());
            }
            short[][][] frames = new short[in.readUnsignedShort()][][];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = new short[in.readUnsignedByte()][];
                for (int j = 0; j < frames[i].length; j++) {
                    frames[i][j] = readShorts(in, 4);
                }
            }
            short[][][] anims = new short[in.readUnsignedShort()][][];
            for (int i = 0; i < anims.length; i++) {
                anims[i] = new short[in.readUnsignedByte()][];
                for (int j = 0; j < anims[i].length; j++) {
                    anims[i][j] = readShorts(in, 2);
                }
            }
            return new Object[] {regions, frames, anims};
        } catch (IOException e) {
            throw new RuntimeException("bad sprite record: " + e);
        }
    }

    private static short[] readShorts(DataInputStream in, int n) throws IOException {
        short[] v = new short[n];
        for (int i = 0; i < n; i++) {
            v[i] = in.readShort();
        }
        return v;
    }

    /** Marks the player's tank with a frame around its cell, in view coordinates. */
    private void drawUnitMarker(short[] unit) {
        if (unit[11] == -1 || canvas.backGraphics == null) {
            return;
        }
        int x = unit[12] * 24 + unit[14] - viewport[0][0];
        int y = unit[13] * 24 + unit[15] - viewport[0][1];
        canvas.backGraphics.setColor(0xFFFF00);
        canvas.backGraphics.drawRect(x, y, 23, 23);
    }

}
