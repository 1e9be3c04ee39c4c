package com.melribex.brickguide.app;

import android.app.Application;

import com.melribex.brickguide.storage.InternalData;

/**
 * The application. It remembers whether the start-up loading has run (SplashActivity sets it,
 * MainActivity's exit clears it) and whether the home screen is running.
 */
public class LGApplication extends Application {
    private boolean mInited = false;
    private boolean mRunning = false;

    /**
     * Sets the data paths first, so that a screen opened through its manifest entry finds them as
     * well as one reached through SplashActivity.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        InternalData.initDataPath(this);
    }

    /** Whether SplashActivity's loading task has finished in this process. */
    public boolean isInited() {
        return mInited;
    }

    /** Records whether the start-up loading has finished. */
    public void setInited(boolean inited) {
        mInited = inited;
    }

    /** Records whether the home screen is running. */
    public void setRunning(boolean running) {
        mRunning = running;
    }
}
