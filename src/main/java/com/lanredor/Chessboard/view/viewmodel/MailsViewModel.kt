/*
 * Exposes the mails held by MailRepository as LiveData and refreshes them whenever
 * NotificationService sends the GetAllMails notification. The observer is registered in init and
 * removed in onCleared.
 */
package com.lanredor.Chessboard.view.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lanredor.Chessboard.data.model.Mail
import com.lanredor.Chessboard.data.repository.MailRepository
import com.lanredor.Chessboard.utils.NotificationService
import java.util.Observer

class MailsViewModel : ViewModel() {

    private var mMailsList = MutableLiveData<List<Mail>>()
    private val mails: ArrayList<Mail> = ArrayList()

    private val getMailsObserver =
            Observer { _, _ ->
                setMails()
            }

    init {
        NotificationService.getInstance().addObserver("com.lanredor.Chessboard.GetAllMails",getMailsObserver);
        setMails()
    }

    fun getMailList(): LiveData<List<Mail>> {
        return mMailsList
    }

    /**
     * Clears and refills the single mails list and posts it, so the LiveData always holds that
     * same list; with no repository value it posts an empty list.
     */
    fun setMails() {
        mails.clear()
        MailRepository.mMails.value?.let { mails.addAll(it) }
        mMailsList.value = mails
    }

    override fun onCleared() {
        NotificationService.getInstance().removeObserver("com.lanredor.Chessboard.GetAllMails", getMailsObserver)
    }

}
