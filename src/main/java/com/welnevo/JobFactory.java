package com.welnevo;

/**
 * Builds a new task from the same three shared providers on every call to create().
 */
public final class JobFactory {
    public final ServiceStateParser settingsProvider;
    public final ClientPolicy clockProvider;
    public final ExecutorProvider executorProvider;

    public JobFactory(final ServiceStateParser settingsProvider,
               ClientPolicy clockProvider,
               final ExecutorProvider executorServiceProvider) {
        this.settingsProvider = settingsProvider;
        this.clockProvider = clockProvider;
        this.executorProvider = executorServiceProvider;
    }

    /**
     * Returns a fresh instance each time; nothing is cached.
     */
    public final EventMarker create() {
        return new DefaultTask(settingsProvider, clockProvider, executorProvider);
    }
}
