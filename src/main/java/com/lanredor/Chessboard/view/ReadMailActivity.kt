/*
 * Shows one stored mail, found by the "MailId" extra, and lets the user reply to it or delete it.
 * setUpViews fills in the sender, subject and formatted date. It renders the HTML body in a
 * WebView with JavaScript off, in a font colour that matches night mode, and then marks the mail
 * read in MailRepository. Web links in the body open in another app only after the user confirms a
 * dialog. In the toolbar menu, delete goes through a confirm dialog to deleteMail, which calls the
 * server and, on success, removes the mail from MailRepository's live list and closes the screen;
 * reply opens MailComposerActivity.
 */
package com.lanredor.Chessboard.view

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.api.RetrofitClient
import com.lanredor.Chessboard.data.global.AppConfig
import com.lanredor.Chessboard.data.model.Mail
import com.lanredor.Chessboard.data.model.response.NewMailResponse
import com.lanredor.Chessboard.data.repository.MailRepository
import com.lanredor.Chessboard.databinding.ActivityReadMailBinding
import com.google.gson.GsonBuilder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReadMailActivity : BaseActivity() {

    /**
     * Set in setUpViews from the repository, or to a blank Mail when the id is not found; read by
     * the menu handlers and by deleteMail.
     */
    private lateinit var mail: Mail
    /**
     * Assigned in onCreateOptionsMenu from the inflated menu.
     */
    private lateinit var replyMenuItem: MenuItem
    private var deleteMenuItem: MenuItem? = null
    private lateinit var binding: ActivityReadMailBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        AppConfig.setActivityModes(this@ReadMailActivity)
        super.onCreate(savedInstanceState)
        binding = ActivityReadMailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        setUpViews()
    }

    private fun setUpViews() {

        if (AppManager.sharedInstance().currentLanguage().equals("ar", ignoreCase = true)) {
            binding.toolbar.setNavigationIcon(R.drawable.ic_forward)
        }

        // Without an id nothing below runs: the views keep their layout defaults and no mail is
        // marked read.
        if (!intent.hasExtra("MailId")) {
            return
        }

        val mailId: Int = intent.getIntExtra("MailId", 0)
        // An id with no stored mail falls back to an empty Mail, so the screen still renders.
        mail = MailRepository.getMailById(mailId) ?: Mail()
        // Locale.ENGLISH keeps parsing of this fixed, millisecond-precision pattern independent of
        // the device locale.
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH)

        var formattedDate:String
        try {
            // If parsing throws, the date view keeps its layout text and the rest of the screen
            // still loads; the last argument comes from the "selectedServerHideMilliSecs"
            // preference, which is true when unset.
            val date: Date = formatter.parse(mail.mailDate)
            formattedDate = AppManager.sharedInstance().formatSystemDateTime(date, 1, 3, ATraderApp.prefs.pull("selectedServerHideMilliSecs", true))
            binding.tvDateTime.setText(formattedDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        binding.tvFrom.setText(mail.senderUsername)
        binding.tvSubject.setText(mail.mailSubject)

        val webSettings: WebSettings = binding.webViewMail.getSettings()
        // Mail HTML is shown without running scripts, while images in the body still load on their
        // own.
        webSettings.javaScriptEnabled = false
        webSettings.domStorageEnabled = true
        webSettings.loadsImagesAutomatically = true

        // The background follows the night-mode preference, matching the font colour chosen for
        // the body below.
        if (ATraderApp.prefs.pull("is_night_mode", false)) {
            binding.webViewMail.setBackgroundColor(getColor(R.color.black))
        } else {
            binding.webViewMail.setBackgroundColor(getColor(R.color.white))
        }

        if (AppManager.sharedInstance().currentLanguage().equals("ar", ignoreCase = true)) {
            binding.tvFrom.setGravity(Gravity.RIGHT)
            binding.tvSubject.setGravity(Gravity.RIGHT)
        }

        // Intercepts link taps in the body. For http and https links it returns true, which holds
        // them back until the user taps OK, and then hands them to whatever app handles
        // ACTION_VIEW. Any other scheme returns false, and the WebView loads it itself.
        binding.webViewMail.setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    val alertDialog =
                        AlertDialog.Builder(this@ReadMailActivity).create()
                    alertDialog.setTitle(AppManager.sharedInstance().currentServerName)
                    alertDialog.setMessage(getString(R.string.mail_open_link))
                    alertDialog.setButton(
                        AlertDialog.BUTTON_POSITIVE,
                        getString(R.string.btn_ok)
                    ) { dialog, which ->
                        /* let's start the VIEW activity */
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        // Started from the WebView's own context.
                        view.context.startActivity(intent)
                    }
                    alertDialog.setButton(
                        AlertDialog.BUTTON_NEGATIVE,
                        getString(R.string.btn_cancel),
                        DialogInterface.OnClickListener { dialog, which -> /* do nothing */ })
                    alertDialog.show()
                    return true
                }
                return false
            }
        })
        GsonBuilder().create()
        // The font tag sets the text colour against the background chosen above; with a null base
        // URL, the content is loaded as about:blank.
        var content = mail.mailBody
        if (ATraderApp.prefs.pull("is_night_mode", false)) {
            content = "<font color='white'> $content</font>"
            binding.webViewMail.loadDataWithBaseURL(
                null,
                content,
                "text/html; charset=utf-8",
                "UTF-8",
                null
            )
        } else {
            content = "<font color='black'> $content</font>"
            binding.webViewMail.loadDataWithBaseURL(
                null,
                content,
                "text/html; charset=utf-8",
                "UTF-8",
                null
            )
        }

        // Marks the mail read once its body is loaded; this runs on every open of a screen that
        // has an id.
        MailRepository.readMail(mailId)

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Night mode inflates a separate menu resource; both resources need a reply_mail item,
        // because it is assigned to a non-null field below.
        if (ATraderApp.prefs.pull("is_night_mode", false)) {
            menuInflater.inflate(R.menu.menu_read_mail_night, menu)
        } else {
            menuInflater.inflate(R.menu.menu_read_mail, menu)
        }
        // With a null menu no item is looked up, and true is returned either way.
        menu?.let {
            replyMenuItem = it.findItem(R.id.reply_mail)
        }?: return true
        return true

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home closes the screen. Delete and reply do their work and then fall through to the
        // superclass. Any other item is consumed by returning true.
        when (item.getItemId()) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.delete_mail -> {
                // Deletion starts only from the OK button; cancel just dismisses the dialog.
                val alertDialog =
                    AlertDialog.Builder(this@ReadMailActivity).create()
                alertDialog.setTitle(getString(R.string.mails_delete))
                alertDialog.setMessage(getString(R.string.mail_delete_alert_content))
                alertDialog.setButton(
                    AlertDialog.BUTTON_POSITIVE,
                    getString(R.string.btn_ok)
                ) { dialog, which -> deleteMail(mail.mailId) }
                alertDialog.setButton(
                    AlertDialog.BUTTON_NEGATIVE,
                    getString(R.string.btn_cancel),
                    DialogInterface.OnClickListener { dialog, which -> /* do nothing */ })
                alertDialog.show()
            }
            R.id.reply_mail -> {
                // Mail whose sender is exactly "system" (case-sensitive) cannot be answered, so a
                // plain OK dialog appears instead of the composer.
                if (mail.senderUsername.equals("system", ignoreCase = false)) {
                    val dialog = commonOkDialog(
                        AppManager.sharedInstance().currentServerName,
                        getString(R.string.composer_unable_reply),
                        null
                    )
                    dialog!!.show()
                } else {
                    // The composer gets the subject, the recipient and the original body as
                    // extras.
                    val intent: Intent = Intent(this@ReadMailActivity, MailComposerActivity::class.java)
                    intent.putExtra("MailSubject", mail.mailSubject)
                    intent.putExtra("MailTo", mail.senderUsername)
                    intent.putExtra("MailBody", mail.mailBody)
                    startActivity(intent)
                }
            }
            else -> return true
        }

        return super.onOptionsItemSelected(item)
    }

    //Function to delete mail
    fun deleteMail(mailId: Int) {
        // The HUD is hidden in both the response and failure callbacks, so it is cleared whichever
        // way the request ends.
        showProgressHUD()
        RetrofitClient.apiInterface.deleteMail(mailId.toString())
            .enqueue(object : Callback<NewMailResponse?> {
                override fun onResponse(
                    call: Call<NewMailResponse?>,
                    response: Response<NewMailResponse?>
                ) {
                    hideProgressHUD()
                    val responseCode = response.code()
                    // Success needs status 200 or 201 and a body with non-null data; a success
                    // code without data leaves the screen open and shows no error.
                    if (responseCode == 200 || responseCode == 201) {
                        val deleteMailResponse = response.body()
                        if (deleteMailResponse != null && deleteMailResponse.data != null) {
                            // Removes the mail by Mail equality from the shared list, then
                            // reassigns the value so observers of mMails are told; the cast throws
                            // if the value is not an ArrayList.
                            val mails = MailRepository.mMails.value as ArrayList<Mail>
                            mails.remove(mail)
                            MailRepository.mMails.value = mails
                            finish()
                        }
                    } else {
                        // The error body text, which may be null, is passed to the shared error
                        // display.
                        AppManager.sharedInstance().showError(response.errorBody()?.string());
                    }
                }

                override fun onFailure(call: Call<NewMailResponse?>, t: Throwable) {
                    hideProgressHUD()
                    // Network or conversion failures show the throwable's text.
                    AppManager.sharedInstance().showError(t.toString());
                }
            })
    }
}
