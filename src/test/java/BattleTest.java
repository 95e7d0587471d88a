/*
 * Plays battles by simulated key presses and checks them against the game's static battle fields,
 * which it reads and writes through Game. The stacks array holds a (type, hit points) pair per
 * stack and stackCells holds a (column, row) pair, both in the same order. The first own() stacks
 * are the army and the ones after them are the enemy. Each test starts a battle with
 * meetTheMonster or by walking, then drives it with fireAt, skip and battleMenu. fireAt and skip
 * return only once an own stack's turn has settled or the battle screen has gone. Several tests
 * overwrite hit points or cells in the live arrays first, to force one outcome.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Battles: the army of list 0 (stacks 0..3) against the generated groups (stacks 4 and on). */
public class BattleTest extends FromNewGame {
    /** Walks into the monster of level 12, whose script is a battle. */
    static void meetTheMonster() {
        // Keeps walking until state 6 shows; awaitOwnTurn then waits for the first own stack's
        // turn.
        Game.walkTo(8, 5, 6);
        awaitOwnTurn();
    }

    /**
     * Two shorts per stack. Reflection returns the field's own array, so writes here change the
     * running battle.
     */
    static short[] stacks() {
        return (short[]) Game.get("stacks");
    }

    /**
     * Live (column, row) pairs in the same stack order as stacks().
     */
    static byte[] positions() {
        return (byte[]) Game.get("stackCells");
    }

    /**
     * The army list holds (kind, count) byte pairs, so half its length is the number of own
     * stacks, and the enemy stacks start at this index.
     */
    static int own() {
        return Game.list(0).length / 2;
    }

    static int current() {
        return Game.num("currentStack");
    }

    /**
     * True only while the battle screen is idle and waiting for an order from an own stack: no
     * pending state, no animation or shot, and hit and target stacks at the values the code tests
     * for. Without every one of these checks, keys could be pressed while an enemy turn or an
     * effect is still running.
     */
    static boolean ownTurn() {
        return Game.state() == 6 && Game.num("nextState") == -100 && current() < own()
                && !(Boolean) Game.get("animating") && !(Boolean) Game.get("shooting")
                && (Boolean) Game.get("awaitingOrder") && Game.num("hitStack") == -1
                && Game.num("targetStack") == 100;
    }

    /**
     * Fails with an AssertionError after 20 seconds; the extra pause lets frames pass after the
     * check holds and before any key is sent.
     */
    static void awaitOwnTurn() {
        Game.until("an own stack's turn", 20000, new Game.Check() {
            public boolean ok() {
                return ownTurn();
            }
        });
        Game.pause(100);
    }

    /**
     * Moves one cell per press, columns first and then rows, with at most 20 presses each; the
     * asserts fail if the cell was not reached.
     */
    static void battleCursorTo(int x, int y) {
        for (int i = 0; i < 20 && Game.num("cursorCol") != x; i++) {
            Game.press(Game.num("cursorCol") < x ? Game.RIGHT : Game.LEFT);
        }
        for (int i = 0; i < 20 && Game.num("cursorRow") != y; i++) {
            Game.press(Game.num("cursorRow") < y ? Game.DOWN : Game.UP);
        }
        assertEquals(x, Game.num("cursorCol"));
        assertEquals(y, Game.num("cursorRow"));
    }

    /** Fire on a cell: a move, an attack or a shot of the stack whose turn it is. */
    static void fireAt(int x, int y) {
        battleCursorTo(x, y);
        // Taken before the press so the wait can tell that the turn has passed to another stack.
        final int stack = current();
        Game.press(Game.FIRE);
        // Enemy turns in between play by themselves. The wait ends at the next own idle turn or
        // when the battle screen is gone after a win or a loss.
        Game.until("the next turn", 20000, new Game.Check() {
            public boolean ok() {
                return current() != stack && (ownTurn() || Game.state() != 6);
            }
        });
        // After the battle ends there is no own turn to wait for.
        if (Game.state() == 6) {
            awaitOwnTurn();
        }
    }

    /** Item 0 info, 1 flee or 2 skip of the battle menu. */
    static void battleMenu(int item) {
        // The right soft key opens the battle menu in state 13; the item is reached by counting
        // DOWN presses from the menu's starting selection.
        Game.pressUntil(Game.RIGHT_SOFT, 13);
        Game.press(Game.DOWN, item);
        Game.press(Game.FIRE);
    }

    static void skip() {
        // Gives up the current stack's turn, then waits past any enemy turns for the next own
        // turn.
        battleMenu(2);
        Game.awaitState(6);
        awaitOwnTurn();
    }

    /** Leaves one enemy stack alive, with the given hit points; returns its index. */
    static int lastEnemy(int hp) {
        // Zeroes every enemy stack after the first one and gives that first one hp, so a single
        // hit can end the battle. With 4 own stacks and 9 in all, stacks 5 to 8 drop to 0 and
        // stack 4 gets hp.
        short[] s = stacks();
        for (int i = own() + 1; i < s.length / 2; i++) {
            s[i * 2 + 1] = 0;
        }
        s[own() * 2 + 1] = (short) hp;
        return own();
    }

    /**
     * Byte b of type's 6-byte record. The tests divide hit points by byte 2 to get the count
     * passed to damage, and use bits of bytes 3 and 5.
     */
    static byte unit(int type, int b) {
        return ((byte[]) Game.get("unitTypes"))[type * 6 + b];
    }

    @Test
    public void theStacksMoveInTurnAndTheFlyingStackPassesOverOthers() {
        meetTheMonster();
        // Set before any move, so both moves below run against the same fixed obstacles.
        Game.set("obstacles", new byte[8]);
        skip();
        assertEquals(1, current());
        fireAt(3, 2);
        // Stack 1's cell is the pair at indexes 2 and 3.
        assertArrayEquals(new byte[]{3, 2}, new byte[]{positions()[2], positions()[3]});
        assertEquals(2, current());
        // Stack 2 skips so that stack 3 has the turn for the flying move.
        skip();
        // the flying stack (range 2) at (0,4) reaches (1,2) over the stack at (0,3); on foot it is 3 cells
        fireAt(1, 2);
        // Stack 3's cell is the pair at indexes 6 and 7.
        assertArrayEquals(new byte[]{1, 2}, new byte[]{positions()[6], positions()[7]});
    }

    @Test
    public void theEnemyStacksTakeTheirTurnsByThemselves() {
        meetTheMonster();
        // Every own stack only skips, so a drop in own hit points or a change in an enemy cell can
        // come only from the enemy's own turns.
        byte[] before = positions().clone();
        int hp = 0;
        for (int i = 0; i < own(); i++) {
            hp += stacks()[i * 2 + 1];
        }
        // One skip per own stack brings the turn back to stack 0 of the next round.
        for (int i = 0; i < own(); i++) {
            skip();
        }
        assertEquals("a new round", 0, current());
        int after = 0;
        for (int i = 0; i < own(); i++) {
            after += stacks()[i * 2 + 1];
        }
        byte[] moved = positions();
        boolean acted = after < hp;
        // Enemy cells start at index own() * 2.
        for (int i = own() * 2; i < moved.length; i++) {
            acted |= moved[i] != before[i];
        }
        assertTrue("the enemy moved or hit", acted);
    }

    @Test
    public void aRangedStackShootsAndTheHitRemovesUnitsByTheDamageRules() {
        meetTheMonster();
        // After two skips stack 2 has the turn.
        skip();
        skip();
        assertEquals("the ranged stack of type 5", 5, stacks()[current() * 2]);
        int target = own();
        int type = stacks()[target * 2];
        int hp = stacks()[target * 2 + 1];
        // Worked out before the shot changes anything. The shooter's count is its hit points
        // divided, as an integer, by byte 2 of type 5.
        int hit = damage(stacks()[current() * 2 + 1] / unit(5, 2), attack(5), defence(type));
        // Firing on the target's own cell makes the ranged stack shoot at it.
        fireAt(positions()[target * 2], positions()[target * 2 + 1]);
        assertEquals(hp - hit, stacks()[target * 2 + 1]);
    }

    static int attack(int type) {
        // Bits 1 to 3 of byte 3 plus the type's bonus; a byte of 0x0B gives 5 plus the bonus.
        return (unit(type, 3) >> 1 & 7) + ((byte[]) Game.get("typeAttackBonus"))[type];
    }

    static int defence(int type) {
        // Bits 4 to 6 of byte 5 plus the type's bonus; a byte of 0x35 gives 3 plus the bonus.
        return (unit(type, 5) >> 4 & 7) + ((byte[]) Game.get("typeDefenceBonus"))[type];
    }

    /** Hit points a hit takes: at least the count plus 2. */
    static int damage(int count, int attack, int defence) {
        // Integer arithmetic, for example count 10, attack 4 and defence 2 give 10*4*(24-2)/(12+4)
        // = 880/16 = 55. Any result under 2, including zero or a negative result when defence is
        // at least six times attack, becomes count + 2.
        int damage = count * attack * (6 * attack - defence) / (3 * attack + 2 * defence);
        return damage < 2 ? count + 2 : damage;
    }

    @Test
    public void aStackAttacksANeighbourWhichStrikesBackAtHalfItsAttack() {
        meetTheMonster();
        int target = own();
        short[] s = stacks();
        // A large hit-point total keeps the enemy alive through the attack, so it can strike back.
        s[target * 2 + 1] = 500;
        positions()[target * 2] = 1;                      // the enemy stands beside stack 0 at (0,1)
        positions()[target * 2 + 1] = 1;
        int type = s[target * 2];
        // Hit points of stack 0, the attacker.
        int hp = s[1];
        int hit = damage(hp / unit(0, 2), attack(0), defence(type));
        int left = 500 - hit;
        // The counter-blow uses the enemy's hit points left after the hit and half its attack,
        // each halved by integer division.
        int back = damage(left / unit(type, 2), attack(type) / 2, defence(0));
        // (1,1) is the enemy's cell, so fire makes an attack from (0,1).
        fireAt(1, 1);
        // A type 0 target also regains half the damage of its counter-blow.
        assertEquals(left + (type == 0 ? back / 2 : 0), stacks()[target * 2 + 1]);
        assertEquals("type 0 regains half the damage it does", hp + hit / 2 - back, stacks()[1]);
        assertArrayEquals("it stays on its cell", new byte[]{0, 1}, new byte[]{positions()[0], positions()[1]});
    }

    @Test
    public void spellsNeedTheHeroLevelAndManaThenHitTheChosenCell() {
        meetTheMonster();
        // The left soft key opens the spellbook, state 18.
        Game.pressUntil(Game.LEFT_SOFT, 18);
        ListTest.select(1, 5);                           // spell 8 needs hero level 5
        // The left soft key on the selected spell opens the item menu (19), where DOWN and fire
        // try to cast the spell.
        Game.pressUntil(Game.LEFT_SOFT, 19);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.awaitState(7);
        // The refusal for spell 8.
        assertEquals(284, Game.message());
        Game.pressUntil(Game.FIRE, 18);
        ListTest.select(0, 5);                           // spell 7 costs 10 mana
        Game.pressUntil(Game.LEFT_SOFT, 19);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.awaitState(7);
        assertEquals(283, Game.message());
        Game.pressUntil(Game.FIRE, 18);

        Game.set("mana", 25);                           // the mana of 25 turns
        Game.pressUntil(Game.LEFT_SOFT, 19);
        Game.press(Game.DOWN);
        Game.pressUntil(Game.FIRE, 6);
        // Casting spent 10 mana but left the spellbook's (kind, count) pairs as they were.
        assertEquals(15, Game.num("mana"));
        assertArrayEquals(new byte[]{7, 2, 8, 2}, Game.list(2));
        int target = own();
        int hp = stacks()[target * 2 + 1];
        // Back in state 6, the cursor chooses the target cell and fire releases the spell.
        battleCursorTo(positions()[target * 2], positions()[target * 2 + 1]);
        Game.press(Game.FIRE);
        Game.until("the spell", 5000, new Game.Check() {
            public boolean ok() {
                // action returns to -1 once the spell has taken effect.
                return Game.num("action") == -1;
            }
        });
        assertEquals("spell 7 takes 50", hp - 50, stacks()[target * 2 + 1]);
        // A second left soft key press in the same round opens no spellbook, so the state stays 6.
        Game.press(Game.LEFT_SOFT);
        Game.pause(300);
        assertEquals("one spell a round", 6, Game.state());
    }

    @Test
    public void theBattleMenuShowsInfoRefusesToFleeFromTheMonsterAndSkips() {
        meetTheMonster();
        // Puts the cursor on stack 0's cell, so the info page shows that stack.
        battleCursorTo(0, 1);
        Game.pressUntil(Game.RIGHT_SOFT, 13);
        // Fire on the battle menu's first item opens the info page, state 16.
        Game.pressUntil(Game.FIRE, 16);
        assertEquals("20 units of stack 0", 20, Game.num("infoCount"));
        Game.pressUntil(Game.RIGHT_SOFT, 6);
        // Fleeing from this monster is refused with message 267, and the battle goes on.
        battleMenu(1);
        Game.awaitState(7);
        assertEquals(267, Game.message());
        // Stack 0 still has its turn, so skipping passes it to stack 1.
        Game.pressUntil(Game.FIRE, 6);
        skip();
        assertEquals(1, current());
    }

    @Test
    public void victoryListsTheLossesAndPaysExperienceAndGold() {
        meetTheMonster();
        int exp = Game.num("experience");
        int gold = Game.num("gold");
        // Only stack 4 is left, on 1 hit point, so the first attack on it wins.
        int target = lastEnemy(1);
        stacks()[1 * 2 + 1] = 0;                         // stack 1 (10 of type 0) is lost
        // After stack 0 skips, the stack whose turn comes next attacks the last enemy.
        skip();
        fireAt(positions()[target * 2], positions()[target * 2 + 1]);
        Game.awaitState(7);
        // The first three bytes are checked against the header, and the next eight against the
        // entry for lost stack 1.
        byte[] text = (byte[]) Game.get("textBuffer");
        assertArrayEquals("header 274", new byte[]{2, 7, 4}, new byte[]{text[0], text[1], text[2]});
        assertArrayEquals("the name of type 0 (text 60), x, 10", new byte[]{-2, 6, 0, -1, 120, -1, 1, 0},
                java.util.Arrays.copyOfRange(text, 3, 11));
        assertEquals("15 * (1 + 1)", exp + 30, Game.num("experience"));
        assertEquals("100 * (1 + 1)", gold + 200, Game.num("gold"));
        // Fire closes the summary and goes back to the map, where list 0 no longer has stack 1's
        // pair.
        Game.pressUntil(Game.FIRE, 0);
        assertArrayEquals(new byte[]{0, 20, 5, 5, 1, 4}, Game.list(0));
        assertFalse(ScriptTest.onTheMap(2));
    }

    @Test
    public void defeatEndsTheGame() {
        meetTheMonster();
        short[] s = stacks();
        // Stack 0 keeps 1 hit point and stacks 1 to 3 have none, so one enemy blow ends the
        // battle.
        s[1] = 1;
        for (int i = 1; i < own(); i++) {
            s[i * 2 + 1] = 0;
        }
        battleMenu(2);                                   // stack 0 waits for the enemy
        // Stack 0 skips again each round, for up to 20 rounds; each wait ends at its next turn or
        // at the message of state 7.
        for (int round = 0; round < 20 && Game.state() != 7; round++) {
            Game.until("the enemy or the end", 20000, new Game.Check() {
                public boolean ok() {
                    return ownTurn() || Game.state() == 7;
                }
            });
            if (Game.state() == 6) {
                battleMenu(2);
            }
        }
        Game.awaitState(7);
        assertEquals(275, Game.message());
        // From the defeat message, fire goes to the main menu (state 1).
        Game.pressUntil(Game.FIRE, 1);
    }

    @Test
    public void beatingTheFinalBattleShowsTheEndingAndReturnsToTheMenu() {
        // (11,3) leads to level 13, where walking to (6,4) shows message 191 before the final
        // battle.
        Game.walkTo(11, 3);
        Game.walkTo(6, 4, 7);
        assertEquals(191, Game.message());
        Game.press(Game.FIRE);
        Game.awaitState(6);
        awaitOwnTurn();
        assertEquals(282, Game.num("metEntity"));
        // This battle has five enemy stacks after the own ones.
        assertEquals("four groups and the main one", own() + 5, stacks().length / 2);
        int target = lastEnemy(1);
        // Two skips give the turn to stack 2 before the attack.
        skip();
        skip();
        fireAt(positions()[target * 2], positions()[target * 2 + 1]);
        Game.awaitState(7);
        // The victory message of this battle; fire from it leads to the main menu.
        assertEquals(273, Game.message());
        Game.pressUntil(Game.FIRE, 1);
    }

    @Test
    public void aStopBeforeTheSpotMayMeetARandomGroupThatCanBeFled() {
        Game.walkTo(5, 5);
        // Up to 60 tries. Each walks toward (5,6), stops at the message in state 7, then fires and
        // waits for either the map or a battle.
        for (int i = 0; i < 60 && Game.state() != 6; i++) {
            Game.walkTo(5, 6, 7);
            int message = Game.message();
            assertTrue("message " + message, message >= 269 && message <= 272 || message == 285);
            Game.press(Game.FIRE);
            Game.until("the map or the battle", 10000, new Game.Check() {
                public boolean ok() {
                    return Game.heroTurn() || ownTurn();
                }
            });
        }
        assertEquals(6, Game.state());
        assertTrue(Game.num("metEntity") >= 47);
        // Unlike the monster, this group lets the army flee back to the map.
        battleMenu(1);
        Game.awaitHeroTurn();
        // Fleeing halves each count by integer division: 20 to 10, 10 to 5, 5 to 2 and 4 to 2.
        assertArrayEquals("the army is halved", new byte[]{0, 10, 0, 5, 5, 2, 1, 2}, Game.list(0));
    }
}
