/*
 * Sends one parsed job through the shared asynchronous HTTP client, first setting the client's
 * network timeout to the job's own value.
 */
package com.wellato.binary.utility;

public class JobManager {
    public static void processJob(Job onDemandJob) {
        Log.d(OnDemandUtilityConstants.TAG, "[kony.sync.pollingThread.JobManager]  processing Job : Blob id :" + onDemandJob.getBlobid());
        BinaryAsyncHttpClient asyncClient = BinaryAsyncHttpClient.getInstance();
        asyncClient.setNetworkTimeout(onDemandJob.getNetworkTimeout());
        asyncClient.post(onDemandJob);
    }
}
