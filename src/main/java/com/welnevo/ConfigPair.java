/*
 * Holds a JobFactory and a ClientPolicy together as two final fields, set once in the constructor.
 */
package com.welnevo;

public final class ConfigPair {

    public final JobFactory jobFactory;

    public final ClientPolicy clientPolicy;

    public ConfigPair(JobFactory jobFactory, ClientPolicy clientPolicy) {
        this.jobFactory = jobFactory;
        this.clientPolicy = clientPolicy;
    }
}
