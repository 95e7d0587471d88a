import java.lang.reflect.Field;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs MainMidlet under MicroEmulator's headless host in this JVM, presses the phone's keys on
 * GameCanvas.instance and reads the game's own static state.
 */
final class Game {
    /**
     * Key codes as the canvas gets them for the arrows, fire and the soft keys. Digits, '*' and
     * '#' are pressed as their characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static boolean started;

    private Game() {
    }

    /** Starts the MIDlet once per JVM and waits for the main menu. */
    static synchronized void start() {
        // Guarded and synchronized, because the emulator runs once per JVM and every test class
        // shares it.
        if (!started) {
            started = true;
            Thread host = new Thread(new Runnable() {
                public void run() {
                    // The host runs on a daemon thread, so it does not keep the JVM alive. The
                    // system class loader makes GameCanvas the same class read here by reflection,
                    // and the record stores live in memory only.
                    Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "MainMidlet"});
                }
            });
            host.setDaemon(true);
            host.start();
            until("the main menu", 20000, new Check() {
                public boolean ok() {
                    return MainMidlet.started && state() == 1;
                }
            });
        }
    }

    /**
     * One key press, held long enough for the game's frames to see it. The host delivers it on its
     * event thread, between paints, to GameCanvas.instance.keyPressed and keyReleased.
     */
    static void press(int key) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(MainMidlet.instance).getDisplayAccess();
        display.keyPressed(key);
        pause(80);
        display.keyReleased(key);
        pause(80);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Presses a key and waits until the game shows the given state. */
    static void pressUntil(int key, int state) {
        press(key);
        awaitState(state);
    }

    static void awaitState(final int state) {
        until("state " + state, 10000, new Check() {
            public boolean ok() {
                // The state must show with no change pending, that is, with nextState at -100.
                return state() == state && num("nextState") == -100;
            }
        });
        pause(100);
    }

    /** Selects the main-menu item of the given action: 0 Continue, 1 Load, 2 New ... 6 Exit. */
    static void choose(int action) {
        // Six UPs reach the top item from anywhere. The DOWN count is taken relative to
        // menuOffset, and a count of 0 or less presses nothing.
        press(UP, 6);
        press(DOWN, action - num("menuOffset"));
        press(FIRE);
    }

    /** From the main menu: a new game, past the name screen, at the hero's turn on the world map. */
    static void newGame() {
        choose(2);
        awaitState(12);
        // The right soft key leaves the name screen (state 12) for the map.
        pressUntil(RIGHT_SOFT, 0);
        awaitHeroTurn();
    }

    static void awaitHeroTurn() {
        until("the hero's turn", 10000, new Check() {
            public boolean ok() {
                return heroTurn();
            }
        });
        pause(100);
    }

    static boolean heroTurn() {
        return state() == 0 && num("nextState") == -100 && num("actorIndex") == 0 && num("turnEnd") == 0
                && !(Boolean) get("animating") && !(Boolean) get("cameraMoving") && num("pendingScript") == -1
                && num("chainLength") == 0;
    }

    /** Back to the main menu after a test, whatever screen it ended on. */
    static void backToMenu() {
        for (int i = 0; i < 20 && state() != 1; i++) {
            if (state() == 0 && num("actorIndex") == 0) {
                quitToMenu();
            } else if (state() == 6) {
                // a battle ends only when a side is beaten: the enemy stacks are
                short[] stacks = (short[]) get("stacks");
                // Zeroing the enemy's hit points makes the battle end won.
                for (int s = list(0).length / 2; s < stacks.length / 2; s++) {
                    stacks[s * 2 + 1] = 0;
                }
                pause(500);
            } else {
                // Message boxes and these states close on fire. Every other screen goes back with
                // the right soft key.
                press(state() == 7 || state() == 11 || state() == 14 || state() == 23 ? FIRE : RIGHT_SOFT);
                pause(300);
            }
        }
    }

    /**
     * Opens item i of the map menu: 0 hero (state 4), 1 items (2), 2 spells (18), 3 army (17), 4 quests
     * (21), 5 overview (0).
     */
    static void mapMenu(int item, int state) {
        pressUntil(LEFT_SOFT, 15);
        press(DOWN, item);
        pressUntil(FIRE, state);
    }

    /** From the world map, through the game menu's quit. */
    static void quitToMenu() {
        pressUntil(RIGHT_SOFT, 20);
        press(DOWN, 2);
        pressUntil(FIRE, 1);
    }

    static int word(int entity, int word) {
        return ((short[]) get("entities"))[entity * 4 + word];
    }

    static int heroX() {
        // Word 1 packs x in bits 0 to 4 and y in bits 5 to 9, so 98 gives x 2 and y 3.
        return word(0, 1) & 31;
    }

    static int heroY() {
        return word(0, 1) >> 5 & 31;
    }

    static int cursorX() {
        // The camera is in pixels, 16 to a cell: cursorCol 7 with cameraX 64 is map column 11.
        return num("cursorCol") + num("cameraX") / 16;
    }

    static int cursorY() {
        return num("cursorRow") + num("cameraY") / 16;
    }

    /** Moves the world-map cursor to map cell (x, y). */
    static void cursorTo(int x, int y) {
        // At most 40 presses per axis, then the position is checked.
        for (int i = 0; i < 40 && cursorX() != x; i++) {
            press(cursorX() < x ? RIGHT : LEFT);
        }
        for (int i = 0; i < 40 && cursorY() != y; i++) {
            press(cursorY() < y ? DOWN : UP);
        }
        if (cursorX() != x || cursorY() != y) {
            throw new AssertionError("cursor at " + cursorX() + "," + cursorY() + ", not " + x + "," + y);
        }
    }

    /**
     * Walks the hero to (x, y), turn after turn: fire on the cursor plans the path, fire on the path's
     * end walks it. A walk that ends on the border waits for the next level.
     */
    static void walkTo(int x, int y) {
        int level = num("currentLevel");
        // A level change also ends the walk, since the target then lies on another map. At most 10
        // turns.
        for (int turn = 0; turn < 10 && num("currentLevel") == level && (heroX() != x || heroY() != y); turn++) {
            walk(x, y);
            awaitHeroTurn();
        }
    }

    /** Walks the hero towards (x, y), turn after turn, until what stands there shows the given state. */
    static void walkTo(int x, int y, final int state) {
        for (int turn = 0; turn < 10; turn++) {
            walk(x, y);
            until("the hero's turn or state " + state, 10000, new Check() {
                public boolean ok() {
                    return state() == state && num("nextState") == -100 || heroTurn();
                }
            });
            pause(300);
            if (state() == state) {
                awaitState(state);
                return;
            }
        }
        throw new AssertionError("state " + state + " not reached walking to " + x + "," + y);
    }

    private static void walk(int x, int y) {
        cursorTo(x, y);
        byte[] path = (byte[]) get("pathBuffer");
        // A path already planned to (x, y) is walked with one fire. Otherwise the first fire plans
        // it.
        if (path == null || path[path.length - 2] != x || path[path.length - 1] != y) {
            press(FIRE);
            if (get("pathBuffer") == null) {
                throw new AssertionError("no path to " + x + "," + y);
            }
        }
        press(FIRE);
    }

    /** The text shown by the message box (state 7 or 11). */
    static int message() {
        short[] offsets = (short[]) get("textOffsets");
        short start = ((short[]) get("textLines"))[0];
        // The last offset only closes the final text, so it is never a match. The result is -1
        // when no text starts there.
        for (int k = 0; k < offsets.length - 1; k++) {
            if (offsets[k] == start) {
                return k;
            }
        }
        return -1;
    }

    /** (kind, count) pairs of list 0 (army), 1 (inventory) or 2 (spellbook). */
    static byte[] list(int entry) {
        byte[] index = (byte[]) get("listIndex");
        byte[] pool = (byte[]) get("listPool");
        // listIndex holds (start, pair count) for each list in the shared pool. The pairs are
        // copied, so later changes in the game leave the result as it was.
        byte[] pairs = new byte[index[entry * 2 + 1] * 2];
        System.arraycopy(pool, index[entry * 2], pairs, 0, pairs.length);
        return pairs;
    }

    interface Check {
        boolean ok();
    }

    static void until(String what, long millis, Check check) {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms. The failure names what was awaited and the current state.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
            }
            pause(20);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static int state() {
        return (Short) get("screenState");
    }

    static Object get(String name) {
        try {
            // Every field read here is static, hence the null receiver.
            return field(name).get(null);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) {
        try {
            field(name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(String name) {
        try {
            // Only fields declared on GameCanvas itself are found, private ones included.
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }
}
