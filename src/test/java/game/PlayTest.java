package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A level started from the level list: the unit in hand, the pause menu and the map view. */
public class PlayTest {

    /**
     * Shared by the tests, which may run in any order; each one begins with a unit in hand.
     */
    private static LevelEngine stage;

    @BeforeClass
    public static void play() throws Exception {
        Host.startToMenu();
        stage = Host.playLevel(0);
    }

    @Test
    public void aUnitShowsItsReachUsesItsSkillAndListsItsItems() {
        MapScene scene = Host.inHand(stage);
        BattleUnit unit = stage.selectedUnit;
        Host.hold();
        // Changed while held, so the loop sees the skill recharged before the key comes.
        unit.rechargeSkill();
        Host.release();
        Host.press(Host.FIRE);
        // FIRE opens state 7; LEFT then picks the choice that shows the reach (state 4).
        assertEquals(7, scene.state);
        Host.press(Host.LEFT);
        assertEquals(4, scene.state);
        // The reach is a cross around the unit, its own tile left out.
        int range = GameData.unitStats[unit.type][2];
        assertTrue(scene.reachable[range + 1][range] && scene.reachable[range][range - 1]);
        assertTrue(!scene.reachable[range][range] && !scene.reachable[range + 1][range + 1]);
        Host.press(Host.RIGHT, Host.FIRE);
        Host.waitFor("the skill to be spent", unit::isDone);
        // Using the skill spends counter 18 to 0.
        assertEquals(0, unit.counters[18]);

        scene = Host.inHand(stage);
        BattleUnit next = stage.selectedUnit;
        Host.hold();
        // One count in counter 4 gives exactly one entry in the item list.
        next.incCounter(4);
        Host.release();
        Host.press(Host.FIRE, Host.UP);
        // The first look at the items shows its tip.
        Host.pressUntil(Host.FIRE, () -> stage.engineStatus == 1);
        assertEquals(8, scene.state);
        assertEquals(1, scene.itemMenu.items.length);
        // Soft key 1 uses the item: it places object 4 on a free tile next to the unit, facing the
        // way chosen, and the terrain tile that the facing names is locked.
        Host.press(Host.SOFT1);
        assertEquals(4, scene.state);
        int x = scene.tileX;
        int y = scene.tileY;
        Host.press(Host.FIRE);
        assertEquals(6, scene.state);
        Host.press(Host.LEFT, Host.FIRE);
        Host.waitFor("the object", () -> stage.getObjectAt(x, y) != null);
        Decoration placed = stage.getObjectAt(x, y);
        assertEquals(4, placed.kind);
        assertEquals(2, placed.direction);
        assertTrue(((MoveState) stage.layers[0][x + 1][y]).locked);
        // Using the item spends counter 4 back to 0.
        assertEquals(0, next.counters[4]);
        Host.waitFor("the unit's action to end", next::isDone);
    }

    @Test
    public void keyZeroOpensTheMapViewAndLeavesIt() {
        Host.inHand(stage);
        Host.press('0');
        // '0' opens the map view as engine status 4; RIGHT moves in it, and '0' goes back to
        // status 1.
        assertEquals(4, stage.engineStatus);
        Host.press(Host.RIGHT, '0');
        assertEquals(1, stage.engineStatus);
    }

    @Test
    public void thePauseMenuResumesShowsTheObjectiveSoundAndOptionsRestartsAndQuits() throws Exception {
        Host.inHand(stage);
        Host.press(Host.SOFT1);
        Host.waitState(14);
        Host.press(Host.FIRE);
        Host.waitState(3);
        Host.press(Host.SOFT1);
        Host.waitState(14);
        Host.press(Host.DOWN, Host.DOWN, Host.FIRE);
        Host.waitState(15);
        // The objective page shows the level's message 2.
        Host.assertShows(stage.levelMessages[2]);
        Host.press(Host.SOFT2);
        Host.waitState(14);
        Host.press(Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE);
        Host.waitState(8);
        Host.press(Host.FIRE);
        Host.waitState(14);
        Host.press(Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE);
        Host.waitState(10);
        // From the pause menu the options add the guide to the units and objects of the level.
        assertEquals(3, Host.world.menu.getItemCount());
        Host.press(Host.UP, Host.FIRE);
        Host.waitState(22);
        Host.press(Host.DOWN, Host.SOFT2);
        Host.waitState(10);
        Host.press(Host.SOFT2);
        Host.waitState(14);
        Host.press(Host.DOWN, Host.FIRE);
        Host.waitState(19);
        Host.press(Host.SOFT2);
        Host.waitState(14);
        Host.press(Host.DOWN, Host.FIRE);
        Host.waitState(19);
        Host.press(Host.FIRE);
        Host.waitState(3);
        assertNotSame(stage, GameScreen.getStage());
        LevelEngine restarted = GameScreen.getStage();
        Host.takeUnit(restarted);
        Host.quitToMenu();
        // A fresh level replaces the one quit, so later tests still find a unit in hand.
        stage = Host.playLevel(0);
        assertTrue(stage.engineStatus == 1);
    }
}
