/*
 * Shows a list of five news feeds and opens NewsDetailActivity when one is tapped, passing three
 * extras: a fixed source key as "from", the feed URL, and the row's visible label as
 * "news_provider". onCreateView sets the shared toolbar title and inflates the binding.
 * onActivityCreated then gets the view model, wires the click handlers and calls
 * setUpDividerColor, so the binding must already exist when it runs. setUpDividerColor styles the
 * rows from the current language and the stored night-mode flag.
 */
package com.lanredor.Chessboard.view.fragment

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.databinding.NewsFragmentBinding
import com.lanredor.Chessboard.view.NewsDetailActivity
import com.lanredor.Chessboard.view.viewmodel.NewsViewModel

class NewsFragment : Fragment() {
    /**
     * The feed URLs are public mutable properties that each click handler reads at tap time, so a
     * value changed on this instance before a tap is the one sent.
     */
    var FOREX_NEWS_URL: String = "http://xml.fxstreet.com/news/forex-news/index.xml"
    var DAILY_FX_URL = "https://www.dailyforex.com/rss/forexnews.xml"
    var TRADING_URL = "https://tradingeconomics.com/rss/news.aspx"
    var FOREX_LIVE_URL = "https://www.forexlive.com/feed/news"
    var FX_WEEK_URL = "https://www.fxweek.com/feeds/rss/type/news"

    private lateinit var binding: NewsFragmentBinding
    private lateinit var viewModel: NewsViewModel

    companion object {
        fun newInstance(): NewsFragment {
            return NewsFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Sets the title through the app-wide toolbar reference held by AppManager; the safe call
        // skips this when that reference is null.
        AppManager.sharedInstance().toolBarText?.text = getString(R.string.news)

        // attachToRoot is false because the fragment manager adds the returned root view to the
        // container itself.
        binding = NewsFragmentBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model is scoped to this fragment, so the same instance is kept across
        // configuration changes; nothing else in this class reads it yet.
        viewModel = ViewModelProvider(this).get(NewsViewModel::class.java)

        // The "from" key is fixed per source, while "news_provider" is copied from the row's
        // current text, so it follows whichever localized label is shown.
        binding.tvFxStreet.setOnClickListener {
            val intent = Intent(activity, NewsDetailActivity::class.java)
            intent.putExtra("from", "forex")
            intent.putExtra("url", FOREX_NEWS_URL)
            intent.putExtra("news_provider", binding.tvFxStreet.text.toString())
            startActivity(intent)
        }

        binding.tvDailyFx.setOnClickListener {
            val intent = Intent(activity, NewsDetailActivity::class.java)
            intent.putExtra("from", "daily")
            intent.putExtra("url", DAILY_FX_URL)
            intent.putExtra("news_provider", binding.tvDailyFx.text.toString())
            startActivity(intent)
        }

        binding.tvForexLive.setOnClickListener {
            val intent = Intent(activity, NewsDetailActivity::class.java)
            intent.putExtra("from", "forexLive")
            intent.putExtra("url", FOREX_LIVE_URL)
            intent.putExtra("news_provider", binding.tvForexLive.text.toString())
            startActivity(intent)
        }

        binding.tvFxWeek.setOnClickListener {
            val intent = Intent(activity, NewsDetailActivity::class.java)
            intent.putExtra("from", "fxWeek")
            intent.putExtra("url", FX_WEEK_URL)
            intent.putExtra("news_provider", binding.tvFxWeek.text.toString())
            startActivity(intent)
        }

        binding.tvTrading.setOnClickListener {
            val intent = Intent(activity, NewsDetailActivity::class.java)
            intent.putExtra("from", "trading")
            intent.putExtra("url", TRADING_URL)
            intent.putExtra("news_provider", binding.tvTrading.text.toString())
            startActivity(intent)
        }

        // This must run after onCreateView has set the binding, since it styles the inflated rows.
        setUpDividerColor()

    }

    /**
     * Besides the dividers, this handles right-to-left layout. When the language is "ar", only the
     * start drawable is set to a left arrow, with the other three sides cleared by 0, and each row
     * is right-aligned. Other languages keep the drawables and gravity from the layout.
     */
    fun setUpDividerColor() {
        val lang = AppManager.sharedInstance().currentLanguage()
        // Right-to-left arrows and alignment for Arabic
        if (lang.equals("ar", ignoreCase = true)) {
            binding.tvDailyFx.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_left, 0, 0, 0)
            binding.tvForexLive.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_left, 0, 0, 0)
            binding.tvFxStreet.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_left, 0, 0, 0)
            binding.tvFxWeek.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_left, 0, 0, 0)
            binding.tvTrading.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_left, 0, 0, 0)

            binding.tvDailyFx.gravity = Gravity.RIGHT
            binding.tvForexLive.gravity = Gravity.RIGHT
            binding.tvFxWeek.gravity = Gravity.RIGHT
            binding.tvTrading.gravity = Gravity.RIGHT
            binding.tvFxStreet.gravity = Gravity.RIGHT
        }

        // Reads the saved "is_night_mode" flag, which defaults to false when absent, so the GreyCA
        // dividers are used until the preference is written.
        val isNightMode = ATraderApp.prefs.pull("is_night_mode", false)
        if (isNightMode) {
            // Colors are resolved through the application context, so the lookup does not depend
            // on this fragment's activity and uses only the app-level resource values.
            binding.vDivider1.setBackgroundColor(
                ATraderApp.appContext.getColor(
                    R.color.light_black
                )
            )
            binding.vDivider2.setBackgroundColor(
                ATraderApp.appContext.getColor(
                    R.color.light_black
                )
            )
            binding.vDivider3.setBackgroundColor(
                ATraderApp.appContext.getColor(
                    R.color.light_black
                )
            )
            binding.vDivider4.setBackgroundColor(
                ATraderApp.appContext.getColor(
                    R.color.light_black
                )
            )
        }
        else{
            // The light-theme branch applies GreyCA to the same four dividers, so switching the
            // flag and reopening the screen swaps every divider color together.
            binding.vDivider1.setBackgroundColor(
                ATraderApp.appContext.getColor(
                    R.color.GreyCA
                )
            )
            binding.vDivider2.setBackgroundColor(
                ATraderApp.appContext.getColor(
                    R.color.GreyCA
                )
            )
            binding.vDivider3.setBackgroundColor(
                ATraderApp.appContext.getColor(
                    R.color.GreyCA
                )
            )
            binding.vDivider4.setBackgroundColor(
                ATraderApp.appContext.getColor(
                    R.color.GreyCA
                )
            )
        }
    }
}
