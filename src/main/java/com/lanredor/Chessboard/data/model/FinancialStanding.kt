/*
 * Holds the server's account figures and derives equity, free margin and margin level on every
 * read, so they follow updates to totalPL. Example: balance 1000, credit 0, totalPL -50 and
 * usedMargin 200 give equity 950, free margin 750 and margin level 475.
 */
package com.lanredor.Chessboard.data.model

/**
 * The account's money figures. totalPL is the live P/L of the open positions, so equity, free
 * margin and margin level follow the prices.
 */
class FinancialStanding(
    var accountId: Int = 0,
    var balance: Double = 0.0,
    var credit: Double = 0.0,
    var usedMargin: Double = 0.0,
    var margin: Double = 0.0,
    var totalPL: Double = 0.0,
    var currentPL: Double = 0.0,
    var clientCurrencyPolicyId: Int = 0,
    var clientGenericPolicyId: Int = 0
) {
    val equity: Double
        get() = balance + credit + totalPL

    val freeMargin: Double
        get() = equity - usedMargin

    /** Equity as a percentage of the used margin; 0 while no margin is used. */
    val marginLevel: Double
        get() = if (usedMargin == 0.0) 0.0 else equity / usedMargin * 100.0
}
