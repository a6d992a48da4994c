package com.welnevo;

/**
 * Receives a PingResult at the start and at the stop of each event.
 */
public
interface PingResultListener {
    public
    void onEventStart(PingResult pingResult);
    public
    void onEventStop(PingResult pingResult);
}
