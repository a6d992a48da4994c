/*
 * Builds navigation actions for the main graph as NavDirections objects. Only the podcast detail
 * action carries an argument. It puts the Podcast into a Bundle under the key "argPodcast", and
 * the destination reads it from there. The private constructor blocks instances, so the companion
 * factories are the only entry points.
 */
package com.tordato.countryradios

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.garlano.mytuner.dataprovider.db.objects.Podcast
import java.io.Serializable

abstract class CrNavGraphMainDirections private constructor() {
  private data class ActionToPodcastDetailFragment(
    val argPodcast: Podcast
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_to_podcastDetailFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      // Parcelable is checked before Serializable, so a Podcast that implements both is stored as
      // a Parcelable.
      if (Parcelable::class.java.isAssignableFrom(Podcast::class.java)) {
        result.putParcelable("argPodcast", this.argPodcast as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(Podcast::class.java)) {
        result.putSerializable("argPodcast", this.argPodcast as Serializable)
      } else {
        // The exception is thrown when the arguments are read, not when the directions object is
        // built.
        throw UnsupportedOperationException(Podcast::class.java.name +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      return result
    }
  }

  companion object {
    fun actionToSearchFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_to_searchFragment)

    fun actionToPodcastDetailFragment(argPodcast: Podcast): NavDirections =
        ActionToPodcastDetailFragment(argPodcast)

    fun actionGlobalToReorderFavorites(): NavDirections =
        ActionOnlyNavDirections(R.id.action_global_to_reorder_favorites)
  }
}
