package com.welnevo;

/**
 * A listener receives results and errors while a measurement is running.
 */
public interface MeasurementSource {

    interface Listener {
        void onResult(DeviceLocation deviceLocation);

        void onError(String errorMessage);
    }

    void setListener(Listener listener);

    DeviceLocation getResult();

    ConnectionState getConnectionState();

    void start();

    void stop();
}
