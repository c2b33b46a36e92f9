/*
 * Publishes a sorted list of net deals, combining AppManager's buy and sell deals, and rebuilds it
 * whenever JedisClient notifies its observers. The constructor fills the list once and then
 * registers for notifications. Each update first has AppManager recompute its net deals and then
 * copies them again. onCleared unregisters, so a cleared ViewModel is no longer called.
 */
package com.lanredor.Chessboard.view.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.JedisClient
import com.lanredor.Chessboard.data.model.NetDeal
import com.lanredor.Chessboard.data.repository.TradesRepository
import java.util.Observable
import java.util.Observer

class NetDealsViewModel : ViewModel(), Observer {

    private val mNetDealsList: MutableLiveData<List<NetDeal>> = MutableLiveData<List<NetDeal>>().apply {
        value = emptyList()
    }

    var allNetDeals = ArrayList<NetDeal>()

    init {
        setNetDealsList()
        JedisClient.addObserver(this)
    }

    fun setNetDealsList() {
        allNetDeals.clear()
        allNetDeals.addAll(AppManager.sharedInstance().buyNetDeals)
        allNetDeals.addAll(AppManager.sharedInstance().sellNetDeals)
        TradesRepository.mPositions.sortBy { it.resolvedSymbol.name }
        allNetDeals.sortBy { it.symbol!!.name }
        // setValue must run on the main thread, so JedisClient notifications have to arrive there;
        // the same ArrayList instance is handed to LiveData on every refresh.
        mNetDealsList.value = allNetDeals
    }

    fun getNetDealList(): MutableLiveData<List<NetDeal>> {
        return mNetDealsList
    }

    override fun update(o: Observable?, arg: Any?) {
        AppManager.sharedInstance().initNetDeals()
        setNetDealsList()
    }

    override fun onCleared() {
        JedisClient.deleteObserver(this)
    }
}
