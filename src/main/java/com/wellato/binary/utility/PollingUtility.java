/*
 * Holds the PollingMaster and the two wait/notify signals the polling thread blocks on. Each
 * signal pairs a lock object with a flag: notify sets the flag and wakes waiters, and wait loops
 * until the flag is set and then clears it, so a notify sent before the thread waits is not lost
 * and several notifies before one wait count as one. notifyToProcessJobs and notifyToPrepareJobs
 * are the entry points: they restart the thread when its loop has stopped, otherwise they raise
 * the matching signal.
 */
package com.wellato.binary.utility;

public class PollingUtility {

    // Polling Master Thread 
    PollingMaster pm = new PollingMaster();

    /**
     * Static but assigned in the constructor, so it stays null until getInstance has run once.
     */
    static Object noJobs;

    /**
     * Read and written only inside blocks synchronized on its lock object.
     */
    static boolean wasNotifiedForNoJobs = false;

    static Object getJobs;

    static boolean wasNotifiedForGetJobs = false;

    /**
     * This method initializes all class variables
     */
    private PollingUtility() {
        noJobs = new Object();
        getJobs = new Object();
    }

    private static PollingUtility puInstance_ = null;

    /**
     * This method receives instance of PollingUtility
     * 
     * @return pollingUtility instance has a singleton design patterns
     */
    public static PollingUtility getInstance() {
        if (puInstance_ == null) {
            puInstance_ = new PollingUtility();
        }
        return puInstance_;
    }

    public static void notifyToProcessJobs() {
        Log.d(OnDemandUtilityConstants.TAG,
                "[kony.sync.PollingUtility.notifyToProcessJobs] \tGot notified and invoking polling thread after inserting id in blob table");
        // A stopped loop cannot receive the signal, so a new thread is started instead and the
        // signal is not raised.
        if (!(getInstance().getPollingMaster().getThreadState())) {
            Log.d(OnDemandUtilityConstants.TAG, "[kony.sync.PollingUtility.notifyToProcessJobs] Current thread got suspended and restarting the thread");
            DownloadUtil.restartThread();
        }
        else
            getInstance().notifyGetJobs();
    }

    public static void notifyToPrepareJobs() {
        Log.d(OnDemandUtilityConstants.TAG,
                "[kony.sync.PollingUtility.notifyToPrepareJobs] \tGot notified and invoking polling thread after inserting id in blob table");
        // Same rule as notifyToProcessJobs, but the running case raises the no-jobs signal.
        if (!(getInstance().getPollingMaster().getThreadState())) {
            Log.d(OnDemandUtilityConstants.TAG,
                    "[kony.sync.PollingUtility.notifyToPrepareJobs] Current thread got suspended and restarting the thread");
            DownloadUtil.restartThread();
        }
        else
            getInstance().notifyNoJobsObject();
    }

    /**
     * This method returns pm instance
     * 
     * @return pollingMaster object pm
     */
    public PollingMaster getPollingMaster() {
        return pm;
    }

    public void waitOnNoJobs() throws InterruptedException {
        // synchronized (obj) is added to synchronize 'obj'
        synchronized (noJobs) {
            // The loop re-checks the flag after each wakeup, so spurious wakeups do not release
            // the thread and a notify already sent returns at once.
            while (!wasNotifiedForNoJobs) {
                try {
                    noJobs.wait();
                }
                catch (InterruptedException e) {
                    Log.d(OnDemandUtilityConstants.TAG,
                            "[kony.sync.PollingUtility.notifyOnDemandPollingThread] Exception occured while keeping thread in wait state");
                    e.printStackTrace();
                    // PollingMaster ends its loop on this.
                    throw e;
                }
            }
            // Cleared under the lock so the next wait blocks until a new notify.
            wasNotifiedForNoJobs = false;
        }
    }

    public void notifyNoJobsObject() {
        // synchronized (obj) is added to synchronize 'obj'
        synchronized (noJobs) {
            wasNotifiedForNoJobs = true;
            // notifyAll wakes every waiter; the first to get the lock clears the flag and the rest
            // go back to waiting.
            noJobs.notifyAll();
        }
    }

    public void waitOnGetJobs() throws InterruptedException {
        // synchronized (obj) is added to synchronize 'obj'
        synchronized (getJobs) {
            while (!wasNotifiedForGetJobs) {
                try {
                    getJobs.wait();
                }
                catch (InterruptedException e) {
                    Log.d(OnDemandUtilityConstants.TAG,
                            "[kony.sync.PollingUtility.notifyOnDemandPollingThread] Exception occured while keeping thread in wait state");
                    e.printStackTrace();
                    // PollingMaster ends its loop on this.
                    throw e;
                }
            }
            // Cleared under the lock, so one notify releases exactly one pass through
            // waitOnGetJobs.
            wasNotifiedForGetJobs = false;
        }
    }

    public void notifyGetJobs() {
        // synchronized (obj) is added to synchronize 'obj'
        synchronized (getJobs) {
            wasNotifiedForGetJobs = true;
            getJobs.notifyAll();
        }
    }

}
