/*
 * Plays level 0 until the player's turn ends, measures how far the computer units stand from the
 * player, and checks that the gap is smaller once the player's next turn starts. Neither side is
 * expected to have won.
 */
package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ComputerTurnTest {

    /** The shortest distance from a computer unit to a player unit. */
    private static int gap(LevelEngine stage) {
        // The game loop is held so units cannot move while the map is scanned.
        Host.hold();
        int gap = Integer.MAX_VALUE;
        for (int x = 0; x < stage.mapCols; x++) {
            for (int y = 0; y < stage.mapRows; y++) {
                BattleUnit computer = stage.getUnitAt(x, y);
                if (computer != null && computer.isComputerUnit()) {
                    int[] player = stage.findNearestTarget(x, y);
                    // Manhattan distance to the nearest player unit; the result stays
                    // Integer.MAX_VALUE if no computer unit is found.
                    gap = Math.min(gap, Math.abs(player[0] - x) + Math.abs(player[1] - y));
                }
            }
        }
        Host.release();
        return gap;
    }

    @Test
    public void endingThePlayerTurnLetsTheComputerMoveTowardThePlayer() throws Exception {
        Host.startToMenu();
        LevelEngine stage = Host.playLevel(0);
        // Each player unit steps left; the last one ends the player's turn.
        Host.pressUntil(Host.LEFT, () -> stage.engineStatus != 1);
        Host.waitStatus(stage, 6);
        int before = gap(stage);
        assertFalse(stage.enemyDefeatRule.evaluate());
        Host.waitStatus(stage, 2);
        // turn == 1 marks the player's turn after the computer's.
        Host.waitFor("the player's next turn", () -> stage.engineStatus == 1 && stage.turn == 1);
        assertTrue(gap(stage) < before);
        assertFalse(stage.enemyDefeatRule.evaluate());
    }
}
