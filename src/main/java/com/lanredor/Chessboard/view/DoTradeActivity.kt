package com.lanredor.Chessboard.view

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.RadioGroup
import android.widget.Toast
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.JedisClient
import com.lanredor.Chessboard.data.global.ActionType
import com.lanredor.Chessboard.data.global.AppConfig
import com.lanredor.Chessboard.data.model.CurrencyPolicy
import com.lanredor.Chessboard.data.model.Symbol
import com.lanredor.Chessboard.data.model.Trade
import com.lanredor.Chessboard.data.repository.CurrencyPolicyRepository
import com.lanredor.Chessboard.data.repository.SymbolsRepository
import com.lanredor.Chessboard.databinding.ActivityDoTradeBinding
import java.util.Locale
import java.util.Observer

/**
 * Trade ticket screen. This one instance is the listener for both radio groups and every button,
 * and it observes JedisClient.
 */
class DoTradeActivity : BaseActivity(), Observer, RadioGroup.OnCheckedChangeListener,
    View.OnClickListener {

    private lateinit var binding: ActivityDoTradeBinding

    private var mTicketId = 0L

    private var amount = 0.0
    private var mAmount = 0.0
    private var mAtPrice = 0.0
    private var sl: Double? = null
    private var tp: Double? = null
    private var mSymbolId = 0
    private var mSymbol: Symbol? = null
    private var position: Trade? = null
    private var currencyPolicy: CurrencyPolicy? = null
    private var mTradeType = 0
    private var mBuySellType = 0
    private var mActionType: ActionType = ActionType.NEW_TRADE
    private var mHedgeTicketID: String = "0"
    private var mHedgeAmount = 0.0

    private var lastPrice = 0.0

    private var mMarketState = true

    private var isToastShowed = false
    private var isManagedOrder = false

    private var symbol: Symbol? = null

    private var clickedBtn: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        AppConfig.setActivityModes(this)
        super.onCreate(savedInstanceState)

        binding = ActivityDoTradeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        if (intent.extras != null) {
            // Without extras, these fields keep their initial values and mSymbol and
            // currencyPolicy stay null. The fallbacks here (SymbolId 2, BuySell 1, TicketId 1)
            // apply only when extras exist but a key is absent.
            mActionType = ActionType.from(intent.getIntExtra("ActionType", 0))
            mAmount = intent.getDoubleExtra("Amount", 0.0)
            mSymbolId = intent.getIntExtra("SymbolId", 2)
            mTradeType = intent.getIntExtra("TradeType", 0)
            mBuySellType = intent.getIntExtra("BuySell", 1)
            mTicketId = intent.getLongExtra("TicketId", 1)
            isManagedOrder = intent.getBooleanExtra("IsManagedOrder", false)
            binding.tvSymbolName.text = intent.getStringExtra("SymbolName")
            // An unknown id yields an empty Symbol, so mSymbol is non-null once extras are read.
            // currencyPolicy can still be null.
            mSymbol = SymbolsRepository.getSymbolById(mSymbolId)
                ?: Symbol()
            currencyPolicy = CurrencyPolicyRepository.getCurrencyPolicyById(mSymbolId)
        }

        binding.rgTradeType.setOnCheckedChangeListener(this)
        binding.rgOrderType.setOnCheckedChangeListener(this)
        binding.bBuy.setOnClickListener(this)
        binding.bSell.setOnClickListener(this)
        binding.bClose.setOnClickListener(this)
        binding.bCloseByHedge.setOnClickListener(this)
        binding.bPlace.setOnClickListener(this)

        binding.spTicketSelect.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                adapterView: AdapterView<*>?,
                view: View?,
                i: Int,
                l: Long
            ) {
                // Item text carries the ticket id after ':' and the amount after ','
                val tmpStr = adapterView?.getItemAtPosition(i).toString()
                if (!tmpStr.equals("N/A", ignoreCase = true) && !tmpStr.equals("", true))
                    // Expects items shaped like "T: 4567 (B, 1.25)". The id runs from two
                    // characters after ':' up to '(', giving "4567". If an item lacks these
                    // markers, substring throws.
                    mHedgeTicketID =
                        tmpStr.substring(tmpStr.indexOf(":") + 2, tmpStr.indexOf("(")).trim()
                else
                    mHedgeTicketID = tmpStr
                if (!tmpStr.equals("N/A", ignoreCase = true) && !tmpStr.equals("", true))
                    // The amount runs from two characters after ',' up to ')', giving 1.25 for the
                    // item above.
                    mHedgeAmount =
                        tmpStr.substring(tmpStr.indexOf(",") + 2, tmpStr.indexOf(")")).trim()
                            .toDouble()

                val tmpStr2 = "Selected: $tmpStr"
                if (!tmpStr.equals(
                        "N/A",
                        true
                    ) && !tmpStr.equals("", true)
                ) Toast.makeText(
                    ATraderApp.currentActivity(),
                    tmpStr2,
                    Toast.LENGTH_LONG
                ).show()
                // The amount is capped at the smaller of the requested and hedge amounts. For
                // example, mAmount 2.0 and hedge 1.25 give 1.25. After "N/A" the cap is the last
                // hedge amount, which starts at 0.0.
                val am = if (mAmount > mHedgeAmount) mHedgeAmount else mAmount
                // Locale.US keeps '.' as the decimal separator whatever the device locale.
                // validLotsLocation sets the number of decimals.
                binding.etAmount.setText(
                    String.format(
                        Locale.US,
                        "%." + AppManager.sharedInstance().validLotsLocation + "f",
                        am
                    )
                )
                checkAmountValid()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
        binding.bModifyMarket.setOnClickListener(this)
        binding.bModifyPending.setOnClickListener(this)
        binding.bAmountQuestion.setOnClickListener(this)
        binding.bSLQuestion.setOnClickListener(this)
        binding.bTPQuestion.setOnClickListener(this)
        binding.bPriceQuestion.setOnClickListener(this)

        binding.etAmount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                checkAmountValid()
            }

            override fun afterTextChanged(editable: Editable) {}
        })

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

        registerEditText(binding.etAmount)
        registerEditText(binding.etAtPrice)
        registerEditText(binding.etSl)
        registerEditText(binding.etTp)

        // From here JedisClient can notify this activity through the Observer interface.
        JedisClient.addObserver(this)
    }

}
