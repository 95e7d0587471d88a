import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends FullCanvas implements Runnable {

	public static final GameCanvas instance = new GameCanvas();

	public static boolean needsRedraw = true;

	public static boolean active = true;

	public static boolean paused = false;

	public static boolean paused2 = false;

	public static short screenState = -2;

	public static short nextState = -100;

	public static byte fadeTimer = -100;

	public static short[] dialogPages = null;

	public static short[] bonusData = null;

	public static int animFrame2 = 0;

	public static int animCounter = 0;

	public static boolean loaded = false;

	private static short actorIndex = 0;

	private static byte[] pathBuffer = null;

	private static byte cursorRow2 = -1;

	private static short currentEnemy = 0;

	private static short bestDistance = 100;

	private static boolean animating3 = false;

	private static boolean dialogOpen = false;

	private static boolean menuOpen = false;

	private static boolean actionPending = false;

	private static boolean canResume = false;

	private static byte action = -1;

	public static int cameraX = 0;

	public static int cameraY = 0;

	private static int animFrame3;

	private static int animTick = 0;

	public static int tileWidth = 8;

	public static int tileHeight = 8;

	/**
	 * 127/8+3 gives 18 columns; 111/8+3 below gives 16 rows.
	 */
	private static int viewCols = 127 / instance.tileWidth + 3;

	private static int viewRows = 111 / instance.tileHeight + 3;

	public static byte currentLevel = 12;

	public static byte[][] baseGrid = new byte[17][17];

	public static byte[][] boardCopy = new byte[17][17];

	public static Image pageImage;

	public static Graphics screenGraphics;

	private static byte[] fontData = new byte[0];

	public static long startTime = 0;

	public static boolean animating = false;

	public static boolean attacking = false;

	public static boolean battleOpen = false;

	public static boolean dataLoaded = false;

	public static int timeLimit = 1000;

	public static int score = 0;

	public static byte level = 1;

	public static int coinCount = 100;

	public static byte bonusCountB = 0;

	public static short chapter = 1;

	public static short pendingTrack = -1;

	public static byte[] frameData;

	public static short[] mapData;

	public static byte[] animFrames2;

	public static byte recordSize = 6;

	public static byte[] enemyData;

	public static byte[] costTable;

	public static byte[] entryIndex;

	public static short[] enemyStates;

	public static byte[] enemyPositions;

	public static int currentPage = 0;

	public static int cursorCol = 0;

	public static int colIndex = 0;

	public static final int[] halfClip = new int[]{0, 8, 128, 120};

	private static byte[] scratchA;

	private static byte[] scratchB;

	private static byte[] scratchC;

	public static short lastAction = 0;

	public static byte[] enemyKinds;

	public static byte[] enemyLevels;

	public static int blinkTimer = 0;

	public static boolean boardChanged = false;

	public static int counterB = 0;

	public static int counterC = 0;

	public static int bonusCount = 0;

	public static boolean hasSelection = false;

	public static short[] choiceTargets = null;

	public static short menuTop = 0;

	public static int battleRound = 0;

	public static boolean battleOver = false;

	public static int choiceIndex = 0;

	public static int blockStart = 0;

	public static int blockStride = 0;

	public static byte[] leftCells;

	public static byte[] enemyData2;

	public static short leftIndex;

	public static short rightIndex;

	public static byte sideIndex = 0;

	public static byte armorId = 0;

	public static byte flipState = 0;

	public static byte frameIndex = 0;

	public static short heroMp = 0;

	public static short frameDelay = 0;

	public static byte accessorySlot = 0;

	public static byte colOffset = 0;

	public static byte buffFlags = 0;

	public static byte debuffFlags = 0;

	public static short cellIndexA;

	public static short highlightX;

	public static short highlightY;

	public static short highlightCode;

	public static short menuTarget;

	private static byte[] detailBuffer;

	private static short bonusPage;

	public static boolean animating2 = true;

	// Pairs of (key, value) read by lookupValue
	private static final byte[] lookupTable = new byte[]{-3, 2, -4, 5, -1, 1, -2, 6, -6, 120, -7, 121, -5, 8, 52, 2, 54, 5, 50, 1, 56, 6, 53, 8};

	private static int nameIndex = 0;

	public static int loadStep = -1;

	private static Sound bgmPlayer = null;

	private static void processTransition() {
		switch (screenState) {
			case 0:
				if (animating || battleOpen || paused2) {
					break;
				}
				nextState = 20;
				break;
			case 2:
			case 4:
			case 17:
			case 21:
			case 20:
			case 15:
				//Clean up screen data buffers and set next screen as position 0.
				detailBuffer = null;
				bonusData = null;
				nextState = 0;
				break;
			case 3: {
				//Write both lists back into the shared table.
				int looksLikeCount = entryIndex[(0+leftIndex)*2+1];
				costTable = insertBytes(costTable, leftCells, entryIndex[(0+leftIndex)*2], looksLikeCount, 2);
				adjustEntries(0+leftIndex, leftCells.length/2-(looksLikeCount), 2);
				// The right list's count and start are read only after the left list was written
				// back, so they already include any shift its size change caused.
				looksLikeCount = entryIndex[rightIndex*2+1];
				// The stored start byte is read as unsigned, so a start of -56 means offset 200.
				costTable = insertBytes(costTable, enemyData2, entryIndex[rightIndex*2]+(entryIndex[rightIndex*2] < 0 ? 256 : 0), looksLikeCount, 2);
				adjustEntries(rightIndex, enemyData2.length/2-(looksLikeCount), 2);
				nextState = 0;
				break;
			}
			case 5:
				//Move the chosen amount from one list to the other.
				if (frameIndex == 0) {
					break;
				}

				if (sideIndex == 0) {
					//Add to an existing entry of the same kind, append otherwise.
					int existsInArmy = 0;
					for (int i = 0; i < enemyData2.length/2; i++) {
						if (enemyData2[i*2] == leftCells[(armorId)*2]) {
							existsInArmy = 1;
							enemyData2[i*2+1] += frameIndex;
							break;
						}
					}
					if (existsInArmy == 0) {
						enemyData2 = resizeBytes(enemyData2, enemyData2.length+2);
						enemyData2[enemyData2.length-2] = (byte)leftCells[(armorId)*2];
						enemyData2[enemyData2.length-1] = (byte)frameIndex;
					}
					//Remove the source entry when all of it was moved.
					if (frameIndex >= leftCells[(armorId)*2+1]) {
						leftCells = removeEntry(leftCells, armorId, 2);
						animFrame2 = 0;
					} else {
						leftCells[armorId*2+1] -= frameIndex;
					}
					timeLimit += frameDelay;
				} else {
					//Add to an existing entry of the same kind that has room, append otherwise.
					int existsInExploration = 0;
					for (int i = 0; i < leftCells.length/2; i++) {
						// An entry on this side takes at most 120, so a full one makes a new
						// entry.
						if (leftCells[i*2] == enemyData2[armorId*2] && leftCells[i*2+1]+frameIndex <= 120) {
							existsInExploration = 1;
							leftCells[i*2+1] += frameIndex;
							break;
						}
					}
					if (existsInExploration == 0) {
						leftCells = resizeBytes(leftCells, leftCells.length+2);
						leftCells[leftCells.length-2] = (byte)enemyData2[(armorId)*2];
						leftCells[leftCells.length-1] = (byte)frameIndex;
					}
					//Remove the source entry when all of it was moved.
					if (frameIndex >= enemyData2[armorId*2+1]) {
						enemyData2 = removeEntry(enemyData2, armorId, 2);
						animCounter = 0;
					} else {
						enemyData2[armorId*2+1] -= frameIndex;
					}
					timeLimit -= frameDelay;
				}

				nextState = 3;
				break;
			case 6:
				// While an action is pending this returns without setting nextState, so the screen
				// stays as it is.
				if (currentEnemy < getRecordValue(0)) {
					if (actionPending) {
						return;
					}
					buildDistanceGrid();
					//Check what stands on the cell under the cursor
					cellIndexA = findEntityAt(-1, cursorCol, colIndex);

					nextState = 13;
				}
				break;
			case 8:
			case 9:
				nextState = 1;
				break;
			case 10:
				saveSettings();
				nextState = 1;
				break;
			case 12:
				saveGame();
				nextState = 0;
				break;
			case 13:
				nextState = 6;
				break;
			case 16:
				//Clean up screen data buffers and return to the previous screen.
				detailBuffer = null;
				bonusData = null;
				nextState = menuTarget;
				break;
			case 18:
				nextState = (short)debuffFlags;
				break;
			case 19:
				nextState = menuTarget;
				break;
		}
	}

	private static void handleInput(boolean flag) {
		switch (screenState) {
			case 0:
				if (battleOpen || animating) {
					break;
				}

				//Confirming the last cell of the shown path starts the move.
				if (pathBuffer != null && cursorCol == pathBuffer[pathBuffer.length-2]-cameraX/tileWidth && colIndex == pathBuffer[pathBuffer.length-1]-cameraY/tileHeight) {
					animating = true;
					battleOpen = true;
				}

				if (!animating) {
					dataLoaded = true;
					// The first confirm only computes and shows a path; a null path leaves the
					// board unchanged.
					pathBuffer = findPath(baseGrid, boardCopy, getItemType(actorIndex), getItemLevel(actorIndex), (byte)(cursorCol+cameraX/tileWidth), (byte)(colIndex+cameraY/tileHeight));
					if (pathBuffer != null) {
						boardChanged = true;
					} else {
						break;
					}
				}
				break;
			case 1:
			case 10:
			case 12:
			case 23:
				handleState();
				break;
			case 2:
			case 17:
			case 18: {
				//Index of the selected entry on the current page.
				byte selectedItem = (byte)(accessorySlot*(buffFlags+animFrame2)+colOffset);

				detailBuffer = null;

				if (screenState != 2 && screenState != 18) {
					if (selectedItem > getRecordValue(0)-1) {
						return;
					}

					if (!flag && action != -1) {
						//Merge the marked entry with the selected one when both are of the same kind.
						if (action != selectedItem && costTable[selectedItem*2] == costTable[action*2]) {
							// The cap is 25 per bonus plus 25, at most 125; with two bonuses it is
							// 75. Merging 60 and 30 under 75 leaves 75 on the marked entry and 15
							// on the selected one.
							byte maxLevel = (byte)(countBonusB() > 4 ? 125 : 25*(countBonusB()+1));
							if (costTable[action*2+1]+costTable[selectedItem*2+1] > maxLevel) {
								costTable[selectedItem*2+1] = (byte)(costTable[action*2+1]+costTable[selectedItem*2+1]-maxLevel);
								costTable[action*2+1] = maxLevel;
							} else {
								costTable[action*2+1] += costTable[selectedItem*2+1];
								removeAt(0, selectedItem*2, 2);
								animFrame2 = 0;
							}
							action = -1;
							needsRedraw = true;
						}
						return;
					}
					// cellIndexA is a byte offset into costTable: two bytes per entry plus the
					// list's start.
					cellIndexA = (short) (selectedItem * 2 + getRecordId(0));
					loadScreen((short) costTable[cellIndexA], (short) costTable[cellIndexA + 1], bonusCountB, countBonusA());
				} else {
					int page = screenState == 2 ? 1 : 2;
					if (selectedItem > getRecordValue(0 + page) - 1) {
						return;
					}
					cellIndexA = (short) (selectedItem * 2 + getRecordId(0 + page));
					byte j = costTable[cellIndexA];
					highlightY = (short) costTable[cellIndexA + 1];
					highlightX = (short) animFrames2[j * 4];
					highlightCode = adjustIndex(animFrames2[j * 4 + 1] + 256, true);
					bonusPage = (short) (animFrames2[j * 4 + 2] + 256);
				}

				menuTarget = screenState;
				nextState = 16;
				return;
			}
			case 3: {
				//The left half of the screen shows leftCells, the right half enemyData2.
				byte j;
				if (cursorCol < viewCols / 2) {
					if (leftCells == null || leftCells.length == 0) {
						return;
					}
					armorId = (byte)(blockStart+((blockStride+animFrame2)*2));
					if (armorId*2 > leftCells.length-1) {
						return;
					}
					j = leftCells[armorId*2];
					highlightY = (short) leftCells[armorId*2+1];
				} else {
					if (enemyData2 == null || enemyData2.length == 0) {
						return;
					}

					armorId = (byte)(blockStart-2+((blockStride+animCounter)*2));
					if (armorId*2 > enemyData2.length-1) {
						return;
					}
					j = enemyData2[armorId*2];
					highlightY = (short) enemyData2[armorId*2+1];
				}

				highlightX = (short) animFrames2[j * 4];
				highlightCode = adjustIndex(animFrames2[j * 4 + 1], true);
				bonusPage = adjustIndex(animFrames2[j * 4 + 2], true);

				menuTarget = 3;
				nextState = 16;
				return;
			}
			case 5:
				if (flipState == 1) {
					if (frameIndex > 0) {
						frameIndex--;
					}
				} else
				//Increase while the amount stays within the source entry (and, in one direction, within timeLimit).
				if (sideIndex == 0 && frameIndex < leftCells[armorId*2+1] ||
				sideIndex == 1 && frameIndex < enemyData2[armorId*2+1] && heroMp*(frameIndex+1) <= timeLimit) {
					frameIndex++;
				}
				// Example: moving 3 at a heroMp of 10 costs 30 of timeLimit.
				frameDelay = (short) (frameIndex*heroMp);
				return;
			case 6:
				if (actionPending) {
					short cellValue;
					// Action 0 needs a cell where findEntityAt gives 100, every other action a
					// cell where it does not.
					if ((cellValue = findEntityAt(actorIndex, cursorCol, colIndex)) != 100 && action != 0 || cellValue == 100 && action == 0) {
						// Row 0 is never accepted; action 3 rejects values above 100 and action 2
						// values below 100.
						if (colIndex == 0 || action == 3 && cellValue > 100 || action == 2 && cellValue < 100) {
							return;
						}
						actionPending = false;
						canResume = false;
						dialogOpen = true;
						playSound((byte) 1);
					}
					return;
				}
				if (!animating && !animating3 && animating2) {
					short j = enemyStates[currentEnemy * 2];
					short cellValue = findEntityAt(actorIndex, cursorCol, colIndex);
					if (boardCopy[cursorCol][colIndex] <= 0 && cellValue >= 100) {
						break;
					}
					boardCopy = buildEnemyMap();
					pathBuffer = findPath((byte[][]) null, boardCopy, enemyPositions[currentEnemy * 2], enemyPositions[currentEnemy * 2 + 1], (byte) cursorCol, (byte) colIndex);
					//Target within half the movement range: start the attack.
					if (pathBuffer != null && pathBuffer.length / 2 <= enemyData[j * recordSize + 4] >> 1) {
						animating = true;
						attacking = true;
						active = false;
						animating2 = false;
						return;
					}
					if (isRecordVisible(j)) {
						updateEnemyTarget();
						if ((pathBuffer == null || pathBuffer.length > 2) && cellValue < 100) {
							bestDistance = cellValue;
							animating3 = true;
							animating2 = false;
						}
					}
					pathBuffer = null;
					return;
				}
				break;
			case 7:
			case 11:
				if (!needsRedraw) {
					nextState = menuTarget;
					return;
				}
				break;
			case 13:
				if (currentPage == 0) {
					if (cellIndexA != 100) {
						byte j = enemyData[enemyStates[cellIndexA * 2] * recordSize + 2];
						// Ceiling division: 25 with 10 per unit gives 3 units.
						loadScreen(enemyStates[cellIndexA * 2], (short) ((enemyStates[cellIndexA * 2 + 1] + j - 1) / j), enemyKinds[enemyStates[cellIndexA * 2]],
								enemyLevels[enemyStates[cellIndexA * 2]]);
						menuTarget = 6;
						nextState = 16;
						return;
					}
					break;
				}
				if (currentPage == 1) {
					if (chapter > 44) {
						splitRoster(2);
						actorIndex = lastAction;
						if (actorIndex != 0) {
							selectNextActor();
						}
						action = -1;
						nextState = 0;
						return;
					}
					queueAction(267, (short) 6, (byte) 3);
					return;
				}
				if (currentPage == 2) {
					nextState = 6;
					prepareEnemyTurn();
					animFrame3 = enemyPositions[currentEnemy * 2];
					animTick = enemyPositions[currentEnemy * 2 + 1];
					return;
				}
				break;
			case 14: {
				int[] rect = computeRect(fontData, 2);
				//Number of lines that fit in one page, minus one.
				int oneLess = ((rect[3]-rect[1])/getLineSpacing())-1;
				if (battleRound == 0) {
					// Each press scrolls one page; once the next page reaches the last lines
					// battleRound rises, and the next press takes the current choice.
					if (menuTop+oneLess >= dialogPages.length-oneLess-1) {
						battleRound++;
					}
					menuTop += oneLess;
					battleOver = true;
					return;
				}
				pendingTrack = choiceTargets[choiceIndex];
				return;
			}
			case 15:
				if (currentPage == 0) {
					nextState = 4;
				} else
				if (currentPage == 1) {
					nextState = 2;
				} else
				if (currentPage == 2) {
					nextState = 18;
					debuffFlags = 0;
				} else
				if (currentPage == 3) {
					action = -1;
					nextState = 17;
				} else
				if (currentPage == 4) {
					nextState = 21;
				} else
				if (currentPage == 5) {
					paused2 = true;
					counterC = 0;
					boardChanged = true;
					setOption(0);
					setOption(1);
					nextState = 0;
				} else
				if (currentPage == 6) {
					counterB = 1;
					nextState = 0;
				}
				break;
			case 19:
				if (currentPage == 0) {
					if (menuTarget == 17) {
						//Mark the selected entry when another entry of the same kind exists.
						for (int k = 0; k < getRecordValue(0); k++) {
							if (costTable[k*2] == costTable[cellIndexA] && k != cellIndexA/2) {
								action = (byte)(cellIndexA/2);
								nextState = 17;
							}
						}
					} else {
						nextState = 16;
					}
				} else
				if (currentPage == 1) {
					if (menuTarget == 17) {
						if (costTable[cellIndexA+1] <= 1) {
							break;
						}
						//Split the selected entry in two halves while there is room for a new entry.
						if (getRecordValue(0) < 5) {
							byte[] fraction = copyRange(costTable, cellIndexA, 1, 2);
							// The copy is inserted right after the last pair of list 0, at start
							// plus count times two.
							costTable = insertBytes(costTable, fraction, entryIndex[(0)*2]+(entryIndex[(0)*2+1]*2), 0, 2);
							adjustEntries(0, 1, 2);
							// The appended entry gets the larger half: 7 splits into 4 here and 3
							// on the original.
							costTable[(getRecordValue(0)-1)*2+1] = (byte)((costTable[cellIndexA+1])/2+((costTable[cellIndexA+1])%2==1 ? 1 : 0));
							costTable[cellIndexA+1] = (byte)(costTable[cellIndexA+1]/2);
							animFrame2 = 0;
							nextState = 17;
						} else {
							queueAction(277, (short) 17, (byte) 3);
						}
					} else
					if (menuTarget == 18 && debuffFlags == 6) {
						// action here holds the kind of the selected entry, not an entry index.
						action = costTable[cellIndexA];
						if (hasSelection && action == 3) {
							return;
						}
						int lvRequired = 0;
						if (action == 5 || action == 8 || action == 31 || action == 16) {
							lvRequired = 1;
						}
						if (action == 3 || action == 2 || action == 6 || action == 9) {
							lvRequired = 2;
						}
						if (level / 5 < lvRequired) {
							queueAction(284, menuTarget, (byte) 3);
							return;
						}
						// The price is 10 times (3*lvRequired+1): 10, 40 or 70; the level check
						// before needs level 5 or 10 for the higher tiers.
						if (score < 10 * (lvRequired+1 + 2 * lvRequired)) {
							queueAction(283, menuTarget, (byte) 3);
							return;
						}
						score -= 10 * (lvRequired+1 + 2 * lvRequired);
						if (highlightY == 1) {
							removeAt(2, cellIndexA, 2);
						} else {
							costTable[cellIndexA+1]--;
						}
						actionPending = true;
						menuOpen = false;
						bonusCount = 0;
						nextState = (short)debuffFlags;
					} else {
						nextState = 16;
					}
				} else
				if (currentPage == 2) {
					dialogPages = loadTextPages(276, 104);
					nextState = 22;
				}
				break;
			case 20:
				setOption(0);
				if (currentPage == 2) {
					// The low 10 bits of mapData[1] are kept and currentLevel goes above them; 12
					// becomes 12<<10 = 12288, read back with >>10.
					mapData[1] = (short) (mapData[1] & 0x3FF | currentLevel << 10);
					nextState = 1;
				}
				if (currentPage == 0) {
					mapData[1] = (short) (mapData[1] & 0x3FF | currentLevel << 10);
					saveGame();
					queueAction(278, (short) 0, (byte) 3);
				}
				if (currentPage == 1) {
					loadGame(false);
					fadeTimer = (byte) (mapData[1]>>10);
					return;
				}
				break;
			case 22:
				if (currentPage == 0) {
					if (menuTarget == 2) {
						removeAt(1, cellIndexA, 2);
					} else
					if (menuTarget == 18) {
						removeAt(2, cellIndexA, 2);
					} else
					if (menuTarget == 17) {
						animFrame2 = 0;
						removeAt(0, cellIndexA, 2);
					}
				}
				nextState = menuTarget;
				break;
		}
	}

	/**
	 * Entries with a positive state stay in list 0 with a reduced amount; everything left over,
	 * and entries with no state, are collected in the returned array.
	 */
	private static byte[] splitRoster(int divisor) {
		hasSelection = false;

		// Room for five kept pairs, the same limit list 0 has when splitting.
		byte[] specialCells = new byte[10];

		byte[] cells = new byte[0];

		int moved = 0;

		int removed = 0;
		for (int j = 0; j < getRecordValue(0); j++) {
			if (enemyStates[j * 2 + 1] > 0) {

				// Subtracting removed packs the kept pairs without gaps.
				specialCells[(j-removed)*2] = (byte)enemyStates[j * 2];

				byte bonusUnit = enemyData[enemyStates[j * 2]*recordSize+2];
				// Units round up as in screen 13: 25 with 10 per unit gives 3; more than one unit
				// is divided by divisor, so 5 units with divisor 2 keep 2.
				int units = (enemyStates[j * 2 + 1] + (bonusUnit)-1)/(bonusUnit);

				specialCells[(j-removed)*2+1] = (byte)(units > 1 ? units/divisor : units);
				//Whatever exceeds the kept amount is returned.
				if (costTable[j*2+1] > specialCells[(j-removed)*2+1]) {
					byte[] tier = new byte[2];
					tier[0] = costTable[j*2];
					tier[1] = (byte)(costTable[j*2+1] - specialCells[(j-removed)*2+1]);
					cells = insertBytes(cells, tier, cells.length, 1, 0);
				}
				moved++;
			} else {
				//The whole entry is returned.
				byte[] fraction = new byte[2];
				fraction[0] = costTable[j*2];
				fraction[1] = costTable[j*2+1];
				cells = insertBytes(cells, fraction, cells.length, 1, 0);
				removed++;
			}
		}

		specialCells = resizeBytes(specialCells, moved*2);
		costTable = insertBytes(costTable, specialCells, getRecordId(0), getRecordValue(0), 2);
		// The count changes by kept minus old entries, which is zero or negative.
		adjustEntries(0, moved-getRecordValue(0), 2);
		return cells;
	}

	@Override
	public final void showNotify() {
			needsRedraw = true;
			loadSettings();
	}

	/**
	 * The first matching key wins; an unknown key gives 0. For example key -7 gives 121.
	 */
	private static int lookupValue(int key) {
		for (int j = 0; j < lookupTable.length/2; j++) {
			if (lookupTable[j*2] == key) {
				return lookupTable[j*2+1];
			}
		}
		return 0;
	}

	public static final void launch(int loadScreen) {
			nameIndex = loadScreen;
			new Thread(instance).start();
			//Wait until the new thread has taken its command.
			while (nameIndex != 0) {
				Thread.yield();
			}
	}

	public final void run() {
		// The command is copied before clearing, because launch stops waiting as soon as it sees
		// zero.
		int order = nameIndex;
		nameIndex = 0;
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		while (!MainMidlet.destroyed) {
			switch (order) {
				case -2:
					// Loading and repainting lock the same instance, so a frame is never drawn
					// while a step is loading.
					synchronized (this) {
						if (loadStep >= 0) {
							try {
								// loadStep advances by one each pass; steps without a branch only
								// pass time between the loading steps.
								if (loadStep == 0) {
									loadResources();
								}
								if (loadStep == 4) {
									loadFrameTables();
								}
								if (loadStep == 8) {
									loadSettings();
								}
								if (loadStep == 9) {
									// The back buffer covers (127/8+3)*8 by (111/8+3)*8, that is
									// 144 by 128 pixels.
									pageImage = Image.createImage(viewCols*tileWidth, viewRows*tileHeight);
									screenGraphics = pageImage.getGraphics();
									needsRedraw = true;
								}
								loadStep++;
							} catch (Exception e) {
								// Any failure while loading ends the application.
								MainMidlet.instance.destroyApp(true);
							}
						}
					}
					break;
				case -1:
					synchronized (this) {
						repaint();
						serviceRepaints();
					}
			}
			// Yielding keeps this low priority loop from holding the processor.
			Thread.yield();
		}
	}

	private static void writeRecord(ByteArrayOutputStream bais, String rss) {
		try {
			// Passing true creates the store when it does not exist; every store failure here is
			// ignored.
			RecordStore it = RecordStore.openRecordStore(rss, true);
			try {
				it.setRecord(1, bais.toByteArray(), 0, bais.size());
			} catch (RecordStoreException e) {
				//No first record yet
				it.addRecord(bais.toByteArray(), 0, bais.size());
			}
			it.closeRecordStore();
		} catch (RecordStoreException e) { }
	}
}
