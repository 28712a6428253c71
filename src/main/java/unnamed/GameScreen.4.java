/*
 * Runs one screen of the game as a state machine: renderLevel and renderFrame update and paint a
 * level, and the other pairs handle an earnings screen, a fade transition and a shop screen. All
 * of them share stepCounters, where slot 0 counts up to slot 10 and then slot 1 counts up to slot
 * 11, and input is ignored until both have caught up. Key handlers only set confirmFlags, and the
 * update methods act on those flags on a later call. Leaving a screen sets state, reseeds
 * stepCounters, calls resetAll and releases the canvas images. Earned amounts in gridA are banked
 * into stored totals.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameScreen extends GameBase
{
	//Command
	public MenuScreen menu = null;
	public int phase = 2;
	public Hud input = null;
	public BattleCanvas canvas;
	public SoundManager soundManager = null;
	
	//Variables.Constants
	public int midiTrack = -1;
	/**
	 * Kept in 0 to 4 by the pause settings, which stop at either end rather than wrap.
	 */
	public int volume = -1; //0-4
	public Player player = null;
	private String optionLabels[][];
	public int[] timerInfo = new int[3];
	public int fontSize = 18;
	public int canvasXY[] = {0, 0}; //0.X/1.Y
	/**
	 * Chooses which unit and update mode renderLevel passes to EntityController.updatePosition for
	 * the view; any other value skips that step.
	 */
	private int viewMode = 1; //1.FirstUnit/0.Allies
	/**
	 * -1 means no effect; any other value indexes effectList and makes renderFrame draw the
	 * selected-unit panel.
	 */
	private int currentEffect = -1;
	private int panelOffset[] = {0, 0};
	/**
	 * Slot 1 holds 1 after a purchase, -1 for back, -2 when the total is under 5, and 0 when
	 * nothing is pending.
	 */
	private int confirmFlags[] = {0, 0}; //0.Intro/1.Shop
	private boolean stop = false;
	private int[] moveFlags = new int[5];
	private ByteRecordList spawnData = new ByteRecordList();
	private ByteRecordList deathCount = new ByteRecordList();
	private byte[][] aiStates;
	private Image[] images = new Image[56];
	/**
	 * When it is 1, the confirmed intro screen goes to state 36 instead of 17, and it is then
	 * cleared.
	 */
	private int pendingMode = 0;
	private int[] menuStates = {0, 3, 0, 0};
	private int[] pickupInfo = {0, 0, 0, 0, 0, 0};
	/**
	 * Only slot 0 is read here; renderFrame draws the scene for 0 and 3, the pause menu in mode 0
	 * for 1, and mode 1 for 2.
	 */
	private byte[] screenState; //0.Running/1.Pause/2.PauseAlt/3.Running
	/**
	 * A phase counts its start slot up by one per update until it equals its end slot; a start of
	 * -100 with an end of 100 gives 200 updates.
	 */
	private byte[] stepCounters; //0.Time/10.TimeEnd/1.Step/11.StepEnd
	/**
	 * Totals are stored under record saveSlot*11+8, so slot 0 uses record 8 and slot 2 uses record
	 * 30.
	 */
	private int saveSlot = 0;
	private int subState = 0;
	private byte[] recordByte;
	private int difficulty;
	/**
	 * Row 0 holds stored totals and row 1 holds amounts earned in the level; each entry fills two
	 * bytes of the stored record.
	 */
	private short[][] gridA;
	private int state;
	/**
	 * Slot 1 is reset to -1 after each pause update, so one direction press moves the cursor or a
	 * value only once.
	 */
	private byte[] menu_data; //0.Cursor/1.Direction/2.Command/3.Selected
	private byte[][] unitAnimTimers;
	private byte[][] unitStacks;
	private byte[][] bossAi;
	private short[][] allUnits2;
	private int playerUnit;
	private short[][] allUnits1;
	private byte[][] turretLimits;
	private short[][] interactiveObjects;
	private short[][] hudItems;
	private short[][] targets;
	private short[][] weatherBars;
	private short[][] phaseUnits;
	private byte[] targetFlags;
	private short[][] bossStats;
	private short[][] bossParts;
	private short[][] userSpecials;
	private short[][] bossEffects;
	private short[][] bossPositions; //Boss
	private short[][] effectRows;
	private short[][] gridObjects;
	private short[][] tileObjects;
	private short[][] shapeLayers;
	private short[][] menuButtons;
	private ByteRecordList recordQueue;
	private byte[] retreatAreas;
	private byte[][] healthBars;
	private byte[][] cellOffsets;
	private byte[][] minimapPan;
	private short[][] tiles;
	private short[][] reserveGrid;
	private int[][] overlayCells;
	private short[][] viewport;
	private short[] unitState;
	
	private void renderLevel()
	{//Ingame update
		// When screenState[0] is neither 0 nor 1, nothing is updated this call.
		if(screenState[0]==0)
		{//No popup
			// While unitState[2] is set, only the view and draw order are refreshed, so the world
			// stays frozen but can still be drawn.
			if(unitState[2]!=0)
			{//Stopped: follow the player only
				EntityController.updatePosition(playerUnit,allUnits2[playerUnit],healthBars,retreatAreas[0],retreatAreas[1],viewport,240,240,(byte)0,(byte)0,1,moveFlags,retreatAreas,unitState,null);
				buildDrawOrder();
				sortDrawOrder();
				return;
			}
			// Other values of unitState[3] skip the whole simulation step while leaving the last
			// draw order in place.
			if(unitState[3]==0||unitState[3]==2)
			{
				handleFire(stageInfo[stageIndex][stageRows[stageIndex][0]][0]);
				updateState(allUnits2,playerUnit,4);
				for(int i=0; i<interactiveObjects.length; i++)
				{//Entries
					// Slot 11 set to -1 marks an empty entry throughout these tables, so the
					// update and draw loops skip it.
					if(interactiveObjects[i][11]!=-1)
					{
						updateState(interactiveObjects,i,7);
					}
				}
				for(int i=0; i<gridObjects.length; i++)
				{//Entries
					if(gridObjects[i][11]!=-1)
					{
						updateState(gridObjects,i,9);
					}
				}
				for(int i=0; i<weatherBars.length; i++)
				{//Entries
					if(weatherBars[i][11]!=-1)
					{
						updateState(weatherBars,i,6);
					}
				}
				if(bossPositions!=null)
				{//Boss
					updateState(bossPositions,0,5);
					if(effectRows!=null)
					{
						for(int i=0; i<effectRows.length;i++)
						{
							updateState(effectRows,i,17);
						}
					}
				}
				attackUnits(playerUnit,shapeLayers,allUnits2,allUnits1);
				updateTargets(targetFlags,targets);
				advanceAnimationFrame(playerUnit,allUnits2,targets,unitAnimTimers,(byte)4);
				for(int i=0; i<allUnits1.length;i++)
				{
					if(allUnits1[i][11]!=-1)
					{//UnitActivated
						advanceAnimationFrame(i,allUnits1,targets,unitStacks,(byte)3);
					}
				}
				updateMobileUnits();
				// The stage row's first value picks the AI scope: 1 lets every unit think,
				// otherwise only units that inRange finds within the viewport do.
				if(stageInfo[stageIndex][stageRows[stageIndex][0]][0]==1)
				{//All units think
					for(int i=0; i<allUnits1.length;i++)
					{
						updateUnitBrain(allUnits1[i],healthBars,cellOffsets,minimapPan,retreatAreas,aiStates[0],(byte)i,(byte)0);
					}
				}
				else
				{//Only units in view think
					for(int i=0; i<allUnits1.length;i++)
					{
						if(inRange(allUnits1[i],viewport,0))
						{
							updateUnitBrain(allUnits1[i],healthBars,cellOffsets,minimapPan,retreatAreas,aiStates[0],(byte)i,(byte)0);
						}
					}
				}
				// The loop only acts when i equals playerUnit; in phase 5 that unit uses the
				// second AI state table and mode 1.
				for(int i=0; i<allUnits2.length;i++)
				{
					if(i==playerUnit)
					{
						if(phase!=5)
						{
							updateUnitAi(allUnits2,healthBars,cellOffsets,minimapPan,retreatAreas,aiStates[0],playerUnit,(byte)0);
						}
						else
						{
							updateUnitAi(allUnits2,healthBars,cellOffsets,minimapPan,retreatAreas,aiStates[1],playerUnit,(byte)1);
						}
					}
				}
				if(bossPositions!=null&&bossPositions[0][11]!=-1)
				{//Boss active
					updateStage();
				}
				triggerUnitAction(playerUnit,allUnits2,tiles);
				if(viewMode==1)
				{
					EntityController.updatePosition(0,allUnits2[0],healthBars,retreatAreas[0],retreatAreas[1],viewport,240,240,(byte)0,(byte)0,0,moveFlags,retreatAreas,unitState,null);
				}
				else if(viewMode==0)
				{
					EntityController.updatePosition(playerUnit,allUnits1[0],healthBars,retreatAreas[0],retreatAreas[1],viewport,240,240,(byte)0,(byte)0,2,moveFlags,retreatAreas,unitState,turretLimits[0]);
				}
				// Records are spread from deathCount into recordQueue before processCommands
				// consumes them, so this order decides what runs this frame.
				spreadRecords(deathCount,recordQueue,minimapPan);
				processCommands(recordQueue,minimapPan);
				updateEffects(spawnData);
				advanceTurn(stageGrid,stageGrid[stageIndex][stageRows[stageIndex][0]][1],stageIndex,spawnerStatus);
				// While stop is set, stage progress is not checked, but units, effects and turns
				// still advance.
				if(!stop)
				{
					updateStageProgress(stageRows[stageIndex][0],stageIndex,allUnits2,playerUnit);
				}
				if(bossPositions!=null)
				{//Boss
					stepState(bossPositions,0,bossAi);
				}
				// The draw order is rebuilt and sorted after all movement, so it reflects this
				// frame's positions.
				updateUnits(unitAnimTimers,unitStacks,allUnits2,allUnits1);
				buildDrawOrder();
				sortDrawOrder();
				updateEntities();
				return;
			}
		}
		else if(screenState[0]==1)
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
							volume=volume-1<0?volume:volume-1;
						}
						else if(menu_data[1]==3)
						{//Right
							volume=volume+1>4?volume:volume+1;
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
					screenState[0]=0;
					menu_data[0]=1;
					menu_data[1]=-1;
					menu_data[2]=0;
					selection=0;
					spawnerStatus=null;
					input.setMode((byte)0);
					overlayCells=(int[][])null;
					resetAll();
					canvas.releaseImages();
					stepCounters[0]=0;
					stepCounters[10]=3; //Time,TimeEnd
					state=11;
				}
			}
			else
			{//Unpause
				screenState[0]=0;
				menu_data[0]=1;
				menu_data[1]=-1;
				menu_data[2]=0;
				// Resuming restarts the music track and sets the input mode back to 4, the one
				// used in play.
				soundManager.playMusic(player,midiTrack);
				menuButtons=(short[][])null;
				input.setMode((byte)4);
			}
			menu_data[1]=-1;
		}
	}
	
	private void renderFrame()
	{
		// States 0 and 3 fall through to draw the level; state 2 draws the pause menu in mode 1
		// and then returns as well.
		if(screenState[0]!=0&&screenState[0]!=3)
		{
			if(screenState[0]==1)
			{//Pause
				short row=stageRows[stageIndex][0];
				canvas.drawPauseMenu(images,actionData,modelData,colorAnimFrames,menuButtons,menu_data,tileFrames,frames,momentBitsA,modelBytes,0,volume,difficulty,optionLabels,stageRows,pauseIcons,selection,pauseFrames,pauseOffsets,stageInfo[stageIndex][row][0],timerInfo);
				return;
			}
			if(screenState[0]==2)
			{
				short row=stageRows[stageIndex][0];
				canvas.drawPauseMenu(images,actionData,modelData,colorAnimFrames,menuButtons,menu_data,tileFrames,frames,momentBitsA,modelBytes,1,volume,difficulty,optionLabels,stageRows,pauseIcons,selection,pauseFrames,pauseOffsets,stageInfo[stageIndex][row][0],timerInfo);
			}
			return;
		}
		// If any draw call throws, the trace is printed and the rest of this frame is skipped
		// instead of passing the error on.
		try
		{
			// Layers are drawn in a fixed order: map, modules, tiles, scene objects, board units,
			// boss pieces, weather bars, then the panel and markers last.
			canvas.drawTileMap(images,actionData,stageLayers,viewport,healthBars,cellOffsets,minimapPan,screenState,recordQueue);
			canvas.drawBackgroundTiles(tileObjects,bkAnimFrames,stageRows[stageIndex][0],selection,healthBars,viewport);
			for(int i=0; i<gridObjects.length; i++)
			{
				// Only grid objects whose slot 18 equals 10 are drawn here; the rest are handled
				// by drawSceneObjects.
				if(gridObjects[i][18]==10)
				{//Module
					canvas.drawModule(images,actionData,gradeVals,i,gridObjects,framesOfCache,spriteList,viewport);
				}
			}
			for(int i=0; i<shapeLayers.length; i++)
			{//Entries
				if(shapeLayers[i][11]!=-1)
				{//Exists
					canvas.drawForegroundTile(images,actionData,colorAnimFrames,modelData,i,shapeLayers,viewport,tileFrames,frames,momentBitsA,modelBytes);
				}
			}
			canvas.drawSceneObjects(images,actionData,specialImages,sceneImages,gradeVals,bossImages,effectImages,allUnits2,allUnits1,gridObjects,targets,bossPositions,effectRows,specialFrames,specialOffsets,pickupFrames,pickupOffsets,framesOfCache,spriteList,bossFrames,bossOffsets,effectFrames,effectOffsets,overlayCells,viewport);
			for(int i=0; i<interactiveObjects.length; i++)
			{
				if(interactiveObjects[i][11]!=-1)
				{//Exists
					canvas.drawBoardUnit(images,actionData,bossImages,modelData,effectImages,i,interactiveObjects,bossFrames,bossOffsets,tileFrames,frames,effectFrames,effectOffsets,viewport);
				}
			}
			if(bossPositions!=null)
			{//Boss
				// Boss mode in slot 20 chooses the set to draw: 0 draws stats, parts and specials
				// from boss images, 1 draws bossEffects from effect images.
				if(bossPositions[0][20]==0)
				{
					for(int i=0; i<bossStats.length; i++)
					{//Entries
						if(bossStats[i][11]!=-1)
						{//!Empty
							canvas.drawUnitMode(images,actionData,bossImages,i,bossStats,bossFrames,bossOffsets,viewport,0);
						}
					}
					for(int i=0; i<bossParts.length; i++)
					{//Entries
						if(bossParts[i][11]!=-1)
						{
							canvas.drawUnitMode(images,actionData,bossImages,i,bossParts,bossFrames,bossOffsets,viewport,0);
						}
					}
					for(int i=0; i<userSpecials.length; i++)
					{//Entries
						if(userSpecials[i][11]!=-1)
						{//!Empty
							canvas.drawUnitMode(images,actionData,bossImages,i,userSpecials,bossFrames,bossOffsets,viewport,0);
						}
					}
				}
				else if(bossPositions[0][20]==1)
				{
					for(int i=0; i<bossEffects.length; i++)
					{//Entries
						if(bossEffects[i][11]!=-1)
						{//Exists
							canvas.drawUnitMode(images,actionData,effectImages,i,bossEffects,effectFrames,effectOffsets,viewport,1);
						}
					}
				}
			}
			canvas.drawTrajectory(spawnData,allUnits1,healthBars,viewport);
			canvas.drawSelector(pickupInfo,stageRows[stageIndex][0]);
			for(int i=0; i<weatherBars.length; i++)
			{//Entries
				if(weatherBars[i][11]!=-1)
				{
					canvas.drawUnitAt(images,actionData,gradeVals,i,weatherBars,framesOfCache,spriteList,viewport);
				}
			}
			// Phase units are drawn only in phase 5, the same phase that switches the player to
			// the second AI table.
			if(phase==5)
			{
				for(int i=0; i<phaseUnits.length; i++)
				{//Entries
					if(phaseUnits[i][11]!=-1)
					{//!Empty
						canvas.drawUnitSpriteAlt(images,actionData,specialImages,i,phaseUnits,specialFrames,specialOffsets,viewport);
					}
				}
			}
			canvas.drawTankPanel(allUnits2,playerUnit,selectedUnit,hudStyle,fontSize,tiles,panelOffset,canvasXY,images,actionData,hudItems,itemSprites,itemFrames,pageList);
			if(currentEffect!=-1)
			{//Effects
				canvas.drawSelectedUnit(images,actionData,modelData,colorAnimFrames,menuButtons,tileFrames,frames,momentBitsA,modelBytes,currentEffect,effectList[currentEffect],stepCounters,timerInfo);
			}
			if(bossPositions!=null&&bossPositions[0][11]!=-1)
			{//Boss health
				// Slot 22 of the boss is passed as the current value and the mode table's fourth
				// column as the bar's scale.
				canvas.drawHealthBar(bossPositions[0][22],modeTable[bossPositions[0][20]][3]);
			}
			drawUnitMarker(allUnits2[playerUnit]);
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
		// keys[0] is a bit mask; Hud.keyMap[6] is the bit treated as confirm here and in the shop.
		if((keys[0]&Hud.keyMap[6])!=0)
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
				menuButtons=new short[4][20];
				clearFlags(menuButtons);
				int[][] positions={{10,190},{10,220},{140,190},{140,220}};
				for(int i=0; i<4; i++)
				{
					// Four entries are placed in a 2x2 grid, x 10 or 140 and y 190 or 220, one for
					// each of the first four tankModels.
					EntityController.spawnEffect(menuButtons,0,0,positions[i][0],positions[i][1],12,0,tankModels[i],1,i,100);
				}
				//Add the earned amounts to the totals and store them
				byte[] bytes=new byte[gridA[0].length*2];
				for(int i=0; i<gridA[0].length; i++)
				{
					// A stored 30 with 12 earned becomes 42, and the whole row is written under
					// the save slot's record.
					gridA[0][i]+=gridA[1][i];
					byte[] bytes2=ArrayUtil.toBytes(gridA[0][i]);
					System.arraycopy(bytes2,0,bytes,i*2,bytes2.length);
				}
				writeMapRecord(saveSlot*11+8,bytes);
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
			if(pendingMode==1)
			{
				resetAll();
				state=36;
				stepCounters[0]=0;
				stepCounters[10]=5;
				// The next screen's second phase runs from -100 to 100, 200 updates, after a
				// five-step first phase.
				stepCounters[1]=-100;
				stepCounters[11]=100;
				pendingMode=0;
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
		canvas.drawIntro(images,actionData,colorAnimFrames,menuButtons,momentBitsA,modelBytes,gridA,stepCounters);
	}
	
	private void updateTransition()
	{//Fade change
		// The first phase only counts, and on its first update sets up a 100-step second phase.
		if(stepCounters[0]!=stepCounters[10])
		{//Anim
			if(stepCounters[0]==0)
			{//Start
				selection=0;
				spawnerStatus=null;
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
			soundManager.stopPlayer(player);
			recordByte[0]=0;
			writeMapRecord(1,recordByte);
			state=11;
			return;
		}
		stepCounters[1]++;
	}
	
	private void drawTitle()
	{
		canvas.drawCleanGreeting(stepCounters,timerInfo);
	}
	
	private void handleShopKeys(int keys[])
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
			if((keys[0]&Hud.keyMap[6])!=0)
			{//Buy for 5 and store the totals
				confirmFlags[1]=1;
				byte[] bytes=new byte[gridA[0].length*2];
				// The cost is taken and saved at once, before updatePauseMenu acts on the flag: a
				// total of 12 is stored as 7.
				gridA[0][0]-=5;
				for(int i=0; i<gridA[0].length; i++)
				{//Update
					byte[] bytes2=ArrayUtil.toBytes(gridA[0][i]);
					System.arraycopy(bytes2,0,bytes,i*2,bytes2.length);
				}
				writeMapRecord(saveSlot*11+8,bytes);
				return;
			}
			if((keys[0]&Hud.keyMap[7])!=0)
			{//Back
				confirmFlags[1]=-1;
				return;
			}
		}
		else
		{
			if((keys[0]&Hud.keyMap[7])!=0)
			{//Back
				confirmFlags[1]=-1;
				return;
			}
			if((keys[0]&Hud.keyMap[6])!=0)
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
					byte[] bytes2=ArrayUtil.toBytes(gridA[0][i]);
					System.arraycopy(bytes2,0,bytes,i*2,bytes2.length);
				}
				writeMapRecord(saveSlot*11+8,bytes);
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
			selection=0;
			spawnerStatus=null;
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
			subState=4;
			menu.openMenu();
		}
	}
	
	private void drawCursorInfo()
	{
		canvas.drawNewTankScreen(stepCounters,gridA,timerInfo,menuStates);
	}
}
