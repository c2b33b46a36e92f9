/*
 * Shows an embedded economic calendar page in a WebView and picks its colour theme from the
 * night-mode preference each time the activity is created. JavaScript and DOM storage are switched
 * on before the page loads.
 */
package com.lanredor.Chessboard.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.databinding.EconomicCalFragmentBinding

class EconomicCalFragment : Fragment() {

    /**
     * The calendar page. In night mode its light colour theme is swapped for the dark one.
     */
    var calendarUrl = "https://s.tradingview.com/embed-widget/events/?locale=en#%7B%22colorTheme%22%3A%22light%22%2C%22width%22%3A%22100%25%22%2C%22height%22%3A%22100%25%22%2C%22importanceFilter%22%3A%22-1%2C0%2C1%22%7D"

    companion object {
        fun newInstance() = EconomicCalFragment()
    }

    lateinit var binding: EconomicCalFragmentBinding

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        AppManager.sharedInstance().toolBarText?.text = activity?.getString(R.string.economic_calendar)
        binding = EconomicCalFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Both settings are applied before loadUrl, so the first load already runs with them.
        binding.webViewCalendar.settings.javaScriptEnabled = true
        binding.webViewCalendar.settings.domStorageEnabled = true
        // Links open inside the view rather than in a browser.
        binding.webViewCalendar.webViewClient = WebViewClient()
        // "is_night_mode" defaults to false, so with no stored preference the light page loads.
        // replace changes every occurrence of that encoded token in the URL.
        binding.webViewCalendar.loadUrl(
            if (ATraderApp.prefs.pull("is_night_mode", false))
                calendarUrl.replace("%22light%22", "%22dark%22") else calendarUrl
        )
    }
}
