/*
 * Shows the list of accounts, lets the user filter it with a search box, and makes a tapped
 * account the active one. onCreateView sets the toolbar title and inflates the layout.
 * onActivityCreated then gets the view model, builds the adapter and search listener, and starts
 * observing accounts, in that order. A tap stores the chosen id and plays a sound. It then loads
 * the financial standing behind a progress bar and, on success, refreshes the rows and switches to
 * quotes.
 */
package com.lanredor.Chessboard.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.api.RequestCallBack
import com.lanredor.Chessboard.data.model.User
import com.lanredor.Chessboard.data.repository.FSRepository
import com.lanredor.Chessboard.databinding.AccountFragmentBinding
import com.lanredor.Chessboard.interfaces.AccountCellClickListener
import com.lanredor.Chessboard.utils.SoundManager
import com.lanredor.Chessboard.view.adapter.AccountAdapter
import com.lanredor.Chessboard.view.viewmodel.AccountViewModel

class AccountFragment : Fragment(), AccountCellClickListener {

    private lateinit var binding: AccountFragmentBinding
    private lateinit var viewModel: AccountViewModel
    lateinit var mAdapter: AccountAdapter
    /**
     * Lets callers check whether setupViews has run before touching mAdapter, because reading an
     * unset lateinit throws.
     */
    val isAdapterInitialized get() = ::mAdapter.isInitialized

    companion object {
        fun newInstance() = AccountFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // The safe call skips the title when no toolbar text view is registered.
        AppManager.sharedInstance().toolBarText?.text = getString(R.string.accounts)
        binding = AccountFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A provider scoped to this fragment returns the same AccountViewModel instance while the
        // fragment stays alive.
        viewModel = ViewModelProvider(this).get(AccountViewModel::class.java)
        // setupViews must run before setupObservers, because the observer callback reads mAdapter.
        setupViews()
        setupObservers()
    }

    fun setupViews() {
        with(binding.rvAccount) {
            // The adapter's first constructor argument keeps its default value
            mAdapter = AccountAdapter(
                recyclerView = this,
                listener = this@AccountFragment
            )
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(activity)
            adapter = mAdapter

            // With no item animator, rows change in place without animation when a new list is
            // submitted or the data is refreshed.
            itemAnimator = null
            addItemDecoration(
                DividerItemDecoration(
                    context,
                    DividerItemDecoration.VERTICAL
                )
            )
        }

        binding.searchAccounts.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                // The adapter's query is only updated for non-null text, but the filter still runs
                // with whatever value arrived.
                newText?.let {
                    mAdapter.query = it
                }
                mAdapter.filter.filter(newText)
                // Returning false means the listener does not mark the change as handled.
                return false
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }
        })
    }

    fun setupObservers() {
        // Tying the observer to viewLifecycleOwner stops list updates once the fragment's view is
        // destroyed.
        viewModel.accounts.observe(viewLifecycleOwner, {
            mAdapter.submitList(it)
        })
    }

    override fun onCellClickListener(user: User, position: Int) {
        // The id is saved to preferences and to AppManager before the request starts, so it stays
        // selected even if the request fails.
        ATraderApp.prefs.push("SELECTED_ACCOUNT_ID", user.id)
        AppManager.sharedInstance().loggedInUserId = user.id

        // The !! throws if no SoundManager instance is available.
        val soundManager = SoundManager.getInstance()!!
        soundManager.playSound(activity, "selectaccount")

        // Both callback branches hide the bar again, so it never stays visible after a reply.
        binding.progressBar.visibility = View.VISIBLE
        FSRepository.getFinancialStanding(object : RequestCallBack {
            override fun onSuccess(message: String) {
                binding.progressBar.visibility = View.GONE
                // Redraws every row before leaving for the quotes screen.
                mAdapter.notifyDataSetChanged()
                ATraderApp.mainActivity.switchToQuotes()
            }

            override fun onFailure(th: Throwable) {
                binding.progressBar.visibility = View.GONE
                AppManager.sharedInstance().showError(th, null)
            }
        })
    }

}
