/*
 * A mutable holder for one short value, set at construction.
 */
package unnamed;

public final class ShortHolder {
   short value;

   public ShortHolder(short value) {
      this.value = value;
   }
}
