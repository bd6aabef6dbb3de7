/*
 * Wraps a fresh AsyncTask for each execute: doInBackground runs on its worker and onPostExecute
 * back on the main thread, so execute must be called on the main thread. status is set to RUNNING
 * before onPreExecute and to FINISHED only after onPostExecute returns, which lets callers tell a
 * running task from a done one.
 */
package com.wellaren.task;

import android.os.AsyncTask;

/**
 * Work done off the main thread, with its hooks on the main thread. Tasks run one at a time in the
 * order they are started, so a sign-out finishes before a later load starts. status is FINISHED
 * once onPostExecute has run.
 */
public abstract class BackgroundTask {
    public enum Status {
        PENDING, RUNNING, FINISHED
    }

    public Status status = Status.PENDING;

    protected abstract void onPreExecute();

    protected abstract Object doInBackground();

    protected abstract void onPostExecute(Object result);

    protected abstract void onCancelled();

    public final void execute(Object... params) {
        this.status = Status.RUNNING;
        onPreExecute();
        new AsyncTask<Object, Void, Object>() {
            @Override
            protected Object doInBackground(Object... ignored) {
                return BackgroundTask.this.doInBackground();
            }

            @Override
            protected void onPostExecute(Object result) {
                BackgroundTask.this.onPostExecute(result);
                BackgroundTask.this.status = BackgroundTask.Status.FINISHED;
            }
        }.execute(params);
    }
}
