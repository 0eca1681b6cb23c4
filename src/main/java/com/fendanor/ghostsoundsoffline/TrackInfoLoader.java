package com.fendanor.ghostsoundsoffline;

import android.os.AsyncTask;

/**
 * A track info lookup running in the background; a screen keeps the running one so that it can
 * cancel it. The background work returns the delivery of its result, which runs on the UI thread:
 * each lookup that is not cancelled calls its listener exactly once, a cancelled one not at all.
 */
public abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, Runnable> {

    @Override
    protected final void onPostExecute(Runnable delivery) {
        // AsyncTask skips this for a cancelled task, so its delivery never runs. The background
        // work must never return null.
        delivery.run();
    }
}
