/*
 * Shows one podcast's episodes and plays the tapped one through a media browser connection that is
 * built in onViewCreated, opened in onStart and closed in onStop. Connection and playback
 * callbacks update two fields, isPlaying and currentPlayable, and each change redraws the
 * highlight with both values. Episodes load on the IO dispatcher in the view's lifecycle scope.
 * Once they arrive, the stored player state is applied again, since the connection may report
 * before the list exists.
 */
package com.tordato.countryradios.screens.podcasts

import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager

import com.garlano.ituner.media.service2.MediaService2
import com.garlano.ituner.media.service2.connection.MyMediaBrowserConnection
import com.garlano.ituner.media.service2.session.MediaMetadataUtils
import com.garlano.ituner.media.service2.session.PlaybackStateUtils
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.ituner.repositories.PodcastsRepository
import com.garlano.mytuner.dataprovider.db.objects.Podcast
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode
import com.tordato.countryradios.R
import com.tordato.countryradios.common.usecases.ClickedPlayUseCase
import com.tordato.countryradios.databinding.CrFragmentPodcastDetailBinding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A podcast's description and episodes (argPodcast); a tap plays the episode, and the one that
 * plays is highlighted.
 */
class PodcastDetailFragment : Fragment() {

    /**
     * Nulled in onDestroyView; the callbacks reach the adapter through this field, so after that
     * they do nothing.
     */
    private var adapter: PodcastDetailAdapter? = null
    private var connection: MyMediaBrowserConnection? = null
    /**
     * Last known player state, kept so that a metadata change or a state change can redraw with
     * the other's latest value.
     */
    private var isPlaying = false
    private var currentPlayable: MediaServiceMediaId? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        CrFragmentPodcastDetailBinding.inflate(inflater, container, false).root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // argPodcast must hold a Podcast; any other value, or none, makes this cast throw.
        val podcast = requireArguments().getSerializable("argPodcast") as Podcast
        val binding = CrFragmentPodcastDetailBinding.bind(view)
        binding.toolbar.title = podcast.name
        binding.toolbar.setNavigationIcon(R.drawable.cr_grid_action_back)
        binding.toolbar.setNavigationOnClickListener { findNavController().navigateUp() }

        // The local shadows the field; the connection callbacks read the field.
        val adapter = PodcastDetailAdapter(requireContext()).also { adapter = it }
        adapter.onItemActionListener = object : PodcastDetailAdapter.OnItemActionListener {
            override fun onItemClicked(episode: PodcastEpisode) {
                // When not connected, the call is skipped and return also skips marking the tap.
                connection?.mediaController?.transportControls?.playFromMediaId(episode.mediaID, null) ?: return
                ClickedPlayUseCase(true)
            }
        }
        binding.rvEpisodes.layoutManager = LinearLayoutManager(context)
        binding.rvEpisodes.adapter = adapter

        // Built with the application context, so it does not refer to the activity.
        connection = MyMediaBrowserConnection(requireContext().applicationContext, MediaService2::class.java).apply {
            connectionListener = object : MyMediaBrowserConnection.ConnectionListener {
                override fun onConnected(mediaController: MediaControllerCompat) {
                    // On connect the current state is read, since no change callback may come for
                    // what is already playing.
                    isPlaying = PlaybackStateUtils.isLoadingOrPlaying(mediaController.playbackState)
                    currentPlayable = MediaMetadataUtils.fromMetadataToId(mediaController.metadata)
                    this@PodcastDetailFragment.adapter?.updateSelected(isPlaying, currentPlayable)
                }

                override fun onDisconnected() {
                    // With no connection, nothing is highlighted.
                    this@PodcastDetailFragment.adapter?.updateSelected(false, null)
                }
            }
            addMediaControllerListener(object : MyMediaBrowserConnection.DataListener {
                override fun onMetadataChanged(metadata: MediaMetadataCompat) {
                    currentPlayable = MediaMetadataUtils.fromMetadataToId(metadata)
                    this@PodcastDetailFragment.adapter?.updateSelected(isPlaying, currentPlayable)
                }

                override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
                    isPlaying = PlaybackStateUtils.isLoadingOrPlaying(state)
                    this@PodcastDetailFragment.adapter?.updateSelected(isPlaying, currentPlayable)
                }
            })
        }

        // The view's lifecycle scope is cancelled when the view is destroyed, so the binding is
        // not touched afterwards.
        viewLifecycleOwner.lifecycleScope.launch {
            val data = withContext(Dispatchers.IO) {
                PodcastDetailData(podcast.description, PodcastsRepository.getEpisodes(podcast.id))
            }
            binding.tvDescription.text = data.description
            // A null episode list shows as empty.
            adapter.setItems(requireContext(), data.episodes.orEmpty())
            adapter.updateSelected(isPlaying, currentPlayable)
        }
    }

    /**
     * Paired with onStop, so the connection is open only while the fragment is started.
     */
    override fun onStart() {
        super.onStart()
        connection?.connect()
    }

    override fun onStop() {
        super.onStop()
        connection?.disconnect()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the adapter before the field drops it.
        adapter?.onDestroy()
        adapter = null
    }
}
