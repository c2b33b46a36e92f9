/*
 * Shows a price chart as a web page inside a WebView and hands it the app's trading context once
 * the page loads. loadChartURL first swaps in the current server's chart address, if it has one,
 * and derives a dark variant from it. setUpTimezone then fills a map from offset text to zone ids.
 * setUpView builds a JSON list of symbols and configures the WebView. It picks the URL by stored
 * override, then by night mode, loads it, and calls the page's InitParams once loading finishes.
 * The binding is set in onCreateView and is used by every later step.
 */
package com.lanredor.Chessboard.view.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.global.AppConfig
import com.lanredor.Chessboard.data.repository.ServersRepository
import com.lanredor.Chessboard.data.repository.SymbolsRepository
import com.lanredor.Chessboard.databinding.ChartViewFragmentBinding
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ChartViewFragment : Fragment() {

    /**
     * Light-theme default, used when neither the server nor the stored preferences supply a chart
     * address.
     */
    private var chartUrl = "https://www.tradingview.com/widgetembed/?frameElementId=tradingview_ca47e&symbol=FX%3AEURUSD&hidesidetoolbar=0&interval=D&symboledit=1&saveimage=1&toolbarbg=000000&studies=MACD%40tv-basicstudies&theme=Light&style=1&timezone=Etc%2FUTC&studies_overrides=%7B%7D&overrides=%7B%7D&enabled_features=%5B%5D&disabled_features=%5B%5D&locale=en&utm_source=&utm_medium=widget&utm_campaign=chart&utm_term=FX%3AEURUSD"
    /**
     * Same as the light default except for its theme parameter.
     */
    private var chartDarkUrl = "https://www.tradingview.com/widgetembed/?frameElementId=tradingview_ca47e&symbol=FX%3AEURUSD&hidesidetoolbar=0&interval=D&symboledit=1&saveimage=1&toolbarbg=000000&studies=MACD%40tv-basicstudies&theme=Dark&style=1&timezone=Etc%2FUTC&studies_overrides=%7B%7D&overrides=%7B%7D&enabled_features=%5B%5D&disabled_features=%5B%5D&locale=en&utm_source=&utm_medium=widget&utm_campaign=chart&utm_term=FX%3AEURUSD"

    companion object {
        fun newInstance() = ChartViewFragment()
    }

    /**
     * Keys are offsets written as hours or hours:minutes, such as "5:30". Values are zone ids.
     */
    var timeZone = HashMap<String, String>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        AppManager.sharedInstance().toolBarText?.text = activity?.getString(R.string.chart)
        binding = ChartViewFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loadChartURL()
        setUpTimezone()
        setUpView()
    }

    fun loadChartURL() {
        // An empty server chart URL keeps both defaults.
        if (ServersRepository.currentServer.chartURL.isNotEmpty()) {
            chartUrl = ServersRepository.currentServer.chartURL
            // The dark variant is made by plain text replacement, so a server URL without
            // "theme=Light" gives two identical addresses.
            chartDarkUrl = chartUrl.replace("theme=Light", "theme=Dark")
        }
    }

    @SuppressLint("JavascriptInterface")
    fun setUpView() {
        // Falls back to "EURUSD" when no chart symbol has been stored.
        val chartSymbol: String = ATraderApp.prefs.pull("chart_symbol", "EURUSD")
        val symbolList = SymbolsRepository.symbolsList.map { it.id.toString() }

        val jsonObjectMaster = JSONObject()
        val jsonArray = JSONArray()
        try {
            for (symbol in SymbolsRepository.symbolsList) {
                // Only symbols with currencyTypeId 1 are sent. A symbol named EURUSD with 5
                // decimal digits becomes {"symbol":"EURUSD","pipLocation":5} inside the "symbols"
                // array.
                if (symbol.currencyTypeId == 1) {
                    val jsonObj = JSONObject()
                    jsonObj.put("symbol", symbol.name)
                    jsonObj.put("pipLocation", symbol.decimalDigits)
                    jsonArray.put(jsonObj)
                }
            }

            jsonObjectMaster.put("symbols", jsonArray)
        } catch (e: JSONException) {
            e.printStackTrace()
        }


        // JavaScript must be enabled for both the chart page and the later javascript: call to
        // InitParams.
        binding.webViewChart.settings.setJavaScriptEnabled(true)
        binding.webViewChart.settings.setAllowFileAccess(true)
        // A text zoom of 100 keeps the page's text at its own size whatever the system font scale
        // is.
        binding.webViewChart.settings.setTextZoom(100)

        binding.webViewChart.webChromeClient = object : WebChromeClient() {

            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                // Console output is logged under the tag "status". Returning the superclass result
                // keeps the default handling.
                Log.e("status", "message from console : " + consoleMessage.message())
                return super.onConsoleMessage(consoleMessage)
            }
        }

        var finalUrl: String

        // A non-empty stored "chartUrl" overrides both the server address and the night-mode
        // choice.
        if (ATraderApp.prefs.pull("chartUrl", "").isNotEmpty()) {
            finalUrl =
                ATraderApp.prefs.pull("chartUrl", "")
        } else {
            // Without an override, the night-mode preference, false by default, selects the dark
            // or light address.
            finalUrl = if (ATraderApp.prefs.pull("is_night_mode", false)) chartDarkUrl else chartUrl
        }

        binding.webViewChart.loadUrl(finalUrl)



        binding.webViewChart.webViewClient = object : WebViewClient() {
            // Runs once a page finishes loading. The call is built by joining four quoted string
            // arguments, for example InitParams('EURUSD','{"symbols":[...]}','false','<offset>').
            override fun onPageFinished(view: WebView, url: String) {
                // Hands symbol, symbol list, night mode and server GMT offset to the chart page
                binding.webViewChart.loadUrl(
                    "javascript:InitParams('" + chartSymbol + "','" + jsonObjectMaster + "','" + (if (ATraderApp.prefs.pull(
                            "is_night_mode",
                            false
                        )
                    ) "true" else "false") + "','" + AppManager.sharedInstance().serverGmtOffset + "')"
                )

                // Reapplies the activity's display modes after the chart is initialised, and only
                // when a current activity exists.
                ATraderApp.currentActivity()?.let { AppConfig.setActivityModes(it) }
            }
        }
    }

    /**
     * Each put overwrites the same fixed keys, so calling it again leaves the map unchanged.
     */
    fun setUpTimezone() {
        timeZone.put("0", "UTC")
        timeZone.put("1", "Africa/Lagos")
        timeZone.put("2", "Africa/Cairo")
        timeZone.put("3", "Asia/Bahrain")
        timeZone.put("3:30", "Asia/Tehran")
        timeZone.put("4", "Asia/Dubai")
        timeZone.put("5", "Asia/Ashkhabad")
        timeZone.put("5:30", "Asia/Kolkata")
        timeZone.put("5:45", "Asia/Kathmandu")
        timeZone.put("6 ", "Asia/Almaty")
        timeZone.put("7", "Asia/Bangkok")
        timeZone.put("8", "Asia/Chongqing")
        timeZone.put("9", "Asia/Seoul")
        timeZone.put("10", "Australia/Brisbane")
        timeZone.put("10:30", "Australia/Adelaide")
        timeZone.put("11", "Australia/Sydney")
        timeZone.put("12", "Pacific/Auckland")
        timeZone.put("-3", "America/Argentina/Buenos_Aires")
        timeZone.put("-4", "America/Caracas")
        timeZone.put("-5", "America/Bogota")
        timeZone.put("-6", "America/Chicago")
        timeZone.put("-7", "America/Phoenix")
        timeZone.put("-8", "America/Los_Angeles")
        timeZone.put("-9", "America/Juneau")
        timeZone.put("-10", "Pacific/Honolulu")
    }

    /**
     * Set in onCreateView. Reading it earlier throws.
     */
    lateinit var binding: ChartViewFragmentBinding
}
