/*
 * Lays a text out as wrapped lines and shows a window of them with up and down arrows, either a
 * page at a time or, after disablePaging, one line at a time. The constructor wraps the text to
 * the width, works out how many 14-pixel rows fit the height and from that the page count. paint
 * draws the window through the static drawLines, and scroll, pageDown and pageUp move it. wrapText
 * and drawLines also work on their own for any line array: '~' centres a line, '[' and ']' switch
 * to red and back, and '^' or a newline forces a break.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPager
{
    /**
     * Equal to ceil(totalLines / linesPerPage), and 0 when the text has no lines.
     */
    private int pageCount;
    private int totalLines;
    /**
     * Page index used in paging mode; firstLine is the first line drawn, derived from topLine in
     * paging mode and moved directly in free mode.
     */
    private int topLine;
    private int x;
    private int y;
    private int firstLine;
    private int linesPerPage;
    private Font font;
    private int width;
    /**
     * Pixel distance between rows, fixed at 14 by the constructor and used both to size pages and
     * to draw them.
     */
    private int rowSpacing;
    private String[] lines;
    private int height;
    private boolean pagingMode;
    /// <summary>
    /// Characters considered as break points.
    /// </summary>
    private static final char[] punctuation = new char[]{',', 46, '?', '!', ' ', ';', '\uff0c', '\u3002', '\uff1f', '\uff01', '\uff1b', '\u3001'};

    /**
     * These show an arrow even when there is nothing more in that direction.
     */
    private boolean forceUpArrow;
    private boolean forceDownArrow;

    /**
     * setText must run before the line counts, since totalLines and pageCount come from the
     * wrapped lines.
     */
    public TextPager(String text, int x, int y, int width, int height, Font font)
    {
        this.font = font;
        this.rowSpacing = 14;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.setText(text);
        this.linesPerPage = this.computeVisibleLines();
        this.totalLines = this.lines.length;
        this.pageCount = TextPager.ceilDiv(this.totalLines, this.linesPerPage);
        this.topLine = 0;
        this.pagingMode = true;
    }

    /**
     * textY is where a page of linesPerPage rows would start when centred in the height, so height
     * 100 with 5 rows of 14 gives y + 15. Only the arrows use it; drawLines centres the rows
     * itself in the same way.
     */
    protected final void paint(Graphics graphics)
    {
        graphics.setColor(0);
        int textY = this.y + (((this.height - (this.linesPerPage * this.rowSpacing))) / 2);
        boolean showUp = true;
        boolean showDown = true;
        if(this.pagingMode)
        {
            // In paging mode the first line shown is page times lines per page; in free mode
            // firstLine moves on its own.
            this.firstLine = this.topLine * this.linesPerPage;
            if(this.topLine >= (this.pageCount - 1))
            {
                showDown = false;
            }
            if(this.topLine <= 0)
            {
                showUp = false;
            }
        }
        else
        {
            // In free mode, the down arrow shows while lines remain below the window and the up
            // arrow while firstLine is past 0.
            if((this.firstLine + this.linesPerPage) >= this.totalLines)
            {
                showDown = false;
            }
            if(this.firstLine <= 0)
            {
                showUp = false;
            }
        }
        TextPager.drawLines(graphics, this.lines, this.firstLine, this.firstLine + this.linesPerPage, this.x, this.y, this.width, this.height, this.rowSpacing);
        if(showDown || this.forceDownArrow)
        {
            // The down arrow sits below the last row by half its own height plus a line height;
            // the up arrow sits half its height plus 2 pixels above the first row.
            MenuPanel.drawSprite(graphics, MenuPanel.sprites[84], this.x + (this.width >> 1), (textY + ((this.linesPerPage - 1) * this.rowSpacing)) + (MenuPanel.sprites[84].height >> 1) + GameCanvas.getWorld().lineHeight, 0);
        }
        if(showUp || this.forceUpArrow)
        {
            MenuPanel.drawSprite(graphics, MenuPanel.sprites[83], this.x + (this.width >> 1), (textY - (MenuPanel.sprites[83].height >> 1)) - 2, 0);
        }
    }

    /**
     * Draws lines[first] up to lines[last - 1], stopping early at the end of the array. The rows
     * are lineHeight apart, and the block is centred as if all last - first rows were present, so
     * a short last page starts at the same top.
     */
    public static final void drawLines(Graphics graphics, String[] lines, int first, int last, int x, int y, int width, int height, int lineHeight)
    {
        int lineX = 0;
        int rowY = y + (((height - (last - first) * lineHeight)) >> 1);
        graphics.setColor(0);
        for(int line = first; line < last; ++line)
        {
            int idx = line;
            if(line >= lines.length)
            {
                return;
            }
            String str;
            int length;
            // An empty line draws nothing but still takes its row.
            if((length = (str = lines[idx]).length()) > 0)
            {
                lineX = x;
                // A leading '~' is dropped and centres the line: width 100 and a 60-pixel text
                // holding two 3-pixel markers give x + (100 - 60 + 6) / 2 = x + 23.
                if(str.charAt(0) == '~')
                {
                    str = str.substring(1, length);
                    length = str.length();
                    // The colour markers take no width, so they are left out of the measure.
                    int markers = 0;
                    for(int ci = 0; ci < length; ++ci)
                        if(str.charAt(ci) == '[' || str.charAt(ci) == ']') markers++;
                    lineX = x + ((width - BitmapFont.textWidth(str) + BitmapFont.textWidth("[") * markers) >> 1);
                }

                char ch;
                for(int ci = 0; ci < length; ++ci)
                { // '[' starts red text, ']' returns to black
                    // The colour is set to black only once per call, so an open '[' keeps later
                    // lines red until a ']'.
                    if((ch = str.charAt(ci)) == '[')
                    {
                        graphics.setColor(16711680);
                    }
                    else
                    if(ch == ']')
                    {
                        graphics.setColor(0);
                    }
                    else
                    {
                        BitmapFont.drawText(graphics, new StringBuffer().append(ch).append("").toString(), lineX, rowY, 0, -1);
                        lineX += BitmapFont.textWidth(new StringBuffer().append(ch).append("").toString());
                    }
                }
            }
            rowY += lineHeight;
        }
    }

    /**
     * Key code 4 moves forward and 3 moves back. Both topLine and firstLine move so either mode
     * sees the step, and each is then clamped. When the text is shorter than one window,
     * totalLines - linesPerPage is negative, and the final max keeps firstLine at 0.
     */
    protected final void scroll()
    {
        if(GameCanvas.getWorld().pressedKey == 4)
        {
            this.topLine++;
            this.firstLine++;
        }
        else
        if(GameCanvas.getWorld().pressedKey == 3)
        {
            this.topLine--;
            this.firstLine--;
        }
        this.topLine = Math.min(this.topLine, this.pageCount - 1);
        this.topLine = Math.max(this.topLine, 0);
        this.firstLine = Math.min(this.firstLine, this.totalLines - this.linesPerPage);
        this.firstLine = Math.max(this.firstLine, 0);
    }

    /// <summary>
    /// Goes to the next page.
    /// </summary>
    /// <returns>True if this is the end of the text.</returns>
    protected final boolean pageDown()
    {
        this.topLine++;
        // Moving past the last page leaves topLine on it and reports the end; the outer max keeps
        // it at 0 when pageCount is 0.
        if(this.topLine > (this.pageCount - 1))
        {
            this.topLine = Math.max(Math.min(this.topLine, this.pageCount - 1), 0);
            return true;
        }
        return false;
    }

    /// <summary>
    /// Goes to the previous page.
    /// </summary>
    /// <returns>True if this is the beginning of the text.</returns>
    protected final boolean pageUp()
    {
        this.topLine--;
        if(this.topLine < 0)
        {
            this.topLine = Math.max(this.topLine, 0);
            return true;
        }
        return false;
    }

    private final void setText(String text)
    {
        this.lines = TextPager.wrapText(text, this.font, this.width);
    }

    /**
     * Height 100 with 14-pixel rows gives 100 % 14 = 2, so 7 - 1 = 6, then one less gives 5;
     * height 98 divides exactly, giving 7 - 2 - 1 = 4. The result is never below 1, which keeps
     * ceilDiv from dividing by zero.
     */
    private final int computeVisibleLines()
    {
        int visible;
        if((this.height % this.rowSpacing) == 0)
        {
            visible = (this.height / this.rowSpacing) - 2;
        }
        else
        {
            visible = (this.height / this.rowSpacing) - 1;
        }
        visible--;
        return Math.max(1, visible);
    }

    /// <summary>
    /// Divides two integers and rounds up the result.
    /// </summary>
    /// <param name="dividend">The number to be divided.</param>
    /// <param name="divisor">The number used to divide.</param>
    /// <returns>The result of the division, rounded up.</returns>
    private static int ceilDiv(int dividend, int divisor)
    {
        // 10 and 3 give 4; 9 and 3 give 3.
        if((dividend % divisor) == 0)
        {
            return dividend / divisor;
        }
        return (dividend / divisor) + 1;
    }

    /// <summary>
    /// Takes string with breakline using \n and ensures it fits on a
    /// certain width.
    /// </summary>
    /// <param name="text">A string.</param>
    /// <param name="font">The font.</param>
    /// <param name="width">The maximum width.</param>
    /// <returns>An array containing the lines.</returns>
    public static final String[] wrapText(String text, Font font, int width)
    {
        // The font is not used; splitLines measures widths with BitmapFont.
        return TextPager.splitLines(text, width);
    }

    /// <summary>
    /// Creates an array of substrings, dividing the text within a certain width.
    /// </summary>
    /// <param name="text">A string.</param>
    /// <param name="width">The maximum width</param>
    /// <returns>An array containing the lines.</returns>
    private static final String[] splitLines(String text, int width)
    {
        // Builds each line in buffer with its running width, measuring one character at a time.
        int lineWidth = 0;
        char ch;
        Vector vector = new Vector();
        StringBuffer buffer = new StringBuffer();
        for(int pos = 0; pos < text.length(); pos++)
        {
            ch = text.charAt(pos);
            int charWidth = BitmapFont.textWidth(new StringBuffer().append(ch).append("").toString());
            // Marker characters take no width; '~' and the colour brackets stay in the line for
            // drawLines to read.
            if(ch == '[' || ch == ']' || ch == '~' || ch == '\n')
            {
                charWidth = 0;
            }
            // '^' and a newline end the line and are not kept, so "^^" yields an empty line.
            if(ch == '^' || ch == '\n')
            {
                vector.addElement(buffer.toString());
                buffer = new StringBuffer();
                lineWidth = 0;
            }
            else
            if((lineWidth += charWidth) < width)
            {
                // A character is kept while the running width stays strictly below the limit; the
                // character that reaches the limit causes a break.
                buffer.append(ch);
            }
            else
            {
                boolean point = false;
                char prev = text.charAt(pos - 1);
                // A space that overflows ends the line and is dropped.
                if(ch == ' ')
                {
                    vector.addElement(buffer.toString());
                    buffer = new StringBuffer();
                    lineWidth = 0;
                }
                else
                if(!TextPager.isBreakChar(prev))
                {
                    // When the overflow falls inside a word, the line is cut back to the last
                    // space or punctuation in it, and pos is rewound so the loop resumes just
                    // after the cut. With 6-pixel characters and width 30, "ab cdef" overflows at
                    // 'd', rewinds to the space and gives "ab" then "cdef".
                    boolean ok = false;
                    int idx = buffer.length() - 1;
                    while(idx >= 0)
                    {
                        char prevCh;
                        if((prevCh = buffer.charAt(idx)) == ' ')
                        {
                            ok = true;
                            pos -= buffer.length() - idx;
                            buffer.delete(idx, buffer.length());
                            vector.addElement(buffer.toString());
                            buffer = new StringBuffer();
                            lineWidth = 0;
                            break;
                        }
                        else
                        if(TextPager.isBreakChar(prevCh))
                        {
                            // Punctuation stays at the end of its line, and only what follows it
                            // carries over.
                            pos -= buffer.length() - idx;
                            buffer.delete(idx + 1, buffer.length());
                            vector.addElement(buffer.toString());
                            buffer = new StringBuffer();
                            lineWidth = 0;
                            ok = true;
                            break;
                        }
                        else
                        {
                            idx--;
                            continue;
                        }
                    }
                    
                    // A word with no break point in the line is split with a hyphen, and the
                    // overflowing character starts the next line with its width already counted.
                    if(!ok)
                    {
                        buffer.append('-');
                        vector.addElement(buffer.toString());
                        buffer = new StringBuffer();
                        lineWidth = charWidth;
                        point = true;
                    }
                }
                else
                {
                    // After a break character, the overflowing character simply starts a new line.
                    vector.addElement(buffer.toString());
                    buffer = new StringBuffer();
                    lineWidth = charWidth;
                    point = true;
                }
                if(point)
                {
                    buffer.append(ch);
                }
            }
        }
        // The last partial line is kept, and empty text yields an empty array.
        if(buffer.length() > 0)
        {
            vector.addElement(buffer.toString());
        }
        String[] result = new String[vector.size()];
        for(int k = 0; k < result.length; k++)
        {
            result[k] = (String)vector.elementAt(k);
        }
        return result;
    }

    /// <summary>
    /// Checks if a character is considered a break point.
    /// </summary>
    /// <param name="c">Character to check.</param>
    /// <returns>True if it is a break point, false otherwise.</returns>
    private static final boolean isBreakChar(char c)
    {
        int idx;
        // The table holds ASCII marks, the space and full-width punctuation.
        for(idx = TextPager.punctuation.length - 1; idx >= 0; idx--)
        {
            if(c == TextPager.punctuation[idx])
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Switches paint to free line-by-line scrolling; nothing shown turns paging back on.
     */
    protected final void disablePaging()
    {
        this.pagingMode = false;
    }

    /**
     * Forces the up arrow on regardless of position.
     */
    protected final void setUpArrow(boolean forceUp)
    {
        this.forceUpArrow = forceUp;
    }

    protected final void setDownArrow(boolean forceDown)
    {
        this.forceDownArrow = forceDown;
    }
}
