/*
 * Starts the game and checks it reaches state 1 with the texts, terrain rects and item rects
 * loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadsTheContentAndShowsTheMainMenu() {
        Game.start();
        assertEquals(1, Game.state());
        assertNotNull("text table of \"r\"", Game.get("texts"));
        assertNotNull("tiles of \"t\"", Game.get("highTerrainRects"));
        assertNotNull("layout of i0#0", Game.get("itemRects"));
    }
}
