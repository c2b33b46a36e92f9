/*
 * Lists symbols in a searchable list and runs back navigation through a paged view model. Search
 * text goes to AddSymbolViewModel.filterSymbols, and the view model's symbolList LiveData pushes
 * each result into the adapter. The view model's page_count decides whether the toolbar arrow and
 * system back close the screen or are passed to the view model. setUpViews must run before
 * setObservers, because the observer uses the adapter that setUpViews creates.
 */
package com.lanredor.Chessboard.view

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.global.AppConfig
import com.lanredor.Chessboard.databinding.ActivityAddSymbolBinding
import com.lanredor.Chessboard.view.adapter.AddSymbolAdapter
import com.lanredor.Chessboard.view.viewmodel.AddSymbolViewModel

class AddSymbolActivity : BaseActivity() {
    private lateinit var binding: ActivityAddSymbolBinding
    private lateinit var addSymbolViewModel: AddSymbolViewModel
    private lateinit var mAdapter: AddSymbolAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        AppConfig.setActivityModes(this)
        super.onCreate(savedInstanceState)
        binding = ActivityAddSymbolBinding.inflate(layoutInflater)
        // ViewModelProvider keeps this view model across configuration changes, so the list and
        // page state survive a rotation.
        addSymbolViewModel =
            ViewModelProvider(this)[AddSymbolViewModel::class.java]
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // Order matters: setObservers reads mAdapter, a lateinit that setUpViews assigns; swapping
        // these calls would throw UninitializedPropertyAccessException.
        setUpViews()
        setObservers()
    }

    fun setUpViews() {

        // Right-to-left layout for Arabic needs the mirrored navigation arrow
        if (AppManager.sharedInstance().currentLanguage().equals("ar", true))
            binding.toolbar.setNavigationIcon(R.drawable.ic_forward)

        // The list starts empty and is filled by the symbolList observer.
        mAdapter = AddSymbolAdapter(arrayListOf(), addSymbolViewModel)
        binding.rvGroups.let {
            it.setHasFixedSize(true)
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = mAdapter
        }

        binding.searchSymbol.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submit handling to SearchView; filtering already happens as
            // the text changes.
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Filtering runs on every keystroke, and a null text is ignored; the results
                // arrive through the symbolList observer, not from this call.
                newText?.let { addSymbolViewModel.filterSymbols(it) }
                return false
            }
        })
    }

    fun setObservers() {
        // Bound to this activity's lifecycle, so updates are delivered only while it is active.
        addSymbolViewModel.symbolList.observe(this) {
            mAdapter.setData(it)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // At page 0 the screen closes; at any deeper page the view model steps back instead,
            // following the same rule as onBackPressed below.
            if (addSymbolViewModel.page_count == 0)
                finish()
            else
                addSymbolViewModel.onBackPressed()

            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        if (addSymbolViewModel.page_count != 0)
            addSymbolViewModel.onBackPressed()
        else
            super.onBackPressed()
    }
}
