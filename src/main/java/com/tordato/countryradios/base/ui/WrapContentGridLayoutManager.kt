package com.tordato.countryradios.base.ui

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

/**
 * A grid whose RecyclerView measures to its content (GridLayoutManager's auto-measure), so that a
 * wrap_content list inside a scrolling screen shows all its rows.
 */
class WrapContentGridLayoutManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount)
