import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Quitting destroys the MIDlet, so this runs after every other test class. */
public class GameShutdownTest extends Harness {

    @Test
    public void quitFromTheMenuEndsTheFlowAndSavesTheRecord() throws Exception {
        Main game = toMenu();
        while (((Integer) get(game, "selectedItem")).intValue() != 6) {
            tap(DOWN);
        }
        game.setSoundEnabled(false);
        // Holding FIRE on item 6 ends the flow at state 0 and saves the record with sound off.
        hold(FIRE);
        assertEquals(0, state());
        game.setSoundEnabled(true);
        game.loadRecord();
        // Reading the record back after sound was turned on in memory shows that the off setting
        // was saved.
        assertEquals(false, game.isSoundEnabled());
    }
}
