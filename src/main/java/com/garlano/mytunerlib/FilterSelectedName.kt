package com.garlano.mytunerlib

/**
 * Gets each result of the tops-menu SDK's calls.
 */
fun interface FilterSelectedName {
    /**
     * Called once per result. As a fun interface it can be given as a lambda.
     */
    fun remindersChannel(result: EmptyItemListTv)
}
