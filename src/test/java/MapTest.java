/*
 * Checks a new game's world map and main menu by key presses: name entry, cursor and camera
 * scrolling, path planning and walking, ending turns, level changes at the border, the map menu's
 * screens, and saving and loading. Cells are map cells; the cursor's map cell is its screen cell
 * plus the camera's pixel offset divided by 16. A new game starts on level 12 with the hero at
 * (2,3).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** A new game, the world map, its menus, and save and load. */
public class MapTest extends FromNewGame {
    @Test
    public void theNameTakesUpToSixGlyphsItsLastCellDeletesAndTheGameIsSaved() throws Exception {
        // Leaves the game set up by the test base and starts a new one, so the test stays on the
        // name screen (12).
        Game.quitToMenu();
        Game.choose(2);
        Game.awaitState(12);
        // Seven fires add glyphs, but the name stops at six.
        Game.press(Game.FIRE, 7);
        assertEquals(6, ((byte[]) Game.get("heroName")).length);
        // Row 3, column 6 of the glyph grid is the cell that removes the last glyph.
        while (Game.num("nameRow") != 3 || Game.num("nameCol") != 6) {
            Game.press(Game.num("nameRow") != 3 ? Game.UP : Game.LEFT);
        }
        Game.press(Game.FIRE);
        assertEquals(5, ((byte[]) Game.get("heroName")).length);
        Game.pressUntil(Game.RIGHT_SOFT, 0);
        // Leaving the name screen saves into the record store named G.
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("G"));
        Game.awaitHeroTurn();
    }

    @Test
    public void theCursorMovesAndScrollsTheMap() {
        assertEquals(2, Game.cursorX());
        Game.press(Game.RIGHT, 5);
        assertEquals(7, Game.num("cursorCol"));
        assertEquals(0, Game.num("cameraX"));
        // The camera scrolls 16 pixels per press up to its end at 64, four cells, so six presses
        // bring the map cell only from 7 to 11.
        Game.press(Game.RIGHT, 6);
        assertEquals("scrolled to the right end", 64, Game.num("cameraX"));
        assertEquals(11, Game.cursorX());
        // From row 3, one of the four moves scrolls the camera by a cell.
        Game.press(Game.DOWN, 4);
        assertEquals(16, Game.num("cameraY"));
        assertEquals(7, Game.cursorY());
        // Twelve LEFT presses from 11 stop at cell 0, with the camera back at 0.
        Game.press(Game.LEFT, 12);
        assertEquals(0, Game.num("cameraX"));
        assertEquals(0, Game.cursorX());
    }

    @Test
    public void theFirstFireShowsThePathAndFireOnItsEndWalksItSpendingMoves() {
        Game.cursorTo(4, 3);
        // The first fire only plans the route: (x, y) pairs of the cells after the hero's, ending
        // at the target, while the hero stays put.
        Game.press(Game.FIRE);
        assertArrayEquals(new byte[]{3, 3, 4, 3}, (byte[]) Game.get("pathBuffer"));
        assertEquals(2, Game.heroX());
        // Fire with the cursor on the path's end walks it, spending two of four moves.
        Game.press(Game.FIRE);
        Game.awaitHeroTurn();
        assertEquals(4, Game.heroX());
        assertEquals(3, Game.heroY());
        assertEquals("two of four moves spent", 2, Game.num("stepsTaken"));
    }

    @Test
    public void aPathLongerThanTheMovesTakesMoreTurns() {
        Game.cursorTo(8, 3);
        // Six cells away with four moves a turn, the hero stops at column 6 and the rest of the
        // path stays planned.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.awaitHeroTurn();
        assertEquals("four moves a turn", 6, Game.heroX());
        assertEquals(0, Game.num("stepsTaken"));
        byte[] rest = (byte[]) Game.get("pathBuffer");
        assertArrayEquals("the rest of the path is shown again", new byte[]{7, 3, 8, 3}, rest);
        // The rest of the path is walked after '#'.
        Game.press('#');
        Game.awaitHeroTurn();
        assertEquals(8, Game.heroX());
    }

    @Test
    public void aTargetWithoutAPathOrNotAllowedGivesItsMessage() {
        Game.cursorTo(4, 4); // water
        Game.press(Game.FIRE);
        Game.awaitState(7);
        assertEquals(281, Game.message());
        Game.pressUntil(Game.FIRE, 0);
        Game.cursorTo(9, 6); // walled in
        Game.press(Game.FIRE);
        Game.awaitState(7);
        assertEquals(280, Game.message());
        Game.pressUntil(Game.FIRE, 0);
    }

    @Test
    public void endingTheTurnLetsTheOthersMoveAndRestoresTheMoves() {
        Game.walkTo(3, 3);
        assertEquals(1, Game.num("stepsTaken"));
        // The turn ends: steps reset and mana grows by 1.
        Game.press('*');
        Game.awaitHeroTurn();
        assertEquals(0, Game.num("stepsTaken"));
        assertEquals("mana grows each turn", 1, Game.num("mana"));
        Game.pressUntil(Game.LEFT_SOFT, 15);
        // The map menu's seventh item also ends the turn, raising mana to 2.
        Game.press(Game.DOWN, 6);
        Game.press(Game.FIRE);
        Game.awaitHeroTurn();
        assertEquals(2, Game.num("mana"));
    }

    @Test
    public void zeroShowsTheStrengthOfWhatStandsUnderTheCursor() {
        Game.cursorTo(8, 5); // the monster: strength 20 at level 12 gives 20 * 17 / 5 = 68
        Game.press('0');
        Game.awaitState(7);
        assertEquals(372, Game.message());
        Game.pressUntil(Game.FIRE, 0);
        // On (7,5), '0' opens no message and the map stays in state 0.
        Game.cursorTo(7, 5);
        Game.press('0');
        Game.pause(200);
        assertEquals(0, Game.state());
    }

    @Test
    public void aWalkEndingOnTheBorderChangesTheLevelAndBack() {
        // Column 11 of level 12 leads to column 1 of level 13 in the same row; column 0 there
        // leads back to column 10 of level 12.
        Game.walkTo(11, 3);
        assertEquals(13, Game.num("currentLevel"));
        assertEquals(1, Game.heroX());
        assertEquals(3, Game.heroY());
        Game.walkTo(0, 3);
        assertEquals(12, Game.num("currentLevel"));
        assertEquals(10, Game.heroX());
    }

    @Test
    public void theMapMenuOpensTheHeroBothPagesTheQuestLogAndTheOverview() {
        Game.mapMenu(0, 4);
        // The hero screen's pages follow selection, moved with DOWN.
        assertEquals(0, Game.num("selection"));
        Game.press(Game.DOWN);
        assertEquals(1, Game.num("selection"));
        Game.pressUntil(Game.RIGHT_SOFT, 0);
        Game.mapMenu(4, 21);
        Game.pressUntil(Game.RIGHT_SOFT, 0);
        Game.mapMenu(5, 0);
        // The overview is a flag on the map state 0, and fire turns it off again.
        assertTrue("overview", (Boolean) Game.get("overview"));
        Game.pause(300);
        Game.press(Game.FIRE);
        Game.awaitHeroTurn();
        assertEquals(false, Game.get("overview"));
    }

    @Test
    public void saveAndLoadBringBackTheLevelPositionGoldAndArmy() {
        int gold = Game.num("gold");
        byte[] army = Game.list(0);
        // The game menu (20); its first item saves and shows message 278.
        Game.pressUntil(Game.RIGHT_SOFT, 20);
        Game.pressUntil(Game.FIRE, 7);
        assertEquals(278, Game.message());
        Game.pressUntil(Game.FIRE, 0);

        // Changes after the save: a new level, more gold and listPool's byte 1 set to 1.
        Game.walkTo(11, 3);
        assertEquals(13, Game.num("currentLevel"));
        Game.set("gold", gold + 100);
        ((byte[]) Game.get("listPool"))[1] = 1;
        Game.pressUntil(Game.RIGHT_SOFT, 20);
        // The game menu's second item loads, undoing all of these changes.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.awaitHeroTurn();
        assertEquals(12, Game.num("currentLevel"));
        assertEquals(2, Game.heroX());
        assertEquals(3, Game.heroY());
        assertEquals(gold, Game.num("gold"));
        assertArrayEquals(army, Game.list(0));
    }

    @Test
    public void afterQuittingContinueAndLoadResumeTheGame() {
        // Saves first, so Load has the position (2,3) to go back to.
        Game.pressUntil(Game.RIGHT_SOFT, 20);
        Game.pressUntil(Game.FIRE, 7);
        Game.pressUntil(Game.FIRE, 0);
        Game.walkTo(3, 3);
        Game.quitToMenu();
        // With a game running, Continue is offered as menu item 0.
        assertEquals("Continue is the first item", 0, Game.num("menuOffset"));
        // Continue keeps the unsaved position (3,3), while Load goes back to the saved (2,3).
        Game.choose(0);
        Game.awaitHeroTurn();
        assertEquals(3, Game.heroX());
        Game.quitToMenu();
        Game.choose(1);
        Game.awaitHeroTurn();
        assertEquals(2, Game.heroX());
    }
}
