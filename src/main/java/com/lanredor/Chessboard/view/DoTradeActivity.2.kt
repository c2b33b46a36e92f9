package com.lanredor.Chessboard.view

import android.view.View
import android.widget.RadioGroup
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.global.ActionType
import com.lanredor.Chessboard.data.global.LimitType
import com.lanredor.Chessboard.data.model.CurrencyPolicy
import com.lanredor.Chessboard.data.model.Symbol
import com.lanredor.Chessboard.data.model.Trade
import com.lanredor.Chessboard.data.repository.TradesRepository
import com.lanredor.Chessboard.databinding.ActivityDoTradeBinding
import java.util.Locale
import java.util.Observer

class DoTradeActivity : BaseActivity(), Observer, RadioGroup.OnCheckedChangeListener,
    View.OnClickListener {

    private lateinit var binding: ActivityDoTradeBinding
    private var symbol: Symbol? = null
    private var currencyPolicy: CurrencyPolicy? = null
    private lateinit var mSymbol: Symbol
    private var isManagedOrder = false
    private var position: Trade? = null
    private var mTicketId = 0L
    private var mActionType = ActionType.NEW_TRADE

    override fun onResume() {
        super.onResume()

        // Locale.US keeps '.' as the decimal separator whatever the device locale. A
        // validLotsLocation of 2 builds "%.2f", so 0.1 shows as "0.10".
        binding.etAmount.setText(
            String.format(
                Locale.US, "%." + AppManager.sharedInstance().validLotsLocation + "f",
                currencyPolicy?.minimumAmountPerDeal
            )
        )
        // 是否隐藏 stop
        if (ATraderApp.prefs.pull("selectedServerHideBuyStopSellStop", false) == true) {
            binding.rBuyStop.visibility = View.GONE
            binding.rSellStop.visibility = View.GONE
        }

        if (!mSymbol.sellOnly) {
            binding.bSell.visibility = View.GONE
            binding.rSellStop.visibility = View.GONE
            binding.rSellLimit.visibility = View.GONE
        }

        if (!mSymbol.buyOnly) {
            binding.bBuy.visibility = View.GONE
            binding.rBuyStop.visibility = View.GONE
            binding.rBuyLimit.visibility = View.GONE
        }

        // Resets the shared panels to a baseline on every resume. The per-action fill methods
        // below then change visibility from this state, so this must run first.
        binding.llBuySell.visibility = View.VISIBLE
        binding.clPrice.visibility = View.GONE
        binding.clSl.visibility = View.GONE
        binding.clTp.visibility = View.GONE
        binding.llPlace.visibility = View.GONE

        // Any action type not listed, such as CLOSE_BY_HEDGE, falls through to the market layout.
        when (mActionType) {
            ActionType.NEW_TRADE -> {
                binding.rgOrderType.visibility = View.GONE
            }
            ActionType.CLOSE_POSITION, ActionType.MANAGE_POSITION -> {
                fillMarket()
            }
            ActionType.UPDATE_ENTRY -> fillPending()
            ActionType.UPDATE_SLTP -> fillManage()
            else -> fillMarket()
        }

        setContent()

        // A tap anywhere on the root view dismisses the comment panel.
        binding.root.setOnClickListener {
            binding.layoutComment.visibility = View.GONE
        }
    }

    private fun fillMarket() {
        binding.rgTradeType.visibility = View.GONE
        binding.rgOrderType.visibility = View.GONE
        binding.llBuySell.visibility = View.GONE
        binding.clPrice.visibility = View.GONE
        binding.llPlace.visibility = View.GONE

        val bundle = intent.extras
        // The lookup uses mTicketId. If nothing matches, position is null, and symbol and the
        // managed amount stay unset.
        position = TradesRepository.getPositionById(mTicketId)

        // Closing takes its amount from the "Amount" extra rather than from the position. Managing
        // takes it from remainingAmount.
        if (mActionType == ActionType.CLOSE_POSITION || mActionType == ActionType.CLOSE_BY_HEDGE) {
            binding.etAmount.setText(
                String.format(
                    Locale.US, "%." + AppManager.sharedInstance().validLotsLocation + "f",
                    bundle?.getDouble("Amount")
                )
            )
        } else if (mActionType == ActionType.MANAGE_POSITION) {
            binding.etAmount.setText(position?.remainingAmount)
        }

        if (mActionType == ActionType.CLOSE_POSITION) {
            binding.clSl.visibility = View.GONE
            binding.clTp.visibility = View.GONE
            binding.llClose.visibility = View.VISIBLE
            symbol = position?.symbol1
            setCloseBtnTitle()
        } else if (mActionType == ActionType.MANAGE_POSITION) {
            isManagedOrder = true
            binding.clSl.visibility = View.VISIBLE
            binding.clTp.visibility = View.VISIBLE
            binding.llModifyMarket.visibility = View.VISIBLE
        } else if (mActionType == ActionType.CLOSE_BY_HEDGE) {
            binding.clSl.visibility = View.GONE
            binding.clTp.visibility = View.GONE
            binding.llCloseByHedge.visibility = View.VISIBLE
            binding.clAmount.visibility = View.VISIBLE
            binding.llSpinner.visibility = View.VISIBLE

            setSpinner()
        }

        // Validation runs only after the amount field has been filled for the current action.
        checkAmountValid()
    }

    private fun fillPending() {
        // The order type of an existing pending order is fixed. Its type radios are also disabled
        // further down.
        binding.rgOrderType.isEnabled = false
        binding.llBuySell.visibility = View.GONE
        binding.clPrice.visibility = View.VISIBLE
        binding.clSl.visibility = View.VISIBLE
        binding.clTp.visibility = View.VISIBLE

        binding.llPlace.visibility = View.GONE
        binding.llModifyPending.visibility = View.VISIBLE
        binding.rgTradeType.visibility = View.GONE

        // The pending order's id comes from the "OrderId" extra and replaces mTicketId. It becomes
        // 0 when the extra is absent.
        val orderId = intent.getLongExtra("OrderId", 0L)
        mTicketId = orderId

        val buySell = intent.getIntExtra("BuySell", 1)
        val amount = intent.getDoubleExtra("Amount", 0.0)
        val openPrice = intent.getDoubleExtra("OpenPrice", 0.0)
        binding.etAmount.setText(
            String.format(
                Locale.US, "%." + AppManager.sharedInstance().validLotsLocation + "f",
                amount
            )
        )
        // Prices use the symbol's digits. With decimalDigits 5, 1.2345 shows as "1.23450".
        binding.etAtPrice.setText(
            String.format(
                Locale.US, "%." + mSymbol.decimalDigits + "f",
                openPrice
            )
        )

        val sl = intent.getDoubleExtra("SL", 0.0)
        val tp = intent.getDoubleExtra("TP", 0.0)

        // A stop loss of 0.0 means none is set, so the field is left empty instead of showing
        // zeros.
        if (sl == 0.0) {
            binding.etSl.setText("")
        } else {
            binding.etSl.setText(
                String.format(
                    Locale.US, "%." + mSymbol.decimalDigits + "f",
                    intent.getDoubleExtra("SL", 0.0)
                )
            )
        }

        if (tp == 0.0) {
            binding.etTp.setText("")
        } else {
            binding.etTp.setText(
                String.format(
                    Locale.US, "%." + mSymbol.decimalDigits + "f",
                    intent.getDoubleExtra("TP", 0.0)
                )
            )
        }

        // If BuySell matches none of the four LimitType values, no type radio is checked.
        if (buySell == LimitType.BUY_LIMIT.value) {
            binding.rBuyLimit.isChecked = true
        } else if (buySell == LimitType.BUY_STOP.value) {
            binding.rBuyStop.isChecked = true
        } else if (buySell == LimitType.SELL_LIMIT.value) {
            binding.rSellLimit.isChecked = true
        } else if (buySell == LimitType.SELL_STOP.value) {
            binding.rSellStop.isChecked = true
        }

        binding.rBuyLimit.isEnabled = false
        binding.rBuyStop.isEnabled = false
        binding.rSellLimit.isEnabled = false
        binding.rSellStop.isEnabled = false

        // Price validation needs the currency policy, so it is skipped while that is null.
        if (currencyPolicy != null) {
            checkPriceValid()
        }
    }

}
