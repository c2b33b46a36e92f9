/*
 * Shows a read-only detail screen for one trading symbol, chosen by an integer id in the launching
 * intent. onCreate applies the activity modes and inflates the binding. It then installs the
 * toolbar as the action bar with an up button and no title, and calls setUpViews. setUpViews fills
 * every field from the symbol, its reference symbol and its currency policy. When the language is
 * Arabic, it swaps the navigation icon and left-aligns some values.
 */
package com.lanredor.Chessboard.view

import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.global.AppConfig
import com.lanredor.Chessboard.data.model.CurrencyPolicy
import com.lanredor.Chessboard.data.model.Symbol
import com.lanredor.Chessboard.data.repository.SymbolsRepository
import com.lanredor.Chessboard.databinding.ActivityDetailsBinding
import java.util.Locale

class DetailsActivity : BaseActivity() {

    /**
     * Stays -1 until setUpViews reads the intent extra.
     */
    private var mSymbolId = -1
    private lateinit var binding : ActivityDetailsBinding
    private lateinit var mSymbol : Symbol

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so whatever modes it sets are in place before the base
        // activity initialises.
        AppConfig.setActivityModes(this)
        super.onCreate(savedInstanceState)
        binding = ActivityDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        if(supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setHomeButtonEnabled(true)
            supportActionBar!!.setDisplayShowTitleEnabled(false)
        }

        setUpViews()
    }

    private fun setUpViews() {
        if(AppManager.sharedInstance().currentLanguage().equals("ar",true)){
            binding.toolbar.setNavigationIcon(R.drawable.ic_forward);

        }
        // A missing "SymbolId" extra falls back to id 2, not to -1.
        mSymbolId = intent.getIntExtra("SymbolId", 2)

        // An unknown id yields a default Symbol(), so the screen still fills with that object's
        // default values instead of failing.
        mSymbol = SymbolsRepository.getSymbolById(mSymbolId)?: Symbol()
        val referenceSymbol = SymbolsRepository.getSymbolById(mSymbol.referenceCurrencyId)
        val currencyPolicy = mSymbol.currencyPolicy?: CurrencyPolicy()

        binding.toolbarTitle.setText(mSymbol.name)


        // Id 1 is shown as the literal "USD" without a lookup. Any other id shows the found
        // symbol's name, or the raw id number if the repository has none.
        if(mSymbol.referenceCurrencyId == 1){
            binding.tvRefSymbol.setText("USD")
        } else if(referenceSymbol == null){
            binding.tvRefSymbol.setText(mSymbol.referenceCurrencyId.toString())
        } else {
            binding.tvRefSymbol.setText(referenceSymbol.name)
        }
        // This text is replaced further down by the symbol's own spread or the details_source
        // string.
        binding.tvSpread.setText(currencyPolicy.spread.toString())
        binding.tvSymbolFactor.setText(String.format(Locale.US, "%,.2f", (mSymbol.contractSize)))
        // The precision comes from validLotsLocation. For example, 2 builds "%,.2f", which
        // shows 1234.5 as "1,234.50". Locale.US keeps comma grouping and a dot decimal on any
        // device locale.
        binding.tvMinAmountPerDeal.setText(String.format(Locale.US, "%,." + AppManager.sharedInstance().validLotsLocation + "f", (currencyPolicy.minimumAmountPerDeal)))
        binding.tvMaxAmountPerDeal.setText(String.format(Locale.US, "%,."  + AppManager.sharedInstance().validLotsLocation + "f", (currencyPolicy.maximumAmountPerDeal)))
        binding.tvMaxQuantity.setText(String.format(Locale.US,  "%,." + AppManager.sharedInstance().validLotsLocation + "f", (currencyPolicy.maximumQuantity)))
        // Commissions always show four decimals. For example, 0.5 becomes "0.5000".
        binding.tvOpenCommission.setText(String.format(Locale.US, "%,.4f", (currencyPolicy.openCommissionValue)))
        binding.tvClosedCommission.setText(String.format(Locale.US, "%,.4f", (currencyPolicy.closedCommissionValue)))
        binding.tvLimitOffset.setText(String.format(Locale.US, "%,.2f", (currencyPolicy.limitOffset)))
        binding.tvStopOffset.setText(String.format(Locale.US, "%,.2f", (currencyPolicy.stopOffset)))
        // %,d prints decimalDigits as a grouped whole number, so 5 shows as "5".
        binding.tvPipLocation.setText(String.format(Locale.US, "%,d", (mSymbol.decimalDigits)))

        binding.tvExpiryDate.setText(mSymbol.expiryDate)

        // Any expiry date string containing "9999" is shown as "N/A" instead of the raw date.
        if(mSymbol.expiryDate.contains("9999")) {
            binding.tvExpiryDate.setText("N/A")
        }

        if(AppManager.sharedInstance().currentLanguage().equals("ar",true)){
            binding.tvExpiryDate.setGravity(Gravity.LEFT);
        }
        binding.tvDescription.setText(mSymbol.description)

        if(mSymbol.spread == 0.0) {
            binding.tvSpread.setText(getString(R.string.details_source))
        }else {
            binding.tvSpread.setText(mSymbol.spread.toString())
        }
        // This check reads the stored "selectedLanguage" preference, defaulting to "en". The
        // earlier Arabic checks ask AppManager for the current language instead.
        val curr = ATraderApp.prefs.pull("selectedLanguage", "en")

        if(curr.equals("ar",true)){
            binding.tvRefSymbol.setGravity(Gravity.LEFT);
            binding.tvSpread.setGravity(Gravity.LEFT);
        }
    }

    /**
     * The toolbar's home/up item closes this screen. Every other item goes to the base handler.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}
