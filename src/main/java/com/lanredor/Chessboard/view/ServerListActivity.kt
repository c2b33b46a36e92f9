/*
 * Shows a searchable list of servers, lets the user pick one, then closes. onCreate inflates the
 * layout, sets up the toolbar, creates the adapter, attaches the search watcher and starts a
 * forced server fetch. The adapter must exist first, because the watcher and the fetch callback
 * both write to it. After setup, every list the adapter receives comes from the view model: either
 * its full serverList or a filtered list. Picking a server saves it, makes it current and wipes
 * the stored SymbolRealm rows. If the company differs from the name captured at construction,
 * several preferences are also reset.
 */
package com.lanredor.Chessboard.view

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.api.RequestCallBack
import com.lanredor.Chessboard.data.global.AppConfig
import com.lanredor.Chessboard.data.model.Server
import com.lanredor.Chessboard.data.model.SymbolRealm
import com.lanredor.Chessboard.data.repository.ServersRepository
import com.lanredor.Chessboard.databinding.ActivityServerListBinding
import com.lanredor.Chessboard.interfaces.ServerItemClickListener
import com.lanredor.Chessboard.view.adapter.ServerRecyclerAdapter
import com.lanredor.Chessboard.view.viewmodel.ServerListViewModel
import io.realm.Realm

class ServerListActivity : BaseActivity(),
    ServerItemClickListener {
    private lateinit var binding: ActivityServerListBinding
    private lateinit var serverViewModel: ServerListViewModel
    private lateinit var mAdapter: ServerRecyclerAdapter
    /**
     * Read once when the instance is constructed, so it keeps the server name from before any pick
     * made on this screen. onCellClickListener compares against it.
     */
    private var prevServerName = AppManager.sharedInstance().currentServerName

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so whatever it applies is already in place when the base
        // class sets up the activity.
        AppConfig.setActivityModes(this)
        super.onCreate(savedInstanceState)
        binding = ActivityServerListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        serverViewModel = ViewModelProvider(this).get(ServerListViewModel::class.java)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // The match on "ar" ignores case. Arabic lays out right to left, so the up arrow is
        // swapped for a forward icon.
        if (AppManager.sharedInstance().currentLanguage().equals("ar", ignoreCase = true)) {
            binding.toolbar.setNavigationIcon(R.drawable.ic_forward)
        }

        // mAdapter is lateinit and is only assigned in initializeRecyclerView. The three calls
        // after it would throw UninitializedPropertyAccessException if they ran first.
        initializeRecyclerView()
        setListeners()
        setObservers()
        getServers()
    }

    private fun initializeRecyclerView() {
        mAdapter = ServerRecyclerAdapter(ArrayList(), this)
        binding.rvServerList.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@ServerListActivity)
            adapter = mAdapter
        }
        // The progress bar is hidden at once and is not shown again anywhere in this class.
        binding.progressBar.visibility = View.GONE
    }

    private fun setObservers() {
        // Copies the view model's current serverList into the adapter once. No observation is
        // registered, so later changes only appear through later setData calls.
        mAdapter.setData(serverViewModel.serverList)
    }

    private fun setListeners() {
        binding.serverSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val searchString = s.toString()

                // Filtering starts at three characters. At one or two characters the list stays as
                // it was, so typing "ab" changes nothing. Clearing the field restores the full
                // list.
                if (searchString.length >= 3) {
                    mAdapter.setData(serverViewModel.getSearchedServersList(searchString))
                } else if (searchString.isEmpty()) {
                    mAdapter.setData(serverViewModel.serverList)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * forceFetch is true, so a fresh fetch is requested. On success the adapter re-reads
     * serverList from the view model and ignores the message. On failure only a toast is shown,
     * and the list keeps whatever it already held.
     */
    fun getServers() {
        ServersRepository.getInstance().getServers(object : RequestCallBack {

            override fun onSuccess(message: String) {
                mAdapter.setData(serverViewModel.serverList)
            }

            override fun onFailure(th: Throwable) {
                Toast.makeText(ATraderApp.appContext, getString(R.string.check_network), Toast.LENGTH_SHORT).show();
            }
        }, forceFetch = true)
    }

    /**
     * Steps, in order: persist the pick, make it current, clear the symbols, reset preferences if
     * the company changed, then close.
     */
    override fun onCellClickListener(server: Server) {
        serverViewModel.addServerToSharedPref(server)
        ServersRepository.getInstance().setCurrentServer(server)
        // Every SymbolRealm row is deleted even when the same server is picked again. The delete
        // runs in one write transaction, and the instance is closed afterwards.
        val realm = Realm.getDefaultInstance();
        //Delete all stored symbols.
        val results = realm.where(SymbolRealm::class.java).findAll()
        realm.beginTransaction()
        results.deleteAllFromRealm()
        realm.commitTransaction()
        realm.close()

        // The comparison ignores case, so "Alpha" and "ALPHA" count as the same server and keep
        // the preferences. A different company clears SYMBOL_IDS, turns biometrics off and marks
        // the app as on its first run.
        if (!prevServerName.equals(server.companyName, ignoreCase = true)) {
            ATraderApp.prefs.push("SYMBOL_IDS", "")
            ATraderApp.prefs.push("isBiometricEnabled", false)
            ATraderApp.prefs.push("isFirstRun", true)
        }
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's home button closes the screen without selecting a server.
        if(item.itemId == android.R.id.home){
            finish()
            return true
        }
        return super.onOptionsItemSelected(item);
    }
}
