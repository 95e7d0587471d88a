import org.junit.After;
import org.junit.Before;

/** Each test starts a new game from the main menu and goes back to the main menu after it. */
abstract class FromNewGame {
    @Before
    public void newGame() {
        // Only the first start launches the MIDlet. Later tests reuse it from the main menu.
        Game.start();
        Game.newGame();
    }

    @After
    public void quit() {
        Game.backToMenu();
    }
}
