/*
 * Runs level text commands through DialogBox on the first level while the game is held, so only
 * the box's own calls change the map. Each test clears or puts back the layer 2 cells it changed.
 * This keeps the shared stage as it opened for the tests that follow.
 */
package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Commands and effects in a level's text, run in a box as the level runs its texts. The game is held. */
public class ScriptTest {

    private static LevelEngine stage;

    @BeforeClass
    public static void play() throws Exception {
        Host.startToMenu();
        stage = Host.playLevel(0);
        Host.hold();
    }

    private static DialogBox box(String text) {
        // Every box gets the same position and a width equal to the screen, so only the text
        // differs between tests.
        return new DialogBox(text, 2, 0, 100, Host.world.width, 60);
    }

    @Test
    public void skippingAfterASummonDoesNotSummonAgain() {
        // The command string is expected to place a unit at column 5, row 3 of layer 2.
        DialogBox box = box("$<6,5,3>|");
        // Seven stepCommand calls carry the summon out; runScript afterwards must leave the same
        // unit in place rather than place a second one.
        for (int i = 0; i < 7; i++) {
            box.stepCommand();
        }
        Object summoned = stage.layers[2][5][3];
        assertNotNull(summoned);
        box.runScript();
        assertSame(summoned, stage.layers[2][5][3]);
        stage.layers[2][5][3] = null;
    }

    @Test
    public void aSummonWithNoFreeCellSummonsNothing() {
        // The unit already at (10,2) is reused to fill every empty cell of layer 2.
        Object filler = stage.layers[2][10][2];
        Object[][] units = stage.layers[2];
        for (int x = 0; x < stage.mapCols; x++) {
            for (int y = 0; y < stage.mapRows; y++) {
                if (units[x][y] == null) {
                    units[x][y] = filler;
                }
            }
        }
        DialogBox box = box("$<6,5,3>|");
        box.runScript();
        for (int x = 0; x < stage.mapCols; x++) {
            for (int y = 0; y < stage.mapRows; y++) {
                // Clears the filled cells but keeps (10,2), where the filler unit first stood.
                if (units[x][y] == filler && (x != 10 || y != 2)) {
                    units[x][y] = null;
                }
            }
        }
        assertNull(units[5][3]);
    }

    @Test
    public void anEffectWithNoScriptsEndsAtOnce() {
        DialogBox box = box("*2|");
        // The first step returns false and the second returns true, with nothing run in between.
        assertFalse(box.stepCommand());
        assertTrue(box.stepCommand());
    }
}
