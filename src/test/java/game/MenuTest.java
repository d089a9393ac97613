/*
 * Exercises the main menu's screens through Host. A background thread records the state sequence
 * while the game starts up, so the first test can check it afterwards. open waits for state 2,
 * moves down to an entry, presses fire and waits for the state that entry leads to. Every test
 * goes back to state 2 before it ends. TextPager is also checked directly on empty text.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The screens reached from the main menu; each test starts and ends there. */
public class MenuTest {

    /**
     * Appended only by the watch thread, and only when the value differs from the last one, so 50,
     * 50, 1 is stored as 50, 1.
     */
    private static final List<Integer> states = new ArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        Thread watch = new Thread(() -> {
            // The thread stops once the last recorded state is 2, so states after the menu first
            // shows are never recorded.
            while (states.isEmpty() || states.get(states.size() - 1) != 2) {
                GameScreen world = Host.world;
                // world is null until Host builds the game, and states below -1 are not recorded.
                if (world != null && world.state >= -1 && (states.isEmpty() || states.get(states.size() - 1) != world.state)) {
                    states.add(world.state);
                }
                Thread.yield();
            }
        });
        // A daemon thread, so a watcher that never sees state 2 cannot keep the JVM running.
        watch.setDaemon(true);
        watch.start();
        Host.startToMenu();
    }

    /** Opens the main menu entry at index, counted from the top. */
    private static void open(int index, int state) {
        Host.waitState(2);
        for (int i = 0; i < index; i++) {
            Host.press(Host.DOWN);
        }
        Host.press(Host.FIRE);
        Host.waitState(state);
    }

    @Test
    public void theGameStartsThroughLogosLoadingAndSplashToTheMenu() {
        // White screen, first logo, second logo, loading, splash, sound question, main menu.
        assertEquals(List.of(50, 1, 6, 51, 8, 2), states.subList(states.indexOf(50), states.size()));
    }

    @Test
    public void soundCanBeSwitchedOnAndOff() {
        // Index 2 opens state 8, where UP turns sound on and DOWN turns it off before FIRE
        // confirms.
        open(2, 8);
        Host.press(Host.UP);
        assertTrue(Host.world.isSoundOn());
        Host.press(Host.FIRE);
        open(2, 8);
        Host.press(Host.DOWN);
        assertFalse(Host.world.isSoundOn());
        Host.press(Host.FIRE);
        Host.waitState(2);
    }

    @Test
    public void optionsOpenHelpAndAboutAndTheCheatSequenceTogglesTheCheat() {
        open(3, 10);
        Host.press(Host.FIRE);
        Host.waitState(20);
        Host.assertShows(GameData.labels[GameData.TEXT_PAGE_HELP]);
        Host.press(Host.DOWN, Host.SOFT2);
        Host.waitState(10);
        Host.press(Host.DOWN, Host.FIRE);
        Host.waitState(21);
        Host.assertShows(GameData.labels[GameData.TEXT_PAGE_ABOUT]);
        Host.press(Host.SOFT2);
        Host.waitState(10);
        boolean cheat = GameScreen.cheatEnabled;
        // The sequence flips the flag, so the check compares against the inverse of the flag's
        // earlier value, whatever that was.
        Host.press('0', '1', '3', '7', '9');
        assertEquals(!cheat, GameScreen.cheatEnabled);
        Host.press(Host.SOFT2);
        Host.waitState(2);
    }

    @Test
    public void anEmptyTextPagesDownAndStillPaints() {
        // With empty text, pageDown still returns true, and paint must not throw on a 208 by 208
        // image.
        TextPager pager = new TextPager("", 0, 0, 100, 70, Host.world.font);
        assertTrue(pager.pageDown());
        pager.paint(javax.microedition.lcdui.Image.createImage(208, 208).getGraphics());
    }

    @Test
    public void theVersionScreenShowsTheManifestVersion() throws Exception {
        open(5, 9);
        // Reads MIDlet-Version from the built manifest under target/classes, so the build output
        // must exist when this test runs.
        String version = new java.util.jar.Manifest(new java.io.FileInputStream("target/classes/META-INF/MANIFEST.MF"))
                .getMainAttributes().getValue("MIDlet-Version");
        assertEquals(version, Host.world.version);
        assertTrue(String.join("", Host.world.menu.items).contains(version));
        Host.press(Host.SOFT2);
        Host.waitState(2);
    }
}
