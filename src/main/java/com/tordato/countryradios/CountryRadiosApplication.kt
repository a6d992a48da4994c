package com.tordato.countryradios

import android.content.pm.ApplicationInfo
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.garlano.coreprovider.analytics.FirebaseAnalyticsService
import com.garlano.gamesapi.GamesRepositoryFactory
import com.garlano.gamesapi.repository.GamesRepository2
import com.garlano.ituner.MyApplication
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.ituner.repositories.UserContentRepository
import com.tordato.countryradios.remoteconfig.CountryRadiosUIRemoteConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CountryRadiosApplication : MyApplication() {

    lateinit var gamesRepository: GamesRepository2
        private set

    val uiRemoteConfig by lazy { CountryRadiosUIRemoteConfig(this, analyticsManager) }

    override fun onCreate() {
        super.onCreate()
        instance = this
        val isDebug = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        gamesRepository = GamesRepositoryFactory(this, packageName, versionName, isDebug).provideRepository()
        GlobalScope.launch(Dispatchers.IO) { gamesRepository.onAppCreated() }
        // The games count foreground session time from the process lifecycle.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                GlobalScope.launch(Dispatchers.IO) { gamesRepository.onAppForegrounded() }
            }

            override fun onStop(owner: LifecycleOwner) {
                GlobalScope.launch(Dispatchers.IO) { gamesRepository.onAppBackgrounded() }
            }
        })
    }

    fun createUserContent() = UserContentRepository(daoSession)

    fun createAnalyticsManager() = AnalyticsManager2(FirebaseAnalyticsService(this))

    companion object {
        lateinit var instance: CountryRadiosApplication
            private set
    }
}
