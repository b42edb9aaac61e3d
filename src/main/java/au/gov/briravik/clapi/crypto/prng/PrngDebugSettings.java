package au.gov.briravik.clapi.crypto.prng;

/**
 * Debug switches of the PRNG, set from system properties.
 */
final class PrngDebugSettings {
   private static final PrngDebugSettings instance = new PrngDebugSettings();

   /**
    * If true the seed queues slow their producers down
    * (system property briravik.prng.simulateSlowProducer).
    */
   final boolean simulateSlowProducer;

   private PrngDebugSettings() {
      // Read once when the class loads; true only if the property equals "true", ignoring case, so
      // later changes have no effect.
      this.simulateSlowProducer = Boolean.getBoolean("briravik.prng.simulateSlowProducer");
   }

   static PrngDebugSettings getInstance() {
      return instance;
   }
}
