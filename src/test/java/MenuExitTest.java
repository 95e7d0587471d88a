/*
 * Checks that choosing main-menu entry 6 ends the MIDlet, polling MainMidlet.destroyed with a 5000
 * limit before asserting it.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuExitTest {
    @Test
    public void exitEndsTheMidlet() {
        Game.start();
        Game.choose(6);
        Game.until("the MIDlet to end", 5000, new Game.Check() {
            public boolean ok() {
                return MainMidlet.destroyed;
            }
        });
        assertTrue(MainMidlet.destroyed);
    }
}
