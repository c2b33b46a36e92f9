package com.lanredor.Chessboard.view

import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.global.ActionType
import com.lanredor.Chessboard.data.model.CurrencyPolicy
import com.lanredor.Chessboard.data.model.Symbol
import com.lanredor.Chessboard.databinding.ActivityDoTradeBinding
import java.util.Locale
import java.util.Observable
import java.util.Observer
import org.json.JSONObject

/**
 * This screen listens to an Observable for updates and to its own radio group and clicks, and it
 * prefills trade fields from the symbol's quote and currency policy.
 */
class DoTradeActivity : BaseActivity(), Observer, RadioGroup.OnCheckedChangeListener, View.OnClickListener{

    private lateinit var binding: ActivityDoTradeBinding
    private  var currencyPolicy: CurrencyPolicy? = null
    /**
     * This starts as a new trade, so the stop-loss and take-profit defaults come from the live
     * quote only in MANAGE_POSITION mode.
     */
    private  var mActionType: ActionType = ActionType.NEW_TRADE
    /**
     * At 0, the manage-position defaults use the ask-side formulas.
     */
    private var mBuySellType = 0
    private lateinit var mSymbol: Symbol

    // Prefills an empty field with a default derived from the currency policy when it gains focus
    fun focusEditText(et: EditText, hasFocus: Boolean) {
        // Every branch below needs a policy, so a missing one shows an alert instead. This also
        // happens when the field loses focus. The price branches read the offsets from
        // mSymbol.currencyPolicy, not from this field.
        if (currencyPolicy == null) {
            showAlertNoPolicy()
            return
        }
        val offsetTypeLimit: Int = currencyPolicy!!.limitOffsetTypeId
        val offsetTypeStop: Int = currencyPolicy!!.stopOffsetTypeId
        // Prefilling happens only on focus gain and only into an empty field, so user-typed values
        // are never replaced.
        if (et == binding.etAmount && hasFocus) {
            if (binding.etAmount.text.isEmpty()) {
                try {
                    binding.etAmount.setText(String.format(
                        Locale.US, "%." + AppManager.sharedInstance().validLotsLocation + "f",
                        currencyPolicy!!.minimumAmountPerDeal
                    ))
                } catch (exp: Exception) {
                    // If formatting fails, the amount field stays empty.
                    Log.e("error", exp.toString())
                }
            }
        } else if (et == binding.etAtPrice && hasFocus) {
            if (binding.etAtPrice.text.isEmpty()) {
                if (limitType == 1) {
                    // Offsets are stored in points and scaled by 10^decimalDigits. For example,
                    // with decimalDigits 5 and limitOffset 20 the offset is 0.0002, so an
                    // askWithSpread of 1.10250 prefills 1.10230.
                    binding.etAtPrice.setText(
                        mSymbol.formatPrice(
                            mSymbol.askWithSpread -
                                    mSymbol.currencyPolicy!!
                                        .limitOffset / Math.pow(
                                10.0,
                                mSymbol.decimalDigits.toDouble()
                            )
                        )
                    )
                    // Offset type 2 anchors the price to the session low instead of the quote. It
                    // overwrites the text just set, so this check must stay after the quote-based
                    // setText.
                    if (offsetTypeLimit == 2) {
                        binding.etAtPrice.setText(
                            mSymbol.formatPrice(
                                mSymbol.low -
                                        mSymbol.currencyPolicy!!
                                            .limitOffset / Math.pow(
                                    10.0,
                                    mSymbol.decimalDigits.toDouble()
                                )
                            )
                        )
                    }
                } else if (limitType == 2) {
                    binding.etAtPrice.setText(
                        mSymbol.formatPrice(
                            mSymbol.askWithSpread +
                                    mSymbol.currencyPolicy!!.stopOffset /
                                    Math.pow(10.0, mSymbol.decimalDigits.toDouble())
                        )
                    )
                    if (offsetTypeStop == 2) {
                        binding.etAtPrice.setText(
                            mSymbol.formatPrice(
                                mSymbol.high +
                                        mSymbol.currencyPolicy!!.stopOffset / Math.pow(
                                    10.0,
                                    mSymbol.decimalDigits.toDouble()
                                )
                            )
                        )
                    }
                } else if (limitType == 3) {
                    binding.etAtPrice.setText(
                        mSymbol.formatPrice(
                            mSymbol.bidWithSpread +
                                    mSymbol.currencyPolicy!!.limitOffset /
                                    Math.pow(10.0, mSymbol.decimalDigits.toDouble())
                        )
                    )
                    if (offsetTypeLimit == 2) {
                        binding.etAtPrice.setText(
                            mSymbol.formatPrice(
                                mSymbol.high +
                                        mSymbol.currencyPolicy!!.limitOffset / Math.pow(
                                    10.0,
                                    mSymbol.decimalDigits.toDouble()
                                )
                            )
                        )
                    }
                } else if (limitType == 4) {
                    binding.etAtPrice.setText(
                        mSymbol.formatPrice(
                            mSymbol.bidWithSpread -
                                    mSymbol.currencyPolicy!!.stopOffset /
                                    Math.pow(10.0, mSymbol.decimalDigits.toDouble())
                        )
                    )
                    if (offsetTypeStop == 2) {
                        binding.etAtPrice.setText(
                            mSymbol.formatPrice(
                                mSymbol.low -
                                        mSymbol.currencyPolicy!!.stopOffset / Math.pow(
                                    10.0,
                                    mSymbol.decimalDigits.toDouble()
                                )
                            )
                        )
                    }
                }
            }
        } else if (et == binding.etSl && hasFocus) {
            if (et.text.isEmpty()) {
                if (binding.etAtPrice.text.isNotEmpty() &&
                    !binding.etAtPrice.text.toString().equals(".", ignoreCase = true) &&
                    binding.etAtPrice.text.toString().toDouble() > 0
                ) {
                    val `val`: Double = binding.etAtPrice.text.toString().toDouble()
                    // Types 1 and 2 take their entry from askWithSpread, so the stop goes below
                    // the entered price. Types 3 and 4 take theirs from bidWithSpread, so the stop
                    // goes above it.
                    if (limitType == 1 || limitType == 2) {
                        et.setText(
                            mSymbol.formatPrice(
                                `val` -
                                        mSymbol.currencyPolicy!!.stopOffset / Math.pow(
                                    10.0,
                                    mSymbol.decimalDigits.toDouble()
                                )
                            )
                        )
                    } else if (limitType == 3 || limitType == 4) {
                        et.setText(
                            mSymbol.formatPrice(
                                `val` +
                                        mSymbol.currencyPolicy!!.stopOffset /
                                        Math.pow(10.0, mSymbol.decimalDigits.toDouble())
                            )
                        )
                    }
                } else if (mActionType == ActionType.MANAGE_POSITION) {
                    // A value of 1 measures the stop from the bid, below it. Any other value,
                    // including the initial 0, measures from the ask, above it.
                    if (mBuySellType == 1) {
                        et.setText(
                            mSymbol.formatPrice(
                                mSymbol.bidWithSpread -
                                        mSymbol.currencyPolicy!!
                                            .stopOffset / Math.pow(
                                    10.0,
                                    mSymbol.decimalDigits.toDouble()
                                )
                            )
                        )
                        if (offsetTypeStop == 2) {
                            et.setText(
                                mSymbol.formatPrice(
                                    mSymbol.low -
                                            mSymbol.currencyPolicy!!.stopOffset / Math.pow(
                                        10.0,
                                        mSymbol.decimalDigits.toDouble()
                                    )
                                )
                            )
                        }
                    } else {
                        et.setText(
                            mSymbol.formatPrice(
                                mSymbol.askWithSpread +
                                        mSymbol.currencyPolicy!!
                                            .stopOffset / Math.pow(
                                    10.0,
                                    mSymbol.decimalDigits.toDouble()
                                )
                            )
                        )
                        if (offsetTypeStop == 2) {
                            et.setText(
                                mSymbol.formatPrice(
                                    mSymbol.high +
                                            mSymbol.currencyPolicy!!.stopOffset / Math.pow(
                                        10.0,
                                        mSymbol.decimalDigits.toDouble()
                                    )
                                )
                            )
                        }
                    }
                }
            }
        } else if (et == binding.etTp && hasFocus) {
            if (et.text.isEmpty()) {
                if (binding.etAtPrice.text.isNotEmpty() &&
                    !binding.etAtPrice.text.toString().equals(".", ignoreCase = true) &&
                    binding.etAtPrice.text.toString().toDouble() > 0
                ) {
                    val `val`: Double = binding.etAtPrice.text.toString().toDouble()
                    // The take-profit mirrors the stop rule: above the entered price for types 1
                    // and 2, below it for types 3 and 4.
                    if (limitType == 1 || limitType == 2) {
                        et.setText(
                            mSymbol.formatPrice(
                                `val` +
                                        mSymbol.currencyPolicy!!.limitOffset / Math.pow(
                                    10.0,
                                    mSymbol.decimalDigits.toDouble()
                                )
                            )
                        )
                    } else if (limitType == 3 || limitType == 4) {
                        et.setText(
                            mSymbol.formatPrice(
                                `val` -
                                        mSymbol.currencyPolicy!!.limitOffset /
                                        Math.pow(10.0, mSymbol.decimalDigits.toDouble())
                            )
                        )
                    }
                } else if (mActionType == ActionType.MANAGE_POSITION) {
                    // This is the take-profit counterpart: a value of 1 goes above the bid (or
                    // above the high for offset type 2), and any other value goes below the ask
                    // (or below the low).
                    if (mBuySellType == 1) {
                        et.setText(
                            mSymbol.formatPrice(
                                mSymbol.bidWithSpread +
                                        mSymbol.currencyPolicy!!
                                            .limitOffset / Math.pow(
                                    10.0,
                                    mSymbol.decimalDigits.toDouble()
                                )
                            )
                        )
                        if (offsetTypeLimit == 2) {
                            et.setText(
                                mSymbol.formatPrice(
                                    mSymbol.high +
                                            mSymbol.currencyPolicy!!.limitOffset / Math.pow(
                                        10.0,
                                        mSymbol.decimalDigits.toDouble()
                                    )
                                )
                            )
                        }
                    } else {
                        et.setText(
                            mSymbol.formatPrice(
                                mSymbol.askWithSpread -
                                        mSymbol.currencyPolicy!!
                                            .limitOffset / Math.pow(
                                    10.0,
                                    mSymbol.decimalDigits.toDouble()
                                )
                            )
                        )
                        if (offsetTypeLimit == 2) {
                            et.setText(
                                mSymbol.formatPrice(
                                    mSymbol.low -
                                            mSymbol.currencyPolicy!!.limitOffset / Math.pow(
                                        10.0,
                                        mSymbol.decimalDigits.toDouble()
                                    )
                                )
                            )
                        }
                    }
                }
            }
        }
        // This runs for every call, including focus loss, and leaves the cursor after any
        // prefilled or existing text.
        et.setSelection(et.text.length)
    }

    /**
     * A null argument is ignored. Any ArrayList, whatever its element type, rebuilds the content
     * through setContent. A String is parsed as JSON, and exceptions such as malformed JSON are
     * logged rather than propagated.
     */
    override fun update(o: Observable?, arg: Any?) {
        if (arg != null) {
            try {
                if (arg is String) {
                    JSONObject(arg.toString())
                } else if (arg is ArrayList<*>) {
                    setContent()
                }
            } catch (e: Exception) {
                Log.e("error", e.toString())
            }
        }
    }
}
