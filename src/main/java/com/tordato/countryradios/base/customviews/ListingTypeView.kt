/*
 * Shows a list button and a grid button and keeps exactly one of them selected to mark the listing
 * mode. Clicks switch the mode and notify the listener, while setListType lets callers set the
 * mode and choose whether to notify.
 */
package com.tordato.countryradios.base.customviews

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.garlano.android.getInflater
import com.tordato.countryradios.databinding.CrIncludeListFormatBinding

class ListingTypeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Set on every state change, and the selected flags of the buttons mirror it.
     */
    private var useGrid: Boolean = false

    private var selectedListener: OnListTypeSelected? = null

    private val binding = CrIncludeListFormatBinding.inflate(context.getInflater(), this)

    init {
        // Starts in list mode without notifying; binding is declared above this block, so it
        // already exists here.
        changeState(useGrid, false)

        initButtonListeners()
    }

    fun setListType(useGrid: Boolean, notifyListener: Boolean) {
        changeState(useGrid, notifyListener)
    }

    fun setOnListTypeSelected(listener: OnListTypeSelected?) {
        this.selectedListener = listener
    }

    private fun initButtonListeners() {
        binding.ibListingTypeList.setOnClickListener { changeState(false, true) }
        binding.ibListingTypeGrid.setOnClickListener { changeState(true, true) }
    }

    private fun changeState(useGrid: Boolean, notify: Boolean) {
        this.useGrid = useGrid
        binding.ibListingTypeList.isSelected = !useGrid
        binding.ibListingTypeGrid.isSelected = useGrid
        if (notify) {
            selectedListener?.onTypeSelected(useGrid)
        }
    }

    /**
     * Disabling a parent view does not disable its children, so both buttons are set directly.
     */
    override fun setEnabled(enabled: Boolean) {
        binding.ibListingTypeList.isEnabled = enabled
        binding.ibListingTypeGrid.isEnabled = enabled
        super.setEnabled(enabled)
    }

    fun interface OnListTypeSelected {
        fun onTypeSelected(inGridMode: Boolean)
    }
}
