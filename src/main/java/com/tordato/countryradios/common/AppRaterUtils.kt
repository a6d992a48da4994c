/*
 * Decides whether to show the app rating prompt and shows it, using parameters read from Firebase
 * Remote Config. The parameters are cleaned according to whether this would be the first show,
 * checked by a timed validity query, and passed on to AppRater.show only when the answer is Yup.
 */
package com.tordato.countryradios.common

import android.app.Activity
import com.tordato.countryradios.screens.rater.remote.AppRaterParams
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AppRaterUtils {

    /**
     * Lazy, so the remote config value is read on first use and kept for the life of the process.
     */
    val remoteParams by lazy { getRemote() }

    fun getRemote(): AppRaterParams {

        return FirebaseRemoteConfig.getInstance().getValue("APP_RATER").let {
            // Only a remote or in-app default value is parsed. A static source (no value for the
            // key), or a string that parse rejects with null, falls back to
            // AppRaterParams.DEFAULT.
            when (it.source) {
                FirebaseRemoteConfig.VALUE_SOURCE_REMOTE, FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT
                -> AppRaterParams.parse(it.asString()) ?: AppRaterParams.DEFAULT

                else -> AppRaterParams.DEFAULT
            }
        }
    }

    suspend fun showRater(
        activity: Activity,
    ): Boolean = withContext(Dispatchers.IO) {
        val isFirstShow = AppRater.getDatasource().isFirstShow()
        val cleanParams = remoteParams.getCleanParams(isFirstShow)

        // The measurement covers only queryValidity and is closed by begin.end().
        val begin = ConfigModules.statsTracker.begin(Functions.APP_RATER_QUERY_VALIDITY)

        val queryAnswer = AppRater.queryValidity(cleanParams)

        begin.end()

        if (queryAnswer is AppRater.QueryAnswer.Yup) {
            AppRater.show(activity, isFirstShow, cleanParams, queryAnswer)
            true
        } else false
    }
}
