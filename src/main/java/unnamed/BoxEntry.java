package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One entry of a BoxItem: its text wrapped to lines, and an optional icon drawn above it.
 */
final class BoxEntry {
   public String[] lines;
   public Image icon;

   /**
    * The array and image are stored as given, without copying.
    */
   BoxEntry(String[] lines, Image icon) {
      this.lines = lines;
      this.icon = icon;
   }
}
