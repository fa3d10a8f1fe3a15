/*
 * Runs a free-space wipe off the UI thread and passes its progress and outcome to
 * DeleteFreeSpaceActivity. doInBackground gives a FreeSpaceWiper the first parameter as text and
 * the second unchanged. Progress posted through reportProgress reaches onWipeProgress on the UI
 * thread.
 */
package com.obvonix.android.sdelete.task;

import android.os.AsyncTask;

import com.obvonix.android.sdelete.activity.DeleteFreeSpaceActivity;
import com.obvonix.android.sdelete.task.wipe.FreeSpaceWiper;
import com.obvonix.android.sdelete.exception.ShredException;

public class FreeSpaceTask extends AsyncTask<Object,Long,Object>
{
    DeleteFreeSpaceActivity activity;

    public FreeSpaceTask(DeleteFreeSpaceActivity activity) {
        this.activity = activity;
    }

    protected void updateProgress( Long[] values ) {
        activity.onWipeProgress(values);
    }

    /**
     * Public so that objects holding this task can post progress; publishProgress itself is
     * protected.
     */
    public void reportProgress( Long[] values ) {
        publishProgress(values);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        FreeSpaceWiper runner = new FreeSpaceWiper( activity, this, params[0].toString(), params[1] );

        try {
            runner.wipe();
        } catch ( ShredException ex ) {
            // The failure is returned rather than thrown, so onWipeResult receives the
            // ShredException; success gives null.
            return ex;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        activity.onWipeResult(result);
    }

    @Override
    protected void onProgressUpdate(Long[] values) {
        updateProgress(values);
    }
}
