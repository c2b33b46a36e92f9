package com.lanredor.Chessboard.view

import android.view.View
import android.widget.ArrayAdapter
import android.widget.RadioGroup
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.global.ChangeStatus
import com.lanredor.Chessboard.data.global.LimitType
import com.lanredor.Chessboard.data.model.CurrencyPolicy
import com.lanredor.Chessboard.data.model.Symbol
import com.lanredor.Chessboard.data.model.Trade
import com.lanredor.Chessboard.data.repository.TradesRepository
import com.lanredor.Chessboard.databinding.ActivityDoTradeBinding
import java.text.DecimalFormat
import java.util.Locale
import java.util.Observer

class DoTradeActivity : BaseActivity(), Observer, RadioGroup.OnCheckedChangeListener,
    View.OnClickListener {
    private lateinit var binding: ActivityDoTradeBinding
    private var symbol: Symbol? = null
    private var amount = 0.0

    private var mBuySellType = 0
    private var mTicketId: Long = 0
    private lateinit var mSymbol: Symbol

    private var position: Trade? = null
    private var currencyPolicy: CurrencyPolicy? = null

    /**
     * Shows only the SL, TP and modify controls for an existing pending order and fills the fields
     * from the intent extras.
     */
    private fun fillManage() {
        binding!!.rgTradeType.visibility = View.GONE
        binding!!.rgOrderType.visibility = View.GONE
        binding!!.llBuySell.visibility = View.GONE
        binding!!.clPrice.visibility = View.GONE
        binding!!.clSl.visibility = View.VISIBLE
        binding!!.clTp.visibility = View.VISIBLE
        binding!!.llPlace.visibility = View.GONE
        binding!!.llModifyPending.visibility = View.VISIBLE
        mTicketId = intent.getLongExtra("OrderId", 0)
        val limitType = intent.getIntExtra("LimitType", 1)
        binding!!.etAmount.setText(
            String.format(
                Locale.US,
                "%." + AppManager.sharedInstance().validLotsLocation + "f",
                intent.getDoubleExtra("Amount", 0.0)
            )
        )
        binding!!.etAtPrice.setText(
            String.format(
                Locale.US,
                "%." + AppManager.sharedInstance().validLotsLocation + "f",
                intent.getDoubleExtra("OpenPrice", 0.0)
            )
        )
        // An SL of 0.0 means none is set, so the field stays empty instead of showing zero.
        if (intent.getDoubleExtra("SL", 0.0) == 0.0) {
            binding!!.etSl.setText("")
        } else {
            binding!!.etSl.setText(
                String.format(
                    Locale.US,
                    "%." + mSymbol.decimalDigits + "f",
                    intent.getDoubleExtra("SL", 0.0)
                )
            )
        }
        // A TP of 0.0 likewise means unset.
        if (intent.getDoubleExtra("TP", 0.0) == 0.0) {
            binding!!.etTp.setText("")
        } else {
            binding!!.etTp.setText(
                String.format(
                    Locale.US,
                    "%." + mSymbol.decimalDigits + "f",
                    intent.getDoubleExtra("TP", 0.0)
                )
            )
        }
        if (limitType == LimitType.BUY_LIMIT.value) {
            binding!!.rBuyLimit.isChecked = true
        } else if (limitType == LimitType.BUY_STOP.value) {
            binding!!.rBuyStop.isChecked = true
        } else if (limitType == LimitType.SELL_LIMIT.value) {
            binding!!.rSellLimit.isChecked = true
        } else if (limitType == LimitType.SELL_STOP.value) {
            binding!!.rSellStop.isChecked = true
        }
        // The order type only shows the stored value here and cannot be changed. A LimitType
        // matching none of the four leaves every button unchecked.
        binding!!.rBuyLimit.isEnabled = false
        binding!!.rBuyStop.isEnabled = false
        binding!!.rSellLimit.isEnabled = false
        binding!!.rSellStop.isEnabled = false
        checkPriceValid()
    }

    private fun setContent() {
        binding!!.tvBidVal.text =
            String.format(Locale.US, "%." + mSymbol.decimalDigits + "f", mSymbol.bidWithSpread)
        binding!!.tvAskVal.text =
            String.format(Locale.US, "%." + mSymbol.decimalDigits + "f", mSymbol.askWithSpread)
        binding!!.llBidBG.setBackgroundColor(mSymbol.getTextColor(mSymbol.bidChangeStatus))
        binding!!.llAskBG.setBackgroundColor(mSymbol.getTextColor(mSymbol.askChangeStatus))
        // This runs after the change-status colours above, so an unchanged bid or ask always ends
        // up blue.
        if (mSymbol.bidChangeStatus === ChangeStatus.NO_CHANGE) binding!!.llBidBG.setBackgroundColor(
            getColor(R.color.color_blue_700)
        )
        if (mSymbol.askChangeStatus === ChangeStatus.NO_CHANGE) binding!!.llAskBG.setBackgroundColor(
            getColor(R.color.color_blue_700)
        )
        if (binding!!.bClose.visibility == View.VISIBLE) setCloseBtnTitle()
        // Price validation needs the currency policy, so it is skipped until one is set.
        if (currencyPolicy != null) checkPriceValid()
    }

    /**
     * Without a position the button keeps the plain close title.
     */
    private fun setCloseBtnTitle() {
        val decimalFormat = DecimalFormat("#,###.00")
        val amountText: String
        val priceText: String
        val plValue: String
        binding!!.bClose.text = getString(R.string.trade_close)
        if (position != null) {
            amountText = String.format(
                Locale.US,
                "%." + AppManager.sharedInstance().validLotsLocation + "f",
                position!!.amount
            )
            // A position with posType 1 is priced at the bid, any other type at the ask.
            priceText = String.format(
                Locale.US,
                "%." + position!!.symbol1.decimalDigits + "f",
                if (position!!.posType == 1) symbol?.bidWithSpread else symbol?.askWithSpread
            )
            // A P/L of exactly 0.0 gets the loss label.
            val plText: String = if (position!!.pl > 0.0) {
                ATraderApp.appContext.getString(R.string.profit)
            } else {
                ATraderApp.appContext.getString(R.string.loss)
            }
            // "#,###.00" has no required integer digit, so 0.5 would print as ".50"; values
            // strictly between -1 and 1 go through formatMoney instead.
            plValue = if (position!!.pl > -1.0 && position!!.pl < 1.0) {
                AppManager.sharedInstance().formatMoney(position!!.pl)
            } else {
                decimalFormat.format(
                    position!!.pl
                )
            }
            binding!!.bClose.text = ATraderApp.appContext.getString(
                R.string.close_button_title,
                position!!.positionType,
                amountText,
                priceText,
                plText,
                plValue
            )
        }
    }

    fun setSpinner() {
        val openPositions: List<Trade> = TradesRepository.mPositions
        val symbolName = intent.extras?.getString("SymbolName") ?: ""
        val items = java.util.ArrayList<String>()
        // "N/A" is always the first item, ahead of any ticket.
        items.add("N/A")
        // With no open positions the adapter is not set at all.
        if (openPositions.size > 0) {
            // Offer positions of the given symbol on the other side, except the current ticket
            for (trade in openPositions) {
                // An empty symbol name turns the filter off; otherwise the match is a
                // case-insensitive substring test, so longer names containing it also pass.
                if (symbolName.length > 0) {
                    val tradeSymbolName = trade.symbol1.name.lowercase(Locale.getDefault())
                    val lowerCase = symbolName.lowercase(Locale.getDefault())
                    if (!tradeSymbolName.contains(lowerCase)) {
                        continue
                    }
                }
                val ticketId = trade.ticketID
                val tradeAmount = trade.amount
                // A posType other than 1 or 2 gets an empty side label.
                val side = if (trade.posType == 1) {
                    "BUY"
                } else if (trade.posType == 2) {
                    "SELL"
                } else {
                    ""
                }
                // Only positions on the side opposite to mBuySellType are offered, and the ticket
                // being managed is never listed.
                if (mTicketId != ticketId && mBuySellType != trade.posType) items.add("Ticket#: $ticketId ($side, $tradeAmount)")
            }
            val arrayAdapter = ArrayAdapter(this, R.layout.spinner_do_trade, items)
            arrayAdapter.setDropDownViewResource(R.layout.spinner_do_trade)
            binding!!.spTicketSelect.adapter = arrayAdapter
        }
    }
}
