/*
 * Runs a frameless, untitled dialog that leads the user through granting notification and
 * exact-alarm permissions, then reports success and closes itself. Tapping the call-to-action runs
 * requestAllPermissions, which asks for the first missing permission and returns. The permission
 * result callback or the user's return to the screen in onResume then moves the flow on. On
 * Android 13 and later, notifications come first, and a denial sends the user to the app's
 * settings page. When both permissions are held, screenFinished sends a success event and
 * dismisses.
 */
package com.tordato.countryradios.screens.permissions

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import com.garlano.ituner.utils.UserAlarmUseCase
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import com.tordato.countryradios.R
import com.tordato.countryradios.databinding.DialogRequestAlarmPermissionsBinding

class RequestAlarmPermissionsDialog : DialogFragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so it is non-null only while the view
     * exists; the !! uses in between rely on that.
     */
    private var binding: DialogRequestAlarmPermissionsBinding? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.SettingsDayNightDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = DialogRequestAlarmPermissionsBinding.inflate(layoutInflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding!!.alarmCta.setOnClickListener { requestAllPermissions() }
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    /**
     * Catches the return from the settings or exact-alarm screens: if both permissions are now
     * held, the dialog finishes without another tap.
     */
    override fun onResume() {
        super.onResume()
        if (UserAlarmUseCase.hasAlarmAndNotificationPermissions(requireContext())) {
            screenFinished()
        }
    }

    /**
     * Acts only when POST_NOTIFICATIONS is among the results; a grant re-enters the chain to check
     * exact alarms next, a denial opens the app's settings page.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val index = permissions.indexOf(Manifest.permission.POST_NOTIFICATIONS)
            if (index != -1) {
                if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    requestAllPermissions()
                } else {
                    openAppSettings()
                }
            }
        }
    }

    /**
     * Handles at most one missing permission per call and returns right after starting its
     * request. Example on API 33 with both missing: the first call asks for notifications, the
     * grant callback calls again and opens the exact-alarm request, and onResume finishes on
     * return.
     */
    fun requestAllPermissions() {
        val activity = requireActivity()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!UserAlarmUseCase.hasNotificationsEnabled(activity)) {
                requestPermissions(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS), 291
                )
                return
            }
        }

        // Below API 33 this is the only check, because the notification request is skipped.
        if (!UserAlarmUseCase.canSetExactAlarmsOrTimers(activity)) {
            UserAlarmUseCase.requestExactAlarmPermission(
                requireActivity(),
                requireContext().packageName
            )
            return
        }

        screenFinished()
    }

    /**
     * Builds a package URI for this app so the system opens its own details page, where a denied
     * permission can still be turned on.
     */
    fun openAppSettings() {
        val appSettingsIntent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts(
                "package",
                requireContext().packageName,
                null
            )
        )
        startActivity(appSettingsIntent)
    }

    /**
     * Sends the success event before dismissing; both onResume and requestAllPermissions can reach
     * this.
     */
    fun screenFinished() {
        EventsHelper.sendEvent(
            requireContext(),
            "com.garlano.ui.events.ALARM_PERMISSIONS_SUCCESS"
        )
        dismiss()
    }
}
