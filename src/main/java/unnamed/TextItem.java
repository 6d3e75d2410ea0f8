/*
 * A block of text, wrapped once at construction, whose layout height is the line count times the
 * font height plus top and bottom padding. paint draws the lines at the item's anchor. The press
 * handler turns vertical pointer movement relative to lastPointerY into UP and DOWN actions on the
 * current screen, while a drag only seeds lastPointerY; all other input is ignored.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class TextItem extends ImageGrid {
   private String text;
   private Font font;
   private int lineHeight;
   private String[] lines;
   public int textColor = 0;

   public final int getLayoutHeight() {
      return this.height + this.paddingTop + this.paddingBottom;
   }

   public final boolean isVisible() {
      return false;
   }

   public final boolean onPointerReleased(int x, int y) {
      return false;
   }

   public final boolean onKeyReleased(int key, int message) {
      return false;
   }

   public final boolean onPointerDragged(int x, int y) {
      // Records the first pointer y only once, while lastPointerY is still 0.
      if(this.lastPointerY == 0) {
         this.lastPointerY = y;
      }

      return false;
   }

   public TextItem(int x, int anchor, int paddingTop, int paddingBottom, int paddingLeft, int paddingRight, BaseScreen screen, String text, Font font) {
      super(x, anchor, paddingTop, paddingBottom, paddingLeft, paddingRight, screen);
      this.text = text;
      if(font == null) {
         this.font = Font.getDefaultFont();
      } else {
         this.font = font;
      }

      this.lineHeight = this.font.getHeight();
      // Width is the screen width less 6, and the wrapping and height are worked out once from it
      // here.
      this.width = BaseScreen.getScreenWidth() - 5 - 1;
      int wrapWidth = this.width - this.marginLeft - this.marginRight;
      this.lines = AppCanvas.wrapText(this.text, this.font, wrapWidth, wrapWidth, true);
      // For example, 3 wrapped lines in a 16-pixel font give a height of 48.
      this.height = this.lines.length * this.lineHeight;
   }

   public final void paint(GraphicsPainter g) {
      if(this.text != null && this.text.length() > 0) {
         int offset = 0;
         int y = this.top + this.paddingTop;
         g.setFont(this.font);
         g.setColor(this.textColor);
         int paddingLeft = this.marginLeft;
         // horizontally centered anchors
         if(this.anchor == 17 || this.anchor == 65 || this.anchor == 33 || this.anchor == 3) {
            int scrollbarSpace = BaseScreen.getScrollbarSpace();
            // For centred text the left margin is dropped and the text shifts left by half the
            // scrollbar space, rounded up to even first, so 7 becomes 8 and the shift is 4.
            if(scrollbarSpace % 2 != 0) {
               ++scrollbarSpace;
            }

            paddingLeft = 0;
            offset = scrollbarSpace / 2;
         }

         int x = this.left + paddingLeft - offset;

         for(int i = 0; i < this.lines.length; ++i) {
            g.drawString(this.lines[i], x, y, this.anchor);
            y += this.lineHeight;
         }

         // Resets the colour to black so later drawing does not inherit textColor.
         g.setColor(0);
      }

   }

   /**
    * Converts vertical drags into the UP and DOWN line scroll actions. On the non-scrollbar
    * area, the move must exceed one line height.
    */
   public final boolean onPointerPressed(int x, int y) {
      if(this.lines != null) {
         BaseScreen currentScreen = AppCanvas.getCurrentScreen();
         int viewBottom = BaseScreen.getScreenHeight() - currentScreen.getSoftKeyHeight();
         int viewTop = currentScreen.getTitleHeight();
         int scrollbarLeft = BaseScreen.getScreenWidth() - BaseScreen.getScrollbarWidth();
         // The screen's own line height is the threshold when it is set; 0 falls back to this
         // item's font height.
         int lineHeight = currentScreen.lineHeight;
         if(lineHeight == 0) {
            lineHeight = this.lineHeight;
         }

         if(y > viewTop && y < viewBottom) {
            // This branch needs isPopupOpen() and its negation, and the same for
            // isSubMenuActive(), to both hold in one evaluation, so it never runs.
            if(!currentScreen.isPopupOpen() && currentScreen.isPopupOpen() && !currentScreen.isSubMenuActive() && currentScreen.isSubMenuActive()) {
               if(y > this.lastPointerY) {
                  currentScreen.onKey(0, Canvas.DOWN);
                  this.lastPointerY = y;
                  return false;
               }

               if(y < this.lastPointerY) {
                  currentScreen.onKey(0, Canvas.UP);
                  this.lastPointerY = y;
                  return false;
               }
            } else if(y <= this.lastPointerY) {
               // On the scrollbar strip any upward move sends UP; elsewhere the pointer must be
               // more than one line above lastPointerY. Since lastPointerY moves only when a key
               // is sent, small moves add up. For example, with lineHeight 16 and lastPointerY
               // 100, y 90 does nothing and y 83 sends UP.
               if(y < this.lastPointerY && (x >= scrollbarLeft || y < this.lastPointerY - lineHeight)) {
                  currentScreen.onKey(0, Canvas.UP);
                  this.lastPointerY = y;
                  return false;
               }
            } else if(x >= scrollbarLeft || y > this.lastPointerY + lineHeight) {
               // The downward case mirrors this, using lastPointerY + lineHeight.
               currentScreen.onKey(0, Canvas.DOWN);
               this.lastPointerY = y;
            }
         }
      }

      // Always reports the event as unhandled, even after sending a key.
      return false;
   }
}
