/*
 * Shows a searchable list of history records for a chosen period, loaded through HistoryViewModel
 * and drawn by HistoryAdapter. Each period tab builds a start string in "yyyy-MM-dd HH:mm:ss" form
 * and passes it to fetchHistories, which adds an end bound and asks the view model. Results come
 * back through LiveData observers that replace the adapter's rows. The custom-period tab relies on
 * state shared by several methods: the date pickers edit the shared cal, updateStartDate and
 * updateEndDate write fromDate and toDate, and the OK button sends them.
 */
package com.lanredor.Chessboard.view.fragment

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.model.History
import com.lanredor.Chessboard.databinding.HistoryFragmentBinding
import com.lanredor.Chessboard.view.adapter.HistoryAdapter
import com.lanredor.Chessboard.view.viewmodel.HistoryViewModel
import com.gigamole.navigationtabstrip.NavigationTabStrip

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Acts as its own tab-strip listener and as the click listener for the OK button.
 */
class HistoryFragment : BaseFragment(), NavigationTabStrip.OnTabStripSelectedIndexListener, View.OnClickListener {

    companion object {
        fun newInstance() =
            HistoryFragment()
    }

    private lateinit var binding: HistoryFragmentBinding
    lateinit var mAdapter: HistoryAdapter

    private lateinit var viewModel: HistoryViewModel

    private var mHistoryList: List<History> = emptyList()

    /**
     * Sets the app-wide toolbar title through the AppManager singleton; the safe call skips this
     * when no toolbar text view is set.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        AppManager.sharedInstance().toolBarText?.text = activity?.getString(R.string.history)
        binding = HistoryFragmentBinding.inflate(inflater, container,false)
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // ViewModelProvider(this) scopes the view model to this fragment.
        viewModel = ViewModelProvider(this).get(HistoryViewModel::class.java)

        binding.bOK.setOnClickListener(this)

        // setUpViews must run before the observers and the tab selection below, because both use
        // the lateinit mAdapter.
        setUpViews()
        initObservers()

        binding.tabPeriod.setOnTabStripSelectedIndexListener(this)
        binding.tabPeriod.setTabIndex(0, true)

        val cal: Calendar = Calendar.getInstance()
        cal.timeZone = TimeZone.getTimeZone("GMT+3")
        fromDate = dateFormat.format(cal.time) + " 00:00:00"
        fetchHistories(fromDate)
    }

    override fun onPause() {
        super.onPause()
        // Resets the strip to the first tab whenever the fragment pauses.
        binding.tabPeriod.setTabIndex(0, true)
    }

    fun setUpViews() {
        mAdapter = HistoryAdapter()
        binding.rvHistory.setHasFixedSize(true)
        binding.rvHistory.layoutManager = LinearLayoutManager(activity)
        binding.rvHistory.adapter = mAdapter

        binding.rvHistory.addItemDecoration(DividerItemDecoration(binding.rvHistory.context,
            DividerItemDecoration.VERTICAL))

        binding.searchHistory.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false;
            }
            // While typing updates the list view
            override fun onQueryTextChange(newText: String?): Boolean {
                mAdapter.filter.filter(newText)
                return false
            }
        })

        // Both pickers share the cal field, so the end picker opens on the day last picked for the
        // start, and the reverse.
        val fromDateListener = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            cal.set(Calendar.YEAR, year)
            cal.set(Calendar.MONTH, monthOfYear)
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            updateStartDate()
        }

        binding.etStartDate.setOnClickListener {
            DatePickerDialog(
                ATraderApp.mainActivity, fromDateListener, cal
                    .get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)
            ).show()
        }

        val toDateListener = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            cal.set(Calendar.YEAR, year)
            cal.set(Calendar.MONTH, monthOfYear)
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            updateEndDate()
        }

        binding.etEndDate.setOnClickListener {
            DatePickerDialog(ATraderApp.mainActivity, toDateListener, cal
                .get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)
            ).show()
        }
    }

    private fun initObservers() {
        // While the progress bar shows, FLAG_NOT_TOUCHABLE makes the window ignore touches; hiding
        // the bar clears the flag.
        viewModel.mShowProgressBar.observe(viewLifecycleOwner, Observer {
            if (it) {
                binding.progressBar.visibility = View.VISIBLE
                activity?.window?.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )
            } else {
                binding.progressBar.visibility = View.GONE
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
        })

        // An API error only hides the progress bar.
        viewModel.mShowApiError.observe(viewLifecycleOwner, Observer {
            binding.progressBar.visibility = View.GONE
        })

        viewModel.historyList().observe(viewLifecycleOwner, Observer {
            mAdapter.setData(it)
        })
    }

    /**
     * The end bound defaults to the sentinel "9999-12-31 23:59:59", so the range is open-ended.
     * The result is stored in the toDate field, and onClick reads it later.
     */
    private fun fetchHistories(fromDate: String, toDate: String = "") {

        val strFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        strFormat.timeZone = TimeZone.getTimeZone("GMT+3")

        this.toDate = "9999-12-31 23:59:59"
        if (toDate.isNotEmpty()) {
            this.toDate = toDate
        }

        viewModel.getHistory(fromDate, this.toDate)
    }

    /**
     * Asks the view model to publish its history list again; the historyList observer then
     * refreshes the adapter.
     */
    fun refreshHistoryList() {
        viewModel.setHistoryList()
    }

    /**
     * The date strings use "yyyy-MM-dd HH:mm:ss" form. An empty fromDate means no start date has
     * been picked, which blocks the OK button.
     */
    var cal: Calendar = Calendar.getInstance()
    var fromDate: String = ""
    var toDate: String = ""

    /**
     * Date-only formatter, used both for the start strings and for the text shown in the date
     * fields.
     */
    private val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)

    override fun onStartTabSelected(title: String, index: Int) {
        binding.llCustomDay.visibility = View.GONE

        // Clears the search text and the old rows before each period change, so stale or filtered
        // rows are not left on screen.
        binding.searchHistory.setQuery("", false)
        mAdapter.setData(emptyList())
        when(index) {
            0 -> {
                var cal: Calendar = Calendar.getInstance()
                cal.timeZone = TimeZone.getTimeZone("GMT+3")
                fromDate = dateFormat.format(cal.time) + " 00:00:00"
                fetchHistories(fromDate)
            }
            1 -> {
                var cal: Calendar = Calendar.getInstance()
                // Moves back 7 days from now and keeps only the day, so the range starts at
                // midnight of that day and ends at the sentinel.
                cal.add(Calendar.DATE, -7)
                fromDate = dateFormat.format(cal.time) + " 00:00:00"
                fetchHistories(fromDate)
            }
            2 -> {
                var cal: Calendar = Calendar.getInstance()
                cal.add(Calendar.DATE, -30)
                fromDate = dateFormat.format(cal.time) + " 00:00:00"
                fetchHistories(fromDate)
            }
            3 -> {
                // The custom tab shows empty date inputs. Nothing is fetched until OK is pressed.
                binding.llCustomDay.visibility = View.VISIBLE
                // Clearing fromDate makes OK show the alert until a start date is picked again.
                // toDate keeps its last value.
                fromDate = ""
                binding.etStartDate.setText("")
            }
            4 -> {
                // Uses a fixed early start, which asks for every record from that time on.
                fetchHistories("2000-01-01 00:00:00")
            }
        }
    }

    override fun onEndTabSelected(title: String, index: Int) {

    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.bOK -> {
                // A blank end date falls back to the same far-future sentinel that fetchHistories
                // uses.
                val endDate = if(toDate.trim().isNotEmpty()) toDate.trim() else "9999-12-31 23:59:59"

                // No fetch is made without a start date.
                if (fromDate.isEmpty()) {
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle(AppManager.sharedInstance().currentServerName)
                    builder.setMessage("Please input the start and end date.")
                    builder.setNegativeButton(getString(R.string.btn_ok), null)
                    builder.show()
                } else {
                    fetchHistories(fromDate.trim(), endDate)
                }
            }
        }
    }

    fun updateStartDate() {

        val strFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        // Keeps the picked date but sets the time to 00:00:00, so the range includes the whole
        // first day. The field shows only the date part.
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0)
        fromDate = strFormat.format(cal.time)

        binding.etStartDate.setText(dateFormat.format(cal.time))
    }

    fun updateEndDate() {

        val strFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        // Sets the time to 23:59:59 so the picked end day is fully included. For example, picking
        // a day gives that day plus " 23:59:59".
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 23, 59, 59)
        toDate = strFormat.format(cal.time)

        binding.etEndDate.setText(dateFormat.format(cal.time))
    }


    /**
     * Hands the filter dialog to the view model, passing this fragment's inflater and activity.
     * Nothing happens when the fragment is not attached to an activity.
     */
    fun clickFilter() {
        activity?.let {
            viewModel.showFilterDialog(layoutInflater, it)
        }
    }
}
