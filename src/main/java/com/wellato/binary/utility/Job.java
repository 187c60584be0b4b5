/*
 * Holds a job's fields as plain mutable state with no checks. Each setter stores its argument as
 * given and each getter returns it, so a field never set reads as null, false or 0.
 */
package com.wellato.binary.utility;

import java.util.Hashtable;

/**
 * One upload, download or delete job as JobListener reads it from a JS job table.
 */
public class Job {
    private String blobid;
    private String url;
    private String reqState;
    private String imageColumnName;
    private boolean isDownload;
    private int networkTimeout;
    /**
     * Kept by reference: setHeaders stores the caller's table and getHeaders returns that same
     * table, so later changes made through either show in both.
     */
    private Hashtable<String, String> headers;
    /**
     * Shared in the same way as headers; its values are Object, so readers must cast what they
     * take out.
     */
    private Hashtable<String, Object> payload;

    public String getBlobid() {
        return blobid;
    }

    public void setBlobid(String blobid) {
        this.blobid = blobid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getReqState() {
        return reqState;
    }

    public void setReqState(String reqState) {
        this.reqState = reqState;
    }

    public String getImageColumnName() {
        return imageColumnName;
    }

    public void setImageColumnName(String imageColumnName) {
        this.imageColumnName = imageColumnName;
    }

    public boolean getIsDownload() {
        return isDownload;
    }

    public void setIsDownload(boolean isDownload) {
        this.isDownload = isDownload;
    }

    public int getNetworkTimeout() {
        return networkTimeout;
    }

    public void setNetworkTimeout(int networkTimeout) {
        this.networkTimeout = networkTimeout;
    }

    public Hashtable<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Hashtable<String, String> headers) {
        this.headers = headers;
    }

    public Hashtable<String, Object> getPayload() {
        return payload;
    }

    public void setPayload(Hashtable<String, Object> payload) {
        this.payload = payload;
    }
}
