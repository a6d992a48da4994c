package com.welnevo;

/**
 * Receives an empty PingResult when a ping test starts and the filled PingResult when it ends.
 */
public
interface PingResultListener {
    public
    void onStart(PingResult pingResult);
    public
    void onResult(PingResult pingResult);
}
