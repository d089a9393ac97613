/*
 * Starts the game through Host and loads resources with SpriteBank. It requests objects for levels
 * 0 to 60 and texts 0 to 74, then calls reloadSprites before reading any of them back. Each level
 * is checked for map layers and units, and some text tables are checked for length. The two menu
 * fonts are checked for their measurements.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResourcesTest {

    @Test
    public void spriteBankLoadsEveryLevelAndTextAndTheFontsMeasure() throws Exception {
        Host.start();
        SpriteBank bank = SpriteBank.getInstance();
        assertEquals(92, bank.getFrameTable().length);
        for (int level = 0; level <= 60; level++) {
            bank.requestObject(level);
        }
        for (int text = 0; text < 75; text++) {
            bank.requestText(text);
        }
        bank.reloadSprites();
        for (int level = 0; level <= 60; level++) {
            Object[][][] layers = bank.getObject(level);
            assertEquals(3, layers.length);
            // The first layer must be at least 10 columns by 5 rows, and its cells are MoveState
            // tiles.
            assertTrue(layers[0].length >= 10 && layers[0][0].length >= 5);
            assertTrue(layers[0][0][0] instanceof MoveState);
            int units = 0;
            // Layer 2 holds the units, indexed by column and then row.
            for (Object[] column : layers[2]) {
                for (Object unit : column) {
                    if (unit != null) {
                        units++;
                        // BattleUnit.spawn measures every unit placed on a map.
                        assertTrue(bank.boundsValue(2, unit, 0, 1) != -999);
                    }
                }
            }
            assertTrue(units > 0);
            // Level 60 is left out; the text at index 3 of every lower level must be the rule
            // string [D(E)].
            if (level < 60) {
                assertEquals("[D(E)]", bank.getTexts(level)[3]);
            }
        }
        assertEquals(26, bank.getTexts(61).length);
        assertEquals(19, bank.getTexts(64).length);
        assertEquals(13, bank.getTexts(71).length);
        // Text 70 holds 50 labels, and getTexts appends the last menu entry.
        assertEquals(51, bank.getTexts(70).length);
        // The version label must contain a '*'.
        assertTrue(bank.getTexts(70)[GameData.TEXT_VERSION].indexOf('*') >= 0);

        // Fonts 90 and 91 must measure a positive height and a longer width for longer text.
        assertTrue(MenuItem.metrics(90).getHeight() > 0);
        assertTrue(MenuItem.textWidthOf(91, "Turn") > MenuItem.textWidthOf(91, "T"));
    }
}
