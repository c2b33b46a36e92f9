/*
 * Shows the user's mails in a list, sets the shared toolbar title, and opens a reading screen once
 * a tapped mail's body request succeeds. The view is inflated in onCreateView; onActivityCreated
 * then gets the view model, builds an empty adapter and observes the view model's list, which
 * replaces the adapter's data on each change. onResume calls setMails on every return to the
 * foreground, so the list is refreshed each time the screen is shown again. A tap goes through
 * onCellClickListener to MailRepository.getMailBody, with the progress overlay shown until the
 * request ends either way.
 */
package com.lanredor.Chessboard.view.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.api.RequestCallBack
import com.lanredor.Chessboard.data.model.Mail
import com.lanredor.Chessboard.data.repository.MailRepository
import com.lanredor.Chessboard.databinding.MailsFragmentBinding
import com.lanredor.Chessboard.interfaces.MailCellClickListener
import com.lanredor.Chessboard.view.ReadMailActivity
import com.lanredor.Chessboard.view.adapter.MailAdapter
import com.lanredor.Chessboard.view.viewmodel.MailsViewModel

class MailsFragment : Fragment(), MailCellClickListener {

    private lateinit var binding: MailsFragmentBinding
    private lateinit var viewModel: MailsViewModel
    /**
     * Created in setUpViews and fed only by the observer, so it must exist before setUpObservers
     * runs.
     */
    private lateinit var mAdapter: MailAdapter

    companion object {
        fun newInstance() = MailsFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The toolbar view belongs to AppManager and may be null, in which case no title is set.
        AppManager.sharedInstance().toolBarText?.text = getString(R.string.mails)

        binding = MailsFragmentBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(MailsViewModel::class.java)

        setUpViews()
        // setUpViews must come first: the observer writes into mAdapter, and a lateinit that has
        // not been assigned would throw on the first update.
        setUpObservers()
    }

    override fun onResume() {
        super.onResume()
        // viewModel is assigned in onActivityCreated, which runs before onResume, so it is ready
        // here.
        viewModel.setMails()
    }

    private fun setUpViews() {
        mAdapter = MailAdapter(ArrayList(), this)

        with(binding.rvMails) {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(activity)
            adapter = mAdapter
            // With no item animator, data updates redraw rows without change animations.
            itemAnimator = null
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }
    }

    private fun setUpObservers() {
        viewModel.getMailList().observe(viewLifecycleOwner, { list ->
            mAdapter.setData(list)
        })
    }

    override fun onCellClickListener(mail: Mail, position: Int) {

        // Each callback hides the overlay, so it is closed whether the request succeeds or fails.
        ATraderApp.mainActivity.showProgressHUD()
        MailRepository.getMailBody(mail.mailId.toString(), object : RequestCallBack {
            // The returned message is not used; only the success signal leads to opening the mail.
            override fun onSuccess(message: String) {
                ATraderApp.mainActivity.hideProgressHUD()
                openReadMail(mail)
            }

            override fun onFailure(th: Throwable) {
                ATraderApp.mainActivity.hideProgressHUD()
                AppManager.sharedInstance().showError(th, null)
            }
        })
    }

    /**
     * The whole Mail is passed as an extra next to its id, so Mail must be Parcelable or
     * Serializable for putExtra to accept it.
     */
    fun openReadMail(mail: Mail) {
        val intent = Intent(activity, ReadMailActivity::class.java)
        intent.putExtra("MailId", mail.mailId)
        intent.putExtra("MailContent", mail.mailId)
        intent.putExtra("Mail", mail)
        startActivity(intent)
    }
}
