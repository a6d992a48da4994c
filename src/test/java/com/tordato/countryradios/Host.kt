package com.tordato.countryradios

import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import com.tordato.countryradios.screens.main.MainActivity
import com.tordato.countryradios.screens.splash.SplashActivity
import java.time.Duration

/**
 * The host's part that Robolectric leaves out: a device creates the manifest's content providers
 * when the app starts.
 */
fun installManifestProviders() {
    val app = RuntimeEnvironment.getApplication()
    // providers is null when the manifest declares none, and then nothing is set up. Each name
    // must be a class on the test classpath that extends ContentProvider; otherwise the call
    // throws.
    app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
        Robolectric.setupContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java), it.authority)
    }
}

/**
 * Runs the main looper, its clock too, until condition holds, while background work posts to it.
 */
fun awaitMain(condition: () -> Boolean) {
    // Ten seconds of wall time, not looper time. A condition that never holds fails with "timed
    // out" rather than hanging.
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // This moves the looper's clock 50 ms so delayed posts run. The sleep gives background
        // threads real time to post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

/**
 * Starts SplashActivity with the intent, as the launcher or a link does, ends it once it has finished, as
 * the system does, and starts the main screen it opened.
 */
fun openFromSplash(intent: Intent): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    val launcher = Robolectric.buildActivity(SplashActivity::class.java, intent.setClass(app, SplashActivity::class.java)).setup()
    // Peek leaves the intent in place; the next line takes it.
    awaitMain { shadowOf(launcher.get()).peekNextStartedActivity() != null }
    val next = shadowOf(launcher.get()).nextStartedActivity
    // The splash ends before the main screen starts, so the two are never both live.
    launcher.pause().stop().destroy()
    check(next.component?.className == MainActivity::class.java.name) { "SplashActivity opened $next" }
    return Robolectric.buildActivity(MainActivity::class.java, next).setup()
}

/**
 * Ends the screen; the process lifecycle reports the app stopped after its delay.
 */
fun closeScreen(screen: ActivityController<*>?) {
    screen?.pause()?.stop()?.destroy()
    // One second of looper time lets the delayed stop report run before the next test.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}
