/*
 * Checks reachability in two stages: first the application's network-available flag, then, only if
 * that is true, DNS lookups of two hosts. The result is cached for latestIsReachable and passed to
 * the optional listener. Any error, including the remote timeout, gives false. Each verify call
 * starts its own subscription, and whichever finishes last sets the cached value.
 */
package com.garlano.ituner.media.service2.dependencies.reachability

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import com.garlano.ituner.MyApplication
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.net.InetAddress
import java.util.concurrent.TimeUnit

private const val TAG = "ReachabilityVerifier"

class ReachabilityVerifierImpl(val context: Context) : ReachabilityVerifier {

    /**
     * Stays false until the first verify completes.
     */
    private var isReachable = false

    override val latestIsReachable: Boolean
        get() = isReachable

    @SuppressLint("LogNotTimber", "CheckResult")
    override fun verify(listener: ReachabilityListener?) {
        reachApplication()
            .subscribeOn(Schedulers.io())
            .flatMap { reachable ->
                if (reachable) return@flatMap reachRemote()
                // When the device reports no network, the remote lookups are skipped.
                return@flatMap Single.just(false)
            }
            .onErrorReturnItem(false)
            .subscribe { reachable ->
                isReachable = reachable
                // The listener is called on a background scheduler thread, not on the thread that
                // called verify.
                listener?.onNetworkReachableChanged(reachable)
            }
    }

    private fun reachApplication(): Single<Boolean> {
        // Single.just reads the flag at once, on the thread that calls verify, not on the io
        // scheduler.
        return Single.just(MyApplication.getInstance().isNetworkAvailable)
    }

    private fun reachRemote(): Single<Boolean> {
        // The merged lookups have no scheduler of their own, so they run one after another on the
        // same io thread.
        val reachHosts =
            Single.merge(reachGoogle(), reachBaidu()).subscribeOn(Schedulers.io())
        // Because every item passes, any emits true once the first lookup finishes, even a failed
        // one; false comes only from the 5 second timeout, through onErrorReturnItem in verify.
        return reachHosts.any { reachable -> return@any reachRemoteResult(reachable) }
            .timeout(5, TimeUnit.SECONDS)
    }

    private fun reachRemoteResult(result: Boolean): Boolean {
        // Any completed lookup counts as reachable, whatever its result.
        return true
    }

    private fun reachGoogle(): Single<Boolean> {
        return Single.fromCallable {
            try {
                // The reachability.host system property replaces the host name for both lookups
                // when it is set; a failed resolution throws and is caught below.
                val ipOfGoogle = InetAddress.getByName(System.getProperty("reachability.host", "google.com"))
                return@fromCallable ipOfGoogle.hostName.isNotEmpty()
            } catch (e: java.lang.Exception) {
                Log.e(TAG, e.javaClass.simpleName + ": " + e.message)
                return@fromCallable false
            }
        }
    }

    private fun reachBaidu(): Single<Boolean> {
        return Single.fromCallable {
            try {
                val ipOfBaidu = InetAddress.getByName(System.getProperty("reachability.host", "baidu.com"))
                return@fromCallable ipOfBaidu.hostName.isNotEmpty()
            } catch (e: java.lang.Exception) {
                Log.e(TAG, e.javaClass.simpleName + ": " + e.message)
                return@fromCallable false
            }
        }
    }
}
