/*
 * Drives the map menu's list screens by key presses and checks the (kind, count) pairs that
 * Game.list reads from listPool through listIndex. listIndex gives each list a start and a number
 * of pairs. All the lists sit in one pool, so when a split, merge or discard changes one list's
 * length, the start of each later list shifts by 2 bytes. Selection moves over a grid of the given
 * column count; the army list uses one column and the other lists five. Each test ends back on the
 * map with the right soft key.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The inventory, army and spellbook lists and the item menu. */
public class ListTest extends FromNewGame {
    /** Moves a list's selection to entry i; the lists keep their last selection. */
    static void select(int i, int columns) {
        // Six UP and four LEFT presses bring a kept selection back to the first entry before
        // counting out row i / columns and column i % columns. Entry 10 of a five-column list is
        // two DOWN presses and no RIGHT.
        Game.press(Game.UP, 6);
        Game.press(Game.LEFT, 4);
        Game.press(Game.DOWN, i / columns);
        Game.press(Game.RIGHT, i % columns);
    }

    static byte[] pair(byte[] list, int i) {
        // The (kind, count) pair of entry i.
        return new byte[]{list[2 * i], list[2 * i + 1]};
    }

    @Test
    public void theInventoryScrollsAndShowsInfo() {
        Game.mapMenu(1, 2);
        select(10, 5);
        // Row 2 is still on screen, so the list has not scrolled.
        assertEquals(0, Game.num("listScroll"));
        // Entry 15, on the last row, scrolls the list by one; a further DOWN finds no row below
        // and keeps the scroll at 1.
        Game.press(Game.DOWN);
        assertEquals("scrolled one row", 1, Game.num("listScroll"));
        Game.press(Game.DOWN);
        assertEquals("no further than the last item", 1, Game.num("listScroll"));
        Game.pressUntil(Game.FIRE, 16);
        assertEquals("item 15: kind 7, count 1", 1, Game.num("infoCount"));
        // infoName is 128 plus the entry's kind.
        assertEquals("its name", 128 + 7, Game.num("infoName"));
        Game.pressUntil(Game.RIGHT_SOFT, 2);
        Game.pressUntil(Game.RIGHT_SOFT, 0);
    }

    @Test
    public void theArmyScrollsAndShowsTheStackInfo() {
        Game.mapMenu(3, 17);
        // One column wide, so entry 3 is the fourth row and scrolls the list by one.
        select(3, 1);
        assertEquals(1, Game.num("listScroll"));
        Game.pressUntil(Game.FIRE, 16);
        assertEquals("stack 3: four of type 1", 4, Game.num("infoCount"));
        assertEquals("the unit detail", 373, Game.num("infoText"));
        Game.pressUntil(Game.RIGHT_SOFT, 17);
        Game.pressUntil(Game.RIGHT_SOFT, 0);
    }

    @Test
    public void theSpellbookShowsInfoAndLeavesToTheMap() {
        Game.mapMenu(2, 18);
        select(1, 5);
        Game.pressUntil(Game.FIRE, 16);
        assertEquals("spell 8, two charges", 2, Game.num("infoCount"));
        assertEquals(160 + 8, Game.num("infoText"));
        Game.pressUntil(Game.RIGHT_SOFT, 18);
        Game.pressUntil(Game.RIGHT_SOFT, 0);
    }

    @Test
    public void twoStacksOfOneKindMergeUpToTheCap() {
        byte[] before = (byte[]) Game.get("listIndex");
        // Read before any change: listIndex[2] is the inventory's start in the pool.
        int inventoryStart = before[2];
        Game.mapMenu(3, 17);
        select(1, 1);                                    // mark stack 1 (10 of type 0)
        Game.pressUntil(Game.LEFT_SOFT, 19);
        // The item menu's first item marks the stack, and action is 1 while the mark is pending.
        Game.pressUntil(Game.FIRE, 17);
        assertEquals(1, Game.num("action"));
        Game.press(Game.UP);
        Game.press(Game.FIRE);                           // and take stack 0 (20) into it: 25 at most
        // Stack 1 rises from 10 to the cap of 25, and stack 0 keeps the remaining 5 of its 20.
        assertArrayEquals(new byte[]{0, 5, 0, 25, 5, 5, 1, 4}, Game.list(0));
        Game.pressUntil(Game.LEFT_SOFT, 19);             // split stack 0 (5) into 2 and 3
        Game.press(Game.DOWN);
        Game.pressUntil(Game.FIRE, 17);
        // 5 splits into 2 left in place and 3 in a new pair at the end; the extra pair pushes the
        // inventory's start on by 2.
        assertArrayEquals(new byte[]{0, 2, 0, 25, 5, 5, 1, 4, 0, 3}, Game.list(0));
        assertEquals("the other lists move on", inventoryStart + 2, ((byte[]) Game.get("listIndex"))[2]);
        Game.pressUntil(Game.LEFT_SOFT, 19);             // mark stack 0 (2) and take stack 4 (3)
        Game.pressUntil(Game.FIRE, 17);
        // With stack 0 marked, taking stack 4 gives 2 + 3 = 5, under the cap, so stack 4's pair is
        // removed.
        select(4, 1);
        Game.press(Game.FIRE);
        assertArrayEquals("under the cap the stacks become one", new byte[]{0, 5, 0, 25, 5, 5, 1, 4}, Game.list(0));
        assertEquals("the other lists move back", inventoryStart, ((byte[]) Game.get("listIndex"))[2]);
        Game.pressUntil(Game.RIGHT_SOFT, 0);
    }

    @Test
    public void aStackSplitsInHalvesWhileTheArmyHasRoom() {
        Game.mapMenu(3, 17);
        select(2, 1);                                    // 5 of type 5
        Game.pressUntil(Game.LEFT_SOFT, 19);
        Game.press(Game.DOWN);
        Game.pressUntil(Game.FIRE, 17);
        // 5 of type 5 splits into 2 kept in place and 3 appended as a fifth stack.
        assertArrayEquals(new byte[]{0, 20, 0, 10, 5, 2, 1, 4, 5, 3}, Game.list(0));
        Game.pressUntil(Game.LEFT_SOFT, 19);
        Game.press(Game.DOWN);
        // A second split is refused with message 277 while the army holds five stacks, and the
        // list keeps its five pairs.
        Game.press(Game.FIRE);
        Game.awaitState(7);
        assertEquals("the army is full", 277, Game.message());
        Game.pressUntil(Game.FIRE, 17);
        assertEquals(10, Game.list(0).length);
        Game.pressUntil(Game.RIGHT_SOFT, 0);
    }

    @Test
    public void discardAsksFirstAndRemovesOnYes() {
        byte[] items = Game.list(1);
        // Start of the spellbook in the pool, which moves back by 2 when an inventory pair is
        // removed.
        int spellsStart = ((byte[]) Game.get("listIndex"))[4];
        Game.mapMenu(1, 2);
        select(1, 5);
        Game.pressUntil(Game.LEFT_SOFT, 19);
        // The item menu's third item asks first, in state 22.
        Game.press(Game.DOWN, 2);
        Game.pressUntil(Game.FIRE, 22);
        Game.press(Game.RIGHT);                          // no
        Game.pressUntil(Game.FIRE, 2);
        assertArrayEquals(items, Game.list(1));
        Game.pressUntil(Game.LEFT_SOFT, 19);
        Game.press(Game.DOWN, 2);
        Game.pressUntil(Game.FIRE, 22);
        Game.pressUntil(Game.FIRE, 2);                   // yes
        byte[] left = Game.list(1);
        assertEquals(items.length - 2, left.length);
        // Entries after the removed entry 1 move down, so the old entry 2 is now entry 1.
        assertArrayEquals(pair(items, 2), pair(left, 1));
        assertEquals(spellsStart - 2, ((byte[]) Game.get("listIndex"))[4]);
        Game.pressUntil(Game.RIGHT_SOFT, 0);
    }
}
