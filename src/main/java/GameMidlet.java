/*
 * Forwards each MIDlet lifecycle callback to the single GameCanvas world: start hands it this
 * MIDlet, pause pauses it, and destroy stops it.
 */
import javax.microedition.midlet.MIDlet;

import game.GameCanvas;

public class GameMidlet extends MIDlet {

	public GameMidlet() {
	}

	protected void startApp() {
		
		final GameCanvas world = GameCanvas.getWorld();
		world.start(this);
	}

	protected void pauseApp() {
		
		GameCanvas.getWorld().pause();
	}

	protected void destroyApp(boolean unconditional) {
		
		final GameCanvas world = GameCanvas.getWorld();
		world.stop();
	}
}
