/*
 * The two list presentations: rows, or a grid.
 */
package com.tordato.countryradios.screens.common.usecases.listingtype

enum class ListingType {
    LIST,
    GRID
}
