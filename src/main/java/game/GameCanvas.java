/*
 * Runs a fixed-rate game loop for a MIDP canvas on its own thread and routes keys, drawing and
 * MIDI sound through subclass hooks. start sets up the screen and launches run. Each frame, run
 * passes queued key codes to onInput, calls onTick, asks for a repaint and then sleeps to keep
 * about frameTime ms per frame. Key callbacks on the UI thread only record small key codes, which
 * the loop then consumes. pause and resume set flags, and the loop thread does the actual sound
 * stop or restart.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

import font.util.BitmapFont;

public abstract class GameCanvas extends Canvas implements Runnable {



	/**
	 * Creates the shared GameScreen on the first call and returns that same instance on every
	 * later call.
	 */
	public static final GameScreen getWorld() {
		if (world == null) world = new GameScreen();
		return world;
	}
	
	private static GameScreen world = null;

    private MIDlet midlet;
    /**
     * Frame length in ms, set to 150 by initialize. run uses it as a modulus, so start calls
     * initialize before it launches the thread.
     */
    protected long frameTime;
    /**
     * Means different things at different points in run: the expected wake time, a frame start
     * timestamp or an elapsed time. Zero marks the first frame.
     */
    private long lastTick;
    /**
     * Time debt in ms. computeSleep adds to it when a frame overruns and pays it back by
     * shortening later sleeps.
     */
    private int accumulated;
    private boolean running;
    public boolean hidden;
    private boolean painting;
    /**
     * These flags let pause and resume, which run on the UI thread, hand sound changes to the loop
     * thread.
     */
    public boolean pendingPause = false;
	public boolean pendingResume = false;

	// MIDlet version
	public String version;

	
    /**
     * Width minus 176, which is 32 with the fixed 208 width.
     */
    public static int sideOffset = 0;
    public int width, height;
    public boolean repaintNeeded;
    public Font font;
    public int lineHeight;
    // -1 means no key
    public int pressedKey;
	public int releasedKey;
	public int heldKey;
    /**
     * Becomes true on the second frame a key stays down, so onInput then runs every frame until
     * release.
     */
    private boolean keyHeld;
    protected boolean useGameActions = true;
    
    
    //menu state
    public int currentState;
    public int state; 
    
    /**
     * Seven slots indexed by sound number, each loaded from the resource named after its index
     * with a .mid suffix.
     */
    private Object[] players = null;
    private int currentSound;
    private boolean soundOn = false; 
    private boolean loop = false;
    public static int volume = 20;	//default sound level
	
	
	static {
			new BitmapFont();
	}
	
	public GameCanvas() {
		super();
		running = false;
	}

	 public final MIDlet getMidlet() {
		return midlet;

	}

	
	/**
	 * Only the first call initializes the canvas and starts the thread. Any later call just
	 * resumes. RuntimeExceptions are discarded.
	 */
	public final void start(MIDlet midlet) {
		try {
			if (!running) {
				Display display = Display.getDisplay(midlet);
				this.midlet = midlet;
				initialize();
				display.setCurrent(this);

				running = true;
				hidden = false;
				painting = false;
				Thread thread = new Thread(this);
				thread.start(); 
			} else {
				resume();
			}
		} catch (RuntimeException exception) {
		}
	}
	
	public abstract boolean canProceed();
	
	public void pause() {
		hidden = true;
		// While hidden, onInput and onTick are skipped. Sound is stopped on the next loop pass,
		// and only when canProceed is false.
		if (!canProceed() && soundOn) pendingPause = true;
	}

	public final void resume() {
		// Sound restarts only if the last sound was started with loopSound. Keys are cleared so
		// that presses made while hidden are not delivered.
		if (!canProceed() && soundOn && loop) pendingResume = true;
		repaintNeeded = true;
		pressedKey = releasedKey = heldKey = -1;
		keyHeld = false;
		hidden = false;
	}

	public final void stop() {
		// The loop finishes its current frame and then calls notifyDestroyed.
		running = false;
	}

	protected final void hideNotify() {
		pause();
	}

	protected final void showNotify() {
		resume();
	}

	public final void run() {
		
		// Counts consecutive half-frame waits for a paint in progress. After three waits the frame
		// runs anyway.
		int stops=0;
		while (running) {
			try {
				//wait while a paint is still in progress
				if (painting && stops < 3) {
					stops++;
					Thread.sleep(frameTime / 2);
					continue;
				}
				
				if (pendingPause)
				{
					stopSound();
					pendingPause = false;
				}
				if (pendingResume)
				{
					loopSound(currentSound);
					pendingResume = false;	
				}
				
				if (lastTick > 0) {
				    // lastTick holds the wake time planned at the end of the last frame, so this
				    // gives the oversleep. Example: with frameTime 150, waking 20 ms late adds 20
				    // to accumulated.
				    lastTick = System.currentTimeMillis() - lastTick;
					lastTick %= frameTime;
				}
				
				accumulated += lastTick;
				lastTick = System.currentTimeMillis();
				stops = 0;
				if (heldKey == -1) keyHeld = false;
				// A press or release runs onInput once and is then cleared. Example: a press gives
				// onInput in frame 1, the else branch sets keyHeld and calls onInput in frame 2,
				// and later frames take this branch until release.
				if ((keyHeld && heldKey != -1) ||
					 pressedKey != -1 ||
					 releasedKey != -1) {
					if (!hidden) {
						onInput();
					}
					pressedKey = releasedKey = -1;
				}
				else if(heldKey != -1) {
					keyHeld = true;
					if (!hidden) {
						onInput();
					}
				}

				if (!hidden) onTick();

				if (repaintNeeded) {
					repaintNeeded = false;
					repaint();
				}
				// Turns lastTick from the frame start into the work time of this frame, so
				// frameTime minus it is the time left in the frame.
				lastTick = System.currentTimeMillis() - lastTick;
				lastTick %= frameTime;
				long sleepCycles = computeSleep(frameTime - lastTick);
				lastTick = System.currentTimeMillis() + sleepCycles;
				Thread.sleep(sleepCycles);

			} catch (Exception exception) {
			}
		}
		midlet.notifyDestroyed();
	}

	/**
	 * Returns at least 10 ms. A frame with less than 10 ms left adds the shortfall to accumulated.
	 * Otherwise up to frameTime/5 of debt is repaid. Example: 120 ms left with 50 owed gives a 90
	 * ms sleep and leaves 20 owed. Example: 35 ms left with 30 owed sleeps 10 and leaves 5 owed.
	 */
	private long computeSleep(long difference) {
		long sleep = 10;
		if (difference < sleep) {
			accumulated += sleep - difference;
		} else {
			long acc = accumulated;
			if (acc > frameTime / 5) {
				acc = frameTime / 5;
			}
			if (difference - acc >= sleep) {
				sleep = difference - acc;
			} else {
				acc = difference - sleep;
			}
			accumulated -= acc;
		}
		return sleep;
	}

	
	/**
	 * Needs midlet to be set first, because it reads the MIDlet-Version property. setState(-1)
	 * also calls the subclass onLeave and onCreate hooks.
	 */
	protected final void initialize() {
		frameTime = 150;
		setFullScreenMode(true);
		width = 208;
		height = 208;
		sideOffset = width - 176;
		repaintNeeded = true;
		
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight = 12;
		pressedKey = releasedKey = heldKey = -1;
		keyHeld = false;
		
		version = midlet.getAppProperty("MIDlet-Version");
		
		// State -1 shows a white screen, and the first tick moves to state 0.
		setState(-1);
	}

	protected final void paint(Graphics graphics) {
		try {
			// While this flag is true, run holds off for up to three half-frame waits. The finally
			// block clears it even when renderScene throws.
			painting = true;
			graphics.setClip(0, 0, width, height);
			graphics.setFont(font);
			renderScene(graphics);
		} catch (Exception exception) {
		} finally {
			painting = false;
		}
	}

    protected final void keyPressed(int keyCode) {
		try {
		int index = mapKey(keyCode);
        // An unmapped key, code 0, never overwrites a press the loop has not yet consumed. It is
        // stored only when no press is pending.
        if (pressedKey == -1 || index != 0) {
				pressedKey = index;
				heldKey = pressedKey;
        }
		} catch (RuntimeException ex) { }
    }
	
	
    protected final void keyReleased(int keyCode) {
		try {
		int index = mapKey(keyCode);
		if (releasedKey == -1 || index != 0) {
			releasedKey = index;
			// heldKey is cleared only when the released key matches it, so releasing a different
			// key leaves the held key active.
			if (heldKey == index) heldKey = -1;
		}
		} catch (RuntimeException ex) { }
    }
	
	
    // soft keys first, then game actions, with digits, star and pound as fallback
    private int mapKey(int keyCode) {
		if (keyCode == -6 || keyCode == 6)
			return 1;
		if (keyCode == -7 || -keyCode == -7)
			return 2;
		int mappedKey;
		switch (getGameAction(keyCode)) {
			case Canvas.UP:
				mappedKey = 3;
				break;
			case Canvas.LEFT:
				mappedKey = 5;
				break;
			case Canvas.RIGHT:
				mappedKey = 6;
				break;
			case Canvas.DOWN:
				mappedKey = 4;
				break;
			case Canvas.FIRE:
				mappedKey = 7;
				break;
			default:
				mappedKey = 0;
				break;
		}
		if (mappedKey == 0) {
			if      (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) mappedKey = 10 + (keyCode - Canvas.KEY_NUM0);
			else if (keyCode == Canvas.KEY_STAR)  mappedKey = 8;
			else if (keyCode == Canvas.KEY_POUND) mappedKey = 9;
		}
		// Digits, star and pound get their own codes here even when a game action claims them.
		// Example: KEY_NUM5 gives 10 + 5 = 15 when useGameActions is false.
		int fastKey = mappedKey;
		if      (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) fastKey = 10 + (keyCode - Canvas.KEY_NUM0);
		else if (keyCode == Canvas.KEY_STAR)  fastKey = 8;
		else if (keyCode == Canvas.KEY_POUND) fastKey = 9;
		if (useGameActions) return mappedKey;
		return fastKey;
    }
	
	public final void setState(int newState) {
		// State -2 marks the transition while onLeave frees the old state and onCreate builds the
		// new one.
		state = -2;
		onLeave();
		// Runs the garbage collector after the old state is freed and before the new one is built.
		System.gc();
		this.currentState = newState;
		onCreate();
		state = newState;
		repaintNeeded = true;
	}

	protected void onCreate() {
	}

	protected void onLeave() {
	}

	protected void onInput() {
	}
	
	protected void onTick() {
		switch (currentState) {
			case -1:
				setState(0);
				break;
			default:
				break;
		}
	}

	protected void renderScene(Graphics graphics) {
		switch (state) {
			case -1:
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(0,0,width,height);
				break;
			default:
				break;
		}
	}
	
	
	
	public final boolean isSoundOn() {
		return soundOn;
	}
	
	public final void setSoundEnabled(boolean on) {
		soundOn = on;
		if (soundOn == false) {
			stopSound();
			return;
		}
		// Plays sound 0 once as a confirmation, then restores currentSound so a later stop or
		// resume still points at the earlier sound.
		if (soundOn && canProceed())
		{
			int cur = currentSound;
			try
			{
			 playSound(0);		
			}
			catch (Exception playFail) { }
			finally
			{
				currentSound = cur;
			}
		}
	}
	
	/**
	 * Index must be 0 to 6. Before loading, every other loaded player is released, so at most one
	 * player is held at a time. If creation fails, the slot stays null and later plays are silent.
	 */
	public final void loadSound(int index) {
		if (players == null) {
			players = new Object[7];
			for (int i = 0; i < 7; i++) {
				players[i] = null;
			}
		}
		if (players[index] != null) {
			return;
		}
		try {
			for (int i = 0; i < 7; i++) {
				if (players[i] != null) {
					releaseSound(i);
				}
			}
			Player p = Manager.createPlayer(
				midlet.getClass().getResourceAsStream(index + ".mid"), "audio/midi");
				if(p != null) {
					p.realize();
					p.prefetch();
				}
			players[index] = p;
		} catch (MediaException exception) {
		} catch (IOException exception) {
		}
	}
	
	/**
	 * Sets the slot to null, so the next play of this index loads it again.
	 */
	public final void releaseSound(int index) {
		if (players == null) {
			return;
		}
		try {
			Player p = (Player) players[index];
			if (p != null) {
				p.stop();
				p.close();
			}
		} catch (MediaException exception) { }
		players[index] = null;
	}
	

	public final void playSound(int index) {
		stopSound();
		// currentSound is set even when sound is off, so a later stopSound or resume refers to it.
		currentSound = index;
		loop = false;
		if (soundOn == false) {
			return;
		}
		try {
			if (players == null || players[index] == null) {
				loadSound(index);
			}
			Player p = (Player) players[index];
			if (p != null) {
				prepare(p);
				p.setLoopCount(1);
				p.start();
			}
		} catch (MediaException exception) {
		}
	}


	public final void loopSound(int index) {
		stopSound();
		currentSound = index;
		loop = true;
		if (soundOn == false) {
			return;
		}
		try {
			if (players == null || players[index] == null) {
				loadSound(index);
			}
			Player p = (Player) players[index];
			if (p != null) {
				prepare(p);
				// A loop count of -1 repeats the sound until it is stopped.
				p.setLoopCount(-1);
				p.start();
			}
		} catch (MediaException exception) {
		}
	}

	private static void prepare(Player p) {
	    try
		{
		 p.prefetch();
		 p.realize();
		}
		catch (MediaException e)
		{
		  e.printStackTrace();
		}
	 
		/*Apply the configured output volume*/
		VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
		if (vc != null)
			vc.setLevel(volume);
	
	}
	
	/**
	 * Stopping also releases the player, so playing the same index again reloads it.
	 */
	public final void stopSound() {
		if (players == null) {
			return;
		}
		try {
			Player p = (Player) players[currentSound];
			if (p != null) {
				p.stop();
			}
		} catch (MediaException exception) {	}
		releaseSound(currentSound);
	}
	
	/**
	 * Writes value big-endian into pos..pos+3. Example: 0x01020304 is stored as the bytes 01 02 03
	 * 04.
	 */
	public static void writeInt(int value, byte[] array, int pos)
	{
		array[pos+0] =  (byte)((value & 0xFF000000) >> 24); 
		array[pos+1] =  (byte)((value & 0x00FF0000) >> 16);
		array[pos+2] =  (byte)((value & 0x0000FF00) >> 8);
		array[pos+3] =  (byte)(value & 0x000000FF);
		
		
	}
	
	public static int readInt(byte[] array, int pos)
	{
		// Masking with 0xFF undoes Java's signed bytes. Example: a stored 0xFF counts as 255, not
		// -1.
		return ((0x000000FF & array[pos] ) << 24)|
                ((0x000000FF & array[pos+1]) << 16)|
                ((0x000000FF & array[pos+2]) << 8) |
				 (0x000000FF & array[pos+3])       ;
		
	}
}
