/*
 * Backs a RecyclerView whose rows mix content values with native ad views, all kept in itemsUnion,
 * which drives the item count, view types and binding. Callers pass plain content to setItems, and
 * replaceNativeAds wraps it and, when AppSettingsManager.isFree(), lets the subclass inject ad
 * rows. Subclasses supply spans, content view types, holders and binding, while view type 0 and
 * AdViewHolder serve ad rows. Ad views are destroyed when ads are replaced or onDestroy runs.
 */
package com.tordato.countryradios.base.adapters

import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garlano.ituner.MyApplication
import com.garlano.ituner.ad.natives.AdvancedNativeAd
import com.garlano.ituner.application.AppSettingsManager
import com.garlano.ituner.ui.view.SquareRelativeLayout
import com.tordato.countryradios.R
import com.tordato.countryradios.base.adapters.utils.ItemNativeAdUnion

abstract class ContentNativeAdsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val itemsUnion = mutableListOf<ItemNativeAdUnion>()

    /**
     * Takes an adapter position, so an ad row yields null, as does an Item holding null.
     */
    fun getContentItem(index: Int): Any? {
        return (itemsUnion[index] as? ItemNativeAdUnion.Item)?.value
    }

    /**
     * Counts only content rows, ignoring ads, so [a, ad, b] gives 1 for b, and -1 when nothing is
     * equal to value.
     */
    fun getContentIndexOf(value: Any?): Int {
        return itemsUnion
            .filter { it is ItemNativeAdUnion.Item }
            .indexOfFirst { (it as ItemNativeAdUnion.Item).value == value }
    }

    fun onDestroy() {
        cancelNativeAdRequests()
    }

    fun getItems(): List<Any?> {
        return itemsUnion
            .filter { it is ItemNativeAdUnion.Item }
            .map { (it as ItemNativeAdUnion.Item).value }
    }

    fun setItems(context: Context, items: List<Any?>) {
        // Reports the old rows as removed before replacing them, then reports the whole new list
        // as inserted, so each notification matches the size at that moment.
        if (itemsUnion.isNotEmpty()) notifyItemRangeRemoved(0, itemsUnion.size)
        replaceNativeAds(context, items)
        onContentItemsChanged()
        notifyItemRangeInserted(0, itemsUnion.size)
    }

    fun refreshLayoutForNativeAds(context: Context) {
        // Places ads again around the current content, destroying the old ad views, and marks
        // every row as changed.
        replaceNativeAds(context, getItems())
        notifyItemRangeChanged(0, itemsUnion.size)
    }

    fun getSpanSize(resources: Resources, position: Int): Int =
        if (itemsUnion[position] is ItemNativeAdUnion.NativeAd) {
            getAdSpanSize(resources)
        } else {
            getContentSpanSize(resources)
        }

    override fun getItemCount(): Int = itemsUnion.size

    // View type 0 is used for native ads
    override fun getItemViewType(position: Int): Int =
        if (itemsUnion[position] is ItemNativeAdUnion.NativeAd) 0 else getContentViewType(position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == 0) {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.v_best_ad_item, parent, false)
            // Ad holders get 1 divided by the ad span, e.g. a span of 2 gives 0.5; a content view
            // type of 0 would also land here.
            AdViewHolder(itemView, 1f / getAdSpanSize(parent.context.resources))
        } else {
            getContentViewHolder(parent, viewType)
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is AdViewHolder -> holder.bind((itemsUnion[position] as ItemNativeAdUnion.NativeAd).nativeAd)
            else -> onBindContentViewHolder(holder, position)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>)
    {
        // The subclass returns true when it applied the payloads; otherwise, ad rows included, a
        // full bind runs.
        val handled = onBindContentViewHolder(holder, position, payloads)
        if (!handled) onBindViewHolder(holder, position)
    }

    protected fun cancelNativeAdRequests() {
        itemsUnion
            .filter { it is ItemNativeAdUnion.NativeAd }
            .forEach { (it as ItemNativeAdUnion.NativeAd).nativeAd.onDestroy() }
    }

    private fun replaceNativeAds(context: Context, items: List<Any?>) {
        removeNativeAds()

        // injectNativeAds must return only ItemNativeAdUnion elements, or the cast below throws
        // ClassCastException.
        val union = if (AppSettingsManager.isFree()) {
            injectNativeAds(context, items)
        } else {
            items.map { ItemNativeAdUnion.Item(it) }
        }

        // Clearing only after the union is built works because items, even when it comes from
        // getItems, is a separate list.
        itemsUnion.clear()
        itemsUnion.addAll(union.map { it as ItemNativeAdUnion })
    }

    private fun removeNativeAds() {
        itemsUnion
            .filter { it is ItemNativeAdUnion.NativeAd }
            .forEach { (it as ItemNativeAdUnion.NativeAd).nativeAd.onDestroy() }
        itemsUnion.removeAll { it is ItemNativeAdUnion.NativeAd }
    }

    protected abstract fun getAdSpanSize(resources: Resources): Int

    protected abstract fun getContentSpanSize(resources: Resources): Int

    /**
     * The rows for the items, each an ItemNativeAdUnion.
     */
    protected abstract fun injectNativeAds(context: Context, items: List<Any?>): List<Any?>

    /**
     * The native ad placed in an ad row.
     */
    protected fun provideNativeAd(context: Context): AdvancedNativeAd = MyApplication.instance.getNativeAd(context)

    protected abstract fun onContentItemsChanged()

    protected abstract fun getContentViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder

    protected abstract fun getContentViewType(position: Int): Int

    protected abstract fun onBindContentViewHolder(holder: RecyclerView.ViewHolder, position: Int)

    protected abstract fun onBindContentViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>): Boolean

    private class AdViewHolder(view: View, adSpan: Float) : RecyclerView.ViewHolder(view) {

        private val container: ViewGroup = view.findViewById(R.id.ad_container)

        init {
            if (view is SquareRelativeLayout) {
                view.setRatio(adSpan)
            }
        }

        internal fun bind(ad: AdvancedNativeAd) {
            // A recycled ad view can still sit in another container, and Android throws when a
            // view that has a parent is added again, so it is detached first.
            val oldParent = ad.parent
            if (oldParent is ViewGroup) {
                oldParent.removeView(ad)
            }
            container.removeAllViews()
            container.addView(ad, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))

            if (ad.canReload()) {
                ad.startLoading()
            }
        }
    }

    companion object
}
