package au.gov.briravik.clapi.crypto.prng;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.crypto.CsiSecurityError;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.Providers;

import java.awt.GraphicsEnvironment;
import java.security.MessageDigest;
import java.security.SecureRandomSpi;

/**
 * The CSI pseudo random number generator: a SHA-1 generator whose state is
 * seeded once per JVM from the seed generator threads (the platform random
 * device and the timer thread). Only if both fail does it ask the user for
 * seed data in a window.
 */
public class CsiSecureRandom extends SecureRandomSpi {
   // Private constant fields

   /**
    * The number of seed bytes taken for the JVM-wide seed.
    */
   private static final int SEED_LENGTH = 20;

   /**
    * The number of seed bytes held for each seed generator.
    */
   private static final int SEED_QUEUE_SIZE = 64;

   /**
    * How long to wait for seed bytes before checking that the
    * seed generators are still running.
    */
   private static final long SEED_WAIT_MILLIS = 500;

   // Private class fields

   private static SeedBuffer seedBuffer = null;
   /**
    * Set once by startSeedGenerators and never replaced; isSeedGeneratorRunning relies on it being
    * set.
    */
   private static Thread[] seedThreads = null;
   /**
    * Collected by the first generator made and shared by every later one in the JVM.
    */
   private static byte[] jvmSeed = null;
   private static long instanceCount = 0;

   // Private instance fields

   /**
    * The SHA-1 digest driving the generator.
    */
   private final MessageDigest digest;

   /**
    * The generator state.
    */
   private byte[] state;

   /**
    * The current output block and the number of its bytes used.
    */
   private byte[] output;
   private int outputPos;

   // Constructors

   /**
    * Construct a generator; the first one in the JVM collects the JVM-wide seed.
    */
   public CsiSecureRandom() {
      super();
      this.digest = Providers.getDigest(Oids.sha1);
      this.digest.update(getJvmSeed());
      // The instance number and the time make two instances built together start from different
      // states.
      this.digest.update(toBytes(nextInstanceNumber()));
      this.digest.update(toBytes(System.nanoTime()));
      // The state is a 20-byte SHA-1 output, the same length as each output block that nextBlock
      // adds to it.
      this.state = this.digest.digest();
      this.output = null;
      this.outputPos = 0;
   }

   // Public methods

   /**
    * Fills the array with random bytes.
    */
   public void nextBytes(byte[] bytes) {
      engineNextBytes(bytes);
   }

   // Protected methods

   protected synchronized void engineSetSeed(byte[] seed) {
      // The new seed is mixed with the old state rather than replacing it.
      this.digest.update(this.state);
      this.digest.update(seed);
      this.state = this.digest.digest();
      // Drop the unused rest of the current block so the next bytes come from the new state.
      this.output = null;
   }

   protected synchronized void engineNextBytes(byte[] bytes) {
      for (int i = 0; i < bytes.length; i++) {
         // A new block is made only when the current one is used up, so no output byte is given
         // twice.
         if (this.output == null || this.outputPos == this.output.length) {
            nextBlock();
         }
         bytes[i] = this.output[this.outputPos++];
      }
   }

   protected byte[] engineGenerateSeed(int numBytes) {
      // Seed bytes come straight from the seed generators, not from this generator's state, and
      // may open the user seed window.
      return collectSeed(numBytes);
   }

   // Private methods

   /**
    * Computes the next output block, SHA-1(state), and moves the
    * state on to state + output + 1.
    */
   private void nextBlock() {
      this.output = this.digest.digest(this.state);
      // Adds output + 1 to the state as big-endian numbers, dropping the final carry; e.g. last
      // bytes 0xFF + 0x00 + 1 give 0x00 and carry 1 to the byte before.
      int carry = 1;
      for (int i = this.state.length - 1; i >= 0; i--) {
         int sum = (this.state[i] & 0xFF) + (this.output[i] & 0xFF) + carry;
         this.state[i] = (byte) sum;
         carry = sum >> 8;
      }
      this.outputPos = 0;
   }

   private static byte[] toBytes(long value) {
      // Little-endian: the lowest byte of value goes to bytes[0].
      byte[] bytes = new byte[8];
      for (int i = 0; i < 8; i++) {
         bytes[i] = (byte) (value >>> (8 * i));
      }
      return bytes;
   }

   private static synchronized long nextInstanceNumber() {
      return ++instanceCount;
   }

   private static synchronized byte[] getJvmSeed() {
      if (jvmSeed == null) {
         jvmSeed = collectSeed(SEED_LENGTH);
      }
      return jvmSeed;
   }

   /**
    * Starts the seed generator threads once per JVM.
    */
   private static synchronized void startSeedGenerators() {
      if (seedBuffer != null) {
         return;
      }
      seedBuffer = new SeedBuffer(ExternalSeedGenerator.externalSourceId, SEED_QUEUE_SIZE);
      ThreadGroup group = new ThreadGroup("CSI PRNG seed generators");
      seedThreads = new Thread[] {
         new Thread(group, new ExternalSeedGenerator(seedBuffer), "CSI external seed generator"),
         new Thread(group, new SeedTimerThread(seedBuffer, group), "CSI timer seed generator")
      };
      for (int i = 0; i < seedThreads.length; i++) {
         // Daemon threads do not keep the JVM alive once the application ends.
         seedThreads[i].setDaemon(true);
         seedThreads[i].start();
      }
   }

   private static synchronized boolean isSeedGeneratorRunning() {
      for (int i = 0; i < seedThreads.length; i++) {
         if (seedThreads[i].isAlive()) {
            return true;
         }
      }
      return false;
   }

   /**
    * Collects seed bytes from the seed generators; if they stop before
    * giving enough, the rest comes from the seed collection window.
    */
   private static synchronized byte[] collectSeed(int length) {
      startSeedGenerators();
      byte[] seed = new byte[length];
      int pos = 0;
      while (pos < length) {
         // Once the generators have stopped, an empty buffer stays empty.
         boolean running = isSeedGeneratorRunning();
         // Waits up to SEED_WAIT_MILLIS; running was read first, so bytes added just before the
         // generators stopped are still taken.
         byte[] part = seedBuffer.getSeed(length - pos, SEED_WAIT_MILLIS);
         System.arraycopy(part, 0, seed, pos, part.length);
         pos += part.length;
         // Stop only when nothing came and both generators had already ended before the read.
         if (part.length == 0 && !running) {
            break;
         }
      }
      if (pos < length) {
         Logs.log(CsiLogCategory.INFO, "The PRNG seed generators stopped after "
                  + pos + " of " + length + " seed bytes.");
         // Only the missing bytes come from the user; the bytes already collected are kept.
         byte[] userSeed = collectUserSeed(length - pos);
         System.arraycopy(userSeed, 0, seed, pos, userSeed.length);
      }
      return seed;
   }

   /**
    * Asks the user for seed data in the seed collection window.
    */
   private static byte[] collectUserSeed(int length) {
      // Without a display there is no window to ask in, so running out of seed is an error.
      if (GraphicsEnvironment.isHeadless()) {
         String fault = "Sufficient entropy has not been collected to seed the random number generator.";
         Logs.log(CsiLogCategory.ERROR, fault);
         throw new CsiSecurityError(fault);
      }
      SeedCollectionWindow seedWindow = new SeedCollectionWindow(length);
      try {
         // Poll until the user closes the window; an interrupt ends the wait early and keeps the
         // interrupt flag set.
         while (seedWindow.window.isVisible()) {
            Thread.sleep(100);
         }
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }
      return seedWindow.hasModalDialogOpen();
   }
}
