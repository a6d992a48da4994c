/*
 * Shows search results, which are UserSelectable items, as list rows or square grid tiles, and
 * mixes in native ads through the ContentNativeAdsAdapter base. isGridModeEnabled picks the
 * content view type, the ad span and the content span, and injectNativeAds reads it too, so ads
 * are laid out for the mode set at injection time. updateSelected finds the playing item in
 * itemsUnion and redraws the old and new rows. A non-empty payload bind refreshes only the
 * favorite icon and the selected flag. View holders keep the adapter weakly and route clicks
 * through it to OnItemActionListener, and every item change resets the playing index and reloads
 * the location used in list subtitles.
 */
package com.tordato.countryradios.screens.search

import android.annotation.SuppressLint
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
import com.garlano.android.getWeak
import com.garlano.fullstory.FSWrapper
import com.garlano.ituner.MyApplication
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.ituner.ui.view.SquareRelativeLayout
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.mytuner.dataprovider.db.objects.UserLocation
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

class SearchAdapter(
    val layoutInflater: LayoutInflater,
    val itemPlaceholder: Drawable,
    val gridSpanCount: Int,
    val getAdSpanSize: GetContentAdsSpanSize,
    val getContentSpanSize: GetContentAdsSpanSize,
    val getAdapterAdInterval: GetAdapterAdInterval,
    val getLocation: GetLastLocationAny = GetLastLocationAny
) : ContentNativeAdsAdapter() {

    // --------------------------
    // region Public properties
    // --------------------------

    // Show mode
    var isGridModeEnabled = false

    /**
     * Read at construction and again in onContentItemsChanged; list rows pass it to getSubTitle
     * when building the subtitle.
     */
    var location: UserLocation? = getLocation()

    var onItemActionListener: OnItemActionListener? = null

    // endregion --------------------------

    // --------------------------
    // region Private properties
    // --------------------------

    private var currentlyPlayingIndex: Int = -1

    // endregion --------------------------

    // --------------------------
    // region Public methods
    // --------------------------

    @SuppressLint("NotifyDataSetChanged")
    fun updateAllViews() {
        // The true payload sends every row through the payload bind, which updates the favorite
        // icon and selected state without reloading text or images.
        notifyItemRangeChanged(0, itemCount, true)
    }

    fun updateSelected(isPlaying: Boolean, playableId: MediaServiceMediaId?) {
        val oldIndex = currentlyPlayingIndex
        // The result is -1 when nothing is playing, the id is null, the list is empty or no
        // content item matches, because indexOfFirst returns -1 on no match.
        val newIndex = if (playableId != null && itemsUnion.isNotEmpty() && isPlaying) {
            itemsUnion.indexOfFirst {
                // Ad entries never match. Content values are cast to UserSelectable, so every
                // content item is expected to be one.
                it is ItemNativeAdUnion.Item &&
                    playableId.equalsMediaId((it.value as UserSelectable).mediaID)
            }
        } else {
            -1
        }
        // The old row is redrawn without a payload, so the full bind clears its selected flag.
        if (oldIndex != -1) {
            // Update old playing to remove it
            notifyItemChanged(oldIndex)
        }

        // Stored as a position in itemsUnion with ads counted, because that is the position the
        // bind methods compare it against.
        currentlyPlayingIndex = newIndex
        if (newIndex != -1) {
            // Update new Playable selected
            notifyItemChanged(newIndex, true)
        }
    }

    // endregion --------------------------

    // --------------------------
    // region ContentNativeAdsAdapter methods
    // --------------------------

    override fun getContentViewType(position: Int): Int {
        // position is ignored, so every content row uses the current mode's layout.
        return if (isGridModeEnabled) {
            VIEW_TYPE_GRID
        } else {
            VIEW_TYPE_LIST
        }
    }

    override fun getContentViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_LIST -> {
                // Creating the ViewHolder for list
                val itemView = layoutInflater.inflate(
                    R.layout.v_best_list_item,
                    parent,
                    false
                )
                // The holder keeps only a weak reference, so clicks arriving after the adapter is
                // gone are dropped.
                ListViewHolder(itemView, adapter = this.getWeak())
            }
            VIEW_TYPE_GRID -> {
                // Creating the ViewHolder for grid
                val itemView = layoutInflater.inflate(
                    R.layout.v_best_grid_item,
                    parent,
                    false
                )
                GridViewHolder(itemView, adapter = this.getWeak())
            }
            else -> throw IllegalArgumentException("Unrecognized viewType=$viewType")
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Bind content
        val selectable = getContentItem(position) as UserSelectable?
        if (selectable != null) {
            when (holder) {
                is GridViewHolder -> {
                    holder.bind(selectable, itemPlaceholder)
                }
                is ListViewHolder -> {
                    holder.bind(selectable, itemPlaceholder)
                }
            }
        }

        // Page span and ratio
        val itemView = holder.itemView
        if (itemView is SquareRelativeLayout) {
            // The ratio is the reciprocal of the content span size; for example, a span of 2 gives
            // 0.5.
            itemView.setRatio(1f / getContentSpanSize(itemView.resources))
        }

        // Selected state
        itemView.isSelected = position == currentlyPlayingIndex
    }

    override fun onBindContentViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ): Boolean {
        // Returning false reports that no partial bind was done, since there is nothing to apply.
        if (payloads.isEmpty()) {
            return false
        }
        when (holder) {
            is ListViewHolder -> {
                // Only list rows have a favorite button, so only they re-read the favorite state
                // from the database; grid tiles just update selection.
                val isFav = UserSelectedEntityQueries.isFavorite(
                    MyApplication.instance.daoSession,
                    getContentItem(position) as UserSelectable
                )
                holder.updateFavorite(isFav)
            }
        }

        // Selected state
        holder.itemView.isSelected = position == currentlyPlayingIndex

        // true tells the base adapter that this partial bind handled the row.
        return true
    }

    /**
     * Positions no longer match after the items change, so the stored playing index is dropped
     * until updateSelected runs again.
     */
    override fun onContentItemsChanged() {
        // Reset playing index
        currentlyPlayingIndex = -1

        // Refresh location used for the distance in subtitles
        location = getLocation()
    }

    override fun injectNativeAds(context: Context, items: List<Any?>): List<Any> {
        // Passed as a function, so the inject helpers ask for ads as they need them instead of
        // getting one fixed ad.
        val adProvider = { provideNativeAd(context) }
        val injectInterval = getAdapterAdInterval(context.resources)

        // The grid variant also needs gridSpanCount and the grid ad span; the list variant needs
        // only the list ad span and the interval.
        return if (isGridModeEnabled) {
            injectAdsOnGrid(
                adProvider, items, gridSpanCount,
                getAdSpanSize(context.resources, true), injectInterval
            )
        } else {
            injectAdsOnList(
                adProvider, items, getAdSpanSize(context.resources, false),
                injectInterval
            )
        }
    }

    /**
     * The two overrides answer with the current mode, so spans match the layout chosen in
     * getContentViewType.
     */
    override fun getAdSpanSize(resources: Resources): Int {
        return getAdSpanSize(resources, isGridModeEnabled)
    }

    override fun getContentSpanSize(resources: Resources): Int {
        return getContentSpanSize(resources, isGridModeEnabled)
    }

    // endregion --------------------------

    // --------------------------
    // region View Holder helpers
    // --------------------------

    private fun onViewHolderItemClicked(position: Int) {
        // Returns early when no content item sits at this adapter position.
        val selectableItem = getContentItem(position) as UserSelectable? ?: return
        // index comes from getContentIndexOf over the content items, while position stays the
        // adapter position, which counts ads.
        val index = getContentIndexOf(selectableItem)

        onItemActionListener?.onItemClicked(position, index, selectableItem)
    }

    private fun onViewHolderFavoriteClicked(position: Int) {
        val selectableItem = getContentItem(position) as UserSelectable? ?: return

        // The partial rebind is queued after the listener runs, so a favorite change the listener
        // makes synchronously shows when the row re-reads its state.
        onItemActionListener?.onFavoriteClicked(selectableItem)

        // Update new state
        notifyItemChanged(position, true)
    }

    // endregion --------------------------

    // --------------------------
    // region View Holders access
    // --------------------------

    class ListViewHolder(view: View, val adapter: WeakReference<SearchAdapter>) :
            RecyclerView.ViewHolder(view), View.OnClickListener {
        // Views
        val ivIcon: ImageView? = view.findViewById(R.id.iv_icon)
        /**
         * Nullable because it is looked up with findViewById, while the two text views below are
         * required.
         */
        val ibFav: ImageButton? = view.findViewById(R.id.ib_icon_fav)
        val tvTitle: TextView = view.findViewById(R.id.tv_title)
        val tvSubtitle: TextView = view.findViewById(R.id.tv_subtitle)

        init {
            // Callbacks
            ibFav?.setOnClickListener(this)
            // One listener serves the row and its favorite button, and onClick tells them apart by
            // view id.
            view.setOnClickListener(this)

            // Sensitive text
            FSWrapper.unmask(view)
        }

        override fun onClick(v: View) {
            val adapter = adapter.get() ?: return
            // Clicks that arrive while the holder has no adapter position, for example during a
            // layout change, are ignored.
            val position = bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) {
                when (v.id) {
                    // The favorite button is checked before the row, so a tap on the button only
                    // toggles the favorite.
                    ibFav?.id -> {
                        adapter.onViewHolderFavoriteClicked(position)
                    }
                    itemView.id -> {
                        adapter.onViewHolderItemClicked(position)
                    }
                }
            }
        }

        fun bind(selectable: UserSelectable, placeholder: Drawable) {
            // Text
            val title = selectable.title
            // Passes a null location when the adapter has already been released.
            val subtitle = selectable.getSubTitle(adapter.get()?.location)
            tvTitle.text = title
            tvSubtitle.text = subtitle

            // Image
            updatePlayableImage(selectable.imageURL, placeholder)

            // Favorite button
            updateFavorite(
                isFav = UserSelectedEntityQueries.isFavorite(
                    MyApplication.instance.daoSession,
                    selectable
                )
            )
        }

        fun updateFavorite(isFav: Boolean) {
            // The filled icon marks a favorite and the outline icon marks a non-favorite.
            val favImage = if (isFav) {
                R.drawable.cr_grid_action_favorite_filled
            } else {
                R.drawable.cr_grid_action_favorite
            }
            ibFav!!.apply {
                setImageResource(favImage)
                visibility = View.VISIBLE
            }
        }

        private fun updatePlayableImage(url: String, placeholder: Drawable) {
            // Layouts without an icon view skip image loading entirely.
            ivIcon ?: return

            // Any earlier request for this view is always cancelled and the placeholder shown, so
            // a recycled row never flashes the previous image. A new load starts only for a
            // non-empty URL, tagged with the view's context.
            Picasso.get()
                .apply {
                    cancelRequest(ivIcon)
                    ivIcon.setImageDrawable(placeholder)
                }
                .takeIf { url.isNotEmpty() }
                ?.load(url)
                ?.tag(itemView.context)
                ?.placeholder(placeholder)
                ?.error(placeholder)
                ?.into(ivIcon)
        }
    }

    class GridViewHolder(itemView: View, val adapter: WeakReference<SearchAdapter>) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {

        /**
         * Grid layouts must contain both views, since these lookups are non-null.
         */
        val ivIcon: ImageView = itemView.findViewById(R.id.iv_icon)
        val tvTitle: TextView = itemView.findViewById(R.id.tv_title)

        init {
            itemView.setOnClickListener(this)

            // Sensitive text
            FSWrapper.unmask(itemView)
        }

        override fun onClick(v: View) {
            val adapter = adapter.get() ?: return
            val position = bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) {
                adapter.onViewHolderItemClicked(position)
            }
        }

        fun bind(selectable: UserSelectable, placeholder: Drawable) {
            // Reset view
            Picasso.get().apply {
                // A pending load from the tile's previous binding is cancelled so it cannot
                // overwrite this item's image.
                cancelRequest(ivIcon)
            }

            // Bind
            tvTitle.text = selectable.title
            ivIcon.setImageDrawable(placeholder)

            // Load image if available
            selectable.imageURL.takeIf { it.isNotEmpty() }?.let {
                Picasso.get().load(it)
                    .placeholder(placeholder)
                    .error(placeholder)
                    .into(ivIcon)
            }
        }
    }

    // endregion --------------------------

    companion object {
        /**
         * The values differ so getContentViewHolder can pick the layout from the viewType returned
         * by getContentViewType.
         */
        const val VIEW_TYPE_LIST = 2
        const val VIEW_TYPE_GRID = 1
    }

    // --------------------------
    // region Interfaces
    // --------------------------

    interface OnItemActionListener {
        /**
         * position is the adapter position with ads counted, and contentIndex is the item's index
         * among content items only.
         */
        fun onItemClicked(position: Int, contentIndex: Int, selectable: UserSelectable)

        fun onFavoriteClicked(selectable: UserSelectable)
    }

    // endregion --------------------------
}
