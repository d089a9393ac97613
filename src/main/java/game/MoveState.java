/*
 * Tracks one move state index and a locked flag. For each of the eight states, stateTable gives
 * whether operations 0 and 1 are allowed, and locked denies both.
 */
package game;

public final class MoveState {

	public int state;
	public int variant;
	private static byte stateTable[][] = {{1, 0},
                                            {1, 0},
                                            {1, 0},
                                            {1, 1},
                                            {0, 1},
                                            {0, 1},
                                            {0, 1}, 
                                            {0, 0}};

	boolean locked;

	public MoveState() {

		locked = false;
	}

	/**
	 * op must be 0 or 1 and state 0 to 7: state 3 allows both, state 7 neither.
	 */
	protected final boolean allows(int op) {

		if (stateTable[state][op] == 0 || locked) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * States 4 and 5 and the locked flag all count as not free.
	 */
	protected final boolean isFree() {

		if (state != 4 && state != 5 && !locked) {
			return true;
		}
		else {
			return false;
		}
	}
}
