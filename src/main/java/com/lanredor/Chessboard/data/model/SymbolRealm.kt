/*
 * Stores one symbol's quote, spread and contract details as a Realm object keyed by id. Its init
 * block overrides the declared zero defaults, so bid, ask, high and low start at DEFAULT_VAL
 * instead of 0.0.
 */
package com.lanredor.Chessboard.data.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

open class SymbolRealm : RealmObject() {
    var expiryDate: String = ""
    var refDirectCalculation: Boolean = false
    var refSymbolID: Int = 0

    var pipLocation: Int = 0
    var directCalculation: Boolean = false
    var spread: String = ""
    var decimalDigits: Int = 0
    var timeString: String = ""
    var currencyTypeId: Int = 0
    var description: String = ""
    var bidStatus: Int = 0
    var askWithSpread: Double = 0.0
    var bidWithSpread: Double = 0.0

    /**
     * Realm keys records by this id, so only one stored SymbolRealm may hold a given id.
     */
    @PrimaryKey
    var id: Int = 0

    @Required
    var name: String = ""
    var contractSize: Double = 0.0
    var spreadFromBid: Boolean = false
    var askStatus: Int = 0
    var amountUnitId: Int = 0
    var high: Double = 0.0
    var parentId: Int = 0
    var low: Double = 0.0

    /**
     * Runs after the property initialisers, so these assignments win: the four price fields end up
     * at -99.0, while the string fields stay empty either way.
     */
    init {
        name = ""
        bidWithSpread = DEFAULT_VAL
        askWithSpread = DEFAULT_VAL
        high = DEFAULT_VAL
        low = DEFAULT_VAL
        timeString = ""
        spread = ""
        description = ""
        expiryDate = ""
    }

    companion object {
        const val DEFAULT_VAL: Double = -99.0
        const val NO_CHANGE: Int = 0
    }
}
