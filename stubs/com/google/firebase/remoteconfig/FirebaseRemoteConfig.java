package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config, which Maven Central does not serve (called members only).
 * No Remote Config server can be reached here and no defaults are set, so every value is what the
 * library gives for a key it has neither fetched nor been given: an empty static value.
 */
public class FirebaseRemoteConfig {

	public static final int VALUE_SOURCE_STATIC = 0;
	public static final int VALUE_SOURCE_DEFAULT = 1;
	public static final int VALUE_SOURCE_REMOTE = 2;

	private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

	public static FirebaseRemoteConfig getInstance() {
		return INSTANCE;
	}

	public FirebaseRemoteConfigValue getValue(String key) {
		return new FirebaseRemoteConfigValue() {
			@Override
			public int getSource() {
				return VALUE_SOURCE_STATIC;
			}

			@Override
			public String asString() {
				return "";
			}
		};
	}
}
