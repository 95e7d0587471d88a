/*
 * Runs the game on one full-screen canvas: a tiled world map where entities take turns walking
 * (screen 0), hex-grid battles between stacks (screen 6), and menu, dialogue, trade and info
 * screens. A thread started by launch either steps through resource loading or repaints in a loop.
 * Each paint runs updateScene (scripts, the screen change applyState makes from nextState or
 * pendingLevel, held keys, camera and battle movement) and then renderCurrentScreen. All state is
 * static and shared: entities packs four shorts per entity, listPool with listIndex holds (kind,
 * count) lists, and stacks, stackCells and stackOrder hold one battle. Record stores "S" and "G"
 * persist settings and the game.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * The single canvas object. launch starts threads that run on it, and every other member is
     * static, so the UI thread (paint, key events) and the worker threads all share one set of
     * fields.
     */
    public static final GameCanvas instance = new GameCanvas();

    /**
     * Set by applyState, showNotify and screen code that changes static content. Each screen's
     * drawing code repaints its static parts while this is set and then clears it, so most screens
     * redraw only on change.
     */
    public static boolean needsRedraw = true;
    /**
     * Makes drawBattle rebuild the battle page: the grid via redrawPage, the reach marks and all
     * stacks. drawBattle clears it again.
     */
    public static boolean battleDirty = true;
    /**
     * Set by applyState on the first frame of a move into an overlay state (5, 7, 11, 13, 15, 19,
     * 20, 22), so the old screen draws one paused frame. The next applyState call clears it and
     * completes the switch. While it is set, updateScene skips input and movement and drawCursor
     * draws nothing.
     */
    public static boolean paused = false;
    /**
     * While set, screen 0 draws the overview panels instead of the scrolled map. Any key pressed
     * in screen 0 sets leaveOverview, and drawWorldMap then reloads the level map.
     */
    public static boolean overview = false;

    /**
     * 0 to 2, wrapped by the options screen. It sets the starting gold of a new game and scales
     * enemy strength in setUpBattle.
     */
    public static byte difficulty = 1;
    /**
     * 0 to 2. startLevel turns it into moveStep = 2 << speed.
     */
    public static byte speed = 2;
    /**
     * 1 when record store "G" exists, otherwise 0; startLevel sets it to 2. The main menu starts
     * scrolled at menuOffset = 2 - extraMenuItems.
     */
    public static byte extraMenuItems = 0;

    /**
     * The screen shown now. -2 is the intro, -1 the level change box, 0 the world map and 6 the
     * battle; renderCurrentScreen dispatches on every value. The value -2 makes the intro appear
     * first.
     */
    public static short screenState = -2;
    /**
     * The screen applyState should switch to; -100 means no change is pending. Scripts, key
     * handlers and screens write it, and applyState resets it after switching.
     */
    public static short nextState = -100;
    /**
     * A level to switch to, applied by applyState before any state change; -100 means none.
     */
    public static byte pendingLevel = -100;

    /**
     * Line start offsets from wrapText or wrapLines, with one extra entry holding the end offset.
     * drawScrollText draws line i from entry i up to entry i + 1.
     */
    public static short[] textLines = null;
    /**
     * A second wrapped text (choice page, unit details, quest list) in the same form as textLines.
     */
    public static short[] detailLines = null;

    /**
     * First visible row of the left list or grid. drawLists keeps the right list's row in
     * rightListScroll.
     */
    public static int listScroll = 0;
    public static int rightListScroll = 0;
    /**
     * One-shot requests set by drawLists when the cursor is pushed past the top or bottom row.
     * scrollList consumes them.
     */
    public static boolean scrollUp = false;
    public static boolean scrollDown = false;

    /**
     * Index into turnOrder of the entity whose turn it is; 0 is the hero. In battle it is set to 0
     * while an army stack acts and to metEntity while an enemy stack acts, and stackAt and
     * findNearestTargetPath read it as the acting side.
     */
    private static short actorIndex = 0;
    /**
     * Pixel position of the acting entity on the map. stepPath moves it toward the next path cell
     * by moveStep per frame, and updateCamera follows it.
     */
    private static short actorX = 0;
    private static short actorY = 0;

    /**
     * A path as (col, row) byte pairs from findPath, ordered from the cell after the start to the
     * target. null means no path is planned.
     */
    private static byte[] pathBuffer = null;

    /**
     * The target of an unfinished hero path, kept across turns or menus so applyState can plan it
     * again on return to screen 0; -1 means none.
     */
    private static byte resumeX = -1;
    private static byte resumeY = -1;

    /**
     * Pixel position of the stack being animated in battle, moved with moveTowards toward each
     * path cell.
     */
    private static short stackX = 0;
    private static short stackY = 0;
    /**
     * Index into stacks and stackCells of the stack whose turn it is.
     */
    private static short currentStack = 0;
    /**
     * The stack chosen as an attack target; 100 means none. applyAttack sets it for the melee
     * modes so checkBattleEnd can run the counterattack.
     */
    private static short targetStack = 100;

    /**
     * True while a ranged shot is animated; drawBattle resolves the hit when its animation ends.
     */
    private static boolean shooting = false;
    private static boolean spellOnAll = false;
    /**
     * spellPending waits for a target cell; spellPlaying runs the effect animation; canCast is
     * cleared once a spell is used and set again when selectNextStack starts a new round.
     */
    private static boolean spellPending = false;
    private static boolean spellPlaying = false;
    private static boolean canCast = false;
    /**
     * walking and blocked are declared here but not read by this class.
     */
    private static boolean walking = false;
    private static boolean blocked = false;
    /**
     * The selected spell kind (from list 2) or, on the army screen, the index of an entry marked
     * for merging; -1 means none.
     */
    private static byte action = -1;

    /**
     * Camera saved when leaving screen 0 and restored by startLevel. (0, 0) counts as nothing
     * saved.
     */
    private static int savedCameraX = 0;
    private static int savedCameraY = 0;

    /**
     * Camera offset in pixels into the map. Screens other than 0 and 6 keep it at 0, because
     * applyState resets it on every switch.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    /**
     * Pixels moved per frame by moveTowards; startLevel sets 2, 4 or 8 from speed.
     */
    public static int moveStep = 8;

    /**
     * Tile coordinates of the camera at the last scrollView or drawAll call, used to detect a tile
     * boundary crossing.
     */
    private static int lastTileX;
    private static int lastTileY;
    /**
     * Slot in the ring buffers that holds the leftmost column and the top row of the view.
     */
    private static int ringCol;
    private static int ringRow;
    /**
     * Largest camera offsets, set by loadMap from the map size.
     */
    private static int maxCameraX = 0;
    private static int maxCameraY = 0;
    /**
     * Cursor saved when leaving screen 0 and restored by startLevel together with the camera.
     */
    private static int savedCursorCol;
    private static int savedCursorRow = 0;
    /**
     * Battle cursor saved when leaving screen 6. (0, 0) means none, and applyState then puts the
     * cursor on the acting stack.
     */
    private static int battleCursorCol;
    private static int battleCursorRow = 0;

    /**
     * Size of one tile in pixels. loadMap sets 16 for the map and battle screens and 8 for all
     * others.
     */
    public static int tileWidth = 8;
    public static int tileHeight = 8;
    /**
     * Pixel offset of the board on screen. Menu screens compute it to centre or bottom-align their
     * layout, and screens 0 and 6 use a top of 8 to leave room for the header.
     */
    public static int boardTop = 8;
    public static int boardLeft = 64;

    /**
     * Tile source rectangles per tile set: index [0] holds the x of every tile and [1] its y in
     * the sheet. loadTiles fills all three.
     */
    public static byte[][] uiTileRects = null;
    public static byte[][] lowTerrainRects = null;
    public static byte[][] highTerrainRects = null;
    /**
     * This copies the value uiTileRects holds at class load, which is null. Later assignments to
     * uiTileRects do not change tileRects.
     */
    public static byte[][] tileRects = uiTileRects;

    // number of tile columns and rows visible in the viewport, plus a margin
    private static int viewCols = 127 / tileWidth + 3;
    /**
     * These initial sizes (18 columns, 16 rows) give the length of colBuf and rowBuf. loadMap
     * later assigns at most 17 and 16, so the buffers stay large enough.
     */
    private static int viewRows = 111 / tileHeight + 3;
    /**
     * colBuf[slot] and rowBuf[slot] record which map column and row each ring-buffer slot of
     * pageImage shows.
     */
    private static int[] colBuf = new int[viewCols];
    private static int[] rowBuf = new int[viewRows];

    /**
     * The level number difference between vertically neighbouring levels. stepPath adds it when
     * the hero leaves at the bottom edge and subtracts it at the top.
     */
    public static short levelStep = 2;
    /**
     * Current level number, used as an index into levelVisited (21 entries). Levels below 2 use
     * the low terrain tiles. The map comes from file currentLevel / 11, image currentLevel % 11.
     */
    public static byte currentLevel = 12;
    /**
     * Byte read from the level file that selects which neighbouring levels the overview shows and
     * how they are laid out.
     */
    public static byte overviewLayout = 0;

    /**
     * baseGrid holds tile indices as [column][row] for the loaded screen. costGrid holds
     * passability (100 open, 0 blocked), which floodFill overwrites with distances. loadMap and
     * the cost builders replace the initial 17 by 17 arrays.
     */
    public static byte[][] baseGrid = new byte[17][17];
    public static byte[][] costGrid = new byte[17][17];

    /**
     * Columns and rows of baseGrid, set by loadMap.
     */
    public static short mapWidth = 0;
    public static short mapHeight = 0;

    /**
     * Width of one hex cell and its nominal height; cellX and cellY place cells from these.
     */
    public static int cellSize = 16;
    public static int cellHeight = 19;

    /**
     * Image index of the tile sheet used by drawTile; loadMap sets 3, 4 or 8.
     */
    private static short tileImage = 0;

    /**
     * Off-screen image holding the background tiles. It is created once in run at loading step 9
     * with room for the largest view. pageGraphics draws into it, and screenGraphics is the
     * Graphics of the current paint call.
     */
    public static Image pageImage;
    public static Graphics pageGraphics;
    public static Graphics screenGraphics;

    /**
     * Four-byte records (x, y, endX, endY, in tiles) built by scanTiles from the menu grid:
     * labelRects are text boxes, itemRects menu items, nodeRects icon slots and cellRects single
     * cells. scrollTracks holds the scroll bar ends.
     */
    private static byte[] labelRects = new byte[0];
    private static byte[] itemRects = new byte[0];
    private static byte[] nodeRects = new byte[0];
    private static byte[] scrollTracks = new byte[0];
    private static byte[] cellRects = new byte[0];

    /**
     * The action of the key held now (UP, DOWN, LEFT, RIGHT, or 120 for a left soft key in
     * options); 0 when none. Many screens clear it after use so that one press acts once.
     */
    private static int keyAction = 0;

    /**
     * Time of the last intro or level-up event, used for delays; 0 means not set.
     */
    public static long startTime = 0L;

    /**
     * animating: an entity or stack is moving along pathBuffer. moveStarted: a battle move began
     * this frame. cameraMoving: the camera is still settling. rebuildCosts: drawPlannedPath must
     * rebuild costGrid because a path search overwrote it.
     */
    public static boolean animating = false;
    public static boolean moveStarted = false;
    public static boolean cameraMoving = false;
    public static boolean rebuildCosts = false;

    /**
     * Hero resources. saveGame writes gold, mana, experience and nextLevelCost as shorts.
     */
    public static int gold = 1000;
    public static int mana = 0;
    public static byte heroLevel = 1;
    public static int experience = 0;
    public static int nextLevelCost = 100;

    /**
     * Hero skills raised on the level-up screen (23): leadership up to 4 and the other three up to
     * 5.
     */
    public static byte leadership = 0;
    public static byte attackSkill = 0;
    public static byte defenceSkill = 0;
    public static byte magicSkill = 0;

    /**
     * The entity the hero last met. In battle it is the enemy, and its word 0 sets the enemy
     * strength and reward.
     */
    public static short metEntity = 1;
    /**
     * Index of a script for runScript to start on the next frame in screens 0 or 14; -1 means
     * none.
     */
    public static short pendingScript = -1;

    /**
     * Entity ids on the current level, built by collectLevelEntities. Slot 0 is always entity 0,
     * the hero, and checkBattleEnd writes -1 over defeated entities.
     */
    public static short[] levelEntities;
    /**
     * A copy of levelEntities in collection order, indexed by actorIndex. sortEntitiesByRow
     * reorders only levelEntities, so turn order does not change with drawing order.
     */
    public static short[] turnOrder;
    /**
     * Script bytes and, per script id, the byte offset of its command in scriptCode (-1 for an
     * empty script).
     */
    public static byte[] scriptCode;
    public static short[] scriptOffsets;
    /**
     * Four shorts per entity. Word 0 holds the battle parameters (unit type, count and level
     * bases). Word 1 holds x (bits 0-4), y (bits 5-9) and level (bits 10 up). Word 2 holds moves
     * (bits 0-4) and the script id from bit 5. Word 3 holds the animation.
     */
    public static short[] entities;
    /**
     * Four bytes per item or spell kind: animation, name text, info text and price byte.
     */
    public static byte[] itemKinds;

    /**
     * Bytes per unit type record in unitTypes: animation, name text, hit points per unit, attack
     * and ranged bits, move range and flying bit, and defence bits.
     */
    public static byte recordSize = 6;
    public static byte[] unitTypes;
    /**
     * listPool holds the (kind, value) pairs of every list back to back. listIndex holds two bytes
     * per list, start and pair count. List 0 is the army, 1 the items and 2 the spells, and the
     * higher ids hold rewards and trade stock.
     */
    public static byte[] listPool;
    public static byte[] listIndex;

    /**
     * Quest states: 0 not started, 1 started, 2 done. Screen 21 lists the nonzero ones.
     */
    public static byte[] questFlags = new byte[8];
    /**
     * One flag per level, set on the first load so the level's entities are added to entities only
     * once.
     */
    public static byte[] levelVisited = new byte[21];

    /**
     * stackOrder is the drawing order, sorted by row. stacks holds (type, hit points) shorts and
     * stackCells (column, row) bytes per stack, with army stacks first. obstacles holds four cell
     * pairs, the last one reserved for a spell.
     */
    public static short[] stackOrder;
    public static short[] stacks;
    public static byte[] stackCells;
    public static byte[] obstacles;

    /**
     * Index of the highlighted item in list-like screens. menuOffset scrolls the main menu, and
     * cursorCol and cursorRow are the cursor in view tiles, or in hex cells in battle.
     */
    public static int selection = 0;
    public static int menuOffset = 2;
    public static int cursorCol = 0;
    public static int cursorRow = 0;

    // clip rectangles as {left, top, right, bottom}
    public static final int[] clipRect = {0, 0, 128, 128};
    /**
     * Clip rectangles as {left, top, right, bottom}: halfClip leaves 8 pixels at top and bottom,
     * and pageClip is wider than the screen.
     */
    public static final int[] halfClip = {0, 8, 128, 120};
    public static final int[] pageClip = {0, 0, 144, 128};
    /**
     * Clip that drawing routines intersect with; applyState resets it on each switch and sets the
     * 8 to 120 band for screens 0 and 6.
     */
    public static int[] activeClipRect = clipRect;

    /**
     * Per screen state, a 1-based image number across the "i" map files, seven images per file;
     * loadStage converts it to a file and an image.
     */
    public static byte[] stageMaps = {0, 1, 6, 5, 9, 7, 16, 14, 4, 3, 2, 15, 4, 13, 11, 12, 10, 8, 6, 13, 13, 3, 17,
            19};

    /**
     * Tile kinds of the active tile set and of each of the three sets. Kinds drive passability,
     * scanTiles layout markers and the overview colours.
     */
    private static byte[] tileKinds = null;
    private static byte[] uiTileKinds = null;
    private static byte[] lowTerrainKinds = null;
    private static byte[] highTerrainKinds = null;

    /**
     * Set by keyPressed when any key arrives during the overview, so drawWorldMap leaves it on its
     * next frame.
     */
    public static boolean leaveOverview = false;

    /**
     * Cache of images loaded from "/<index>.png"; clearImage drops entries to free memory, and
     * loadImage reloads them on demand.
     */
    public static Image[] images = new Image[9];

    /**
     * Animation data loaded by loadResources. frameImages gives each frame's sheet, frameRects
     * four bytes per frame, and frameTransforms a DirectGraphics transform. animStart gives each
     * animation's first part, and animParts four shorts per part.
     */
    public static byte[] frameImages;
    public static byte[] frameRects;
    public static short[] animStart;
    public static short[] animParts;
    public static short[] frameTransforms;

    // shift per alignment mode: none, half, full
    private static final int[] shiftTable = {31, 1, 0};

    /**
     * Font metrics: the glyph position in the sheet images[0] and the width per character code,
     * the line height, the width of negative codes, and the spacing subtracted between characters.
     */
    private static byte[] glyphX;
    private static byte[] glyphY;
    private static byte[] charWidths;
    private static byte lineSpacing;
    private static byte defaultWidth;
    private static byte charSpacing;
    /**
     * textOffsets[k] is the start of text k in texts, and text k ends where text k + 1 starts.
     */
    private static short[] textOffsets;
    private static byte[] texts;

    /**
     * UI tile indices for the scroll thumb: [0] top, [1] middle and [2] bottom, found by tile kind
     * in loadTiles.
     */
    public static byte[] scrollBarTiles;

    /**
     * Time of the last direction key press and whether it has not yet been acted on. processKey
     * uses both for the 500 ms repeat delay.
     */
    public static long lastInputTime = 0L;
    public static boolean firstInput = true;
    /**
     * actorIndex before a battle, restored when the battle ends by victory or retreat.
     */
    public static short actorBeforeBattle = 0;

    /**
     * State of a command 13 chain: its offset in scriptCode, its member count and the next member
     * to run.
     */
    public static int chainStart = 0;
    public static int chainLength = 0;
    public static int chainNext = 0;
    /**
     * Text index for applyState to wrap when it enters a message screen; -1 when none.
     */
    public static int pendingMessage = -1;

    /**
     * True when the message is in textBuffer rather than in texts.
     */
    public static boolean messageInBuffer = false;
    /**
     * Option that makes redrawPage mark every battle cell whose cost is not -100.
     */
    public static boolean showHints = true;

    /**
     * pathStep is the byte offset in pathBuffer of the cell being walked to. stepsTaken counts
     * cells moved this turn, and the HUD shows moves minus stepsTaken.
     */
    public static int pathStep = 0;
    public static boolean hudDirty = false;
    public static int stepsTaken = 0;
    /**
     * Entities from this index on are wandering encounters: random meetings, and units that
     * removeEntity can hide and returnHiddenEntities bring back.
     */
    public static int firstEncounter = 47;

    /**
     * Attack and defence bonus per unit type for the current battle, built by setUpBattle.
     */
    public static byte[] typeAttackBonus;
    public static byte[] typeDefenceBonus;

    /**
     * Image index of the splash shown by drawIntro: 1, then 2 once 3 seconds have passed.
     */
    public static short introStage = 1;
    /**
     * Walk cycle counter 0 to 7 for the hero's animation.
     */
    public static int walkFrame = 0;

    /**
     * Per stack, nonzero once it has counterattacked this round. selectNextStack replaces the
     * array when a round ends.
     */
    public static byte[] struckBack;

    /**
     * Main menu selection restored on return to the menu.
     */
    public static int savedMenuSelection = 0;
    public static short textScroll = 0;
    public static int optionRow = 0;

    /**
     * Hero name as font character codes, at most 6, entered on screen 12.
     */
    public static byte[] heroName = new byte[0];

    /**
     * Name entry grid position before and after the last key, so drawNameEntry can move the
     * highlight box.
     */
    public static int prevNameCol = 0;
    public static int prevNameRow = 0;
    public static int nameCol = 0;
    public static int nameRow = 0;
    public static int blinkTimer = 0;

    /**
     * Set when the map view or overview must be drawn again; cleared by the overview when its
     * panels are done.
     */
    public static boolean boardChanged = false;

    /**
     * End-of-turn state: 1 requested, 2 after one more frame, and back to 0 when drawWorldMap ends
     * the turn.
     */
    public static int turnEnd = 0;
    /**
     * Overview drawing progress: frames done and frames needed (8 for two panels, 16 for four).
     * effectFrame counts spell and shot animation frames.
     */
    public static int overviewFrame = 0;
    public static int overviewFrames = 1;
    public static int effectFrame = 0;

    /**
     * Set by the summon spell; listSize(0) then counts one extra army stack.
     */
    public static boolean summoned = false;

    /**
     * skippedStack loses its next turn and slowedStack moves at half range; -1 means none.
     * hitStack shows the hit animation for hitFrame frames.
     */
    public static int skippedStack = -1;
    public static int slowedStack = -1;
    public static int hitFrame = 0;
    public static int hitStack = -1;

    /**
     * Dialogue for screen 14: text index, choice text indices and the script each choice runs, and
     * scroll positions for the upper and lower boxes.
     */
    public static short dialogText = -1;
    public static short[] choiceTexts = null;
    public static short[] choiceTargets = null;
    public static short dialogScroll = 0;
    public static short choiceScroll = 0;

    /**
     * 0 while the dialogue text is still being paged, 1 or more once it has been shown, which
     * enables choice keys.
     */
    public static int dialogShown = 0;
    public static boolean redrawDialog = false;
    public static boolean redrawChoices = false;

    /**
     * choiceIndex is the choice shown in the lower box. exchangeCol (0 to 3) and exchangeRow (0 to
     * 2) are the trade cursor, and exchangeSide says which list it is on.
     */
    public static int choiceIndex = 0;
    public static int exchangeCol = 0;
    public static int exchangeRow = 0;
    public static int exchangeSide = 0;

    public static boolean redrawSoftKeys = false;

    /**
     * Rows of two items in each trade list, computed when the trade screen redraws.
     */
    public static int leftRows = 0;
    public static int rightRows = 0;

    /**
     * Working copies of the two trade lists, as (kind, count) pairs. handleRightSoftKey writes
     * them back into listPool when the trade ends.
     */
    public static byte[] leftList;
    public static byte[] rightList;

    /**
     * List ids the trade screen copied from. rightListId is already mapped to 0 to 63.
     */
    public static short leftListId;
    public static short rightListId;

    /**
     * Trade quantity screen: which list and entry is traded, which button (0 more, 1 less) is
     * selected, and the amount.
     */
    public static byte tradeSide = 0;
    public static byte tradeIndex = 0;
    public static byte quantityButton = 0;
    public static byte quantity = 0;

    /**
     * Price per unit and price of the chosen quantity.
     */
    public static short unitPrice = 0;
    public static short totalPrice = 0;

    /**
     * Grid layout for list screens: cell count and columns (15 and 5, or 3 and 1 for the army),
     * and the cursor within the visible page.
     */
    public static byte gridCells = 0;
    public static byte gridColumns = 0;
    public static byte gridCol = 0;
    public static byte gridRow = 0;
    /**
     * Screen to return to from the spell book (18): 0 from the world menu, 6 from battle.
     */
    public static byte spellbookReturn = 0;

    /**
     * Byte offset in listPool, or stack index, of the entry whose details screen 16 shows.
     */
    public static short selectedEntry;
    /**
     * Contents of the details screen: icon animation, count, name text and body text; returnState
     * is the screen to go back to.
     */
    public static short infoIcon;
    public static short infoCount;
    public static short infoName;
    public static short returnState;

    /**
     * Text built at runtime, such as unit statistics, quest lists and battle results.
     */
    private static byte[] textBuffer;
    private static short infoText;

    /**
     * True while the acting army stack waits for an order; cleared when a move or shot starts.
     */
    public static boolean awaitingOrder = true;

    /**
     * Pairs of (key code, action) for keyToAction, with direction and number keys mapped to the
     * same actions. 120 and 121 are the actions keyPressed sends to the left and right soft-key
     * handlers.
     */
    private static final byte[] keyMap = {-3, LEFT, -4, RIGHT, -1, UP, -2, DOWN, -6, 120, -7, 121, -5, FIRE,
            KEY_NUM4, LEFT, KEY_NUM6, RIGHT, KEY_NUM2, UP, KEY_NUM8, DOWN, KEY_NUM5, FIRE};

    /**
     * Command passed from launch to the new thread; run resets it to 0 once it has copied it.
     */
    private static int launchCommand = 0;

    /**
     * Loading progress: -1 before loading starts, then raised by one per pass of the loading
     * thread. drawIntro leaves the intro at 12.
     */
    public static int loadStep = -1;

    public static boolean sfxEnabled = true;
    public static boolean vibraEnabled = true;

    /**
     * The sound playing now, so stopSound can stop it before another one starts.
     */
    private static Sound lastSound = null;
    private static Sound[] sounds = null;

    /**
     * listIndex holds two bytes per list, its start in listPool and then its pair count.
     */
    private static short listStart(int list) {
        // The start is a signed byte. Callers that may see starts above 127 add 256 themselves, as
        // mergeList does through adjustIndex and the trade setup in runScript does.
        return listIndex[list * 2];
    }

    /**
     * The pair count sits right after the start, at listIndex[list * 2 + 1].
     */
    private static short listSize(int list) {
        // List 0 reads one higher while summoned is set.
        return (short) (listIndex[list * 2 + 1] + (list == 0 && summoned ? 1 : 0));
    }

    // base strength scaled by the current level
    private static int entityStrength(short entity) {
        // The base strength is the high byte of the entity's first short. Multiplying before
        // dividing keeps precision, e.g. base 20 at level 12 gives 20 * 17 / 5 = 68. A negative
        // first short yields a negative strength.
        return (entities[entity * 4] >> 8) * (5 + currentLevel) / 5;
    }

    /**
     * Linear scan that skips empty (-1) slots and returns the first match. -100 means no entity
     * stands on this cell.
     */
    private static short entityAt(short x, short y) {
        // Runs over every slot, including slot 0, the hero.
        for (short id = 0; id <= levelEntities.length - 1; id++) {
            if (levelEntities[id] != -1 && x == entityX(levelEntities[id])
                    && y == entityY(levelEntities[id])) {
                return levelEntities[id];
            }
        }
        return -100;
    }

    private static byte entityX(short entity) {
        // x is the low 5 bits of the second short; y is bits 5 to 9. Both range over 0 to 31.
        return (byte) (entities[entity * 4 + 1] & 0x1F);
    }

    private static byte entityY(short entity) {
        return (byte) (entities[entity * 4 + 1] >> 5 & 0x1F);
    }

    private static short entityMoves(short entity) {
        // Moves are the low 5 bits of the third short. Entity 0, the hero, has 3 more whenever
        // findInList(17, 1) is not -1.
        return (short) ((entities[entity * 4 + 2] & 0x1F) + (entity == 0 && findInList(17, 1) != -1 ? 3 : 0));
    }

    private static boolean isRanged(int type) {
        // unitTypes holds recordSize bytes per type. The ranged and flying flags are bit 0 of byte
        // 3 and bit 0 of byte 4.
        if ((unitTypes[type * recordSize + 3] & 1) > 0) {
            return true;
        }
        return false;
    }

    private static boolean isFlying(int type) {
        if ((unitTypes[type * recordSize + 4] & 1) > 0) {
            return true;
        }
        return false;
    }

    private static byte unitAttack(int type) {
        // Bits 1 to 3 of byte 3 give an attack of 0 to 7, added to the type's bonus in
        // typeAttackBonus. Defence uses bits 4 to 6 of byte 5 and typeDefenceBonus in the same way.
        return (byte) ((unitTypes[type * recordSize + 3] >> 1 & 7) + typeAttackBonus[type]);
    }

    private static byte unitDefence(int type) {
        return (byte) ((unitTypes[type * recordSize + 5] >> 4 & 7) + typeDefenceBonus[type]);
    }

    /**
     * Called on the UI thread. Direction keys are only stored in keyAction for the frame loop,
     * while FIRE and soft keys act at once. Other keys fall to the default branch as number-key
     * shortcuts.
     */
    public final void keyPressed(int keyCode) {
        // During the level change box all keys are ignored.
        if (screenState == -1) {
            return;
        }
        if (screenState == 0 && overview) {
            leaveOverview = true;
        }
        // In states 0 and 6, keys are handled only while actorIndex is 0 and no spell effect is
        // playing.
        if (screenState != 6 && screenState != 0 || actorIndex == 0 && !spellPlaying) {
            int action;
            // keyToAction returns 0 for unmapped keys, which reach the default branch, where the
            // raw keyCode is tested.
            switch (action = keyToAction(keyCode)) {
                case UP:
                case LEFT:
                case RIGHT:
                case DOWN:
                    // Restarts the repeat timer so processKey moves once at once and then at most
                    // every 500 ms.
                    if (screenState == 0 || screenState == 6) {
                        lastInputTime = System.currentTimeMillis();
                        firstInput = true;
                    }
                    keyAction = action;
                    return;
                case FIRE:
                    handleFire(false);
                    return;
                case 120:
                    handleLeftSoftKey();
                    return;
                case 121:
                    handleRightSoftKey();
                    return;
                default:
                    if (screenState == 0 && !animating && !cameraMoving) {
                        // Requests the end of the hero's turn; drawWorldMap completes it over the
                        // next frames.
                        if (keyCode == '*') {
                            turnEnd = 1;
                        }
                        short entity;
                        int strength;
                        // The cursor is relative to the view, so the camera's tile offset is added
                        // to get the map cell.
                        if (keyCode == '0'
                                && (entity = entityAt((short) (cursorCol + cameraX / tileWidth),
                                        (short) (cursorRow + cameraY / tileHeight))) != -100
                                && entity != 0 && (strength = entityStrength(entity)) > 0) {
                            // Strength bands: below 30, 30 to 49, and 50 or more. Entity 0 and
                            // non-positive strengths queue nothing.
                            queueMessage(strength < 30 ? 370 : (strength < 50 ? 371 : 372), (short) 0, (byte) 3);
                        }
                        // Starts walking an already planned path without confirming it on its end
                        // cell.
                        if (keyCode == '#' && pathBuffer != null) {
                            animating = true;
                            cameraMoving = true;
                        }
                    }
                    if (screenState == 6 && keyCode == '0') {
                        // stackAt returns 110 + index for a stack of the side that does not match,
                        // and % 110 folds that back to the index; 100 (empty) stays 100. For
                        // example 113 % 110 = 3.
                        selectedEntry = (short) (stackAt(actorIndex, cursorCol, cursorRow) % 110);
                        if (selectedEntry == 100) {
                            return;
                        }
                        // Hit points per unit of the stack's type; the count is rounded up, so 25
                        // hit points at 10 each show 3.
                        byte unitHp = unitTypes[stacks[selectedEntry * 2] * recordSize + 2];
                        if (selectedEntry != 100) {
                            showUnitInfo(stacks[selectedEntry * 2],
                                    (short) ((stacks[selectedEntry * 2 + 1] + unitHp - 1) / unitHp),
                                    typeAttackBonus[stacks[selectedEntry * 2]], typeDefenceBonus[stacks[selectedEntry * 2]]);
                            // Remembers the battle screen so the details screen returns to it.
                            returnState = screenState;
                            nextState = 16;
                        }
                    }
                    return;
            }
        }
    }

    public final void keyReleased(int keyCode) {
        // Any key release stops the held action, so holding a direction repeats in processKey
        // until this clears it.
        keyAction = 0;
    }

    /**
     * Logic and drawing run in the same paint call, so the game advances once per repaint driven
     * by run's loop. An exception in either part ends that part for this frame only.
     */
    public final void paint(Graphics g) {
        try {
            updateScene();
        } catch (Exception exception) {
        }
        try {
            screenGraphics = g;
            renderCurrentScreen();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Drops the cached image and asks for garbage collection; the next loadImage call reads the
     * file again.
     */
    private static void clearImage(int index) {
        images[index] = null;
        System.gc();
    }

    /**
     * Index 0 frees the terrain sheets 4, 5 and 8 and index 1 the UI sheets 2 and 3; both free
     * images 6 and 7.
     */
    private static void releaseLevelImages(int index) {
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

    /**
     * On an IOException the slot stays null and null is returned.
     */
    private static Image loadImage(int index) {
        if (images[index] == null) {
            try {
                images[index] = Image.createImage("/" + index + ".png");
            } catch (IOException exception) {
            }
        }
        return images[index];
    }

    /**
     * Clips to the given rectangle, then to the anchored image bounds, and draws only when
     * something of it is visible.
     */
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
        // frameRects holds four signed bytes per frame: source x, source y, width, height. Sizes
        // therefore top out at 127.
        return frameRects[(frame << 2) + 2];
    }

    private static short getFrameHeight(int frame) {
        return frameRects[(frame << 2) + 3];
    }

    /**
     * Frame -1 draws nothing. The frame record gives the source rectangle in its sheet.
     */
    private static void drawFrame(Graphics graphics, int frame, int x, int y, int anchor, int[] clip) {
        if (frame != -1) {
            Image image = loadImage(frameImages[frame]);
            int offset = frame << 2;
            drawRegion(graphics, image, frameRects[offset + 0], frameRects[offset + 1], frameRects[offset + 2],
                    frameRects[offset + 3], x, y, anchor, frameTransforms[frame], clip);
        }
    }

    /**
     * The region is cut out by clipping to the destination rectangle and drawing the whole sheet
     * shifted by the source offset. Transform 0 uses plain drawImage and others DirectGraphics.
     */
    private static void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int x,
            int y, int anchor, int transform, int[] clip) {
        applyClip(graphics, clip);
        int left = x + anchorOffsetX(width, anchor);
        int top = y + anchorOffsetY(height, anchor);
        graphics.clipRect(left, top, width, height);
        if ((graphics.getClipWidth() | graphics.getClipWidth()) > 0) {
            if (transform == 0) {
                graphics.drawImage(image, left - srcX, top - srcY, 0);
                return;
            }
            DirectUtils.getDirectGraphics(graphics).drawImage(image, left - srcX, top - srcY, 0, transform);
        }
    }

    // draws every part of an animation; a part list ends with a negative frame index
    private static void drawAnimation(Graphics graphics, int anim, int x, int y, int flip, int[] clip) {
        // Animation -1 draws nothing, so callers can pass an empty slot.
        if (anim == -1) {
            return;
        }
        short frame;
        // loadResources fills only the first three of the four shorts per part, so the fourth is
        // always 0.
        for (int part = animStart[anim]; (frame = animParts[(part << 2) + 0]) >= 0; part++) {
            graphics.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
            int offset = frame << 2;
            byte imageIndex = frameImages[frame];
            Image image = loadImage(imageIndex);
            byte width = frameRects[offset + 2];
            byte height = frameRects[offset + 3];
            short transform = frameTransforms[frame];
            // animParts holds four shorts per part: frame, dx, dy and a fourth value. When
            // flipped, the part is mirrored around x, using its width and twice dx.
            int left = flip == 1 ? x - (width + (animParts[(part << 2) + 1] << 1)) : x;
            int top = y;
            int imageX = flip == 1
                    ? left - (loadImage(imageIndex).getWidth() - frameRects[offset + 0] - width)
                            + anchorOffsetX(width, 0)
                    : left - frameRects[offset + 0] + anchorOffsetX(width, 0);
            int imageY = top - frameRects[offset + 1] + anchorOffsetY(height, 0);
            graphics.clipRect(left + animParts[(part << 2) + 1], top + animParts[(part << 2) + 2], width,
                    Math.min(height, Math.max(-animParts[(part << 2) + 2], 0)));
            if ((graphics.getClipWidth() | graphics.getClipHeight()) > 0) {
                if (flip != 1 && transform == 0) {
                    graphics.drawImage(image, imageX + animParts[(part << 2) + 1],
                            imageY + animParts[(part << 2) + 2], 0);
                } else {
                    // A flipped part mirrors the frame's own transform.
                    DirectUtils.getDirectGraphics(graphics).drawImage(image, imageX + animParts[(part << 2) + 1],
                            imageY + animParts[(part << 2) + 2], 0, flip == 1 ? transform ^ DirectGraphics.FLIP_HORIZONTAL : transform);
                }
            }
        }
    }

    private static int anchorOffsetX(int width, int anchor) {
        // The anchors are the MIDP Graphics anchors, with centering checked first. Width 15
        // centered gives -7.
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            return -(width >>> 1);
        }
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            return -width;
        }
        return 0;
    }

    private static int anchorOffsetY(int height, int anchor) {
        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            return -(height >>> 1);
        }
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            return -height;
        }
        return 0;
    }

    /**
     * Returns the grid as [outer][inner] in the order the two size shorts appear, which callers
     * use as [column][row]. Any read error yields null.
     */
    private static byte[][] loadMap(String name, byte index, boolean withItems) {
        try {
            DataInputStream stream = openResource(name);
            try {
                // The file starts with an unsigned short count and a table of 4-byte offsets. An
                // offset counts from 2 + 4 * (count + 1) bytes into the file. For example, with count
                // 3 and index 1, the stream stands at 18 + offset after both skips. The skipped
                // bytes are read, since one skip call may pass over fewer.
                int count = stream.readUnsignedShort();
                readBytes(stream, index * 4);
                readBytes(stream, stream.readInt() + (count - index) * 4);
                if (withItems) {
                    // While the overview loads other levels' panels, the layout byte is read and
                    // dropped, so overviewLayout keeps the value of the current level.
                    if (!overview) {
                        overviewLayout = stream.readByte();
                    } else {
                        stream.readByte();
                    }
                }
                byte[][] rows = new byte[stream.readShort()][stream.readShort()];
                for (int i = 0; i < rows.length; i++) {
                    // Each inner array is read as one block of rows[0].length bytes.
                    rows[i] = readBytes(stream, rows[0].length);
                }
                // the level's entities are added only on the first visit
                if (withItems && levelVisited[currentLevel] == 0) {
                    levelVisited[currentLevel] = 1;
                    short itemCount = stream.readShort();
                    for (int i = 0; i < itemCount; i++) {
                        // Each entity is 4 shorts appended to the end of entities.
                        entities = insertShorts(entities, readShorts(stream, 4), entities.length, 0, 4);
                    }
                }
                return rows;
            } finally {
                stream.close();
            }
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Reads three tile sets from resource "t": set 0 UI tiles, set 1 low terrain and set 2 high
     * terrain. Each has the x table, the y table and the kind table.
     */
    private static void loadTiles() throws Exception {
        DataInputStream stream = openResource("t");
        try {
            for (int set = 0; set < 3; set++) {
                // A signed byte, so each set can hold at most 127 entries. Each set is two arrays plus
                // a third that goes to uiTileKinds, lowTerrainKinds or highTerrainKinds.
                byte count = stream.readByte();
                byte[][] tiles;
                (tiles = new byte[2][count])[0] = readBytes(stream, count);
                tiles[1] = readBytes(stream, count);
                if (set == 0) {
                    uiTileKinds = readBytes(stream, count);
                    // The kinds are scanned in order, so when several tiles share one of the kinds
                    // 14 to 16 the last one wins; a missing kind leaves index 0.
                    scrollBarTiles = new byte[3];
                    for (int i = 0; i < uiTileKinds.length; i++) {
                        if (uiTileKinds[i] == 14) {
                            scrollBarTiles[0] = (byte) i;
                        }
                        if (uiTileKinds[i] == 15) {
                            scrollBarTiles[2] = (byte) i;
                        }
                        if (uiTileKinds[i] == 16) {
                            scrollBarTiles[1] = (byte) i;
                        }
                    }
                } else if (set == 1) {
                    lowTerrainKinds = readBytes(stream, count);
                } else {
                    highTerrainKinds = readBytes(stream, count);
                }
                switch (set) {
                    case 0:
                        uiTileRects = tiles;
                        break;
                    case 1:
                        lowTerrainRects = tiles;
                        break;
                    case 2:
                        highTerrainRects = tiles;
                        break;
                    default:
                        break;
                }
            }
        } finally {
            stream.close();
        }
    }

    private static DataInputStream openResource(String name) {
        return new DataInputStream(MainMidlet.instance.getClass().getResourceAsStream("/" + name));
    }

    /**
     * readFully fills the whole array or throws, so a short file ends the enclosing load.
     */
    private static byte[] readBytes(DataInputStream stream, int count) throws Exception {
        byte[] data = new byte[count];
        stream.readFully(data);
        return data;
    }

    /**
     * Reads count big-endian shorts, one after another.
     */
    private static short[] readShorts(DataInputStream stream, int count) throws Exception {
        short[] data = new short[count];
        for (int i = 0; i < count; i++) {
            data[i] = stream.readShort();
        }
        return data;
    }

    /**
     * Mode 0 shifts by 31, which gives 0 for any size from 0 up; mode 1 halves and mode 2 takes
     * the whole size. For size 15 the modes give 0, -7 and -15.
     */
    private static int alignOffset(int mode, int size) {
        return -(size >>> shiftTable[mode]);
    }

    /**
     * Both rectangles are tested by their edges; only a positive overlap on both axes counts as
     * inside.
     */
    private static boolean isOutside(int[] clip, int x, int y, int width, int height) {
        if (clip[0] < x + width && clip[1] < y + height && clip[2] > x && clip[3] > y) {
            return false;
        }
        return true;
    }

    /**
     * Intersects clip with activeClipRect; an empty or negative overlap returns false.
     */
    private static boolean intersectsScreen(int[] clip) {
        int[] overlap;
        if ((overlap = new int[]{Math.max(clip[0], activeClipRect[0]), Math.max(clip[1], activeClipRect[1]),
                Math.min(clip[2], activeClipRect[2]), Math.min(clip[3], activeClipRect[3])})[2] > overlap[0]
                && overlap[3] > overlap[1]) {
            return true;
        }
        return false;
    }

    /**
     * When the rectangle does not overlap activeClipRect, the Graphics clip is left as it was.
     */
    private static void applyClip(Graphics graphics, int[] clip) {
        if (intersectsScreen(clip)) {
            graphics.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        }
    }

    /**
     * Only the left and top edges are trimmed to clip. A rectangle that runs past clip's right or
     * bottom keeps its full size.
     */
    private static boolean clipTo(Graphics graphics, int[] clip, int x, int y, int width, int height) {
        if (isOutside(clip, x, y, width, height)) {
            return false;
        }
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

    /**
     * Negative codes draw nothing but still return defaultWidth, so break markers (-1 and -2) take
     * space like a character.
     */
    private static int drawChar(Graphics graphics, int ch, int x, int y, int anchor, int[] clip) {
        int width = charWidth(ch);
        if (ch >= 0) {
            byte height = lineSpacing;
            // Anchor bits 0 and 1 choose the horizontal mode and the higher bits the vertical one.
            // The glyph is cut from the font sheet in images[0] and drawn top-left.
            int left = x + alignOffset(anchor & 3, width);
            int top = y + alignOffset(anchor >>> 2, height);
            if (clipTo(graphics, clip, left, top, width, height)) {
                graphics.drawImage(images[0], left - glyphX[ch], top - glyphY[ch], Graphics.TOP | Graphics.LEFT);
            }
        }
        return width;
    }

    /**
     * Reads four length-prefixed byte arrays from resource "d" in a fixed order. A failure leaves
     * whichever arrays were not yet read unchanged.
     */
    private static void loadData() {
        try {
            DataInputStream stream = openResource("d");
            try {
                unitTypes = readBytes(stream, stream.readShort());
                itemKinds = readBytes(stream, stream.readShort());
                listPool = readBytes(stream, stream.readShort());
                listIndex = readBytes(stream, stream.readShort());
            } finally {
                stream.close();
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * 从资源 "q" 读取脚本偏移表、脚本数据和 entities
     */
    private static void loadScripts() {
        try {
            DataInputStream data = openResource("q");
            try {
                // The offsets count is a number of shorts and the code length a number of bytes;
                // entities is read as shorts.
                scriptOffsets = readShorts(data, data.readShort());
                scriptCode = readBytes(data, data.readShort());

                entities = readShorts(data, data.readShort());
            } finally {
                data.close();
            }
        } catch (Exception ignored) {
            return;
        }
        return;
    }

    /**
     * Negative character codes take the default width.
     */
    private static int charWidth(int index) {
        return index < 0 ? GameCanvas.defaultWidth : charWidths[index];
    }

    /**
     * Measures text index from its offset up to the next text's offset.
     */
    private static int measureText(int index) {
        return measureWidth(texts, textOffsets[index], textOffsets[index + 1]);
    }

    /**
     * Each character adds its width plus (1 - charSpacing), and the last gap is taken off again.
     * Widths 4, 5 and 3 with charSpacing 0 give 5 + 6 + 4 - 1 = 14.
     */
    private static int measureWidth(byte[] text, int start, int end) {
        int width = 0;
        if (start < end) {
            int advance = 1 - GameCanvas.charSpacing;
            for (int i = start; i < end; i++) {
                width += charWidth(text[i]) + advance;
            }
            width -= advance;
        }
        return width;
    }

    private static int getLineSpacing() {
        return lineSpacing;
    }

    private static void drawText(Graphics g, int index, int x, int y, int align, int[] clip) {
        // Text -1 draws nothing.
        if (index != -1)
            drawTextLine(g, texts, textOffsets[index], textOffsets[index + 1], x, y, align, clip);
    }

    private static void drawTextLine(Graphics g, byte[] text, int start, int end, int x, int y, int align, int[] clip) {
        // The low two bits of align choose a horizontal shift based on the line width; the bits
        // above choose a vertical shift based on the line spacing.
        if ((align & 3) != 0) {
            x += alignOffset(align & 3, measureWidth(text, start, end));
        }
        if (align >>> 2 != 0) {
            y += alignOffset(align >>> 2, lineSpacing);
        }
        // Advances by the same amount measureWidth counts, so a line aligned by its measured width
        // ends where expected.
        for (int i = start; i < end; i++) {
            x += 1 - GameCanvas.charSpacing + drawChar(g, text[i], x, y, 0, clip);
        }
    }

    /**
     * 绘制可滚动的文本列表，返回新的首行索引
     */
    private static short drawScrollText(Graphics g, byte[] text, short[] lines, short top, int[] rect, int align, boolean scrollBar) {

        if (lines != null && text != null) {
            int delta = 0;
            // lines carries an end sentinel, so it holds lines.length - 1 lines; one row of the
            // rect is kept free.
            int maxRows = (rect[3] - rect[1]) / getLineSpacing() - 1;
            // When every line fits, delta centres the block vertically: a 48 pixel rect with 8
            // pixel lines and 3 lines gives (48 - 24) / 2 = 12. Otherwise the lines start 2 pixels
            // down.
            if (maxRows >= lines.length - 1) {
                delta = (rect[3] - rect[1] - (lines.length - 1) * getLineSpacing()) / 2;
            } else {
                delta = 2;
            }

            // UP scrolls up and DOWN scrolls down, by a whole page in screenState 9 and by
            // one row otherwise.
            if (keyAction == UP) {
                // UP needs top at 1 or more; screen 9 then moves a whole page, and the clamp below
                // keeps the result at 0 or above.
                if (top - 1 >= 0) {
                    top = (short) (top - (screenState == 9 ? maxRows : 1));
                }
            } else if (keyAction == DOWN && top <= lines.length - 2 - maxRows) {
                top = (short) (top + (screenState == 9 ? maxRows : 1));
            }
            if (top < 0) {
                top = 0;
            }
            // With everything visible, scrolling is reset and only the real lines are drawn.
            if (maxRows >= lines.length - 1) {
                top = 0;
                maxRows = lines.length - 1;
            } else if (scrollBar) {
                // The thumb position is proportional to the top row; with scrollTracks[1] 2,
                // scrollTracks[3] 12, tileHeight 8, boardTop 8, 20 lines, 5 rows and top row 10,
                // the track is 72, the thumb starts at 68 and is 19 long.
                int thumbY = (GameCanvas.scrollTracks[1] + 1) * GameCanvas.tileHeight + top * ((GameCanvas.scrollTracks[3] - GameCanvas.scrollTracks[1] - 1) * GameCanvas.tileHeight) / (lines.length - 1) + GameCanvas.boardTop;
                // Thumb length is the track length times the visible share of the lines, plus 1,
                // and the line after keeps the thumb's end inside the track.
                int thumbLength = (GameCanvas.scrollTracks[3] - GameCanvas.scrollTracks[1] - 1) * GameCanvas.tileHeight * maxRows / (lines.length - 1) + 1;
                if (thumbY > GameCanvas.scrollTracks[3] * GameCanvas.tileHeight + GameCanvas.boardTop - thumbLength) {
                    thumbY = GameCanvas.scrollTracks[3] * GameCanvas.tileHeight + GameCanvas.boardTop - thumbLength;
                }
                drawScrollBar(g, thumbY, thumbLength, GameCanvas.scrollTracks[0] * GameCanvas.tileWidth);
            }
            // Row i of the text is drawn at row i - top. Align 0 starts one tile in from the left,
            // align 2 ends at the right edge, and other aligns centre and add delta.
            for (int i = top; i <= top + maxRows - 1; i++) {
                if (i + 1 < lines.length)
                    if (align == 0) {
                        drawTextLine(g, text, lines[i], lines[i + 1], rect[0] + GameCanvas.tileWidth, rect[1] + GameCanvas.tileHeight + getLineSpacing() * (i - top), align, rect);
                    } else if (align == 2) {
                        drawTextLine(g, text, lines[i], lines[i + 1], rect[2], rect[1] + GameCanvas.tileHeight + getLineSpacing() * (i - top), align, rect);
                    } else {
                        drawTextLine(g, text, lines[i], lines[i + 1], (rect[2] + GameCanvas.tileWidth + rect[0]) / 2, delta + rect[1] + GameCanvas.tileHeight + getLineSpacing() * (i - top), align, rect);
                    }
            }
            return top;
        } else
            return top;
    }

    /**
     * A thumb longer than two tiles is a top tile, repeated middle tiles and a bottom tile. A
     * shorter one shows the upper half of the top tile over the lower half of the bottom tile.
     */
    private static void drawScrollBar(Graphics g, int y, int length, int x) {
        if (length > 2 * GameCanvas.tileHeight) {
            drawTileImage(g, scrollBarTiles[0], (short) 3, x, y);
            int top;
            // y steps one tile at a time until less than two tiles remain to the end, leaving room
            // for the bottom tile.
            for (top = y; y + GameCanvas.tileHeight * 2 < top + length; ) {
                drawTileImage(g, scrollBarTiles[1], (short) 3, x, y += GameCanvas.tileHeight);
            }
            drawTileImage(g, scrollBarTiles[2], (short) 3, x, top + length - GameCanvas.tileHeight - 1);
        } else {
            g.setClip(x, y, GameCanvas.tileWidth, length / 2);
            g.drawImage(loadImage(3), x - getRectX(scrollBarTiles[0], GameCanvas.tileRects), y - getRectY(scrollBarTiles[0], GameCanvas.tileRects), 0);
            g.setClip(x, y + length / 2, GameCanvas.tileWidth, length / 2);
            g.drawImage(loadImage(3), x - getRectX(scrollBarTiles[2], GameCanvas.tileRects), y + length - GameCanvas.tileHeight - getRectY(scrollBarTiles[2], GameCanvas.tileRects), 0);
        }
    }

    /**
     * 按宽度把一段文本分成若干行
     *
     * @param index    文本索引
     * @param maxWidth 最大行宽
     */
    private static short[] wrapText(int index, int maxWidth) {
        // Copies the bytes of text index and wraps them; the offsets returned point into texts,
        // since wrapLines adds the text's start.
        if (index != -1) {
            short start = textOffsets[index];
            return wrapLines(copyRange(GameCanvas.texts, start, 1, textOffsets[index + 1] - start), start, maxWidth);
        } else return null;
    }

    // -2 为强制换行，-1 为可断行处
    private static short[] wrapLines(byte[] text, int base, int maxWidth) {
        // null text or width 0 returns null. The starts buffer has 100 entries, which limits a
        // text to 100 line starts.
        if (text != null && maxWidth != 0) {
            short[] starts = new short[100];
            short count = 0;
            short lastBreak = 0;
            short lineStart = 0;

            short i;
            for (i = 0; i < text.length; i++) {
                // At a forced break, a line wider than maxWidth gets exactly one extra break after
                // the last -1 seen; a second overflow in the same stretch is not split again.
                if (text[i] == -2) {
                    if (measureWidth(text, lineStart, i) > maxWidth) {
                        starts[count++] = lineStart;
                        starts[count++] = (short) (lastBreak + 1);
                    } else {
                        starts[count++] = lineStart;
                    }

                    lineStart = (short) (i + 1);
                    lastBreak = (short) (i + 1);
                } else if (text[i] == -1) {
                    if (measureWidth(text, lineStart, i) > maxWidth) {
                        starts[count++] = lineStart;
                        lineStart = (short) (lastBreak + 1);
                    }

                    // lastBreak keeps the position of the -1 itself, so a line that starts after
                    // it begins at lastBreak + 1.
                    lastBreak = i;
                }
            }

            // The text after the last marker is handled like a forced break at the end.
            if (measureWidth(text, lineStart, i) > maxWidth) {
                starts[count++] = lineStart;
                starts[count++] = (short) (lastBreak + 1);
            } else {
                starts[count++] = lineStart;
            }

            short[] lines;
            // Adds the base offset so the starts index the whole string table rather than the
            // copied slice.
            for (lines = new short[count + 1]; count-- > 0; lines[count] = (short) (starts[count] + base)) {
            }

            // The sentinel entry is the end of the text, so the last line runs up to it.
            lines[lines.length - 1] = (short) (text.length + base);
            return lines;
        } else {
            return null;
        }
    }

    /**
     * 简单查找方法
     */
    private static boolean containsShort(short value, short[] array) {
        // Linear scan; returns on the first equal element.
        for (int idx = 0; idx <= array.length - 1; ++idx) {
            if (value == array[idx]) {
                return true;
            }
        }
        return false;
    }

    /**
     * 每帧更新场景
     */
    private static void updateScene() {
        // Scripts run only on the map and dialogue screens, and not while a message (state 7) is
        // already requested.
        if ((GameCanvas.screenState == 0 || GameCanvas.screenState == 14) && GameCanvas.nextState != 7) {
            runScript();
        }
        // The nextState -100 and pendingScript -1 tests stop this message from being queued again
        // while it is pending.
        if (GameCanvas.screenState == 0 && GameCanvas.experience >= GameCanvas.nextLevelCost && GameCanvas.chainLength == 0 && GameCanvas.nextState == -100 && GameCanvas.pendingScript == -1) {
            queueMessage(282, (short) 23, (byte) 3);
        }
        // Applied before input and movement, so a screen change requested last frame takes effect
        // before this frame's keys are handled.
        applyState();
        if (!GameCanvas.paused) {
            if (GameCanvas.screenState == 0) {
                if (!GameCanvas.animating && !GameCanvas.cameraMoving) {
                    processKey();
                }
                // The camera moves first, and scrollView then redraws the column or row that came
                // into view.
                updateCamera();
                scrollView();
            }
            if (GameCanvas.screenState == 6) {
                // In battle, input comes first, then the moving stack or enemy AI, then the check
                // for a won or lost battle.
                processKey();
                updateStack();
                checkBattleEnd();
            }
        }
    }

    /***
     * 执行排队的脚本事件
     */
    private static void runScript() {
        // A command 13 chain is in progress: chainStart holds its offset in scriptCode, chainLength
        // its length and chainNext the next member; one member is loaded per call.
        if (chainLength != 0) {
            // Members are signed bytes, turned into 0 to 255 by adjustIndex; the chain is cleared
            // after its last member is loaded.
            pendingScript = adjustIndex(scriptCode[chainStart + 2 + chainNext], false);
            if (++chainNext >= chainLength) {
                chainStart = 0;
                chainLength = 0;
                chainNext = 0;
            }
        }
        short next;
        short id;
        short type;
        if (GameCanvas.pendingScript == -1) {
            return;
        } else {
            // Starting a script returns to the map screen unless the command chooses another
            // screen, and any walking stops.
            GameCanvas.nextState = 0;
            GameCanvas.animating = false;
            // adjustIndex leaves values from 0 up unchanged, so script ids already in range pass
            // through.
            next = scriptOffsets[adjustIndex(GameCanvas.pendingScript, false)];
            GameCanvas.pendingScript = -1;
            // 命令 13：依次执行一组事件
            if (next != -1 && scriptCode[next] == 13) {
                chainStart = next;
                chainLength = scriptCode[next + 1];
                next = scriptOffsets[adjustIndex(scriptCode[chainStart + 2], false)];
                chainNext = 1;
            }
            // An offset of -1 means the script is empty: nothing runs.
            if (next == -1) {
                return;
            }
            type = scriptCode[next];
            switch (type) {
                case 0:
                    // Command 0 ends the game with message 275, whose screen returns to the main
                    // menu (1).
                    GameCanvas.extraMenuItems = (byte) (recordStoreExists("G") ? 1 : 0);
                    queueMessage(275, (short) 1, (byte) 3);
                    break;

                // Command 2 starts a battle against metEntity; the enemy's size and strength come
                // from its word 0 plus random parts.
                case 2: {
                    GameCanvas.summoned = false;
                    GameCanvas.skippedStack = GameCanvas.slowedStack = -1;
                    GameCanvas.shooting = GameCanvas.spellPlaying = false;
                    GameCanvas.canCast = true;
                    GameCanvas.actorBeforeBattle = GameCanvas.actorIndex;

                    // randomInt returns 0 to max, so the extra group count grows with the hero's
                    // attack and defence.
                    int maxCount = attackSkill + totalDefence() + 1;
                    int count = randomInt(maxCount);
                    int levelBonus = randomInt(GameCanvas.currentLevel * 2);
                    int lateBonus = GameCanvas.currentLevel >= 18 ? 15 : 0;
                    // entities holds 4 shorts per entry; word 0 packs the main unit type in bits
                    // 1-4, a base count in bits 5-7 and a level base in bits 8 and up, e.g. 837
                    // gives type 2, count base 2, level base 3.
                    short word0 = GameCanvas.entities[GameCanvas.metEntity * 4];
                    byte mainType = (byte) (word0 >> 1 & 15);

                    // Computed before actorIndex is reassigned below, and the same test is
                    // repeated after setUpBattle with the old value still in place.
                    boolean ambush = GameCanvas.actorIndex != 0 && GameCanvas.screenState != 14;
                    // The enemy count range is word 0's count base plus the random count; strength
                    // is its level base plus random and late-level bonuses.
                    setUpBattle(
                            ambush ? 1 : 0,
                            mainType, (word0 >> 5 & 7) + count,
                            (word0 >> 8) + levelBonus + lateBonus);
                    sortStacksByRow();
                    // In an ambush the first enemy stack, right after the army's listSize(0)
                    // stacks, moves first; otherwise the hero's first stack does.
                    if (GameCanvas.actorIndex != 0 && GameCanvas.screenState != 14) {
                        GameCanvas.actorIndex = GameCanvas.metEntity;
                        GameCanvas.currentStack = listSize(0);
                    } else {
                        GameCanvas.actorIndex = 0;
                        GameCanvas.currentStack = 0;
                    }

                    GameCanvas.cursorCol = GameCanvas.cursorRow = 0;
                    GameCanvas.nextState = 6;
                    break;
                }
                // Command 3 writes a new script id into word 2 of an entity, keeping its moves.
                case 3:
                    // -1 in the target byte means the entity met, metEntity.
                    if (scriptCode[next + 2] == -1) {
                        GameCanvas.entities[GameCanvas.metEntity * 4 + 2] = (short) (GameCanvas.entities[GameCanvas.metEntity * 4 + 2] & 31 | scriptCode[next + 1] << 5);
                    } else {
                        GameCanvas.entities[scriptCode[next + 2] * 4 + 2] = (short) (GameCanvas.entities[scriptCode[next + 2] * 4 + 2] & 31 | scriptCode[next + 1] << 5);
                    }
                    break;
                // Command 4: a positive argument is a gold or mana reward for collecting
                // metEntity; zero or below selects one of the quest handlers below.
                case 4: {
                    byte argument;
                    if ((argument = scriptCode[next + 1]) > 0) {
                        short amount;
                        // Values above 50 extend gold tenfold, e.g. 60 adds 600; smaller
                        // values add to mana.
                        if ((amount = adjustIndex(argument, false)) > 50) {
                            GameCanvas.gold += amount * 10;
                        } else {
                            GameCanvas.mana += amount;
                        }

                        removeEntity(GameCanvas.metEntity);
                        break;
                    } else {
                        // Most handlers check that list 1 holds a quest item kind, then remove it,
                        // mark the quest done, add experience and merge a reward list into list 1
                        // or 2 (mergeList entry 0 plus offset).
                        switch (-argument) {
                            case 1:
                                if (findInList(11, 1) == -1) {
                                    queueMessage(39, (short) 0, (byte) 3);
                                    break;
                                }
                                setEntityScript(17, (byte) 44);
                                removeFromList(11, 1);
                                mergeList((short) 0, (short) 5, 1);
                                GameCanvas.questFlags[0] = 2;
                                GameCanvas.experience += 40;
                                queueMessage(40, (short) 0, (byte) 3);
                                break;

                            case 3:
                                if (GameCanvas.questFlags[2] == 2) {
                                    queueMessage(80, (short) 0, (byte) 3);
                                    break;
                                }
                                if (findInList(15, 1) == -1) {
                                    queueMessage(78, (short) 0, (byte) 3);
                                    break;
                                }
                                removeFromList(15, 1);
                                GameCanvas.questFlags[2] = 2;
                                GameCanvas.experience += 50;
                                mergeList((short) 0, (short) 10, 2);
                                queueMessage(79, (short) 0, (byte) 3);
                                break;

                            case 4:
                                if (GameCanvas.questFlags[3] != 2) {
                                    queueMessage(90, (short) 0, (byte) 3);
                                    mergeList((short) 0, (short) 12, 1);
                                    GameCanvas.questFlags[3] = 2;
                                    GameCanvas.experience += 50;
                                    removeEntity(21);
                                    if (GameCanvas.questFlags[4] == 1) {
                                        removeEntity(31);
                                        GameCanvas.pendingScript = 185;
                                    }
                                }
                                break;

                            case 5:
                                if (findInList(18, 1) == -1) {
                                    queueMessage(160, (short) 0, (byte) 3);
                                    break;
                                }
                                removeFromList(18, 1);
                                GameCanvas.questFlags[4] = 2;
                                GameCanvas.experience += 50;
                                mergeList((short) 0, (short) 16, 1);
                                removeEntity(30);
                                queueMessage(90, (short) 0, (byte) 3);
                                break;

                            case 6:
                                if (findInList(25, 1) == -1) {
                                    break;
                                }
                                removeFromList(25, 1);
                                GameCanvas.questFlags[5] = 2;
                                GameCanvas.experience += 50;
                                mergeList((short) 0, (short) 19, 2);
                                removeEntity(32);
                                queueMessage(174, (short) 0, (byte) 3);
                                break;
                            case 7:
                                if (findInList(10, 1) == -1) {
                                    queueMessage(185, (short) 0, (byte) 3);
                                    break;
                                }
                                removeFromList(10, 1);
                                GameCanvas.questFlags[6] = 2;
                                GameCanvas.experience += 50;

                                setEntityScript(34, (byte) -81);
                                GameCanvas.pendingScript = 175;
                                break;

                            case 8:
                                if (findInList(27, 1) == -1) {
                                    queueMessage(192, (short) 0, (byte) 3);
                                    break;
                                }
                                removeFromList(27, 1);
                                GameCanvas.questFlags[7] = 2;
                                GameCanvas.experience += 50;
                                setEntityScript(9, (byte) 10);
                                setEntityScript(34, (byte) -57);

                                queueMessage(204, (short) 0, (byte) 3);
                                break;
                            case 9:
                                // findInList returns the kind byte's position, so position + 1 is
                                // that entry's count, which must be at least 5.
                                if (findInList(30, 1) != -1 && GameCanvas.listPool[findInList(30, 1) + 1] >= 5) {
                                    removeFromList(28, 1);
                                    removeFromList(30, 1);
                                    GameCanvas.experience += 50;

                                    setEntityScript(24, (byte) -40);
                                    queueMessage(215, (short) 0, (byte) 3);
                                    break;
                                }
                                queueMessage(214, (short) 0, (byte) 3);
                                break;
                            case 10:
                                // Each army count becomes two thirds, rounded down, except that 1
                                // stays 1: 10 becomes 6 and 2 becomes 1.
                                for (int i = 0; i < listSize(0); ++i) {
                                    byte count;
                                    if ((count = GameCanvas.listPool[listStart(0) + i * 2 + 1]) == 1) {
                                        count = 1;
                                    } else {
                                        count = (byte) (count * 2 / 3);
                                    }
                                    GameCanvas.listPool[listStart(0) + i * 2 + 1] = count;
                                }
                                break;

                            case 11:
                                if (findInList(19, 1) == -1) {
                                    queueMessage(100, (short) 0, (byte) 3);
                                    break;
                                }
                                removeFromList(19, 1);

                                setEntityScript(24, (byte) 104);
                                setEntityScript(21, (byte) 105);
                                queueMessage(101, (short) 0, (byte) 3);
                                break;

                            case 12:
                                if (findInList(21, 1) == -1) {
                                    queueMessage(135, (short) 0, (byte) 3);
                                    break;
                                }
                                queueMessage(136, (short) 0, (byte) 3);
                                setEntityScript(3, (byte) 4);

                                removeFromList(21, 1);
                                break;
                        }
                        break;
                    }
                }
                // Command 5 moves an entity: the bytes are id, level, x and y, packed into word 1
                // as x | y << 5 | level << 10.
                case 5:
                    id = scriptCode[next + 1];
                    short level = scriptCode[next + 2];
                    type = scriptCode[next + 3];
                    short type2 = scriptCode[next + 4];
                    GameCanvas.entities[id * 4 + 1] = (short) (type | type2 << 5 | level << 10);
                    // Entry 0 does not rebuild tiles; its tile position becomes a pixel target and
                    // the level byte is reused as pendingLevel.
                    if (id == 0) {
                        GameCanvas.actorX = (short) (type * GameCanvas.tileWidth);
                        GameCanvas.actorY = (short) (type2 * GameCanvas.tileHeight);
                        GameCanvas.cameraMoving = true;
                        GameCanvas.pendingLevel = scriptCode[next + 2];
                        break;
                    }
                    // An entity moved to another level leaves this level's list, which is rebuilt;
                    // if it was acting, the turn moves on.
                    if (level != GameCanvas.currentLevel) {
                        collectLevelEntities();
                        if (GameCanvas.actorIndex != 0) {
                            selectNextActor();
                        }
                    }
                    break;

                // Command 6 opens a dialogue: optional text, then count pairs of (choice text,
                // target script), all as signed bytes mapped through adjustIndex.
                case 6:
                    if (scriptCode[next + 1] != -1) {
                        dialogText = adjustIndex(scriptCode[next + 1], false);
                    } else {
                        dialogText = -1;
                    }
                    short length = scriptCode[next + 2];
                    choiceTexts = new short[length];
                    choiceTargets = new short[length];
                    for (int i = 0; i < length; i++) {
                        if (scriptCode[next + 3 + i * 2] != -1) {
                            choiceTexts[i] = adjustIndex(scriptCode[next + 3 + i * 2], false);
                        } else {
                            choiceTexts[i] = -1;
                        }
                        choiceTargets[i] = adjustIndex(scriptCode[next + 3 + i * 2 + 1], false);
                    }

                    if (GameCanvas.dialogText != -1) {
                        // Text is wrapped at 104 pixels, matching queueBufferMessage.
                        GameCanvas.textLines = wrapText(GameCanvas.dialogText, 104);
                    } else {
                        GameCanvas.textLines = null;
                    }
                    // choiceTexts[0] is read unconditionally, so the command needs at least one
                    // choice.
                    if (GameCanvas.choiceTexts[0] != -1) {
                        GameCanvas.detailLines = wrapText(GameCanvas.choiceTexts[0], 104);
                    } else {
                        GameCanvas.detailLines = null;
                    }
                    GameCanvas.choiceIndex = 0;
                    GameCanvas.nextState = 14;
                    break;
                // Command 7 opens trading. A byte of -4 gives left list -4 & 3 = 0 and right list
                // -4 >> 2 = -1, which the + 64 maps to 63.
                case 7:
                    GameCanvas.leftListId = (short) (scriptCode[next + 1] & 3);
                    GameCanvas.rightListId = (short) (scriptCode[next + 1] >> 2);
                    // listIndex holds (offset, count) pairs and each record is 2 bytes, hence the
                    // count times 2.
                    GameCanvas.leftList = new byte[GameCanvas.listIndex[(0 + GameCanvas.leftListId) * 2 + 1] * 2];
                    System.arraycopy(GameCanvas.listPool, GameCanvas.listIndex[(0 + GameCanvas.leftListId) * 2], GameCanvas.leftList, 0, GameCanvas.leftList.length);
                    GameCanvas.rightListId += GameCanvas.rightListId < 0 ? 64 : 0;
                    GameCanvas.rightList = new byte[GameCanvas.listIndex[GameCanvas.rightListId * 2 + 1] * 2];
                    // A start stored as a negative byte means a start above 127, so 256 is added
                    // before copying.
                    System.arraycopy(
                            GameCanvas.listPool,
                            GameCanvas.listIndex[GameCanvas.rightListId * 2] + (GameCanvas.listIndex[GameCanvas.rightListId * 2] < 0 ? 256 : 0),
                            GameCanvas.rightList,
                            0, GameCanvas.rightList.length);
                    // Enters the trade screen, whose grid is loaded by loadStage.
                    GameCanvas.nextState = 3;
                    break;
                // Command 8 adds a reward list to the hero: the upper bits pick the source list
                // (negative values map up by 64) and the low two bits the target offset.
                case 8:
                    id = (short) (scriptCode[next + 1] >> 2);
                    // Message 277 is queued only when mergeList returns false and metEntity is not
                    // below firstEncounter.
                    if (mergeList(
                            (short) 0,
                            (short) (id + (id < 0 ? 64 : 0)),
                            scriptCode[next + 1] & 3)
                            ||
                            GameCanvas.metEntity < GameCanvas.firstEncounter
                    ) {
                        removeEntity(GameCanvas.metEntity);
                    } else {
                        if (GameCanvas.actorIndex != 0) {
                            selectNextActor();
                        }
                        queueMessage(277, (short) 0, (byte) 3);
                    }
                    // While kind 29 is in list 1, army kind 5 becomes 9, matching the shift
                    // mergeList applies. The loop reads pairs from the start of listPool.
                    if (findInList(29, 1) != -1) {
                        for (int i = 0; i < listSize(0); ++i) {
                            if (GameCanvas.listPool[i * 2] == 5) {
                                GameCanvas.listPool[i * 2] = 9;
                            }
                        }
                    }
                    break;
                // Command 9 removes an entity; -1 means metEntity.
                case 9:
                    removeEntity(scriptCode[next + 1] == -1 ? GameCanvas.metEntity : scriptCode[next + 1]);
                    break;
                case 10:
                    GameCanvas.questFlags[scriptCode[next + 1]] = 1;
                    break;

                // Command 11 finishes quest n and adds 40 * (2 + n) / 2 experience: quest 3 gives
                // 100.
                case 11:
                    GameCanvas.questFlags[scriptCode[next + 1]] = 2;
                    GameCanvas.experience += 40 * (2 + scriptCode[next + 1]) / 2;
                    break;

                // Command 12 shows message n; command 14 removes kind n from list 1.
                case 12:
                    queueMessage(adjustIndex(scriptCode[next + 1], false), (short) 0, (byte) 3);
                    break;

                case 14:
                    removeFromList(scriptCode[next + 1], 1);
                    break;
            }

            return;
        }
    }

    /***
     * 把有符号的字节索引换算为无符号索引
     * @param index    原索引
     * @param positive 为真时小于 10 的索引也加 256
     * @return 换算后的索引
     */
    private static short adjustIndex(int index, boolean positive) {
        // -3 becomes 253. With positive set, values below 10 are raised too, so 5 becomes 261
        // while 12 stays 12.
        index += index >= (positive ? 10 : 0) ? 0 : 256;
        return (short) index;
    }

    /**
     * Text -1 is ignored. applyState wraps the text on entry to state 7 and switches to the
     * scrolling state 11 when it has four or more lines.
     */
    private static void queueMessage(int text, short returnState, byte sound) {
        if (text != -1) {
            GameCanvas.pendingMessage = text;
            GameCanvas.messageInBuffer = false;
            GameCanvas.nextState = 7;
            GameCanvas.returnState = returnState;
            if (sound != -1) {
                playSound(sound);
            }
        }
    }

    private static void queueBufferMessage(byte[] text, short returnState, byte sound) {
        // Wraps now rather than in applyState, because pendingMessage is not used for buffered
        // text; screen 7 then draws from textBuffer.
        GameCanvas.textLines = wrapLines(text, 0, 104);
        // Unlike queueMessage, the text comes as raw bytes with offsets from 0, and messageInBuffer
        // is set.
        GameCanvas.messageInBuffer = true;
        GameCanvas.nextState = 7;
        GameCanvas.returnState = returnState;
        if (sound != -1) {
            playSound(sound);
        }
    }

    private static void setEntityScript(int id, byte script) {
        // Keeps the low 5 bits of word 2 and stores the script id from bit 5; a negative byte
        // sign-extends, so -40 fills the upper bits.
        GameCanvas.entities[id * 4 + 2] = (short) (GameCanvas.entities[id * 4 + 2] & 31 | script << 5);
    }

    /**
     * Ids below 44 and entities on level 0 get level 31, above every level number levelVisited
     * covers, so they never show again. Other entities get the negated level, for example -7,
     * which returnHiddenEntities looks for.
     */
    private static void removeEntity(int id) {
        int level = GameCanvas.entities[id * 4 + 1] >> 10;
        GameCanvas.entities[id * 4 + 1] = (short) (GameCanvas.entities[id * 4 + 1] & 1023 | (id < 44 ? 31 : level > 0 ? -level : 31) << 10);
        collectLevelEntities();
        if (GameCanvas.actorIndex != 0) {
            selectNextActor();
        }
    }

    private static void applyState()
    {
        // pendingLevel holds a pending level number. Crossing between levels below 2 and levels
        // from 2 up changes the tile set (see loadMap), so the old level images are released.
        if (pendingLevel != -100)
        {
            // Levels below 2 use the low terrain sheet and the others the high one, so the old
            // sheets are freed when the group changes.
            if (currentLevel < 2 && pendingLevel >= 2 || currentLevel >= 2 && pendingLevel < 2)
            {
                releaseLevelImages(0);
            }

            // nextState is cleared here, so the check below returns and a level switch uses the
            // whole call. screenState -1 makes the next transition run returnHiddenEntities.
            currentLevel = pendingLevel;
            // screenState -1 is also drawn as the level change box for the frame before state 0 is
            // entered again.
            screenState = -1;
            nextState = -100;
            pendingLevel = -100;            
        }

        if (nextState == -100)
        {
            return;
        }

        // First frame of a move into an overlay state: only paused is set, so the current screen
        // draws once paused, and the switch happens on the next call.
        if (!paused && (nextState == 15 || nextState == 20 || nextState == 19 || nextState == 13 || nextState == 7 || nextState == 11 || nextState == 22 || nextState == 5))
        {
            needsRedraw = true;
            paused = true;
            return;
        }

        paused = false;

        // Saves the cursor and camera of the screen being left so it can be restored when it is
        // entered again.
        switch (screenState)
        {
            case -1:
                returnHiddenEntities();
                break;
            case 0:
                savedCursorCol = cursorCol;
                savedCursorRow = cursorRow;
                savedCameraX = cameraX;
                savedCameraY = cameraY;
                break;
            case 1:
                savedMenuSelection = selection;
                break;
            case 6:
                battleCursorCol = cursorCol;
                battleCursorRow = cursorRow;
                break;
        }

        // Every switch starts from a clean camera and board; screens 0 and 6 set their header
        // offset and clip just below.
        cameraX = 0;
        cameraY = 0;
        boardTop = 0;
        boardLeft = 0;
        needsRedraw = true;
        GameCanvas.activeClipRect = GameCanvas.clipRect;
        textScroll = 0;
        
        // Menu screens free the terrain sheets. The map and battle screens free the menu buffers
        // and UI sheets and stop any walk.
        if (nextState != 0 && nextState != 6)
        {
            releaseLevelImages(0);
        }
        else
        {
            GameCanvas.textLines = null;
            GameCanvas.detailLines = null;
            GameCanvas.textBuffer = null;
            GameCanvas.labelRects = null;
            GameCanvas.itemRects = null;
            GameCanvas.nodeRects = null;
            GameCanvas.scrollTracks = null;
            GameCanvas.cellRects = null;
            releaseLevelImages(1);
            animating = false;
            pathBuffer = null;
            boardTop = 8;
            GameCanvas.activeClipRect = new int[] { 0, boardTop, 128, 120 };
        }

        // A screen that re-enters itself keeps its grid; only a real change loads a new map or
        // layout.
        if (GameCanvas.screenState != GameCanvas.nextState)
        {
            loadStage(GameCanvas.nextState);
        }

        switch (GameCanvas.nextState)
        {
            case 0:
                collectLevelEntities();
                startLevel();

                // A path target saved when the turn ended is planned again from the hero's current
                // cell.
                if (GameCanvas.actorIndex == 0 && GameCanvas.resumeX != -1 && GameCanvas.resumeY != -1)
                {
                    rebuildCosts = true;
                    pathBuffer = findPath(
                        baseGrid,
                        GameCanvas.costGrid,
                        entityX((short) 0),
                        entityY((short) 0),
                        GameCanvas.resumeX,
                        GameCanvas.resumeY
                    );

                    if (pathBuffer == null)
                    {
                        GameCanvas.resumeX = -1;
                        GameCanvas.resumeY = -1;
                        // Returning here skips the state update below, so nextState stays 0. The
                        // whole switch runs again next frame, this time without a resume target.
                        return;
                    }
                }
                break;
            case 1:
                playSound((byte)0);
                if (GameCanvas.extraMenuItems == 0)
                {
                    // An extraMenuItems of 0 becomes 1 when record store "G" exists; menuOffset is
                    // then 1, otherwise 2.
                    GameCanvas.extraMenuItems = (byte)(recordStoreExists("G") ? 1 : 0);
                }

                GameCanvas.selection = savedMenuSelection;
                GameCanvas.menuOffset = 2 - GameCanvas.extraMenuItems;

                // The cursor sits at the lower right corner of the selected menu item.
                GameCanvas.cursorCol = rectRight(GameCanvas.itemRects, GameCanvas.selection);
                GameCanvas.cursorRow = rectBottom(GameCanvas.itemRects, GameCanvas.selection);
                GameCanvas.pathBuffer = null;
                break;
            case 2:
            case 18:
                GameCanvas.action = -1;
                GameCanvas.listScroll = 0;
                break;
            case 3:
                if (screenState != 5 && screenState != 16)
                {
                    GameCanvas.listScroll = 0;
                    GameCanvas.rightListScroll = 0;
                }

                // Reads record exchangeCol + 4 * exchangeRow of nodeRects. Each record is four
                // bytes (x, y, endX, endY), as built by scanTiles.
                GameCanvas.cursorCol = rectRight(GameCanvas.nodeRects, GameCanvas.exchangeCol + 4 * GameCanvas.exchangeRow);
                GameCanvas.cursorRow = rectBottom(GameCanvas.nodeRects, GameCanvas.exchangeCol + 4 * GameCanvas.exchangeRow);
                break;
            case 4:
            case 23:
                GameCanvas.startTime = 0L;
                GameCanvas.selection = 0;
                break;
            case 5:
                quantity = 0;
                totalPrice = 0;
                quantityButton = 0;
                cameraMoving = false;
                break;
            case 6:
                cameraMoving = false;
                targetStack = 100;
                // Pixel position of the acting stack's cell, the start for its move animation.
                stackX = (short) cellX(GameCanvas.stackCells[GameCanvas.currentStack * 2], GameCanvas.stackCells[GameCanvas.currentStack * 2 + 1]);
                stackY = (short) cellY(GameCanvas.stackCells[GameCanvas.currentStack * 2 + 1]);

                if (battleCursorCol == 0 && battleCursorRow == 0)
                {
                    GameCanvas.cursorCol = GameCanvas.stackCells[GameCanvas.currentStack * 2];
                    GameCanvas.cursorRow = GameCanvas.stackCells[GameCanvas.currentStack * 2 + 1];
                }
                else
                {
                    GameCanvas.cursorCol = battleCursorCol;
                    GameCanvas.cursorRow = battleCursorRow;
                }

                // Marks the cells the acting stack can reach before the first battle frame.
                buildReachGrid();
                GameCanvas.hitFrame = 0;
                GameCanvas.hitStack = -1;
                GameCanvas.awaitingOrder = true;
                break;
            case 7:
            case 11:
            case 22:
                // Text from texts is wrapped once here; buffered text was already wrapped by
                // queueBufferMessage.
                if (!messageInBuffer && pendingMessage != -1)
                {
                    // Text pendingMessage spans textOffsets[pendingMessage] up to
                    // textOffsets[pendingMessage + 1] in texts. pendingMessage is reset so the text
                    // is split only once.
                    GameCanvas.textLines = wrapLines(copyRange(GameCanvas.texts, GameCanvas.textOffsets[pendingMessage], 1, GameCanvas.textOffsets[pendingMessage + 1] - GameCanvas.textOffsets[pendingMessage]), GameCanvas.textOffsets[GameCanvas.pendingMessage], 104);
                    pendingMessage = -1;
                }
                // textLines has one more entry than lines, so more than four entries means four or
                // more lines.
                if (nextState == 7 && textLines.length > 4)
                {
                    nextState = 11;
                    loadStage(nextState);
                }
                textScroll = 0;
                GameCanvas.selection = 0;
                // Centres the map vertically: 10 rows of 8 pixels give (128 - 80) / 2 = 24.
                GameCanvas.boardTop = (128 - GameCanvas.mapHeight * GameCanvas.tileHeight) / 2;
                break;
            case 8:
                GameCanvas.textLines = wrapText(374, 104);
                break;
            case 9:
                GameCanvas.textLines = wrapText(376, 104);
                break;
            case 10:
                // The options cursor starts at the top left of the saved option row.
                GameCanvas.cursorCol = rectLeft(GameCanvas.cellRects, GameCanvas.optionRow);
                GameCanvas.cursorRow = rectTop(GameCanvas.cellRects, GameCanvas.optionRow);
                break;
            case 13:
            case 20:
                // Bottom-aligns the map with one spare tile row below it: 6 rows of 8 pixels give
                // boardTop 128 - 56 = 72. boardLeft is the horizontal spare, 128 - 8 * mapWidth.
                GameCanvas.boardLeft = 128 - 8 * GameCanvas.mapWidth;
                GameCanvas.selection = 0;
                GameCanvas.boardTop = 128 - (GameCanvas.mapHeight + 1) * GameCanvas.tileHeight;
                break;
            case 14:
                // Dialogue resets both boxes and starts with the text not yet fully shown.
                releaseLevelImages(0);
                GameCanvas.redrawDialog = true;
                GameCanvas.redrawChoices = false;
                GameCanvas.dialogScroll = 0;
                GameCanvas.choiceScroll = 0;
                GameCanvas.dialogShown = 0;
                break;
            case 15:
            case 19:
                GameCanvas.selection = 0;
                // Bottom-aligned like screens 13 and 20, without a horizontal offset.
                GameCanvas.boardTop = 128 - (GameCanvas.mapHeight + 1) * GameCanvas.tileHeight;
                break;
            case 16:
                // infoText was set by whoever requested the details screen.
                GameCanvas.textLines = wrapText(infoText, 104);
                textScroll = 0;
                break;
            case 17:
                textLines = wrapText(373, 104);
                break;
            case 21:
                GameCanvas.textBuffer  = new byte[0];                 
                // Each nonzero flag adds a two-byte header (120 for flag value 1, 122 otherwise,
                // then 0xFF) followed by text 286 + idx. textOffsets must therefore reach index 286
                // + questFlags.length.
                for (int idx = 0 ; idx < GameCanvas.questFlags.length ; idx++)
                if (GameCanvas.questFlags[idx] != 0)
                {
                    byte[] piece = copyRange(GameCanvas.texts, GameCanvas.textOffsets[286 + idx], 1, GameCanvas.textOffsets[286 + idx + 1] - GameCanvas.textOffsets[286 + idx]);
                    GameCanvas.textBuffer = insertBytes(GameCanvas.textBuffer, new byte[] {(byte)(GameCanvas.questFlags[idx] == 1? 120: 122) ,(byte) 0xFF} , textBuffer.length, 0, 2);
                    GameCanvas.textBuffer = insertBytes(GameCanvas.textBuffer, piece, GameCanvas.textBuffer.length, 0, piece.length);
                }
                GameCanvas.detailLines = wrapLines(GameCanvas.textBuffer, 0, 104);
                break;
        }

        // The switch is committed, and the page image is redrawn for the new grid and camera.
        GameCanvas.screenState = GameCanvas.nextState;
        GameCanvas.nextState = -100;
        redrawPage();
    }
    
    private static void loadStage(short stage)
    {
        if (stage == 0)
        {
            // Level maps come from files "0" and "1", eleven per file: level 12 loads file "1",
            // image 1.
            loadMap(stage, new StringBuffer().append("").append(currentLevel / 11).toString(), (byte) (GameCanvas.currentLevel % 11));
            return;
        }
        // stageMaps[stage] - 1 picks the file at seven images per file. Stage 6 has value 16,
        // giving file "i2" and image 1, or image 3 from level 2 on.
        loadMap(stage, new StringBuffer().append("i").append((stageMaps[stage] - 1) / 7).toString(), (byte) (stage == 6 && currentLevel >= 2 ? 3 : (stageMaps[stage] - 1) % 7));
        // The battle grid has no menu layout, so only other screens are scanned for rects.
        if (stage != 6) scanTiles(baseGrid);
    }
    
    private static void loadMap(short stage, String name, byte image)
    {
        // Screens 0 and 6 use 16-pixel tiles and choose the tile rects and the tile kind table by
        // level group; other screens use 8-pixel tiles. tileImage is the image index later passed
        // to drawTile.
        if (stage == 0 || stage == 6)
        {
            GameCanvas.tileWidth = 16;
            GameCanvas.tileHeight = 16;
            if (GameCanvas.currentLevel < 2)
            {
                tileImage = 4;
                tileRects = lowTerrainRects;
                tileKinds = lowTerrainKinds;
            }
            else
            {
                tileImage = 8;
                tileRects = highTerrainRects;
                tileKinds = highTerrainKinds;
            }
        }
        else
        {
            GameCanvas.tileWidth = 8;
            GameCanvas.tileHeight = 8;
            tileImage = 3;
            tileRects = GameCanvas.uiTileRects;
            tileKinds = uiTileKinds;
        }
        
        // Only the map screen reads the entity section that follows the grid.
        baseGrid = loadMap(name, image, stage == 0);
        
        if (baseGrid == null)  return;
        
        // The first dimension of the grid is the column count.
        GameCanvas.mapWidth = (short) baseGrid.length;
        GameCanvas.mapHeight = (short) baseGrid[0].length;

        // A 20 column map of 16 pixel tiles gives 320 - 128 = 192. Vertically one tile of the
        // screen is left for the header, so 20 rows give 320 - 112 = 208.
        maxCameraX = mapWidth * tileWidth - 128;
        maxCameraY = mapHeight * tileHeight - (128 - tileHeight);
        
        // One more column and row than fit on screen, so a partly scrolled tile is covered; small
        // maps limit both below.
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
        // tile needs drawAll. ringCol and ringRow are the slots holding the leftmost column and
        // the top row.
        int tileX = cameraX / tileWidth;
        int tileY = cameraY / tileHeight;

        if (tileX != lastTileX)
        {
            int newCol;
            int slot;
            if (tileX < lastTileX)
            {
                // Moving left, the slot before the old leftmost becomes the new leftmost and
                // receives column tileX.
                ringCol--;
                if (ringCol < 0)
                {
                    ringCol = viewCols - 1;
                }
                newCol = tileX;
                slot = ringCol;
            }
            else
            {
                // Moving right, the old leftmost slot is reused for the new right column. With
                // viewCols 9 and ringCol 0, moving from tile 3 to 4 fills slot 0 with column 12
                // and sets ringCol to 1.
                slot = ringCol;
                ringCol++;
                if (ringCol >= viewCols)
                {
                    ringCol = 0;
                }
                newCol = tileX + viewCols - 1;
            }
            colBuf[slot] = newCol;
            for (int row = 0; row < viewRows; row++)
            {
                // The new column is drawn for every row slot, using the map row each slot shows.
                drawTile(GameCanvas.pageGraphics, baseGrid, tileImage, slot * tileWidth, row * tileHeight, newCol, rowBuf[row]);
            }
        }

        if (tileY != lastTileY)
        {
            int newRow;
            int slot;
            if (tileY < lastTileY)
            {
                ringRow--;
                if (ringRow < 0)
                {
                    ringRow = viewRows - 1;
                }
                newRow = tileY;
                slot = ringRow;
            }
            else
            {
                slot = ringRow;
                ringRow++;
                if (ringRow >= viewRows)
                {
                    ringRow = 0;
                }
                newRow = tileY + viewRows - 1;
            }
            // Vertical scrolling works the same way with rows and ringRow.
            rowBuf[slot] = newRow;
            for (int col = 0; col < viewCols; col++)
            {
                drawTile(GameCanvas.pageGraphics, baseGrid, tileImage, col * tileWidth, slot * tileHeight, colBuf[col], newRow);
            }
        }

        // Remembered so the next call draws only what changed since now.
        lastTileX = tileX;
        lastTileY = tileY;
    }
    
    private static final void redrawPage()
    {
        // Redraws every slot and resets the ring buffers, so the page matches the camera exactly.
        drawAll(new short[] { 0, 0, (short) (GameCanvas.viewCols - 1), (short) (GameCanvas.viewRows - 1) });
        if (screenState == 6)
        {
            // obstacles holds (col, row) pairs; a pair of two zeros is skipped as empty.
            for (int idx = 0 ; idx < GameCanvas.obstacles.length / 2; idx++)
            if (GameCanvas.obstacles[idx * 2] > 0 || GameCanvas.obstacles[idx * 2 + 1] > 0)
            {
                drawAnimation(
                    GameCanvas.pageGraphics, 
                    GameCanvas.currentLevel < 2 ? 47 : 48, 
                    cellX(GameCanvas.obstacles[idx * 2], GameCanvas.obstacles[idx * 2 + 1]) + GameCanvas.cellSize / 2, cellY(GameCanvas.obstacles[idx * 2 + 1]) + GameCanvas.cellHeight,
                    0, 
                    GameCanvas.clipRect
                );
            }

            if (GameCanvas.showHints)
            {
                for (byte col = 0; col < GameCanvas.costGrid.length; col++)
                {
                    for (byte row = 0; row < GameCanvas.costGrid[0].length; row++)
                    {
                        if (GameCanvas.costGrid[col][row] != -100)
                        {
                            // Hint marks use variant 0 of drawHexMark.
                            drawHexMark(GameCanvas.pageGraphics, col, row, 0, 0, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * bounds holds the first column, first row, last column and last row of view slots to draw.
     * Slot lists are reset for every slot, but only slots inside the bounds are painted:
     * drawMainMenu passes {2, 5, 13, 15}.
     */
    private static final void drawAll(short[] bounds)
    {
        // The ring buffer restarts at slot 0, with slot n showing map column or row camera tile +
        // n.
        lastTileX = cameraX / tileWidth;
        lastTileY = cameraY / tileHeight;
        ringRow = 0;
        ringCol = 0;

        for (int col = 0; col < GameCanvas.viewCols; col++)
        {
            colBuf[col] = lastTileX + col;
            for (int row = 0; row < GameCanvas.viewRows; row++)
            {
                rowBuf[row] = lastTileY + row;
                
                if (col >= bounds[0] && col <= bounds[2])
                if (row >= bounds[1] && row <= bounds[3])
                {
                    drawTile(GameCanvas.pageGraphics, baseGrid, tileImage, col * tileWidth, row * tileHeight, colBuf[col], rowBuf[row]);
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

    private static byte tileAt(byte[][] grid, int col, int row)
    {
        // A column or row one past the end is pulled back by one, so the extra view column or row
        // at the map's edge repeats the last one: with mapWidth 20, column 20 reads 19.
        col -= (col > GameCanvas.mapWidth - 1 ? 1 : 0);
        row -= (row > GameCanvas.mapHeight - 1 ? 1 : 0);
        return grid[col][row];
    }
    
    private static void drawTile(Graphics g, byte[][] grid, short image, int displayX, int displayY, int col, int row)
    {
        // The tile is drawn from the current tile sheet at the slot's pixel position.
        drawTileImage(g, tileAt(grid, col, row), image, displayX, displayY);

        // On screen 0 every border cell gets overlay frame 23, clipped to pageClip.
        if (GameCanvas.screenState == 0 && (col == 0 || row == 0 || col >= grid.length - 1 || row >= grid[0].length - 1))
        {
            drawFrame(g, 23, displayX, displayY, 0, GameCanvas.pageClip);
        }
    }
    
    private static void drawTileImage(Graphics g, short index, short image, int displayX, int displayY)
    {
        // Clipped to one tile. The whole sheet is shifted so the tile's rect, with x from
        // tileRects[0] and y from tileRects[1], lands on the display position.
        g.setClip(displayX, displayY, tileWidth, tileHeight);
        g.drawImage(loadImage(image), displayX - getRectX(index, tileRects), displayY - getRectY(index, tileRects), 0);
    }

    /**
     * Builds 4-byte records (x, y, endX, endY) from the tile kinds in tileKinds, scanning row by
     * row. Kinds 1, 4 and 7 start a rectangle, kinds 10 and 11 give single-cell records in
     * cellRects, and kinds 12 and 13 fill scrollTracks pairs.
     */
    private static void scanTiles(byte[][] grid)
    {
        // All record lists are cleared first, so each scan reflects only the grid given.
        scrollTracks = new byte[8];
        labelRects = new byte[0];
        nodeRects = new byte[0];
        itemRects = new byte[0];
        cellRects = new byte[0];
        
        for (byte y = 0; y < GameCanvas.mapHeight; y++)
        {
            for (byte x = 0; x < GameCanvas.mapWidth; x++)
            {
                if (tileKinds[grid[x][y]] != 1
                &&  tileKinds[grid[x][y]] != 4
                &&  tileKinds[grid[x][y]] != 7)
                {
                    if (tileKinds[grid[x][y]] != 10
                    &&  tileKinds[grid[x][y]] != 11)
                    {
                        if (tileKinds[grid[x][y]] == 12)
                        {
                            // A track pair still (0, 0) counts as empty. The first kind 12 or 13
                            // tile fills the left track's top or bottom, and any later one the
                            // right track's.
                            if (scrollTracks[0] == 0 && scrollTracks[1] == 0)
                            {
                                scrollTracks[0] = x;
                                scrollTracks[1] = y;
                            }
                            else
                            {
                                scrollTracks[4] = x;
                                scrollTracks[5] = y;
                            }
                        }
                        else if (tileKinds[grid[x][y]] == 13)
                        {
                            if (scrollTracks[2] == 0 && scrollTracks[3] == 0)
                            {
                                scrollTracks[2] = x;
                                scrollTracks[3] = y;
                            }
                            else
                            {
                                scrollTracks[6] = x;
                                scrollTracks[7] = y;
                            }
                        }
                    }
                    else
                    {
                        cellRects = insertBytes(cellRects, new byte[] { x, y, x, y }, cellRects.length, 0, 4);
                    }
                }
                else
                {
                    byte endX = x;
                    byte endY = y;

                    // From a start tile the scan walks down to a kind 2 tile and then right to a
                    // kind 3 tile. A start at (3, 4) with kind 2 at (3, 6) and kind 3 at (8, 6)
                    // gives {3, 4, 8, 6}.
                    for (; tileKinds[grid[endX][endY]] != 2; endY++)
                    {
                    }
                    for (; tileKinds[grid[endX][endY]] != 3; endX++)
                    {
                    }

                    if (tileKinds[grid[x][y]] == 1)
                    {
                        labelRects = insertBytes(labelRects, new byte[] { x, y, endX, endY }, labelRects.length, 0, 4);
                    }
                    else if (tileKinds[grid[x][y]] == 7)
                    {
                        nodeRects = insertBytes(nodeRects, new byte[] { x, y, endX, endY }, nodeRects.length, 0, 4);
                    }
                    else if (tileKinds[grid[x][y]] == 4)
                    {
                        itemRects = insertBytes(itemRects, new byte[] { x, y, endX, endY }, itemRects.length, 0, 4);
                    }
                }
            }
        }
    }

    /**
     * A negative length returns the same array. Otherwise a new array gets the prefix that fits,
     * and any added bytes are 0.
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

    /**
     * Removes record index of length bytes: 6 bytes, index 1 and length 2 copy bytes 4 to 5 down
     * to 2 to 3, giving 4 bytes.
     */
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
     * Copies length * scale bytes starting at offset into a new array.
     */
    private static byte[] copyRange(byte[] bytes, int offset, int scale, int length)
    {
        byte[] section = new byte[length * scale];
        System.arraycopy(bytes, offset, section, 0, section.length);
        return section;
    }

    /**
     * Replaces scale * count bytes at index with data: scale 0 inserts, data empty with scale 1
     * deletes count bytes. {1, 2, 3, 4} with data {9}, index 1, scale 1 and count 2 gives {1, 9,
     * 4}.
     */
    private static byte[] insertBytes(byte[] bytes, byte[] data, int index, int scale, int count)
    {
        int size = data.length;
        byte[] result = resizeBytes(bytes, bytes.length - count * scale + size);
        System.arraycopy(data, 0, result, index, size);
        System.arraycopy(bytes, index + (scale * count), result, index + size, (bytes.length - (index + (scale * count))));
        return result;
    }

    /**
     * The same replacement for shorts; checkBattleEnd appends with index at the end and count 0.
     */
    private static short[] insertShorts(short[] shorts, short[] data, int index, int scale, int count)
    {
        int size = data.length;
        short[] result = resizeShorts(shorts, shorts.length - count * scale + size);
        System.arraycopy(data, 0, result, index, size);
        System.arraycopy(shorts, index + (scale * count), result, index + size, (shorts.length - (index + (scale * count))));
        return result;
    }

    /**
     * listPool holds (kind, value) byte pairs, and listIndex holds each entry's start in
     * listPool and its pair count. Each pair of source is added to entry + offset: a matching
     * kind has its value raised, while an unmatched pair is inserted at the end of the target
     * block. Returns whether anything changed.
     */
    private static boolean mergeList(short entry, short source, int offset)
    {
        boolean result = false;
        // The source start may be stored above 127, so adjustIndex maps a negative byte back up.
        short start = adjustIndex(listIndex[source * 2], false);
        // Value cap: leadership 2 gives 25 * 3 = 75, and above 4 the cap is 125, which keeps the
        // stored byte below 128.
        int cap = totalLeadership() > 4 ? 125 : 25 * (totalLeadership() + 1);

        for (int row = 0; row < (listIndex[source * 2 + 1]); row++)
        {
            int found = 0;
            for (int col = 0; col < (listIndex[(entry + offset) * 2 +1]); col++)
            {
                byte kind = listPool[start + row * 2];
                // With kind 29 in list 1, an army merge matches incoming kind 5 against kind 9.
                int kindShift = (offset == 0 && (listPool[start + row * 2] == 5) && findInList(29, 1)!= -1 ? 4 : 0);

                if (listPool[listIndex[(entry + offset) * 2] + col * 2] == kind + kindShift)
                {
                    // Army merges add a random 0 to currentLevel bonus to the existing count.
                    int bonus = offset == 0 ? randomInt(currentLevel) : 0;
                    
                    // An entry already at the cap is passed over, and the search goes on to later
                    // entries of the same kind. The new value is clamped: 60 plus bonus 3 plus 20
                    // under cap 75 becomes 75.
                    if (listPool[listIndex[(entry + offset) * 2] + col * 2 + 1] + bonus < cap)
                    {
                        int sum = (listPool[listIndex[(entry + offset) * 2] + col * 2 + 1] + bonus + listPool[start + row * 2 + 1]);
                        listPool[listIndex[(entry + offset) * 2] + col * 2 + 1] = (byte)(sum < cap ? sum : cap);
                        found = 1;
                        result = true;
                        break;
                    }
                }
            }

            // With offset 0, a new pair is added only while listSize(entry) is below 5.
            if (found == 0 && ((offset != 0) || (listSize(entry) < 5)))
            {
                byte[] piece = copyRange(listPool, start + row * 2, 1, 2);
                // An unmatched pair goes at the end of the target block; adjustEntries then shifts
                // later blocks by 2 bytes and raises the pair count.
                listPool = insertBytes(listPool, piece, listIndex[((entry + offset) * 2)] + listIndex[((entry + offset) * 2) + 1] * 2, 0, 2);
                adjustEntries(entry + offset, 1, 2);
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns the byte position of the first pair of that kind in the list, or -1.
     */
    private static int findInList(int kind, int list)
    {
        for (int i = 0; i < (listSize(0 + list)); i++)
        {
            int pos = i * 2 + listStart(0 + list);
            if (listPool[pos] == kind)  return pos;
        }
        
        return -1;
    }

    /**
     * Removes the whole pair, whatever its count.
     */
    private static void removeFromList(int kind, int list)
    {
        int pos;
        if ((pos = findInList(kind, list)) != -1)
        {
            listPool = insertBytes(listPool, new byte[0], pos, 1, 2);
            adjustEntries(0 + list, -1, 2);
        }
    }

    /**
     * offset is a byte position in listPool; count bytes go and entry loses one pair, so count is
     * 2 for one pair.
     */
    private static void removeAt(int entry, int offset, int count)
    {
        GameCanvas.listPool = insertBytes(GameCanvas.listPool, new byte[0], offset, 1, count);
        adjustEntries(entry, -1, count);
    }

    /**
     * Blocks after limit move by increment * count bytes, and the pair count of limit changes by
     * increment. Earlier entries are untouched, so blocks must lie in listPool in entry order.
     */
    private static void adjustEntries(int limit, int increment, int count)
    {
        // For example limit 1, increment 1 and count 2 move lists 2 and up 2 bytes later and give
        // list 1 one more pair.
        for (int idx = 0; idx < (listIndex.length / 2); idx++)
        {
            if (idx > limit)
            {
                listIndex[idx * 2] += (increment * count);
            }
        }

        listIndex[limit * 2 + 1] += increment;
    }
    
    private static byte rectLeft(byte[] bytes, int index)
    {
        return bytes[index * 4];
    }

    private static byte rectTop(byte[] bytes, int index)
    {
        return bytes[index * 4 + 1];
    }

    private static byte rectRight(byte[] bytes, int index)
    {
        return bytes[index * 4 + 2];
    }

    private static byte rectBottom(byte[] bytes, int index) {
        return bytes[index * 4 + 3];
    }

    private static byte rectRows(byte[] bytes, int index) {
      // Rows covered, inclusive: top 3 and bottom 6 give 4.
      return (byte)(bytes[index * 4 + 3] - bytes[index * 4 + 1] + 1);
    }

    /**
     * Tile kinds below 2 are open (100) and the others blocked (0). An open cell holding an entity
     * whose strength is not negative is blocked too. entityAt gives -100 when no entity is there.
     */
    private static byte[][] buildCostGrid(byte[][] grid) {
        // Sized from mapWidth and mapHeight, which loadMap set from baseGrid.
        byte[][] costs = new byte[mapWidth][mapHeight];

        for (byte j = 0; j < mapHeight; j++) {
            for (byte i = 0; i < mapWidth; i++) {
                costs[i][j] = (tileKinds[grid[i][j]] < 2) ? (byte)100 : (byte)0;

                if (costs[i][j] != 0 && entityAt(i, j) != -100 && entityStrength(entityAt(i, j)) >= 0) {
                    costs[i][j] = 0;
                }
            }
        }

        return costs;
    }

    /**
     * Battle grid of 7 by 8 cells. When the current stack flies, every cell is open
     * and occupants are ignored; otherwise cellCost decides.
     */
    private static byte[][] buildBattleCostGrid() {
        // Indexed [column][row]; floodFill later overwrites the values with distances.
        byte[][] costs = new byte[7][8];

        for (int k = 0; k < costs.length; k++) {
            for (int j = 0; j < costs[0].length; j++) {
                // isFlying is checked for every cell, with the same answer for all of them.
                costs[k][j] = isFlying(stacks[currentStack * 2]) ? (byte)100 : cellCost(k, j);
            }
        }

        return costs;
    }

    /**
     * Row 0 gets -100, which is below every distance and is not 0, so floodFill neither enters nor
     * marks it. Cells holding a living enemy or listed in obstacles are blocked (0); the
     * rest are open (100).
     */
    private static byte cellCost(int x, int y) {
        if (y == 0) {
            return -100;
        }

        for (int k = 0; k < stackOrder.length; k++) {
            if (x == stackCells[stackOrder[k] * 2] &&
                y == stackCells[stackOrder[k] * 2 + 1] &&
                stacks[stackOrder[k] * 2 + 1] > 0) {
                return 0;
            }
        }

        for (int k = 0; k < obstacles.length / 2; k++) {
            if (x == obstacles[k * 2] &&
                y == obstacles[k * 2 + 1]) {
                return 0;
            }
        }

        return 100;
    }

    /**
     * Runs while an entity walks or the camera is settling, one moveStep per axis per frame.
     */
    private final static void updateCamera() {
        if (!animating && !cameraMoving) {
            return; // skip update if camera does not need to move
        }

        final int originX = actorX - cameraX;
        final int originY = actorY - cameraY;

        // 64 / tileWidth * tileWidth is 64 for both tile sizes. An actor left of the middle pulls
        // the camera left, and one right of it pushes the camera right, within 0 and maxCameraX.
        if (cameraX > 0 && actorX - cameraX < 64 / tileWidth*tileWidth) {
            cameraX -= moveStep;
        }

        if (cameraX < maxCameraX && actorX - cameraX > 64 / tileWidth*tileWidth) {
            cameraX += moveStep;
        }

        if (cameraY > 0 && actorY - cameraY < 64 / tileHeight * tileHeight) {
            cameraY -= moveStep;
        }

        if (cameraY < maxCameraY && actorY - cameraY > 64 / tileHeight*tileHeight) {
            cameraY += moveStep;
        }

        // The actor's offset from the camera is unchanged only when no step was taken this frame.
        // The camera then stops, and the cursor is put on the acting entity. While only animating,
        // it keeps following.
        if (originX == actorX - cameraX && originY == actorY - cameraY && cameraMoving) {
            cameraMoving = false; // camera has settled

            cursorCol = entityX(actorIndex) - cameraX / tileWidth;

            cursorRow = entityY(actorIndex) - cameraY / tileHeight;
        }
    }

    private final static void moveCamera(int offsetX, int offsetY) {
        // A step that would leave 0..maxCameraX is dropped whole rather than clamped.
        if ((cameraX + offsetX >= 0) && (cameraX + offsetX <= maxCameraX)) {
            cameraX += offsetX;
        }

        if ((cameraY + offsetY >= 0) && (cameraY + offsetY <= maxCameraY)) {
            cameraY += offsetY;
        }
    }

    /**
     * The selection wraps at both ends. keyAction is cleared in all cases, and the cursor moves to
     * the lower right corner of the selected rect when rects are given.
     */
    private final static boolean cycleSelection(int count, byte[] rects) {
        // steps the selection through count entries, wrapping around.
        boolean moved = false;

        if (keyAction == UP) {
            // previous entry.
            if (selection > 0) {
                selection--;
            } else {
                selection = count - 1;
            }

            moved = true;
        } else if (keyAction == DOWN) {
            // next entry.
            if (selection < count - 1) {
                selection++;
            } else {
                selection = 0;
            }

            moved = true;
        }

        keyAction = 0;

        if (rects != null) {
            cursorCol = rectRight(rects, selection);

            cursorRow = rectBottom(rects, selection);
        }

        return moved;
    }

    private final static void processKey() {
        // keys repeat at most every 500 ms, except for the first press
        if (keyAction == 0 || System.currentTimeMillis() - lastInputTime < 500L && !firstInput) {
            return;
        }

        // After the first move of a press, later moves wait for the 500 ms repeat delay.
        firstInput = false;

        switch (keyAction) {
            case UP:
                // The cursor moves inside the view; at an edge the camera scrolls one tile instead
                // and the map is redrawn.
                if (cursorRow > 0) {
                    cursorRow--;
                } else if (cameraY > 0) {
                    moveCamera(0, (-1) * tileHeight);

                    boardChanged = true;
                }

                break;
            case DOWN:
                // Outside battle the cursor stops 3 rows above the view's last slot, and one row
                // lower when the camera is at the bottom: with viewRows 8 that is row 5, or 6. In
                // battle the limit is viewRows.
                if (cursorRow < viewRows - 1 - 1 - 1 + ((screenState == 6) ? 3 : 0)) {
                    cursorRow++;
                } else if (cursorRow == viewRows - 1 - 1 - 1 && cameraY == maxCameraY) {
                    cursorRow++;
                } else if (cameraY < maxCameraY) {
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
                // The rightmost view slot is kept free of the cursor, because that slot is partly
                // off screen.
                if (cursorCol < viewCols - 1 - 1) {
                    cursorCol++;
                } else if (cameraX < maxCameraX) {
                    moveCamera((1) * tileWidth, 0);

                    boardChanged = true;
                }

                break;
        }
    }

    /**
     * The grid is [x][y], so field.length is the column count.
     */
    private static boolean inBounds(byte[][] field, int x, int y) {
        if (x > field.length - 1 || x < 0 || y > field[0].length - 1 || y < 0) {
            return false;
        }

        return true;
    }

    /**
     * An open neighbour holding more than distance i gets i + 1 and the fill goes on (1). The
     * start marker 99 means the target has reached the start (2). A blocked cell that holds a
     * stack stackAt can target is marked -(i + 1) in battle.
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
                if ((screenState == 6 || nextState == 6) && stackAt(actorIndex, x, y) < 100) {
                    field[x][y] = (byte)-(i + 1);
                }
            }
        }

        return flag;
    }

    /**
     * The fill starts at the target, marked 1, and spreads outward until it reaches the start,
     * marked 99. The result is the distance of the start's neighbour. A target two cells right of
     * the start gives the middle cell 2, and the next pass finds 99, returning 2.
     */
    private static byte floodFill(byte[][] field, byte x, byte y, byte x2, byte y2, boolean hex) {
        byte flag = 0;

        byte i = 1;

        // When start and target are the same cell, 1 overwrites 99, so the fill covers all
        // reachable cells. It then returns 0 when a pass adds nothing, which buildReachGrid relies
        // on.
        field[x][y] = (byte)(99);

        field[x2][y2] = (byte)(1);

        for (byte step = 0; step < field.length * field[0].length; step++) {
            // flag is reset each pass, so a pass that reaches no new cell ends the fill with 0.
            if (flag != 2) {
                flag = 0;
            }

            for (byte j = 0; j < field[0].length; j++) {
                for (byte h = 0; h < field.length; h++) {
                    // Only cells at the current distance i spread in this pass.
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
                        if (hex) {
                            // even row.
                            if (j % 2 == 0) {
                                // Even rows use the diagonals one column left and odd rows one
                                // column right, matching cellX, which shifts odd rows half a cell
                                // right.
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
     * Looks for a neighbour holding distance k and writes it into slot path.length / 2 - k. The
     * first call, with k equal to the path length, fills slot 0, and each smaller k fills the next
     * slot toward the target.
     */
    private static byte[] findPathStep(byte[] path, byte[][] deltas, byte x, byte y, int k) {
        int i1 = 0, j1 = 0;

        // Straight neighbours are tried before the hex diagonals, so among equal distances
        // vertical steps come first.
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

    /**
     * In battle field is passed as null. Every test that reads it starts with screenState != 6, so
     * it is never read there. Any exception yields null.
     */
    private static byte[] findPath(byte[][] field, byte[][] deltas, byte x, byte y, byte x2, byte y2) {
        try {
            // first, filter out fringe cases.
            if (screenState != 6 && (tileKinds[field[x2][y2]] > 3 || tileKinds[field[x2][y2]] == 2 || (x2 == x && y2 == y))) {
                // this is not a legal target.
                if (screenState == 0 && actorIndex == 0) {
                    if (x2 != x || y2 != y) {
                        // Fire on the hero's own cell just returns; other illegal targets show
                        // message 281.
                        queueMessage(281, (short)0, (byte)3);
                    }
                }

                return null;
            }

            // A map neighbour becomes a one-cell path without a flood fill and without checking
            // its cost; stepPath handles what stands there.
            if (screenState != 6 && ((Math.abs(x - x2) == 1 && y == y2) || (Math.abs(y - y2) == 1 && x == x2))) {
                // target directly to south, north, east, west.
                return new byte[]{ x2, y2 };
            }

            // The six hex neighbours, using the same row-parity rule as floodFill.
            if (screenState == 6 && ((x == x2 && (y2 - y) == 1) || (x == x2 && (y - y2) == 1) || ((x - x2) == 1 && y2 == y) || ((x2 - x) == 1 && y == y2) ||

                (y % 2 == 0 && (((x - x2) == 1 && (y2 - y) == 1) || ((x - x2) == 1 && (y - y2) == 1))) ||
                (y % 2 == 1 && (((x2 - x) == 1 && (y - y2) == 1) || ((x2 - x) == 1 && (y2 - y) == 1)))))
            {
                // target is a direct neighbour on the hex grid.
                return new byte[]{ x2, y2 };
            }

            // A distance above 63 is refused, so a path array never exceeds 126 bytes.
            byte k;

            // distance to the target, 0 when unreachable.
            if ((k = floodFill(deltas, x, y, x2, y2, (screenState == 6))) == 0 || k > 63) {
                if (actorIndex == 0 && screenState == 0) {
                    queueMessage(280, screenState, (byte)3);
                }

                return null; // no possible path.
            }

            // alloc path and init first step
            byte[] path = findPathStep(new byte[k * 2], deltas, x, y, k);

            // follow the distances back to the start
            while (k-- > 2) {
                path = findPathStep(path, deltas, path[(path.length / 2 - (k + 1)) * 2], path[(path.length / 2 - (k + 1)) * 2 + 1], k);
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
     * When not yet animating, a non-hero entity plans a path toward the hero. Once animating, the
     * acting entity advances along pathBuffer while it is on screen, one moveStep per frame.
     */
    private final static void stepPath(short id) {
        if (!animating) {
            final int movesLeft; // number of moves left for current character

            // pathBuffer holds two bytes per cell, so the allowance is doubled: 3 moves allow 6
            // bytes, three cells.
            if (id == 0 || (movesLeft = entityMoves(id) * 2) == 0) {
                return;
            }

            // The flood fill overwrites costGrid, which is rebuilt once the move ends.
            pathBuffer = findPath(baseGrid, costGrid, entityX(id), entityY(id), entityX((short)0), entityY((short)0));

            // The path is kept when it fits the moves, or when the entity has 8 or more moves
            // (movesLeft above 15). It is then cut to the allowance, and otherwise the turn
            // passes.
            if (pathBuffer != null && (movesLeft >= pathBuffer.length || movesLeft > 15)) {
                if (pathBuffer.length > movesLeft) {
                    pathBuffer = resizeBytes(pathBuffer, movesLeft);
                }

                animating = true;
            } else {
                pathBuffer = null;

                selectNextActor();
            }
        } else if (actorX - cameraX >= 0 && actorX - cameraX <= 128 && actorY - cameraY >= 0 && actorY - cameraY <= 128) {
            if (pathBuffer != null) {
                // Moves on while cells remain and the turn allowance is not spent.
                if (pathStep <= pathBuffer.length - 2 && entityMoves(id) > stepsTaken) {
                    boolean obstacleFound = false;

                    for (int ind = 0; ind <= levelEntities.length - 1; ind++) {
                        short entry;

                        // An entity blocks the next cell only when one of the two is entity 0, the
                        // hero; metEntity then names the other one.
                        if ((entry = levelEntities[ind]) != -1 && entry != id &&
                            pathBuffer[pathStep] == entityX(entry) && pathBuffer[pathStep + 1] == entityY(entry) &&
                            (id == 0 || entry == 0)) {
                            
                            obstacleFound = true;

                            metEntity = (id == 0) ? entry : id;

                            break;
                        }
                    }

                    // A tile of kind 3 or a met entity on the next cell ends the walk at the
                    // current cell.
                    if (tileKinds[baseGrid[pathBuffer[pathStep]][pathBuffer[pathStep + 1]]] != 3 && !obstacleFound) {
                        actorX = moveTowards(actorX, (short)(pathBuffer[pathStep] * 16));

                        actorY = moveTowards(actorY, (short)(pathBuffer[pathStep + 1] * 16));

                        // identify when we've hit the next cell.
                        if (actorX == pathBuffer[pathStep] * 16 && actorY == pathBuffer[pathStep + 1] * 16) {
                            // jump to the next tuple.
                            pathStep += 2;

                            stepsTaken++;
                        }
                    } else { // we hit another unit or obstacle

                        pathStep = 0;

                        pathBuffer = null;

                        // The stop position is written in tiles at the current level.
                        entities[id * 4 + 1] = (short)((actorX / 16) | (actorY / 16) << 5 | currentLevel << 10);

                        animating = false;

                        stepsTaken++;

                        cursorCol = (actorX - cameraX) / 16;

                        cursorRow = (actorY - cameraY) / 16;

                        resumeX = -1;

                        resumeY = -1;

                        // A roll of 4 on a stop without a meeting draws a record from
                        // firstEncounter on. If that record is not already on the map, it is met
                        // like a unit; otherwise the roll is redrawn and only picks the message
                        // queued below.
                        int roll = randomInt(4);

                        if (!obstacleFound && roll == 4) {
                            // randomInt is inclusive, so the id lies from firstEncounter up to the
                            // last entity.
                            metEntity = (short)(firstEncounter + randomInt(entities.length / 4 - 1 - firstEncounter));

                            if (!containsShort(metEntity, levelEntities)) {
                                queueMessage(285, (short)0, (byte)3);

                                obstacleFound = true;
                            } else {
                                roll = randomInt(3);
                            }
                        }

                        if (obstacleFound) {
                            // Meeting entity 282 also shows message 191.
                            if (metEntity == 282) {
                                queueMessage(191, (short)0, (byte)3);
                            }

                            // The met entity's script id from word 2 runs on the next frame.
                            pendingScript = (short)(entities[metEntity * 4 + 2] >> 5);
                        } else {
                            // Without a meeting, one of messages 269 to 273 reports the stop,
                            // chosen by the roll.
                            queueMessage((short)(269 + roll), (short)0, (byte)3);
                        }
                    }

                    return;
                }

                // The hero has moves left over, so the rest of the way is planned again from the
                // cell reached; another entity's leftover path is dropped.
                if (pathStep <= pathBuffer.length - 2 && id == 0) {
                    pathBuffer = findPath(baseGrid, costGrid, (byte)(actorX / 16), (byte)(actorY / 16),
                            pathBuffer[pathBuffer.length - 2], pathBuffer[pathBuffer.length - 1]);
                } else {
                    pathBuffer = null;
                }

                pathStep = 0;
                animating = false;

                hudDirty = true;

                // leaving the map edge wraps to the opposite side of a neighbouring level
                if ((actorX + cameraX) / 16 <= 0) {
                    // Leaving left or right moves to the neighbouring level number and places the
                    // hero one tile in from the opposite edge; leaving up or down steps by
                    // levelStep (2 by default), so levels 12 and 14 are vertical neighbours.
                    actorX = (short)((baseGrid.length - 2) * 16);
                    pendingLevel = (byte)(currentLevel - 1);
                } else if (cameraX == maxCameraX && actorX >= (baseGrid.length - 1) * 16) {
                    actorX = 16;
                    pendingLevel = (byte)(currentLevel + 1);
                } else if ((actorY + cameraY) / 16 <= 0) {
                    actorY = (short)((baseGrid[0].length - 2) * 16);
                    pendingLevel = (byte)(currentLevel - levelStep);
                } else if (cameraY == maxCameraY && actorY >= (baseGrid[0].length - 1) * 16) {
                    actorY = 16;
                    pendingLevel = (byte)(currentLevel + levelStep);
                }

                // Entity 0's level bits are kept as they are; collectLevelEntities places entity 0
                // in slot 0 on every level anyway.
                entities[id * 4 + 1] = (short)(((actorX / 16)) | ((actorY / 16)) << 5 | entities[id * 4 + 1] >> 10 << 10);

                cursorCol = (actorX - cameraX) / 16;
                cursorRow = (actorY - cameraY) / 16;

                // Units have moved and floodFill overwrote costGrid, so passability is rebuilt.
                costGrid = buildCostGrid(baseGrid);

                // Entities are redrawn in row order after the move.
                sortEntitiesByRow();

                if (id != 0) {
                    selectNextActor();
                }

                // turnEnd marks that unit 0 has spent its whole allowance.
                if (id == 0 && entityMoves(id) <= stepsTaken) {
                    turnEnd = 1;
                }
            }
        }
    }

    private final static void returnHiddenEntities() {
        // units waiting on the opposite of the current level may randomly move onto it
        for (int i = firstEncounter; i < entities.length / 4; i++) {
            // The entity's level field equals -currentLevel, as removeEntity set it, and
            // randomInt(4) returns 0 to 4, so about one in five such entities is tried.
            if (currentLevel > 0 && entities[i * 4 + 1] >> 10 == -currentLevel && randomInt(4) == 1) {
                boolean found = false;

                int l = 0;

                // Another wandering entity already on this level at the same cell blocks the
                // return.
                for (l = firstEncounter; l < entities.length / 4; l++) {
                    if (entities[l * 4 + 1] >> 10 == currentLevel) {
                        if (entityX((short)i) == entityX((short)l) &&
                            entityY((short)i) == entityY((short)l)) {
                            found = true;

                            break;
                        }
                    }
                }

                // the cell must be free and away from the map border
                if ((!found && entityX((short)i) > 1 && entityX((short)i) < baseGrid.length - 2 && entityY((short)i) > 1 && entityY((short)i) < baseGrid[0].length - 2)) {
                    // The level bits are set back to the current level, keeping the position.
                    entities[i * 4 + 1] = (short)((entities[i * 4 + 1] & 0x03FF) | currentLevel << 10);
                }
            }
        }
    }

    /**
     * Runs every battle frame: advances a stack along pathBuffer, or starts an enemy stack's turn
     * when none is moving.
     */
    private final static void updateStack() {
        if (pathBuffer != null) { // the enemy is moving
            // check if the current tuple collides with another unit.
            short id = -1;

            // Reaching the last cell when it holds a stack of the other side is an attack, made
            // from the cell before it.
            if (pathStep == pathBuffer.length - 2 && (id = stackAt(actorIndex, pathBuffer[pathStep], pathBuffer[pathStep + 1])) < 100 && id != currentStack) {
                // stop moving.
                animating = false;
                battleDirty = true;

                // set position for enemy.
                if (pathBuffer.length > 2) {
                    // A path of one cell leaves the stack where it stood.
                    stackCells[currentStack * 2] = pathBuffer[pathBuffer.length - 4];

                    stackCells[currentStack * 2 + 1] = pathBuffer[pathBuffer.length - 3];
                }

                pathStep = 0;

                pathBuffer = null;

                // Against a ranged stack mode 3 halves the target's defence; mode 0 is a plain
                // melee hit. Both let the target strike back.
                applyAttack(currentStack, id, (isRanged(stacks[id * 2])) ? 3 : 0);

                return;
            } else if (pathStep > pathBuffer.length - 2) {
                // stop moving.
                animating = false;

                stackCells[currentStack * 2] = pathBuffer[pathBuffer.length - 2];

                stackCells[currentStack * 2 + 1] = pathBuffer[pathBuffer.length - 1];

                pathStep = 0;

                pathBuffer = null;

                selectNextStack();

                buildReachGrid();

                return;
            }

            // move to the next node along the path.
            stackX = moveTowards(stackX, (short)cellX(pathBuffer[pathStep], pathBuffer[pathStep + 1]));

            stackY = moveTowards(stackY, (short)cellY(pathBuffer[pathStep + 1]));

            // identify when we've hit the next cell.
            if (stackX == cellX(pathBuffer[pathStep], pathBuffer[pathStep + 1]) && stackY == cellY(pathBuffer[pathStep + 1])) {
                // jump to the next tuple.
                pathStep += 2;
            }
        } else if (!shooting && targetStack == 100 && actorIndex == metEntity && stacks[currentStack * 2 + 1] > 0) {
            final short id;

            // A turn starts only when no target is chosen (targetStack 100), actorIndex equals
            // metEntity and this enemy is alive. A ranged stack only picks a target here and
            // returns; the others plan a move.
            if (isRanged(id = stacks[currentStack * 2])) {
                targetStack = findShotTarget();

                shooting = true;

                return;
            }

            // The next world map draw rebuilds costGrid.
            rebuildCosts = true;

            findNearestTargetPath();

            if (pathBuffer != null) {
                // The range in cells is the unit type's fifth byte halved, halved again for the
                // slowed stack, then doubled into bytes. A byte of 9 gives 4 cells, or 8 bytes;
                // when slowed it gives 4 bytes.
                int moveRange = unitTypes[id * recordSize + 4] >> 1;

                moveRange = ((slowedStack == currentStack) ? (moveRange / 2) : moveRange) * 2; // reduce move distance of character, if it's 'dragged'

                // The path is cut to the movement range in bytes.
                if (moveRange < pathBuffer.length) {
                    pathBuffer = resizeBytes(pathBuffer, moveRange); // trim path
                }

                // Movement starts for a path of at most two cells, or when its last or
                // second-to-last cell holds no entity (stackAt returns 100). Otherwise the
                // turn passes on.
                if (pathBuffer.length <= 4 || pathBuffer.length > 4 && (stackAt(actorIndex, pathBuffer[pathBuffer.length - 2], pathBuffer[pathBuffer.length - 1]) == 100 || stackAt(actorIndex, pathBuffer[pathBuffer.length - 4], pathBuffer[pathBuffer.length - 3]) == 100)) {
                    animating = true;
                    moveStarted = true;
                    battleDirty = false;
                } else {
                    selectNextStack();

                    buildReachGrid();
                }
            } else { // nobody around...
                selectNextStack();

                buildReachGrid();
            }
        }
    }

    /**
     *  Finds best target.
     */
    private static short findShotTarget() {
        // Leaves pathBuffer toward the nearest living target.
        findNearestTargetPath();

        // our target is adjacent.
        if (pathBuffer != null && pathBuffer.length <= 2) {
            return stackAt(actorIndex, pathBuffer[0], pathBuffer[1]);
        } else {
            pathBuffer = null;
        }

        // Returns 100 when no stack is alive. A living ranged stack is returned at once; otherwise
        // the stack with the most hit points wins, and the first one wins a tie.
        short best = 100, bestHP = 0;

        // The loop covers only the army's stacks, the first listSize(0).
        for (short y = 0; y < listSize(0); y++) {
            if (stacks[y * 2 + 1] <= 0) {
                continue;
            } else if (isRanged(stacks[y * 2])) {
                return y;
            } else if (bestHP < (stacks[y * 2 + 1])) {
                best = y;
                bestHP = (stacks[y * 2 + 1]);
            }
        }

        // otherwise the living unit with the highest value.
        return best;
    }

    /**
     * Finds the shortest path from the current unit to any living unit of the other side
     */
    private static void findNearestTargetPath() {
        // 127 is above any path length findPath can return.
        short minLength = 127;
        short bestIndex = -1;

        // When actorIndex is 0 the acting side is the first listSize(0) units and targets
        // are the rest; otherwise targets are those first units.
        for (int idx = actorIndex == 0 ? listSize(0) : 0;
             idx < (actorIndex == 0 ? stackCells.length / 2 : listSize(0)); idx++) {
            if (stacks[idx * 2 + 1] <= 0) {
                continue;
            }

            // Use plain cell costs around the target
            costGrid = buildBattleCostGrid();

            // For units whose type passes isFlying, cells near the target take their plain
            // cost. The range runs from one column and row before the target to two after it,
            // clipped to 0 and to length - 2. Example: a target at column 5 covers columns 4 to 7.
            if (isFlying(stacks[currentStack * 2])) {
                for (byte x = (byte) Math.max(stackCells[idx * 2] - 1, 0);
                     x < Math.min(baseGrid.length - 1, stackCells[idx * 2] + 3); x++) {
                    for (byte y = (byte) Math.max(stackCells[idx * 2 + 1] - 1, 0);
                         y < Math.min(baseGrid[0].length - 1, stackCells[idx * 2 + 1] + 3); y++) {
                        costGrid[x][y] = cellCost(x, y);
                    }
                }
            }

            pathBuffer = findPath(null, costGrid, stackCells[currentStack * 2],
                    stackCells[currentStack * 2 + 1], stackCells[idx * 2], stackCells[idx * 2 + 1]);

            // The strictly shorter path wins, so on equal lengths the first target scanned is
            // kept.
            if (pathBuffer != null && pathBuffer.length / 2 < minLength) {
                minLength = (short) (pathBuffer.length / 2);
                bestIndex = (short) idx;
            }
        }

        // The best target is searched once more, so pathBuffer and costGrid belong to it.
        if (bestIndex != -1) {
            // Use plain cell costs around the target
            costGrid = buildBattleCostGrid();

            if (isFlying(stacks[currentStack * 2])) {
                for (byte x = (byte) Math.max(0, stackCells[bestIndex * 2] - 1);
                     x < Math.min(baseGrid.length - 1, stackCells[bestIndex * 2] + 3); x++) {
                    for (byte y = (byte) Math.max(0, stackCells[bestIndex * 2 + 1] - 1);
                         y < Math.min(baseGrid[0].length - 1, stackCells[bestIndex * 2 + 1] + 3); y++) {
                        costGrid[x][y] = cellCost(x, y);
                    }
                }
            }

            pathBuffer = findPath(null, costGrid, stackCells[currentStack * 2],
                    stackCells[currentStack * 2 + 1], stackCells[bestIndex * 2],
                    stackCells[bestIndex * 2 + 1]);
        } else {
            pathBuffer = null;
        }
    }

    /**
     * Returns 100 for an empty cell or a dead stack, an index below 100 for a stack the mode can
     * target and 110 + index for any other. Callers test < 100 for targets: index 3 on the wrong
     * side gives 113.
     */
    private static short stackAt(int mode, int x, int y) {
        for (short idx = 0; idx <= stackOrder.length - 1; idx++) {
            if (x == stackCells[idx * 2] && y == stackCells[idx * 2 + 1] && stacks[idx * 2 + 1] > 0) {
                // Mode -1 matches any unit, mode 0 only units from listSize(0) onward, and a
                // mode equal to metEntity only units before it.
                if (mode == -1 || (mode == 0 && idx >= listSize(0)) ||
                        (mode == metEntity && idx < listSize(0))) {
                    return idx;
                } else {
                    return (short) (110 + idx);
                }
            }
        }

        return 100;
    }

    /**
     * Mode 0 is a melee hit, 1 a ranged shot, 2 a counterattack or adjacent shot at half attack, 3
     * a melee hit on a ranged stack at half defence.
     */
    private static void applyAttack(short attacker, short target, int mode) {
        short type = stacks[attacker * 2];
        // Strength is stored as unit count times the per-unit value at offset 2, as setUpBattle
        // sets it, so this division gives back the number of units in the stack, truncated.
        int count = stacks[attacker * 2 + 1] / unitTypes[type * recordSize + 2];
        int attack = (unitAttack(type) / (mode == 2 ? 2 : 1));
        int defense = (unitDefence(stacks[target * 2]) / (mode == 3 ? 2 : 1));
        // 10 units, attack 4 and defence 2 give 10 * 4 * (24 - 2) / (12 + 4) = 55.
        int damage = (count * attack * (6 * attack - defense)) / (3 * attack + 2 * defense);
        // A result below 2, which includes negative results when defence exceeds six times attack,
        // is replaced by count + 2.
        stacks[target * 2 + 1] -= damage < 2 ? count + 2 : damage;

        // Type 0 regains half the damage it deals as hit points.
        if (type == 0) {
            stacks[attacker * 2 + 1] += damage / 2;
        }

        // Only melee hits leave a target that checkBattleEnd lets strike back.
        if (mode == 0 || mode == 3) {
            targetStack = target;
        } else {
            targetStack = 100;
        }

        // Starts the hit animation on the target, drawn by drawBattle for 6 frames.
        hitFrame = 1;
        hitStack = target;
        playSound((byte) 1);
    }

    private static void collectLevelEntities() {
        // Collect the indexes of the entries that belong to the current level
        levelEntities = new short[100];
        // Slot 0 is always the hero. The 100 slot buffer limits a level to 99 other entities, and
        // it is trimmed to the count found.
        levelEntities[0] = 0;
        int count = 1; int idx;

        for (idx = 1; idx < entities.length / 4; idx++) {
            if (entities[idx * 4 + 1] >> 10 == currentLevel) {
                levelEntities[count] = (short) idx;
                count++;
            }
        }

        levelEntities = resizeShorts(levelEntities, count);
        turnOrder = new short[count];
        // turnOrder keeps collection order, while levelEntities is later sorted by row for
        // drawing.
        System.arraycopy(levelEntities, 0, turnOrder, 0, count);
    }

    /**
     * Defence skill plus one for each of item kinds 12, 13 and 22 in list 1.
     */
    private static byte totalDefence() {
        int count = 0;

        if (findInList(12, 1) != -1) {
            count++;
        }

        if (findInList(13, 1) != -1) {
            count++;
        }

        if (findInList(22, 1) != -1) {
            count++;
        }

        return (byte) (defenceSkill + count);
    }

    private static byte totalLeadership() {
        // Kind 23 in list 1 adds one leadership point.
        return (byte) (leadership + (findInList(23, 1) != -1 ? 1 : 0));
    }

    /**
     * Builds the battle: the army's stacks first, from list 0, then count generated enemy stacks,
     * their positions, bonuses and up to three obstacles.
     */
    private static void setUpBattle(int ambush, int mainType, int bonusRange, int strength) {
        int count;
        // Generate types
        byte[] types = new byte[count = 1 + (metEntity == 282 ? 4 : randomInt(4))];
        short[] strengths = new short[count];
        types[0] = (byte) mainType;
        int sameCount = 1;
        int k;

        for (k = 1; k < types.length; k++) {
            // Secondary types lie up to mainType % 5 below mainType: mainType 7 gives 5 to 7.
            types[k] = (byte) (mainType - randomInt(mainType % 5));

            if (types[k] == mainType) {
                sameCount++;
            }
        }

        // Example: baseValue 30 at difficulty 1 gives 30*2/3 = 20, so total = 200; entity 282
        // triples it.
        int total = 10 * (difficulty == 0 ? strength / 2 : (difficulty == 1 ? strength * 2 / 3 : strength)) *
                (metEntity == 282 ? 3 : 1);

        // Groups of the main type share the total, and the others share half of it: total 200 with
        // three groups, one of the main type, gives 200, 50 and 50.
        for (k = 0; k < count; k++) {
            if (types[k] == mainType) {
                strengths[k] = (short) (total / sameCount);
            } else {
                strengths[k] = (short) (total / (2 * (count - sameCount)));
            }
        }

        typeAttackBonus = new byte[10];
        typeDefenceBonus = new byte[10];

        // Types 0 to 4 get random bonuses for this battle; types 5 to 9 get the hero's attack
        // skill and defence.
        for (k = 0; k < typeAttackBonus.length; k++) {
            if (k < 5) {
                typeAttackBonus[k] = (byte) randomInt(bonusRange / 2);
                typeDefenceBonus[k] = (byte) randomInt(bonusRange);
            } else {
                typeAttackBonus[k] = attackSkill;
                typeDefenceBonus[k] = totalDefence();
            }
        }

        // The first listSize(0) slots are the side read from listPool, and the generated
        // groups follow.
        stackOrder = new short[listSize(0) + count];
        struckBack = new byte[stackOrder.length];
        stackCells = new byte[stackOrder.length * 2];
        stacks = new short[stackOrder.length * 2];
        obstacles = new byte[8];

        for (k = 0; k <= stackOrder.length - 1; k++) {
            stackOrder[k] = (byte) k;

            // Normally the army stands in column 0 on rows 1, 2 and so on. An ambush puts it two
            // wide in the middle: stack 0 at (2, 3), 1 at (3, 3) and 2 at (2, 4).
            if (k < listSize(0)) {
                // Set location
                if (ambush == 0) {
                    stackCells[k * 2] = 0;
                    stackCells[k * 2 + 1] = (byte) (k + 1);
                } else {
                    stackCells[k * 2] = (byte) (2 + k % 2);
                    stackCells[k * 2 + 1] = (byte) (3 + k / 2);
                }

                // Set type and strength
                short type = listPool[k * 2 + listStart(0)];
                stacks[k * 2] = type;
                // Hit points are the unit count times the type's hit points per unit.
                stacks[k * 2 + 1] = (short) (listPool[k * 2 + 1 + listStart(0)] * unitTypes[type * recordSize + 2]);
            } else {
                if (ambush == 0) {
                    stackCells[k * 2] = 6;
                    stackCells[k * 2 + 1] = (byte) (k - listSize(0) + 1);
                } else {
                    short px, py;

                    // cellCost sees the stacks placed so far as blocked; slots not yet filled
                    // still have 0 hit points and do not block.
                    do {
                        px = (short) randomInt(6);
                        py = (short) (2 + randomInt(5));
                    } while (cellCost(px, py) == 0);

                    stackCells[k * 2] = (byte) px;
                    stackCells[k * 2 + 1] = (byte) py;
                }

                // Set type and strength
                stacks[k * 2] = types[k - listSize(0)];
                stacks[k * 2 + 1] = strengths[k - listSize(0)];
            }
        }

        // Place up to three obstacles on free cells
        for (k = 0; k < 3; k++) {
            // A drawn cell that is taken leaves the pair at (0, 0), which redrawPage does not
            // draw. Pair 3 stays free for the obstacle spell.
            int col = 1 + randomInt(4);
            int row = 1 + randomInt(5);
            if (cellCost(col, row) != 0) {
                obstacles[k * 2] = (byte) col;
                obstacles[k * 2 + 1] = (byte) row;
            }
        }
    }

    /**
     * Fills costGrid with the acting stack's reach: 100 for cells it can enter or attack, 0
     * elsewhere and -100 on row 0.
     */
    private static void buildReachGrid() {
        battleDirty = true;
        costGrid = buildBattleCostGrid();
        byte startX = stackCells[currentStack * 2];
        byte startY = stackCells[currentStack * 2 + 1];
        // Start and target are the same cell, so the flood covers all reachable cells, with the
        // own cell at distance 1.
        floodFill(costGrid, startX, startY, startX, startY, true);
        // Half the type's fifth byte is the move range in cells.
        int range = unitTypes[stacks[currentStack * 2] * recordSize + 4] >> 1;
        for (byte y = 0; y < costGrid[0].length; y++) {
            for (byte x = 0; x < costGrid.length; x++) {
                // Distance d is d - 1 steps, so range 2 keeps distances 1 to 3. Enemy cells marked
                // negative within that reach become 100, so they count as attackable.
                if (costGrid[x][y] > 0 && costGrid[x][y] <= range + 1) {
                    costGrid[x][y] = cellCost(x, y);
                } else if (costGrid[x][y] < 0 && costGrid[x][y] >= -(range + 1)) {
                    costGrid[x][y] = 100;
                } else if (costGrid[x][y] != -100) {
                    costGrid[x][y] = 0;
                }
            }
        }
    }

    /**
     * With moveStep 4, 10 moves toward 24 as 14, 18, 22 and then 24, never past the target.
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
        // Every screen from 0 up first shows the page image when it must redraw; the screens then
        // draw on top of it.
        if (screenState >= 0 && needsRedraw) {
            drawMap();
        }

        switch (screenState) {
            case -1:
                drawLevelChange();
                break;

            case -2:
                drawIntro();
                break;

            case 0:
                drawWorldMap(screenGraphics);
                break;

            case 1:
                drawMainMenu();
                drawCursor();
                break;

            case 2:
                // Grid of list 1; screens 17 and 18 show lists 0 and 2 the same way.
                drawGrid(screenGraphics, 355, copyRange(listPool, listStart(1), listSize(1), 2),
                        itemKinds, (byte) 4);
                break;

            case 3:
                drawMap();
                drawLists(screenGraphics, leftList, rightList, leftListId);
                drawCursor();
                break;

            case 4:
                // Two pages of stats; a change in selection forces a redraw.
                if (cycleSelection(2, null)) {
                    needsRedraw = true;
                }

                if (!needsRedraw) {
                    break;
                }

                drawMap();
                drawHud(screenGraphics, 331, 0, 307);
                drawNode(screenGraphics, (short) 0, (short) -1, 0);
                drawLabel(screenGraphics, 329, labelRects, 2, 0);

                // heroName starts as an empty array, not null, so this text is drawn unless the
                // field is set to null.
                if (heroName != null) {
                    drawText(screenGraphics, heroName, labelRects, 3, 0);
                }

                drawLabel(screenGraphics, 360, labelRects, 4, 0);
                // Level bands of five levels choose one of three titles, the last from level 10
                // on.
                drawLabel(screenGraphics, 362 + (heroLevel / 5 < 3 ? heroLevel / 5 : 2), labelRects, 5, 0);

                if (selection == 0) {
                    drawLabel(screenGraphics, 365, labelRects, 6, 0);
                    drawText(screenGraphics, toDigits(experience), labelRects, 7, 0);
                    drawLabel(screenGraphics, 359, labelRects, 8, 0);
                    drawText(screenGraphics, toDigits(nextLevelCost), labelRects, 9, 0);
                    drawLabel(screenGraphics, 353, labelRects, 10, 0);
                    drawText(screenGraphics, toDigits(heroLevel), labelRects, 11, 0);
                    drawLabel(screenGraphics, 366, labelRects, 12, 0);
                    drawText(screenGraphics, digitsWithBonus(entities[2] & 31, entityMoves((short) 0)), labelRects, 13, 0);
                } else {
                    drawLabel(screenGraphics, 367, labelRects, 6, 0);
                    drawText(screenGraphics, digitsWithBonus(leadership, totalLeadership()), labelRects, 7, 0);
                    drawLabel(screenGraphics, 368, labelRects, 8, 0);
                    drawText(screenGraphics, toDigits(attackSkill), labelRects, 9, 0);
                    drawLabel(screenGraphics, 369, labelRects, 10, 0);
                    drawText(screenGraphics, digitsWithBonus(defenceSkill, totalDefence()), labelRects, 11, 0);
                    drawLabel(screenGraphics, 333, labelRects, 12, 0);
                    drawText(screenGraphics, toDigits(magicSkill), labelRects, 13, 0);
                }

                // Render scrollbar
                int span = (scrollTracks[3] - scrollTracks[1] - 1) * tileHeight / 2;
                drawScrollBar(screenGraphics, (scrollTracks[1] + 1) * tileHeight + selection * span, span,
                        scrollTracks[0] * tileWidth);

                needsRedraw = false;
                break;

            case 5:
                switch (keyAction) {
                    case UP:
                    case DOWN:
                        quantityButton = quantityButton > 0 ? (byte) 0 : (byte) 1;
                        break;
                }

                // Clearing the key every frame makes one press toggle quantityButton only once.
                keyAction = 0;

                if (needsRedraw) {
                    if (tradeSide == 0) {
                        drawHud(pageGraphics, 303, 307, 303);
                        drawNode(pageGraphics, itemKinds[leftList[tradeIndex * 2] * 4],
                                leftList[tradeIndex * 2 + 1], 0);
                    } else {
                        drawHud(pageGraphics, 304, 307, 304);
                        drawNode(pageGraphics, itemKinds[rightList[tradeIndex * 2] * 4],
                                rightList[tradeIndex * 2 + 1], 0);
                    }

                    drawLabel(pageGraphics, 326, labelRects, 4, 0);
                    drawLabel(pageGraphics, 327, labelRects, 2, 4);
                    drawLabel(pageGraphics, 328, labelRects, 3, 4);

                    if (tradeSide == 0) {
                        // An item moved from the left list is valued at 4/5 of the right list's
                        // price: a price byte of 10 gives 64 against 80.
                        unitPrice = (short) (itemKinds[leftList[tradeIndex * 2] * 4 + 3] * 8 * 4 / 5);
                    } else {
                        unitPrice = (short) (itemKinds[rightList[tradeIndex * 2] * 4 + 3] * 8);
                    }

                    needsRedraw = false;
                }

                drawMap();
                drawText(screenGraphics, toDigits(unitPrice), labelRects, 2, 6);
                drawText(screenGraphics, toDigits(totalPrice), labelRects, 3, 6);
                drawText(screenGraphics, toDigits(quantity), labelRects, 5, 0);
                // infoName was set by drawLists for the chosen entry.
                drawText(screenGraphics, infoName, 64, 17, 1, activeClipRect);

                cursorCol = rectRight(cellRects, quantityButton);
                cursorRow = rectBottom(cellRects, quantityButton);
                // This screen is entered through a paused frame; clearing paused lets drawCursor
                // draw.
                paused = false;
                drawCursor();
                break;

            case 6:
                drawBattle(screenGraphics);
                break;

            case 7:
            case 11:
                // The message is drawn again only on redraw or a key, and drawScrollText moves
                // textScroll by the key.
                if (needsRedraw || keyAction != 0) {
                    drawMap();
                    drawHud(screenGraphics, 358, 0, 0);
                    drawLabel(screenGraphics, 310, itemRects, 0, 0);
                    // The cursor points at the middle of the single button.
                    cursorCol = (rectLeft(itemRects, 0) + rectRight(itemRects, 0) + 1) / 2 + 2;
                    cursorRow = rectBottom(itemRects, 0);
                    drawCursor();

                    // While messageInBuffer is set the menu reads textBuffer instead of texts.
                    if (messageInBuffer) {
                        textScroll = drawScrollText(screenGraphics, textBuffer, textLines, textScroll,
                                computeRect(labelRects, 1), 5, true);
                    } else {
                        textScroll = drawScrollText(screenGraphics, texts, textLines, textScroll,
                                computeRect(labelRects, 1), 5, true);
                    }

                    needsRedraw = false;
                    keyAction = 0;
                }
                break;

            case 8:
                drawHud(screenGraphics, 299, 0, 305);
                drawScrollText(screenGraphics, texts, textLines, (short) 0, computeRect(labelRects, 1), 5, false);
                break;

            case 9:
                if (needsRedraw) {
                    // The HUD goes into pageImage once; drawMap then copies it each time the text
                    // moves.
                    drawHud(pageGraphics, 298, 0, 305);
                }

                if (needsRedraw || keyAction != 0) {
                    drawMap();
                    textScroll = drawScrollText(screenGraphics, texts, textLines, textScroll,
                            computeRect(labelRects, 1), 0, true);

                    needsRedraw = false;
                    keyAction = 0;
                }
                break;

            case 10:
                drawOptions();
                drawMap();
                drawCursor();
                break;

            case 12:
                drawNameEntry(screenGraphics);
                break;

            case 13:
                cycleSelection(itemRects.length / 4, itemRects);
                drawLabel(screenGraphics, 342, itemRects, 0, 0);
                drawLabel(screenGraphics, 334, itemRects, 1, 0);
                drawLabel(screenGraphics, 335, itemRects, 2, 0);
                drawCursorMarks();
                drawSoftKeys(screenGraphics, 0, 305);
                drawCursor();
                break;

            case 14:
                drawDialogue();
                break;

            case 15:
                cycleSelection(itemRects.length / 4, itemRects);
                drawLabel(screenGraphics, 347, itemRects, 0, 0);
                drawLabel(screenGraphics, 348, itemRects, 1, 0);
                drawLabel(screenGraphics, 333, itemRects, 2, 0);
                drawLabel(screenGraphics, 354, itemRects, 3, 0);
                drawLabel(screenGraphics, 350, itemRects, 4, 0);
                drawLabel(screenGraphics, 349, itemRects, 5, 0);
                drawLabel(screenGraphics, 308, itemRects, 6, 0);
                drawCursorMarks();
                drawCursor();
                break;

            case 16:
                if (needsRedraw) {
                    drawHud(pageGraphics, 342, 0, 307);
                    drawNode(pageGraphics, infoIcon, infoCount, 0);
                    drawLabel(pageGraphics, infoName, labelRects, 2, 0);
                }

                drawMap();

                // Later frames clip to halfClip, which keeps the header and soft key rows.
                if (needsRedraw) {
                    needsRedraw = false;
                    activeClipRect = halfClip;
                }

                // The same box holds both columns: labels aligned left and values from textBuffer
                // aligned right.
                int[] rect = computeRect(labelRects, 3);
                textScroll = drawScrollText(screenGraphics, texts, textLines, textScroll, rect, 0, true);
                // The second menu uses the textScroll just returned by the first, so both stay on
                // the same entry.
                drawScrollText(screenGraphics, textBuffer, detailLines, textScroll, rect, 2, false);
                break;

            case 17:
                drawGrid(screenGraphics, 354,
                         copyRange(listPool, listStart(0), listSize(0), 2), unitTypes, recordSize);

                // On the army screen the unit under the cursor is described next to the grid.
                byte slot;
                // Skips the detail view when the computed slot lies past the last unit read from
                // listPool.
                if ((slot = (byte) (gridColumns * (gridRow + listScroll) + gridCol)) > listSize(0) - 1) {
                    break;
                }

                // Points at the type/count pair of that slot in listPool.
                selectedEntry = (short) (slot * 2 + listStart(0));
                showUnitInfo(listPool[selectedEntry], listPool[selectedEntry + 1],
                        attackSkill, totalDefence());
                drawScrollText(screenGraphics, textBuffer, detailLines, textScroll, computeRect(labelRects, 2), 2, false);
                drawScrollText(screenGraphics, texts, textLines, textScroll, computeRect(labelRects, 2), 0, false);
                break;

            case 18:
                drawGrid(screenGraphics, 333, copyRange(listPool, listStart(2), listSize(2), 2),
                        itemKinds, (byte) 4);
                break;

            case 19:
                cycleSelection(itemRects.length / 4, itemRects);
                // The labels depend on the screen that opened this menu.
                drawLabel(screenGraphics, returnState == 17 ? 346 : 342, itemRects, 0, 0);
                drawLabel(screenGraphics, (returnState == 18 && spellbookReturn == 6) ? 357 :
                        (returnState == 17 ? 345 : 343), itemRects, 1, 0);
                drawLabel(screenGraphics, 344, itemRects, 2, 0);
                drawCursorMarks();
                drawCursor();
                break;

            case 20:
                cycleSelection(itemRects.length / 4, itemRects);
                drawLabel(screenGraphics, 351, itemRects, 0, 0);
                drawLabel(screenGraphics, 295, itemRects, 1, 0);
                drawLabel(screenGraphics, 352, itemRects, 2, 0);
                drawCursorMarks();
                drawSoftKeys(screenGraphics, 0, 300);
                drawCursor();
                break;

            case 21:
                drawHud(screenGraphics, 350, 0, 307);
                textScroll = drawScrollText(screenGraphics, textBuffer, detailLines, textScroll, computeRect(labelRects, 1), 0, true);
                break;

            case 22:
                if (needsRedraw) {
                    // The background is cleared first, because the two tab captions are drawn
                    // straight to the screen.
                    applyClip(screenGraphics, clipRect);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 128, 128);
                    drawMap();
                    drawHud(screenGraphics, 358, 0, 0);
                    drawLabel(screenGraphics, 315, itemRects, 0, 0);
                    drawLabel(screenGraphics, 316, itemRects, 1, 0);
                }

                if (needsRedraw || keyAction != 0) {
                    switch (keyAction) {
                        case LEFT:
                        case RIGHT:
                            selection = selection == 0 ? 1 : 0;
                            break;
                    }
                }

                // Draw tab
                cursorCol = (rectLeft(itemRects, selection) + rectRight(itemRects, selection) + 1) / 2 + 1;
                cursorRow = rectBottom(itemRects, selection);
                drawCursor();
                textScroll = drawScrollText(screenGraphics, texts, textLines, textScroll, computeRect(labelRects, 1), 5, true);
                // The key is cleared every frame, so each press of LEFT or RIGHT switches the tab
                // once.
                keyAction = 0;
                break;

            case 23:
                cycleSelection(itemRects.length / 4, itemRects);

                if (needsRedraw) {
                    drawHud(screenGraphics, 312, 312, 0);

                    drawLabel(screenGraphics, 361, labelRects, 2, 0);
                    drawLabel(screenGraphics, 367, labelRects, 3, 0);
                    drawLabel(screenGraphics, 368, labelRects, 4, 0);
                    drawLabel(screenGraphics, 369, labelRects, 5, 0);
                    drawLabel(screenGraphics, 333, labelRects, 6, 0);
                    // Values with a bonus show both numbers.
                    drawText(screenGraphics, digitsWithBonus(leadership, totalLeadership()), itemRects, 0, 0);
                    drawText(screenGraphics, toDigits(attackSkill), itemRects, 1, 0);
                    drawText(screenGraphics, digitsWithBonus(defenceSkill, totalDefence()), itemRects, 2, 0);
                    drawText(screenGraphics, toDigits(magicSkill), itemRects, 3, 0);
                }

                // Leave this screen 500 ms after the start time was set
                if (startTime != 0 && System.currentTimeMillis() - startTime > 500) {
                    nextState = 0;
                }

                // Leave this screen at once above level 19 when no start time is set
                if (heroLevel > 19 && startTime == 0) {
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
        // frameRects[106] is byte 2 of frame 26's record, the width of the cursor frame drawCursor
        // uses. Both marks are drawn on the bottom row.
        drawTileImage(screenGraphics,  (short) 2,  (short) 3, (cursorCol + 1) * tileWidth -
                frameRects[106] + boardLeft, 128 - tileHeight);
        drawTileImage(screenGraphics, (short) 2,  (short) 3, cursorCol * tileWidth -
                frameRects[106] + boardLeft, 128 - tileHeight);
    }

    // Decimal digits of a non-negative value, most significant first.
    private static byte[] toDigits(int value) {
        // Up to 7 digits. 305 collects 5, 0 and 3 and reverses them to 3, 0, 5; 0 gives one zero
        // byte. The digit values serve as font character codes.
        byte[] digits = new byte[7];
        int count = 0;
        int place = 1;
        while (place <= value) {
            digits[count++] = (byte) (value % (place * 10) / place);
            place *= 10;
        }

        byte[] result = new byte[value == 0 ? 1 : count];
        for (int i = 0; i < count; i++) {
            result[i] = digits[count - i - 1];
        }
        return result;
    }

    // Splash screens; the second one shows a progress bar until loading completes.
    private static void drawIntro() {
        // During loading the splash is drawn over a filled background with a progress bar.
        if (loadStep >= 0) {
            screenGraphics.setColor(2434341);
            screenGraphics.fillRect(0, 0, 128, 128);
        }

        drawImageAnchored(screenGraphics, introStage, 64, 64 - loadImage(introStage).getHeight() / 2, 1, activeClipRect);
        if (loadStep >= 0) {
            screenGraphics.setClip(9, 112, 111, 7);
            screenGraphics.setColor(-1);
            screenGraphics.drawRect(9, 112, 109, 6);
            screenGraphics.setColor(6516156);
            // The bar grows 9 pixels per loading step, reaching 108 at step 12.
            screenGraphics.fillRect(10, 113, 9 * loadStep, 5);
        }

        // The first splash stays 3 seconds, and then loading starts under the second one.
        if (System.currentTimeMillis() - startTime >= 3000 && introStage == 1) {
            clearImage(1);
            introStage = 2;
            loadStep = 0;
        }

        // Step 12 means loading is done, and the main menu follows.
        if (loadStep >= 12) {
            startTime = 0;
            clearImage(2);
            nextState = 1;
        }

    }

    /**
     * Draws the level change box for one frame and requests state 0, whose applyState pass first
     * runs returnHiddenEntities for the new level.
     */
    private static void drawLevelChange() {
        applyClip(screenGraphics, activeClipRect);
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(8, 16, 112, 96);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(10, 18, 108, 92);
        drawText(screenGraphics, 268, 64, 64, 5, clipRect);
        nextState = 0;
        // A resume target does not carry over to another level.
        resumeX = -1;
        resumeY = -1;
    }

    private static final void drawMap() {
        applyClip(screenGraphics, activeClipRect);
        // The scroll is the camera's remainder within one tile plus whole tiles from
        // ringCol/ringRow. For example, cameraX 21 with 8-pixel tiles and ringCol 2 gives 5 + 16 =
        // 21.
        int offsetX = cameraX % tileWidth + ringCol * tileWidth;
        // boardTop is subtracted, so the page shows below the header.
        int offsetY = cameraY % tileHeight + ringRow * tileHeight - boardTop;

        switch (screenState) {
            case 0:
                // The page is a ring buffer whose slots wrap, so the three extra copies fill in
                // the slots past the wrap point.
                screenGraphics.drawImage(pageImage, -offsetX, -offsetY, 0);
                // Maps larger than the screen are drawn as four wrapped copies.
                if (mapWidth * tileWidth > 128 || mapHeight * tileHeight > 128) {
                    screenGraphics.drawImage(pageImage, pageImage.getWidth() - offsetX, -offsetY, 0);
                    screenGraphics.drawImage(pageImage, -offsetX, pageImage.getHeight() - offsetY, 0);
                    screenGraphics.drawImage(pageImage, pageImage.getWidth() - offsetX, pageImage.getHeight() - offsetY, 0);
                }
                break;
            case 6:
                screenGraphics.clipRect(0, 8, 128, 112);
                // In battle the page always starts 8 pixels down, below the header.
                offsetY = cameraY % tileHeight + ringRow * tileHeight - 8;
                screenGraphics.drawImage(pageImage, -offsetX, -offsetY, 0);
                break;
            default:
                screenGraphics.clipRect(boardLeft, boardTop, mapWidth * tileWidth, mapHeight * tileHeight);
                screenGraphics.drawImage(pageImage, boardLeft, boardTop, 0);
        }
    }

    private static void drawCursor() {
        if (paused) {
            return;
        }
        int col = cursorCol;
        int row = cursorRow;
        int cursorX;
        int cursorY;
        // On the map, options and quantity screens the cursor sits on a tile's centre and is
        // hidden while moving; in battle it uses the hex cell's centre.
        if (screenState == 10 || screenState == 5 || screenState == 0) {
            cursorX = col * tileWidth + tileWidth / 2;
            cursorY = row * tileHeight + tileHeight / 2;
            if (animating || cameraMoving) {
                return;
            }
        } else if (screenState == 6) {
            cursorX = cellX(col, row) + cellSize / 2;
            cursorY = cellY(row) + cellHeight / 2;
        } else {
            cursorX = col * tileWidth + tileWidth / 2 - getFrameWidth(26) + 3;
            cursorY = row * tileHeight - tileHeight / 2 + 2;
        }

        // A pending spell or a marked army entry shows frame 24, and an acting ranged stack frame
        // 88.
        if ((screenState == 17 && action != -1) || (screenState == 6 && spellPending)) {
            drawFrame(screenGraphics, 24, (cursorX + boardLeft), (cursorY - 7 + boardTop), 1, activeClipRect);
        } else if (screenState == 6 && isRanged(stacks[currentStack * 2])) {
            drawFrame(screenGraphics, 88, (cursorX + boardLeft), (cursorY + boardTop), 1, activeClipRect);
        } else {
            drawFrame(screenGraphics, 26, (cursorX + boardLeft), (cursorY + boardTop), 0, activeClipRect);
        }
    }

    private static void drawActor(Graphics g, short actor) {
        int x = -cameraX + tileWidth / 2;
        int y = -cameraY + tileHeight + boardTop;
        int frame = entities[actor * 4 + 3];
        // stepPath is driven from here, once per frame, for the entity whose turn it is.
        if (actor == turnOrder[actorIndex]) {
            stepPath(actor);
        }

        if (animating && actor == turnOrder[actorIndex]) {
            x += actorX;
            y += actorY;
            // The hero's walk cycle shows frame, frame + 1 at counts 2 and 3 and frame + 2 at
            // counts 6 and 7.
            if (animating && actor == 0) {
                walkFrame++;
                if (walkFrame > 7) {
                    walkFrame = 0;
                }
                if (walkFrame == 2 || walkFrame == 3) {
                    frame++;
                }
                if (walkFrame == 6 || walkFrame == 7) {
                    frame += 2;
                }
            }
        } else {
            x += entityX(actor) * tileWidth;
            y += entityY(actor) * tileHeight;
        }
        // Frame -1 means the entity has no graphic; off-screen entities are skipped.
        if (frame == -1 || x <= -tileWidth || y <= -tileHeight || x >= 128 || y >= 128) {
            return;
        } else {
            drawAnimation(g, frame, x, y, 0, activeClipRect);
        }
    }


    private static void selectNextActor() {
        // Wraps past the end of levelEntities back to 0, the hero.
        actorIndex++;
        if (actorIndex >= levelEntities.length) {
            actorIndex = 0;
        }

        short entity;
        // Only entries with non-zero moves that appear in levelEntities are selected. At least one
        // must qualify, or the recursion does not end.
        if (entityMoves(entity = turnOrder[actorIndex]) != 0 && containsShort(entity, levelEntities)) {
            actorX = (short) (entityX(entity) * tileWidth);
            actorY = (short) (entityY(entity) * tileHeight);
            stepsTaken = 0;
            animating = false;
            cameraMoving = false;
            if (entity == 0) {
                // The hero's turn brings the map screen back, resetting its state.
                nextState = 0;
            }
        } else {
            selectNextActor();
        }
    }

    private static void selectNextStack() {
        currentStack++;
        // A new round clears the counterattack flags and allows casting again.
        if (currentStack >= stackOrder.length) {
            // Wrapping past the last stack starts a new round with all struckBack flags back at 0.
            struckBack = new byte[stackOrder.length];
            canCast = true;
            currentStack = 0;
        }

        // At least one stack must have hp above 0, or this recursion does not end. The skipped
        // stack loses one turn and is then released.
        if (stacks[currentStack * 2 + 1] <= 0) {
            selectNextStack();
            return;
        }
        if (skippedStack == currentStack) {
            skippedStack = -1;
            selectNextStack();
            return;
        }
        // Side-0 stacks act through actor 0 and all others through metEntity.
        actorIndex = currentStack < listSize(0) ? (short) 0 : metEntity;
        // The cursor and the animation start move to the new stack's cell.
        cursorCol = stackCells[currentStack * 2];
        cursorRow = stackCells[currentStack * 2 + 1];
        stackX = (short) cellX(cursorCol, cursorRow);
        stackY = (short) cellY(cursorRow);

        // Drawing order is sorted again, because stacks may have moved.
        sortStacksByRow();

        awaitingOrder = true;
    }

    private static void drawStacks(Graphics g, boolean drawCurrent, int[] clip) {
        for (int i = 0; i <= stackOrder.length - 1; i++) {
            short stack = stackOrder[i];
            if (stacks[stack * 2 + 1] > 0) {
                byte unitHp = unitTypes[stacks[stack * 2] * recordSize + 2];
                byte anim = unitTypes[stacks[stack * 2] * recordSize];
                // Stacks below listSize(0) are side 0, the army, and the rest are side 1.
                // checkBattleEnd and selectNextStack split them the same way.
                int side = stack < listSize(0) ? 0 : 1;
                if (stack == currentStack) {
                    if (drawCurrent) {
                        // The count shown is hit points divided by the hit points per unit, rounded
                        // up. For example, 25 hp with 10 per unit gives (25 + 9) / 10 = 3.
                        drawStack(g, anim + (stacks[stack * 2] == 0 ? 1 - randomInt(1) : 0), stackX + cellSize / 2, stackY + cellHeight, (stacks[stack * 2 + 1] + unitHp - 1) / unitHp, side, true, clip);
                    }
                } else {
                    // Other stacks are drawn at their cell, with the count label above.
                    drawStack(g, anim, cellX(stackCells[stack * 2], stackCells[stack * 2 + 1]) + cellSize / 2, cellY(stackCells[stack * 2 + 1]) + cellHeight, (stacks[stack * 2 + 1] + unitHp - 1) / unitHp, side, false, clip);
                }
            }
        }
    }

    private static void drawStack(Graphics g, int anim, int x, int y, int count, int side, boolean highlight, int[] clip) {
        drawAnimation(g, anim, x, y - 6, side, clip);
        if (highlight) {
            applyClip(g, clip);
            g.setColor(130816);
            // A green arc under the acting stack.
            g.drawArc(x - 10, y - 6 - 6, 21, 6, 120, 300);
        }
        if (!animating) {
            byte[] digits = toDigits(count);
            applyClip(g, clip);
            // The count label sits left of army stacks and right of enemy stacks.
            int lx = x - (side == 0 ? 5 : -4);
            y -= 25;
            // A leading 1 is 4 pixels wide and other digits 5.
            int textWidth = 1 + (digits[0] == 1 ? 4 : 5) * digits.length;
            // Keep the label inside the right screen edge.
            int lxOffset = lx + textWidth + 1 > 128 ? 128 - lx - textWidth - 1 : 0;
            g.clipRect(lx - 1 + lxOffset, y - 7, textWidth + 2, 7);
            // The label colour marks the acting stack, enemies and army stacks.
            g.setColor(highlight ? 8261648 : (side == 1 ? 0 : 1317518));
            g.fillRect(lx - 1 + lxOffset, y - 7, textWidth + 2, 7);
            drawTextLine(g, digits, 0, digits.length, lx + lxOffset, y, 8, clip);
        }
    }

    // Checks whether one side has been wiped out; otherwise completes a pending attack and passes the turn on.
    private static void checkBattleEnd() {
        short playerStacks;
        // No army stacks at all also ends the game, with message 275, returning to the main menu.
        if ((playerStacks = listSize(0)) == 0) {
            // With no side-0 stacks, the game-over message is queued at once.
            extraMenuItems = (byte) (recordStoreExists("G") ? 1 : 0);
            queueMessage(275, (short) 1, (byte) 3);
            return;
        }
        // Any dead stack triggers a check of its whole side; army indices are below listSize(0).
        for (int i = 0; i < stackOrder.length; i++) {
            if (stacks[i * 2 + 1] <= 0) {
                boolean allDefeated = true;
                if (i < playerStacks) {
                    for (int j = 0; j < playerStacks; j++) {
                        if (stacks[j * 2 + 1] > 0) {
                            allDefeated = false;
                        }
                    }
                    if (allDefeated) {
                        extraMenuItems = (byte) (recordStoreExists("G") ? 1 : 0);
                        battleDirty = true;
                        queueMessage(275, (short) 1, (byte) 3);
                        return;
                    }
                } else {
                    for (int j = playerStacks; j <= stackOrder.length - 1; j++) {
                        if (stacks[j * 2 + 1] > 0) {
                            allDefeated = false;
                        }
                    }
                    if (allDefeated) {
                        // collectLosses(1) writes the survivors back to list 0 and returns the
                        // (type, count) pairs lost, which the result text lists.
                        byte[] reward = collectLosses(1);
                        // Entity 282 ends with message 273 instead of removing the entity and
                        // paying out.
                        if (metEntity == 282) {
                            extraMenuItems = (byte) (recordStoreExists("G") ? 1 : 0);
                            queueMessage(273, (short) 1, (byte) 2);
                            return;
                        }
                        // Removing metEntity from levelEntities means selectNextActor will skip it
                        // from now on.
                        for (int j = 0; j < levelEntities.length; j++) {
                            if (levelEntities[j] == metEntity) {
                                levelEntities[j] = -1;
                            }
                        }
                        removeEntity(metEntity);
                        // The reward level is bits 5-7 of word 0. For a word of 96, the level is 3,
                        // which adds 60 experience and 400 gold.
                        experience += 15 * ((entities[metEntity * 4] >> 5 & 7) + 1);
                        gold += 100 * ((entities[metEntity * 4] >> 5 & 7) + 1);
                        // The map turn resumes with the entity that was acting before the battle.
                        actorIndex = actorBeforeBattle;
                        paused = true;
                        if (actorIndex != 0) {
                            selectNextActor();
                        }
                        // Merge reward entries of the same kind into (kind, amount) pairs.
                        short[] drops = new short[0];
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
                                // Appends a new (type, count) pair.
                                drops = insertShorts(drops, new short[]{reward[j * 2], reward[j * 2 + 1]}, drops.length, 1, 0);
                            }
                        }
                        // Text k spans textOffsets[k] up to textOffsets[k + 1], so textOffsets
                        // needs one entry past every index read.
                        textBuffer = copyRange(texts, textOffsets[274], 1, textOffsets[275] - textOffsets[274]);
                        if (drops.length == 0) {
                            // With no losses, only two marker bytes follow the result text.
                            textBuffer = insertBytes(textBuffer, new byte[]{(byte) -1, (byte) 0}, textBuffer.length, 1, 0);
                        } else {
                            for (int j = 0; j < drops.length / 2; j++) {
                                textBuffer = insertBytes(textBuffer, new byte[]{(byte) -2}, textBuffer.length, 1, 0);
                                // Byte 1 of a unit type record is its name text, as showUnitInfo
                                // uses it.
                                byte kind = unitTypes[drops[j * 2] * recordSize + 1];
                                textBuffer = insertBytes(textBuffer, copyRange(texts, textOffsets[kind], 1, textOffsets[kind + 1] - textOffsets[kind]), textBuffer.length, 1, 0);
                                textBuffer = insertBytes(textBuffer, new byte[]{(byte) -1, (byte) 120, (byte) -1}, textBuffer.length, 1, 0);
                                textBuffer = insertBytes(textBuffer, toDigits(drops[j * 2 + 1]), textBuffer.length, 1, 0);
                            }
                        }
                        // The result message returns to the map screen (0).
                        queueBufferMessage(textBuffer, (short) 0, (byte) 3);
                        return;
                    }
                }
            }
        }
        // A value of 100 in targetStack means no target is pending. A live target is hit at most
        // once per round, because struckBack is cleared when selectNextStack wraps.
        if (targetStack != 100 && !shooting && hitStack == -1) {
            // A living target that has not struck back this round counterattacks at half attack.
            if (stacks[targetStack * 2 + 1] > 0 && struckBack[targetStack] == 0) {
                struckBack[targetStack] = 2;
                applyAttack(targetStack, currentStack, 2);
            }
            // The sentinel is cleared before advancing, and the grid is rebuilt only after the
            // current stack has changed.
            targetStack = 100;
            selectNextStack();
            buildReachGrid();
        }
    }

    /**
     * Variant 0 marks hints, 1 reach and 2 the cursor and path. Variants 0 and 1 use animations 17
     * and 18 from level 2 on.
     */
    private static void drawHexMark(Graphics g, byte col, byte row, int x, int y, int variant) {
        int px = cellX(col, row) + x;
        int py = cellHeight + cellY(row) + y;
        drawAnimation(g, (currentLevel > 1 && variant != 2 ? 17 : 14) + variant, px, py, 0, clipRect);
    }

    /**
     * Every cell with a positive cost, 100 after buildReachGrid, gets a reach mark.
     */
    private static void drawReachMarks(Graphics g) {
        for (byte col = 0; col < costGrid.length; col++) {
            for (byte row = 0; row < costGrid[0].length; row++) {
                if (costGrid[col][row] > 0) {
                    drawHexMark(g, col, row, 0, 0, 1);
                }
            }
        }
    }

    private static final void drawPlannedPath(Graphics g) {
        // The planned path shows only while the hero waits for orders.
        if (animating || cameraMoving || actorIndex != 0) {
            return;
        }

        if (pathBuffer != null) {
            for (int i = 0; i <= pathBuffer.length / 2 - 1; i++) {
                // Steps within the moves left this turn are drawn in the base style.
                drawPathStep(g, pathBuffer, i, entityMoves(actorIndex) - stepsTaken, entityMoves(actorIndex));
            }
        }

        // findPath overwrote costGrid during planning, so it is rebuilt once the path is drawn.
        if (rebuildCosts) {
            rebuildCosts = false;
            costGrid = buildCostGrid(baseGrid);
        }
    }

    // Draws one step of the planned path; the last step also shows how many turns the path takes.
    private static void drawPathStep(Graphics g, byte[] path, int step, int reachable, int perTurn) {
        // Converts the step's tile to screen pixels around the tile's centre; steps off screen are
        // skipped.
        int x = pathBuffer[step * 2] * tileWidth - cameraX + tileWidth / 2;
        int y = pathBuffer[step * 2 + 1] * tileHeight - cameraY + boardTop + (tileHeight - 10) / 2;
        if (x < -tileWidth || y < -tileHeight || x > 128 || y > 128) {
            return;
        }

        // Steps still within this turn's remaining moves use the base frames. Later steps use the
        // set 5 frames on.
        int style = step < reachable ? 0 : 5;
        if (path.length / 2 - 1 == step) {
            drawFrame(g, 76 + style, x, y, 5, activeClipRect);
            g.setColor(0);
            applyClip(g, activeClipRect);
            // The turn count label is drawn only where it fits above the bottom bar.
            if (y < 106 - tileHeight + getLineSpacing()) {
                g.clipRect(x - 1, y + 6 + tileHeight - getLineSpacing(), 13, getLineSpacing());
                g.fillRect(x - 1, y + 6 + tileHeight - getLineSpacing(), 13, getLineSpacing());
                drawText(g, 341, x, y + 6 + tileHeight, 8, activeClipRect);
                // Turns are rounded up. For example, 7 steps with stepsTaken 2 and 4 per turn
                // give (7 + 2 + 3) / 4 = 3.
                byte[] turns = toDigits((pathBuffer.length / 2 + stepsTaken + perTurn - 1) / perTurn);
                drawTextLine(g, turns, 0, turns.length, x + tileWidth / 2, y + 6 + tileHeight, 8, activeClipRect);
            }
        } else {
            int frame = 0;
            int nextX = pathBuffer[step * 2 + 2] * tileWidth - cameraX + tileWidth / 2;
            int nextY = pathBuffer[step * 2 + 3] * tileHeight - cameraY + boardTop + (tileHeight - 10) / 2;
            // Arrow frames by direction: up, down, left, right; any other step gets frame 0.
            if (nextX == x && nextY < y) {
                frame = 73 + style;
            } else if (nextX == x && nextY > y) {
                frame = 72 + style;
            } else if (nextX < x && nextY == y) {
                frame = 75 + style;
            } else if (nextX > x && nextY == y) {
                frame = 74 + style;
            }

            drawFrame(g, frame, x, y, 5, activeClipRect);
        }
    }

    private static void drawHud(Graphics g, int titleIndex, int leftCaption, int rightCaption) {
        if (titleIndex != -1) {
            drawLabel(g, titleIndex, labelRects, 0, 0);
        }

        // The spell book shows mana; text-only screens show no number.
        if (screenState == 18) {
            drawText(g, toDigits(mana), labelRects, 1, 0);
        } else if (screenState != 21 && screenState != 8 && screenState != 12 && screenState != 10 && screenState != 9 && screenState != 7 && screenState != 11 && screenState != 22) {
            drawText(g, toDigits(gold), labelRects, 1, 0);
        }
        drawSoftKeys(g, leftCaption, rightCaption);
    }

    private static void drawSoftKeys(Graphics g, int leftCaption, int rightCaption) {
        // Caption 0 means no text. Align 8 places the left caption at its bottom left, and align
        // 10 the right one at its bottom right.
        if (leftCaption != 0) {
            drawText(g, leftCaption, 2, 128, 8, clipRect);
        }

        if (rightCaption != 0) {
            drawText(g, rightCaption, 126, 128, 10, clipRect);
        }
    }

    private static final void drawMainMenu() {
        if (keyAction == UP) {
            if (selection > 0) {
                selection--;
            } else if (menuOffset > 2 - extraMenuItems && menuOffset - 1 >= 0) {
                menuOffset--;
                needsRedraw = true;
            }
        } else if (keyAction == DOWN) {
            if (selection < 4) {
                selection++;
            } else if (menuOffset < 2 && menuOffset + 1 <= 2) {
                menuOffset++;
                needsRedraw = true;
            }
        }

        keyAction = 0;
        cursorRow = rectBottom(itemRects, selection);

        if (needsRedraw) {
            // Only the menu area of the page is repainted before the entries are drawn again.
            drawAll(new short[]{2, 5, 13, 15});
            drawFrame(pageGraphics, 82, 64, -1, 1, activeClipRect);

            for (int i = 0; i <= 4; i++) {
                drawLabel(pageGraphics, 294 + menuOffset + i, itemRects, i, 0);
            }

            needsRedraw = false;
            // Arrows show when entries lie above or below the visible five.
            if (extraMenuItems > 0) {
                if (menuOffset >= 2 - (extraMenuItems - 1)) {
                    drawFrame(pageGraphics, 92, 55, 122, 0, activeClipRect);
                }
                if (menuOffset <= 1) {
                    drawFrame(pageGraphics, 93, 66, 122, 0, activeClipRect);
                }
            }
        }
        applyClip(screenGraphics, activeClipRect);
        screenGraphics.drawImage(pageImage, 0, 0, 0);
    }

    private static void drawOptions() {
        if (keyAction == 120 || needsRedraw) {
            if (keyAction == 120) {
                // optionRow is the selected option row. Rows 0-1 toggle sound, 2-3 toggle
                // vibration, 4-5 step difficulty down or up, 6-7 step the game mode, and 8-9
                // toggle the intro. Difficulty and mode wrap within 0..2.
                if (optionRow == 0 || optionRow == 1) {
                    setSfxEnabled(!isSfxEnabled());
                }

                if (optionRow == 2 || optionRow == 3) {
                    setVibraEnabled(!isVibraEnabled());
                }

                if (optionRow == 4) {
                    if (difficulty > 0) {
                        difficulty--;
                    } else {
                        difficulty = 2;
                    }
                }

                if (optionRow == 5) {
                    if (difficulty < 2) {
                        difficulty++;
                    } else {
                        difficulty = 0;
                    }
                }

                if (optionRow == 6) {
                    if (speed > 0) {
                        speed--;
                    } else {
                        speed = 2;
                    }

                }

                if (optionRow == 7) {
                    if (speed < 2) {
                        speed++;
                    } else {
                        speed = 0;
                    }
                }

                if (optionRow == 8 || optionRow == 9) {
                    showHints = !showHints;
                }
            }

            // The value column is repainted before its labels are drawn again.
            drawAll(new short[]{9, 4, 15, 13});
            drawLabel(pageGraphics, isSfxEnabled() ? 315 : 316, labelRects, 2, 0);
            drawLabel(pageGraphics, isVibraEnabled() ? 315 : 316, labelRects, 4, 0);
            drawLabel(pageGraphics, 318 + difficulty, labelRects, 6, 0);
            drawLabel(pageGraphics, 322 + speed, labelRects, 8, 0);
            drawLabel(pageGraphics, showHints ? 315 : 316, labelRects, 10, 0);
        }

        if (needsRedraw) {
            drawHud(pageGraphics, 297, 306, 305);
            drawLabel(pageGraphics, 313, labelRects, 1, 0);
            drawLabel(pageGraphics, 314, labelRects, 3, 0);
            drawLabel(pageGraphics, 317, labelRects, 5, 0);
            drawLabel(pageGraphics, 321, labelRects, 7, 0);
            drawLabel(pageGraphics, 325, labelRects, 9, 0);
            needsRedraw = false;
        }
        // UP and DOWN move optionRow over the cellRects records, wrapping at both ends.
        if (keyAction != 0) {
            switch (keyAction) {
                case UP:
                    if (optionRow > 0) {
                        optionRow--;
                    } else {
                        // Selection wraps over cellRects.length / 4 entries of 4 bytes each.
                        optionRow = cellRects.length / 4 - 1;
                    }
                    break;
                case DOWN:
                    if (optionRow < cellRects.length / 4 - 1) {
                        optionRow++;
                    } else {
                        optionRow = 0;
                    }
                    break;
            }

            keyAction = 0;
            cursorCol = rectRight(cellRects, optionRow);
            cursorRow = rectBottom(cellRects, optionRow);
        }
    }

    private static int[] computeRect(byte[] data, int index) {
        // Returns pixel corners as {left, top, right, bottom}, not width and height. For example,
        // a record x of 2 with 8-pixel tiles and boardLeft 64 gives 80.
        return new int[]{rectLeft(data, index) * tileWidth + boardLeft, rectTop(data, index) * tileHeight + boardTop, rectRight(data, index) * tileWidth + boardLeft, rectBottom(data, index) * tileHeight + boardTop};
    }

    private static void drawLabel(Graphics g, int index, byte[] rects, int slot, int align){
        // Text index spans textOffsets[index] to textOffsets[index+1], so index+1 must be a valid
        // offset.
        drawTextRange(g, texts, textOffsets[index], textOffsets[index + 1], rects, slot, align);
    }

    private static void drawText(Graphics g, byte[] data, byte[] rects, int slot, int align){
        // Draws the whole array as one line.
        drawTextRange(g, data, (short) 0, (short) data.length, rects, slot, align);
    }

    /** 4 左对齐，6 右对齐，其余居中 */
    private static void drawTextRange(Graphics g, byte[] data, short start, short length, byte[] rects, int slot, int align){
        // Align 4 places the text left with a one tile margin, align 6 right and any other
        // centred; all are centred vertically in the rect. These codes feed drawTextLine: 4 is
        // horizontal mode 0, 6 is 2 and 5 is 1, all with vertical mode 1.
        int[] rect = computeRect(rects, slot);
        if (align == 4){
            drawTextLine(g, data, start, length, (rect[0] + tileWidth), (rect[1] + rect[3] + tileHeight) / 2, 4, activeClipRect);
        } else
        if (align == 6){
            drawTextLine(g, data, start, length, (rect[2]), (rect[1] + rect[3] + tileHeight) / 2, 6, activeClipRect);
        } else
            drawTextLine(g, data, start, length, (rect[0] + rect[2] + tileWidth) / 2, (rect[1] + rect[3] + tileHeight) / 2, 5, activeClipRect);
    }

    /**
     * The icon animation is centred above the slot's bottom, and the count below it; a negative
     * count hides it.
     */
    private static void drawNode(Graphics g, short icon, short count, int slot){
        int[] rect = computeRect(nodeRects, slot);
        drawAnimation(g, icon, (rect[0] + rect[2] + tileWidth) / 2, rect[3] + tileHeight - 4, 0, clipRect);
        if (count >= 0){
            byte[] digits = toDigits(count);
            drawTextLine(g, digits, 0, digits.length, ((rect[0] + rect[2] + tileWidth) / 2), rect[3] + (tileHeight * 3) / 2 - 2, 5, activeClipRect);
        }
    }

    private static void drawNameEntry(Graphics g){
        // Text 375 is the character table, 7 per row; more than 28 characters need 5 rows.
        int rows = (textOffsets[376] - textOffsets[375] > 28) ? (5) : (4);
        if (keyAction != 0){
            prevNameCol = nameCol;
            prevNameRow = nameRow;
            switch (keyAction){
                case UP:
                    nameRow--;
                    if (nameRow < 0)
                        nameRow = rows - 1;
                    break;
                case LEFT:
                    nameCol--;
                    if (nameCol < 0)
                        nameCol = 6;
                    break;
                case RIGHT:
                    nameCol++;
                    if (nameCol > 6)
                        nameCol = 0;
                    break;
                case DOWN:
                    nameRow++;
                    if (nameRow > rows - 1)
                        nameRow = 0;
                    break;
                default:
                    break;
            }
            keyAction = 0;
        }
        int y = 44;
        if (needsRedraw){
            drawHud(g, 301, 312, 309);
            applyClip(g, clipRect);
            g.setColor(0x000000);
            g.fillRect(10, 22, 108, getLineSpacing() + 6);
            if (heroName != null){
                drawTextLine(g, heroName, 0, heroName.length, 64, 28, 5, activeClipRect);
            }
            int index = 0;
            for (int i = 0; i < rows; i++){
                for (int j = 0; j < 7; j++){
                    // Seven columns from x 22 to 106, with character index running row by row.
                    drawChar(g, texts[textOffsets[375] + index], 8 + 112 * (j + 1) / 8, y, 5, activeClipRect);
                    index++;
                }
                y += (getLineSpacing() + 5);
            }
            needsRedraw = false;
        } else{
            blinkTimer++;
            applyClip(g, clipRect);
            // The caret blinks with a period of 11 frames and stays dark once the name has 6
            // characters.
            if (blinkTimer < 5 && heroName.length < 6)
                g.setColor(0xFFFFFF);
            else
                g.setColor(0x000000);
            int caretX = 65 + measureWidth(heroName, 0, heroName.length) / 2;
            g.drawLine(caretX, 23, caretX, 33);
            if (blinkTimer > 10)
                blinkTimer = 0;
            g.setColor(0x0C1C57);
            // Erases the old highlight box in the background colour and draws the new one.
            g.drawRect(8 + 112 * (prevNameCol + 1) / 8 - 7 - 1, 44 + (getLineSpacing() + 5) * prevNameRow - 7, 17, 14);
            g.setColor(0xFFFFFF);
            g.drawRect(8 + 112 * (nameCol + 1) / 8 - 7 - 1, 44 + (getLineSpacing() + 5) * nameRow - 7, 17, 14);
        }
    }

    /**
     * Drawing order by row, so lower entities are drawn over upper ones; -1 slots sort as row 0.
     */
    private static void sortEntitiesByRow(){
        short[] rows = new short[levelEntities.length];
        for (int i = 0; i <= levelEntities.length - 1; i++){
            rows[i] = (levelEntities[i] != -1 ? entityY(levelEntities[i]) : (short) 0);
        }
        sortPairs(levelEntities, rows);
    }

    private static void sortStacksByRow(){
        short[] rows = new short[stackOrder.length];
        for (int i = 0; i <= stackOrder.length - 1; i++){
            rows[i] = (stackOrder[i] != -1 ? stackCells[stackOrder[i] * 2 + 1] : (short) 0);
        }
        sortPairs(stackOrder, rows);
    }

    /** 按键值冒泡排序，两个数组同步交换 */
    private static void sortPairs(short[] indices, short[] keys){
        // Bubble sort that swaps only on strictly greater keys, so equal rows keep their order.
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

    /**
     * Prepares the map screen for the acting entity, restoring or computing the camera and
     * rebuilding passability.
     */
    private static void startLevel(){
        boardChanged = true;
        // 2 sets the next main menu to start at offset 0.
        extraMenuItems = 2;
        battleCursorCol = 0;
        battleCursorRow = 0;
        actorX = (short) (entityX(turnOrder[actorIndex]) * tileWidth);
        actorY = (short) (entityY(turnOrder[actorIndex]) * tileHeight);
        // speed 0, 1, 2 give steps of 2, 4, 8 pixels.
        moveStep = 2 << speed;
        if (screenState == -1){
            // screenState -1 recentres the camera on the unit, clamped at 0. Otherwise a saved
            // camera is restored, with (0, 0) treated as none saved, or the cursor is derived from
            // the unit's offset from the camera.
            cameraX = (actorX - (viewCols - 1) * 16 > 0) ? (actorX - (viewCols - 1) * 16) : 0;
            // With viewCols 9, a hero at x 320 gives a camera at 320 - 128 = 192; updateCamera
            // then pans until the hero is near the middle.
            cameraY = (actorY - (viewRows - 1) * 16 > 0) ? (actorY - (viewRows - 1) * 16) : 0;
        } else
        if (savedCameraX != 0 || savedCameraY != 0){
            cursorCol = savedCursorCol;
            cursorRow = savedCursorRow;
            cameraX = savedCameraX;
            cameraY = savedCameraY;
        } else{
            cursorCol = (actorX - cameraX) / tileWidth;
            cursorRow = (actorY - cameraY) / tileHeight;
        }
        // Passability is rebuilt for the entities now on this level.
        costGrid = buildCostGrid(baseGrid);
        sortEntitiesByRow();
        // cameraMoving is set only when actor 0 starts.
        if (actorIndex == 0)
            cameraMoving = true;
    }

    private static void drawWorldMap(Graphics g){
        if (needsRedraw){
            drawHeader(305, 300);
            drawText(g, 337, 1, 0, 0, clipRect);
            // Gold is right-aligned at the top right corner, with its label left of the digits.
            byte[] goldDigits = toDigits(gold);
            drawTextLine(g, goldDigits, 0, goldDigits.length, 127, 0, 2, clipRect);
            // The moves left this turn follow the label of text 337.
            byte[] moves = toDigits(entityMoves(actorIndex) - stepsTaken);
            drawTextLine(g, moves, 0, moves.length, (measureText(337) + 5), 0, 0, clipRect);
            drawText(g, 340, 128 - (goldDigits.length + 1) * 6 - measureText(340), 0, 0, clipRect);
            // turnEnd drives the end of turn: 1 is set here, becomes 2 after one drawn frame, and
            // at 2 the turn ends and it returns to 0.
            if (actorIndex == 0 && moves[0] == 0){
                turnEnd = 1;
            }
        }
        if (overview){
            // Leaving the overview reloads the current level map and redraws it.
            if (leaveOverview){
                leaveOverview = false;
                overview = false;
                levelStep = 2;
                loadStage((short) 0);
                nextState = 0;
                needsRedraw = true;
                boardChanged = true;
            } else{
                // The overview draws only while panels remain to be drawn.
                cameraMoving = false;
                if (!boardChanged)
                    return;
                releaseLevelImages(1);
                releaseLevelImages(0);
                // Tiles are drawn 2 pixels wide, in two panels per row.
                int w = 4 * baseGrid.length;
                int h = 4 * baseGrid[0].length;
                levelStep = 1;
                byte[] levels = new byte[(overviewLayout > 2) ? (4) : (2)];
                overviewFrames = 8;
                if (overviewLayout == 0){
                    h = 2 * baseGrid[0].length;
                    // Layout 0 shows the pair of levels sharing a row, an even number and the
                    // next: level 13 gives 12 and 13, and level 12 gives 12 and 13.
                    levels[0] = (byte) (currentLevel - (currentLevel & 0x1));
                    levels[1] = (byte) (currentLevel + ((currentLevel | 0x1) ^ currentLevel));
                    levelStep = 2;
                } else
                if (overviewLayout == 1){
                    // Layouts 1 and 2 stack two levels vertically, the current one on top or at
                    // the bottom.
                    w = 2 * baseGrid.length;
                    levels[0] = currentLevel;
                    levels[1] = (byte) (currentLevel + 2);
                } else
                if (overviewLayout == 2){
                    w = 2 * baseGrid.length;
                    levels[0] = (byte) (currentLevel - 2);
                    levels[1] = currentLevel;
                } else
                if (overviewLayout > 2){
                    // Layouts 3 and 4 show a 2 by 2 block with the current row on top or at the
                    // bottom.
                    if (overviewLayout == 3){
                        levels[0] = (byte) (currentLevel - (currentLevel & 0x1));
                        levels[1] = (byte) (currentLevel + ((currentLevel | 0x1) ^ currentLevel));
                        levels[2] = (byte) (levels[0] + 2);
                        levels[3] = (byte) (levels[1] + 2);
                    } else{
                        levels[2] = (byte) (currentLevel - (currentLevel & 0x1));
                        levels[3] = (byte) (currentLevel + ((currentLevel | 0x1) ^ currentLevel));
                        levels[0] = (byte) (levels[2] - 2);
                        levels[1] = (byte) (levels[3] - 2);
                    }
                    levelStep = 2;
                    overviewFrames = 16;
                }
                int left = (128 - w) / 2;
                int top = (128 - h - 24) / 2;
                int areaTop = boardTop + 3;
                if (needsRedraw){
                    applyClip(g, activeClipRect);
                    g.setColor(0x23326C);
                    g.fillRect(left - 3, areaTop + top - 3, w + 3 + 3, h + 3 + 3);
                    g.setColor(0x000000);
                    g.fillRect(left, areaTop + top, w, h);
                    needsRedraw = false;
                }
                // Each level panel is drawn a quarter of its columns per frame, so two panels
                // finish after 8 frames and four after 16, the overviewFrames values set above.
                int panel = overviewFrame / 4;
                // levelVisited has 21 entries, so every level number in levels must lie in 0..20.
                // Levels whose entry is 0 leave their panel black.
                if (levelVisited[levels[panel]] != 0){
                    // loadMap is called with the map screen's stage, so baseGrid and tileKinds now
                    // hold that panel's level.
                    loadMap((short) 0, "" + levels[panel] / 11, (byte) (levels[panel] % 11));
                    int[] colours = new int[]{((levels[panel] < 2) ? (0x5CA124) : (0xB59445)), 0x7C7D99, 0x040404, 0xF5F1AC, ((levels[panel] < 2) ? (0x386713) : (0x4A3313)), 0x438DE5, 0xF5F1AC};
                    for (int i = 0; i < baseGrid.length; i++){
                        // This frame draws one quarter of the panel's rows.
                        for (int j = overviewFrame % 4 * baseGrid[0].length / 4; j < overviewFrame % 4 * baseGrid[0].length / 4 + baseGrid[0].length / 4; j++){
                            g.setColor(colours[tileKinds[baseGrid[i][j]]]);
                            // Panels sit 48 pixels apart: panel % levelStep is the column and
                            // panel / levelStep the row.
                            g.fillRect(left + i * 2 + panel % levelStep * 48, areaTop + top + j * 2 + panel / levelStep * 48, 2, 2);
                        }
                    }
                }
                overviewFrame++;
                if (levels[panel] == currentLevel){
                    g.setColor(0xF6FD31);
                    // A 3 pixel dot marks the hero on the current level's panel.
                    g.fillRect(left + actorX / tileWidth * 2 + panel % levelStep * 48, areaTop + top + actorY / tileHeight * 2 + panel / levelStep * 48, 3, 3);
                }
                if (overviewFrame >= overviewFrames)
                    boardChanged = false;
            }
        } else{
            // The map is copied and the planned path drawn only while something moves or changed.
            if (boardChanged || animating || cameraMoving){
                drawMap();
                drawPlannedPath(g);
            }
            if (needsRedraw || hudDirty){
                needsRedraw = false;
                hudDirty = false;
                byte[] moves = toDigits(entityMoves(actorIndex) - stepsTaken);
                // Only the moves counter is repainted when it changes.
                g.setClip(measureText(337) + 5, 1, 16, 6);
                g.setColor(0x23326C);
                g.fillRect(measureText(337) + 5, 1, 16, 6);
                drawTextLine(g, moves, 0, moves.length, (measureText(337) + 5), 0, 0, clipRect);
            }
            for (short i = 0; i <= levelEntities.length - 1; i++){
                if (levelEntities[i] != -1)
                    drawActor(g, levelEntities[i]);
            }
            if (actorIndex == 0 && nextState == -100 && turnEnd == 0){
                drawCursor();
            }
            // Ends the turn: the hero's path end is kept as the resume target, the next actor is
            // chosen and mana grows.
            if (turnEnd == 2){
                turnEnd = 0;
                if (actorIndex == 0){
                    if (pathBuffer != null){
                        resumeX = pathBuffer[pathBuffer.length - 2];
                        resumeY = pathBuffer[pathBuffer.length - 1];
                    } else
                        resumeX = resumeY = -1;
                }
                pathBuffer = null;
                stepsTaken = 0;
                nextState = 0;
                selectNextActor();
                hudDirty = true;
                // Mana grows by magicSkill+1 per turn up to (magicSkill+1)*50, for example by 3 up
                // to 150 at magicSkill 2; mana already at or over the cap is set to the cap.
                int manaCap = (magicSkill + 1) * 50;
                if (mana >= manaCap)
                    mana = manaCap;
                else
                    mana = mana + (magicSkill + 1);
                // Rare restocks: list 29 into list 28, 35 into 34 and 37 into 36.
                if (randomInt(70) == 0){
                    mergeList((short) 26, (short) 29, 2);
                }
                if (randomInt(80) == 0){
                    mergeList((short) 32, (short) 35, 2);
                }
                if (randomInt(90) == 0){
                    mergeList((short) 34, (short) 37, 2);
                }
            }
            // For actor 0 the frame below is drawn only on the frame where turnEnd moves from 1 to
            // 2.
            if (actorIndex == 0 && turnEnd != 1)
                return;
            if (turnEnd == 1){
                turnEnd = 2;
            }
            // Frame 25 shows whose turn it is, near the top right.
            drawFrame(g, 25, 122 - getFrameWidth(25), 14, 0, activeClipRect);
        }
    }

    /** 奇数行错开半格 */
    private static int cellX(int x, int y){
        // Odd rows shift right by half a cell: column 2 on row 1 with cellSize 16 gives 3 + 32 + 8
        // = 43.
        return 3 + x * cellSize + ((y % 2 != 0) ? (cellSize / 2) : (0));
    }

    private static int cellY(int y){
        // Rows are spaced less than a cell high, so cells overlap vertically: cellHeight 19 gives a
        // pitch of 9 + 4 = 13 pixels.
        return y * (cellHeight / 2 + cellHeight / 4);
    }

    /**
     * Fills the header and the bottom bar and draws the soft key captions on it.
     */
    private static void drawHeader(int leftCaption, int rightCaption){
        screenGraphics.setColor(0x23326C);
        screenGraphics.setClip(0, 0, 128, boardTop);
        screenGraphics.fillRect(0, 0, 128, boardTop);
        screenGraphics.setClip(0, 120, 128, 8);
        screenGraphics.fillRect(0, 120, 128, 8);
        screenGraphics.setColor(0x636DBC);
        screenGraphics.drawLine(0, 120, 128, 120);
        drawSoftKeys(screenGraphics, leftCaption, rightCaption);
    }

    private static void drawBattle(Graphics g){
        // A paused frame forces the battle page to be rebuilt on the next one.
        if (paused)
            battleDirty = true;
        if (needsRedraw){
            needsRedraw = false;
            drawHeader(333, 305);
            drawText(g, 332, 64, tileHeight / 4, 5, clipRect);
        }
        if (battleDirty){
            battleDirty = false;
            moveStarted = false;
            redrawPage();
            // Reach marks show only on an army turn with no pending counterattack.
            if (currentStack < listSize(0) && targetStack == 100){
                drawReachMarks(pageGraphics);
            }
            drawStacks(pageGraphics, true, clipRect);
        }
        // On the frame a move starts, the page is rebuilt without the moving stack, which is then
        // drawn on top each frame.
        if (moveStarted){
            redrawPage();
            drawStacks(pageGraphics, false, clipRect);
        }
        drawMap();
        // The path is drawn only while pathStep is 1 to 3.
        if (pathBuffer != null && pathStep > 0 && pathStep < 4){
            for (int i = 0; i < pathBuffer.length / 2; i++){
                drawHexMark(g, (pathBuffer[i * 2]), (pathBuffer[i * 2 + 1]), boardLeft, boardTop, 2);
            }
        }
        if (animating || moveStarted){
            moveStarted = false;
            // The moving stack is drawn at its animated position, without a count label.
            drawStack(g, unitTypes[stacks[currentStack * 2] * recordSize] + ((stacks[currentStack * 2] == 0) ? (1 - randomInt(1)) : (0)), stackX + cellSize / 2, stackY + cellHeight + boardTop, 0, (actorIndex == 0) ? (0) : (1), true, activeClipRect);
        }
        // The cursor shows only on the army's turn while nothing moves.
        if (!shooting && !animating && actorIndex == 0){
            drawHexMark(g, ((byte) cursorCol), ((byte) cursorRow), boardLeft, boardTop, 2);
            drawCursor();
        }
        // Actions 6 and 9 affect every enemy: spellOnAll makes the animation play on each living
        // enemy instead of the cursor cell. Nothing else is drawn this frame.
        if (spellPending && (action == 6 || action == 9)) {
            spellPending = false;
            spellPlaying = true;
            canCast = false;
            spellOnAll = true;
            effectFrame = 0;
            return;
        }
        if (spellPlaying){
            // The terrain sheets are freed during spell effects.
            releaseLevelImages(0);
            if (effectFrame == 0){
                playSound((byte) 1);
            }
            effectFrame++;
            if (effectFrame < 5){
                // Byte 0 of the spell's itemKinds record is its effect animation.
                byte anim = itemKinds[action * 4];
                if (!spellOnAll){
                    drawAnimation(screenGraphics, anim, cellX(cursorCol, cursorRow) + cellSize / 2, cellY(cursorRow) + cellHeight, 0, activeClipRect);
                } else{
                    for (int i = listSize(0); i < stackCells.length / 2; i++){
                        if (stacks[i * 2 + 1] > 0){
                            drawAnimation(screenGraphics, anim, cellX(stackCells[i * 2], stackCells[i * 2 + 1]) + cellSize / 2, cellY(stackCells[i * 2 + 1]) + cellHeight, 0, activeClipRect);
                        }
                    }
                }
            } else{
                spellPlaying = false;
                effectFrame = 0;
                int target;
                // An empty cell is a valid target only for action 0, which puts obstacle pair 3
                // there and rebuilds the reach.
                if ((target = stackAt(actorIndex, cursorCol, cursorRow) % 110) == 100 && !spellOnAll){
                    if (action == 0){
                        obstacles[6] = (byte) cursorCol;
                        obstacles[7] = (byte) cursorRow;
                        buildReachGrid();
                    }
                } else{
                    byte unitHp = !spellOnAll ? unitTypes[stacks[target * 2] * recordSize + 2] : (byte) 0;
                    spellOnAll = false;
                    switch (action){
                        case 1:
                        case 16:
                        case 31:
                            // Rounds hit points up to a multiple of unitHp: 23 with unitHp 10 gives
                            // (22/10+1)*10 = 30, and 30 stays 30. unitHp is 0 while spellOnAll,
                            // which is only set for actions 6 and 9, so these cases must not be
                            // reached with it set.
                            stacks[target * 2 + 1] = (short) (((stacks[target * 2 + 1] - 1) / unitHp + 1) * unitHp);
                            break;
                        case 2:
                            // Action 2 restores the stack to its list 0 count times hit points per
                            // unit.
                            stacks[target * 2 + 1] = (short) (listPool[listStart(0) + target * 2 + 1] * unitHp);
                            break;
                        case 3:
                            // Action 3 turns the targeted enemy into an army stack: a type 5 copy
                            // with its hit points and cell goes in at listSize(0), the original,
                            // now at target + 1, drops to 0, and summoned counts the copy in
                            // listSize(0).
                            stacks = insertShorts(stacks, new short[]{5, stacks[target * 2 + 1]}, listSize(0) * 2, 0, 2);
                            stackCells = insertBytes(stackCells, copyRange(stackCells, target * 2, 1, 2), listSize(0) * 2, 0, 2);
                            stackOrder = new short[stackOrder.length + 1];
                            // The counter is a byte, so stackOrder must stay below 128 entries.
                            // The order is reset to identity and then re-sorted by row.
                            for (byte i = 0; i < stackOrder.length; i++){
                                stackOrder[i] = i;
                            }
                            stacks[(target + 1) * 2 + 1] = 0;
                            summoned = true;
                            sortStacksByRow();
                            battleDirty = true;
                            break;
                        case 4:
                        case 26:
                            // The target loses its next turn; for action 5 it moves at half range.
                            skippedStack = target;
                            break;
                        case 5:
                            slowedStack = target;
                            break;
                        case 6:
                            // Every enemy from listSize(0) on is placed in column 6 on rows
                            // 1, 2, 3 and so on, so distances must be rebuilt.
                            for (int i = listSize(0); i < stackCells.length / 2; i++){
                                stackCells[i * 2] = 6;
                                stackCells[i * 2 + 1] = (byte) (i - listSize(0) + 1);
                            }
                            buildReachGrid();
                            break;
                        case 7:
                            stacks[target * 2 + 1] -= 50;
                            break;
                        case 8:
                            stacks[target * 2 + 1] -= 150;
                            break;
                        case 9:
                            // Action 9 hits every stack from listSize(0) on, living or not.
                            for (int i = listSize(0); i < stacks.length / 2; i++){
                                stacks[i * 2 + 1] -= 50;
                            }
                            break;
                        default:
                            break;
                    }
                }
                battleDirty = true;
                action = -1;
            }
        }
        if (shooting){
            // The projectile takes 11 frames (effectFrame 0 to 10); the hit is resolved on the
            // frame after.
            if (effectFrame < 11){
                if (targetStack != 100){
                    int fromX = cellX(stackCells[currentStack * 2], stackCells[currentStack * 2 + 1]) + cellSize;
                    int fromY = cellY(stackCells[currentStack * 2 + 1]) + cellHeight / 2;
                    int toX = cellX(stackCells[targetStack * 2], stackCells[targetStack * 2 + 1]) + cellSize / 2;
                    int toY = cellY(stackCells[targetStack * 2 + 1]) + cellHeight / 2;
                    // Types 9 and 5 throw a sprite along an arc; the others draw the line between
                    // shooter and target inside a tile-sized window that moves along it.
                    if (stacks[currentStack * 2] != 9 && stacks[currentStack * 2] != 5){
                        g.setColor(-1);
                        g.setClip(fromX + (toX - fromX) / 10 * effectFrame, fromY + (toY - fromY) / 10 * effectFrame - tileHeight / 2, tileWidth, tileHeight);
                        g.drawLine(fromX, fromY, toX, toY);
                    } else{
                        int arc = (stacks[currentStack * 2] == 9) ? (-5) : (-15);
                        // The arc term lifts the sprite by arc pixels at the midpoint and by
                        // nothing at the ends: at effectFrame 5 the offset is arc (-5 or -15), at 0
                        // and 10 it is arc - 4*arc*25/100 = 0.
                        drawAnimation(g, (stacks[currentStack * 2] == 9) ? (46) : (45), (toX * effectFrame + fromX * (10 - effectFrame)) / 10, (toY * effectFrame + fromY * (10 - effectFrame)) / 10 + arc - 4 * arc * (effectFrame - 5) * (effectFrame - 5) / 100, 5, activeClipRect);
                    }
                    effectFrame++;
                }
            } else{
                effectFrame = 0;
                shooting = false;
                // An adjacent target makes the shot a mode 2 hit at half attack, and any other
                // target a mode 1 shot.
                findNearestTargetPath();
                applyAttack(currentStack, targetStack, (pathBuffer != null && pathBuffer.length <= 2) ? (2) : (1));
                pathBuffer = null;
                selectNextStack();
                // Positions or hit points may have changed, so distances are rebuilt after the
                // next stack is chosen.
                buildReachGrid();
            }
        }
        // The hit animation plays over the struck stack for 6 frames.
        if (hitStack != -1){
            drawAnimation(g, 49, cellX(stackCells[hitStack * 2], stackCells[hitStack * 2 + 1]) + cellSize / 2, cellY(stackCells[hitStack * 2 + 1]) - 6 + cellHeight, 0, activeClipRect);
            hitFrame++;
            if (hitFrame > 5){
                hitFrame = 0;
                hitStack = -1;
            }
        }
    }

    // random value in 0..max, reseeded from the clock on every call
    private static int randomInt(int max)
    {
        if (max <= 0)
        {
            return 0;
        }
        try
        {
            // Waiting 1 ms makes calls in a row use different clock seeds. The result is 0 to max,
            // inclusive.
            Thread.sleep(1L);
        }
        catch (InterruptedException e)
        {
        }
        return (new Random(System.currentTimeMillis()).nextInt() & 0x7fffffff) % (max + 1);
    }

    private static void drawDialogue()
    {
        // Page keys work only after the message has been fully shown. LEFT and RIGHT step back and
        // forward through choiceTexts, staying within its bounds.
        if (dialogShown != 0)
        {
            if (GameCanvas.keyAction == UP || GameCanvas.keyAction == DOWN)
            {
                redrawChoices = true;
            }
            if (GameCanvas.keyAction == LEFT && choiceIndex > 0)
            {
                choiceIndex--;
                detailLines = wrapText(choiceTexts[choiceIndex], 104);
                redrawChoices = true;
            }
            if (GameCanvas.keyAction == RIGHT && choiceIndex < choiceTexts.length - 1)
            {
                choiceIndex++;
                detailLines = wrapText(choiceTexts[choiceIndex], 104);
                redrawChoices = true;
            }
        }

        if (GameCanvas.needsRedraw)
        {
            //draw box
            drawHud(GameCanvas.screenGraphics, 336, 0, 0);
            final int[] rect = computeRect(labelRects, 2);
            final int size = rect[3] - rect[1];
            final int height = getLineSpacing();
            // Lines per page, one row of the rect left free as in drawScrollText.
            final int pageLines = size / height - 1;
            // the whole message fits on one screen
            if (GameCanvas.textLines == null || GameCanvas.textLines.length - 1 <= pageLines)
            {
                // dialogShown 1 marks the message as fully shown, which enables the page keys and
                // the lower page area.
                dialogShown = 1;
            }
        }
        if (redrawDialog || GameCanvas.needsRedraw)
        {
            // The upper box is restored from pageImage before its text is drawn again.
            GameCanvas.screenGraphics.setClip(0, rectTop(labelRects, 2) * tileHeight, 128, (rectBottom(labelRects, 2) + 1) * tileHeight);
            GameCanvas.screenGraphics.drawImage(GameCanvas.pageImage, 0, 0, 0);
            drawScrollText(GameCanvas.screenGraphics, texts, GameCanvas.textLines, GameCanvas.dialogScroll, computeRect(labelRects, 2), 0, false);
            redrawDialog = false;
            if (dialogShown == 1)
            {
                redrawChoices = true;
            }
        }

        if (redrawChoices || GameCanvas.needsRedraw)
        {
            final byte y = rectTop(labelRects, 3);
            final byte rows = rectRows(labelRects, 3);

            if (dialogShown != 0 && GameCanvas.detailLines != null)
            {
                redrawChoices = false;
                GameCanvas.screenGraphics.setClip(0, (y - 1) * tileHeight, 128, (rows) * tileHeight);
                GameCanvas.screenGraphics.drawImage(pageImage, 0, 0, 0);

                // The lower box shows the current choice's text, and UP or DOWN scroll it.
                GameCanvas.choiceScroll = drawScrollText(GameCanvas.screenGraphics, texts, GameCanvas.detailLines, GameCanvas.choiceScroll, computeRect(labelRects, 3), 5, true);
                GameCanvas.keyAction = 0;

                if (GameCanvas.choiceTexts.length > 1)
                {
                    // one tab per page, the current one highlighted
                    final int tabTop = y * 8 - 8 + 1;

                    // One tab per choice across 116 pixels: three choices give 38 pixel tabs.
                    final int tabWidth = 116 / GameCanvas.choiceTexts.length;
                    for (int i = 0; i < GameCanvas.choiceTexts.length; ++i)
                    {
                        GameCanvas.screenGraphics.setClip(10 + getFrameWidth(28) + i * tabWidth, tabTop, tabWidth - getFrameWidth(30) - getFrameWidth(28), 10);
                        if (i == GameCanvas.choiceIndex)
                        {
                            GameCanvas.screenGraphics.setColor(793687);
                            GameCanvas.screenGraphics.fillRect(10 + getFrameWidth(28) + i * tabWidth, tabTop + 1, tabWidth - 2 * getFrameWidth(30), getFrameHeight(28) - 1);
                            GameCanvas.screenGraphics.setClip(10 + getFrameWidth(28) + i * tabWidth, tabTop + 1, tabWidth - getFrameWidth(30) - getFrameWidth(28), 1);
                            GameCanvas.screenGraphics.setColor(7632133);
                            GameCanvas.screenGraphics.drawLine(0, tabTop + 1, 128, tabTop + 1);

                            drawFrame(GameCanvas.screenGraphics, 28, 10 + i * tabWidth, tabTop, 0, GameCanvas.activeClipRect);
                            drawFrame(GameCanvas.screenGraphics, 30, 10 + i * tabWidth + tabWidth - getFrameWidth(30), tabTop, 0, GameCanvas.activeClipRect);
                            // The tab's label is character code 10 + i.
                            drawTextLine(GameCanvas.screenGraphics, new byte[]
                                         {
                                             (byte) (10 + i)
                                         }, 0, 1, 10 + i * tabWidth + tabWidth / 2, tabTop + 3, 0, GameCanvas.activeClipRect);
                        }
                        else
                        {
                            GameCanvas.screenGraphics.setColor(0);
                            GameCanvas.screenGraphics.fillRect(10 + getFrameWidth(27) + i * tabWidth, tabTop, tabWidth - 2 * getFrameWidth(29), getFrameHeight(27));
                            GameCanvas.screenGraphics.setClip(10 + getFrameWidth(28) + i * tabWidth, tabTop, tabWidth - getFrameWidth(29) - getFrameWidth(27), 1);
                            GameCanvas.screenGraphics.setColor(7632133);
                            GameCanvas.screenGraphics.drawLine(0, tabTop, 128, tabTop);

                            drawFrame(GameCanvas.screenGraphics, 27, 10 + i * tabWidth, tabTop, 0, GameCanvas.activeClipRect);
                            drawFrame(GameCanvas.screenGraphics, 29, 10 + i * tabWidth + tabWidth - getFrameWidth(29), tabTop, 0, GameCanvas.activeClipRect);
                            drawTextLine(GameCanvas.screenGraphics, new byte[]
                                         {
                                             (byte) (10 + i)
                                         }, 0, 1, 10 + i * tabWidth + tabWidth / 2, tabTop + 1, 0, activeClipRect);
                        }
                    }
                }
            }
            else
            {
                //draw disable
                GameCanvas.drawLabel(GameCanvas.screenGraphics, 356, GameCanvas.labelRects, 3, 0);
            }

            // The cursor sits near the right edge, four rows below the lower box.
            GameCanvas.cursorCol = 128 / tileWidth - 2;
            GameCanvas.cursorRow = y + 4;
            drawCursor();
            GameCanvas.needsRedraw = false;
        }
    }

    private static void drawLists(final Graphics g, final byte[] left, final byte[] right, final short leftId)
    {
        // Both lists hold two bytes per entry, and each row shows two entries.
        final int leftCount = left.length / 2;
        final int rightCount = right.length / 2;

        if (GameCanvas.needsRedraw)
        {
            drawHud(GameCanvas.pageGraphics, 302, 0, 0);

            GameCanvas.redrawSoftKeys = true;
            leftRows = leftCount / 2 + (leftCount % 2 > 0 ? 1 : 0);
            rightRows = rightCount / 2 + (rightCount % 2 > 0 ? 1 : 0);

            drawListPage(0, left, leftId, listScroll);
            drawListPage(1, right, leftId, rightListScroll);
            drawMap();

            GameCanvas.needsRedraw = false;
        }

        switch (GameCanvas.keyAction)
        {
            case UP:
                {
                    if (exchangeRow > 0)
                    {
                        exchangeRow--;
                    }
                    else
                    {
                        scrollUp = true;
                    }
                    break;
                }
            case DOWN:
                {
                    if (exchangeRow < 2)
                    {
                        exchangeRow++;
                    }
                    else
                    {
                        scrollDown = true;
                    }
                    break;
                }
            case LEFT:
                {
                    if (exchangeCol > 0)
                    {
                        // Columns 0 to 1 belong to the left list and 2 to 3 to the right list;
                        // crossing between them switches the side and its soft key captions.
                        if (exchangeCol >= 2 && exchangeCol - 1 < 2)
                        {
                            exchangeSide = 0;
                            redrawSoftKeys = true;
                        }
                        exchangeCol--;
                    }
                    break;
                }
            case RIGHT:
                {
                    if (exchangeCol < 3)
                    {
                        if (exchangeCol < 2 && exchangeCol + 1 >= 2)
                        {
                            exchangeSide = 1;
                            redrawSoftKeys = true;
                        }
                        ++exchangeCol;
                    }
                    break;
                }
        }

        // nodeRects has four slots per row, matching exchangeCol + 4 * exchangeRow.
        final int cell = exchangeCol + 4 * exchangeRow;
        GameCanvas.cursorCol = rectRight(nodeRects, cell);
        GameCanvas.cursorRow = rectBottom(nodeRects, cell);

        GameCanvas.keyAction = 0;
        if (GameCanvas.redrawSoftKeys)
        {
            GameCanvas.redrawSoftKeys = false;

            // Repaints the bottom row left of centre, where the side's soft key caption goes.
            drawAll(new short[]
                    {
                        0, (short) (viewRows - 1), (short) (viewCols / 2), (short) (viewRows - 1)
                    });
            if (exchangeSide == 0)
            {
                drawSoftKeys(GameCanvas.pageGraphics, 303, 300);
            }
            else
            {
                drawSoftKeys(GameCanvas.pageGraphics, 304, 300);
            }
        }
        // Only the list under the cursor scrolls.
        if (GameCanvas.cursorCol < viewCols / 2)
        {
            listScroll = scrollList(listScroll, left, leftId, 0);
        }
        else
        {
            rightListScroll = scrollList(rightListScroll, right, leftId, 1);
        }
        if (leftRows > 3) //scroll bar
        {
            // The thumb's top is the track top plus the scroll row's share of the track, and its
            // length is 3 visible rows out of leftRows. For example, a 64 px track with leftRows =
            // 6 and listScroll = 2 starts 21 px down and is 33 px long.
            drawScrollBar(g, (scrollTracks[1] + 1) * tileHeight + GameCanvas.listScroll * ((scrollTracks[3] - scrollTracks[1] - 1) * tileHeight) / leftRows, (scrollTracks[3] - scrollTracks[1] - 1) * tileHeight * 3 / leftRows + 1, scrollTracks[0] * tileWidth);
        }
        if (rightRows > 3)
        {
            drawScrollBar(g, (scrollTracks[5] + 1) * tileHeight + GameCanvas.rightListScroll * ((scrollTracks[7] - scrollTracks[5] - 1) * tileHeight) / rightRows, (scrollTracks[7] - scrollTracks[5] - 1) * tileHeight * 3 / rightRows + 1, scrollTracks[4] * tileWidth);
        }
        if (GameCanvas.cursorCol < viewCols / 2)
        {
            if (leftList == null || leftList.length == 0)
            {
                return;
            }
            // Entry index is column plus two per row, counting scrolled rows.
            tradeIndex = (byte) (exchangeCol + 2 * (exchangeRow + listScroll));
            // An empty cell past the end of the list leaves infoName unchanged.
            if (tradeIndex * 2 > leftList.length - 1)
            {
                return;
            }
            // itemKinds records are 4 bytes long, and byte 1 holds the text id.
            infoName = adjustIndex(GameCanvas.itemKinds[GameCanvas.leftList[tradeIndex * 2] * 4 + 1], true);
        }
        else
        {
            if (rightList == null || rightList.length == 0)
            {
                return;
            }
            tradeIndex = (byte) (exchangeCol - 2 + 2 * (exchangeRow + rightListScroll));
            if (tradeIndex * 2 > rightList.length - 1)
            {
                return;
            }
            // The right list uses the same itemKinds name lookup.
            infoName = adjustIndex(GameCanvas.itemKinds[GameCanvas.rightList[tradeIndex * 2] * 4 + 1], true);
        }

        drawText(g, infoName, 64, 17, 1, GameCanvas.activeClipRect);
    }

    //scroll 1 action
    private static int scrollList(int scroll, final byte[] list, short leftId, final int side)
    {
        // Scrolling redraws the page at once and clears the one-shot request.
        if (GameCanvas.scrollUp)
        {
            if (scroll - 1 >= 0)
            {
                scroll--;
                drawListPage(side, list, leftId, scroll);
            }
            GameCanvas.scrollUp = false;
        }
        else
        {
            if (GameCanvas.scrollDown)
            {
                // Scroll down only while the bottom row after the scroll still holds an item. With
                // 7 items, scroll goes from 0 to 1 (8 < 9) but stops there (10 < 9 is false).
                if ((scroll + 1) * 2 + 6 < list.length / 2 + 2)
                {
                    ++scroll;
                    drawListPage(side, list, leftId, scroll);
                }
                GameCanvas.scrollDown = false;
            }
        }
        return scroll;
    }

    private static void drawListPage(final int side, final byte[] list, final short leftId, final int scroll)
    {
        if (list == null)
        {
            return;
        }

        // Each item is two bytes.
        final int count = list.length / 2;
        // lastCell is the last cell of this side: 9 for the left columns and 11 for the right, both
        // in row 2.
        final int lastCell = 12 - (side > 0 ? 0 : 2) - 1;

        // The left list starts in column 0, the right one in column 2.
        final int firstCol = side <= 0 ? 0 : 2;
        // clear the area from the first to the last cell of this column
        drawAll(new short[]
                {
                    (short) (rectLeft(GameCanvas.nodeRects, 0 + firstCol) - 1), (short) (rectTop(GameCanvas.nodeRects, 0 + firstCol) - 1), (short) (rectRight(GameCanvas.nodeRects, lastCell) + 1), (short) (rectBottom(GameCanvas.nodeRects, lastCell) + 1)
                });

        // A leftId of 0, the army, reads icons from unitTypes records of recordSize bytes. Any
        // other list reads them from 4-byte itemKinds records.
        final byte[] records = (leftId == 0) ? GameCanvas.unitTypes : GameCanvas.itemKinds;
        final short stride = (leftId == 0) ? GameCanvas.recordSize : (short) 4;
        // With 6 items or fewer everything fits, so the scroll offset is ignored.
        if (6 >= count)
        {
            for (int i = 0; i <= count - 1; ++i)
            {
                // Item i goes to node row i / 2, column i % 2, plus 2 on the right: item 3 on the
                // right goes to node 1 * 4 + 1 + 2 = 7.
                drawNode(GameCanvas.pageGraphics, records[list[i * 2] * stride], list[i * 2 + 1], i / 2 * 4 + i % 2 + ((side <= 0) ? 0 : 2));
            }
        }
        else
        {
            // A page shows at most 6 items starting at item 2*scroll, cut off at the end of the
            // list.
            for (int j = 2 * scroll; j <= ((scroll * 2 + 6 > count - 1) ? (count - 1) : (6 + 2 * scroll - 1)); ++j)
            {
                drawNode(GameCanvas.pageGraphics, records[list[j * 2] * stride], list[j * 2 + 1], (j - 2 * scroll) / 2 * 4 + (j - 2 * scroll) % 2 + ((side <= 0) ? 0 : 2));
            }
        }
    }

    //box
    private static void drawGrid(final Graphics g, final int title, final byte[] list, final byte[] records, final byte stride)
    {
        if (GameCanvas.needsRedraw)
        {
            drawHud(GameCanvas.pageGraphics, title, 305, 307);

            // The army screen shows one column of 3 rows; the others show 5 by 3.
            if (screenState == 17)
            {
                gridCells = 3;
                gridColumns = 1;
            }
            else
            {
                gridCells = 15;
                gridColumns = 5;
            }
        }

        // The cursor is kept inside the grid after its size changes.
        if (gridCol >= gridColumns)
        {
            gridCol = (byte) (gridColumns - 1);
        }
        if (gridRow >= gridCells / gridColumns)
        {
            gridRow = (byte) (gridCells / gridColumns - 1);
        }
        if (list.length <= 0)
        {
            return;
        }
        final int count = list.length / 2;
        // Visible rows on one page.
        final int rows = gridCells / gridColumns;

        // totalRows is the total number of rows, rounded up. For example, 17 items in 5 columns
        // give 4 rows.
        final int totalRows = count / gridColumns + (count % gridColumns > 0 ? 1 : 0);
        if (keyAction == LEFT)
        {
            if (gridCol > 0)
            {
                --gridCol;
            }
        }
        if (keyAction == RIGHT)
        {
            if (gridCol < gridColumns - 1)
            {
                ++gridCol;
            }
        }
        if (keyAction == UP)
        {
            if (gridRow > 0)
            {
                --gridRow;
            }
            else
            {
                // At the top row UP scrolls back by one row while possible.
                if (listScroll - 1 >= 0)
                {
                    --listScroll;
                }
            }
        }
        if (keyAction == DOWN)
        {
            if (gridRow < rows - 1)
            {
                ++gridRow;
            }
            else
            {
                // Scroll only while the last visible row after the move starts before item l. With
                // 5 columns, 15 cells and 17 items, listScroll may go from 0 to 1 (25 < 22 is
                // false, so it stays at 0 until l reaches 21).
                if ((listScroll + 1) * gridColumns + gridCells < count + gridColumns)
                {
                    ++listScroll;
                }
            }
        }
        if (keyAction != 0 || GameCanvas.needsRedraw)
        {
            keyAction = 0;

            drawMap();
            // The scroll bar shows only when the list has more items than cells.
            if (gridCells < count)
            {
                final int trackRows = scrollTracks[3] - scrollTracks[1];
                drawScrollBar(g, (scrollTracks[1] + 1) * tileHeight + listScroll * ((trackRows * tileHeight) / totalRows), ((trackRows - 1) * tileHeight * rows) / totalRows + 1, scrollTracks[0] * tileWidth);
            }
            // Draws the items of the visible page, stopping at the list's end.
            for (int j = gridColumns * listScroll; j <= ((gridCells + gridColumns * listScroll > count - 1) ? (count - 1) : (gridCells + gridColumns * listScroll - 1)); ++j)
            {
                drawNode(g, records[list[j * 2] * stride], list[j * 2 + 1], j - gridColumns * listScroll);
            }

            cursorCol = rectRight(nodeRects, gridColumns * gridRow + gridCol);
            cursorRow = rectBottom(nodeRects, gridColumns * gridRow + gridCol);
            drawCursor();

            GameCanvas.needsRedraw = false;
        }

        if (!paused)
        {
            // Fire handling runs every frame with fromGrid set only to update infoName for the
            // highlighted item; the screen change it requests is cancelled at once.
            handleFire(true);
            if (nextState != -100)
            {
                nextState = -100;
                drawText(g, infoName, 64, 17, 1, GameCanvas.activeClipRect);
            }
        }
    }

    /**
     * Fills the details screen for a unit type and builds its statistics text in textBuffer, one
     * value per entry.
     */
    private static void showUnitInfo(final short type, final short count, final byte attackBonus, final byte defenceBonus)
    {
        infoIcon = GameCanvas.unitTypes[type * GameCanvas.recordSize];
        infoCount = count;
        infoName = GameCanvas.unitTypes[type * GameCanvas.recordSize + 1];
        infoText = 373;

        // The values are hit points per unit, attack bits, the high nibble of byte 3, half of byte
        // 4, and the ranged and flying flags, given as -1 (yes) or -2 (no).
        final byte[] values = new byte[]
        {
            GameCanvas.unitTypes[type * GameCanvas.recordSize + 2],
            (byte) (GameCanvas.unitTypes[type * GameCanvas.recordSize + 3] >> 1 & 0x7),
            (byte) ((GameCanvas.unitTypes[type * GameCanvas.recordSize + 3]) >> 4),
            (byte) ((GameCanvas.unitTypes[type * GameCanvas.recordSize + 4]) >> 1),
            (byte) (isRanged(type) ? -1 : -2),
            (byte) (isFlying(type) ? -1 : -2),
        };

        int length = 0;

        // The whole text must fit in 500 bytes. It is trimmed to its real length after the loop.
        GameCanvas.textBuffer = new byte[500];

        for (int i = 0; i <= values.length - 1; ++i)
        {
            byte[] text;
            if (values[i] >= 0)
            {
                // Entry 1 is offset by attackBonus and entry 2 by defenceBonus; the rest are not
                // offset. digitsWithBonus adds the difference only when the second value is larger.
                text = digitsWithBonus(values[i], values[i] + (i == 1 ? attackBonus : ((i == 2) ? defenceBonus : (byte) 0)));
            }
            else
            {
                // negative entries stand for one of two fixed texts
                final int startIndex = (values[i] == -1) ? 315 : 316;
                text = copyRange(GameCanvas.texts, GameCanvas.textOffsets[startIndex], 1, GameCanvas.textOffsets[startIndex + 1] - GameCanvas.textOffsets[startIndex]);
            }

            // Values are appended one after another, each followed by a separator.
            System.arraycopy(text, 0, GameCanvas.textBuffer, length, text.length);
            length += text.length;
            // i is advanced only to test whether this is the last entry and is put back
            // before the loop increments it. Dropping either step skips entries or misplaces the
            // separators.
            ++i;
            GameCanvas.textBuffer[length] = (i >= values.length) ? (byte) -1 : (byte) -2;
            length++;

            // After entries 0 and 3 (i is 1 or 4 here) an extra -2 is written, giving a second
            // separator at those two points.
            if (i == 1 || i == 4)
            {
                GameCanvas.textBuffer[length] = -2;
                length++;
            }
            i--;
        }
        // The buffer is trimmed to the bytes written and then wrapped for display.
        GameCanvas.textBuffer = resizeBytes(GameCanvas.textBuffer, length);
        GameCanvas.detailLines = wrapLines(GameCanvas.textBuffer, 0, 104);
    }

    /**
     * Returns the digits of base, followed by a marker and the extra amount when total is larger.
     */
    private static byte[] digitsWithBonus(final int base, final int total)
    {
        final byte[] digits = toDigits(base);
        if (total > base)
        {
            // When total > base the result is the digits of base, then byte 122, then the digits of
            // the difference. For example, base = 3 and total = 5 give the digits of 3, then 122,
            // then the digits of 2. Otherwise only the digits of base are returned.
            final byte[] separator = new byte[]
            {
                122
            };
            final byte[] withSeparator = insertBytes(digits, separator, digits.length, 0, 1);
            final byte[] bonusDigits = toDigits(total - base);
            return insertBytes(withSeparator, bonusDigits, withSeparator.length, 0, bonusDigits.length);
        }
        return digits;
    }

    private static void handleLeftSoftKey()
    {
        switch (GameCanvas.screenState)
        {
            case 0:
                {
                    // The world menu (15) opens only while nothing moves and not in the overview.
                    if (!animating && !cameraMoving && !overview)
                    {
                        GameCanvas.nextState = 15;
                        // The last two bytes of pathBuffer become the resume position, and
                        // pathBuffer is used only once.
                        if (pathBuffer != null)
                        {
                            resumeX = pathBuffer[pathBuffer.length - 2];
                            resumeY = pathBuffer[pathBuffer.length - 1];
                            pathBuffer = null;
                            return;
                        }
                        break;
                    }
                    return;
                }
            case 1:
                {
                    // The command is the selection plus the menu scroll offset.
                    switch (GameCanvas.selection + GameCanvas.menuOffset)
                    {
                        case 0:
                            {
                                // Reading with isResume only restores difficulty; the game
                                // continues from the data in memory.
                                loadGame(true);
                                GameCanvas.currentLevel = (byte) (GameCanvas.entities[1] >> 10);
                                nextState = 0;
                                break;
                            }
                        case 1:
                            {
                                clearImage(2);
                                clearImage(6);
                                actorIndex = 0;
                                GameCanvas.menuOffset = 0;
                                // A full load reloads the game tables and then the saved state.
                                loadGame(false);
                                GameCanvas.currentLevel = (byte) (GameCanvas.entities[1] >> 10);
                                nextState = 0;
                                break;
                            }
                        case 2:
                            {
                                // A new game reloads the data and scripts and resets every hero
                                // value, then opens name entry (12) with actor 1.
                                animating = false;
                                GameCanvas.menuOffset = 0;
                                loadData();
                                loadScripts();
                                stepsTaken = 0;
                                GameCanvas.currentLevel = (byte) (GameCanvas.entities[1] >> 10);
                                GameCanvas.questFlags = new byte[8];
                                GameCanvas.levelVisited = new byte[21];
                                chainStart = 0;
                                chainLength = 0;
                                chainNext = 0;
                                // The starting gold is 1000 for difficulty 0, 500 for 1 and 0
                                // otherwise.
                                gold = (difficulty == 0) ? 1000 : ((difficulty == 1) ? 500 : 0);
                                experience = 0;
                                mana = 0;
                                heroLevel = 1;
                                nextLevelCost = 100;
                                leadership = 0;
                                attackSkill = 0;
                                defenceSkill = 0;
                                magicSkill = 0;
                                collectLevelEntities();
                                actorIndex = 1;
                                GameCanvas.nextState = 12;
                                break;
                            }
                        case 3:
                            {
                                // Options read the saved settings and difficulty first.
                                loadSettings();
                                loadGame(true);
                                GameCanvas.nextState = 10;
                                break;
                            }
                        case 4:
                            {
                                GameCanvas.nextState = 9;
                                break;
                            }
                        case 5:
                            {
                                GameCanvas.nextState = 8;
                                break;
                            }
                        case 6:
                            {
                                // Command 6 closes the application.
                                MainMidlet.instance.destroyApp(true);
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                }
            case 2:
            case 17:
            case 18:
                {
                    // handleFire fills the details for the entry under the cursor; a screen change
                    // from it means an entry exists.
                    handleFire(false);
                    if (nextState == -100)
                    {
                        return;
                    }
                    // The state is saved so that state 19 can return to it.
                    returnState = screenState;
                    nextState = 19;
                    return;
                }
            case 3:
                {
                    if (GameCanvas.cursorCol < viewCols / 2)
                    {
                        // The entry under the cursor must exist in its list before the quantity
                        // screen opens.
                        GameCanvas.tradeSide = 0;
                        GameCanvas.tradeIndex = (byte) (exchangeCol + 2 * (exchangeRow + listScroll));
                        if (GameCanvas.tradeIndex >= GameCanvas.leftList.length >> 1)
                        {
                            return;
                        }
                    }
                    else
                    {
                        GameCanvas.tradeSide = 1;
                        GameCanvas.tradeIndex = (byte) (exchangeCol - 2 + 2 * (exchangeRow + rightListScroll));
                        if (GameCanvas.tradeIndex >= GameCanvas.rightList.length >> 1)
                        {
                            return;
                        }
                    }
                    nextState = 5;
                    return;
                }
            case 5:
                {
                    nextState = 3;
                    return;
                }
            case 6:
                {
                    // The spell book opens from battle only once per round and when no spell waits
                    // for a target.
                    if (canCast && !spellPending)
                    {
                        GameCanvas.nextState = 18;
                        spellbookReturn = 6;
                        return;
                    }
                    break;
                }
            case 10:
                {
                    // Makes drawOptions act on the selected row on its next frame.
                    keyAction = 120;
                    return;
                }
            case 12:
                {
                    GameCanvas.needsRedraw = true;
                    final int charIndex = nameCol + nameRow * 7;
                    if (heroName == null)
                    {
                        heroName = new byte[0];
                    }
                    // the last cell of the character table removes one character
                    if (charIndex == 7 * (textOffsets[376] - textOffsets[375] > 28 ? 5 : 4) - 1)
                    {
                        heroName = resizeBytes(heroName, heroName.length - 1);
                        return;
                    }
                    // A name holds at most 6 characters.
                    if (heroName.length < 6)
                    {
                        heroName = resizeBytes(heroName, heroName.length + 1);
                        heroName[heroName.length - 1] = texts[textOffsets[375] + charIndex];
                        return;
                    }
                    break;
                }
            case 13:
                {
                    GameCanvas.nextState = 6;
                    return;
                }
            case 15:
            case 20:
                {
                    GameCanvas.nextState = 0;
                    return;
                }
            case 19:
                {
                    GameCanvas.nextState = returnState;
                    return;
                }
            case 23:
                {
                    // A nonzero startTime blocks another upgrade until it is reset to 0.
                    if (GameCanvas.startTime != 0L)
                    {
                        return;
                    }
                    GameCanvas.startTime = System.currentTimeMillis();
                    // Caps: leadership up to 4, and the attack, defence and magic skills up to 5.
                    if (selection == 0 && GameCanvas.leadership < 4)
                    {
                        // The first skill under its cap is raised; a skill at its cap shows
                        // message 279 and cancels the level-up.
                        GameCanvas.leadership++;
                    }
                    else if (selection == 1 && GameCanvas.attackSkill < 5)
                    {
                        GameCanvas.attackSkill++;
                    }
                    else if (selection == 2 && GameCanvas.defenceSkill < 5)
                    {
                        GameCanvas.defenceSkill++;
                    }
                    else
                    {
                        if (selection != 3 || GameCanvas.magicSkill >= 5)
                        {
                            GameCanvas.startTime = 0L;
                            GameCanvas.queueMessage(279, (short) 23, (byte) 3);
                            return;
                        }
                        GameCanvas.magicSkill++;
                    }
                    heroLevel++;
                    // Each level costs half as much again: 100, 150, 225.
                    GameCanvas.nextLevelCost = (3 * GameCanvas.nextLevelCost / 2);
                    break;
                }
            default:
                break;
        }
    }

	private static void handleRightSoftKey() {
		switch (screenState) {
			case 0:
				if (animating || cameraMoving || overview) {
					break;
				}
				// Right soft key on the map opens the game menu (20).
				nextState = 20;
				break;
			case 2:
			case 4:
			case 17:
			case 21:
			case 20:
			case 15:
				//Clean up screen data buffers and set next screen as position 0.
				textBuffer = null;
				detailLines = null;
				nextState = 0;
				break;
			case 3: {
				//Write both lists back into the shared table.
				int oldCount = listIndex[(0+leftListId)*2+1];
				// The left block of oldCount pairs is replaced by the edited list, and later
				// blocks shift by the change: 3 pairs growing to 5 move them 4 bytes.
				listPool = insertBytes(listPool, leftList, listIndex[(0+leftListId)*2], oldCount, 2);
				adjustEntries(0+leftListId, leftList.length/2-(oldCount), 2);
				// Read after the left write-back, so the right list's count and start include its
				// shift.
				oldCount = listIndex[rightListId*2+1];
				listPool = insertBytes(listPool, rightList, listIndex[rightListId*2]+(listIndex[rightListId*2] < 0 ? 256 : 0), oldCount, 2);
				adjustEntries(rightListId, rightList.length/2-(oldCount), 2);
				nextState = 0;
				break;
			}
			case 5:
				//Move the chosen amount from one list to the other.
				if (quantity == 0) {
					break;
				}

				if (tradeSide == 0) {
					//Add to an existing entry of the same kind, append otherwise.
					int merged = 0;
					for (int i = 0; i < rightList.length/2; i++) {
						if (rightList[i*2] == leftList[(tradeIndex)*2]) {
							merged = 1;
							// The right list takes any amount; the left list merges only while an
							// entry stays at 120 or below.
							rightList[i*2+1] += quantity;
							break;
						}
					}
					if (merged == 0) {
						rightList = resizeBytes(rightList, rightList.length+2);
						rightList[rightList.length-2] = leftList[(tradeIndex)*2];
						rightList[rightList.length-1] = quantity;
					}
					//Remove the source entry when all of it was moved.
					if (quantity >= leftList[(tradeIndex)*2+1]) {
						// A fully moved entry is removed and the list scrolls back to the top.
						leftList = removeEntry(leftList, tradeIndex, 2);
						listScroll = 0;
					} else {
						leftList[tradeIndex*2+1] -= quantity;
					}
					// Moving from the left list earns totalPrice, and moving from the right one
					// costs it.
					gold += totalPrice;
				} else {
					//Add to an existing entry of the same kind that has room, append otherwise.
					int merged = 0;
					for (int i = 0; i < leftList.length/2; i++) {
						if (leftList[i*2] == rightList[tradeIndex*2] && leftList[i*2+1]+quantity <= 120) {
							merged = 1;
							leftList[i*2+1] += quantity;
							break;
						}
					}
					if (merged == 0) {
						leftList = resizeBytes(leftList, leftList.length+2);
						leftList[leftList.length-2] = rightList[(tradeIndex)*2];
						leftList[leftList.length-1] = quantity;
					}
					//Remove the source entry when all of it was moved.
					if (quantity >= rightList[tradeIndex*2+1]) {
						rightList = removeEntry(rightList, tradeIndex, 2);
						rightListScroll = 0;
					} else {
						rightList[tradeIndex*2+1] -= quantity;
					}
					gold -= totalPrice;
				}

				nextState = 3;
				break;
			case 6:
				// The battle menu (13) opens only on the army's turn.
				if (currentStack < listSize(0)) {
					if (spellPending) {
						return;
					}
					buildReachGrid();
					//Check what stands on the cell under the cursor
					selectedEntry = stackAt(-1, cursorCol, cursorRow);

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
				// Finishing name entry saves the new game and starts it.
				saveGame();
				nextState = 0;
				break;
			case 13:
				nextState = 6;
				break;
			case 16:
				//Clean up screen data buffers and return to the previous screen.
				textBuffer = null;
				detailLines = null;
				nextState = returnState;
				break;
			case 18:
				// The spell book returns to the map menu or the battle, whichever opened it.
				nextState = spellbookReturn;
				break;
			case 19:
				nextState = returnState;
				break;
		}
	}

	private static void handleFire(boolean fromGrid) {
		switch (screenState) {
			case 0:
				if (cameraMoving || animating) {
					break;
				}

				//Confirming the last cell of the shown path starts the move.
				if (pathBuffer != null && cursorCol == pathBuffer[pathBuffer.length-2]-cameraX/tileWidth && cursorRow == pathBuffer[pathBuffer.length-1]-cameraY/tileHeight) {
					animating = true;
					cameraMoving = true;
				}

				if (!animating) {
					rebuildCosts = true;
					// A fire press elsewhere plans a path from the acting entity to the cursor's
					// map cell.
					pathBuffer = findPath(baseGrid, costGrid, entityX(actorIndex), entityY(actorIndex), (byte)(cursorCol+cameraX/tileWidth), (byte)(cursorRow+cameraY/tileHeight));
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
				handleLeftSoftKey();
				break;
			case 2:
			case 17:
			case 18: {
				//Index of the selected entry on the current page.
				byte selectedItem = (byte)(gridColumns*(gridRow+listScroll)+gridCol);

				textBuffer = null;

				// On the army screen the entry must exist. With an entry marked, fire merges the
				// two instead of showing details.
				if (screenState != 2 && screenState != 18) {
					if (selectedItem > listSize(0)-1) {
						return;
					}

					if (!fromGrid && action != -1) {
						//Merge the marked entry with the selected one when both are of the same kind.
						if (action != selectedItem && listPool[selectedItem*2] == listPool[action*2]) {
							// The cap is 25 per leadership point plus 25, at most 125; with two points
							// it is 75. Merging 60 and 30 under 75 leaves 75 on the marked entry and 15
							// on the selected one.
							byte cap = (byte)(totalLeadership() > 4 ? 125 : 25*(totalLeadership()+1));
							// The sum above the cap leaves the cap on the marked entry and the
							// rest on the selected one; otherwise the selected entry is removed.
							if (listPool[action*2+1]+listPool[selectedItem*2+1] > cap) {
								listPool[selectedItem*2+1] = (byte)(listPool[action*2+1]+listPool[selectedItem*2+1]-cap);
								listPool[action*2+1] = cap;
							} else {
								listPool[action*2+1] += listPool[selectedItem*2+1];
								removeAt(0, selectedItem*2, 2);
								listScroll = 0;
							}
							action = -1;
							needsRedraw = true;
						}
						return;
					}
					// selectedEntry is a byte offset into listPool: two bytes per entry plus the
					// list's start.
					selectedEntry = (short) (selectedItem * 2 + listStart(0));
					showUnitInfo(listPool[selectedEntry], listPool[selectedEntry + 1], attackSkill, totalDefence());
				} else {
					// The items screen reads list 1 and the spell screen list 2.
					int page = screenState == 2 ? 1 : 2;
					if (selectedItem > listSize(0 + page) - 1) {
						return;
					}
					selectedEntry = (short) (selectedItem * 2 + listStart(0 + page));
					byte j = listPool[selectedEntry];
					infoCount = listPool[selectedEntry + 1];
					infoIcon = itemKinds[j * 4];
					// Here the text ids are read with 256 added before adjustIndex.
					infoName = adjustIndex(itemKinds[j * 4 + 1] + 256, true);
					infoText = (short) (itemKinds[j * 4 + 2] + 256);
				}

				returnState = screenState;
				nextState = 16;
				return;
			}
			case 3: {
				//The left half of the screen shows leftList, the right half rightList.
				byte j;
				if (cursorCol < viewCols / 2) {
					if (leftList == null || leftList.length == 0) {
						return;
					}
					tradeIndex = (byte)(exchangeCol+((exchangeRow+listScroll)*2));
					if (tradeIndex*2 > leftList.length-1) {
						return;
					}
					j = leftList[tradeIndex*2];
					infoCount = leftList[tradeIndex*2+1];
				} else {
					if (rightList == null || rightList.length == 0) {
						return;
					}

					tradeIndex = (byte)(exchangeCol-2+((exchangeRow+rightListScroll)*2));
					if (tradeIndex*2 > rightList.length-1) {
						return;
					}
					j = rightList[tradeIndex*2];
					infoCount = rightList[tradeIndex*2+1];
				}

				// Details of the entry under the cursor, with ids mapped through adjustIndex.
				infoIcon = itemKinds[j * 4];
				infoName = adjustIndex(itemKinds[j * 4 + 1], true);
				infoText = adjustIndex(itemKinds[j * 4 + 2], true);

				returnState = 3;
				nextState = 16;
				return;
			}
			case 5:
				// Button 1 lowers the amount; button 0 raises it up to the entry's count.
				if (quantityButton == 1) {
					if (quantity > 0) {
						quantity--;
					}
				} else
				//Increase while the amount stays within the source entry (and, in one direction, within gold).
				if (tradeSide == 0 && quantity < leftList[tradeIndex*2+1] ||
				tradeSide == 1 && quantity < rightList[tradeIndex*2+1] && unitPrice*(quantity+1) <= gold) {
					quantity++;
				}
				// Example: moving 3 at a unitPrice of 10 costs 30 of gold.
				totalPrice = (short) (quantity*unitPrice);
				return;
			case 6:
				if (spellPending) {
					short cellValue;
					// Action 0 needs a cell where stackAt gives 100, every other action a
					// cell where it does not.
					if ((cellValue = stackAt(actorIndex, cursorCol, cursorRow)) != 100 && action != 0 || cellValue == 100 && action == 0) {
						// Row 0 is never a target. A summon needs a targetable stack, and a
						// restore may not hit one.
						if (cursorRow == 0 || action == 3 && cellValue > 100 || action == 2 && cellValue < 100) {
							return;
						}
						spellPending = false;
						canCast = false;
						spellPlaying = true;
						playSound((byte) 1);
					}
					return;
				}
				if (!animating && !shooting && awaitingOrder) {
					short j = stacks[currentStack * 2];
					short cellValue = stackAt(actorIndex, cursorCol, cursorRow);
					// A cell that is neither reachable nor holds a stack is ignored.
					if (costGrid[cursorCol][cursorRow] <= 0 && cellValue >= 100) {
						break;
					}
					// A fresh battle grid for the path search, since buildReachGrid's values are
					// not plain costs.
					costGrid = buildBattleCostGrid();
					pathBuffer = findPath(null, costGrid, stackCells[currentStack * 2], stackCells[currentStack * 2 + 1], (byte) cursorCol, (byte) cursorRow);
					//Target within half the movement range: start the attack.
					if (pathBuffer != null && pathBuffer.length / 2 <= unitTypes[j * recordSize + 4] >> 1) {
						animating = true;
						moveStarted = true;
						battleDirty = false;
						awaitingOrder = false;
						return;
					}
					if (isRanged(j)) {
						findNearestTargetPath();
						// A ranged stack shoots a targetable stack when no adjacent path to a
						// target exists.
						if ((pathBuffer == null || pathBuffer.length > 2) && cellValue < 100) {
							targetStack = cellValue;
							shooting = true;
							awaitingOrder = false;
						}
					}
					pathBuffer = null;
					return;
				}
				break;
			case 7:
			case 11:
				if (!needsRedraw) {
					nextState = returnState;
					return;
				}
				break;
			case 13:
				if (selection == 0) {
					if (selectedEntry != 100) {
						byte j = unitTypes[stacks[selectedEntry * 2] * recordSize + 2];
						showUnitInfo(stacks[selectedEntry * 2], (short) ((stacks[selectedEntry * 2 + 1] + j - 1) / j), typeAttackBonus[stacks[selectedEntry * 2]],
								typeDefenceBonus[stacks[selectedEntry * 2]]);
						returnState = 6;
						nextState = 16;
						return;
					}
					break;
				}
				if (selection == 1) {
					// Retreat works only against entities above 44, and halves surviving army
					// counts above 1; otherwise message 267 is shown.
					if (metEntity > 44) {
						collectLosses(2);
						actorIndex = actorBeforeBattle;
						if (actorIndex != 0) {
							selectNextActor();
						}
						action = -1;
						nextState = 0;
						return;
					}
					queueMessage(267, (short) 6, (byte) 3);
					return;
				}
				if (selection == 2) {
					// Waiting passes the turn to the next stack.
					nextState = 6;
					selectNextStack();
					battleCursorCol = stackCells[currentStack * 2];
					battleCursorRow = stackCells[currentStack * 2 + 1];
					return;
				}
				break;
			case 14: {
				int[] rect = computeRect(labelRects, 2);
				//Number of lines that fit in one page, minus one.
				int pageLines = ((rect[3]-rect[1])/getLineSpacing())-1;
				if (dialogShown == 0) {
					// Each press scrolls one page; once the next page reaches the last lines
					// dialogShown rises, and the next press takes the current choice.
					if (dialogScroll+pageLines >= textLines.length-pageLines-1) {
						// Each press pages down; once the next page reaches the end, dialogShown
						// rises and the choices are enabled.
						dialogShown++;
					}
					dialogScroll += pageLines;
					redrawDialog = true;
					return;
				}
				// The chosen option's script runs on the next frame.
				pendingScript = choiceTargets[choiceIndex];
				return;
			}
			case 15:
				if (selection == 0) {
					nextState = 4;
				} else
				if (selection == 1) {
					nextState = 2;
				} else
				if (selection == 2) {
					nextState = 18;
					spellbookReturn = 0;
				} else
				if (selection == 3) {
					action = -1;
					nextState = 17;
				} else
				if (selection == 4) {
					nextState = 21;
				} else
				if (selection == 5) {
					// The overview is drawn in screen 0 with the terrain and UI sheets freed.
					overview = true;
					overviewFrame = 0;
					boardChanged = true;
					releaseLevelImages(0);
					releaseLevelImages(1);
					nextState = 0;
				} else
				if (selection == 6) {
					// The map screen then ends the hero's turn.
					turnEnd = 1;
					nextState = 0;
				}
				break;
			case 19:
				if (selection == 0) {
					if (returnState == 17) {
						//Mark the selected entry when another entry of the same kind exists.
						for (int k = 0; k < listSize(0); k++) {
							// Marks the selected entry when another army entry has the same kind.
							if (listPool[k*2] == listPool[selectedEntry] && k != selectedEntry/2) {
								action = (byte)(selectedEntry/2);
								nextState = 17;
							}
						}
					} else {
						nextState = 16;
					}
				} else
				if (selection == 1) {
					if (returnState == 17) {
						if (listPool[selectedEntry+1] <= 1) {
							break;
						}
						//Split the selected entry in two halves while there is room for a new entry.
						if (listSize(0) < 5) {
							byte[] half = copyRange(listPool, selectedEntry, 1, 2);
							listPool = insertBytes(listPool, half, listIndex[(0)*2]+(listIndex[(0)*2+1]*2), 0, 2);
							adjustEntries(0, 1, 2);
							// The new entry gets the larger half and the old one the rest: 7
							// splits into 4 new and 3 kept.
							listPool[(listSize(0)-1)*2+1] = (byte)((listPool[selectedEntry+1])/2+((listPool[selectedEntry+1])%2==1 ? 1 : 0));
							listPool[selectedEntry+1] = (byte)(listPool[selectedEntry+1]/2);
							listScroll = 0;
							nextState = 17;
						} else {
							queueMessage(277, (short) 17, (byte) 3);
						}
					} else
					if (returnState == 18 && spellbookReturn == 6) {
						action = listPool[selectedEntry];
						// Only one summon per battle.
						if (summoned && action == 3) {
							return;
						}
						int levelNeeded = 0;
						// Spells 5, 8, 31 and 16 need tier 1 and spells 3, 2, 6 and 9 tier 2;
						// heroLevel / 5 must reach the tier, level 5 or level 10.
						if (action == 5 || action == 8 || action == 31 || action == 16) {
							levelNeeded = 1;
						}
						if (action == 3 || action == 2 || action == 6 || action == 9) {
							levelNeeded = 2;
						}
						if (heroLevel / 5 < levelNeeded) {
							queueMessage(284, returnState, (byte) 3);
							return;
						}
						// The mana price is 10 times (3*levelNeeded+1): 10, 40 or 70; the hero level
						// check before needs level 5 or 10 for the higher tiers.
						if (mana < 10 * (levelNeeded+1 + 2 * levelNeeded)) {
							queueMessage(283, returnState, (byte) 3);
							return;
						}
						mana -= 10 * (levelNeeded+1 + 2 * levelNeeded);
						// Using the last copy removes the spell from list 2.
						if (infoCount == 1) {
							removeAt(2, selectedEntry, 2);
						} else {
							listPool[selectedEntry+1]--;
						}
						spellPending = true;
						spellOnAll = false;
						effectFrame = 0;
						nextState = spellbookReturn;
					} else {
						nextState = 16;
					}
				} else
				if (selection == 2) {
					// The discard confirmation (22) shows text 276.
					textLines = wrapText(276, 104);
					nextState = 22;
				}
				break;
			case 20:
				// In the game menu selection 2 returns to the main menu, 0 saves and 1 loads; the
				// current level is stored in entities[1] first.
				releaseLevelImages(0);
				if (selection == 2) {
					// The low 10 bits of entities[1] are kept and currentLevel goes above them; 12
					// becomes 12<<10 = 12288, read back with >>10.
					entities[1] = (short) (entities[1] & 0x3FF | currentLevel << 10);
					nextState = 1;
				}
				if (selection == 0) {
					entities[1] = (short) (entities[1] & 0x3FF | currentLevel << 10);
					saveGame();
					queueMessage(278, (short) 0, (byte) 3);
				}
				if (selection == 1) {
					loadGame(false);
					// Loading switches level through applyState on the next frame.
					pendingLevel = (byte) (entities[1]>>10);
					return;
				}
				break;
			case 22:
				if (selection == 0) {
					// Confirmation removes the entry from the list of the screen that asked.
					if (returnState == 2) {
						removeAt(1, selectedEntry, 2);
					} else
					if (returnState == 18) {
						removeAt(2, selectedEntry, 2);
					} else
					if (returnState == 17) {
						listScroll = 0;
						removeAt(0, selectedEntry, 2);
					}
				}
				nextState = returnState;
				break;
		}
	}

	/**
	 * Keeps each living army stack with its unit count, rounded up and divided by divisor when
	 * above 1, and returns the (type, count) pairs that were lost. 7 units with divisor 2 keep 3,
	 * so 4 are returned.
	 */
	private static byte[] collectLosses(int divisor) {
		summoned = false;

		// Room for 5 pairs.
		byte[] kept = new byte[10];

		byte[] losses = new byte[0];

		int keptCount = 0;

		int lostCount = 0;
		for (int j = 0; j < listSize(0); j++) {
			if (stacks[j * 2 + 1] > 0) {

				// Survivors are packed without the gaps left by dead stacks.
				kept[(j-lostCount)*2] = (byte)stacks[j * 2];

				byte unitHp = unitTypes[stacks[j * 2]*recordSize+2];
				int units = (stacks[j * 2 + 1] + (unitHp)-1)/(unitHp);

				kept[(j-lostCount)*2+1] = (byte)(units > 1 ? units/divisor : units);
				//Whatever exceeds the kept amount is returned.
				if (listPool[j*2+1] > kept[(j-lostCount)*2+1]) {
					byte[] excess = new byte[2];
					excess[0] = listPool[j*2];
					excess[1] = (byte)(listPool[j*2+1] - kept[(j-lostCount)*2+1]);
					losses = insertBytes(losses, excess, losses.length, 1, 0);
				}
				keptCount++;
			} else {
				//The whole entry is returned.
				byte[] lost = new byte[2];
				lost[0] = listPool[j*2];
				lost[1] = listPool[j*2+1];
				losses = insertBytes(losses, lost, losses.length, 1, 0);
				lostCount++;
			}
		}

		kept = resizeBytes(kept, keptCount*2);
		// The kept pairs replace the whole list 0 block, and the list's count and later starts are
		// updated.
		listPool = insertBytes(listPool, kept, listStart(0), listSize(0), 2);
		adjustEntries(0, keptCount-listSize(0), 2);
		return losses;
	}

	/**
	 * When the canvas is shown again the settings are reread and the screen is redrawn.
	 */
	@Override
	public final void showNotify() {
			needsRedraw = true;
			loadSettings();
	}

	private static int keyToAction(int key) {
		// Scans the pairs in order, so the first match wins; an unmapped key gives 0.
		for (int j = 0; j < keyMap.length/2; j++) {
			if (keyMap[j*2] == key) {
				return keyMap[j*2+1];
			}
		}
		return 0;
	}

	/**
	 * The caller spins until the new thread has copied the command, so two launches in a row each
	 * hand over their own command.
	 */
	public static final void launch(int command) {
			launchCommand = command;
			new Thread(instance).start();
			//Wait until the new thread has taken its command.
			while (launchCommand != 0) {
				Thread.yield();
			}
	}

	/**
	 * Command -2 loads resources one step per pass; command -1 repaints in a loop. Both run at
	 * minimum priority until the MIDlet is destroyed.
	 */
	public final void run() {
		int order = launchCommand;
		launchCommand = 0;
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		while (!MainMidlet.destroyed) {
			switch (order) {
				case -2:
					synchronized (this) {
						// Steps 0, 4, 8 and 9 do the work; the other steps only count, which paces
						// the progress bar. A failed step closes the application.
						if (loadStep >= 0) {
							try {
								if (loadStep == 0) {
									loadResources();
								}
								if (loadStep == 4) {
									loadTiles();
								}
								if (loadStep == 8) {
									loadSettings();
								}
								if (loadStep == 9) {
									// The page image is sized from the view, so it is created
									// after the tile sizes are set.
									pageImage = Image.createImage(viewCols*tileWidth, viewRows*tileHeight);
									pageGraphics = pageImage.getGraphics();
									needsRedraw = true;
								}
								loadStep++;
							} catch (Exception e) {
								MainMidlet.instance.destroyApp(true);
							}
						}
					}
					break;
				case -1:
					synchronized (this) {
						// serviceRepaints waits until paint has finished, so each pass runs one
						// whole frame.
						repaint();
						serviceRepaints();
					}
			}
			Thread.yield();
		}
	}

	/**
	 * Record 1 is overwritten; when it does not exist yet, setRecord throws a RecordStoreException
	 * and the data is added as a new record.
	 */
	private static void writeRecord(ByteArrayOutputStream data, String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				store.setRecord(1, data.toByteArray(), 0, data.size());
			} catch (RecordStoreException e) {
				//No first record yet
				store.addRecord(data.toByteArray(), 0, data.size());
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) { }
	}
	
	private static void saveSettings()
	{
		try
		{
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( os );
			// Five values; loadSettings reads them in the same order.
			dos.writeBoolean(sfxEnabled);
			dos.writeBoolean(vibraEnabled);
			dos.writeByte(difficulty);
			dos.writeByte(speed);

			dos.writeBoolean(showHints);

			writeRecord(os, "S");
		}
		catch( IOException e ) { }
	}
	
	private static void loadSettings()
	{
		// Without a settings store the current values stay.
		if( recordStoreExists("S") )
		{
			try
			{
				RecordStore rs = RecordStore.openRecordStore("S", false);

				try
				{
					DataInputStream is = new DataInputStream( new ByteArrayInputStream( rs.getRecord( 1 ) ) );
					setSfxEnabled(is.readBoolean());
					setVibraEnabled(is.readBoolean());
					difficulty = is.readByte();
					speed = is.readByte();

					showHints = is.readBoolean();
				}
				finally
				{
					rs.closeRecordStore();
				}
			}
			catch( Exception e ) { }
		}
	}
	
	private static void saveGame()
	{
		try
		{
			int i;
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( os );
			dos.writeByte(difficulty);

			// The field order here must match loadGame exactly: difficulty, name, resources,
			// skills, stepsTaken, the two flag arrays, entities and both list tables.
			dos.writeByte( heroName.length );
			dos.write( heroName );

			dos.writeShort(gold);

			dos.writeShort(mana);

			dos.writeShort(experience);

			dos.writeByte(heroLevel);

			dos.writeShort(nextLevelCost);

			dos.writeByte(leadership);

			dos.writeByte(attackSkill);

			dos.writeByte(defenceSkill);

			dos.writeByte(magicSkill);

			dos.writeShort(stepsTaken);
			dos.writeByte( levelVisited.length );
			dos.write( levelVisited );

			dos.writeByte( questFlags.length );
			dos.write( questFlags );

			// the current level is packed into the top bits of entities[1]
			entities[ 1 ] &= 0x03ff;
			// Bits 10 to 15 of entities[1] hold currentLevel and bits 0 to 9 keep their value; 12
			// becomes 12 << 10 = 0x3000. The live array is changed too, not just the saved copy.
			entities[ 1 ] |= (short) ( currentLevel << 10 );
			dos.writeShort( entities.length );
			for( i = 0; i < entities.length; ++i )
				dos.writeShort( entities[i] );


			dos.writeShort( listPool.length );
			dos.write( listPool );

			dos.writeShort( listIndex.length );
			dos.write( listIndex );

			writeRecord(os, "G");
		}
		catch( IOException e ) { }
	}
	
	private static void loadGame(boolean isResume)
	{
		if( recordStoreExists("G") )
		{

			// A full load reloads data and scripts before reading, so tables not in the save start
			// fresh.
			if( !isResume )
			{
				loadData();
				loadScripts();
			}

			try
			{
				RecordStore rs = RecordStore.openRecordStore("G", false);

				try
				{
					DataInputStream is = new DataInputStream( new ByteArrayInputStream( rs.getRecord( 1 ) ) );
					difficulty = is.readByte();
					// A resume reads only the difficulty, leaving the rest of the game in memory.
					if(isResume)
					{
						return;
					}
					heroName = readBytes( is, is.readByte() );
					gold = is.readShort();
					mana = is.readShort();
					experience = is.readShort();
					heroLevel = is.readByte();
					nextLevelCost = is.readShort();
					leadership = is.readByte();
					attackSkill = is.readByte();
					defenceSkill = is.readByte();
					magicSkill = is.readByte();
					stepsTaken = is.readShort();
					levelVisited = readBytes( is, is.readByte() );
					questFlags = readBytes( is, is.readByte() );
					entities = readShorts( is, is.readShort() );
					listPool = readBytes( is, is.readShort() );
					listIndex = readBytes( is, is.readShort() );
				}
				finally
				{
					rs.closeRecordStore();
				}
				// A loaded game has no chain of events in progress.
				chainStart = 0;
				chainLength = 0;
				chainNext = 0;
			}
			catch( Exception e ) { }
		}
	}

	/**
	 * Opening without create fails when the store is missing; any failure counts as absent.
	 */
	private static boolean recordStoreExists( String name )
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(name, false);
			rs.closeRecordStore();
			return true;
		}
		catch( Exception e ) { }

		return false;
	}

	/**
	 * Reads resource "r" in a fixed order: sounds, the text table, font metrics, frames and
	 * animations. Errors are only printed.
	 */
	private static void loadResources() {
		try {
			DataInputStream is = openResource("r");
			try {
				int i;

				// One count byte, then one length byte and the data per sound.
				sounds = new Sound[ is.readByte() ];
				for( i = 0; i < sounds.length; ++i )
					sounds[ i ] = new Sound( readBytes( is, is.readByte() ), 1 );

				{
					textOffsets = readShorts( is, is.readUnsignedShort() );
					texts = readBytes( is, is.readUnsignedShort() );

					i = is.readUnsignedByte();
					glyphX = readBytes( is, i );
					glyphY = readBytes( is, i );
					charWidths = readBytes( is, i );
					lineSpacing = is.readByte();
					defaultWidth = is.readByte();
					charSpacing = is.readByte();
				}



				// The font sheet is image 0, loaded together with the metrics.
				images[ 0 ] = loadImage(0);

				{
					int count;
					short frameCount;
					// Each frame is an image byte, four rect bytes and a transform short.
					frameImages = new byte[ frameCount = is.readShort() ];
					frameRects = new byte[ frameCount << 2 ];
					frameTransforms = new short[ frameCount ];
					for( i = 0; i < frameCount; ++i )
					{
						frameImages[ i ] = is.readByte();
						frameRects[ (i << 2) + 0 ] = is.readByte();
						frameRects[ (i << 2) + 1 ] = is.readByte();
						frameRects[ (i << 2) + 2 ] = is.readByte();
						frameRects[ (i << 2) + 3 ] = is.readByte();
						frameTransforms[ i ] = is.readShort();
					}

					animStart = new short[  count = is.readShort() ];
					for( i = 0; i < count; ++i ) animStart[ i ]= is.readShort();

					// Each part stores its frame as a short and its x and y offsets as bytes.
					animParts = new short[ (count = is.readShort()) << 2 ];
					for( i = 0; i < count; ++i )
					{
						animParts[ (i << 2) + 0 ] = is.readShort();
						animParts[ (i << 2) + 1 ] = is.readByte();
						animParts[ (i << 2) + 2 ] = is.readByte();
					}
				}
			} finally {
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static synchronized boolean isSfxEnabled() 
	{
		return sfxEnabled;
	}
	
	/**
	 * Changing the setting also stops a sound that is playing.
	 */
	private static synchronized void setSfxEnabled(boolean sfx) 
	{
		sfxEnabled = sfx;
		stopSound();
	}
	
	/**
	 * A new sound stops the previous one. Every sound but number 3 also vibrates while vibration
	 * is on.
	 */
	private static void playSound( byte snd )
	{
		if ((sounds[ snd ] != null) && (sfxEnabled)) 
		{
			stopSound();
			sounds[snd].play(1);
			lastSound = sounds[ snd ];
		}
		
		if (vibraEnabled && snd != 3)
			vibrate();
	}

	private static synchronized boolean isVibraEnabled() 
	{
		return vibraEnabled;
	}
	
	private static synchronized void setVibraEnabled(boolean vibra) 
	{
		vibraEnabled = vibra;
	}
	
	/**
	 * If starting the vibration fails, vibration is switched off for the rest of the session.
	 */
	private static synchronized void vibrate() 
	{
		if(!vibraEnabled) return;
		try 
		{
			DeviceControl.startVibra(1, 300L);
		} 
		catch (Exception e) 
		{
			vibraEnabled = false;
		}
	}
	
	
	/**
	 * Clears lastSound so a second call does nothing.
	 */
	private static final synchronized void stopSound() 
	{
		if ( lastSound != null ) 
		{
			lastSound.stop();
			lastSound = null;
		}
		
	}
}
