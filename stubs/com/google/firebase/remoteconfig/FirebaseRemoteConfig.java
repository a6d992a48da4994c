/*
 * Holds one process-wide map of activated string values; fetchAndActivate swaps in a newly fetched
 * map from a background thread, and getValue, getString, getBoolean and getAll read it.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for Firebase Remote Config, which Maven Central does not serve (called members only).
 * The Remote Config server cannot be had here: fetchAndActivate() reads
 * {@code <remoteconfig.endpoint>/remoteconfig.json} (a system property; unset, nothing is fetched), a flat JSON
 * object of string values. After activation those values come back with VALUE_SOURCE_REMOTE; every other key,
 * as no defaults are set, is the empty static value.
 */
public class FirebaseRemoteConfig {

	public static final int VALUE_SOURCE_STATIC = 0;
	public static final int VALUE_SOURCE_DEFAULT = 1;
	public static final int VALUE_SOURCE_REMOTE = 2;

	public static final String ENDPOINT_PROPERTY = "remoteconfig.endpoint";

	private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

	private volatile Map<String, String> activated = Collections.emptyMap();

	public static FirebaseRemoteConfig getInstance() {
		return INSTANCE;
	}

	/** Fetches the values and activates them; the task's result tells whether they changed. */
	public Task<Boolean> fetchAndActivate() {
		TaskCompletionSource<Boolean> result = new TaskCompletionSource<>();
		String endpoint = System.getProperty(ENDPOINT_PROPERTY);
		if (endpoint == null || endpoint.isEmpty()) {
			result.setException(new IllegalStateException("No Remote Config endpoint is set"));
			return result.getTask();
		}
		// Every call fetches afresh here, whereas the real client reuses a fetched config younger
		// than its minimum fetch interval.
		new Thread(() -> {
			try {
				Map<String, String> fetched = fetch(endpoint.replaceAll("/+$", "") + "/remoteconfig.json");
				boolean changed = !fetched.equals(activated);
				activated = fetched;
				result.setResult(changed);
			} catch (Exception e) {
				result.setException(e);
			}
		}, "remote-config-fetch").start();
		return result.getTask();
	}

	private static Map<String, String> fetch(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IllegalStateException("Remote Config fetch failed: HTTP " + connection.getResponseCode());
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					body.write(buffer, 0, n);
				}
			}
			JSONObject json = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
			Map<String, String> values = new HashMap<>();
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				values.put(key, json.getString(key));
			}
			return values;
		} finally {
			connection.disconnect();
		}
	}

	public FirebaseRemoteConfigValue getValue(String key) {
		String remote = activated.get(key);
		return remote != null ? new Value(remote, VALUE_SOURCE_REMOTE) : new Value("", VALUE_SOURCE_STATIC);
	}

	public String getString(String key) {
		return getValue(key).asString();
	}

	public boolean getBoolean(String key) {
		try {
			return getValue(key).asBoolean();
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** The activated values (no defaults are set). */
	public Map<String, FirebaseRemoteConfigValue> getAll() {
		Map<String, FirebaseRemoteConfigValue> all = new HashMap<>();
		for (Map.Entry<String, String> entry : activated.entrySet()) {
			all.put(entry.getKey(), new Value(entry.getValue(), VALUE_SOURCE_REMOTE));
		}
		return all;
	}

	private static final class Value implements FirebaseRemoteConfigValue {
		private final String value;
		private final int source;

		Value(String value, int source) {
			this.value = value;
			this.source = source;
		}

		@Override
		public int getSource() {
			return source;
		}

		@Override
		public String asString() {
			return value;
		}

		@Override
		public boolean asBoolean() {
			if (source == VALUE_SOURCE_STATIC) {
				return false;
			}
			switch (value.toLowerCase()) {
				case "1": case "true": case "t": case "yes": case "y": case "on":
					return true;
				case "0": case "false": case "f": case "no": case "n": case "off": case "":
					return false;
				default:
					throw new IllegalArgumentException("[Value: " + value + "] cannot be converted to a boolean.");
			}
		}
	}
}
