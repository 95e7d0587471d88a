import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable{
    public static final GameCanvas instance = new GameCanvas();

    public static boolean needsRedraw = true;
    public static boolean active = true;
    public static boolean paused = false;
    public static boolean paused2 = false;

    public static byte difficulty = 1;
    public static byte gameMode = 2;
    public static byte cursorRow = 0;
    public static short comboState = -2;
    public static short menuKey = -100;
    public static int animCounter = 0;
    public static boolean loaded = false;
    private static short actorIndex = 0;
    /** 当前角色的像素坐标 */
    private static short unitX = 0;
    private static short unitY = 0;
    private static byte[] pathBuffer = null;
    private static byte cursorRow2 = -1;
    private static byte cursorCol2 = -1;
    private static short heroX = 0;
    private static short heroY = 0;
    private static short currentEnemy = 0;
    private static short bestDistance = 100;
    private static boolean animating3 = false;
    private static boolean dialogOpen = false;
    private static boolean menuOpen = false;
    private static boolean actionPending = false;
    private static boolean canResume = false;
    private static byte action = -1;
    private static int savedX = 0, savedY = 0;
    public static int cameraX = 0, cameraY = 0, moveStep = 8;
    private static int savedRingX, savedCol = 0, animFrame3, animTick = 0;
    public static int tileWidth = 8;
    public static int tileHeight = 8;
    public static int boardTop = 8;
    public static int mapSize = 64;
    public static byte[][] levelData = null;
    /**
     * 127/8 + 3 = 18 columns and 111/8 + 3 = 16 rows.
     */
    private static int viewCols = (127) / tileWidth + 3;
    private static int viewRows = (111) / tileHeight + 3;
    public static short levelStep = 2;
    public static byte currentLevel = 12;
    public static byte pageIndex = 0;
    public static byte[][] baseGrid = new byte[17][17];
    public static byte[][] boardCopy = new byte[17][17];
    public static int cellSize = 0x10;
    public static int hudHeight = 19;

    public static Image pageImage;
    public static Graphics screenGraphics;
    public static Graphics screenGraphics2;

    private static byte[] text = new byte[0];
    private static byte[] nodeRects = new byte[0];
    private static int keyAction = 0;
    public static long lastTick = 0L;
    public static boolean animating = false;
    public static boolean attacking = false;
    public static boolean battleOpen = false;
    public static int timeLimit = 1000;
    public static int score = 0;
    public static int maxValue = 100;
    public static byte rank = 0;

    public static short[] activeIds;
    public static short[] cellOrder;
    public static byte[] animFrames2;
    public static byte recordSize = 6;
    public static byte[] unitTypes;
    public static byte[] costTable;
    public static byte[] itemData2 = new byte[21];
    public static short[] activeEnemies;
    public static short[] enemyStates;
    public static byte[] enemyPositions;
    public static byte[] blockedPositions;
    public static int cursorCol = 0;
    public static int colIndex = 0;
    public static final int[] clipRect = new int[]{0, 0, 128, 128};
    /**
     * Starts as the same array as clipRect, so changing either array's contents changes both.
     */
    public static int[] activeClipRect = clipRect;
    private static byte[] tileColorIndex = null;
    public static boolean autoFire = false;
    public static Image[] icons = new Image[9];
    private static short[] offsets;
    private static byte[] archive;
    public static int cursorIndex = 0;
    public static boolean hudDirty = false;
    public static int encounterRate = 0;
    public static byte[] emptyBuf = new byte[0];
    public static int prevX = 0, prevY = 0, selX = 0;
    public static int flashTimer = 0;
    public static int blinkTimer = 0;
    public static boolean boardChanged = false;
    public static int counter = 0;
    public static int mapFrame = 0;
    public static int frameCount = 1;
    public static int bonusCount = 0;
    public static boolean hasSelection = false;

    public static int heldIndex = -1;
    public static int dragIndex = -1;
    public static int comboTotal = 0;
    public static int activeEntry = -1;

    private static void drawIndexedSprite(Graphics gc, int index, byte[] rects, int slot, int align){
        // Entry index spans offsets[index] to offsets[index+1], so index+1 must be a valid offset.
        drawTextRange(gc, archive, offsets[index], offsets[index + 1], rects, slot, align);
    }

    private static void drawText(Graphics gc, byte[] data, byte[] rects, int slot, int align){
        drawTextRange(gc, data, (short) 0, (short) data.length, rects, slot, align);
    }

    /** 4 左对齐，6 右对齐，其余居中 */
    private static void drawTextRange(Graphics gc, byte[] data, short start, short length, byte[] rects, int slot, int align){
        int[] worldTransform = computeRect(rects, slot);
        if (align == 4){
            drawTextLine(gc, data, start, length, (worldTransform[0] + tileWidth), (worldTransform[1] + worldTransform[3] + tileHeight) / 2, 4, activeClipRect);
        } else
        if (align == 6){
            drawTextLine(gc, data, start, length, (worldTransform[2]), (worldTransform[1] + worldTransform[3] + tileHeight) / 2, 6, activeClipRect);
        } else
            drawTextLine(gc, data, start, length, (worldTransform[0] + worldTransform[2] + tileWidth) / 2, (worldTransform[1] + worldTransform[3] + tileHeight) / 2, 5, activeClipRect);
    }

    private static void drawNode(Graphics pGraphics, short type, short value, int slot){
        int[] worldTransform = computeRect(nodeRects, slot);
        // A negative value draws the icon without a number.
        drawAnimation(pGraphics, type, (worldTransform[0] + worldTransform[2] + tileWidth) / 2, worldTransform[3] + tileHeight - 4, 0, clipRect);
        if (value >= 0){
            byte[] index = toDigits(value);
            drawTextLine(pGraphics, index, 0, index.length, ((worldTransform[0] + worldTransform[2] + tileWidth) / 2), worldTransform[3] + (tileHeight * 3) / 2 - 2, 5, activeClipRect);
        }
    }

    private static void drawSelection(Graphics gc){
        // Entry 375 holds the selection grid, read 7 per row; more than 28 bytes means 5 rows,
        // otherwise 4.
        int v1 = (offsets[376] - offsets[375] > 28) ? (5) : (4);
        if (keyAction != 0){
            prevX = selX;
            prevY = flashTimer;
            switch (keyAction){
                case UP:
                    flashTimer--;
                    if (flashTimer < 0)
                        flashTimer = v1 - 1;
                    break;
                case LEFT:
                    selX--;
                    if (selX < 0)
                        selX = 6;
                    break;
                case RIGHT:
                    selX++;
                    if (selX > 6)
                        selX = 0;
                    break;
                case DOWN:
                    flashTimer++;
                    if (flashTimer > v1 - 1)
                        flashTimer = 0;
                    break;
                default:
                    break;
            }
            // Each key press moves the selection once; the highlighted cell wraps at every edge.
            keyAction = 0;
        }
        int y = 44;
        if (needsRedraw){
            drawPanel(gc, 301, 312, 309);
            applyClip(gc, clipRect);
            gc.setColor(0x000000);
            gc.fillRect(10, 22, 108, getLineSpacing() + 6);
            if (emptyBuf != null){
                drawTextLine(gc, emptyBuf, 0, emptyBuf.length, 64, 28, 5, activeClipRect);
            }
            int index = 0;
            for (int i = 0; i < v1; i++){
                for (int j = 0; j < 7; j++){
                    // Column centres run 14 pixels apart, from 22 for column 0 to 106 for column
                    // 6.
                    drawSpriteCell(gc, archive[offsets[375] + index], 8 + 112 * (j + 1) / 8, y, 5, activeClipRect);
                    index++;
                }
                y += (getLineSpacing() + 5);
            }
            needsRedraw = false;
        } else{
            blinkTimer++;
            applyClip(gc, clipRect);
            // The caret is white for blinkTimer 1 to 4 and black until the timer passes 10 and
            // resets; it stays black once the text holds 6 or more bytes.
            if (blinkTimer < 5 && emptyBuf.length < 6)
                gc.setColor(0xFFFFFF);
            else
                gc.setColor(0x000000);
            // Text is centred on 64, so this puts the caret just after its right end.
            int v2 = 65 + measureWidth(emptyBuf, 0, emptyBuf.length) / 2;
            gc.drawLine(v2, 23, v2, 33);
            if (blinkTimer > 10)
                blinkTimer = 0;
            gc.setColor(0x0C1C57);
            // The old highlight is drawn over in the background colour before the new one is
            // drawn, so only the changed frame needs redrawing.
            gc.drawRect(8 + 112 * (prevX + 1) / 8 - 7 - 1, 44 + (getLineSpacing() + 5) * prevY - 7, 17, 14);
            gc.setColor(0xFFFFFF);
            gc.drawRect(8 + 112 * (selX + 1) / 8 - 7 - 1, 44 + (getLineSpacing() + 5) * flashTimer - 7, 17, 14);
        }
    }

    private static void sortCellOrder(){
        short[] indices = new short[activeIds.length];
        for (int i = 0; i <= activeIds.length - 1; i++){
            // Empty slots (-1) get key 0 and so gather before units with positive levels.
            indices[i] = (activeIds[i] != -1 ? (short) getItemLevel(activeIds[i]) : (short) 0);
        }
        sortPairs(activeIds, indices);
    }

    private static void sortNodeOrder(){
        short[] v2 = new short[activeEnemies.length];
        for (int i = 0; i <= activeEnemies.length - 1; i++){
            // Enemies are sorted by their row, the second byte of each position pair.
            v2[i] = (activeEnemies[i] != -1 ? (short) enemyPositions[activeEnemies[i] * 2 + 1] : (short) 0);
        }
        sortPairs(activeEnemies, v2);
    }

    /** 按键值冒泡排序，两个数组同步交换 */
    private static void sortPairs(short[] indices, short[] keys){
        for (int i = 0; i <= indices.length - 1; i++){
            for (int j = indices.length - 1; j > i; j--){
                if (keys[j - 1] > keys[j]){
                    short a = indices[j - 1];
                    short b = keys[j - 1];
                    indices[j - 1] = indices[j];
                    keys[j - 1] = keys[j];
                    indices[j] = a;
                    keys[j] = b;
                }
            }
        }
    }

    private static void startLevel(){
        boardChanged = true;
        cursorRow = 2;
        animFrame3 = 0;
        animTick = 0;
        unitX = (short) (getItemType(cellOrder[actorIndex]) * tileWidth);
        unitY = (short) (getItemLevel(cellOrder[actorIndex]) * tileHeight);
        // gameMode 0, 1, 2 give steps of 2, 4, 8 pixels.
        moveStep = 2 << gameMode;
        if (comboState == -1){
            // comboState -1 recentres the camera on the unit, clamped at 0. Otherwise a saved
            // camera is restored, with (0, 0) treated as none saved, or the cursor is derived from
            // the unit's offset from the camera.
            cameraX = (unitX - (viewCols - 1) * 16 > 0) ? (unitX - (viewCols - 1) * 16) : 0;
            cameraY = (unitY - (viewRows - 1) * 16 > 0) ? (unitY - (viewRows - 1) * 16) : 0;
        } else
        if (savedX != 0 || savedY != 0){
            cursorCol = savedRingX;
            colIndex = savedCol;
            cameraX = savedX;
            cameraY = savedY;
        } else{
            cursorCol = (unitX - cameraX) / tileWidth;
            colIndex = (unitY - cameraY) / tileHeight;
        }
        boardCopy = computeReachable(baseGrid);
        sortCellOrder();
        // battleOpen is set only when actor 0 starts.
        if (actorIndex == 0)
            battleOpen = true;
    }

    private static void drawBoard(Graphics gc){
        if (needsRedraw){
            drawHeader(305, 300);
            drawString(gc, 337, 1, 0, 0, clipRect);
            byte[] v15 = toDigits(timeLimit);
            drawTextLine(gc, v15, 0, v15.length, 127, 0, 2, clipRect);
            byte[] index = toDigits((int) getItemWeight(actorIndex) - encounterRate);
            drawTextLine(gc, index, 0, index.length, (measureText(337) + 5), 0, 0, clipRect);
            drawString(gc, 340, 128 - (v15.length + 1) * 6 - measureText(340), 0, 0, clipRect);
            // counter drives the end of turn: 1 is set here, becomes 2 after one drawn frame, and
            // at 2 the turn ends and it returns to 0.
            if (actorIndex == 0 && index[0] == 0){
                counter = 1;
            }
        }
        if (paused2){
            if (autoFire){
                autoFire = false;
                paused2 = false;
                levelStep = 2;
                loadStage((short) 0);
                menuKey = 0;
                needsRedraw = true;
                boardChanged = true;
            } else{
                battleOpen = false;
                // The overview is only drawn while boardChanged; it is cleared once every quarter
                // of every panel has been drawn.
                if (!boardChanged)
                    return;
                releaseLevelImages(1);
                releaseLevelImages(0);
                // At 2 pixels per tile, two panels side by side need 4 pixels per tile. Pages 0 to
                // 2 show one row or one column of panels, so they halve one of these.
                int w = 4 * baseGrid.length;
                int h = 4 * baseGrid[0].length;
                levelStep = 1;
                byte[] arr = new byte[(pageIndex > 2) ? (4) : (2)];
                frameCount = 8;
                if (pageIndex == 0){
                    h = 2 * baseGrid[0].length;
                    arr[0] = (byte) (currentLevel - (currentLevel & 0x1));
                    // Adds 1 only when currentLevel is even, so arr[0] and arr[1] are the even/odd
                    // pair containing it: 12 gives 12, 13 and 13 gives 12, 13.
                    arr[1] = (byte) (currentLevel + ((currentLevel | 0x1) ^ currentLevel));
                    levelStep = 2;
                } else
                if (pageIndex == 1){
                    w = 2 * baseGrid.length;
                    arr[0] = currentLevel;
                    arr[1] = (byte) (currentLevel + 2);
                } else
                if (pageIndex == 2){
                    w = 2 * baseGrid.length;
                    arr[0] = (byte) (currentLevel - 2);
                    arr[1] = currentLevel;
                } else
                if (pageIndex > 2){
                    if (pageIndex == 3){
                        arr[0] = (byte) (currentLevel - (currentLevel & 0x1));
                        arr[1] = (byte) (currentLevel + ((currentLevel | 0x1) ^ currentLevel));
                        // Levels sit in a grid two wide, so +2 is the level one row below; indices
                        // 0 and 1 fill the top row of the overview, 2 and 3 the bottom.
                        arr[2] = (byte) (arr[0] + 2);
                        arr[3] = (byte) (arr[1] + 2);
                    } else{
                        arr[2] = (byte) (currentLevel - (currentLevel & 0x1));
                        arr[3] = (byte) (currentLevel + ((currentLevel | 0x1) ^ currentLevel));
                        arr[0] = (byte) (arr[2] - 2);
                        arr[1] = (byte) (arr[3] - 2);
                    }
                    levelStep = 2;
                    frameCount = 16;
                }
                // Centres the overview horizontally and, leaving 24 pixels, vertically below the
                // header.
                int v28 = (128 - w) / 2;
                int v5 = (128 - h - 24) / 2;
                int v6 = boardTop + 3;
                if (needsRedraw){
                    applyClip(gc, activeClipRect);
                    gc.setColor(0x23326C);
                    gc.fillRect(v28 - 3, v6 + v5 - 3, w + 3 + 3, h + 3 + 3);
                    gc.setColor(0x000000);
                    gc.fillRect(v28, v6 + v5, w, h);
                    needsRedraw = false;
                }
                // Each level panel is drawn a quarter of its columns per frame, so two panels
                // finish after 8 frames and four after 16, the frameCount values set above.
                int v7 = mapFrame / 4;
                // itemData2 has 21 entries, so every level number in arr must lie in 0..20. Levels
                // whose entry is 0 leave their panel black.
                if (itemData2[arr[v7]] != 0){
                    loadMap((short) 0, "" + arr[v7] / 11, (byte) (arr[v7] % 11));
                    int[] v8 = new int[]{((arr[v7] < 2) ? (0x5CA124) : (0xB59445)), 0x7C7D99, 0x040404, 0xF5F1AC, ((arr[v7] < 2) ? (0x386713) : (0x4A3313)), 0x438DE5, 0xF5F1AC};
                    for (int i = 0; i < baseGrid.length; i++){
                        for (int j = mapFrame % 4 * baseGrid[0].length / 4; j < mapFrame % 4 * baseGrid[0].length / 4 + baseGrid[0].length / 4; j++){
                            gc.setColor(v8[tileColorIndex[baseGrid[i][j]]]);
                            // Each tile becomes a 2x2 pixel block and panels are offset 48 pixels
                            // per column and row of the level grid.
                            gc.fillRect(v28 + i * 2 + v7 % levelStep * 48, v6 + v5 + j * 2 + v7 / levelStep * 48, 2, 2);
                        }
                    }
                }
                mapFrame++;
                if (arr[v7] == currentLevel){
                    gc.setColor(0xF6FD31);
                    gc.fillRect(v28 + unitX / tileWidth * 2 + v7 % levelStep * 48, v6 + v5 + unitY / tileHeight * 2 + v7 / levelStep * 48, 3, 3);
                }
                if (mapFrame >= frameCount)
                    boardChanged = false;
            }
        } else{
            if (boardChanged || animating || battleOpen){
                drawMap();
                drawOverlay(gc);
            }
            if (needsRedraw || hudDirty){
                needsRedraw = false;
                hudDirty = false;
                byte[] index = toDigits((int) getItemWeight(actorIndex) - encounterRate);
                // Only the 16x6 number field is cleared and redrawn, so the rest of the HUD is
                // left untouched.
                gc.setClip(measureText(337) + 5, 1, 16, 6);
                gc.setColor(0x23326C);
                gc.fillRect(measureText(337) + 5, 1, 16, 6);
                drawTextLine(gc, index, 0, index.length, (measureText(337) + 5), 0, 0, clipRect);
            }
            for (short i = 0; i <= activeIds.length - 1; i++){
                if (activeIds[i] != -1)
                    drawUnit(gc, activeIds[i]);
            }
            if (actorIndex == 0 && menuKey == -100 && counter == 0){
                drawNodeLabel();
            }
            if (counter == 2){
                counter = 0;
                if (actorIndex == 0){
                    if (pathBuffer != null){
                        cursorRow2 = pathBuffer[pathBuffer.length - 2];
                        cursorCol2 = pathBuffer[pathBuffer.length - 1];
                    } else
                        cursorRow2 = cursorCol2 = -1;
                }
                pathBuffer = null;
                encounterRate = 0;
                menuKey = 0;
                selectNextActor();
                hudDirty = true;
                // Score grows by rank+1 per turn up to (rank+1)*50, for example by 3 up to 150 at
                // rank 2; a score already at or over the cap is set to the cap.
                int v12 = (rank + 1) * 50;
                if (score >= v12)
                    score = v12;
                else
                    score = score + (rank + 1);
                if (randomUpTo(70) == 0){
                    mergeEntry((short) 26, (short) 29, 2);
                }
                if (randomUpTo(80) == 0){
                    mergeEntry((short) 32, (short) 35, 2);
                }
                if (randomUpTo(90) == 0){
                    mergeEntry((short) 34, (short) 37, 2);
                }
            }
            // For actor 0 the frame below is drawn only on the frame where counter moves from 1 to
            // 2.
            if (actorIndex == 0 && counter != 1)
                return;
            if (counter == 1){
                counter = 2;
            }
            drawFrame(gc, 25, 122 - getFrameWidth(25), 14, 0, activeClipRect);
        }
    }

    /** 奇数行错开半格 */
    private static int cellX(int x, int y){
        return 3 + x * cellSize + ((y % 2 != 0) ? (cellSize / 2) : (0));
    }

    private static int cellY(int y){
        // Rows are spaced less than a cell high, so cells overlap vertically: hudHeight 19 gives a
        // pitch of 9 + 4 = 13 pixels.
        return y * (hudHeight / 2 + hudHeight / 4);
    }

    private static void drawHeader(int key, int index){
        screenGraphics2.setColor(0x23326C);
        screenGraphics2.setClip(0, 0, 128, boardTop);
        screenGraphics2.fillRect(0, 0, 128, boardTop);
        screenGraphics2.setClip(0, 120, 128, 8);
        screenGraphics2.fillRect(0, 120, 128, 8);
        screenGraphics2.setColor(0x636DBC);
        screenGraphics2.drawLine(0, 120, 128, 120);
        drawArrows(screenGraphics2, key, index);
    }

    private static void drawGame(Graphics pGraphics){
        if (paused)
            active = true;
        if (needsRedraw){
            needsRedraw = false;
            drawHeader(333, 305);
            drawString(pGraphics, 332, 64, tileHeight / 4, 5, clipRect);
        }
        if (active){
            active = false;
            attacking = false;
            refreshBoard();
            if (currentEnemy < getRecordValue(0) && bestDistance == 100){
                drawTiles(screenGraphics);
            }
            drawNodes(screenGraphics, true, clipRect);
        }
        if (attacking){
            refreshBoard();
            drawNodes(screenGraphics, false, clipRect);
        }
        drawMap();
        // The path is drawn only while cursorIndex is 1 to 3.
        if (pathBuffer != null && cursorIndex > 0 && cursorIndex < 4){
            for (int i = 0; i < pathBuffer.length / 2; i++){
                drawTile(pGraphics, (pathBuffer[i * 2]), (pathBuffer[i * 2 + 1]), mapSize, boardTop, 2);
            }
        }
        if (animating || attacking){
            attacking = false;
            drawActor(pGraphics, unitTypes[enemyStates[currentEnemy * 2] * recordSize] + ((enemyStates[currentEnemy * 2] == 0) ? (1 - randomUpTo(1)) : (0)), heroX + cellSize / 2, heroY + hudHeight + boardTop, 0, (actorIndex == 0) ? (0) : (1), true, activeClipRect);
        }
        if (!animating3 && !animating && actorIndex == 0){
            drawTile(pGraphics, ((byte) cursorCol), ((byte) colIndex), mapSize, boardTop, 2);
            drawNodeLabel();
        }
        // Actions 6 and 9 affect every enemy: menuOpen makes the animation play on each living
        // enemy instead of the cursor cell. Nothing else is drawn this frame.
        if (actionPending && (action == 6 || action == 9)) {
            actionPending = false;
            dialogOpen = true;
            canResume = false;
            menuOpen = true;
            bonusCount = 0;
            return;
        }
        if (dialogOpen){
            releaseLevelImages(0);
            if (bonusCount == 0){
                playSound((byte) 1);
            }
            bonusCount++;
            // The effect animation plays for 4 frames and the action is applied on the fifth.
            if (bonusCount < 5){
                byte type2 = animFrames2[action * 4];
                if (!menuOpen){
                    drawAnimation(screenGraphics2, type2, cellX(cursorCol, colIndex) + cellSize / 2, cellY(colIndex) + hudHeight, 0, activeClipRect);
                } else{
                    for (int i = getRecordValue(0); i < enemyPositions.length / 2; i++){
                        if (enemyStates[i * 2 + 1] > 0){
                            drawAnimation(screenGraphics2, type2, cellX(enemyPositions[i * 2], enemyPositions[i * 2 + 1]) + cellSize / 2, cellY(enemyPositions[i * 2 + 1]) + hudHeight, 0, activeClipRect);
                        }
                    }
                }
            } else{
                dialogOpen = false;
                bonusCount = 0;
                int target;
                // The lookup result is kept in target for the per-enemy cases below; for a
                // single-target action giving 100 modulo 110, only action 0 does anything.
                if ((target = findEntityAt(actorIndex, cursorCol, colIndex) % 110) == 100 && !menuOpen){
                    if (action == 0){
                        blockedPositions[6] = (byte) cursorCol;
                        blockedPositions[7] = (byte) colIndex;
                        buildDistanceGrid();
                    }
                } else{
                    byte scale = !menuOpen ? unitTypes[enemyStates[target * 2] * recordSize + 2] : (byte) 0;
                    menuOpen = false;
                    switch (action){
                        case 1:
                        case 16:
                        case 31:
                            // Rounds hit points up to a multiple of scale: 23 with scale 10 gives
                            // (22/10+1)*10 = 30, and 30 stays 30. scale is 0 while menuOpen, which
                            // is only set for actions 6 and 9, so these cases must not be reached
                            // with it set.
                            enemyStates[target * 2 + 1] = (short) (((enemyStates[target * 2 + 1] - 1) / scale + 1) * scale);
                            break;
                        case 2:
                            enemyStates[target * 2 + 1] = (short) (costTable[getRecordId(0) + target * 2 + 1] * scale);
                            break;
                        case 3:
                            enemyStates = insertShorts(enemyStates, new short[]{5, enemyStates[target * 2 + 1]}, getRecordValue(0) * 2, 0, 2);
                            enemyPositions = insertBytes(enemyPositions, copyRange(enemyPositions, target * 2, 1, 2), getRecordValue(0) * 2, 0, 2);
                            activeEnemies = new short[activeEnemies.length + 1];
                            // The counter is a byte, so activeEnemies must stay below 128 entries.
                            // The order is reset to identity and then re-sorted by row.
                            for (byte i = 0; i < activeEnemies.length; i++){
                                activeEnemies[i] = i;
                            }
                            enemyStates[(target + 1) * 2 + 1] = 0;
                            hasSelection = true;
                            sortNodeOrder();
                            active = true;
                            break;
                        case 4:
                        case 26:
                            heldIndex = target;
                            break;
                        case 5:
                            dragIndex = target;
                            break;
                        case 6:
                            // Every enemy from getRecordValue(0) on is placed in column 6 on rows
                            // 1, 2, 3 and so on, so distances must be rebuilt.
                            for (int i = getRecordValue(0); i < enemyPositions.length / 2; i++){
                                enemyPositions[i * 2] = 6;
                                enemyPositions[i * 2 + 1] = (byte) (i - getRecordValue(0) + 1);
                            }
                            buildDistanceGrid();
                            break;
                        case 7:
                            enemyStates[target * 2 + 1] -= 50;
                            break;
                        case 8:
                            enemyStates[target * 2 + 1] -= 150;
                            break;
                        case 9:
                            for (int i = getRecordValue(0); i < enemyStates.length / 2; i++){
                                enemyStates[i * 2 + 1] -= 50;
                            }
                            break;
                        default:
                            break;
                    }
                }
                active = true;
                // Resetting action ends the effect; a later pending action starts a fresh
                // animation.
                action = -1;
            }
        }
        if (animating3){
            // The projectile takes 11 frames (bonusCount 0 to 10); the hit is resolved on the
            // frame after.
            if (bonusCount < 11){
                if (bestDistance != 100){
                    int xPosition = cellX(enemyPositions[currentEnemy * 2], enemyPositions[currentEnemy * 2 + 1]) + cellSize;
                    int row = cellY(enemyPositions[currentEnemy * 2 + 1]) + hudHeight / 2;
                    int x2 = cellX(enemyPositions[bestDistance * 2], enemyPositions[bestDistance * 2 + 1]) + cellSize / 2;
                    int i = cellY(enemyPositions[bestDistance * 2 + 1]) + hudHeight / 2;
                    if (enemyStates[currentEnemy * 2] != 9 && enemyStates[currentEnemy * 2] != 5){
                        pGraphics.setColor(-1);
                        // Only a tileWidth by tileHeight window of the line is unclipped, and it
                        // slides a tenth of the way per step, so a short moving segment of the
                        // line shows. The step is integer-divided before scaling.
                        pGraphics.setClip(xPosition + (x2 - xPosition) / 10 * bonusCount, row + (i - row) / 10 * bonusCount - tileHeight / 2, tileWidth, tileHeight);
                        pGraphics.drawLine(xPosition, row, x2, i);
                    } else{
                        int arc = (enemyStates[currentEnemy * 2] == 9) ? (-5) : (-15);
                        // The arc term lifts the sprite by arc pixels at the midpoint and by
                        // nothing at the ends: at bonusCount 5 the offset is arc (-5 or -15), at 0
                        // and 10 it is arc - 4*arc*25/100 = 0.
                        drawAnimation(pGraphics, (enemyStates[currentEnemy * 2] == 9) ? (46) : (45), (x2 * bonusCount + xPosition * (10 - bonusCount)) / 10, (i * bonusCount + row * (10 - bonusCount)) / 10 + arc - 4 * arc * (bonusCount - 5) * (bonusCount - 5) / 100, 5, activeClipRect);
                    }
                    bonusCount++;
                }
            } else{
                bonusCount = 0;
                animating3 = false;
                findPath();
                // findPath must run first: pathBuffer holds (x, y) byte pairs, so a length of 2 or
                // less means at most one step and the attack uses strength 2 instead of 1.
                applyAttack(currentEnemy, bestDistance, (pathBuffer != null && pathBuffer.length <= 2) ? (2) : (1));
                pathBuffer = null;
                selectNextNode();
                // Positions or hit points may have changed, so distances are rebuilt after the
                // next node is chosen.
                buildDistanceGrid();
            }
        }
        if (activeEntry != -1){
            drawAnimation(pGraphics, 49, cellX(enemyPositions[activeEntry * 2], enemyPositions[activeEntry * 2 + 1]) + cellSize / 2, cellY(enemyPositions[activeEntry * 2 + 1]) - 6 + hudHeight, 0, activeClipRect);
            comboTotal++;
            if (comboTotal > 5){
                comboTotal = 0;
                activeEntry = -1;
            }
        }
    }
}
