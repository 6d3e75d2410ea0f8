/*
 * Hashtable whose putLimited keeps at most 25 entries. It records keys in insertion order and
 * evicts the oldest one when the table is full, and keys() enumerates that same order.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class BoundedHashtable extends Hashtable {
   private Vector order = new Vector();
   private int capacity = 25;

   /**
    * Only keys added through putLimited are enumerated, oldest first.
    */
   public final Enumeration keys() {
      return this.order.elements();
   }

   // Adds a new key; once the table is full the oldest key is evicted first.
   public final void putLimited(Object key, Object value) {
      if(!this.containsKey(key)) {
         if(this.size() >= this.capacity) {
            try {
               String oldest = (String)this.order.elementAt(0);
               if(oldest != null) {
                  this.remove(oldest);
               }
            } catch (Exception e) {
            }
         }

         this.put(key, value);
         this.order.addElement(key);
      }
   }

   public BoundedHashtable(int initialCapacity) {
      super(initialCapacity);
   }

   /**
    * Also drops the key from order, so eviction and keys() stay in step with the table.
    */
   public final Object remove(Object key) {
      Object removed = super.remove(key);
      this.order.removeElement(key);
      return removed;
   }
}
