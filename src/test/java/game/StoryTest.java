/*
 * Follows the campaign from the main menu: a new game starts level 0 with its first message shown.
 * Winning with the cheat key moves on to level 1 and saves it. After quitting, Continue resumes
 * level 1, and the hero keeps its counter and learned id. The test checks menu entry counts before
 * and after the save.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StoryTest {

    /**
     * Scans the map column by column and returns the first unit of the type, or null if none is on
     * the map.
     */
    private static BattleUnit unitOfType(LevelEngine stage, int type) {
        for (int x = 0; x < stage.mapCols; x++) {
            for (int y = 0; y < stage.mapRows; y++) {
                BattleUnit unit = stage.getUnitAt(x, y);
                if (unit != null && unit.type == type) {
                    return unit;
                }
            }
        }
        return null;
    }

    @Test
    public void aNewGameOpensWithTheCampaignAndContinueResumesTheSavedLevel() throws Exception {
        Host.startToMenu();
        GameScreen world = Host.world;
        Host.press(Host.FIRE);
        Host.waitState(12);
        // Before any save, this menu has one entry; after the win, it has two.
        assertEquals(1, world.menu.getItemCount());
        Host.press(Host.FIRE);
        Host.waitState(16);
        // FIRE is pressed until the state leaves 16.
        Host.pressUntil(Host.FIRE, () -> world.state != 16);
        Host.waitState(11);
        Host.waitState(3);
        LevelEngine stage = GameScreen.getStage();
        assertEquals(0, LevelEngine.levelIndex);
        assertEquals(0, stage.engineStatus);
        assertEquals(stage.levelMessages[0], stage.messageBox.text);

        // Winning saves the next level and goes on to it.
        Host.takeUnit(stage);
        // What a hero carries goes with it to the next level and into the save.
        Host.hold();
        // Counter 0 and learned id 3 are set while the game is held, so no update runs between the
        // two changes.
        unitOfType(stage, 7).incCounter(0);
        unitOfType(stage, 7).addLearned(3);
        Host.release();
        GameScreen.cheatEnabled = true;
        Host.press('*');
        Host.waitStatus(stage, 7);
        assertEquals(stage.levelMessages[1], stage.messageBox.text);
        // A closing text that ends on a command page closes itself once the command is done.
        Host.hold();
        // A box holding only a command page; update is called until the box clears itself, and the
        // loop never ends if it does not.
        stage.messageBox = new DialogBox("$<6,5,3>", 2, 0, 100, world.width, 60);
        while (stage.messageBox != null) {
            stage.update();
        }
        Host.release();
        // FIRE is pressed until a new stage has replaced the won one.
        Host.pressUntil(Host.FIRE, () -> GameScreen.getStage() != stage);
        Host.waitState(3);
        assertEquals(1, LevelEngine.levelIndex);

        // Quit to the menu, then continue.
        LevelEngine next = GameScreen.getStage();
        Host.takeUnit(next);
        Host.quitToMenu();
        Host.press(Host.FIRE);
        Host.waitState(12);
        assertEquals(2, world.menu.getItemCount());
        Host.press(Host.DOWN, Host.FIRE);
        Host.waitState(13);
        Host.press(Host.SOFT2);
        Host.waitState(12);
        Host.press(Host.FIRE);
        Host.waitState(3);
        assertEquals(1, LevelEngine.levelIndex);
        BattleUnit hero = unitOfType(GameScreen.getStage(), 7);
        // The counter raised once and learned id "3" came back through the save into level 1.
        assertEquals(1, hero.counters[0]);
        assertEquals("3", hero.learnedIds.elementAt(0));
    }
}
