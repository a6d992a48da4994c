/*
 * A timer task that ends its owning RequestTask when it fires, in a fixed order. It sets the
 * cancelled flag, calls the internal cancel, cancels the handle if there is one, finishes with
 * status 3, and finally calls onTimeout if a callback is set.
 */
package com.welnevo;

import java.util.TimerTask;

public final
class TimeoutTask extends TimerTask {

    public final RequestTask owner;

    public
    TimeoutTask(RequestTask owner) {
        this.owner = owner;
    }

    @Override
    public final
    void run() {
        // Marks the request as cancelled, stops it and reports the timeout.
        owner.cancelled = true;
        owner.cancelInternal();
        if (owner.handle != null) {
            owner.handle.cancel();
        }
        owner.finish(3);
        // The callback is read only after finish(3) returns, and it is skipped when null.
        RequestTask.Callback callback = owner.callback;
        if (callback != null) {
            callback.onTimeout();
        }
    }
}
