package com.melribex.brickguide.network;

import com.loopj.android.http.RequestHandle;

/**
 * The state of one model pack download: what is fetched from where to where, how far it got,
 * and the request handle that can cancel it.
 */
public class ModelDownloadItem {
    public long downloadId;
    public int modelId;
    /**
     * 1 pending, 2 running, 3 finished, 4 failed.
     */
    public int state;
    public String filename;
    public String url;
    public String localFilename;
    public long bytesWritten;
    public long totalSize;
    /**
     * The running request, or null when it was not started here or has ended.
     */
    public RequestHandle handle;

    public int getModelId() {
        return modelId;
    }

    public String getUrl() {
        return url;
    }

    public void setBytesWritten(long bytesWritten) {
        this.bytesWritten = bytesWritten;
    }

    public void setState(int state) {
        this.state = state;
    }
}
