/*
 * Runs three selection screens: a cursor on a 53-cell map grid, a picker over six phases, and an
 * upgrade screen that spends material counts to raise three per-phase levels and writes the
 * results to records. Loader methods do one step per call, counting stepCounters[0] up to the
 * target in stepCounters[10], and then switch state. Input handlers turn key masks and Hud picks
 * into codes in choice, indexB or cursor. The update methods consume those codes and reset them to
 * -1. The render methods hand the shared state to BattleCanvas. Grid and upgrade state live in
 * arrays inherited from GameBase, such as positions, cursor and levelCounts.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase {

	private Animation animation;

	private byte[] bufferA;

	/**
	 * Index 0 is the current loading step and index 10 is the step count at which a loader
	 * switches state; every transition resets index 0 and sets index 10.
	 */
	private byte[] stepCounters;

	public MenuScreen menu = null;

	private int[] moveDir = { 0, 0 };

	public int[] indexB;

	private int slot = 0;

	public int[] choice;

	public int[] counts = new int[3];

	public int mode = 0;

	/**
	 * Six inclusive cell ranges covering cells 0..52; handleSelectInput only compares the cursor
	 * against each range's first cell.
	 */
	private byte[][][] regionTable = new byte[][][] { { { 0, 6 }, { 7, 13 }, { 14, 20 }, { 21, 31 }, { 32, 42 }, { 43, 52 } } };

	/**
	 * One flag per phase 0..5; renderScreen skips phases whose flag is not 1, so at least one
	 * entry must stay 1 for that search to land anywhere.
	 */
	private byte[] unlocked = { 0, 0, 1, 0, 0, 0 };

	public int phase = 2;

	private int lastChoice = 2;

	public Hud input = null;

	public EntityController renderer = null;

	public BattleCanvas canvas;

	private short[][] gridA;

	private short[][] playerUnits;

	/**
	 * Per-phase flag so the exitCode 2 notice in renderScreen fires once per phase until the
	 * upgrade screen is left through cursor[0] == -2.
	 */
	private int[] reconstructed = { 0, 0, 0, 0, 0, 0 };

	private short[] input2 = { 0, 0, 0 };

	private Image[] animations = new Image[56];

	private int playerIndex;

	public int craftStatus = -1;

	private int lockIndex = -1;

	/**
	 * Set to 0 by handleSelectInput and to 1 by handleSelfInput when they enter state 31;
	 * renderScreen reads it on exit to return to state 17 or 19.
	 */
	private int exitMode = 0;

	private int state;

	private int direction = 1;

	private short[][] layerA;

	private byte[] saveBuffer;

	private int exitCode = 0;

	private short[][] layerB;

	private short[][] layerC;

	private short[][] chasers;

	private short[][] bossRows;

	private short[][] effectRows;

	private short[][] blockers;

	private int materialsReady = 0;

	private short[][] backgroundTiles;

	private short[][] foregroundTiles;

	private short[][] effectSprites;

	private short[][] explosions;

	private byte[][] actors;

	private void handleSelectInput(final int[] keys) {
		// Regions start at index 1, so region 0 (cells 0..6) can never be picked here; a match
		// also needs the cell type to be -1 and the frame byte for that region to be 0.
		if ((keys[0] & Hud.keyMasks[6]) != 0) {
			final byte[] bytes = this.animation.getFrames(1);
			// pick the region whose first cell the cursor stands on
			for (int i = 1; i < 6; i++) {
				if (positions[selected][0] == this.regionTable[0][i][0] && cellTypes[selected][positions[selected][0]][0] == -1 && bytes[i] == 0) {
					this.input2[1] = 1;
					positions[selected][3] = (short) i;
					break;
				}
			}
			// input2[1] is only ever set to 1 by this method and not cleared here, so a value left
			// from an earlier pick also takes this branch.
			if (this.input2[1] == 1) {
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
		if (this.input.getSelected() != -1) {
			this.choice[0] = this.input.getSelected();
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

	private int frameCounter = 0;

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
		this.canvas.drawMapSelect(this.animations, tileSet, overlayA, overlayB, overlayC, this.effectSprites, this.counts, mapInfo, cellData[selected][positions[selected][0]][0], positions[selected][0], this.frameCounter);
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
				this.direction = 1;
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
		if (this.input.getPendingKey() != -1) {
			if (this.input.getPendingKey() < 2) {
				this.indexB[0] = this.input.getPendingKey();
			} else {
				this.indexB[0] = this.input.getSelected();
			}
		}
	}

	private void loadSelfStage() {
		if (this.stepCounters[0] != this.stepCounters[10]) {
			if (this.stepCounters[0] == 0) {
				// The slot is released before self_animation and self_data are reloaded for the
				// current phase, and initActor then rebuilds playerUnits from that data.
				releaseSlot(4);
				this.animations[0] = loadImageAt(this.animations[0], "self_animation", this.phase);
				this.animations[26] = loadImage(this.animations[26], "item_animation");
				loadData(15, 2738, "item_data", null, 0);
				loadData(4, 24728, "self_data", new int[] { this.phase }, 1);
				System.out.println("aasdfasdfasdfa :");
				this.renderer.initActor(0, this.playerUnits, this.playerIndex, this.phase, overlayFrames, slotsOverlay, 136, 96, selected, positions, slotState, levelCounts, this.moveDir, this.backgroundTiles, this.lockIndex, this.actors);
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
			releaseSlot(4);
			this.animations[0] = loadImageAt(this.animations[0], "self_animation", this.phase);
			loadData(4, 24728, "self_data", new int[] { this.phase }, 1);
			this.renderer.initActor(0, this.playerUnits, this.playerIndex, this.phase, overlayFrames, slotsOverlay, 136, 96, selected, positions, slotState, levelCounts, this.moveDir, this.backgroundTiles, this.lockIndex, this.actors);
			this.counts[1] = 0;
		} else if (this.indexB[0] == 3) {
			this.phase = this.phase + 1 > 5 ? 0 : this.phase + 1;
			releaseSlot(4);
			this.animations[0] = loadImageAt(this.animations[0], "self_animation", this.phase);
			loadData(4, 24728, "self_data", new int[] { this.phase }, 1);
			this.renderer.initActor(0, this.playerUnits, this.playerIndex, this.phase, overlayFrames, slotsOverlay, 136, 96, selected, positions, slotState, levelCounts, this.moveDir, this.backgroundTiles, this.lockIndex, this.actors);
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
		this.canvas.drawSelfSelect(this.animations, tileSet, spriteA, spriteB, spriteC, this.playerUnits, overlayA, overlayB, overlayC, this.effectSprites, iconSet, this.counts, this.frameCounter, portraits, tilesA, this.unlocked, this.phase);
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
			releaseSlot(4);
			// The phase index here comes from cursor[2], not phase, so the upgrade screen shows
			// whichever phase the cursor names.
			this.animations[0] = loadImageAt(this.animations[0], "self_animation", cursor[2]);
			int i = 0;
			loadData(4, 24728, "self_data", new int[] { cursor[2] }, 1);
			this.renderer.initActor(0, this.playerUnits, this.playerIndex, cursor[2], overlayFrames, slotsOverlay, 136, 96, selected, positions, slotState, levelCounts, this.moveDir, this.backgroundTiles, this.lockIndex, this.actors);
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
			if (cursor[0] == 0 && this.input.getSelected() != -1) {
				cursor[1] = (short) this.input.getSelected();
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
			releaseSlot(4);
			this.animations[0] = loadImageAt(this.animations[0], "self_animation", cursor[2]);
			loadData(4, 24728, "self_data", new int[] { cursor[2] }, 1);
			this.renderer.initActor(0, this.playerUnits, this.playerIndex, cursor[2], overlayFrames, slotsOverlay, 136, 96, selected, positions, slotState, levelCounts, this.moveDir, this.backgroundTiles, this.lockIndex, this.actors);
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
			releaseSlot(4);
			this.animations[0] = loadImageAt(this.animations[0], "self_animation", cursor[2]);
			loadData(4, 24728, "self_data", new int[] { cursor[2] }, 1);
			this.renderer.initActor(0, this.playerUnits, this.playerIndex, cursor[2], overlayFrames, slotsOverlay, 136, 96, selected, positions, slotState, levelCounts, this.moveDir, this.backgroundTiles, this.lockIndex, this.actors);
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
			// A stat can be raised only while its level is below the length of its levelCosts row
			// minus 1. The material check compares every entry of gridA[0] with the cost for the
			// current level, and the first shortfall marks it lacking.
			if (levelCounts[cursor[2]][cursor[3]] < levelCosts[cursor[2]][cursor[3]].length - 1) {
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
					System.arraycopy(res = ArrayUtil.toBytes(this.gridA[0][j]), 0, bytes, j * 2, res.length);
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
		this.canvas.drawReconstruct(this.animations, tileSet, spriteA, overlayD, overlayA, spriteB, spriteC, panelLayout, panelOffsets, overlayB, overlayC, this.playerUnits, this.gridA, this.layerB, this.layerC, this.effectSprites, costTable, levelCounts, levelCosts, this.counts, this.craftStatus, cursor, unitLimits);
	}
}
