/*
 * Adapts a podcast's episode list for a RecyclerView, with native ads mixed in by the base class.
 * ListViewHolder binds each episode, loading artwork with Picasso and building a subtitle from the
 * user's last known location. Clicks reach the adapter through a weak reference and go out through
 * onItemActionListener. updateSelected finds the playing row by media id and marks it selected,
 * and onContentItemsChanged resets that row and the location. Ad interval and span sizes come from
 * integer resources.
 */
package com.tordato.countryradios.screens.podcasts

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import com.garlano.android.weak
import com.garlano.fullstory.FSWrapper
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.ituner.ui.view.SquareRelativeLayout
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode
import com.garlano.mytuner.dataprovider.db.objects.UserLocation
import com.tordato.countryradios.R
import com.tordato.countryradios.base.adapters.ContentNativeAdsAdapter
import com.tordato.countryradios.base.adapters.utils.ItemNativeAdUnion
import com.tordato.countryradios.base.adapters.utils.injectAdsOnList
import com.squareup.picasso.Picasso
import java.lang.ref.WeakReference

/**
 * The default getLocation is the GetLastLocationAny object itself, called as a function.
 */
class PodcastDetailAdapter(
    context: Context, private val getLocation: GetLastLocationAny = GetLastLocationAny
) : ContentNativeAdsAdapter() {

    interface OnItemActionListener {
        fun onItemClicked(episode: PodcastEpisode)
    }

    val layoutInflater: LayoutInflater by lazy { LayoutInflater.from(context) }

    /**
     * Loaded once and shared by every row as both the loading and the error image.
     */
    private val itemPlaceholder = AppCompatResources.getDrawable(
        context, R.drawable.mytuner_vec_placeholder_stations
    )
    var onItemActionListener: OnItemActionListener? = null

    /**
     * An index into itemsUnion, ads included, so it matches adapter positions; NO_POSITION means
     * nothing is playing.
     */
    private var currentlyPlayingIndex: Int = RecyclerView.NO_POSITION
    /**
     * Refreshes the old row to clear its highlight and the new row to set it. When nothing
     * matches, indexOfFirst returns -1, which equals NO_POSITION, so only the old row is
     * refreshed. The same applies when not playing or when mediaId is null.
     */
    fun updateSelected(isPlaying: Boolean, mediaId: MediaServiceMediaId?) {
        val oldIndex = currentlyPlayingIndex
        val newIndex = if (mediaId != null && itemsUnion.isNotEmpty() && isPlaying) {
            itemsUnion.indexOfFirst {
                it is ItemNativeAdUnion.Item && mediaId.equalsMediaId((it.value as PodcastEpisode).mediaID)
            }
        } else RecyclerView.NO_POSITION
        currentlyPlayingIndex = newIndex
        if (oldIndex != RecyclerView.NO_POSITION) {
            notifyItemChanged(oldIndex)
        }
        if (currentlyPlayingIndex != RecyclerView.NO_POSITION) {
            notifyItemChanged(currentlyPlayingIndex, true)
        }
    }

    /**
     * Read at construction and again whenever the content items change; rows read it through their
     * holder's adapter reference.
     */
    private var location: UserLocation? = getLocation()

    /**
     * A new list invalidates the stored index; the highlight returns only on the next
     * updateSelected call.
     */
    override fun onContentItemsChanged() {
        currentlyPlayingIndex = RecyclerView.NO_POSITION
        location = getLocation()
    }

    override fun getContentViewHolder(
        parent: ViewGroup, viewType: Int
    ): RecyclerView.ViewHolder {
        return when (viewType) {
            // Only the list type exists; any other view type throws.
            VIEW_TYPE_LIST -> {
                ListViewHolder(
                    layoutInflater.inflate(R.layout.cr_podcast_episode, parent, false),
                    weak(this)
                )
            }
            else -> throw IllegalArgumentException("Unrecognized viewType=$viewType")
        }
    }

    override fun getContentViewType(position: Int): Int {
        return VIEW_TYPE_LIST
    }

    /**
     * Example: a span size of 3 sets the square layout's ratio to 1/3 ≈ 0.333.
     */
    override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val playable = getContentItem(position) as PodcastEpisode?
        if (playable != null && holder is ListViewHolder) {
            holder.bind(playable, itemPlaceholder)
        }
        val itemView = holder.itemView
        if (itemView is SquareRelativeLayout) {
            itemView.setRatio(1f / getContentSpanSize(itemView.resources))
        }

        // Set on every bind so a recycled view never keeps a stale highlight.
        itemView.isSelected = position == currentlyPlayingIndex

    }

    /**
     * Handles no payload updates itself and returns false on every call.
     */
    override fun onBindContentViewHolder(
        holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>
    ): Boolean = false

    override fun injectNativeAds(
        context: Context, list: List<Any?>
    ): List<Any?> {
        // Passed as a factory so injectAdsOnList can create one ad per slot it fills.
        val provideNative = { provideNativeAd(context) }
        return injectAdsOnList(
            provideNative,
            list,
            getAdSpanSize(context.resources),
            context.resources.getInteger(R.integer.v_best_span_ad_interval)
        )
    }

    override fun getAdSpanSize(resources: Resources): Int {
        return resources.getInteger(R.integer.v_best_span_ad_list)
    }

    override fun getContentSpanSize(resources: Resources): Int {
        return resources.getInteger(R.integer.v_best_span_item_list)
    }

    /**
     * Positions that hold no episode, such as ads, end the method without notifying the listener.
     */
    private fun onViewHolderItemClicked(position: Int) {
        val contentItem = getContentItem(position) as PodcastEpisode? ?: return
        onItemActionListener?.onItemClicked(contentItem)
    }

    /**
     * Holds the adapter weakly; once it is gone, clicks and the location lookup in bind get null
     * and do nothing.
     */
    class ListViewHolder(v: View, private val adapter: WeakReference<PodcastDetailAdapter>) :
        RecyclerView.ViewHolder(v), View.OnClickListener {

        private val ibFav: ImageButton? = v.findViewById(R.id.ib_icon_fav)
        private val ivIcon: ImageView? = v.findViewById(R.id.iv_icon)

        private val tvTitle: TextView = v.findViewById(R.id.tv_title)
        private val tvSubtitle: TextView = v.findViewById(R.id.tv_subtitle)

        init {
            if (ibFav != null) ibFav.setOnClickListener(this)
            v.setOnClickListener(this)

            // Update Fullstory
            FSWrapper.unmask(tvTitle)
            FSWrapper.unmask(tvSubtitle)
        }

        override fun onClick(view: View) {
            adapter.get()?.run {
                // NO_POSITION here means the row is being removed or rebound, so the click is
                // ignored.
                val position = bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    when (view.id) {
                        // Only clicks on the row itself are acted on.
                        itemView.id -> onViewHolderItemClicked(position)
                    }
                }
            }
        }

        fun bind(playable: PodcastEpisode, placeholder: Drawable?) {
            val name = playable.title
            // The location may be null if none is known or the adapter is gone; getSubTitle
            // receives it as it is.
            val subtitle = playable.getSubTitle(adapter.get()?.location)

            tvTitle.text = name
            tvSubtitle.text = subtitle

            updatePlayableImage(playable.imageURL, placeholder)
        }

        /**
         * Cancels any earlier request for this view and shows the placeholder first so a recycled
         * row never shows old artwork. An empty URL leaves only the placeholder. The request is
         * tagged with the row's context.
         */
        private fun updatePlayableImage(photoURL: String, placeholder: Drawable?) {
            if (ivIcon == null) return

            Picasso.get().apply {
                cancelRequest(ivIcon)
                ivIcon.setImageDrawable(placeholder)
                if (photoURL.isNotEmpty()) {
                    load(photoURL)
                        .tag(itemView.context)
                        .placeholder(placeholder!!)
                        .error(placeholder)
                        .into(ivIcon)
                }
            }
        }
    }

    companion object {

        private const val VIEW_TYPE_LIST = 1
    }
}
