package com.welnevo;

/**
 * A listener receives updates and errors while a measurement is running.
 */
public interface MeasurementSource {

    interface Listener {
        void onMeasurementUpdate(Measurement state);

        void onMeasurementError(String errorMessage);
    }

    void setListener(Listener listener);

    Measurement getMeasurement();

    ConnectionState getConnectionState();

    void startMeasurement();

    void stopMeasurement();
}
