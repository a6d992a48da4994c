/*
 * Shows Balloon tooltips below an anchor view with a dimming overlay, from either an Activity or a
 * Fragment. A named tooltip's display is recorded in Balloon's persistence. Both showTooltip
 * overloads funnel into showTooltipHelper, which builds the balloon bound to a lifecycle owner,
 * wires the overlay and target clicks, shows it, and passes its views to FSWrapper.unmask. Taps on
 * the anchor arrive through the overlay, so setExtensionAnchorClickListener hit-tests them against
 * the anchor's rectangle and feeds the hits to the detector from clickTargetGesture.
 */
package com.tordato.countryradios.screens.common.tooltips

import android.content.Context
import android.graphics.Rect
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.garlano.fullstory.FSWrapper
import com.tordato.countryradios.R
import com.skydoves.balloon.ArrowPositionRules
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAlign
import com.skydoves.balloon.BalloonHighlightAnimation
import com.skydoves.balloon.BalloonPersistence
import com.skydoves.balloon.BalloonSizeSpec
import com.skydoves.balloon.overlay.BalloonOverlayRoundRect

/**
 * Utilities to display tooltips in a Fragment or Activity.
 */
object TooltipUtils {

    /**
     * Checks if the tooltip can be showed or not according to the preference name provided.
     */
    fun shouldShowTooltip(context: Context, preferenceName: String): Boolean {
        // The application context lets Activity and Fragment callers read the same persistence.
        // The count of 1 matches setShowCounts(1) in showTooltipHelper, so a named tooltip stops
        // showing after its first display.
        return BalloonPersistence.getInstance(context.applicationContext).shouldShowUp(preferenceName, 1)
    }

    fun showTooltip(activity: AppCompatActivity,
                    message: String,
                    @DrawableRes iconResource: Int,
                    target: View,
                    preferenceName: String?,
                    onTargetClicked: ((View) -> Unit)) {

        // A null preference name becomes empty, which showTooltipHelper treats as untracked, so
        // that tooltip is never limited to one showing.
        showTooltipHelper(activity, activity, message, iconResource, target, preferenceName.orEmpty(), onTargetClicked = onTargetClicked)
    }

    fun showTooltip(fragment: Fragment,
                    message: String,
                    @DrawableRes iconResource: Int,
                    target: View,
                    preferenceName: String,
                    onTargetClicked: ((View) -> Unit)) {

        // requireContext throws if the fragment is not attached. The balloon is bound to the
        // fragment's lifecycle rather than the activity's.
        showTooltipHelper(fragment.requireContext(), fragment, message, iconResource, target, preferenceName, onTargetClicked = onTargetClicked)
    }

    fun showTooltipHelper(context: Context,
                          lifecycleOwner: LifecycleOwner,
                          message: String,
                          @DrawableRes iconResource: Int,
                          target: View,
                          preferenceName: String,
                          withOverlayClick: Boolean = true,
                          onTargetClicked: ((View) -> Unit)? = null) {

        // The built-in dismiss-on-click and dismiss-on-outside-touch options are turned off. The
        // balloon therefore closes only through the listeners set below or through its lifecycle
        // owner.
        val balloon = Balloon.Builder(context)
            .setLifecycleOwner(lifecycleOwner)
            .setWidth(BalloonSizeSpec.WRAP)
            .setHeight(BalloonSizeSpec.WRAP)
            .setPadding(10)
            .setText(message)
            .setTextColorResource(R.color.v_best_color_dark)
            .setBackgroundColorResource(R.color.v_best_color_light)
            .setIconDrawableResource(iconResource)
            .setIconSize(35)
            .setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
            .setBalloonHighlightAnimation(BalloonHighlightAnimation.SHAKE)
            .setIsVisibleOverlay(true)
            .setOverlayColorResource(R.color.very_black_overlay)
            .setOverlayShape(BalloonOverlayRoundRect(12f, 12f))
            .setOverlayPaddingColorResource(R.color.v_advanced_color_highlight)
            .setOverlayPadding(3f)
            .apply {
                // A blank name skips persistence, so such a tooltip shows on every call.
                if (preferenceName.isNotBlank()) {
                    setPreferenceName(preferenceName)
                    setShowCounts(1)
                }
            }
            .setDismissWhenOverlayClicked(false)
            .setDismissWhenTouchOutside(false)
            .setDismissWhenClicked(false)
            .build()


        // Only this default-true flag decides whether overlay taps go to
        // DismissOnOverlayClickListener for this balloon.
        if (withOverlayClick) {
            balloon.setOnBalloonOverlayClickListener(DismissOnOverlayClickListener(balloon))
        }

        // A tap on the balloon and a tap on the anchor both run the callback first and then
        // dismiss the balloon.
        if (onTargetClicked != null) {
            balloon.setOnBalloonClickListener {
                onTargetClicked(it)
                balloon.dismiss()
            }

            setExtensionAnchorClickListener(balloon, target) {
                onTargetClicked(it)
                balloon.dismiss()
            }
        }

        // Unmasking happens after the balloon is shown. The overlay window's content view is
        // nullable and is skipped when it is absent.
        balloon.showAlign(BalloonAlign.BOTTOM, target)
        FSWrapper.unmask(balloon.getContentView())
        balloon.overlayWindow.contentView?.let { balloonContentView ->
            FSWrapper.unmask(balloonContentView)
        }
    }

    /**
     * Forwards taps on the anchor view, received through the balloon overlay, to [onTargetClicked].
     */
    fun setExtensionAnchorClickListener(balloon: Balloon, view: View, onTargetClicked: ((View) -> Unit)) {
        // The rectangle is allocated once and refilled on every touch, so the anchor's current
        // position is always used.
        val tapGestureDetector = clickTargetGesture(view.context, view, onTargetClicked)
        val hitRect = Rect()

        // In case that the overlay was been pressed, check if the anchor was been pressed
        balloon.setOnBalloonOverlayTouchListener { overlayView, motionEvent ->
            view.getGlobalVisibleRect(hitRect)

            // Raw event coordinates are compared with the anchor's global visible rectangle. For
            // example, an anchor spanning x 100 to 300 catches a tap at rawX 150 but not one at
            // 350. A hit is consumed and fed to the detector; a miss returns false and is left to
            // the overlay.
            if (hitRect.contains(motionEvent.rawX.toInt(), motionEvent.rawY.toInt())) {
                tapGestureDetector.onTouchEvent(motionEvent)
                return@setOnBalloonOverlayTouchListener true
            }

            return@setOnBalloonOverlayTouchListener false
        }
    }

    fun clickTargetGesture(context: Context, view: View, onTargetClicked: ((View) -> Unit)) = object : GestureDetector.SimpleOnGestureListener() {
        // The callback receives the anchor view, not the overlay view that received the touch.
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            onTargetClicked(view)
            return true
        }

        override fun onDown(e: MotionEvent): Boolean {
            return true
        }
    }.let {
        GestureDetector(context, it)
    }

}
