/*
 * Groups a TestConfigMapper with an ErrorReporter as two final fields fixed at construction.
 */
package com.welnevo;

public final class ServerConfigMapperPair {

    public final TestConfigMapper testConfigMapper;

    public final ErrorReporter errorReporter;

    public ServerConfigMapperPair(TestConfigMapper testConfigMapper, ErrorReporter errorReporter) {
        this.testConfigMapper = testConfigMapper;
        this.errorReporter = errorReporter;
    }
}
