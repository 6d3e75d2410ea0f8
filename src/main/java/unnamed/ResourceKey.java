package unnamed;

/**
 * Lookup key matched on id and key string; index plays no part in equality.
 */
final class ResourceKey {
   public int id;
   private String key;
   public int index;

   public ResourceKey(AppState state, int id, String key) {
      this.id = id;
      this.key = key;
   }

   /**
    * hashCode below follows the same id and key, so two equal keys land in the same hash bucket.
    */
   public final boolean equals(Object other) {
      if (other instanceof ResourceKey) {
         ResourceKey otherKey = (ResourceKey)other;
         if (otherKey.key.equals(this.key) && otherKey.id == this.id) {
            return true;
         }
      }

      return false;
   }

   public final int hashCode() {
      return this.key.hashCode() ^ this.id;
   }
}
