/*
 * Visibility and alpha-animation helpers for single views and for ConstraintLayout groups.
 * Single-view fades drive the view's ViewPropertyAnimator and reset alpha first, so each fade
 * starts from a fixed value. The group variants resolve the group's referenced ids to views inside
 * the given layout and run the single-view fade on each one. Only the last view gets the
 * completion callback.
 */
package com.garlano.android.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group

private const val DEFAULT_FADE_MS: Long = 300

val ViewGroup.inflater: LayoutInflater
    get() = LayoutInflater.from(context)

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun View.fadeIn(
    durationMs: Long = DEFAULT_FADE_MS,
    andThen: Runnable? = null,
) {
    // Starting fully transparent, the view becomes visible only as its alpha rises.
    alpha = 0F
    visible()
    animate()
        .alpha(1F)
        .setDuration(durationMs)
        .withEndAction(andThen)
}

fun View.fadeOut(
    durationMs: Long = DEFAULT_FADE_MS,
    startDelayMs: Long = 0,
    andThen: Runnable? = null,
) {
    alpha = 1F
    animate()
        .alpha(0F)
        .setDuration(durationMs)
        .setStartDelay(startDelayMs)
        .withEndAction {
            // The fade ends with the view GONE, which removes it from layout rather than just
            // leaving it transparent; andThen runs after that.
            gone()
            andThen?.run()
        }
}

fun View.crossfadeWith(
    otherView: View,
    durationMs: Long = DEFAULT_FADE_MS,
    andThen: Runnable? = null,
) {
    animate()
        .alpha(0F)
        .setDuration(durationMs)
        // Hidden only when the fade ends; the animator is reused, so no earlier update listener
        // may stay on it.
        .setUpdateListener(null)
        .withEndAction { gone() }
    otherView.apply {
        alpha = 0F
        visible()
        animate()
            .alpha(1F)
            .setDuration(durationMs)
            .setUpdateListener {
                visible()
            }
            .withEndAction(andThen)
    }
}

fun Group.clearAnimation(constraintLayout: ConstraintLayout) {
    val views = referencedIds.map {
        constraintLayout.getViewById(it)
    }
    // Returns early when the group references no ids; otherwise each resolved view's animation is
    // cleared.
    if (views.isEmpty()) return

    for (view in views) {
        view.clearAnimation()
    }
}

fun Group.fadeIn(
    constraintLayout: ConstraintLayout,
    durationMs: Long = DEFAULT_FADE_MS,
    andThen: Runnable? = null,
) {
    val views = referencedIds.map {
        constraintLayout.getViewById(it)
    }
    if (views.isEmpty()) return

    // With three referenced views, indices 0 and 1 get null and index 2 gets andThen, so the
    // callback runs once even though every view is faded.
    for ((index, view) in views.withIndex()) {
        // execute andThen with the last view
        val next = if (index == views.lastIndex) andThen else null
        view.fadeIn(durationMs, next)
    }
}

fun Group.fadeOut(
    constraintLayout: ConstraintLayout,
    durationMs: Long = DEFAULT_FADE_MS,
    startDelayMs: Long = 0,
    andThen: Runnable? = null,
) {
    val views = referencedIds.map {
        constraintLayout.getViewById(it)
    }
    if (views.isEmpty()) return

    // The same rule applies here, and startDelayMs is passed to every view, so the whole group
    // waits before fading.
    for ((index, view) in views.withIndex()) {
        // execute andThen with the last view
        val next = if (index == views.lastIndex) andThen else null
        view.fadeOut(durationMs, startDelayMs, next)
    }
}

fun Group.crossfadeWithGroup(
    constraintLayout: ConstraintLayout,
    otherGroup: Group,
    durationMs: Long = DEFAULT_FADE_MS,
    andThen: Runnable? = null,
) {
    // This group's views are faded out, otherGroup's views are faded in.
    val fadingOutViews = referencedIds.map {
        constraintLayout.getViewById(it)
    }
    // Unlike fadeIn and fadeOut, neither list is checked for emptiness; if otherGroup references
    // no ids, andThen is not run here.
    val fadingInViews = otherGroup.referencedIds.map {
        constraintLayout.getViewById(it)
    }

    // fadeOut fadingOutViews with no delay
    fadingOutViews.forEachIndexed { _, fadingOutView ->
        fadingOutView.fadeOut(durationMs, 0)
    }

    // fadeIn fadingInViews after the fadeOut animation
    // with the last view we want that "andThen" is ran
    fadingInViews.forEachIndexed { index, view ->
        val andThenAction = if (index == fadingInViews.lastIndex) andThen else null
        view.fadeIn(durationMs, andThenAction)
    }
}
