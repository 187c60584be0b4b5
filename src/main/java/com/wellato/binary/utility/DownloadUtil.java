/*
 * Starts the background thread that runs the shared PollingMaster, or wakes it, and registers the
 * script callbacks that thread calls. binaryThreadInit stores the four callbacks first, because
 * PollingMaster.run reads the prepare and get handlers on its first pass; init does the same start
 * logic but leaves the callbacks as they were. Both create a new thread when none exists or the
 * previous one has terminated, and otherwise only raise the no-jobs signal so a waiting thread
 * loops back to preparing jobs.
 */
package com.wellato.binary.utility;

import com.konylabs.vm.Function;

public class DownloadUtil {
    /**
     * Taken from the PollingUtility singleton, so every thread started here runs the same Runnable
     * and shares its running flag.
     */
    static PollingMaster pMaster = null;
    /**
     * The last thread started; its state, not the PollingMaster flag, decides whether init starts
     * another.
     */
    private static Thread currentThread;

    public static void binaryThreadInit(Function prepareJobs, Function getPreparedJobs, Function succCallback, Function errCallback) {
        RegisteredCallbackUtility.setPrepareJobsCallbackHandler(prepareJobs);
        RegisteredCallbackUtility.setGetJobsCallBackHandler(getPreparedJobs);
        RegisteredCallbackUtility.setUniversalSucessCallbackHandler(succCallback);
        RegisteredCallbackUtility.setUniversalErrorCallbackHandler(errCallback);

        pMaster = PollingUtility.getInstance().getPollingMaster();
        if (null == currentThread) {
            Log.d(OnDemandUtilityConstants.TAG, "[kony.sync.pollingThread.binaryThreadInit] Polling Master thread started");
            currentThread = new Thread(pMaster);
            currentThread.start();
        }

        else if (currentThread.getState() == Thread.State.TERMINATED) {
            Log.d(OnDemandUtilityConstants.TAG, "");
            currentThread = new Thread(pMaster);
            currentThread.start();
        }

        else {
            Log.d(OnDemandUtilityConstants.TAG,
                    "[kony.sync.pollingThread.binaryThreadInit] pollingMaster already initiated but notified the thread if thread is sleep/wait state");
            // Releases a thread blocked in waitOnNoJobs; a thread blocked in waitOnGetJobs stays
            // blocked.
            PollingUtility.getInstance().notifyNoJobsObject();
        }
    }

    public static void init() {
        pMaster = PollingUtility.getInstance().getPollingMaster();
        if (null == currentThread) {
            Log.d(OnDemandUtilityConstants.TAG, "[kony.sync.pollingThread.binaryThreadInit] Polling Master thread started");
            currentThread = new Thread(pMaster);
            currentThread.start();
        }

        else if (currentThread.getState() == Thread.State.TERMINATED) {
            Log.d(OnDemandUtilityConstants.TAG, "");
            currentThread = new Thread(pMaster);
            currentThread.start();
        }

        else {
            Log.d(OnDemandUtilityConstants.TAG,
                    "[kony.sync.pollingThread.binaryThreadInit] pollingMaster already initiated but notified the thread if thread is sleep/wait state");
            PollingUtility.getInstance().notifyNoJobsObject();
        }
    }

    /**
     * Expects binaryThreadInit or init to have run first, since pMaster is only assigned there.
     */
    public static void restartThread() {
        Log.d(OnDemandUtilityConstants.TAG, " thread got terminated and starting the thread again");
        // The flag goes back to true before the new thread starts, otherwise run() would exit at
        // once after terminate or an interrupt had cleared it.
        pMaster.resetThreadState();
        currentThread = new Thread(pMaster);
        currentThread.start();
    }

}
