/*
 * Starts and tracks model downloads, one per model filename, in a singleton map reached through
 * static methods. enqueue reuses a pending or running item. Otherwise it cancels and drops the old
 * item, deletes any existing local file and starts a GET whose ModelDownloadHandler updates the
 * new item. The handler's progress and completion callbacks come back here as broadcasts carrying
 * the model id. These are sent only after init has supplied a context.
 */
package com.melribex.brickguide.network;

import android.content.Context;
import android.content.Intent;

import com.loopj.android.http.AsyncHttpClient;
import com.melribex.brickguide.entity.Model;
import com.melribex.brickguide.storage.InternalData;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModelDownloadManager {
	
	public static final String TAG = "ModelDownloadManager";
	private static ModelDownloadManager _instance = null;

	private static AsyncHttpClient client = new AsyncHttpClient();
	/**
	 * Counter behind getNextId; ids start at 0 and increase by one for each new item.
	 */
	private static long nextId = 0;
	private Context context = null;
	
	public static final String ACTION_PROGRESS = "com.melribex.brickguide.network.ModelDownloadManager.ACTION_PROGRESS";
	public static final String ACTION_DOWNLOAD_FINISHED = "com.melribex.brickguide.network.ModelDownloadManager.DOWNLOAD_FINISHED";
	
	public static ModelDownloadManager getInstance() {
		if (_instance == null) {
			_instance = new ModelDownloadManager();
		}
		
		return _instance;
	}
	
	/**
	 * Keyed by model filename, so two models with the same filename share one entry.
	 */
	Map<String, ModelDownloadItem> tasks = new HashMap<String, ModelDownloadItem>();
	
	private ModelDownloadManager () {}
	
	public void init(Context context) {
		// Until this runs, the notify methods find no context and drop their broadcasts without
		// error.
		this.context = context.getApplicationContext();
	}
	
	public static ModelDownloadItem enqueue(Model model) {
		
		ModelDownloadItem item = query(model);
		if (item != null) {
			// 2 = running, 1 = pending
			if (item.state == 2 || item.state == 1) {
				// already pending or running, reuse it
				return item;
			} else {
				remove(model);
			}
		}
		
		item = new ModelDownloadItem();
		item.modelId = model.getModelId();
		// pending
		item.state = 1;
		item.downloadId = getNextId();
		item.filename = model.getFilename();
		// UrlGenerator receives the item itself, so the fields set above are filled in before this
		// call.
		item.url = UrlGenerator.downloadModelData(item);
		item.localFilename = InternalData.getLocalPath(item.filename);
		
		File file = new File(item.localFilename);
		if (file.exists()) {
			file.delete();
		}

		item.handle = client.get(item.url, new ModelDownloadHandler(file, item));

		getInstance().tasks.put(item.filename, item);
		return item;
	}
	
	public static ModelDownloadItem query (Model model) {
		return getInstance().tasks.containsKey(model.getFilename()) ? getInstance().tasks.get(model.getFilename()) : null;
	}
	
	public static void remove (Model model) {
		ModelDownloadItem item = query(model);
		if (item != null) {
			if (item.handle != null) {
				// cancel the task
				item.handle.cancel(true);
			}
			
			getInstance().tasks.remove(model.getFilename());
		}
	}

	public static long getNextId() {
		long id = 0;
		// Locking on the singleton keeps concurrent callers from getting the same id. The check
		// stops the counter at Long.MAX_VALUE instead of letting it wrap to a negative value.
		synchronized(getInstance()) {
			if (nextId == Long.MAX_VALUE) {
				throw new IllegalStateException ("The maximum number of identifiers has been reached");
			} 
			
			id = nextId;
			nextId ++;
		}
		
		return id;
	}
	
	public static void notifyTaskFinished(ModelDownloadItem item) {
		if (item != null) {
			Intent intent = new Intent(ACTION_DOWNLOAD_FINISHED);
			intent.putExtra("model_id", item.getModelId());
			if (getInstance().context != null) {
				getInstance().context.sendBroadcast(intent);	
			}
		}
	}
	
	public static void notifyProgress(ModelDownloadItem item) {
		Intent intent = new Intent(ACTION_PROGRESS);
		intent.putExtra("model_id", item.getModelId());
		if (getInstance().context != null) {
			getInstance().context.sendBroadcast(intent);	
		}
	}
	
}
