/*
 * Chooses exit from the main menu, checks the confirmation text, and waits until the emulator no
 * longer runs GameMidlet.
 */
package game;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitAsksThenDestroysTheMidlet() throws Exception {
        Host.startToMenu();
        Host.press(Host.UP, Host.FIRE);
        Host.waitState(4);
        Host.assertShows(GameData.labels[GameData.TEXT_EXIT_CONFIRM]);
        Host.key(Host.FIRE);
        Host.waitFor("the MIDlet to go", () -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMidlet"));
    }
}
