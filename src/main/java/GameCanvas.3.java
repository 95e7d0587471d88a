import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Single canvas whose state is all static. Screen changes are requested through nextState, and
 * level changes through fadeTimer, then carried out by applyState; -100 in either means nothing is
 * pending.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public static final GameCanvas instance = new GameCanvas();
    public static boolean needsRedraw = true;
    public static boolean active = true;
    public static boolean paused = false;
    public static boolean paused2 = false;
    
    // screens
    public static byte cursorRow = 0;
    public static short screenState = -2;
    public static short nextState = -100;
    public static byte fadeTimer = -100;
    public static short[] dialogPages = null;
    public static short[] bonusData = null;
    public static int animFrame2 = 0;
    public static int animCounter = 0;
    public static boolean loaded = false;
    public static boolean cursorDown = false;

    // map
    private static short actorIndex = 0;
    private static byte[] pathBuffer = null;
    private static byte cursorRow2 = -1;
    private static byte cursorCol2 = -1;
    private static short heroX = 0;
    private static short heroY = 0;
    private static short currentEnemy = 0;
    private static short bestDistance = 100;
    private static byte action = -1;
    private static int savedX = 0;
    private static int savedY = 0;
    public static int cameraX = 0;
    public static int cameraY = 0;
    private static int lastTileX;
    private static int lastTileY;
    private static int cursorX;
    private static int cursorY;
    private static int comboCount = 0;
    private static int comboTimer = 0;
    private static int savedRingX;
    private static int savedCol = 0;
    private static int animFrame3;
    private static int animTick = 0;
    public static int tileWidth = 8;
    public static int tileHeight = 8;
    public static int boardTop = 8;
    public static int mapSize = 64;
    public static byte[][] animFrames = (byte[][])null;
    public static byte[][] idleFrames = (byte[][])null;
    public static byte[][] levelData = (byte[][])null;
    public static byte[][] activeTiles = GameCanvas.animFrames;
    private static int viewCols = 127 / GameCanvas.tileWidth + 3;
    private static int viewRows = 111 / GameCanvas.tileHeight + 3;
    /**
     * The ring buffers are sized for 8-pixel tiles (18 columns, 16 rows). loadMap never sets more
     * than 17 columns or 16 rows, so both tile sizes fit without reallocating.
     */
    private static int[] colBuf = new int[GameCanvas.viewCols];
    private static int[] rowBuf = new int[GameCanvas.viewRows];
    public static byte currentLevel = 12;
    public static byte[][] baseGrid = new byte[17][17];
    public static byte[][] boardCopy = new byte[17][17];
    public static short mapWidth = 0;
    public static short mapHeight = 0;
    public static int cellSize = 16;
    public static int hudHeight = 19;
    private static short cursorPos = 0;
    
    // graphics
    public static Graphics screenGraphics;
    private static byte[] fontData = new byte[0];
    private static byte[] levelList = new byte[0];
    private static byte[] cursorLayout = new byte[0];
    private static byte[] boardLayout = new byte[0];
    private static byte[] enemyBuf = new byte[0];
    public static long startTime = 0L;
    public static boolean animating = false;
    public static boolean battleOpen = false;
    public static boolean dataLoaded = false;
    
    // gameplay
    public static int bonusPoints = 0;
    public static int coinCount = 100;
    public static byte[] frameData;
    public static byte[] animFrames2;
    public static byte[] costTable;
    public static byte[] entryIndex;
    public static byte[] flags = new byte[8];
    public static byte[] enemyPositions;
    public static byte[] blockedPositions;
    public static int currentPage = 0;
    public static int layoutVariant = 2;
    public static int cursorCol = 0;
    public static int colIndex = 0;    
    public static final int[] clipRect = {0, 0, 128, 128};
    public static final int[] alternateRect = {0, 0, 144, 128};
    public static int[] activeClipRect = GameCanvas.clipRect;
    public static byte[] indexTable = {
        0, 1, 6, 5, 9, 7, 16, 14, 4, 3, 2, 15, 4, 13, 11, 12, 10, 8, 6, 13, 13, 3, 17, 19
    };
    private static byte[] fontBytes = null;
    private static byte[] menuData = null;
    private static byte[] itemData = null;
    private static byte[] skillData = null;
    public static Image[] icons = new Image[9];
    private static short[] offsets;
    private static byte[] archive;
    public static int pendingAction = -1;
    public static boolean archiveOpen = false;
    public static boolean introPlaying = true;
    public static int musicPos = 0;
    public static short eventId = 0;
    public static int eventTimer = 0;
    public static int comboTotal = 0;
    public static int activeEntry = -1;
    public static short menuTop = 0;
    public static short menuCursor = 0;
    public static int battleRound = 0;
    public static boolean battleOver = false;
    public static boolean pendingClear = false;
    public static int blockStart = 0;
    public static int blockStride = 0;
    public static byte flipState = 0;
    public static byte frameIndex = 0;
    public static short frameDelay = 0;
    private static byte[] mapFlags;
    private static short bonusPage;
    public static boolean animating2 = true;
    
    // audio
    private static Sound bgmPlayer = null;
    private static Sound[] sounds = null;

    private static void applyState()
    {
        // fadeTimer holds a pending level number. Crossing between levels below 2 and levels from
        // 2 up changes the tile set (see loadMap), so the old level images are released.
        if (fadeTimer != -100)
        {
            if (currentLevel < 2 && fadeTimer >= 2 || currentLevel >= 2 && fadeTimer < 2)
            {
                releaseLevelImages(0);
            }

            // nextState is cleared here, so the check below returns and a level switch uses the
            // whole call. screenState -1 makes the next transition run convertSprites.
            currentLevel = fadeTimer;
            screenState = -1;
            nextState = -100;
            fadeTimer = -100;            
        }

        if (nextState == -100)
        {
            return;
        }

        // For these target screens the first call only sets paused and asks for a redraw. The
        // switch happens on the following call, so one frame is drawn first.
        if (!paused && (nextState == 15 || nextState == 20 || nextState == 19 || nextState == 13 || nextState == 7 || nextState == 11 || nextState == 22 || nextState == 5))
        {
            needsRedraw = true;
            paused = true;
            return;
        }

        paused = false;

        // Saves the cursor of the screen being left. The values saved for screen 6 are restored
        // when it is entered again.
        switch (screenState)
        {
            case -1:
                convertSprites();
                break;
            case 0:
                savedRingX = cursorCol;
                savedCol = colIndex;
                savedX = cameraX;
                savedY = cameraY;
                break;
            case 1:
                musicPos = currentPage;
                break;
            case 6:
                animFrame3 = cursorCol;
                animTick = colIndex;
                break;
        }

        cameraX = 0;
        cameraY = 0;
        boardTop = 0;
        mapSize = 0;
        needsRedraw = true;
        GameCanvas.activeClipRect = GameCanvas.clipRect;
        eventId = 0;
        
        // Map screens 0 and 6 drop every per-screen buffer and release level images with 1. Their
        // clip starts at y 8, leaving an 8-pixel strip at the top.
        if (nextState != 0 && nextState != 6)
        {
            releaseLevelImages(0);
        }
        else
        {
            GameCanvas.dialogPages = null;
            GameCanvas.bonusData = null;
            GameCanvas.mapFlags = null;
            GameCanvas.fontData = null;
            GameCanvas.levelList = null;
            GameCanvas.cursorLayout = null;
            GameCanvas.boardLayout = null;
            GameCanvas.enemyBuf = null;
            releaseLevelImages(1);
            animating = false;
            pathBuffer = null;
            boardTop = 8;
            GameCanvas.activeClipRect = new int[] { 0, boardTop, 128, 120 };
        }

        // Re-entering the same screen keeps the loaded map.
        if (GameCanvas.screenState != GameCanvas.nextState)
        {
            loadStage(GameCanvas.nextState);
        }

        switch (GameCanvas.nextState)
        {
            case 0:
                buildTileIndexes();
                startLevel();

                if (GameCanvas.actorIndex == 0 && GameCanvas.cursorRow2 != -1 && GameCanvas.cursorCol2 != -1)
                {
                    dataLoaded = true;
                    pathBuffer = findPath(
                        baseGrid,
                        GameCanvas.boardCopy,
                        getItemType((short) 0),
                        getItemLevel((short) 0),
                        GameCanvas.cursorRow2,
                        GameCanvas.cursorCol2
                    );

                    // With no path the target is cleared and the call returns before screenState
                    // changes. nextState stays pending, so the transition is tried again on the
                    // next call.
                    if (pathBuffer == null)
                    {
                        GameCanvas.cursorRow2 = -1;
                        GameCanvas.cursorCol2 = -1;
                        return;
                    }
                }
                break;
            case 1:
                playSound((byte)0);
                if (GameCanvas.cursorRow == 0)
                {
                    // A cursorRow of 0 becomes 1 when record store "G" exists; layoutVariant is
                    // then 1, otherwise 2.
                    GameCanvas.cursorRow = (byte)(recordStoreExists("G") ? 1 : 0);
                }

                GameCanvas.currentPage = musicPos;
                GameCanvas.layoutVariant = 2 - GameCanvas.cursorRow;

                GameCanvas.cursorCol = getRecordFlag(GameCanvas.levelList, GameCanvas.currentPage);
                GameCanvas.colIndex = getSpriteEnd(GameCanvas.levelList, GameCanvas.currentPage);
                GameCanvas.pathBuffer = null;
                break;
            case 2:
            case 18:
                GameCanvas.action = -1;
                GameCanvas.animFrame2 = 0;
                break;
            case 3:
                if (screenState != 5 && screenState != 16)
                {
                    GameCanvas.animFrame2 = 0;
                    GameCanvas.animCounter = 0;
                }

                // Reads record blockStart + 4 * blockStride of cursorLayout. Each record is four
                // bytes (x, y, endX, endY), as built by scanTiles.
                GameCanvas.cursorCol = getRecordFlag(GameCanvas.cursorLayout, GameCanvas.blockStart + 4 * GameCanvas.blockStride);
                GameCanvas.colIndex = getSpriteEnd(GameCanvas.cursorLayout, GameCanvas.blockStart + 4 * GameCanvas.blockStride);
                break;
            case 4:
            case 23:
                GameCanvas.startTime = 0L;
                GameCanvas.currentPage = 0;
                break;
            case 5:
                frameIndex = 0;
                frameDelay = 0;
                flipState = 0;
                battleOpen = false;
                break;
            case 6:
                battleOpen = false;
                bestDistance = 100;
                heroX = (short) cellX(GameCanvas.enemyPositions[GameCanvas.currentEnemy * 2], GameCanvas.enemyPositions[GameCanvas.currentEnemy * 2 + 1]);
                heroY = (short) cellY(GameCanvas.enemyPositions[GameCanvas.currentEnemy * 2 + 1]);

                // Zero in both saved values means nothing was saved, so the cursor starts on the
                // current enemy's cell.
                if (animFrame3 == 0 && animTick == 0)
                {
                    GameCanvas.cursorCol = GameCanvas.enemyPositions[GameCanvas.currentEnemy * 2];
                    GameCanvas.colIndex = GameCanvas.enemyPositions[GameCanvas.currentEnemy * 2 + 1];
                }
                else
                {
                    GameCanvas.cursorCol = animFrame3;
                    GameCanvas.colIndex = animTick;
                }

                buildDistanceGrid();
                GameCanvas.comboTotal = 0;
                GameCanvas.activeEntry = -1;
                GameCanvas.animating2 = true;
                break;
            case 7:
            case 11:
            case 22:
                if (!archiveOpen && pendingAction != -1)
                {
                    // Entry pendingAction spans offsets[pendingAction] up to offsets[pendingAction
                    // + 1] in archive. pendingAction is reset so the text is split only once.
                    GameCanvas.dialogPages = splitPages(copyRange(GameCanvas.archive, GameCanvas.offsets[pendingAction], 1, GameCanvas.offsets[pendingAction + 1] - GameCanvas.offsets[pendingAction]), GameCanvas.offsets[GameCanvas.pendingAction], 104);
                    pendingAction = -1;
                }
                // More than four pages on screen 7 moves to screen 11 and loads its stage in
                // place.
                if (nextState == 7 && dialogPages.length > 4)
                {
                    nextState = 11;
                    loadStage(nextState);
                }
                eventId = 0;
                GameCanvas.currentPage = 0;
                // Centres the map vertically: 10 rows of 8 pixels give (128 - 80) / 2 = 24.
                GameCanvas.boardTop = (128 - GameCanvas.mapHeight * GameCanvas.tileHeight) / 2;
                break;
            case 8:
                GameCanvas.dialogPages = loadTextPages(374, 104);
                break;
            case 9:
                GameCanvas.dialogPages = loadTextPages(376, 104);
                break;
            case 10:
                GameCanvas.cursorCol = getRecordX(GameCanvas.enemyBuf, GameCanvas.eventTimer);
                GameCanvas.colIndex = getRecordY(GameCanvas.enemyBuf, GameCanvas.eventTimer);
                break;
            case 13:
            case 20:
                // Bottom-aligns the map with one spare tile row below it: 6 rows of 8 pixels give
                // boardTop 128 - 56 = 72. mapSize is the horizontal spare, 128 - 8 * mapWidth.
                GameCanvas.mapSize = 128 - 8 * GameCanvas.mapWidth;
                GameCanvas.currentPage = 0;
                GameCanvas.boardTop = 128 - (GameCanvas.mapHeight + 1) * GameCanvas.tileHeight;
                break;
            case 14:
                releaseLevelImages(0);
                GameCanvas.battleOver = true;
                GameCanvas.pendingClear = false;
                GameCanvas.menuTop = 0;
                GameCanvas.menuCursor = 0;
                GameCanvas.battleRound = 0;
                break;
            case 15:
            case 19:
                GameCanvas.currentPage = 0;
                GameCanvas.boardTop = 128 - (GameCanvas.mapHeight + 1) * GameCanvas.tileHeight;
                break;
            case 16:
                GameCanvas.dialogPages = loadTextPages(bonusPage, 104);
                eventId = 0;
                break;
            case 17:
                dialogPages = loadTextPages(373, 104);
                break;
            case 21:
                GameCanvas.mapFlags  = new byte[0];                 
                // Each nonzero flag adds a two-byte header (120 for flag value 1, 122 otherwise,
                // then 0xFF) followed by archive entry 286 + idx. offsets must therefore reach
                // index 286 + flags.length.
                for (int idx = 0 ; idx < GameCanvas.flags.length ; idx++)
                if (GameCanvas.flags[idx] != 0)
                {
                    byte[] piece = copyRange(GameCanvas.archive, GameCanvas.offsets[286 + idx], 1, GameCanvas.offsets[286 + idx + 1] - GameCanvas.offsets[286 + idx]);
                    GameCanvas.mapFlags = insertBytes(GameCanvas.mapFlags, new byte[] {(byte)(GameCanvas.flags[idx] == 1? 120: 122) ,(byte) 0xFF} , mapFlags.length, 0, 2);
                    GameCanvas.mapFlags = insertBytes(GameCanvas.mapFlags, piece, GameCanvas.mapFlags.length, 0, piece.length);
                }
                GameCanvas.bonusData = splitPages(GameCanvas.mapFlags, 0, 104);
                break;
        }

        GameCanvas.screenState = GameCanvas.nextState;
        GameCanvas.nextState = -100;
        drawOverlay();
    }
    
    private static void loadStage(short stage)
    {
        if (stage == 0)
        {
            // Level maps come eleven to a file: level 12 loads file "1", image 1.
            loadMap(stage, new StringBuffer().append("").append(currentLevel / 11).toString(), (byte) (GameCanvas.currentLevel % 11));
            return;
        }
        // indexTable[stage] - 1 picks the file at seven images per file. Stage 6 has value 16,
        // giving file "i2" and image 1, or image 3 from level 2 on.
        loadMap(stage, new StringBuffer().append("i").append((indexTable[stage] - 1) / 7).toString(), (byte) (stage == 6 && currentLevel >= 2 ? 3 : (indexTable[stage] - 1) % 7));
        if (stage != 6) scanTiles(baseGrid);
    }
    
    private static void loadMap(short stage, String name, byte image)
    {
        // Screens 0 and 6 use 16-pixel tiles and choose the tile rects and the tile kind table by
        // level group; other screens use 8-pixel tiles. cursorPos is the image index later passed
        // to drawTile.
        if (stage == 0 || stage == 6)
        {
            GameCanvas.tileWidth = 16;
            GameCanvas.tileHeight = 16;
            if (GameCanvas.currentLevel < 2)
            {
                cursorPos = 4;
                activeTiles = idleFrames;
                fontBytes = itemData;
            }
            else
            {
                cursorPos = 8;
                activeTiles = levelData;
                fontBytes = skillData;
            }
        }
        else
        {
            GameCanvas.tileWidth = 8;
            GameCanvas.tileHeight = 8;
            cursorPos = 3;
            activeTiles = GameCanvas.animFrames;
            fontBytes = menuData;
        }
        
        baseGrid = loadFrameSet(name, image, stage == 0);
        
        if (baseGrid == null)  return;
        
        GameCanvas.mapWidth = (short) baseGrid.length;
        GameCanvas.mapHeight = (short) baseGrid[0].length;

        // Pixels by which the map exceeds the screen: 20 columns of 16 give 320 - 128 = 192.
        // Vertically, one tile row of the screen is left out. Small maps give a negative value.
        comboCount = mapWidth * tileWidth - 128;
        comboTimer = mapHeight * tileHeight - (128 - tileHeight);
        
        // One column more than fits in 128 pixels, so a partly scrolled edge is covered: 16-pixel
        // tiles give 7 + 2 = 9 and 8-pixel tiles give 15 + 2 = 17. Rows leave one tile row out,
        // e.g. 6 + 2 = 8 at 16 pixels. Both are clamped to the map size below.
        GameCanvas.viewCols = 127 / GameCanvas.tileWidth + 2;
        GameCanvas.viewRows = (128 - GameCanvas.tileHeight - 1) / GameCanvas.tileHeight + 2;
        
        if (mapWidth < viewCols)
        {
            viewCols = mapWidth;
        }
        
        if (mapHeight < viewRows)
        {
            viewRows = mapHeight;
        }
    }

    // The visible tiles are kept in ring buffers; only the column or row that
    // scrolled into view is redrawn.
    private static final void scrollView()
    {
        // Draws at most one new column and one new row per call, so a camera jump of more than one
        // tile needs drawAll. cursorX and cursorY are the slots holding the leftmost column and
        // the top row.
        int tileX = cameraX / tileWidth;
        int tileY = cameraY / tileHeight;

        if (tileX != lastTileX)
        {
            int newCol;
            int slot;
            if (tileX < lastTileX)
            {
                // Moving left, the ring start steps back, wrapping to the last slot, and that slot
                // takes the new leftmost column.
                cursorX--;
                if (cursorX < 0)
                {
                    cursorX = viewCols - 1;
                }
                newCol = tileX;
                slot = cursorX;
            }
            else
            {
                // Moving right, the slot of the old leftmost column is reused for the new
                // rightmost column, tileX + viewCols - 1, and the ring start moves on by one.
                slot = cursorX;
                cursorX++;
                if (cursorX >= viewCols)
                {
                    cursorX = 0;
                }
                newCol = tileX + viewCols - 1;
            }
            colBuf[slot] = newCol;
            for (int row = 0; row < viewRows; row++)
            {
                // Tiles are drawn at their ring slot position, not at their map position.
                drawTile(GameCanvas.screenGraphics, baseGrid, cursorPos, slot * tileWidth, row * tileHeight, newCol, rowBuf[row]);
            }
        }

        if (tileY != lastTileY)
        {
            int newRow;
            int slot;
            if (tileY < lastTileY)
            {
                cursorY--;
                if (cursorY < 0)
                {
                    cursorY = viewRows - 1;
                }
                newRow = tileY;
                slot = cursorY;
            }
            else
            {
                slot = cursorY;
                cursorY++;
                if (cursorY >= viewRows)
                {
                    cursorY = 0;
                }
                newRow = tileY + viewRows - 1;
            }
            rowBuf[slot] = newRow;
            // This runs after the column pass, so it reads colBuf as already updated for this
            // call.
            for (int col = 0; col < viewCols; col++)
            {
                drawTile(GameCanvas.screenGraphics, baseGrid, cursorPos, col * tileWidth, slot * tileHeight, colBuf[col], newRow);
            }
        }

        lastTileX = tileX;
        lastTileY = tileY;
    }
    
    private static final void drawOverlay()
    {
        drawAll(new short[] { 0, 0, (short) (GameCanvas.viewCols - 1), (short) (GameCanvas.viewRows - 1) });
        if (screenState == 6)
        {
            // blockedPositions holds (col, row) pairs; a pair of two zeros is skipped as empty.
            for (int idx = 0 ; idx < GameCanvas.blockedPositions.length / 2; idx++)
            if (GameCanvas.blockedPositions[idx * 2] > 0 || GameCanvas.blockedPositions[idx * 2 + 1] > 0)
            {
                drawAnimation(
                    GameCanvas.screenGraphics, 
                    GameCanvas.currentLevel < 2 ? 47 : 48, 
                    cellX(GameCanvas.blockedPositions[idx * 2], GameCanvas.blockedPositions[idx * 2 + 1]) + GameCanvas.cellSize / 2, cellY(GameCanvas.blockedPositions[idx * 2 + 1]) + GameCanvas.hudHeight,
                    0, 
                    GameCanvas.clipRect
                );
            }

            if (GameCanvas.introPlaying)
            {
                for (byte col = 0; col < GameCanvas.boardCopy.length; col++)
                {
                    for (byte row = 0; row < GameCanvas.boardCopy[0].length; row++)
                    {
                        // -100 marks an unused board cell.
                        if (GameCanvas.boardCopy[col][row] != -100)
                        {
                            drawBoardMark(GameCanvas.screenGraphics, col, row, 0, 0, 0);
                        }
                    }
                }
            }
        }
    }

    private static final void drawAll(short[] bounds)
    {
        // Resets the ring starts to 0, so slot i holds column lastTileX + i and row lastTileY + i.
        // colBuf and rowBuf are filled even for slots outside bounds.
        lastTileX = cameraX / tileWidth;
        lastTileY = cameraY / tileHeight;
        cursorY = 0;
        cursorX = 0;

        for (int col = 0; col < GameCanvas.viewCols; col++)
        {
            colBuf[col] = lastTileX + col;
            for (int row = 0; row < GameCanvas.viewRows; row++)
            {
                rowBuf[row] = lastTileY + row;
                
                // bounds are inclusive slot indexes {left, top, right, bottom}.
                if (col >= bounds[0] && col <= bounds[2])
                if (row >= bounds[1] && row <= bounds[3])
                {
                    drawTile(GameCanvas.screenGraphics, baseGrid, cursorPos, col * tileWidth, row * tileHeight, colBuf[col], rowBuf[row]);
                }
            }
        }
    }

    private static int getRectX(int index, byte[][] rects)
    {
        return rects[0][index];
    }

    private static int getRectY(int index, byte[][] rects)
    {
        return rects[1][index];
    }

    private static byte tileAt(byte[][] grid, /*col*/int posX, /*row*/int posY)
    {
        // The view can reach one column or row past the map edge (see viewCols). That index is
        // clamped to the last one, e.g. column 20 of a 20-wide map reads column 19. Only one step
        // is clamped.
        posX -= (posX > GameCanvas.mapWidth - 1 ? 1 : 0);
        posY -= (posY > GameCanvas.mapHeight - 1 ? 1 : 0);
        return grid[posX][posY];
    }
    
    private static void drawTile(Graphics g, byte[][] grid, short image, int displayX, int displayY, /*col*/int posX, /*row*/int posY)
    {
        drawTileImage(g, tileAt(grid, posX, posY), image, displayX, displayY);

        // On screen 0 every border cell gets overlay frame 23, clipped to alternateRect.
        if (GameCanvas.screenState == 0 && (posX == 0 || posY == 0 || posX >= grid.length - 1 || posY >= grid[0].length - 1))
        {
            drawAnimFrame(g, 23, displayX, displayY, 0, GameCanvas.alternateRect);
        }
    }
    
    private static void drawTileImage(Graphics g, short index, short image, int displayX, int displayY)
    {
        // Clipped to one tile. The whole sheet is shifted so the tile's rect, with x from
        // activeTiles[0] and y from activeTiles[1], lands on the display position.
        g.setClip(displayX, displayY, tileWidth, tileHeight);
        g.drawImage(loadImage(image), displayX - getRectX(index, activeTiles), displayY - getRectY(index, activeTiles), 0);
    }

    /**
     * Builds 4-byte records (x, y, endX, endY) from the tile kinds in fontBytes, scanning row by
     * row. Kinds 1, 4 and 7 start a rectangle, kinds 10 and 11 give single-cell records in
     * enemyBuf, and kinds 12 and 13 fill boardLayout pairs.
     */
    private static void scanTiles(byte[][] grid)
    {
        boardLayout = new byte[8];
        fontData = new byte[0];
        cursorLayout = new byte[0];
        levelList = new byte[0];
        enemyBuf = new byte[0];
        
        for (byte y = 0; y < GameCanvas.mapHeight; y++)
        {
            for (byte x = 0; x < GameCanvas.mapWidth; x++)
            {
                if (fontBytes[grid[x][y]] != 1
                &&  fontBytes[grid[x][y]] != 4
                &&  fontBytes[grid[x][y]] != 7)
                {
                    if (fontBytes[grid[x][y]] != 10
                    &&  fontBytes[grid[x][y]] != 11)
                    {
                        if (fontBytes[grid[x][y]] == 12)
                        {
                            // (0, 0) counts as unset. The first kind-12 cell goes to slots 0-1 and
                            // any later one overwrites slots 4-5; kind 13 works the same way with
                            // slots 2-3 and 6-7.
                            if (boardLayout[0] == 0 && boardLayout[1] == 0)
                            {
                                boardLayout[0] = x;
                                boardLayout[1] = y;
                            }
                            else
                            {
                                boardLayout[4] = x;
                                boardLayout[5] = y;
                            }
                        }
                        else if (fontBytes[grid[x][y]] == 13)
                        {
                            if (boardLayout[2] == 0 && boardLayout[3] == 0)
                            {
                                boardLayout[2] = x;
                                boardLayout[3] = y;
                            }
                            else
                            {
                                boardLayout[6] = x;
                                boardLayout[7] = y;
                            }
                        }
                    }
                    else
                    {
                        enemyBuf = insertBytes(enemyBuf, new byte[] { x, y, x, y }, enemyBuf.length, 0, 4);
                    }
                }
                else
                {
                    byte endX = x;
                    byte endY = y;

                    // Walks down the start column to a kind-2 cell, then right along that row to a
                    // kind-3 cell. Both must exist or the walk runs off the grid.
                    for (; fontBytes[grid[endX][endY]] != 2; endY++)
                    {
                    }
                    for (; fontBytes[grid[endX][endY]] != 3; endX++)
                    {
                    }

                    if (fontBytes[grid[x][y]] == 1)
                    {
                        fontData = insertBytes(fontData, new byte[] { x, y, endX, endY }, fontData.length, 0, 4);
                    }
                    else if (fontBytes[grid[x][y]] == 7)
                    {
                        cursorLayout = insertBytes(cursorLayout, new byte[] { x, y, endX, endY }, cursorLayout.length, 0, 4);
                    }
                    else if (fontBytes[grid[x][y]] == 4)
                    {
                        levelList = insertBytes(levelList, new byte[] { x, y, endX, endY }, levelList.length, 0, 4);
                    }
                }
            }
        }
    }

    /**
     * A negative length returns the array itself; otherwise the copy is truncated or zero-padded.
     */
    private static byte[] resizeBytes(byte[] bytes, int length)
    {
        if (length < 0)
        {
            return bytes;
        }
        byte[] rebuild = new byte[length];
        System.arraycopy(bytes, 0, rebuild, 0, (bytes.length > length ? length : bytes.length));
        return rebuild;
    }

    private static short[] resizeShorts(short[] shorts, int size)
    {
        if (size < 0)
        {
            return shorts;
        }
        short[] rebuild = new short[size];
        System.arraycopy(shorts, 0, rebuild, 0, (shorts.length > size ? size : shorts.length));
        return rebuild;
    }

    private static byte[] removeEntry(byte[] array, int index, int length)
    {
        int size = array.length;
        if (index < 0 || index > size - 1)
        {
            return array;
        }
        byte[] shrink = resizeBytes(array, size - length);
        System.arraycopy(array, (index + 1) * length, shrink, index * length, (size - (index + 1) * length));
        return shrink;
    }
    
    /**
     * Copies length * scale bytes from offset; every caller here passes scale 1.
     */
    private static byte[] copyRange(byte[] bytes, int offset, int scale, int length)
    {
        byte[] section = new byte[length * scale];
        System.arraycopy(bytes, offset, section, 0, section.length);
        return section;
    }

    /**
     * Replaces count * scale bytes at index with data. Scale 0 inserts (an index of bytes.length
     * appends); scale 1 with empty data deletes count bytes.
     */
    private static byte[] insertBytes(byte[] bytes, byte[] data, int index, int scale, int count)
    {
        int size = data.length;
        byte[] result = resizeBytes(bytes, bytes.length - count * scale + size);
        System.arraycopy(data, 0, result, index, size);
        System.arraycopy(bytes, index + (scale * count), result, index + size, (bytes.length - (index + (scale * count))));
        return result;
    }

    private static short[] insertShorts(short[] shorts, short[] data, int index, int scale, int count)
    {
        int size = data.length;
        short[] result = resizeShorts(shorts, shorts.length - count * scale + size);
        System.arraycopy(data, 0, result, index, size);
        System.arraycopy(shorts, index + (scale * count), result, index + size, (shorts.length - (index + (scale * count))));
        return result;
    }

    /**
     * costTable holds (kind, value) byte pairs, and entryIndex holds each entry's start in
     * costTable and its pair count. Each pair of source is added to entry + offset: a matching
     * kind has its value raised, while an unmatched pair is inserted at the end of the target
     * block. Returns whether anything changed.
     */
    private static boolean mergeEntry(short entry, short source, int offset)
    {
        boolean result = false;
        short start = adjustIndex(entryIndex[source * 2], false);
        // Value cap: difficulty 2 gives 25 * 3 = 75, and above 4 the cap is 125, which keeps the
        // stored byte below 128.
        int level = getDifficulty() > 4 ? 125 : 25 * (getDifficulty() + 1);

        for (int row = 0; row < (entryIndex[source * 2 + 1]); row++)
        {
            int found = 0;
            for (int col = 0; col < (entryIndex[(entry + offset) * 2 +1]); col++)
            {
                byte kind = costTable[start + row * 2];
                // With offset 0, kind 5 matches kind 9 instead when entry 1 holds kind 29.
                int n = (offset == 0 && (costTable[start + row * 2] == 5) && findEntry(29, 1)!= -1 ? 4 : 0);

                if (costTable[entryIndex[(entry + offset) * 2] + col * 2] == kind + n)
                {
                    // A random bonus up to currentLevel is added only when offset is 0.
                    int increment = offset == 0 ? randomUpTo(currentLevel) : 0;
                    
                    // A value already at the cap, bonus included, does not match, so the search
                    // moves on to the next pair of the same kind.
                    if (costTable[entryIndex[(entry + offset) * 2] + col * 2 + 1] + increment < level)
                    {
                        int sum = (costTable[entryIndex[(entry + offset) * 2] + col * 2 + 1] + increment + costTable[start + row * 2 + 1]);
                        costTable[entryIndex[(entry + offset) * 2] + col * 2 + 1] = (byte)(sum < level ? sum : level);
                        found = 1;
                        result = true;
                        break;
                    }
                }
            }

            // With offset 0, a new pair is added only while getRecordValue(entry) is below 5.
            if (found == 0 && ((offset != 0) || (getRecordValue(entry) < 5)))
            {
                byte[] piece = copyRange(costTable, start + row * 2, 1, 2);
                costTable = insertBytes(costTable, piece, entryIndex[((entry + offset) * 2)] + entryIndex[((entry + offset) * 2) + 1] * 2, 0, 2);
                adjustEntries(entry + offset, 1, 2);
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns the byte position of the first pair in entry start whose kind equals value, or -1.
     */
    private static int findEntry(int value, int start)
    {
        for (int i = 0; i < (getRecordValue(0 + start)); i++)
        {
            int pos = i * 2 + getRecordId(0 + start);
            if (costTable[pos] == value)  return pos;
        }
        
        return -1;
    }

    private static void removeByValue(int value, int start)
    {
        int index;
        if ((index = findEntry(value, start)) != -1)
        {
            costTable = insertBytes(costTable, new byte[0], index, 1, 2);
            adjustEntries(0 + start, -1, 2);
        }
    }

    /**
     * The entry's pair count drops by one whatever count is, while later starts move back by count
     * bytes.
     */
    private static void removeAt(int entry, int offset, int count)
    {
        GameCanvas.costTable = insertBytes(GameCanvas.costTable, new byte[0], offset, 1, count);
        adjustEntries(entry, -1, count);
    }

    /**
     * Blocks after limit move by increment * count bytes, and the pair count of limit changes by
     * increment. Earlier entries are untouched, so blocks must lie in costTable in entry order.
     */
    private static void adjustEntries(int limit, int increment, int count)
    {
        for (int idx = 0; idx < (entryIndex.length / 2); idx++)
        {
            if (idx > limit)
            {
                entryIndex[idx * 2] += (increment * count);
            }
        }

        entryIndex[limit * 2 + 1] += increment;
    }
    
    /**
     * Records are four bytes; these read bytes 0, 1 and 2 of record index.
     */
    private static byte getRecordX(byte[] bytes, int index)
    {
        return bytes[index * 4];
    }

    private static byte getRecordY(byte[] bytes, int index)
    {
        return bytes[index * 4 + 1];
    }

    private static byte getRecordFlag(byte[] bytes, int index)
    {
        return bytes[index * 4 + 2];
    }
}
