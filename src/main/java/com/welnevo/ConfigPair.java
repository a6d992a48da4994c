package com.welnevo;

/**
 * Holds a JobFactory and a ClientPolicy together.
 */
public final class ConfigPair {

    public final JobFactory jobFactory;

    public final ClientPolicy clientPolicy;

    public ConfigPair(JobFactory configStore, ClientPolicy sdkConfigRepository) {
        this.jobFactory = configStore;
        this.clientPolicy = sdkConfigRepository;
    }
}
