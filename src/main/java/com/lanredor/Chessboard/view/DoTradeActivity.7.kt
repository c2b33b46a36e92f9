package com.lanredor.Chessboard.view

import android.view.View
import android.widget.RadioGroup
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.api.RequestCallBack
import com.lanredor.Chessboard.data.global.ActionType
import com.lanredor.Chessboard.data.global.LimitType
import com.lanredor.Chessboard.data.model.CurrencyPolicy
import com.lanredor.Chessboard.data.model.DataModel
import com.lanredor.Chessboard.data.model.Symbol
import com.lanredor.Chessboard.data.model.Trade
import com.lanredor.Chessboard.data.repository.TradesRepository
import com.lanredor.Chessboard.databinding.ActivityDoTradeBinding
import java.util.Locale
import java.util.Observer
import kotlin.math.min
import kotlin.math.pow

/**
 * This screen serves new market and pending orders, closes, hedge closes and SL/TP or entry
 * modifications. It also shows range hints for the amount, price, SL and TP fields.
 */
class DoTradeActivity : BaseActivity(), Observer, RadioGroup.OnCheckedChangeListener,
    View.OnClickListener {

    //Global Vars
    private lateinit var binding: ActivityDoTradeBinding
    private var mHedgeAmount = 0.0
    private var mAmount = 0.0
    private lateinit var mSymbol: Symbol
    private var currencyPolicy: CurrencyPolicy? = null
    private var isManagedOrder = false
    private var mAtPrice = 0.0
    private var mSymbolId = 0
    private var mBuySellType = 0
    private var lastPrice = 0.0
    private var amount = 0.0
    private var sl: Double? = null
    private var tp: Double? = null
    private var mTicketId: Long = 0
    private var mActionType = ActionType.NEW_TRADE
    /**
     * This holds the hedge ticket as text. An empty value or "N/A" means there is no hedge, and
     * anything else must parse as a Long.
     */
    private var mHedgeTicketID = "0"
    private var position: Trade? = null
    private var clickedBtn: View? = null

    /**
     * function perform click action
     * @param view: clicked view
     */
    override fun onClick(view: View?) {
        if (view != null) {
            if (view.id == R.id.bBuy || view.id == R.id.bSell || view.id == R.id.bPlace || view.id == R.id.bClose
                || view.id == R.id.bCloseByHedge || view.id == R.id.bModifyMarket || view.id == R.id.bModifyPending) {
                // Disabling the pressed action button blocks a second submission while a request
                // is in flight. Every validation return and every request callback in these
                // branches re-enables it.
                view.isEnabled = false
                clickedBtn = view
            }
        }
        //Amount
        var amountString = binding!!.etAmount.text.toString()
        val strComment = binding!!.etComment.text.toString()
        //atPrice
        val atPriceStr = binding!!.etAtPrice.text.toString()
        // A blank TP field becomes "0.0". The order branches then treat a zero TP as "not given"
        // and clear it to an empty string.
        var tpStr = if (binding!!.etTp.text.toString().trim { it <= ' ' }.isNotEmpty()) {
            binding!!.etTp.text.toString()
        } else {
            "0.0"
        }
        // A blank SL field becomes "0.0" for the same reason as TP. A zero SL means no stop loss.
        var slStr = if (binding!!.etSl.text.toString().trim { it <= ' ' }.isNotEmpty()) {
            binding!!.etSl.text.toString()
        } else {
            "0.0"
        }
        binding!!.layoutComment.layoutParams
        var limitType = getLimitType()
        var orderType = 1 //Market
        var atPrice = 0.0
        //ERROR CHECKING
        if (amountString.equals("", ignoreCase = true)) {
            if (view != null) {
                view.isEnabled = true
            }
            val errorAmount = getString(R.string.do_trade_amount)
            showErrorDialog(errorAmount)
            return
        }
        if (view?.id == R.id.bBuy || view?.id == R.id.bSell) { //Market Order
            if (currencyPolicy == null) {
                showAlertNoPolicy()
                return
            }
            //did all the tests
            orderType = 1
            amount = amountString.toDouble()
            // The price is reset first. The side chosen below decides whether the bid or the ask
            // is used.
            lastPrice = 0.0
            when (view!!.id) {
                R.id.bSell -> {
                    // A sell is order type 2 and is priced at the shown bid. A buy keeps type 1
                    // and is priced at the shown ask.
                    orderType = 2
                    lastPrice = mSymbol.bidShown
                }
                R.id.bBuy -> {
                    lastPrice = mSymbol.askShown
                }
            }
            showProgressHUD()
            // The amount is parsed again from the field text, and the logged-in user ID is
            // narrowed to Int for the request.
            TradesRepository.newMarket(lastPrice, mSymbol.serverTime, "", amountString.toDouble(), strComment, mSymbolId, orderType, AppManager.sharedInstance().loggedInUserId.toInt(), object : RequestCallBack {
                // A non-empty message from the server is shown and the screen stays open. An empty
                // message counts as success and closes the activity. The other request callbacks
                // below follow the same rule.
                override fun onSuccess(msg: String) {
                    hideProgressHUD()
                    view.isEnabled = true
                    if (msg.isNotEmpty()) {
                        showResponseAlert(msg)
                    } else {
                        finish()
                    }
                }

                override fun onFailure(error: Throwable) {
                    hideProgressHUD()
                    view.isEnabled = true
                    AppManager.sharedInstance().showError(error, null)
                }
            })
            // Each action branch returns after sending its request, so the question-button
            // branches never run for it.
            return
        } else if (view?.id == R.id.bPlace) {
            // The check is short-circuited, so an empty price string is never parsed. A price of
            // exactly zero is also rejected.
            if (atPriceStr == "" || atPriceStr.toDouble() == 0.0) {
                view.isEnabled = true
                val errorPrice = getString(R.string.do_trade_price)
                showErrorDialog(errorPrice)
                return
            }
            try {
                amount = amountString.toDouble()
                atPrice = atPriceStr.toDouble()
                mSymbol.askWithSpread
                if (slStr != "" && slStr.toDouble() == 0.0) {
                    slStr = ""
                }
                if (tpStr != "" && tpStr.toDouble() == 0.0) {
                    // On this path orderType is still 1, so a zero TP is always cleared.
                    if (orderType != 0) {
                        tpStr = ""
                    }
                }
                // sl and tp are assigned only when their strings are non-empty. A cleared value
                // leaves the field holding whatever it held before, which is null unless an
                // earlier click set it.
                if (slStr != "") {
                    sl = slStr.toDouble()
                }
                if (tpStr != "") {
                    tp = tpStr.toDouble()
                }
                // The limit type is read again from the current radio selection just before the
                // request is built.
                limitType = getLimitType()
            } catch (ex: NumberFormatException) {
                ex.printStackTrace()
            }
            showProgressHUD()
            TradesRepository.newEntry(atPrice, sl, tp, amountString.toDouble(), strComment, mSymbolId, limitType, AppManager.sharedInstance().loggedInUserId.toInt(), object : RequestCallBack {
                override fun onSuccess(msg: String) {
                    hideProgressHUD()
                    view.isEnabled = true
                    if (msg.isNotEmpty()) {
                        showResponseAlert(msg)
                    } else {
                        finish()
                    }
                }

                override fun onFailure(error: Throwable) {
                    hideProgressHUD()
                    view.isEnabled = true
                    AppManager.sharedInstance().showError(error, null)
                }
            })
            return
        } else if (view?.id == R.id.bClose) {
            amount = amountString.toDouble()
            position = TradesRepository.getPositionById(mTicketId)
            // Fall back to the position's symbol when no symbol is set
            if (mSymbol.id == 0) {
                // Both the position and its symbol1 are dereferenced with !!, so this fallback
                // requires the ticket to resolve to a position that has a symbol.
                mSymbol = position!!.symbol1!!
            }
            lastPrice = 0.0
            // A type 1 position closes at the bid and a type 2 position at the ask. Any other type
            // leaves the close price at 0.0.
            when (position?.posType) {
                1 -> lastPrice = mSymbol.bidShown
                2 -> lastPrice = mSymbol.askShown
            }
            val aForm = DataModel.CloseMarketForm(amount, lastPrice, strComment, mSymbol.serverTime, mTicketId)
            showProgressHUD()
            TradesRepository.closeMarket(arrayListOf(aForm), object : RequestCallBack {
                override fun onSuccess(msg: String) {
                    hideProgressHUD()
                    view.isEnabled = true
                    if (msg.isNotEmpty()) {
                        showResponseAlert(msg)
                    } else {
                        finish()
                    }
                }

                override fun onFailure(error: Throwable) {
                    hideProgressHUD()
                    view.isEnabled = true
                    AppManager.sharedInstance().showError(error, null)
                }
            })
            return
        } else if (view?.id == R.id.bCloseByHedge) {
            try {
                amount = amountString.toDouble()
            } catch (ex: NumberFormatException) {
                ex.printStackTrace()
            }
            // The amount typed in the field is overwritten here. The hedge close uses the smaller
            // of the two trade amounts, so mAmount 5.0 and mHedgeAmount 3.0 send 3.0.
            amount = if (mAmount > mHedgeAmount) mHedgeAmount else mAmount
            // An empty ID or "N/A" in any case means there is no hedge ticket. This check runs
            // before the ID is parsed with toLong below.
            if (mHedgeTicketID == "" || mHedgeTicketID.equals("N/A", ignoreCase = true)) {
                view.isEnabled = true
                val hedgeErrorMsg = getString(R.string.trade_error_hedge)
                showErrorDialog(hedgeErrorMsg)
                return
            }
            showProgressHUD()
            // The hedge ticket ID reaching this point has passed the empty and "N/A" check and is
            // parsed to Long.
            TradesRepository.closeByHedge(arrayListOf(DataModel.CloseByHedgeForm(amount, strComment, "", mTicketId, mHedgeTicketID.toLong())),
                object : RequestCallBack {
                    override fun onSuccess(msg: String) {
                        hideProgressHUD()
                        view.isEnabled = true
                        if (msg.isNotEmpty()) {
                            showResponseAlert(msg)
                        } else {
                            finish()
                        }
                    }
                    override fun onFailure(error: Throwable) {
                        hideProgressHUD()
                        view.isEnabled = true
                        AppManager.sharedInstance().showError(error, null)
                    }
                })
        } else if (view?.id == R.id.bModifyMarket) {  // Market Order Update
            // A lone "." is skipped before parsing so that it does not throw here. A zero value
            // counts as "not given".
            if (slStr != "" && slStr != "." && slStr.toDouble() == 0.0) {
                slStr = ""
            }
            if (tpStr != "" && tpStr != ".") {
                if (tpStr.toDouble() == 0.0) {
                    tpStr = ""
                }
            }
            // SL or TP must be given
            if (slStr == "" && tpStr == "") {
                val required = getString(R.string.do_trade_SLTP)
                showErrorDialog(required)
                view.isEnabled = true
                return
            }
            position = TradesRepository.getPositionById(mTicketId)
            try {
                amount = amountString.toDouble()
                // On a market modify, an SL or TP that was cleared is sent as 0.0 rather than
                // null.
                sl = if (slStr != "") slStr.toDouble() else 0.0
                tp = if (tpStr != "") tpStr.toDouble() else 0.0
            } catch (ex: NumberFormatException) {
                ex.printStackTrace()
            }
            val sForm = DataModel.SltpOrderForm(sl, tp, strComment, "", mTicketId, amount)
            showProgressHUD()
            TradesRepository.createSltp(arrayListOf(sForm), object : RequestCallBack {
                override fun onSuccess(msg: String) {
                    hideProgressHUD()
                    view.isEnabled = true
                    if (msg.isNotEmpty()) {
                        showResponseAlert(msg)
                    } else {
                        finish()
                    }
                }
                override fun onFailure(error: Throwable) {
                    hideProgressHUD()
                    view.isEnabled = true
                    AppManager.sharedInstance().showError(error, null)
                }
            })
            return
        } else if (view?.id == R.id.bModifyPending) {
            // A non-managed pending order updates its entry price together with SL/TP and needs a
            // price. A managed order only updates SL/TP and needs at least one of them.
            if (!isManagedOrder) {
                if (atPriceStr == "") {
                    view.isEnabled = true
                    val errorPrice = getString(R.string.do_trade_price)
                    showErrorDialog(errorPrice)
                    return
                }
                try {
                    atPrice = atPriceStr.toDouble()
                    amount = amountString.toDouble()
                    if (slStr != "" && slStr.toDouble() == 0.0) {
                        slStr = ""
                    }
                    if (tpStr != "" && tpStr.toDouble() == 0.0) {
                        tpStr = ""
                    }
                    // As with market modifies, an SL or TP that was cleared is sent as 0.0.
                    sl = if (slStr != "") slStr.toDouble() else 0.0
                    tp = if (tpStr != "") tpStr.toDouble() else 0.0
                } catch (ex: NumberFormatException) {
                    ex.printStackTrace()
                }
                showProgressHUD()
                TradesRepository.updateEntry(
                    mTicketId.toString(),
                    DataModel.UpdateEntryForm(sl, tp, strComment, atPrice, amount),
                    object : RequestCallBack {
                    override fun onSuccess(msg: String) {
                        hideProgressHUD()
                        view.isEnabled = true
                        if (msg.isNotEmpty()) {
                            showResponseAlert(msg)
                        } else {
                            finish()
                        }
                    }
                    override fun onFailure(error: Throwable) {
                        hideProgressHUD()
                        view.isEnabled = true
                        AppManager.sharedInstance().showError(error, null)
                    }
                })
            } else {
                try {
                    if (slStr != "" && slStr.toDouble() == 0.0) {
                        slStr = ""
                    }
                    if (tpStr != "" && tpStr.toDouble() == 0.0) {
                        tpStr = ""
                    }
                    // SL or TP must be given
                    if (slStr == "" && tpStr == "") {
                        val required = getString(R.string.do_trade_SLTP)
                        showErrorDialog(required)
                        view.isEnabled = true
                        return
                    }
                    amount = amountString.toDouble()
                    sl = if (slStr != "") slStr.toDouble() else 0.0
                    tp = if (tpStr != "") tpStr.toDouble() else 0.0
                } catch (ex: NumberFormatException) {
                    ex.printStackTrace()
                }
                showProgressHUD()
                TradesRepository.updateSltp(
                    DataModel.UpdateSltpForm(sl, tp, strComment, amount, mTicketId),
                    object : RequestCallBack {
                    override fun onSuccess(msg: String) {
                        hideProgressHUD()
                        view.isEnabled = true
                        if (msg.isNotEmpty()) {
                            showResponseAlert(msg)
                        } else {
                            finish()
                        }
                    }
                    override fun onFailure(error: Throwable) {
                        hideProgressHUD()
                        view.isEnabled = true
                        AppManager.sharedInstance().showError(error, null)
                    }
                })
            }
            return
        } else if (view?.id == R.id.bAmountQuestion) { // Pop up the amount description
            if (currencyPolicy == null) {
                showAlertNoPolicy()
                return
            }
            var tipMessage: String
            // For a hedge close, the amount hint's upper limit depends on both the trade and its
            // hedge.
            if (mActionType === ActionType.CLOSE_BY_HEDGE) {
                val position = TradesRepository.getPositionById(mTicketId)
                val hedgePosition = TradesRepository.getPositionById(mHedgeTicketID.toLong())
                tipMessage = if (mHedgeTicketID == "" || mHedgeTicketID.equals("N/A", ignoreCase = true)) {
                    // The number of decimals comes from validLotsLocation. With a value of 2 and a
                    // minimum of 0.01, the text reads "0.01 < Value < N/A".
                    String.format(
                        Locale.US, "%." + AppManager.sharedInstance().validLotsLocation + "f" + " < Value < N/A",
                        currencyPolicy!!.minimumAmountPerDeal
                    )
                } else { // Upper limit is the smaller of both trades' amounts
                    // The upper bound is the smaller of the two positions' amounts. For example,
                    // 4.0 and 2.5 show 2.5.
                    String.format(
                        Locale.US,
                        "%." + AppManager.sharedInstance().validLotsLocation + "f" + " < Value < %." + AppManager.sharedInstance().validLotsLocation + "f",
                        currencyPolicy!!.minimumAmountPerDeal,
                        min(position!!.posAmount, hedgePosition!!.posAmount)
                    )
                }
            } else if (mActionType === ActionType.NEW_TRADE || mActionType === ActionType.UPDATE_ENTRY) {
                tipMessage = String.format(
                    Locale.US,
                    "%." + AppManager.sharedInstance().validLotsLocation + "f" + " < Value < %." + AppManager.sharedInstance().validLotsLocation + "f",
                    currencyPolicy!!.minimumAmountPerDeal, currencyPolicy!!.maximumAmountPerDeal
                )
            } else if (mActionType === ActionType.CLOSE_POSITION) {
                val position = TradesRepository.getPositionById(mTicketId)
                tipMessage = String.format(
                    Locale.US,
                    "%." + AppManager.sharedInstance().validLotsLocation + "f" + " < Value < %." + AppManager.sharedInstance().validLotsLocation + "f",
                    currencyPolicy!!.minimumAmountPerDeal, position!!.posAmount
                )
            } else if (mActionType === ActionType.MANAGE_POSITION) {
                val position = TradesRepository.getPositionById(mTicketId)
                // The remaining amount is formatted with %s, so it is not rounded to
                // validLotsLocation decimals the way the minimum is.
                tipMessage = String.format(
                    Locale.US,
                    "%." + AppManager.sharedInstance().validLotsLocation + "f" + " < Value < %s", currencyPolicy!!.minimumAmountPerDeal, position!!.remainingAmount
                )
            } else {
                // Upper limit comes from the pending order's position, if there is one
                val order = TradesRepository.getPendingOrderById(mTicketId)
                // The pending order must exist because of the !!. A missing parent position falls
                // back to the policy's maximum per deal.
                val position = TradesRepository.getPositionById(order!!.posTicketID.toLong())
                if (position != null) {
                    tipMessage = String.format(
                        Locale.US,
                        "%." + AppManager.sharedInstance().validLotsLocation + "f" + " < Value < %s", currencyPolicy!!.minimumAmountPerDeal, position.remainingAmount
                    )
                } else {
                    tipMessage = String.format(
                        Locale.US,
                        "%." + AppManager.sharedInstance().validLotsLocation + "f" + " < Value < %." + AppManager.sharedInstance().validLotsLocation + "f",
                        currencyPolicy!!.minimumAmountPerDeal, currencyPolicy!!.maximumAmountPerDeal
                    )
                }
            }
            // The amount hint shows the allowed range as "min < Value < max" for the current
            // action type.
            showToolTip(view, tipMessage)
        } else if (view?.id == R.id.bPriceQuestion) { // Pop up the price description
            if (currencyPolicy == null) {
                showAlertNoPolicy()
                return
            }
            var tipMessage: String?
            val limitOffset: Double
            // Offsets are stored in points. Dividing by 10^decimalDigits turns them into a price
            // distance. For example, with limitOffset 20 and decimalDigits 5 the distance is
            // 0.0002, so an ask of 1.10500 gives "Value < 1.10480".
            var priceOffsetTypeId = currencyPolicy!!.limitOffsetTypeId
            val stopOffsetTypeId = currencyPolicy!!.stopOffsetTypeId
            // A buy limit must sit below the ask and a buy stop above it. A sell limit must sit
            // above the bid and a sell stop below it.
            if (limitType == LimitType.BUY_LIMIT.value) { // Buy Limit
                tipMessage = "Value < " + mSymbol.formatPrice(
                    mSymbol.askWithSpread - (mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble()))
                )
                // Offset type 2 measures the bound from mSymbol.low or mSymbol.high instead of the
                // current quote with spread.
                if (priceOffsetTypeId == 2) {
                    limitOffset = mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())
                    tipMessage = "Value < " + mSymbol.formatPrice(mSymbol.low - limitOffset)
                }
            } else if (limitType == LimitType.BUY_STOP.value) { // buy stop
                tipMessage = "Value > " + mSymbol.formatPrice(
                    mSymbol.askWithSpread + (mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble()))
                )
                if (stopOffsetTypeId == 2) {
                    limitOffset = mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())
                    tipMessage = "Value > " +  mSymbol.formatPrice(mSymbol.high + limitOffset)
                }
            } else if (limitType == LimitType.SELL_LIMIT.value) { // sell limit
                tipMessage = "Value > " + mSymbol.formatPrice(
                    mSymbol.bidWithSpread + (mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble()))
                )
                if (priceOffsetTypeId == 2) {
                    limitOffset = mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())
                    tipMessage = "Value > " + mSymbol.formatPrice(mSymbol.high + limitOffset)
                }
            } else if (limitType == LimitType.SELL_STOP.value) { // sell stop
                tipMessage = "Value < " + mSymbol.formatPrice(
                    mSymbol.bidWithSpread - (mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble()))
                )
                if (stopOffsetTypeId == 2) {
                    limitOffset = mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())
                    tipMessage = "Value < " + mSymbol.formatPrice(mSymbol.low - limitOffset)
                }
            } else {
                // A null tooltip is passed on when the limit type is none of the four pending
                // kinds.
                tipMessage = null
            }
            showToolTip(view, tipMessage)
        } else if (view?.id == R.id.bSLQuestion) { // Pop up the stop loss description
            if (currencyPolicy == null) {
                showAlertNoPolicy()
                return
            }
            val slOffsetTypeId = currencyPolicy!!.stopOffsetTypeId
            var tipMessage: String?
            var value: Double
            if (mActionType === ActionType.NEW_TRADE || mActionType === ActionType.UPDATE_ENTRY) {
                // Without a usable entry price the hint names "Price" instead of a number. A lone
                // "." counts as unusable.
                if (atPriceStr.isNotEmpty() && !atPriceStr.equals(".", ignoreCase = true)) {
                    value = atPriceStr.toDouble()
                    mAtPrice = value
                    // Limit types 1 and 2 put the SL below the entry price and types 3 and 4 above
                    // it, each at least the stop offset away.
                    if (limitType == 1 || limitType == 2) {
                        tipMessage = "Value < " + mSymbol.formatPrice(
                            mAtPrice - (mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble()))
                        )
                    } else if (limitType == 3 || limitType == 4) {
                        tipMessage = "Value > " + mSymbol.formatPrice(
                            mAtPrice + (mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble()))
                        )
                    } else {
                        tipMessage = null
                    }
                } else {
                    if (limitType == 1 || limitType == 2) {
                        tipMessage = "Value < Price"
                    } else if (limitType == 3 || limitType == 4) {
                        tipMessage = "Value > Price"
                    } else {
                        tipMessage = null
                    }
                }
            } else if (mActionType === ActionType.MANAGE_POSITION || mActionType === ActionType.UPDATE_SLTP) {
                // Side 1 puts the SL below the bid with spread and side 2 above the ask with
                // spread. Offset type 2 measures from low or high instead.
                when (mBuySellType) {
                    1 -> {
                        tipMessage = "Value < " + mSymbol.formatPrice(
                            mSymbol.bidWithSpread - (mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble()))
                        )
                        if (slOffsetTypeId == 2) {
                            value = mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())
                            tipMessage = "Value < " + mSymbol.formatPrice(mSymbol.low - value)
                        }
                    }
                    2 -> {
                        tipMessage = "Value > " + mSymbol.formatPrice(
                            mSymbol.askWithSpread + (mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble()))
                        )
                        if (slOffsetTypeId == 2) {
                            value = mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())
                            tipMessage = "Value > " + mSymbol.formatPrice(mSymbol.high + value)
                        }
                    }
                    else -> {
                        tipMessage = null
                    }
                }
            } else {
                tipMessage = null
            }
            showToolTip(view, tipMessage)
        } else if (view?.id == R.id.bTPQuestion) { // Pop up the take profit description
            // The keyboard is hidden and the TP field's focus is cleared before the tooltip is
            // shown, including when the policy alert appears instead.
            hideKeyboard()
            binding!!.etTp.clearFocus()
            if (currencyPolicy == null) {
                showAlertNoPolicy()
                return
            }
            var value: Double
            var tipMessage: String?
            val tpOffsetTypeId = currencyPolicy!!.limitOffsetTypeId
            if (mActionType === ActionType.NEW_TRADE || mActionType === ActionType.UPDATE_ENTRY) {
                if (atPriceStr.isNotEmpty() && !atPriceStr.equals(".", ignoreCase = true)) {
                    // A price that cannot be parsed becomes 0.0 here, so the hint is computed from
                    // zero instead of throwing.
                    value = atPriceStr.toDoubleOrNull() ?: 0.0
                    mAtPrice = value
                    // The TP mirrors the SL. Limit types 1 and 2 put it above the entry price and
                    // types 3 and 4 below it, at least the limit offset away.
                    if (limitType == 1 || limitType == 2) {
                        tipMessage = "Value > " + mSymbol.formatPrice(
                            mAtPrice + (mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble()))
                        )
                    } else if (limitType == 3 || limitType == 4) {
                        tipMessage = "Value < " + mSymbol.formatPrice(
                            mAtPrice - (mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble()))
                        )
                    } else {
                        tipMessage = null
                    }
                } else {
                    if (limitType == 1 || limitType == 2) {
                        tipMessage = "Value > Price"
                    } else if (limitType == 3 || limitType == 4) {
                        tipMessage = "Value < Price"
                    } else {
                        tipMessage = null
                    }
                }
            } else if (mActionType === ActionType.MANAGE_POSITION || mActionType === ActionType.UPDATE_SLTP) {
                // Side 1 puts the TP above the bid with spread and side 2 below the ask with
                // spread. Offset type 2 uses high or low.
                when (mBuySellType) {
                    1 -> {
                        tipMessage = "Value > " + mSymbol.formatPrice(
                            mSymbol.bidWithSpread + (mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble()))
                        )
                        if (tpOffsetTypeId == 2) {
                            value = mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())
                            tipMessage = "Value > " + mSymbol.formatPrice(mSymbol.high + value)
                        }
                    }
                    2 -> {
                        tipMessage = "Value < " + mSymbol.formatPrice(
                            mSymbol.askWithSpread - (mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble()))
                        )
                        if (tpOffsetTypeId == 2) {
                            value = mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())
                            tipMessage = "Value < " + mSymbol.formatPrice(mSymbol.low - value)
                        }
                    }
                    else -> {
                        tipMessage = null
                    }
                }
            } else {
                tipMessage = null
            }
            showToolTip(view, tipMessage)
        }
    }

}
