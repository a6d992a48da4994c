/*
 * Inflates the header layout into this LinearLayout and exposes just the listing toggle and the
 * search bar's click, so callers never touch the binding.
 */
package com.tordato.countryradios.base.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.garlano.android.getInflater
import com.tordato.countryradios.databinding.CrIncludeMainDynamicHeaderBinding

/**
 * The main tabs' header: a search bar that opens search, and the list/grid toggle.
 */
class MainActivityDynamicHeader @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {

    private val binding: CrIncludeMainDynamicHeaderBinding

    init {
        gravity = Gravity.CENTER_VERTICAL
        // The two-argument inflate attaches the layout's views directly to this view.
        binding = CrIncludeMainDynamicHeaderBinding.inflate(context.getInflater(), this)
    }

    val listingType: ListingTypeView get() = binding.listingType

    fun setOnSearchClickListener(listener: View.OnClickListener?) {
        // Passing null removes the listener.
        binding.searchBar.setOnClickListener(listener)
    }
}
