package com.tordato.countryradios.screens.common.tooltips

import com.skydoves.balloon.Balloon
import com.skydoves.balloon.OnBalloonOverlayClickListener

/**
 * Dismisses the balloon when its overlay, outside the highlighted anchor, is tapped.
 */
class DismissOnOverlayClickListener(private val balloon: Balloon) : OnBalloonOverlayClickListener {

    /**
     * Dismissing is the whole response; nothing else is done with the tap.
     */
    override fun onBalloonOverlayClick() {
        balloon.dismiss()
    }
}
