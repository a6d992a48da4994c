/*
 * A sample source that takes its elapsed time from the static Sampler.elapsedOf applied to the
 * wrapped sampler. The scheduler is passed up to SampleBase.
 */
package com.welnevo;

public final
class ElapsedTimeSampler extends SampleBase {

    public final Sampler sampler;

    public
    ElapsedTimeSampler(Sampler sampler, Scheduler scheduler) {
        super(scheduler);
        this.sampler = sampler;
    }

    @Override
    public final
    long getElapsedTime() {
        return Sampler.elapsedOf(sampler);
    }
}
