/*
 * Tests the main menu through Game with no saved game, and each test starts from state 1 after
 * Game.start. Game fields are read by name with Game.num and Game.get, and written with Game.set.
 * pressUntil and awaitState are given the state number a key should lead to. Each screen test
 * returns to state 1 with the right soft key. The options test also calls startApp again to check
 * that the changed settings come back from storage rather than from memory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The main menu, options, help and about, with no saved game. */
public class MenuTest {
    /**
     * Each test begins on the main menu: if a fresh Game.start does not land in state 1, the test
     * fails before its body runs.
     */
    @Before
    public void mainMenu() {
        Game.start();
        assertEquals(1, Game.state());
    }

    @Test
    public void withoutASaveTheMenuStartsAtNewAndDoesNotScrollPastItsEnds() {
        assertEquals("no save: the items start at New", 2, Game.num("menuOffset"));
        // Six presses down from selection 0 stop at 4, the last of the five visible entries, and
        // menuOffset stays 2. Six presses up then stop at 0 without showing the two hidden
        // entries.
        Game.press(Game.DOWN, 6);
        assertEquals(4, Game.num("selection"));
        assertEquals(2, Game.num("menuOffset"));
        Game.press(Game.UP, 6);
        assertEquals(0, Game.num("selection"));
        assertEquals("Continue and Load stay hidden", 2, Game.num("menuOffset"));
    }

    @Test
    public void digitKeysWorkAsArrowsAndFireAndOtherKeysDoNothing() {
        // Four presses up put selection at 0. After that, '8' acts as down and '2' as up.
        Game.press(Game.UP, 4);
        Game.press('8');
        assertEquals(1, Game.num("selection"));
        Game.press('2');
        assertEquals(0, Game.num("selection"));
        // '1' and '4' change neither the selection nor the state.
        Game.press('1');
        Game.press('4');
        assertEquals(0, Game.num("selection"));
        assertEquals(1, Game.state());
        // Two presses of '8' give selection 2, which with menuOffset 2 is entry 4. '5' then acts
        // as fire and opens state 9, the help screen of helpScrollsByPage.
        Game.press('8', 2);
        Game.pressUntil('5', 9);
        Game.pressUntil(Game.RIGHT_SOFT, 1);
        // From one row further down, LEFT_SOFT also opens a screen: state 8, the one
        // aboutShowsItsText reaches.
        Game.press(Game.DOWN);
        Game.pressUntil(Game.LEFT_SOFT, 8);
        Game.pressUntil(Game.RIGHT_SOFT, 1);
    }

    @Test
    public void optionsChangeWithFireOrLeftSoftKeyAndAreSavedInRecordStoreS() {
        // choose(3) leads to state 10. The five settings are kept first so that the later asserts
        // can compare against them.
        Game.choose(3);
        Game.awaitState(10);
        boolean sound = (Boolean) Game.get("sfxEnabled");
        boolean vibra = (Boolean) Game.get("vibraEnabled");
        boolean hints = (Boolean) Game.get("showHints");
        int difficulty = Game.num("difficulty");
        int speed = Game.num("speed");

        Game.press(Game.FIRE);                           // row 0: sound
        Game.press(Game.DOWN, 2);
        Game.press(Game.LEFT_SOFT);                      // row 2: vibration
        Game.press(Game.DOWN, 3);
        Game.press(Game.FIRE);                           // row 5: difficulty up
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);                           // row 6: speed down
        Game.press(Game.DOWN, 3);
        Game.press(Game.LEFT_SOFT);                      // row 9: hints
        assertEquals(!sound, Game.get("sfxEnabled"));
        assertEquals(!vibra, Game.get("vibraEnabled"));
        // Difficulty goes up by one modulo 3, so 2 wraps to 0.
        assertEquals((difficulty + 1) % 3, Game.num("difficulty"));
        // Speed steps down: (speed + 2) % 3 is speed - 1 modulo 3, so speed 0 becomes 2.
        assertEquals((speed + 2) % 3, Game.num("speed"));
        assertEquals(!hints, Game.get("showHints"));
        Game.press(Game.DOWN);
        assertEquals("the rows wrap", 0, Game.num("optionRow"));
        Game.pressUntil(Game.RIGHT_SOFT, 1);

        // started again, the game reads them back from "S"
        Game.set("sfxEnabled", sound);
        Game.set("vibraEnabled", vibra);
        Game.set("difficulty", (byte) difficulty);
        Game.set("speed", (byte) speed);
        Game.set("showHints", hints);
        // The fields were put back to their old values first, so the flipped values asserted next
        // can only come from what startApp reads back from storage.
        MainMidlet.instance.startApp();
        assertEquals(!sound, Game.get("sfxEnabled"));
        assertEquals(!vibra, Game.get("vibraEnabled"));
        assertEquals((difficulty + 1) % 3, Game.num("difficulty"));
        assertEquals((speed + 2) % 3, Game.num("speed"));
        assertEquals(!hints, Game.get("showHints"));
    }

    @Test
    public void helpScrollsByPage() {
        Game.choose(4);
        Game.awaitState(9);
        short[] lines = (short[]) Game.get("textLines");
        // textLines is expected to be one entry longer than the line count; 30 matches the lines
        // Content builds for text 376.
        assertEquals(30, lines.length - 1);
        Game.press(Game.DOWN);
        int page = Game.num("textScroll");
        assertTrue("one page is more than one line", page > 1);
        // A second DOWN doubles textScroll, and a third leaves it unchanged, so two page steps
        // reach the last page.
        Game.press(Game.DOWN);
        assertEquals(2 * page, Game.num("textScroll"));
        Game.press(Game.DOWN);
        assertEquals("the last page stays", 2 * page, Game.num("textScroll"));
        Game.press(Game.UP);
        assertEquals(page, Game.num("textScroll"));
        Game.pressUntil(Game.RIGHT_SOFT, 1);
    }

    @Test
    public void aboutShowsItsText() {
        // About (state 8) expects the 5 lines Content builds for text 374. Leaving it must not end
        // the MIDlet as entry 6 does in MenuExitTest.
        Game.choose(5);
        Game.awaitState(8);
        assertEquals(5, ((short[]) Game.get("textLines")).length - 1);
        Game.pressUntil(Game.RIGHT_SOFT, 1);
        assertFalse(MainMidlet.destroyed);
    }
}
