/*
 * Builds the symbol list for the quotes screen from SymbolsRepository, using either the default
 * watchlist or the logged-in user's favourites. Both are stored in preferences as "|"-separated
 * symbol ids. initSymbolsList marks the chosen symbols checked and publishes them. update
 * republishes that list unless isEditing is set. init runs with isFavList false, so favourites
 * load only when initSymbolsList is called again after the flag is set.
 */
package com.lanredor.Chessboard.view.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.model.Symbol
import com.lanredor.Chessboard.data.repository.SymbolsRepository
import java.util.Observable
import java.util.Observer
import kotlin.math.min

class QuotesViewModel : ViewModel(), Observer {

    private val mSymbolList = MutableLiveData<List<Symbol>>()
    var isFavList = false
    var isEditing = false

    private val mSymbols = ArrayList<Symbol>()
    private var mAllSymbols: ArrayList<Symbol>

    init {
        mSymbolList.value = emptyList()
        mAllSymbols = ArrayList()
        initSymbolsList()
    }

    val symbolsList: MutableLiveData<List<Symbol>> get() {
        return mSymbolList
    }

    fun initSymbolsList() {
        mSymbols.clear()
        mAllSymbols = SymbolsRepository.symbolsList

        val pastData = ATraderApp.prefs.pull("SYMBOL_IDS", "")
        if (!isFavList) {
            val array: ArrayList<String> = ArrayList(pastData.split("|"))
            // Splitting an empty string yields one empty element, so the list is cleared to mean
            // "no saved ids".
            if (pastData == "") {
                array.clear()
            }
            if (pastData.isEmpty()) {
                // With no saved ids, only the first 20 repository symbols are checked, and only
                // those with currencyTypeId 1 are kept; for example, 12 such symbols among those
                // 20 give a 12-item list.
                for (i in 0 until min(mAllSymbols.size, 20)) {
                    val symbol: Symbol = mAllSymbols[i]
                    if (symbol.currencyTypeId == 1) {
                        symbol.isChecked = true
                        mSymbols.add(symbol)
                    }
                }
            } else {
                for (ID: String in array) {
                    if (ID.isNotEmpty()) {
                        mAllSymbols.firstOrNull { it.id == ID.toInt() }?.let {
                            it.isChecked = true
                            mSymbols.add(it)
                        }
                    }
                }
            }
            // Writes back only ids that matched a symbol, so saved "3|7|99" with no symbol 99
            // becomes "3|7"; later calls then read these ids instead of the default.
            ATraderApp.prefs.push("SYMBOL_IDS",
                mSymbols.map { it.id.toString() }.joinToString(separator = "|"))
        } else {
            val favListData = ATraderApp.prefs.pull(AppManager
                .sharedInstance().loggedInUserId, "")
            val array: ArrayList<String> = ArrayList(favListData.split("|"))
            if (favListData == "") {
                array.clear()
            }
            for (ID: String in array) {
                mAllSymbols.firstOrNull { it.id == ID.toInt() }?.let {
                    it.isChecked = true
                    mSymbols.add(it)
                }
            }
        }
        mSymbolList.value = mSymbols
    }

    override fun update(o: Observable?, arg: Any?) {
        if (!isEditing) mSymbolList.value = mSymbols
    }
}
