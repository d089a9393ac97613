/*
 * Checks MoveState.allows for states 0 to 7 and operations 0 and 1. States 0 to 2 allow only
 * operation 0, state 3 allows both, states 4 to 6 allow only operation 1 and state 7 allows
 * neither. A locked tile allows no operation.
 */
package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoveStateTest {

    @Test
    public void allowsFollowsTheStateTableUnlessLocked() {
        MoveState tile = new MoveState();
        boolean[][] expected = {{true, false}, {true, false}, {true, false}, {true, true},
                                {false, true}, {false, true}, {false, true}, {false, false}};
        for (int state = 0; state < expected.length; state++) {
            tile.state = state;
            for (int op = 0; op < 2; op++) {
                tile.locked = false;
                assertTrue(tile.allows(op) == expected[state][op]);
                tile.locked = true;
                assertFalse(tile.allows(op));
            }
        }
    }
}
