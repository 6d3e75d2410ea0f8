/*
 * Draws a one-line tab strip made of a left arrow cell, up to three tab cells around the selection
 * and a right arrow cell. setTabs stores the tabs and the selection, works out the visible window
 * and paints at once, and paint rebuilds the hit rectangles used by the pointer handlers. A drag
 * records the area under the pointer in pressedTab, and a release acts only over that same area.
 * Arrows send LEFT or RIGHT to the current screen, swapped when mirrored, and a tab selects
 * itself.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


public final class TabSwitcherItem extends ImageGrid {
   /**
    * Background colours shared by all instances, built for height + 1 rows; setHeight drops them
    * when the height changes.
    */
   private static int[] gradient;
   private Font font;
   private ItemBounds leftArrowBounds;
   private ItemBounds rightArrowBounds;
   /**
    * Bounds of the visible tabs in order, so position i stands for tab firstVisible + i.
    */
   private Vector tabBounds;
   private int firstVisible;
   private int lastVisible;
   /**
    * -1 for none, -2 for the left arrow, -3 for the right arrow, otherwise a visible tab position.
    */
   private short pressedTab;
   private int arrowWidth;
   private int tabAreaWidth;
   private Vector tabs;
   private Font selectedFont;
   private Image leftArrowImage;
   private Image rightArrowImage;
   private Image leftArrowDisabledImage;
   private Image rightArrowDisabledImage;
   /**
    * Set to -1 after an arrow release.
    */
   int selectedIndex;

   public final int getLayoutHeight() {
      return this.height;
   }

   public final boolean isVisible() {
      return false;
   }

   public final boolean onPointerPressed(int x, int y) {
      return false;
   }

   public final boolean onKeyReleased(int key, int message) {
      return false;
   }

   public final void setHeight(int height) {
      if(this.height != height) {
         gradient = null;
      }

      this.height = height;
   }

   public TabSwitcherItem(BaseScreen screen, int width, int height) {
      super(0, 20, 0, 0, 0, 0, screen);
      this.tabs = null;
      this.selectedIndex = -1;
      this.selectedFont = null;
      this.leftArrowImage = null;
      this.rightArrowImage = null;
      this.leftArrowDisabledImage = null;
      this.rightArrowDisabledImage = null;
      this.font = null;
      this.leftArrowBounds = null;
      this.rightArrowBounds = null;
      this.tabBounds = null;
      this.firstVisible = -1;
      this.lastVisible = -1;
      this.pressedTab = -1;
      this.arrowWidth = 0;
      this.tabAreaWidth = 0;
      this.width = width;
      this.setHeight(height);
      this.leftArrowImage = FontUtil.loadImage("leftArrow");
      this.rightArrowImage = FontUtil.loadImage("rightArrow");
      // Disabled arrow images are derived from the normal ones and used when there is no tab to
      // move to.
      this.leftArrowDisabledImage = AppCanvas.getDisabledImage(this.leftArrowImage);
      this.rightArrowDisabledImage = AppCanvas.getDisabledImage(this.rightArrowImage);
      this.arrowWidth = height;
      // Each arrow cell is as wide as the item is tall. Example: width 240 and height 30 give 240
      // - 60 - 1 = 179.
      this.tabAreaWidth = width - (this.arrowWidth << 1) - 1;
   }

   public final void setTabs(GraphicsPainter g, Vector tabs, int selectedIndex, int left, int top) {
      this.tabs = tabs;
      this.selectedIndex = selectedIndex;
      this.selectedFont = FontUtil.getFontForSize(FontUtil.getCachedMode());
      this.left = left;
      this.top = top;
      this.font = FontUtil.getFontByStyle(FontUtil.getCachedMode());
      this.firstVisible = 0;
      // With three tabs or fewer, all of them are visible.
      this.lastVisible = this.tabs.size() - 1;
      // at most three tabs are shown around the selected one
      if(this.tabs.size() > 3) {
         // The window is the selected tab plus one on each side, clamped to the list. For example,
         // with 6 tabs, selection 0 gives -1..1, which becomes 0..2, and selection 5 gives 4..6,
         // which becomes 3..5.
         this.firstVisible = this.selectedIndex - 1;
         this.lastVisible = this.selectedIndex + 1;
         if(this.selectedIndex - this.firstVisible >= 3) {
            this.lastVisible = this.firstVisible + 2;
         }

         if(this.lastVisible - this.selectedIndex >= 3) {
            this.firstVisible = this.lastVisible - 2;
         }

         if(this.firstVisible >= 0) {
            if(this.lastVisible >= this.tabs.size() - 1) {
               this.lastVisible = this.tabs.size() - 1;
               this.firstVisible = this.lastVisible - 2;
            }
         } else {
            this.firstVisible = 0;
            this.lastVisible = 2;
         }
      }

      // Paints at once, which also builds the bounds that the pointer handlers need.
      this.paint(g);
   }

   public final void paint(GraphicsPainter g) {
      int height = this.height;
      // Each arrow is enabled unless the selection sits at that end of the list.
      boolean hasPrevious = this.selectedIndex != 0;
      boolean hasNext = this.selectedIndex != this.tabs.size() - 1;
      if(this.tabBounds != null) {
         // The bounds vector is reused unless its capacity has grown past 15, in which case a new
         // one sized for the tabs replaces it.
         if(this.tabBounds.capacity() > 15) {
            this.tabBounds = new Vector(2 + this.tabs.size());
         } else {
            this.tabBounds.removeAllElements();
         }
      } else {
         this.tabBounds = new Vector(2 + this.tabs.size());
      }

      Image leftImage;
      // When mirrored, the left cell shows the right arrow image and the right cell shows the left
      // one.
      if(GraphicsPainter.mirrored != 0) {
         if(hasPrevious) {
            leftImage = this.rightArrowImage;
         } else {
            leftImage = this.rightArrowDisabledImage;
         }
      } else if(!hasPrevious) {
         leftImage = this.leftArrowDisabledImage;
      } else {
         leftImage = this.leftArrowImage;
      }

      // The arrow is centred in its cell, using the normal image's size for both states.
      g.drawImage(leftImage, 0 + (this.arrowWidth - this.leftArrowImage.getWidth()) / 2, this.top + (height - this.leftArrowImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
      int x = 0 + this.arrowWidth;
      if(this.leftArrowBounds == null) {
         this.leftArrowBounds = new ItemBounds();
      } else {
         this.leftArrowBounds.reset();
      }

      this.leftArrowBounds.x = 0;
      // Hit rectangles take their y from the title height rather than from top.
      this.leftArrowBounds.y = (short)this.screen.getTitleHeight();
      this.leftArrowBounds.width = (short)this.arrowWidth;
      this.leftArrowBounds.height = (short)height;
      this.leftArrowBounds.visible = hasPrevious;
      // Clipping keeps the gradient and the labels between the two arrow cells.
      g.setClip(x, this.top, this.tabAreaWidth, height);
      if(gradient == null) {
         // A gradient from white to light grey, one colour per row.
         gradient = FontUtil.interpolateColors(16777215, 13553358, height + 1);
      }

      FontUtil.drawGradientLines(g, x, this.top, this.tabAreaWidth, -1, gradient);
      g.setColor(0);
      g.drawLine(x, this.top, x, this.top + height);
      int tabsRight = x + this.tabAreaWidth;
      // Each cell takes a third of the tab area, or an even share when there are fewer than 3
      // tabs; 179 gives 59, and with 2 tabs 89.
      int cellWidth = this.tabAreaWidth / 3;
      if(this.tabs.size() < 3) {
         cellWidth = this.tabAreaWidth / this.tabs.size();
      }

      int index = this.firstVisible;

      while(index <= this.lastVisible) {
         String label = "";
         Object tab = this.tabs.elementAt(index);
         Font labelFont = this.selectedFont;
         // Contacts show their display name, groups get string 260 as a prefix, chat rooms are
         // bracketed, and any other type shows an empty label.
         if(!(tab instanceof Contact2)) {
            if(tab instanceof ContactGroup) {
               label = AppState.getString((short)260) + ": " + ((ContactGroup)tab).name;
            } else if(tab instanceof ChatRoom) {
               label = "[" + ((ChatRoom)tab).name + "]";
            }
         } else {
            label = ((Contact2)tab).getDisplayName();
         }

         // Truncation always measures with selectedFont, whichever font then draws the label.
         String truncated = AppCanvas.truncate(labelFont, cellWidth, label);
         int tabWidth;
         // The last visible tab stretches to tabsRight so the pixels lost to rounding are kept;
         // for example, 179 - 2 * 59 gives 61.
         if(index != this.lastVisible && index != this.tabs.size()) {
            tabWidth = cellWidth;
         } else {
            tabWidth = tabsRight - x;
         }

         if(index != this.firstVisible) {
            g.setColor(10066329);
            g.drawLine(x, this.top, x, this.top + height);
         }

         // The selected tab gets a grey frame and white text.
         if(index == this.selectedIndex) {
            FontUtil.drawGrayFrame(g, x + 1, this.top, tabWidth, height);
            g.setColor(16777215);
         } else {
            g.setColor(0);
         }

         // Online contacts, unread groups and active rooms are drawn in selectedFont unless they
         // are selected; the selected tab uses the plain font.
         boolean highlighted = false;
         if(!(tab instanceof Contact2)) {
            if(!(tab instanceof ContactGroup)) {
               if(tab instanceof ChatRoom) {
                  highlighted = ((ChatRoom)tab).active;
               }
            } else {
               highlighted = ((ContactGroup)tab).unread;
            }
         } else {
            highlighted = ((Contact2)tab).isOnline();
         }

         Font drawFont;
         if(highlighted && index != this.selectedIndex) {
            drawFont = this.selectedFont;
         } else {
            drawFont = this.font;
         }

         ++index;
         g.setFont(drawFont);
         // Text is centred within cellWidth, not within the possibly wider tabWidth.
         g.drawString(truncated, x + (cellWidth - drawFont.stringWidth(truncated)) / 2, this.top + (height - drawFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
         ItemBounds bounds = new ItemBounds();
         bounds.x = (short)(x + 1);
         bounds.y = (short)this.screen.getTitleHeight();
         bounds.width = (short)tabWidth;
         bounds.height = (short)height;
         this.tabBounds.addElement(bounds);
         x += cellWidth;
      }

      // Restores the full-screen clip before the right arrow is drawn.
      g.setClip(0, 0, BaseScreen.getScreenWidth(), BaseScreen.getScreenHeight());
      g.setColor(0);
      g.drawLine(tabsRight, this.top, tabsRight, this.top + height);
      Image rightImage;
      if(GraphicsPainter.mirrored == 0) {
         if(!hasNext) {
            rightImage = this.rightArrowDisabledImage;
         } else {
            rightImage = this.rightArrowImage;
         }
      } else if(!hasNext) {
         rightImage = this.leftArrowDisabledImage;
      } else {
         rightImage = this.leftArrowImage;
      }

      g.drawImage(rightImage, tabsRight + 2 + (this.arrowWidth - this.rightArrowImage.getWidth()) / 2, this.top + (height - this.rightArrowImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
      if(this.rightArrowBounds == null) {
         this.rightArrowBounds = new ItemBounds();
      } else {
         this.rightArrowBounds.reset();
      }

      this.rightArrowBounds.x = (short)(tabsRight + 1);
      this.rightArrowBounds.y = (short)this.screen.getTitleHeight();
      this.rightArrowBounds.width = (short)this.arrowWidth;
      this.rightArrowBounds.height = (short)height;
      this.rightArrowBounds.visible = hasNext;
      g.setColor(10066329);
      // A grey line under the whole strip.
      g.drawLine(0, this.top + height, this.width - 1, this.top + height);
   }

   /**
    * Acts only when the release lands in the area the preceding drag recorded, and needs a prior
    * paint so the arrow bounds exist. A tab release sets selectedIndex to firstVisible plus its
    * position. On a ChatRoomManager screen that has a list manager, it also removes lines with the
    * prefix OTHER for the current item.
    */
   public final boolean onPointerReleased(int x, int y) {
      this.lastPointerY = y;
      // This condition is the negation of the left-arrow case, which is handled at the end.
      if(!this.leftArrowBounds.contains(x, y) || this.pressedTab != -2) {
         if(this.rightArrowBounds.contains(x, y) && this.pressedTab == -3) {
            this.selectedIndex = -1;
            BaseScreen currentScreen = AppCanvas.getCurrentScreen();
            int action;
            // Under mirroring the right cell sends LEFT; the left-arrow case below is swapped the
            // same way.
            if(GraphicsPainter.mirrored != 0) {
               action = Canvas.LEFT;
            } else {
               action = Canvas.RIGHT;
            }

            currentScreen.onKey(0, action);
            return true;
         }

         if(this.tabBounds != null) {
            for(int i = 0; i < this.tabBounds.size(); ++i) {
               if(((ItemBounds)this.tabBounds.elementAt(i)).contains(x, y) && i == this.pressedTab) {
                  this.selectedIndex = this.firstVisible + i;
                  BaseScreen currentScreen = AppCanvas.getCurrentScreen();
                  if(currentScreen != null && currentScreen instanceof ChatRoomManager) {
                     ChatLog listManager = ChatRoomManager.getListManager();
                     if(listManager != null) {
                        listManager.removeLinesWithPrefix(ChatRoomManager.getCurrentItem(), "OTHER");
                        return true;
                     }
                  }

                  return true;
               }
            }

            return false;
         }

         return false;
      }

      this.selectedIndex = -1;
      BaseScreen currentScreen = AppCanvas.getCurrentScreen();
      int action;
      if(GraphicsPainter.mirrored == 0) {
         action = Canvas.LEFT;
      } else {
         action = Canvas.RIGHT;
      }

      currentScreen.onKey(0, action);
      return true;
   }

   /**
    * Arrows are tested before tabs. When nothing is hit, pressedTab is left unchanged and the
    * method returns false.
    */
   public final boolean onPointerDragged(int x, int y) {
      this.lastPointerY = y;
      if(!this.leftArrowBounds.contains(x, y)) {
         if(!this.rightArrowBounds.contains(x, y)) {
            if(this.tabBounds != null) {
               for(int i = 0; i < this.tabBounds.size(); ++i) {
                  if(((ItemBounds)this.tabBounds.elementAt(i)).contains(x, y)) {
                     this.pressedTab = (short)i;
                     return true;
                  }
               }
            }

            return false;
         }

         this.pressedTab = -3;
         return true;
      }

      this.pressedTab = -2;
      return true;
   }
}
