package unnamed;

public final class ShortHolder {
   short value;

   public ShortHolder(short value) {
      // The argument is ignored, so value always starts as 1.
      this.value = (short)1;
   }
}
