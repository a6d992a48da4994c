/*
 * Sends a fixed count of UDP ping packets over a connected DatagramChannel, one packet per run of
 * UdpPingSenderTask on a ScheduledExecutorService. Each run builds a payload, sends it, reports it
 * through the callback, advances packetIndex and schedules itself again for the next slot. After
 * the last packet, the run passes the collected payloads to onFinish and cancels sendTask. The
 * task's fields carry state from run to run, and sendTask must be assigned before the final run,
 * which calls cancel on it.
 */
package com.welnevo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class UdpPingSender extends PingSenderBase {

    /**
     * Cancelled with cancel(false) after the last packet, which lets a run already in progress
     * finish.
     */
    public ScheduledFuture sendTask;

    public UdpPingSender(
            PingConfig config,
            DatagramChannel channel,
            byte[] payloadPrefix,
            PingCallback callback,
            PingErrorHandler errorHandler,
            PingSocketSettings socketSettings
    ) {
        super(config, channel, payloadPrefix, callback, errorHandler, socketSettings);
    }

    public interface UdpSenderListener {
    }

    public final class UdpPingSenderTask implements Runnable {
        public final ArrayList<PingPayload> payloads;
        /**
         * Zero means not yet started; the first run stores the wall-clock start time, and every
         * slot is measured from it.
         */
        public AtomicLong startTime = new AtomicLong(0);
        public ScheduledExecutorService scheduler;
        public int packetIndex = 0;
        public int totalPackets;
        public UdpSenderListener udpSenderListener;
        public long baseTimeInMillis;

        public UdpPingSenderTask(ScheduledExecutorService scheduler, int totalPackets, UdpSenderListener udpSenderListener, long baseTimeInMillis) {
            this.scheduler = scheduler;
            this.totalPackets = totalPackets;
            this.udpSenderListener = udpSenderListener;
            this.payloads = new ArrayList<>(totalPackets);
            this.baseTimeInMillis = baseTimeInMillis;
        }

        /**
         * Slot n is the start time plus n intervals. Example: a start of 1000 ms, an interval of
         * 20 ms and index 3 give 1060. The long casts keep the product from overflowing int.
         */
        public long computeScheduledTime(int packetIndex) {
            long startTimeMillis = this.startTime.get();
            return ((long) packetIndex * (long) intervalMillis) + startTimeMillis;
        }

        @Override
        public void run() {
            Logger2.log("UdpPingSenderScheduler", "run() called");

            if (startTime.get() == 0) {
                this.startTime.set(System.currentTimeMillis());
            }

            long scheduledTime = computeScheduledTime(packetIndex);
            long now = System.currentTimeMillis();
            long deltaDelay = (now - scheduledTime);
            Logger2.log("UdpPingSenderScheduler", "run: Udp should send at: " + scheduledTime + " but sent at: " + now + " with delay of: " + deltaDelay);

            int packetSize = config.packetSize;
            // Converted from wall-clock milliseconds, so this value has only millisecond
            // resolution despite being in nanoseconds.
            long sendTimeNanos = TimeUnit.NANOSECONDS.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            // Elapsed time is the socket settings clock minus the base time, both in nanoseconds,
            // then converted from nanoseconds to microseconds.
            long elapsedNanos = socketSettings.getElapsedTimeNanos() - TimeUnit.NANOSECONDS.convert(baseTimeInMillis, TimeUnit.MILLISECONDS);
            long elapsedMicros = TimeUnit.MICROSECONDS.convert(elapsedNanos, TimeUnit.NANOSECONDS);
            PingPayload udpPacketPayload = new PingPayload(packetSize);
            udpPacketPayload.prefix = payloadPrefix;
            udpPacketPayload.sequence = packetIndex;
            udpPacketPayload.reserved = 0;
            udpPacketPayload.elapsedMicros = elapsedMicros;
            udpPacketPayload.sendTimeNanos = sendTimeNanos;
            udpPacketPayload.payloadType = config.payloadType;
            DatagramPacket packet = new DatagramPacket(new byte[packetSize], packetSize);
            // Big-endian layout: prefix, 2-byte sequence, 2-byte reserved, 8-byte elapsed
            // microseconds, 8-byte send time, 1 payload-type byte, then random padding to the end
            // of the buffer. The size must hold the prefix plus these 21 bytes, or a put throws
            // before the try below.
            ByteBuffer buffer = ByteBuffer.allocate(udpPacketPayload.size).order(ByteOrder.BIG_ENDIAN);
            buffer.put(udpPacketPayload.prefix);
            // The sequence is cast to short, so indexes above 32767 wrap to negative values on the
            // wire.
            buffer.putShort((short) udpPacketPayload.sequence);
            buffer.putShort((short) udpPacketPayload.reserved);
            buffer.putLong(udpPacketPayload.elapsedMicros);
            buffer.putLong(udpPacketPayload.sendTimeNanos);
            buffer.put((byte) udpPacketPayload.payloadType);
            // Fill the rest of the packet with random padding
            byte[] padding = new byte[buffer.remaining()];
            PingPayload.random.nextBytes(padding);
            buffer.put(padding);
            // setData swaps in the buffer's backing array and sets the packet length to that
            // array's full length.
            packet.setData(buffer.array());
            try {
                // A packet is sent only on a connected channel with a known remote address;
                // otherwise it is skipped and reported as null.
                if (channel.isConnected() && channel.socket().getInetAddress() != null) {
                    int port = channel.socket().getPort();
                    channel.socket().send(packet);
                    Logger2.log("UdpPingSender", "sending payload: port: " + port + ", data: " + udpPacketPayload);
                } else {
                    Logger2.log("UdpPingSender", "Cannot send in a non Connected Socket, Skip this packet");
                    udpPacketPayload = null;
                }
            } catch (IOException | NullPointerException e) {
                Logger2.logException("UdpPingSender", e);
                PingCallback pingCallback = callback;
                if (pingCallback != null) {
                    pingCallback.onError(e);
                }
                udpPacketPayload = null;
            } catch (Exception e) {
                PingErrorHandler handler = errorHandler;
                if (handler != null) {
                    handler.report(e);
                }
                Logger2.logException("UdpPingSender", e);
                PingCallback pingCallback = callback;
                if (pingCallback != null) {
                    pingCallback.onError(e);
                }
                udpPacketPayload = null;
            }

            if (udpPacketPayload != null) {
                this.payloads.add(udpPacketPayload);
            }
            // onPayload is called once per slot, with null for a skipped or failed packet.
            // packetIndex advances either way, so failures leave gaps in the sequence numbers and
            // are never retried.
            callback.onPayload(udpPacketPayload);
            packetIndex++;
            //LOGIC to notify end of transmission
            if (packetIndex >= totalPackets) {
                // The logged end time is the slot after the last packet: five packets from a start
                // of 1000 ms at 20 ms give 1100.
                scheduledTime = computeScheduledTime(totalPackets);
                deltaDelay = (now - scheduledTime);
                Logger2.log("UdpPingSenderScheduler", "run: Udp sender should end at: " + scheduledTime + " but finished at: " + now + " with delay of: " + deltaDelay);
                // The listener must be a UdpPingResultListener; the finish callback is read from
                // its sender rather than from this sender.
                UdpPingResultListener resultListener = (UdpPingResultListener) udpSenderListener;
                Logger2.log("UdpPingSenderScheduler", "onFinish() called with: udpPacketPayloads = [" + this.payloads + "]");
                PingCallback senderCallback = resultListener.sender.callback;
                if (senderCallback != null) {
                    senderCallback.onFinish(this.payloads);
                }
                sendTask.cancel(false);
            } else {
                long delay = 0;
                if (config.relativeSchedule) {
                    // relative schedule: compensate for the delay of this run
                    scheduledTime = computeScheduledTime(packetIndex);
                    // Relative mode subtracts this run's lateness from the next slot. Example:
                    // start 1000 ms, interval 20 ms, and packet 2 sent at 1045 instead of 1040, so
                    // 5 ms late. The next slot of 1060 becomes 1055, giving a delay of 10 ms. This
                    // delay is not clamped and can go negative.
                    scheduledTime -= deltaDelay;
                    delay = scheduledTime - now;
                } else {
                    // absolute schedule
                    scheduledTime = computeScheduledTime(packetIndex);
                    delay = scheduledTime - now;
                    // Absolute mode aims at the nominal slot, 1060 - 1045 = 15 ms in the example
                    // above, and clamps a slot already past to 0 so the next run starts at once.
                    if (delay < 0) delay = 0;
                }
                Logger2.log("UdpPingSenderScheduler", "run: Scheduled to send at: " + scheduledTime + " but now is: " + now + " and is gonna run in: " + delay);
                scheduler.schedule(this, delay, TimeUnit.MILLISECONDS);
            }
            Logger2.log("UdpPingSenderScheduler", "run: ----------------------------------");
        }
    }
}
