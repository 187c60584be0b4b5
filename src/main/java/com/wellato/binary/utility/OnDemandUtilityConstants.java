/*
 * Key names that the job parser reads from each script job table, plus the log tag and other
 * request, response and status strings.
 */
package com.wellato.binary.utility;

public class OnDemandUtilityConstants {

	// LOGGING CONSTANTS
	static String TAG = "BINARY";
	
	//Job Constants 
	static String JOB_URL="url";
	static String JOB_BLOBID="blobid";
	static String JOB_BLOBNAME="blobname";
	static String JOB_HTTP_HEADERS="httpheaders";
	static String JOB_HTTP_PARAMS="params";
	static String REQUEST_STATE="requestState";
	/**
	 * SERVER_RESPONSE_D and CLIENT_REQUEST_D share the value "d".
	 */
	static String SERVER_RESPONSE_D="d";
	static String CLIENT_REQUEST_D="d";
	static String SERVER_ERROR="error";
	static String STATUS_CODE="statusCode";
	static String FILE_PATH="filePath";
	static String SERVER_RESPONSE_RESULTS="results";
	static String ERROR_RESPONSE="errorResponse";
	static String REQUEST_TYPE="requestType";
	static String UPLOAD_REQUEST="uploadrequest";
	static String SYNC_OBJECTS="syncobjects";
	static String NETWORK_TIMEOUT="networktimeout";
	/**
	 * These three are public and final; the others are package-private and not final.
	 */
	public static final String DOWNLOAD_IN_PROGRESS="64";
	public static final String UPLOAD_IN_PROGRESS="74.0";
	public static final String DELETE_IN_PROGRESS="202";
	
}
