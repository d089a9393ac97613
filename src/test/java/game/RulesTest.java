package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The win and loss rules and the path finder, on the first level as it opens: player units of
 * types 0, 4 and 7 at (1,1), (1,3) and (1,5), computer units of types 6, 11 and 1 at (10,2),
 * (10,4) and (10,6), wall pieces at (6,1), (6,2), (6,5) and (6,6). The game is held still.
 */
public class RulesTest {

    /**
     * Held for the whole class. Each test puts back what it changes, since all tests share this
     * level.
     */
    private static LevelEngine stage;

    @BeforeClass
    public static void play() throws Exception {
        Host.startToMenu();
        stage = Host.playLevel(0);
        Host.hold();
    }

    @AfterClass
    public static void resume() {
        Host.release();
    }

    private static boolean holds(String rule) {
        return new RuleSet(rule).evaluate();
    }

    @Test
    public void ruleParts() {
        assertFalse(holds("[D(E)]"));
        assertFalse(holds("[D(O)]"));
        // A type 6 unit stands at (10,2), so this is false.
        assertFalse(holds("[D(6)]"));
        // A type that is not on the map counts as gone.
        assertTrue(holds("[D(8)]"));
        // Type 0 stands at (1,1), not at (1,2).
        assertTrue(holds("[M(0)<1,1>]"));
        assertFalse(holds("[M(0)<1,2>]"));
        // Every unit of a side must stand on the tile.
        assertFalse(holds("[M(E)<10,2>]"));
        // evaluateFor checks only the given unit: the unit at (10,2) passes, and the player unit
        // at (1,1) does not.
        assertTrue(new RuleSet("[M(E)<10,2>]").evaluateFor(stage.getUnitAt(10, 2)));
        assertFalse(new RuleSet("[M(E)<10,2>]").evaluateFor(stage.getUnitAt(1, 1)));
        assertTrue(holds("[U{0}]"));
        assertFalse(holds("[U{1}]"));
    }

    @Test
    public void partsFoldLeftToRightAndAnOrStopsOnceTrue() {
        assertFalse(holds("[D(8)]&[U{1}]"));
        assertTrue(holds("[U{1}]|[D(8)]"));
        // Folded left to right: (false & true) | true is true.
        assertTrue(holds("[U{1}]&[D(8)]|[D(8)]"));
        // (false | true) & false is false.
        assertFalse(holds("[U{1}]|[D(8)]&[U{1}]"));
        // A plain left-to-right fold would give false here; the Or stops at the true first part.
        assertTrue(holds("[D(8)]|[U{1}]&[U{1}]"));
        // An operator with no rule after it is not folded.
        assertTrue(holds("[D(8)]&"));
        assertTrue(holds("[U{0}]&[none]"));
    }

    @Test
    public void aSideIsBeatenOnlyWhenNoneOfItStandsOrWaits() {
        // With all three computer units off the map the side is beaten. One pending unit of type 6
        // makes both rules false again.
        Object[] computers = {stage.layers[2][10][2], stage.layers[2][10][4], stage.layers[2][10][6]};
        stage.layers[2][10][2] = stage.layers[2][10][4] = stage.layers[2][10][6] = null;
        assertTrue(holds("[D(E)]"));
        stage.addPending((BattleUnit) computers[0]);
        assertFalse(holds("[D(E)]"));
        assertFalse(holds("[D(6)]"));
        // The map is put back as the class description gives it.
        stage.pendingUnits.removeAllElements();
        stage.layers[2][10][2] = computers[0];
        stage.layers[2][10][4] = computers[1];
        stage.layers[2][10][6] = computers[2];
    }

    @Test
    public void pathModes() {
        PathFinder paths = stage.pathFinder;
        // Single steps: 3 goes across first, 4 down or up first, 5 across unless a unit is there.
        assertArrayEquals(new int[] {9, 2}, paths.findMove(3, 10, 2, 1, 1)[1]);
        assertArrayEquals(new int[] {10, 1}, paths.findMove(4, 10, 2, 1, 1)[1]);
        assertArrayEquals(new int[] {9, 2}, paths.findMove(5, 10, 2, 1, 1)[1]);
        // The unit from (10,4) is also put at (9,2), blocking the step across; it is removed again
        // below.
        stage.layers[2][9][2] = stage.layers[2][10][4];
        assertArrayEquals(new int[] {10, 1}, paths.findMove(5, 10, 2, 1, 1)[1]);
        assertArrayEquals(new int[] {9, 2}, paths.findMove(3, 10, 2, 1, 1)[1]);
        // Units block every search but mode 0.
        assertTrue(passes(paths.findMove(0, 10, 2, 8, 2), 9, 2));
        assertFalse(passes(paths.findMove(1, 10, 2, 8, 2), 9, 2));
        stage.layers[2][9][2] = null;

        // A trap that reacts when stepped on blocks mode 2 only.
        stage.placeObject(5, 9, 2, 0);
        assertFalse(passes(paths.findMove(2, 10, 2, 8, 2), 9, 2));
        assertTrue(passes(paths.findMove(6, 10, 2, 8, 2), 9, 2));
        stage.layers[1][9][2] = null;

        // The search goes round the wall and ends on the target; a wall as target gives nothing.
        int[][] path = paths.findMove(2, 10, 2, 1, 1);
        assertArrayEquals(new int[] {1, 1}, path[path.length - 1]);
        // Each step moves one tile across or down and never lands on an object in layer 1.
        for (int i = 1; i < path.length; i++) {
            assertTrue(Math.abs(path[i][0] - path[i - 1][0]) + Math.abs(path[i][1] - path[i - 1][1]) == 1);
            assertNull(stage.layers[1][path[i][0]][path[i][1]]);
        }
        // (6,1) holds a wall piece.
        assertNull(paths.findMove(2, 10, 2, 6, 1));
    }

    /**
     * True when the path visits (x,y).
     */
    private static boolean passes(int[][] path, int x, int y) {
        for (int[] step : path) {
            if (step[0] == x && step[1] == y) {
                return true;
            }
        }
        return false;
    }
}
