package com.tordato.countryradios.screens.splash

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.screens.main.MainActivity

/**
 * The launcher: fetches and activates Remote Config, refreshes the UI settings from it, then opens
 * MainActivity with this intent's link and extras. A failed fetch keeps the values there were.
 */
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listener runs on success and on failure, so the app opens either way; bound to this
        // activity, it is dropped if the activity stops first.
        FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener(this) {
            CountryRadiosApplication.instance.uiRemoteConfig.updateRemoteState()
            startActivity(Intent(this, MainActivity::class.java).apply {
                // The link and extras are passed on, so whatever opened the splash reaches
                // MainActivity.
                data = intent.data
                intent.extras?.let { putExtras(it) }
            })
            // Finishing takes the splash off the back stack, so Back from MainActivity does not
            // return to it.
            finish()
        }
    }

    companion object {
        fun launchIntentFromSuggestionsListen(context: Context) = Intent(context, SplashActivity::class.java)

        /**
         * Opens the app with the suggested item's link; [position] is its row in the notification.
         */
        fun launchIntentFromSuggestionsPlayable(context: Context, uri: Uri, position: Int) =
            Intent(context, SplashActivity::class.java).setData(uri)
    }
}
