/*
 * Draws a full-screen game menu in one of several modes and turns the canvas's pressed key into an
 * action code for the caller. Every public constructor chains through the private base
 * constructor, which sets the geometry, hides all three soft-key slots and loads the shared sprite
 * table and static margins on first use. The caller then calls render each frame, which draws the
 * mode's content followed by an optional dialog and the soft-key sprites, and calls consumeAction,
 * which reads the pressed key and returns an item index, a grid code, CANCEL, ACTION_CONFIRM or
 * ACTION_NONE. Several modes ignore keys until the ready flag is set, either by drawFrame
 * finishing its slide-in, by startSlide, or by drawing a compact or navigation list. Static state
 * is shared by every panel: the sprites, the two band tile images (which buildTopTile and
 * buildBottomTile must create before any background is drawn), the margins, and a single saved
 * clip rectangle.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuPanel {

    /**
     * Copied from the canvas at construction; drawList uses half of it to place each row's text.
     */
    private int    lineHeight;
    /**
     * One of the MODE_ constants; it chooses the draw routine in render and the key handling in
     * handleKey.
     */
    private int    mode;
    /**
     * Per-row sprites. The list draw methods index this by the absolute item index, so when
     * non-null it needs at least as many entries as items.
     */
    private MenuItem[]   icons;
    public int left;
    public int top;
    public int width;
    public int height;
    private String title;
    /**
     * Sprite index drawn at the top of a compact or navigation list, or -1 for none; ids 81 and 82
     * also pick a caption under it.
     */
    private int iconId;
    public String[]      items;
    /**
     * Starts at 10 in the base constructor; layoutRows then recomputes it and caps it at
     * items.length.
     */
    private int visibleRows;
    /**
     * Row pitch: the tallest row sprite plus a one-pixel gap.
     */
    private int rowHeight;
    /**
     * Y of the centre of the first visible row, as computed by layoutRows.
     */
    private int firstRowY;
    /**
     * Ids into GameData.rowFlags; setItems uses them to choose each row's icon.
     */
    public int[]         itemIds;
    /**
     * Grid of cell sprites addressed [row][col]; a null entry is an empty cell.
     */
    private MenuItem[][] cells;
    /**
     * Same shape as cells; the grid constructor forces it to false wherever the cell is null.
     */
    private boolean[][]  enabled;
    /**
     * Index into items for the list and choice modes; handleKey wraps it at both ends.
     */
    private int          selected;
    private int cursorRow;
    private int cursorCol;

    /* sprite ids for the left, middle and right soft-key slots; -1 hides a slot */
    private byte[] arrowFlags;

    /**
     * Visible content height last computed by drawFrame.
     */
    private int contentHeight;
    /**
     * Ticker text box at the bottom of the panel; in combat mode its isDone result decides whether
     * keys are accepted.
     */
    protected TextBox footerButton;
    /**
     * Only built by the text-pane constructor; handleKey scrolls it in MODE_TEXT.
     */
    private TextPager pager;

    /**
     * Screen height minus the heights of the top and bottom band sprites, set once by loadSprites.
     */
    public static int bodyHeight;
    public static int sideMargin;
    public static int topMargin;
    public static int innerWidth;
    public static int innerHeight;

    /**
     * Index of the item shown in the first visible row; scrollToIndex keeps selected inside the
     * window it starts.
     */
    private int scrollOffset;
    /**
     * While non-null, handleKey returns ACTION_NONE for every key; drawDialog clears it once the
     * box reports it is done.
     */
    private TextBox dialog;
    /**
     * Shared table of 141 sprites, built once by loadSprites and indexed by fixed ids throughout
     * this class.
     */
    public static MenuItem[] sprites;
    public static Image topTile;
    public static Image bottomTile;
    /**
     * Grows by 15 on each drawFrame call until the frame reaches bodyHeight; it starts at zero for
     * a new panel.
     */
    private int slideOffset;

    /**
     * Gates key handling in most modes; drawFrame sets it when the frame is fully open.
     */
    boolean ready;

    /**
     * A single shared slot, so a second saveClip before restoreClip overwrites the first saved
     * clip.
     */
    private static int savedClipX, savedClipY, savedClipWidth, savedClipHeight;

    private static final int MODE_CHOICE      = 0;
    private static final int MODE_GRID        = 1;
    private static final int MODE_ALLITEMS    = 2;
    private static final int MODE_LIST        = 4;
    private static final int MODE_COMPACT     = 5;
    private static final int MODE_NAVIGATION  = 6;
    private static final int MODE_TEXT        = 7;
    private static final int MODE_COMBAT      = 8;
    private static final int MODE_DESCRIPTION = 9;

    /**
     * Return codes of handleKey. ACTION_CONFIRM and CANCEL use the int extremes so they can never
     * equal an item index; ACTION_SELECT_OFFSET is added to the index on a compact-mode confirm,
     * so selected 2 comes back as 102.
     */
    private static final int ACTION_NONE       = -1;
    private static final int ACTION_CONFIRM       = Integer.MIN_VALUE;
    private static final int ACTION_SELECT_OFFSET = 100;

    private static final int CANCEL = Integer.MAX_VALUE;

    /**
     * Tick positions as percentages along a segment, indexed [tick set][0 for short ticks, 1 for
     * long ticks]. drawPanel and drawBar both use set 2, so with a 200-pixel segment short ticks
     * fall at 60 and 120 and long ticks at 20, 60 and 180.
     */
    public static final byte[][][] markerPercents = {
        {
            {30},
            {10, 30, 90}
        },
        {
            {60},
            {30}
        },
        {
            {30, 60},
            {10, 30, 90}
        },
        {
            {30, 60},
            {10, 30, 90}
        }
    };

    /**
     * Three tables of integer triples, with five, seven and six rows; all three start with the row
     * 74, 26, 0.
     */
    public static int[][][] cityPoints = {
        {
            {
                74, 26, 0
            },
            {
                41, 49, 4
            },
            {
                135, 73, 1
            },
            {
                123, 123, 1
            },
            {
                38, 146, 4
            }
        },
        {
            {
                74, 26, 0
            },
            {
                38, 46, 4
            },
            {
                35, 147, 1
            },
            {
                68, 94, 2
            },
            {
                98, 69, 2
            },
            {
                111, 138, 4
            },
            {
                145, 95, 1
            }
        },
        {
            {
                74, 26, 0
            },
            {
                32, 135, 2
            },
            {
                106, 148, 3
            },
            {
                143, 110, 4
            },
            {
                40, 78, 1
            },
            {
                119, 60, 2
            }
        }
    };

    /**
     * Three tables of four-value rows; in every table the last two values of a row repeat as the
     * first two of the next, so the rows chain end to end.
     */
    public static int[][][] pathPoints = {
        {
            {
                74, 26, 57,  49
            },
            {
                57,  49, 118, 73
            },
            {
                118, 73, 106, 123
            },
            {
                106, 123, 54, 146
            }
        },
        {
            {
                74, 26, 55, 47
            },
            {
                55, 47,  51,  146
            },
            {
                51, 146, 51, 95
            },
            {
                51, 95, 80, 70
            },
            {
                80, 70, 94, 138
            },
            {
                94, 138, 127, 96
            }
        },
        {
            {
                69, 30, 49, 135
            },
            {
                49, 135, 91,  148
            },
            {
                91, 148, 127, 110
            },
            {
                127, 110, 56, 79
            },
            {
                56, 79, 102, 61
            }
        }
    };

    /**
     * Height reserved above the panel by the first public constructor.
     */
    public static final int getTopPadding() {
        return 21;
    }

    /**
     * Height reserved below the panel by the first public constructor.
     */
    public static final int getBottomPadding() {
        return 23;
    }

    /**
     * Sets the geometry and mode, starts with nothing selected or scrolled, and hides all three
     * soft-key slots. loadSprites has to run here, because the public constructors read sprites
     * and the static margins right after this returns.
     */
    private MenuPanel(int mode, int left, int top, int width, int height) {

        GameCanvas canvas = GameCanvas.getWorld();
        this.lineHeight = canvas.lineHeight;

        this.left = left ;
        this.top = top ;
        this.width = width;
        this.height = height;
        this.mode = mode;

        this.selected = 0;
        this.scrollOffset = 0;

        this.arrowFlags = new byte[3];
        arrowFlags[0] = (byte)-1;
        arrowFlags[1] = (byte)-1;
        arrowFlags[2] = (byte)-1;

        visibleRows = 10;

        loadSprites();
    }

    /**
     * Builds a compact or navigation list that fills the screen between the two padding bands,
     * with a footer text box in the bottom 60 pixels and, outside navigation mode, a 30-pixel
     * header above it.
     */
    public MenuPanel(int mode, String[] items, int[] itemIds, MenuItem[] icons) {
        // The panel starts 21 pixels down (getTopPadding) and is the screen height minus 21 and 23
        // tall, leaving room for both padding bands.
        this(mode, 0, MenuPanel.getTopPadding(), GameCanvas.getWorld().width,
                GameCanvas.getWorld().height - MenuPanel.getTopPadding() - MenuPanel.getBottomPadding());
        this.items = items;
        this.itemIds = itemIds;
        this.iconId = -1;

        // The footer is inset by 18 pixels on the left and top of that 60-pixel band and is 36
        // pixels narrower than the panel, so on a 240-pixel-wide screen it spans x 18 to 222.
        this.footerButton = new TextBox("", left + 12 + 6, top + height - 60 + 12 + 6, width - 24 - 12, 24);
        footerButton.restartScroll((byte) -2);
        footerButton.setTicker(true);

        this.icons = icons;

        int headerHeight = 30;
        if(mode == MODE_NAVIGATION) {
            headerHeight = 0;
        }

        // Must run after items is assigned, because layoutRows reads items.length; rows are as
        // tall as sprite 79.
        layoutRows(top, height - headerHeight - 60, sprites[79].height);
    }

    /**
     * Builds an icon list in which every row is as tall as the tallest icon, laid out inside the
     * static inner area. icons must hold at least one entry per item, because drawIconList indexes
     * it by item index.
     */
    public MenuPanel(int left, int top, int width, int height, String[] items, MenuItem[] icons, String title) {

        this(MODE_LIST, left, top, width, height);
        this.items = items;
        this.title = title;
        this.icons = icons;
        this.iconId = -1;

        int maxHeight = 0;

        for (int ii=0 ; ii<icons.length ; ii++) {
            if (icons[ii].height > maxHeight) {
                maxHeight = icons[ii].height;
            }
        }
        layoutRows(topMargin, innerHeight, maxHeight);

    }

    /**
     * Builds a grid whose cursor starts at cell [1][1]. handleKey only ever looks at [1][0],
     * [1][2], [0][1] and [2][1], so enabled needs at least three rows, and row 1 needs at least
     * three columns.
     */
    public MenuPanel( int left, int top, int width, int height, MenuItem[][] cells, boolean[][] enabled) {

        this(MODE_GRID, left, top, width, height);
        this.cells = cells;
        this.enabled = enabled;
        cursorRow = 1;
        cursorCol = 1;

        // Clearing these flags stops the cursor from moving onto a cell that has no sprite.
        for (int ii=0 ; ii<this.enabled.length ; ii++)
            for (int jj=0 ; jj<this.enabled[ii].length ; jj++)
                if (cells[ii][jj] == null)
                    enabled[ii][jj] = false;

        this.iconId = -1;

    }

    /**
     * Combat mode keeps the text as one line; other modes wrap it to innerWidth, which loadSprites
     * has already set through the base constructor.
     */
    public MenuPanel(int mode, int left, int top, int width, int height, String text) {

        this(mode, left, top, width, height);
        this.iconId = -1;

        if(mode == MODE_COMBAT) {
            items = new String[]{text};
        } else {
            this.items = TextPager.wrapText(text, GameCanvas.getWorld().font, innerWidth);
        }
    }

    /**
     * Text pane: the delegated constructor wraps the text into items, and the pager draws the same
     * text inside the static inner area.
     */
    public MenuPanel(int left, int top, int width, int height, String text) {
        this(MODE_TEXT, left, top, width, height, text);
        pager = new TextPager(text, MenuPanel.sideMargin, MenuPanel.topMargin, MenuPanel.innerWidth, MenuPanel.innerHeight,
                GameCanvas.getWorld().font);
        // The pager draws the whole text without paging. Keys scroll it instead (see handleKey).
        pager.disablePaging();
    }

    /**
     * Numbered list of itemCount entries. items only gives the row count here, because
     * drawWrapList builds each label itself, and rows are as tall as font 90's line height.
     */
    public MenuPanel(int left, int top, int width, int height, int iconId, int itemCount) {
        this(MODE_ALLITEMS, left, top, width, height, "");
        this.iconId = iconId;
        this.items = new String[itemCount];
        this.scrollOffset = 0;

        int maxHeight = MenuItem.metrics(90).getHeight();

        layoutRows(topMargin, innerHeight, maxHeight);
    }

    /**
     * Draws the current mode, then resets the clip to the whole screen so the dialog and soft-key
     * sprites drawn last are never cut by a mode's clip.
     */
    protected final void render(Graphics g) {
        switch (mode) {
            case MODE_CHOICE:     drawChoice(g);     break;
            case MODE_GRID:       drawGrid(g);       break;
            case MODE_ALLITEMS:   drawWrapList(g);   break;
            case MODE_LIST:       drawIconList(g);   break;
            // Compact and navigation lists don't slide in, so they become ready on their first
            // drawn frame.
            case MODE_COMPACT:    ready = true; drawList(g, true);   break;
            case MODE_NAVIGATION: ready = true; drawList(g, false);  break;
            case MODE_TEXT:       drawTextPane(g);   break;
            case MODE_COMBAT:
                // The lines are drawn after TextBox.applyClip narrows the clip for the footer box,
                // and the clip saved on entry is restored afterwards.
                saveClip(g);
                footerButton.paint(g);
                TextBox.applyClip(g, footerButton);

                drawTextLines(g, items, MenuPanel.sideMargin, MenuPanel.topMargin, MenuPanel.innerWidth, MenuPanel.innerHeight);
                restoreClip(g);
                break;
            case  MODE_DESCRIPTION:
                saveClip(g);
                g.setClip(0, 0, GameCanvas.getWorld().width, GameCanvas.getWorld().height);
                // drawFrame returns the height that is open so far; clipping to it just under the
                // top band reveals the description as the frame slides open.
                int contentHeight = drawFrame(g);

                g.setClip(0, sprites[0].height, GameCanvas.getWorld().width, contentHeight);
                drawDescription(g);
                restoreClip(g);

                break;
            default:
                break;
        }

        g.setClip(0, 0, GameCanvas.getWorld().width, GameCanvas.getWorld().height);

        drawDialog(g);
        drawArrows(g, arrowFlags);
    }

    /**
     * Reads the canvas's current key code and maps it through handleKey.
     */
    protected final int consumeAction() {

        int key = GameCanvas.getWorld().pressedKey;
        return handleKey(key);

    }

    /* Returns the chosen index, a grid cell as 10*row+col, CANCEL, ACTION_CONFIRM or ACTION_NONE. */
    private int handleKey(int key) {

        // An open dialog takes every key until drawDialog clears it.
        if (dialog != null) {
            return ACTION_NONE;
        }
        switch (mode) {

            // The cursor is reset to the centre on every key, so each move is relative to [1][1].
            // Key 2 returns 11; key 3 or 12 returns 10 only if [1][0] is enabled; a blocked move
            // falls through to ACTION_NONE.
            case MODE_GRID: {
                cursorRow = 1;
                cursorCol = 1;

                switch (key) {
                    case 2:
                        return 10*cursorRow + cursorCol;
                    case 3:
                    case 12: {
                        if (enabled[cursorRow][cursorCol-1]) {
                            cursorCol--;
                            return 10*cursorRow + cursorCol;
                        }
                        break;
                    }
                    case 4:
                    case 18: {
                        if (enabled[cursorRow][cursorCol+1]) {
                            cursorCol++;
                            return 10*cursorRow + cursorCol;
                        }
                        break;
                    }
                    case 5:
                    case 14: {
                        if (enabled[cursorRow-1][cursorCol]) {
                            cursorRow--;
                            return 10*cursorRow + cursorCol;
                        }
                        break;
                    }
                    case 6:
                    case 16: {
                        if (enabled[cursorRow+1][cursorCol]) {
                            cursorRow++;
                            return 10*cursorRow + cursorCol;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            break;

            case MODE_ALLITEMS:
            case MODE_LIST:
            case MODE_COMPACT:
            case MODE_NAVIGATION:
                // Moves are ignored until the panel is ready, but scrollToIndex below still runs.
                if(ready) {
                switch (key) {
                    case 1: {
                        // Keys are cleared before a confirm so the same press is not handled
                        // twice.
                        GameCanvas.getWorld().clearKeys();
                        if(items.length == 0) return ACTION_NONE;
                        else if (mode == MODE_COMPACT)
                            return selected + ACTION_SELECT_OFFSET;
                        else
                            return selected;
                    }
                    case 2:
                        return CANCEL;
                    case 3:
                    case 5:
                    case 12:
                    case 14: {
                        // Stepping below zero wraps to the last index: with 4 items, 0 becomes 3.
                        selected = --selected<0  ?  items.length - 1 : selected;
                        break;
                    }
                    case 4:
                    case 6:
                    case 16:
                    case 18: {
                        // Stepping past the last index wraps to 0: with 4 items, 3 becomes 0.
                        selected = ++selected >items.length - 1 ?  0 : selected;
                        break;
                    }
                    case 7:
                    // Unlike key 1, keys 7 and 15 return the plain index even in compact mode.
                    case 15: {
                        if(items.length == 0) return ACTION_NONE;
                        else
                            return selected;
                    }
                    default:
                        break;
                }
                }
                // Keeps the visible window on the selection after every key in these modes.
                scrollToIndex(selected);
                break;

            case MODE_TEXT:

                if(ready) {
                    switch (key) {
                        case 2:
                            return CANCEL;
                        default:
                            // Any key other than back advances the pager.
                            pager.scroll();
                            break;
                    }
                }
                break;
            case MODE_COMBAT:

                // Combat mode only reacts once the footer text box reports it is done.
                if(footerButton.isDone()) {
                    switch (key) {
                        case 1:
                        case 7:
                        case 15:     return ACTION_CONFIRM;
                        case 2:      return CANCEL;
                        default:
                            break;
                    }
                }

                break;
            case MODE_DESCRIPTION:
                if(ready) {
                    switch (key) {
                        case 1:
                        case 7:
                        case 15:     return ACTION_CONFIRM;
                        case 2:      return CANCEL;
                        default:
                            break;
                    }
                }

                break;
            default:

                // Handles MODE_CHOICE; unlike the list modes it does not guard against an empty
                // items array.
                if(ready) {
                switch (key) {
                    case 1:
                    case 7:
                    case 15:
                        return selected;
                    case 2:
                        return CANCEL;
                    case 3:
                    case 5:
                    case 12:
                    case 14: {
                        selected = --selected<0  ?  items.length - 1 : selected;
                        break;
                    }
                    case 4:
                    case 6:
                    case 16:
                    case 18: {
                        selected = ++selected >items.length - 1 ?  0 : selected;
                        break;
                    }
                    default:
                        break;
                }
                }
                break;
        }
        return ACTION_NONE;

    }

    /**
     * No range check, and the scroll window only follows on the next handled key.
     */
    protected final void setSelected(int selected) {
        this.selected = selected;
    }
    protected final int getSelected() {
        return selected;
    }

    /**
     * Cells sit on a 36-pixel pitch around the panel centre. The row index sets the x offset and
     * the column index the y offset, so cell [0][1] is drawn 36 pixels left of centre. Disabled
     * cells at [0][1], [1][0] and [1][2] get a fixed substitute sprite; other disabled cells are
     * not drawn.
     */
    private final void drawGrid(Graphics g) {
        int centerX = left + (width >> 1);
        int centerY = top + (height >> 1);

        for(int r = 0; r < cells.length; r++) {
            for(int c = 0; c < cells[r].length; c++) {
                if (cells[r][c] == null) continue;

                if (!enabled[r][c]) {
                    if(r == 0 && c == 1) {
                        sprites[33].paint(g, centerX + (r - 1) * 36, centerY + (c - 1) * 36);
                    } else if(r == 1 && c == 0) {
                        sprites[98].paint(g, centerX + (r - 1) * 36, centerY + (c - 1) * 36);
                    } else if(r == 1 && c == 2) {
                        sprites[99].paint(g, centerX + (r - 1) * 36, centerY + (c - 1) * 36);
                    }
                } else {
                    cells[r][c].paint(g, centerX + (r - 1) * 36, centerY + (c - 1) * 36);
                }

            }
        }

    }

    /**
     * Places the left slot at half the width of sprite 23 plus one, the middle slot at the screen
     * centre and the right slot mirrored from the right edge. Each y is the screen height minus 5
     * minus half that sprite's height, so a 20-pixel sprite on a 320-pixel screen is drawn at 305.
     * Slots holding -1 are skipped.
     */
    public static final void drawArrows(Graphics g, byte[] flags) {
        int[] xCoords = new int[flags.length];
        int xInset    = (sprites[23].width >> 1) + 1;

        if(flags[0]!=-1)
            xCoords[0] = xInset;
        if(flags[1]!=-1)
            xCoords[1] = GameCanvas.getWorld().width >> 1;
        if(flags[2]!=-1)
            xCoords[2] = GameCanvas.getWorld().width - xInset;

        for(int a = 0; a < flags.length; a++) {
            if(flags[a] != -1) {
                int lift = sprites[flags[a]].height >> 1;
                drawSprite(g, sprites[flags[a]], xCoords[a], GameCanvas.getWorld().height - 5 - lift, 0);
            }
        }

    }

    /**
     * Values are cast to byte, so sprite ids above 127 cannot be stored in a slot.
     */
    protected final void setArrows(int leftFlag, int middleFlag, int rightFlag) {
        this.arrowFlags[0] = (byte)leftFlag;
        this.arrowFlags[1] = (byte)middleFlag;
        this.arrowFlags[2] = (byte)rightFlag;
    }

    protected final void setIconId(int id) {
        this.iconId = id;
    }
    protected final void setTitle(String title) {
        this.title = title;
    }

    /**
     * The box is square, with each side half the screen width, and is centred on the screen;
     * handleKey ignores keys while it is showing.
     */
    protected final void showDialog(String text, boolean ticker) {
        int dlgW = GameCanvas.getWorld().width >> 1;
        int dlgH = GameCanvas.getWorld().width >> 1;
        int dlgX = (GameCanvas.getWorld().width - dlgW) >> 1;
        int dlgY = (GameCanvas.getWorld().height - dlgH) >> 1;
        this.dialog = new TextBox(text, dlgX, dlgY, dlgW, dlgH);
        this.dialog.startScroll((byte) 1);
        this.dialog.setTicker(ticker);
    }

    /**
     * The dialog is dropped on the frame where it reports done, and key handling resumes on the
     * next call.
     */
    private final void drawDialog(Graphics g) {
        if (dialog != null) {
            dialog.paint(g);
            if (dialog.isDone()) {
                dialog = null;
            }
        }
    }

    /**
     * Runs its body only once. On a 240 by 320 screen the fixed margins give innerWidth 160 and
     * innerHeight 248.
     */
    protected static final void loadSprites() {
        if (sprites != null) return;

        sprites = new MenuItem[141];
        for (int i=0 ; i<sprites.length ; i++) {
            sprites[i] = new MenuItem(i);
        }
        bodyHeight = GameCanvas.getWorld().height
                   - sprites[0].height - sprites[1].height;

        topMargin = 36;
        sideMargin = 40;
        innerWidth   = GameCanvas.getWorld().width  - sideMargin * 2;
        innerHeight  = GameCanvas.getWorld().height - topMargin * 2;
    }

    /**
     * Renders sprite 0 into an image of that sprite's own size, placing each copy at offsets of
     * half its width and height. drawTopBand reads this image, so this must run before any
     * background is drawn.
     */
    public static final void buildTopTile() {
        if (topTile != null) return;

        MenuItem sprite = sprites[0];
        topTile = Image.createImage(sprite.width, sprite.height);
        Graphics g  = topTile.getGraphics();
        int tileCnt = GameCanvas.getWorld().width / sprite.width + 1;
        for (int i = 0; i < tileCnt; i++)
            sprite.paint(g, i*sprite.width + (sprite.width >> 1), sprite.height >> 1);
    }

    /**
     * Same as buildTopTile but for sprite 1; drawBottomBand needs the result.
     */
    public static final void buildBottomTile() {
        if (bottomTile != null) return;

        MenuItem sprite = sprites[1];
        bottomTile = Image.createImage(sprite.width, sprite.height);
        Graphics g  = bottomTile.getGraphics();
        int tileCnt = GameCanvas.getWorld().width / sprite.width + 1;
        for (int i=0 ; i<tileCnt ; i++)
            sprite.paint(g, i*sprite.width + (sprite.width >> 1), sprite.height >> 1);
    }

    /**
     * Marks the panel ready at once and jumps the slide far ahead, so the next drawFrame is likely
     * to open fully.
     */
    protected final void startSlide() {
        slideOffset = 300;
        ready = true;
    }

    /**
     * Draws the background and a bar that grows by 15 pixels per call. It returns the visible
     * content height, which is startY minus 15 while sliding and bodyHeight minus 15 once open;
     * the field stores bodyHeight in the open case. With bodyHeight 280 the first call returns 15,
     * and the bar opens fully on the eighteenth call, when the offset reaches 255.
     */
    protected final int drawFrame(Graphics g) {
        drawBackground(g);

        final int topY = sprites[0].height;
        int startY     = slideOffset + 30;
        startY         = (startY > bodyHeight)  ?  bodyHeight  :  startY;

        drawBar(g, 0, topY, GameCanvas.getWorld().width, startY, bodyHeight);

        contentHeight = startY - 15;
        if (startY >= bodyHeight) {
            ready = true;
            contentHeight = bodyHeight;
            return bodyHeight - 15;
        }
        slideOffset += 15;
        return contentHeight;
    }

    /**
     * Fills the screen with a dark green and tiles both bands; both tile images must already
     * exist.
     */
    public static final void drawBackground(Graphics g) {
        g.setColor(27, 80, 0);
        g.fillRect(0, 0, GameCanvas.getWorld().width, GameCanvas.getWorld().height);
        drawTopBand(g);
        drawBottomBand(g);
    }

    /**
     * If every item fits, the usable height is areaH minus 2; otherwise room for the two
     * scroll-arrow sprites is taken off. firstRowY is the centre of the first row of the centred
     * block. With areaH 200, a 19-pixel row and 5 items: the pitch is 20, the usable height 198
     * gives 9 rows capped to 5, the block is 100 high, and firstRowY is startY plus 60.
     */
    private final void layoutRows(int startY, int areaH, int rowH) {
        this.rowHeight = rowH + 1;
        int adjustedH = (areaH / rowHeight >= items.length) ? areaH - 2 : areaH - ((1 + sprites[83].height) << 1);
        this.visibleRows = adjustedH / rowHeight;
        if (this.visibleRows > items.length) this.visibleRows = items.length;
        int blockH   = visibleRows * rowHeight;
        this.firstRowY = startY + ((areaH - blockH + rowHeight) >> 1);
    }

    /**
     * The dark panel runs from top and loses 60 pixels for the footer and 30 more for the header
     * when shown. Each visible row gets a filled box as tall as sprite 79, the selection bar if
     * selected, its text, and its icon at the left when icons exist.
     */
    private final void drawList(Graphics g, boolean showHeader) {
        drawBackground(g);

        int panelY = this.height - 60;
        if (showHeader) {
            panelY -= 30;
            drawHeaderBar(g, panelY);
        }

        drawDarkPanel(g, this.left, this.top, this.width, panelY);

        if (iconId != -1) {
            // x center of screen                    / y near top of screen
            drawSprite(g, sprites[iconId], GameCanvas.getWorld().width >> 1, 10 + (sprites[iconId].height >> 1), 0);
            String toDisplay = "";

            if(iconId == 81) {
                // Icons 81 and 82 take their caption from GameData.labels; any other icon gets an
                // empty caption.
                toDisplay = GameData.labels[GameData.fortySeventhSlot];
            } else if(iconId == 82) {
                toDisplay = GameData.labels[GameData.fortyEighthSlot];
            }
            MenuItem.drawCentered(g, 91, toDisplay, GameCanvas.getWorld().width >> 1, 10 + (sprites[iconId].height >> 1));
        }

        int centerX    = left + (width >> 1);
        int visible    = visibleRows;
        // Converts the stored row centre into the top edge of the first row.
        int firstY     = firstRowY - (rowHeight >> 1);
        int rowSpan    = rowHeight;
        boolean scroll = visibleRows < items.length;

        for (int i=0 ; i < visible ; i++) {
            int absoluteY   = firstY + i * rowSpan;
            int itemIndex   = i + scrollOffset;

            if (i == 0 && scroll) {
                drawArrow(g, centerX, absoluteY - (sprites[83].height >> 1), 0);
            }
            if (i == visible - 1 && scroll) {
                drawArrow(g, centerX, absoluteY + rowSpan + (sprites[84].height >> 1), 1);
            }

            int entryWidth = this.width - 20;
            g.setColor(1255751);
            g.fillRect(this.left + 10, absoluteY, entryWidth, sprites[79].height);
            g.setColor(1725342);
            g.drawRect(this.left + 10, absoluteY, entryWidth, sprites[79].height);
            g.drawRect(this.left + 10, absoluteY + 1, entryWidth, sprites[79].height);

            if (itemIndex == selected) {
                drawSelectionBar(g, this.left + 10, absoluteY, this.width - 20);
            }
            int textY = absoluteY + (sprites[79].height >> 1);
            int textX = centerX;
            if(icons != null) {
                // With icons, the text centre shifts right by the icon's full width to clear the
                // icon.
                textX = centerX + icons[itemIndex].width;
            }

            drawCenteredText(g, items[itemIndex], textX, textY + (lineHeight >> 1), Graphics.BOTTOM|Graphics.HCENTER, 808878);

            if(icons != null) {
                int iconX = this.left + 10 + (icons[itemIndex].width >> 1) + 5;
                drawSprite(g, icons[itemIndex], iconX, textY, 0);
            }
        }

        // The footer is only drawn when at least one row is visible.
        if (visible > 0 && this.footerButton != null)
            this.footerButton.paint(g);
    }

    /**
     * Moves the window one row at a time until logicalIndex lies in the range from scrollOffset to
     * scrollOffset plus visibleRows. With 4 visible rows, an offset of 0 and index 6, it stops at
     * offset 3. Does nothing for an empty list.
     */
    private final void scrollToIndex(int logicalIndex) {
        if (items.length <= 0) return;

        while (true) {
            if (logicalIndex < scrollOffset) {
                scrollOffset--;
                continue;
            } else if (logicalIndex < scrollOffset + visibleRows) {

                scrollOffset = Math.min(scrollOffset, items.length);
                scrollOffset = Math.max(0, scrollOffset);
                break;
            } else {
                scrollOffset++;
                continue;
            }
        }
    }

    /**
     * Draws the numbered entries inside the sliding frame, with scroll arrows one row above the
     * first row and one row below the last.
     */
    private final void drawWrapList(Graphics g) {

        saveClip(g);

        drawBackground(g);
        int contentHeight = drawFrame(g);
        g.setClip(0, sprites[0].height, GameCanvas.getWorld().width, contentHeight);

        int centerX = left + (width >> 1);
        int rowStep    = this.rowHeight;
        int count      = this.items.length;
        int base       = this.firstRowY;
        boolean scroll = this.visibleRows < items.length;

        for (int i=0 ; i < this.visibleRows ; i++) {
            int logicalIndex = scrollOffset + i;

            // Wraps an index that runs past either end by one list length, so with 5 items index 6
            // shows entry 2.
            if (logicalIndex < 0) {
                logicalIndex += count;
            }
            if (logicalIndex >= count) {
                logicalIndex -= count;
            }

            int yPos = base + i * rowStep;

            if (i == 0 && scroll) {
                drawArrow(g, centerX, yPos - rowStep, 0);
            }
            if (i == this.visibleRows - 1 && scroll) {
                drawArrow(g, centerX, yPos + rowStep, 1);
            }

            // Entries are numbered from 1: a label from GameData, a space, then the index plus
            // one.
            String entry = GameData.labels[GameData.twentyFifthSlot] + " " + (logicalIndex + 1);
            MenuItem.drawCentered(g, 90, entry, centerX, yPos);

            if (logicalIndex == selected) {
                // The two sprite-27 markers sit one full text width left and right of the centre.
                int textWidth = MenuItem.textWidthOf(90, entry);
                int leftX  = centerX - textWidth - 0;
                int rightX = centerX + textWidth + 0;
                sprites[27].paint(g, leftX, yPos);
                sprites[27].paint(g, rightX, yPos);
            }
        }

        restoreClip(g);
    }

    /**
     * Draws the title in red at topMargin. Several lines are drawn left-aligned at sideMargin; a
     * single line is centred in the inner area.
     */
    private final void drawDescription(Graphics g) {
        if (title != null) {
            g.setColor(16711680);
            BitmapFont.drawText(g, title, left + (width >> 1), topMargin, Graphics.TOP|Graphics.HCENTER, -1);
        }

        if(items != null) {

            if (items.length > 1)
                drawTextLinesAt(g, items, MenuPanel.sideMargin, MenuPanel.topMargin, MenuPanel.innerHeight);
            else
                drawTextLines  (g, items, MenuPanel.sideMargin, MenuPanel.topMargin, MenuPanel.innerWidth, MenuPanel.innerHeight);
        }
    }

    /**
     * Clips the pager to the part of the frame that is open so far, then resets the clip to the
     * whole screen.
     */
    private final void drawTextPane(Graphics g) {

        int contentHeight = drawFrame(g);
        g.setClip(0, sprites[0].height, GameCanvas.getWorld().width, contentHeight);

        pager.paint(g);

        g.setClip(0, 0, GameCanvas.getWorld().width, GameCanvas.getWorld().height);
    }

    /**
     * Sets the colour and draws with the caller's anchor; centring depends on the anchor passed.
     */
    private static void drawCenteredText(Graphics g, String title, int x, int y, int anchor, int color) {
        g.setColor(color);
        BitmapFont.drawText(g, title, x, y, anchor, -1);
    }

    /**
     * Icons are indexed by the unwrapped index, so scrollOffset plus visibleRows must stay within
     * icons.
     */
    private final void drawIconList(Graphics g) {
        int contentHeight = drawFrame(g);
        g.setClip(0, sprites[0].height, GameCanvas.getWorld().width, contentHeight);

        int centerX = left + (width >> 1);
        int base       = this.firstRowY;
        boolean scroll = this.visibleRows < items.length;

        for (int i=0 ; i < this.visibleRows ; i++) {

            int logicalIndex = scrollOffset + i;

            int yPos = base + i * this.rowHeight;

            if (i == 0 && scroll) {
                // The shift operator binds after the addition, so the offset is half of the arrow
                // height plus the row pitch: 10 and 30 give 20 pixels.
                drawArrow(g, centerX, yPos - (sprites[83].height + rowHeight >> 1), 0);
            }
            if (i == this.visibleRows - 1 && scroll) {
                drawArrow(g, centerX, yPos + (sprites[84].height + rowHeight >> 1), 1);
            }

            if (logicalIndex == selected) {
                // The markers sit one marker width beyond each side of the selected icon.
                sprites[27].paint(g, centerX - (icons[logicalIndex].width >> 1) - sprites[27].width, yPos);
                sprites[27].paint(g, centerX + (icons[logicalIndex].width >> 1) + sprites[27].width, yPos);
            }

            drawSprite(g, icons[logicalIndex], centerX, yPos, 0);
        }

        g.setClip(0, 0, GameCanvas.getWorld().width, GameCanvas.getWorld().height);
    }

    /**
     * Shows only the selected item, framed by angle marks at mid-height, with the title in yellow
     * 10 pixels below top.
     */
    private final void drawChoice(Graphics g) {
        int contentHeight = drawFrame(g);
        g.setClip(0, sprites[0].height, GameCanvas.getWorld().width, contentHeight);

        int index = selected;
        g.setColor(16776960);

        if (title != null)
            BitmapFont.drawText(g, title, left + (width >> 1), this.top + 10, Graphics.TOP | Graphics.HCENTER, -1);

        g.setColor(0);
        BitmapFont.drawText(g, "<  " + items[index] + "  >", left + (width >> 1), this.top + (height >> 1), Graphics.TOP | Graphics.HCENTER, -1);

        g.setClip(0, 0, GameCanvas.getWorld().width, GameCanvas.getWorld().height);
    }

    /**
     * Replaces the list, selects the first entry and chooses each row's icon from column 1 of
     * GameData.rowFlags: 0 and 2 map to sprite 102, 1 to 103, 3 to 105 and 4 to 106; any other
     * value leaves the icon null. It then refreshes the soft keys and redoes the layout with the
     * same formula as the first constructor.
     */
    protected final void setItems(String[] newItems, int[] ids) {
        this.items = newItems;
        this.itemIds = ids;
        this.selected = 0;

        this.icons = new MenuItem[itemIds.length];
        for(int i = 0; i < icons.length; i++) {

            if(GameData.rowFlags[ids[i]][1] == 3) {
                icons[i] = sprites[105];
            } else if(GameData.rowFlags[ids[i]][1] == 0) {
                icons[i] = sprites[102];
            } else if(GameData.rowFlags[ids[i]][1] == 1) {
                icons[i] = sprites[103];
            } else if(GameData.rowFlags[ids[i]][1] == 2) {
                icons[i] = sprites[102];
            } else if(GameData.rowFlags[ids[i]][1] == 4) {
                icons[i] = sprites[106];
            }
        }

        updateArrows();

        int headerHeight = 30;
        if(mode == MODE_NAVIGATION) {
            headerHeight = 0;
        }

        layoutRows(top, height - headerHeight - 60, sprites[79].height);
        scrollToIndex(selected);

        System.gc();
    }

    /**
     * Centres the block vertically and each line horizontally: with areaH 248, three 16-pixel
     * lines start at top plus 100. A block taller than the area starts above top.
     */
    public static final void drawTextLines(Graphics g, String[] lines, int left, int top, int availW, int areaH) {
        if (lines.length <= 0) return;

        int lineH    = GameCanvas.getWorld().lineHeight;
        int lineCount = lines.length;
        int startY   = top + ((areaH - lineCount * lineH) >> 1);

        for (int i=0 ; i<lineCount ; i++) {
            int lineW = BitmapFont.textWidth(lines[i]);
            int curX = left + ((availW - lineW) >> 1);
            g.setColor(0x00000000);
            BitmapFont.drawText(g, lines[i], curX, startY + i * lineH, 0, -1);
        }
    }

    /**
     * Same vertical centring as drawTextLines, but every line starts at left.
     */
    private static void drawTextLinesAt(Graphics g, String[] lines, int left, int top, int areaH) {
        if (lines.length <= 0) return;

        int lineH    = GameCanvas.getWorld().lineHeight;
        int lineCount = lines.length;
        int startY   = top + ((areaH - lineCount * lineH) >> 1);
        int curX = left;

        for (int i=0 ; i<lineCount ; i++) {
            g.setColor(0x00000000);
            BitmapFont.drawText(g, lines[i], curX, startY + i * lineH, 0, -1);
        }
    }

    /**
     * Keeps its own copy of the clip rather than the shared slot, so it does not disturb a pending
     * saveClip. It tiles sprite 138 across the bar with one extra tile, caps it with sprites 137
     * and 139, and centres the label in yellow.
     */
    public static final void drawTitleBar(Graphics g, String label, int startX, int startY, int barWidth) {
        int prevX = g.getClipX();
        int prevY = g.getClipY();
        int prevW = g.getClipWidth();
        int prevH = g.getClipHeight();

        final int BAR_HEIGHT = sprites[138].height;
        g.setClip(startX, startY, barWidth, BAR_HEIGHT);

        int tiles = barWidth / sprites[138].width + 1;
        for (int i=0 ; i<tiles ; i++) {
            drawSprite(g, sprites[138], startX + i*sprites[138].width, startY, 0);
        }

        drawSprite(g, sprites[137], startX, startY, 0);
        drawSprite(g, sprites[139], startX+barWidth, startY, 0);

        g.setColor(16776960);
        BitmapFont.drawText(g, label,
                startX + (barWidth >> 1),
                startY + (BAR_HEIGHT >> 1) - (GameCanvas.getWorld().lineHeight >> 1),
                Graphics.TOP|Graphics.HCENTER, -1);

        g.setClip(prevX, prevY, prevW, prevH);
    }

    /**
     * Direction 0 draws sprite 83, the one the lists place above the first row; 1 draws sprite 84,
     * placed below the last row; any other value draws nothing.
     */
    private static void drawArrow(Graphics g, int x, int y, int direction) {
        switch (direction) {
            case 0:
                drawSprite(g, sprites[83], x, y, 0);
                return;
            case 1:
                drawSprite(g, sprites[84], x, y, 0);
                break;
            default:
                break;
        }
    }

    /**
     * drawHorizontalTicks and drawVerticalTicks use this same slot, and drawFrame reaches the
     * latter through drawBar, so a restoreClip after drawFrame applies the clip those calls saved
     * last.
     */
    public static final void saveClip(Graphics g) {
        savedClipX      = g.getClipX();
        savedClipY      = g.getClipY();
        savedClipWidth  = g.getClipWidth();
        savedClipHeight = g.getClipHeight();
    }

    public static final void restoreClip(Graphics g) {
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * Rounds the quotient up when there is a remainder: 7 and 2 give 4, 8 and 2 give 4. A zero
     * divisor throws ArithmeticException.
     */
    public static final int divideCeil(int dividend, int divisor) {
        int quotient = dividend / divisor;
        if ((dividend % divisor) != 0) {
            quotient++;
        }
        return quotient;
    }

    /**
     * Frame built from sprites 42 to 49, with tick set 2 spread along the span between the left
     * and right corner widths.
     */
    public static final void drawPanel(Graphics g, int originX, int originY, int totalW, int totalH, int segmentTotal) {
        drawPanelFrame(g,
                sprites[42], sprites[43],
                sprites[44], sprites[45],
                sprites[46], sprites[47],
                sprites[48], sprites[49],
                originX, originY, totalW, totalH, 16316361);

        drawHorizontalTicks(g, 2,
            sprites[50], sprites[51],
            originX + sprites[42].width,
            originY, totalW - (sprites[42].width << 1),
            totalH, segmentTotal - (sprites[42].width << 1));
    }

    /**
     * Raises the height to at least the two corner heights together, then adds vertical ticks
     * between the top and bottom corners.
     */
    public static final void drawBar(Graphics g, int originX, int originY, int totalW, int totalH, int segmentTotal) {

        int h = totalH;
        h = Math.max(h, sprites[87].height + sprites[89].height);

        drawPanelFrame(g,
                sprites[87], sprites[88],
                sprites[89], sprites[90],
                sprites[91], sprites[92],
                sprites[93], sprites[94],
                originX, originY, totalW, h, 16316361);

        drawVerticalTicks(g, 2,
            sprites[95], sprites[96],
            originX, originY + sprites[87].height,
            totalW, h - (sprites[87].height << 1),
            segmentTotal - (sprites[87].height << 1));
    }

    /**
     * Same frame routine with sprites 70 to 77 and a darker fill colour.
     */
    private static void drawDarkPanel(Graphics g, int originX, int originY, int totalW, int totalH) {
        drawPanelFrame(g,
            sprites[70], sprites[71],
            sprites[72], sprites[73],
            sprites[74], sprites[75],
            sprites[76], sprites[77],
            originX, originY, totalW, totalH, 869775);
    }

    /**
     * Anchors each tile's bottom edge to the bottom of the screen and draws one tile more than
     * fits in the width.
     */
    public static final void drawBottomBand(Graphics g) {
        int tileW = bottomTile.getWidth();
        int tileCount = GameCanvas.getWorld().width / tileW + 1;
        for (int i=0 ; i<tileCount ; i++) {
            g.drawImage(bottomTile, i * tileW, GameCanvas.getWorld().height, Graphics.LEFT|Graphics.BOTTOM);
        }
    }

    /**
     * Tiles the top image from the top-left corner, one tile more than fits in the width.
     */
    public static final void drawTopBand(Graphics g) {
        int tileW = topTile.getWidth();
        int tileCount = GameCanvas.getWorld().width / tileW + 1;
        for (int i=0 ; i<tileCount ; i++) {
            g.drawImage(topTile, 0 + i * tileW, 0, 0);
        }
    }

    /* anchor: 0 top-left, 1 right edge, 2 bottom edge, 3 bottom-right, 4 horizontal centre, 5 bottom centre */
    public static final void drawSprite(Graphics g, MenuItem sprite, int originX, int originY, int anchor) {
        int drawX = originX;
        int drawY = originY;

        switch (anchor) {
            case 1:
                drawX -= sprite.width;
                break;
            case 2:
                drawY -= sprite.height;
                break;
            case 3:
                drawX -= sprite.width;
                drawY -= sprite.height;
                break;
            case 4:
                drawX -= (sprite.width >> 1);
                break;
            case 5:
                drawX -= (sprite.width >> 1);
                drawY -= sprite.height;
                break;
            default:
                break;
        }
        sprite.paint(g, drawX, drawY);
    }

    /**
     * The fill goes first so the edges cover its border; the four edges are tiled next, and the
     * corners last, under a clip set to the panel rectangle. The caller's clip is copied locally
     * and restored at the end, because drawTiledStrip leaves its own clip in place.
     */
    private static final void drawPanelFrame(Graphics g,
            MenuItem corner1, MenuItem corner2, MenuItem corner3, MenuItem corner4,
            MenuItem edge1,   MenuItem edge2,   MenuItem edge3,   MenuItem edge4,
            int originX, int originY, int totalW, int totalH, int fillColour) {

        int prevX = g.getClipX();
        int prevY = g.getClipY();
        int prevW = g.getClipWidth();
        int prevH = g.getClipHeight();

        g.setColor(fillColour);

        g.fillRect(
            originX + edge3.boundsX  + (edge3.width >> 1),
            originY + edge1.boundsY + (edge1.height >> 1),
            totalW  - (edge3.boundsX << 1) - edge3.width,
            totalH  - (edge1.boundsY + (corner3.height - edge2.boundsY - edge2.height)) - (edge1.height >> 1)
        );

        drawTiledStrip(g, edge1, originX + corner1.width, originY, totalW - (corner1.width + corner2.width), totalH, true);
        drawTiledStrip(g, edge2, originX + corner3.width, originY + totalH - corner3.height, totalW - (corner3.width + corner4.width), totalH, true);
        drawTiledStrip(g, edge3, originX, originY + corner1.height, totalW, totalH - (corner1.height + corner3.height), false);
        drawTiledStrip(g, edge4, originX + totalW, originY + corner2.height, totalW, totalH - (corner2.height + corner4.height), false);

        g.setClip(originX, originY, totalW, totalH);

        drawSprite(g, corner1, originX, originY, 0);
        drawSprite(g, corner2, originX + totalW, originY, 0);
        drawSprite(g, corner3, originX, originY + totalH, 2);
        drawSprite(g, corner4, originX + totalW, originY + totalH, 2);

        g.setClip(prevX, prevY, prevW, prevH);
    }

    /**
     * The tile count is rounded up: a 50-pixel strip of 16-pixel tiles uses 4 tiles, and the clip
     * trims the last one. A vertical strip is clipped across the full screen width, with totalH as
     * its length. The clip is left set on return.
     */
    private static final void drawTiledStrip(Graphics g, MenuItem tile, int originX, int originY, int totalLen, int totalH, boolean horizontal) {
        if (horizontal) {
            g.setClip(originX, originY, totalLen, totalH);
            int tileCount = totalLen / tile.width;

            if(totalLen % tile.width != 0) {
                tileCount ++;
            }

            if (tileCount > 0) {
                for (int i=0 ; i<tileCount ; i++) {
                    int drawX = originX + i*tile.width;
                    drawSprite(g, tile, drawX, originY, 0);
                }
            }
        } else {
            g.setClip(0, originY, GameCanvas.getWorld().width, totalH);
            int tileCount = totalH / tile.height;

            if(totalH % tile.height != 0) {
                tileCount ++;
            }

            if (tileCount > 0) {
                for (int i=0 ; i<tileCount ; i++) {
                    int drawY = originY + i*tile.height;
                    drawSprite(g, tile, originX, drawY, 0);
                }
            }
        }
    }

    /**
     * Centres the segment within the span and draws a tick only when it lies strictly inside the
     * span. With originX 10, totalLen 200 and segmentTotal 160 the segment starts at 30, so a 30
     * percent tick lands at 78. Long ticks are drawn extraH lower than short ones.
     */
    private static void drawHorizontalTicks(Graphics g, int mode, MenuItem shortSeg, MenuItem longSeg, int originX, int originY, int totalLen, int extraH, int segmentTotal) {
        saveClip(g);
        int segStart = originX + ((totalLen - segmentTotal) >> 1);
        int seg;
        for (int i=0 ; i<markerPercents[mode][0].length ; i++) {
            seg = segStart + segmentTotal * markerPercents[mode][0][i] / 100;
            if (seg - (shortSeg.width >> 1) > originX && seg + (shortSeg.width >> 1) < originX + totalLen) {
                drawSprite(g, shortSeg, seg, originY, 0);
            }
        }
        for (int j=0 ; j<markerPercents[mode][1].length ; j++) {
            seg = segStart + segmentTotal * markerPercents[mode][1][j] / 100;
            if (seg - (longSeg.width >> 1) > originX && seg + (longSeg.width >> 1) < originX + totalLen) {
                drawSprite(g, longSeg, seg, originY + extraH, 0);
            }
        }
        restoreClip(g);
    }

    /**
     * tickY runs down from originY by the percentage of segmentTotal, and a tick is skipped unless
     * its bottom lies above originY plus totalHeight. Long ticks are shifted right by tickSpacing,
     * which drawBar sets to the full bar width.
     */
    private static void drawVerticalTicks(Graphics g, int mode, MenuItem shortTick, MenuItem longTick, int originX, int originY, int tickSpacing, int totalHeight, int segmentTotal) {
        saveClip(g);
        int topY = originY;
        int tickY;
        for (int i=0 ; i<markerPercents[mode][0].length ; i++) {
            tickY = topY + segmentTotal * markerPercents[mode][0][i] / 100;
            if (tickY + shortTick.height < originY + totalHeight) {
                drawSprite(g, shortTick, originX, tickY, 0);
            }
        }
        for (int i=0 ; i<markerPercents[mode][1].length ; i++) {
            tickY = topY + segmentTotal * markerPercents[mode][1][i] / 100;
            if (tickY + longTick.height < originY + totalHeight) {
                drawSprite(g, longTick, originX + tickSpacing, tickY, 0);
            }
        }
        restoreClip(g);
    }

    /**
     * Tiles sprite 79 at least once, until the width drawn exceeds totalW, under a clip as tall as
     * sprite 78. Sprite 78 then caps the left end and sprite 80 the right end, right-anchored.
     */
    private static void drawSelectionBar(Graphics g, int originX, int originY, int totalW) {
        int prevX = g.getClipX();
        int prevY = g.getClipY();
        int prevW = g.getClipWidth();
        int prevH = g.getClipHeight();

        int h = sprites[78].height;

        g.setClip(originX, originY, totalW, h);

        int drawn = 0;
        int i = 0;
        do {
            int offsetX = i * sprites[79].width;
            sprites[79].paint(g, originX + offsetX, originY);
            drawn += sprites[79].width;
            i++;
        } while (drawn <= totalW);

        drawSprite(g, sprites[78], originX, originY, 0);
        drawSprite(g, sprites[80], originX + totalW, originY, 1);

        g.setClip(prevX, prevY, prevW, prevH);
    }

    /**
     * Draws a 30-pixel dark bar at top plus panelY, holding two GameData labels followed by
     * LevelEngine.skillPoints. The text is centred in yellow about the bar's middle, with sprite
     * 105 drawn 20 pixels left of where the text starts.
     */
    private void drawHeaderBar(Graphics g, int panelY) {

        int barY = top + panelY;
        drawDarkPanel(g, this.left, barY, this.width, 30);

        String line = "" + GameData.labels[GameData.twentyFirstSlot] + GameData.labels[GameData.thirtyFirstSlot] + LevelEngine.skillPoints;

        int centerX = this.left + (this.width >> 1);
        int yBase   = barY + 15;

        int textW = BitmapFont.textWidth(line);

        drawSprite(g, sprites[105], centerX - (textW>>1) - 20, yBase, 0);

        final int textYBase = yBase - (GameCanvas.getWorld().lineHeight >> 1);
        g.setColor(16776960);
        BitmapFont.drawText(g, line, centerX, textYBase,  Graphics.TOP|Graphics.HCENTER, -1);
    }

    /**
     * Value stored by the most recent drawFrame call.
     */
    protected final int getContentHeight() { return contentHeight; }

    /**
     * Returns -1 when items is null, so a missing list can be told apart from an empty one.
     */
    protected final int getItemCount() { return items == null ? -1 : items.length; }

    /**
     * A non-empty list fills all three soft-key slots; an empty one keeps only the right slot, 18.
     */
    protected final void updateArrows() {
        if(items.length > 0) {
            setArrows(17, 20, 18);
            return;
        }
        setArrows(-1, -1, 18);
    }
}
