/*
 * Exercises the news, chart, economic calendar, settings, change-password, about and share screens
 * under Robolectric. Each test logs in through TestServers.loginAsDemo and then drives the
 * navigation drawer through open(). Outside feeds and pages are served by JDK HttpServer instances
 * that pages() starts on loopback. Each server is kept in servers so tearDown can stop it, and
 * tearDown also restores the default Locale captured when the test instance was built. Intents
 * that screens start are taken from the activity's shadow with nextStartedActivity and built into
 * real activities. Because clicks and drawer selections post their work to the paused main looper,
 * the looper is drained before the results are read.
 */
package com.lanredor.Chessboard

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.repository.ServersRepository
import com.lanredor.Chessboard.data.repository.SymbolsRepository
import com.lanredor.Chessboard.view.ChangePasswordActivity
import com.lanredor.Chessboard.view.MainActivity
import com.lanredor.Chessboard.view.NewsDetailActivity
import com.lanredor.Chessboard.view.NewsWebViewActivity
import com.lanredor.Chessboard.view.SplashActivity
import com.lanredor.Chessboard.view.fragment.ChartViewFragment
import com.lanredor.Chessboard.view.fragment.EconomicCalFragment
import com.lanredor.Chessboard.view.fragment.NewsFragment
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import java.util.Locale

/** News, chart, economic calendar, settings, change password, about and share. */
@RunWith(RobolectricTestRunner::class)
class MoreJobsTest {
    /**
     * Every server that pages() creates is added here, so tearDown can stop it and free its port
     * before the next test.
     */
    private val servers = mutableListOf<HttpServer>()
    /**
     * Read when the test instance is built, before any test changes it. The settings test switches
     * the app's language, and tearDown puts this value back so later tests in the same JVM start
     * in the device's language.
     */
    private val locale = Locale.getDefault()

    /**
     * Runs TestServers.prepare before every test, so each test starts from whatever state that
     * call sets up.
     */
    @Before
    fun setUp() = TestServers.prepare()

    @After
    fun tearDown() {
        // A delay of 0 stops each server at once, without waiting for open exchanges to finish.
        servers.forEach { it.stop(0) }
        // Without this reset, the language set by the settings test would leak into every later
        // test in this JVM.
        Locale.setDefault(locale)
    }

    /** The outside feeds and pages stand on this machine: a JDK HttpServer on loopback. */
    private fun pages() = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also { servers += it; it.start() }
    private val HttpServer.base get() = "http://127.0.0.1:${address.port}"
    /**
     * Answers every request under path with status 200 and text as the body. HttpServer matches
     * contexts by path prefix, so "/feed" also answers "/feed/more".
     */
    private fun HttpServer.page(path: String, text: String) = createContext(path) { ex ->
        val bytes = text.toByteArray()
        // The length sent is the byte count rather than the string length, so it stays right for
        // multi-byte characters. It has to be sent before the body is written.
        ex.sendResponseHeaders(200, bytes.size.toLong())
        // Closing the body through use ends the exchange; until then the client keeps waiting for
        // more bytes.
        ex.responseBody.use { it.write(bytes) }
    }

    /**
     * Runs every task now due on the main looper without moving its clock forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Taps drawer item [id] and returns the fragment it puts in the container. */
    private fun open(main: MainActivity, id: Long): Fragment {
        // Passing true fires the drawer's selection listener as a real tap would. The tests show
        // that item 8 gives NewsFragment, 2 the chart, 7 the calendar, 10 settings and 11 about.
        main.binding.slider.setSelection(id, true)
        idle()
        // The !! makes a drawer item that leaves R.id.container empty fail right here.
        return main.supportFragmentManager.findFragmentById(R.id.container)!!
    }

    /**
     * Reads a TextView's text as a String. The !! fails fast when the id is not in this view's
     * tree.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun newsProvidersOpenTheirFeedAndAnArticleOpensItsPage() {
        val web = pages()
        // Builds one RSS item whose link points back at this server, so a tapped article opens a
        // page this test controls.
        val item = { title: String, path: String -> "<item><title>$title</title><link>${web.base}$path</link><pubDate>Tue, 15 Dec 2026 10:00:00 GMT</pubDate></item>" }
        // The feed holds two items in order, which puts "Gold steady" at adapter position 1.
        web.page("/feed", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>FX</title>" +
            item("Euro climbs", "/a1") + item("Gold steady", "/a2") + "</channel></rss>")
        val main = TestServers.loginAsDemo()
        val news = main.mNewsFragment
        // This is set on the fragment before the drawer opens it, so the FX Street row sends this
        // feed's URL instead of the fragment's own.
        news.FOREX_NEWS_URL = web.base + "/feed"
        assertTrue(open(main, 8) is NewsFragment)
        // Pairs each provider row with the URL the fragment holds for it. Each tap must start
        // NewsDetailActivity with that url and with the row's own label as news_provider.
        val rows = listOf(R.id.tv_fx_street to news.FOREX_NEWS_URL, R.id.tv_daily_fx to news.DAILY_FX_URL,
            R.id.tv_forex_live to news.FOREX_LIVE_URL, R.id.tv_fx_week to news.FX_WEEK_URL, R.id.tv_trading to news.TRADING_URL)
        val intents = rows.map { (row, url) ->
            main.findViewById<View>(row)!!.performClick()
            // nextStartedActivity takes the intent off the queue, so each click is matched with
            // the start it caused.
            shadowOf(main).nextStartedActivity.also {
                assertEquals(NewsDetailActivity::class.java.name, it.component!!.className)
                assertEquals(url, it.getStringExtra("url"))
                assertEquals(main.window.decorView.text(row), it.getStringExtra("news_provider"))
            }
        }
        // intents[0] is the FX Street intent, the only one pointed at the local feed.
        val detail = Robolectric.buildActivity(NewsDetailActivity::class.java, intents[0]).setup().get()
        val list = detail.findViewById<RecyclerView>(R.id.rv_news)!!
        // The feed is fetched away from the test thread, so waitFor polls until the adapter holds
        // both items.
        TestServers.waitFor("the articles") { list.adapter!!.itemCount == 2 }
        // The list has no size until it is measured, and without a layout
        // findViewHolderForAdapterPosition finds no holder. Laying it out at 1000 by 1000 creates
        // the rows.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Gold steady", row.text(R.id.tv_title))
        row.performClick()
        // The row tap starts NewsWebViewActivity. Building that activity from the started intent
        // lets the test check the WebView's URL and the toolbar.
        val article = Robolectric.buildActivity(NewsWebViewActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
        assertEquals(web.base + "/a2", shadowOf(article.findViewById<WebView>(R.id.wb_news)!!).lastLoadedUrl)
        // The toolbar shows the provider label that was carried from the first intent through the
        // detail screen.
        assertEquals(main.getString(R.string.news_fx_street), article.window.decorView.text(R.id.toolbar_title))

        // A feed that can't be fetched shows the fetch's message.
        news.DAILY_FX_URL = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/feed"
        // The port in that URL was bound by a ServerSocket that closed at once, so nothing listens
        // there and the fetch fails to connect.
        main.findViewById<View>(R.id.tv_daily_fx)!!.performClick()
        val failed = Robolectric.buildActivity(NewsDetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The fetch's message is shown in a Material Snackbar, and this is the id of its text
        // view.
        val snackbar = com.google.android.material.R.id.snackbar_text
        TestServers.waitFor("the error message") { failed.findViewById<TextView>(snackbar) != null }
        assertEquals("Something went wrong!", failed.window.decorView.text(snackbar))
    }

    @Test
    fun aFeedThatDoesNotParseShowsTheFetchMessage() {
        // The title element is never closed, so the XML fails to parse. The screen then shows the
        // same message as a failed connection.
        val web = pages().apply { page("/broken", "<rss><channel><title>FX</channel></rss>") }
        // The intent carries only the url extra and no news_provider.
        val intent = Intent(ATraderApp.appContext, NewsDetailActivity::class.java).putExtra("url", web.base + "/broken")
        val detail = Robolectric.buildActivity(NewsDetailActivity::class.java, intent).setup().get()
        val snackbar = com.google.android.material.R.id.snackbar_text
        TestServers.waitFor("the error message") { detail.findViewById<TextView>(snackbar) != null }
        assertEquals("Something went wrong!", detail.window.decorView.text(snackbar))
    }

    @Test
    fun chartLoadsTheServersPageWithTheSymbolsDarkAtNightAndShowsThePeriodMenu() {
        val web = pages().apply { page("/chart", "<html></html>") }
        val main = TestServers.loginAsDemo()
        // The symbols have to be loaded before the chart opens, because the call the chart makes
        // once the page is loaded carries them.
        TestServers.waitFor("the symbols") { SymbolsRepository.symbolsList.isNotEmpty() }
        // Changes the current server's chartURL. Day mode must load it unchanged, and night mode
        // must load the same URL with theme=Dark.
        ServersRepository.currentServer.chartURL = web.base + "/chart?theme=Light"
        val view = (open(main, 2) as ChartViewFragment).binding.webViewChart
        assertEquals(web.base + "/chart?theme=Light", shadowOf(view).lastLoadedUrl)
        // Once the page has loaded, the app hands it the chart symbol, the symbols, the theme and the server's GMT offset.
        shadowOf(view).webViewClient.onPageFinished(view, shadowOf(view).lastLoadedUrl)
        // Calling onPageFinished by hand makes the app send its setup as a javascript: URL, which
        // then becomes the WebView's last loaded URL.
        val init = shadowOf(view).lastLoadedUrl
        // Only the two ends of the string are checked: the opening of the InitParams call, and the
        // closing 'false' and '0.0' GMT offset.
        assertTrue(init, init.startsWith("javascript:InitParams('") && init.endsWith("','false','0.0')"))
        // Each symbol goes in as JSON with its name and pip location (GBPUSD with pipLocation 5,
        // for example), and group names such as Forex are left out.
        assertTrue(init, init.contains("{\"symbol\":\"GBPUSD\",\"pipLocation\":5}") && !init.contains("Forex"))
        val menu = main.binding.toolbar.menu
        assertTrue(menu.findItem(R.id.action_chart_periodicity).isVisible)
        // The one-hour period is checked when the chart first opens.
        assertTrue(menu.findItem(R.id.period_hour_1).isChecked)

        // Leaving the chart hides its menu; at night the chart comes back dark.
        open(main, 1)
        assertFalse(menu.findItem(R.id.action_chart_periodicity).isVisible)
        // The preference is pushed directly. Reopening the chart reads it again and swaps
        // theme=Light for theme=Dark in the same URL.
        ATraderApp.prefs.push("is_night_mode", true)
        val dark = (open(main, 2) as ChartViewFragment).binding.webViewChart
        assertEquals(web.base + "/chart?theme=Dark", shadowOf(dark).lastLoadedUrl)
    }

    @Test
    fun drawerItemSevenOpensTheEconomicCalendar() {
        val web = pages().apply { page("/calendar", "<html></html>") }
        val main = TestServers.loginAsDemo()
        // The URL is set in an attach callback because the fragment loads its page before open()
        // returns, so setting it afterwards would come too late. The false means only fragments
        // held directly by this manager are reported.
        main.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) {
                if (f is EconomicCalFragment) f.calendarUrl = web.base + "/calendar#%7B%22colorTheme%22%3A%22light%22%7D"
            }
        }, false)
        val calendar = open(main, 7) as EconomicCalFragment
        assertEquals(main.getString(R.string.economic_calendar), main.window.decorView.text(R.id.toolbar_title))
        // The WebView loaded exactly the URL that was set when the fragment was attached.
        assertEquals(calendar.calendarUrl, shadowOf(calendar.binding.webViewCalendar).lastLoadedUrl)
    }

    @Test
    fun settingsChangeWhatTheAppReadsAndSurviveARestart() {
        // Earlier tests' activities stay registered with AppCompat in this JVM: a night-mode switch would recreate them too.
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
        // A device with a fingerprint sensor (TestServers installs its key store).
        Shadow.extract<ShadowBiometricManager>(ATraderApp.appContext.getSystemService(android.hardware.biometrics.BiometricManager::class.java)).apply {
            // With authentication possible and the strong authenticator type set, ticking the
            // biometric box opens a prompt instead of being refused.
            setCanAuthenticate(true); setAuthenticatorType(BIOMETRIC_STRONG)
        }
        var main = TestServers.loginAsDemo()
        // Sound is on before any settings change, so the login has already played a tone.
        assertTrue(ShadowToneGenerator.getPlayedTones().isNotEmpty())
        var settings = open(main, 10).requireView()
        // Position 1 is saved as 250 ms, which is read back through AppManager and the spinner
        // after the second login.
        settings.findViewById<Spinner>(R.id.sp_update_frequency)!!.setSelection(1)
        settings.findViewById<EditText>(R.id.et_one_click_amount)!!.setText("2.5")
        settings.findViewById<View>(R.id.chb_sound)!!.performClick()
        settings.findViewById<View>(R.id.chb_always_on)!!.performClick()
        // Ticking biometric brings up a prompt, and after the next login the box still reads as
        // ticked.
        settings.findViewById<View>(R.id.chb_biometric)!!.performClick()
        idle()
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        // After the click, the always-on box ends up unticked and the window has no keep-screen-on
        // flag; both stay that way after the next login.
        assertEquals(0, main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Ticking the theme box switches AppCompat's default night mode, which is why the
        // registered delegates were cleared first.
        settings.findViewById<View>(R.id.chb_theme)!!.performClick()
        idle()

        // Clears the recorded tones so that the next login's silence can be checked.
        ShadowToneGenerator.reset()
        // A fresh login reads back everything saved above.
        main = TestServers.loginAsDemo()
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(0, main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        assertEquals(250, AppManager.sharedInstance().getUpdateFrequency())
        // The amount is stored as a Double. The default of 1.0 is returned only if nothing was
        // saved, and the 0.0 delta demands an exact 2.5.
        assertEquals(2.5, ATraderApp.prefs.pull("oneClickDefaultAmount", 1.0), 0.0)
        settings = open(main, 10).requireView()
        assertEquals("250ms", settings.findViewById<Spinner>(R.id.sp_update_frequency)!!.selectedItem)
        assertEquals("2.5", settings.text(R.id.et_one_click_amount))
        for (box in listOf(R.id.chb_sound, R.id.chb_theme, R.id.chb_biometric)) assertTrue(settings.findViewById<CheckBox>(box)!!.isChecked)
        assertFalse(settings.findViewById<CheckBox>(R.id.chb_always_on)!!.isChecked)
        // Position 1 of the language spinner switches the app's configuration to "ar".
        settings.findViewById<Spinner>(R.id.sp_language)!!.setSelection(1)
        idle()
        assertEquals("ar", main.resources.configuration.locale.language)

        // A restart: the process comes back in the device's language, then starts from the splash.
        Locale.setDefault(locale)
        // Puts the app context back in the device's language, so only the app's own saved choice
        // can bring "ar" back on the splash screen.
        ATraderApp.appContext.resources.run { updateConfiguration(Configuration(configuration).also { it.setLocale(locale) }, displayMetrics) }
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals("ar", splash.resources.configuration.locale.language)
        main = TestServers.loginAsDemo()
        open(main, 8)
        // In the Arabic layout the provider row's text sits to the right. The mask drops the
        // vertical bits of the gravity before comparing.
        assertEquals(Gravity.RIGHT, main.findViewById<TextView>(R.id.tv_fx_street)!!.gravity and Gravity.HORIZONTAL_GRAVITY_MASK)
    }

    @Test
    fun changePasswordChecksTheFieldsThenChangesItOnTheServer() {
        val main = TestServers.loginAsDemo()
        open(main, 10).requireView().findViewById<View>(R.id.btn_change_password)!!.performClick()
        val screen = Robolectric.buildActivity(ChangePasswordActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Fills the three fields, taps the button and waits until the latest toast is the expected
        // one. The wait polls because the server's answer arrives later.
        fun submit(current: String, new: String, confirm: String, toast: String) {
            screen.findViewById<EditText>(R.id.et_current_password)!!.setText(current)
            screen.findViewById<EditText>(R.id.et_new_password)!!.setText(new)
            screen.findViewById<EditText>(R.id.et_confirm_password)!!.setText(confirm)
            screen.findViewById<View>(R.id.btn_change_password)!!.performClick()
            TestServers.waitFor("\"$toast\"") { ShadowToast.getTextOfLatestToast() == toast }
        }
        // The first four submissions fail the screen's own checks in order: empty current
        // password, empty new password, empty confirmation, and a confirmation that does not
        // match.
        submit("", "n1", "n1", screen.getString(R.string.error_current_password))
        submit("demo123", "", "n1", screen.getString(R.string.error_new_password))
        submit("demo123", "n1", "", screen.getString(R.string.error_confirm_password))
        submit("demo123", "n1", "n2", screen.getString(R.string.error_confirm_does_not_match))
        // This one passes the local checks, but the broker refuses the current password and its
        // message is toasted.
        submit("wrong", "n1", "n1", "Current password is wrong")
        assertFalse(screen.isFinishing)
        // This is the broker's own login record, so the test can see the password change on the
        // server side.
        val demo = TestServers.broker.market.logins.first { it.userName == "demo" }
        // The finally block restores demo123, so later tests can still log in as demo even if an
        // assertion here fails.
        try {
            submit("demo123", "demo456", "demo456", screen.getString(R.string.password_change_successfully))
            assertTrue(screen.isFinishing)
            assertEquals("demo456", demo.password)
        } finally {
            // The update is made while holding the market's lock, the same lock the tests hold for
            // every other edit to market state.
            synchronized(TestServers.broker.market) { demo.password = "demo123" }
        }
    }

    @Test
    fun aboutShowsTheServersContactsAndEachLinkOpensItsIntent() {
        val main = TestServers.loginAsDemo()
        // The current server's contact fields are changed before About opens, and the screen reads
        // them when it builds.
        ServersRepository.getInstance().getServerByName(AppManager.sharedInstance().currentServerName).apply {
            companyWebSite = "www.demo-broker.test"; companyPhone = "+15550100"; companyFacebook = "https://facebook.test/demo"
        }
        val about = open(main, 11).requireView()
        assertEquals("Demo Broker", about.text(R.id.tv_title))
        assertEquals(listOf("www.demo-broker.test", "support@example.com", "+15550100"), listOf(R.id.tv_website, R.id.tv_mail, R.id.tv_phone).map { about.text(it) })
        assertEquals(main.getString(R.string.version_format, "1.0"), about.text(R.id.tv_version))
        assertEquals(main.getString(R.string.build_format, "1"), about.text(R.id.tv_build))
        // Only a Facebook link is set, so its icon alone is visible and the other social icons are
        // gone.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE),
            listOf(R.id.img_facebook, R.id.img_linkedin, R.id.img_twitter, R.id.img_whatsapp, R.id.img_youtube).map { about.findViewById<View>(it)!!.visibility })
        // Clicks the view, then returns the intent that click started.
        fun tap(id: Int): Intent = about.findViewById<View>(id)!!.performClick().let { shadowOf(main).nextStartedActivity }
        assertEquals("http://www.demo-broker.test", tap(R.id.tv_website).dataString)
        // The phone opens the dialer with a tel: URI and does not place a call.
        assertEquals(Intent.ACTION_DIAL to "tel:+15550100", tap(R.id.tv_phone).let { it.action to it.dataString })
        assertEquals("https://facebook.test/demo", tap(R.id.img_facebook).dataString)
        // The mail tap starts a chooser, and the real send intent travels inside it as
        // EXTRA_INTENT.
        val mail = tap(R.id.tv_mail).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf("support@example.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        val share = tap(R.id.img_share).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text ends with the store link for this package with hl=en.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=com.lanredor.Chessboard&hl=en"))
    }

    @Test
    fun aboutShowsTheMailAndPhoneOfAServerWithNoWebsite() {
        val main = TestServers.loginAsDemo()
        // Only the phone is set here, so the website field shows an empty string while mail and
        // phone are still shown.
        ServersRepository.getInstance().getServerByName(AppManager.sharedInstance().currentServerName).companyPhone = "+15550100"
        val about = open(main, 11).requireView()
        assertEquals(listOf("", "support@example.com", "+15550100"), listOf(R.id.tv_website, R.id.tv_mail, R.id.tv_phone).map { about.text(it) })
    }

    @Test
    fun drawerShareOpensTheSendChooserWithTheAppLink() {
        val main = TestServers.loginAsDemo()
        // Item 12 starts the chooser straight away, so the test reads the started intent instead
        // of looking for a fragment.
        main.binding.slider.setSelection(12, true)
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "text/plain", send.action to send.type)
        // The subject is the current server's name.
        assertEquals("Demo Broker", send.getStringExtra(Intent.EXTRA_SUBJECT))
        // The text ends with a newline followed by the store link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("\nhttps://play.google.com/store/apps/details?id=com.lanredor.Chessboard&hl=en"))
    }
}
