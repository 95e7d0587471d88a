/*
 * Runs map scripts from the new game that FromNewGame prepares. Each test walks the hero to an
 * entity or meets the first NPC, drives its dialogue with key presses, and then checks item lists,
 * quest flags, gold, mana, experience and the entities left on the map. The expected numbers
 * follow Content's tables: SCRIPTS, ENTRIES and the item price bytes. The helper choose is used
 * only after meetTheNpc has opened the dialogue.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Meeting entities on the map runs their scripts. */
public class ScriptTest extends FromNewGame {
    /** Walks into the first NPC, whose chain ends in its dialogue. */
    static void meetTheNpc() {
        // Content places the first NPC at (2, 6) on level 12. Its script 2 chains scripts 3 to 7,
        // and the last of these is the dialogue.
        Game.walkTo(2, 6, 14);
    }

    static boolean onTheMap(int entity) {
        // Linear scan of levelEntities; an id that is absent, or an empty list, gives false.
        for (short id : (short[]) Game.get("levelEntities")) {
            if (id == entity) {
                return true;
            }
        }
        return false;
    }

    /** Pages to the end of the dialogue and takes its choice. */
    static void choose(int choice) {
        // The first FIRE pages to the end of the text, since RIGHT does nothing before that. RIGHT
        // then moves choiceIndex up from 0 choice times, and the last FIRE runs the chosen script.
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT, choice);
        Game.press(Game.FIRE);
    }

    @Test
    public void theNpcsChainGivesItemsAndSpellsSetsQuestsAndLeaves() {
        meetTheNpc();
        // Gift entry 4 {20,1,22,2} meets inventory entry 1. The 3 of kind 20 become 4, and kind
        // 22, not yet held, goes after the 16 existing pairs at bytes 32 and 33.
        byte[] items = Game.list(1);
        assertEquals("20 merged", 4, items[1]);
        assertArrayEquals("22 added", new byte[]{22, 2}, new byte[]{items[32], items[33]});
        // The spellbook {7,3,8,2} receives gift {7,1,1,2}: kind 7 rises to 4 and kind 1 is
        // appended.
        assertArrayEquals(new byte[]{7, 4, 8, 2, 1, 2}, Game.list(2));
        assertArrayEquals(new byte[]{1, 0, 0, 0, 0, 0, 0, 2}, (byte[]) Game.get("questFlags"));
        assertEquals("quest 7 done: 20 * (2 + 7)", 180, Game.num("experience"));
        // Entity 1's second word packs x | y << 5 | level << 10, so shifting by 10 reads its
        // level. 31 is the level Content gives entities that are not in play.
        assertEquals("removed", 31, Game.word(1, 1) >> 10);
        assertFalse(onTheMap(1));
    }

    @Test
    public void theDialoguePagesThenTheChoiceChangesAndFireRunsIt() {
        meetTheNpc();
        // While the dialogue is still paging, RIGHT leaves choiceIndex at 0. FIRE then moves
        // dialogScroll by one page, 5 of the text's 8 lines.
        Game.press(Game.RIGHT);
        assertEquals("not before all is shown", 0, Game.num("choiceIndex"));
        Game.press(Game.FIRE);
        assertEquals("the next page", 5, Game.num("dialogScroll"));
        // Three presses of RIGHT stop at 2, the last of script 7's three choices. LEFT goes back
        // to 1, and FIRE runs script 9, whose message is text 54.
        Game.press(Game.RIGHT, 3);
        assertEquals(2, Game.num("choiceIndex"));
        Game.press(Game.LEFT);
        assertEquals(1, Game.num("choiceIndex"));
        Game.press(Game.FIRE);
        Game.awaitState(11);
        assertEquals("the long message of choice 1", 54, Game.message());
        Game.press(Game.FIRE);
        Game.awaitState(7);
        assertEquals("back on the map, the experience asks for a level up", 282, Game.message());
    }

    @Test
    public void aTreasureGivesGoldOrManaAndIsGone() {
        int gold = Game.num("gold");
        // The treasure, entity 281, stands at (9, 2). The hero targets it with the cursor from (8,
        // 2), and x 8 afterwards shows the hero did not move onto its tile.
        Game.walkTo(8, 2);
        Game.cursorTo(9, 2);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.awaitHeroTurn();
        assertEquals(8, Game.heroX());
        assertEquals(gold + 600, Game.num("gold"));
        assertFalse(onTheMap(281));
        meetTheNpc();
        // Choice 2 runs script 10, which adds 20 mana.
        int mana = Game.num("mana");
        choose(2);
        Game.awaitState(7);
        assertEquals(mana + 20, Game.num("mana"));
    }

    @Test
    public void theQuestLogShowsActiveAndFinishedQuests() {
        meetTheNpc();
        choose(2);
        Game.awaitState(7);
        // Two rounds of the level-up screen (state 23), each closed with FIRE, come before the
        // quest log is opened from the map menu.
        Game.pressUntil(Game.FIRE, 23);
        Game.press(Game.FIRE);
        Game.awaitState(7);
        Game.pressUntil(Game.FIRE, 23);
        Game.press(Game.FIRE);
        Game.awaitHeroTurn();
        Game.mapMenu(4, 21);
        byte[] log = (byte[]) Game.get("textBuffer");
        short[] lines = (short[]) Game.get("detailLines");
        // Each entry of detailLines is used as an offset into textBuffer, so these read the first
        // byte of the first two log lines.
        assertEquals("quest 0 active", 120, log[lines[0]]);
        assertEquals("quest 7 done", 122, log[lines[1]]);
        Game.pressUntil(Game.RIGHT_SOFT, 0);
    }

    @Test
    public void aLevelUpRaisesAStatAndRefusesItPastItsCap() {
        meetTheNpc();
        choose(2);
        Game.awaitState(7);
        Game.pressUntil(Game.FIRE, 23);
        Game.press(Game.FIRE);
        assertEquals(1, Game.num("leadership"));
        assertEquals(2, Game.num("heroLevel"));
        // 225 after the next level-up is 150 * 3 / 2.
        assertEquals(150, Game.num("nextLevelCost"));
        Game.awaitState(7);
        Game.pressUntil(Game.FIRE, 23);
        // With leadership forced to 4, FIRE is refused with message 279 and the value stays 4.
        // DOWN then picks attackSkill, which rises instead.
        Game.set("leadership", (byte) 4);
        Game.press(Game.FIRE);
        Game.awaitState(7);
        assertEquals(279, Game.message());
        Game.pressUntil(Game.FIRE, 23);
        assertEquals(4, Game.num("leadership"));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(1, Game.num("attackSkill"));
        assertEquals(3, Game.num("heroLevel"));
        assertEquals(225, Game.num("nextLevelCost"));
        Game.awaitHeroTurn();
    }

    @Test
    public void theExchangeMovesItemsThroughTheQuantityScreenForTheirPrice() {
        meetTheNpc();
        // Choice 0 runs script 8, which opens state 3: the exchange between the inventory and shop
        // entry 3 {20,5,21,4,24,2}.
        choose(0);
        Game.awaitState(3);
        int gold = Game.num("gold");
        Game.pressUntil(Game.FIRE, 16);                 // info on the inventory's first item
        Game.pressUntil(Game.RIGHT_SOFT, 3);
        Game.pressUntil(Game.LEFT_SOFT, 5);             // sell item 20: 2 * 8 * 4 / 5 = 12 each
        // Item 20's price byte is 2 + 20 % 5 = 2. Two FIREs set quantity 2, so the sale brings 2 *
        // 12 = 24 gold, leaves 4 - 2 = 2 of item 20 and raises the shop's 5 to 7.
        Game.press(Game.FIRE, 2);
        assertEquals(2, Game.num("quantity"));
        Game.pressUntil(Game.RIGHT_SOFT, 3);
        assertEquals(gold + 24, Game.num("gold"));
        assertEquals(2, ((byte[]) Game.get("leftList"))[1]);
        assertArrayEquals(new byte[]{20, 7, 21, 4, 24, 2}, (byte[]) Game.get("rightList"));
        // Item 24's price byte is 2 + 24 % 5 = 6. Buying one moves the shop's count from 2 to 1
        // and the inventory's from 1 to 2.
        Game.press(Game.RIGHT, 2);
        Game.press(Game.DOWN);
        Game.pressUntil(Game.LEFT_SOFT, 5);             // buy item 24: 6 * 8 = 48
        Game.press(Game.FIRE);
        Game.pressUntil(Game.RIGHT_SOFT, 3);
        assertEquals(gold + 24 - 48, Game.num("gold"));
        Game.pressUntil(Game.RIGHT_SOFT, 7);
        assertEquals("back on the map, the experience asks for a level up", 282, Game.message());
        // The stored lists agree with the screen: the inventory begins 20,2,24,2 and entry 3 keeps
        // the shop's new counts.
        assertArrayEquals(new byte[]{20, 2, 24, 2}, java.util.Arrays.copyOf(Game.list(1), 4));
        assertArrayEquals(new byte[]{20, 7, 21, 4, 24, 1}, Game.list(3));
    }

    @Test
    public void recruitsJoinOnlyWhileTheArmyHasRoom() {
        // Army entry 0 holds four stacks: {0,20}, {0,10}, {5,5} and {1,4}. Splitting stack 0 makes
        // a fifth, 10 bytes, and the test treats that as full.
        Game.mapMenu(3, 17);                           // split stack 0: the army is full
        ListTest.select(0, 1);
        Game.pressUntil(Game.LEFT_SOFT, 19);
        Game.press(Game.DOWN);
        Game.pressUntil(Game.FIRE, 17);
        Game.pressUntil(Game.RIGHT_SOFT, 0);
        byte[] full = Game.list(0);
        assertEquals(10, full.length);
        // Meeting the recruits (entity 280 at (10, 1)) with a full army gives message 277, leaves
        // the army unchanged and keeps the entity on the map.
        Game.walkTo(10, 1, 7);
        assertEquals(277, Game.message());
        Game.pressUntil(Game.FIRE, 0);
        assertArrayEquals(full, Game.list(0));
        assertEquals(true, onTheMap(280));

        // Once stack 4 is discarded there is room for one: recruits entry 6 {3,2} takes bytes 8
        // and 9, and entity 280 is gone.
        Game.mapMenu(3, 17);                           // discard stack 4: room for one
        ListTest.select(4, 1);
        Game.pressUntil(Game.LEFT_SOFT, 19);
        Game.press(Game.DOWN, 2);
        Game.pressUntil(Game.FIRE, 22);
        Game.pressUntil(Game.FIRE, 17);
        Game.pressUntil(Game.RIGHT_SOFT, 0);
        Game.cursorTo(10, 1);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.awaitHeroTurn();
        byte[] army = Game.list(0);
        assertArrayEquals("recruits of type 3 join", new byte[]{3, 2}, new byte[]{army[8], army[9]});
        assertFalse(onTheMap(280));
    }
}
