package com.melribex.brickguide.app;

import android.app.Application;

/**
 * The application. It remembers whether the start-up loading has run (SplashActivity sets it,
 * MainActivity's exit clears it) and whether the home screen is running.
 */
public class LGApplication extends Application {
    private boolean mInited = false;
    private boolean mRunning = false;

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
