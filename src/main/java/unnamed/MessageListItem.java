/*
 * Shows history entries as selectable rows, each with an icon, a title and a sender and time line,
 * and sends the chosen entry to the canvas. setMessages stores the list and sets the scroll
 * limits. paint rebuilds itemBounds on every frame, and the key and pointer handlers use those
 * bounds for hit tests and visibility checks, so they act on the layout of the last paint. Keys
 * move the selection and Fire opens an entry according to its type. A drag records the row under
 * the pointer and the scroll origin, a press drives the shared scroller, and a release on the row
 * that is already selected activates it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


/**
 * A vertical list of message rows, each of fixed height itemHeight. The vertical scroll offset is
 * kept in scrollOffset, and scrollableHeight holds the total content height.
 */
public final class MessageListItem extends ImageGrid implements Callback {
   /**
    * Static, so it is shared by every instance, and each constructor call replaces it.
    */
   private static ScrollerMovementController scroller;
   /**
    * Height of the title line, set to the message icon height plus 10, or to the title font height
    * plus 10 when that is taller.
    */
   private int lineHeight;
   /**
    * -1 means no selection; onKeyReleased and getSelectedIndex turn it into 0.
    */
   private int selectedIndex;
   private Vector messages;
   private Image messageIcon;
   private Image newIcon;
   private Image voicemailIcon;
   private Image fileIcon;
   private Image authIcon;
   private Image readMessageIcon;
   /**
    * Rebuilt in row order by paint; stays null until a non-empty list has been painted.
    */
   private Vector itemBounds;
   /**
    * Bottom of the content area (screen height minus soft keys), fixed at construction.
    */
   private short viewBottom;
   private short viewTop;
   /**
    * Row last hit by a drag, or -1 before any drag; onPointerPressed needs it set.
    */
   private short pressedIndex;
   /**
    * -1 until setMessages derives it.
    */
   private int maxScroll;
   private DragTracker touchHandler;
   private Font readFont;
   private Font titleFont;
   private Font bodyFont;
   private int mode;
   private int titleHeight;
   private int bodyHeight;
   /**
    * Full row height: lineHeight + 10 + body font height.
    */
   private int itemHeight;

   public final void cancel() {
   }

   /**
    * Marks the entry read both on the entry and in AppState, then requests a repaint so the read
    * icon and font appear.
    */
   private void activateMessage(HistoryEntry message) {
      message.read = true;
      AppState.setRead(message.type, message.id, true);
      AppCanvas.requestRepaint();
      AppCanvas.requestRepaint();
   }

   /**
    * Down moves down and Up moves up, both wrapping at the ends. Fire activates
    * the selected row. Returns true when the selection or the scroll position changed.
    */
   public final boolean onKeyReleased(int keyCode, int action) {
      if(this.selectedIndex == -1) {
         this.selectedIndex = 0;
      }

      // DOWN sent with the keypad 8 code, and likewise UP with 2 and FIRE with 5, drops through to
      // the final return false and has no effect.
      if(action == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
         int next = this.selectedIndex + 1;
         // Stepping past the last row wraps back to row 0 and resets the scroll to the top.
         if(next >= this.messages.size()) {
            this.scrollOffset = 0;
            this.selectedIndex = 0;
            return true;
         }

         ++this.selectedIndex;
         // Visibility comes from the last paint's bounds, so this scroll needs a prior paint. The
         // new offset puts the row's bottom at the bottom of the content area; for example, bottom
         // 300, paddingTop 2, title 20, content 260 and offset 40 give 300 + 2 - 20 - 260 + 40 =
         // 62.
         if(!this.isItemVisible(next)) {
            this.scrollOffset = ((ItemBounds)this.itemBounds.elementAt(next)).getBottom() + this.paddingTop - this.screen.getTitleHeight() - this.screen.getContentHeight() + this.scrollOffset;
            return true;
         }
      } else {
         if(action != Canvas.UP || keyCode == Canvas.KEY_NUM2) {
            // Fire acts only on a non-empty list.
            if(action == Canvas.FIRE && keyCode != Canvas.KEY_NUM5 && this.messages != null && this.messages.size() > 0) {
               HistoryEntry selected = (HistoryEntry)this.messages.elementAt(this.selectedIndex);
               // Type 5 entries act only in mode 5, where the main screen is shown and message 1
               // is dispatched with the sender's jid; in any other mode nothing happens.
               if(selected.type == 5) {
                  if(this.mode == 5) {
                     Contact2 contact = new Contact2(selected.from, null, null, null, 8, null);
                     this.canvas.showMainScreen();
                     this.canvas.dispatchMessage(1, contact.getJid(), this.mode);
                     return false;
                  }
               } else {
                  // Types 1 and 7 are marked read first if they are unread. Type 6 is marked read
                  // only in AppState and the entry's own flag is left unchanged.
                  switch(selected.type) {
                  case 1:
                     if(!selected.read) {
                        this.activateMessage(selected);
                     }

                     this.canvas.openMessage(selected.type, selected, this.mode);
                     break;
                  case 2:
                     this.canvas.openMessage(selected.type, selected, this.mode);
                     return false;
                  case 6: {
                     MediaNotice notice = MediaNotice.forScreen(selected);
                     AppState.setRead(selected.type, selected.id, true);
                     this.canvas.openMediaNotice(11, notice, selected, this.mode);
                     return false;
                  }
                  case 7: {
                     MediaNotice notice = MediaNotice.forScreen(selected);
                     if(!selected.read) {
                        this.activateMessage(selected);
                     }

                     this.canvas.openMediaNotice(14, notice, selected, this.mode);
                     return false;
                  }
                  default:
                     break;
                  }
               }
            }

            // Every Fire path and every unhandled action reports no change.
            return false;
         }

         // Targets above row 1 step up, scrolling up by the gap between the two row tops (one
         // itemHeight) if the target was not fully visible. From row 1 the selection goes to row 0
         // at the top. From row 0, where previous is -1, it wraps to the last row.
         int previous = this.selectedIndex - 1;
         if(previous > 0) {
            if(!this.isItemVisible(previous)) {
               ItemBounds previousBounds = (ItemBounds)this.itemBounds.elementAt(previous);
               int distance = ((ItemBounds)this.itemBounds.elementAt(this.selectedIndex)).y - previousBounds.y;
               this.scrollOffset -= distance;
            }

            --this.selectedIndex;
            return true;
         }

         if(previous == 0) {
            this.scrollOffset = 0;
            this.selectedIndex = 0;
            return true;
         }

         // The wrap to the last row sets the scroll straight to maxScroll.
         this.selectedIndex = this.messages.size() - 1;
         this.scrollOffset = this.maxScroll;
      }

      return true;
   }

   public final void paint(GraphicsPainter g) {
      if(this.messages != null && this.messages.size() > 0) {
         // A dirty screen stops any fling and clears the flag before layout is worked out.
         if(this.screen.isDirty()) {
            scroller.stop();
            this.screen.clearDirty();
         }

         int itemTop;
         // Only a list taller than the content area scrolls; while the scroller moves, its offset
         // is subtracted and the result clamped to 0..maxScroll.
         if(this.scrollableHeight > this.screen.getContentHeight()) {
            if(scroller.moving) {
               this.scrollOffset = AppCanvas.clamp(this.scrollOffset - scroller.getOffset(), 0, this.maxScroll);
            }

            itemTop = -this.scrollOffset + this.paddingTop;
            // The fling stops once it reaches either end.
            if((this.scrollOffset == 0 || this.scrollOffset == this.maxScroll) && scroller.moving) {
               scroller.stop();
            }

            // At maxScroll the title height is added to scrollOffset instead of to itemTop. The
            // offset therefore rests at maxScroll plus the title height, the value the pointer
            // handlers test for at the bottom end, and the next paint places rows the same way.
            if(this.scrollOffset != this.maxScroll) {
               itemTop += this.screen.getTitleHeight();
            } else {
               this.scrollOffset += this.screen.getTitleHeight();
            }
         } else {
            // A short list does not scroll, and its rows start at top + paddingTop.
            this.scrollOffset = 0;
            itemTop = this.top + this.scrollOffset + this.paddingTop;
         }

         // Bounds are recorded for every row, drawn or not, so hit tests and isItemVisible see the
         // whole list.
         this.itemBounds = new Vector(this.messages.size());

         for(int offset = 0; offset < this.messages.size(); ++offset) {
            ItemBounds bounds = new ItemBounds();
            bounds.x = (short)this.left;
            bounds.y = (short)itemTop;
            bounds.height = (short)this.itemHeight;
            bounds.width = (short)this.width;
            this.itemBounds.addElement(bounds);
            // only items overlapping the visible area are drawn
            if(itemTop + this.itemHeight > this.top && itemTop < this.top + this.height) {
               HistoryEntry message = (HistoryEntry)this.messages.elementAt(offset);
               Font font = this.titleFont;
               int iconWidth = 4;
               if(offset == this.selectedIndex) {
                  // The selected row gets a fill inset by 1 pixel and, further down, white text.
                  g.setColor(6724044);
                  g.fillRect(this.left + 1, itemTop + 1, this.width - 2, this.itemHeight - 2);
               }

               Image messageImage;
               // Read and unread icons, and the type badges, are loaded on first use and then
               // kept.
               if(message.read) {
                  if(this.readMessageIcon == null) {
                     this.readMessageIcon = FontUtil.loadImage("readmessage");
                  }

                  messageImage = this.readMessageIcon;
               } else {
                  if(this.messageIcon == null) {
                     this.messageIcon = FontUtil.loadImage("message");
                  }

                  messageImage = this.messageIcon;
               }

               Image typeImage;
               switch(message.type) {
               case 5:
                  if(this.authIcon == null) {
                     this.authIcon = FontUtil.loadImage("notificationauth");
                  }

                  typeImage = this.authIcon;
                  break;
               case 6:
                  if(this.fileIcon == null) {
                     this.fileIcon = FontUtil.loadImage("notificationfile");
                  }

                  typeImage = this.fileIcon;
                  break;
               case 7:
                  if(this.voicemailIcon == null) {
                     this.voicemailIcon = FontUtil.loadImage("notificationvoicemail");
                  }

                  typeImage = this.voicemailIcon;
                  break;
               default:
                  typeImage = null;
                  break;
               }

               if(messageImage != null) {
                  // The icon is centred vertically in the row.
                  g.drawImage(messageImage, this.left + 2, itemTop + (this.itemHeight - messageImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                  iconWidth = messageImage.getWidth() + 4;
                  if(typeImage != null) {
                     // The type badge overlaps the lower-right corner of the message icon.
                     g.drawImage(typeImage, this.left + 2 + messageImage.getWidth(), itemTop + (this.itemHeight - messageImage.getHeight()) / 2 + messageImage.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                  }
               }

               // The new marker is drawn at the same spot as the message icon, over it.
               if(!message.read) {
                  if(this.newIcon == null) {
                     this.newIcon = FontUtil.loadImage("new");
                  }

                  g.drawImage(this.newIcon, this.left + 2, itemTop + (this.itemHeight - messageImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
               }

               if(offset == this.selectedIndex) {
                  g.setColor(16777215);
               } else {
                  g.setColor(0);
               }

               // Read entries use readFont for the title; unread ones keep titleFont.
               if(message.read) {
                  font = this.readFont;
               }

               g.setFont(font);
               String title = message.title;
               // The title is truncated to fit the width left after the icon.
               g.drawString(AppCanvas.truncate(font, this.width - iconWidth, title), this.left + 2 + iconWidth, itemTop + this.titleHeight + 2, Graphics.BASELINE | Graphics.LEFT);
               g.setFont(this.bodyFont);
               // Baseline offset of the detail line within the row; for example, lineHeight 30 and
               // bodyHeight 12 give 43.
               int bodyOffset = this.lineHeight + this.bodyHeight + 1;
               // Type 5 rows show only the title.
               if(message.type != 5) {
                  String details = message.sender + " " + message.timestamp;
                  g.drawString(AppCanvas.truncate(this.bodyFont, this.width - iconWidth, details), this.left + 2 + iconWidth, itemTop + bodyOffset, Graphics.BASELINE | Graphics.LEFT);
               }
            }

            itemTop += this.itemHeight;
         }
      }

   }

   /**
    * Finds the entry that matches by id, sender and timestamp and selects its index, or -1 when
    * there is no match. It computes row positions from itemHeight rather than itemBounds, so it
    * works before any paint, and it scrolls when the row would fall outside the view.
    */
   public final synchronized void selectMessage(HistoryEntry message) {
      if(this.messages != null) {
         int i = 0;

         int index;
         while(true) {
            if(i >= this.messages.size()) {
               index = -1;
               break;
            }

            HistoryEntry candidate = (HistoryEntry)this.messages.elementAt(i);
            if(candidate.id == message.id && candidate.from.compareTo(message.from) == 0 && candidate.timestamp.compareTo(message.timestamp) == 0) {
               index = i;
               break;
            }

            ++i;
         }

         int listTop = 0;
         if(this.scrollableHeight > this.screen.getContentHeight()) {
            // Applies the scroller's offset exactly as paint does, so the positions below match
            // the next frame.
            this.scrollOffset = AppCanvas.clamp(this.scrollOffset - scroller.getOffset(), 0, this.maxScroll);
            listTop = -this.scrollOffset + this.paddingTop;
            if(this.scrollOffset != this.maxScroll) {
               listTop += this.screen.getTitleHeight();
            }
         }

         int position = 0;
         int itemTop = listTop;
         int itemBottom = listTop;

         // Leaves itemTop and itemBottom around the target row; for example, index 2, listTop 20
         // and itemHeight 40 give 100 and 140.
         while(position <= index) {
            if(position == index) {
               itemTop = itemBottom;
            }

            ++position;
            itemBottom += this.itemHeight;
         }

         if(index != -1 && (itemTop < 0 || itemBottom > this.viewBottom)) {
            // Puts the row's bottom 2 pixels inside the content bottom; for example, listTop 20,
            // itemBottom 140 and content 100 give -20 + 40 + 2 = 22.
            this.scrollOffset = -listTop + (itemBottom - this.screen.getContentHeight()) + 2;
         }

         this.selectedIndex = index;
      }
   }

   /**
    * Acts only after a drag has set pressedIndex and a paint has built itemBounds. Moving away
    * from the pressed row's band cancels the touch tracker. On a scrollable list the scroller
    * follows y, and once the pointer is outside the band the list scrolls by the scroller's
    * velocity and the selection is cleared.
    */
   public final boolean onPointerPressed(int x, int y) {
      if(this.itemBounds != null && this.itemBounds.size() > 0 && this.pressedIndex != -1 && this.pressedIndex < this.itemBounds.size()) {
         ItemBounds pressedBounds = (ItemBounds)this.itemBounds.elementAt(this.pressedIndex);
         if(y < pressedBounds.y || y > pressedBounds.getBottom() && this.touchHandler.isActive()) {
            this.touchHandler.reset();
         }

         if(this.scrollableHeight > this.screen.getContentHeight()) {
            scroller.moveTo(y);
            if(y < pressedBounds.y || y > pressedBounds.getBottom()) {
               // Scrolls freely between the ends. At the top it scrolls only for negative
               // velocity, and at the bottom end (maxScroll plus the title, see paint) only for
               // positive velocity, so the list is never pushed past its ends.
               if(this.scrollOffset > 0 && this.scrollOffset < this.maxScroll + this.screen.getTitleHeight() || this.scrollOffset == 0 && scroller.velocity < 0.0F || this.scrollOffset == this.maxScroll + this.screen.getTitleHeight() && scroller.velocity > 0.0F) {
                  this.scrollOffset = AppCanvas.clamp(this.scrollOffset - (int)scroller.velocity, 0, this.maxScroll);
                  AppCanvas.requestRepaint();
               }

               this.selectedIndex = -1;
            }
         }

         // lastPointerY keeps the last pointer y.
         this.lastPointerY = y;
      }

      // Always reports the event as unhandled.
      return false;
   }

   public final boolean onPointerReleased(int x, int y) {
      this.lastPointerY = y;
      if(this.touchHandler.isActive()) {
         this.touchHandler.reset();
      }

      if(y > this.viewTop && y < this.viewBottom && this.itemBounds != null) {
         // A fling starts only on a scrollable list whose offset allows movement in the velocity's
         // direction, and only at a speed of 10 or more.
         if(this.scrollableHeight > this.screen.getContentHeight() && (this.scrollOffset > 0 && this.scrollOffset < this.maxScroll + this.screen.getTitleHeight() || this.scrollOffset == 0 && scroller.velocity < 0.0F || this.scrollOffset == this.maxScroll + this.screen.getTitleHeight() && scroller.velocity > 0.0F) && scroller.getSpeed() >= 10) {
            scroller.start();
         }

         for(int i = 0; i < this.itemBounds.size(); ++i) {
            // A release counts as activation only on the row that is already selected, and it
            // reuses the Fire path.
            if(((ItemBounds)this.itemBounds.elementAt(i)).contains(x, y) && i == this.selectedIndex) {
               this.onKeyReleased(0, Canvas.FIRE);
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Records the scroll origin and the row under the pointer, and starts the touch tracker on that
    * row; onPointerPressed later relies on pressedIndex.
    */
   public final boolean onPointerDragged(int x, int y) {
      this.lastPointerY = y;
      if(y > this.viewTop && y < this.viewBottom && this.itemBounds != null) {
         if(this.scrollableHeight > this.screen.getContentHeight()) {
            scroller.setOrigin(y);
         }

         for(int i = 0; i < this.itemBounds.size(); ++i) {
            if(((ItemBounds)this.itemBounds.elementAt(i)).contains(x, y)) {
               this.pressedIndex = (short)i;
               this.touchHandler.start(x, y);
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Selects the row under the pointer and repaints only if the selection changed; a hit on any
    * row returns true.
    */
   public final boolean onHold(int x, int y) {
      if(y > this.viewTop && y < this.viewBottom && this.itemBounds != null) {
         for(int i = 0; i < this.itemBounds.size(); ++i) {
            if(((ItemBounds)this.itemBounds.elementAt(i)).contains(x, y)) {
               if(i != this.selectedIndex) {
                  this.selectedIndex = i;
                  AppCanvas.requestRepaint();
                  AppCanvas.requestRepaint();
               }

               return true;
            }
         }
      }

      return false;
   }

   /**
    * A row counts as fully visible when its top is at or below the title and its bottom at or
    * above viewBottom, going by the last paint. When there are no bounds yet, or the index lies
    * past them, the row counts as not visible.
    */
   private boolean isItemVisible(int index) {
      if(this.itemBounds != null && index < this.itemBounds.size()) {
         ItemBounds bounds = (ItemBounds)this.itemBounds.elementAt(index);
         if(bounds.y >= this.screen.getTitleHeight() && bounds.getBottom() <= this.viewBottom) {
            return true;
         }
      }

      return false;
   }

   public MessageListItem(int width, int height, BaseScreen screen, int mode) {
      super(0, 20, 0, 0, 0, 0, screen);
      this.selectedIndex = -1;
      this.itemBounds = null;
      this.viewBottom = -1;
      this.viewTop = -1;
      this.pressedIndex = -1;
      this.maxScroll = -1;
      this.touchHandler = null;
      this.width = width;
      this.resetRowWidth();
      this.height = height;
      this.mode = mode;
      // The message icon is loaded here only to size the title line.
      Image imageMessage = FontUtil.loadImage("message");
      this.readFont = FontUtil.getFontByStyle(FontUtil.getCachedMode());
      this.titleFont = FontUtil.getFontForSize(FontUtil.getCachedMode());
      this.bodyFont = FontUtil.getFontByStyle(FontUtil.getCachedMode());
      this.titleHeight = FontUtil.getBaselineForFont(this.titleFont);
      this.bodyHeight = FontUtil.getBaselineForFont(this.bodyFont);
      if(imageMessage != null) {
         this.lineHeight = imageMessage.getHeight() + 10;
      }

      // For example, a 16-pixel icon gives lineHeight 26, and a 28-pixel title font then raises it
      // to 38.
      if(this.lineHeight < this.titleFont.getHeight()) {
         this.lineHeight = this.titleFont.getHeight() + 10;
      }

      // For example, lineHeight 26 and a 14-pixel body font give rows 50 high.
      this.itemHeight = this.lineHeight + 10 + this.bodyFont.getHeight();
      this.viewBottom = (short)(BaseScreen.getScreenHeight() - this.screen.getSoftKeyHeight());
      this.viewTop = (short)this.screen.getTitleHeight();
      // Replaces the scroller that every instance shares.
      scroller = new ScrollerMovementController(this.canvas);
      this.touchHandler = new DragTracker(this);
   }

   /**
    * scrollableHeight becomes the content height, and it stays 0 for a null or empty list. maxScroll is
    * derived from it plus padding and soft-key space.
    */
   public final void setMessages(Vector messages) {
      this.messages = messages;
      this.scrollableHeight = 0;
      if(this.messages != null && this.messages.size() > 0) {
         this.scrollableHeight = this.messages.size() * this.itemHeight;
         this.selectedIndex = 0;
         this.scrollOffset = 0;
      }

      // For example, 10 rows of 50 on a 320 canvas with 30 of soft keys and no padding give 500 -
      // 320 + 30 = 210; a list shorter than the canvas gives a negative value.
      this.maxScroll = this.scrollableHeight - AppCanvas.getCanvasHeight() + this.screen.getSoftKeyHeight() + this.paddingBottom + this.paddingTop;
      AppCanvas.requestRepaint();
      AppCanvas.requestRepaint();
   }

   /**
    * Turns a missing selection into 0 as a side effect.
    */
   public final int getSelectedIndex() {
      if(this.selectedIndex == -1) {
         this.selectedIndex = 0;
      }

      return this.selectedIndex;
   }

   public final int getLayoutHeight() {
      return this.height;
   }

   public final boolean isVisible() {
      return false;
   }
}
