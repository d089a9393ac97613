/*
 * One menu entry, drawn either as a sprite-bank module 4 sprite or, once measureLabels has given
 * it a label, as text in bitmap font 90. The constructor reads bounds for most ids and starts a
 * looping animation for some. Each paint draws and then advances the animation through
 * advanceScroll. All text measuring and drawing share one cached BitmapFont whose id and spacing
 * are reset by every metrics call.
 */
package game;

import font.util.BitmapFont;
import javax.microedition.lcdui.Graphics;

public final class MenuItem {
    public int itemId;

    int frame;
    int width;
    int height;
    int drawX;
    int drawY;
    int boundsX;
    int boundsY;
    /**
     * Last frame index on an update where the animation wrapped, otherwise -1; read by hasWrapped.
     */
    int wrapFrame;
    /**
     * 0 keeps the frame still, 1 loops, -1 plays once and holds the last frame.
     */
    private byte scrollDir;
    private String label;

    private static BitmapFont cachedFont;

    /** Creates an empty, inactive item (scrollDir=0). */
    public MenuItem() {
    }

    /**
     * Creates an item for given id.
     * Ids 3..16, 54..69 and {2,113,114,136} read no extents.
     * Others read extents from sprite bank module 4; some of them start animating.
     */
    public MenuItem(int itemId) {
        this.itemId = itemId;
        try {
            if (hasNoBounds(itemId)) {
                return;
            }

            scrollDir = 0;
            this.boundsX = SpriteBank.getInstance().boundsValue(4, this, 0, 0);
            this.boundsY = SpriteBank.getInstance().boundsValue(4, this, 0, 1);
            this.width = SpriteBank.getInstance().boundsValue(4, this, 0, 2);
            this.height = SpriteBank.getInstance().boundsValue(4, this, 0, 3);

            if ((this.itemId == 27) || (this.itemId == 33) ||
                (this.itemId == 32) || (this.itemId == 35) ||
                (this.itemId == 99) || (this.itemId == 36) ||
                (this.itemId == 34) || (this.itemId == 98) ||
                (this.itemId == 26)) {
                setScroll(1);
                return;
            }
            if (this.itemId == 136) {
                setScroll(-1);
            }
            return;
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the last frame index when the animation wraps and -1 otherwise. wrapFrame is
     * therefore not -1 only on wrap frames.
     */
    private byte nextFrame() {
        int count = SpriteBank.getInstance().countParts(4, this);
        this.frame += 1;
        if (this.frame >= count) {
            this.frame = 0;
            return (byte)(count - 1);
        }
        if (this.frame < 0) {
            this.frame = 0;
        }
        return -1;
    }

    protected final void paint(Graphics g, int x, int y) {
        // A label set by measureLabel replaces the sprite and is drawn centered on (x, y).
        if (this.label != null) {
            int s = 90;
            drawCentered(g, s, this.label, x, y);
        } else {
            LevelEngine.drawSprite(g, 4, this, this.frame, x, y);
        }
        // Advances after drawing, so the next paint shows the new frame.
        advanceScroll();
    }

    private final void advanceScroll() {
        switch (this.scrollDir) {
            case 0:
                return;

            case 1:
                this.wrapFrame = nextFrame();
                break;

            case -1:
                byte b = nextFrame();
                this.wrapFrame = b;
                // On wrap the frame goes back to the last part. Later wraps then return the same
                // index, so the item holds its final frame and hasWrapped stays true.
                if (b != -1) {
                    this.frame = b;
                    return;
                }
                break;
        }
    }

    protected final void paintAt(Graphics g, int frame) {
        // Clamps only from above, e.g. 5 parts and frame 9 draws part 4.
        frame = Math.min(frame, SpriteBank
            .getInstance().countParts(4, this) - 1);

        LevelEngine.drawSprite(g, 4, this, frame, this.drawX, this.drawY);
    }

    protected final void paintAligned(Graphics g, int frame, int x, int y) {
        frame = Math.min(frame, SpriteBank
            .getInstance().countParts(4, this) - 1);

        LevelEngine.drawSprite(g, 4, this, frame, x, y);
    }

    protected final void setScroll(int dir) {
        // Restarts the animation from frame 0, and only the sign of dir counts.
        this.frame = 0;
        if (dir < 0) {
            this.scrollDir = -1;
        } else if (dir > 0) {
            this.scrollDir = 1;
        } else {
            this.scrollDir = 0;
        }
    }

    final boolean hasWrapped() {
        return this.wrapFrame != -1;
    }

    final void setPosition(int x, int y) {
        this.drawX = x;
        this.drawY = y;
    }

    private static boolean hasNoBounds(int id) {
        if ((id < 3) || (id > 16)) {
            if ((id < 54) || (id > 69)) {
                if ((id != 136) && (id != 113) &&
                    (id != 114) && (id != 2)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static final void measureLabels() {
        if (MenuPanel.sprites == null) {
            return;
        }

        // Skips when no panel sprites exist; otherwise relabels each one, from the last to the
        // first.
        for (int idx = MenuPanel.sprites.length - 1; idx >= 0; idx--) {
            MenuPanel.sprites[idx].measureLabel();
        }
    }

    private void measureLabel() {
        this.label = labelFor(this.itemId);
        if (this.label != null) {
            try {
                this.height = metrics(90).getHeight();
                this.width = textWidthOf(90, this.label);
            } catch (Exception ee) {
                // Without usable font metrics the width is estimated at 6 pixels per character,
                // and the height keeps its old value.
                this.width = (this.label.length() * 6);
            }
        }
    }

    private static String labelFor(int id) {
        if (id == 140) {
            return "MORE GAMES";
        }
        // Only 140 and ids 107 to 127 have labels, and only once GameData.labels is loaded. Ids in
        // range with no case, such as 113, get a placeholder string.
        if ((id < 107) || (id > 127)) {
            return null;
        }

        if (GameData.labels == null) {
            return null;
        }

        int slot = 0;
        switch (id) {
            case 107:
                slot = GameData.firstSlot;
                break;

            case 108:
                slot = GameData.fourthSlot;
                break;

            case 109:
                slot = GameData.sixthSlot;
                break;

            case 110:
                slot = GameData.thirdSlot;
                break;

            case 111:
                slot = GameData.seventhSlot;
                break;

            case 112:
                slot = GameData.eighthSlot;
                break;

            case 115:
                slot = GameData.twelfthSlot;
                break;

            case 116:
                slot = GameData.thirteenthSlot;
                break;

            case 117:
                slot = GameData.fourteenthSlot;
                break;

            case 118:
                slot = GameData.sixteenthSlot;
                break;

            case 119:
                slot = GameData.fortyThirdSlot;
                break;

            case 120:
                slot = GameData.fortyFourthSlot;
                break;

            case 121:
                slot = GameData.secondSlot;
                break;

            case 122:
                return "";

            case 123:
                slot = GameData.twentyFifthSlot;
                break;

            case 124:
                slot = GameData.twentyThirdSlot;
                break;

            case 125:
                slot = GameData.thirtyNinthSlot;
                break;

            case 126:
                slot = GameData.fortiethSlot;
                break;

            case 127:
                slot = GameData.fortyFirstSlot;
                break;

            default:
                return "UNKNOW ITEM";
        }

        return GameData.labels[slot];
    }

    public static BitmapFont metrics(int id) {
        // Created on first use and shared by all items. Every call changes its font id and sets
        // spacing to -2, so the last caller's id applies.
        if (cachedFont == null) {
            cachedFont = new BitmapFont();
        }
        cachedFont.setFontId(id);
        cachedFont.charSpacing = -2;
        return cachedFont;
    }

    public static final int textWidthOf(int id, String s) {
        // metrics runs first, so cachedFont exists and has spacing -2 before the sum is formed.
        // E.g. a reported 60 for 10 characters gives 40.
        return metrics(id).getTextWidth(s) + (s.length() * cachedFont.charSpacing);
    }

    public static final void drawCentered(Graphics g, int id, String s, int x, int y) {
        int w = textWidthOf(id, s);
        int h = metrics(id).getHeight();
        // Passes x moved left by half the text width and y moved down by half the font height.
        metrics(id).drawString(g, x - (w >> 1), y + (h >> 1), s);
    }
}
