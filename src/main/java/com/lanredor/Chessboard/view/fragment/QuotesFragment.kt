/*
 * Drives the quotes screen: a draggable list of symbols shown through one of two adapters, picked
 * by an "advanced" switch and fed from the view model's symbolsList LiveData. The view model is
 * created in onActivityCreated, and views and observers are wired after it; it also receives
 * JedisClient updates only between onResume and onPause. Taps open a popup for trading, watch-list
 * toggling or details, while one-click taps send a market order straight through TradesRepository.
 * Drag drops, check-all and watch-list changes write to SymbolsRepository or prefs and then call
 * initSymbolsList so the observer pushes the new list to the active adapter.
 */
package com.lanredor.Chessboard.view.fragment

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.JedisClient
import com.lanredor.Chessboard.data.api.RequestCallBack
import com.lanredor.Chessboard.data.global.ActionType
import com.lanredor.Chessboard.data.global.PosType
import com.lanredor.Chessboard.data.model.Symbol
import com.lanredor.Chessboard.data.repository.SymbolsRepository
import com.lanredor.Chessboard.data.repository.TradesRepository
import com.lanredor.Chessboard.data.repository.UserRepository
import com.lanredor.Chessboard.databinding.PopupQuotesBinding
import com.lanredor.Chessboard.databinding.QuotesFragmentBinding
import com.lanredor.Chessboard.interfaces.OneClickListener
import com.lanredor.Chessboard.interfaces.QuotesItemClickListener
import com.lanredor.Chessboard.interfaces.RecyclerViewTouchListener
import com.lanredor.Chessboard.view.DetailsActivity
import com.lanredor.Chessboard.view.DoTradeActivity
import com.lanredor.Chessboard.view.MainActivity
import com.lanredor.Chessboard.view.adapter.QuotesAdapter
import com.lanredor.Chessboard.view.adapter.QuotesSimpleAdapter
import com.lanredor.Chessboard.view.viewmodel.QuotesViewModel
import com.ernestoyaquello.dragdropswiperecyclerview.DragDropSwipeRecyclerView
import com.ernestoyaquello.dragdropswiperecyclerview.listener.OnItemDragListener
import com.ernestoyaquello.dragdropswiperecyclerview.listener.OnItemSwipeListener

class QuotesFragment : BaseFragment(), QuotesItemClickListener, OneClickListener {

    companion object {
        fun newInstance(): QuotesFragment = QuotesFragment()
    }

    private lateinit var binding: QuotesFragmentBinding
    private lateinit var mAdapter: QuotesAdapter
    private lateinit var mSimpleAdapter: QuotesSimpleAdapter
    private lateinit var menuAdd: MenuItem
    private lateinit var menuEdit: MenuItem
    private lateinit var menuFavor: MenuItem
    private lateinit var menuCheckAll: MenuItem
    private lateinit var menuUncheckAll: MenuItem
    private lateinit var menuDone: MenuItem
    lateinit var viewModel: QuotesViewModel
    private var mEditing: Boolean = false
    /**
     * Read once when the fragment is built, defaulting to the advanced adapter; the switch
     * listener keeps this field and the "isAdvanced" pref in step.
     */
    private var bIsAdvancedView = ATraderApp.prefs.pull("isAdvanced", true)
    private var bIsOneClickTrade = ATraderApp.prefs.pull("isOneClick", false)
    /**
     * Toggled only by setFavList, which copies it into the view model before reloading.
     */
    var isFavList = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Sets the shared toolbar title before the binding exists; a null toolbar or detached
        // activity just leaves the title unchanged.
        AppManager.sharedInstance().toolBarText?.text = activity?.getString(R.string.quotes)
        binding = QuotesFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Must run before setUpViews and setUpObservers, which both read viewModel; the lifecycle
        // callbacks below guard on isInitialized for the same reason.
        viewModel = ViewModelProvider(this).get(QuotesViewModel::class.java)

        // The !! throws if the user list value is null. The Jedis client is started only when at
        // least one user exists, and only once: run() on a live subscription drops it.
        if (UserRepository.mUserList.value!!.isNotEmpty() && !JedisClient.isSubscribed) {
            JedisClient.run()
            AppManager.sharedInstance().isJedisRunning = true
        }

        setUpViews()
        setUpObservers()
    }

    override fun onStart() {
        super.onStart()

        // Reloads the symbols on every start, so the observer registered in setUpObservers
        // receives a fresh list each time the screen returns.
        viewModel.initSymbolsList()
    }

    override fun onResume() {
        super.onResume()
        if (this::viewModel.isInitialized) {
            // Live updates reach the view model only while the fragment is resumed; onPause
            // removes the same observer, so each resume adds it once.
            JedisClient.addObserver(viewModel)
        }
    }

    override fun onPause() {
        super.onPause()
        if (this::viewModel.isInitialized) {
            JedisClient.deleteObserver(viewModel)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reapplies the saved switch states and rebuilds the adapters so the header choice in
        // refreshView follows the new orientation.
        binding.swAdvanced.isChecked = bIsAdvancedView
        binding.swOneClick.isChecked = bIsOneClickTrade

        mAdapter.isOneClick = bIsOneClickTrade
        mSimpleAdapter.isOneClick = bIsOneClickTrade

        refreshView()
    }

    fun setUpViews() {

        // Both adapters are built up front even though only one is attached, so switching views,
        // filtering or toggling edit mode can touch either without a null check.
        mAdapter = QuotesAdapter(cellClickListener = this, oneClickListener = this)
        mSimpleAdapter = QuotesSimpleAdapter(quotesFragment = this, cellClickListener = this, oneClickListener = this)

        binding.rvSymbols.run {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(activity)
            adapter = if (bIsAdvancedView) mAdapter else mSimpleAdapter
            // No item animator, so notifyDataSetChanged calls redraw the rows at once.
            itemAnimator = null
        }
        mAdapter.isOneClick = bIsOneClickTrade
        mSimpleAdapter.isOneClick = bIsOneClickTrade

        binding.rvSymbols.setDragListener(onItemDragListener)
        binding.rvSymbols.orientation = DragDropSwipeRecyclerView.ListOrientation.VERTICAL_LIST_WITH_VERTICAL_DRAGGING
        // Both swipe directions are disabled, which leaves vertical dragging as the only gesture
        // the list library acts on.
        binding.rvSymbols.disableSwipeDirection(DragDropSwipeRecyclerView.ListOrientation.DirectionFlag.RIGHT)
        binding.rvSymbols.disableSwipeDirection(DragDropSwipeRecyclerView.ListOrientation.DirectionFlag.LEFT)

        binding.progressBar.visibility = View.GONE

        binding.rvSymbols.orientation =  DragDropSwipeRecyclerView.ListOrientation.VERTICAL_LIST_WITH_VERTICAL_DRAGGING

        binding.swAdvanced.isChecked = bIsAdvancedView
        binding.swOneClick.isChecked = bIsOneClickTrade

        // Saves the choice, leaves edit mode if it is active, and then rebuilds adapters and
        // observers through refreshView.
        binding.swAdvanced.setOnCheckedChangeListener { buttonView, isChecked ->
            bIsAdvancedView = isChecked
            ATraderApp.prefs.push("isAdvanced", bIsAdvancedView)

            // setEditing flips the flag, so calling it while editing turns editing off and
            // restores the normal menu before the adapter swap.
            if (mEditing) {
                setEditing()
            }

            refreshView()
        }

        binding.swOneClick.setOnCheckedChangeListener { buttonView, isChecked ->
            bIsOneClickTrade = isChecked
            ATraderApp.prefs.push("isOneClick", bIsOneClickTrade)

            if (mEditing) {
                setEditing()
            }

            refreshView()
        }

        // The query is stored on both adapters so a later view switch keeps it, but only the
        // adapter on screen is filtered; returning false leaves the SearchView's default handling
        // in place.
        binding.searchSymbol.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            override fun onQueryTextChange(newText: String?): Boolean {
                newText?.let {
                    mAdapter.query = it
                    mSimpleAdapter.query = it
                }
                if (bIsAdvancedView) {
                    mAdapter.filter.filter(newText)
                } else {
                    mSimpleAdapter.filter.filter(newText)
                }
                return false
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }
        })

        // Taps are ignored in edit mode; otherwise the row position and raw touch event go to the
        // active adapter, which decides which part of the row was hit.
        binding.rvSymbols.addOnItemTouchListener(RecyclerViewTouchListener(ATraderApp.appContext, binding.rvSymbols, object : RecyclerViewTouchListener.ClickListener {
            override fun onClick(view: View, position: Int, e: MotionEvent) {
                if (mEditing) return
                if (bIsAdvancedView) {
                    mAdapter.onClickItem(binding.rvSymbols, position, e)
                } else {
                    mSimpleAdapter.onClickItem(binding.rvSymbols, position, e)
                }
            }

            override fun onLongClick(view: View?, position: Int) {
            }

        }))

        // The divider drawable follows the night-mode pref as it is when the views are set up.
        if (ATraderApp.prefs.pull("is_night_mode", false)) {
            binding.rvSymbols.setDividerDrawableId(R.drawable.list_divider_night)
        } else {
            binding.rvSymbols.setDividerDrawableId(R.drawable.list_divider)
        }
    }

    fun refreshView() {
        // The landscape header is used only when landscape is allowed, the device is in landscape
        // and the simple view is active; every other combination gets the portrait header.
        if (ATraderApp.prefs.pull("isLandscapeAllowed", true) && resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && !bIsAdvancedView) {
            binding.headerPortrait.visibility = View.GONE
            binding.headerLandscape.visibility = View.VISIBLE
        } else {
            binding.headerPortrait.visibility = View.VISIBLE
            binding.headerLandscape.visibility = View.GONE
        }

        // New adapter instances drop any filter query and edit flag held by the old ones, so only
        // isOneClick is carried across here.
        mAdapter = QuotesAdapter(cellClickListener = this, oneClickListener = this)
        mSimpleAdapter = QuotesSimpleAdapter(quotesFragment = this, cellClickListener = this, oneClickListener = this)
        mAdapter.isOneClick = bIsOneClickTrade
        mSimpleAdapter.isOneClick = bIsOneClickTrade

        binding.rvSymbols.adapter = if (bIsAdvancedView) mAdapter else mSimpleAdapter

        // Removing the old observer before adding a new one keeps a single observer on
        // symbolsList, feeding only the adapter just attached.
        viewModel.symbolsList.removeObservers(viewLifecycleOwner)
        setUpObservers()
    }

    fun refreshSymbols() {
        if (this::viewModel.isInitialized) {
            viewModel.initSymbolsList()
        }
    }

    /**
     * Whichever view is active when a list arrives gets it; the other adapter keeps its previous
     * data until refreshView runs.
     */
    fun setUpObservers() {
        viewModel.symbolsList.observe(viewLifecycleOwner,
            { list ->
                if (bIsAdvancedView) {
                    mAdapter.setSymbols(list)
                } else {
                    mSimpleAdapter.setSymbols(list)
                }
            })
    }

    /**
     * Must be called with the inflated options menu before setEditing, which writes to these
     * lateinit items.
     */
    fun setMenu(menu: Menu) {
        menuAdd = menu.findItem(R.id.add_symbol)
        menuEdit = menu.findItem(R.id.edit)
        menuFavor = menu.findItem(R.id.favFilter)
        menuCheckAll = menu.findItem(R.id.checkAll)
        menuUncheckAll = menu.findItem(R.id.uncheckAll)
        menuDone = menu.findItem(R.id.done)
    }

    /**
     * Toggles edit mode: the add, favourite and edit items hide while check-all, uncheck-all and
     * done show, and leaving edit mode reloads the list from the view model.
     */
    fun setEditing() {
        mEditing = !mEditing

        menuAdd.isVisible = !mEditing
        menuFavor.isVisible = !mEditing
        menuEdit.isVisible = !mEditing
        menuUncheckAll.isVisible = mEditing
        menuCheckAll.isVisible = mEditing
        menuDone.isVisible = mEditing

        if (!mEditing) {
            viewModel.initSymbolsList()
        }

        mAdapter.isEditing = mEditing
        viewModel.isEditing = mEditing
        mSimpleAdapter.isEditing = mEditing

        if (bIsAdvancedView) mAdapter.notifyDataSetChanged() else mSimpleAdapter.notifyDataSetChanged()
    }

    /**
     * Sets every visible (filtered) symbol to the given value; checking also moves the items to
     * the front of SymbolsRepository.symbolsList.
     */
    fun setCheckBoxesVal(isChecked: Boolean) {
        val curList = if (bIsAdvancedView) mAdapter.filteredSymbols else mSimpleAdapter.filteredSymbols

        // Walking backwards keeps the visible order at the top: for visible [X, Y, Z], Z is moved
        // to index 0, then Y, then X, giving [X, Y, Z, …].
        for (i in curList.size -1 downTo 0) {
            val curItem = curList[i]
            curItem.isChecked = isChecked

            if (isChecked) {
                SymbolsRepository.symbolsList.remove(curItem)
                SymbolsRepository.symbolsList.add(0, curItem)
            }
        }

        // After unchecking all, the first visible symbol is checked again, so a non-empty list
        // always keeps at least one checked item.
        if (curList.size > 0 && !isChecked) {
            curList[0].isChecked = true
        }

        // Persists the new checked states and order before the adapter redraws.
        SymbolsRepository.setSymbolsToSharedPref()

        if (bIsAdvancedView) mAdapter.notifyDataSetChanged() else mSimpleAdapter.notifyDataSetChanged()
    }

    /**
     * Flips the favourites filter and reloads, so the observer delivers the filtered or full list.
     */
    fun setFavList() {
        isFavList = !isFavList
        viewModel.isFavList = isFavList
        viewModel.initSymbolsList()
    }

    private val onItemSwipeListener = object : OnItemSwipeListener<String> {
        override fun onItemSwiped(position: Int, direction: OnItemSwipeListener.SwipeDirection, item: String): Boolean {
            return false
        }
    }

    private val onItemDragListener = object : OnItemDragListener<Symbol> {
        override fun onItemDragged(previousPosition: Int, newPosition: Int, item: Symbol) {
            Log.e("Dropped Item", "$newPosition")
        }

        // Positions come from the filtered adapter list, so they are translated into indices of
        // the full repository list by symbol id before the move.
        override fun onItemDropped(initialPosition: Int, finalPosition: Int, item: Symbol) {
            Log.e("Dropped Item", "$finalPosition")

            // Maps each symbol id (as a string) to its index in the repository list as it stood
            // before the move.
            var symbolsIdsMap = HashMap<String, Int>()

            var newSymbolsList = SymbolsRepository.symbolsList
            var count = newSymbolsList.size -1

            for (i in 0..count) {
                val curSymbolItem = newSymbolsList[i]
                symbolsIdsMap[curSymbolItem.id.toString()] = i
            }

            val toMoveSymbol = if (bIsAdvancedView) mAdapter.filteredSymbols[initialPosition] else mSimpleAdapter.filteredSymbols[initialPosition]
            val afterSymbol = if (bIsAdvancedView) mAdapter.filteredSymbols[finalPosition] else mSimpleAdapter.filteredSymbols[finalPosition]

            val toMoveIndex = symbolsIdsMap[toMoveSymbol.id.toString()]
            val afterIndex = symbolsIdsMap[afterSymbol.id.toString()]

            // Removes the dragged symbol and inserts it at the target symbol's old index: for [A,
            // B, C, D], dragging A onto C gives [B, C, D] and then [B, C, A, D]; a missing id
            // skips its step.
            if (toMoveIndex != null) {
                newSymbolsList.removeAt(toMoveIndex)
            }
            if (afterIndex != null) {
                newSymbolsList.add(afterIndex, toMoveSymbol)
            }

            // Saves the new order, then reloads so the adapter shows the list from the view model.
            SymbolsRepository.setSymbolsToSharedPref()
            viewModel.initSymbolsList()

            if (bIsAdvancedView) mAdapter.notifyDataSetChanged() else mSimpleAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Opens a popup for the tapped symbol with trade, watch-list and details actions; it is shown
     * first and dismissed at once when no user is logged in.
     */
    override fun onCellClickListener(symbol: Symbol, position: Int) {
        val popupMenuBinding = PopupQuotesBinding.inflate(layoutInflater)

        val popupMenu = activity?.let {
            AlertDialog.Builder(it)
                    .setView(popupMenuBinding.root)
                    .show()
        }

        val userId = AppManager.sharedInstance().loggedInUserId

        if (userId.isEmpty()) {
            popupMenu?.dismiss()
            return
        }

        // The watch list is stored per user id as symbol ids joined by "|"; a symbol already in it
        // makes the popup offer removal instead of adding.
        var watchList = ATraderApp.prefs.pull(userId, "")
        if (watchList.split("|").contains(symbol.id.toString())) {
            popupMenuBinding.tvWatchList.text = ATraderApp.appContext.getString(R.string.quotes_menu_watch_remove)
        }

        popupMenu?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        setupDialogUI(popupMenuBinding)
        
        popupMenuBinding.tvTitle.text = symbol.name

        popupMenuBinding.llTrade.setOnClickListener { v: View ->
            val mainActivity = activity as MainActivity

            val intent = Intent(activity, DoTradeActivity::class.java)
            // DoTradeActivity receives the action type, list position and symbol id and name as
            // extras.
            intent.putExtra("ActionType", ActionType.NEW_TRADE.value)
            intent.putExtra("Index", position)
            intent.putExtra("SymbolId", symbol.id)
            intent.putExtra("SymbolName", symbol.name)
            popupMenu?.dismiss()
            startActivity(intent)
        }
        popupMenuBinding.llWatchlist.setOnClickListener { v: View ->

            val userId = AppManager.sharedInstance().loggedInUserId

            // Toggles the symbol's id in the user's pipe-joined list: with "3|7", tapping 7 stores
            // "3" and tapping 9 stores "3|7|9"; with no stored entry, the id alone is written.
            if (ATraderApp.prefs.exists(userId)) {
                var watchList = ATraderApp.prefs.pull(userId, "")

                var watchListArray = watchList.split("|").toMutableList()

                // Splitting an empty string gives one empty entry, so the list is cleared to avoid
                // a leading "|" when an id is added.
                if (watchList == "") watchListArray.clear()
                if (watchListArray.contains(symbol.id.toString())) {
                    watchListArray.remove(symbol.id.toString())
                } else {
                    watchListArray.add(symbol.id.toString())
                }
                ATraderApp.prefs.push(userId, watchListArray.joinToString("|"))
            } else {
                ATraderApp.prefs.push(userId, symbol.id.toString())
            }

            popupMenu?.dismiss()
            // Reloads so a watch-list-based filter in the view model can take the change into
            // account.
            viewModel.initSymbolsList()
        }
        popupMenuBinding.llDetails.setOnClickListener { v: View ->
            popupMenu?.dismiss()

            val intent = Intent(activity, DetailsActivity::class.java)
            intent.putExtra("SymbolId", symbol.id)
            startActivity(intent)
        }
    }

    private fun setupDialogUI(dialogBinding: PopupQuotesBinding) {
        // For Arabic the arrows point left and the title aligns right to match a right-to-left
        // layout.
        if (AppManager.sharedInstance().currentLanguage().equals("ar", true)) {
            dialogBinding.imgFavor.setImageResource(R.drawable.arrow_left)
            dialogBinding.imgDetails.setImageResource(R.drawable.arrow_left)
            dialogBinding.imgTrade.setImageResource(R.drawable.arrow_left)
            dialogBinding.tvTitle.gravity = Gravity.RIGHT
        }

        // Night mode swaps the popup background and tints the three icons white; day mode only
        // sets the light background.
        if (ATraderApp.prefs.pull("is_night_mode", false)) {
            dialogBinding.clLayout.setBackgroundResource(R.drawable.popup_rounded_bg_night)
            dialogBinding.imgTrade.setColorFilter(ATraderApp.appContext.getColor(R.color.white))
            dialogBinding.imgDetails.setColorFilter(ATraderApp.appContext.getColor(R.color.white))
            dialogBinding.imgFavor.setColorFilter(ATraderApp.appContext.getColor(R.color.white))
        } else {
            dialogBinding.clLayout.setBackgroundResource(R.drawable.popup_rounded_bg)
        }
    }

    /**
     * Sends a market order at once with the default amount from prefs (1.0 when unset): BUY uses
     * the shown ask, SELL the shown bid, and any other type sends a price of 0.0.
     */
    override fun onQuoteOneClicked(symbol: Symbol, type: PosType) {
        val currentPrice = when (type.value) {
            PosType.BUY.value -> symbol.askShown
            PosType.SELL.value -> symbol.bidShown
            else -> 0.0
        }

        val amount = ATraderApp.prefs.pull("oneClickDefaultAmount", 1.0)
        val loginUserId = AppManager.sharedInstance().loggedInUserId
        // Nothing is sent without a logged-in user; the id must also be numeric, since it is
        // passed on through toInt.
        if (loginUserId.isEmpty()) return

        // The progress HUD is hidden on both callbacks, so every request that is sent ends by
        // clearing it.
        ATraderApp.mainActivity.showProgressHUD()

        TradesRepository.newMarket(currentPrice, symbol.serverTime, "", amount, "OneClick", symbol.id, type.value, loginUserId.toInt(),
                object : RequestCallBack {
                    override fun onSuccess(message: String) {
                        ATraderApp.mainActivity.hideProgressHUD()
                        // A success message is shown in an OK dialog titled with the current
                        // server name, only if it is non-empty and the fragment is still attached.
                        if (message.isNotEmpty() && activity != null) {
                            val dialog = ATraderApp.mainActivity.commonOkDialog(AppManager.sharedInstance().currentServerName, message, null)

                            dialog!!.show()
                        }
                    }

                    override fun onFailure(th: Throwable) {
                        ATraderApp.mainActivity.hideProgressHUD()
                        // Failures go to the shared error display, with null passed as its second
                        // argument.
                        AppManager.sharedInstance().showError(th, null)
                    }

                },
        )
    }
}
