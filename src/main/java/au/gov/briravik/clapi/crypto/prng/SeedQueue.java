package au.gov.briravik.clapi.crypto.prng;

/**
 * A bounded first-in first-out queue of seed values. Subclasses store the
 * values; this class counts them so that a full queue refuses new values
 * and an empty queue gives none.
 */
public abstract class SeedQueue {
   // Private instance fields
   private final int capacity;
   /**
    * Counted here so enqueue is never called on a full queue and dequeue never on an empty one.
    */
   private int count;

   // Constructors

   /**
    * @param size The number of values the queue holds.
    * @throws IllegalArgumentException if size is less than one.
    */
   public SeedQueue(int size) throws IllegalArgumentException {
      super();
      if (size < 1) {
         throw new IllegalArgumentException("SeedQueue(int) - The supplied size must be at least one.");
      }
      this.capacity = size;
      this.count = 0;
   }

   // Public methods

   /**
    * Adds a value unless the queue is full.
    * @return true if the value was added.
    */
   public final synchronized boolean put(Object o) {
      // A full queue refuses the value; the caller decides whether to wait and retry.
      if (this.count == this.capacity) {
         return false;
      }
      enqueue(o);
      this.count += 1;
      return true;
   }

   /**
    * Removes the oldest value.
    * @return the value, or null if the queue is empty.
    */
   public final synchronized Object take() {
      // Null means empty, so a stored null value could not be told apart from an empty queue.
      if (this.count == 0) {
         return null;
      }
      this.count -= 1;
      return dequeue();
   }

   /**
    * @return the number of values in the queue.
    */
   public final synchronized int size() {
      return this.count;
   }

   // Protected methods

   /**
    * Stores a value; only called when the queue has room.
    */
   protected abstract void enqueue(Object o);

   /**
    * Removes the oldest value; only called when the queue is not empty.
    */
   protected abstract Object dequeue();
}
