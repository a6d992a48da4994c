package com.garlano.mytuner.dataprovider.db.objects.userdata

import com.garlano.mytuner.dataprovider.db.objects.UserSelectable

/**
 * A favorite or a recent: the item and its position in its list (a higher position is shown first).
 */
data class UserSelectedEntity(val selectable: UserSelectable, val position: Int)
