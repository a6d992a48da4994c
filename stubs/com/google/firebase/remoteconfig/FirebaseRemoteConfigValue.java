package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config's value (see FirebaseRemoteConfig): called members only.
 */
public interface FirebaseRemoteConfigValue {

	int getSource();

	String asString();

	/** Throws IllegalArgumentException for a value that is no boolean. */
	boolean asBoolean();
}
