package com.garlano.ituner;

import android.app.Application;

import com.garlano.ituner.usagetracker.AppUsageTrackerModule;
import com.garlano.mytuner.dataprovider.db.DaoSession;
import com.google.firebase.FirebaseApp;

/**
 * The library's Application: holds what the library code reads through {@link #getInstance()}.
 */
public class MyApplication extends Application {

	public static MyApplication instance;

	private DaoSession daoSession;
	private AppUsageTrackerModule appUsageTrackerModule;

	public static MyApplication getInstance() {
		return instance;
	}

	public DaoSession getDaoSession() {
		return daoSession;
	}

	public AppUsageTrackerModule getAppUsageTrackerModule() {
		return appUsageTrackerModule;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Crash reports go through Crashlytics, which needs the default FirebaseApp.
		FirebaseApp.initializeApp(this);
		daoSession = new DaoSession(this);
		appUsageTrackerModule = new AppUsageTrackerModule(this);
		appUsageTrackerModule.startSession();
	}
}
