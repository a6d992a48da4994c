package com.garlano.ituner.usecases.playables.suggestions

import com.garlano.mytuner.dataprovider.db.objects.Radio

/**
 * The four stations of the suggestions notification, in their positions, and its delay.
 */
data class NotificationSuggestionsData(
    val scheduleDelaySeconds: Int,
    val recent1: Radio,
    val recent2: Radio,
    val recent3: Radio,
    val recent4: Radio
)
