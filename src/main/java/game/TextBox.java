/*
 * Draws a framed message or icon that opens and closes by resizing its clip 20 pixels per paint,
 * with a panel or bar frame 18 pixels outside the clip. startScroll opens it from the center. Once
 * fully open, paint counts pauseCount, and with autoClose, passing pauseLimit calls stopScroll,
 * after which paints shrink the clip toward the center until visible goes false. Text is wrapped
 * by TextPager into lines, or with ticker set drawn as one stripped line running left. isDone
 * tells the caller when the sequence has ended.
 */
package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextBox {
    /**
     * -1 or -2 animate horizontally with a panel frame, 1 vertically with a bar, and any other
     * value shows the full box without a frame.
     */
    private byte align;
    private String[] lines;
    private MenuItem icon;
    private String text;
    private int x;
    private int y;
    private int width;
    private int height;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    /**
     * Pixels the ticker text has moved left from the box's right edge.
     */
    private int scrollOffset;
    private Font font;
    private int color;

    private boolean visible;
    private boolean scrolling;
    private boolean autoClose;
    /**
     * While opening, half the clip size; while closing, the inset from each side. startScroll
     * replaces the constructor's MAX_VALUE.
     */
    private int scrollStep;
    private boolean ticker;
    private byte style;
    private int pauseCount;
    /**
     * The constructors overwrite pauseLimit with 3 through setAutoClose.
     */
    private int pauseFrames = 10;
    private int pauseLimit = pauseFrames;

    public TextBox(String t, int xx, int yy, int w, int h) {
        this.x = xx;
        this.y = yy;
        this.width = w;
        this.height = h;
        this.scrollOffset = 0;
        this.font = GameCanvas.getWorld().font;
        // Null or empty text leaves lines null, so paint draws no text.
        if ((t != null) &&
            (t.length() > 0)) {
            this.lines = TextPager.wrapText(t, this.font, w);
        }
        this.text = t;
        this.color = 0;

        this.scrollStep = Integer.MAX_VALUE;
        setAutoClose(true, 3);
        startScroll((byte)-1);
        setTicker(false);
        this.clipX = this.x;
        this.clipY = this.y;
        this.clipWidth = this.width;
        this.clipHeight = this.height;
    }

    public TextBox(MenuItem icon, int x, int y, int w, int h) {
        this.icon = icon;
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        this.scrollOffset = 0;
        this.font = GameCanvas.getWorld().font;
        this.color = 0;

        this.scrollStep = Integer.MAX_VALUE;
        setAutoClose(true, 3);
        startScroll((byte)-1);
        setTicker(false);
    }

    protected final void paint(Graphics g) {
        // The caller's clip is saved here and restored at the end of paint.
        int savedX = g.getClipX();
        int savedY = g.getClipY();
        int savedWidth = g.getClipWidth();
        int savedHeight = g.getClipHeight();

        // Starts each paint from the full box; the branches below narrow it.
        this.clipX = this.x;
        this.clipY = this.y;
        this.clipWidth = this.width;
        this.clipHeight = this.height;

        switch (this.align) {
            case -2:
            case -1:
                int stepClip;
                if (this.scrolling) {
                    // Width 100 gives clip widths 0, 40, 80 on the first three paints; at step 60
                    // it stops growing and shows the full box while pausing.
                    if (this.scrollStep < this.width >> 1) {
                        this.clipX = (this.x + (this.width >> 1) - this.scrollStep);
                        this.clipWidth = (this.scrollStep << 1);
                        this.scrollStep += 20;
                    } else if ((this.pauseCount++ > this.pauseLimit) &&
                        (this.autoClose)) {
                        stopScroll();
                    }
                } else if (
                    (stepClip = this.scrollStep <<
                    1) <= this.width) {
                    this.clipX = (this.x + this.scrollStep);
                    this.clipWidth = (this.width - stepClip);
                    this.scrollStep += 20;
                } else {
                    this.visible = false;
                }
                if (this.visible) {
                    // The frame extends 18 pixels past the clip; the last argument passes the full
                    // framed width so the panel is drawn at its final size.
                    int adj = 18;

                    g.setClip(this.clipX - adj,
                                this.clipY - adj,
                                this.clipWidth + (adj << 1),
                                this.clipHeight +
                                (adj << 1));
                    if ((this.align == -1) || (this.align == -2)) {
                        MenuPanel.drawPanel(g, this.clipX - adj, this.clipY - adj,
                                       this.clipWidth +
                                       (adj << 1),
                                       this.clipHeight + (adj << 1), this.width + (adj << 1));
                    }
                }
                break;

            case 1:
                if (this.scrolling) {
                    if (this.scrollStep < this.height >> 1) {
                        this.clipY = (this.y + (this.height >> 1) - this.scrollStep);
                        this.clipHeight = (this.scrollStep << 1);
                        this.scrollStep += 20;
                    } else if ((this.pauseCount++ > this.pauseLimit) &&
                        (this.autoClose)) {
                        stopScroll();
                    }
                } else if (
                    (stepClip = this.scrollStep <<
                    1) <= this.height) {
                    this.clipY = (this.y + this.scrollStep);
                    this.clipHeight = (this.height - stepClip);
                    this.scrollStep += 20;
                } else {
                    this.visible = false;
                }
                if (this.visible) {
                    int adj = 18;

                    g.setClip(this.clipX - adj,
                                this.clipY - adj,
                                this.clipWidth + (adj << 1),
                                this.clipHeight +
                                (adj << 1));
                    MenuPanel.drawBar(g, this.clipX - adj, this.clipY - adj,
                                    this.clipWidth +
                                    (adj << 1),
                                    this.clipHeight + (adj << 1), this.height + (adj << 1));
                }
                break;

            default:
                break;
        }

        if (this.visible) {
            g.setClip(this.clipX, this.clipY,
                        this.clipWidth,
                        this.clipHeight);
            g.setColor(this.color);

            if (this.lines != null) {
                if (this.ticker) {
                    // With ticker set, the text runs as a ticker 7 pixels per frame from right to
                    // left. It restarts once it is fully off the left edge.
                    this.scrollOffset += 7;
                    int px = this.x + this.width;
                    px -= this.scrollOffset;

                    BitmapFont.drawText(g, this.text, px,
                        this.y + (this.height >> 1) - (this.font.getHeight() >> 1),

                        0, -1);

                    // Restarts the ticker once its right end passes x 0.
                    if ((px + BitmapFont.textWidth(this.text)) < 0) {
                        this.scrollOffset = 0;
                    }
                } else {
                    MenuPanel.drawTextLines(g, this.lines, this.x, this.y, this.width, this.height);
                }
            }
            if (this.icon != null) {
                // The icon is centered on the current clip, so it stays in the middle of the box
                // as it opens.
                MenuPanel.drawSprite(g, this.icon, this.clipX + (this.clipWidth >> 1),
                    this.y +
                    (this.height >> 1), 0);
            }
        }
        g.setClip(savedX, savedY, savedWidth, savedHeight);
    }

    protected final void setText(String text) {
        this.scrollOffset = 0;
        this.text = text;
        // Lines are always rewrapped from the raw text; only the ticker copy has its markup
        // stripped.
        this.lines = TextPager.wrapText(text, this.font, this.width);
        if (this.ticker) {
            this.text = stripMarkup(text);
        }
    }

    protected final void startScroll(byte align) {
        this.visible = true;
        this.align = align;
        this.scrollStep = 0;
        this.pauseCount = 0;
        this.scrolling = true;
    }

    /**
     * With autoClose set the box is done when it is hidden. Without autoClose it is done after its pause.
     */
    protected final boolean isDone() {
        if (this.autoClose) {
            if (!this.visible) {
                return true;
            }
        } else if (this.pauseCount > 3) {
            return true;
        }
        return false;
    }

    private void stopScroll() {
        this.scrolling = false;
        this.scrollStep = 0;
        this.pauseCount = 0;
    }

    protected final void setAutoClose(boolean autoClose, int delay) {
        this.autoClose = autoClose;
        this.pauseLimit = delay;
    }

    /**
     * scrollStep equal to the width skips the opening growth and goes straight to pausing.
     * autoClose is off, so the box stays until isDone counts more than 3 pauses; pauseCount is not
     * reset here.
     */
    protected final void restartScroll(byte align) {
        this.scrolling = true;
        this.visible = true;
        this.scrollStep = this.width;
        this.align = align;
        setAutoClose(false, 3);
    }

    protected final void finishScroll(byte align) {
        restartScroll(align);
        // Hidden at once, yet paint still counts pause frames, so isDone still turns true.
        this.visible = false;
    }

    protected final int[] getClipBounds() {
        // Horizontal boxes give a full-height column over the clip's x range; others give a
        // full-width band over its y range.
        if ((this.align == -1) || (this.align == -2)) {
            return new int[] {
                this.clipX, 0,
                this.clipWidth,

                GameCanvas.getWorld().height
            };
        }
        return new int[] {0, this.clipY,
                GameCanvas.getWorld().width,

                this.clipHeight };
    }

    protected final void setTicker(boolean ticker) {
        this.ticker = ticker;
        if ((this.ticker) && (this.text != null)) {
            this.text = stripMarkup(this.text);
        }
    }

    protected final void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }

    protected static final void applyClip(Graphics g, TextBox t) {
        int[] bounds = t.getClipBounds();
        g.setClip(bounds[0], bounds[1],
                    bounds[2], bounds[3]);
    }

    private static String stripMarkup(String text) {
        StringBuffer sb = new StringBuffer();

        for (int idx = 0; idx < text.length(); idx++) {
            char c = text.charAt(idx);

            // Drops every '^', '~' and newline character from the text.
            if ((c != '^') && (c != '\n') && (c != '~')) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    protected final void setStyle(byte style) {
        this.style = style;
    }

    protected final byte getStyle() {
        return this.style;
    }
}
