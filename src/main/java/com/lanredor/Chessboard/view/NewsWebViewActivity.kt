/*
 * Shows a web page inside an AdvancedWebView under a toolbar whose back arrow closes the screen.
 * onCreate reads the address and title from intent extras and registers the activity as the view's
 * listener before starting the load. The page start, finish and error callbacks then toggle the
 * progress bar. For Arabic, the navigation icon is swapped for a forward arrow.
 */
package com.lanredor.Chessboard.view

import android.graphics.Bitmap
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.global.AppConfig
import com.lanredor.Chessboard.databinding.ActivityNewsWebViewBinding
import im.delight.android.webview.AdvancedWebView

class NewsWebViewActivity : BaseActivity(), AdvancedWebView.Listener {

    private lateinit var binding: ActivityNewsWebViewBinding

    private var url: String = ""
    private var from: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs ahead of super.onCreate and layout inflation, so whatever it applies is already in
        // place when the views are created.
        AppConfig.setActivityModes(this@NewsWebViewActivity)
        super.onCreate(savedInstanceState)
        binding = ActivityNewsWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // Registering before loadUrl means the first page's start and finish callbacks reach this
        // activity.
        binding.wbNews.setListener(this, this)

        // Both extras are read only when "url" is present; otherwise url and from stay empty
        // strings, and the empty address is what gets loaded.
        if (intent.hasExtra("url")) {
            url = intent.getStringExtra("url").toString()
            from = intent.getStringExtra("from").toString()
        }

        binding.toolbarTitle.setText(from)
        binding.wbNews.loadUrl(url)

        if (AppManager.sharedInstance().currentLanguage().equals("ar", ignoreCase = true)) {
            binding.toolbar.setNavigationIcon(R.drawable.ic_forward)
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPageStarted(url: String?, favicon: Bitmap?) {
        // A page can still start loading while the activity is closing; the spinner is not shown
        // in that case.
        if (!isFinishing) {
            binding.progressBar.visibility = View.VISIBLE
        }
    }

    override fun onPageFinished(url: String?) {
        binding.progressBar.visibility = View.GONE
    }

    /**
     * Errors hide the spinner as well, so it does not stay visible after a failed load.
     */
    override fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {
        binding.progressBar.visibility = View.GONE
    }

    override fun onDownloadRequested(
        url: String?,
        suggestedFilename: String?,
        mimeType: String?,
        contentLength: Long,
        contentDisposition: String?,
        userAgent: String?
    ) {
        TODO("Not yet implemented")
    }

    override fun onExternalPageRequest(url: String?) {
        TODO("Not yet implemented")
    }

}
