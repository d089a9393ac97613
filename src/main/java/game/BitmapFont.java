/*
 * Draws text in a fixed-width bitmap font cut from a sheet image, and provides a helper that draws
 * an image region clipped to the current clip rectangle. The static initializer slices the sheet
 * into one 7x12 glyph image for each charset character. drawText turns the caller's anchor into a
 * top-left position and hands off to drawGlyphs, which paints each known character 6 pixels after
 * the previous one. If the sheet fails to load, fontSheet stays null and drawGlyphs falls back to
 * Graphics.drawString.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BitmapFont
{
   private BitmapFont() {
   }
   
   /**
    * Glyph order in the sheet follows this string: the character at position i is glyph i.
    * Characters that are not in the string are not drawn.
    */
   public static String charset = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";
   public static Image fontSheet;
   /**
    * Sized from charset when the class initializes, with one slot per character.
    */
   public static Image[] glyphs = new Image[ charset.length() ];
   
   static {
      try {
         fontSheet = Image.createImage("/font.png");
         for(int i = 0; i < glyphs.length; ++i) {
            // Glyphs sit left to right in 7-pixel cells and wrap onto 12-pixel rows. For example,
            // with a 70-pixel-wide sheet, glyph 12 starts at x = 84 % 70 = 14 and y = (84 / 70) *
            // 12 = 12.
            int x = 7 * i % fontSheet.getWidth();
            int y = (7 * i / fontSheet.getWidth()) * 12;
            glyphs[i] = Image.createImage(fontSheet, x, y, 7, 12, Sprite.TRANS_NONE);
         }
      }
      catch( IOException ex ) {
         // On a load failure the stack trace is printed and fontSheet and the glyph slots stay
         // null.
         ex.printStackTrace();
      }
   }



   /**
    * Draws a width x height region of image at (localX, localY), with the clip narrowed to where
    * that box overlaps the current clip, then restores the original clip. Nothing is drawn if the
    * box lies wholly outside the clip. transform 0 to 3 selects none, mirror, mirror-rot180 or
    * rot180, and any other value draws nothing. Anchor 20 is TOP|LEFT.
    */
   public static final void drawClippedRegion( Graphics g, Image image, int localX, int localY, int srcX, int srcY, int width, int height, int transform ) {
      int clipLeft = g.getClipX();
      int clipTop = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      // The overlap test is strict, so a box that ends exactly at clipLeft counts as outside.
      if( localX + width > clipLeft && localX < clipLeft + clipWidth && localY + height > clipTop && localY < clipTop + clipHeight ) {
         int drawX = localX;
         int drawY = localY;
         if( drawX < clipLeft ) {
            drawX = clipLeft;
         }
         if( drawY < clipTop ) {
            drawY = clipTop;
         }
         // The width shrinks by however far the start was moved right. For example, localX=5,
         // width=10 and clipLeft=8 give drawX=8 and drawWidth=7.
         int drawWidth = localX + width - drawX;
         int drawHeight = localY + height - drawY;
         if( drawX + drawWidth > clipLeft + clipWidth ) {
            drawWidth = clipLeft + clipWidth - drawX;
         }
         if( drawY + drawHeight > clipTop + clipHeight ) {
            drawHeight = clipTop + clipHeight - drawY;
         }
         g.setClip( drawX, drawY, drawWidth, drawHeight );
         switch( transform ) {
            case 0:
               g.drawRegion( image, srcX, srcY, width, height, Sprite.TRANS_NONE, localX, localY, 20 );
               break;
            case 1:
               g.drawRegion( image, srcX, srcY, width, height, Sprite.TRANS_MIRROR, localX, localY, 20 );
               break;
            case 2:
               g.drawRegion( image, srcX, srcY, width, height, Sprite.TRANS_MIRROR_ROT180, localX, localY, 20 );
               break;
            case 3:
               g.drawRegion( image, srcX, srcY, width, height, Sprite.TRANS_ROT180, localX, localY, 20 );
               break;
         }
         g.setClip( clipLeft, clipTop, clipWidth, clipHeight );
      }
   }
   
   /**
    * Each character counts as 6 pixels, the same advance drawGlyphs uses, while each glyph image
    * is 7 wide. null returns 0.
    */
   public static int textWidth(String text) {
      if(text == null || text == "") return 0;
      else                           return text.length() * 6;
   }

   private static int lineHeight() {
      return 12;
   }

   /**
    * Converts the anchor to a top-left position. HCENTER shifts x left by half the width and RIGHT
    * by the full width. VCENTER shifts y up by 6 and BOTTOM by 12. The masks do not include
    * BASELINE, so a BASELINE anchor leaves y unchanged here.
    */
   public static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
      switch(anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) {
      case Graphics.HCENTER:
         x -= textWidth(text) / 2;
         break;
      case Graphics.RIGHT:
         x -= textWidth(text);
         break;
      }
      switch(anchor & (Graphics.VCENTER | Graphics.TOP | Graphics.BOTTOM)) {
      case Graphics.VCENTER:
         y -= lineHeight() / 2;
         break;
      case Graphics.BOTTOM:
         y -= lineHeight();
         break;
      }
      // TOP|LEFT is passed so that drawGlyphs applies no second anchor shift.
      drawGlyphs(g, text, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Applies its own anchor offsets, adding BASELINE as 10 pixels up, then draws the character at
    * index i at x + i*6. A character missing from charset still uses up its 6-pixel cell, so it
    * leaves a gap.
    */
   private static int drawGlyphs(Graphics g, String text, int x, int y, int anchor) {
      if(fontSheet == null) {
         g.drawString(text, x, y, anchor);
      } else {
         String chars = text;
         if((anchor & Graphics.RIGHT) > 0) {
            x -= text.length() * 6;
         } else if((anchor & Graphics.HCENTER) > 0) {
            x -= (text.length() * 6) / 2;
         }
         if((anchor & Graphics.BOTTOM) > 0) {
            y -= 12;
         } else if((anchor & Graphics.VCENTER) > 0) {
            y -= 6;
         } else if((anchor & Graphics.BASELINE) > 0) {
            y -= 10;
         }

         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();

         char[] ca = chars.toCharArray();
         for(int i = 0; i < ca.length; ++i) {
            // indexOf gives -1 for characters outside charset.
            int index = charset.indexOf(ca[i]);

            if(index != -1) {
               int dx = x + i * 6;
               int dy = y;

               // The empty branches skip any glyph whose 7x12 cell lies fully outside the clip, or
               // whose row starts 12 or more pixels above the clip top or at or below its bottom.
               if(((dx + 7) < clipX) || ((dy + 12) < clipY) || (dx > (clipX + clipWidth)) || (dy > (clipY + clipHeight))) {
               } else if(y <= clipY - 12 || y >= clipY + clipHeight) {
               } else {
                  g.drawImage(glyphs[index], x + i * 6, y, 20);
               }
            }
         }

         // Sets the clip back to the values read before the loop.
         g.setClip(clipX, clipY, clipWidth, clipHeight);
      }
      return 0;
   }
}
