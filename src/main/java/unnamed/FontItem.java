/*
 * A spacer item that draws nothing, ignores all pointer and key input and reports itself not
 * visible. Its only effect on layout is its height, which is half the height of its font.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class FontItem extends ImageGrid {
   private Font font;

   public final void paint(GraphicsPainter g) {
   }

   public final boolean onPointerDragged(int x, int y) {
      return false;
   }

   public final boolean onKeyReleased(int key, int message) {
      return false;
   }

   public final boolean onPointerReleased(int x, int y) {
      return false;
   }

   public final boolean onPointerPressed(int x, int y) {
      return false;
   }

   public final boolean isVisible() {
      return false;
   }

   public final int getLayoutHeight() {
      return this.font.getHeight() / 2;
   }

   public FontItem(int x, int anchor, int paddingTop, int paddingBottom, int paddingLeft, int paddingRight, BaseScreen screen, Font font) {
      // Only x and screen reach the base class, with anchor fixed at 20 and all paddings at 0, so
      // the anchor and padding arguments have no effect.
      super(x, 20, 0, 0, 0, 0, screen);
      if(font == null) {
         // With no font given, the FontUtil style font for the cached mode sets the height.
         font = FontUtil.getFontByStyle(FontUtil.getCachedMode());
      }

      this.font = font;
   }
}
