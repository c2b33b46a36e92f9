package com.lanredor.Chessboard.view

import android.app.AlertDialog
import android.view.View
import android.widget.RadioGroup
import android.widget.Toast
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.model.Symbol
import com.lanredor.Chessboard.databinding.ActivityDoTradeBinding
import java.util.Observer

class DoTradeActivity : BaseActivity(), Observer, View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private lateinit var binding: ActivityDoTradeBinding

    private lateinit var mSymbol: Symbol
    /**
     * Keeps the no-policy toast to one showing per activity instance.
     */
    private var isToastShowed = false
    private var mMarketState: Boolean = true

    private fun showAlertNoPolicy() {
        if(!isToastShowed) {
            Toast.makeText(this, getString(R.string.do_trade_no_policy), Toast.LENGTH_SHORT).show()
            isToastShowed = true;
        }
    }

    private fun showResponseAlert(msg: String) {
        var message = msg
        // Replaces any connection-failure text, matched case-insensitively, with the localized
        // server message.
        if(message.contains("failed to connect to", ignoreCase = true)) {
            message =  ATraderApp.appContext.getString(R.string.failed_connect_server)
        }
        val builder = AlertDialog.Builder(this)
        builder.setTitle(AppManager.sharedInstance().currentServerName)
            .setMessage(message)
            .setPositiveButton(
                android.R.string.ok
            ) { dialog, _ ->
                dialog.cancel()
            }.show()
    }

    /**
     * One listener serves both radio groups, told apart by group id; a null group changes nothing.
     */
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        when(group?.id) {
            R.id.rgTradeType -> run {
                when (checkedId) {
                    R.id.rMarket -> {
                        // True for market mode, false for pending; only this group sets it.
                        mMarketState = true
                        binding.llBuySell.visibility = View.VISIBLE
                        binding.rgOrderType.visibility = View.GONE
                        binding.clPrice.visibility = View.GONE
                        binding.clSl.visibility = View.GONE
                        binding.clTp.visibility = View.GONE
                        binding.llPlace.visibility = View.GONE
                        binding.llModifyPending.visibility = View.GONE
                    }
                    R.id.rPending -> {
                        mMarketState = false
                        binding.rgOrderType.visibility = View.VISIBLE
                        binding.clSl.visibility = View.VISIBLE
                        binding.clTp.visibility = View.VISIBLE
                        binding.clPrice.visibility = View.VISIBLE
                        binding.llBuySell.visibility = View.GONE
                        binding.llPlace.visibility = View.VISIBLE
                        binding.llModifyPending.visibility = View.GONE
                        // Order type may already be checked, so the Place button rule is applied
                        // again on switching to pending.
                        checkBuySellOnly()
                    }
                }
                group?.requestFocus()
            }
            R.id.rgOrderType -> run {
                checkBuySellOnly()
            }
        }

    }

    private fun checkBuySellOnly() {
        // Reset to visible first so an earlier GONE does not persist; with no order type checked
        // it stays visible.
        binding.bPlace.visibility = View.VISIBLE
        when(binding.rgOrderType.checkedRadioButtonId) {
            R.id.rBuyLimit -> run {
                // Place stays visible for buy types only when buyOnly is set, and for sell types
                // only when sellOnly is set.
                if(!mSymbol.buyOnly) binding.bPlace.visibility = View.GONE
            }
            R.id.rBuyStop -> run {
                if(!mSymbol.buyOnly) binding.bPlace.visibility = View.GONE
            }
            R.id.rSellLimit -> run {
                if(!mSymbol.sellOnly) binding.bPlace.visibility = View.GONE
            }
            R.id.rSellStop -> run {
                if(!mSymbol.sellOnly) binding.bPlace.visibility = View.GONE
            }
        }
        checkPriceValid()
    }

    // Maps the checked order type to its code: 1 buy limit, 2 buy stop, 3 sell limit, 4 sell stop.
    private fun getLimitType() : Int {
        // With no order type checked the code defaults to 1.
        var type = 1
        when(binding.rgOrderType.checkedRadioButtonId) {
            R.id.rBuyLimit -> type = 1
            R.id.rBuyStop -> type = 2
            R.id.rSellLimit -> type = 3
            R.id.rSellStop -> type = 4
        }
        return type
    }

}
