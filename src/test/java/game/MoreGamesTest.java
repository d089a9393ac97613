/*
 * Opens the fifth main menu entry and checks that no platform request exists at the question in
 * state 23. It then confirms with FIRE and waits until the current MIDlet is no longer GameMidlet
 * before checking the request Host recorded.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MoreGamesTest {

    @Test
    public void moreGamesAsksThenHandsTheLinkToThePhoneAndStops() throws Exception {
        Host.startToMenu();
        Host.press(Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE);
        Host.waitState(23);
        assertNull(Host.platformRequest);
        Host.key(Host.FIRE);
        Host.waitFor("the MIDlet to go", () -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMidlet"));
        assertEquals("http://www.mobile-portal.example/gameslink/sg.htm", Host.platformRequest);
    }
}
