package com.lanredor.Chessboard.view

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RadioGroup
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.global.ActionType
import com.lanredor.Chessboard.data.model.CurrencyPolicy
import com.lanredor.Chessboard.data.model.Trade
import com.lanredor.Chessboard.data.repository.TradesRepository
import com.lanredor.Chessboard.databinding.ActivityDoTradeBinding
import java.util.Observer
import kotlin.math.pow

class DoTradeActivity : BaseActivity(), Observer, RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    private lateinit var binding: ActivityDoTradeBinding
    private var mActionType: ActionType = ActionType.NEW_TRADE
    private var mHedgeTicketID: String = "0"
    private var currencyPolicy: CurrencyPolicy? = null
    private var mTicketId: Long = 0
    private var amount: Double = 0.0


    /**
     * Checks the typed amount against the currency policy for the current action type, then
     * enables or greys out all four trade buttons. Returns false for empty input, a lone ".", no
     * policy, or any exception while checking.
     */
    fun checkAmountValid(): Boolean {
        var result = false
        var str_amount = binding.etAmount.text.toString()
        if (!(str_amount.length == 0 || str_amount.equals(".", ignoreCase = true))) {
            getLimitType()
            if (currencyPolicy == null) {
                showAlertNoPolicy()
                return false
            }

            var bundle  = intent.extras
            if (bundle == null)
                bundle = Bundle()
            try {
                val posTrade = TradesRepository.getPositionById(mTicketId)
                if (mActionType === ActionType.CLOSE_BY_HEDGE) {
                    // An empty or "N/A" hedge ticket leaves result false.
                    if (!(mHedgeTicketID.length == 0 || mHedgeTicketID.equals(
                            "N/A",
                            ignoreCase = true
                        ))
                    ) {
                        val maxClosable = TradesRepository.getPositionById(mTicketId)
                        val hedgeVolume = TradesRepository.getPositionById(mHedgeTicketID.toLong())
                        val maxAmount = if (maxClosable!!.amount > hedgeVolume!!.amount) maxClosable.amount else hedgeVolume.amount
                        // Hedge close checks only the policy minimum; there is no upper bound
                        // here.
                        result = currencyPolicy!!.minimumAmountPerDeal <= str_amount.toDouble()
                    }
                } else if (mActionType === ActionType.NEW_TRADE || mActionType === ActionType.UPDATE_ENTRY) {
                    result =
                        (currencyPolicy!!.minimumAmountPerDeal <= str_amount.toDouble() &&
                                str_amount.toDouble() <= currencyPolicy!!.maximumAmountPerDeal)
                } else if (mActionType === ActionType.CLOSE_POSITION) {
                    // Closing is capped by the position's posAmount, not by the policy maximum.
                    result =
                        (currencyPolicy!!.minimumAmountPerDeal <= str_amount.toDouble() &&
                                str_amount.toDouble() <= posTrade!!.posAmount)
                } else if (mActionType === ActionType.MANAGE_POSITION) {
                    result =
                        (currencyPolicy!!.minimumAmountPerDeal <= str_amount.toDouble() &&
                                str_amount.toDouble() <= posTrade!!.remainingAmount.toDouble())
                } else {
                    // Any other action treats mTicketId as an SL/TP ticket. The cap is the linked
                    // position's remaining amount plus the order's own amount. If the position is
                    // gone, the policy maximum is used instead.
                    val sltp = TradesRepository.getSltpById(mTicketId)
                    val positionPtr = TradesRepository.getPositionById(sltp!!.posTicketID)
                    result = if (positionPtr != null) {
                        (currencyPolicy!!.minimumAmountPerDeal <= str_amount.toDouble() &&
                                str_amount.toDouble() <= (positionPtr.remainingAmount.toDouble() + sltp.orderAmount))
                    } else {
                        (currencyPolicy!!.minimumAmountPerDeal <= str_amount.toDouble() &&
                                str_amount.toDouble() <= currencyPolicy!!.maximumAmountPerDeal)
                    }
                }
            } catch (err: Exception) {
                // Missing records hit by !! and unparsable text such as "1.2.3" end up here as
                // invalid.
                Log.e("error", err.toString())
                result = false
            }
            //Check lot digits
            if (result) {
                // The amount must be a whole multiple of the minimum deal. For example, with 2 lot
                // digits and a minimum of 0.1, 0.35 gives 35 % 10 = 5 (rejected) and 0.30 gives 30
                // (accepted). Rounding removes float noise such as 30.000000000000004.
                val decimal_p = 10.0.pow(AppManager.sharedInstance().validLotsLocation)
                val n1 = Math.round(str_amount.toDouble() * decimal_p)
                val tmp = Math.round(currencyPolicy!!.minimumAmountPerDeal * decimal_p)
                // If the minimum rounds to 0 at this precision, the step check is skipped, which
                // also avoids a Long modulo by zero.
                if (tmp != 0L)
                    result = (n1 % tmp == 0.toLong())
            }


            if (result) {
                binding.bBuy.isEnabled = (true)
                binding.bBuy.setBackgroundColor(getColor(R.color.color_blue_700))
                binding.bSell.isEnabled = (true)
                binding.bSell.setBackgroundColor(getColor(R.color.color_red_200))
                binding.bClose.isEnabled = (true)
                binding.bClose.setBackgroundColor(getColor(R.color.color_yellow_700))
                binding.bCloseByHedge.isEnabled = (true)
                binding.bCloseByHedge.setBackgroundColor(getColor(R.color.color_yellow_700))
            } else {
                binding.bBuy.isEnabled = (false)
                binding.bBuy.setBackgroundColor(Color.GRAY)
                binding.bSell.isEnabled = (false)
                binding.bSell.setBackgroundColor(Color.GRAY)
                binding.bClose.isEnabled = (false)
                binding.bClose.setBackgroundColor(Color.GRAY)
                binding.bCloseByHedge.isEnabled =(false)
                binding.bCloseByHedge.setBackgroundColor(Color.GRAY)
            }
        } else {
            binding.bBuy.isEnabled = (false)
            binding.bBuy.setBackgroundColor(Color.GRAY)
            binding.bSell.isEnabled = (false)
            binding.bSell.setBackgroundColor(Color.GRAY)
            binding.bClose.isEnabled = (false)
            binding.bClose.setBackgroundColor(Color.GRAY)
            binding.bCloseByHedge.isEnabled = (false)
            binding.bCloseByHedge.setBackgroundColor(Color.GRAY)
        }
        return result
    }


}
