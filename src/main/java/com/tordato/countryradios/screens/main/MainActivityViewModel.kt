package com.tordato.countryradios.screens.main

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garlano.android.lifecycle.readOnly
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable

/**
 * What the main screen's tabs ask MainActivity to do: play or open a tapped item, open search.
 */
class MainActivityViewModel : ViewModel() {

    sealed class UserAction {
        data class ClickedItem(val item: UserSelectable, val statisticsOpenSource: String?) : UserAction()
        object ClickedSearchBar : UserAction()
    }

    private val mutableUserActions = MutableLiveData<UserAction>()
    val userActions: LiveData<UserAction> = mutableUserActions.readOnly()

    fun userClickedItem(item: UserSelectable, source: String?) {
        mutableUserActions.value = UserAction.ClickedItem(item, source)
    }

    fun userClickedSearchBar() {
        mutableUserActions.value = UserAction.ClickedSearchBar
    }
}
