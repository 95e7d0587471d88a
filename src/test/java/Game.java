import java.lang.reflect.Field;
import org.microemu.app.Headless;

/**
 * Runs MainMidlet under MicroEmulator's headless host in this JVM, presses the phone's keys on
 * GameCanvas.instance and reads the game's own static state.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static boolean started;

    private Game() {
    }

    /** Starts the MIDlet once per JVM and waits for the main menu. */
    static synchronized void start() {
        if (!started) {
            started = true;
            Thread host = new Thread(new Runnable() {
                public void run() {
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

    static GameCanvas canvas() {
        return GameCanvas.instance;
    }

    /** One key press, held long enough for the game's frames to see it. */
    static void press(int key) {
        canvas().keyPressed(key);
        pause(80);
        canvas().keyReleased(key);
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
                return state() == state && (Short) get("nextState") == -100;
            }
        });
        pause(100);
    }

    interface Check {
        boolean ok();
    }

    static void until(String what, long millis, Check check) {
        long end = System.currentTimeMillis() + millis;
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
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }
}
