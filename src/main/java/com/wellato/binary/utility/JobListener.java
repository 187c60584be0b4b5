/*
 * Turns the job list returned by the script layer into Job objects and hands each to JobManager
 * for sending. listner reads the first payload element as a table whose list part holds one table
 * per job; createJobFromMap reads each job's keyed fields, fills empty defaults for missing ones,
 * and returns null when parsing throws, so only that job is skipped. Jobs are parsed and handed
 * over one at a time in list order on the calling thread, which is the polling thread when
 * PollingMaster calls in.
 */
package com.wellato.binary.utility;

import com.konylabs.vm.LuaTable;

import java.util.Hashtable;

public class JobListener {

    /**
     * This listener is responsible for listening the response and put it on the appropriate handler which will in turn pick the right instance of
     * where the response is to be invoked
     * 
     * @param inputPayload
     */
    public static void listner(Object[] inputPayload) {
        // Expects a non-null array whose first element is a LuaTable or null; PollingMaster passes
        // the array from the get-jobs callback after checking it for null.
        Log.d(OnDemandUtilityConstants.TAG, "[kony.sync.pollingThread.listner] jsRawJobs called " + inputPayload.length);
        LuaTable onDemandBinaryJobs = (LuaTable) inputPayload[0];
        Log.d(OnDemandUtilityConstants.TAG, "[kony.sync.pollingThread.listner] called actual array job size" + (null == onDemandBinaryJobs ? 0 : onDemandBinaryJobs.list.size()));
        if (null != onDemandBinaryJobs && onDemandBinaryJobs.list.size() > 0) {
            for (int i = 0; i < onDemandBinaryJobs.list.size(); i++) {
                // Every list entry must be a LuaTable; any other type throws ClassCastException
                // out of listner and the remaining jobs in this batch are not handed over.
                LuaTable rawJob = (LuaTable) onDemandBinaryJobs.list.get(i);
                Log.d(OnDemandUtilityConstants.TAG, "[kony.sync.pollingThread.listner] Got the job id at index " + i + " is " + rawJob.toString());
                Job j = createJobFromMap(rawJob);
                if (j == null) {
                    Log.d(OnDemandUtilityConstants.TAG,
                            "[kony.sync.pollingThread.listner] Invalid job recieved from JS layer, ignoring the job" + rawJob.toString());
                    continue;
                }

                // Hand the job over for processing
                JobManager.processJob(j);
                Log.d(OnDemandUtilityConstants.TAG, "[kony.sync.pollingThread.listner] Processed the job and waking up the thread");

            }
        }
    }

    /**
     * Reads the table's keyed part. Missing url, blobid, blobname and requestState become "" and
     * missing headers and params become empty tables, while a missing timeout or request type
     * leaves the Job's own default.
     */
    private static Job createJobFromMap(LuaTable luaTablejob) {
        Job j = null;

        try {
            // A job whose parsing throws comes back as null, so the caller skips it.
            j = new Job();
            Hashtable jobMap = luaTablejob.map;
            if (null == jobMap.get(OnDemandUtilityConstants.REQUEST_STATE)) {
                Log.d(OnDemandUtilityConstants.TAG, "[kony.sync.pollingThread.listner] Request state is missing in job request");
                j.setReqState("");
            }

            else {
                String reqState = jobMap.get(OnDemandUtilityConstants.REQUEST_STATE).toString();
                j.setReqState(reqState);
            }

            if (null != jobMap.get(OnDemandUtilityConstants.NETWORK_TIMEOUT)) {
                // Script numbers arrive as Double; intValue truncates, so 30.9 becomes 30. A
                // non-Double value throws ClassCastException, which the catch below turns into a
                // dropped job.
                Double networkTimeoutObj = (Double) jobMap.get(OnDemandUtilityConstants.NETWORK_TIMEOUT);
                int networkTimeout = networkTimeoutObj.intValue();
                j.setNetworkTimeout(networkTimeout);
            }
            if (null != jobMap.get(OnDemandUtilityConstants.REQUEST_TYPE)) {
                // Must be a Boolean when present; it sets the download flag.
                Boolean reqType = (Boolean) jobMap.get(OnDemandUtilityConstants.REQUEST_TYPE);
                j.setIsDownload(reqType);
            }

            if (null == jobMap.get(OnDemandUtilityConstants.JOB_URL)) {
                Log.d(OnDemandUtilityConstants.TAG, "[kony.sync.pollingThread.listner] URL is missing in job request");
                j.setUrl("");
            }

            else {
                String url = jobMap.get(OnDemandUtilityConstants.JOB_URL).toString();
                j.setUrl(url);
            }

            if (null == jobMap.get(OnDemandUtilityConstants.JOB_BLOBID)) {
                Log.d(OnDemandUtilityConstants.TAG, "[kony.sync.pollingThread.listner] blobid is missing in job request");
                j.setBlobid("");
            }

            else {
                Double blobIdObj = (Double) jobMap.get(OnDemandUtilityConstants.JOB_BLOBID);
                // Stored as the integer string, so 42.0 becomes "42"; String.valueOf on the Double
                // itself would give "42.0".
                String blobId = String.valueOf(blobIdObj.intValue());
                j.setBlobid(blobId);
            }

            if (null == jobMap.get(OnDemandUtilityConstants.JOB_BLOBNAME)) {
                Log.d(OnDemandUtilityConstants.TAG, "[kony.sync.pollingThread.listner] blobname is missing in job request");
                // The blob name is stored in the image column name field.
                j.setImageColumnName("");
            }

            else {
                String blobname = jobMap.get(OnDemandUtilityConstants.JOB_BLOBNAME).toString();
                j.setImageColumnName(blobname);
            }

            LuaTable ltHeaders = (LuaTable) jobMap.get(OnDemandUtilityConstants.JOB_HTTP_HEADERS);
            if (null == ltHeaders) {
                Log.d(OnDemandUtilityConstants.TAG, "[kony.sync.pollingThread.listner] headers are missing in job request");
                j.setHeaders(new Hashtable<String, String>());
            }

            else {
                // The generic type is not checked at this assignment, so non-string values in the
                // header table pass through unchanged.
                Hashtable<String, String> headers = ltHeaders.map;
                Log.d(OnDemandUtilityConstants.TAG, "After mapped headers are " + headers.toString());
                j.setHeaders(headers);
            }

            LuaTable ltParams = (LuaTable) jobMap.get(OnDemandUtilityConstants.JOB_HTTP_PARAMS);
            if (null == ltParams) {
                Log.d(OnDemandUtilityConstants.TAG, "[kony.sync.pollingThread.listner] http params are missing in job request");
                j.setPayload(new Hashtable<String, Object>());
            }

            else {
                Hashtable<String, Object> params = ltParams.map;
                Log.d(OnDemandUtilityConstants.TAG, "After mapped params are:" + params.toString());
                j.setPayload(params);
            }

        }

        catch (Exception e) {
            Log.d(OnDemandUtilityConstants.TAG,
                    "[kony.sync.pollingThread.listner] Exception occured while parsing the job request with exception is :" + e.toString());
            j = null;
        }

        return j;
    }

}
