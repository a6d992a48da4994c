package com.garlano.ituner.usagetracker;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * How much the app is used, kept across starts: the sessions (one per start of the app), whether
 * the first click of the first session was tracked, and the play time in seconds. The session's
 * play time is this start's only.
 */
public class AppUsageTrackerModule {

	private static final String KEY_SESSIONS = "sessions_count";
	private static final String KEY_FIRST_CLICK = "first_click_executed";
	private static final String KEY_TOTAL_PLAY_TIME = "total_play_time";

	private final SharedPreferences prefs;
	private long sessionPlayTime;

	public AppUsageTrackerModule(Context context) {
		prefs = context.getSharedPreferences("app_usage_tracker", Context.MODE_PRIVATE);
	}

	/**
	 * Counts a new session; the Application calls it on each start.
	 */
	public void startSession() {
		// The count lives in preferences across starts, so the first start ever stores 1. apply
		// updates the in-memory value at once, so a later read sees it.
		prefs.edit().putInt(KEY_SESSIONS, getSessionsCount() + 1).apply();
		// Session play time is kept in memory only and restarts at zero with each session.
		sessionPlayTime = 0;
	}

	public int getSessionsCount() {
		return prefs.getInt(KEY_SESSIONS, 0);
	}

	public boolean hasExecutedFirstClick() {
		return prefs.getBoolean(KEY_FIRST_CLICK, false);
	}

	/**
	 * Once set, the flag is never cleared here.
	 */
	public void disableFirstClick() {
		prefs.edit().putBoolean(KEY_FIRST_CLICK, true).apply();
	}

	public long getTotalPlayTime() {
		return prefs.getLong(KEY_TOTAL_PLAY_TIME, 0);
	}

	public long getSessionPlayTime() {
		return sessionPlayTime;
	}

	/**
	 * Only the total is stored. The session value is lost when the process ends.
	 */
	public void setPlayTimes(long totalPlayTime, long sessionPlayTime) {
		prefs.edit().putLong(KEY_TOTAL_PLAY_TIME, totalPlayTime).apply();
		this.sessionPlayTime = sessionPlayTime;
	}
}
