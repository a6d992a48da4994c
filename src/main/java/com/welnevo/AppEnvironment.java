/*
 * Snapshots the running app's package name, version code, target and minimum SDK levels and the
 * bundled Kotlin version when it is constructed. The two target-SDK flags are computed once from
 * the constructor's reading and do not follow later changes to targetSdkVersion. minSdkVersion is
 * filled only when the ClientPolicy's shouldReportMinSdkVersion returns true; otherwise it stays
 * null.
 */
package com.welnevo;

import android.content.Context;

import kotlin.KotlinVersion;

public final class AppEnvironment {

    public final Context context;

    public String packageName;

    public long versionCode;

    public int targetSdkVersion;

    public final boolean targetSdk29OrAbove;

    public final boolean targetSdk31OrAbove;

    public long timestamp;

    public final String kotlinVersion;

    public final Integer minSdkVersion;

    public AppEnvironment(Context context, ClientPolicy deviceCapabilities) {
        this.context = context;
        this.packageName = context.getPackageName();
        this.versionCode = PackageInfoUtils.getVersionCode(context);
        this.targetSdkVersion = PackageInfoUtils.getTargetSdkVersion(context);
        this.targetSdk29OrAbove = getTargetSdkVersion() >= 29;
        this.targetSdk31OrAbove = getTargetSdkVersion() >= 31;
        // timestamp starts at -1 and nothing else in this class assigns it.
        this.timestamp = -1;
        this.kotlinVersion = KotlinVersion.CURRENT.toString();
        this.minSdkVersion = deviceCapabilities.shouldReportMinSdkVersion() ? Integer.valueOf(this.context.getApplicationInfo().minSdkVersion) : null;
    }

    // Values of -1 are read again lazily.
    public final long getVersionCode() {
        long code = this.versionCode;
        if (code != -1) {
            return code;
        }
        long fresh = PackageInfoUtils.getVersionCode(this.context);
        // The result is cached, so later calls skip the lookup unless this lookup also returned
        // -1.
        this.versionCode = fresh;
        return fresh;
    }

    public final boolean isTargetSdk31OrAbove() {
        return this.targetSdk31OrAbove;
    }

    public final int getTargetSdkVersion() {
        int version = this.targetSdkVersion;
        if (version != -1) {
            return version;
        }
        int fresh = PackageInfoUtils.getTargetSdkVersion(this.context);
        this.targetSdkVersion = fresh;
        return fresh;
    }
}
