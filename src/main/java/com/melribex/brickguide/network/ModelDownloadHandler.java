/*
 * Receives the HTTP client's callbacks for one model download and mirrors them onto its
 * ModelDownloadItem. Start marks the item running. Progress copies the byte counts and broadcasts
 * them. Success or failure records the end state, clears the request handle and broadcasts
 * completion. Every update is skipped when the item is null.
 */
package com.melribex.brickguide.network;

import cz.msebera.android.httpclient.Header;

import android.util.Log;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

public class ModelDownloadHandler extends FileAsyncHttpResponseHandler {

	public static final String TAG = "ModelDownloadHandler";
	private ModelDownloadItem item;
	
	public ModelDownloadHandler(File file, ModelDownloadItem item) {
		super(file);
		this.item = item;
	}
	
	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable,
			File file) {
		
		Log.i(ModelDownloadManager.TAG, "Download failed. statusCode:" + statusCode + ", Message: " + throwable.getMessage());
		if (item != null) {
			Log.i(ModelDownloadManager.TAG, "Failed URL: " + item.getUrl());
			// failed
			item.state = 4;
			// Clearing the handle means a later ModelDownloadManager.remove for this model has no
			// request to cancel.
			item.handle = null;
			Log.i(TAG, "Download failed: " + item.getUrl());
			
			// This deletes whatever was written to the target file, so a failed download leaves no
			// file at the local path.
			if (file != null) {
				file.delete();
			}
			
			ModelDownloadManager.notifyTaskFinished(item);
		}
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, File file) {

		if (item != null) {
			// finished successfully
			item.state = 3;
			item.handle = null;
			Log.i(TAG, "Download Success: " + item.getUrl());
			
			ModelDownloadManager.notifyTaskFinished(item);
		}
	}

	@Override
	public void onProgress(long bytesWritten, long totalSize) {
		super.onProgress(bytesWritten, totalSize);
		
		if (item != null) {
			item.bytesWritten = bytesWritten;
			item.totalSize = totalSize;
			
			ModelDownloadManager.notifyProgress(item);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		
		if (item != null) {
			// running
			item.state = 2;
			Log.i(TAG, "Download begin: " + item.getUrl());
		}
	}
	
}
