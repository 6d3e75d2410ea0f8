package unnamed;

/**
 * Owner of a DragTracker: hears that a press was held, or that the hold was disarmed.
 */
public interface Callback {

 public void cancel();

 /**
  * The press at x, y was held; the boolean return says whether a row was there.
  */
 public boolean onHold(int x, int y);

}
