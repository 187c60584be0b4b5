/*
 * Builds and sends one asynchronous POST per blob job through a single shared AsyncHttpClient.
 * post turns the job's headers into Header objects and its payload entries into request params.
 * LuaTable payload values are serialized to JSON by convertLuaTableToJSON and getJSType. For
 * non-download jobs the first sync object is then rewritten: the file's Base64 content replaces
 * its file path for an upload, or the image column is blanked otherwise. Any failure while
 * building params is reported to the error path, and nothing is sent. Before sending, requests
 * already tagged with the blob id are cancelled, and the new BinaryAsyncHttpResponseHandler gets
 * the same tag; that handler later receives the response.
 */
package com.wellato.binary.utility;

import com.konylabs.vm.Function;
import com.konylabs.vm.LuaTable;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class BinaryAsyncHttpClient {

	/**
	 * Created lazily by getInstance and then shared, so every caller uses the same client, thread
	 * pool and timeouts.
	 */
	private static BinaryAsyncHttpClient binaryAsyncHttpClient = null;
	
	/**
	 * Read only by the constructor, so changing it after the first getInstance call has no effect.
	 */
	private static int WORKER_THREAD_SIZE = 10;
	private static int RETRY_ATTEMPTS = 3;

	/**
	 * Configured once in the constructor; setNetworkTimeout changes it for every later request
	 * from any caller.
	 */
	AsyncHttpClient client = new AsyncHttpClient();
	
	private BinaryAsyncHttpClient() {
		
		// A fixed pool of 10 threads lets at most 10 requests run at once; further posts wait in
		// the pool's queue.
		client.setThreadPool(Executors.newFixedThreadPool(WORKER_THREAD_SIZE));
        // Per the library, a failed request is retried up to RETRY_ATTEMPTS times, sleeping 1500
        // ms between tries.
        client.setMaxRetriesAndTimeout(RETRY_ATTEMPTS, 1500);
	}
	
	
	public static BinaryAsyncHttpClient getInstance() {
		
		if(binaryAsyncHttpClient == null) {
			binaryAsyncHttpClient = new BinaryAsyncHttpClient();
		}
		
		return binaryAsyncHttpClient;
		
	}

	public void setNetworkTimeout(int networkTimeoutValue) {
		Log.d(OnDemandUtilityConstants.TAG, "Setting a network timeout of " + networkTimeoutValue + " to the async client");
		// The timeout applies to the shared client, so it affects all jobs posted afterwards, not
		// only the caller's.
		this.client.setResponseTimeout(networkTimeoutValue);
	}
	
	/**
	 * Returns as soon as the request is queued; the outcome arrives later in
	 * BinaryAsyncHttpResponseHandler. The job must be non-null, because its getters are called
	 * directly. An exception on any single payload entry aborts the whole job before sending.
	 */
	public void post(Job job) {

		ArrayList<Header> headers = new ArrayList<Header>();
		// Null or empty headers give an empty Header array rather than a null one.
		if(job.getHeaders()!=null && ! job.getHeaders().isEmpty()){
			for (Map.Entry<String, String> entry : job.getHeaders().entrySet()) {
				Log.d(OnDemandUtilityConstants.TAG,"[kony.sync.pollingThread.post] Adding headers with key :"+entry.getKey());
				
				headers.add(new BasicHeader(entry.getKey(), entry.getValue()));
			}
		}

        RequestParams params = new RequestParams();
		// A null or empty payload still sends the request, just with no params.
		if(job.getPayload()!=null && !job.getPayload().isEmpty()){
			for (Map.Entry<String, Object> entry : job.getPayload().entrySet()) {
				try {
					Log.d(OnDemandUtilityConstants.TAG,"**************************************************");
					Log.d(OnDemandUtilityConstants.TAG,"[kony.sync.pollingThread.post] Adding params with key :"+entry.getKey());
					Log.d(OnDemandUtilityConstants.TAG, " with value:" + entry.getValue());
					// Only LuaTable values get the JSON and Base64 treatment. Any other value is
					// sent as its toString(), and a null value throws inside the try, so the job
					// goes to onFailure.
					if(entry.getValue() instanceof LuaTable) {
						Log.d(OnDemandUtilityConstants.TAG,"it is luatable");
						LuaTable lt = (LuaTable) entry.getValue();
						String jsonString = convertLuaTableToJSON(lt);
						JSONObject js = new JSONObject(jsonString);
						// These prefilled fields feed only the early error callbacks below.
						// STATUS_CODE is "0" because no HTTP status exists yet.
						Object[] resultObject = new Object[1];
						Hashtable<String, String> result = new Hashtable<String, String>();
						result.put(OnDemandUtilityConstants.JOB_BLOBID, job.getBlobid());
						result.put(OnDemandUtilityConstants.REQUEST_STATE, job.getReqState());
						result.put(OnDemandUtilityConstants.STATUS_CODE, "0");
						Log.d(OnDemandUtilityConstants.TAG,"job request state" + job.getReqState() + " payload " + job.getPayload());
						//Upload Flow for Base64 reconstruction
						if(!job.getIsDownload()) {
							// Expects the shape {CLIENT_REQUEST_D: {SYNC_OBJECTS: [first, ...]}}
							// and edits only index 0. A missing key or an empty array throws
							// JSONException into the catch below.
							JSONObject d = js.getJSONObject(OnDemandUtilityConstants.CLIENT_REQUEST_D);
							JSONArray syncobjects = d.getJSONArray(OnDemandUtilityConstants.SYNC_OBJECTS);
							JSONObject syncobject = syncobjects.getJSONObject(0);
							// UPLOAD_IN_PROGRESS reads the file; every other non-download state
							// takes the branch that blanks the image column.
							if(job.getReqState().equals(OnDemandUtilityConstants.UPLOAD_IN_PROGRESS)) {
								Log.d(OnDemandUtilityConstants.TAG,"##### inside upload flow ########################### ");     
								// org.json getString throws when the key is missing. Control then
								// lands in the catch below, which reports the job to the error
								// callback unposted.
								String filePath = syncobject.getString(OnDemandUtilityConstants.FILE_PATH);
								if(filePath==null){
									JSONObject errorResponse=new JSONObject();
									errorResponse.put("errorMessage", "filePath param Not send in the upload request");
									result.put(OnDemandUtilityConstants.ERROR_RESPONSE,errorResponse.toString());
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
								Log.d(OnDemandUtilityConstants.TAG,"Filepath received is " + filePath);
								// An empty Base64 string is treated as a missing or empty file,
								// and the job is reported to the error callback without posting.
								String base64 = BlobStoreUtil.getBase64FromFile(filePath);
								Log.d(OnDemandUtilityConstants.TAG,"Base64 in filePath " + filePath + " is " + base64);
								if(base64.length()==0){
									JSONObject errorResponse=new JSONObject();
									errorResponse.put("errorMessage", "No content found in the file / file doesnot exists..");
									result.put(OnDemandUtilityConstants.ERROR_RESPONSE,errorResponse.toString());
									resultObject[0] = result;
									Function errorCallback = RegisteredCallbackUtility.getUniversalErrorCallbackHandler();
									// With no universal error callback registered, the job is only
									// logged and dropped: no request and no callback.
									if(errorCallback == null) {
										Log.d(OnDemandUtilityConstants.TAG,"[kony.sync.pollingThread.post] Universal error callback is not registered for getNextjob handler");
										return;
									}
									Log.d(OnDemandUtilityConstants.TAG,"[kony.sync.pollingThread.post] Universal error callback is invoking with results:"+ result.toString());
									errorCallback.execute(resultObject);
									return;
								}
								// The content goes under the job's image column, and the local
								// path is removed, so the server receives the data rather than a
								// device path.
								syncobject.put(job.getImageColumnName(), base64);
								syncobject.remove(OnDemandUtilityConstants.FILE_PATH); 
								syncobjects.put(0, syncobject);
								d.put(OnDemandUtilityConstants.SYNC_OBJECTS, syncobjects);
								js.put(OnDemandUtilityConstants.CLIENT_REQUEST_D, d);
							} else {
								Log.d(OnDemandUtilityConstants.TAG,"##### inside delete flow ########################### ");     
								// Sends an empty string for the image column instead of file
								// content.
								syncobject.put(job.getImageColumnName(), "");
								syncobjects.put(0, syncobject);
								d.put(OnDemandUtilityConstants.SYNC_OBJECTS, syncobjects);
								js.put(OnDemandUtilityConstants.CLIENT_REQUEST_D, d);
							}
						}
						Log.d(OnDemandUtilityConstants.TAG,"json after converting from hashmap" + js.toString());
						// The rebuilt JSON is sent as a single string param under the payload
						// entry's original key.
						params.add(entry.getKey(), js.toString());
					} else {
						params.add(entry.getKey(), entry.getValue().toString());
					}
				}
				catch (Exception e) {
					Log.d(OnDemandUtilityConstants.TAG,"[kony.sync.pollingThread.post] Exception occured while preparing params for blob id:"+job.getBlobid() +" with exception :" + e.toString());
					// Routes the failure through the normal failure handler with status 0 and null
					// headers. JSONObject.quote escapes the exception text, so the body stays
					// valid JSON, e.g. {"errorMessage":"java.lang.NullPointerException"}.
					new BinaryAsyncHttpResponseHandler(job).onFailure(0, null, ("{\"errorMessage\":" + JSONObject.quote(e.toString()) + "}").getBytes(), e);
					return;
				}
			}
		}	

		// Cancel any old requests of the same blob id
		client.cancelRequestsByTAG(job.getBlobid(), false);
		
		
        // A new handler is created per request and bound to this job, so its callbacks report this
        // job's blob id and state.
        BinaryAsyncHttpResponseHandler handler = new BinaryAsyncHttpResponseHandler(job);
        // Setting a tag for this request. It must match the tag used by cancelRequestsByTAG
        // above, or a later post for this blob could not cancel this one.
        handler.setTag(job.getBlobid());
        
		// The null context and null content type are passed through to the library; the call
		// returns immediately and the handler runs later.
		client.post(null, job.getUrl(), headers.toArray(new Header[0]), params, null, handler);
	}
	
	/**
	 * A table with a non-empty list part becomes a JSON array, and its map part is ignored;
	 * otherwise the map part becomes an object. Example: list [1.0, "a"] gives [1.0,"a"], map
	 * {k=true} gives {"k":true}, and an empty table gives {}. Object key order follows Hashtable
	 * enumeration, not insertion order.
	 */
	private String convertLuaTableToJSON(LuaTable table) {
		StringBuffer json = new StringBuffer();
		//Parse the LuaTable to get the data out.
		if (table.list != null && table.list.size() > 0) {
			json.append("[");
			int count = table.list.size();
			Object element = null;
			for (int i = 0; i < count; i++) {
				element = table.list.elementAt(i);
				element = getJSType(element);
				json.append(element);
				// Adds a comma after every element except the last.
				if (i != (count - 1)) {
					json.append(",");
				}
			}
			json.append("]");
		} else {
			json.append("{");
			Enumeration mapKeys = table.map.keys();
			Object key = null;
			Object element = null;
			while (mapKeys.hasMoreElements()) {
				key = mapKeys.nextElement();
				element = table.map.get(key);
				element = getJSType(element);
				json.append("\"").append(key).append("\"").append(":").append(element);
				// Checked after consuming the key, so no comma follows the final pair.
				if (mapKeys.hasMoreElements()) {
					json.append(",");
				}
			}
			json.append("}");
		}
		return json.toString();
	}
	
	/**
	 * Nested tables recurse. Boolean and Double are written bare, and everything else is quoted
	 * after encodeJSON, so an Integer 5 becomes "5". A null element throws when toString is
	 * called.
	 */
	private String getJSType(Object element) {
		String temp = null;
		if (element instanceof LuaTable) {
			temp = convertLuaTableToJSON((LuaTable) element);
		} else {
			if(element instanceof Boolean || element instanceof Double) {
				temp = element.toString();
			} else {
				temp = "\"" +encodeJSON(element.toString()) + "\"";
			}
		}
		return temp;
	}
	
	/**
	 * Puts a backslash before each bracket, brace, colon and double quote. Example: {"a":1}
	 * becomes \{\"a\"\:1\}. Quotes are handled last, so the backslashes already inserted are not
	 * changed.
	 */
	public static String encodeJSON(String input) {
		String seq = input;
		seq = seq.replace("[", "\\[");
		seq = seq.replace("]", "\\]");
		seq = seq.replace("{", "\\{");
		seq = seq.replace("}", "\\}");
		seq = seq.replace(":", "\\:");
		seq = seq.replace("\"", "\\\"");
		return seq;
	}
}
