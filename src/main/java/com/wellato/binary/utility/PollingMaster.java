/*
 * Runs the polling thread's loop: ask the script layer to prepare jobs, block until told they are
 * ready, fetch them, then either hand them off at once or block until told to prepare again. The
 * two waits use separate signals in PollingUtility, released by notifyToProcessJobs and
 * notifyToPrepareJobs respectively. The running flag ends the loop, and PollingUtility reads it to
 * decide whether to restart the thread instead of signalling.
 */
package com.wellato.binary.utility;

import com.konylabs.vm.Function;
import com.konylabs.vm.LuaTable;

public class PollingMaster implements Runnable {
    /**
     * Volatile so terminate or resetThreadState called from another thread is seen at the loop's
     * next check.
     */
    private volatile boolean running = true;

    @Override
    public void run() {
        while (running) {
            try {
                // Invoke prepareJobs
                Function prepareJobsHandler = RegisteredCallbackUtility.getPrepareJobsCallbackHandler();
                // A one-element argument array with a null entry, reused for both callback calls.
                Object[] dummyArray = new Object[1];
                prepareJobsHandler.execute(dummyArray);
                Log.d(OnDemandUtilityConstants.TAG, "prepareJobs called and in await state");
                PollingUtility.getInstance().waitOnGetJobs();
                Log.d(OnDemandUtilityConstants.TAG, "getJobs notified");
                // Invoke getJobs handler
                Function getJobsHandler = RegisteredCallbackUtility.getGetJobsCallBackHandler();
                Object[] jsRawJobs = getJobsHandler.execute(dummyArray);
                Log.d(OnDemandUtilityConstants.TAG, "[kony.sync.PollingUtility.pollingMaster] Jobs from native js" + jsRawJobs);
                // A null result means nothing to fetch; the loop waits for the prepare signal
                // before calling prepareJobs again.
                if (null == jsRawJobs) {
                    Log.d(OnDemandUtilityConstants.TAG, "Jobs recieved are empty so ignoring the jobs and in wait state");
                    PollingUtility.getInstance().waitOnNoJobs();
                }

                else {
                    LuaTable onDemandBinaryJobs = (LuaTable) jsRawJobs[0];

                    if (null != onDemandBinaryJobs && onDemandBinaryJobs.size() > 0) {
                        JobListener.listner(jsRawJobs);
                        Log.d(OnDemandUtilityConstants.TAG, "Jobs recieved are empty so ignoring the jobs and in wait state");
                        // After handing jobs off, the loop goes straight back to prepareJobs
                        // without waiting on the no-jobs signal.
                        continue;

                    }

                    else {
                        PollingUtility.getInstance().waitOnNoJobs();
                    }
                }

            }

            catch (InterruptedException e) {
                Log.d(OnDemandUtilityConstants.TAG, "[kony.sync.PollingUtility.pollingMaster] Exception occured while keeping thread in wait state");
                e.printStackTrace();
                running = false;

            }

            catch (Exception e) {
                Log.d(OnDemandUtilityConstants.TAG, "Exception while calling JS getNext job " + e.toString());
                e.printStackTrace();
            }
        }
    }

    public void terminate() {
        running = false;
    }

    public boolean getThreadState() {
        return running;
    }

    public void resetThreadState() {
        running = true;
    }

}
