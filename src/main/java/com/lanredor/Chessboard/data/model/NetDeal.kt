/*
 * Sums the open positions of one symbol into a single row of the deals list. Figures are private
 * BigDecimals. The setters for type, amount and average open price take a doCalcPL flag, so a
 * caller can set several inputs and recompute only on the last. The setters for current price,
 * P/L, commission and netHedged never recompute. Because calculatePL reads the current price, that
 * price must be set before a flagged call. The symbol is looked up by id on every read.
 */
package com.lanredor.Chessboard.data.model

import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.global.DealsItemType
import com.lanredor.Chessboard.data.global.PosType
import com.lanredor.Chessboard.data.repository.SymbolsRepository
import java.math.BigDecimal

/**
 * The open positions of one symbol and side summed up: net amount, average open price, P/L and
 * commission. netHedged is the amount left after offsetting the other side (negative for sell).
 */
data class NetDeal(
    var symbolId: Int = 0,
    var symbolName: String? = null,
    var symbolPipLocation: Int = 0,
    var netRequiredMargin: Double = 0.0,
    var isExpanded: Boolean = false,
    var cellType: DealsItemType = DealsItemType.TYPE_ITEM,
    val sourcePositions: ArrayList<Trade> = ArrayList(),
    private var mType: PosType = PosType.BUY,
    private var mAmount: BigDecimal = BigDecimal.ZERO,
    private var mAverageOpenPrice: BigDecimal = BigDecimal.ZERO,
    private var mCurrentPrice: BigDecimal = BigDecimal.ZERO,
    private var mProfitLoss: BigDecimal = BigDecimal.ZERO,
    private var mCommission: BigDecimal = BigDecimal.ZERO,
    private var mNetHedged: BigDecimal = BigDecimal.ZERO
) {
    /**
     * Null when the id is not loaded, in which case calculatePL does nothing.
     */
    val symbol: Symbol?
        get() = SymbolsRepository.getSymbolById(symbolId)

    val type: PosType
        get() = mType

    val averageOpenPrice: BigDecimal
        get() = mAverageOpenPrice

    /**
     * Resolved from resources on each read, so it follows the current locale.
     */
    val positionTypeText: String
        get() = ATraderApp.appContext.getString(if (mType == PosType.BUY) R.string.buy else R.string.sell)

    fun setType(type: PosType, doCalcPL: Boolean) {
        mType = type
        if (doCalcPL) calculatePL()
    }

    fun getAmount() = mAmount

    fun setAmount(amount: BigDecimal, doCalcPL: Boolean) {
        mAmount = amount
        if (doCalcPL) calculatePL()
    }

    fun setAverageOpenPrice(price: BigDecimal, doCalcPL: Boolean) {
        mAverageOpenPrice = price
        if (doCalcPL) calculatePL()
    }

    fun getCurrentPrice() = mCurrentPrice

    fun setCurrentPrice(price: BigDecimal) {
        mCurrentPrice = price
    }

    fun getProfitLoss() = mProfitLoss

    fun setProfitLoss(profitLoss: BigDecimal) {
        mProfitLoss = profitLoss
    }

    fun getCommission() = mCommission

    fun setCommission(commission: BigDecimal) {
        mCommission = commission
    }

    fun getNetHedged() = mNetHedged

    fun setNetHedged(netHedged: BigDecimal) {
        mNetHedged = netHedged
    }

    /** Resets the figures and positions before the deal is summed up again; the row state stays. */
    fun clearData() {
        // mType, netRequiredMargin, symbolId, isExpanded and cellType are not reset either.
        sourcePositions.clear()
        mAmount = BigDecimal.ZERO
        mAverageOpenPrice = BigDecimal.ZERO
        mCurrentPrice = BigDecimal.ZERO
        mProfitLoss = BigDecimal.ZERO
        mCommission = BigDecimal.ZERO
        mNetHedged = BigDecimal.ZERO
    }

    /** The P/L of the net amount from the average open price, computed as for a Trade. */
    private fun calculatePL() {
        // Without a symbol, the previous P/L is kept.
        val symbol = symbol ?: return
        // Reference currency 1 converts at 1. Otherwise a sell uses the reference symbol's ask and
        // a buy its bid. A missing reference symbol gives 0, and so a profit of 0.
        val refPrice = if (symbol.referenceCurrencyId == 1) 1.0
            else symbol.refSymbol?.let { if (mType == PosType.SELL) it.askWithSpread else it.bidWithSpread } ?: 0.0
        var openPrice = mAverageOpenPrice.toDouble()
        var currPrice = mCurrentPrice.toDouble()
        // Inverse quotes compare the reciprocals of both prices. The flip is skipped when either
        // price is 0, to avoid dividing by zero.
        if (!symbol.directCalculation && currPrice != 0.0 && openPrice != 0.0) {
            currPrice = 1 / currPrice
            openPrice = 1 / openPrice
        }
        // The rate is inverted the same way for the reference symbol, except when it is 0.
        val rate = if (!symbol.refDirectCalculation && refPrice != 0.0) 1 / refPrice else refPrice
        // Example: a direct symbol with reference 1, open 1.1000, current 1.1050, amount 2 and
        // contract size 100000 gives 0.0050 × 1 × 2 × 100000 = 1000. A SELL stores -1000.
        val profit = (currPrice - openPrice) * rate * mAmount.toDouble() * symbol.contractSize
        mProfitLoss = BigDecimal.valueOf(if (mType == PosType.SELL) -profit else profit)
    }
}
