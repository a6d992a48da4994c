/*
 * Runnable that logs, then starts a UdpPingReceiver with the delay given at construction.
 */
package com.welnevo;

public final class UdpPingStarter implements Runnable {
    public final UdpPingReceiver receiver;
    /**
     * Passed unchanged to the receiver's start.
     */
    public final long delay;

    public UdpPingStarter(UdpPingReceiver receiver, long delay) {
        this.receiver = receiver;
        this.delay = delay;
    }

    @Override
    public final void run() {
        Logger.debug("UdpTest", new Object[]{"Running udpPingReceiver.start();"});
        this.receiver.start(this.delay);
    }
}
