/*
 * Starts a new story game and ends it in two ways. One test loses by leaving a single player unit
 * and walking it into a kill trap, then retries or quits. The other jumps to the last level and
 * checks that the save is written and, after the ending, removed.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** How a level in story mode ends; each test starts a new game from the main menu and ends there. */
public class LevelEndTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.startToMenu();
    }

    /**
     * From the main menu, FIRE leads through state 12 and the taps of state 16 to the first level
     * with a unit in hand.
     */
    private static LevelEngine newGame() {
        Host.waitState(2);
        Host.press(Host.FIRE);
        Host.waitState(12);
        Host.press(Host.FIRE);
        Host.pressUntil(Host.FIRE, () -> Host.world.state != 16);
        Host.waitState(3);
        LevelEngine stage = GameScreen.getStage();
        Host.takeUnit(stage);
        return stage;
    }

    /** Leaves one player unit and walks it into a kill trap. */
    private static void lose(LevelEngine stage) {
        Host.hold();
        BattleUnit last = stage.selectedUnit;
        for (int x = 0; x < stage.mapCols; x++) {
            for (int y = 0; y < stage.mapRows; y++) {
                BattleUnit unit = (BattleUnit) stage.layers[2][x][y];
                if (unit != null && !unit.isComputerUnit()) {
                    stage.killUnitAt(x, y);
                }
            }
        }
        // A kill trap to the right of the remaining unit, reached by the RIGHT press that follows.
        stage.placeObject(5, last.tileX + 1, last.tileY, 0);
        Host.release();
        Host.press(Host.RIGHT);
        Host.waitState(5);
    }

    private static boolean saved() throws Exception {
        String[] stores = RecordStore.listRecordStores();
        return stores != null && Arrays.asList(stores).contains("3kingdoms");
    }

    @Test
    public void losingOffersRetryOrQuit() throws Exception {
        LevelEngine stage = newGame();
        lose(stage);
        // FIRE picks retry, which builds a new stage for level 0; DOWN then FIRE picks quit.
        Host.press(Host.FIRE);
        Host.waitState(3);
        LevelEngine again = GameScreen.getStage();
        assertNotSame(stage, again);
        assertEquals(0, LevelEngine.levelIndex);
        Host.takeUnit(again);
        lose(again);
        Host.press(Host.DOWN, Host.FIRE);
        Host.waitState(2);
    }

    @Test
    public void theEndingAfterTheLastLevelWipesTheSave() throws Exception {
        LevelEngine stage = newGame();
        Host.hold();
        // Level 59 is the last of the 60 numbered levels, so winning it through the '*' cheat key
        // leads to index 60, the ending.
        LevelEngine.levelIndex = 59;
        Host.release();
        GameScreen.cheatEnabled = true;
        Host.press('*');
        Host.waitStatus(stage, 7);
        assertTrue(saved());
        Host.pressUntil(Host.FIRE, () -> GameScreen.getStage() != stage);
        Host.waitState(3);
        assertEquals(60, LevelEngine.levelIndex);
        Host.pressUntil(Host.FIRE, () -> Host.world.state != 3);
        Host.waitState(17);
        Host.pressUntil(Host.FIRE, () -> Host.world.state != 17);
        Host.waitState(2);
        // The story save record store is gone once the ending returns to the main menu.
        assertFalse(saved());
    }
}
