/*
 * Wraps a single ConfigurationProvider in a final field.
 */
package com.welnevo;

public final class ProviderHolder {
    public final ConfigurationProvider provider;

    public ProviderHolder(ConfigurationProvider provider) {
        this.provider = provider;
    }
}
