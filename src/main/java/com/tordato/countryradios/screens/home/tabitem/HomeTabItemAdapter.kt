/*
 * A RecyclerView adapter that shows UserSelectable items as list or grid rows, with native ads
 * placed between them by the ContentNativeAdsAdapter base. Grid mode chooses the view type, the ad
 * layout and the span sizes. The adapter tracks the position of the playing item so that row is
 * drawn selected. Bind calls with a payload only refresh the favorite icon and the selection,
 * without rebinding the whole row. View holders keep weak references to the adapter and send
 * clicks back to it, and the adapter forwards them to the optional listener.
 */
package com.tordato.countryradios.screens.home.tabitem

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garlano.android.weak
import com.garlano.fullstory.FSWrapper
import com.garlano.ituner.MyApplication
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.ituner.ui.view.SquareRelativeLayout
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.garlano.mytuner.dataprovider.db.objects.userdata.UserSelectedEntityQueries
import com.tordato.countryradios.R
import com.tordato.countryradios.base.adapters.ContentNativeAdsAdapter
import com.tordato.countryradios.base.adapters.utils.ItemNativeAdUnion
import com.tordato.countryradios.base.adapters.utils.injectAdsOnGrid
import com.tordato.countryradios.base.adapters.utils.injectAdsOnList
import com.tordato.countryradios.screens.common.adapters.GetAdapterAdInterval
import com.tordato.countryradios.screens.common.adapters.GetContentAdsSpanSize
import com.squareup.picasso.Picasso
import java.lang.ref.WeakReference

class HomeTabItemAdapter(
    private val layoutInflater: LayoutInflater,
    private val itemPlaceholder: Drawable,
    private val gridSpanCount: Int,
    private val getAdSpanSize: GetContentAdsSpanSize,
    private val getContentSpanSize: GetContentAdsSpanSize,
    private val getAdapterAdInterval: GetAdapterAdInterval,
    private val getLocation: GetLastLocationAny = GetLastLocationAny,
) : ContentNativeAdsAdapter() {

    /**
     * Read when view types, ad layout and span sizes are computed; changing it does not rebind any
     * rows.
     */
    var isGridModeEnabled = false

    private var onItemActionListener: OnItemActionListener<Any?>? = null

    /**
     * A position in itemsUnion, so ad entries are counted, or -1 when nothing is playing.
     */
    var currentlyPlayingIndex: Int = -1
    /**
     * Read by list rows for their subtitles, and refreshed whenever the content changes.
     */
    private var location = getLocation()

    /**
     * A property named isGridModeEnabled already gets the JVM setter setGridModeEnabled, so this
     * function needs another JVM name to avoid a signature clash.
     */
    @JvmName("changeGridModeEnabled")
    fun setGridModeEnabled(enabled: Boolean) {
        isGridModeEnabled = enabled
    }

    /**
     * The listener's item type is the type of the items this adapter was given.
     */
    @Suppress("UNCHECKED_CAST")
    fun setOnItemActionListener(listener: OnItemActionListener<*>?) {
        // The unchecked cast relies on every item passed to the listener being a UserSelectable.
        onItemActionListener = listener as OnItemActionListener<Any?>?
    }

    fun updateAllViews() {
        // The true payload sends every row down the light payload bind path.
        notifyItemRangeChanged(0, itemCount, true)
    }

    /**
     * For example, if row 3 was playing and the new media matches row 5, row 3 gets a full rebind
     * to clear it and row 5 a payload update. A null id, no items or a paused player leaves no row
     * selected, and indexOfFirst also gives -1 when nothing matches.
     */
    fun updateSelected(isPlaying: Boolean, selectedMediaId: MediaServiceMediaId?) {
        val lastSelected = currentlyPlayingIndex
        currentlyPlayingIndex = if (selectedMediaId != null && itemsUnion.isNotEmpty() && isPlaying) {
            itemsUnion.indexOfFirst inner@{
                // Ad slots never match a media id.
                if (it !is ItemNativeAdUnion.Item) return@inner false

                selectedMediaId.equalsMediaId((it.value as UserSelectable).mediaID)
            }
        } else {
            -1
        }

        if (lastSelected != -1)
            notifyItemChanged(lastSelected)

        if (currentlyPlayingIndex != -1)
            notifyItemChanged(currentlyPlayingIndex, true)
    }

    override fun getContentViewType(position: Int): Int {
        return if (isGridModeEnabled) {
            VT_ITEM_GRID
        } else {
            VT_ITEM_LIST
        }
    }

    override fun getContentViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VT_ITEM_GRID -> GridViewHolder(
                layoutInflater.inflate(R.layout.v_best_grid_item, parent, false),
                this.weak
            )
            VT_ITEM_LIST -> ListViewHolder(
                layoutInflater.inflate(R.layout.v_best_list_item, parent, false),
                this.weak
            )
            else -> throw IllegalArgumentException("Unrecognized viewType=$viewType")
        }
    }

    override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A null item skips the content bind, but the square ratio and the selection are still
        // applied.
        val item = getContentItem(position) as UserSelectable?
        if (item != null) {
            when (holder) {
                is GridViewHolder -> holder.bind(item, itemPlaceholder)
                is ListViewHolder -> holder.bind(item, itemPlaceholder)
            }
        }

        // Force square size
        with(holder.itemView) {
            if (this is SquareRelativeLayout) {
                // For example, a content span of 3 gives a ratio of about 0.333.
                ratio = 1f / getContentSpanSize(resources)
            }
            isSelected = position == currentlyPlayingIndex
        }
    }

    override fun onBindContentViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ): Boolean {
        // Empty payloads return false and leave the bind unhandled here.
        if (payloads.isEmpty()) return false

        // Grid rows have no favorite button, so only list rows query the database.
        if (holder is ListViewHolder) {
            val isFavorite = UserSelectedEntityQueries.isFavorite(
                MyApplication.instance.daoSession, getContentItem(position) as UserSelectable
            )
            holder.updateFavorite(isFavorite)
        }
        holder.itemView.isSelected = position == currentlyPlayingIndex
        return true
    }

    override fun onContentItemsChanged() {
        // Positions from the old content are no longer valid, so the playing index is reset.
        currentlyPlayingIndex = -1
        location = getLocation()
    }

    override fun injectNativeAds(context: Context, contentItems: List<*>): List<*> {

        // Supplies the native ad placed in each ad slot
        val provideNative = { MyApplication.instance.getNativeAd(context) }

        val interval = getAdapterAdInterval(context.resources)
        // Grid layout also needs the column count to place ads; list layout uses only the ad span
        // and the interval.
        return if (isGridModeEnabled) {
            injectAdsOnGrid(
                provideNative, contentItems, gridSpanCount,
                getAdSpanSize(context.resources, true), interval
            )
        } else {
            injectAdsOnList(
                provideNative, contentItems,
                getAdSpanSize(context.resources, false), interval
            )
        }
    }

    override fun getAdSpanSize(resources: Resources): Int {
        return getAdSpanSize(resources, isGridModeEnabled)
    }

    override fun getContentSpanSize(resources: Resources): Int {
        return getContentSpanSize(resources, isGridModeEnabled)
    }

    fun onViewHolderItemClicked(position: Int) {
        // Positions with no content item, such as ads, are ignored.
        val item = getContentItem(position) as UserSelectable? ?: return
        if (onItemActionListener != null) {
            onItemActionListener!!.onItemClicked(item)
        }
    }

    fun onViewHolderFavoriteClicked(position: Int) {
        val item = getContentItem(position) as UserSelectable? ?: return
        if (onItemActionListener != null) {
            onItemActionListener!!.onFavoriteClicked(item)
        }
        // The row is refreshed with a payload so its favorite icon is read again from the database
        // after the listener has run.
        notifyItemChanged(position, true)
    }

    /**
     * Long clicks carry no item or position to the listener.
     */
    fun onViewHolderItemLongClicked() {
        if (onItemActionListener != null) {
            onItemActionListener!!.onItemLongClicked()
        }
    }

    interface OnItemActionListener<T> {
        fun onItemClicked(item: T)
        fun onItemLongClicked()
        fun onFavoriteClicked(item: T)
    }

    /**
     * A list row with icon, title, subtitle and a favorite button, sending clicks to the adapter
     * by position.
     */
    class ListViewHolder(
        view: View,
        private val adapter: WeakReference<HomeTabItemAdapter>
    ) : RecyclerView.ViewHolder(view), View.OnClickListener {

        val ibFav: ImageButton = itemView.findViewById(R.id.ib_icon_fav)
        val ivIcon: ImageView = itemView.findViewById(R.id.iv_icon)
        val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
        val tvSubtitle: TextView = itemView.findViewById(R.id.tv_subtitle)

        init {
            ibFav?.setOnClickListener(this)
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener {
                // NO_POSITION means the holder is no longer bound, for example while it is being
                // removed, so the click is dropped; the event counts as consumed either way.
                if (bindingAdapterPosition != RecyclerView.NO_POSITION) {
                    adapter.get()?.onViewHolderItemLongClicked()
                }
                true
            }
            FSWrapper.unmask(view)
        }

        override fun onClick(v: View) {
            adapter.get()?.run {
                if (bindingAdapterPosition != RecyclerView.NO_POSITION) {
                    // The favorite button and the whole row share this listener, so the clicked
                    // view's id chooses the action.
                    when (v.id) {
                        ibFav.id -> onViewHolderFavoriteClicked(bindingAdapterPosition)
                        itemView.id -> onViewHolderItemClicked(bindingAdapterPosition)
                    }
                }
            }
        }

        fun bind(item: UserSelectable, placeholder: Drawable) {
            val title = item.title
            // If the adapter has been collected, the subtitle is built with a null location.
            val subtitle = item.getSubTitle(adapter.get()?.location)

            tvTitle.text = title
            tvSubtitle.text = subtitle
            updatePlayableImage(item.imageURL, placeholder)

            updateFavorite(
                UserSelectedEntityQueries.isFavorite(
                    MyApplication.instance.daoSession, item
                )
            )
        }

        /**
         * The button is made visible on every update.
         */
        fun updateFavorite(isFavorite: Boolean) {
            val icon = if (isFavorite) {
                R.drawable.cr_grid_action_favorite_filled
            } else {
                R.drawable.cr_grid_action_favorite
            }

            ibFav.setImageResource(icon)
            ibFav.visibility = View.VISIBLE
        }

        /**
         * Cancelling first stops an earlier request for a recycled row from filling in a stale
         * image. An empty URL keeps the placeholder, and tagging by context lets Picasso pause or
         * cancel requests for that context as a group.
         */
        fun updatePlayableImage(imageUrl: String, placeholder: Drawable) {
            if (ivIcon == null) return

            val picasso = Picasso.get()
            picasso.cancelRequest(ivIcon)
            ivIcon.setImageDrawable(placeholder)
            if (imageUrl.isNotEmpty()) {
                picasso
                    .load(imageUrl)
                    .tag(itemView.context)
                    .placeholder(placeholder)
                    .error(placeholder)
                    .into(ivIcon)
            }
        }
    }

    /**
     * A grid cell with only an icon and a title, so it has no favorite action, and its image
     * requests are not tagged.
     */
    class GridViewHolder(
        view: View,
        private val adapter: WeakReference<HomeTabItemAdapter>
    ) : RecyclerView.ViewHolder(view), View.OnClickListener {

        val ivIcon: ImageView = itemView.findViewById(R.id.iv_icon)
        val tvTitle: TextView = itemView.findViewById(R.id.tv_title)

        init {
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener {
                if (bindingAdapterPosition != RecyclerView.NO_POSITION) {
                    adapter.get()?.onViewHolderItemLongClicked()
                }
                true
            }
            FSWrapper.unmask(view)
        }

        override fun onClick(v: View) {
            adapter.get()?.run {
                if (bindingAdapterPosition != RecyclerView.NO_POSITION) {
                    onViewHolderItemClicked(bindingAdapterPosition)
                }
            }
        }

        fun bind(item: UserSelectable, placeholder: Drawable) {
            val picasso = Picasso.get()
            picasso.cancelRequest(ivIcon)
            tvTitle.text = item.title
            ivIcon.setImageDrawable(placeholder)
            if (item.imageURL.isNotEmpty()) {
                picasso
                    .load(item.imageURL)
                    .placeholder(placeholder)
                    .error(placeholder)
                    .into(ivIcon)
            }
        }
    }

    companion object {
        /**
         * The two distinct values let getContentViewHolder choose the layout.
         */
        const val VT_ITEM_GRID = 1
        const val VT_ITEM_LIST = 2
    }
}
