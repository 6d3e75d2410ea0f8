package unnamed;

/**
 * Callback for an operation that can be cancelled or report a result.
 */
public interface Callback {

 public void cancel();

 /**
  * Gets a result code and one integer argument; the meaning of the boolean return depends on the
  * implementation.
  */
 public boolean onResult(int resultCode, int arg);

}
