/*
 * Drives the game from the main menu into the level list twice. With nothing reached, it shows the
 * no-progress text and soft key 2 backs out. After Host.reach(3), the list holds three entries.
 * Picking the third one starts level index 2. With the cheat on, '*' ends it in state 7, the same
 * state the list opened in.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelSelectTest {

    @Test
    public void theLevelListStartsAReachedLevelAndAWinReturnsToIt() throws Exception {
        Host.startToMenu();
        GameScreen world = Host.world;
        Host.press(Host.DOWN, Host.FIRE);
        Host.waitState(7);
        Host.assertShows(GameData.labels[GameData.TEXT_NO_PROGRESS]);
        Host.press(Host.SOFT2);
        Host.waitState(2);

        Host.reach(3);
        Host.press(Host.DOWN, Host.FIRE);
        Host.waitState(7);
        assertEquals(3, world.menu.getItemCount());
        // Two DOWN presses from the top select the third entry, which gives levelIndex 2.
        Host.press(Host.DOWN, Host.DOWN, Host.FIRE);
        Host.waitState(3);
        assertEquals(2, LevelEngine.levelIndex);
        LevelEngine stage = GameScreen.getStage();
        // Without saves the opening text is skipped and the level opens on its objective.
        assertEquals(8, stage.engineStatus);
        Host.takeUnit(stage);
        GameScreen.cheatEnabled = true;
        Host.press('*');
        Host.waitState(7);
    }
}
