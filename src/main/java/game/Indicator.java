package game;

import javax.microedition.lcdui.Graphics;

public final class Indicator {

    int originX;
    int originY;
    boolean visible;

    Indicator() {}

    Indicator(int x, int y, boolean visible) {
        try {
            // The width is the part-2 bounds value of module 6. Any failure leaves it 0.
            this.originX = SpriteBank.getInstance().boundsValue(6, this, 0, 2);
            SpriteBank.getInstance().boundsValue(6, this, 0, 3);
        } catch (Exception ee) {}
        this.visible = visible;
    }

    final void paint(Graphics g, int x, int y) {

        // The sprite is offset by half its width.
        int width = this.originX >> 1;
        LevelEngine.drawSprite(g, 6, this,

            0, x + width, y);
    }
}
