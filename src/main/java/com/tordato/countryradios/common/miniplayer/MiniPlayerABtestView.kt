/*
 * A mini player view that inflates its layout into itself and mirrors a media session. Metadata
 * sets the title, subtitle and icon. Playback state picks the play/pause icon, a loading or
 * playing animation, and an error fade. Starting either animation stops the other, so through
 * these methods at most one runs at a time. Callers feed updateMetadata and updatePlaybackState,
 * and use the exposed views to attach click handling.
 */
package com.tordato.countryradios.common.miniplayer

import android.content.Context
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.view.isVisible
import androidx.viewbinding.ViewBinding
import com.garlano.android.view.fadeIn
import com.garlano.android.view.fadeOut
import com.garlano.android.view.inflater
import com.tordato.countryradios.R
import com.tordato.countryradios.databinding.CrFragmentMiniplayerV2Binding
import com.squareup.picasso.Picasso

class MiniPlayerABtestView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0,
) : FrameLayout(context, attributeSet, defStyleAttr, defStyleRes) {

    /**
     * Inflated and attached while fields initialize, before the view properties below read from
     * it.
     */
    private val march2024Binding = injectView() as? CrFragmentMiniplayerV2Binding

    val root: ViewGroup = march2024Binding!!.root
    val hasPlayableGroup: Group = march2024Binding!!.hasPlayableGroup
    val playableIcon: ImageView = march2024Binding!!.ivPlayableIcon
    val ibIconMore: ImageButton = march2024Binding!!.ibIconMore
    val ibIconPlay: ImageButton = march2024Binding!!.ibIconPlay
    val ibIconFav: ImageButton = march2024Binding!!.ibIconFav
    val ibIconPro: ImageButton = march2024Binding!!.ibIconPro
    val tvTitle: TextView = march2024Binding!!.tvTitle
    val tvSubtitle: TextView = march2024Binding!!.tvSubtitle

    // -------------------------------------------------------------------------------------------------------------- animations

    fun startLoadingNewItemAnimation() {
        val binding = march2024Binding ?: return

        // Starting the loading animation resets the playing one, keeping the two exclusive.
        binding.animPlayStartedOnce.playAnimation()
        stopPlayingSoundAnimation()
    }

    fun stopLoadingNewItemAnimation() {
        val binding = march2024Binding ?: return

        binding.animPlayStartedOnce.cancelAnimation()
        // Cancelling leaves the current frame in place, and progress 0 rewinds to the first frame.
        binding.animPlayStartedOnce.progress = 0f
    }

    fun startPlayingSoundAnimation() {
        val binding = march2024Binding ?: return

        // The on animation is loaded again on each start because stopping swaps in the off one.
        binding.animIsPlayingSuccess.setAnimation(R.raw.miniplayer_bars_on)
        binding.animIsPlayingSuccess.playAnimation()
        stopLoadingNewItemAnimation()
    }

    fun stopPlayingSoundAnimation() {
        val binding = march2024Binding ?: return

        binding.animIsPlayingSuccess.cancelAnimation()
        binding.animIsPlayingSuccess.progress = 0f
        // Leaves the off animation loaded, so the idle view shows it instead of the stopped on
        // bars.
        binding.animIsPlayingSuccess.setAnimation(R.raw.miniplayer_bars_off)
    }

    fun stopAllPlayAnimations() {
        stopLoadingNewItemAnimation()
        stopPlayingSoundAnimation()
    }

    // -------------------------------------------------------------------------------------------------------------- animations ERROR

    fun showErrorAnimation() {
        val binding = march2024Binding ?: return

        // Clears any view animation set on the group before starting a new fade, so repeated
        // errors begin from a fresh fade.
        binding.groupPlayerError.clearAnimation()
        binding.groupPlayerError.fadeIn(binding.root) {
            // The fade-out is started from the block given to fadeIn, delayed 3000 ms, so the
            // error hides again without any caller acting.
            binding.groupPlayerError.fadeOut(binding.root, startDelayMs = 3000L)
        }
    }

    fun hideErrorAnimation() {
        val binding = march2024Binding ?: return

        binding.groupPlayerError.clearAnimation()
        binding.groupPlayerError.fadeOut(binding.root)
    }

    // -------------------------------------------------------------------------------------------------------------- session

    /**
     * Shows the media session's playable: title, subtitle and icon; without one the playable views hide.
     */
    fun updateMetadata(metadata: MediaMetadataCompat?) {
        val description = metadata?.description
        // A null metadata or description hides the group and clears both texts, and Picasso then
        // gets a null uri, which loads no image.
        hasPlayableGroup.isVisible = description != null
        tvTitle.text = description?.title
        tvSubtitle.text = description?.subtitle
        Picasso.get().load(description?.iconUri).into(playableIcon)
    }

    /**
     * Shows the media session's state: the play/pause icon, the loading or playing animation, the error.
     */
    fun updatePlaybackState(state: PlaybackStateCompat?) {
        // A null state falls into the else branch like paused or stopped. For example,
        // STATE_BUFFERING shows the pause icon with the loading animation because playback is
        // still wanted.
        when (state?.state) {
            PlaybackStateCompat.STATE_PLAYING -> {
                changePlayPauseIcon(true)
                startPlayingSoundAnimation()
            }
            PlaybackStateCompat.STATE_CONNECTING, PlaybackStateCompat.STATE_BUFFERING -> {
                changePlayPauseIcon(true)
                startLoadingNewItemAnimation()
            }
            // An error shows the play icon, stops both animations and runs the timed error fade.
            PlaybackStateCompat.STATE_ERROR -> {
                changePlayPauseIcon(false)
                stopAllPlayAnimations()
                showErrorAnimation()
            }
            else -> {
                changePlayPauseIcon(false)
                stopAllPlayAnimations()
            }
        }
    }

    // -------------------------------------------------------------------------------------------------------------- icons

    fun changePlayPauseIcon(isPlaying: Boolean) {
        val binding = march2024Binding ?: return

        // The icon shows the available action: pause while playing, play otherwise.
        val newIcon = if (isPlaying) R.drawable.icon_player_pause else R.drawable.icon_player_play
        binding.ibIconPlay.setImageResource(newIcon)
    }

    fun changeIsFavoriteIcon(isFavorite: Boolean) {
        val binding = march2024Binding ?: return

        val newIcon = if (isFavorite) R.drawable.icon_player_favorite_yes_v2 else R.drawable.icon_player_favorite_no_v2
        binding.ibIconFav.setImageResource(newIcon)
    }

    fun changeAdsIcon(showEqualizerIcon: Boolean) {
        // After this !!, the compiler treats march2024Binding as non-null inside the apply below.
        val context = march2024Binding!!.root.context

        march2024Binding.apply {
            // The equalizer branch sets the icon and description and makes the button visible. The
            // ads branch sets only the icon and description, leaving visibility as it was.
            if (showEqualizerIcon) {
                ibIconPro.setImageResource(R.drawable.player_mini_equalizer)
                ibIconPro.contentDescription = context.getString(R.string.TRANS_EQUALIZER)
                ibIconPro.visibility = View.VISIBLE
            } else {
                ibIconPro.setImageResource(R.drawable.icon_player_remove_ads_v2)
                ibIconPro.contentDescription = context.getString(R.string.TRANS_PREF_PRO)
            }
        }
    }

    fun injectView(): ViewBinding {
        // attachToParent true adds the inflated layout as a child of this FrameLayout, and the
        // binding to it is returned.
        return CrFragmentMiniplayerV2Binding.inflate(inflater, this, true)
    }
}
