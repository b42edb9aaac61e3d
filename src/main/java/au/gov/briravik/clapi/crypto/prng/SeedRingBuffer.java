/*
 * Buffers seed values for a seed generator thread in a fixed-size array used as a ring, with
 * separate write and read positions guarded by one private lock. enqueue and dequeue override
 * SeedQueue's hooks, and values read back are cast to Byte.
 */
package au.gov.briravik.clapi.crypto.prng;

/**
 * This class provides seed data buffering for a seed generator
 * thread.
 */
public class SeedRingBuffer extends SeedQueue {
   private final Object lock;
   private final Object[] buffer;
   private int writeIndex;
   private int readIndex;

	  public SeedRingBuffer(int bufferSize) throws IllegalArgumentException {
      super(bufferSize);
      
      this.lock = new Object();
      this.buffer = new Object[bufferSize];
      this.writeIndex = 0;
      this.readIndex = 0;
      
   }

   protected void enqueue(Object o) {
      synchronized (this.lock) {
         this.buffer[this.writeIndex] = o;
         // Wraps to the start; with a size of 4, index 3 moves to 0.
         this.writeIndex = (this.writeIndex + 1) % this.buffer.length;
         
      }
      // The debug delay runs after the lock is released, so readers are not held up.
      if (PrngDebugSettings.getInstance().simulateSlowProducer) {
         // Simulate a slow producer thread.
         try {
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }
   }

   protected Object dequeue() {
      Byte o = null;
      synchronized (this.lock) {
         o = (Byte) this.buffer[this.readIndex];
         // Clears the slot so the buffer keeps no reference to values already read.
         this.buffer[this.readIndex] = null;
         this.readIndex = (this.readIndex + 1) % this.buffer.length;
         
      }
      return o;
   }
}
