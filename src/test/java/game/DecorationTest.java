/*
 * Places map objects next to the unit in hand and steps onto them with the right key, then checks
 * damage, death, pickups and path blocking. One level is shared by every test in this class, so
 * earlier tests leave their changes on the map.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Map objects as the game sets them off: a player unit steps onto them with an arrow key. */
public class DecorationTest {

    private static LevelEngine stage;

    @BeforeClass
    public static void play() throws Exception {
        Host.startToMenu();
        stage = Host.playLevel(0);
    }

    /** Puts an object on the tile right of the unit in hand and steps the unit onto it. */
    private static BattleUnit stepOnto(int kind, int sub) {
        // The object may be placed only once no move is under way, and the loop is held while the
        // layer changes.
        Host.inHand(stage);
        Host.hold();
        BattleUnit unit = stage.selectedUnit;
        stage.placeObject(kind, unit.tileX + 1, unit.tileY, sub);
        Host.release();
        Host.press(Host.RIGHT);
        return unit;
    }

    @Test
    public void aDamageTrapHurtsTheUnitAndIsSpent() {
        BattleUnit unit = stepOnto(3, 0);
        Decoration trap = stage.getObjectAt(unit.tileX + 1, unit.tileY);
        // A unit that steps on a trap plays motion 29 before trigger deals the damage.
        Host.waitFor("the unit on the trap", () -> unit.motion == 29 || unit.dead);
        // 70 damage against 50 hit points.
        Host.waitFor("the unit to fall", () -> unit.dead);
        assertNull(stage.getUnitAt(unit.tileX, unit.tileY));
        Host.waitFor("the trap to vanish", () -> stage.layers[1][unit.tileX][unit.tileY] == null);
        assertTrue(trap.removed);
    }

    @Test
    public void aKillTrapTakesTheUnitAndCloses() {
        BattleUnit unit = stepOnto(5, 0);
        Decoration trap = stage.getObjectAt(unit.tileX + 1, unit.tileY);
        Host.waitFor("the unit to be taken", () -> unit.dead);
        assertNull(stage.getUnitAt(unit.tileX, unit.tileY));
        Host.waitFor("the trap to close", () -> trap.sub == 2);
        // Decoration.update never switches kind 5 to the vanishing sub, so the closed trap stays
        // on the map.
        assertNotNull(stage.getObjectAt(unit.tileX, unit.tileY));
    }

    @Test
    public void aScrollIsCarriedOffTheMap() {
        BattleUnit unit = stepOnto(16, 2);
        int x = unit.tileX + 1;
        Host.waitFor("the scroll to be taken", () -> stage.layers[1][x][unit.tileY] == null);
        // trigger on kind 16 adds one to the counter GameData.kindIds[sub] names, here sub 2.
        assertEquals(1, unit.counters[GameData.kindIds[2]]);
        // The first scroll of its kind is introduced in status 9.
        assertEquals(9, stage.engineStatus);
        Host.pressUntil(Host.FIRE, () -> stage.engineStatus == 1);
        Host.waitFor("the unit's action to end", unit::isDone);
        assertEquals(false, unit.dead);
    }

    @Test
    public void anObstacleBlocksAPath() {
        Host.hold();
        // The unit at column 10, row 2 is the computer unit of type 6 that ResourceGenerator's
        // level puts there.
        BattleUnit unit = stage.getUnitAt(10, 2);
        stage.placeObject(21, 9, 2, 0);
        // With the obstacle at (9, 2), findMove returns null for the first argument 4, while 2
        // still finds a path that ends in column 8 and avoids that tile.
        assertNull(stage.pathFinder.findMove(4, 10, 2, 8, 2));
        int[][] path = stage.pathFinder.findMove(2, 10, 2, 8, 2);
        assertEquals(8, path[path.length - 1][0]);
        for (int[] step : path) {
            assertTrue(step[0] != 9 || step[1] != 2);
        }
        stage.layers[1][9][2] = null;
        // With the tile cleared, the second step of the path moves onto column 9.
        assertEquals(9, stage.pathFinder.findMove(4, 10, 2, 8, 2)[1][0]);
        assertEquals(6, unit.type);
        Host.release();
    }
}
