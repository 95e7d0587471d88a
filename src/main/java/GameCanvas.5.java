import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * The main game display
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * The singleton instance of GameCanvas
     */
    public static final GameCanvas instance = new GameCanvas();

    /**
     * Indicates whether a redraw is needed for the current screen
     */
    public static boolean needsRedraw = true;

    public static boolean active = true;

    public static boolean paused = false;
    public static boolean paused2 = false;

    /**
     * The difficulty of the game (0, 1 or 2)
     */
    public static byte difficulty = 1;

    public static byte gameMode = 2;

    /**
     * The current screen state
     */
    public static short screenState = -2;
    public static short nextState = -100;

    public static short[] dialogPages = null;

    public static short[] bonusData = null;
    public static int animFrame2 = 0;

    public static boolean loaded = false;

    private static short actorIndex = 0;
    private static byte[] pathBuffer = null;
    private static short heroX = 0;
    private static short selectedUnit = 0;

    /**
     * Index of the unit currently acting
     */
    private static short currentEnemy = 0;

    /**
     * Index of the last attacked unit, or 100 for none
     */
    private static short bestDistance = 100;

    public static int cameraY = 0;

    public static int moveStep = 8;
    public static int tileWidth = 8;

    public static int tileHeight = 8;
    public static int mapSize = 64;
    public static byte currentLevel = 12;
    public static byte[][] baseGrid = new byte[17][17];

    public static byte[][] boardCopy = new byte[17][17];

    private static short cursorPos = 0;

    public static Graphics screenGraphics;

    public static Graphics screenGraphics2;

    private static byte[] fontData = new byte[0];

    private static byte[] levelList = new byte[0];

    private static byte[] boardLayout = new byte[0];

    private static byte[] enemyBuf = new byte[0];

    private static int keyAction = 0;

    public static long startTime = 0;
    public static int score = 0;

    public static byte level = 1;
    public static int bonusPoints = 0;

    public static int coinCount = 100;

    public static byte bonusCountA = 0;
    public static byte bonusCountB = 0;
    public static byte bonusCountC = 0;
    public static byte bonusCountD = 0;

    public static short chapter = 1;

    public static short[] activeIds;

    public static short[] cellOrder;
    public static short[] mapData;

    public static byte[] animFrames2;

    /**
     * Number of bytes per entry in enemyData
     */
    public static byte recordSize = 6;

    public static byte[] enemyData;

    public static byte[] costTable;

    public static short[] activeEnemies;

    /**
     * Type and strength of each unit, two entries per unit
     */
    public static short[] enemyStates;

    /**
     * Column and row of each unit, two entries per unit
     */
    public static byte[] enemyPositions;

    public static byte[] blockedPositions;

    public static int currentPage = 0;

    public static int layoutVariant = 2;

    public static int cursorCol = 0;

    public static int colIndex = 0;

    public static byte[] frameData2;

    /**
     * Region for entire screen
     */
    public static final int[] clipRect = {0, 0, 128, 128};

    public static final int[] halfClip = {0, 8, 128, 120};

    /**
     * Starts as the full screen and is switched to halfClip by screen 16.
     */
    public static int[] activeClipRect = clipRect;
    private static byte[] archive;

    public static boolean archiveOpen = false;

    public static byte[] enemyKinds;
    public static byte[] enemyLevels;
    public static byte[] entityFlags;
    public static short eventId = 0;
    public static byte[] emptyBuf = new byte[0];

    public static int comboTotal = 0;

    public static int activeEntry = -1;

    public static byte[] leftCells;
    public static byte[] enemyData2;
    public static short leftIndex;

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

    private static byte[] mapFlags;

    /**
     * Finds the shortest path from the current unit to any living unit of the other side
     */
    private static void findNearestTargetPath() {
        short minLength = 127;
        short bestIndex = -1;

        // When actorIndex is 0 the acting side is the first getRecordValue(0) units and targets
        // are the rest; otherwise targets are those first units.
        for (int idx = actorIndex == 0 ? getRecordValue(0) : 0;
             idx < (actorIndex == 0 ? enemyPositions.length / 2 : getRecordValue(0)); idx++) {
            if (enemyStates[idx * 2 + 1] <= 0) {
                continue;
            }

            // Use plain cell costs around the target
            boardCopy = buildEnemyMap();

            // For units whose type passes isRecordSolid, cells near the target take their plain
            // cost. The range runs from one column and row before the target to two after it,
            // clipped to 0 and to length - 2. Example: a target at column 5 covers columns 4 to 7.
            if (isRecordSolid(enemyStates[currentEnemy * 2])) {
                for (byte x = (byte) Math.max(enemyPositions[idx * 2] - 1, 0);
                     x < Math.min(baseGrid.length - 1, enemyPositions[idx * 2] + 3); x++) {
                    for (byte y = (byte) Math.max(enemyPositions[idx * 2 + 1] - 1, 0);
                         y < Math.min(baseGrid[0].length - 1, enemyPositions[idx * 2 + 1] + 3); y++) {
                        boardCopy[x][y] = cellCost(x, y);
                    }
                }
            }

            pathBuffer = findPath((byte[][]) null, boardCopy, enemyPositions[currentEnemy * 2],
                    enemyPositions[currentEnemy * 2 + 1], enemyPositions[idx * 2], enemyPositions[idx * 2 + 1]);

            // Each path step takes two bytes. Only paths shorter than 127 steps qualify, and on a
            // tie the first target found is kept.
            if (pathBuffer != null && pathBuffer.length / 2 < minLength) {
                minLength = (short) (pathBuffer.length / 2);
                bestIndex = (short) idx;
            }
        }

        // pathBuffer now holds the path to the last target tried, not the best one, so the best
        // path is built again on a fresh board.
        if (bestIndex != -1) {
            // Use plain cell costs around the target
            boardCopy = buildEnemyMap();

            if (isRecordSolid(enemyStates[currentEnemy * 2])) {
                for (byte x = (byte) Math.max(0, enemyPositions[bestIndex * 2] - 1);
                     x < Math.min(baseGrid.length - 1, enemyPositions[bestIndex * 2] + 3); x++) {
                    for (byte y = (byte) Math.max(0, enemyPositions[bestIndex * 2 + 1] - 1);
                         y < Math.min(baseGrid[0].length - 1, enemyPositions[bestIndex * 2 + 1] + 3); y++) {
                        boardCopy[x][y] = cellCost(x, y);
                    }
                }
            }

            pathBuffer = findPath((byte[][]) null, boardCopy, enemyPositions[currentEnemy * 2],
                    enemyPositions[currentEnemy * 2 + 1], enemyPositions[bestIndex * 2],
                    enemyPositions[bestIndex * 2 + 1]);
        } else {
            pathBuffer = null;
        }
    }

    /**
     * Returns the index of the first living unit on the cell if it matches the mode, 110 + index
     * if a living unit there does not match, and 100 if no living unit is there.
     */
    private static short findEntityAt(int mode, int x, int y) {
        for (short idx = 0; idx <= activeEnemies.length - 1; idx++) {
            if (x == enemyPositions[idx * 2] && y == enemyPositions[idx * 2 + 1] && enemyStates[idx * 2 + 1] > 0) {
                // Mode -1 matches any unit, mode 0 only units from getRecordValue(0) onward, and a
                // mode equal to chapter only units before it.
                if (mode == -1 || (mode == 0 && idx >= getRecordValue(0)) ||
                        (mode == chapter && idx < getRecordValue(0))) {
                    return idx;
                } else {
                    return (short) (110 + idx);
                }
            }
        }

        return 100;
    }

    private static void applyAttack(short attacker, short target, int mode) {
        short type = enemyStates[attacker * 2];
        // Strength is stored as unit count times the per-unit value at offset 2, as generateLevel
        // sets it, so this division gives back the number of units in the stack, truncated.
        int count = enemyStates[attacker * 2 + 1] / enemyData[type * recordSize + 2];
        int attack = (getRecordCol(type) / (mode == 2 ? 2 : 1));
        int defense = (getRecordRow(enemyStates[target * 2]) / (mode == 3 ? 2 : 1));
        // Damage grows with the stack size and falls as defense nears six times attack. Example: 3
        // units, attack 4, defense 2 give 3*4*(24-2)/(12+4) = 264/16 = 16.
        int damage = (count * attack * (6 * attack - defense)) / (3 * attack + 2 * defense);
        // Damage below 2 is replaced by count + 2, so every hit costs at least 3. This includes
        // the negative damage produced when defense exceeds six times attack.
        enemyStates[target * 2 + 1] -= damage < 2 ? count + 2 : damage;

        if (type == 0) {
            // Only type 0 attackers regain strength, by half the computed damage, not by the count
            // + 2 minimum.
            enemyStates[attacker * 2 + 1] += damage / 2;
        }

        // Only modes 0 and 3 record the target; other modes reset it to 100, the "none" value.
        if (mode == 0 || mode == 3) {
            bestDistance = target;
        } else {
            bestDistance = 100;
        }

        comboTotal = 1;
        activeEntry = target;
        playSound((byte) 1);
    }

    private static void buildTileIndexes() {
        // Collect the indexes of the entries that belong to the current level
        activeIds = new short[100];
        activeIds[0] = 0;
        int count = 1; int idx;

        for (idx = 1; idx < mapData.length / 4; idx++) {
            // Entries take four shorts each, and the level sits in the bits above bit 10 of the
            // second short. Entry 0 is always taken and the scan starts at 1.
            if (mapData[idx * 4 + 1] >> 10 == currentLevel) {
                activeIds[count] = (short) idx;
                count++;
            }
        }

        activeIds = resizeShorts(activeIds, count);
        cellOrder = new short[count];
        System.arraycopy(activeIds, 0, cellOrder, 0, count);
    }

    private static byte countBonusA() {
        int count = 0;

        if (findEntry(12, 1) != -1) {
            count++;
        }

        if (findEntry(13, 1) != -1) {
            count++;
        }

        if (findEntry(22, 1) != -1) {
            count++;
        }

        return (byte) (bonusCountC + count);
    }

    private static byte countBonusB() {
        return (byte) (bonusCountA + (findEntry(23, 1) != -1 ? 1 : 0));
    }

    private static void generateLevel(int variant, int mainType, int maxLevel, int baseValue) {
        int count;
        // Generate types
        byte[] types = new byte[count = 1 + (chapter == 282 ? 4 : randomUpTo(4))];
        short[] weights = new short[count];
        types[0] = (byte) mainType;
        int sameCount = 1;
        int k;

        for (k = 1; k < types.length; k++) {
            types[k] = (byte) (mainType - randomUpTo(mainType % 5));

            if (types[k] == mainType) {
                sameCount++;
            }
        }

        // Example: baseValue 30 at difficulty 1 gives 30*2/3 = 20, so total = 200; chapter 282
        // triples it.
        int total = 10 * (difficulty == 0 ? baseValue / 2 : (difficulty == 1 ? baseValue * 2 / 3 : baseValue)) *
                (chapter == 282 ? 3 : 1);

        // Groups of mainType share total equally, and the others share half of total. The else
        // branch runs only when some type differs, so count - sameCount is at least 1 there.
        // Example: total 200, three groups, two of mainType: 100 each, and the third gets 200/2 =
        // 100.
        for (k = 0; k < count; k++) {
            if (types[k] == mainType) {
                weights[k] = (short) (total / sameCount);
            } else {
                weights[k] = (short) (total / (2 * (count - sameCount)));
            }
        }

        enemyKinds = new byte[10];
        enemyLevels = new byte[10];

        for (k = 0; k < enemyKinds.length; k++) {
            if (k < 5) {
                enemyKinds[k] = (byte) randomUpTo(maxLevel / 2);
                enemyLevels[k] = (byte) randomUpTo(maxLevel);
            } else {
                enemyKinds[k] = bonusCountB;
                enemyLevels[k] = countBonusA();
            }
        }

        // The first getRecordValue(0) slots are the side read from costTable, and the generated
        // groups follow.
        activeEnemies = new short[getRecordValue(0) + count];
        entityFlags = new byte[activeEnemies.length];
        enemyPositions = new byte[activeEnemies.length * 2];
        enemyStates = new short[activeEnemies.length * 2];
        // Eight bytes hold four column/row pairs, but only three placements are tried. A slot
        // whose draw hits a zero-cost cell stays at 0, 0.
        blockedPositions = new byte[8];

        for (k = 0; k <= activeEnemies.length - 1; k++) {
            activeEnemies[k] = (short) (byte) k;

            if (k < getRecordValue(0)) {
                // Set location
                if (variant == 0) {
                    enemyPositions[k * 2] = 0;
                    enemyPositions[k * 2 + 1] = (byte) (k + 1);
                } else {
                    enemyPositions[k * 2] = (byte) (2 + k % 2);
                    enemyPositions[k * 2 + 1] = (byte) (3 + k / 2);
                }

                // Set type and strength
                short type = (short) costTable[k * 2 + getRecordId(0)];
                enemyStates[k * 2] = type;
                enemyStates[k * 2 + 1] = (short) (costTable[k * 2 + 1 + getRecordId(0)] * enemyData[type * recordSize + 2]);
            } else {
                if (variant == 0) {
                    enemyPositions[k * 2] = 6;
                    enemyPositions[k * 2 + 1] = (byte) (k - getRecordValue(0) + 1);
                } else {
                    short px, py;

                    // Draws again until the cell has a nonzero cost.
                    do {
                        px = (short) randomUpTo(6);
                        py = (short) (2 + randomUpTo(5));
                    } while (cellCost(px, py) == 0);

                    enemyPositions[k * 2] = (byte) px;
                    enemyPositions[k * 2 + 1] = (byte) py;
                }

                // Set type and strength
                enemyStates[k * 2] = (short) (types[k - getRecordValue(0)]);
                enemyStates[k * 2 + 1] = (short) (weights[k - getRecordValue(0)]);
            }
        }

        // Place up to three obstacles on free cells
        for (k = 0; k < 3; k++) {
            int col = 1 + randomUpTo(4);
            int row = 1 + randomUpTo(5);
            if (cellCost(col, row) != 0) {
                blockedPositions[k * 2] = (byte) col;
                blockedPositions[k * 2 + 1] = (byte) row;
            }
        }
    }

    private static void buildDistanceGrid() {
        active = true;
        boardCopy = buildEnemyMap();
        byte startX = enemyPositions[currentEnemy * 2];
        byte startY = enemyPositions[currentEnemy * 2 + 1];
        floodFill(boardCopy, startX, startY, startX, startY, true);
        // Reach is half the value at offset 4 of the unit's record. Example: 6 gives range 3, so
        // fill values 1 to 4 are kept.
        int range = enemyData[enemyStates[currentEnemy * 2] * recordSize + 4] >> 1;
        for (byte y = 0; y < boardCopy[0].length; y++) {
            for (byte x = 0; x < boardCopy.length; x++) {
                // Positive fill values within range + 1 become the plain cell cost. Negative ones
                // within the same reach become 100, -100 is kept, and everything else becomes 0.
                if (boardCopy[x][y] > 0 && boardCopy[x][y] <= range + 1) {
                    boardCopy[x][y] = cellCost(x, y);
                } else if (boardCopy[x][y] < 0 && boardCopy[x][y] >= -(range + 1)) {
                    boardCopy[x][y] = 100;
                } else if (boardCopy[x][y] != -100) {
                    boardCopy[x][y] = 0;
                }
            }
        }
    }

    /**
     * Moves by at most moveStep per call and snaps to the target once within it. Example: from 0
     * to 20 with step 8 gives 8, 16, 20.
     */
    private static short moveTowards(short current, short target) {
        if (Math.abs(current - target) > moveStep) {
            return (short) (current + (current > target ? -moveStep : moveStep));
        } else {
            return target;
        }
    }

    /**
     * Render the screen
     */
    private static void renderCurrentScreen() {
        // Screens below 0 never get this shared map draw; the cases that need it call drawMap
        // themselves.
        if (screenState >= 0 && needsRedraw) {
            drawMap();
        }

        switch (screenState) {
            case -1:
                resetView();
                break;

            case -2:
                drawIntro();
                break;

            case 0:
                drawBoard(screenGraphics2);
                break;

            case 1:
                handleMenu();
                drawCursor();
                break;

            case 2:
                drawScrollableGrid(screenGraphics2, 355, copyRange(costTable, getRecordId(1), getRecordValue(1), 2),
                        animFrames2, (byte) 4);
                break;

            case 3:
                drawMap();
                drawLists(screenGraphics2, leftCells, enemyData2, leftIndex);
                drawCursor();
                break;

            case 4:
                // A changed selection forces a full redraw; otherwise this screen draws nothing
                // until needsRedraw is set.
                if (cycleSelection(2, (byte[]) null)) {
                    needsRedraw = true;
                }

                if (!needsRedraw) {
                    break;
                }

                drawMap();
                drawHud(screenGraphics2, 331, 0, 307);
                drawNode(screenGraphics2, (short) 0, (short) -1, 0);
                drawIndexedSprite(screenGraphics2, 329, fontData, 2, 0);

                // emptyBuf starts as an empty array, not null, so this text is drawn unless the
                // field is set to null.
                if (emptyBuf != null) {
                    drawText(screenGraphics2, emptyBuf, fontData, 3, 0);
                }

                drawIndexedSprite(screenGraphics2, 360, fontData, 4, 0);
                // The icon goes up one step every five levels and stops at the third: levels 0-4
                // use 362, 5-9 use 363, and 10 and above use 364.
                drawIndexedSprite(screenGraphics2, 362 + (level / 5 < 3 ? level / 5 : 2), fontData, 5, 0);

                if (currentPage == 0) {
                    drawIndexedSprite(screenGraphics2, 365, fontData, 6, 0);
                    drawText(screenGraphics2, toDigits(bonusPoints), fontData, 7, 0);
                    drawIndexedSprite(screenGraphics2, 359, fontData, 8, 0);
                    drawText(screenGraphics2, toDigits(coinCount), fontData, 9, 0);
                    drawIndexedSprite(screenGraphics2, 353, fontData, 10, 0);
                    drawText(screenGraphics2, toDigits(level), fontData, 11, 0);
                    drawIndexedSprite(screenGraphics2, 366, fontData, 12, 0);
                    drawText(screenGraphics2, buildSprite(mapData[2] & 31, getItemWeight((short) 0)), fontData, 13, 0);
                } else {
                    drawIndexedSprite(screenGraphics2, 367, fontData, 6, 0);
                    drawText(screenGraphics2, buildSprite(bonusCountA, countBonusB()), fontData, 7, 0);
                    drawIndexedSprite(screenGraphics2, 368, fontData, 8, 0);
                    drawText(screenGraphics2, toDigits(bonusCountB), fontData, 9, 0);
                    drawIndexedSprite(screenGraphics2, 369, fontData, 10, 0);
                    drawText(screenGraphics2, buildSprite(bonusCountC, countBonusA()), fontData, 11, 0);
                    drawIndexedSprite(screenGraphics2, 333, fontData, 12, 0);
                    drawText(screenGraphics2, toDigits(bonusCountD), fontData, 13, 0);
                }

                // Render scrollbar
                int span = (boardLayout[3] - boardLayout[1] - 1) * tileHeight / 2;
                drawScrollBar(screenGraphics2, (boardLayout[1] + 1) * tileHeight + currentPage * span, span,
                        boardLayout[0] * tileWidth);

                needsRedraw = false;
                break;

            case 5:
                switch (keyAction) {
                    case 1:
                    case 6:
                        flipState = flipState > 0 ? (byte) 0 : (byte) 1;
                        break;
                }

                // Clearing the key every frame makes one press toggle flipState only once.
                keyAction = 0;

                if (needsRedraw) {
                    if (sideIndex == 0) {
                        drawHud(screenGraphics, 303, 307, 303);
                        drawNode(screenGraphics, (short) animFrames2[leftCells[armorId * 2] * 4],
                                (short) leftCells[armorId * 2 + 1], 0);
                    } else {
                        drawHud(screenGraphics, 304, 307, 304);
                        drawNode(screenGraphics, (short) animFrames2[enemyData2[armorId * 2] * 4],
                                (short) enemyData2[armorId * 2 + 1], 0);
                    }

                    drawIndexedSprite(screenGraphics, 326, fontData, 4, 0);
                    drawIndexedSprite(screenGraphics, 327, fontData, 2, 4);
                    drawIndexedSprite(screenGraphics, 328, fontData, 3, 4);

                    if (sideIndex == 0) {
                        // Side 0 gets four fifths of the value that side 1 gets. Example: a stat
                        // of 10 gives 10*8*4/5 = 64 against 80.
                        heroMp = (short) (animFrames2[leftCells[armorId * 2] * 4 + 3] * 8 * 4 / 5);
                    } else {
                        heroMp = (short) (animFrames2[enemyData2[armorId * 2] * 4 + 3] * 8);
                    }

                    needsRedraw = false;
                }

                drawMap();
                drawText(screenGraphics2, toDigits(heroMp), fontData, 2, 6);
                drawText(screenGraphics2, toDigits(frameDelay), fontData, 3, 6);
                drawText(screenGraphics2, toDigits(frameIndex), fontData, 5, 0);
                drawValue(screenGraphics2, highlightCode, 64, 17, 1, activeClipRect);

                cursorCol = getRecordFlag(enemyBuf, flipState);
                colIndex = getSpriteEnd(enemyBuf, flipState);
                paused = false;
                drawCursor();
                break;

            case 6:
                drawGame(screenGraphics2);
                break;

            case 7:
            case 11:
                if (needsRedraw || keyAction != 0) {
                    drawMap();
                    drawHud(screenGraphics2, 358, 0, 0);
                    drawIndexedSprite(screenGraphics2, 310, levelList, 0, 0);
                    cursorCol = (getRecordX(levelList, 0) + getRecordFlag(levelList, 0) + 1) / 2 + 2;
                    colIndex = getSpriteEnd(levelList, 0);
                    drawCursor();

                    // While archiveOpen is set the menu reads mapFlags instead of archive.
                    if (archiveOpen) {
                        eventId = drawMenu(screenGraphics2, mapFlags, dialogPages, eventId,
                                computeRect(fontData, 1), 5, true);
                    } else {
                        eventId = drawMenu(screenGraphics2, archive, dialogPages, eventId,
                                computeRect(fontData, 1), 5, true);
                    }

                    needsRedraw = false;
                    keyAction = 0;
                }
                break;

            case 8:
                drawHud(screenGraphics2, 299, 0, 305);
                drawMenu(screenGraphics2, archive, dialogPages, (short) 0, computeRect(fontData, 1), 5, false);
                break;

            case 9:
                if (needsRedraw) {
                    drawHud(screenGraphics, 298, 0, 305);
                }

                if (needsRedraw || keyAction != 0) {
                    drawMap();
                    eventId = drawMenu(screenGraphics2, archive, dialogPages, eventId,
                            computeRect(fontData, 1), 0, true);

                    needsRedraw = false;
                    keyAction = 0;
                }
                break;

            case 10:
                handleOptions();
                drawMap();
                drawCursor();
                break;

            case 12:
                drawSelection(screenGraphics2);
                break;

            case 13:
                cycleSelection(levelList.length / 4, levelList);
                drawIndexedSprite(screenGraphics2, 342, levelList, 0, 0);
                drawIndexedSprite(screenGraphics2, 334, levelList, 1, 0);
                drawIndexedSprite(screenGraphics2, 335, levelList, 2, 0);
                drawCursorMarks();
                drawArrows(screenGraphics2, 0, 305);
                drawCursor();
                break;

            case 14:
                drawMenuScreen();
                break;

            case 15:
                cycleSelection(levelList.length / 4, levelList);
                drawIndexedSprite(screenGraphics2, 347, levelList, 0, 0);
                drawIndexedSprite(screenGraphics2, 348, levelList, 1, 0);
                drawIndexedSprite(screenGraphics2, 333, levelList, 2, 0);
                drawIndexedSprite(screenGraphics2, 354, levelList, 3, 0);
                drawIndexedSprite(screenGraphics2, 350, levelList, 4, 0);
                drawIndexedSprite(screenGraphics2, 349, levelList, 5, 0);
                drawIndexedSprite(screenGraphics2, 308, levelList, 6, 0);
                drawCursorMarks();
                drawCursor();
                break;

            case 16:
                if (needsRedraw) {
                    drawHud(screenGraphics, 342, 0, 307);
                    drawNode(screenGraphics, highlightX, highlightY, 0);
                    drawIndexedSprite(screenGraphics, highlightCode, fontData, 2, 0);
                }

                drawMap();

                if (needsRedraw) {
                    needsRedraw = false;
                    // After the first full draw, clipping moves to halfClip, which leaves the top
                    // 8 pixel rows out.
                    activeClipRect = halfClip;
                }

                int[] rect = computeRect(fontData, 3);
                eventId = drawMenu(screenGraphics2, archive, dialogPages, eventId, rect, 0, true);
                // The second menu uses the eventId just returned by the first, so both stay on the
                // same entry.
                drawMenu(screenGraphics2, mapFlags, bonusData, eventId, rect, 2, false);
                break;

            case 17:
                drawScrollableGrid(screenGraphics2, 354,
                         copyRange(costTable, getRecordId(0), getRecordValue(0), 2), enemyData, recordSize);

                byte slot;
                // Skips the detail view when the computed slot lies past the last unit read from
                // costTable.
                if ((slot = (byte) (accessorySlot * (buffFlags + animFrame2) + colOffset)) > getRecordValue(0) - 1) {
                    break;
                }

                // Points at the type/count pair of that slot in costTable.
                cellIndexA = (short) (slot * 2 + getRecordId(0));
                loadScreen((short) costTable[cellIndexA], (short) costTable[cellIndexA + 1],
                        bonusCountB, countBonusA());
                drawMenu(screenGraphics2, mapFlags, bonusData, eventId, computeRect(fontData, 2), 2, false);
                drawMenu(screenGraphics2, archive, dialogPages, eventId, computeRect(fontData, 2), 0, false);
                break;

            case 18:
                drawScrollableGrid(screenGraphics2, 333, copyRange(costTable, getRecordId(2), getRecordValue(2), 2),
                        animFrames2, (byte) 4);
                break;

            case 19:
                cycleSelection(levelList.length / 4, levelList);
                drawIndexedSprite(screenGraphics2, menuTarget == 17 ? 346 : 342, levelList, 0, 0);
                drawIndexedSprite(screenGraphics2, (menuTarget == 18 && debuffFlags == 6) ? 357 :
                        (menuTarget == 17 ? 345 : 343), levelList, 1, 0);
                drawIndexedSprite(screenGraphics2, 344, levelList, 2, 0);
                drawCursorMarks();
                drawCursor();
                break;

            case 20:
                cycleSelection(levelList.length / 4, levelList);
                drawIndexedSprite(screenGraphics2, 351, levelList, 0, 0);
                drawIndexedSprite(screenGraphics2, 295, levelList, 1, 0);
                drawIndexedSprite(screenGraphics2, 352, levelList, 2, 0);
                drawCursorMarks();
                drawArrows(screenGraphics2, 0, 300);
                drawCursor();
                break;

            case 21:
                drawHud(screenGraphics2, 350, 0, 307);
                eventId = drawMenu(screenGraphics2, mapFlags, bonusData, eventId, computeRect(fontData, 1), 0, true);
                break;

            case 22:
                if (needsRedraw) {
                    applyClip(screenGraphics2, clipRect);
                    screenGraphics2.setColor(0);
                    screenGraphics2.fillRect(0, 0, 128, 128);
                    drawMap();
                    drawHud(screenGraphics2, 358, 0, 0);
                    drawIndexedSprite(screenGraphics2, 315, levelList, 0, 0);
                    drawIndexedSprite(screenGraphics2, 316, levelList, 1, 0);
                }

                if (needsRedraw || keyAction != 0) {
                    switch (keyAction) {
                        case 2:
                        case 5:
                            currentPage = currentPage == 0 ? 1 : 0;
                            break;
                    }
                }

                // Draw tab
                cursorCol = (getRecordX(levelList, currentPage) + getRecordFlag(levelList, currentPage) + 1) / 2 + 1;
                colIndex = getSpriteEnd(levelList, currentPage);
                drawCursor();
                eventId = drawMenu(screenGraphics2, archive, dialogPages, eventId, computeRect(fontData, 1), 5, true);
                // The key is cleared every frame, so each press of key 2 or 5 switches the tab
                // once.
                keyAction = 0;
                break;

            case 23:
                cycleSelection(levelList.length / 4, levelList);

                if (needsRedraw) {
                    drawHud(screenGraphics2, 312, 312, 0);

                    drawIndexedSprite(screenGraphics2, 361, fontData, 2, 0);
                    drawIndexedSprite(screenGraphics2, 367, fontData, 3, 0);
                    drawIndexedSprite(screenGraphics2, 368, fontData, 4, 0);
                    drawIndexedSprite(screenGraphics2, 369, fontData, 5, 0);
                    drawIndexedSprite(screenGraphics2, 333, fontData, 6, 0);
                    drawText(screenGraphics2, buildSprite(bonusCountA, countBonusB()), levelList, 0, 0);
                    drawText(screenGraphics2, toDigits(bonusCountB), levelList, 1, 0);
                    drawText(screenGraphics2, buildSprite(bonusCountC, countBonusA()), levelList, 2, 0);
                    drawText(screenGraphics2, toDigits(bonusCountD), levelList, 3, 0);
                }

                // Leave this screen 500 ms after the start time was set
                if (startTime != 0 && System.currentTimeMillis() - startTime > 500) {
                    nextState = 0;
                }

                // Leave this screen at once above level 19 when no start time is set
                if (level > 19 && startTime == 0) {
                    nextState = 0;
                }

                drawCursor();
                break;
        }
    }

    /**
     * Draws marks of the top cursor
     */
    private static void drawCursorMarks() {
        drawTileImage(screenGraphics2,  (short) 2,  (short) 3, (cursorCol + 1) * tileWidth -
                frameData2[106] + mapSize, 128 - tileHeight);
        drawTileImage(screenGraphics2, (short) 2,  (short) 3, cursorCol * tileWidth -
                frameData2[106] + mapSize, 128 - tileHeight);
    }
}
