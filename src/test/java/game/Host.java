package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the real GameMidlet in MicroEmulator without a display, wired as org.microemu.app.Headless
 * wires it, and presses its keys. One game per test class: each runs in a JVM of its own.
 */
final class Host {

    /**
     * Key codes as the device sends them. press and key also take characters such as '0' or '*',
     * which widen to their char code.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    /**
     * Set once by start and shared by every test of a class.
     */
    static GameScreen world;
    /**
     * The last URL the MIDlet asked the phone to open; null until it asks.
     */
    static String platformRequest;
    private static DisplayAccess display;

    /** Starts the MIDlet and waits for the splash screen. */
    static void start() throws Exception {
        NoUiDisplayComponent screen = new NoUiDisplayComponent();
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return screen;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources are looked up through the MIDlet's own class, so they are found on its
                // classpath.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                platformRequest = url;
                // Under MIDP, false tells the MIDlet it need not exit for the request to be
                // served.
                return false;
            }
        };
        Common emulator = new Common(context);
        // Record stores live in memory, so each JVM starts with no saves. The manifest path is
        // relative, so tests must run from the project root.
        emulator.initParams(new ArrayList<>(List.of("--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "GameMidlet")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Read only after initMIDlet has created the game.
        world = GameCanvas.getWorld();
        waitState(51);
    }

    /** From the splash: answers the sound question and waits for the main menu. */
    static void startToMenu() throws Exception {
        start();
        press(FIRE);
        waitState(8);
        press(FIRE);
        waitState(2);
    }

    static void press(int... keys) {
        for (int key : keys) {
            key(key);
            // Three ticks give the game time to take the key before the next one comes.
            ticks(3);
        }
    }

    /** Presses a key without waiting for the game to take it. */
    static void key(int key) {
        display.keyPressed(key);
        display.keyReleased(key);
    }

    /** Presses the key until the condition holds, as a player taps through text. */
    static void pressUntil(int key, BooleanSupplier condition) {
        // The condition is checked first, so no key is pressed if it already holds. After 50
        // presses the test fails.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 50) {
                fail("pressing " + key + " changed nothing");
            }
            press(key);
        }
    }

    static void ticks(int count) {
        // Needs a running loop: while held, tick stays put and this times out.
        int end = GameScreen.tick + count;
        waitFor("tick " + end, () -> GameScreen.tick >= end);
    }

    /** Waits until the game has settled in a state. */
    static void waitState(int state) {
        // Both fields must match, so a state that is still switching is not taken as settled.
        waitFor("state " + state + " (now " + world.state + ")", () -> world.state == state && world.currentState == state);
        // Menus take keys once their frame has slid open.
        waitFor("the menu", () -> world.menu == null || world.menu.ready);
        ticks(2);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 10 ms for up to 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Stops the game loop between ticks, so a test can read and change the level safely. */
    static void hold() {
        world.hidden = true;
        try {
            // 400 ms lets a tick under way finish before the caller reads or changes the level.
            Thread.sleep(400);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void release() {
        world.hidden = false;
    }

    /** Records the highest level reached, as a finished level does. */
    static void reach(int level) throws Exception {
        RecordStore store = RecordStore.openRecordStore("3kingdoms_level", true);
        // Each call adds a record rather than replacing one. The level is one byte, so values
        // above 127 would turn negative.
        store.addRecord(new byte[] {(byte) level}, 0, 1);
        store.closeRecordStore();
    }

    /**
     * From the main menu: picks a level from the level list and plays through its texts until
     * the player has the first unit in hand.
     */
    static LevelEngine playLevel(int level) throws Exception {
        // Reaching level + 1 lists levels 0 to level: playLevel(0) writes 1, and the list has one
        // entry.
        reach(level + 1);
        press(DOWN, FIRE);
        waitState(7);
        // The list opens on its first entry, so level presses of DOWN select that level.
        for (int i = 0; i < level; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitState(3);
        LevelEngine stage = GameScreen.getStage();
        takeUnit(stage);
        assertEquals(level, LevelEngine.levelIndex);
        return stage;
    }

    /** Taps through the level's texts until the player has a unit in hand. */
    static void takeUnit(LevelEngine stage) {
        pressUntil(FIRE, () -> stage.engineStatus == 1 && stage.selectedUnit != null);
    }

    /** Waits until the player has a unit in hand and no move under way. */
    static MapScene inHand(LevelEngine stage) {
        waitFor("a unit in hand", () -> stage.engineStatus == 1 && stage.selectedUnit != null
                && stage.mapScene.state == 1);
        return stage.mapScene;
    }

    /** Pause menu, quit, and yes. */
    static void quitToMenu() {
        press(SOFT1);
        waitState(14);
        press(UP, FIRE);
        waitState(18);
        press(FIRE);
        waitState(2);
    }

    /** The text of the menu screen, as wrapped into its lines. */
    static void assertShows(String text) {
        // Spaces are dropped on both sides because wrapping moves or removes them at line ends.
        assertEquals(text.replace(" ", ""), String.join("", world.menu.items).replace(" ", ""));
    }

    static void waitStatus(LevelEngine stage, int status) {
        // Unlike waitState, this adds no ticks after the status is reached.
        waitFor("status " + status, () -> stage.engineStatus == status);
    }
}
