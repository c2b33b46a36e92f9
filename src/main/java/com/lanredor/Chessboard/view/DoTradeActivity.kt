/*
 * Runs one trade ticket screen for the action named in the launching intent: open market or
 * pending orders, close a position, close it against an opposite hedge ticket, or edit a pending
 * entry or its SL/TP. onCreate reads the extras and wires every listener to this one instance,
 * then onResume picks fillMarket, fillPending or fillManage to lay out and prefill the form, and
 * setContent draws the quote. Each change to the amount field runs checkAmountValid, and each
 * change to price, SL or TP runs checkPriceValid, which also calls checkAmountValid. These checks
 * compare the inputs with the currency policy's amounts and offsets and enable or gray out the
 * action buttons. onClick turns the fields into a request form for TradesRepository and closes the
 * screen when a success callback brings an empty message, while JedisClient notifications redraw
 * the quote until onDestroy unregisters.
 */
package com.lanredor.Chessboard.view

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.View.OnFocusChangeListener
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Toast
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.JedisClient
import com.lanredor.Chessboard.data.api.RequestCallBack
import com.lanredor.Chessboard.data.global.ActionType
import com.lanredor.Chessboard.data.global.AppConfig
import com.lanredor.Chessboard.data.global.ChangeStatus
import com.lanredor.Chessboard.data.global.LimitType
import com.lanredor.Chessboard.data.global.PosType
import com.lanredor.Chessboard.data.model.CurrencyPolicy
import com.lanredor.Chessboard.data.model.DataModel
import com.lanredor.Chessboard.data.model.Symbol
import com.lanredor.Chessboard.data.model.Trade
import com.lanredor.Chessboard.data.repository.CurrencyPolicyRepository
import com.lanredor.Chessboard.data.repository.SymbolsRepository
import com.lanredor.Chessboard.data.repository.TradesRepository
import com.lanredor.Chessboard.databinding.ActivityDoTradeBinding
import com.skydoves.balloon.ArrowPositionRules
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import java.text.DecimalFormat
import java.util.Locale
import java.util.Observable
import java.util.Observer
import kotlin.math.min
import kotlin.math.pow
import org.json.JSONObject

/**
 * Trade ticket screen. This one instance is the listener for both radio groups and every button,
 * and it observes JedisClient.
 * This screen serves new market and pending orders, closes, hedge closes and SL/TP or entry
 * modifications. It also shows range hints for the amount, price, SL and TP fields.
 * This screen listens to an Observable for updates and to its own radio group and clicks, and it
 * prefills trade fields from the symbol's quote and currency policy.
 */
class DoTradeActivity : BaseActivity(), Observer, RadioGroup.OnCheckedChangeListener,
    View.OnClickListener {

    //Global Vars
    private lateinit var binding: ActivityDoTradeBinding

    /**
     * Ticket the screen acts on, first taken from the "TicketId" extra. fillPending and fillManage
     * replace it with "OrderId". It keys the position, sltp and pending-order lookups and goes
     * into the close, hedge and modify forms.
     */
    private var mTicketId = 0L

    /**
     * Amount parsed from etAmount when a button is clicked. The close, hedge, SL/TP and
     * entry-update forms carry it, while newMarket and newEntry parse the field text again
     * themselves.
     */
    private var amount = 0.0
    /**
     * Amount passed in the launching intent. Typing never changes it, and the hedge paths use it
     * together with mHedgeAmount as the upper cap on the amount.
     */
    private var mAmount = 0.0
    /**
     * Entry price copied from etAtPrice while validating or building SL/TP hints. The
     * entry-relative SL and TP bounds are offset from this value.
     */
    private var mAtPrice = 0.0
    /**
     * Last SL parsed by checkPriceValid or onClick. It stays null until a value is parsed, and
     * checkPriceValid does not reset it when the field is emptied, so newEntry receives whatever
     * it holds at that moment.
     */
    private var sl: Double? = null
    /**
     * TP counterpart of sl, with the same null and reset behaviour.
     */
    private var tp: Double? = null
    /**
     * Symbol id from the extras. It keys both the symbol lookup and the currency policy lookup and
     * is sent with new market and pending orders.
     */
    private var mSymbolId = 0
    /**
     * Assigned only inside the extras branch of onCreate, so the activity must be started with
     * extras. onResume reads it at once, and an unset lateinit property throws when read.
     */
    private lateinit var mSymbol: Symbol
    /**
     * Open position for mTicketId. fillMarket loads it, the close and market-modify clicks reload
     * it, and setCloseBtnTitle reads it for the button label.
     */
    private var position: Trade? = null
    /**
     * Policy for mSymbolId. While it is null, the validators, prefills, tooltips and market
     * buttons show the one-time no-policy toast and return early.
     */
    private var currencyPolicy: CurrencyPolicy? = null
    private var mTradeType = 0
    /**
     * Position side from the "BuySell" extra, compared with PosType values. When managing, it
     * decides which side of the quote SL and TP must lie on, and setSpinner lists only tickets
     * whose side differs from it.
     */
    private var mBuySellType = 0
    /**
     * Chooses the layout in onResume and the amount and SL/TP rules in the validators. A code not
     * named in a branch falls into that branch's else case.
     */
    private var mActionType: ActionType = ActionType.NEW_TRADE
    /**
     * Hedge ticket as text: the digits parsed from the chosen spinner item, or the raw "N/A" or
     * empty item when no ticket is chosen. checkAmountValid and the hedge click test for "" and
     * "N/A" before calling toLong.
     */
    private var mHedgeTicketID: String = "0"
    /**
     * Amount of the chosen hedge ticket, parsed from the spinner item text. It stays 0.0 until a
     * ticket item is chosen.
     */
    private var mHedgeAmount = 0.0

    /**
     * Quote sent with a market open or close. A buy open or sell close uses the ask, and a sell
     * open or buy close uses the bid. It is reset to 0.0 before each use.
     */
    private var lastPrice = 0.0

    private var mMarketState = true

    /**
     * Set after the first no-policy toast. Validation runs on every keystroke, so without this
     * flag the toasts would stack. Nothing resets it for the life of the instance.
     */
    private var isToastShowed = false
    /**
     * When true, the entry-price rules are skipped, at least one of SL or TP must be filled, and
     * bModifyPending sends updateSltp instead of updateEntry. fillMarket forces it on for
     * MANAGE_POSITION.
     */
    private var isManagedOrder = false

    /**
     * Quote source for the close button title. Only the CLOSE_POSITION layout sets it, from the
     * loaded position's symbol.
     */
    private var symbol: Symbol? = null

    /**
     * Holds the last action button that onClick disabled.
     */
    private var clickedBtn: View? = null

    /**
     * Reads the intent, wires the listeners and registers with JedisClient. The form itself is
     * laid out and prefilled later, in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        AppConfig.setActivityModes(this)
        super.onCreate(savedInstanceState)

        // The binding must exist before the wiring below, since every widget is reached through
        // it.
        binding = ActivityDoTradeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        if (intent.extras != null) {
            // Without extras, these fields keep their initial values, mSymbol stays unset and
            // currencyPolicy stays null. The fallbacks here (SymbolId 2, BuySell 1, TicketId 1)
            // apply only when extras exist but a key is absent.
            mActionType = ActionType.from(intent.getIntExtra("ActionType", 0))
            mAmount = intent.getDoubleExtra("Amount", 0.0)
            mSymbolId = intent.getIntExtra("SymbolId", 2)
            mTradeType = intent.getIntExtra("TradeType", 0)
            mBuySellType = intent.getIntExtra("BuySell", 1)
            // Read as a Long. The pending and SL/TP edit layouts later read "OrderId" instead.
            mTicketId = intent.getLongExtra("TicketId", 1)
            // Managed mode can also be forced on later by fillMarket for MANAGE_POSITION.
            isManagedOrder = intent.getBooleanExtra("IsManagedOrder", false)
            // The name from the extras is displayed as passed, and setSpinner reuses it as a
            // filter on open positions.
            binding.tvSymbolName.text = intent.getStringExtra("SymbolName")
            // A missing symbol becomes an empty Symbol(), so mSymbol is always assigned once
            // extras exist. Its quote fields then hold whatever Symbol() starts with.
            mSymbol = SymbolsRepository.getSymbolById(mSymbolId)
                ?: Symbol()
            // Looked up with the same id as the symbol. A null result puts the screen into its
            // no-policy mode, where validators and prefills stop at the toast.
            currencyPolicy = CurrencyPolicyRepository.getCurrencyPolicyById(mSymbolId)
        }

        // One handler serves both groups, and onCheckedChanged tells them apart by group id.
        binding.rgTradeType.setOnCheckedChangeListener(this)
        binding.rgOrderType.setOnCheckedChangeListener(this)
        // All buttons share onClick, which branches on the view id.
        binding.bBuy.setOnClickListener(this)
        binding.bSell.setOnClickListener(this)
        binding.bClose.setOnClickListener(this)
        binding.bCloseByHedge.setOnClickListener(this)
        binding.bPlace.setOnClickListener(this)

        // The chosen item sets the hedge ticket and hedge amount, which the amount check and the
        // hedge close then use.
        binding.spTicketSelect.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                adapterView: AdapterView<*>?,
                view: View?,
                i: Int,
                l: Long
            ) {
                // Item text carries the ticket id after ':' and the amount after ','
                val selectedItem = adapterView?.getItemAtPosition(i).toString()
                // The item format comes from setSpinner, for example "Ticket#: 123 (SELL, 0.5)".
                // The id starts two characters after ':' and ends before '(', giving "123 ", which
                // trim turns into "123".
                if (!selectedItem.equals("N/A", ignoreCase = true) && !selectedItem.equals("", true))
                    mHedgeTicketID =
                        selectedItem.substring(selectedItem.indexOf(":") + 2, selectedItem.indexOf("(")).trim()
                else
                    mHedgeTicketID = selectedItem
                if (!selectedItem.equals("N/A", ignoreCase = true) && !selectedItem.equals("", true))
                    mHedgeAmount =
                        selectedItem.substring(selectedItem.indexOf(",") + 2, selectedItem.indexOf(")")).trim()
                            .toDouble()

                // Shown only for a real ticket, as confirmation of the choice.
                if (!selectedItem.equals(
                        "N/A",
                        true
                    ) && !selectedItem.equals("", true)
                ) Toast.makeText(
                    ATraderApp.currentActivity(),
                    "Selected: $selectedItem",
                    Toast.LENGTH_LONG
                ).show()
                // The amount is capped at the smaller of the requested and hedge amounts. For
                // example, mAmount 2.0 and hedge 1.25 give 1.25. "N/A" selects no hedge and leaves
                // the amount as it is.
                if (!selectedItem.equals("N/A", ignoreCase = true) && !selectedItem.equals("", true)) {
                    val cappedAmount = if (mAmount > mHedgeAmount) mHedgeAmount else mAmount
                    // setText fires etAmount's TextWatcher, which runs checkAmountValid before the
                    // explicit call below runs it again.
                    binding.etAmount.setText(
                        String.format(
                            Locale.US,
                            "%." + AppManager.sharedInstance().validLotsLocation + "f",
                            cappedAmount
                        )
                    )
                }
                // Also runs for "N/A", so the hedge button refreshes after the choice is cleared.
                // With no hedge ticket, the CLOSE_BY_HEDGE check leaves the result false.
                checkAmountValid()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
        // Both modify buttons go through onClick. It chooses the createSltp, updateEntry or
        // updateSltp request from the button id and isManagedOrder.
        binding.bModifyMarket.setOnClickListener(this)
        binding.bModifyPending.setOnClickListener(this)
        // The question buttons show range tooltips. Unlike the action buttons, onClick does not
        // disable them when tapped.
        binding.bAmountQuestion.setOnClickListener(this)
        binding.bSLQuestion.setOnClickListener(this)
        binding.bTPQuestion.setOnClickListener(this)
        binding.bPriceQuestion.setOnClickListener(this)

        // onTextChanged also fires on setText from code, so every prefill and reformat revalidates
        // the buttons.
        binding.etAmount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                checkAmountValid()
            }

            override fun afterTextChanged(editable: Editable) {}
        })

        // Price, SL and TP all share checkPriceValid, which ends by calling checkAmountValid. As a
        // result, both the order buttons and the place/modify buttons follow each edit.
        binding.etAtPrice.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                checkPriceValid()
            }

            override fun afterTextChanged(editable: Editable) {}
        })

        binding.etSl.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                checkPriceValid()
            }

            override fun afterTextChanged(editable: Editable) {}
        })

        binding.etTp.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                checkPriceValid()
            }

            override fun afterTextChanged(editable: Editable) {}
        })

        // Adds focus prefill, touch handling and the no-suggestions flag to each of the four input
        // fields.
        registerEditText(binding.etAmount)
        registerEditText(binding.etAtPrice)
        registerEditText(binding.etSl)
        registerEditText(binding.etTp)

        // Paired with deleteObserver in onDestroy. Until then, update() may redraw the quote on
        // notifications.
        JedisClient.addObserver(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the notifications that onCreate asked for.
        JedisClient.deleteObserver(this)
    }

    /**
     * Runs on every resume, so the amount field is reset to the policy minimum each time before
     * the action-specific fill overwrites it.
     */
    override fun onResume() {
        super.onResume()

        // With a null policy the format argument is null, and java.util.Formatter writes "null".
        // checkAmountValid then meets that text with the no-policy toast.
        binding.etAmount.setText(
            String.format(
                Locale.US, "%." + AppManager.sharedInstance().validLotsLocation + "f",
                currencyPolicy?.minimumAmountPerDeal
            )
        )
        // 是否隐藏 stop
        if (ATraderApp.prefs.pull("selectedServerHideBuyStopSellStop", false) == true) {
            // The preference defaults to false, which leaves both stop types visible.
            binding.rBuyStop.visibility = View.GONE
            binding.rSellStop.visibility = View.GONE
        }

        // A false sellOnly hides the sell button and both sell pending types. The check below does
        // the same for buy, so each side shows only when its own flag is true.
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

        // Default market layout. The fill methods below show or hide rows starting from this
        // state.
        binding.llBuySell.visibility = View.VISIBLE
        binding.clPrice.visibility = View.GONE
        binding.clSl.visibility = View.GONE
        binding.clTp.visibility = View.GONE
        binding.llPlace.visibility = View.GONE

        when (mActionType) {
            ActionType.NEW_TRADE -> {
                // A new trade keeps rgTradeType visible, and rgOrderType appears only after
                // Pending is picked in onCheckedChanged.
                binding.rgOrderType.visibility = View.GONE
            }
            ActionType.CLOSE_POSITION, ActionType.MANAGE_POSITION -> {
                // CLOSE_BY_HEDGE and any other code not named here also reach fillMarket, through
                // the else branch.
                fillMarket()
            }
            // UPDATE_ENTRY edits a pending order's price, SL and TP.
            ActionType.UPDATE_ENTRY -> fillPending()
            // UPDATE_SLTP edits an SL/TP order with the price row hidden.
            ActionType.UPDATE_SLTP -> fillManage()
            else -> fillMarket()
        }

        // Runs after the layout is chosen, so its bClose visibility check sees the final state.
        setContent()

        // A tap anywhere on the root hides the comment layout.
        binding.root.setOnClickListener {
            binding.layoutComment.visibility = View.GONE
        }
    }

    /**
     * Lays out the close, manage and hedge-close screens around an existing position. It hides the
     * order-entry rows first, then shows the rows that fit the action.
     */
    private fun fillMarket() {
        binding.rgTradeType.visibility = View.GONE
        binding.rgOrderType.visibility = View.GONE
        binding.llBuySell.visibility = View.GONE
        binding.clPrice.visibility = View.GONE
        binding.llPlace.visibility = View.GONE

        val bundle = intent.extras
        // Null when the ticket is not an open position. The reads below go through ?. in that
        // case.
        position = TradesRepository.getPositionById(mTicketId)

        if (mActionType == ActionType.CLOSE_POSITION || mActionType == ActionType.CLOSE_BY_HEDGE) {
            // For a close or hedge close, the amount comes from the "Amount" extra formatted to
            // validLotsLocation decimals. For example, with 2 digits, 1.5 becomes "1.50".
            binding.etAmount.setText(
                String.format(
                    Locale.US, "%." + AppManager.sharedInstance().validLotsLocation + "f",
                    bundle?.getDouble("Amount")
                )
            )
        } else if (mActionType == ActionType.MANAGE_POSITION) {
            // remainingAmount is text and goes into the field as stored, without reformatting.
            binding.etAmount.setText(position?.remainingAmount)
        }

        if (mActionType == ActionType.CLOSE_POSITION) {
            binding.clSl.visibility = View.GONE
            binding.clTp.visibility = View.GONE
            binding.llClose.visibility = View.VISIBLE
            // Set before setCloseBtnTitle, which prices the label from this symbol's bid or ask.
            symbol = position?.resolvedSymbol
            setCloseBtnTitle()
        } else if (mActionType == ActionType.MANAGE_POSITION) {
            // Managing a position always uses the managed rules: no entry-price check, and SL or
            // TP required.
            isManagedOrder = true
            binding.clSl.visibility = View.VISIBLE
            binding.clTp.visibility = View.VISIBLE
            binding.llModifyMarket.visibility = View.VISIBLE
        } else if (mActionType == ActionType.CLOSE_BY_HEDGE) {
            binding.clSl.visibility = View.GONE
            binding.clTp.visibility = View.GONE
            binding.llCloseByHedge.visibility = View.VISIBLE
            binding.clAmount.visibility = View.VISIBLE
            // The ticket list is shown only for the hedge close.
            binding.llSpinner.visibility = View.VISIBLE

            // Fills the ticket list. Until a ticket other than "N/A" is picked, the hedge amount
            // check stays false.
            setSpinner()
        }

        // Sets the button state for the amount placed in the field above.
        checkAmountValid()
    }

    /**
     * Lays out the entry-update screen for a pending order from the extras. The order type group
     * and its radios are disabled, so the type stays fixed.
     */
    private fun fillPending() {
        binding.rgOrderType.isEnabled = false
        binding.llBuySell.visibility = View.GONE
        binding.clPrice.visibility = View.VISIBLE
        binding.clSl.visibility = View.VISIBLE
        binding.clTp.visibility = View.VISIBLE

        binding.llPlace.visibility = View.GONE
        binding.llModifyPending.visibility = View.VISIBLE
        binding.rgTradeType.visibility = View.GONE

        // Pending orders come in under "OrderId". From here on, mTicketId names the order rather
        // than a position.
        mTicketId = intent.getLongExtra("OrderId", 0L)

        // In this path, "BuySell" carries a LimitType code, not a PosType.
        val buySell = intent.getIntExtra("BuySell", 1)
        val amount = intent.getDoubleExtra("Amount", 0.0)
        val openPrice = intent.getDoubleExtra("OpenPrice", 0.0)
        binding.etAmount.setText(
            String.format(
                Locale.US, "%." + AppManager.sharedInstance().validLotsLocation + "f",
                amount
            )
        )
        // The price uses the symbol's decimal count, so with 5 digits, 1.1 shows as "1.10000".
        binding.etAtPrice.setText(
            String.format(
                Locale.US, "%." + mSymbol.decimalDigits + "f",
                openPrice
            )
        )

        // An SL or TP of 0.0 means none, and the matching field is left blank.
        val sl = intent.getDoubleExtra("SL", 0.0)
        val tp = intent.getDoubleExtra("TP", 0.0)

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

        // Checking a radio fires onCheckedChanged for rgOrderType, which runs checkBuySellOnly and
        // then checkPriceValid. A code that matches none leaves nothing checked, and getLimitType
        // then falls back to BUY_LIMIT.
        if (buySell == LimitType.BUY_LIMIT.value) {
            binding.rBuyLimit.isChecked = true
        } else if (buySell == LimitType.BUY_STOP.value) {
            binding.rBuyStop.isChecked = true
        } else if (buySell == LimitType.SELL_LIMIT.value) {
            binding.rSellLimit.isChecked = true
        } else if (buySell == LimitType.SELL_STOP.value) {
            binding.rSellStop.isChecked = true
        }

        // Disabled only after the check, so the type chosen from the extras still takes effect.
        binding.rBuyLimit.isEnabled = false
        binding.rBuyStop.isEnabled = false
        binding.rSellLimit.isEnabled = false
        binding.rSellStop.isEnabled = false

        // Skips validation without a policy, so the no-policy toast does not come from this line.
        if (currencyPolicy != null) {
            checkPriceValid()
        }
    }

    /**
     * Lays out the SL/TP order edit screen. It reads the same extras as fillPending, plus
     * "LimitType" for the order type.
     */
    private fun fillManage() {
        binding.rgTradeType.visibility = View.GONE
        binding.rgOrderType.visibility = View.GONE
        binding.llBuySell.visibility = View.GONE
        // The price row is hidden, yet etAtPrice is still filled below. For this action, the SL/TP
        // rules in checkPriceValid measure against the quote, not that field.
        binding.clPrice.visibility = View.GONE
        binding.clSl.visibility = View.VISIBLE
        binding.clTp.visibility = View.VISIBLE
        binding.llPlace.visibility = View.GONE
        binding.llModifyPending.visibility = View.VISIBLE
        mTicketId = intent.getLongExtra("OrderId", 0)
        // Defaults to 1 when the extra is absent.
        val limitType = intent.getIntExtra("LimitType", 1)
        binding.etAmount.setText(
            String.format(
                Locale.US,
                "%." + AppManager.sharedInstance().validLotsLocation + "f",
                intent.getDoubleExtra("Amount", 0.0)
            )
        )
        binding.etAtPrice.setText(
            String.format(
                Locale.US,
                "%." + AppManager.sharedInstance().validLotsLocation + "f",
                intent.getDoubleExtra("OpenPrice", 0.0)
            )
        )
        if (intent.getDoubleExtra("SL", 0.0) == 0.0) {
            binding.etSl.setText("")
        } else {
            binding.etSl.setText(
                String.format(
                    Locale.US,
                    "%." + mSymbol.decimalDigits + "f",
                    intent.getDoubleExtra("SL", 0.0)
                )
            )
        }
        if (intent.getDoubleExtra("TP", 0.0) == 0.0) {
            binding.etTp.setText("")
        } else {
            binding.etTp.setText(
                String.format(
                    Locale.US,
                    "%." + mSymbol.decimalDigits + "f",
                    intent.getDoubleExtra("TP", 0.0)
                )
            )
        }
        // As in fillPending, checking the radio triggers checkBuySellOnly and a revalidation.
        if (limitType == LimitType.BUY_LIMIT.value) {
            binding.rBuyLimit.isChecked = true
        } else if (limitType == LimitType.BUY_STOP.value) {
            binding.rBuyStop.isChecked = true
        } else if (limitType == LimitType.SELL_LIMIT.value) {
            binding.rSellLimit.isChecked = true
        } else if (limitType == LimitType.SELL_STOP.value) {
            binding.rSellStop.isChecked = true
        }
        binding.rBuyLimit.isEnabled = false
        binding.rBuyStop.isEnabled = false
        binding.rSellLimit.isEnabled = false
        binding.rSellStop.isEnabled = false
        // Runs even without a policy, in which case it shows the one-time toast.
        checkPriceValid()
    }

    /**
     * Draws bid and ask with the symbol's decimal count and colors each box by its change status.
     * It runs from onResume and on each list notification from JedisClient.
     */
    private fun setContent() {
        binding.tvBidVal.text =
            String.format(Locale.US, "%." + mSymbol.decimalDigits + "f", mSymbol.bidWithSpread)
        binding.tvAskVal.text =
            String.format(Locale.US, "%." + mSymbol.decimalDigits + "f", mSymbol.askWithSpread)
        // getTextColor maps each change status to a background color.
        binding.llBidBG.setBackgroundColor(mSymbol.getTextColor(mSymbol.bidChangeStatus))
        binding.llAskBG.setBackgroundColor(mSymbol.getTextColor(mSymbol.askChangeStatus))
        // NO_CHANGE replaces the getTextColor color with blue.
        if (mSymbol.bidChangeStatus === ChangeStatus.NO_CHANGE) binding.llBidBG.setBackgroundColor(
            getColor(R.color.color_blue_700)
        )
        if (mSymbol.askChangeStatus === ChangeStatus.NO_CHANGE) binding.llAskBG.setBackgroundColor(
            getColor(R.color.color_blue_700)
        )
        // Keeps the close label's price and P/L in step with the new quote.
        if (binding.bClose.visibility == View.VISIBLE) setCloseBtnTitle()
        // The price rules depend on the quote, so a quote change can flip the place/modify
        // buttons.
        if (currencyPolicy != null) checkPriceValid()
    }

    /**
     * Builds the close button label from the position's side, amount, current closing price and
     * P/L. With no position, the plain close text set first is kept.
     */
    private fun setCloseBtnTitle() {
        // For example, 1234.5 formats as "1,234.50" and -25 as "-25.00".
        val decimalFormat = DecimalFormat("#,###.00")
        val amountText: String
        val priceText: String
        val plValue: String
        binding.bClose.text = getString(R.string.trade_close)
        if (position != null) {
            amountText = String.format(
                Locale.US,
                "%." + AppManager.sharedInstance().validLotsLocation + "f",
                position!!.amount
            )
            // A buy position is priced at the bid and any other side at the ask, both read from
            // the symbol set by fillMarket.
            priceText = String.format(
                Locale.US,
                "%." + position!!.resolvedSymbol.decimalDigits + "f",
                if (position!!.posType == PosType.BUY.value) symbol?.bidWithSpread else symbol?.askWithSpread
            )
            // A P/L of exactly 0 gets the loss label.
            val plText: String = if (position!!.pl > 0.0) {
                ATraderApp.appContext.getString(R.string.profit)
            } else {
                ATraderApp.appContext.getString(R.string.loss)
            }
            // With '#' as the only integer digit, the pattern would print 0.5 as ".50", so values
            // between -1 and 1 go through formatMoney instead.
            plValue = if (position!!.pl > -1.0 && position!!.pl < 1.0) {
                AppManager.sharedInstance().formatMoney(position!!.pl)
            } else {
                decimalFormat.format(
                    position!!.pl
                )
            }
            // The five arguments fill close_button_title in order: type, amount, price, label,
            // value.
            binding.bClose.text = ATraderApp.appContext.getString(
                R.string.close_button_title,
                position!!.positionType,
                amountText,
                priceText,
                plText,
                plValue
            )
        }
    }

    /**
     * Builds the hedge ticket list: "N/A" followed by each open position that passes the symbol
     * and side filters. The result becomes the spinner's adapter.
     */
    fun setSpinner() {
        val openPositions: List<Trade> = TradesRepository.mPositions
        val symbolName = intent.extras?.getString("SymbolName") ?: ""
        val items = java.util.ArrayList<String>()
        items.add("N/A")
        // With no open positions, the adapter is not replaced.
        if (openPositions.size > 0) {
            // Offer positions of the given symbol on the other side, except the current ticket
            for (trade in openPositions) {
                // A blank name lists positions of every symbol. Otherwise the match is a
                // case-insensitive contains, so "EUR" keeps "EURUSD".
                if (symbolName.length > 0) {
                    val tradeSymbolName = trade.resolvedSymbol.name.lowercase(Locale.getDefault())
                    val lowerCase = symbolName.lowercase(Locale.getDefault())
                    if (!tradeSymbolName.contains(lowerCase)) {
                        continue
                    }
                }
                val ticketId = trade.ticketID
                val tradeAmount = trade.amount
                // An unknown side gives an empty label.
                val side = if (trade.posType == PosType.BUY.value) {
                    "BUY"
                } else if (trade.posType == PosType.SELL.value) {
                    "SELL"
                } else {
                    ""
                }
                // The label format built here is what the spinner listener parses back into a
                // ticket id and amount.
                if (mTicketId != ticketId && mBuySellType != trade.posType) items.add("Ticket#: $ticketId ($side, $tradeAmount)")
            }
            // The same layout serves both the closed spinner and its dropdown rows.
            val arrayAdapter = ArrayAdapter(this, R.layout.spinner_do_trade, items)
            arrayAdapter.setDropDownViewResource(R.layout.spinner_do_trade)
            binding.spTicketSelect.adapter = arrayAdapter
        }
    }

    /**
     * Checks the typed amount against the policy range for the current action and against the lot
     * step, then sets the buy, sell, close and hedge-close buttons to match and returns the
     * result. checkPriceValid also uses the return value.
     */
    fun checkAmountValid(): Boolean {
        var result = false
        var str_amount = binding.etAmount.text.toString()
        // Empty text or a bare "." disables those buttons without parsing anything.
        if (!(str_amount.length == 0 || str_amount.equals(".", ignoreCase = true))) {
            getLimitType()
            // Returns before touching the buttons, so they keep whatever state they had.
            if (currencyPolicy == null) {
                showAlertNoPolicy()
                return false
            }

            var bundle  = intent.extras
            if (bundle == null)
                bundle = Bundle()
            // A NumberFormatException or a failed !! inside this block is logged, and the result
            // becomes false.
            try {
                val posTrade = TradesRepository.getPositionById(mTicketId)
                // For a hedge close with no ticket chosen, the result stays false. With a ticket
                // chosen, only the policy minimum is enforced.
                if (mActionType === ActionType.CLOSE_BY_HEDGE) {
                    if (!(mHedgeTicketID.length == 0 || mHedgeTicketID.equals(
                            "N/A",
                            ignoreCase = true
                        ))
                    ) {
                        val closingPosition = TradesRepository.getPositionById(mTicketId)
                        val hedgePosition = TradesRepository.getPositionById(mHedgeTicketID.toLong())
                        val maxAmount = if (closingPosition!!.amount > hedgePosition!!.amount) closingPosition.amount else hedgePosition.amount
                        result = currencyPolicy!!.minimumAmountPerDeal <= str_amount.toDouble()
                    }
                } else if (mActionType === ActionType.NEW_TRADE || mActionType === ActionType.UPDATE_ENTRY) {
                    // For example, with minimum 0.01 and maximum 50, an amount of 0.005 fails and
                    // 10 passes.
                    result =
                        (currencyPolicy!!.minimumAmountPerDeal <= str_amount.toDouble() &&
                                str_amount.toDouble() <= currencyPolicy!!.maximumAmountPerDeal)
                } else if (mActionType === ActionType.CLOSE_POSITION) {
                    // A close may take any amount up to the position's posAmount.
                    result =
                        (currencyPolicy!!.minimumAmountPerDeal <= str_amount.toDouble() &&
                                str_amount.toDouble() <= posTrade!!.posAmount)
                } else if (mActionType === ActionType.MANAGE_POSITION) {
                    // remainingAmount is text and is parsed here.
                    result =
                        (currencyPolicy!!.minimumAmountPerDeal <= str_amount.toDouble() &&
                                str_amount.toDouble() <= posTrade!!.remainingAmount.toDouble())
                } else {
                    // The remaining case covers UPDATE_SLTP. The upper bound is the position's
                    // remaining amount plus the order's own amount, for example "0.5" plus 0.3
                    // gives 0.8. Without a position, the policy maximum applies, and a missing
                    // sltp fails the !! and ends as false.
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
                Log.e("error", err.toString())
                result = false
            }
            //Check lot digits
            if (result) {
                // Both values are scaled to integers by 10^validLotsLocation, and the amount must
                // be a multiple of the minimum. With 2 digits and minimum 0.10, 0.30 gives 30 % 10
                // = 0 and passes, while 0.35 gives 5 and fails. Rounding absorbs float noise such
                // as 0.29999.
                val decimal_p = 10.0.pow(AppManager.sharedInstance().validLotsLocation)
                val n1 = Math.round(str_amount.toDouble() * decimal_p)
                val minimumUnits = Math.round(currencyPolicy!!.minimumAmountPerDeal * decimal_p)
                // A minimum that rounds to 0 units skips the step check rather than taking a
                // remainder by zero.
                if (minimumUnits != 0L)
                    result = (n1 % minimumUnits == 0.toLong())
            }


            // The enabled colors differ per button. The disabled state is always gray.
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
            // The empty-input path gives the same disabled state as a failed check.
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

    // Checks the entered entry price, stop loss and take profit against the symbol's
    // limit and stop offsets, then enables or disables the order buttons.
    private fun checkPriceValid() {
        // An empty or "." price counts as 0.0, which the positive-price checks below reject.
        var atPriceStr = binding.etAtPrice.text.toString()
        val entryPrice = if (atPriceStr.isNotEmpty() && !atPriceStr.equals(
                ".",
                true
            )
        ) atPriceStr.toDouble() else 0.0
        val limitType = getLimitType()
        // Returns without changing the place and modify buttons.
        if (currencyPolicy == null) {
            showAlertNoPolicy()
            return
        }
        // An offset type id of 2 switches the reference from the current quote to the symbol's low
        // or high. Any other value keeps the quote.
        val limitOffsetType = currencyPolicy!!.limitOffsetTypeId
        val stopOffsetType = currencyPolicy!!.stopOffsetTypeId
        var isEntriesValid: Boolean
        // Managed orders change only SL/TP, so their entry price always counts as valid.
        if (!isManagedOrder) {
            if (limitType == LimitType.BUY_LIMIT.value) {
                // Offsets are in points. Dividing by 10^decimalDigits gives a price distance:
                // limitOffset 50 at 5 digits is 0.0005, so with ask 1.10000 a buy limit must be
                // below 1.09950. The offsets come from mSymbol.currencyPolicy, which must be
                // non-null as well.
                isEntriesValid = if (0.0 < entryPrice) {
                    entryPrice < mSymbol.askWithSpread - (mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(
                        mSymbol.decimalDigits
                    ))
                } else false
                if (limitOffsetType == 2) {
                    isEntriesValid = if (0.0 < entryPrice) {
                        entryPrice < mSymbol.low - (mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(
                            mSymbol.decimalDigits
                        ))
                    } else false
                }
            } else if (limitType == LimitType.BUY_STOP.value) {
                // A buy stop must lie above ask plus the stop offset. For example, ask 1.10000
                // with stopOffset 30 at 5 digits needs more than 1.10030.
                isEntriesValid =
                    entryPrice > mSymbol.askWithSpread + (mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(
                        mSymbol.decimalDigits
                    ))
                if (stopOffsetType == 2) {
                    isEntriesValid =
                        entryPrice > mSymbol.high + (mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(
                            mSymbol.decimalDigits
                        ))
                }
            } else if (limitType == LimitType.SELL_LIMIT.value) {
                // A sell limit must lie above bid plus the limit offset, or above the high plus it
                // when the limit offset type is 2.
                isEntriesValid =
                    entryPrice > mSymbol.bidWithSpread + (mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(
                        mSymbol.decimalDigits
                    ))
                if (limitOffsetType == 2) {
                    isEntriesValid =
                        entryPrice > mSymbol.high + (mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(
                            mSymbol.decimalDigits
                        ))
                }
            } else if (limitType == LimitType.SELL_STOP.value) {
                // A sell stop must be positive and below bid minus the stop offset, or below the
                // low minus it when the stop offset type is 2.
                isEntriesValid = if (0.0 < entryPrice) {
                    entryPrice < mSymbol.bidWithSpread - (mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(
                        mSymbol.decimalDigits
                    ))
                } else false
                if (stopOffsetType == 2) {
                    isEntriesValid = if (0.0 < entryPrice) {
                        entryPrice < mSymbol.low - (mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(
                            mSymbol.decimalDigits
                        ))
                    } else false
                }
            } else {
                isEntriesValid = true
            }
        } else {
            isEntriesValid = true
        }

        // Both flags start false. Each branch below sets them, and a blank field counts as valid.
        var isSLValid = false
        var isTPValid = false
        if (binding.etSl.text.toString().isNotEmpty() && !binding.etSl.text.toString().equals(
                ".",
                true
            )
        ) {
            // Stores the parsed SL in the field that onClick may send later.
            sl = binding.etSl.text.toString().toDouble()
            if (mActionType == ActionType.NEW_TRADE || mActionType == ActionType.UPDATE_ENTRY) {
                if (binding.etAtPrice.text.toString().isNotEmpty() && !binding.etAtPrice.text.toString()
                        .equals(
                            ".",
                            true
                        )
                ) {
                    // With an entry price, a buy SL must sit below the entry by the stop offset
                    // and a sell SL above it. For example, a buy entry of 1.09950 with stopOffset
                    // 30 at 5 digits needs an SL below 1.09920.
                    mAtPrice = binding.etAtPrice.text.toString().toDouble()
                    if (limitType == LimitType.BUY_LIMIT.value || limitType == LimitType.BUY_STOP.value) {
                        if (0.0 < sl!!) {
                            isSLValid = sl!! < mAtPrice - (mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(
                                mSymbol.decimalDigits
                            ))
                        }
                    } else if (limitType == LimitType.SELL_LIMIT.value || limitType == LimitType.SELL_STOP.value) {
                        isSLValid =
                            sl!! > mAtPrice + (mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(
                                mSymbol.decimalDigits
                            ))
                    } else {
                        isSLValid = true
                    }
                } else {
                    if (limitType == LimitType.BUY_LIMIT.value || limitType == LimitType.BUY_STOP.value) {
                        if (0.0 < sl!!) {
                            isSLValid = sl!! < entryPrice
                        }
                    } else if (limitType == LimitType.SELL_LIMIT.value || limitType == LimitType.SELL_STOP.value) {
                        isSLValid = sl!! > entryPrice
                    } else {
                        isSLValid = true
                    }
                }
            } else if (mActionType == ActionType.MANAGE_POSITION || mActionType == ActionType.UPDATE_SLTP) {
                // For an open buy, the SL must be positive and below bid minus the stop offset, or
                // below the low minus it when the stop offset type is 2. An open sell mirrors this
                // above the ask or the high.
                if (mBuySellType == PosType.BUY.value) {
                    if (0.0 < sl!!) {
                        isSLValid =
                            sl!! < mSymbol.bidWithSpread - (mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(
                                mSymbol.decimalDigits
                            ))
                    }
                    if (stopOffsetType == 2) {
                        isSLValid = if (0.0 < sl!!) {
                            sl!! < mSymbol.low - (mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(
                                mSymbol.decimalDigits
                            ))
                        } else false
                    }
                } else if (mBuySellType == PosType.SELL.value) {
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
                    // A side that is neither buy nor sell passes the SL check.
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
            // Stores the parsed TP in the field that onClick may send later.
            tp = binding.etTp.text.toString().toDouble()
            if (mActionType == ActionType.NEW_TRADE || mActionType == ActionType.UPDATE_ENTRY) {
                if (binding.etAtPrice.text.toString().isNotEmpty() && !binding.etAtPrice.text.toString()
                        .equals(
                            ".",
                            true
                        )
                ) {
                    mAtPrice = entryPrice
                    if (limitType == LimitType.BUY_LIMIT.value || limitType == LimitType.BUY_STOP.value) {
                        // A buy TP must sit above the entry plus the limit offset, for example
                        // more than 1.10050 for entry 1.10000 with limitOffset 50 at 5 digits. A
                        // sell TP must be positive and below the entry minus the offset.
                        isTPValid =
                            tp!! > mAtPrice + (mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(
                                mSymbol.decimalDigits
                            ))
                    } else if (limitType == LimitType.SELL_LIMIT.value || limitType == LimitType.SELL_STOP.value) {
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
                    if (limitType == LimitType.BUY_LIMIT.value || limitType == LimitType.BUY_STOP.value) {
                        isTPValid = tp!! > entryPrice
                    } else if (limitType == LimitType.SELL_LIMIT.value || limitType == LimitType.SELL_STOP.value) {
                        if (0.0 < tp!!) {
                            isTPValid = tp!! < entryPrice
                        }
                    } else {
                        isTPValid = true
                    }
                }
            } else if (mActionType == ActionType.MANAGE_POSITION || mActionType == ActionType.UPDATE_SLTP) {
                if (mBuySellType == PosType.BUY.value) {
                    // For an open buy, the TP must exceed bid plus the limit offset, or the high
                    // plus it when the limit offset type is 2.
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
                } else if (mBuySellType == PosType.SELL.value) {
                    // For an open sell, the TP must be positive and below ask minus the limit
                    // offset, or below the low minus it when the limit offset type is 2.
                    if (0.0 < tp!!) {
                        isTPValid =
                            tp!! < mSymbol.askWithSpread - (mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(
                                mSymbol.decimalDigits
                            ))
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

        // A bare "." skips the branches above and would count as valid, so it is forced invalid
        // here.
        if (binding.etSl.text.toString().equals(".", true)) isSLValid = false
        if (binding.etTp.text.toString().equals(".", true)) isTPValid = false
        // A managed order needs at least one of SL or TP, so both blank fails. This matches
        // onClick's "SL or TP must be given" rule.
        if (isManagedOrder) {
            if (binding.etSl.text.toString().isEmpty()) {
                if (binding.etTp.text.toString().isEmpty()) {
                    isSLValid = false
                }
            }
        }

        // Calls checkAmountValid again, so the amount-side buttons refresh as well. The three
        // place/modify buttons need every rule to pass.
        if (checkAmountValid() && isEntriesValid && isSLValid && isTPValid) {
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

    /**
     * The flag limits the toast to once per activity instance.
     */
    private fun showAlertNoPolicy() {
        if(!isToastShowed) {
            Toast.makeText(this, getString(R.string.do_trade_no_policy), Toast.LENGTH_SHORT).show()
            isToastShowed = true;
        }
    }

    /**
     * Shows a message that a success callback returned, in a dialog titled with the current server
     * name. A "failed to connect to" message, matched case-insensitively, is replaced by the
     * localized connection text.
     */
    private fun showResponseAlert(msg: String) {
        var message = msg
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
     * Handles both radio groups. The trade type group switches between the market and pending
     * layouts, and the order type group rechecks bPlace visibility and the price rules.
     */
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        when(group?.id) {
            R.id.rgTradeType -> run {
                when (checkedId) {
                    // Market hides every pending row and shows the buy/sell buttons.
                    R.id.rMarket -> {
                        mMarketState = true
                        binding.llBuySell.visibility = View.VISIBLE
                        binding.rgOrderType.visibility = View.GONE
                        binding.clPrice.visibility = View.GONE
                        binding.clSl.visibility = View.GONE
                        binding.clTp.visibility = View.GONE
                        binding.llPlace.visibility = View.GONE
                        binding.llModifyPending.visibility = View.GONE
                    }
                    // Pending shows the price, SL and TP rows and the place row. checkBuySellOnly
                    // then decides whether bPlace shows for the checked type.
                    R.id.rPending -> {
                        mMarketState = false
                        binding.rgOrderType.visibility = View.VISIBLE
                        binding.clSl.visibility = View.VISIBLE
                        binding.clTp.visibility = View.VISIBLE
                        binding.clPrice.visibility = View.VISIBLE
                        binding.llBuySell.visibility = View.GONE
                        binding.llPlace.visibility = View.VISIBLE
                        binding.llModifyPending.visibility = View.GONE
                        checkBuySellOnly()
                    }
                }
                // The group is non-null here, since its id matched a branch.
                group.requestFocus()
            }
            R.id.rgOrderType -> run {
                // Also fires when fillPending or fillManage check a radio from code.
                checkBuySellOnly()
            }
        }

    }

    /**
     * Shows bPlace, hides it when the checked type's side flag is false, then revalidates. With no
     * type checked, no branch matches and bPlace stays visible.
     */
    private fun checkBuySellOnly() {
        binding.bPlace.visibility = View.VISIBLE
        when(binding.rgOrderType.checkedRadioButtonId) {
            R.id.rBuyLimit -> run {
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
        // With nothing checked the result stays BUY_LIMIT, so the validators and prefills treat an
        // unselected type as a buy limit.
        var type = LimitType.BUY_LIMIT.value
        when(binding.rgOrderType.checkedRadioButtonId) {
            R.id.rBuyLimit -> type = LimitType.BUY_LIMIT.value
            R.id.rBuyStop -> type = LimitType.BUY_STOP.value
            R.id.rSellLimit -> type = LimitType.SELL_LIMIT.value
            R.id.rSellStop -> type = LimitType.SELL_STOP.value
        }
        return type
    }

    /**
     * function perform click action
     * @param view: clicked view
     */
    override fun onClick(view: View?) {
        // The seven action buttons are disabled at once, so another tap cannot send a second
        // request while one is pending. The input checks and request callbacks below re-enable the
        // captured view.
        if (view != null) {
            if (view.id == R.id.bBuy || view.id == R.id.bSell || view.id == R.id.bPlace || view.id == R.id.bClose
                || view.id == R.id.bCloseByHedge || view.id == R.id.bModifyMarket || view.id == R.id.bModifyPending) {
                view.isEnabled = false
                clickedBtn = view
            }
        }
        //Amount
        var amountString = binding.etAmount.text.toString()
        // The comment text is sent with each request type below.
        val strComment = binding.etComment.text.toString()
        //atPrice
        val atPriceStr = binding.etAtPrice.text.toString()
        // A blank SL or TP becomes "0.0", which the branches below turn into "none".
        var tpStr = if (binding.etTp.text.toString().trim { it <= ' ' }.isNotEmpty()) {
            binding.etTp.text.toString()
        } else {
            "0.0"
        }
        var slStr = if (binding.etSl.text.toString().trim { it <= ' ' }.isNotEmpty()) {
            binding.etSl.text.toString()
        } else {
            "0.0"
        }
        binding.layoutComment.layoutParams
        // Read before the branches. The place branch reads it again after parsing.
        var limitType = getLimitType()
        var orderType = 1 //Market
        var atPrice = 0.0
        //ERROR CHECKING
        if (amountString.equals("", ignoreCase = true)) {
            // An empty amount stops every button here, including the question buttons, with an
            // error dialog.
            if (view != null) {
                view.isEnabled = true
            }
            val errorAmount = getString(R.string.do_trade_amount)
            showErrorDialog(errorAmount)
            return
        }
        // Market buy or sell.
        if (view?.id == R.id.bBuy || view?.id == R.id.bSell) { //Market Order
            if (currencyPolicy == null) {
                showAlertNoPolicy()
                return
            }
            //did all the tests
            orderType = PosType.BUY.value
            amount = amountString.toDouble()
            lastPrice = 0.0
            // A sell goes at the shown bid and a buy at the shown ask.
            when (view.id) {
                R.id.bSell -> {
                    orderType = PosType.SELL.value
                    lastPrice = mSymbol.bidShown
                }
                R.id.bBuy -> {
                    lastPrice = mSymbol.askShown
                }
            }
            // The progress indicator stays up until one of the callbacks hides it.
            showProgressHUD()
            // Sends the quote, server time, amount, comment, symbol, side and logged-in user id.
            TradesRepository.newMarket(lastPrice, mSymbol.serverTime, "", amountString.toDouble(), strComment, mSymbolId, orderType, AppManager.sharedInstance().loggedInUserId.toInt(), object : RequestCallBack {
                // An empty message closes the screen. A non-empty one is shown in a dialog and the
                // screen stays open with the button enabled again.
                override fun onSuccess(msg: String) {
                    hideProgressHUD()
                    view.isEnabled = true
                    if (msg.isNotEmpty()) {
                        showResponseAlert(msg)
                    } else {
                        finish()
                    }
                }

                // On failure the button is re-enabled and the error is passed to AppManager for
                // display.
                override fun onFailure(error: Throwable) {
                    hideProgressHUD()
                    view.isEnabled = true
                    AppManager.sharedInstance().showError(error, null)
                }
            })
            return
        } else if (view?.id == R.id.bPlace) {
            // A pending order needs a nonzero price before anything is parsed.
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
                // A zero SL or TP, including blank fields turned into "0.0", is emptied so it is
                // not parsed into sl or tp.
                if (slStr != "" && slStr.toDouble() == 0.0) {
                    slStr = ""
                }
                if (tpStr != "" && tpStr.toDouble() == 0.0) {
                    if (orderType != 0) {
                        tpStr = ""
                    }
                }
                if (slStr != "") {
                    sl = slStr.toDouble()
                }
                if (tpStr != "") {
                    tp = tpStr.toDouble()
                }
                limitType = getLimitType()
            } catch (ex: NumberFormatException) {
                ex.printStackTrace()
            }
            showProgressHUD()
            // Sends the entry price, sl, tp, amount, comment, symbol, limit type and user id.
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
            // Closes part or all of the position for the typed amount.
            amount = amountString.toDouble()
            position = TradesRepository.getPositionById(mTicketId)
            // Fall back to the position's symbol when no symbol is set
            if (mSymbol.id == 0) {
                // The position is dereferenced with !!, so this fallback requires the ticket to
                // resolve to a position.
                mSymbol = position!!.resolvedSymbol
            }
            // Reset so a side that is neither buy nor sell sends 0.0.
            lastPrice = 0.0
            // A buy closes at the shown bid and a sell at the shown ask.
            when (position?.posType) {
                PosType.BUY.value -> lastPrice = mSymbol.bidShown
                PosType.SELL.value -> lastPrice = mSymbol.askShown
            }
            // closeMarket takes a list, so the single form is wrapped in one.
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
            // The parsed value is replaced on the next line.
            try {
                amount = amountString.toDouble()
            } catch (ex: NumberFormatException) {
                ex.printStackTrace()
            }
            // The amount sent is the smaller of mAmount and mHedgeAmount, whatever the field
            // holds. For example, 0.5 and 0.8 send 0.5.
            amount = if (mAmount > mHedgeAmount) mHedgeAmount else mAmount
            // Without a chosen hedge ticket, the button is re-enabled and an error dialog explains
            // why.
            if (mHedgeTicketID == "" || mHedgeTicketID.equals("N/A", ignoreCase = true)) {
                view.isEnabled = true
                val hedgeErrorMsg = getString(R.string.trade_error_hedge)
                showErrorDialog(hedgeErrorMsg)
                return
            }
            showProgressHUD()
            // The hedge id text is parsed to a Long for the form.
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
            // A zero SL or TP becomes blank, and blank means none.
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
                // A blank side goes to the server as 0.0.
                sl = if (slStr != "") slStr.toDouble() else 0.0
                tp = if (tpStr != "") tpStr.toDouble() else 0.0
            } catch (ex: NumberFormatException) {
                ex.printStackTrace()
            }
            // The form carries sl, tp, comment, the position ticket and the amount.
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
            // Unmanaged orders update the pending entry's price and SL/TP. Managed orders update
            // only the SL/TP order.
            if (!isManagedOrder) {
                // Only an empty price is rejected here. The button itself is enabled only after
                // checkPriceValid passes.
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
                    sl = if (slStr != "") slStr.toDouble() else 0.0
                    tp = if (tpStr != "") tpStr.toDouble() else 0.0
                } catch (ex: NumberFormatException) {
                    ex.printStackTrace()
                }
                showProgressHUD()
                // The order ticket is passed as text alongside the form.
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
                    // Zero values become blank before the required check, so "0" alone counts as
                    // empty.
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
                // The form carries sl, tp, comment, amount and the order ticket.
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
            // The amount hint mirrors the bounds checkAmountValid applies for the same action.
            if (currencyPolicy == null) {
                showAlertNoPolicy()
                return
            }
            var tipMessage: String
            if (mActionType === ActionType.CLOSE_BY_HEDGE) {
                val position = TradesRepository.getPositionById(mTicketId)
                val hedgePosition = TradesRepository.getPositionById(mHedgeTicketID.toLong())
                tipMessage = if (mHedgeTicketID == "" || mHedgeTicketID.equals("N/A", ignoreCase = true)) {
                    String.format(
                        Locale.US, "%." + AppManager.sharedInstance().validLotsLocation + "f" + " < Value < N/A",
                        currencyPolicy!!.minimumAmountPerDeal
                    )
                } else { // Upper limit is the smaller of both trades' amounts
                    String.format(
                        Locale.US,
                        "%." + AppManager.sharedInstance().validLotsLocation + "f" + " < Value < %." + AppManager.sharedInstance().validLotsLocation + "f",
                        currencyPolicy!!.minimumAmountPerDeal,
                        min(position!!.posAmount, hedgePosition!!.posAmount)
                    )
                }
            } else if (mActionType === ActionType.NEW_TRADE || mActionType === ActionType.UPDATE_ENTRY) {
                // For example, with two lot digits this shows "0.01 < Value < 50.00".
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
                // remainingAmount is text, so %s prints it as stored.
                tipMessage = String.format(
                    Locale.US,
                    "%." + AppManager.sharedInstance().validLotsLocation + "f" + " < Value < %s", currencyPolicy!!.minimumAmountPerDeal, position!!.remainingAmount
                )
            } else {
                // Upper limit comes from the pending order's position, if there is one
                val order = TradesRepository.getPendingOrderById(mTicketId)
                // The !! requires the pending order to be found.
                val position = TradesRepository.getPositionById(order!!.posTicketID)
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
            showToolTip(view, tipMessage)
        } else if (view?.id == R.id.bPriceQuestion) { // Pop up the price description
            // The price hint uses the same formulas as checkPriceValid and the price prefill, so
            // hint, default and check agree.
            if (currencyPolicy == null) {
                showAlertNoPolicy()
                return
            }
            var tipMessage: String?
            val offset: Double
            var priceOffsetTypeId = currencyPolicy!!.limitOffsetTypeId
            val stopOffsetTypeId = currencyPolicy!!.stopOffsetTypeId
            // For example, ask 1.10000 with limitOffset 50 at 5 digits shows "Value < 1.09950".
            if (limitType == LimitType.BUY_LIMIT.value) { // Buy Limit
                tipMessage = "Value < " + mSymbol.formatPrice(
                    mSymbol.askWithSpread - (mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble()))
                )
                if (priceOffsetTypeId == 2) {
                    offset = mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())
                    tipMessage = "Value < " + mSymbol.formatPrice(mSymbol.low - offset)
                }
            } else if (limitType == LimitType.BUY_STOP.value) { // buy stop
                tipMessage = "Value > " + mSymbol.formatPrice(
                    mSymbol.askWithSpread + (mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble()))
                )
                if (stopOffsetTypeId == 2) {
                    offset = mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())
                    tipMessage = "Value > " +  mSymbol.formatPrice(mSymbol.high + offset)
                }
            } else if (limitType == LimitType.SELL_LIMIT.value) { // sell limit
                tipMessage = "Value > " + mSymbol.formatPrice(
                    mSymbol.bidWithSpread + (mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble()))
                )
                if (priceOffsetTypeId == 2) {
                    offset = mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())
                    tipMessage = "Value > " + mSymbol.formatPrice(mSymbol.high + offset)
                }
            } else if (limitType == LimitType.SELL_STOP.value) { // sell stop
                tipMessage = "Value < " + mSymbol.formatPrice(
                    mSymbol.bidWithSpread - (mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble()))
                )
                if (stopOffsetTypeId == 2) {
                    offset = mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())
                    tipMessage = "Value < " + mSymbol.formatPrice(mSymbol.low - offset)
                }
            } else {
                // A null hint makes showToolTip do nothing.
                tipMessage = null
            }
            showToolTip(view, tipMessage)
        } else if (view?.id == R.id.bSLQuestion) { // Pop up the stop loss description
            // The SL hint uses entry-relative bounds for new and entry-update orders, and
            // quote-relative bounds for managed positions and SL/TP orders.
            if (currencyPolicy == null) {
                showAlertNoPolicy()
                return
            }
            val slOffsetTypeId = currencyPolicy!!.stopOffsetTypeId
            var tipMessage: String?
            var value: Double
            // Entry-relative SL hints need a parsed price. They also store it in mAtPrice.
            if (mActionType === ActionType.NEW_TRADE || mActionType === ActionType.UPDATE_ENTRY) {
                if (atPriceStr.isNotEmpty() && !atPriceStr.equals(".", ignoreCase = true)) {
                    value = atPriceStr.toDouble()
                    mAtPrice = value
                    if (limitType == LimitType.BUY_LIMIT.value || limitType == LimitType.BUY_STOP.value) {
                        tipMessage = "Value < " + mSymbol.formatPrice(
                            mAtPrice - (mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble()))
                        )
                    } else if (limitType == LimitType.SELL_LIMIT.value || limitType == LimitType.SELL_STOP.value) {
                        tipMessage = "Value > " + mSymbol.formatPrice(
                            mAtPrice + (mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble()))
                        )
                    } else {
                        tipMessage = null
                    }
                } else {
                    // Without a price, only the direction relative to the entry is shown.
                    if (limitType == LimitType.BUY_LIMIT.value || limitType == LimitType.BUY_STOP.value) {
                        tipMessage = "Value < Price"
                    } else if (limitType == LimitType.SELL_LIMIT.value || limitType == LimitType.SELL_STOP.value) {
                        tipMessage = "Value > Price"
                    } else {
                        tipMessage = null
                    }
                }
            } else if (mActionType === ActionType.MANAGE_POSITION || mActionType === ActionType.UPDATE_SLTP) {
                // Buy positions get an upper bound below bid, or below the low when the stop
                // offset type is 2. Sell positions get the mirror above ask or the high.
                when (mBuySellType) {
                    PosType.BUY.value -> {
                        tipMessage = "Value < " + mSymbol.formatPrice(
                            mSymbol.bidWithSpread - (mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble()))
                        )
                        if (slOffsetTypeId == 2) {
                            value = mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())
                            tipMessage = "Value < " + mSymbol.formatPrice(mSymbol.low - value)
                        }
                    }
                    PosType.SELL.value -> {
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
            // The keyboard and focus are dropped before the hint is shown.
            hideKeyboard()
            binding.etTp.clearFocus()
            if (currencyPolicy == null) {
                showAlertNoPolicy()
                return
            }
            var value: Double
            var tipMessage: String?
            val tpOffsetTypeId = currencyPolicy!!.limitOffsetTypeId
            if (mActionType === ActionType.NEW_TRADE || mActionType === ActionType.UPDATE_ENTRY) {
                if (atPriceStr.isNotEmpty() && !atPriceStr.equals(".", ignoreCase = true)) {
                    value = atPriceStr.toDoubleOrNull() ?: 0.0
                    mAtPrice = value
                    if (limitType == LimitType.BUY_LIMIT.value || limitType == LimitType.BUY_STOP.value) {
                        tipMessage = "Value > " + mSymbol.formatPrice(
                            mAtPrice + (mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble()))
                        )
                    } else if (limitType == LimitType.SELL_LIMIT.value || limitType == LimitType.SELL_STOP.value) {
                        tipMessage = "Value < " + mSymbol.formatPrice(
                            mAtPrice - (mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble()))
                        )
                    } else {
                        tipMessage = null
                    }
                } else {
                    if (limitType == LimitType.BUY_LIMIT.value || limitType == LimitType.BUY_STOP.value) {
                        tipMessage = "Value > Price"
                    } else if (limitType == LimitType.SELL_LIMIT.value || limitType == LimitType.SELL_STOP.value) {
                        tipMessage = "Value < Price"
                    } else {
                        tipMessage = null
                    }
                }
            } else if (mActionType === ActionType.MANAGE_POSITION || mActionType === ActionType.UPDATE_SLTP) {
                // Buy positions need a TP above bid plus the limit offset, or above the high when
                // the limit offset type is 2. Sell positions mirror this below ask or the low.
                when (mBuySellType) {
                    PosType.BUY.value -> {
                        tipMessage = "Value > " + mSymbol.formatPrice(
                            mSymbol.bidWithSpread + (mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble()))
                        )
                        if (tpOffsetTypeId == 2) {
                            value = mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())
                            tipMessage = "Value > " + mSymbol.formatPrice(mSymbol.high + value)
                        }
                    }
                    PosType.SELL.value -> {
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

    /**
     * Shows msg in a balloon under the anchor view. A null or empty message shows nothing.
     */
    private fun showToolTip(view: View?, msg: String?) {
        msg ?: return
        if (msg.isEmpty()) return
        val tooltip = Balloon.Builder(this).apply {
            setArrowSize(10)
            setWidth(Int.MIN_VALUE)
            setHeight(50)
            setPadding(8)
            setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
            setCornerRadius(4f)
            setAlpha(0.9f)
            setText(msg)
            setTextColorResource(R.color.white)
            // The message text is interpreted as HTML.
            setTextIsHtml(true)
            // The balloon dismisses itself after 3 seconds.
            autoDismissDuration = 3000L
            setBackgroundColorResource(R.color.color_blue_700)
            onBalloonClickListener?.let { setOnBalloonClickListener(it) }
            setBalloonAnimation(BalloonAnimation.FADE)
            // Tying the balloon to the lifecycle owner lets the Balloon library dismiss it along
            // with the screen.
            setLifecycleOwner(lifecycleOwner)
        }.build()

        // With no anchor view, nothing is shown.
        if (view != null) tooltip.showAlignBottom(view)
    }

    /**
     * Hooks a field to focusEditText on focus and on click, keeps its input type across touches,
     * and turns off suggestions.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun registerEditText(et: EditText) {
        // handle edit focus
        et.onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
            focusEditText(et, hasFocus)
        }
        // A click also calls focusEditText with true, so tapping an already focused but empty
        // field still gets a default.
        et.setOnClickListener { focusEditText(et, true) }
        // Pass the touch on, then restore the input type the touch may have changed
        et.setOnTouchListener { v, event: MotionEvent ->
            (v as EditText).run {
                val inType = inputType
                onTouchEvent(event)
                inputType = inType
            }
            // Returning true marks the touch as handled. The default handling has already run
            // through onTouchEvent above.
            return@setOnTouchListener true
        }
        // Disable suggestions for et
        et.inputType = et.inputType or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
    }

    // Prefills an empty field with a default derived from the currency policy when it gains focus
    fun focusEditText(et: EditText, hasFocus: Boolean) {
        // Without a policy, no default can be derived, so only the one-time toast appears.
        if (currencyPolicy == null) {
            showAlertNoPolicy()
            return
        }
        val offsetTypeLimit: Int = currencyPolicy!!.limitOffsetTypeId
        val offsetTypeStop: Int = currencyPolicy!!.stopOffsetTypeId
        val limitType = getLimitType()
        // An empty amount field gets the policy minimum, formatted to the lot digit count.
        if (et == binding.etAmount && hasFocus) {
            if (binding.etAmount.text.isEmpty()) {
                try {
                    binding.etAmount.setText(String.format(
                        Locale.US, "%." + AppManager.sharedInstance().validLotsLocation + "f",
                        currencyPolicy!!.minimumAmountPerDeal
                    ))
                } catch (exp: Exception) {
                    Log.e("error", exp.toString())
                }
            }
        } else if (et == binding.etAtPrice && hasFocus) {
            // The price defaults are the boundary values that checkPriceValid compares against.
            // For example, ask 1.10000 with limitOffset 50 at 5 digits prefills a buy limit with
            // 1.09950.
            if (binding.etAtPrice.text.isEmpty()) {
                if (limitType == LimitType.BUY_LIMIT.value) {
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
                    // When the offset type is 2, the second setText replaces the quote-based
                    // default with one based on the low or high.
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
                } else if (limitType == LimitType.BUY_STOP.value) {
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
                } else if (limitType == LimitType.SELL_LIMIT.value) {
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
                } else if (limitType == LimitType.SELL_STOP.value) {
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
                // The SL default needs a positive entry price and is offset from it by the stop
                // offset: below the entry for buy types, above it for sell types.
                if (binding.etAtPrice.text.isNotEmpty() &&
                    !binding.etAtPrice.text.toString().equals(".", ignoreCase = true) &&
                    binding.etAtPrice.text.toString().toDouble() > 0
                ) {
                    val entryPrice: Double = binding.etAtPrice.text.toString().toDouble()
                    if (limitType == LimitType.BUY_LIMIT.value || limitType == LimitType.BUY_STOP.value) {
                        et.setText(
                            mSymbol.formatPrice(
                                entryPrice -
                                        mSymbol.currencyPolicy!!.stopOffset / Math.pow(
                                    10.0,
                                    mSymbol.decimalDigits.toDouble()
                                )
                            )
                        )
                    } else if (limitType == LimitType.SELL_LIMIT.value || limitType == LimitType.SELL_STOP.value) {
                        et.setText(
                            mSymbol.formatPrice(
                                entryPrice +
                                        mSymbol.currencyPolicy!!.stopOffset /
                                        Math.pow(10.0, mSymbol.decimalDigits.toDouble())
                            )
                        )
                    }
                } else if (mActionType == ActionType.MANAGE_POSITION) {
                    // Without an entry price, only MANAGE_POSITION gets a quote-relative default.
                    // Any side other than buy uses the ask.
                    if (mBuySellType == PosType.BUY.value) {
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
                // The TP default mirrors the SL one, using the limit offset and the opposite
                // direction.
                if (binding.etAtPrice.text.isNotEmpty() &&
                    !binding.etAtPrice.text.toString().equals(".", ignoreCase = true) &&
                    binding.etAtPrice.text.toString().toDouble() > 0
                ) {
                    val entryPrice: Double = binding.etAtPrice.text.toString().toDouble()
                    if (limitType == LimitType.BUY_LIMIT.value || limitType == LimitType.BUY_STOP.value) {
                        et.setText(
                            mSymbol.formatPrice(
                                entryPrice +
                                        mSymbol.currencyPolicy!!.limitOffset / Math.pow(
                                    10.0,
                                    mSymbol.decimalDigits.toDouble()
                                )
                            )
                        )
                    } else if (limitType == LimitType.SELL_LIMIT.value || limitType == LimitType.SELL_STOP.value) {
                        et.setText(
                            mSymbol.formatPrice(
                                entryPrice -
                                        mSymbol.currencyPolicy!!.limitOffset /
                                        Math.pow(10.0, mSymbol.decimalDigits.toDouble())
                            )
                        )
                    }
                } else if (mActionType == ActionType.MANAGE_POSITION) {
                    // For managed buy positions, the TP default sits above bid or the high. For
                    // any other side, it sits below ask or the low.
                    if (mBuySellType == PosType.BUY.value) {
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
        // Moves the cursor to the end of the text, whether or not anything was filled.
        et.setSelection(et.text.length)
    }

    /**
     * Observer callback from JedisClient. An ArrayList argument redraws the quote through
     * setContent, a null argument is ignored, and any exception is logged instead of propagated.
     */
    override fun update(o: Observable?, arg: Any?) {
        if (arg != null) {
            try {
                if (arg is String) {
                    JSONObject(arg)
                } else if (arg is ArrayList<*>) {
                    setContent()
                }
            } catch (e: Exception) {
                Log.e("error", e.toString())
            }
        }
    }
}
