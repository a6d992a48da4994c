/*
 * Adapter for the reorder-favorites list. It keeps its own mutable copy of the user's selected
 * entities, binds each row's title, location-aware subtitle and icon, and forwards delete taps and
 * drag-handle presses to a UserActions listener. The owning screen calls setItems with a fresh
 * list, then deleteItem and moveItem as the user edits, and reads items to get the current order
 * as a copy. The user location is read at construction and again on each setItems, and every row
 * bound in between uses that cached value.
 */
package com.tordato.countryradios.screens.reorderfavorites

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView

import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.mytuner.dataprovider.db.objects.UserLocation
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.garlano.mytuner.dataprovider.db.objects.userdata.UserSelectedEntity
import com.tordato.countryradios.R
import com.tordato.countryradios.databinding.CrItemReorderFavoritesBinding
import com.squareup.picasso.Picasso

import java.util.Collections

internal class ReorderFavoritesAdapter(
    context: Context,
    private val listener: UserActions,
    private val getLocation: GetLastLocationAny = GetLastLocationAny
) : RecyclerView.Adapter<ReorderFavoritesAdapter.ViewHolder>() {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    private val itemPlaceholder: Drawable? = AppCompatResources.getDrawable(context, R.drawable.mytuner_vec_placeholder_stations)
    private var mutableItems: MutableList<UserSelectedEntity> = ArrayList()
    /**
     * Cached so binding a row does not query the location each time; it is refreshed only in
     * setItems.
     */
    private var location: UserLocation? = getLocation()

    /**
     * Returns a copy, so callers can neither see later edits nor change the adapter's list.
     */
    val items: List<UserSelectedEntity>
        get() = mutableItems.toList()

    /**
     * Implemented by the screen; onDelete receives the row's object id and its adapter position at
     * tap time.
     */
    interface UserActions {
        fun onDragStart(holder: ViewHolder)
        fun onDelete(id: Long, position: Int)
    }

    fun setItems(items: List<UserSelectedEntity>) {
        mutableItems = items.toMutableList()
        location = getLocation()
        // The new list may differ in size, so every row is rebound.
        notifyDataSetChanged()
    }

    /**
     * The position must be inside the current list, or removeAt throws.
     */
    fun deleteItem(position: Int) {
        mutableItems.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * Exchanges the two entries; for neighbouring positions such as 2 and 3 this equals moving the
     * row one step, which notifyItemMoved animates.
     */
    fun moveItem(fromPosition: Int, toPosition: Int) {
        Collections.swap(mutableItems, fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
    }

    override fun getItemCount(): Int = mutableItems.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = CrItemReorderFavoritesBinding.inflate(layoutInflater, parent, false)
        return ViewHolder(binding, listener)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(mutableItems[position], itemPlaceholder, location)
    }

    internal class ViewHolder(val binding: CrItemReorderFavoritesBinding, private val userActions: UserActions) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Listeners are set again on every bind, so a recycled holder always reports the entity it
         * now shows.
         */
        fun bind(entity: UserSelectedEntity, placeholder: Drawable?, location: UserLocation?) {
            val selectable = entity.selectable
            binding.title.text = selectable.title
            binding.subtitle.text = selectable.getSubTitle(location)
            updateIcon(selectable, placeholder)

            binding.delete.setOnClickListener {
                // The position is read at tap time, so it stays correct after moves; a row being
                // removed reports NO_POSITION and is ignored.
                if (bindingAdapterPosition != RecyclerView.NO_POSITION) {
                    userActions.onDelete(selectable.objectId, bindingAdapterPosition)
                }
            }

            // Starting the drag on ACTION_DOWN lets the handle begin a drag without a long press;
            // returning false leaves the touch unconsumed.
            binding.dragHandle.setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    userActions.onDragStart(this)
                }
                false
            }

        }

        /**
         * Any earlier request for this view is cancelled first, so a recycled row never receives
         * the previous entity's image. The placeholder is shown until loading finishes and stays
         * when the URL is empty.
         */
        fun updateIcon(selectable: UserSelectable, placeholder: Drawable?) {
            val picasso = Picasso.get()
            picasso.cancelRequest(binding.icon)
            binding.icon.setImageDrawable(placeholder)
            if (selectable.imageURL.isNotEmpty()) {
                picasso.load(selectable.imageURL)
                    .placeholder(placeholder!!)
                    .into(binding.icon)
            }
        }
    }

}
