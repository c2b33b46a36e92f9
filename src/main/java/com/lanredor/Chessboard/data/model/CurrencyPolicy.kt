package com.lanredor.Chessboard.data.model

/**
 * Trading rules of one symbol (currencyId is the symbol id). spread and the offsets are in points,
 * i.e. units of 10^-decimalDigits of the symbol; offset type 2 measures from the session low/high.
 */
class CurrencyPolicy(
    var currencyId: Int = 0,
    var spread: Double = 0.0,
    var minimumAmountPerDeal: Double = 0.0,
    var maximumAmountPerDeal: Double = 0.0,
    var maximumQuantity: Double = 0.0,
    var openCommissionValue: Double = 0.0,
    var closedCommissionValue: Double = 0.0,
    var limitOffset: Double = 0.0,
    var stopOffset: Double = 0.0,
    var limitOffsetTypeId: Int = 0,
    var stopOffsetTypeId: Int = 0
)
