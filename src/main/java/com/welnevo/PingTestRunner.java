/*
 * Runs one ping test, with an optional traceroute, and hands a PingResult to the listener. start
 * resolves the target and runs a ping command as a process. It reads the process output under a
 * timeout posted to a looper handler, then uses regexes to parse RTT, packet counts, address and
 * packet size from that text. The traceroute then probes one TTL at a time until it reaches the
 * target, sees a repeated address, passes maxHops or times out. Both stages coordinate through
 * static PingRunner fields (process, finished, timedOut), so two runs at once would share that
 * state. Missing values fall back to the -32768 sentinel.
 */
package com.welnevo;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PingTestRunner {
    /**
     * Optional; when it is null, start still runs the test but reports nothing.
     */
    public PingResultListener listener;
    public final PingConfig config;
    public final TaskScheduler2 scheduler;

    public PingTestRunner(PingConfig config, TaskScheduler2 taskScheduler) {
        this.config = config;
        this.scheduler = taskScheduler;
    }

    /**
     * Runs synchronously on the calling thread and blocks through the ping and the traceroute.
     * onStart is called first with an empty PingResult and onResult last with the filled one. The
     * declared JSONException can come from re-parsing the traceroute hop list.
     */
    public final void start(Context context) throws JSONException {
        Logger2.log("IcmpTest", new Object[]{"start called"});
        PingResultListener currentListener = this.listener;
        if (currentListener != null) {
            currentListener.onStart(new PingResult());
        }

        // Shared through AppContextHolder; the Wi-Fi checks in this method read it back from
        // there.
        AppContextHolder.context = context;

        Integer executionId = config.executionId;
        Integer taskId = config.taskId;
        Integer scheduledExecutionTime = config.scheduledExecutionTime;
        String dataEndpoint = config.dataEndpoint;

        String targetHost = config.host;

        // A non-empty hosts list overrides config.host with a random pick; for example, with three
        // hosts nextInt(3) gives index 0, 1 or 2.
        if (config.hosts.size() > 0) {
            int index = RandomProvider.random.nextInt(config.hosts.size());
            targetHost = ((String) config.hosts.get(index));
        }

        // These stay null when the lookup fails, so the result then carries null RTT, packet and
        // size fields next to the DNS_ERROR status.
        Double minRtt = null;
        Double avgRtt = null;
        Double maxRtt = null;
        Integer totalPacketsSent = null;
        Integer totalPacketsLost = null;
        Double packetsLossPercentage = null;
        Integer bytesSent = null;
        Integer testStatus = null;
        String resolvedAddress = null;

        // A failed name lookup skips the whole ping test
        pingTest:
        {
            boolean isIpv6 = false;
            String targetAddress = null;

            // On API level 28 no lookup happens here: the host name goes straight to ping, and the
            // address is later taken from ping's own output.
            if (Build.VERSION.SDK_INT != 28) {
                try {
                    InetAddress resolved = InetAddress.getByName(targetHost);
                    resolvedAddress = resolved.getHostAddress();
                    // The address family selects the IPv6 ping variant here and, later, the
                    // packet-size regex.
                    isIpv6 = resolved instanceof Inet6Address;
                } catch (Exception e) {
                    testStatus = TestStatus.DNS_ERROR.getCode();
                    Logger2.log("TTQoSHelperFunctions", e);
                    break pingTest;
                }
            }

            if (Build.VERSION.SDK_INT == 28) {
                targetAddress = targetHost;
            } else {
                targetAddress = resolvedAddress;
            }

            Logger2.log("TTQoSHelperFunctions", new Object[]{"Starting ping test..."});
            // Both shared flags are reset before each run so that values left by an earlier run
            // cannot end this one.
            PingRunner.finished = false;
            PingRunner.timedOut = false;
            PingCommand.PingCommandBuilder pingCommandBuilder = new PingCommand.PingCommandBuilder()
                    .setIpv6(isIpv6);
            // The leading space separates the destination from the option text it is appended to
            // when the command string is built.
            pingCommandBuilder.command.destination = String.format(Locale.ENGLISH, " %s", targetAddress);
            PingCommand pingCommand = pingCommandBuilder.setConfig(config).command;
            String command = pingCommand.executable + pingCommand.countOption + pingCommand.intervalOption
                    + pingCommand.sizeOption
                    + (pingCommand.extraOptions == null ? "" : pingCommand.extraOptions)
                    + pingCommand.timeoutOption + pingCommand.destination;
            String result = null;
            Handler timeoutHandler = null;
            BufferedReader bufferedReader = null;
            try {
                LooperProvider.init(scheduler);
                Looper looper = LooperProvider.getLooper();
                timeoutHandler = new Handler(looper);
                // The timeout is posted before the process starts, so it covers process startup as
                // well as reading.
                timeoutHandler.postDelayed(PingRunner.timeoutRunnable, config.pingTimeoutMs);

                PingRunner.process = Runtime.getRuntime().exec(command);

                InputStream inputStream = PingRunner.process.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                bufferedReader = new BufferedReader(inputStreamReader);

                char[] buffer = new char[4096];
                StringBuffer output = new StringBuffer();

                // The output only counts if the stream ended before the timeout fired
                while (true) {
                    // read returns -1 at end of stream. result is stored only when finished was
                    // still false at that point; otherwise result stays null.
                    int read = bufferedReader.read(buffer);
                    if (read <= 0) {
                        if (PingRunner.finished) {
                            break;
                        }
                        PingRunner.finished = true;
                        result = output.toString();
                        break;
                    }

                    output.append(new String(buffer, 0, read));
                    // Checking finished after each chunk stops reading as soon as the shared flag
                    // is set, and result is then left null.
                    if (PingRunner.finished) {
                        break;
                    }

                }
            } catch (Exception e) {

                // Exceptions after a timeout are not logged. result stays null, so the status
                // later becomes TIMEOUT.
                if (!PingRunner.timedOut) {
                    Logger2.logError("TTQoSFileIO", "Exception in ping test.", e);
                }
            } finally {

                // Removing the callback stops a pending timeout from firing after the test, and
                // destroy ends ping if it is still running. The reader is closed in its own try so
                // that a failure in one step does not skip the other.
                try {
                    if (timeoutHandler != null) {
                        timeoutHandler.removeCallbacks(PingRunner.timeoutRunnable);
                    }

                    Process process = PingRunner.process;
                    if (process != null) {
                        process.destroy();
                    }
                }
                catch (Exception e) {
                    Logger2.logError("TTQoSFileIO", "Ex while destroying ping process.", e);
                }

                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    }
                    catch (Exception e) {
                        Logger2.logError("TTQoSFileIO", "Ex while closing BufferedReader.", e);
                    }
                }
            }

            Logger2.log("TTQoSHelperFunctions", new Object[]{"Ping test finished"});
            Logger2.log("TTQoSHelperFunctions", (Object) ("Ping test result:\n " + result));

            Double[] rttResult = null;
            try {
                if (result != null) {
                    // Captures the first three slash-separated values after "min/avg/max/mdev = ".
                    // For example, "= 1.2/3.4/5.6/0.7 ms" gives 1.2, 3.4 and 5.6, and the fourth
                    // value is not captured.
                    Pattern pattern = Pattern.compile("min/avg/max/mdev\\s=\\s([^/]*)/([^/]*)/([^/]*)/");
                    Matcher matcher = pattern.matcher(result);
                    if (matcher.find()) {
                        rttResult = new Double[3];
                        // groupCount is 3 for this pattern, so exactly the three array slots are
                        // filled.
                        for (int i = 0; i < matcher.groupCount(); i++) {
                            try {
                                // A zero or unparsable value is stored as the -32768 sentinel
                                // instead.
                                double rtt = Double.parseDouble(matcher.group(i + 1));
                                if (rtt == 0.0) {
                                    rtt = -32768.0;
                                }
                                rttResult[i] = rtt;
                            } catch (Exception e) {
                                rttResult[i] = -32768.0;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger2.log("TTQoSHelperFunctions", e, "Exception during regex1");
            }

            // Each count keeps the sentinel when its pattern is absent or parsing throws.
            int numPacketsTransmitted = -32768;
            int numPacketsReceived = -32768;
            int numPacketLoss = -32768;
            int numPacketsLost = -32768;
            if (result != null) {
                try {
                    Pattern transmittedPattern = Pattern.compile("(\\d+)\\spackets\\stransmitted");
                    Matcher transmittedMatcher = transmittedPattern.matcher(result);
                    if (transmittedMatcher.find()) {
                        numPacketsTransmitted = Integer.parseInt(transmittedMatcher.group(1));
                    }

                    // A missing "received" match counts as zero received, unlike the other counts.
                    Pattern receivedPattern = Pattern.compile("(\\d+)\\sreceived");
                    Matcher receivedMatcher = receivedPattern.matcher(result);
                    if (receivedMatcher.find()) {
                        numPacketsReceived = Integer.parseInt(receivedMatcher.group(1));
                    } else {
                        numPacketsReceived = 0;
                    }

                    Pattern lossPattern = Pattern.compile("([0-9]+)%\\spacket\\sloss");
                    Matcher lossMatcher = lossPattern.matcher(result);
                    if (lossMatcher.find()) {
                        numPacketLoss = Integer.parseInt(lossMatcher.group(1));
                    }

                    // For example, "10 packets transmitted, 8 received, 20% packet loss" gives 10
                    // sent, 2 lost and 20 percent. With no transmitted count, lost keeps the
                    // sentinel.
                    if (numPacketsTransmitted > 0 && numPacketsReceived >= 0) {
                        numPacketsLost = numPacketsTransmitted - numPacketsReceived;
                    }
                } catch (Exception e) {
                    Logger2.log("TTQoSHelperFunctions", e, "Exception during regex4");
                }
            }
            // The order is sent, lost, loss percentage; the values are unpacked into the result
            // fields at the end of this block.
            int[] packetStats = new int[]{numPacketsTransmitted, numPacketsLost, numPacketLoss};

            // The regex groups are mapped to fields in this order: min from group 1, avg from
            // group 2, max from group 3.
            if (rttResult != null && rttResult.length == 3) {
                testStatus = TestStatus.COMPLETED.getCode();
                minRtt = rttResult[0];
                avgRtt = rttResult[1];
                maxRtt = rttResult[2];
                if (config.tracerouteEnabled) {
                    NetworkUtils.isOnWifi(AppContextHolder.context);
                    if (config.maxReceivedPacketCount > 0) {
                        if (isIpv6) {
                            "/128".equals(config.ipv6Mask);
                        } else {
                            "255.255.255.255".equals(config.ipv4Mask);
                        }
                    }
                }
            } else {
                // Output with no RTT line is TIMEOUT if the shared timedOut flag was set, and
                // ERROR otherwise.
                if (PingRunner.timedOut) {
                    testStatus = Integer.valueOf(TestStatus.TIMEOUT.getCode());
                } else {
                    testStatus = Integer.valueOf(TestStatus.ERROR.getCode());
                }
            }

            // On API 28 no lookup was done, so the address is the first parenthesised text in the
            // output. For example, "PING h (a) 56(84)..." gives a; with no match or no output, the
            // sentinel string is used.
            if (Build.VERSION.SDK_INT == 28) {
                if (result != null) {
                    try {
                        Pattern addressPattern = Pattern.compile("[^(]*\\(([^)]*)\\)");
                        Matcher addressMatcher = addressPattern.matcher(result);
                        if (addressMatcher.find()) {
                            resolvedAddress = addressMatcher.group(1);
                        } else {
                            resolvedAddress = "-32768";
                        }
                    } catch (Exception e) {
                        Logger2.log("TTQoSHelperFunctions", e, "Exception during regex3");
                        resolvedAddress = "-32768";
                    }
                } else {
                    resolvedAddress = "-32768";
                }
            }

            if (result != null) {
                try {
                    Pattern ttlPattern = Pattern.compile("ttl=(\\d+)\\s");
                    Matcher ttlMatcher = ttlPattern.matcher(result);
                    if (ttlMatcher.find()) {
                        Integer.parseInt(ttlMatcher.group(1));
                    }
                } catch (Exception e) {
                    Logger2.log("TTQoSHelperFunctions", e, "Exception during icmp ttl regex");
                }
            }

            int icmpPacketSize = -32768;
            if (result != null) {
                String sizePattern;
                try {
                    // IPv4 output such as "56(84) bytes of" yields the parenthesised 84. IPv6
                    // output yields the data-byte count, and 48 is added to it.
                    if (isIpv6) {
                        sizePattern = ".(\\d+)\\sdata\\sbytes";
                    } else {
                        sizePattern = "\\d+\\((\\d+)\\)\\sbytes\\sof";
                    }

                    Matcher sizeMatcher = Pattern.compile(sizePattern).matcher(result);
                    if (sizeMatcher.find()) {
                        icmpPacketSize = Integer.parseInt(sizeMatcher.group(1));
                        if (isIpv6) {
                            icmpPacketSize += 48;
                        }
                    }
                } catch (Exception e) {
                    Logger2.log("TTQoSHelperFunctions", e, "Exception during icmp byte sent regex");
                }
            }

            // bytesSent keeps the sentinel when no size line matched.
            bytesSent = icmpPacketSize;
            totalPacketsSent = packetStats[0];
            totalPacketsLost = packetStats[1];
            // The regex gives a whole-number percentage, and an unmatched value becomes -32768.0.
            packetsLossPercentage = (double) packetStats[2];
        }

        Integer tracerouteStatus;
        String tracerouteHops;
        Integer tracerouteHopCount;
        // The traceroute runs whenever it is enabled, even after a failed ping. Its outcome is
        // collected in a Bundle under keys that are read back after the labelled block.
        if (config.tracerouteEnabled) {
            Bundle bundle = new Bundle();
            traceroute:
            {
                boolean tracerouteIpv6 = false;
                // On API 28 no lookup is made and tracerouteIpv6 stays false.
                if (Build.VERSION.SDK_INT != 28) {
                    try {
                        // Traceroute reuses the address from the ping step; a null address from a
                        // failed ping lookup, or a failed lookup here, ends traceroute with
                        // DNS_ERROR.
                        InetAddress tracerouteTarget = InetAddress.getByName(Objects.requireNonNull(resolvedAddress));
                        tracerouteIpv6 = tracerouteTarget instanceof Inet6Address;
                    } catch (Exception e) {
                        bundle.putInt("ttqos_9", TestStatus.DNS_ERROR.getCode());
                        break traceroute;
                    }
                }

                ArrayList<TracerouteHop> hops = new ArrayList<>();
                boolean hopFound = false;
                // It stays 1 only if an exception is thrown before the loop starts; otherwise it
                // ends as the last TTL the loop reached.
                int finalHopCount = 1;

                Handler timeoutHandler = null;
                try {
                    Boolean tracerouteFlag;
                    int firstHop;
                    // Wi-Fi and other networks each have their own probe flag and first-hop
                    // setting.
                    if (NetworkUtils.isOnWifi(AppContextHolder.context)) {
                        tracerouteFlag = config.tracerouteFlagOnWifi;
                        firstHop = config.tracerouteFirstHopOnWifi;
                    } else {
                        tracerouteFlag = config.tracerouteFlag;
                        firstHop = config.tracerouteFirstHop;
                    }

                    Looper looper = LooperProvider.getLooper();
                    timeoutHandler = new Handler(looper);
                    // This reuses the same static timeout runnable and timedOut flag as the ping,
                    // so a traceroute timeout is detected the same way; the flag is reset first so
                    // that a ping timeout does not end the traceroute.
                    PingRunner.timedOut = false;
                    timeoutHandler.postDelayed(PingRunner.timeoutRunnable, config.tracerouteTimeoutMs);

                    // Starting at the sentinel means the first probed hop can never count as a
                    // repeat.
                    String previousAddress = "-32768";
                    for (finalHopCount = firstHop; finalHopCount <= config.maxHops; finalHopCount++) {
                        // A null probe result adds no hop but does not end the loop; the next TTL
                        // is tried.
                        TracerouteHop tracerouteResult = PingRunner.probeHop(targetHost, tracerouteIpv6, config,
                                finalHopCount, tracerouteFlag.booleanValue());
                        if (tracerouteResult != null) {
                            // The same address twice in a row means the route stopped advancing
                            if (!previousAddress.equals("-32768") && previousAddress.equals(tracerouteResult.address)) {
                                // The repeated hop is not added, and the count steps back to the
                                // last distinct hop. For example, hops 1 to 5 followed by a repeat
                                // of hop 5's address reports 5.
                                finalHopCount--;
                                hopFound = true;
                                break;
                            }
                            hops.add(tracerouteResult);
                            previousAddress = tracerouteResult.address;
                            // The loop stops when the probe reports reaching the target or when
                            // the hop address equals the address from the ping step.
                            if (tracerouteResult.reachedTarget || resolvedAddress.equals(previousAddress)) {
                                hopFound = true;
                                break;
                            }
                        }
                        if (PingRunner.timedOut) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    Logger2.log("TTQoSHelperFunctions", e, "Exception submitting timeout runnable.");
                } finally {
                    if (timeoutHandler != null) {
                        timeoutHandler.removeCallbacks(PingRunner.timeoutRunnable);
                    }
                }

                // The order matters because a timeout wins over the other outcomes. Running past
                // maxHops without a stop is TTL_EXCEEDED, including when firstHop already exceeds
                // maxHops and nothing was probed. An exception mid-loop without a stop falls
                // through to ERROR.
                if (PingRunner.timedOut) {
                    bundle.putInt("ttqos_9", TestStatus.TIMEOUT.getCode());
                } else if (!hopFound && finalHopCount > config.maxHops) {
                    bundle.putInt("ttqos_9", TestStatus.TRACEROUTE_TTL_EXCEEDED.getCode());
                } else if (hopFound) {
                    bundle.putInt("ttqos_9", TestStatus.COMPLETED.getCode());
                    JSONArray jsonArray = new JSONArray();

                    try {
                        // A JSONException stops adding hops but keeps those already added, and the
                        // status stays COMPLETED.
                        for (TracerouteHop next : hops) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("hop_number", next.hopNumber);
                            jsonObject.put("ip_address", next.getIpAddress());
                            jsonObject.put("packet_count", next.packetCount);
                            jsonArray.put(jsonObject);
                        }
                    } catch (JSONException e) {
                        Logger2.log("TTQoSHelperFunctions", e);
                    }

                    bundle.putString("ttqos_8", jsonArray.toString());
                    // The hop count is stored only on completion, so the result carries null for
                    // every other status.
                    bundle.putInt("ttqos_7", finalHopCount);
                } else {
                    bundle.putInt("ttqos_9", TestStatus.ERROR.getCode());
                }
            }
            tracerouteStatus = Integer.valueOf(bundle.getInt("ttqos_9", TestStatus.COMPLETED.getCode()));
            String hops = bundle.getString("ttqos_8", null);
            // The stored hop list is parsed and serialised again, which can throw the
            // JSONException that start declares.
            tracerouteHops = hops == null ? null : new JSONArray(hops).toString();
            tracerouteHopCount = bundle.containsKey("ttqos_7") ? Integer.valueOf(bundle.getInt("ttqos_7")) : null;
        } else {
            tracerouteStatus = null;
            tracerouteHops = null;
            tracerouteHopCount = null;
        }

        // Builds "[host,address]", and either part becomes the sentinel when it is null or
        // contains a bracket or comma. For example, host h with address a gives "[h,a]", and a
        // failed lookup gives "[h,-32768]".
        String addresses = "[" + (targetHost == null || targetHost.matches(".*[\\[,\\]].*") ? "-32768" : targetHost) + "," + (resolvedAddress != null && !resolvedAddress.matches(".*[\\[,\\]].*") ? resolvedAddress : "-32768") + "]";
        // testStatus is set on every path through the ping block, so this unboxing always gets a
        // value.
        int status = testStatus;
        // The config values are copied into the result next to the measurements.
        PingResult pingResult = new PingResult(executionId, taskId, scheduledExecutionTime, dataEndpoint, status, addresses, minRtt, avgRtt, maxRtt, totalPacketsSent, totalPacketsLost, packetsLossPercentage, bytesSent, tracerouteStatus, tracerouteHops, tracerouteHopCount, Integer.valueOf(config.pingPacketCount), Integer.valueOf(config.pingPacketIntervalTime), Integer.valueOf(config.maxHops), Integer.valueOf(config.hopsProbeWaitTimeThresholdMultiplier), Integer.valueOf(config.maxReceivedPacketCount));
        PingResultListener pingResultListener = this.listener;
        if (pingResultListener != null) {
            pingResultListener.onResult(pingResult);
        }
    }
}
