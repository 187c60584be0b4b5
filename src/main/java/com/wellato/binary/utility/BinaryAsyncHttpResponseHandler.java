/*
 * Receives the outcome of one job's POST and passes it to a registered universal callback as a
 * one-element Object array holding a Hashtable. Every result carries the blob id, the status code
 * and the request state. An error result adds the raw response body; a download success adds the
 * path of a temp file written from the Base64 in the response. A 2xx body still goes to the error
 * callback when isErrorResponse reports an error flag or an unparseable body. For downloads it
 * also goes there when parseResponse finds no Base64. If the needed callback isn't registered, the
 * result is only logged and dropped.
 */
package com.wellato.binary.utility;

import com.konylabs.vm.Function;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BinaryAsyncHttpResponseHandler extends AsyncHttpResponseHandler {

	/**
	 * Set once in the constructor and never null afterwards.
	 */
	Job _job;

	public BinaryAsyncHttpResponseHandler(Job j) {
		// A null job is replaced with an empty Job, so the later _job getter calls do not
		// dereference null.
		if(j == null) {
			Log.d(OnDemandUtilityConstants.TAG,"Recovering from null jobs");
			_job = new Job();
		} else {
			_job = j;
		}
	}


	@Override
	public boolean getUseSynchronousMode() {
		return false;
	}

	@Override
	public void onStart() {
		Log.d(OnDemandUtilityConstants.TAG,"[kony.sync.pollingThread.post] Got the post request in Onstart for job id :" + _job.getBlobid());
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

		Log.d(OnDemandUtilityConstants.TAG,"[kony.sync.pollingThread.post] Recieved response for blob id:" + _job.getBlobid()+" for url:"+ _job.getUrl() +" is " + new String(responseBody));
		Hashtable<String, String> result = new Hashtable<String, String>();
		result.put(OnDemandUtilityConstants.JOB_BLOBID,_job.getBlobid());
		// The numeric status becomes a string, e.g. 200 becomes "200", because the result table
		// holds only strings.
		result.put(OnDemandUtilityConstants.STATUS_CODE,String.valueOf(statusCode));
		result.put(OnDemandUtilityConstants.REQUEST_STATE,_job.getReqState());

		Object[] resultObject = new Object[1];
		String response = new String(responseBody);
		try{
			// Success at the HTTP level is not enough: an error flag in the body, or a body that
			// can't be parsed, sends the raw response to the error callback.
			if(isErrorResponse(response)) {
				result.put(OnDemandUtilityConstants.ERROR_RESPONSE,response);
				resultObject[0] = result;
				Function errorCallback = RegisteredCallbackUtility.getUniversalErrorCallbackHandler();
				if(errorCallback == null) {
					Log.d(OnDemandUtilityConstants.TAG,"[kony.sync.pollingThread.post] Universal error callback is not registered for getNextjob handler");
					return;
				}
				Log.d(OnDemandUtilityConstants.TAG,"[kony.sync.pollingThread.post] Universal error callback is invoking with results:"+ result.toString());
				errorCallback.execute(resultObject);
				return;
			}

			//This will be used only for download flow
			if(_job.getIsDownload()) {
				String base64 = parseResponse(response);

				if(base64 == null) {
					Log.d(OnDemandUtilityConstants.TAG,"[kony.sync.pollingThread.post] Base64 parsing exception for jobid:"+ _job.getBlobid());
					result.put(OnDemandUtilityConstants.ERROR_RESPONSE, response);
					resultObject[0] = result;
					Function errorCallback = RegisteredCallbackUtility.getUniversalErrorCallbackHandler();
					if(errorCallback == null) {
						Log.d(OnDemandUtilityConstants.TAG,"[kony.sync.pollingThread.post] Universal error callback is not registered for getNextjob handler");
						return;
					}
					Log.d(OnDemandUtilityConstants.TAG,"[kony.sync.pollingThread.post] Universal error callback is invoking with results:"+ result.toString());
					errorCallback.execute(resultObject);
					return;
				}

				// The temp name is the blob id plus "_temp", e.g. blob "42" gives "42_temp". The
				// path BlobStoreUtil returns is what the success callback receives.
				String filePath = BlobStoreUtil.saveBase64File(_job.getBlobid()+"_temp", base64);
				result.put(OnDemandUtilityConstants.FILE_PATH, filePath);
				Log.d(OnDemandUtilityConstants.TAG,"[kony.sync.pollingThread.post] File path returned is for blob id:" + _job.getBlobid() + " is:"+ filePath);
			}

			resultObject[0] = result;
			Function sucesscallback = RegisteredCallbackUtility.getUniversalSucessCallbackHandler();
			if(sucesscallback == null) {
				Log.d(OnDemandUtilityConstants.TAG,"[kony.sync.pollingThread.post] Universal success callback is not registered for getNextjob handler");
				return;
			}

			Log.d(OnDemandUtilityConstants.TAG,"[kony.sync.pollingThread.post] Universal success callback is invoking with results:"+ result.toString());
			sucesscallback.execute(resultObject);
		}catch(JSONException jsonException) {
			Log.d(OnDemandUtilityConstants.TAG,"[kony.sync.pollingThread.post] Jsonparser exception for job id :"+_job.getBlobid() + " is "+ jsonException.toString());
		}
		catch(Exception e) {
			Log.d(OnDemandUtilityConstants.TAG,"[kony.sync.pollingThread.post] Error while calling universal callback handler for job id :"+ _job.getBlobid() + " is " + e.toString());
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		Log.d(OnDemandUtilityConstants.TAG,"[kony.sync.pollingThread.post] Failure response recieved for blob id:" + _job.getBlobid() + " for url:"+ _job.getUrl() +" with status code :" + statusCode);
		Hashtable<String, String> result = new Hashtable<String, String>();
		try{
			result.put(OnDemandUtilityConstants.JOB_BLOBID,_job.getBlobid());
			result.put(OnDemandUtilityConstants.STATUS_CODE,String.valueOf(statusCode));
			result.put(OnDemandUtilityConstants.REQUEST_STATE,_job.getReqState());
			// A null body, as with connection failures, is reported as an empty ERROR_RESPONSE
			// rather than omitted.
			if(responseBody == null) {
				Log.d(OnDemandUtilityConstants.TAG,"[kony.sync.pollingThread.post] Response received as null");
				result.put(OnDemandUtilityConstants.ERROR_RESPONSE,"");
			}
			else {
				result.put(OnDemandUtilityConstants.ERROR_RESPONSE,new String(responseBody));
			}

			Object[] resultObject = new Object[1];
			resultObject[0] = result;

			Function errorcallback = RegisteredCallbackUtility.getUniversalErrorCallbackHandler();
			if(errorcallback == null) {
				Log.d(OnDemandUtilityConstants.TAG,"[kony.sync.pollingThread.post] Universal Error callback is not defined for getNextjob handler");
				return;
			}
			errorcallback.execute(resultObject);
		}catch(JSONException jsonException) {
			Log.d(OnDemandUtilityConstants.TAG,"[kony.sync.pollingThread.post]  Jsonparser exception " + jsonException.toString());
		}
		catch(Exception e) {
			Log.d(OnDemandUtilityConstants.TAG,"[kony.sync.pollingThread.post] Error while calling nextjob callback handler" + e.toString());
		}

	}

	@Override
	public void onRetry(int retryNo) {
		Log.d(OnDemandUtilityConstants.TAG,"[kony.sync.pollingThread.post] Got the post request in OnRetry");
	}

	@Override
	public void onProgress(long bytesWritten, long totalSize) {
	}

	@Override
	public void onFinish() {
		Log.d(OnDemandUtilityConstants.TAG,"[kony.sync.pollingThread.post] Got the post request in OnFinish");
	}

	/**
	 * Starts as true, so any JSONException counts as an error. That covers a non-JSON body, a
	 * missing d object (getJSONObject throws) or a missing flag. Otherwise it returns the boolean
	 * at d.SERVER_ERROR.
	 */
	private boolean isErrorResponse(String s) {
		boolean isError = true;
		try {
			JSONObject response = new JSONObject(s);
			JSONObject d = response.getJSONObject(OnDemandUtilityConstants.SERVER_RESPONSE_D);
			if(d == null) {
				Log.d(OnDemandUtilityConstants.TAG,"[kony.sync.pollingThread.post] d param is not present in response, so returning null" + response.toString());
				return false;
			}
			isError = d.getBoolean(OnDemandUtilityConstants.SERVER_ERROR);
		} catch (JSONException e) {
			Log.d(OnDemandUtilityConstants.TAG,"[kony.sync.pollingThread.post] Error while parsing to fetch the error tag" + e.toString());
			e.printStackTrace();
		}
		return isError;
	}

	/**
	 * Returns null on any parse failure, and onSuccess turns null into an error callback carrying
	 * the raw body.
	 */
	private String parseResponse(String s) {

		try {
			JSONObject response = new JSONObject(s);
			JSONObject d = response.getJSONObject(OnDemandUtilityConstants.SERVER_RESPONSE_D);
			if(d == null) {
				Log.d(OnDemandUtilityConstants.TAG,"[kony.sync.pollingThread.post] d param is not present in response, so returning null" + response.toString());
				return null;
			}
			return parseBase64(d);
		} catch (JSONException e) {
			Log.d(OnDemandUtilityConstants.TAG,"[kony.sync.pollingThread.post] Exception while parsing success response for job id :" + _job.getBlobid() + " with exception as" + e.toString());
			e.printStackTrace();
		}
		catch(Exception e) {
			Log.d(OnDemandUtilityConstants.TAG,"[kony.sync.pollingThread.post] Exception while parsing success response for job id :" + _job.getBlobid() + " with exception as" + e.toString());
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Reads only the first element of the results array and the value under the job's image
	 * column. An empty array or a missing key yields null.
	 */
	private String parseBase64(JSONObject d) {

		String base64 = null;
		try {
			JSONArray results = d.getJSONArray(OnDemandUtilityConstants.SERVER_RESPONSE_RESULTS);
			if(results == null || results.length() == 0) {
				Log.d(OnDemandUtilityConstants.TAG,"[kony.sync.pollingThread.post] results attrribute is not present or resulsts size is zero in d response, so returning null" + d.toString());
				return null;
			}

			JSONObject firstResults = results.getJSONObject(0);
			base64 = firstResults.getString(_job.getImageColumnName());
			
			if(base64 == null) {
				Log.d(OnDemandUtilityConstants.TAG,"[kony.sync.pollingThread.post] Column id :" + _job.getImageColumnName() + " attribute is not present is response" + firstResults.toString());
				return null;
			}

			Log.d(OnDemandUtilityConstants.TAG,"[kony.sync.pollingThread.post] base64 in d  parseResponse function : " + base64);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return base64;
	}
}
