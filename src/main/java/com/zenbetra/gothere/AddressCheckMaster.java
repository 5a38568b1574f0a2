package com.zenbetra.gothere;

import android.app.Activity;

/** Abstract base for clients of the address check task. */
public abstract class AddressCheckMaster implements AddressCheckTask.TaskMaster {
    /** The client. */
    private final Activity activity;

    /**
     * Creates an instance of the class.
     * 
     * @param activity The host activity.
     */
    protected AddressCheckMaster(Activity activity) {
        // Held for subclasses; this class never reads it.
        this.activity = activity;
    }

    /**
     * Empty defaults, so subclasses need only supply onProgressUpdate and onPostExecute.
     */
    @Override
    public void onPreExecute() {
    }

    @Override
    public void onCancelled(Object data) {
    }
}
