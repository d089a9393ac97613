/*
 * Holds a sprite-bank module 6 graphic. paint draws frame 0 shifted right by half the width read
 * in the constructor, and that width stays 0 when the read throws.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Indicator {

    int width;
    int frame;
    boolean onRight;

    Indicator() {}

    Indicator(int nameIndex, int colorIndex, boolean onRight) {
        try {
            this.width = SpriteBank.getInstance().boundsValue(6, this, 0, 2);
            SpriteBank.getInstance().boundsValue(6, this, 0, 3);
        } catch (Exception ee) {}
        this.onRight = onRight;
    }

    final void paint(Graphics g, int x, int y) {

        int halfWidth = this.width >> 1;
        LevelEngine.drawSprite(g, 6, this,

            0, x + halfWidth, y);
    }
}
