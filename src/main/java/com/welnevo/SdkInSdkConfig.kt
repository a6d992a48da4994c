/*
 * Holds an optional priority list, kept as one nullable string.
 */
package com.welnevo

data class SdkInSdkConfig(
    val priorityList: String?
)
