package au.gov.briravik.clapi.crypto.prng;

/**
 * Collects seed bytes from the seed generator threads, one queue per
 * priority. Readers take bytes of the highest priority first. A generator
 * whose queue is full waits until a reader takes bytes.
 */
final class SeedBuffer {
   // Private instance fields

   /**
    * The queues, index 0 holding priority 1.
    */
   private final SeedQueue[] queues;

   // Constructors

   /**
    * @param highestPriority The highest priority a seed generator uses.
    * @param queueSize The number of seed bytes held for each priority.
    */
   SeedBuffer(int highestPriority, int queueSize) {
      super();
      // Priority p lives at index p - 1, so valid priorities run from 1 to highestPriority.
      this.queues = new SeedQueue[highestPriority];
      for (int i = 0; i < highestPriority; i++) {
         this.queues[i] = new SeedRingBuffer(queueSize);
      }
   }

   // Package methods

   /**
    * Adds a seed byte, waiting while the queue of its priority is full.
    *
    * @param seed The seed byte.
    * @param priority The priority of the generator, 1 or more.
    */
   synchronized void addSeed(Byte seed, int priority) {
      if (priority < 1 || priority > this.queues.length) {
         throw new IllegalArgumentException("SeedBuffer.addSeed(Byte, int) - Invalid priority " + priority + ".");
      }
      try {
         // wait() releases the lock so getSeed can empty the queue; the loop rechecks after every
         // wake-up.
         while (!this.queues[priority - 1].put(seed)) {
            wait();
         }
      } catch (InterruptedException e) {
         // Stop waiting; the seed byte is dropped.
         Thread.currentThread().interrupt();
         return;
      }
      // Wake any reader waiting in getSeed for more bytes.
      notifyAll();
   }

   /**
    * Takes seed bytes, highest priority first, waiting up to the timeout
    * for enough bytes.
    *
    * @param length The number of bytes wanted.
    * @param timeoutMillis The longest time to wait.
    * @return The seed bytes, fewer than requested if the time ran out.
    */
   synchronized byte[] getSeed(int length, long timeoutMillis) {
      long deadline = System.currentTimeMillis() + timeoutMillis;
      try {
         long remaining = timeoutMillis;
         // Recompute the time left after each wake-up, since a wake-up can come early or bring too
         // few bytes.
         while (available() < length && remaining > 0) {
            wait(remaining);
            remaining = deadline - System.currentTimeMillis();
         }
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }
      // Sized from what is there after the wait, so the result is short only if the time ran out
      // or the thread was interrupted.
      byte[] seed = new byte[Math.min(length, available())];
      int pos = 0;
      // From the last index down, so bytes of the highest priority are taken first.
      for (int i = this.queues.length - 1; i >= 0 && pos < seed.length; i--) {
         Object value;
         while (pos < seed.length && (value = this.queues[i].take()) != null) {
            seed[pos++] = ((Byte) value).byteValue();
         }
      }
      // Let the generators refill the queues.
      notifyAll();
      return seed;
   }

   // Private methods

   private int available() {
      int count = 0;
      for (int i = 0; i < this.queues.length; i++) {
         count += this.queues[i].size();
      }
      return count;
   }
}
