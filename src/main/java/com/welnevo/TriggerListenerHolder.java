/*
 * Stores a single trigger Listener that each setListener call replaces; the listener receives the
 * firing TriggerDataSource together with a list.
 */
package com.welnevo;

import java.util.List;

public final class TriggerListenerHolder {

    public Listener listener;

    public interface Listener {
        void onTriggered(TriggerDataSource triggerDataSource, List list);
    }

    public final void setListener(Listener listener) {
        this.listener = listener;
    }
}
