/*
 * Lets the user write a mail to one or more comma-separated usernames, checks the input, turns the
 * body into HTML and posts it through the Retrofit API, closing on success. onCreate must inflate
 * the binding before setupViews, because every later method reads it. setupViews attaches the send
 * handler and then prefills the fields from the intent extras, so a reply opens with the subject,
 * recipient and quoted body already filled in. The send path runs from validation to escape and
 * then to sendMail, whose callbacks hide the progress HUD and either close the screen or show the
 * error.
 */
package com.lanredor.Chessboard.view

import android.os.Bundle
import android.view.MenuItem
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.api.RetrofitClient
import com.lanredor.Chessboard.data.global.AppConfig
import com.lanredor.Chessboard.data.model.DataModel
import com.lanredor.Chessboard.data.model.response.NewMailResponse
import com.lanredor.Chessboard.databinding.ActivityMailComposerBinding
import org.jsoup.Jsoup
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MailComposerActivity : BaseActivity() {
    private lateinit var binding: ActivityMailComposerBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        AppConfig.setActivityModes(this)
        super.onCreate(savedInstanceState)

        binding = ActivityMailComposerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        setupViews()
    }

    fun setupViews() {
        val lang = AppManager.sharedInstance().currentLanguage()
        // Only the language code "ar" (any case) swaps the up icon for ic_forward; every other
        // language keeps the default icon.
        if(lang.equals("ar", ignoreCase = true)) {
            binding.toolbar.setNavigationIcon(R.drawable.ic_forward)
        }

        binding.etMailSubject.setHint(R.string.composer_subject)
        binding.etMailUsers.setHint(R.string.mail_to_users)
        binding.etMailContent.setHint(R.string.composer_content)

        binding.btnSend.setOnClickListener {
            val wholeString = binding.etMailUsers.text.toString()
            // Entries are not trimmed, so "anna, ben" yields "anna" and " ben".
            val receivers = ArrayList(wholeString.split(",").toList())
            // Splitting an empty string gives one empty element, [""], so the size check below
            // would pass without this clear.
            if (binding.etMailUsers.text.toString().isEmpty()) {
                receivers.clear()
            }

            // The checks run in order (recipients, subject, content), and only the first failure
            // is shown. A field holding only whitespace counts as filled, since it is not empty.
            if (receivers.size == 0) {
                showErrorDialog(getString(R.string.composer_error_recipients))
                return@setOnClickListener
            }

            if (binding.etMailSubject.text.toString().isEmpty()) {
                showErrorDialog(getString(R.string.composer_error_subject))
                return@setOnClickListener
            }

            if (binding.etMailContent.text.toString().isEmpty()) {
                showErrorDialog(getString(R.string.composer_error_content))
                return@setOnClickListener
            }

            val subject = binding.etMailSubject.text.toString()
            // Only the body is escaped; the subject is sent as typed.
            val content = escape(binding.etMailContent.text.toString())
            sendMail(subject, content, receivers)
        }

        // This runs after the listener is set, so prefilled values go through the same checks as
        // typed ones.
        setContentField()
    }

    private fun setContentField() {
        // A missing extra is null. The subject and recipient read it as empty; for the content,
        // toString() turns it into the text "null", which the content check below excludes.
        val originContent = intent.getStringExtra("MailBody").toString()
        val originSubject = intent.getStringExtra("MailSubject").orEmpty()
        val originMail = intent.getStringExtra("MailTo").orEmpty()
        if(originSubject.isNotEmpty()) {
            // The prefix has no space and is not checked for: "Hello" becomes "RE:Hello", and
            // "RE:Hello" becomes "RE:RE:Hello".
            binding.etMailSubject.setText("RE:" + originSubject)
        }
        if(originMail.isNotEmpty()) {
            binding.etMailUsers.setText(originMail)
        }
        if(originContent.isNotEmpty() && !originContent.equals("null", ignoreCase = true)) {
            // The test is a case-sensitive substring check. A body without "DOCTYPE" is quoted
            // raw, with any tags left in.
            if(originContent.contains("DOCTYPE")) {
                // HTML body: quote only the text of the first paragraph
                val doc = Jsoup.parse(originContent)
                // A body without a <p> element is quoted whole.
                val quotedText = doc.getElementsByTag("p").first()?.text() ?: doc.body().text()
                binding.etMailContent.setText("\n\n-----Original Body-----\n\n %s".format(quotedText))
            } else {
                binding.etMailContent.setText("\n\n-----Original Body-----\n\n %s".format(originContent))
            }
        }
    }

    private fun sendMail(subject: String, content: String, usernames: ArrayList<String>) {
        // Both callbacks hide the HUD again, so it never stays up after the call ends.
        showProgressHUD()
        val postData = DataModel.NewMailForm(content, subject, usernames)
        val call: Call<NewMailResponse> = RetrofitClient.apiInterface.newMail(postData)
        call.enqueue(object : Callback<NewMailResponse> {
            override fun onResponse(call: Call<NewMailResponse>, response: Response<NewMailResponse>) {
                hideProgressHUD()
                val code = response.code()
                // On 200 or 201 the screen closes only when the body has data. Otherwise it stays
                // open with no message.
                if (code == 200 || code == 201) {
                    val body = response.body()
                    if (body?.data != null) {
                        finish()
                    }
                } else {
                    // For other codes the raw error body is passed on, which may be null.
                    AppManager.sharedInstance().showError(response.errorBody()?.string())
                }
            }

            override fun onFailure(call: Call<NewMailResponse>, t: Throwable) {
                hideProgressHUD()
                // Network or parsing failures show the throwable's string form.
                AppManager.sharedInstance().showError(t.toString())
            }
        })
    }

    // Converts plain text into an HTML mail body
    private fun escape(s: String) : String {
        // Runs of spaces alternate a literal space and "&nbsp;" so HTML does not collapse them:
        // three spaces become " &nbsp; ". Chars of 128 and above become numeric entities, e.g. 'é'
        // (233) becomes "&#233;"; a surrogate pair becomes one entity for its code point, e.g.
        // "&#128512;".
        val sb = StringBuilder()
        // True only when the previous char was a space written out literally, so the next space
        // becomes "&nbsp;".
        var lastWasBlankChar = false
        for ((i, c) in s.withIndex()) {
            if (c == ' ') {
                if (lastWasBlankChar) {
                    lastWasBlankChar = false
                    sb.append("&nbsp;")
                } else {
                    lastWasBlankChar = true
                    sb.append(c)
                }
            } else {
                lastWasBlankChar = false
                when (c) {
                    '<' -> sb.append("&lt;")
                    '>' -> sb.append("&gt;")
                    '&' -> sb.append("&amp;")
                    '"' -> sb.append("&quot;")
                    '\n' -> sb.append("<br>")
                    '\t' -> sb.append("&nbsp; &nbsp; &nbsp;")
                    else -> if (c.toInt() < 128) sb.append(c)
                        else if (i == 0 || !Character.isSurrogatePair(s[i - 1], c)) sb.append("&#").append(s.codePointAt(i)).append(";")
                }
            }
        }
        return sb.toString()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up button closes the screen without sending; other items go to the
            // base class.
            android.R.id.home -> {
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
