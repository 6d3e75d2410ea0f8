package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One entry of a BoxItem: its text wrapped to lines, and an optional icon drawn above it.
 */
final class BoxEntry {
   public String[] names;
   public Image icon;

   BoxEntry(String[] names, Image icon) {
      this.names = names;
      this.icon = icon;
   }
}
