/*
 * A timer task that advances the chat list marquee by 2 and refreshes the owner's display. It does
 * this only while active, and only once the owner's recorded touch time is at least the scroll
 * delay old. It then resets that time, so steps are spaced at least one delay apart.
 */
package unnamed;

import java.util.TimerTask;

final class TextScrollTask extends TimerTask {
   private final ChatListCanvas owner;
   private boolean active;

   public final void run() {
      long currentTimeMillis = System.currentTimeMillis();

      try {
         if(this.active && currentTimeMillis - ChatListCanvas.getTouchTime(this.owner) >= ChatListCanvas.getScrollDelay()) {
            ChatListCanvas.setTouchTime(this.owner, System.currentTimeMillis());
            ChatListCanvas.advanceMarquee(2);
            ChatListCanvas.refreshDisplay(this.owner);
         }

         return;
      } catch (OutOfMemoryError e) {
         AppCanvas.handleOutOfMemory();
         return;
      } catch (Throwable e) {
         ErrorLogger.log(e, "RosterScreenItem.TextScroller.run()");
         return;
      }
   }

   private TextScrollTask(ChatListCanvas owner, byte flags) {
      this.owner = owner;
      this.active = true;
   }

   TextScrollTask(ChatListCanvas owner) {
      this(owner, (byte)0);
   }
}
