/*
 * Draws an icon followed by a reload button, the static reload image on a filled rectangle with 2
 * pixels of padding, with the pair centered horizontally and vertically in the item. contains
 * hit-tests only the button, and the key and pointer handlers all return false.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ReloadItem extends ImageGrid {
   /**
    * Loaded on the first construction and shared by every ReloadItem.
    */
   private static Image reloadIcon;
   private Image iconImage;

   public final boolean onPointerDragged(int x, int y) {
      return false;
   }

   public final boolean onKeyReleased(int keyCode, int action) {
      return false;
   }

   public final boolean onPointerReleased(int x, int y) {
      return false;
   }

   public final boolean onPointerPressed(int x, int y) {
      return false;
   }

   public final boolean isScrollable() {
      return true;
   }

   public final int getLayoutHeight() {
      return this.paddingTop + this.height + this.paddingBottom;
   }

   public final void paint(GraphicsPainter painter) {
      // Left edge of the centered pair: with width 100, icon 20 and reload image 16 the pair is 40
      // wide, so it starts 30 pixels in and the button at 50.
      int iconX = this.left + (this.width - (this.iconImage.getWidth() + 4 + reloadIcon.getWidth())) / 2;
      int centerY = this.top + this.getLayoutHeight() / 2;
      painter.drawImage(this.iconImage, iconX, centerY, Graphics.VCENTER | Graphics.LEFT);
      // The rectangle's color shows whether the item is enabled.
      if (this.isEnabled()) {
         painter.setColor(6724044);
      } else {
         painter.setColor(16777215);
      }

      int buttonX = iconX + this.iconImage.getWidth();
      int buttonY = centerY - reloadIcon.getHeight() / 2;
      painter.fillRect(buttonX, buttonY, reloadIcon.getWidth() + 4, reloadIcon.getHeight() + 4);
      painter.drawImage(reloadIcon, buttonX + 2, buttonY + 2, Graphics.TOP | Graphics.LEFT);
   }

   public final boolean contains(int x, int y) {
      // The hit area is the drawn button, the reload icon with its 4 px padding.
      int buttonX = this.left + (this.width - (this.iconImage.getWidth() + 4 + reloadIcon.getWidth())) / 2 + this.iconImage.getWidth();
      int buttonY = this.top + this.getLayoutHeight() / 2 - reloadIcon.getHeight() / 2;
      if (x >= buttonX && x <= buttonX + reloadIcon.getWidth() + 4 && y >= buttonY && y <= buttonY + reloadIcon.getHeight() + 4) {
         return true;
      } else {
         return false;
      }
   }

   public ReloadItem(int x, int y, int width, int height, int paddingX, int paddingY, BaseScreen screen, Image icon) {
      super(0, 20, 10, 0, 2, 2, screen);
      if (reloadIcon == null) {
         reloadIcon = FontUtil.loadImage("reload");
      }

      this.iconImage = icon;
      // Tall enough for the icon or the padded button, whichever is taller; icon must not be null.
      this.height = Math.max(this.iconImage.getHeight(), reloadIcon.getHeight() + 4);
   }
}
