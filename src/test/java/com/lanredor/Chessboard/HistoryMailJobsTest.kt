/*
 * Drives the history and mail screens end to end under Robolectric, against the test broker that
 * TestServers sets up before each test. Each test puts rows straight into the broker's market
 * while holding its lock, and logs in through the app. It then works views, menus and dialogs, and
 * waits with TestServers.waitFor until the shown rows or the broker's lists match. History rows
 * get tickets from a base picked once per test, so only this test's rows are compared. Mail
 * subjects carry System.nanoTime, so each test finds only its own mail.
 */
package com.lanredor.Chessboard

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.gigamole.navigationtabstrip.NavigationTabStrip
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.api.RequestCallBack
import com.lanredor.Chessboard.data.repository.HistoryRepository
import com.lanredor.Chessboard.data.repository.MailRepository
import com.lanredor.Chessboard.utils.NotificationService
import com.lanredor.Chessboard.view.MailComposerActivity
import com.lanredor.Chessboard.view.MainActivity
import com.lanredor.Chessboard.view.ReadMailActivity
import com.lanredor.Chessboard.view.adapter.HistoryAdapter
import com.lanredor.Chessboard.view.adapter.MailAdapter
import com.lanredor.Chessboard.view.fragment.HistoryFragment
import com.lanredor.Chessboard.view.viewmodel.MailsViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.google.gson.JsonParser
import com.lanredor.broker.History
import com.lanredor.broker.Mail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** History (periods, custom range, type filter, search, sort) and mail (list, read, write, reply, delete). */
@RunWith(RobolectricTestRunner::class)
class HistoryMailJobsTest {
    /**
     * TestServers.prepare runs before every test, so it comes ahead of any rows a test adds to the
     * market.
     */
    @Before
    fun setUp() = TestServers.prepare()

    /**
     * A getter, so it reads TestServers.broker again on every use. Each access to its lists in
     * this file holds a lock on this object.
     */
    private val market get() = TestServers.broker.market

    /** The broker's time [agoMillis] back, as it stamps its rows. */
    private fun serverTime(agoMillis: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(System.currentTimeMillis() - agoMillis))

    /** The ticket column of every row the history list shows, bound as the adapter binds it. */
    private fun shownTickets(rv: RecyclerView): List<String> {
        // The cast fails if the list has a different adapter, which ends the wait with an
        // exception rather than a false.
        val adapter = rv.adapter as HistoryAdapter
        // A fresh holder is made and bound for each position. The result follows the adapter's
        // data order whether or not the rows were laid out on screen.
        return (0 until adapter.itemCount).map { i ->
            val holder = adapter.onCreateViewHolder(rv, 0)
            adapter.onBindViewHolder(holder, i)
            // Only the ticket text is read. Other accounts' rows and rows from earlier tests are
            // dropped later through the mine list.
            holder.itemBinding.tvTicket.text.toString()
        }
    }

    @Test
    fun historyByPeriodRangeTypeSearchAndSort() {
        // The history rows below are stamped with the account that just logged in, so the list on
        // screen can show them.
        val main = login()
        val account = AppManager.sharedInstance().loggedInUserId.toInt()
        // This is the ticket base. For example, a nanoTime ending in 123456 gives t = 1234560, so
        // the five rows get tickets 1234561 to 1234565.
        val t = System.nanoTime() % 1_000_000 * 10
        // Rows are added under the market lock, as every other access in this file does.
        synchronized(market) {
            // The dates go from newest to oldest: now, two seconds ago, three days, twenty days,
            // and a fixed day in March 2001. The wider tabs and the date range below each take in
            // one more row.
            market.histories += History(account, 2, 5, "XAUUSD", 1, 1.0, "", t + 1, date = serverTime(0))
            market.histories += History(account, 3, 0, "", 1, 50.0, "Deposit", t + 2, date = serverTime(2_000))
            market.histories += History(account, 1, 2, "EURUSD", 2, 1.0, "", t + 3, date = serverTime(3 * DAY))
            market.histories += History(account, 2, 3, "GBPUSD", 1, 1.0, "", t + 4, date = serverTime(20 * DAY))
            market.histories += History(account, 2, 4, "USDJPY", 1, 1.0, "", t + 5, date = "2001-03-10 10:00:00.000")
        }
        // These are the ticket strings of this test's five rows. Every check ignores any other row
        // the account has.
        val mine = (1..5).map { (t + it).toString() }
        main.findViewById<View>(R.id.item_history)!!.performClick()
        TestServers.waitFor("the history screen") { main.supportFragmentManager.fragments.any { it is HistoryFragment && it.isResumed } }
        val screen = main.supportFragmentManager.fragments.first { it is HistoryFragment }.requireView()
        val rv = screen.findViewById<RecyclerView>(R.id.rv_history)!!
        val tabs = screen.findViewById<NavigationTabStrip>(R.id.tab_period)!!
        // Compares this test's rows in the order shown, so both the choice of rows and their sort
        // order are checked.
        fun shows(vararg rows: Int) {
            val want = rows.map { (t + it).toString() }
            TestServers.waitFor("rows $want") { shownTickets(rv).filter { it in mine } == want }
        }
        // The first tab shows only the two rows from today. Index 1 adds the three-day row, 2 adds
        // the twenty-day row and 4 adds the 2001 row.
        shows(1, 2)
        tabs.setTabIndex(1); shows(1, 2, 3)
        tabs.setTabIndex(2); shows(1, 2, 3, 4)
        tabs.setTabIndex(4); shows(1, 2, 3, 4, 5)

        shadowOf(main).clickMenuItem(R.id.menu_filter)
        var dialog = ShadowDialog.getLatestDialog()
        // The filter entry picked here leaves only row 2, the one with type 3 and the Deposit
        // comment. Choosing ll_all afterwards brings back all five rows.
        dialog.findViewById<View>(R.id.ll_positions)!!.performClick()
        dialog.findViewById<View>(R.id.btn_done)!!.performClick()
        shows(2)
        shadowOf(main).clickMenuItem(R.id.menu_filter)
        dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.ll_all)!!.performClick()
        dialog.findViewById<View>(R.id.btn_done)!!.performClick()
        shows(1, 2, 3, 4, 5)

        // The lowercase query still finds XAUUSD, so the search ignores case.
        screen.findViewById<SearchView>(R.id.search_history)!!.setQuery("xau", false); shows(1)
        screen.findViewById<SearchView>(R.id.search_history)!!.setQuery("", false); shows(1, 2, 3, 4, 5)
        // Sorting by name orders rows by symbol. The empty symbol of the deposit comes first, then
        // EURUSD, GBPUSD, USDJPY and XAUUSD, which gives rows 2, 3, 4, 5, 1.
        shadowOf(main).clickMenuItem(R.id.sort_name); shows(2, 3, 4, 5, 1)
        // Sorting by time puts the newest first, which brings back the order of the dates the rows
        // were given.
        shadowOf(main).clickMenuItem(R.id.sort_time); shows(1, 2, 3, 4, 5)

        // Tab 3 takes its range from the two date fields, and it shows nothing until they are
        // filled.
        tabs.setTabIndex(3); shows()
        screen.findViewById<View>(R.id.bOK)!!.performClick()
        // Pressing OK with the dates empty brings up an alert with this exact text. The list stays
        // empty afterwards.
        TestServers.waitFor("the missing date to be refused") {
            (ShadowAlertDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let { shadowOf(it).message } == "Please input the start and end date."
        }
        shows()
        ShadowAlertDialog.getLatestDialog().dismiss()
        // DatePickerDialog counts months from zero, so month 2 below is March.
        fun pick(field: Int, year: Int, month: Int, day: Int) {
            screen.findViewById<View>(field)!!.performClick()
            val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
            picker.updateDate(year, month, day)
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Lets the date-set callback posted to the main looper run before the next field is
            // tapped.
            shadowOf(Looper.getMainLooper()).idle()
        }
        pick(R.id.et_start_date, 2001, 2, 1)
        pick(R.id.et_end_date, 2001, 2, 31)
        screen.findViewById<View>(R.id.bOK)!!.performClick()
        // 1 to 31 March 2001 takes in only the row dated 2001-03-10, so only row 5 shows.
        shows(5)
    }

    @Test
    fun historiesKeptFromTheLastFetchAnswerTheNextCaller() {
        login()
        val account = AppManager.sharedInstance().loggedInUserId.toInt()
        synchronized(market) { market.histories += History(account, 3, 0, "", 1, 10.0, "Deposit", date = serverTime(0)) }
        val answered = mutableListOf<String>()
        // The end is one day ahead of the broker's clock and cut to 19 characters, which drops the
        // milliseconds. The deposit added just before falls inside the range.
        fun fetch(who: String, force: Boolean) = HistoryRepository.getHistories("2000-01-01 00:00:00", serverTime(-DAY).take(19), force,
            object : RequestCallBack {
                override fun onSuccess(message: String) { answered += who }
                override fun onFailure(t: Throwable) {}
            })
        // The forced call goes to the broker. Its answer arrives later, so the test waits for it.
        fetch("first", true)
        TestServers.waitFor("the fetch") { answered == listOf("first") }
        fetch("second", false)
        // Checked with no wait: the second call, not forced, must reach its callback at once from
        // the rows the first fetch kept.
        assertEquals(listOf("first", "second"), answered)
    }

    /** [from] sends [subject] to [to] through the broker, as another user's app would. */
    private fun sendMail(from: String, to: String, subject: String, body: String = "Hello") = synchronized(market) {
        // Uses the first login whose userName matches from, and sends a JSON body with recipient
        // list, subject and body. A subject or body holding a quote would break the JSON.
        market.newMail(market.logins.first { it.userName == from }, JsonParser.parseString(
            """{"usernames": ["$to"], "mailSubject": "$subject", "mailBody": "$body"}""").asJsonObject)
    }

    /**
     * Every stored copy with this subject, one per owner, read under the market lock.
     */
    private fun serverMails(subject: String) = synchronized(market) { market.mails.filter { it.mailSubject == subject } }

    /**
     * Null when the drawer item has no badge.
     */
    private fun badge(main: MainActivity) = main.mailSideItem.badge?.textString?.toString()

    /**
     * Logs in as demo. Robolectric never pauses the MainActivities of earlier tests, so they would
     * still hear of each mail (a device pauses them): they are made to forget it first.
     */
    private fun login(): MainActivity {
        // Reaches the private notifications map of NotificationService by reflection and drops its
        // mail entry. The next login then starts with no listeners left over from earlier tests.
        val notifications = NotificationService::class.java.getDeclaredField("notifications").apply { isAccessible = true }
        (notifications.get(NotificationService.getInstance()) as HashMap<*, *>).remove("com.lanredor.Chessboard.GetAllMails")
        return TestServers.loginAsDemo()
    }

    /** Opens the mail list from the drawer and waits for the row of [subject], bound as the adapter binds it. */
    private fun openMails(main: MainActivity, subject: String): View {
        // Selects drawer position 9 only when it isn't already selected, so a list that is already
        // open is not opened again.
        if (main.selectedPosition != 9) main.binding.slider.setSelection(9)
        var row: View? = null
        TestServers.waitFor("the mail $subject listed") {
            // The list may not exist yet while the fragment is coming up, so a missing list or
            // adapter counts as zero rows and the wait goes on.
            val rv = main.findViewById<RecyclerView>(R.id.rv_mails)
            val adapter = rv?.adapter as MailAdapter?
            row = (0 until (adapter?.itemCount ?: 0)).map { i ->
                adapter!!.onCreateViewHolder(rv, 0).also { adapter.onBindViewHolder(it, i) }.itemView
            }.firstOrNull { it.findViewById<TextView>(R.id.tv_subject)!!.text == subject }
            // The row is kept from the last attempt that found it. Its click listener is the one
            // the adapter set when binding.
            row != null
        }
        return row!!
    }

    /** Taps the row of [subject] and starts the ReadMailActivity it opens. */
    private fun readMail(main: MainActivity, subject: String): ReadMailActivity {
        openMails(main, subject).performClick()
        // Robolectric only records the intent, so the wait is for it to be queued.
        TestServers.waitFor("the mail to open") { shadowOf(main).peekNextStartedActivity() != null }
        // Builds the activity from the recorded intent by hand, because no started activity is
        // launched on its own.
        return Robolectric.buildActivity(ReadMailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    @Test
    fun mailsListedWithUnreadBadgeAndNewMailFromRedis() {
        val first = "first ${System.nanoTime()}"
        sendMail("demo2", "demo", first)
        val main = login()
        val row = openMails(main, first)
        assertEquals("demo2", row.findViewById<TextView>(R.id.tv_from)!!.text)
        // An unread mail shows its subject in bold.
        assertEquals(Typeface.BOLD, row.findViewById<TextView>(R.id.tv_subject)!!.typeface.style)
        // The badge shows the repository's unread count, not only this test's mail.
        val unread = MailRepository.mMails.value!!.count { !it.isRead }
        assertEquals(unread.toString(), badge(main))

        // With the quotes screen in front, a pushed mail is announced by a snackbar instead.
        main.switchToQuotes()
        val second = "second ${System.nanoTime()}"
        sendMail("demo2", "demo", second)
        TestServers.waitFor("the new mail snackbar") {
            // Lets the snackbar of an earlier test time out and leave.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            main.findViewById<TextView>(R.id.snackbar_text)?.text == "New mail from demo2"
        }
        assertEquals((unread + 1).toString(), badge(main))
        // The snackbar action brings the mail list back, and the new mail must be in it.
        main.findViewById<View>(R.id.snackbar_action)!!.performClick()
        openMails(main, second)

        // A reload asked for before a mail is pushed, and answered after it, leaves it listed.
        val pushed = "pushed ${System.nanoTime()}"
        var answers = 0
        // Counts every value the mail list publishes.
        val counter = androidx.lifecycle.Observer<Any?> { answers++ }
        MailRepository.mMails.observeForever(counter)
        MailRepository.getMailLastMonth()
        MailRepository.addNewMail("""{"mailId": ${System.nanoTime() % 1_000_000_000}, "senderUsername": "demo2", "mailSubject": "$pushed"}""")
        // Three values are expected. Registering delivers the current list, then one comes from
        // the pushed mail and one from the reload's answer. The push must survive that later
        // answer.
        TestServers.waitFor("the reload's answer") { answers == 3 }
        MailRepository.mMails.removeObserver(counter)
        openMails(main, pushed)
    }

    @Test
    fun readingAMailShowsItsBodyMarksItReadAndConfirmsLinks() {
        val subject = "read ${System.nanoTime()}"
        sendMail("demo2", "demo", subject, "See <a href='https://example.com/offer'>the offer</a>")
        val main = login()
        val read = readMail(main, subject)
        assertEquals(subject, read.findViewById<TextView>(R.id.tv_subject)!!.text)
        assertEquals("demo2", read.findViewById<TextView>(R.id.tv_from)!!.text)
        val web = shadowOf(read.findViewById<WebView>(R.id.web_view_mail)!!)
        // The body goes in through loadDataWithBaseURL with its link kept.
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("https://example.com/offer"))
        // Opening the mail marks it read on the broker too.
        TestServers.waitFor("the mail read on the server") { serverMails(subject).single().isRead }

        // Returning true keeps the WebView from following the link. No activity starts until the
        // user confirms.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(read.findViewById(R.id.web_view_mail)!!, "https://example.com/offer"))
        assertNull(shadowOf(read).peekNextStartedActivity())
        val confirm = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertEquals(read.getString(R.string.mail_open_link), shadowOf(confirm).message)
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs what the positive button posted, which starts the ACTION_VIEW intent for the link.
        shadowOf(Looper.getMainLooper()).idle()
        val view = shadowOf(read).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.com/offer", view.dataString)
    }

    @Test
    fun writeToSeveralUsersAndReplyRefusingEmptyFieldsAndSystemSenders() {
        val notice = "system ${System.nanoTime()}"
        // A mail from the system sender, with an id of at least 1_000_000_000. It is used at the
        // end to check that replies to such senders are refused.
        synchronized(market) { market.mails += Mail("demo", 1_000_000_000 + (System.nanoTime() % 100_000_000).toInt(), "system", notice, "Notice") }
        val main = login()
        main.binding.slider.setSelection(9)
        // Lets the drawer switch finish so the write_mail menu item can be clicked.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(main).clickMenuItem(R.id.write_mail)
        val composer = Robolectric.buildActivity(MailComposerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // A null expectedError means the send must go through. Otherwise the given message must
        // show in a dialog, which is then dismissed.
        fun send(expectedError: Int?) {
            composer.findViewById<View>(R.id.btn_send)!!.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            if (expectedError != null) {
                val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
                assertEquals(composer.getString(expectedError), dialog.findViewById<TextView>(android.R.id.message)!!.text)
                dialog.dismiss()
            }
        }
        // The checks come in order: recipients, then subject, then content. Each send below fills
        // one more field and meets the next error.
        send(R.string.composer_error_recipients)
        // Recipients are separated by commas. Here the sender is one of them.
        composer.findViewById<EditText>(R.id.et_mail_users)!!.setText("demo2,demo")
        send(R.string.composer_error_subject)
        val subject = "write ${System.nanoTime()}"
        composer.findViewById<EditText>(R.id.et_mail_subject)!!.setText(subject)
        send(R.string.composer_error_content)
        composer.findViewById<EditText>(R.id.et_mail_content)!!.setText("Two <lines>\nhere")
        send(null)
        TestServers.waitFor("the mail sent") { composer.isFinishing }
        // The broker keeps one copy per recipient.
        assertEquals(setOf("demo2", "demo"), serverMails(subject).map { it.owner }.toSet())
        // The body is HTML-escaped, and its newline becomes <br>, before it is sent.
        assertEquals("Two &lt;lines&gt;<br>here", serverMails(subject).first().mailBody)

        val read = readMail(main, subject)
        shadowOf(read).clickMenuItem(R.id.reply_mail)
        val reply = Robolectric.buildActivity(MailComposerActivity::class.java, shadowOf(read).nextStartedActivity).setup().get()
        // The reply subject is RE: with no space before the original subject, and the recipient is
        // the original sender.
        assertEquals("RE:$subject", reply.findViewById<EditText>(R.id.et_mail_subject)!!.text.toString())
        assertEquals("demo", reply.findViewById<EditText>(R.id.et_mail_users)!!.text.toString())
        // The quoted body comes last, as it was stored, entities and <br> included.
        assertTrue(reply.findViewById<EditText>(R.id.et_mail_content)!!.text.endsWith("Two &lt;lines&gt;<br>here"))

        val system = readMail(main, notice)
        shadowOf(system).clickMenuItem(R.id.reply_mail)
        shadowOf(Looper.getMainLooper()).idle()
        // For a mail from system, reply starts no composer and shows the composer_unable_reply
        // dialog instead.
        assertNull(shadowOf(system).peekNextStartedActivity())
        val refusal = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(system.getString(R.string.composer_unable_reply), refusal.findViewById<TextView>(android.R.id.message)!!.text)
    }

    @Test
    fun composerStartsBlankSendsAnEmojiWholeAndQuotesABodyWithoutParagraphs() {
        val main = login()
        val composer = Robolectric.buildActivity(MailComposerActivity::class.java, Intent(main, MailComposerActivity::class.java)).setup().get()
        assertEquals("", composer.findViewById<EditText>(R.id.et_mail_subject)!!.text.toString())
        assertEquals("", composer.findViewById<EditText>(R.id.et_mail_users)!!.text.toString())
        val subject = "emoji ${System.nanoTime()}"
        composer.findViewById<EditText>(R.id.et_mail_users)!!.setText("demo2")
        composer.findViewById<EditText>(R.id.et_mail_subject)!!.setText(subject)
        // The escapes make a surrogate pair for one emoji, followed by a non-ASCII letter.
        composer.findViewById<EditText>(R.id.et_mail_content)!!.setText("Smile \uD83D\uDE00 é")
        composer.findViewById<View>(R.id.btn_send)!!.performClick()
        TestServers.waitFor("the mail sent") { composer.isFinishing }
        // Characters outside ASCII are sent as decimal character references. The surrogate pair
        // becomes one reference, 128512, not two halves.
        assertEquals("Smile &#128512; &#233;", serverMails(subject).single().mailBody)

        // A reply is opened with only the subject, recipient and body extras.
        val reply = Robolectric.buildActivity(MailComposerActivity::class.java, Intent(main, MailComposerActivity::class.java)
            .putExtra("MailSubject", subject).putExtra("MailTo", "demo2")
            .putExtra("MailBody", "<!DOCTYPE html><html><body><div>Hello there</div></body></html>")).setup().get()
        // The quoted HTML body loses its tags, and no paragraph break is left before its text.
        assertTrue(reply.findViewById<EditText>(R.id.et_mail_content)!!.text.endsWith("Hello there"))
    }

    @Test
    fun aClearedMailsModelHearsNoMoreMails() {
        val notifications = NotificationService::class.java.getDeclaredField("notifications").apply { isAccessible = true }
        // Counts the observers of the mail entry in NotificationService's private map. A missing
        // entry counts as 0.
        val observers = { ((notifications.get(NotificationService.getInstance()) as HashMap<*, *>)["com.lanredor.Chessboard.GetAllMails"] as java.util.Observable?)?.countObservers() ?: 0 }
        val before = observers()
        val store = ViewModelStore()
        // Creating the model registers one observer, and clearing its store must remove that
        // observer again.
        ViewModelProvider(store, ViewModelProvider.NewInstanceFactory()).get(MailsViewModel::class.java)
        assertEquals(before + 1, observers())
        store.clear()
        assertEquals(before, observers())
    }

    @Test
    fun deletingAMailAfterConfirmingRemovesIt() {
        val subject = "delete ${System.nanoTime()}"
        sendMail("demo2", "demo", subject)
        val main = login()
        val read = readMail(main, subject)
        shadowOf(read).clickMenuItem(R.id.delete_mail)
        // Delete waits for this confirm dialog, and nothing is removed until it is accepted.
        val confirm = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertEquals(read.getString(R.string.mail_delete_alert_content), shadowOf(confirm).message)
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The reading screen closes only after the deletion has been sent. The broker then has no
        // copy left, and the repository's list drops the mail later.
        TestServers.waitFor("the mail deleted") { read.isFinishing }
        assertTrue(serverMails(subject).isEmpty())
        TestServers.waitFor("the mail to leave the list") { MailRepository.mMails.value!!.none { it.mailSubject == subject } }
    }

    private companion object {
        /**
         * Milliseconds in a day, used to place history rows back in time and to push the fetch's
         * end date a day ahead.
         */
        const val DAY = 86_400_000L
    }
}
