/*
 * Keeps the mailbox in LiveData, merging a server reload of the past month with single mails
 * pushed as JSON. addNewMail puts each push on top and records it with a monotonic time;
 * getMailLastMonth notes when it was asked and, on reply, puts still-missing later pushes ahead of
 * the server list. readMail and getMailBody change listed Mail objects in place, so observers
 * learn of those edits only through the notification.
 */
package com.lanredor.Chessboard.data.repository

import androidx.lifecycle.MutableLiveData
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.api.RequestCallBack
import com.lanredor.Chessboard.data.api.RetrofitClient
import com.lanredor.Chessboard.data.model.Mail
import com.lanredor.Chessboard.data.model.response.BaseResponse
import com.lanredor.Chessboard.data.model.response.GetMailsResponse
import com.lanredor.Chessboard.data.model.response.MailResponse
import com.lanredor.Chessboard.utils.NotificationService
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The logged-in account's mails of the last month. Every change is announced with the
 * "com.lanredor.Chessboard.GetAllMails" notification.
 */
object MailRepository {
    var mMails = MutableLiveData<List<Mail>>(arrayListOf())
    private var newMail = false
    /** Each mail pushed by the server, newest first, with the time it came in. */
    private val pushedMails = ArrayList<Pair<Long, Mail>>()

    /** A mail pushed after the reload was asked for stays listed, though the answer lacks it. */
    fun getMailLastMonth() {
        // nanoTime is monotonic, so a wall-clock change can't reorder a push against this request.
        val askedAt = System.nanoTime()
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        val calendar = Calendar.getInstance()
        val toDate = format.format(calendar.time)
        // Month arithmetic clamps the day, e.g. from 31 March the range starts on the last day of
        // February.
        calendar.add(Calendar.MONTH, -1)
        RetrofitClient.apiInterface.getMails(AppManager.sharedInstance().loggedInUserId, format.format(calendar.time), toDate)
            .enqueue(object : Callback<GetMailsResponse> {
                override fun onResponse(call: Call<GetMailsResponse>, response: Response<GetMailsResponse>) {
                    // Only 200 and 201 count as success; every other code, other 2xx included,
                    // goes to showError.
                    if (response.code() == 200 || response.code() == 201) {
                        // A null body or data leaves both the list and newMail as they were.
                        response.body()?.data?.let { mails ->
                            newMail = false
                            // Example: asked at t=100, a push at t=150 missing from the reply is
                            // kept, a push at t=50 is left to the reply, and a push the reply
                            // holds is not doubled.
                            val later = pushedMails.filter { (at, mail) -> at > askedAt && mails.none { it.mailId == mail.mailId } }
                            mMails.value = ArrayList(later.map { it.second } + mails)
                            NotificationService.getInstance().postNotification("com.lanredor.Chessboard.GetAllMails", "")
                        }
                    } else {
                        AppManager.sharedInstance().showError(response.errorBody()?.string())
                    }
                }

                override fun onFailure(call: Call<GetMailsResponse>, t: Throwable) {
                    AppManager.sharedInstance().showError(t, null)
                }
            })
    }

    /** A mail pushed by the server; the notification carries its sender. */
    fun addNewMail(json: String) {
        val mail = Gson().fromJson(json, Mail::class.java)
        // Index 0 keeps pushedMails newest first, the order getMailLastMonth relies on when it
        // prepends them.
        pushedMails.add(0, System.nanoTime() to mail)
        // A new list is built rather than the old one changed, so observers get a fresh value.
        mMails.value = arrayListOf(mail).apply { addAll(mMails.value!!) }
        newMail = true
        NotificationService.getInstance().postNotification("com.lanredor.Chessboard.GetAllMails", mail.senderUsername)
    }

    /** Loads the body of a listed mail into it before reporting success. */
    fun getMailBody(mailId: String, callback: RequestCallBack) {
        RetrofitClient.apiInterface.getMailBody(mailId).enqueue(object : Callback<MailResponse> {
            override fun onResponse(call: Call<MailResponse>, response: Response<MailResponse>) {
                if (response.code() == 200 || response.code() == 201) {
                    // The body is copied into the listed Mail; when no listed mail has that id the
                    // body is dropped yet onSuccess still runs, and mailId must parse as an Int.
                    response.body()?.data?.let { getMailById(mailId.toInt())?.mailBody = it.mailBody }
                    callback.onSuccess()
                } else {
                    AppManager.sharedInstance().showError(response.errorBody()?.string(), callback)
                }
            }

            override fun onFailure(call: Call<MailResponse>, t: Throwable) {
                // Unlike the other calls here, a failure goes to the caller's callback without
                // showError.
                callback.onFailure(t)
            }
        })
    }

    fun getMailById(mailId: Int) = mMails.value?.find { it.mailId == mailId }

    /** Marks the mail read here and on the server. */
    fun readMail(mailId: Int) {
        // The mail is marked and announced before the request, so the unread count drops at once
        // even if the server call then fails.
        getMailById(mailId)?.isRead = true
        NotificationService.getInstance().postNotification("com.lanredor.Chessboard.GetAllMails", "")
        RetrofitClient.apiInterface.readMail(mailId.toString()).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                if (response.code() != 200 && response.code() != 201) {
                    AppManager.sharedInstance().showError(response.errorBody()?.string())
                }
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                AppManager.sharedInstance().showError(t, null)
            }
        })
    }

    fun getUnReadMails() = mMails.value?.count { !it.isRead } ?: 0

    /** True after a pushed mail, until the list is reloaded. */
    fun isNewMail() = newMail
}
