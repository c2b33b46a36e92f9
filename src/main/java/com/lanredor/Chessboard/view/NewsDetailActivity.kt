/*
 * Shows the article list of a single news feed. The launching intent supplies the feed URL and the
 * provider name. The view model fetches and parses the URL. Its rssChannel LiveData fills the
 * adapter and hides the progress bar, and its snackbar LiveData shows messages. Tapping an article
 * opens NewsWebViewActivity with the article link and the provider.
 */
package com.lanredor.Chessboard.view

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.snackbar.Snackbar
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.global.AppConfig
import com.lanredor.Chessboard.databinding.ActivityNewsDetailBinding
import com.lanredor.Chessboard.interfaces.NewsCellClickListener
import com.lanredor.Chessboard.view.adapter.NewsRecyclerAdapter
import com.lanredor.Chessboard.view.viewmodel.NewsDetailViewModel
import com.prof.rssparser.Article

class NewsDetailActivity : BaseActivity(), NewsCellClickListener {
    private lateinit var mAdapter : NewsRecyclerAdapter
    private lateinit var  binding: ActivityNewsDetailBinding
    private var url : String = ""
    private var from : String = ""
    private var newsProvider: String = ""
    private lateinit var newsViewModel: NewsDetailViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        // This runs before super.onCreate, so any mode it applies is already in place when the
        // base activity sets up and inflates its layout.
        AppConfig.setActivityModes(this)

        super.onCreate(savedInstanceState)
        binding = ActivityNewsDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Only the presence of "url" is checked. If "from" or "news_provider" is missing, toString
        // on the null result stores the text "null".
        if (intent.hasExtra("url")) {
            url = intent.getStringExtra("url").toString()
            from = intent.getStringExtra("from").toString()
            newsProvider = intent.getStringExtra("news_provider").toString()
        }

        newsViewModel = ViewModelProvider(this).get(NewsDetailViewModel::class.java)
        setSupportActionBar(binding.toolbar)
        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.setDisplayShowTitleEnabled(false)
        }

        //set up custom title
        binding.toolbarTitle.text = newsProvider

        // If the URL is empty, no fetch starts. The progress bar shown by setUpObservers then
        // stays visible, because only a channel emission hides it.
        if (url.length > 0) {
            newsViewModel.fetchForUrlAndParseRawData(url)
        }

        // Order matters here. The adapter must exist before the observer can call setData.
        // setUpRecyclerView hides the progress bar and setUpObservers shows it again, so the
        // spinner stays up until the first channel arrives.
        setUpRecyclerView()
        setUpObservers()
        // For Arabic, the toolbar's navigation icon is replaced with the forward drawable.
        if(AppManager.sharedInstance().currentLanguage().equals("ar", ignoreCase = true)){
            binding.toolbar.setNavigationIcon(R.drawable.ic_forward)
        }
    }

    //Set up RecyclerView
    private fun setUpRecyclerView() {
        // The adapter starts with an empty list and is filled later by setData from the observer.
        mAdapter = NewsRecyclerAdapter(ArrayList(), binding.rvNews, this)
        binding.rvNews.setHasFixedSize(true)
        binding.rvNews.layoutManager =  LinearLayoutManager(this)
        binding.rvNews.adapter = mAdapter
        binding.rvNews.addItemDecoration(DividerItemDecoration(binding.rvNews.context, DividerItemDecoration.VERTICAL))
        binding.progressBar.visibility = View.GONE
    }

    private fun setUpObservers() {
        binding.progressBar.visibility = View.VISIBLE
        // A null channel is ignored and leaves the spinner showing. The title is set only when the
        // feed provides one.
        newsViewModel.rssChannel.observe(this, Observer { channel ->
            channel?.let { data ->
                data.title?.let {
                    // This sets the activity title. The toolbar shows the provider name in
                    // toolbarTitle instead, since the default title display is disabled.
                    title = it
                }
                mAdapter.setData(data.articles)
                binding.progressBar.visibility = View.GONE
            }
        })
        newsViewModel.snackbar.observe(this, Observer { Snackbar.make(binding.root, it, Snackbar.LENGTH_LONG).show() })
    }

    /**
     * The position is unused. The provider name is passed on as "from", not this activity's own
     * "from" extra.
     */
    override fun onCellClickListener(article: Article, position: Int) {
        val mainIntent = Intent(this@NewsDetailActivity, NewsWebViewActivity::class.java)
        mainIntent.putExtra("url", article.link)
        mainIntent.putExtra("from", newsProvider)
        startActivity(mainIntent)
    }

    //On options item selected
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up button simply finishes this activity.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
