package com.zenbetra.gothere;

import android.content.Context;

/** Exception class. */
public class Bugcheck extends Throwable {
    /**
     * Constructs an instance of the class.
     */
    @SuppressWarnings({"UnusedParameters", "WeakerAccess"})
    public Bugcheck(Context context, String msg) {
        // The message is the bugcheck resource formatted with msg. The context must not be null.
        super(context.getString(R.string.bugcheck, msg));
    }
}
