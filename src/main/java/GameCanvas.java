import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static final GameCanvas instance = new GameCanvas();

    public static boolean needsRedraw = true;
    public static boolean active = true;
    public static boolean paused = false;
    public static boolean paused2 = false;

    public static byte difficulty = 1;
    public static byte gameMode = 2;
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

    private static short actorIndex = 0;
    private static short camY = 0;
    private static short cursorY2 = 0;

    private static byte[] pathBuffer = null;

    private static byte cursorRow2 = -1;
    private static byte cursorCol2 = -1;

    private static short heroX = 0;
    private static short heroY = 0;
    private static short currentEnemy = 0;
    private static short bestDistance = 100;

    private static boolean menuOpen = false;
    private static boolean dialogOpen = false;
    private static boolean canResume = false;
    private static boolean walking = false;
    private static boolean blocked = false;
    private static byte selectedSlot = -1;

    private static int tileX = 0;
    private static int tileY = 0;

    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int scrollStep = 8;

    private static int scrollX;
    private static int scrollY;
    private static int targetX;
    private static int targetY;
    private static int stepX = 0;
    private static int stepY = 0;
    private static int stepCount;
    private static int stepIndex = 0;
    private static int walkDirection;
    private static int walkTimer = 0;

    public static int tileWidth = 8;
    public static int tileHeight = 8;
    public static int boardTop = 8;
    public static int mapSize = 64;

    public static byte[][] animFrames = (byte[][]) null;
    public static byte[][] idleFrames = (byte[][]) null;
    public static byte[][] levelData = (byte[][]) null;
    /**
     * This copies the value animFrames holds at class load, which is null. Later assignments to
     * animFrames do not change activeTiles.
     */
    public static byte[][] activeTiles = animFrames;

    // number of tile columns and rows visible in the viewport, plus a margin
    private static int viewCols = 127 / tileWidth + 3;
    private static int viewRows = 111 / tileHeight + 3;
    /**
     * Sized once at class load from the initial tile size: 127 / 8 + 3 = 18 columns and 111 / 8 +
     * 3 = 16 rows. Changing tileWidth or tileHeight later does not resize these buffers.
     */
    private static int[] colBuf = new int[viewCols];
    private static int[] rowBuf = new int[viewRows];

    public static short levelStep = 2;
    public static byte currentLevel = 12;
    public static byte pageIndex = 0;

    public static byte[][] baseGrid = new byte[17][17];
    public static byte[][] boardCopy = new byte[17][17];

    public static short mapWidth = 0;
    public static short mapHeight = 0;

    public static int cellSize = 16;
    public static int hudHeight = 19;

    private static short cursorPos = 0;

    public static Image pageImage;
    public static Graphics screenGraphics;
    public static Graphics screenGraphics2;

    private static byte[] fontData = new byte[0];
    private static byte[] levelList = new byte[0];
    private static byte[] cursorLayout = new byte[0];
    private static byte[] boardLayout = new byte[0];
    private static byte[] enemyBuf = new byte[0];

    private static int keyAction = 0;

    public static long lastFrameTime = 0L;

    public static boolean animating = false;
    public static boolean attacking = false;
    public static boolean battleOpen = false;
    public static boolean dataLoaded = false;

    public static int tickInterval = 1000;
    public static int tickCount = 0;
    public static byte speed = 1;
    public static int money = 0;
    public static int energy = 100;

    public static byte menuIndex = 0;
    public static byte menuScroll = 0;
    public static byte optionIndex = 0;
    public static byte optionScroll = 0;

    public static short chapter = 1;
    public static short pendingEvent = -1;

    public static short[] activeIds;
    public static short[] cellOrder;
    public static byte[] frameData;
    public static short[] scriptOffsets;
    public static short[] mapData;
    public static byte[] itemInfo;

    public static byte recordSize = 6;
    public static byte[] enemyData;
    public static byte[] textData;
    public static byte[] entryIndex;

    public static byte[] mapFlags = new byte[8];
    public static byte[] levelVisited = new byte[21];

    public static short[] choiceList;
    public static short[] enemyStates;
    public static byte[] partyData;
    public static byte[] partyStats;

    public static int scrollOffset = 0;
    public static int scrollSpeed = 2;
    public static int cursorCol = 0;
    public static int cursorLine = 0;

    // clip rectangles as {left, top, right, bottom}
    public static final int[] clipRect = {0, 0, 128, 128};
    public static final int[] halfClip = {0, 8, 128, 120};
    public static final int[] alternateRect = {0, 0, 144, 128};
    /**
     * Refers to the same array as clipRect, so writes through either name are seen by both.
     */
    public static int[] activeClipRect = clipRect;

    public static byte[] directionMap = {0, 1, 6, 5, 9, 7, 16, 14, 4, 3, 2, 15, 4, 13, 11, 12, 10, 8, 6, 13, 13, 3, 17,
            19};

    private static byte[] fontBytes = null;
    private static byte[] menuData = null;
    private static byte[] itemData = null;
    private static byte[] skillData = null;

    public static boolean autoFire = false;

    public static Image[] icons = new Image[9];

    public static byte[] animData;
    public static byte[] frameData2;
    public static short[] animStart;
    public static short[] animFrameData;
    public static short[] frameFlags;

    // shift per alignment mode: none, half, full
    private static final int[] shiftTable = {31, 1, 0};

    private static byte[] colorData;
    private static byte[] frameOffsetY;
    private static byte[] charWidths;
    private static byte lineSpacing;
    private static byte defaultWidth;
    private static byte charSpacing;
    private static short[] offsets;
    private static byte[] archive;

    public static byte[] cursorFrames;

    public static long lastInputTime = 0L;
    public static boolean firstInput = true;
    public static short lastAction = 0;

    public static int lives = 0;
    public static int bonus = 0;
    public static int combo = 0;
    public static int pendingAction = -1;

    public static boolean archiveOpen = false;
    public static boolean introPlaying = true;

    public static int cursorIndex = 0;
    public static boolean bossActive = false;
    public static int encounterRate = 0;
    public static int encounterMax = 47;

    public static byte[] enemyKinds;
    public static byte[] enemyLevels;

    public static short introStage = 1;
    public static int animFrame = 0;

    public static byte[] entityFlags;

    public static int musicPos = 0;
    public static short eventId = 0;
    public static int eventTimer = 0;

    public static byte[] emptyBuf = new byte[0];

    public static int prevX = 0;
    public static int prevY = 0;
    public static int selX = 0;
    public static int selY = 0;
    public static int flashTimer = 0;

    public static boolean boardChanged = false;

    public static int counterB = 0;
    public static int counterC = 0;
    public static int frameCount = 1;
    public static int bonusCount = 0;

    public static boolean hasSelection = false;

    public static int heldIndex = -1;
    public static int dragIndex = -1;
    public static int comboTotal = 0;
    public static int activeEntry = -1;

    public static short pageRef = -1;
    public static short[] choiceRefs = null;
    public static short[] choiceTargets = null;
    public static short menuTop = 0;
    public static short menuCursor = 0;

    public static int battleRound = 0;
    public static boolean battleOver = false;
    public static boolean pendingClear = false;

    public static int pendingCount = 0;
    public static int scrollTarget = 0;
    public static int blockStart = 0;
    public static int blockStride = 0;

    public static boolean enemyFled = false;

    public static int cursorSide = 0;
    public static int leftCount = 0;

    public static byte[] leftCells;
    public static byte[] rightCells;

    public static short leftIndex;
    public static short rightIndex;

    public static byte sideIndex = 0;
    public static byte armorId = 0;
    public static byte flipState = 0;
    public static byte frameIndex = 0;

    public static short heroMp = 0;
    public static short frameDelay = 0;

    public static byte itemSlot = 0;
    public static byte accessorySlot = 0;
    public static byte colOffset = 0;
    public static byte buffFlags = 0;
    public static byte debuffFlags = 0;

    public static short cellIndexA;
    public static short highlightX;
    public static short highlightY;
    public static short highlightCode;
    public static short menuTarget;

    private static byte[] routeData;
    private static short bonusPage;

    public static boolean hudVisible = true;

    private static final byte[] lookupTable = {-3, 2, -4, 5, -1, 1, -2, 6, -6, 120, -7, 121, -5, 8, 52, 2, 54, 5,
            50, 1, 56, 6, 53, 8};

    private static int nameIndex = 0;

    public static int introProgress = -1;

    public static boolean sfxEnabled = true;
    public static boolean vibraEnabled = true;

    private static Sound bgmPlayer = null;
    private static Sound[] sounds = null;

    /**
     * entryIndex holds two bytes per record, the id and then the value.
     */
    private static short getRecordId(int recordIndex) {
        return (short) entryIndex[recordIndex * 2];
    }

    private static short getRecordValue(int recordIndex) {
        // Record 0 reads one higher while hasSelection is set.
        return (short) (entryIndex[recordIndex * 2 + 1] + (recordIndex == 0 && hasSelection ? 1 : 0));
    }

    // base price scaled by the current level
    private static int calcItemPrice(short itemId) {
        // The base price is the high byte of the item's first short. Multiplying before dividing
        // keeps precision, e.g. base 20 at level 12 gives 20 * 17 / 5 = 68. A negative first short
        // yields a negative price.
        return (mapData[itemId * 4] >> 8) * (5 + currentLevel) / 5;
    }

    /**
     * Linear scan that skips empty (-1) slots and returns the first match. -100 means no item has
     * this type and level.
     */
    private static short findItemId(short itemType, short itemLevel) {
        for (short id = 0; id <= activeIds.length - 1; id++) {
            if (activeIds[id] != -1 && itemType == getItemType(activeIds[id])
                    && itemLevel == getItemLevel(activeIds[id])) {
                return activeIds[id];
            }
        }
        return -100;
    }

    private static byte getItemType(short itemId) {
        // Type is the low 5 bits of the second short; level is bits 5 to 9. Both range over 0 to
        // 31.
        return (byte) (mapData[itemId * 4 + 1] & 0x1F);
    }

    private static byte getItemLevel(short cellIndex) {
        return (byte) (mapData[cellIndex * 4 + 1] >> 5 & 0x1F);
    }

    private static short getItemWeight(short cellIndex) {
        // Weight is the low 5 bits of the third short. Item 0 weighs 3 more whenever findEntry(17,
        // 1) is not -1.
        return (short) ((mapData[cellIndex * 4 + 2] & 0x1F) + (cellIndex == 0 && findEntry(17, 1) != -1 ? 3 : 0));
    }

    private static boolean isPageSplit(int recordIndex) {
        // enemyData holds recordSize bytes per record. These flags are bit 0 of byte 3 and bit 0
        // of byte 4.
        if ((enemyData[recordIndex * recordSize + 3] & 1) > 0) {
            return true;
        }
        return false;
    }

    private static boolean isEdgeConnector(int recordIndex) {
        if ((enemyData[recordIndex * recordSize + 4] & 1) > 0) {
            return true;
        }
        return false;
    }

    private static byte getRecordCol(int recordIndex) {
        // Bits 1 to 3 of byte 3 give an offset of 0 to 7, added to the record's base in
        // enemyKinds. The row uses bits 4 to 6 of byte 5 and enemyLevels in the same way.
        return (byte) ((enemyData[recordIndex * recordSize + 3] >> 1 & 7) + enemyKinds[recordIndex]);
    }

    private static byte getRecordRow(int recordIndex) {
        return (byte) ((enemyData[recordIndex * recordSize + 5] >> 4 & 7) + enemyLevels[recordIndex]);
    }

    public final void keyPressed(int keyCode) {
        // Input is ignored entirely in state -1.
        if (screenState == -1) {
            return;
        }
        if (screenState == 0 && paused2) {
            autoFire = true;
        }
        // In states 0 and 6, keys are handled only while actorIndex is 0 and no dialog is open.
        if (screenState != 6 && screenState != 0 || actorIndex == 0 && !dialogOpen) {
            int action;
            switch (action = keyToAction(keyCode)) {
                case 1:
                case 2:
                case 5:
                case 6:
                    if (screenState == 0 || screenState == 6) {
                        lastInputTime = System.currentTimeMillis();
                        firstInput = true;
                    }
                    // The direction stays in keyAction until any key is released.
                    keyAction = action;
                    return;
                case 8:
                    onMenuKey(false);
                    return;
                case 120:
                    handleState();
                    return;
                case 121:
                    handleStateAlt();
                    return;
                default:
                    if (screenState == 0 && !animating && !battleOpen) {
                        if (keyCode == '*') {
                            counterB = 1;
                        }
                        short itemId;
                        int iPrice;
                        if (keyCode == '0'
                                && (itemId = findItemId((short) (cursorCol + cameraX / tileWidth),
                                        (short) (cursorLine + cameraY / tileHeight))) != -100
                                && itemId != 0 && (iPrice = calcItemPrice(itemId)) > 0) {
                            // Price bands: below 30, 30 to 49, and 50 or more. Item 0 and
                            // non-positive prices queue nothing.
                            queueAction(iPrice < 30 ? 0x172 : (iPrice < 50 ? 0x173 : 0x174), (short) 0, (byte) 0x3);
                        }
                        if (keyCode == '#' && pathBuffer != null) {
                            animating = true;
                            battleOpen = true;
                        }
                    }
                    if (screenState == 6 && keyCode == '0') {
                        // A remainder of 100 means there is nothing under the cursor to open.
                        cellIndexA = (short) (findEntityAt(actorIndex, cursorCol, cursorLine) % 110);
                        if (cellIndexA == 100) {
                            return;
                        }
                        byte stride = enemyData[enemyStates[cellIndexA * 2] * recordSize + 2];
                        if (cellIndexA != 100) {
                            loadScreen(enemyStates[cellIndexA * 2],
                                    (short) ((enemyStates[cellIndexA * 2 + 1] + stride - 1) / stride),
                                    enemyKinds[enemyStates[cellIndexA * 2]], enemyLevels[enemyStates[cellIndexA * 2]]);
                            // Remembers the screen to come back to before switching to state 16.
                            menuTarget = screenState;
                            nextState = 16;
                        }
                    }
                    return;
            }
        }
    }

    public final void keyReleased(int keyCode) {
        // Any release clears the action, even if another key is still held.
        keyAction = 0;
    }

    public final void paint(Graphics g) {
        try {
            // A failure while updating is dropped so the frame is still rendered. A render failure
            // only ends this paint.
            updateScene();
        } catch (Exception exception) {
        }
        try {
            screenGraphics2 = g;
            renderCurrentScreen();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    private static void clearImage(int index) {
        icons[index] = null;
        // Drops the cache entry and asks for collection so the memory can be reused before other
        // images load.
        System.gc();
    }

    private static void releaseLevelImages(int index) {
        // Index 0 frees images 4, 5 and 8; any other index frees 2 and 3. Images 6 and 7 are freed
        // in both cases.
        if (index == 0) {
            clearImage(4);
            clearImage(5);
            clearImage(8);
        } else {
            clearImage(2);
            clearImage(3);
        }
        clearImage(6);
        clearImage(7);
    }

    private static Image loadImage(int index) {
        // Lazy cache of "/N.png". If reading fails the slot stays null, null is returned, and the
        // next call tries again.
        if (icons[index] == null) {
            try {
                icons[index] = Image.createImage("/" + index + ".png");
            } catch (IOException exception) {
            }
        }
        return icons[index];
    }

    private static void drawImageAnchored(Graphics graphics, int imageIndex, int x, int y, int anchor, int[] clip) {
        Image image = loadImage(imageIndex);
        applyClip(graphics, clip);
        int left = x + anchorOffsetX(image.getWidth(), anchor);
        int top = y + anchorOffsetY(image.getHeight(), anchor);
        graphics.clipRect(left, top, image.getWidth(), image.getHeight());
        if ((graphics.getClipWidth() | graphics.getClipWidth()) > 0) {
            graphics.drawImage(image, left, top, 0);
        }
    }

    private static short getFrameWidth(int frame) {
        // frameData2 holds four signed bytes per frame: source x, source y, width, height. Sizes
        // therefore top out at 127.
        return (short) frameData2[(frame << 2) + 2];
    }

    private static short getFrameHeight(int frame) {
        return (short) frameData2[(frame << 2) + 3];
    }

    private static void drawFrame(Graphics graphics, int frame, int x, int y, int anchor, int[] clip) {
        // Frame -1 means there is nothing to draw.
        if (frame != -1) {
            Image image = loadImage(animData[frame]);
            int offset = frame << 2;
            drawRegion(graphics, image, frameData2[offset + 0], frameData2[offset + 1], frameData2[offset + 2],
                    frameData2[offset + 3], x, y, anchor, frameFlags[frame], clip);
        }
    }

    private static void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int x,
            int y, int anchor, int transform, int[] clip) {
        applyClip(graphics, clip);
        int left = x + anchorOffsetX(width, anchor);
        int top = y + anchorOffsetY(height, anchor);
        graphics.clipRect(left, top, width, height);
        if ((graphics.getClipWidth() | graphics.getClipWidth()) > 0) {
            if (transform == 0) {
                // The whole image is shifted by the source offset, and the clip window exposes
                // only the region.
                graphics.drawImage(image, left - srcX, top - srcY, 0);
                return;
            }
            DirectUtils.getDirectGraphics(graphics).drawImage(image, left - srcX, top - srcY, 0, transform);
        }
    }

    // draws every part of an animation; a part list ends with a negative frame index
    private static void drawAnimation(Graphics graphics, int anim, int x, int y, int flip, int[] clip) {
        if (anim == -1) {
            return;
        }
        short frame;
        for (int part = animStart[anim]; (frame = animFrameData[(part << 2) + 0]) >= 0; part++) {
            // clipRect can only narrow the clip, so it is reset for every part.
            graphics.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
            int offset = frame << 2;
            byte imageIndex = animData[frame];
            Image image = loadImage(imageIndex);
            byte width = frameData2[offset + 2];
            byte height = frameData2[offset + 3];
            short transform = frameFlags[frame];
            // animFrameData holds four shorts per part: frame, dx, dy and a fourth value. When
            // flipped, the part is mirrored around x, using its width and twice dx.
            int left = flip == 1 ? x - (width + (animFrameData[(part << 2) + 1] << 1)) : x;
            int top = y;
            int imageX = flip == 1
                    ? left - (loadImage(imageIndex).getWidth() - frameData2[offset + 0] - width)
                            + anchorOffsetX(width, 0)
                    : left - frameData2[offset + 0] + anchorOffsetX(width, 0);
            int imageY = top - frameData2[offset + 1] + anchorOffsetY(height, 0);
            graphics.clipRect(left + animFrameData[(part << 2) + 1], top + animFrameData[(part << 2) + 2], width,
                    Math.min(height, Math.max(-animFrameData[(part << 2) + 2], 0)));
            if ((graphics.getClipWidth() | graphics.getClipHeight()) > 0) {
                if (flip != 1 && transform == 0) {
                    graphics.drawImage(image, imageX + animFrameData[(part << 2) + 1],
                            imageY + animFrameData[(part << 2) + 2], 0);
                } else {
                    // 8192 is DirectGraphics' horizontal-flip mode, used here for flipped parts
                    // and for parts with a transform.
                    DirectUtils.getDirectGraphics(graphics).drawImage(image, imageX + animFrameData[(part << 2) + 1],
                            imageY + animFrameData[(part << 2) + 2], 0, 8192);
                }
            }
        }
    }

    private static int anchorOffsetX(int width, int anchor) {
        // These bits match the MIDP Graphics anchors: HCENTER 1 and RIGHT 8, with centering
        // checked first. Width 15 centered gives -7. Vertically, VCENTER is 2 and BOTTOM is 32.
        if ((anchor & 1) == 1) {
            return -(width >>> 1);
        }
        if ((anchor & 8) == 8) {
            return -width;
        }
        return 0;
    }

    private static int anchorOffsetY(int height, int anchor) {
        if ((anchor & 2) == 2) {
            return -(height >>> 1);
        }
        if ((anchor & 0x20) == 32) {
            return -height;
        }
        return 0;
    }

    private static byte[][] loadMap(String name, byte index, boolean withItems) {
        try {
            DataInputStream stream;
            // The file starts with an unsigned short count and a table of 4-byte offsets. An
            // offset counts from 2 + 4 * (count + 1) bytes into the file. For example, with count
            // 3 and index 1, the stream stands at 18 + offset after both skips.
            int count = (stream = openResource(name)).readUnsignedShort();
            stream.skip(index * 4);
            stream.skip(stream.readInt() + (count - index) * 4);
            if (withItems) {
                if (!paused2) {
                    pageIndex = stream.readByte();
                } else {
                    // The byte is still consumed so the reads that follow stay aligned.
                    stream.readByte();
                }
            }
            // Two shorts give the row count and then the column count. Each row is read as that
            // many bytes.
            byte[][] rows = new byte[stream.readShort()][stream.readShort()];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = readBytes(stream, rows[0].length);
            }
            // the level's items are added only on the first visit
            if (withItems && levelVisited[currentLevel] == 0) {
                levelVisited[currentLevel] = 1;
                short itemCount = stream.readShort();
                for (int i = 0; i < itemCount; i++) {
                    // Each item is 4 shorts appended to the end of mapData.
                    mapData = insertArray(mapData, readShorts(stream, 4), mapData.length, 0, 4);
                }
            }
            return rows;
        } catch (Exception exception) {
            // Any read error yields null instead of a partial map.
            return (byte[][]) null;
        }
    }

    private static void loadTiles() throws Exception {
        DataInputStream stream = openResource("t");
        for (int set = 0; set < 3; set++) {
            // A signed byte, so each set can hold at most 127 entries. Each set is two arrays plus
            // a third that goes to menuData, itemData or skillData.
            byte count = stream.readByte();
            byte[][] tiles;
            (tiles = new byte[2][count])[0] = readBytes(stream, count);
            tiles[1] = readBytes(stream, count);
            if (set == 0) {
                menuData = readBytes(stream, count);
                cursorFrames = new byte[3];
                // The indices whose value is 14, 16 or 15 go to slots 0, 1 and 2. The last match
                // wins, and a value not found leaves its slot at 0.
                for (int i = 0; i < menuData.length; i++) {
                    if (menuData[i] == 14) {
                        cursorFrames[0] = (byte) i;
                    }
                    if (menuData[i] == 15) {
                        cursorFrames[2] = (byte) i;
                    }
                    if (menuData[i] == 16) {
                        cursorFrames[1] = (byte) i;
                    }
                }
            } else if (set == 1) {
                itemData = readBytes(stream, count);
            } else {
                skillData = readBytes(stream, count);
            }
            switch (set) {
                case 0:
                    animFrames = tiles;
                    break;
                case 1:
                    idleFrames = tiles;
                    break;
                case 2:
                    levelData = tiles;
                    break;
                default:
                    break;
            }
        }
    }

    private static DataInputStream openResource(String name) {
        // Resources are looked up from the root of the jar. A missing resource gives a null
        // stream, so the first read throws.
        return new DataInputStream(((Object) MainMidlet.instance).getClass().getResourceAsStream("/" + name));
    }

    private static byte[] readBytes(DataInputStream stream, int count) throws Exception {
        byte[] data = new byte[count];
        // One read call fills the array only as far as that call returns.
        stream.read(data);
        return data;
    }

    private static short[] readShorts(DataInputStream stream, int count) throws Exception {
        short[] data = new short[count];
        for (int i = 0; i < count; i++) {
            data[i] = stream.readShort();
        }
        return data;
    }

    private static int alignOffset(int mode, int size) {
        // An unsigned shift by 31 gives 0 for any non-negative size, so mode 0 means no offset.
        // For width 9, mode 1 gives -4 and mode 2 gives -9. The mode must be 0 to 2.
        return -(size >>> shiftTable[mode]);
    }

    private static boolean isOutside(int[] clip, int x, int y, int width, int height) {
        // Right and bottom are exclusive, so a rectangle that only touches the clip edge counts as
        // outside.
        if (clip[0] < x + width && clip[1] < y + height && clip[2] > x && clip[3] > y) {
            return false;
        }
        return true;
    }

    private static boolean intersectsScreen(int[] clip) {
        int[] overlap;
        if ((overlap = new int[]{Math.max(clip[0], activeClipRect[0]), Math.max(clip[1], activeClipRect[1]),
                Math.min(clip[2], activeClipRect[2]), Math.min(clip[3], activeClipRect[3])})[2] > overlap[0]
                && overlap[3] > overlap[1]) {
            return true;
        }
        return false;
    }

    private static void applyClip(Graphics graphics, int[] clip) {
        // With no overlap against the active screen rectangle, the previous clip is left in place.
        if (intersectsScreen(clip)) {
            graphics.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        }
    }

    private static boolean clipTo(Graphics graphics, int[] clip, int x, int y, int width, int height) {
        if (isOutside(clip, x, y, width, height)) {
            return false;
        }
        // Only the left and top edges are trimmed. For example, x -3 with width 10 against a left
        // edge of 0 gives left 0 and width 7. Width and height are not cut at the clip's right or
        // bottom.
        int left = x > clip[0] ? x : clip[0];
        int top = y > clip[1] ? y : clip[1];
        int clipWidth = width;
        if (x < clip[0]) {
            if (width > clip[0] - x) {
                clipWidth = width - (clip[0] - x);
            } else {
                clipWidth = 0;
            }
        }
        int clipHeight = height;
        if (y < clip[1]) {
            if (height > clip[1] - y) {
                clipHeight = height - (clip[1] - y);
            } else {
                clipHeight = 0;
            }
        }
        graphics.setClip(left, top, clipWidth, clipHeight);
        return true;
    }

    private static int drawChar(Graphics graphics, int ch, int x, int y, int anchor, int[] clip) {
        int width = getCharWidth(ch);
        // A negative character draws nothing but still advances by its width.
        if (ch >= 0) {
            byte height = lineSpacing;
            // Anchor bits 0 and 1 choose the horizontal mode and the higher bits the vertical one.
            // The glyph is cut from the font sheet in icons[0] and drawn top-left (20).
            int left = x + alignOffset(anchor & 3, width);
            int top = y + alignOffset(anchor >>> 2, height);
            if (clipTo(graphics, clip, left, top, width, height)) {
                graphics.drawImage(icons[0], left - colorData[ch], top - frameOffsetY[ch], 20);
            }
        }
        return width;
    }

    private static void loadData() {
        try {
            DataInputStream stream;
            // Four blocks, each preceded by its signed short length. If a read fails, the blocks
            // already read stay assigned and the rest keep their old values.
            enemyData = readBytes(stream = openResource("d"), stream.readShort());
            itemInfo = readBytes(stream, stream.readShort());
            textData = readBytes(stream, stream.readShort());
            entryIndex = readBytes(stream, stream.readShort());
            stream.close();
            return;
        } catch (Exception exception) {
            return;
        }
    }
}
