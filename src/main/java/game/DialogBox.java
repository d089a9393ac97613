/*
 * Runs a scripted dialog over a text whose pages are split by '|' characters. paginate cuts out
 * one page and strips its inline markers into pageText, the speaker and colour state and a queue
 * of commands. nextPage then wraps that page into lines and moves through them linesPerPage lines
 * at a time. Each page has one of three modes, held in mode: plain text drawn by paintContent, a
 * queue of summon or kill commands stepped by stepCommand, or an effect played by a UnitSpawner.
 * update reads the keys and returns true once the last page is passed, while runScript forces
 * every remaining page and command through at once.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class DialogBox
{
    /**
     * Outer box bounds as given to the constructor; layoutBounds derives the content rectangle
     * below from them by the border sprite's size.
     */
    int left;
    int top;
    int width;
    int height;
    /**
     * Inner text area, inset from the outer box; the text, the arrow and the portrait are placed
     * against it, and contentWidth is the width lines are wrapped to.
     */
    int contentX;
    int contentHeight;
    int contentY;
    int contentWidth;
    
    // dialog box system
    private int pageIndex;
    /**
     * Whole script; '|' separates pages, and paginate reads the markers '#', '%', '&', '$', '@',
     * '*' and the '<...>' tags inside a page.
     */
    String text;
    /**
     * When set, drawn in red above the text, and it costs one line of linesPerPage.
     */
    private String title;
    /// <summary>
    /// The number of lines per page.
    /// </summary>
    private int linesPerPage;
    /// <summary>
    /// Per name index, whether the portrait is drawn at the right edge.
    /// </summary>
    private final static boolean[] portraitOnRight = new boolean[]{false, false, true, false, false, true, true, true, false, false, true, false, true};
    /**
     * Current page with its markers removed, or null once paginate runs past the last '|'.
     */
    protected String pageText;
    /**
     * Set by '#x' and '%x' and cleared only by '&' or the constructor, so a speaker and colour
     * carry over to later pages until reset.
     */
    private int nameIndex;
    private int colorIndex;
    private Indicator portrait;
    /**
     * Shared counter: paintContent bumps it to bob the arrow, while nextCommand and stepCommand
     * reset it and count it to time command phases.
     */
    private int frameCounter;
    private byte[] arrowIds;
    /**
     * 0 for plain text, 1 for a command queue, 2 for an effect; reset to 0 at the start of each
     * paginate call.
     */
    private int mode;
    // commands
    private Vector commandList;
    /**
     * Position of the next command in commandList; as a byte it can address entries 0 to 127.
     */
    private byte commandIndex;
    /**
     * Values of the command being stepped, in tile units: {type, x, y} for a summon or {x, y} for
     * a kill.
     */
    private int[] currentCommand;
    /**
     * 0 is a summon, 1 a kill, -1 does nothing.
     */
    private byte commandKind;
    /**
     * 0 while waiting, 1 when the action runs, 2 while waiting after it; see stepCommand.
     */
    private int commandPhase;

    protected TextBox panel;
    protected UnitSpawner effect;
    /**
     * Index in lines just past the current window; pageStart is the first line of the window being
     * drawn.
     */
    private int scrollOffset;
    private int pageStart;

    /**
     * Wrapped lines of pageText, rebuilt only when the previous ones are used up.
     */
    protected String[] lines;

    /**
     * A negative linesPerPage lets computeLinesPerPage derive the count from the content height.
     */
    public DialogBox(String text, int linesPerPage, int left, int top, int width, int height)
    {
        this(text, linesPerPage, left, top, width, height, null);
    }

    /**
     * Order matters: layout must build the panel and set contentWidth before nextPage wraps the
     * first page to that width.
     */
    public DialogBox(String text, int linesPerPage, int left, int top, int width, int height, String title)
    {
        this.text = text;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.linesPerPage = linesPerPage;
        this.title = title;
        this.pageIndex = 0;

        this.portrait = null;
        this.nameIndex = -1;
        this.colorIndex = -1;
        // Creates the three-byte cursor state before any paint, which paintArrows then draws every
        // frame.
        this.initArrows(true);

        this.layout();

        this.nextPage(1);
    }

    protected final void startPanelScroll(byte code)
    {
        this.panel.startScroll(code);
    }

    protected final void setPanelShown(byte code, boolean flag)
    {
        if(flag)
        {
            this.panel.restartScroll(code);
        }
        else
        {
            this.panel.finishScroll(code);
        }
    }

    /**
     * Moves only the panel, inset by the border sprite's full size on every side; the content
     * rectangle used for text keeps its old values.
     */
    protected final void setBounds(int x, int y, int w, int h)
    {
        int insetX = MenuPanel.sprites[42].width;
        int insetY = MenuPanel.sprites[42].height;
        this.panel.setBounds(x + insetX, y + insetY, w - (insetX * 2), h - (insetY * 2));
    }

    // Builds the text of the current page and collects its commands.
    private final void paginate(int delta)
    {
        // A delta of 1 moves forward and -1 moves back; any other value rebuilds the current page.
        if(delta == 1)
        {
            this.pageIndex++;
        }
        else if(delta == -1)
        {
            this.pageIndex--;
        }
        // pageIndex counts from 1, so page n begins after the (n-1)th '|'; for "A|B|C", page 2
        // skips one pipe and yields "B". An index below 1 is pulled back to page 1.
        int skip;
        if((skip = this.pageIndex - 1) < 0)
        {
            skip = 0;
            this.pageIndex = 1;
        }
        StringBuffer buffer = new StringBuffer();
        this.mode = 0;
        this.clearCommands();
        int length = this.text.length();
        char ch;
        int pipes = 0;
        int start = 0;
        if (skip > 0)
        {
            for(int i = 0; i < length; ++ i)
            {
                if ((ch = this.text.charAt(i)) == '|' && ++pipes == skip)
                {
                    start = i + 1;
                    break;
                }
                // Reached only when the wanted pipe does not exist, which marks the end of the
                // script with a null pageText.
                if (i >= (length - 1))
                {
                    this.pageText = null;
                    return;
                }
            }
        }
        // Every break below ends the page, and the text collected up to that point still becomes
        // pageText.
        label:
        {
            for(int pos = start; pos < length; pos++)
            {
                if ((ch = this.text.charAt(pos)) == '|') 
                {
                    break label;
                }
                // '#' followed by a lowercase letter picks the speaker counted from 'a', so '#c'
                // gives index 2, and shows the name and a colon between '[' and ']', which
                // drawLines paints red.
                if(ch == '#'
                    && (pos + 1) < this.text.length()
                    && this.text.charAt(pos + 1) >= 'a'
                    && this.text.charAt(pos + 1) <= 'z')
                { //Name tag
                    this.nameIndex = this.text.charAt(pos + 1) - 'a';
                    ++ pos;
                    buffer.append("[" + GameData.speakerNames[this.nameIndex] + ":]");
                    continue;
                }
                // '%' takes the next character as a colour index counted from 'a', so '%c' gives
                // 2.
                if(ch == '%')
                { //Color
                    this.colorIndex = this.text.charAt(pos + 1) - 'a';
                    ++ pos;
                    continue;
                }
                if(ch == '&')
                { //Reset
                    this.colorIndex = this.nameIndex = -1;
                    continue;
                }
                // '$' or '@' turns the rest of the page, up to the next '|', into commands: each
                // '<' met there is parsed as a tag of numbers and queued, then the first command
                // is loaded. Nothing after the marker is shown.
                if(ch == '$'
                    || ch == '@')
                { //Command queue block
                    this.mode = 1;
                    for(int scan = pos; scan < this.text.length(); ++scan)
                    {
                        char ch2;
                        if((ch2 = this.text.charAt(scan)) == 60)
                        {
                            this.addCommand(parseTagInts(this.text, scan));
                            continue;
                        }
                        if(ch2 != '|')
                        {
                            continue;
                        } 
                        break;
                    }
                    this.nextCommand();
                    break label;
                }
                // '*' followed by a digit loads that level into the shared effect, so '*3' loads
                // 3, and ends the page.
                if(ch == '*')
                { //Effect slot
                    this.mode = 2;
                    int digit;
                    if((pos + 1) < this.text.length() && (digit = this.text.charAt(pos + 1) - 48) >= 0 && digit < 10)
                    {
                        this.ensureEffect();
                        this.effect.loadLevel(digit);
                        break label;
                    }
                }
                //Text
                buffer.append(ch);
            }
        }
        this.pageText = buffer.toString();
        // A portrait is built only when a name is set and the color lies in 0..10; the name index
        // also selects the right-edge flag, so it must stay within portraitOnRight.
        if (this.nameIndex >= 0 && this.colorIndex >= 0 && this.colorIndex <= 10)
        {// Initialize portrait
            this.portrait = new Indicator(this.nameIndex, this.colorIndex, DialogBox.portraitOnRight[this.nameIndex]);
        }
        else
        {
            this.portrait = null;
        }
    }

    /**
     * The clip is saved first because the drawing steps change it, and it is restored on every
     * path out.
     */
    protected final void paint(Graphics graphics)
    {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Once created, the effect is drawn under every mode, not only mode 2.
        if(this.effect != null)
        {
            this.effect.paint(graphics);
        }
        
        switch(this.mode)
        {
        case 0:
            this.paintContent(graphics);
        break;
        case 1:
            switch(this.commandKind)
            {
            // A summon marks its target tile. Tiles are 16 pixels, so tile 3 gives 3*16 + 8 = 56,
            // the tile centre, minus the camera offset.
            case 0:
                int x1 = (this.currentCommand[1] << 4) + 8 - GameScreen.getStage().cameraX;
                int y1 = (this.currentCommand[2] << 4) + 8 - GameScreen.getStage().cameraY;
                MenuPanel.drawSprite(graphics, MenuPanel.sprites[101], x1, y1, 0);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                return;
            // A kill marks the tile at its x and y, which sit at indices 0 and 1 because a kill
            // carries no type.
            case 1:
                int x2 = (this.currentCommand[0] << 4) + 8 - GameScreen.getStage().cameraX;
                int y2 = (this.currentCommand[1] << 4) + 8 - GameScreen.getStage().cameraY;
                MenuPanel.drawSprite(graphics, MenuPanel.sprites[101], x2, y2, 0);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                return;
            }
        break;
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws the panel, the page text, the optional portrait at the top of the box and the bobbing
     * next-page arrow, then widens the clip to the whole world for the arrow indicators.
     */
    private final void paintContent(Graphics graphics)
    {
        this.panel.paint(graphics);
        int[] clip = this.panel.getClipBounds();
        boolean done = this.panel.isDone();
        if(this.portrait == null)
        { //Normal text
            graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
            this.paintText(graphics, this.contentX, this.contentY, this.contentWidth, this.contentHeight);
        }
        else
        { //Text with portrait
            // While the panel is not done, the clip keeps the panel's columns but spans the full
            // world height, so the portrait drawn at top, above the content area, is not cut off
            // vertically.
            if(!done)
            {
                graphics.setClip(clip[0], 0, clip[2], GameCanvas.getWorld().height);
            }
            this.paintText(graphics, this.contentX, this.contentY, this.contentWidth, this.contentHeight);
            // A right-hand portrait is placed so its right edge meets the right edge of the
            // content area.
            if(this.portrait.onRight)
            {
                this.portrait.paint(graphics, (this.contentX + this.contentWidth) - this.portrait.width, this.top);
            }
            else
            {
                this.portrait.paint(graphics, this.contentX, this.top);
            }
        }

        // The arrow moves by 2 pixels on alternate frames: an odd count raises it and an even
        // count leaves it in place.
        int bobY = 2;
        if((++this.frameCounter) % 2 == 0)
        {
            bobY = 0;
        }
        // Placed half a sprite in from the bottom-right corner of the content area.
        int arrowX = (this.contentX + this.contentWidth) - (MenuPanel.sprites[84].width >> 1);
        int arrowY = ((this.contentY + this.contentHeight) - bobY) - (MenuPanel.sprites[84].height >> 1);
        MenuPanel.drawSprite(graphics, MenuPanel.sprites[84], arrowX, arrowY, 0);
        graphics.setClip(0, 0, GameCanvas.getWorld().width, GameCanvas.getWorld().height);
        this.paintArrows(graphics);
    }

    /**
     * Returns true only when the dialog has run out of pages, either by advancing past the last
     * one or after runScript.
     */
    protected final boolean update()
    {
        switch(this.mode)
        {
        // In text mode, key code 4 or fire advances to the next window or page only once the panel
        // reports it is done; earlier presses are discarded.
        case 0:
            if(GameCanvas.getWorld().pressedKey == 4 || GameCanvas.getWorld().isFirePressed())
            {
                GameCanvas.getWorld().clearKeys();
                if(this.panel.isDone())
                {
                    return this.nextPage(1);
                }
            }
        break;
        // During an effect every key is discarded, and the dialog never finishes here.
        case 2:
            GameCanvas.getWorld().clearKeys();
            return false;
        }

        // Key code 1 is checked in modes 0 and 1 and skips ahead; runScript plays all remaining
        // pages and commands, so true is returned.
        if(GameCanvas.getWorld().pressedKey == 1)
        { //Skip the rest of the text and run any commands
            GameCanvas.getWorld().clearKeys();
            this.runScript();
            return true;
        }

        GameCanvas.getWorld().clearKeys();
        return false;
    }

    protected final void runScript()
    {
        // Each command that has not acted yet is forced straight to its action phase, so the wait
        // phases are skipped; the loop stops when nextPage reports no pages left.
        do
        {
            // Text and effect pages are passed over without being drawn or advancing the effect.
            if(this.mode == 1)
            { //Command
                do
                {
                    if(this.commandPhase == 0)
                        this.commandPhase = 1;
                    this.stepCommand();
                }
                while(!this.nextCommand());
            }
        }
        while(!this.nextPage(1));
    }

    /**
     * Moves the window by linesPerPage lines and loads a new page only when the current lines are
     * used up. With 7 lines and 3 per page, windows start at 0, 3 and 6, and the fourth call sees
     * 9 >= 7 and paginates. Returns true only when no page is left.
     */
    protected final boolean nextPage(int delta)
    {
        if(this.lines == null || this.scrollOffset >= this.lines.length)
        {
            this.scrollOffset = 0;
            this.paginate(delta);
            // Only a null page in text mode ends the dialog; command and effect pages are wrapped
            // like any other.
            if(this.pageText == null && this.mode == 0)
            {
                return true;
            }
            this.lines = TextPager.wrapText(this.pageText, GameCanvas.getWorld().font, this.contentWidth);
        }
        this.pageStart = this.scrollOffset;
        this.scrollOffset += this.linesPerPage;
        return false;
    }

    /**
     * The title, red and centred across the width, takes one line gap from the top, and drawLines
     * centres the window of lines from pageStart in the height that remains.
     */
    private void paintText(Graphics graphics, int x, int y, int width, int height)
    {
        int lineGap = GameCanvas.getWorld().lineHeight + 1;
        int textY = y;
        int availableHeight = height;
        if(this.title != null)
        {
            graphics.setColor(16711680);
            BitmapFont.drawText(graphics, this.title, x + (width >> 1), y, 0x11, -1);
            textY += lineGap;
            availableHeight -= lineGap;
        }
        graphics.setFont(GameCanvas.getWorld().font);
        int start = this.pageStart;
        int end = this.pageStart + this.linesPerPage;
        String[] pageLines = this.lines;
        GameCanvas.getWorld();
        TextPager.drawLines(graphics, pageLines, start, end, x, textY, width, availableHeight, lineGap);
    }

    /**
     * false removes the indicators so paintArrows draws nothing; true reuses or creates the
     * three-entry array and resets it.
     */
    void initArrows(boolean flag)
    {
        if(!flag)
        {
            this.arrowIds = null;
            return;
        }
        if(this.arrowIds == null)
        {
            this.arrowIds = new byte[3];
        }
        this.arrowIds[2] = -1;
        this.arrowIds[1] = -1;
        this.arrowIds[0] = 22;
    }

    private final void paintArrows(Graphics graphics)
    {
        if(this.arrowIds == null)
        {
            return;
        }
        MenuPanel.drawArrows(graphics, this.arrowIds);
    }

    /// <summary>
    /// Parses the comma-separated integers between '<' and '>'.
    /// </summary>
    /// <param name="text">The text to parse.</param>
    /// <param name="start">The index to start parsing.</param>
    /// <returns>The parsed values, or null if one of them is not a number.</returns>
    private static int[] parseTagInts(String text, int start)
    {
        // index stays 0 until the first '<', so anything before it is ignored; from "x<4,9>" the
        // result is {4, 9}.
        int index = 0;
        Vector vector = new Vector();
        StringBuffer buffer = new StringBuffer();
        for(int i = start; i < text.length(); i++)
        {
            char ch;
            if((ch = text.charAt(i)) == '<')
            {
                index = 1;
            }
            else
            if(ch == '>')
            {
                // Only ',' and '>' store the buffer, so a tag with no closing '>' loses its last
                // value.
                vector.addElement(buffer.toString());
                break;
            }
            else
            if(ch == ',')
            {
                vector.addElement(buffer.toString());
                buffer = new StringBuffer();
            }
            else
            if(index != 0)
            {
                buffer.append(ch);
            }
        }

        int[] values = new int[vector.size()];
        try
        {
            // Any value that is not a plain integer makes the whole tag null, for example an empty
            // value from "<>" or ",," or one with spaces.
            for(int i = 0; i < vector.size(); i++)
            {
                values[i] = Integer.parseInt((String)vector.elementAt(i));
            }

            return values;
        }
        catch(Exception ex)
        {
            System.out.println("Erro::: " + ex.toString());
        }
        return null;
    }

    /// <summary>
    /// Cycles to the next command in sequence.
    /// </summary>
    /// <returns>True if end of commands, false otherwise.</returns>
    protected final boolean nextCommand()
    {
        if(this.commandList == null)
        {
            return true;
        }
        int size = this.commandList.size();
        // Commands run in the order they were added; addCommand resets commandIndex to 0, so the
        // queue starts from its first entry.
        if(this.commandIndex >= size)
        {
            return true;
        }
        int[] cell;
        this.currentCommand = (int[]) this.commandList.elementAt(this.commandIndex);
        
        this.frameCounter = 0;
        this.commandIndex++;
        // The number of values decides the kind: three values are a summon {type, x, y}, two are a
        // kill {x, y}, and anything else is skipped as kind -1.
        if(this.currentCommand.length == 3)
        {// Summon
            this.commandKind = 0;
            // When no cell is found the command does nothing.
            if((cell = this.findFreeCell(this.currentCommand[1], this.currentCommand[2])) == null)
            {
                this.commandKind = -1;
            }
            else
            {
                // The free cell is written back into the stored array, so paint and stepCommand
                // use the shifted position.
                this.currentCommand[1] = cell[0];
                this.currentCommand[2] = cell[1];
            }
        }
        else
        if(this.currentCommand.length == 2)
        {// Kill
            this.commandKind = 1;
        }
        else
        {
            this.commandKind = -1;
        }
        
        this.commandPhase = 0;
        return false;
    }

    /**
     * Returns true when the current command or effect has finished. A command waits until the
     * counter passes 5 (on the sixth call), acts once on the next call, then waits six more calls
     * before returning true, 13 calls in all.
     */
    protected final boolean stepCommand()
    {
        switch(this.mode)
        {
        case 0:
            return false;
        case 1:
            switch(this.commandPhase)
            {
            case 0:
                if((++this.frameCounter) > 5)
                { //Initial phase of command
                    this.commandPhase = 1;
                }
            return false;
            case 1:
                if(this.commandKind == 0)
                { // Summon
                    int type = this.currentCommand[0];
                    int x = this.currentCommand[1];
                    int y = this.currentCommand[2];
                    GameScreen.getStage().createUnit(type, x, y);
                }
                else if(this.commandKind == 1)
                { // Kill
                    GameScreen.getStage().killUnitAt(this.currentCommand[0], this.currentCommand[1]);
                }
                this.frameCounter = 0;
                this.commandPhase = 2;
            return false;
            case 2:
                return (++this.frameCounter) > 5;
            default:
            return false;
            }
        // In effect mode, the effect's own advance decides when it is finished.
        case 2:
            if(this.effect != null)
            {
                return this.effect.advance();
            }
        }
        return false;
    }

    private void addCommand(int[] command)
    {
        if(this.commandList == null)
        {
            this.commandList = new Vector();
        }
        this.commandList.addElement(command);
        this.commandIndex = 0;
    }

    /**
     * Drops the queue but not commandIndex; addCommand resets the index when a new queue starts.
     */
    private void clearCommands()
    {
        this.commandList = null;
    }

    /**
     * Uses the target cell if the unit type in currentCommand[0] can stand there; otherwise it
     * searches up to two cells around it. A target outside the map falls to isWalkable's catch.
     */
    private final int[] findFreeCell(int x, int y)
    {
        if(isWalkable(this.currentCommand[0], x, y))
        {
            return new int[]{ x, y };
        }
        else
        {
            return this.searchFreeCell(x, y, 1);
        }
    }

    /// <summary>
    /// Searches a free cell, if possible, to allow the command creation.
    /// </summary>
    /// <param name="x">The x component of the cell.</param>
    /// <param name="y">The y component of the cell.</param>
    /// <param name="depth">How many rings of neighbouring cells are searched around in turn.</param>
    /// <returns>An array with x, y components, or null.</returns>
    private final int[] searchFreeCell(int x, int y, int depth)
    {
        // Each slot takes its offset from k / 3 and k % 3, each shifted by -1, so for (5, 5) the
        // slots are (4,4), (4,5), (4,6), (5,4), (5,5), (5,6), (6,4) and (6,5). The centre is tried
        // again, and (6,6) is not in the list.
        int[][] candidates = new int[8][2];
        for(int k = 0; k < 8; k++)
        {
            // 0, 0 -> 0
            // 0, 1 -> 1
            // 0, 2 -> 2
            // 1, 0 -> 3
            // 1, 1 -> 4
            // 1, 2 -> 5
            // 2, 0 -> 6
            // 2, 1 -> 7
            int dx = k / 3;
            int dy = k % 3;
            int nx = (x - 1 + dx);
            int ny = (y - 1 + dy);
            candidates[k][0] = nx;
            candidates[k][1] = ny;
            if(!GameScreen.getStage().isOutOfBounds(nx, ny) && isWalkable(this.currentCommand[0], nx, ny))
            {
                return new int[]{ nx, ny };
            }
        }
        
        // Search again around each of the neighbouring cells
        for(int k = 0; depth > 0 && k < 8; k++)
        {
            int[] found;
            // With depth 1, as findFreeCell passes, each neighbour is searched with depth 0, which
            // checks its own eight slots and recurses no further, so the reach is two cells.
            // Out-of-bounds neighbours are still used as centres.
            if((found = searchFreeCell(candidates[k][0], candidates[k][1], depth - 1)) != null)
            {
                return found;
            }
        }
        
        // No free cell found
        
        return null;
    }

    /// <summary>
    /// Checks if a certain cell is walkable.
    /// </summary>
    /// <param name="type">The unit type.</param>
    /// <param name="x">The x component of the cell.</param>
    /// <param name="y">The y component of the cell.</param>
    /// <returns>True if walkable, false otherwise.</returns>
    private static boolean isWalkable(int type, int x, int y)
    {
        try
        {
            BattleUnit unit;
            Decoration card;
            MoveState building;
            // Layer 2 holds units, layer 1 decorations and layer 0 buildings. A cast to the wrong
            // type also lands in the catch and counts as blocked.
            if((unit = ((BattleUnit)GameScreen.getStage().layers[2][x][y])) != null)
            { // Occupied by a unit
                return false;
            }
            if((card = (Decoration)GameScreen.getStage().layers[1][x][y]) != null)
            {
                // Decoration kind 22 makes the cell walkable at once, skipping the building check
                // below.
                if(card.kind == 22)
                {
                    return true;
                }
                if(GameData.tierStats[card.kind][4] == -1)
                { // Obstacle card
                    return false;
                }
            }
            if(GameScreen.getStage().layers[0][x][y] != null)
            { // Building
                // The building decides from entry 5 of the unit type's stats whether that unit may
                // enter.
                if(!(building = (MoveState)GameScreen.getStage().layers[0][x][y]).allows(GameData.unitStats[type][5]))
                { // Category not allowed
                    return false;
                }
            }
        }
        catch(Exception ex)
        { // Index out of bounds, the cell is not walkable
            return false;
        }
        return true;
    }

    /**
     * Creates the effect once and reuses it on later effect pages.
     */
    protected final void ensureEffect()
    {
        if(this.effect == null)
        {
            this.effect = new UnitSpawner();
        }
    }

    private void layout()
    {
        this.layoutBounds(this.left, this.top, this.width, this.height);
    }

    /**
     * The horizontal inset is the border sprite's width plus 2 and the vertical inset is its
     * height; with a 6x6 sprite, a box (0, 0, 100, 50) gets content (8, 6, 84, 38). A new panel is
     * created on each call, replacing any old one.
     */
    private void layoutBounds(int x, int y, int w, int h)
    {
        int inset = MenuPanel.sprites[42].width + 2;
        int insetY = MenuPanel.sprites[42].height;
        this.contentX = x + inset;
        this.contentWidth = w - (inset * 2);
        this.contentY = y + insetY;
        this.contentHeight = h - (insetY * 2);
        this.panel = new TextBox("", this.contentX, this.contentY, this.contentWidth, this.contentHeight);
        this.panel.startScroll((byte)255);
        this.panel.setAutoClose(false, 3);
        this.computeLinesPerPage();
    }

    /**
     * A negative count means the count is derived, so content height 60 with line height 12 gives
     * 60/12 - 2 = 3. A title then costs one line, whether the count was given or derived, and the
     * result is never below 1.
     */
    private final void computeLinesPerPage()
    {
        if(this.linesPerPage < 0)
        {
            this.linesPerPage = this.contentHeight / GameCanvas.getWorld().lineHeight - 2;
        }
        if(this.title != null)
        {
            this.linesPerPage--;
        }
        this.linesPerPage = Math.max(1, this.linesPerPage);
    }
}
