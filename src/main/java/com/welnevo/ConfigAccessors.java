/*
 * Declares read-only accessors for configuration values of several kinds. Every accessor returns a
 * boxed type or a String, so an implementation can return null for any value it does not have.
 */
package com.welnevo;

public interface ConfigAccessors {
    Integer getLimit();

    Integer getMaxBytes();

    Integer getThreshold();

    String getHost();

    String getUserAgent();

    Integer getUploadThreads();

    String getServerId();

    Integer getPingCount();

    Integer getTimeoutMs();

    String getRegion();

    Integer getRetries();

    Boolean isEnabled();

    Boolean isCellularEnabled();

    Long getExpirySeconds();

    Integer getInterval();

    Integer getSampleCount();

    Integer getPriority();

    Boolean isWifiOnly();

    Long getWindowMillis();

    Integer getCount();

    String getToken();

    Integer getDepth();

    Integer getDownloadThreads();

    String getVersion();

    Integer getBatchSize();

    Long getLastUpdated();

    String getEndpoint();

    String getName();

    Boolean isDebug();
}
