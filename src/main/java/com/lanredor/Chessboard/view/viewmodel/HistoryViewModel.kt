/*
 * Loads trade history for a date range through HistoryRepository and publishes a filtered, sorted
 * list through LiveData, along with progress and error state. Filtering is driven by typeHash, a
 * map from history type number to whether that type is shown. setHistoryList rebuilds the visible
 * list from mHistories whenever either of them changes. The filter dialog edits a copy in
 * dialogType and writes it back to typeHash only when Done is pressed, so Cancel leaves the
 * current filter untouched.
 */
package com.lanredor.Chessboard.view.viewmodel

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.api.RequestCallBack
import com.lanredor.Chessboard.data.global.HistoryType
import com.lanredor.Chessboard.data.model.History
import com.lanredor.Chessboard.data.repository.HistoryRepository
import com.lanredor.Chessboard.databinding.PopupHistoryTypeBinding

class HistoryViewModel : ViewModel() {
    /**
     * Starts as an empty list, so observers receive an empty history before the first load
     * finishes.
     */
    private var mHistoryList = MutableLiveData<List<History>>(listOf())  // Base Live Data
    val mShowProgressBar = MutableLiveData(true)
    val mShowApiError = MutableLiveData<String>()
    var selectedPeriod: Int = 0
    var mHistories: ArrayList<History> = ArrayList()
    /**
     * Keys 2 to 5 decide which types setHistoryList keeps; key 1 only records the All checkbox and
     * is never used for filtering.
     */
    var typeHash: HashMap<Int, Boolean> = HashMap()
    /**
     * Working copy edited by the filter dialog; its contents are discarded unless Done copies them
     * into typeHash.
     */
    var dialogType: HashMap<Int, Boolean> = HashMap()

    init {
        /** All history types (1 = all, 2 = positions, 3 = money, 4 = entry, 5 = SL/TP) are shown initially */
        typeHash[1] = true
        typeHash[2] = true
        typeHash[3] = true
        typeHash[4] = true
        typeHash[5] = true
    }

    fun getHistory(fromDate: String, toDate: String) {  // get History on base of dates
        mShowProgressBar.value = true
        HistoryRepository.getHistories(
            fromDate,
            toDate,
            true,
            object : RequestCallBack {
                override fun onSuccess(message: String) {
                    mShowProgressBar.value = false
                    // Filtering runs after the repository's list is taken, so the current typeHash
                    // is applied to fresh data; a failure leaves the previous list on screen.
                    mHistories = HistoryRepository.mHistories
                    setHistoryList()  // set Filtered list to live data
                }

                override fun onFailure(th: Throwable) {
                    mShowProgressBar.value = false
                    mShowApiError.value = th.message
                }
            })
    }

    fun historyList(): MutableLiveData<List<History>> {
        return mHistoryList
    }

    /**
     * Collects the histories of each enabled type from 2 to 5, then sorts them. For example, with
     * only key 3 enabled the result holds just the type 3 entries, and with every key false it is
     * empty. Key 1 is skipped, so the All flag alone never adds entries.
     */
    fun setHistoryList() {
        val tHistories = ArrayList<History>()
        for (i in typeHash) {
            val key = i.key
            val value = i.value
            if (key != 1 && value) {
                val typeHistory = mHistories.filter { it.historyType == key }
                tHistories.addAll(typeHistory)

                if (key == 2) {  // Type 1 entries are shown together with positions (type 2)
                    val typeAllHistory = mHistories.filter { it.historyType == HistoryType.OPEN.value }
                    tHistories.addAll(typeAllHistory)
                }
            }
        }
        // Sorting after collection makes the order independent of HashMap iteration, except for
        // ties, which keep the order they were added in.
        if (ATraderApp.prefs.pull("isSortByName", false)) {
            tHistories.sortBy {  // SORT BY CURRENCY NAME
                it.currencyName
            }
        } else {
            tHistories.sortByDescending {   // SORT BY TIME
                it.dateTime
            }
        }
        mHistoryList.value = tHistories
    }

    fun showFilterDialog(layoutInflater: LayoutInflater, context: Context){
        val dialogBinding =
            PopupHistoryTypeBinding.inflate(layoutInflater)

        val builder = AlertDialog.Builder(context)
            .setView(dialogBinding.root)

        if (ATraderApp.prefs.pull("is_night_mode", false)) {
            dialogBinding.clLayout.setBackgroundResource(R.drawable.popup_rounded_bg_night)
        } else {
            dialogBinding.clLayout.setBackgroundResource(R.drawable.popup_rounded_bg)
        }

        val alertDialog = builder.show()
        // A transparent window background lets the rounded drawable on clLayout show its corners.
        alertDialog?.window?.setBackgroundDrawable(ColorDrawable(0x00000000))

        // Copy rather than share typeHash, so toggles made before Cancel never reach the live
        // filter.
        dialogType = HashMap(typeHash)

        dialogBinding.chbPosition.isChecked =
            dialogType[2] == true
        dialogBinding.chbMoney.isChecked = dialogType[3] == true
        dialogBinding.chbEntry.isChecked = dialogType[4] == true
        dialogBinding.chbSltp.isChecked = dialogType[5] == true
        // All is derived from the four type boxes, not read from key 1.
        dialogBinding.chbAll.isChecked = isCheckedAll(dialogBinding)

        dialogBinding.llAll.setOnClickListener {
            changeAllTypeAction(dialogBinding)
        }

        dialogBinding.llPositions.setOnClickListener {
            // Each row toggles its checkbox, stores the new state under its type key and
            // recomputes All; the rows below follow the same pattern.
            dialogBinding.chbPosition.isChecked = !dialogBinding.chbPosition.isChecked

            dialogType[2] = dialogBinding.chbPosition.isChecked

            dialogBinding.chbAll.isChecked = isCheckedAll(dialogBinding)
        }
        dialogBinding.llEntry.setOnClickListener {
            dialogBinding.chbEntry.isChecked = !dialogBinding.chbEntry.isChecked

            dialogType[4] = dialogBinding.chbEntry.isChecked

            dialogBinding.chbAll.isChecked = isCheckedAll(dialogBinding)
        }
        dialogBinding.llSltp.setOnClickListener {
            dialogBinding.chbSltp.isChecked = !dialogBinding.chbSltp.isChecked

            dialogType[5] = dialogBinding.chbSltp.isChecked

            dialogBinding.chbAll.isChecked = isCheckedAll(dialogBinding)
        }

        dialogBinding.llMoney.setOnClickListener {
            dialogBinding.chbMoney.isChecked = !dialogBinding.chbMoney.isChecked

            dialogType[3] = dialogBinding.chbMoney.isChecked

            dialogBinding.chbAll.isChecked = isCheckedAll(dialogBinding)
        }

        dialogBinding.btnCancel.setOnClickListener {
            alertDialog?.dismiss()
        }
        dialogBinding.btnDone.setOnClickListener {
            // Key 1 is written only here, mirroring the All checkbox at the moment Done is
            // pressed.
            dialogType[1] = dialogBinding.chbAll.isChecked
            typeHash = HashMap(dialogType)
            alertDialog?.dismiss()
            setHistoryList()
        }

    }

    /**
     * The choice is made from the All checkbox before it is flipped: if it was unchecked every key
     * becomes true, otherwise every key becomes false. The checkboxes are then set to match, and
     * dialogType is replaced with a new map.
     */
    fun changeAllTypeAction(dialogBinding: PopupHistoryTypeBinding) {

        val typeStates = if (!dialogBinding.chbAll.isChecked) { // all selected
            mapOf(
                1 to true,
                2 to true,
                3 to true,
                4 to true,
                5 to true
            )
        } else {  // all deselect
            mapOf(
                1 to false,
                2 to false,
                3 to false,
                4 to false,
                5 to false
            )
        }
        dialogType = HashMap(typeStates)

        dialogBinding.chbAll.isChecked = !dialogBinding.chbAll.isChecked
        dialogBinding.chbPosition.isChecked = dialogBinding.chbAll.isChecked
        dialogBinding.chbMoney.isChecked = dialogBinding.chbAll.isChecked
        dialogBinding.chbEntry.isChecked = dialogBinding.chbAll.isChecked
        dialogBinding.chbSltp.isChecked = dialogBinding.chbAll.isChecked

    }

    /**
     * True only when all four type boxes are checked; the All box itself is not consulted.
     */
    fun isCheckedAll(binding: PopupHistoryTypeBinding): Boolean {
        return binding.chbMoney.isChecked && binding.chbSltp.isChecked && binding.chbPosition.isChecked && binding.chbEntry.isChecked
    }
}
