import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static final GameCanvas instance = new GameCanvas(); // singleton

    public static boolean needsRedraw = true;

    public static boolean active = true;

    public static boolean paused = false;

    public static boolean paused2 = false;

    public static byte difficulty = 1;

    public static byte gameMode = 2;

    public static short screenState = -2;

    public static short nextState = -100;

    /**
     * Level entered next when a unit leaves the map edge.
     */
    public static byte fadeTimer = -100;

    public static boolean eventPending = false;

    private static short actorIndex = 0;

    private static short camY = 0;

    private static short cursorY2 = 0;

    /**
     * Cells as x, y byte pairs, from the cell after the start to the target.
     */
    private static byte[] pathBuffer = null;

    private static byte cursorRow2 = -1;

    private static byte cursorCol2 = -1;

    /**
     * Position of the enemy moving along pathBuffer.
     */
    private static short heroX = 0;

    private static short heroY = 0;

    private static short currentEnemy = 0;

    /**
     * 100 marks that no target has been chosen for the current enemy.
     */
    private static short bestDistance = 100;

    private static boolean animating3 = false;

    public static int cameraX = 0, cameraY = 0;

    public static int moveStep = 8;

    // largest horizontal camera offset
    private static int comboCount = 0;

    // largest vertical camera offset
    private static int comboTimer = 0;

    public static int tileWidth = 8;

    public static int tileHeight = 8;

    public static int mapSize = 64;

    public static byte[][] idleFrames = null;

    /**
     * Actual number of tiles displayed horizontally.
     */
    private static int viewCols = 127 / tileWidth + 3;

    /**
     * Actual number of tiles displayed vertically.
     */
    private static int viewRows = 111 / tileHeight + 3;

    /**
     * Defines level step offset for up &#38; down events.
     */
    public static short levelStep = 2;

    /**
     * Represents current game level.
     */
    public static byte currentLevel = 12;

    /**
     * Defines terrain layout map.
     */
    public static byte[][] baseGrid = new byte[17][17];

    /**
     * Passability map derived from baseGrid.
     */
    public static byte[][] boardCopy = new byte[17][17];

    /**
     * Defines terrain map size.
     */
    public static short mapWidth = 0,
        mapHeight = 0;

    public static int cellSize = 16,
        hudHeight = 19;

    public static Graphics screenGraphics2;

    private static int keyAction = 0;

    /**
     * Set while a unit moves along pathBuffer.
     */
    public static boolean animating = false;

    public static boolean attacking = false;

    public static boolean battleOpen = false;

    public static boolean dataLoaded = false;

    public static int timeLimit = 1000;

    public static int score = 0;

    public static int coinCount = 100;

    /**
     * Id of the unit met at the end of a move.
     */
    public static short chapter = 1;

    public static short pendingTrack = -1;

    /**
     * Ids of units on the current map, -1 for empty slots.
     */
    public static short[] activeIds;

    /**
     * Unit records, four shorts each; the second holds x, y &lt;&lt; 5 and level &lt;&lt; 10.
     */
    public static short[] mapData;

    /**
     * Size of a record in enemyData.
     */
    public static byte recordSize = 6;

    /**
     * Holds information about combat units characteristics.
     */
    public static byte[] enemyData;

    /**
     * A field that holds references to active pieces
     */
    public static short[] activeEnemies;

    /**
     * Two shorts per enemy: record id and a value that is above zero while it is active.
     */
    public static short[] enemyStates;

    /**
     * Represents their position data.
     */
    public static byte[] enemyPositions;

    /**
     * Index selected by cycleSelection.
     */
    public static int currentPage = 0;

    /**
     * Pairs of cells that count as occupied.
     */
    public static byte[] blockedPositions;

    /**
     * Cursor column on screen.
     */
    public static int cursorCol = 0;

    /**
     * Cursor row on screen.
     */
    public static int colIndex = 0;

    /**
     * Tile kind for each terrain tile id.
     */
    private static byte[] fontBytes = null;

    /**
     * Stores timestamp of the last processed key event. 
     */
    public static long lastInputTime = 0;

    /**
     * Flag used to prevent initial repeated commands
     */
    public static boolean firstInput = true;

    /**
     * Index of the next cell in pathBuffer.
     */
    public static int cursorIndex = 0;

    /**
     * Set when a unit has left the map edge.
     */
    public static boolean bossActive = false;

    /**
     * Steps counted against the mover's allowance.
     */
    public static int encounterRate = 0;

    /**
     * First record in mapData that can appear randomly.
     */
    public static int encounterMax = 47;

    /**
     * Set when the view scrolls by key input.
     */
    public static boolean boardChanged = false;

    /**
     * Set to 1 when the player has used up the move.
     */
    public static int counterB = 0;

    public static int dragIndex = -1; // enemy whose move range is halved

    private static byte getSpriteEnd(byte[] referencedVar, int i) {
        return referencedVar[i * 4 + 3];
    }

    /**
     * Records are four bytes; the size is byte 3 minus byte 1 plus one, so 2 and 5 give 4.
     */
    private static byte getSpriteSize(byte[] referencedVar, int i) {
      return (byte)(referencedVar[i * 4 + 3] - referencedVar[i * 4 + 1] + 1);
    }

    /**
     * Tile kinds below 2 are open (100) and the others blocked (0). An open cell holding an item
     * whose price is not negative is blocked too. findItemId gives -100 when no item is there.
     */
    private static byte[][] computeReachable(byte[][] map) {
        byte[][] deltas = new byte[mapWidth][mapHeight];

        for (byte j = 0; j < mapHeight; j++) {
            for (byte i = 0; i < mapWidth; i++) {
                deltas[i][j] = ((int)fontBytes[(int)map[i][j]] < 2) ? (byte)100 : (byte)0;

                if (deltas[i][j] != 0 && findItemId((short)i, (short)j) != -100 && calcItemPrice(findItemId((short)i, (short)j)) >= 0) {
                    deltas[i][j] = 0;
                }
            }
        }

        return deltas;
    }

    /**
     * Battle grid of 7 by 8 cells. When the current enemy's record is solid, every cell is open
     * and occupants are ignored; otherwise cellCost decides.
     */
    private static byte[][] buildEnemyMap() {
        byte[][] deltas = new byte[7][8];

        for (int k = 0; k < deltas.length; k++) {
            for (int j = 0; j < deltas[0].length; j++) {
                deltas[k][j] = isRecordSolid(enemyStates[currentEnemy * 2]) ? (byte)100 : cellCost(k, j);
            }
        }

        return deltas;
    }

    /**
     * Row 0 gets -100, which is below every distance and is not 0, so floodFill neither enters nor
     * marks it. Cells holding a living enemy or listed in blockedPositions are blocked (0); the
     * rest are open (100).
     */
    private static byte cellCost(int x, int y) {
        if (y == 0) {
            return -100;
        }

        for (int k = 0; k < activeEnemies.length; k++) {
            if (x == enemyPositions[activeEnemies[k] * 2] &&
                y == enemyPositions[activeEnemies[k] * 2 + 1] &&
                enemyStates[activeEnemies[k] * 2 + 1] > 0) {
                return 0;
            }
        }

        for (int k = 0; k < blockedPositions.length / 2; k++) {
            if (x == blockedPositions[k * 2] &&
                y == blockedPositions[k * 2 + 1]) {
                return 0;
            }
        }

        return 100;
    }

    private final static void updateCamera() {
        if (!animating && !battleOpen) {
            return; // skip update if camera does not need to move
        }

        final int originX = camY - cameraX;
        final int originY = cursorY2 - cameraY;

        // 64 / tileWidth * tileWidth rounds 64 down to whole tiles (64 with 8-pixel tiles). The
        // camera steps by moveStep while the unit is closer than that to an edge of the view.
        if (cameraX > 0 && camY - cameraX < 64 / tileWidth*tileWidth) {
            cameraX -= moveStep;
        }

        if (cameraX < comboCount && camY - cameraX > 64 / tileWidth*tileWidth) {
            cameraX += moveStep;
        }

        if (cameraY > 0 && cursorY2 - cameraY < 64 / tileHeight * tileHeight) {
            cameraY -= moveStep;
        }

        if (cameraY < comboTimer && cursorY2 - cameraY > 64 / tileHeight*tileHeight) {
            cameraY += moveStep;
        }

        // The camera counts as settled once a frame moves neither axis; only then is the cursor
        // put on actorIndex's cell.
        if (originX == camY - cameraX && originY == cursorY2 - cameraY && battleOpen) {
            battleOpen = false; // camera has settled

            cursorCol = getItemType(actorIndex) - cameraX / tileWidth;

            colIndex = getItemLevel(actorIndex) - cameraY / tileHeight;
        }
    }

    private final static void moveCamera(int offsetX, int offsetY) {
        // A step that would leave 0..comboCount is dropped whole rather than clamped.
        if ((cameraX + offsetX >= 0) && (cameraX + offsetX <= comboCount)) {
            cameraX += offsetX;
        }

        if ((cameraY + offsetY >= 0) && (cameraY + offsetY <= comboTimer)) {
            cameraY += offsetY;
        }
    }

    private final static boolean cycleSelection(int count, byte[] extra) {
        // steps the selection through count entries, wrapping around.
        boolean cycledBackBoard = false;

        if (keyAction == UP) {
            // previous entry.
            if (currentPage > 0) {
                currentPage--;
            } else {
                currentPage = count - 1;
            }

            cycledBackBoard = true;
        } else if (keyAction == DOWN) {
            // next entry.
            if (currentPage < count - 1) {
                currentPage++;
            } else {
                currentPage = 0;
            }

            cycledBackBoard = true;
        }

        // The key is consumed, so one press moves the selection once.
        keyAction = 0;

        if (extra != null) {
            // extra holds 4-byte records; byte 3 gives the cursor row.
            cursorCol = getRecordFlag(extra, currentPage);

            colIndex = getSpriteEnd(extra, currentPage);
        }

        return cycledBackBoard;
    }

    private final static void processKey() {
        // keys repeat at most every 500 ms, except for the first press
        if (keyAction == 0 || System.currentTimeMillis() - lastInputTime < 500L && !firstInput) {
            return;
        }

        firstInput = false;

        switch (keyAction) {
            case UP:
                if (colIndex > 0) {
                    colIndex--;
                } else if (cameraY > 0) {
                    moveCamera(0, (-1) * tileHeight);

                    boardChanged = true;
                }

                break;
            case DOWN:
                // With 8-pixel tiles viewRows is 16, so the cursor moves freely up to row 13 (16
                // in screenState 6). At the bottom of the map it may also reach row 14.
                if (colIndex < viewRows - 1 - 1 - 1 + ((screenState == 6) ? 3 : 0)) {
                    colIndex++;
                } else if (colIndex == viewRows - 1 - 1 - 1 && cameraY == comboTimer) {
                    colIndex++;
                } else if (cameraY < comboTimer) {
                    moveCamera(0, (1) * tileHeight);

                    boardChanged = true;
                }

                break;
            case LEFT:
                if (cursorCol > 0) {
                    cursorCol--;
                } else if (cameraX > 0) {
                    moveCamera((-1) * tileWidth, 0);

                    boardChanged = true;
                }

                break;
            case RIGHT:
                // With 8-pixel tiles viewCols is 18, so the cursor reaches column 16 before the
                // view scrolls.
                if (cursorCol < viewCols - 1 - 1) {
                    cursorCol++;
                } else if (cameraX < comboCount) {
                    moveCamera((1) * tileWidth, 0);

                    boardChanged = true;
                }

                break;
        }
    }

    /**
     * Assumes every column is as long as the first.
     */
    private static boolean inBounds(byte[][] field, int x, int y) {
        if (x > field.length - 1 || x < 0 || y > field[0].length - 1 || y < 0) {
            return false;
        }

        return true;
    }

    /**
     * Returns 2 when the neighbour is the start, 1 when it labelled a new cell with i + 1, and
     * otherwise the flag it was given. Only values above i are relabelled, so a cell keeps its
     * first, shortest distance. In hex mode a blocked cell holding an entity gets -(i + 1), which
     * never equals a ring value, so it is never expanded from.
     */
    private static byte floodCell(byte[][] field, int x, int y, int i, byte flag) {
        if (inBounds(field, x, y)) {
            if (field[x][y] > i) {
                if (field[x][y] == 99) {
                    return 2;
                } else {
                    field[x][y] = (byte)(i + 1);

                    return 1;
                }
            } else if (field[x][y] == 0) {
                if ((screenState == 6 || nextState == 6) && findEntityAt(actorIndex, x, y) < 100) {
                    field[x][y] = (byte)-(i + 1);
                }
            }
        }

        return flag;
    }

    /**
     * Floods outward from the target, which gets distance 1, until a ring reaches the start cell
     * marked 99. It then returns the distance of the start's neighbour, which is the path length
     * in cells, or 0 when a ring labels no new cell. Cells holding 100 are open and 0 blocked. The
     * grid is overwritten, so it must be rebuilt before it is used as a passability map again.
     */
    private static byte floodFill(byte[][] field, byte x, byte y, byte x2, byte y2, boolean n) {
        byte flag = 0;

        byte i = 1;

        field[x][y] = (byte)(99);

        field[x2][y2] = (byte)(1);

        for (byte step = 0; step < field.length * field[0].length; step++) {
            // A flag of 2 is kept so the ring loop can stop; any other value is reset, so each
            // ring must label at least one cell to continue.
            if (flag != 2) {
                flag = 0;
            }

            for (byte j = 0; j < field[0].length; j++) {
                for (byte h = 0; h < field.length; h++) {
                    if (field[h][j] == i) {
                        // process side neighbors.
                        flag = floodCell(field, h + 1, j, i, flag);

                        if (flag != 2) {
                            flag = floodCell(field, h - 1, j, i, flag);
                        }

                        if (flag != 2) {
                            flag = floodCell(field, h, j + 1, i, flag);
                        }

                        if (flag != 2) {
                            flag = floodCell(field, h, j - 1, i, flag);
                        }

                        // process diagonal neighbors of the hex grid.
                        if (n) {
                            // even row.
                            if (j % 2 == 0) {
                                if (flag != 2) {
                                    flag = floodCell(field, h - 1, j - 1, i, flag);
                                }

                                if (flag != 2) {
                                    flag = floodCell(field, h - 1, j + 1, i, flag);
                                }
                            }

                            // odd row.
                            else {
                                if (flag != 2) {
                                    flag = floodCell(field, h + 1, j - 1, i, flag);
                                }

                                if (flag != 2) {
                                    flag = floodCell(field, h + 1, j + 1, i, flag);
                                }
                            }
                        }
                    }

                    if (flag == 2) {
                        break; // break inner loop.
                    }
                }

                if (flag == 2) {
                    break; // break outer loop.
                }
            }

            if (flag == 2) {
                return i; // complete.
            } else if (flag != 1) {
                return 0; // no possible path.
            }

            i++;
        }

        return i;
    }

    /**
     * Writes the neighbour of (x, y) holding distance k into slot path.length / 2 - k. Distance k
     * goes to slot 0 and distance 2 to the second-to-last slot. Returns null at a dead end.
     */
    private static byte[] findPathStep(byte[] path, byte[][] deltas, byte x, byte y, int k) {
        int i1 = 0, j1 = 0;

        // Neighbours are tried north, south, west, east, then diagonally; the first one holding k
        // decides which of several equally short paths is taken.
        if (inBounds(deltas, x, y - 1) && deltas[x][y - 1] == k) {
            i1 = x;
            j1 = y - 1;
        } else if (inBounds(deltas, x, y + 1) && deltas[x][y + 1] == k) {
            i1 = x;
            j1 = y + 1;
        } else if (inBounds(deltas, x - 1, y) && deltas[x - 1][y] == k) {
            i1 = x - 1;
            j1 = y;
        } else if (inBounds(deltas, x + 1, y) && deltas[x + 1][y] == k) {
            i1 = x + 1;
            j1 = y;
        } else if (y % 2 == 0 && inBounds(deltas, x - 1, y - 1) && deltas[x - 1][y - 1] == k) {
            i1 = x - 1;
            j1 = y - 1;
        } else if (y % 2 == 0 && inBounds(deltas, x - 1, y + 1) && deltas[x - 1][y + 1] == k) {
            i1 = x - 1;
            j1 = y + 1;
        } else if (y % 2 != 0 && inBounds(deltas, x + 1, y - 1) && deltas[x + 1][y - 1] == k) {
            i1 = x + 1;
            j1 = y - 1;
        } else if (y % 2 != 0 && inBounds(deltas, x + 1, y + 1) && deltas[x + 1][y + 1] == k) {
            i1 = x + 1;
            j1 = y + 1;
        } else {
            // stuck
            return null;
        }

        // save this step.
        path[(path.length / 2 - k) * 2] = (byte)(i1);
        path[(path.length / 2 - k) * 2 + 1] = (byte)(j1);

        return path;
    }

    private static byte[] findPath(byte[][] field, byte[][] deltas, byte x, byte y, byte x2, byte y2) {
        try {
            // first, filter out fringe cases.
            if (screenState != 6 && (fontBytes[field[(int)x2][(int)y2]] > 3 || fontBytes[field[(int)x2][(int)y2]] == 2 || (x2 == x && y2 == y))) {
                // this is not a legal target.
                if (screenState == 0 && actorIndex == 0) {
                    if (x2 != x || y2 != y) {
                        queueAction(281, (short)0, (byte)3);
                    }
                }

                return null;
            }

            // On the square grid, a target one orthogonal step away is returned as a one-cell path
            // without flooding deltas.
            if (screenState != 6 && ((Math.abs(x - x2) == 1 && y == y2) || (Math.abs(y - y2) == 1 && x == x2))) {
                // target directly to south, north, east, west.
                return new byte[]{ x2, y2 };
            }

            if (screenState == 6 && ((x == x2 && (y2 - y) == 1) || (x == x2 && (y - y2) == 1) || ((x - x2) == 1 && y2 == y) || ((x2 - x) == 1 && y == y2) ||

                (y % 2 == 0 && (((x - x2) == 1 && (y2 - y) == 1) || ((x - x2) == 1 && (y - y2) == 1))) ||
                (y % 2 == 1 && (((x2 - x) == 1 && (y - y2) == 1) || ((x2 - x) == 1 && (y2 - y) == 1)))))
            {
                // target is a direct neighbour on the hex grid.
                return new byte[]{ x2, y2 };
            }

            // A distance above 63 is treated like an unreachable target.
            byte k;

            // distance to the target, 0 when unreachable.
            if ((k = floodFill(deltas, x, y, x2, y2, (screenState == 6))) == 0 || k > 63) {
                if (actorIndex == 0 && screenState == 0) {
                    queueAction(280, screenState, (byte)3);
                }

                return null; // no possible path.
            }

            // alloc path and init first step
            byte[] path = findPathStep(new byte[k * 2], deltas, x, y, k);

            // follow the distances back to the start
            while (k-- > 2) {
                // Each call reads the slot written by the previous one. A null from findPathStep
                // makes this indexing throw, and the catch turns that into a null path. The loop
                // stops after distance 2, so the last slot is left for the target written below.
                path = findPathStep(path, deltas, path[(path.length / 2 - (k + 1)) * 2], path[(path.length / 2 - (k + 1)) * 2 + 1], (int)k);
            }

            // enforce the target, because it might be blocked.
            path[path.length - 2] = x2;

            path[path.length - 1] = y2;

            return path;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Moves unit id along pathBuffer toward unit 0. When not animating it plans the path. While
     * animating it advances only while the unit's position relative to the camera lies within
     * 0..128 pixels on both axes.
     */
    private final static void stepPath(short id) {
        if (!animating) {
            final int movesLeft; // number of moves left for current character

            // pathBuffer holds two bytes per cell, so the allowance is doubled: weight 3 allows 6
            // bytes, three cells.
            if (id == 0 || (movesLeft = getItemWeight(id) * 2) == 0) {
                return;
            }

            pathBuffer = findPath(baseGrid, boardCopy, getItemType(id), getItemLevel(id), getItemType((short)0), getItemLevel((short)0));

            // The move starts when the whole path fits, or when the allowance exceeds 15 bytes, in
            // which case a longer path is trimmed. Otherwise the unit gives up its turn.
            if (pathBuffer != null && (movesLeft >= pathBuffer.length || movesLeft > 15)) {
                if (pathBuffer.length > movesLeft) {
                    pathBuffer = resizeBytes(pathBuffer, movesLeft);
                }

                animating = true;
            } else {
                pathBuffer = null;

                selectNextActor();
            }
        } else if (camY - cameraX >= 0 && camY - cameraX <= 128 && cursorY2 - cameraY >= 0 && cursorY2 - cameraY <= 128) {
            if (pathBuffer != null) {
                if (cursorIndex <= pathBuffer.length - 2 && getItemWeight(id) > encounterRate) {
                    boolean obstacleFound = false;

                    for (int ind = 0; ind <= activeIds.length - 1; ind++) {
                        short entry;

                        // A unit blocks the next cell only when one of the two units is unit 0;
                        // chapter then names the other one.
                        if ((entry = activeIds[ind]) != -1 && (calcItemPrice(entry) >= 0 || calcItemPrice(entry) < 0) && entry != id &&
                            pathBuffer[cursorIndex] == getItemType(entry) && pathBuffer[cursorIndex + 1] == getItemLevel(entry) &&
                            (id == 0 || entry == 0)) {
                            
                            obstacleFound = true;

                            chapter = (id == 0) ? entry : id;

                            break;
                        }
                    }

                    if (fontBytes[baseGrid[(int)pathBuffer[cursorIndex]][(int)pathBuffer[cursorIndex + 1]]] != 3 && !obstacleFound) {
                        camY = moveTowards(camY, (short)(pathBuffer[cursorIndex] * 16));

                        cursorY2 = moveTowards(cursorY2, (short)(pathBuffer[cursorIndex + 1] * 16));

                        // identify when we've hit the next cell.
                        if (camY == pathBuffer[cursorIndex] * 16 && cursorY2 == pathBuffer[cursorIndex + 1] * 16) {
                            // jump to the next tuple.
                            cursorIndex += 2;

                            encounterRate++;
                        }
                    } else { // we hit another unit or obstacle

                        cursorIndex = 0;

                        pathBuffer = null;

                        // Packs x into bits 0-4, y into bits 5-9 and the level from bit 10, so x
                        // and y must stay below 32.
                        mapData[id * 4 + 1] = (short)((camY / 16) | (cursorY2 / 16) << 5 | currentLevel << 10);

                        animating = false;

                        encounterRate++;

                        cursorCol = (camY - cameraX) / 16;

                        colIndex = (cursorY2 - cameraY) / 16;

                        cursorRow2 = -1;

                        cursorCol2 = -1;

                        // A roll of 4 on a stop without a meeting draws a record from encounterMax
                        // on. If that record is not already on the map, it is met like a unit;
                        // otherwise the roll is redrawn and only picks the message queued below.
                        int battleSprite = randomUpTo(4);

                        if (!obstacleFound && battleSprite == 4) {
                            chapter = (short)(encounterMax + randomUpTo(mapData.length / 4 - 1 - encounterMax));

                            if (!containsShort(chapter, activeIds)) {
                                queueAction(285, (short)0, (byte)3);

                                obstacleFound = true;
                            } else {
                                battleSprite = randomUpTo(3);
                            }
                        }

                        if (obstacleFound) {
                            if (chapter == 282) {
                                queueAction(191, (short)0, (byte)3);
                            }

                            pendingTrack = (short)(mapData[chapter * 4 + 2] >> 5);
                        } else {
                            queueAction((short)(269 + battleSprite), (short)0, (byte)3);
                        }
                    }

                    return;
                }

                if (cursorIndex <= pathBuffer.length - 2 && id == 0) {
                    pathBuffer = findPath(baseGrid, boardCopy, (byte)(camY / 16), (byte)(cursorY2 / 16),
                            pathBuffer[pathBuffer.length - 2], pathBuffer[pathBuffer.length - 1]);
                } else {
                    pathBuffer = null;
                }

                cursorIndex = 0;
                animating = false;

                bossActive = true;

                // leaving the map edge wraps to the opposite side of a neighbouring level
                if ((camY + cameraX) / 16 <= 0) {
                    // Levels form a grid levelStep wide. From level 12 with levelStep 2, leaving
                    // left enters 11, right 13, up 10 and down 14. The unit reappears one cell
                    // inside the opposite edge.
                    camY = (short)((baseGrid.length - 2) * 16);
                    fadeTimer = (byte)(currentLevel - 1);
                } else if (cameraX == comboCount && camY >= (baseGrid.length - 1) * 16) {
                    camY = 16;
                    fadeTimer = (byte)(currentLevel + 1);
                } else if ((cursorY2 + cameraY) / 16 <= 0) {
                    cursorY2 = (short)((baseGrid[0].length - 2) * 16);
                    fadeTimer = (byte)(currentLevel - levelStep);
                } else if (cameraY == comboTimer && cursorY2 >= (baseGrid[0].length - 1) * 16) {
                    cursorY2 = 16;
                    fadeTimer = (byte)(currentLevel + levelStep);
                }

                // Unlike the stop above, this keeps the stored level. >> 10 << 10 clears x and y,
                // and a negative level keeps its sign because the short is widened before
                // shifting.
                mapData[id * 4 + 1] = (short)(((camY / 16)) | ((cursorY2 / 16)) << 5 | (int)mapData[id * 4 + 1] >> 10 << 10);

                cursorCol = (camY - cameraX) / 16;
                colIndex = (cursorY2 - cameraY) / 16;

                // Units have moved and floodFill overwrote boardCopy, so passability is rebuilt.
                boardCopy = computeReachable(baseGrid);

                sortCellOrder();

                if (id != 0) {
                    selectNextActor();
                }

                // counterB marks that unit 0 has spent its whole allowance.
                if (id == 0 && getItemWeight(id) <= encounterRate) {
                    counterB = 1;
                }
            }
        }
    }

    private final static void convertSprites() {
        // units waiting on the opposite of the current level may randomly move onto it
        for (int i = encounterMax; i < mapData.length / 4; i++) {
            // A level field equal to -currentLevel makes the record a candidate. It moves onto
            // this level only on a random roll, and only when no record already on this level
            // shares its cell.
            if (currentLevel > 0 && (int)mapData[i * 4 + 1] >> 10 == -currentLevel && randomUpTo(4) == 1) {
                boolean found = false;

                int l = 0;

                for (l = encounterMax; l < mapData.length / 4; l++) {
                    if ((int)mapData[l * 4 + 1] >> 10 == currentLevel) {
                        if (getItemType((short)i) == getItemType((short)l) &&
                            getItemLevel((short)i) == getItemLevel((short)l)) {
                            found = true;

                            break;
                        }
                    }
                }

                // the cell must be free and away from the map border
                if ((!found && getItemType((short)i) > 1 && getItemType((short)i) < baseGrid.length - 2 && getItemLevel((short)i) > 1 && getItemLevel((short)i) < baseGrid[0].length - 2)) {
                    // Masking with 0x03FF keeps x and y and replaces only the level bits.
                    mapData[i * 4 + 1] = (short)(((int)mapData[i * 4 + 1] & 0x03FF) | currentLevel << 10);
                }
            }
        }
    }

    private final static void updateEnemy() {
        if (pathBuffer != null) { // the enemy is moving
            // check if the current tuple collides with another unit.
            short id = -1;

            // This check runs before the enemy animates into the final cell. When that cell holds
            // another unit, the enemy stops on the cell before it and attacks. A one-cell path
            // leaves its stored position unchanged.
            if (cursorIndex == pathBuffer.length - 2 && (id = findEntityAt(actorIndex, pathBuffer[cursorIndex], pathBuffer[cursorIndex + 1])) < 100 && id != currentEnemy) {
                // stop moving.
                animating = false;
                active = true;

                // set position for enemy.
                if (pathBuffer.length > 2) {
                    enemyPositions[currentEnemy * 2] = pathBuffer[pathBuffer.length - 4];

                    enemyPositions[currentEnemy * 2 + 1] = pathBuffer[pathBuffer.length - 3];
                }

                cursorIndex = 0;

                pathBuffer = null;

                applyAttack(currentEnemy, id, (isRecordVisible(enemyStates[id * 2])) ? 3 : 0);

                return;
            } else if (cursorIndex > pathBuffer.length - 2) {
                // stop moving.
                animating = false;

                enemyPositions[currentEnemy * 2] = pathBuffer[pathBuffer.length - 2];

                enemyPositions[currentEnemy * 2 + 1] = pathBuffer[pathBuffer.length - 1];

                cursorIndex = 0;

                pathBuffer = null;

                selectNextNode();

                buildDistanceGrid();

                return;
            }

            // move to the next node along the path.
            heroX = moveTowards(heroX, (short)cellX(pathBuffer[cursorIndex], pathBuffer[cursorIndex + 1]));

            heroY = moveTowards(heroY, (short)cellY(pathBuffer[cursorIndex + 1]));

            // identify when we've hit the next cell.
            if (heroX == cellX(pathBuffer[cursorIndex], pathBuffer[cursorIndex + 1]) && heroY == cellY(pathBuffer[cursorIndex + 1])) {
                // jump to the next tuple.
                cursorIndex += 2;
            }
        } else if (!animating3 && bestDistance == 100 && actorIndex == chapter && enemyStates[currentEnemy * 2 + 1] > 0) {
            final short id;

            // A turn starts only when no target is chosen (bestDistance 100), actorIndex equals
            // chapter and this enemy is alive. A visible record only picks a target here and
            // returns; the others plan a move.
            if (isRecordVisible(id = enemyStates[currentEnemy * 2])) {
                bestDistance = findNearestEnemy();

                animating3 = true;

                return;
            }

            dataLoaded = true;

            findEnemyPath();

            if (pathBuffer != null) {
                // The range in cells is the record's fifth byte halved, halved again for the
                // dragged enemy, then doubled into bytes. A byte of 9 gives 4 cells, or 8 bytes;
                // when dragged it gives 4 bytes.
                int moveRange = enemyData[id * recordSize + 4] >> 1;

                moveRange = ((dragIndex == currentEnemy) ? (moveRange / 2) : moveRange) * 2; // reduce move distance of character, if it's 'dragged'

                if (moveRange < pathBuffer.length) {
                    pathBuffer = resizeBytes(pathBuffer, moveRange); // trim path
                }

                // Movement starts for a path of at most two cells, or when its last or
                // second-to-last cell holds no entity (findEntityAt returns 100). Otherwise the
                // turn passes on.
                if (pathBuffer.length <= 4 || pathBuffer.length > 4 && (findEntityAt(actorIndex, pathBuffer[pathBuffer.length - 2], pathBuffer[pathBuffer.length - 1]) == 100 || findEntityAt(actorIndex, pathBuffer[pathBuffer.length - 4], pathBuffer[pathBuffer.length - 3]) == 100)) {
                    animating = true;
                    attacking = true;
                    active = false;
                } else {
                    selectNextNode();

                    buildDistanceGrid();
                }
            } else { // nobody around...
                selectNextNode();

                buildDistanceGrid();
            }
        }
    }

    /**
     *  Finds best target.
     */
    private static short findNearestEnemy() {
        findEnemyPath();

        // our target is adjacent.
        if (pathBuffer != null && pathBuffer.length <= 2) {
            return findEntityAt(actorIndex, pathBuffer[0], pathBuffer[1]);
        } else {
            pathBuffer = null;
        }

        // Returns 100 when no unit is alive. A living visible unit is returned at once; otherwise
        // the unit with the largest state value wins, and the first one wins a tie.
        short best = 100, bestHP = 0;

        for (short y = 0; y < getRecordValue(0); y++) {
            if (enemyStates[y * 2 + 1] <= 0) {
                continue;
            } else if (isRecordVisible(enemyStates[y * 2])) {
                return y;
            } else if (bestHP < (enemyStates[y * 2 + 1])) {
                best = y;
                bestHP = (enemyStates[y * 2 + 1]);
            }
        }

        // otherwise the living unit with the highest value.
        return best;
    }

}
