/*
 * Screen for editing favorites. It loads them through ReorderFavoritesViewModel and shows them in
 * a list that the user reorders by dragging a handle and prunes with a delete button. On save it
 * hands both the deleted rows and the final order to the view model. Deletions are only remembered
 * in deletedFavorites until then, and render subtracts them from any list the view model
 * republishes. The view model answers with events that close the screen or show a save-error
 * toast.
 */
package com.tordato.countryradios.screens.reorderfavorites

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garlano.android.fragment.observeOnDestroyView
import com.garlano.android.showToastOnMainThread
import com.garlano.fullstory.FSWrapper
import com.garlano.fullstory.page.FSWrapperPage
import com.garlano.mytuner.dataprovider.db.objects.userdata.UserSelectedEntity
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import com.tordato.countryradios.databinding.CrFragmentReorderFavoritesBinding

class ReorderFavoritesFragment : Fragment() {
    private val viewModel: ReorderFavoritesViewModel by viewModels()
    private var binding: CrFragmentReorderFavoritesBinding? = null
    private var layoutManager: RecyclerView.LayoutManager? = null
    private var adapter: ReorderFavoritesAdapter? = null
    /**
     * Deleted rows are kept until save and passed with the remaining items; cancelling
     * discards them.
     */
    private lateinit var deletedFavorites: MutableList<UserSelectedEntity>
    /**
     * Tracks this screen as a page named "Favorites (edit mode)", started in onResume and ended in
     * onPause.
     */
    private var fsPage: FSWrapperPage? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created in onCreate rather than with the view, so deletions survive a view recreation
        // but not a new fragment instance.
        deletedFavorites = mutableListOf()
        viewModel.loadFavorites()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = CrFragmentReorderFavoritesBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        fsPage = FSWrapper.page("Favorites (edit mode)")
        binding?.run {
            cancel.setOnClickListener { viewModel.cancel() }
            save.setOnClickListener {
                // Nothing is sent when the adapter is gone; otherwise the remaining rows are
                // passed in their current on-screen order.
                adapter?.items?.let { viewModel.saveFavorites(deletedFavorites, it) }
            }
        }

        initRecyclerView()
        observeViewModels()
    }

    override fun onResume() {
        super.onResume()
        fsPage?.started()
    }

    override fun onPause() {
        super.onPause()
        fsPage?.ended()
    }

    private fun initRecyclerView() {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        adapter = ReorderFavoritesAdapter(
            requireContext(),
            object : ReorderFavoritesAdapter.UserActions {
                override fun onDelete(id: Long, position: Int) {
                    // The entity is captured before the row is removed, since deleteItem drops it
                    // from the adapter's list.
                    adapter?.items?.get(position)?.let { deletedFavorites.add(it) }
                    adapter?.deleteItem(position)
                }

                override fun onDragStart(holder: ReorderFavoritesAdapter.ViewHolder) {
                    itemTouchHelper.startDrag(holder)
                }
            })
        // Clears the adapter when the view is destroyed, so it is not held past its views.
        observeOnDestroyView { adapter = null }
        binding?.run {
            rvList.adapter = adapter
            rvList.layoutManager = layoutManager
            itemTouchHelper.attachToRecyclerView(rvList)
        }
    }

    /**
     * Rows drag only up or down, swipe is disabled, and long-press dragging is off, so only the
     * handle starts a drag.
     */
    private fun buildDragDropCallback(): ItemTouchHelper.Callback =
        object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0
        ) {
            override fun onMove(
                recyclerView: RecyclerView, source: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // Returning true tells ItemTouchHelper the move was applied, so the drag continues
                // from the new position.
                adapter?.moveItem(source.bindingAdapterPosition, target.bindingAdapterPosition)
                return true
            }

            // Marks the row selected while it is dragged; clearView resets it once the row is
            // dropped.
            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                (viewHolder as? ReorderFavoritesAdapter.ViewHolder)?.binding
                    ?.root?.isSelected = (actionState == ItemTouchHelper.ACTION_STATE_DRAG)
            }

            override fun clearView(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder
            ) {
                super.clearView(recyclerView, viewHolder)
                (viewHolder as? ReorderFavoritesAdapter.ViewHolder)?.binding
                    ?.root?.isSelected = false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
            override fun isLongPressDragEnabled() = false
        }

    /**
     * Lazy so that one helper serves this fragment; each new view's list is attached to it in
     * initRecyclerView.
     */
    private val itemTouchHelper by lazy { ItemTouchHelper(buildDragDropCallback()) }

    private fun observeViewModels() {
        viewModel.favorites.observe(viewLifecycleOwner, ::render)
        viewModel.uiEvent.observe(viewLifecycleOwner) { event ->
            when (event) {
                ReorderFavoritesViewModel.UiEvent.CloseScreen -> findNavController().navigateUp()
                is ReorderFavoritesViewModel.UiEvent.SaveError -> showToastOnMainThread("Error while saving favorites")
                else -> Unit
            }
        }
    }

    private fun render(state: AppAsyncRequest<List<UserSelectedEntity>>) {
        when (state) {
            // Leaves the current rows in place while loading.
            AppAsyncRequest.Loading -> {}
            is AppAsyncRequest.Success -> {
                // Rows equal to deleted entries are filtered out; for example, 5 loaded with 2
                // deleted shows 3.
                adapter?.setItems(state.data - deletedFavorites)
            }
            is AppAsyncRequest.Failed -> { adapter?.setItems(emptyList()) }
        }
    }

}
