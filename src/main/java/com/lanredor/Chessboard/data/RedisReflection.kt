/*
 * Listens for JSON messages pushed through JedisClient and turns them into app updates on the main
 * thread. A message is acted on only when it carries both a function token and an affected id
 * equal to the logged-in user's id. The token then picks a branch that refreshes trading data,
 * shows a toast or snackbar, opens a dialog, or updates mail. Refreshing goes through
 * updateTradingData, which does nothing while isLoggedOut is true. Otherwise it requests the
 * financial standing over Retrofit and, on success, stores it in FSRepository and then asks
 * TradesRepository for positions and entry orders.
 */
package com.lanredor.Chessboard.data

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.api.RetrofitClient
import com.lanredor.Chessboard.data.global.DealStatus
import com.lanredor.Chessboard.data.model.FinancialStanding
import com.lanredor.Chessboard.data.model.response.FinancialStandingResponse
import com.lanredor.Chessboard.data.repository.FSRepository
import com.lanredor.Chessboard.data.repository.MailRepository
import com.lanredor.Chessboard.data.repository.TradesRepository
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Observable
import java.util.Observer

/**
 * A Kotlin object is initialized on first access, so it starts receiving messages only after some
 * code has touched it.
 */
object RedisReflection : Observer {
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Action passed to the snackbar when a position or entry order is added or updated, so the
     * user can jump to the trade view.
     */
    private val ACTION_SWITCH_TRADE: String = "switch_to_trade"
    /**
     * Action used for closed positions and cancelled orders, which lead to the history view.
     */
    private val ACTION_SWITCH_HISTORY: String = "switch_to_history"
    /**
     * While true, updateTradingData skips every network refresh; message notifications are still
     * shown.
     */
    var isLoggedOut = false

    init {
        // Registration happens once, in the initializer, so this object is notified for every
        // message JedisClient publishes from then on.
        JedisClient.addObserver(this)
    }

    override fun update(observable: Observable?, arg: Any?) {

        // The work is posted to the main looper so that toasts, dialogs and snackbars are always
        // created on the UI thread, whichever thread calls update.
        Handler(Looper.getMainLooper()).post { //This is the code you want to run in the main thread
            // Any exception inside the posted block is logged and the message is dropped. This
            // covers malformed JSON, a missing "data" or field key, or a null activity.
            try {
                val main = ATraderApp.mainActivity
                // Arguments that are not Strings are ignored.
                if (arg is String) {
                    val json = JSONObject(arg)
                    val AFFECTED_ID_KEY: String = "AFFECTED_ID"
                    val FUNCTION_TOKEN_KEY: String = "FUNCTION_TOKEN"

                    // Messages lacking either key fall through without any effect.
                    if (json.has(FUNCTION_TOKEN_KEY) && json.has(AFFECTED_ID_KEY)) {

                        val token: String = json.getString(FUNCTION_TOKEN_KEY)
                        val affectedId: String = json.getString(AFFECTED_ID_KEY)
                        // The id comparison ignores case, so "ABC" matches a logged-in id of
                        // "abc".
                        if (affectedId.equals(AppManager.sharedInstance().loggedInUserId, true)) {
                            // getJSONObject throws when "data" is absent, which sends control to
                            // the catch block before any branch runs.
                            val data = json.getJSONObject("data")
                            // Tokens are compared as strings, ignoring case; for example, both
                            // "35" and "41" take this branch.
                            if (token.equals("35", true) ||
                                token.equals("41", true)
                            ) { // ADD POSITION
                                updateTradingData()
                                // ticketId is optional here; without it only the data refresh
                                // happens and nothing is shown.
                                if (data.has("ticketId")) {
                                    val ticketId = data.getString("ticketId")
                                    if (main != null) {
                                        val text = ATraderApp.appContext.getString(R.string.new_position_notification, ticketId)
                                        // An app in the background gets a plain toast; a visible
                                        // app gets a snackbar that carries an action.
                                        if (main.isInBackground) {
                                            Toast.makeText(ATraderApp.appContext, text, Toast.LENGTH_LONG).show()
                                        } else {
                                            main.showSnackBarWithAction(text, ACTION_SWITCH_TRADE)
                                        }
                                    }
                                }
                            } else if (token.equals("34", true)) { // New message
                                val data = json.getJSONObject("data")
                                // The dialog is built with the main activity as its context and
                                // closes when OK is pressed.
                                val builder = AlertDialog.Builder(main)
                                builder.setTitle(data.getString("noteSubject"))
                                    .setMessage(data.getString("noteBody"))
                                    .setPositiveButton(
                                        android.R.string.ok
                                    ) { dialog, which ->
                                        dialog.cancel()
                                    }
                                    .show()
                            } else if (token.equals("36", true)) {
                                // This token only refreshes data and shows no notification; tokens
                                // 37, 39 and 40 behave the same way.
                                updateTradingData()
                            } else if (token.equals("38", true) ||
                                token.equals("42", true)
                            ) { // CLOSE POSITION
                                updateTradingData()
                                // The refresh has already been started when this line runs, so a
                                // missing "openTicketId" still leaves the refresh running and only
                                // suppresses the notification.
                                val text = main.getString(R.string.close_position_notification, data.getString("openTicketId"))
                                if (main.isInBackground) {
                                    Toast.makeText(ATraderApp.appContext, text, Toast.LENGTH_LONG).show()
                                } else {
                                    main.showSnackBarWithAction(text, ACTION_SWITCH_HISTORY)
                                }
                            } else if (token.equals("37", true)) {
                                updateTradingData()
                            } else if (token.equals("39", true)) {
                                updateTradingData()
                            } else if (token.equals("40", true)) {
                                updateTradingData()
                            } else if (token.equals("43", true)) { // CLOSE POSITION BY HEDGE
                                updateTradingData()
                                // Both ticket ids are required; if either is missing, the
                                // notification is skipped after the refresh has been started.
                                val text = main.getString(R.string.close_by_hedge_notification, data.getString("openTicketId1"), data.getString("openTicketId2"))
                                if (main.isInBackground) {
                                    Toast.makeText(ATraderApp.appContext, text, Toast.LENGTH_LONG)
                                        .show()
                                } else {
                                    main.showSnackBarWithAction(text, ACTION_SWITCH_HISTORY)
                                }
                            } else if (token.equals("47", true) ||
                                token.equals("48", true) ||
                                token.equals("51", true)
                            ) { // ADD/UPDATE ENTRY ORDER/ UPDATE Entry Order SLTP
                                val data = json.getJSONObject("data")
                                updateTradingData()
                                val orderId = data.getString("orderID")
                                if (main != null) {
                                    // The text defaults to the new-entry-order string and is
                                    // replaced for 48 and 51. For example, token "51" with orderID
                                    // "9" shows order_update_sltp_notification filled with 9.
                                    var text =
                                        main.getString(R.string.new_entry_order_notification, orderId)
                                    if (token.equals("48", true)) {
                                        text = main.getString(R.string.order_update_entry_notification, orderId)
                                    }
                                    if (token.equals("51", true)) {
                                        text = main.getString(R.string.order_update_sltp_notification, orderId)
                                    }
                                    if (main.isInBackground) {
                                        Toast.makeText(
                                            ATraderApp.appContext,
                                            text,
                                            Toast.LENGTH_LONG
                                        ).show()
                                    } else {
                                        main.showSnackBarWithAction(
                                            text,
                                            ACTION_SWITCH_TRADE
                                        )
                                    }
                                }
                            } else if (token.equals("50", true)) { // ADD ORDER TP/ADD ORDER SL
                                // The refresh is started before "orderID" is read, so a missing id
                                // still triggers the refresh.
                                updateTradingData()
                                val data = json.getJSONObject("data")
                                val orderId = data.getString("orderID")
                                if (main != null) {
                                    val text = main.getString(R.string.new_sltp_order_notification, orderId)
                                    if (main.isInBackground) {
                                        Toast.makeText(
                                            ATraderApp.appContext,
                                            text,
                                            Toast.LENGTH_LONG
                                        ).show()
                                    } else {
                                        main.showSnackBarWithAction(
                                            text,
                                            ACTION_SWITCH_TRADE
                                        )
                                    }
                                }
                            } else if (token.equals("49", true) || token.equals("52", true)) { // DELETE ENTRY ORDER
                                // Cancelled or deleted orders point the snackbar to history rather
                                // than trade.
                                updateTradingData()
                                val data = json.getJSONObject("data")
                                val orderId = data.getString("orderID")
                                val text = main.getString(R.string.cancel_order_notification, orderId)
                                if (main.isInBackground) {
                                    Toast.makeText(ATraderApp.appContext, text, Toast.LENGTH_LONG)
                                        .show()
                                } else {
                                    main.showSnackBarWithAction(
                                        text,
                                        ACTION_SWITCH_HISTORY
                                    )
                                }

                            }
                        }

                        // This second chain runs after the first one for the same message, so mail
                        // tokens, which match nothing above, are handled here.
                        if (affectedId.equals(AppManager.sharedInstance().loggedInUserId, true)) {
                            val data = json.getJSONObject("data")
                            if (token.equals("60", true)) { //New Mail
                                // The raw "data" object is passed to MailRepository as a JSON
                                // string.
                                MailRepository.addNewMail(data.toString())
                            } else if (token.equals("61", true)) {
                                // Tokens 61 and 62 both reload the mail list instead of patching
                                // it.
                                getMails()
                            } else if (token.equals("62", true)) {
                                getMails()
                            } else if (token.equals("34", true)) { // New message
                                val data = json.getJSONObject("data")
                                val builder = AlertDialog.Builder(main)
                                builder.setTitle(data.getString("noteSubject"))
                                    .setMessage(data.getString("noteBody"))
                                    .setPositiveButton(
                                        android.R.string.ok
                                    ) { dialog, which ->
                                        dialog.cancel()
                                    }
                                    .show()
                            }

                        }
                    }
                }
            } catch (e: Exception) {
                // Only the exception's toString is logged, under the tag "error".
                Log.e("error", e.toString())
            }
        }
    }

    /**
     * Every mail reload goes through getMailLastMonth, so only that period is requested.
     */
    private fun getMails() {
        MailRepository.getMailLastMonth()
    }

    var postparams: JSONObject = JSONObject()
    var AUTHORIZATION: String = "Authorization"
    var CONTENTTYPE: String = "Content-Type"
    var BEARER: String = "Bearer"
    var TYPE: String = "application/json"
    var headers: HashMap<String, String> = HashMap()

    private fun getEntryOrders() {
    }

    private fun getOpenPositions() {
    }

    /**
     * The three steps run only while the user is not logged out. The financial-standing request is
     * asynchronous, so the other two calls do not wait for it.
     */
    private fun updateTradingData(){
        if(!isLoggedOut){
            getFinancialStandingData()
            getOpenPositions()
            getEntryOrders()
        }
    }

    /**
     * dealStatus is reset before the request, so TradesRepository reports nothing fetched until
     * later calls update it.
     */
    private fun getFinancialStandingData() {
        TradesRepository.dealStatus = DealStatus.FETCHED_NOTHING
        var call: Call<FinancialStandingResponse> =
            RetrofitClient.apiInterface
                .getFinancialStanding(
                    AppManager.sharedInstance().loggedInUserId
                )
        // enqueue runs the request off the calling thread; on Android, Retrofit delivers these
        // callbacks on the main thread by default.
        call.enqueue(object : Callback<FinancialStandingResponse> {
            override fun onResponse(
                call: Call<FinancialStandingResponse>,
                response: Response<FinancialStandingResponse>
            ) {
                val responseCode = response.code()

                // Only 200 and 201 count as success; any other code, including other 2xx codes,
                // takes the error branch.
                if (responseCode == 200 || responseCode == 201) {
                    var fsResponse: FinancialStandingResponse? = response.body()
                    if (fsResponse != null) {
                        val fs: FinancialStanding? = fsResponse.data
                        if (fs != null) {
                            // Positions and entry orders are requested only after the standing has
                            // been stored. A null body or null data skips both without showing an
                            // error.
                            FSRepository.mFs = fs
                            TradesRepository.getPositions()
                            TradesRepository.getEntryOrders()
                        }
                    }
                } else {
                    // The raw error body text is shown to the user through AppManager.
                    AppManager.sharedInstance().showError(response.errorBody()!!.string())
                }
            }

            override fun onFailure(call: Call<FinancialStandingResponse>, t: Throwable) {
                // Network failures and response conversion errors are both passed to showError
                // with a null second argument.
                AppManager.sharedInstance().showError(t, null)
            }
        })
    }

}
