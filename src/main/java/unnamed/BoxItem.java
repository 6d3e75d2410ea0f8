/*
 * Shows content below an animated title bar in one of three modes: mode 0 shows one entry of
 * wrapped text with an optional icon, mode 1 shows a wrapped message above a SegmentedBar, and
 * mode 2 shows all entries as a list scrolled by drag and fling. setItems wraps the strings into
 * BoxEntry objects, updateEntry and layoutItems turn them into heights and offsets, and paint
 * draws them through drawEntry. When looping, drawEntry starts BoxThread workers that shift the
 * text upward and later switch to the next entry, while a BoxItemTimerTask started by paint ticks
 * every 500 ms for blinking and progress. Both helpers reach the private state through the static
 * accessors at the end, and stopAll ends the scrolling loop and cancels the timer.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoxItem extends ImageGrid {
   private boolean compact;
   private boolean stacked;
   private Image waitIcon;
   private boolean started;
   private int textHeight;
   private Font font;
   private int baseline;
   /**
    * One BoxEntry per non-null item string, in order; null when setItems got no items, unless
    * images were given, which leaves it empty.
    */
   private Vector entries;
   private ImageCaption imageCaption;
   private Image[] images;
   private int iconHeight;
   private int iconGap;
   private boolean hidden;
   private boolean looping;
   /**
    * 0 is a single entry, 1 a message with a progress bar, 2 a scrolling list; layoutItems and
    * paint switch on it.
    */
   private short mode;
   private SegmentedBar progressBar;
   private boolean drawEnabled;
   private boolean trackingEnabled;
   private int viewBottom;
   private int selectedIndex;
   private int textColor;
   private int lastY;
   /**
    * Static, so all BoxItem instances share one tracker, replaced by each new item.
    */
   private static ScrollerMovementController dragTracker;
   private String[] wrappedLines;
   private int lineHeight;
   private boolean timerStarted;
   private boolean scrolled;
   private boolean progressChanged;
   private long totalTime;
   private int forwardRatio;
   private int reverseRatio;
   private long elapsed;
   /**
    * Extra vertical offset for stacked text; the scroll worker lowers it by one every 80 ms so the
    * text moves up, and the next-entry switch resets it to 0.
    */
   private int delayTicks = 0;
   private AnimatedTextItem titleBar;
   /**
    * Loop condition of the type-1 BoxThread; stopAll clears it, which ends that loop at its next
    * check.
    */
   private boolean workerRunning = false;
   private Thread worker;
   private boolean autoStart;
   private boolean threadPending;
   private Timer timer;
   private int viewTop;
   private short maxY;
   private int maxScroll;
   private int itemWidth;
   /**
    * Offset of the content block below the title bar, set by updateEntry or the progress
    * constructor so the block is centered.
    */
   private int contentTop;
   private short viewHeight;
   private boolean threadRunning;
   /**
    * True while a next-entry switch is scheduled, so drawEntry starts at most one such thread
    * until BoxThread clears it.
    */
   private boolean scrollRequested;
   /**
    * Chooses which of forwardRatio and reverseRatio setElapsedTime filled and updateProgress uses.
    */
   private boolean useRatioMode;
   private boolean stopRequested;
   private boolean redrawRequested;

   public final boolean isScrollable() {
      return false;
   }

   public BoxItem(short type, int x, int y, BaseScreen screen, int width, int height, Font font, String text, String title) {
      this((short)2, 2, 2, screen, width, height, font, new String[] {text}, title);
   }

   public BoxItem(short type, int x, int y, BaseScreen screen, int width, int height, Font font, String[] items, String title) {
      this(false, x, y, screen, width, height, font, items, (Image[])null, false, false, (ImageCaption)null, false, title);
      // The private constructor laid the item out for mode 0, so after the mode changes
      // layoutItems runs again; this pass is also the first with viewHeight set, which mode 2
      // needs for maxScroll.
      this.mode = type;
      this.layoutItems();
   }

   public BoxItem(boolean compact, int x, int y, BaseScreen screen, int width, int height, Font font, String text, Image image, boolean looping, boolean stacked, ImageCaption caption, boolean autoStart, String title) {
      this(compact, x, y, screen, width, height, font, new String[] {text}, new Image[] {null}, false, true, (ImageCaption)null, autoStart, title);
   }

   public BoxItem(boolean compact, int x, int y, BaseScreen screen, int width, int height, Font font, String[] items, Image[] images, ImageCaption caption, boolean autoStart, String title) {
      this(true, 2, 2, screen, width, height, font, items, (Image[])null, true, true, (ImageCaption)null, false, title);
   }

   /**
    * Every other constructor ends here: it sets mode 0, centers the item on the canvas, resolves
    * the font metrics, builds the title bar, wraps the items and derives the view limits. A caller
    * wanting another mode sets mode afterwards and lays out again.
    */
   private BoxItem(boolean compact, int x, int y, BaseScreen screen, int width, int height, Font font, String[] items, Image[] images, boolean looping, boolean stacked, ImageCaption caption, boolean autoStart, String title) {
      super(0, 68, x, y, 0, 0, screen);
      this.contentTop = 0;
      this.threadRunning = false;
      this.threadPending = false;
      this.started = false;
      this.lastY = -1;
      this.selectedIndex = -1;
      this.scrollRequested = false;
      this.mode = -1;
      this.scrolled = false;
      this.textColor = 0;
      this.redrawRequested = false;
      this.timerStarted = false;
      this.drawEnabled = true;
      this.trackingEnabled = false;
      this.elapsed = 0L;
      this.totalTime = 0L;
      this.progressChanged = false;
      this.useRatioMode = false;
      this.reverseRatio = -1;
      this.forwardRatio = -1;
      this.stopRequested = false;
      this.hidden = false;
      this.stacked = false;
      this.compact = false;
      this.viewHeight = 0;
      this.maxY = -1;
      this.maxScroll = -1;
      this.mode = 0;
      this.stacked = stacked;
      this.compact = compact;
      this.height = height;
      if (this.compact) {
         this.anchor = 65;
      }

      // left holds the canvas's horizontal center, not an edge; paint subtracts half of itemWidth
      // from it to find where the text starts.
      this.left = AppCanvas.getCanvasWidth() / 2;
      this.itemWidth = width;
      this.width = this.itemWidth;
      this.resetRowWidth();
      if (font == null) {
         this.font = FontUtil.getDefaultFont();
      } else {
         this.font = font;
      }

      this.baseline = FontUtil.getBaselineForFont(this.font);
      this.lineHeight = this.font.getHeight();
      this.images = images;
      this.looping = looping;
      this.imageCaption = caption;
      this.autoStart = autoStart;
      // With autoStart the title bar gets the whole wait image as 6 frames to animate; otherwise
      // it gets one frame taken with FontUtil.getFrame and a frame count of 1.
      int frameCount = 1;
      if (!this.autoStart) {
         this.waitIcon = FontUtil.getFrame(FontUtil.getWaitImage(), 6);
      } else {
         frameCount = 6;
         this.waitIcon = FontUtil.getWaitImage();
      }

      if (title == null) {
         title = AppState.getString((short)0);
      }

      this.titleBar = new AnimatedTextItem(5, 20, 3, 3, 0, 0, this.screen, this.waitIcon, frameCount, false, 250, title, this.font);
      // This runs while mode is still 0 and viewHeight still 0, so its layout pass yields only the
      // mode-0 height.
      this.setItems(items);
      // viewHeight is the vertical space below the title bar; mode 2
      // scrolls only when scrollableHeight exceeds it.
      this.viewHeight = (short)(this.screen.getContentHeight() - (this.titleBar.getLayoutHeight() + 2));
      // Pointer events in mode 2 count only above this y, the top of the soft-key area.
      this.maxY = (short)(BaseScreen.getScreenHeight() - this.screen.getSoftKeyHeight());
      this.screen.getTitleHeight();
      dragTracker = new ScrollerMovementController(this.canvas);
   }

   /**
    * Builds a mode-1 item: the message is wrapped to itemWidth - 4 pixels and the message plus the
    * bar are centered as one block below the title bar. panel must not be null, as it is
    * dereferenced at once.
    */
   public BoxItem(BaseScreen screen, int width, int height, Font font, SegmentedBar panel, boolean autoStart, String title, String message) {
      this(false, 0, 0, screen, width, height, font, "", (Image)null, false, true, (ImageCaption)null, autoStart, title);
      this.mode = 1;
      this.progressBar = panel;
      int messageHeight = 0;
      if (message != null) {
         this.wrappedLines = AppCanvas.wrapText(message, this.font, this.itemWidth - 4, this.itemWidth - 4, true);
         messageHeight = this.wrappedLines.length * this.font.getHeight() + 4;
      }

      int blockHeight = this.progressBar.getLayoutHeight() + messageHeight;
      // Centers the block in the space under the title bar; a title bar of 20, content height 200
      // and block 60 give 20 + 179 / 2 - 30 = 20 + 89 - 30 = 79.
      this.contentTop = this.titleBar.getLayoutHeight() + (this.screen.getContentHeight() - this.titleBar.getLayoutHeight() - 1) / 2 - blockHeight / 2;
      // A block taller than the space would start above the title bar, so it is pinned one pixel
      // below it instead.
      if (this.contentTop < this.titleBar.getLayoutHeight() + 1) {
         this.contentTop = this.titleBar.getLayoutHeight() + 1;
      }

      // Margin that centers the bar with its side offsets: screen 240, segments 200 and offsets 5
      // and 5 give (240 - 210) / 2 = 15.
      int offsetX = (BaseScreen.getScreenWidth() - this.progressBar.getSegmentsWidth() - this.progressBar.getLeftOffset() - this.progressBar.getRightOffset()) / 2;
      this.progressBar.setTop(this.progressBar.getY() + this.contentTop + messageHeight);
      this.progressBar.setX(this.progressBar.getX() + offsetX);
      this.layoutItems();
   }

   /**
    * Reads the icon and text heights of the entry at index, recenters the content in the item's
    * height when it fits, then relayouts. With hasEntries false the previous heights stay, and if
    * the content does not fit contentTop keeps its old value; index must name an existing entry.
    */
   private void updateEntry(boolean hasEntries, int index) {
      if (hasEntries) {
         BoxEntry entry = (BoxEntry)this.entries.elementAt(index);
         if (entry.icon != null) {
            this.iconHeight = entry.icon.getHeight();
            this.iconGap = 4;
         } else {
            this.iconHeight = 0;
            this.iconGap = 0;
         }
      }

      if (hasEntries) {
         String[] lines = ((BoxEntry)this.entries.elementAt(index)).lines;
         if (lines != null) {
            this.textHeight = lines.length * this.lineHeight;
         }
      }

      if (this.entries != null) {
         int available = this.height - this.titleBar.getLayoutHeight() - 1;
         int required = this.iconHeight + this.iconGap + this.textHeight + this.paddingTop + this.paddingBottom + 4;
         if (required < available) {
            // Example: height 200 and title bar 20 leave 179; icon 40, gap 4, three lines of 16,
            // paddings 2 and 2 plus 4 need 100, so contentTop = 79 / 2 - 1 = 38.
            this.contentTop = (available - required) / 2 - 1;
         }
      }

      this.layoutItems();
   }

   /**
    * Sets scrollableHeight to the total content height for the current mode; mode 2 also sets how far the
    * list may scroll.
    */
   private void layoutItems() {
      switch(this.mode) {
      case 0:
         this.scrollableHeight = this.paddingTop + 2 + 2 + this.iconHeight + this.iconGap + this.textHeight + this.paddingBottom + this.contentTop - 1;
         break;
      case 1: {
         int messageHeight = 0;
         if (this.wrappedLines != null) {
            messageHeight = this.wrappedLines.length * this.font.getHeight() + 4;
         }

         this.scrollableHeight = messageHeight + this.progressBar.barHeight + this.contentTop - 1;
         break;
      }
      case 2: {
         // Starts from a 2-pixel margin and leaves one empty line between entries, as paint does;
         // entries of 2, 1 and 3 lines at lineHeight 16 give 2 + 32 + 16 + 16 + 16 + 48 = 130.
         int total = 2;
         if (this.entries != null && this.entries.size() > 0) {
            for(int entryIndex = 0; entryIndex < this.entries.size(); ++entryIndex) {
               if (entryIndex != 0) {
                  total += this.lineHeight;
               }

               String[] lines = ((BoxEntry)this.entries.elementAt(entryIndex)).lines;
               if (lines != null && lines.length > 0) {
                  total += lines.length * this.lineHeight;
               }
            }
         }

         this.scrollableHeight = total;
         // maxScroll can come out negative when the content fits; paint only uses it once scrollableHeight
         // exceeds viewHeight.
         this.maxScroll = this.scrollableHeight - this.viewHeight + this.paddingBottom + this.paddingTop;
         break;
      }
      default:
         break;
      }

   }

   /**
    * Rewraps the texts into new entries, attaches this item's images by position and resets the
    * selection to the first entry before updateEntry measures it.
    */
   public final void setItems(String[] items) {
      this.selectedIndex = 0;
      if (items != null && items.length > 0) {
         this.entries = new Vector();

         for(int itemIndex = 0; itemIndex < items.length; ++itemIndex) {
            // Null texts are skipped, so entry positions can differ from positions in items.
            if (items[itemIndex] != null) {
               // Writes the trimmed text back into the caller's array.
               items[itemIndex] = items[itemIndex].trim();
               String[] lines = AppCanvas.wrapText(items[itemIndex], this.font, this.itemWidth - 4, this.itemWidth - 4, true);
               this.entries.addElement(new BoxEntry(lines, null));
            }
         }
      } else {
         this.entries = null;
      }

      if (this.images != null && this.images.length > 0) {
         if (this.entries == null) {
            this.entries = new Vector();
         }

         // Image i goes to entry i, so images must hold at least as many elements as there are
         // entries.
         for(int imageIndex = 0; imageIndex < this.entries.size(); ++imageIndex) {
            ((BoxEntry)this.entries.elementAt(imageIndex)).icon = this.images[imageIndex];
         }
      }

      boolean hasEntries = false;
      if (this.entries != null && this.entries.size() > 0) {
         hasEntries = true;
      }

      this.updateEntry(hasEntries, 0);
   }

   /**
    * Draws the lines of one entry from y, clipped between viewTop and viewBottom, and drives the
    * looping cycle: a line at or past the bottom starts the upward scroll worker, and once the
    * last line is visible the scroll stops and a switch to the next entry is scheduled.
    */
   private void drawEntry(GraphicsPainter painter, int y, int centerOffset, int x, int index) {
      int textX = x + 2;
      int textY = y + 2 + this.baseline;
      if (this.stacked) {
         // Stacked text sits below the icon and gap, shifted by contentTop and by delayTicks,
         // which the worker makes more negative so the text rises.
         textY = y + 2 + this.delayTicks + this.iconGap + this.iconHeight + this.contentTop;
      }

      if (!this.compact) {
         this.anchor = 68;
      } else {
         textX = this.left - centerOffset;
      }

      int clipTop = this.viewTop + 1;
      // The clip starts one pixel below viewTop, so nothing lands on the separator, or on the icon
      // when one is shown, nor in the soft-key area.
      painter.setClip(x, clipTop, this.itemWidth - 1, this.viewBottom - 1 - clipTop);
      String[] lines = ((BoxEntry)this.entries.elementAt(index)).lines;

      for(int line = 0; line < lines.length; ++line) {
         // A 3-pixel margin lets lines only partly inside the view still be drawn.
         if (textY + 3 > this.viewTop && textY - 3 < this.viewBottom) {
            painter.drawString(lines[line], textX, textY, this.anchor);
            if (textY >= this.viewBottom && this.looping) {
               this.startWorker();
            } else if (line == lines.length - 1 && textY + 3 < this.viewBottom && this.looping) {
               // The last line is visible: stop scrolling and schedule the next entry
               boolean wasRunning = this.workerRunning;
               this.stopAll(false);
               // A switch is scheduled only once at a time, and only when there is another entry
               // to show or the text had been scrolling; a single entry that fit from the start is
               // left alone.
               if (!this.scrollRequested && this.entries != null && (this.entries.size() > 1 || wasRunning)) {
                  this.scrollRequested = true;
                  this.threadPending = true;
                  // After 15000 ms the thread advances selectedIndex, measures that entry and
                  // resets scrollOffset, delayTicks, lastY and scrollRequested.
                  this.worker = new Thread(new BoxThread(this, 2, 15000));
                  this.worker.start();
               }
            }

            textY += this.lineHeight;
         } else {
            // Once a skipped line lies past the bottom, the remaining lines do too, so with
            // looping the loop starts scrolling and ends.
            textY += this.lineHeight;
            if (textY >= this.viewBottom && this.looping) {
               this.startWorker();
               break;
            }
         }
      }

      painter.setClip(0, 0, AppCanvas.getCanvasWidth(), AppCanvas.getCanvasHeight());
   }

   /**
    * Places the title bar and separator, sets viewTop and viewBottom, starts the title animation
    * and the 500 ms timer when needed, then draws the body of the current mode.
    */
   public final void paint(GraphicsPainter painter) {
      painter.setFont(this.font);
      this.viewBottom = BaseScreen.getScreenHeight() - this.screen.getSoftKeyHeight() - 1;
      this.titleBar.setTop(this.screen.getTitleHeight() + 1);
      this.titleBar.paint(painter);
      if (this.autoStart && !this.started) {
         this.started = true;
         this.titleBar.startAnimation();
      }

      // The timer is created only once; timerStarted stays true after stopTimer, so paint does not
      // restart it.
      if (this.progressChanged || this.redrawRequested) {
         if (!this.timerStarted) {
            this.timer = new Timer();
            this.timer.scheduleAtFixedRate(new BoxItemTimerTask(this), 500L, 500L);
            this.timerStarted = true;
         }
      }

      int separatorY = this.screen.getTitleHeight() + this.titleBar.getLayoutHeight() + 2;
      painter.setColor(13448192);
      painter.drawLine(0, separatorY, BaseScreen.getScreenWidth(), separatorY);
      // With an icon shown the view starts below it, so scrolling text is clipped under the icon
      // instead of drawn over it.
      if (this.iconHeight == 0) {
         this.viewTop = separatorY;
      } else {
         this.viewTop = separatorY + 2 + this.contentTop + this.iconHeight + 2;
      }

      switch(this.mode) {
      case 0: {
         int textY = this.top + this.paddingTop + this.titleBar.getLayoutHeight() + this.scrollOffset + 2;
         int centerOffset = 0;
         // When the item is centered on the canvas, content moves left by half the scrollbar space
         // rounded up to even: a space of 5 becomes 6 and gives centerOffset 3.
         if (this.canvas != null) {
            if (this.left == AppCanvas.getCanvasWidth() / 2) {
               int space = BaseScreen.getScrollbarSpace();
               if (space % 2 != 0) {
                  ++space;
               }

               centerOffset = space / 2;
            }
         }

         // Left edge of the text: canvas center 120, centerOffset 3 and itemWidth 200 give 120 - 3
         // - 100 = 17.
         int textX = this.left - centerOffset - this.itemWidth / 2;
         if (this.lastY == -1) {
            this.lastY = textY;
         }

         int clipTop = this.viewTop + 1;
         // drawEntry sets its own clip and then restores the full one, so this clip matters only
         // when the text is not drawn.
         painter.setClip(0, clipTop, BaseScreen.getScreenWidth(), textY - clipTop + 1 + this.delayTicks);
         painter.setFont(this.font);
         painter.setColor(this.textColor);
         int entryY = textY;
         // The timer flips drawEnabled while a redraw is requested, making the text blink; hidden
         // suppresses it altogether.
         if (this.entries != null && this.drawEnabled && !this.hidden) {
            this.drawEntry(painter, entryY, centerOffset, textX, this.selectedIndex);
         }

         // The icon is drawn after the text, centered at left - centerOffset and contentTop plus
         // two pixels below where the text block starts.
         int iconY = entryY + 2 + this.contentTop;
         if (this.entries != null && ((BoxEntry)this.entries.elementAt(this.selectedIndex)).icon != null) {
            painter.drawImage(((BoxEntry)this.entries.elementAt(this.selectedIndex)).icon, this.left - centerOffset, iconY, Graphics.TOP | Graphics.HCENTER);
         }
         break;
      }
      case 1: {
         int clipTop = this.viewTop + 1;
         painter.setClip(0, clipTop, this.itemWidth - 1, this.viewBottom - 1 - clipTop);
         if (this.progressBar != null) {
            // Message lines stack down from contentTop under the screen title, each centered on
            // the screen width; lineY ends just below the message.
            int lineY = this.contentTop + this.screen.getTitleHeight() + this.scrollOffset;
            if (this.wrappedLines != null) {
               painter.setColor(this.textColor);

               for(int line = 0; line < this.wrappedLines.length; ++line) {
                  if (this.drawEnabled && !this.hidden) {
                     painter.drawString(this.wrappedLines[line], BaseScreen.getScreenWidth() / 2, lineY, Graphics.TOP | Graphics.HCENTER);
                  }

                  lineY += this.font.getHeight();
               }
            }

            painter.setColor(0);
            // Once the screen shows a scrollbar the bar moves 3 pixels left, and scrolled keeps
            // this from repeating on later paints.
            if (this.screen.getScrollbarHeight() > 0 && !this.scrolled) {
               this.scrolled = true;
               if (this.progressBar != null) {
                  this.progressBar.setX(this.progressBar.getX() - 3);
               }
            }

            if (this.progressBar != null) {
               this.progressBar.setTop(lineY);
               this.progressBar.paint(painter);
            }
         }
         break;
      }
      case 2:
         if (this.entries != null && this.entries.size() > 0) {
            int startY = this.top + this.paddingTop + this.titleBar.getLayoutHeight() + 2;
            int entryY = this.scrollOffset + startY;
            if (this.screen.isDirty()) {
               dragTracker.stop();
               this.screen.clearDirty();
            }

            // The list scrolls only when it is taller than the view; scrollOffset is then kept between
            // 0 and maxScroll.
            if (this.scrollableHeight > this.viewHeight) {
               this.scrollOffset = AppCanvas.clamp(this.scrollOffset - dragTracker.getOffset(), 0, this.maxScroll);
               entryY = -this.scrollOffset + startY;
               // A fling that reaches either end is stopped.
               if ((this.scrollOffset == 0 || this.scrollOffset == this.maxScroll) && dragTracker.moving) {
                  dragTracker.stop();
               }
            } else {
               this.scrollOffset = 0;
            }

            int centerOffset = 0;
            if (this.canvas != null) {
               if (this.left == AppCanvas.getCanvasWidth() / 2) {
                  int space = BaseScreen.getScrollbarSpace();
                  if (space % 2 != 0) {
                     ++space;
                  }

                  centerOffset = space / 2;
               }
            }

            int textX = this.left - centerOffset - this.itemWidth / 2;
            painter.setColor(this.textColor);

            for(int entryIndex = 0; entryIndex < this.entries.size(); ++entryIndex) {
               // One empty line separates consecutive entries, matching the height layoutItems
               // computed.
               if (entryIndex != 0) {
                  entryY += this.lineHeight;
               }

               String[] lines = ((BoxEntry)this.entries.elementAt(entryIndex)).lines;
               if (lines != null && lines.length > 0) {
                  this.drawEntry(painter, entryY, centerOffset, textX, entryIndex);
                  entryY += lines.length * this.lineHeight;
               }
            }
         }
         break;
      default:
         break;
      }

      painter.setClip(0, 0, AppCanvas.getCanvasWidth(), AppCanvas.getCanvasHeight());
   }

   public final boolean onKeyReleased(int keyCode, int action) {
      // Key scrolling works only when not looping; the 2 and 8 keys are left for other handlers.
      if (!this.looping && this.scrollableHeight > this.screen.getContentHeight()) {
         if (action == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
            // Not clamped here; in mode 2 paint clamps scrollOffset to 0..maxScroll.
            this.scrollOffset -= this.lineHeight;
            return true;
         }

         if (action == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
            this.scrollOffset += this.lineHeight;
            return true;
         }
      }

      return false;
   }

   public final void setTitle(String title) {
      if (this.titleBar != null) {
         this.titleBar.setText(title);
      }
   }

   public final void setProgress(int value) {
      if (this.progressBar != null) {
         this.progressBar.setValue(value);
      }
   }

   /**
    * In mode 2, a drag inside the view passes the pointer's y to the tracker as its origin; the
    * event is never consumed.
    */
   public final boolean onPointerDragged(int x, int y) {
      if (this.mode == 2) {
         this.lastPointerY = y;
         if (y > this.viewTop && y < this.maxY && this.scrollableHeight > this.viewHeight) {
            dragTracker.setOrigin(y);
         }
      }

      return false;
   }

   public final boolean onPointerPressed(int x, int y) {
      if (this.mode == 2) {
         if (this.scrollableHeight > this.viewHeight && y > this.viewTop && y < this.maxY) {
            dragTracker.moveTo(y);
            // The tracker's velocity is applied only when it moves the list inward: anywhere
            // strictly inside the range, with negative velocity at offset 0, or with positive
            // velocity at the bottom bound, which here is maxScroll plus the title height.
            if (this.scrollOffset > 0 && this.scrollOffset < this.maxScroll + this.screen.getTitleHeight() || this.scrollOffset == 0 && dragTracker.velocity < 0.0F || this.scrollOffset == this.maxScroll + this.screen.getTitleHeight() && dragTracker.velocity > 0.0F) {
               this.scrollOffset = AppCanvas.clamp(this.scrollOffset - (int)dragTracker.velocity, 0, this.maxScroll);
               AppCanvas.requestRepaint();
            }
         }

         this.lastPointerY = y;
      }

      return false;
   }

   public final boolean onPointerReleased(int x, int y) {
      if (this.mode == 2) {
         this.lastPointerY = y;
         // A release under the same conditions starts a fling, but only when the tracker's speed
         // is at least 10.
         if (y > this.viewTop && y < this.maxY && this.scrollableHeight > this.viewHeight && (this.scrollOffset > 0 && this.scrollOffset < this.maxScroll + this.screen.getTitleHeight() || this.scrollOffset == 0 && dragTracker.velocity < 0.0F || this.scrollOffset == this.maxScroll + this.screen.getTitleHeight() && dragTracker.velocity > 0.0F) && dragTracker.getSpeed() >= 10) {
            dragTracker.start();
         }
      }

      return false;
   }

   public final void setTextColor(int color) {
      this.textColor = 16711680;
   }

   public final void setHidden(boolean hidden) {
      this.hidden = hidden;
   }

   public final void requestRedraw(boolean redraw) {
      this.redrawRequested = true;
   }

   public final void setTracking(boolean tracking) {
      this.trackingEnabled = true;
   }

   public final void setProgressChanged(boolean changed) {
      this.progressChanged = true;
   }

   /**
    * Marks stopRequested, drops the worker so the scroll loop ends at its next check without an
    * interrupt, and cancels the timer. With stopAnimation it also cancels a pending next-entry
    * switch, which BoxThread then skips, and stops the title animation.
    */
   public final synchronized void stopAll(boolean stopAnimation) {
      this.stopRequested = true;
      if (this.worker != null) {
         this.threadRunning = false;
         this.workerRunning = false;
         this.worker = null;
      }

      if (stopAnimation) {
         this.threadPending = false;
      }

      if (this.titleBar != null && stopAnimation) {
         this.titleBar.stopAnimation();
      }

      this.stopTimer();
   }

   private void startWorker() {
      // At most one scroll worker at a time; it waits 2000 ms before the text starts moving.
      if (this.worker == null && !this.threadRunning) {
         this.threadRunning = true;
         this.workerRunning = true;
         this.worker = new Thread(new BoxThread(this, 1, 2000));
         this.worker.start();
      }
   }

   /**
    * Synchronized with stopAll; timer is set to null after cancelling, so a second call does
    * nothing.
    */
   public final synchronized void stopTimer() {
      if (this.timer != null) {
         this.timer.cancel();
         this.timer = null;
      }

   }

   public final void refreshPanel() {
      if (this.progressBar != null) {
         this.progressBar.updateValue();
      }

   }

   /** The progress bar's full value (see SegmentedBar.getMaximum). */
   public final int getMaximum() {
      return this.progressBar.getMaximum();
   }

   /** Fills the progress bar: the job is done. */
   public final void complete() {
      this.refreshPanel();
   }

   public final AnimatedTextItem getTitleBar() {
      return this.titleBar;
   }

   /**
    * The height given at construction, not the content height in scrollableHeight.
    */
   public final int getLayoutHeight() {
      return this.height;
   }

   public final boolean isLooping() {
      return this.looping;
   }

   /**
    * Sets up time-driven progress: with totalTime at most the bar's segment width, forwardRatio is
    * width per unit of time times 10, otherwise reverseRatio is time per unit of width times 10,
    * keeping integer precision either way. totalTime must be non-zero and a progress bar must
    * exist.
    */
   public final void setElapsedTime(long totalTime) {
      this.totalTime = totalTime;
      this.progressChanged = true;
      this.useRatioMode = false;
      if (this.totalTime > this.progressBar.getSegmentsWidth()) {
         this.useRatioMode = true;
      }

      if (!this.useRatioMode) {
         // Example: width 100 and totalTime 50 give forwardRatio 20, so elapsed 25 later maps to
         // 25 * 20 / 10 = 50.
         this.forwardRatio = (int)(this.progressBar.getSegmentsWidth() * 10 / this.totalTime);
      } else {
         // Example: totalTime 60000 and width 100 give reverseRatio 6000, so elapsed 30000 maps to
         // 30000 * 10 / 6000 = 50.
         this.reverseRatio = (int)this.totalTime * 10 / this.progressBar.getSegmentsWidth();
      }

   }

   // Accessors used by BoxItemTimerTask and BoxThread

   static void showEntry(BoxItem item, boolean show, int index) {
      item.updateEntry(true, index);
   }

   static int decrementDelayTicks(BoxItem item, int step) {
      return --item.delayTicks;
   }

   static int resetLastY(BoxItem item, int value) {
      item.lastY = -1;
      return -1;
   }

   static int resetDelayTicks(BoxItem item, int value) {
      item.delayTicks = 0;
      return 0;
   }

   static int resetScrollOffset(BoxItem item, int value) {
      item.scrollOffset = 0;
      return 0;
   }

   static boolean clearScrollRequested(BoxItem item, boolean value) {
      item.scrollRequested = false;
      return false;
   }

   static boolean setDrawEnabled(BoxItem item, boolean drawEnabled) {
      item.drawEnabled = drawEnabled;
      return drawEnabled;
   }

   static void requestTimerRepaint(BoxItem item) {
      AppCanvas.getInstance();
      AppCanvas.requestRepaint();
   }

   static void requestThreadRepaint(BoxItem item) {
      AppCanvas.getInstance();
      AppCanvas.requestRepaint();
   }

   static int getSelectedIndex(BoxItem item) {
      return item.selectedIndex;
   }

   static boolean isRedrawRequested(BoxItem item) {
      return item.redrawRequested;
   }

   static boolean isDrawEnabled(BoxItem item) {
      return item.drawEnabled;
   }

   static boolean isThreadPending(BoxItem item) {
      return item.threadPending;
   }

   static boolean isTrackingEnabled(BoxItem item) {
      return item.trackingEnabled;
   }

   static boolean isWorkerRunning(BoxItem item) {
      return item.workerRunning;
   }

   static boolean isProgressChanged(BoxItem item) {
      return item.progressChanged;
   }

   static boolean isStopRequested(BoxItem item) {
      return item.stopRequested;
   }

   static long getElapsed(BoxItem item) {
      return item.elapsed;
   }

   static long addElapsed(BoxItem item, long amount) {
      return item.elapsed += 500;
   }

   static void updateProgress(BoxItem item) {
      // elapsed only grows in steps of 500, so this branch is taken only when totalTime is a
      // multiple of 500; it then calls updateValue instead of setting a computed value.
      if (item.elapsed == item.totalTime) {
         item.progressBar.updateValue();
      } else if (!item.useRatioMode) {
         int value = (int)(item.elapsed * item.forwardRatio / 10);
         item.progressBar.setValue(value);
      } else {
         int value = (int)(item.elapsed * 10 / item.reverseRatio);
         item.progressBar.setValue(value);
      }

   }

   /**
    * Cycles through the entries, wrapping from the last back to the first: with 3 entries 0, 1, 2,
    * 0.
    */
   static void advanceSelection(BoxItem item) {
      if (item.entries != null && item.entries.size() > 0) {
         if (item.selectedIndex != item.entries.size() - 1) {
            ++item.selectedIndex;
         } else {
            item.selectedIndex = 0;
         }

      }
   }
}
