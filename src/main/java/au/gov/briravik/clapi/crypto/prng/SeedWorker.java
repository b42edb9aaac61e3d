package au.gov.briravik.clapi.crypto.prng;

/**
 * The SeedWorker defines a set of constants which are used 
 * by seed workers.
 */
interface SeedWorker {
   // public static fields

   /**
    *  The number of milliseconds in a second.
    */
   public static final long MILLIS_PER_SECOND =
      1000;

   /**
    *  The number of milliseconds in a minute.
    */
   public static final long MILLIS_PER_MINUTE =
      MILLIS_PER_SECOND * 60;

   /**
    *  The number of milliseconds in an hour.
    */
   public static final long MILLIS_PER_HOUR =
      MILLIS_PER_MINUTE * 60;

   /**
    *  The number of milliseconds in a day.
    */
   public static final long MILLIS_PER_DAY =
      MILLIS_PER_HOUR * 24;

   /**
    *  The number of milliseconds in a week.
    */
   public static final long MILLIS_PER_WEEK =
      MILLIS_PER_DAY * 7;

   /**
    *  The number of milliseconds in an average Gregorian year
    *  (365.2425 days).
    */
   public static final long MILLIS_PER_YEAR =
      (MILLIS_PER_DAY * 3652425) / 10000;

   /**
    *  The number of milliseconds in a century.
    */
   public static final long MILLIS_PER_CENTURY =
      MILLIS_PER_YEAR * 100;

   /**
    * Blocks until the seed is no longer being generated.
    */
   public void waitIdle()
      throws InterruptedException;

   /**
    * Blocks until the seed is no longer being generated or until a 
    * specified amount of time elapses.
    * @param timeToWaitMs time to wait is in milliseconds
    */
   public boolean waitTimeout(long timeToWaitMs)
      throws InterruptedException;

   /**
    * Force a seed worker to stop.
    */
   public void cancel();
}
