package com.melribex.brickguide.ui.base;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Loader that runs {@link #loadInBackground()} on a background thread and keeps the result, so
 * that a restarted screen gets it again without loading anew.
 *
 * @param <D> type of the loaded data
 */
public abstract class AsyncLoader<D> extends AsyncTaskLoader<D> {

    private D mData;

    /**
     * Creates the loader.
     *
     * @param context context; the loader keeps its application context
     */
    public AsyncLoader(Context context) {
        super(context);
    }

    /**
     * Keeps the result and delivers it unless the loader was reset.
     */
    @Override
    public void deliverResult(D data) {
        // A reset loader drops late results.
        if (isReset())
            return;
        mData = data;
        super.deliverResult(data);
    }

    /**
     * Delivers a kept result at once and loads when there is none or the content changed.
     */
    @Override
    protected void onStartLoading() {
        if (mData != null)
            deliverResult(mData);
        if (takeContentChanged() || mData == null)
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mData = null;
    }
}
