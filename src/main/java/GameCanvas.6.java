import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static final GameCanvas instance = new GameCanvas();
    public static boolean needsRedraw = true;
    public static boolean active = true;
    public static boolean paused = false;

    public static boolean paused2 = false;
    public static byte difficulty = (byte) 1;
    public static byte gameMode = (byte) 2;
    public static byte cursorRow = (byte) 0;
    public static short screenState = (short) -2;

    public static short nextState = (short) -100;

    public static byte fadeTimer = (byte) -100;
    public static short[] bonusData = null;
    public static int animFrame2 = 0;
    public static boolean loaded = false;

    private static short actorIndex = 0;

    private static short actorOffsetX = 0;

    private static short actorOffsetY = 0;

    private static byte[] pathBuffer = null;
    private static byte cursorRow2 = (byte) -1;

    private static byte cursorCol2 = (byte) -1;

    private static short heroX = (short) 0;

    private static short heroY = (short) 0;

    private static short currentEnemy = (short) 0;

    private static short bestDistance = (short) 100;
    private static boolean animating3 = false;

    private static boolean actionPending = false;

    private static boolean canResume = false;

    private static byte action = (byte) -1;

    public static int cameraX = 0;
    public static int cameraY = 0;

    private static int cursorX;

    private static int cursorY;

    public static int tileWidth = 8;

    public static int tileHeight = 8;

    public static int boardTop = 8;

    public static int mapSize = 64;

    public static byte currentLevel = (byte) 12;

    public static byte[][] baseGrid = new byte[17][17];

    public static byte[][] boardCopy = new byte[17][17];

    public static short mapWidth = (short) 0;

    public static short mapHeight = (short) 0;

    public static int cellSize = 16;

    public static int hudHeight = 19;

    public static Image pageImage;
    public static Graphics screenGraphics;
    public static Graphics screenGraphics2;

    private static byte[] fontData = new byte[0];

    private static byte[] levelList = new byte[0];

    private static byte[] enemyBuf = new byte[0];

    private static int keyAction = 0;
    public static long startTime = 0;
    public static boolean animating = false;

    public static boolean battleOpen = false;

    public static boolean dataLoaded = false;

    public static int timeLimit = 1000;

    public static int score = 0;

    public static int bonusPoints = 0;
    public static int coinCount = 100;
    
    public static short chapter = 1;

    public static short[] activeIds;

    public static short[] cellOrder;

    public static short[] mapData;

    public static byte recordSize = (byte) 6;

    public static byte[] enemyData;

    public static short[] activeEnemies;

    public static short[] enemyStates;

    public static byte[] enemyPositions;

    public static int currentPage = 0;

    public static int layoutVariant = 2;
    public static int cursorCol = 0;
    public static int colIndex = 0;
    public static final int[] clipRect = {0, 0, 128, 128};
    public static final int[] halfClip = {0, 8, 128, 120};
    /**
     * This points at the clipRect array itself, so writing through it changes clipRect.
     */
    public static int[] activeClipRect = clipRect;

    private static short[] offsets;

    private static byte[] archive;

    public static long lastInputTime = 0;

    public static short lastAction = (short) 0;

    public static boolean introPlaying = true;

    public static int encounterRate = 0;

    public static short introStage = (short) 1;

    public static int animFrame = 0;

    public static byte[] entityFlags;

    public static int eventTimer = 0;

    public static int heldIndex = -1;

    public static int activeEntry = -1;

    private static byte[] mapFlags;

    public static boolean animating2 = true;

    public static int introProgress = -1;

    // Decimal digits of a non-negative value, most significant first.
    private static byte[] toDigits(int value) {
        // The buffer holds seven digits, so values must stay below 10,000,000.
        byte[] digits = new byte[7];
        int count = 0;
        int place = 1;
        while (place <= value) {
            // Peels off one digit per power of ten, lowest first. For 305 this stores 5, 0, 3, and
            // the loop below reverses them to 3, 0, 5.
            digits[count++] = (byte) (value % (place * 10) / place);
            place *= 10;
        }

        // A value of 0 never enters the loop and comes back as the single digit 0. A negative
        // value does the same.
        byte[] result = new byte[value == 0 ? 1 : count];
        for (int i = 0; i < count; i++) {
            result[i] = digits[count - i - 1];
        }
        return result;
    }

    // Splash screens; the second one shows a progress bar until loading completes.
    private static void drawIntro() {
        // The background is cleared only once the progress stage has started. The first splash is
        // drawn without clearing.
        if (introProgress >= 0) {
            screenGraphics2.setColor(2434341);
            screenGraphics2.fillRect(0, 0, 128, 128);
        }

        drawFrame(screenGraphics2, introStage, 64, 64 - loadImage(introStage).getHeight() / 2, 1, activeClipRect);
        if (introProgress >= 0) {
            screenGraphics2.setClip(9, 112, 111, 7);
            screenGraphics2.setColor(-1);
            screenGraphics2.drawRect(9, 112, 109, 6);
            screenGraphics2.setColor(6516156);
            // Twelve steps of 9 px give 108 px, which just fills the 109-wide frame starting at x
            // = 10.
            screenGraphics2.fillRect(10, 113, 9 * introProgress, 5);
        }

        // The first splash lasts 3 seconds from startTime, then the progress splash begins at 0.
        if (System.currentTimeMillis() - startTime >= 3000 && introStage == 1) {
            clearImage(1);
            introStage = (short) 2;
            introProgress = 0;
        }

        // A progress value of 12 or more ends the intro and queues state 1.
        if (introProgress >= 12) {
            startTime = 0;
            clearImage(2);
            nextState = (short) 1;
        }

    }

    private static void resetView() {
        applyClip(screenGraphics2, activeClipRect);
        screenGraphics2.setColor(16777215);
        screenGraphics2.fillRect(8, 16, 112, 96);
        screenGraphics2.setColor(0);
        screenGraphics2.fillRect(10, 18, 108, 92);
        drawText(screenGraphics2, 268, 64, 64, 5, clipRect);
        nextState = (short) 0;
        cursorRow2 = (byte) -1;
        cursorCol2 = (byte) -1;
    }

    private static final void drawMap() {
        applyClip(screenGraphics2, activeClipRect);
        // The scroll is the camera's remainder within one tile plus whole tiles from
        // cursorX/cursorY. For example, cameraX 21 with 8-pixel tiles and cursorX 2 gives 5 + 16 =
        // 21.
        int offsetX = cameraX % tileWidth + cursorX * tileWidth;
        int offsetY = cameraY % tileHeight + cursorY * tileHeight - boardTop;

        switch (screenState) {
            case 0:
                screenGraphics2.drawImage(pageImage, -offsetX, -offsetY, 0);
                // Maps larger than the screen are drawn as four wrapped copies.
                if (mapWidth * tileWidth > 128 || mapHeight * tileHeight > 128) {
                    screenGraphics2.drawImage(pageImage, pageImage.getWidth() - offsetX, -offsetY, 0);
                    screenGraphics2.drawImage(pageImage, -offsetX, pageImage.getHeight() - offsetY, 0);
                    screenGraphics2.drawImage(pageImage, pageImage.getWidth() - offsetX, pageImage.getHeight() - offsetY, 0);
                }
                break;
            case 6:
                screenGraphics2.clipRect(0, 8, 128, 112);
                // Screen 6 uses a fixed top of 8 instead of boardTop, to match its clip from 8 to
                // 120.
                offsetY = cameraY % tileHeight + cursorY * tileHeight - 8;
                screenGraphics2.drawImage(pageImage, -offsetX, -offsetY, 0);
                break;
            default:
                screenGraphics2.clipRect(mapSize, boardTop, mapWidth * tileWidth, mapHeight * tileHeight);
                screenGraphics2.drawImage(pageImage, mapSize, boardTop, 0);
        }
    }

    private static void drawCursor() {
        if (paused) {
            return;
        }
        int col = cursorCol;
        int row = colIndex;
        int cursorX;
        int cursorY;
        if (screenState == 10 || screenState == 5 || screenState == 0) {
            cursorX = col * tileWidth + tileWidth / 2;
            cursorY = row * tileHeight + tileHeight / 2;
            if (animating || battleOpen) {
                return;
            }
        } else if (screenState == 6) {
            cursorX = cellX(col, row) + cellSize / 2;
            cursorY = cellY(row) + hudHeight / 2;
        } else {
            cursorX = col * tileWidth + tileWidth / 2 - getFrameWidth(26) + 3;
            cursorY = row * tileHeight - tileHeight / 2 + 2;
        }

        if ((screenState == 17 && action != -1) || (screenState == 6 && actionPending)) {
            drawAnimFrame(screenGraphics2, 24, (cursorX + mapSize), (cursorY - 7 + boardTop), 1, activeClipRect);
        } else if (screenState == 6 && isRecordVisible(enemyStates[currentEnemy * 2])) {
            drawAnimFrame(screenGraphics2, 88, (cursorX + mapSize), (cursorY + boardTop), 1, activeClipRect);
        } else {
            drawAnimFrame(screenGraphics2, 26, (cursorX + mapSize), (cursorY + boardTop), 0, activeClipRect);
        }
    }

    private static void drawActor(Graphics g, short actor) {
        int x = -cameraX + tileWidth / 2;
        int y = -cameraY + tileHeight + boardTop;
        int frame = mapData[actor * 4 + 3];
        // stepPath runs on every draw of the selected actor, so movement advances with the frame
        // rate.
        if (actor == cellOrder[actorIndex]) {
            stepPath(actor);
        }

        if (animating && actor == cellOrder[actorIndex]) {
            x += actorOffsetX;
            y += actorOffsetY;
            // Actor 0 walks through an 8-tick cycle. Ticks 2-3 show frame + 1, ticks 6-7 show
            // frame + 2, and the rest show the base frame.
            if (animating && actor == 0) {
                animFrame++;
                if (animFrame > 7) {
                    animFrame = 0;
                }
                if (animFrame == 2 || animFrame == 3) {
                    frame++;
                }
                if (animFrame == 6 || animFrame == 7) {
                    frame += 2;
                }
            }
        } else {
            x += getItemType(actor) * tileWidth;
            y += getItemLevel(actor) * tileHeight;
        }
        // A frame of -1 means nothing is drawn. Sprites are culled once fully outside the 128x128
        // view, allowing one tile of overhang to the left and top.
        if (frame == -1 || x <= -tileWidth || y <= -tileHeight || x >= 128 || y >= 128) {
            return;
        } else {
            drawAnimation(g, frame, x, y, 0, activeClipRect);
        }
    }


    private static void selectNextActor() {
        actorIndex++;
        if (actorIndex >= activeIds.length) {
            actorIndex = 0;
        }

        short item;
        // Only entries with non-zero weight that appear in activeIds are selected. At least one
        // must qualify, or the recursion does not end.
        if (getItemWeight(item = cellOrder[actorIndex]) != 0 && containsShort(item, activeIds)) {
            // The animated offset restarts at the actor's tile position in pixels.
            actorOffsetX = (short) (getItemType(item) * tileWidth);
            actorOffsetY = (short) (getItemLevel(item) * tileHeight);
            encounterRate = 0;
            animating = false;
            battleOpen = false;
            if (item == 0) {
                nextState = 0;
            }
        } else {
            selectNextActor();
        }
    }

    private static void selectNextNode() {
        currentEnemy++;
        if (currentEnemy >= activeEnemies.length) {
            // Wrapping past the last node starts a new round with all entity flags back at 0.
            entityFlags = new byte[activeEnemies.length];
            canResume = true;
            currentEnemy = 0;
        }

        // At least one node must have hp above 0, or this recursion does not end. A held node is
        // skipped once and then released.
        if (enemyStates[currentEnemy * 2 + 1] <= 0) {
            selectNextNode();
            return;
        }
        if (heldIndex == currentEnemy) {
            heldIndex = -1;
            selectNextNode();
            return;
        }
        // Side-0 nodes act through actor 0 and all others through chapter.
        actorIndex = currentEnemy < getRecordValue(0) ? (short) 0 : chapter;
        cursorCol = enemyPositions[currentEnemy * 2];
        colIndex = enemyPositions[currentEnemy * 2 + 1];
        heroX = (short) cellX(cursorCol, colIndex);
        heroY = (short) cellY(colIndex);

        sortNodeOrder();

        animating2 = true;
    }

    private static void drawNodes(Graphics g, boolean drawCurrent, int[] clip) {
        for (int i = 0; i <= activeEnemies.length - 1; i++) {
            short node = activeEnemies[i];
            if (enemyStates[node * 2 + 1] > 0) {
                byte unitSize = enemyData[enemyStates[node * 2] * recordSize + 2];
                byte kind = enemyData[enemyStates[node * 2] * recordSize];
                // Nodes below record value 0 are side 0 and the rest are side 1. handleLevelLogic
                // and selectNextNode split them the same way.
                int side = node < getRecordValue(0) ? 0 : 1;
                if (node == currentEnemy) {
                    if (drawCurrent) {
                        // The count shown is hit points divided by unit size, rounded up. For
                        // example, 25 hp with a unit size of 10 gives (25 + 9) / 10 = 3.
                        drawNodeLabel(g, kind + (enemyStates[node * 2] == 0 ? 1 - randomUpTo(1) : 0), heroX + cellSize / 2, heroY + hudHeight, (enemyStates[node * 2 + 1] + unitSize - 1) / unitSize, side, true, clip);
                    }
                } else {
                    drawNodeLabel(g, kind, cellX(enemyPositions[node * 2], enemyPositions[node * 2 + 1]) + cellSize / 2, cellY(enemyPositions[node * 2 + 1]) + hudHeight, (enemyStates[node * 2 + 1] + unitSize - 1) / unitSize, side, false, clip);
                }
            }
        }
    }

    private static void drawNodeLabel(Graphics g, int kind, int x, int y, int count, int side, boolean highlight, int[] clip) {
        drawAnimation(g, kind, x, y - 6, side, clip);
        if (highlight) {
            applyClip(g, clip);
            g.setColor(130816);
            g.drawArc(x - 10, y - 6 - 6, 21, 6, 120, 300);
        }
        if (!animating) {
            byte[] digits = toDigits(count);
            applyClip(g, clip);
            int lx = x - (side == 0 ? 5 : -4);
            y -= 25;
            // Width follows the first digit only: 4 px per digit when it is 1, otherwise 5, plus
            // 1.
            int textWidth = 1 + (digits[0] == 1 ? 4 : 5) * digits.length;
            // Keep the label inside the right screen edge.
            int lxOffset = lx + textWidth + 1 > 128 ? 128 - lx - textWidth - 1 : 0;
            g.clipRect(lx - 1 + lxOffset, y - 7, textWidth + 2, 7);
            g.setColor(highlight ? 8261648 : (side == 1 ? 0 : 1317518));
            g.fillRect(lx - 1 + lxOffset, y - 7, textWidth + 2, 7);
            drawTextLine(g, digits, 0, digits.length, lx + lxOffset, y, 8, clip);
        }
    }

    // Checks whether one side has been wiped out; otherwise completes a pending attack and passes the turn on.
    private static void handleLevelLogic() {
        short levelCount;
        if ((levelCount = getRecordValue(0)) == 0) {
            // With no side-0 nodes recorded, the end action is queued at once.
            cursorRow = (byte) (recordStoreExists("G") ? 1 : 0);
            queueAction(275, (short) 1, (byte) 3);
            return;
        }
        for (int i = 0; i < activeEnemies.length; i++) {
            if (enemyStates[i * 2 + 1] <= 0) {
                boolean allDefeated = true;
                if (i < levelCount) {
                    for (int j = 0; j < levelCount; j++) {
                        if (enemyStates[j * 2 + 1] > 0) {
                            allDefeated = false;
                        }
                    }
                    if (allDefeated) {
                        cursorRow = (byte) (recordStoreExists("G") ? 1 : 0);
                        active = true;
                        queueAction(275, (short) 1, (byte) 3);
                        return;
                    }
                } else {
                    for (int j = levelCount; j <= activeEnemies.length - 1; j++) {
                        if (enemyStates[j * 2 + 1] > 0) {
                            allDefeated = false;
                        }
                    }
                    if (allDefeated) {
                        byte[] reward = getRecordBytes(1);
                        // Chapter 282 ends with action 273 instead of removing the chapter and
                        // paying out.
                        if (chapter == 282) {
                            cursorRow = (byte) (recordStoreExists("G") ? 1 : 0);
                            queueAction(273, (short) 1, (byte) 2);
                            return;
                        }
                        // Removing the chapter from activeIds means selectNextActor will skip it
                        // from now on.
                        for (int j = 0; j < activeIds.length; j++) {
                            if (activeIds[j] == chapter) {
                                activeIds[j] = (short) -1;
                            }
                        }
                        refreshSprite(chapter);
                        // The level is bits 5-7 of the map word. For a word of 96, the level is 3,
                        // which adds 60 bonus points and 400 to the time limit.
                        bonusPoints += 15 * ((mapData[chapter * 4] >> 5 & 7) + 1);
                        timeLimit += 100 * ((mapData[chapter * 4] >> 5 & 7) + 1);
                        actorIndex = lastAction;
                        paused = true;
                        if (actorIndex != 0) {
                            selectNextActor();
                        }
                        // Merge reward entries of the same kind into (kind, amount) pairs.
                        short[] drops = new short[0];
                        // Reward bytes come in (kind, amount) pairs and equal kinds are summed.
                        // For example, 3,2,5,1,3,4 becomes 3,6,5,1.
                        for (int j = 0; j < reward.length / 2; j++) {
                            boolean found = false;
                            if (j > 0) {
                                for (int k = 0; k < drops.length / 2; k++) {
                                    if (drops[k * 2] == reward[j * 2]) {
                                        found = true;
                                        drops[k * 2 + 1] += reward[j * 2 + 1];
                                        break;
                                    }
                                }
                            }
                            if (!found) {
                                drops = insertShorts(drops, new short[]{(short) reward[j * 2], (short) reward[j * 2 + 1]}, drops.length, 1, 0);
                            }
                        }
                        // Archive entry k spans offsets[k] up to offsets[k + 1], so offsets needs
                        // one entry past every index read.
                        mapFlags = copyRange(archive, offsets[274], 1, offsets[275] - offsets[274]);
                        if (drops.length == 0) {
                            mapFlags = insertBytes(mapFlags, new byte[]{(byte) -1, (byte) 0}, mapFlags.length, 1, 0);
                        } else {
                            for (int j = 0; j < drops.length / 2; j++) {
                                // For each drop this appends a -2 marker, the kind's text entry,
                                // the bytes -1, 120, -1 and the amount's digits.
                                mapFlags = insertBytes(mapFlags, new byte[]{(byte) -2}, mapFlags.length, 1, 0);
                                byte kind = enemyData[drops[j * 2] * recordSize + 1];
                                mapFlags = insertBytes(mapFlags, copyRange(archive, offsets[kind], 1, offsets[kind + 1] - offsets[kind]), mapFlags.length, 1, 0);
                                mapFlags = insertBytes(mapFlags, new byte[]{(byte) -1, (byte) 120, (byte) -1}, mapFlags.length, 1, 0);
                                mapFlags = insertBytes(mapFlags, toDigits(drops[j * 2 + 1]), mapFlags.length, 1, 0);
                            }
                        }
                        queuePageAction(mapFlags, (short) 0, (byte) 3);
                        return;
                    }
                }
            }
        }
        // A value of 100 in bestDistance means no target is pending. A live target is hit at most
        // once per round, because entityFlags is cleared when selectNextNode wraps.
        if (bestDistance != 100 && !animating3 && activeEntry == -1) {
            if (enemyStates[bestDistance * 2 + 1] > 0 && entityFlags[bestDistance] == 0) {
                entityFlags[bestDistance] = (byte) 2;
                applyAttack(bestDistance, currentEnemy, 2);
            }
            // The sentinel is cleared before advancing, and the grid is rebuilt only after the
            // current node has changed.
            bestDistance = (short) 100;
            selectNextNode();
            buildDistanceGrid();
        }
    }

    private static void drawTile(Graphics g, byte col, byte row, int x, int y, int variant) {
        int px = cellX(col, row) + x;
        int py = hudHeight + cellY(row) + y;
        // Above level 1, variants 0 and 1 use frames from 17, while variant 2 always uses frames
        // from 14. For example, level 3 with variant 1 gives frame 18.
        drawAnimation(g, (currentLevel > 1 && variant != 2 ? 17 : 14) + variant, px, py, 0, clipRect);
    }

    private static void drawTiles(Graphics g) {
        for (byte col = 0; col < boardCopy.length; col++) {
            for (byte row = 0; row < boardCopy[0].length; row++) {
                if (boardCopy[col][row] > 0) {
                    drawTile(g, col, row, 0, 0, 1);
                }
            }
        }
    }

    private static final void drawOverlay(Graphics g) {
        if (animating || battleOpen || actorIndex != 0) {
            return;
        }

        if (pathBuffer != null) {
            for (int i = 0; i <= pathBuffer.length / 2 - 1; i++) {
                drawPathStep(g, pathBuffer, i, getItemWeight(actorIndex) - encounterRate, getItemWeight(actorIndex));
            }
        }

        if (dataLoaded) {
            dataLoaded = false;
            // The reachable grid is rebuilt after the path is drawn, so the new grid appears on
            // the next frame.
            boardCopy = computeReachable(baseGrid);
        }
    }

    // Draws one step of the planned path; the last step also shows how many turns the path takes.
    private static void drawPathStep(Graphics g, byte[] path, int step, int reachable, int perTurn) {
        int x = pathBuffer[step * 2] * tileWidth - cameraX + tileWidth / 2;
        int y = pathBuffer[step * 2 + 1] * tileHeight - cameraY + boardTop + (tileHeight - 10) / 2;
        if (x < -tileWidth || y < -tileHeight || x > 128 || y > 128) {
            return;
        }

        // Steps still within this turn's remaining weight use the base frames. Later steps use the
        // set 5 frames on.
        int style = step < reachable ? 0 : 5;
        if (path.length / 2 - 1 == step) {
            drawAnimFrame(g, 76 + style, x, y, 5, activeClipRect);
            g.setColor(0);
            applyClip(g, activeClipRect);
            // The turn label is drawn only when it fits above the bottom of the view.
            if (y < 106 - tileHeight + getLineSpacing()) {
                g.clipRect(x - 1, y + 6 + tileHeight - getLineSpacing(), 13, getLineSpacing());
                g.fillRect(x - 1, y + 6 + tileHeight - getLineSpacing(), 13, getLineSpacing());
                drawText(g, 341, x, y + 6 + tileHeight, 8, activeClipRect);
                // Turns are rounded up. For example, 7 steps with encounterRate 2 and 4 per turn
                // give (7 + 2 + 3) / 4 = 3.
                byte[] turns = toDigits((pathBuffer.length / 2 + encounterRate + perTurn - 1) / perTurn);
                drawTextLine(g, turns, 0, turns.length, x + tileWidth / 2, y + 6 + tileHeight, 8, activeClipRect);
            }
        } else {
            int frame = 0;
            int nextX = pathBuffer[step * 2 + 2] * tileWidth - cameraX + tileWidth / 2;
            int nextY = pathBuffer[step * 2 + 3] * tileHeight - cameraY + boardTop + (tileHeight - 10) / 2;
            // Only straight neighbours pick an arrow frame. Any other step keeps frame 0.
            if (nextX == x && nextY < y) {
                frame = 73 + style;
            } else if (nextX == x && nextY > y) {
                frame = 72 + style;
            } else if (nextX < x && nextY == y) {
                frame = 75 + style;
            } else if (nextX > x && nextY == y) {
                frame = 74 + style;
            }

            drawAnimFrame(g, frame, x, y, 5, activeClipRect);
        }
    }

    private static void drawHud(Graphics g, int titleIndex, int leftArrow, int rightArrow) {
        if (titleIndex != -1) {
            drawIndexedSprite(g, titleIndex, fontData, 0, 0);
        }

        if (screenState == 18) {
            drawDigits(g, toDigits(score), fontData, 1, 0);
        } else if (screenState != 21 && screenState != 8 && screenState != 12 && screenState != 10 && screenState != 9 && screenState != 7 && screenState != 11 && screenState != 22) {
            drawDigits(g, toDigits(timeLimit), fontData, 1, 0);
        }
        drawArrows(g, leftArrow, rightArrow);
    }

    private static void drawArrows(Graphics g, int leftArrow, int rightArrow) {
        if (leftArrow != 0) {
            drawText(g, leftArrow, 2, 128, 8, clipRect);
        }

        if (rightArrow != 0) {
            drawText(g, rightArrow, 126, 128, 10, clipRect);
        }
    }

    private static final void handleMenu() {
        if (keyAction == 1) {
            if (currentPage > 0) {
                currentPage--;
            } else if (layoutVariant > 2 - cursorRow && layoutVariant - 1 >= 0) {
                layoutVariant--;
                needsRedraw = true;
            }
        } else if (keyAction == 6) {
            if (currentPage < 4) {
                currentPage++;
            } else if (layoutVariant < 2 && layoutVariant + 1 <= 2) {
                layoutVariant++;
                needsRedraw = true;
            }
        }

        // The key is consumed here, so each press moves one step only.
        keyAction = 0;
        colIndex = getSpriteEnd(levelList, currentPage);

        if (needsRedraw) {
            drawAll(new short[]{2, 5, 13, 15});
            drawAnimFrame(screenGraphics, 82, 64, -1, 1, activeClipRect);

            for (int i = 0; i <= 4; i++) {
                drawIndexedSprite(screenGraphics, 294 + layoutVariant + i, levelList, i, 0);
            }

            needsRedraw = false;
            if (cursorRow > 0) {
                // These arrows mark which layouts can still be reached from the current one.
                if (layoutVariant >= 2 - (cursorRow - 1)) {
                    drawAnimFrame(screenGraphics, 92, 55, 122, 0, activeClipRect);
                }
                if (layoutVariant <= 1) {
                    drawAnimFrame(screenGraphics, 93, 66, 122, 0, activeClipRect);
                }
            }
        }
        // The page image is rebuilt only on redraw but copied to the screen on every call.
        applyClip(screenGraphics2, activeClipRect);
        screenGraphics2.drawImage(pageImage, 0, 0, 0);
    }

    private static void handleOptions() {
        if (keyAction == 120 || needsRedraw) {
            if (keyAction == 120) {
                // eventTimer is the selected option row. Rows 0-1 toggle sound, 2-3 toggle
                // vibration, 4-5 step difficulty down or up, 6-7 step the game mode, and 8-9
                // toggle the intro. Difficulty and mode wrap within 0..2.
                if (eventTimer == 0 || eventTimer == 1) {
                    setSfxEnabled(!isSfxEnabled());
                }

                if (eventTimer == 2 || eventTimer == 3) {
                    setVibraEnabled(!isVibraEnabled());
                }

                if (eventTimer == 4) {
                    if (difficulty > 0) {
                        difficulty--;
                    } else {
                        difficulty = (byte) 2;
                    }
                }

                if (eventTimer == 5) {
                    if (difficulty < 2) {
                        difficulty++;
                    } else {
                        difficulty = (byte) 0;
                    }
                }

                if (eventTimer == 6) {
                    if (gameMode > 0) {
                        gameMode--;
                    } else {
                        gameMode = (byte) 2;
                    }

                }

                if (eventTimer == 7) {
                    if (gameMode < 2) {
                        gameMode++;
                    } else {
                        gameMode = (byte) 0;
                    }
                }

                if (eventTimer == 8 || eventTimer == 9) {
                    introPlaying = !introPlaying;
                }
            }

            drawAll(new short[]{9, 4, 15, 13});
            drawIndexedSprite(screenGraphics, isSfxEnabled() ? 315 : 316, fontData, 2, 0);
            drawIndexedSprite(screenGraphics, isVibraEnabled() ? 315 : 316, fontData, 4, 0);
            // Text ids 318..320 follow difficulty 0..2, and ids 322..324 follow game mode 0..2.
            drawIndexedSprite(screenGraphics, 318 + difficulty, fontData, 6, 0);
            drawIndexedSprite(screenGraphics, 322 + gameMode, fontData, 8, 0);
            drawIndexedSprite(screenGraphics, introPlaying ? 315 : 316, fontData, 10, 0);
        }

        if (needsRedraw) {
            drawHud(screenGraphics, 297, 306, 305);
            drawIndexedSprite(screenGraphics, 313, fontData, 1, 0);
            drawIndexedSprite(screenGraphics, 314, fontData, 3, 0);
            drawIndexedSprite(screenGraphics, 317, fontData, 5, 0);
            drawIndexedSprite(screenGraphics, 321, fontData, 7, 0);
            drawIndexedSprite(screenGraphics, 325, fontData, 9, 0);
            needsRedraw = false;
        }
        if (keyAction != 0) {
            switch (keyAction) {
                case 1:
                    if (eventTimer > 0) {
                        eventTimer--;
                    } else {
                        // Selection wraps over enemyBuf.length / 4 entries of 4 bytes each.
                        eventTimer = enemyBuf.length / 4 - 1;
                    }
                    break;
                case 6:
                    if (eventTimer < enemyBuf.length / 4 - 1) {
                        eventTimer++;
                    } else {
                        eventTimer = 0;
                    }
                    break;
            }

            keyAction = 0;
            cursorCol = getRecordFlag(enemyBuf, eventTimer);
            colIndex = getSpriteEnd(enemyBuf, eventTimer);
        }
    }

    private static int[] computeRect(byte[] data, int index) {
        // Returns pixel corners as {left, top, right, bottom}, not width and height. For example,
        // a record x of 2 with 8-pixel tiles and mapSize 64 gives 80.
        return new int[]{getRecordX(data, index) * tileWidth + mapSize, getRecordY(data, index) * tileHeight + boardTop, getRecordFlag(data, index) * tileWidth + mapSize, getSpriteEnd(data, index) * tileHeight + boardTop};
    }
}
