import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
    public static final GameCanvas instance = new GameCanvas();

    public static boolean repaintAll = true;

    public static boolean isRunning = true;

    public static boolean infoHidden = false;

    public static boolean inputBlocked = false;

    public static byte difficulty = 1;

    public static byte gameSpeed = 2;

    public static byte cntFocusMark = 0;

    public static short gameState = -2;

    // state to switch to on the next update, -100 when none is pending
    public static short currentMenu = -100;

    public static short[] dialogMsg = null;

    public static short[] bonusMsg = null;

    public static int animFrame2 = 0;

    public static int animCounter = 0;

    public static boolean scrollUp = false;

    public static boolean scrollDown = false;

    private static short atkObjId = 0;

    private static byte[] resumeData = null;

    private static byte resumeX = -1;

    private static byte resumeY = -1;

    private static boolean isCheckedHit = false;

    private static boolean isFirstPick = false;

    public static int cameraY = 0;
    public static int tileWidth = 8;
    public static int tileHeight = 8;

    /**
     * With 8 px tiles these are 18 columns and 16 rows.
     */
    private static int cols = 127 / tileWidth + 3;
    private static int rows = 111 / tileHeight + 3;

    public static byte mapID = 12;

    private static short itemName = 0;

    public static Image pageImage;
    public static Graphics screenGraphics;
    public static Graphics gBuff;

    private static byte[] dialogLayout = new byte[0];
    private static byte[] cursorLayout = new byte[0];
    private static byte[] listLayout = new byte[0];

    private static int keyCode = 0;

    public static long levelUpTime = 0L;

    public static boolean hasItem = false;

    public static boolean focusTopmost = false;

    public static int timeCnt = 1000;
    public static int bonusAmount = 0;
    public static byte bonusPoints = 1;
    public static int timeCnt2 = 0;
    public static int upgradeCost = 100;
    public static byte bonusCountA = 0;
    public static byte bonusCountB = 0;
    public static byte bonusCountC = 0;
    public static byte bonusCountD = 0;

    public static byte[] frameData;
    public static short[] frameOffset;
    public static byte[] frameAttr;
    /**
     * Bytes per itemData record. loadScreen reads bytes 0 to 4 of each record.
     */
    public static byte recordSize = 6;
    public static byte[] itemData;
    /**
     * New-game setup recreates these arrays with the same sizes.
     */
    public static byte[] flags = new byte[8];
    public static byte[] eventFlags = new byte[21];

    public static int menuIndex = 0;
    public static int menuOffset = 2;
    public static int cursorX = 0;
    public static int cursorY = 0;

    /**
     * The array holds x, y, width and height.
     */
    public static final int[] fullScreenClip = {0, 0, 128, 128};

    /**
     * clipRect starts out as the same array as fullScreenClip, so writing into its elements also
     * changes fullScreenClip.
     */
    public static int[] clipRect = fullScreenClip;

    private static byte[] extraData;
    private static short[] offsets;
    private static byte[] archive;

    public static int gemCount = 0;
    public static int goldCount = 0;
    public static int stoneCount = 0;
    public static int stepCount = 0;

    public static byte[] enteredName = new byte[0];
    public static int charColumn = 0;
    public static int charRow = 0;
    public static int inputCounter = 0;

    public static short[] pageTextIds = null;
    public static short dialogScroll = 0;
    public static short detailScroll = 0;
    public static int dialogStage = 0;
    public static boolean redrawText = false;
    public static boolean redrawPages = false;
    public static int pageIndex = 0;

    public static int selColumn = 0;
    public static int selRow = 0;
    public static int arrowSide = 0;
    public static boolean redrawArrows = false;
    public static int minT = 0;
    public static int minX = 0;

    public static byte[] leftItems;
    public static byte[] rightItems;

    public static byte sideIndex = 0;
    public static byte armorId = 0;
    public static byte gridCells = 0;
    public static byte gridColumns = 0;
    public static byte gridColumn = 0;
    public static byte gridRow = 0;
    public static byte atckType = 0;

    public static short infoIconId;
    public static short infoParam;
    public static short infoTextId;
    public static short returnState;

    private static byte[] textBuffer;

    private static short dialogFrameId;

    // random value in 0..max, reseeded from the clock on every call
    private static int randomInt(int max)
    {
        // This also keeps max + 1 from being zero, which would throw on the remainder.
        if (max <= 0)
        {
            return 0;
        }
        try
        {
            // Sleeping lets the clock move on, so two calls in a row are less likely to reuse the
            // same seed.
            Thread.sleep(1L);
        }
        catch (InterruptedException e)
        {
        }
        // The sign bit is masked so the remainder is never negative, giving 0..max inclusive.
        return (new Random(System.currentTimeMillis()).nextInt() & 0x7fffffff) % (max + 1);
    }

    private static void drawMenu()
    {
        // Page keys work only after the message has been fully shown. Keys 2 and 5 step back and
        // forward through pageTextIds, staying within its bounds.
        if (dialogStage != 0)
        {
            if (GameCanvas.keyCode == 1 || GameCanvas.keyCode == 6)
            {
                redrawPages = true;
            }
            if (GameCanvas.keyCode == 2 && pageIndex > 0)
            {
                pageIndex--;
                bonusMsg = splitTextPages(pageTextIds[pageIndex], 104);
                redrawPages = true;
            }
            if (GameCanvas.keyCode == 5 && pageIndex < pageTextIds.length - 1)
            {
                pageIndex++;
                bonusMsg = splitTextPages(pageTextIds[pageIndex], 104);
                redrawPages = true;
            }
        }

        if (GameCanvas.repaintAll)
        {
            //draw box
            drawHud(GameCanvas.gBuff, 336, 0, 0);
            final int[] rect = getLayoutRect(dialogLayout, 2);
            final int size = rect[3] - rect[1];
            final int height = getLineSpacing();
            // size2 is the number of visible lines minus one. For example, a 40 px area with 10 px
            // spacing gives 3.
            final int size2 = size / height - 1;
            // the whole message fits on one screen
            if (GameCanvas.dialogMsg == null || GameCanvas.dialogMsg.length - 1 <= size2)
            {
                // dialogStage 1 marks the message as fully shown, which enables the page keys and
                // the lower page area.
                dialogStage = 1;
            }
        }
        if (redrawText || GameCanvas.repaintAll)
        {
            // The clip limits the background redraw to the rows of layout cell 2.
            GameCanvas.gBuff.setClip(0, cellTop(dialogLayout, 2) * tileHeight, 128, (cellBottom(dialogLayout, 2) + 1) * tileHeight);
            GameCanvas.gBuff.drawImage(GameCanvas.pageImage, 0, 0, 0);
            drawTextPages(GameCanvas.gBuff, archive, GameCanvas.dialogMsg, GameCanvas.dialogScroll, getLayoutRect(dialogLayout, 2), 0, false);
            redrawText = false;
            if (dialogStage == 1)
            {
                redrawPages = true;
            }
        }

        if (redrawPages || GameCanvas.repaintAll)
        {
            final byte y = cellTop(dialogLayout, 3);
            final byte w = cellHeight(dialogLayout, 3);

            if (dialogStage != 0 && GameCanvas.bonusMsg != null)
            {
                redrawPages = false;
                GameCanvas.gBuff.setClip(0, (y - 1) * tileHeight, 128, (w) * tileHeight);
                GameCanvas.gBuff.drawImage(pageImage, 0, 0, 0);

                GameCanvas.detailScroll = drawTextPages(GameCanvas.gBuff, archive, GameCanvas.bonusMsg, GameCanvas.detailScroll, getLayoutRect(dialogLayout, 3), 5, true);
                // The key is consumed so the same press is not handled again on the next update.
                GameCanvas.keyCode = 0;

                if (GameCanvas.pageTextIds.length > 1)
                {
                    // one tab per page, the current one highlighted
                    final int min = y * 8 - 8 + 1;

                    // The 116 px tab strip starting at x = 10 is split evenly between pages. For
                    // example, 3 pages give 38 px tabs.
                    final int n9 = 116 / GameCanvas.pageTextIds.length;
                    for (int i = 0; i < GameCanvas.pageTextIds.length; ++i)
                    {
                        GameCanvas.gBuff.setClip(10 + getFrameWidth(28) + i * n9, min, n9 - getFrameWidth(30) - getFrameWidth(28), 10);
                        if (i == GameCanvas.pageIndex)
                        {
                            GameCanvas.gBuff.setColor(793687);
                            GameCanvas.gBuff.fillRect(10 + getFrameWidth(28) + i * n9, min + 1, n9 - 2 * getFrameWidth(30), getFrameHeight(28) - 1);
                            GameCanvas.gBuff.setClip(10 + getFrameWidth(28) + i * n9, min + 1, n9 - getFrameWidth(30) - getFrameWidth(28), 1);
                            GameCanvas.gBuff.setColor(7632133);
                            GameCanvas.gBuff.drawLine(0, min + 1, 128, min + 1);

                            drawAnimFrame(GameCanvas.gBuff, 28, 10 + i * n9, min, 0, GameCanvas.clipRect);
                            drawAnimFrame(GameCanvas.gBuff, 30, 10 + i * n9 + n9 - getFrameWidth(30), min, 0, GameCanvas.clipRect);
                            drawTextLine(GameCanvas.gBuff, new byte[]
                                         {
                                             (byte) (10 + i)
                                         }, 0, 1, 10 + i * n9 + n9 / 2, min + 3, 0, GameCanvas.clipRect);
                        }
                        else
                        {
                            GameCanvas.gBuff.setColor(0);
                            GameCanvas.gBuff.fillRect(10 + getFrameWidth(27) + i * n9, min, n9 - 2 * getFrameWidth(29), getFrameHeight(27));
                            GameCanvas.gBuff.setClip(10 + getFrameWidth(28) + i * n9, min, n9 - getFrameWidth(29) - getFrameWidth(27), 1);
                            GameCanvas.gBuff.setColor(7632133);
                            GameCanvas.gBuff.drawLine(0, min, 128, min);

                            drawAnimFrame(GameCanvas.gBuff, 27, 10 + i * n9, min, 0, GameCanvas.clipRect);
                            drawAnimFrame(GameCanvas.gBuff, 29, 10 + i * n9 + n9 - getFrameWidth(29), min, 0, GameCanvas.clipRect);
                            drawTextLine(GameCanvas.gBuff, new byte[]
                                         {
                                             (byte) (10 + i)
                                         }, 0, 1, 10 + i * n9 + n9 / 2, min + 1, 0, clipRect);
                        }
                    }
                }
            }
            else
            {
                //draw disable
                GameCanvas.drawIndexedSprite(GameCanvas.gBuff, 356, GameCanvas.dialogLayout, 3, 0);
            }

            // The cursor goes to tile column 14 (128 / 8 - 2), four rows below cell 3.
            GameCanvas.cursorX = 128 / tileWidth - 2;
            GameCanvas.cursorY = y + 4;
            drawCursor();
            GameCanvas.repaintAll = false;
        }
    }

    private static void drawLists(final Graphics gb, final byte[] list, final byte[] list2, final short typeFocusMark)
    {
        final int n = list.length / 2;
        final int n2 = list2.length / 2;

        if (GameCanvas.repaintAll)
        {
            drawHud(GameCanvas.screenGraphics, 302, 0, 0);

            GameCanvas.redrawArrows = true;
            // There are two items per row on each side, so the row count is rounded up. For
            // example, 7 items give 4 rows.
            minT = n / 2 + (n % 2 > 0 ? 1 : 0);
            minX = n2 / 2 + (n2 % 2 > 0 ? 1 : 0);

            drawPage(0, list, typeFocusMark, animFrame2);
            drawPage(1, list2, typeFocusMark, animCounter);
            drawMap();

            GameCanvas.repaintAll = false;
        }

        switch (GameCanvas.keyCode)
        {
            case 1:
                {
                    if (selRow > 0)
                    {
                        selRow--;
                    }
                    else
                    {
                        scrollUp = true;
                    }
                    break;
                }
            case 6:
                {
                    if (selRow < 2)
                    {
                        selRow++;
                    }
                    else
                    {
                        scrollDown = true;
                    }
                    break;
                }
            case 2:
                {
                    if (selColumn > 0)
                    {
                        // Columns 0-1 belong to the left list and 2-3 to the right one. The arrow
                        // is redrawn only when the move crosses from column 2 to column 1.
                        if (selColumn >= 2 && selColumn - 1 < 2)
                        {
                            arrowSide = 0;
                            redrawArrows = true;
                        }
                        selColumn--;
                    }
                    break;
                }
            case 5:
                {
                    if (selColumn < 3)
                    {
                        // Crossing from column 1 to column 2 switches the arrow to the right side.
                        if (selColumn < 2 && selColumn + 1 >= 2)
                        {
                            arrowSide = 1;
                            redrawArrows = true;
                        }
                        ++selColumn;
                    }
                    break;
                }
        }

        // The cursor layout has four cells per row, so row 2, column 1 is cell 9.
        final int n4 = selColumn + 4 * selRow;
        GameCanvas.cursorX = cellRight(cursorLayout, n4);
        GameCanvas.cursorY = cellBottom(cursorLayout, n4);

        GameCanvas.keyCode = 0;
        if (GameCanvas.redrawArrows)
        {
            GameCanvas.redrawArrows = false;

            drawAll(new short[]
                    {
                        0, (short) (rows - 1), (short) (cols / 2), (short) (rows - 1)
                    });
            if (arrowSide == 0)
            {
                drawArrows(GameCanvas.screenGraphics, 303, 300);
            }
            else
            {
                drawArrows(GameCanvas.screenGraphics, 304, 300);
            }
        }
        if (GameCanvas.cursorX < cols / 2)
        {
            animFrame2 = scrollSelection(animFrame2, list, typeFocusMark, 0);
        }
        else
        {
            animCounter = scrollSelection(animCounter, list2, typeFocusMark, 1);
        }
        // A bar is drawn only when a side has more rows than the 3 shown.
        if (minT > 3) //scroll bar
        {
            // The thumb's top is the track top plus the scroll row's share of the track, and its
            // length is 3 visible rows out of minT. For example, a 64 px track with minT = 6 and
            // animFrame2 = 2 starts 21 px down and is 33 px long.
            drawScrollBar(gb, (listLayout[1] + 1) * tileHeight + GameCanvas.animFrame2 * ((listLayout[3] - listLayout[1] - 1) * tileHeight) / minT, (listLayout[3] - listLayout[1] - 1) * tileHeight * 3 / minT + 1, listLayout[0] * tileWidth);
        }
        if (minX > 3)
        {
            drawScrollBar(gb, (listLayout[5] + 1) * tileHeight + GameCanvas.animCounter * ((listLayout[7] - listLayout[5] - 1) * tileHeight) / minX, (listLayout[7] - listLayout[5] - 1) * tileHeight * 3 / minX + 1, listLayout[4] * tileWidth);
        }
        if (GameCanvas.cursorX < cols / 2)
        {
            if (leftItems == null || leftItems.length == 0)
            {
                return;
            }
            // Each list entry is an (index, value) byte pair, so item k sits at bytes 2k and 2k+1.
            // For example, column 1, row 2 and scroll 1 give item 7.
            armorId = (byte) (selColumn + 2 * (selRow + animFrame2));
            // An empty cell past the end of the list leaves infoTextId unchanged.
            if (armorId * 2 > leftItems.length - 1)
            {
                return;
            }
            // frameAttr records are 4 bytes long, and byte 1 holds the text id.
            infoTextId = adjustIndex(GameCanvas.frameAttr[GameCanvas.leftItems[armorId * 2] * 4 + 1], true);
        }
        else
        {
            if (rightItems == null || rightItems.length == 0)
            {
                return;
            }
            armorId = (byte) (selColumn - 2 + 2 * (selRow + animCounter));
            if (armorId * 2 > rightItems.length - 1)
            {
                return;
            }
            infoTextId = adjustIndex(GameCanvas.frameAttr[GameCanvas.rightItems[armorId * 2] * 4 + 1], true);
        }

        drawText(gb, infoTextId, 64, 17, 1, GameCanvas.clipRect);
    }

    //scroll 1 action
    private static int scrollSelection(int valQ, final byte[] arr, short indexMark, final int n)
    {
        int q = valQ;
        if (GameCanvas.scrollUp)
        {
            if (q - 1 >= 0)
            {
                final int indexUp = q - 1;
                drawPage(n, arr, indexMark, indexUp);
                q = indexUp;
            }
            // The scroll request is cleared even when the list is already at its end.
            GameCanvas.scrollUp = false;
        }
        else
        {
            if (GameCanvas.scrollDown)
            {
                // Scroll down only while the bottom row after the scroll still holds an item. With
                // 7 items, q goes from 0 to 1 (8 < 9) but stops there (10 < 9 is false).
                if ((q + 1) * 2 + 6 < arr.length / 2 + 2)
                {
                    ++q;
                    drawPage(n, arr, indexMark, q);
                }
                GameCanvas.scrollDown = false;
            }
        }
        return q;
    }

    private static void drawPage(final int numOp, final byte[] array, final short n, final int m2)
    {
        if (array == null)
        {
            return;
        }

        final int n2 = array.length / 2;
        // mm2 is the last cell of this side: 9 for the left columns and 11 for the right, both in
        // row 2.
        final int mm2 = 12 - (numOp > 0 ? 0 : 2) - 1;

        final int n3 = numOp <= 0 ? 0 : 2;
        // clear the area from the first to the last cell of this column
        drawAll(new short[]
                {
                    (short) (cellLeft(GameCanvas.cursorLayout, 0 + n3) - 1), (short) (cellTop(GameCanvas.cursorLayout, 0 + n3) - 1), (short) (cellRight(GameCanvas.cursorLayout, mm2) + 1), (short) (cellBottom(GameCanvas.cursorLayout, mm2) + 1)
                });

        // A mark of 0 reads icons from itemData records of recordSize bytes. Any other mark reads
        // them from 4-byte frameAttr records.
        final byte[] arrayChanged = (n == 0) ? GameCanvas.itemData : GameCanvas.frameAttr;
        final short n4 = (n == 0) ? (short) GameCanvas.recordSize : (short) 4;
        // With 6 items or fewer everything fits, so the scroll offset m2 is ignored.
        if (6 >= n2)
        {
            for (int i = 0; i <= n2 - 1; ++i)
            {
                // Item i goes to cell i/2*4 + i%2, shifted by 2 on the right side. For example,
                // item 3 on the left lands in cell 5 (row 1, column 1).
                drawNode(GameCanvas.screenGraphics, (short) arrayChanged[array[i * 2] * n4], (short) array[i * 2 + 1], i / 2 * 4 + i % 2 + ((numOp <= 0) ? 0 : 2));
            }
        }
        else
        {
            // A page shows at most 6 items starting at item 2*m2, cut off at the end of the list.
            for (int j = 2 * m2; j <= ((m2 * 2 + 6 > n2 - 1) ? (n2 - 1) : (6 + 2 * m2 - 1)); ++j)
            {
                drawNode(GameCanvas.screenGraphics, (short) arrayChanged[array[j * 2] * n4], (short) array[j * 2 + 1], (j - 2 * m2) / 2 * 4 + (j - 2 * m2) % 2 + ((numOp <= 0) ? 0 : 2));
            }
        }
    }

    //box
    private static void drawScrollableGrid(final Graphics graphics, final int name, final byte[] array2, final byte[] array3, final byte b2)
    {
        if (GameCanvas.repaintAll)
        {
            drawHud(GameCanvas.screenGraphics, name, 305, 307);

            if (gameState == 17)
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

        // The selection is clamped because the grid shrinks to 3x1 in state 17 and a position kept
        // from the 5x3 layout would fall outside it.
        if (gridColumn >= gridColumns)
        {
            gridColumn = (byte) (gridColumns - 1);
        }
        if (gridRow >= gridCells / gridColumns)
        {
            gridRow = (byte) (gridCells / gridColumns - 1);
        }
        if (array2.length <= 0)
        {
            return;
        }
        final int l = array2.length / 2;
        final int n3 = gridCells / gridColumns;

        // n4 is the total number of rows, rounded up. For example, 17 items in 5 columns give 4
        // rows.
        final int n4 = l / gridColumns + (l % gridColumns > 0 ? 1 : 0);
        if (keyCode == 2)
        {
            if (gridColumn > 0)
            {
                --gridColumn;
            }
        }
        if (keyCode == 5)
        {
            if (gridColumn < gridColumns - 1)
            {
                ++gridColumn;
            }
        }
        if (keyCode == 1)
        {
            if (gridRow > 0)
            {
                --gridRow;
            }
            else
            {
                if (animFrame2 - 1 >= 0)
                {
                    --animFrame2;
                }
            }
        }
        if (keyCode == 6)
        {
            if (gridRow < n3 - 1)
            {
                ++gridRow;
            }
            else
            {
                // Scroll only while the last visible row after the move starts before item l. With
                // 5 columns, 15 cells and 17 items, animFrame2 may go from 0 to 1 (25 < 22 is
                // false, so it stays at 0 until l reaches 21).
                if ((animFrame2 + 1) * gridColumns + gridCells < l + gridColumns)
                {
                    ++animFrame2;
                }
            }
        }
        if (keyCode != 0 || GameCanvas.repaintAll)
        {
            keyCode = 0;

            drawMap();
            if (gridCells < l)
            {
                final int n5 = listLayout[3] - listLayout[1];
                drawScrollBar(graphics, (listLayout[1] + 1) * tileHeight + animFrame2 * ((n5 * tileHeight) / n4), ((n5 - 1) * tileHeight * n3) / n4 + 1, listLayout[0] * tileWidth);
            }
            for (int j = gridColumns * animFrame2; j <= ((gridCells + gridColumns * animFrame2 > l - 1) ? (l - 1) : (gridCells + gridColumns * animFrame2 - 1)); ++j)
            {
                drawNode(graphics, (short) array3[array2[j * 2] * b2], (short) array2[j * 2 + 1], j - gridColumns * animFrame2);
            }

            cursorX = cellRight(cursorLayout, gridColumns * gridRow + gridColumn);
            cursorY = cellBottom(cursorLayout, gridColumns * gridRow + gridColumn);
            drawCursor();

            GameCanvas.repaintAll = false;
        }

        if (!infoHidden)
        {
            updateSelection(true);
            // Any pending state switch is cancelled here, and the info text is redrawn instead.
            if (currentMenu != -100)
            {
                currentMenu = -100;
                drawText(graphics, infoTextId, 64, 17, 1, GameCanvas.clipRect);
            }
        }
    }

    private static void loadScreen(final short index, final short p, final byte opacity, final byte numType)
    {
        infoIconId = (short) GameCanvas.itemData[index * GameCanvas.recordSize];
        infoParam = p;
        infoTextId = (short) GameCanvas.itemData[index * GameCanvas.recordSize + 1];
        dialogFrameId = 373;

        // Entries come from one record of recordSize bytes. Byte 2 is used whole, bits 1-3 of byte
        // 3, byte 3 shifted right by 4, and byte 4 shifted right by 1. The shifts are signed, so a
        // byte with its top bit set gives a negative entry and is shown as a fixed text.
        final byte[] dialogData = new byte[]
        {
            GameCanvas.itemData[index * GameCanvas.recordSize + 2],
            (byte) (GameCanvas.itemData[index * GameCanvas.recordSize + 3] >> 1 & 0x7),
            (byte) ((GameCanvas.itemData[index * GameCanvas.recordSize + 3]) >> 4),
            (byte) ((GameCanvas.itemData[index * GameCanvas.recordSize + 4]) >> 1),
            (byte) (hasPrimaryFlag(index) ? -1 : -2),
            (byte) (hasSecondaryFlag(index) ? -1 : -2),
        };

        int n2 = 0;

        // The whole text must fit in 500 bytes. It is trimmed to its real length at 655.
        GameCanvas.textBuffer = new byte[500];

        for (int n3 = 0; n3 <= dialogData.length - 1; ++n3)
        {
            byte[] array;
            if (dialogData[n3] >= 0)
            {
                // Entry 1 is offset by opacity and entry 2 by numType; the rest are not offset.
                // buildSprite adds the difference only when the second value is larger.
                array = buildSprite(dialogData[n3], dialogData[n3] + (n3 == 1 ? opacity : ((n3 == 2) ? numType : (byte) 0)));
            }
            else
            {
                // negative entries stand for one of two fixed texts
                final int startIndex = (dialogData[n3] == -1) ? 315 : 316;
                array = copyRange(GameCanvas.archive, GameCanvas.offsets[startIndex], 1, GameCanvas.offsets[startIndex + 1] - GameCanvas.offsets[startIndex]);
            }

            System.arraycopy(array, 0, GameCanvas.textBuffer, n2, array.length);
            n2 += array.length;
            // n3 is advanced only to test whether this is the last entry and is put back at 653
            // before the loop increments it. Dropping either step skips entries or misplaces the
            // separators.
            ++n3;
            // The last entry is closed with -1 and every other entry with -2.
            GameCanvas.textBuffer[n2] = (n3 >= dialogData.length) ? (byte) -1 : (byte) -2;
            n2++;

            // After entries 0 and 3 (n3 is 1 or 4 here) an extra -2 is written, giving a second
            // separator at those two points.
            if (n3 == 1 || n3 == 4)
            {
                GameCanvas.textBuffer[n2] = -2;
                n2++;
            }
            n3--;
        }
        GameCanvas.textBuffer = resizeBytes(GameCanvas.textBuffer, n2);
        GameCanvas.bonusMsg = splitPages(GameCanvas.textBuffer, 0, 104);
    }

    private static byte[] buildSprite(final int n1, final int n2)
    {
        final byte[] num1 = toDigits(n1);
        if (n2 > n1)
        {
            // When n2 > n1 the result is the digits of n1, then byte 122, then the digits of the
            // difference. For example, n1 = 3 and n2 = 5 give the digits of 3, then 122, then the
            // digits of 2. Otherwise only n1's digits are returned.
            final byte[] minus = new byte[]
            {
                122
            };
            final byte[] array2 = insertBytes(num1, minus, num1.length, 0, 1);
            final byte[] num2 = toDigits(n2 - n1);
            return insertBytes(array2, num2, array2.length, 0, num2.length);
        }
        return num1;
    }

    private static void handleState()
    {
        switch (GameCanvas.gameState)
        {
            case 0:
                {
                    if (!hasItem && !focusTopmost && !inputBlocked)
                    {
                        GameCanvas.currentMenu = 15;
                        // The last two bytes of resumeData become the resume position, and
                        // resumeData is used only once.
                        if (resumeData != null)
                        {
                            resumeX = resumeData[resumeData.length - 2];
                            resumeY = resumeData[resumeData.length - 1];
                            resumeData = null;
                            return;
                        }
                        break;
                    }
                    return;
                }
            case 1:
                {
                    // menuOffset shifts which action each visible entry runs. It is set to 0 once
                    // a game is loaded or started.
                    switch (GameCanvas.menuIndex + GameCanvas.menuOffset)
                    {
                        case 0:
                            {
                                loadGame(true);
                                GameCanvas.mapID = (byte) (GameCanvas.frameOffset[1] >> 10);
                                currentMenu = 0;
                                break;
                            }
                        case 1:
                            {
                                clearImage(2);
                                clearImage(6);
                                atkObjId = 0;
                                GameCanvas.menuOffset = 0;
                                loadGame(false);
                                GameCanvas.mapID = (byte) (GameCanvas.frameOffset[1] >> 10);
                                currentMenu = 0;
                                break;
                            }
                        case 2:
                            {
                                hasItem = false;
                                GameCanvas.menuOffset = 0;
                                loadGameData();
                                loadScripts();
                                stepCount = 0;
                                GameCanvas.mapID = (byte) (GameCanvas.frameOffset[1] >> 10);
                                GameCanvas.flags = new byte[8];
                                GameCanvas.eventFlags = new byte[21];
                                gemCount = 0;
                                goldCount = 0;
                                stoneCount = 0;
                                // The starting timeCnt is 1000 for difficulty 0, 500 for 1 and 0
                                // otherwise.
                                timeCnt = (difficulty == 0) ? 1000 : ((difficulty == 1) ? 500 : 0);
                                timeCnt2 = 0;
                                bonusAmount = 0;
                                bonusPoints = 1;
                                upgradeCost = 100;
                                bonusCountA = 0;
                                bonusCountB = 0;
                                bonusCountC = 0;
                                bonusCountD = 0;
                                buildTileIndexes();
                                atkObjId = 1;
                                GameCanvas.currentMenu = 12;
                                break;
                            }
                        case 3:
                            {
                                loadSettings();
                                loadGame(true);
                                GameCanvas.currentMenu = 10;
                                break;
                            }
                        case 4:
                            {
                                GameCanvas.currentMenu = 9;
                                break;
                            }
                        case 5:
                            {
                                GameCanvas.currentMenu = 8;
                                break;
                            }
                        case 6:
                            {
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
                    updateSelection(false);
                    if (currentMenu == -100)
                    {
                        return;
                    }
                    // The state is saved so that state 19 can return to it at 862.
                    returnState = gameState;
                    currentMenu = 19;
                    return;
                }
            case 3:
                {
                    if (GameCanvas.cursorX < cols / 2)
                    {
                        GameCanvas.sideIndex = 0;
                        GameCanvas.armorId = (byte) (selColumn + 2 * (selRow + animFrame2));
                        // entries hold two bytes per item, so the item count is the length shifted
                        // right by 1.
                        if (GameCanvas.armorId >= GameCanvas.leftItems.length >> 1)
                        {
                            return;
                        }
                    }
                    else
                    {
                        GameCanvas.sideIndex = 1;
                        GameCanvas.armorId = (byte) (selColumn - 2 + 2 * (selRow + animCounter));
                        if (GameCanvas.armorId >= GameCanvas.rightItems.length >> 1)
                        {
                            return;
                        }
                    }
                    currentMenu = 5;
                    return;
                }
            case 5:
                {
                    currentMenu = 3;
                    return;
                }
            case 6:
                {
                    if (isFirstPick && !isCheckedHit)
                    {
                        GameCanvas.currentMenu = 18;
                        atckType = 6;
                        return;
                    }
                    break;
                }
            case 10:
                {
                    keyCode = 120;
                    return;
                }
            case 12:
                {
                    GameCanvas.repaintAll = true;
                    // The character table is 7 columns wide.
                    final int charIndex = charColumn + charRow * 7;
                    if (enteredName == null)
                    {
                        enteredName = new byte[0];
                    }
                    // the last cell of the character table removes one character
                    if (charIndex == 7 * (offsets[376] - offsets[375] > 28 ? 5 : 4) - 1)
                    {
                        enteredName = resizeBytes(enteredName, enteredName.length - 1);
                        return;
                    }
                    // A name holds at most 6 characters. Further picks are ignored.
                    if (enteredName.length < 6)
                    {
                        enteredName = resizeBytes(enteredName, enteredName.length + 1);
                        enteredName[enteredName.length - 1] = archive[offsets[375] + charIndex];
                        return;
                    }
                    break;
                }
            case 13:
                {
                    GameCanvas.currentMenu = 6;
                    return;
                }
            case 15:
            case 20:
                {
                    GameCanvas.currentMenu = 0;
                    return;
                }
            case 19:
                {
                    GameCanvas.currentMenu = returnState;
                    return;
                }
            case 23:
                {
                    // A nonzero levelUpTime blocks another upgrade until it is reset to 0.
                    if (GameCanvas.levelUpTime != 0L)
                    {
                        return;
                    }
                    GameCanvas.levelUpTime = System.currentTimeMillis();
                    // Caps: A up to 4, and B, C and D up to 5.
                    if (menuIndex == 0 && GameCanvas.bonusCountA < 4)
                    {
                        GameCanvas.bonusCountA++;
                    }
                    else if (menuIndex == 1 && GameCanvas.bonusCountB < 5)
                    {
                        GameCanvas.bonusCountB++;
                    }
                    else if (menuIndex == 2 && GameCanvas.bonusCountC < 5)
                    {
                        GameCanvas.bonusCountC++;
                    }
                    else
                    {
                        if (menuIndex != 3 || GameCanvas.bonusCountD >= 5)
                        {
                            // When nothing can be raised, the timestamp is cleared so the next
                            // confirm is handled.
                            GameCanvas.levelUpTime = 0L;
                            GameCanvas.queueAction(279, (short) 23, (byte) 3);
                            return;
                        }
                        GameCanvas.bonusCountD++;
                    }
                    bonusPoints++;
                    // The cost grows by half each time with integer division: 100, 150, 225, 337,
                    // 505.
                    GameCanvas.upgradeCost = (3 * GameCanvas.upgradeCost / 2);
                    break;
                }
            default:
                break;
        }
    }
}
