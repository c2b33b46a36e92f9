package com.lanredor.Chessboard.view

import android.graphics.Color
import android.view.View
import android.widget.RadioGroup
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.global.ActionType
import com.lanredor.Chessboard.data.global.LimitType
import com.lanredor.Chessboard.data.model.CurrencyPolicy
import com.lanredor.Chessboard.data.model.Symbol
import com.lanredor.Chessboard.databinding.ActivityDoTradeBinding
import java.util.Observer
import kotlin.math.pow

class DoTradeActivity : BaseActivity(), Observer, RadioGroup.OnCheckedChangeListener,
    View.OnClickListener {
    private lateinit var binding: ActivityDoTradeBinding
    private lateinit var mSymbol: Symbol
    private var mBuySellType: Int = 0
    private var mActionType = ActionType.NEW_TRADE
    private var currencyPolicy: CurrencyPolicy? = null
    private var isManagedOrder = false
    private var mAtPrice = 0.0
    private var sl: Double? = null
    private var tp: Double? = null


    // Checks the entered entry price, stop loss and take profit against the symbol's
    // limit and stop offsets, then enables or disables the order buttons.
    private fun checkPriceValid() {
        var at = binding.etAtPrice.text.toString()
        // An empty field or a lone "." counts as 0.0, so the price checks still run. Where a check
        // requires a positive price, a zero entry fails.
        val entryPrice = if (at.isNotEmpty() && !at.equals(
                ".",
                true
            )
        ) at.toDouble() else 0.0
        val limitType = getLimitType()
        // Without a policy no offsets exist, so the method returns early and leaves the buttons in
        // their previous state.
        if (currencyPolicy == null) {
            showAlertNoPolicy()
            return
        }
        val limitOffsetType = currencyPolicy!!.limitOffsetTypeId
        val stopOffsetType = currencyPolicy!!.stopOffsetTypeId
        var isEnteriesValid: Boolean
        // Managed orders skip entry-price validation entirely; only SL/TP and the amount gate
        // them.
        if (!isManagedOrder) {
            if (limitType == LimitType.BUY_LIMIT.value) {
                isEnteriesValid = if (0.0 < entryPrice) {
                    // Offsets are stored in points and scaled by the symbol's decimal digits. With
                    // a limitOffset of 20 and 5 decimal digits, the margin is 20 / 10^5 = 0.0002
                    // below askWithSpread.
                    entryPrice < mSymbol.askWithSpread - (mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(
                        mSymbol.decimalDigits
                    ))
                } else false
                // An offset type of 2 replaces the spread-based result: the margin is then
                // measured from the low, not from the current ask.
                if (limitOffsetType == 2) {
                    isEnteriesValid = if (0.0 < entryPrice) {
                        entryPrice < mSymbol.low - (mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(
                            mSymbol.decimalDigits
                        ))
                    } else false
                }
            } else if (limitType == LimitType.BUY_STOP.value) {
                isEnteriesValid =
                    entryPrice > mSymbol.askWithSpread + (mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(
                        mSymbol.decimalDigits
                    ))
                if (stopOffsetType == 2) {
                    isEnteriesValid =
                        entryPrice > mSymbol.high + (mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(
                            mSymbol.decimalDigits
                        ))
                }
            } else if (limitType == LimitType.SELL_LIMIT.value) {
                isEnteriesValid =
                    entryPrice > mSymbol.bidWithSpread + (mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(
                        mSymbol.decimalDigits
                    ))
                if (limitOffsetType == 2) {
                    isEnteriesValid =
                        entryPrice > mSymbol.high + (mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(
                            mSymbol.decimalDigits
                        ))
                }
            } else if (limitType == LimitType.SELL_STOP.value) {
                isEnteriesValid = if (0.0 < entryPrice) {
                    entryPrice < mSymbol.bidWithSpread - (mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(
                        mSymbol.decimalDigits
                    ))
                } else false
                if (stopOffsetType == 2) {
                    isEnteriesValid = if (0.0 < entryPrice) {
                        entryPrice < mSymbol.low - (mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(
                            mSymbol.decimalDigits
                        ))
                    } else false
                }
            } else {
                isEnteriesValid = true
            }
        } else {
            isEnteriesValid = true
        }

        // These start false so that a non-positive SL or TP under a "0.0 <" guard stays invalid
        // rather than defaulting to true.
        var isSLValid = false
        var isTPValid = false
        if (binding.etSl.text.toString().isNotEmpty() && !binding.etSl.text.toString().equals(
                ".",
                true
            )
        ) {
            // The parsed value is kept in the field even when it fails validation.
            sl = binding.etSl.text.toString().toDouble()
            if (mActionType == ActionType.NEW_TRADE || mActionType == ActionType.UPDATE_ENTRY) {
                if (binding.etAtPrice.text.toString().isNotEmpty() && !binding.etAtPrice.text.toString()
                        .equals(
                            ".",
                            true
                        )
                ) {
                    mAtPrice = binding.etAtPrice.text.toString().toDouble()
                    // Types 1 and 2 need the SL below the entry price and the TP above it; types 3
                    // and 4 need the reverse. Both use the stop offset for SL and the limit offset
                    // for TP.
                    if (limitType == 1 || limitType == 2) {
                        if (0.0 < sl!!) {
                            isSLValid = sl!! < mAtPrice - (mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(
                                mSymbol.decimalDigits
                            ))
                        }
                    } else if (limitType == 3 || limitType == 4) {
                        isSLValid =
                            sl!! > mAtPrice + (mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(
                                mSymbol.decimalDigits
                            ))
                    } else {
                        isSLValid = true
                    }
                } else {
                    // Without an at-price, entryPrice is 0.0 here, and no offset is applied to the
                    // comparison.
                    if (limitType == 1 || limitType == 2) {
                        if (0.0 < sl!!) {
                            isSLValid = sl!! < entryPrice
                        }
                    } else if (limitType == 3 || limitType == 4) {
                        isSLValid = sl!! > entryPrice
                    } else {
                        isSLValid = true
                    }
                }
            } else if (mActionType == ActionType.MANAGE_POSITION || mActionType == ActionType.UPDATE_SLTP) {
                // For an open position, the SL is measured from the side it would close against:
                // bid for type 1, ask for type 2.
                if (mBuySellType == 1) {
                    if (0.0 < sl!!) {
                        isSLValid =
                            sl!! < mSymbol.bidWithSpread - (mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(
                                mSymbol.decimalDigits
                            ))
                    }
                    // As with entries, offset type 2 replaces the bid-based check with one against
                    // the low.
                    if (stopOffsetType == 2) {
                        isSLValid = if (0.0 < sl!!) {
                            sl!! < mSymbol.low - (mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(
                                mSymbol.decimalDigits
                            ))
                        } else false
                    }
                } else if (mBuySellType == 2) {
                    isSLValid =
                        sl!! > mSymbol.askWithSpread + (mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(
                            mSymbol.decimalDigits
                        ))
                    if (stopOffsetType == 2) {
                        isSLValid =
                            sl!! > mSymbol.high + (mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(
                                mSymbol.decimalDigits
                            ))
                    }
                } else {
                    isSLValid = true
                }
            } else {
                isSLValid = true
            }
        } else {
            isSLValid = true
        }

        if (binding.etTp.text.toString().isNotEmpty() && !binding.etTp.text.toString().equals(
                ".",
                true
            )
        ) {
            tp = binding.etTp.text.toString().toDouble()
            if (mActionType == ActionType.NEW_TRADE || mActionType == ActionType.UPDATE_ENTRY) {
                if (binding.etAtPrice.text.toString().isNotEmpty() && !binding.etAtPrice.text.toString()
                        .equals(
                            ".",
                            true
                        )
                ) {
                    mAtPrice = entryPrice
                    if (limitType == 1 || limitType == 2) {
                        isTPValid =
                            tp!! > mAtPrice + (mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(
                                mSymbol.decimalDigits
                            ))
                    } else if (limitType == 3 || limitType == 4) {
                        if (0.0 < tp!!) {
                            isTPValid =
                                tp!! < mAtPrice - (mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(
                                    mSymbol.decimalDigits
                                ))
                        }
                    } else {
                        isTPValid = true
                    }
                } else {
                    if (limitType == 1 || limitType == 2) {
                        isTPValid = tp!! > entryPrice
                    } else if (limitType == 3 || limitType == 4) {
                        if (0.0 < tp!!) {
                            isTPValid = tp!! < entryPrice
                        }
                    } else {
                        isTPValid = true
                    }
                }
            } else if (mActionType == ActionType.MANAGE_POSITION || mActionType == ActionType.UPDATE_SLTP) {
                if (mBuySellType == 1) {
                    isTPValid =
                        tp!! > mSymbol.bidWithSpread + (mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(
                            mSymbol.decimalDigits
                        ))
                    if (limitOffsetType == 2) {
                        isTPValid =
                            tp!! > mSymbol.high + (mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(
                                mSymbol.decimalDigits
                            ))
                    }
                } else if (mBuySellType == 2) {
                    if (0.0 < tp!!) {
                        isTPValid =
                            tp!! < mSymbol.askWithSpread - (mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(
                                mSymbol.decimalDigits
                            ))
                        // This override is nested under the positive-TP guard, so a non-positive
                        // TP stays invalid even with offset type 2.
                        if (limitOffsetType == 2) {
                            if (0.0 < tp!!) {
                                isTPValid =
                                    tp!! < mSymbol.low - (mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(
                                        mSymbol.decimalDigits
                                    ))
                            }
                        }
                    }
                } else {
                    isTPValid = true
                }
            } else {
                isTPValid = true
            }
        } else {
            isTPValid = true
        }

        // A lone "." skips the parse branch above and would otherwise count as valid, so it is
        // rejected here.
        if (binding.etSl.text.toString().equals(".", true)) isSLValid = false
        if (binding.etTp.text.toString().equals(".", true)) isTPValid = false
        // A managed order must carry at least one of SL or TP. Clearing both fails SL validation.
        if (isManagedOrder) {
            if (binding.etSl.text.toString().isEmpty()) {
                if (binding.etTp.text.toString().isEmpty()) {
                    isSLValid = false
                }
            }
        }

        // checkAmountValid() runs first and on every call, even when the price checks have already
        // failed.
        if (checkAmountValid() && isEnteriesValid && isSLValid && isTPValid) {
            // All three action buttons are enabled or disabled together, whichever ones the
            // current screen shows.
            binding.bPlace.isEnabled = true
            binding.bPlace.setBackgroundColor(getColor(R.color.color_red_200))
            binding.bModifyPending.isEnabled = true
            binding.bModifyPending.setBackgroundColor(getColor(R.color.color_red_200))
            binding.bModifyMarket.isEnabled = true
            binding.bModifyMarket.setBackgroundColor(getColor(R.color.color_red_200))
        } else {
            binding.bPlace.isEnabled = false
            binding.bPlace.setBackgroundColor(Color.GRAY)
            binding.bModifyPending.isEnabled = false
            binding.bModifyPending.setBackgroundColor(Color.GRAY)
            binding.bModifyMarket.isEnabled = false
            binding.bModifyMarket.setBackgroundColor(Color.GRAY)
        }
    }

}
