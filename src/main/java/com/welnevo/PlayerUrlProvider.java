/*
 * Returns the player library version for a PlayerType, or null if there is none.
 */
package com.welnevo;

public final class PlayerUrlProvider {

    public final PlayerCapabilities playerCapabilities;

    public final VersionInfo versionInfo;

    public PlayerUrlProvider(PlayerCapabilities playerCapabilities, VersionInfo versionInfo) {
        this.playerCapabilities = playerCapabilities;
        this.versionInfo = versionInfo;
    }

    public final String getPlayerVersion(PlayerType playerType) {
        // Unsupported types return null before the switch; among supported types, only EXOPLAYER
        // yields a version.
        if (!this.playerCapabilities.isSupported(playerType)) {
            return null;
        }
        switch (playerType) {
            case EXOPLAYER:
                return this.versionInfo.getExoPlayerVersion();
            default:
                return null;
        }
    }
}
