/*
 * Keeps a map cursor in tile coordinates, moves it one tile per advance call according to the held
 * key, and draws bobbing edge arrows toward directions the view can still scroll. advance moves
 * the cursor; updateVisibility then clamps it to the map, recenters the stage camera on it and
 * recomputes edgeVisible. draw only reads edgeVisible and frame, so the arrows show the camera
 * state from the last move. drawGrid is a separate static helper that draws cell lines.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class MapCursor
{
   /**
    * Arrow indices 0 to 3 are drawn at the top, bottom, left and right, matching edgeVisible. They
    * come from MenuPanel.sprites entries 83 to 86, so that table must be filled before
    * construction. edgeVisible starts all false, so no arrow shows until the first move.
    */
   public MapCursor(int x, int y)
   {
      this.x = x;
      this.y = y;
      arrows = new MenuItem[4];
      arrows[0] = MenuPanel.sprites[83];
      arrows[1] = MenuPanel.sprites[84];
      arrows[2] = MenuPanel.sprites[85];
      arrows[3] = MenuPanel.sprites[86];
      edgeVisible = new boolean[4];
   }
   
   /**
    * frame advances on every call, which drives the bob. Only key codes 3/12, 4/18, 5/14 and 6/16
    * move the cursor; any other value returns without updating visibility.
    */
   final void advance()
   {
      frame += 1;
      switch(GameCanvas.getWorld().heldKey) {
         case 3:
         case 12:
            y -= 1;
            updateVisibility();
            return;
         case 4:
         case 18:
            y += 1;
            updateVisibility();
            return;
         case 5:
         case 14:
            x -= 1;
            updateVisibility();
            return;
         case 6:
         case 16:
            x += 1;
            updateVisibility();
            return;
         default:
            return;
      }
   }

   private final void updateVisibility()
   {
         LevelEngine level = GameScreen.getStage();

         // Clamps to the map. For example, with mapCols=20, x=-1 becomes 0 and x=20 becomes 19.
         x = Math.max(0, x);
         x = Math.min(x, level.mapCols - 1);
         y = Math.max(0, y);
         y = Math.min(y, level.mapRows - 1);

         // Tiles are 16 pixels, so the camera centers on the cursor's pixel position.
         level.centerOn(x * 16, y * 16);

         for(int n = 0; n < 4; n++)
             edgeVisible[n] = false;

         // An arrow is shown when the scroll position plus the view size leaves more map beyond
         // that edge.
         int scrollX = level.cameraX + level.leftMargin;
         int scrollY = level.cameraY + level.topMargin;

         if(scrollX + level.viewportWidth < level.mapPixelWidth)
             edgeVisible[3] = true;
         if(scrollX > 0)
             edgeVisible[2] = true;
         if(scrollY > 0)
             edgeVisible[0] = true;
         if(scrollY + level.mapAreaHeight < level.mapPixelHeight)
             edgeVisible[1] = true;
   }

   protected final void draw(Graphics g)
   {
      // Even frames shift each arrow 2 pixels outward, away from the screen centre, so the arrows
      // pulse on every advance.
      int bobOffset = (frame % 2 == 0) ? 2 : 0;
      
      for(int i = arrows.length-1; i >= 0; i--) {
         if(edgeVisible[i]) {
            int w = arrows[i].width;
            int h = arrows[i].height;
            
            int dx, dy;
            if(i == 0) {
               // The top arrow is centred using the stage's viewWidth; the other arrows use the
               // world's width and height.
               dx = GameScreen.getStage().viewWidth >> 1;
               dy = MenuPanel.getTopPadding() + h - bobOffset;
            } else if(i == 1) {
               dx = GameCanvas.getWorld().width >> 1;
               // This keeps the bottom arrow above the bottom band.
               dy = GameCanvas.getWorld().height - MenuPanel.getBottomPadding() - h + bobOffset;
            } else if(i == 2) {
               dx = w - bobOffset;
               dy = GameCanvas.getWorld().height >> 1;
            } else {
               dx = GameCanvas.getWorld().width - w + bobOffset;
               dy = GameCanvas.getWorld().height >> 1;
            }
            
            MenuPanel.drawSprite(g, arrows[i], dx, dy, 0);
         }
      }
   }

   /**
    * Draws endX+1 vertical and endY+1 horizontal lines, spaced one cell apart from (ox, oy). For
    * example, width 64 with cellW 16 draws lines at x offsets 0, 16, 32, 48 and 64. A cellW or
    * cellH of 0 throws ArithmeticException.
    */
   protected static final void drawGrid(Graphics g, int ox, int oy, int cellW, int cellH, int width, int height)
   {
      int startX = 0;
      int endX = width/cellW;
      
      int startY = 0;
      int endY = height/cellH;
      g.setColor(0x0575F5FF);
      
      // Horizontal lines span the full width even when it is not a whole number of cells.
      int dimX = ox + width;
      
      for(int i = startX; i <= endX; i++) {
         g.drawLine(ox + (cellW*i), oy, ox + (cellW*i), oy + height);  
      }
      
      for(int i = startY; i <= endY; i++) {
         g.drawLine(ox, oy + (cellH*i), dimX, oy + (cellH*i));  
      }
   }

   /**
    * x and y are tile coordinates, and frame counts advance calls.
    */
   int x, y, frame = 0;
   MenuItem[] arrows;
   boolean[] edgeVisible;
}
