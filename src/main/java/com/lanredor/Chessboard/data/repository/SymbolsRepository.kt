/*
 * Fetches the trading symbols from the API and keeps them in three places: the in-memory list,
 * JedisClient.mSymbolsHash keyed by id string, and a Realm table. On a 200 or 201 response that
 * has data, getSymbols replaces the list, refreshes each symbol, rebuilds the hash, rewrites Realm
 * through setSymbolsToDb, and then hands the same callback to FSRepository.getFinancialStanding.
 * Every other outcome goes to AppManager's showError. symbolsList serves the memory copy and
 * rebuilds it from Realm when it is empty. The ids of checked symbols are also kept in preferences
 * as a pipe-joined string.
 */
package com.lanredor.Chessboard.data.repository

import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.JedisClient
import com.lanredor.Chessboard.data.api.RequestCallBack
import com.lanredor.Chessboard.data.api.RetrofitClient
import com.lanredor.Chessboard.data.model.Symbol
import com.lanredor.Chessboard.data.model.SymbolRealm
import com.lanredor.Chessboard.data.model.response.GetSymbolsResponse

import io.realm.Realm

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object SymbolsRepository {

    /**
     * Reassigned on every getSymbols call, so only the latest request is held here.
     */
    private lateinit var mGetSymbolsCall: Call<GetSymbolsResponse>
    private val symbolsResponse = MutableLiveData<GetSymbolsResponse>()

    /**
     * Set by setSymbolsToDb and closed only in that method's async success callback.
     */
    private lateinit var realm: Realm

    /**
     * Replaced as a whole by getSymbols, and appended to by symbolsList only while it is empty.
     */
    var mSymbolsList = ArrayList<Symbol>()
    fun getSymbols(callback: RequestCallBack) {
        mGetSymbolsCall = RetrofitClient.apiInterface.symbols
        mGetSymbolsCall.enqueue(
            object : Callback<GetSymbolsResponse> {
                override fun onFailure(call: Call<GetSymbolsResponse>, t: Throwable) {
                    AppManager.sharedInstance().showError(t, callback)
                }
                override fun onResponse(
                    call: Call<GetSymbolsResponse>,
                    response: Response<GetSymbolsResponse>
                ) {
                    if (response.code() == 200 || response.code() == 201) {
                        // With a success code but no data the cache is not touched, and the callback
                        // is told of a failed request.
                        if (response.body() != null && response.body()!!.data != null) {
                            if (response.body() != null) {
                                // The response's own list object becomes the cache, so later
                                // changes to it change the cache too.
                                mSymbolsList = response.body()!!.data as ArrayList<Symbol>
                            }
                            // Clearing first drops ids absent from the new response; if two
                            // symbols share an id, the later one in the list wins.
                            JedisClient.mSymbolsHash.clear()
                            mSymbolsList.forEach { symbol ->
                                symbol.refreshBidAskValues()
                                symbol.formatTime()
                                JedisClient.mSymbolsHash[symbol.id.toString()] = symbol
                            }

                            setSymbolsToDb()

                            // Financial standing is requested only after the symbols succeed, and
                            // this callback is left for that call to answer.
                            FSRepository.getFinancialStanding(callback)
                        } else {
                            AppManager.sharedInstance().showError(null, callback)
                        }
                    } else {
                        // For a non-success code such as 404, the raw error body text is passed
                        // on, or null when there is none.
                        AppManager.sharedInstance()
                            .showError(response.errorBody()?.string(), callback)
                    }
                }
            })
    }



    /**
     * When the list is empty it is filled from Realm, so later reads come from memory; ask and bid
     * are copied from the with-spread values because the raw ones are not stored.
     */
    val symbolsList: ArrayList<Symbol> get() {
        if (mSymbolsList.size > 0) return mSymbolsList
        // A local instance, closed once read, so the async save keeps its own.
        val realm = Realm.getDefaultInstance()
        val symbols = realm.where(SymbolRealm::class.java).findAll()
        symbols.forEach {
            val symbol = Symbol()
            symbol.amountUnitId = it.amountUnitId
            symbol.contractSize = it.contractSize
            symbol.directCalculation = it.directCalculation
            symbol.askChangeStatus = symbol.changeStatusFromInt(it.askStatus)
            symbol.bidChangeStatus = symbol.changeStatusFromInt(it.bidStatus)
            symbol.refDirectCalculation = it.refDirectCalculation
            symbol.ask = it.askWithSpread
            symbol.bid = it.bidWithSpread
            symbol.askWithSpread = it.askWithSpread
            symbol.bidWithSpread = it.bidWithSpread
            symbol.high = it.high
            symbol.low = it.low
            symbol.decimalDigits = it.decimalDigits
            symbol.description = it.description
            symbol.expiryDate = it.expiryDate
            symbol.id = it.id
            symbol.time = it.timeString
            symbol.name = it.name
            symbol.referenceCurrencyId = it.refSymbolID
            symbol.spreadFromBid = it.spreadFromBid
            symbol.currencyTypeId = it.currencyTypeId
            symbol.parentId = it.parentId
            mSymbolsList.add(symbol)
        }
        realm.close()
        return mSymbolsList
    }



    /**
     * Searches memory only, returning null when the id is absent or the list has not been loaded.
     */
    fun getSymbolById(id: Int) = mSymbolsList.find { it.id == id }

    fun getSymbolIdsFromPref(): ArrayList<String> {
        var symbolIds = ATraderApp.prefs.pull("SYMBOL_IDS", "")
        // Splitting "3|7" gives ["3","7"], but splitting an empty string gives [""], which the
        // next line clears to an empty list.
        var list = ArrayList(symbolIds.split("|"))
        if (symbolIds == "") list.clear()
        return list
    }

    fun sortSymbols() {
    }

    fun setSymbolsToSharedPref() {
        // Keeps only checked symbols whose currencyTypeId is 1; checked ids 3 and 7 are saved as
        // "3|7".
        var idList = mSymbolsList.filter { it.isChecked && it.currencyTypeId == 1 }
            .map { it.id.toString() }
        ATraderApp.prefs.push("SYMBOL_IDS", idList.joinToString("|"))
    }

    fun setSymbolsToDb() {
        realm = Realm.getDefaultInstance()
        val symbolsRealmList = ArrayList<SymbolRealm>()

        mSymbolsList.forEach {
            val symbolRealm = SymbolRealm()
            symbolRealm.amountUnitId = it.amountUnitId
            symbolRealm.contractSize = it.contractSize
            symbolRealm.askStatus = it.askChangeStatus.value
            symbolRealm.decimalDigits = it.decimalDigits
            symbolRealm.bidStatus = it.bidChangeStatus.value
            symbolRealm.directCalculation = it.directCalculation
            symbolRealm.refDirectCalculation = it.refDirectCalculation
            symbolRealm.askWithSpread = it.askWithSpread
            symbolRealm.bidWithSpread = it.bidWithSpread
            symbolRealm.high = it.high
            symbolRealm.low = it.low
            symbolRealm.description = it.description
            symbolRealm.expiryDate = it.expiryDate
            symbolRealm.id = it.id
            symbolRealm.name = it.name
            symbolRealm.timeString = it.time
            symbolRealm.refSymbolID = it.referenceCurrencyId
            symbolRealm.spreadFromBid = it.spreadFromBid
            symbolRealm.currencyTypeId = it.currencyTypeId
            symbolRealm.parentId = it.parentId

            // Skips an entry equal to one already collected, as judged by SymbolRealm's equals.
            if (!symbolsRealmList.contains(symbolRealm))
                symbolsRealmList.add(symbolRealm)

        }
        // The transaction runs on a background Realm r and deletes every row before inserting, so
        // the table ends up holding only the current list.
        realm.executeTransactionAsync({ r: Realm ->
            val rows = r.where(SymbolRealm::class.java).findAll()
            rows.deleteAllFromRealm()
            r.insertOrUpdate(symbolsRealmList)
        }, {
            // Logs the stored row count once the write succeeds, then closes the instance held in
            // the realm field.
            Log.e("Realm:", realm.where(SymbolRealm::class.java).count().toString())
            realm.close()
        })
    }
}
