package com.welnevo;

/**
 * Interface for reading a ConnectionState, adding or removing Listener callbacks that receive
 * state changes, and a start call.
 */
public interface ConnectionMonitor {
    ConnectionState getState();

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void start();

    interface Listener {
        void onStateChanged(ConnectionState connectionState);
    }
}
