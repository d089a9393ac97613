/*
 * Places type-15 units on the first level and checks getAdjacentTargets. At (11,3) facing 0, one
 * side yields (8,3) and the other yields -1, -1. At (0,0) facing 4, both sides yield -1. With that
 * unit selected and the scene set to state 2, three ticks later the scene is back in state 1.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** A unit of type 15 summons to both sides of the way it faces, on the first level. */
public class SummonTest {

    private static LevelEngine stage;

    @BeforeClass
    public static void play() throws Exception {
        Host.startToMenu();
        stage = Host.playLevel(0);
    }

    @Test
    public void aSideOffTheMapHasNoTargetAndWithNeitherSideTheUnitStaysInHand() {
        MapScene scene = Host.inHand(stage);
        Host.hold();
        stage.createUnit(15, 11, 3);
        BattleUnit unit = stage.getUnitAt(11, 3);
        unit.direction = 0;
        assertArrayEquals(new int[] {8, 3, -1, -1}, unit.getAdjacentTargets());

        stage.createUnit(15, 0, 0);
        unit = stage.getUnitAt(0, 0);
        unit.direction = 4;
        assertArrayEquals(new int[] {-1, -1, -1, -1}, unit.getAdjacentTargets());
        stage.selectedUnit = unit;
        scene.setState(2);
        Host.release();
        Host.ticks(3);
        assertEquals(1, scene.state);
    }
}
