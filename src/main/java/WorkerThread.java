/**
 * Runs a single background action at a time, chosen by the static action code. The static fields
 * are shared by all instances.
 */
public final class WorkerThread extends Thread {
   public static volatile WorkerThread current;
   public static int action;
   public static int delay;
   public static boolean stopRequested;

   public WorkerThread(int action, int delay) {
      // ask a running worker to stop and wait until it has finished
      if (current != null) {
         // stopRequested tells the running action to stop, as shouldStop reports it. The
         // constructor spins until run clears current.
         stopRequested = true;

         while(current != null) {
            Thread.yield();
         }
      }

      current = this;
      WorkerThread.action = action;
      WorkerThread.delay = delay;
      stopRequested = false;
      this.start();
   }

   public final void run() {
      if (delay > 0) {
         pause(delay);
      }

      // current is cleared even when the action throws, so the next worker is not kept waiting.
      try {
         switch(action) {
         case 1:
            EANCAAFB08Midlet.instance.exit();
            break;
         case 2:
            GameLoop.loadMatch();
            break;
         case 3:
            GameLoop.loadResources();
         }
      } finally {
         current = null;
      }
   }

   public static final void pause(int millis) {
      // Synchronizes on current, so it must be called while a worker is set, or it throws a
      // NullPointerException.
      synchronized(current) {
         try {
            current.wait((long)millis);
         } catch (Exception e) {
         }

      }
   }

   /**
    * Returns true when a stop was requested. Otherwise it yields for a millisecond, so polling
    * loops do not starve other threads.
    */
   public static final boolean shouldStop() {
      if (!stopRequested) {
         pause(1);
         return false;
      } else {
         return true;
      }
   }
}
