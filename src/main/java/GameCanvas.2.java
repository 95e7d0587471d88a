import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Created once when the class loads; all game state is static and shared through it.
     */
    public static final GameCanvas instance = new GameCanvas();

    public static boolean active = true;

    // 游戏是否暂停
    public static boolean paused = false;

    public static boolean paused2 = false;

    public static byte cursorRow = 0;
    public static short screenState = -2;
    /**
     * -100 means no pending state change, as updateScene tests it.
     */
    public static short nextState = -100;
    public static byte fadeTimer = -100;
    public static short[] dialogPages = null;
    public static short[] bonusData = null;
    public static int keyCode = 0;
    public static int animCounter = 0;
    public static boolean loaded = false;
    public static boolean isKeyPressed = false;
    private static short selectedLevel = 0;
    private static short targetX = 0;
    private static short targetY = 0;
    private static byte savedIndex = -1;
    private static short pendingBonus = 0;
    private static boolean animating3 = false;
    private static boolean dialogOpen = false;
    private static boolean canResume = false;
    public static int cameraY = 0;
    public static int tileWidth = 8;
    public static int tileHeight = 8;
    public static int boardTop = 8;
    public static int mapSize = 64;
    public static byte[][] animFrames = null;
    public static byte[][] activeTiles = animFrames;
    public static byte currentLevel = 12;
    public static int cellSize = 16;
    public static Image pageImage;
    public static Graphics screenGraphics;
    private static byte[] boardLayout = new byte[0];
    private static int keyAction = 0;
    public static long startTime = 0L;
    public static boolean animating = false;
    public static boolean battleOpen = false;
    public static int timeLimit = 1000;
    public static int score = 0;
    public static int bonusPoints = 0;
    public static int coinCount = 100;
    public static byte bonusCountB = 0;
    public static short chapter = 1;
    public static short pendingTrack = -1;
    public static byte[] frameCtrl;
    public static short[] offsets;
    public static short[] mapData;
    public static byte[] costTable;
    public static byte[] entryIndex;
    public static byte[] flags = new byte[8];
    public static int cursorCol = 0;
    public static int colIndex = 0;
    public static final int[] clipRect = new int[]{0, 0, 128, 128};
    private static byte[] charWidths;
    private static byte lineSpacing;
    private static byte defaultWidth;
    private static byte charSpacing;
    private static short[] offsets2;
    private static byte[] strings;
    public static byte[] cursorFrames;
    public static short lastAction = 0;
    public static int lives = 0;
    public static int bonus = 0;
    public static int combo = 0;
    public static int pendingAction = -1;
    public static boolean archiveOpen = false;
    public static int encounterMax = 47;
    public static boolean hasSelection = false;
    public static int heldIndex = -1;
    public static int dragIndex = -1;
    public static short pageData = -1;
    public static short[] choiceData = null;
    public static short[] choiceTargets = null;
    public static int pageStep = 0;
    public static byte[] leftCells;
    public static byte[] enemyData2;
    public static short leftIndex;
    public static short rightIndex2;
    public static short menuTarget;
    private static Sound[] sounds = null;

    /**
     * 从资源 "q" 读取脚本偏移表、脚本数据和 mapData
     */
    private static void loadScripts() {
        DataInputStream data;
        try {
            // The resource holds three blocks in fixed order, each a short count followed by its
            // data; any exception is swallowed, so fields not yet read keep their previous values.
            offsets = readShorts(data = openResource("q"), data.readShort());
            frameCtrl = readBytes(data, data.readShort());

            mapData = readShorts(data, data.readShort());
            data.close();
        } catch (Exception ignored) {
            return;
        }
        return;
    }

    private static int charWidth(int index) {
        // Negative byte codes, including the -1 and -2 break markers, measure as defaultWidth.
        return index < 0 ? GameCanvas.defaultWidth : charWidths[index];
    }

    private static int measureText(int index) {
        return measureWidth(strings, offsets2[index], offsets2[index + 1]);
    }

    private static int measureWidth(byte[] var0, int var1, int var2) {
        int var3 = 0;
        if (var1 < var2) {
            // Each glyph advances by its width plus 1 - charSpacing and the last gap is dropped;
            // widths 3, 4, 5 with charSpacing 0 give 14; an empty range gives 0.
            int var4 = 1 - GameCanvas.charSpacing;
            for (int i = var1; i < var2; i++) {
                var3 += charWidth(var0[i]) + var4;
            }
            var3 -= var4;
        }
        return var3;
    }

    private static int getLineSpacing() {
        return lineSpacing;
    }

    private static void drawText(Graphics graph, int index, int x, int y, int align, int[] boardRect) {
        if (index != -1)
            drawTextLine(graph, strings, offsets2[index], offsets2[index + 1], x, y, align, boardRect);
    }

    private static void drawTextLine(Graphics var0, byte[] var1, int var2, int var3, int var4, int var5, int var6, int[] var7) {
        // The low two bits of var6 choose a horizontal shift based on the line width; the bits
        // above choose a vertical shift based on the line spacing.
        if ((var6 & 3) != 0) {
            var4 += getShiftOffset(var6 & 3, measureWidth(var1, var2, var3));
        }
        if (var6 >>> 2 != 0) {
            var5 += getShiftOffset(var6 >>> 2, lineSpacing);
        }
        for (int i = var2; i < var3; i++) {
            // The advance matches measureWidth, so shifted text lines up with its measured width.
            var4 += 1 - GameCanvas.charSpacing + drawSpriteCell(var0, var1[i], var4, var5, 0, var7);
        }
    }

    /**
     * 绘制可滚动的文本列表，返回新的首行索引
     */
    private static short drawMenu(Graphics var0, byte[] var1, short[] var2, short var3, int[] var4, int var5, boolean var6) {

        if (var2 != null && var1 != null) {
            int delta = 0;
            // var2 carries an end sentinel, so it holds var2.length - 1 lines; one row of the rect
            // is kept free.
            int maxRows = (var4[3] - var4[1]) / getLineSpacing() - 1;
            // When every line fits, the leftover height is split evenly above and below; delta is
            // used only for centred text.
            if (maxRows >= var2.length - 1) {
                int var6tmp = var4[3] - var4[1] - (var2.length - 1) * getLineSpacing();
                delta = var6tmp / 2;
            } else {
                delta = 2;
            }

            short var5tmp = var3;
            int maxRows2 = maxRows;
            int delta2 = delta;
            // keyAction 1 scrolls up and 6 scrolls down, by a whole page in screenState 9 and by
            // one row otherwise.
            if (keyAction == 1) {
                if (var5tmp - 1 >= 0) {
                    var3 = (short) (var5tmp - (screenState == 9 ? maxRows2 : 1));
                }
            } else if (keyAction == 6 && var3 <= var2.length - 2 - maxRows2) {
                var3 = (short) (var5tmp + (screenState == 9 ? maxRows2 : 1));
            }
            if (var3 < 0) {
                var3 = 0;
            }
            // When everything fits, the top row is forced to 0 and no scroll bar is drawn.
            if (maxRows2 >= var2.length - 1) {
                var3 = 0;
                maxRows2 = var2.length - 1;
            } else if (var6) {
                // The thumb position is proportional to the top row; with boardLayout[1] 2,
                // boardLayout[3] 12, tileHeight 8, boardTop 8, 20 lines, 5 rows and top row 10,
                // the track is 72, the thumb starts at 68 and is 19 long.
                int var10 = (GameCanvas.boardLayout[1] + 1) * GameCanvas.tileHeight + var3 * ((GameCanvas.boardLayout[3] - GameCanvas.boardLayout[1] - 1) * GameCanvas.tileHeight) / (var2.length - 1) + GameCanvas.boardTop;
                int var11 = (GameCanvas.boardLayout[3] - GameCanvas.boardLayout[1] - 1) * GameCanvas.tileHeight * maxRows2 / (var2.length - 1) + 1;
                // Clamps the thumb so it never runs past the bottom of the board.
                if (var10 > GameCanvas.boardLayout[3] * GameCanvas.tileHeight + GameCanvas.boardTop - var11) {
                    var10 = GameCanvas.boardLayout[3] * GameCanvas.tileHeight + GameCanvas.boardTop - var11;
                }
                drawScrollBar(var0, var10, var11, GameCanvas.boardLayout[0] * GameCanvas.tileWidth);
            }
            for (int i = var3; i <= var3 + maxRows2 - 1; i++) {
                if (i + 1 < var2.length)
                    if (var5 == 0) {
                        drawTextLine(var0, var1, var2[i], var2[i + 1], var4[0] + GameCanvas.tileWidth, var4[1] + GameCanvas.tileHeight + getLineSpacing() * (i - var3), var5, var4);
                    } else if (var5 == 2) {
                        drawTextLine(var0, var1, var2[i], var2[i + 1], var4[2], var4[1] + GameCanvas.tileHeight + getLineSpacing() * (i - var3), var5, var4);
                    } else {
                        drawTextLine(var0, var1, var2[i], var2[i + 1], (var4[2] + GameCanvas.tileWidth + var4[0]) / 2, delta2 + var4[1] + GameCanvas.tileHeight + getLineSpacing() * (i - var3), var5, var4);
                    }
            }
            // The caller must keep the returned top row for the next frame.
            return var3;
        } else
            return var3;
    }

    private static void drawScrollBar(Graphics var0, int var1, int var2, int var3) {
        // Taller bars get a top cap, one tile middle pieces and a bottom cap; shorter bars show
        // the two caps, each clipped to half the height.
        if (var2 > 2 * GameCanvas.tileHeight) {
            drawNode(var0, (short) cursorFrames[0], (short) 3, var3, var1);
            int var4;
            for (var4 = var1; var1 + GameCanvas.tileHeight * 2 < var4 + var2; ) {
                drawNode(var0, (short) cursorFrames[1], (short) 3, var3, var1 += GameCanvas.tileHeight);
            }
            drawNode(var0, (short) cursorFrames[2], (short) 3, var3, var4 + var2 - GameCanvas.tileHeight - 1);
        } else {
            // The clip is left set to the lower half when this returns.
            var0.setClip(var3, var1, GameCanvas.tileWidth, var2 / 2);
            var0.drawImage(loadImage(3), var3 - getRectX(cursorFrames[0], GameCanvas.activeTiles), var1 - getRectY(cursorFrames[0], GameCanvas.activeTiles), 0);
            var0.setClip(var3, var1 + var2 / 2, GameCanvas.tileWidth, var2 / 2);
            var0.drawImage(loadImage(3), var3 - getRectX(cursorFrames[2], GameCanvas.activeTiles), var1 + var2 - GameCanvas.tileHeight - getRectY(cursorFrames[2], GameCanvas.activeTiles), 0);
        }
    }

    /**
     * 按宽度把一段文本分成若干行
     *
     * @param index    文本索引
     * @param maxWidth 最大行宽
     */
    private static short[] loadTextPages(int index, int maxWidth) {
        if (index != -1) {
            short var2 = offsets2[index];
            // Passing the slice start as the base keeps the line offsets absolute within strings.
            return splitPages(copyRange(GameCanvas.strings, var2, 1, offsets2[index + 1] - var2), var2, maxWidth);
        } else return null;
    }

    // -2 为强制换行，-1 为可断行处
    private static short[] splitPages(byte[] var0, int var1, int var2) {
        if (var0 != null && var2 != 0) {
            // The buffer holds at most 100 line starts, so a text must not split into more lines
            // than that.
            short[] var3 = new short[100];
            short var4 = 0;
            short var5 = 0;
            short var6 = 0;

            short var12;
            for (var12 = 0; var12 < var0.length; var12++) {
                // At a forced break, a line wider than var2 gets exactly one extra break after the
                // last -1 seen; a second overflow in the same stretch is not split again.
                if (var0[var12] == -2) {
                    if (measureWidth(var0, var6, var12) > var2) {
                        var3[var4++] = var6;
                        var3[var4++] = (short) (var5 + 1);
                    } else {
                        var3[var4++] = var6;
                    }

                    var6 = (short) (var12 + 1);
                    var5 = (short) (var12 + 1);
                } else if (var0[var12] == -1) {
                    // At a break point, when the text since the line start no longer fits, the
                    // line ends at the previous break point and the next line starts just after
                    // it.
                    if (measureWidth(var0, var6, var12) > var2) {
                        var3[var4++] = var6;
                        var6 = (short) (var5 + 1);
                    }

                    var5 = (short) var12;
                }
            }

            if (measureWidth(var0, var6, var12) > var2) {
                var3[var4++] = var6;
                var3[var4++] = (short) (var5 + 1);
            } else {
                var3[var4++] = var6;
            }

            short[] var11;
            // Adds the base offset var1 so the starts index the whole string table rather than the
            // copied slice.
            for (var11 = new short[var4 + 1]; var4-- > 0; var11[var4] = (short) (var3[var4] + var1)) {
            }

            // The end sentinel lets callers read every line as a pair of neighbouring entries.
            var11[var11.length - 1] = (short) (var0.length + var1);
            return var11;
        } else {
            return null;
        }
    }

    /**
     * 简单查找方法
     */
    private static boolean containsShort(short value, short[] array) {
        boolean v = false;
        for (int idx = 0; idx <= array.length - 1; ++idx) {
            if (value == array[idx]) {
                v = true;
                return v;
            }
        }
        return v;
    }

    /**
     * 每帧更新场景
     */
    private static void updateScene() {
        // Scripts run only in states 0 and 14, and not while a queued message (nextState 7) is
        // pending.
        if ((GameCanvas.screenState == 0 || GameCanvas.screenState == 14) && GameCanvas.nextState != 7) {
            runScript();
        }
        // The nextState -100 and pendingTrack -1 tests stop this message from being queued again
        // while it is pending.
        if (GameCanvas.screenState == 0 && GameCanvas.bonusPoints >= GameCanvas.coinCount && GameCanvas.bonus == 0 && GameCanvas.nextState == -100 && GameCanvas.pendingTrack == -1) {
            queueAction(282, (short) 23, (byte) 3);
        }
        applyState();
        if (!GameCanvas.paused) {
            if (GameCanvas.screenState == 0) {
                // Input is ignored while animating or while a battle is open, but the camera still
                // moves.
                if (!GameCanvas.animating && !GameCanvas.battleOpen) {
                    processKey();
                }
                updateCamera();
                scrollCamera();
            }
            if (GameCanvas.screenState == 6) {
                processKey();
                updateEnemy();
                handleLevelLogic();
            }
        }
    }

    /***
     * 执行排队的脚本事件
     */
    private static void runScript() {
        // A command 13 chain is in progress: lives holds its offset in frameCtrl, bonus its length
        // and combo the next member; one member is loaded per call.
        if (bonus != 0) {
            short var0 = adjustIndex(frameCtrl[lives + 2 + combo], false);
            pendingTrack = var0;
            if (++combo >= bonus) {
                lives = 0;
                bonus = 0;
                combo = 0;
            }
        }
        short next;
        short var0;
        short type;
        if (GameCanvas.pendingTrack == -1) {
            return;
        } else {
            // nextState and animating are reset before dispatch so that any command may overwrite
            // nextState.
            GameCanvas.nextState = 0;
            GameCanvas.animating = false;
            next = offsets[adjustIndex(GameCanvas.pendingTrack, false)];
            GameCanvas.pendingTrack = -1;
            // 命令 13：依次执行一组事件
            if (next != -1 && frameCtrl[next] == 13) {
                lives = next;
                bonus = frameCtrl[next + 1];
                next = offsets[adjustIndex(frameCtrl[lives + 2], false)];
                combo = 1;
            }
            type = frameCtrl[next];
            switch (type) {
                case 0:
                    GameCanvas.cursorRow = (byte) (recordStoreExists("G") ? 1 : 0);
                    queueAction(275, (short) 1, (byte) 3);
                    break;

                case 2: {
                    GameCanvas.hasSelection = false;
                    GameCanvas.heldIndex = GameCanvas.dragIndex = -1;
                    GameCanvas.animating3 = GameCanvas.dialogOpen = false;
                    GameCanvas.canResume = true;
                    GameCanvas.lastAction = GameCanvas.selectedLevel;

                    int maxCount = bonusCountB + countBonusA() + 1;
                    int count = randomUpTo(maxCount);
                    int i1 = randomUpTo(GameCanvas.currentLevel * 2);
                    int i2 = GameCanvas.currentLevel >= 18 ? 15 : 0;
                    // mapData holds 4 shorts per entry; word 0 packs i in bits 1-4, a base count
                    // in bits 5-7 and a level base in bits 8 and up, e.g. 837 gives i 2, count
                    // base 2, level base 3.
                    short value1 = GameCanvas.mapData[GameCanvas.chapter * 4];
                    byte i = (byte) (value1 >> 1 & 15);

                    // Computed before selectedLevel is reassigned below, and the same test is
                    // repeated after generateLevel with the old value still in place.
                    boolean v = GameCanvas.selectedLevel != 0 && GameCanvas.screenState != (short) 14;
                    generateLevel(
                            v ? 1 : 0,
                            i, (value1 >> 5 & 7) + count,
                            (value1 >> 8) + i1 + i2);
                    sortNodeOrder();
                    if (GameCanvas.selectedLevel != 0 && GameCanvas.screenState != (short) 14) {
                        GameCanvas.selectedLevel = GameCanvas.chapter;
                        GameCanvas.pendingBonus = getRecordValue(0);
                    } else {
                        GameCanvas.selectedLevel = 0;
                        GameCanvas.pendingBonus = 0;
                    }

                    GameCanvas.cursorCol = GameCanvas.colIndex = 0;
                    GameCanvas.nextState = 6;
                    break;
                }
                case 3:
                    // -1 in the target byte means the current chapter.
                    if (frameCtrl[next + 2] == -1) {
                        GameCanvas.mapData[GameCanvas.chapter * 4 + 2] = (short) (GameCanvas.mapData[GameCanvas.chapter * 4 + 2] & 31 | frameCtrl[next + 1] << 5);
                    } else {
                        GameCanvas.mapData[frameCtrl[next + 2] * 4 + 2] = (short) (GameCanvas.mapData[frameCtrl[next + 2] * 4 + 2] & 31 | frameCtrl[next + 1] << 5);
                    }
                    break;
                case 4: {
                    byte var8;
                    if ((var8 = frameCtrl[next + 1]) > 0) {
                        short var6;
                        // Values above 50 extend timeLimit tenfold, e.g. 60 adds 600; smaller
                        // values add to score.
                        if ((var6 = adjustIndex(var8, false)) > 50) {
                            GameCanvas.timeLimit += var6 * 10;
                        } else {
                            GameCanvas.score += var6;
                        }

                        refreshSprite(GameCanvas.chapter);
                        break;
                    } else {
                        // Non-positive arguments select a sub-command by their negation; 0 and
                        // unlisted values do nothing.
                        switch (-var8) {
                            case 1:
                                if (findEntry(11, 1) == -1) {
                                    queueAction(39, (short) 0, (byte) 3);
                                    break;
                                }
                                setSpriteFlag(17, (byte) 44);
                                removeByValue(11, 1);
                                mergeEntry((short) 0, (short) 5, 1);
                                GameCanvas.flags[0] = 2;
                                GameCanvas.bonusPoints += 40;
                                queueAction(40, (short) 0, (byte) 3);
                                break;

                            case 3:
                                if (GameCanvas.flags[2] == 2) {
                                    queueAction(80, (short) 0, (byte) 3);
                                    break;
                                }
                                if (findEntry(15, 1) == -1) {
                                    queueAction(78, (short) 0, (byte) 3);
                                    break;
                                }
                                removeByValue(15, 1);
                                GameCanvas.flags[2] = 2;
                                GameCanvas.bonusPoints += 50;
                                mergeEntry((short) 0, (short) 10, 2);
                                queueAction(79, (short) 0, (byte) 3);
                                break;

                            case 4:
                                if (GameCanvas.flags[3] != 2) {
                                    queueAction(90, (short) 0, (byte) 3);
                                    mergeEntry((short) 0, (short) 12, 1);
                                    GameCanvas.flags[3] = 2;
                                    GameCanvas.bonusPoints += 50;
                                    refreshSprite(21);
                                    if (GameCanvas.flags[4] == 1) {
                                        refreshSprite(31);
                                        GameCanvas.pendingTrack = 185;
                                    }
                                }
                                break;

                            case 5:
                                if (findEntry(18, 1) == -1) {
                                    queueAction(160, (short) 0, (byte) 3);
                                    break;
                                }
                                removeByValue(18, 1);
                                GameCanvas.flags[4] = 2;
                                GameCanvas.bonusPoints += 50;
                                mergeEntry((short) 0, (short) 16, 1);
                                refreshSprite(30);
                                queueAction(90, (short) 0, (byte) 3);
                                break;

                            case 6:
                                if (findEntry(25, 1) == -1) {
                                    break;
                                }
                                removeByValue(25, 1);
                                GameCanvas.flags[5] = 2;
                                GameCanvas.bonusPoints += 50;
                                mergeEntry((short) 0, (short) 19, 2);
                                refreshSprite(32);
                                queueAction(174, (short) 0, (byte) 3);
                                break;
                            case 7:
                                if (findEntry(10, 1) == -1) {
                                    queueAction(185, (short) 0, (byte) 3);
                                    break;
                                }
                                removeByValue(10, 1);
                                GameCanvas.flags[6] = 2;
                                GameCanvas.bonusPoints += 50;

                                setSpriteFlag(34, (byte) -81);
                                GameCanvas.pendingTrack = 175;
                                break;

                            case 8:
                                if (findEntry(27, 1) == -1) {
                                    queueAction(192, (short) 0, (byte) 3);
                                    break;
                                }
                                removeByValue(27, 1);
                                GameCanvas.flags[7] = 2;
                                GameCanvas.bonusPoints += 50;
                                setSpriteFlag(9, (byte) 10);
                                setSpriteFlag(34, (byte) -57);

                                queueAction(204, (short) 0, (byte) 3);
                                break;
                            case 9:
                                // Requires entry 30 with a count byte of at least 5.
                                if (findEntry(30, 1) != -1 && GameCanvas.costTable[findEntry(30, 1) + 1] >= 5) {
                                    removeByValue(28, 1);
                                    removeByValue(30, 1);
                                    GameCanvas.bonusPoints += 50;

                                    setSpriteFlag(24, (byte) -40);
                                    queueAction(215, (short) 0, (byte) 3);
                                    break;
                                }
                                queueAction(214, (short) 0, (byte) 3);
                                break;
                            case 10:
                                for (int i = 0; i < getRecordValue(0); ++i) {
                                    byte var9;
                                    if ((var9 = GameCanvas.costTable[getRecordId(0) + i * 2 + 1]) == 1) {
                                        var9 = 1;
                                    } else {
                                        // Cuts each count to two thirds, rounding down, e.g. 5 to
                                        // 3 and 2 to 1; a count of 1 is kept because 1 * 2 / 3
                                        // would give 0.
                                        var9 = (byte) (var9 * 2 / 3);
                                    }
                                    GameCanvas.costTable[getRecordId(0) + i * 2 + 1] = var9;
                                }
                                break;

                            case 11:
                                if (findEntry(19, 1) == -1) {
                                    queueAction(100, (short) 0, (byte) 3);
                                    break;
                                }
                                removeByValue(19, 1);

                                setSpriteFlag(24, (byte) 104);
                                setSpriteFlag(21, (byte) 105);
                                queueAction(101, (short) 0, (byte) 3);
                                break;

                            case 12:
                                if (findEntry(21, 1) == -1) {
                                    queueAction(135, (short) 0, (byte) 3);
                                    break;
                                }
                                queueAction(136, (short) 0, (byte) 3);
                                setSpriteFlag(3, (byte) 4);

                                removeByValue(21, 1);
                                break;
                        }
                        break;
                    }
                }
                case 5:
                    var0 = frameCtrl[next + 1];
                    short var7 = frameCtrl[next + 2];
                    type = frameCtrl[next + 3];
                    short type2 = frameCtrl[next + 4];
                    // Word 1 packs x in bits 0-4, y in bits 5-9 and the level from bit 10, so x
                    // and y must be 0..31; x 3, y 4, level 2 gives 2179.
                    GameCanvas.mapData[var0 * 4 + 1] = (short) (type | type2 << 5 | var7 << 10);
                    // Entry 0 does not rebuild tiles; its tile position becomes a pixel target and
                    // the level byte is reused as fadeTimer.
                    if (var0 == 0) {
                        GameCanvas.targetX = (short) (type * GameCanvas.tileWidth);
                        GameCanvas.targetY = (short) (type2 * GameCanvas.tileHeight);
                        GameCanvas.battleOpen = true;
                        GameCanvas.fadeTimer = (byte) frameCtrl[next + 2];
                        break;
                    }
                    if (var7 != GameCanvas.currentLevel) {
                        buildTileIndexes();
                        if (GameCanvas.selectedLevel != 0) {
                            selectNextActor();
                        }
                    }
                    break;

                case 6:
                    if (frameCtrl[next + 1] != -1) {
                        pageData = adjustIndex(frameCtrl[next + 1], false);
                    } else {
                        pageData = -1;
                    }
                    short length = (short) frameCtrl[next + 2];
                    choiceData = new short[length];
                    choiceTargets = new short[length];
                    for (int i = 0; i < length; i++) {
                        if (frameCtrl[next + 3 + i * 2] != -1) {
                            choiceData[i] = adjustIndex(frameCtrl[next + 3 + i * 2], false);
                        } else {
                            choiceData[i] = -1;
                        }
                        choiceTargets[i] = adjustIndex(frameCtrl[next + 3 + i * 2 + 1], false);
                    }

                    if (GameCanvas.pageData != -1) {
                        // Text is wrapped at 104 pixels, matching queuePageAction.
                        GameCanvas.dialogPages = loadTextPages(GameCanvas.pageData, 104);
                    } else {
                        GameCanvas.dialogPages = null;
                    }
                    // choiceData[0] is read unconditionally, so the command needs at least one
                    // choice.
                    if (GameCanvas.choiceData[0] != -1) {
                        GameCanvas.bonusData = loadTextPages(GameCanvas.choiceData[0], 104);
                    } else {
                        GameCanvas.bonusData = null;
                    }
                    GameCanvas.pageStep = 0;
                    GameCanvas.nextState = 14;
                    break;
                case 7:
                    // The byte packs the left index in its low 2 bits and the right index above;
                    // the arithmetic shift of a negative byte is corrected by adding 64, e.g. -56
                    // gives left 0, right -14 + 64 = 50.
                    GameCanvas.leftIndex = (short) (frameCtrl[next + 1] & 3);
                    GameCanvas.rightIndex2 = (short) (frameCtrl[next + 1] >> 2);
                    // entryIndex holds (offset, count) pairs and each record is 2 bytes, hence the
                    // count times 2.
                    GameCanvas.leftCells = new byte[GameCanvas.entryIndex[(0 + GameCanvas.leftIndex) * 2 + 1] * 2];
                    System.arraycopy(GameCanvas.costTable, GameCanvas.entryIndex[(0 + GameCanvas.leftIndex) * 2], GameCanvas.leftCells, 0, GameCanvas.leftCells.length);
                    GameCanvas.rightIndex2 += GameCanvas.rightIndex2 < 0 ? 64 : 0;
                    GameCanvas.enemyData2 = new byte[GameCanvas.entryIndex[GameCanvas.rightIndex2 * 2 + 1] * 2];
                    System.arraycopy(
                            GameCanvas.costTable,
                            GameCanvas.entryIndex[GameCanvas.rightIndex2 * 2] + (GameCanvas.entryIndex[GameCanvas.rightIndex2 * 2] < 0 ? 256 : 0),
                            GameCanvas.enemyData2,
                            0, GameCanvas.enemyData2.length);
                    GameCanvas.nextState = 3;
                    break;
                case 8:
                    // Uses the same 2-bit and 6-bit packing as command 7.
                    var0 = (short) (frameCtrl[next + 1] >> 2);
                    // Message 277 is queued only when mergeEntry returns false and chapter is not
                    // below encounterMax.
                    if (mergeEntry(
                            (short) 0,
                            (short) (var0 + (var0 < 0 ? 64 : 0)),
                            frameCtrl[next + 1] & 3)
                            ||
                            GameCanvas.chapter < GameCanvas.encounterMax
                    ) {
                        refreshSprite(GameCanvas.chapter);
                    } else {
                        if (GameCanvas.selectedLevel != 0) {
                            selectNextActor();
                        }
                        queueAction(277, (short) 0, (byte) 3);
                    }
                    if (findEntry(29, 1) != -1) {
                        for (int i = 0; i < getRecordValue(0); ++i) {
                            if (GameCanvas.costTable[i * 2] == 5) {
                                GameCanvas.costTable[i * 2] = 9;
                            }
                        }
                    }
                    break;
                case 9:
                    refreshSprite(frameCtrl[next + 1] == -1 ? GameCanvas.chapter : frameCtrl[next + 1]);
                    break;
                case 10:
                    GameCanvas.flags[frameCtrl[next + 1]] = 1;
                    break;

                case 11:
                    GameCanvas.flags[frameCtrl[next + 1]] = 2;
                    // Points grow with the flag index, e.g. index 3 adds 40 * 5 / 2 = 100.
                    GameCanvas.bonusPoints += 40 * (2 + frameCtrl[next + 1]) / 2;
                    break;

                case 12:
                    queueAction(adjustIndex(frameCtrl[next + 1], false), (short) 0, (byte) 3);
                    break;

                case 14:
                    removeByValue(frameCtrl[next + 1], 1);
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
        // Maps signed byte ids back to 0..255; with positive false, -56 becomes 200 and 12 stays
        // 12; with positive true, 5 becomes 261 while 12 stays 12.
        index += index >= (positive ? 10 : 0) ? 0 : 256;
        return (short) index;
    }

    private static void queueAction(int v, short var1, byte var2) {
        // -1 queues nothing and plays no sound; a sound of -1 queues the message silently.
        if (v != -1) {
            GameCanvas.pendingAction = v;
            GameCanvas.archiveOpen = false;
            GameCanvas.nextState = 7;
            GameCanvas.menuTarget = var1;
            if (var2 != -1) {
                playSound((byte) var2);
            }
        }
    }

    private static void queuePageAction(byte[] strings, short param2, byte sound) {
        GameCanvas.dialogPages = splitPages(strings, 0, 104);
        // Unlike queueAction, the text comes as raw bytes with offsets from 0, and archiveOpen is
        // set.
        GameCanvas.archiveOpen = true;
        GameCanvas.nextState = 7;
        GameCanvas.menuTarget = param2;
        if (sound != -1) {
            playSound((byte) sound);
        }
    }

    private static void setSpriteFlag(int id, byte flags) {
        // Keeps the low 5 bits of word 2 and stores flags from bit 5; a negative byte
        // sign-extends, so -40 fills the upper bits.
        GameCanvas.mapData[id * 4 + 2] = (short) (GameCanvas.mapData[id * 4 + 2] & 31 | flags << 5);
    }

    private static void refreshSprite(int id) {
        int var1 = GameCanvas.mapData[id * 4 + 1] >> 10;
        // Keeps x and y in bits 0-9 and rewrites the level field: ids below 44 get 31, others get
        // their old level negated when it is positive, else 31; id 50 at level 3 gets -3.
        GameCanvas.mapData[id * 4 + 1] = (short) (GameCanvas.mapData[id * 4 + 1] & 1023 | (id < 44 ? 31 : var1 > 0 ? -var1 : 31) << 10);
        buildTileIndexes();
        if (GameCanvas.selectedLevel != 0) {
            selectNextActor();
        }
    }

}
