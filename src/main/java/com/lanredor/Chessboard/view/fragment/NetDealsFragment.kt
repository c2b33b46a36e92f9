/*
 * Lists net deals, each grouping several source positions, with a search box, a tap-to-close
 * confirmation and a long-press action. onActivityCreated gets the view model, builds the adapter
 * and its listeners in setUpViews, then observes the view model so each new list goes to the
 * adapter through setDeals. Search text is written to the adapter's query and filter, and taps
 * read from adapter.filteredList, so a tap always refers to the row shown after filtering.
 * Confirming the dialog calls closePositions, which sends one closeMarket request for every source
 * position of the deal and shows the progress overlay until the server answers.
 */
package com.lanredor.Chessboard.view.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.api.RetrofitClient
import com.lanredor.Chessboard.data.model.DataModel
import com.lanredor.Chessboard.data.model.NetDeal
import com.lanredor.Chessboard.data.model.response.CloseMarketResponse
import com.lanredor.Chessboard.data.repository.TradesRepository
import com.lanredor.Chessboard.databinding.NetDealsFragmentBinding
import com.lanredor.Chessboard.interfaces.RecyclerViewTouchListener
import com.lanredor.Chessboard.view.adapter.NetDealsAdapter
import com.lanredor.Chessboard.view.viewmodel.NetDealsViewModel
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NetDealsFragment : Fragment() {

    private lateinit var binding: NetDealsFragmentBinding
    private lateinit var viewModel: NetDealsViewModel
    /**
     * Holds both the full deal list and filteredList; the click handler indexes filteredList only.
     */
    private lateinit var mAdapter: NetDealsAdapter

    companion object {
        fun newInstance() = NetDealsFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        AppManager.sharedInstance().toolBarText?.text = activity?.getString(R.string.net_deals)

        binding = NetDealsFragmentBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(NetDealsViewModel::class.java)

        setUpViews()
        setUpObservers()
    }

    fun setUpViews() {
        val list = ArrayList<NetDeal>()
        // The adapter also gets the RecyclerView itself, which it later uses for long-press
        // handling.
        mAdapter = NetDealsAdapter(list, binding.rvNetDeals)
        with(binding.rvNetDeals) {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(activity)
            adapter = mAdapter
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
            itemAnimator = null
        }
        binding.searchNetDeals.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submit handling to the SearchView's default behaviour.
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // The query is stored only when it is non-null, but the filter runs on every
                // change, including null text.
                if (newText != null) mAdapter.query = newText
                mAdapter.filter.filter(newText)
                return false
            }
        })

        binding.rvNetDeals.addOnItemTouchListener(
            RecyclerViewTouchListener(
                ATraderApp.appContext,
                binding.rvNetDeals,
                object : RecyclerViewTouchListener.ClickListener {
                    override fun onClick(view: View, position: Int, e: MotionEvent) {
                        // A negative position, or one at or past the end of filteredList, is
                        // ignored, so a stale or missed touch can't index out of bounds.
                        if (position < 0 || position >= mAdapter.filteredList.size) {
                            return
                        }
                        val netDeal = mAdapter.filteredList[position]
                        // Builds the confirmation text from the deal. For example, 3 source
                        // positions of type "Buy" with validLotsLocation 2 gives "(3 Buy)", and
                        // the format string "%.2f" turns an amount of 1.5 into "(1.50)". Locale.US
                        // keeps a dot as the decimal separator whatever the device locale.
                        val strMsg = getString(R.string.nettrade_alert_content1) + " (" +
                                netDeal.sourcePositions.size + " " + netDeal.type + ") " + getString(
                            R.string.nettrade_alert_content2
                        ) +
                                " (" + netDeal.symbolName + ") " + getString(R.string.nettrade_alert_content3) +
                                " (" + String.format(
                            Locale.US,
                            "%." + AppManager.sharedInstance().validLotsLocation + "f",
                            netDeal.getAmount()
                        ) + "). " +
                                getString(R.string.nettrade_order_cancel)

                        // The dialog is shown only while the fragment is attached. Inside apply,
                        // this is the activity, used as the dialog's context.
                        activity?.apply {
                            AlertDialog.Builder(this).setTitle(getString(R.string.nettrade_alert_title))
                                .setMessage(strMsg)
                                .setPositiveButton(getString(R.string.btn_yes)) { dialog, id ->
                                    dialog.cancel()
                                    // The dialog is cancelled first, then the close request is
                                    // sent. The "No" button does nothing beyond the dialog's own
                                    // dismissal.
                                    closePositions(netDeal)
                                }
                                .setNegativeButton(getString(R.string.btn_no)) { _, _ ->

                                }
                                .show()
                        }
                    }

                    override fun onLongClick(view: View, position: Int) {
                        Log.e("Long Click", position.toString())
                        // A long press is logged and handed to the adapter, together with the list
                        // view, at the pressed position.
                        mAdapter.onLongClickItem(binding.rvNetDeals, position)
                    }
                })
        )
    }

    fun setUpObservers() {
        viewModel.getNetDealList().observe(viewLifecycleOwner, { list ->
            mAdapter.setDeals(list)
        })
    }

    /**
     * Closes what remains open of each source position in a single batched request. For example,
     * posAmount 5.0 with posClosedAmount 2.0 sends 3.0 for that ticket. An empty sourcePositions
     * list still sends a request with an empty form list.
     */
    fun closePositions(deal: NetDeal) {

        val trades = deal.sourcePositions
        val tradeClsRequest = ArrayList<DataModel.CloseMarketForm2>()
        for (trade in trades) {
            val closedTrade = DataModel.CloseMarketForm2(
                trade.posAmount - trade.posClosedAmount, "", trade.ticketID
            )
            tradeClsRequest.add(closedTrade)
        }

        val request = DataModel.CloseMarketRequest2(tradeClsRequest)
        val call: Call<CloseMarketResponse> = RetrofitClient.apiInterface.closeMarket(request)

        // The overlay is shown before enqueueing, and every branch below hides it.
        ATraderApp.mainActivity.showProgressHUD()
        call.enqueue(object : Callback<CloseMarketResponse?> {
            override fun onResponse(
                call: Call<CloseMarketResponse?>,
                response: Response<CloseMarketResponse?>
            ) {
                val status: Int = response.code()
                when (status) {
                    // Only 200 and 201 count as success; any other status is passed to showError
                    // with the error body text, which may be null.
                    200, 201 -> {
                        ATraderApp.mainActivity.hideProgressHUD()
                        val resObj = response.body()
                        // The response data is parsed into a message, and a dialog titled with the
                        // current server name appears only if that text is non-empty and the
                        // fragment is still attached.
                        val strResponse = resObj?.data?.let { TradesRepository.parseResponse(it) }
                        if (strResponse != null && strResponse.isNotEmpty()) {
                            if (activity != null) {
                                ATraderApp.mainActivity.commonOkDialog(
                                    AppManager.sharedInstance().currentServerName, strResponse, null
                                )!!.show()
                            }
                        }
                    }
                    else -> {
                        AppManager.sharedInstance().showError(response.errorBody()?.string(), null)
                        ATraderApp.mainActivity.hideProgressHUD()
                    }
                }
            }

            // Reached when no HTTP response arrives at all, as opposed to an error status code.
            override fun onFailure(call: Call<CloseMarketResponse?>, t: Throwable) {
                ATraderApp.mainActivity.hideProgressHUD()
                AppManager.sharedInstance().showError(t, null)
            }
        })
    }

}
