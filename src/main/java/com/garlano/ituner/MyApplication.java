/*
 * Creates the app-wide services once in onCreate and hands them out through getters on the static
 * instance: database session, usage tracking, ad consent, analytics and billing. Billing writes
 * the purchase state into AppSettingsManager, which the ad code reads to decide whether to show
 * ads. The remaining methods query the device: network state, screen size and TV mode.
 */
package com.garlano.ituner;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garlano.ituner.usagetracker.AppUsageTrackerModule;
import com.garlano.mytuner.dataprovider.db.DaoSession;
import com.garlano.coreprovider.analytics.FirebaseAnalyticsService;
import com.garlano.coreprovider.billing.BillingModule;
import com.garlano.coreprovider.consent.AdsConsent;
import com.garlano.coreprovider.consent.CmpAdsConsent;
import com.garlano.coreprovider.preferences.AdPreferencesUseCase;
import com.garlano.ituner.ad.natives.AdvancedNativeAd;
import com.garlano.ituner.analytics2.AnalyticsManager2;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.itunerlib.R;
import com.google.firebase.FirebaseApp;

import java.util.Collections;

/**
 * The library's Application: holds what the library code reads through {@link #getInstance()}.
 */
public class MyApplication extends Application {

	/**
	 * The in-app product that unlocks the app.
	 */
	private static final String SKU_PRO_UPGRADE = "pro_upgrade";

	/**
	 * Set at the start of onCreate and null before it, so getInstance callers must run after the
	 * Application has been created.
	 */
	public static MyApplication instance;

	private DaoSession daoSession;
	private AppUsageTrackerModule appUsageTrackerModule;
	private AdsConsent adsConsent;
	private AnalyticsManager2 analyticsManager;
	private BillingModule billingModule;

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
		// Assigned before the services are built, so any constructor below that calls getInstance
		// gets this object, not null.
		instance = this;
		// Crash reports go through Crashlytics, which needs the default FirebaseApp.
		FirebaseApp.initializeApp(this);
		daoSession = new DaoSession(this);
		appUsageTrackerModule = new AppUsageTrackerModule(this);
		appUsageTrackerModule.startSession();
		new AdPreferencesUseCase(this).registerFirstLaunch();
		// Only built here; the consent info preload needs an activity and is started from
		// AdManager.onCreate.
		adsConsent = new CmpAdsConsent(this);
		analyticsManager = new AnalyticsManager2(new FirebaseAnalyticsService(this));
		// Billing knows only the pro_upgrade SKU; the key comes from the billing_public_key string
		// resource.
		billingModule = BillingModule.getComponent(this, Collections.singletonList(SKU_PRO_UPGRADE),
				getString(R.string.billing_public_key));
		// Any completed purchase marks the app paid, whatever its arguments say about the price or
		// earlier ownership.
		billingModule.addPurchaseListener((appSkuPrice, alreadyOwned) -> AppSettingsManager.setPaid(true));
		// On connection the paid flag follows the reported purchase state, so it can also turn
		// false; until this callback runs the flag keeps AppSettingsManager's default, false.
		billingModule.connect(appWasPurchased -> AppSettingsManager.setPaid(appWasPurchased));
	}

	public AdsConsent getAdsConsent() {
		return adsConsent;
	}

	public AnalyticsManager2 getAnalyticsManager() {
		return analyticsManager;
	}

	public BillingModule getBillingModule() {
		return billingModule;
	}

	/**
	 * Returns a new AdvancedNativeAd on each call; nothing is cached.
	 */
	public AdvancedNativeAd getNativeAd(Context context) {
		return new AdvancedNativeAd(context);
	}

	/**
	 * Whether the device has a connected network; it may still reach nothing.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// With no active network the info is null, which counts as not available.
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * A tablet's smaller side is at least 600dp.
	 */
	public boolean isTablet() {
		// smallestScreenWidthDp does not change with rotation, so a device gives the same answer
		// in both orientations; a phone at 411dp gives false.
		return getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public boolean isAndroidTV() {
		UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
		// True only in television UI mode; car, watch and desk modes give false.
		return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
	}
}
