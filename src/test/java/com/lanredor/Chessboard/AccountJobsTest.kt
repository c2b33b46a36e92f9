/*
 * Drives the app's account screens under Robolectric against the servers that TestServers runs: a
 * broker whose market records the tests read and change directly, and a Redis quote channel. Each
 * test opens real activities, types into views and clicks. Replies arrive on other threads, so
 * TestServers.waitFor holds each test until they land. Assertions then check views, preferences,
 * singletons such as AppManager, RetrofitClient and JedisClient, and the market's records. setUp
 * clears the chosen server first, so every test starts from the login screen's server lookup, and
 * helpers chain activities by taking the intent the previous one started.
 */
package com.lanredor.Chessboard

import android.app.ActivityManager
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonObject
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.JedisClient
import com.lanredor.Chessboard.data.RedisReflection
import com.lanredor.Chessboard.data.api.ApiInterface
import com.lanredor.Chessboard.data.api.RetrofitClient
import com.lanredor.Chessboard.data.repository.FSRepository
import com.lanredor.Chessboard.data.repository.UserRepository
import com.lanredor.Chessboard.utils.CryptographyManager
import com.lanredor.Chessboard.view.DisconnectTimerTask
import com.lanredor.Chessboard.view.LoginActivity
import com.lanredor.Chessboard.view.MainActivity
import com.lanredor.Chessboard.view.RegisterActivity
import com.lanredor.Chessboard.view.ServerListActivity
import com.lanredor.Chessboard.view.SplashActivity
import com.lanredor.Chessboard.view.fragment.AccountFragment
import com.lanredor.Chessboard.view.fragment.QuotesFragment
import com.lanredor.broker.Login
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import redis.clients.jedis.JedisPool
import redis.clients.jedis.JedisPoolConfig
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.UUID

/** Account jobs: start, server choice, login, registration, terms, logout, accounts, summary, return, biometrics. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * The market is read fresh on each use. Tests change it only inside synchronized(market), so
     * their changes do not interleave with requests the app is making.
     */
    private val market get() = TestServers.broker.market

    @Before
    fun setUp() {
        // Forgetting the remembered server gives every test the same starting point, and the
        // directory URL then points the server lookup at TestServers.
        TestServers.forgetServer()
        AppManager.sharedInstance().jsonServerUrl = TestServers.broker.directoryUrl
    }

    private fun openLogin(): ActivityController<LoginActivity> {
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        // The label is filled only once the server lookup completes, so a test that went on
        // earlier would act before any server was chosen.
        TestServers.waitFor("the server label") { controller.get().text(R.id.text_server).startsWith("Server: ") }
        return controller
    }

    private fun logIn(login: LoginActivity, user: String, password: String) {
        login.findViewById<EditText>(R.id.et_username)!!.setText(user)
        login.findViewById<EditText>(R.id.et_password)!!.setText(password)
        login.findViewById<View>(R.id.btn_login)!!.performClick()
    }

    /** The activity [from] opened, started; waits for it if it is still coming. */
    private fun <T : android.app.Activity> next(from: android.app.Activity, cls: Class<T>): ActivityController<T> {
        // Peeking first means the wait does not consume the intent. nextStartedActivity then takes
        // it off the queue, so the same start cannot be returned twice.
        TestServers.waitFor("${cls.simpleName} to open") { shadowOf(from).peekNextStartedActivity() != null }
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        // Building with the started intent hands its extras to the new activity, as a real start
        // would.
        return Robolectric.buildActivity(cls, intent).setup()
    }

    /**
     * The balance view stays blank until the account standing has arrived.
     */
    private fun waitForSummary(main: MainActivity) =
        TestServers.waitFor("the account summary") { main.text(R.id.tv_balance).isNotBlank() }

    /**
     * Logs in through TestServers and returns only once the summary shows the standing.
     */
    private fun loginToMain(user: String = "demo", password: String = "demo123") =
        TestServers.loginAsDemo(user, password).also { waitForSummary(it) }

    /** A verified user with one account of 10000, made on the stand-in as the broker's back office would. */
    private fun newUser(termsAccepted: Boolean = false): Login = synchronized(market) {
        // A random eight-character suffix keeps user names unique across tests that share the
        // market.
        val name = "u" + UUID.randomUUID().toString().take(8)
        market.signUp(JsonObject().apply {
            addProperty("userName", name); addProperty("password", "pw1"); addProperty("email", "$name@example.com")
            addProperty("firstName", "New"); addProperty("lastName", "User"); addProperty("deposit", 10000)
        })
        // The newest login is the one just made. verified lets it log in at once, and
        // termsAccepted decides whether the terms dialog appears.
        market.logins.last().also { it.verified = true; it.termsAccepted = termsAccepted }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun android.app.Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    /**
     * Example: 10000.0 gives "   10,000.00", padded to twelve characters with a grouping comma,
     * which is the layout the summary views are compared against.
     */
    private fun money(x: Double) = String.format(java.util.Locale.US, "%,12.2f", x)
    private fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()
    /**
     * Alert dialogs give their message through the shadow, and any other dialog falls back to the
     * standard message view.
     */
    private fun dialogMessage(): String = (ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message }
        ?: latestDialog().findViewById<TextView>(android.R.id.message)!!.text).toString()

    @Test
    fun startWithAutoLoginOpensMainAndLogsInSilently() {
        // The user id is cleared so that the check below can only pass once the silent login sets
        // it again.
        TestServers.loginAsDemo() // an earlier session of this process: its accounts and quote stream are live
        AppManager.sharedInstance().loggedInUserId = ""
        ATraderApp.prefs.push("autoLogin", true)
        ATraderApp.prefs.push("SELECTED_SERVER_URL", TestServers.broker.restUrl)
        ATraderApp.prefs.push("selectedServerName", "Demo Broker")
        ATraderApp.prefs.push("username", "demo")
        // The password is stored encrypted, the way the login screen stores a remembered one.
        ATraderApp.prefs.push("password", CryptographyManager().encryptPassword("demo123"))
        // The old token is kept to show later that a new session was made.
        val token = RetrofitClient.token
        RedisReflection.isLoggedOut = true // the silent login clears it when it is through
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val main = next(splash, MainActivity::class.java).get()
        // Both conditions must hold: the logged-out flag is cleared and the account view shows the
        // logged-in id.
        TestServers.waitFor("the silent login") { !RedisReflection.isLoggedOut && main.text(R.id.tv_account) == AppManager.sharedInstance().loggedInUserId }
        assertNotEquals(token, RetrofitClient.token)
        assertTrue(UserRepository.accounts.any { it.id == AppManager.sharedInstance().loggedInUserId })
        assertTrue(JedisClient.isSubscribed)
        assertFalse(main.isFinishing)
    }

    @Test
    fun serverListSearchesAndSelectsTheServer() {
        val loginController = openLogin()
        val login = loginController.get()
        login.findViewById<View>(R.id.text_server)!!.performClick()
        // Pausing the login screen means its later resume, as on returning from the list,
        // refreshes the server label.
        loginController.pause()
        val list = next(login, ServerListActivity::class.java).get()
        val rows = list.findViewById<RecyclerView>(R.id.rv_server_list)!!
        // The list fills asynchronously, and one server is expected.
        TestServers.waitFor("the server list") { rows.adapter!!.itemCount == 1 }
        list.findViewById<EditText>(R.id.server_search)!!.setText("nowhere")
        // Search filters as the text changes, so no wait is needed here.
        assertEquals(0, rows.adapter!!.itemCount)
        list.findViewById<EditText>(R.id.server_search)!!.setText("demo")
        assertEquals(1, rows.adapter!!.itemCount)
        // Measuring and laying out creates the child views that the assertions and the click need.
        rows.measure(0, 0); rows.layout(0, 0, 1000, 1000)
        assertEquals("Demo Broker", rows.getChildAt(0).text(R.id.tv_server_name))
        rows.getChildAt(0).performClick()
        assertTrue(list.isFinishing)
        loginController.resume()
        assertEquals("Server: Demo Broker", login.text(R.id.text_server))
        assertEquals(TestServers.broker.restUrl, ATraderApp.prefs.pull("SERVER_URLS", ""))
        // Choosing the server also points the quote channel at the local Redis port.
        assertEquals("127.0.0.1:${TestServers.redisPort}", JedisClient.redisUrl)
    }

    @Test
    fun goodCredentialsOpenMainWithTheAccountLoaded() {
        val main = loginToMain()
        // The app's account ids are strings while the market's are numbers, hence toString.
        val demoAccounts = market.logins.first { it.userName == "demo" }.accounts.map { it.id.toString() }
        assertEquals(demoAccounts.sorted(), UserRepository.accounts.map { it.id }.sorted())
        assertTrue(AppManager.sharedInstance().loggedInUserId in demoAccounts)
        // Login selects one of the user's accounts and loads its standing.
        assertEquals(AppManager.sharedInstance().loggedInUserId, FSRepository.mFs.accountId.toString())
    }

    @Test
    fun loginRefusesEmptyFieldsAndAWrongPassword() {
        val login = openLogin().get()
        logIn(login, "", "demo123")
        // Empty fields are caught before any request and reported with a toast.
        assertEquals(login.getString(R.string.empty_username_warning), ShadowToast.getTextOfLatestToast())
        logIn(login, "demo", "")
        assertEquals(login.getString(R.string.empty_password_warning), ShadowToast.getTextOfLatestToast())
        // A wrong password comes back from the server as an alert dialog, and no activity starts.
        logIn(login, "demo", "wrong")
        TestServers.waitFor("the error dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Wrong user name or password", dialogMessage())
        assertEquals(null, shadowOf(login).peekNextStartedActivity())

        // Replies that are not the broker's JSON: a gateway's page, a text with "message" in it, an
        // empty body, and a failure with no message.
        val failed = login.getString(R.string.request_error_msg)
        // This remembers the dialog showing now and waits for a different instance, so a message
        // left over from the previous case cannot pass the check.
        fun refusedWith(message: String) {
            val shown = ShadowAlertDialog.getLatestAlertDialog()
            logIn(login, "demo", "demo123")
            TestServers.waitFor("the login error") { ShadowAlertDialog.getLatestAlertDialog() !== shown }
            assertEquals(message, dialogMessage())
        }
        try {
            // An HTML body is not the broker's JSON, so the generic request error is expected.
            gateway("/login", 502, "<html><body>502 Bad Gateway</body></html>")
            refusedWith(failed)
            // A JSON body with a message field shows that message, even with status 403.
            gateway("/login", 403, """{"message": "Read the message we sent you first"}""")
            refusedWith("Read the message we sent you first")
            // In this case the login itself succeeds, and the /users request that follows fails
            // with an empty body.
            gateway("/users", 503)
            refusedWith(failed)
            // Code 0 makes the call throw an IOException that carries no message.
            gateway("/login", 0)
            refusedWith(failed)
        } finally {
            // Restores the normal API client so that later tests reach the broker directly,
            // whichever case above failed.
            RetrofitClient.apiInterface = RetrofitClient.getRetrofit().build().create(ApiInterface::class.java)
        }
    }

    /**
     * The request whose path ends in [path] gets [code] and [body] from a gateway in front of the
     * broker, or, with code 0, fails with no message; the rest reach the broker.
     */
    private fun gateway(path: String, code: Int, body: String = "") {
        // The client is built on the same base URL with the usual Gson converter, and it replaces
        // RetrofitClient.apiInterface for every request that follows.
        RetrofitClient.apiInterface = Retrofit.Builder().baseUrl(AppManager.sharedInstance().baseUrl)
            .client(OkHttpClient.Builder().addInterceptor { chain ->
                val request = chain.request().newBuilder().header("Authorization", "Bearer ${RetrofitClient.token}").build()
                // The bearer token is read as each request is made, so a token obtained by login
                // goes on later requests. There are three outcomes: other paths proceed unchanged,
                // code 0 throws, and any other code yields a response built here that never
                // reaches the network, its body labelled text/html even when it holds JSON.
                when {
                    !request.url.encodedPath.endsWith(path) -> chain.proceed(request)
                    code == 0 -> throw java.io.IOException()
                    else -> okhttp3.Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(code).message("")
                        .body(body.toResponseBody("text/html".toMediaType())).build()
                }
            }.build())
            .addConverterFactory(GsonConverterFactory.create()).build().create(ApiInterface::class.java)
    }

    @Test
    fun theRememberedPasswordIsKeptEncryptedAndFillsTheLoginScreen() {
        loginToMain()
        // After a normal login the password is stored, but not as plain text.
        val stored = ATraderApp.prefs.pull("password", "")
        assertTrue(stored.isNotEmpty())
        assertFalse(stored.contains("demo123"))
        ATraderApp.prefs.push("autoLogin", true)
        // With autoLogin on, the login screen decrypts the remembered password into its field.
        ATraderApp.prefs.push("isBiometricEnabled", false) // remembered without biometrics
        val login = openLogin().get()
        assertEquals("demo123", login.findViewById<EditText>(R.id.et_password)!!.text.toString())
        // Switching autoLogin off keeps the flag from carrying into later tests.
        ATraderApp.prefs.push("autoLogin", false)
    }

    @Test
    fun registerThenVerifyTheEmailWithAResentToken() {
        val loginController = openLogin()
        val login = loginController.get()
        login.findViewById<View>(R.id.register_btn)!!.performClick()
        val register = next(login, RegisterActivity::class.java).get()
        val name = "r" + UUID.randomUUID().toString().take(8)
        mapOf(R.id.et_first_name to "Rita", R.id.et_last_name to "Reg", R.id.et_email to "$name@example.com",
            R.id.et_username to name, R.id.et_phone to "555123", R.id.et_password to "secret1")
            .forEach { (id, value) -> register.findViewById<EditText>(id)!!.setText(value) }
        register.findViewById<View>(R.id.btn_register)!!.performClick()
        // Registration closes its screen only after the sign-up reply arrives.
        TestServers.waitFor("the sign-up") { register.isFinishing }
        val user = market.logins.first { it.userName == name }
        assertFalse(user.verified)
        // The new user is unverified and has one account with a balance of 10000.
        assertEquals(10000.0, user.accounts.single().balance, 0.0)

        // Logging in before verifying offers the verification dialog.
        logIn(login, name, "secret1")
        // Logging in while unverified brings an error dialog whose positive button opens the
        // verification dialog.
        TestServers.waitFor("the login error") { ShadowAlertDialog.getLatestAlertDialog() != null }
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets that dialog show before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val verify = latestDialog()
        verify.findViewById<EditText>(R.id.et_email)!!.setText(user.email)
        val firstToken = user.verifyToken
        verify.findViewById<View>(R.id.btn_resend)!!.performClick()
        // Resending must issue a new token, and the field is then filled with that token.
        TestServers.waitFor("a new token") { user.verifyToken != firstToken }
        verify.findViewById<EditText>(R.id.et_token)!!.setText(user.verifyToken)
        verify.findViewById<View>(R.id.btn_verify)!!.performClick()
        // The dialog closes once verification succeeds.
        TestServers.waitFor("the verification") { !verify.isShowing }
        assertTrue(user.verified)
        logIn(login, name, "secret1")
        // Once verified, the same credentials open MainActivity.
        next(login, MainActivity::class.java)
    }

    @Test
    fun registerRefusesAMissingRequiredField() {
        val login = openLogin().get()
        login.findViewById<View>(R.id.register_btn)!!.performClick()
        val register = next(login, RegisterActivity::class.java).get()
        // The count is taken before the attempt to show afterwards that no user was added.
        val users = market.logins.size
        register.findViewById<EditText>(R.id.et_email)!!.setText("nobody@example.com")
        register.findViewById<View>(R.id.btn_register)!!.performClick()
        // With only the email filled, the first complaint is about the full name, and the market
        // gains no login.
        assertEquals(register.getString(R.string.error_req_FullName), dialogMessage())
        assertEquals(users, market.logins.size)
    }

    private fun termsDialog(): Dialog {
        // The accept button is what tells the terms dialog apart from any other dialog.
        TestServers.waitFor("the terms dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btn_accept) != null }
        return latestDialog()
    }

    @Test
    fun termsMustBeTickedThenAcceptIsRecorded() {
        val user = newUser()
        loginToMain(user.userName, "pw1")
        val dialog = termsDialog()
        // Accepting without the box ticked only shows a toast and keeps the dialog open.
        dialog.findViewById<View>(R.id.btn_accept)!!.performClick()
        assertEquals(ATraderApp.appContext.getString(R.string.check_agree_terms), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        dialog.findViewById<CheckBox>(R.id.chb_agree)!!.isChecked = true
        dialog.findViewById<View>(R.id.btn_accept)!!.performClick()
        assertFalse(dialog.isShowing)
        // The acceptance must reach the server and be recorded on the user.
        TestServers.waitFor("the acceptance") { AppManager.sharedInstance().isTermsAccepted }
        assertTrue(user.termsAccepted)
    }

    @Test
    fun decliningTheTermsLogsOut() {
        val user = newUser()
        val main = loginToMain(user.userName, "pw1")
        // Declining returns to the login screen and records no acceptance.
        termsDialog().findViewById<View>(R.id.btn_decline)!!.performClick()
        next(main, LoginActivity::class.java)
        assertFalse(user.termsAccepted)
    }

    @Test
    fun logoutFromTheDrawerEndsTheSessionAndTheQuoteStream() {
        val main = loginToMain()
        // A separate client on the test Redis, used only to count subscribers.
        val redis = JedisPool(JedisPoolConfig(), "127.0.0.1", TestServers.redisPort, 5000, "", false)
        // Counts the clients subscribed to the messageQueue channel.
        val subscribers = { redis.resource.use { it.pubsubNumSub("messageQueue")["messageQueue"]!!.toInt() } }
        TestServers.waitFor("the quote subscription") { subscribers() > 0 }
        val token = RetrofitClient.token
        // Selecting drawer item 13 with fireOnClick true runs its click handling as a tap would.
        main.binding.slider.setSelection(13, true)
        next(main, LoginActivity::class.java)
        // Logging out must drop the subscription, as seen from Redis itself.
        TestServers.waitFor("the unsubscription") { subscribers() == 0 }
        redis.close()
        assertFalse(JedisClient.isSubscribed)
        // The old token no longer names a session on the market.
        assertTrue(runCatching { market.session(token) }.isFailure)
    }

    @Test
    fun accountsScreenListsSearchesAndSelectsAnAccount() {
        val main = loginToMain()
        // Drawer item 6 opens AccountFragment, and idling lets that fragment transaction run.
        main.binding.slider.setSelection(6, true)
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = main.supportFragmentManager.findFragmentById(R.id.container) as AccountFragment
        val rows = fragment.requireView().findViewById<RecyclerView>(R.id.rv_account)!!
        TestServers.waitFor("the two accounts") { rows.adapter!!.itemCount == 2 }
        val other = UserRepository.accounts.first { it.id != AppManager.sharedInstance().loggedInUserId }
        // Searching for the other account's id should leave exactly that one row.
        fragment.requireView().findViewById<androidx.appcompat.widget.SearchView>(R.id.search_accounts)!!.setQuery(other.id, false)
        TestServers.waitFor("the search") { rows.adapter!!.itemCount == 1 }
        rows.measure(0, 0); rows.layout(0, 0, 1000, 1000)
        rows.getChildAt(0).performClick()
        // Tapping the row loads that account's standing and stores it as the selected account, and
        // the app then returns to the quotes screen.
        TestServers.waitFor("the account's standing") { FSRepository.mFs.accountId.toString() == other.id }
        assertEquals(other.id, ATraderApp.prefs.pull("SELECTED_ACCOUNT_ID", ""))
        TestServers.waitFor("the quotes") { main.supportFragmentManager.findFragmentById(R.id.container) is QuotesFragment }

        // The drawer's profile header selects the same way.
        val header = main.binding.slider.accountHeader!!
        // Profile identifiers are indexes into UserRepository.accounts. This picks a profile whose
        // account is not the one just chosen.
        val first = header.profiles!!.first { UserRepository.accounts[it.identifier.toInt()].id != other.id }
        header.setActiveProfile(first, true)
        TestServers.waitFor("the header's account") { FSRepository.mFs.accountId.toString() != other.id }
        // Picking it restores the logged-in account's standing.
        assertEquals(AppManager.sharedInstance().loggedInUserId, FSRepository.mFs.accountId.toString())
    }

    @Test
    fun selectingAnAccountWhoseStandingFailsEndsTheProgress() {
        val main = loginToMain()
        // With the session ended, the standing request for the newly picked account fails.
        synchronized(market) { market.logout(RetrofitClient.token) } // the session ends on the server
        val header = main.binding.slider.accountHeader!!
        header.setActiveProfile(header.profiles!!.first { UserRepository.accounts[it.identifier.toInt()].id != AppManager.sharedInstance().loggedInUserId }, true)
        val progress = latestDialog()
        // A progress dialog appears at once and must close when the request fails, followed by an
        // expired-session toast.
        assertTrue(progress.isShowing)
        TestServers.waitFor("the progress to end") { !progress.isShowing }
        assertEquals("Session expired, please log in again", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun summaryShowsTheStandingAndFollowsANewPosition() {
        val user = newUser(termsAccepted = true)
        val main = loginToMain(user.userName, "pw1")
        // A fresh account of 10000 with nothing open shows that amount for balance, equity and
        // free margin, and zero for the rest.
        for (id in listOf(R.id.tv_balance, R.id.tv_equity, R.id.tv_free_margin)) assertEquals(money(10000.0), main.text(id))
        for (id in listOf(R.id.tv_used_margin, R.id.tv_credit, R.id.tv_pl)) assertEquals(money(0.0), main.text(id))
        assertEquals(money(0.0) + "%", main.text(R.id.tv_margin_level))
        assertEquals(user.accounts.single().id.toString(), main.text(R.id.tv_account))

        // A position opened elsewhere: the account event makes the app fetch the standing again.
        synchronized(market) {
            // The call is made under the market's monitor, and the amount 0.1 and price 1.085 here
            // feed the used margin checked below.
            market.newMarket(user, com.google.gson.JsonParser.parseString("""{"positions":[{"userId":${user.accounts.single().id},
                "posCurrencyId":2,"posType":1,"posAmount":0.1,"clientPrice":1.085}]}""").asJsonObject)
        }
        TestServers.waitFor("the summary to follow") { main.text(R.id.tv_used_margin) != money(0.0) }
        // The expected used margin is 0.1 × 100000 × 1.085 / 100 = 108.5, shown as "      108.50".
        assertEquals(money(0.1 * 100000 * 1.085 / 100), main.text(R.id.tv_used_margin))
        assertNotEquals(money(0.0) + "%", main.text(R.id.tv_margin_level))

        // The bottom bar on the summary's dark background, then on the light one once it is closed.
        bottomBarReads(main)
        main.findViewById<View>(R.id.iv_summary_icon)!!.performClick()
        bottomBarReads(main)
    }

    /** Each icon and label colour reads on the bar's background (3:1 at least); the selected one stands apart. */
    private fun bottomBarReads(main: MainActivity) {
        // The bar's background is read as a plain ColorDrawable.
        val bar = main.findViewById<BottomNavigationView>(R.id.bottom_nav)!!
        val background = (bar.background as ColorDrawable).color
        for (colours in listOf(bar.itemIconTintList!!, bar.itemTextColor!!)) {
            // These are the colours for a checked item and for no state, and getColorForState
            // returns 0 if a list has no match.
            val selected = colours.getColorForState(intArrayOf(android.R.attr.state_checked), 0)
            val other = colours.getColorForState(intArrayOf(), 0)
            // calculateContrast returns a ratio from 1 to 21, and 3 is the lower bound asserted
            // for every colour.
            for (colour in listOf(selected, other)) assertTrue(ColorUtils.calculateContrast(colour, background) >= 3.0)
            assertNotEquals(selected, other)
        }
    }

    @Test
    fun returningFromTheBackgroundLogsInAgainSilently() {
        val login = openLogin().get()
        logIn(login, "demo", "demo123")
        val controller = next(login, MainActivity::class.java)
        val main = controller.get()
        waitForSummary(main)
        /** Whether JedisClient tells [main] of its updates (found by taking it off, then putting it back). */
        fun hears(): Boolean {
            // The count drops only if main was registered, and main is added back only in that
            // case, so each check leaves the registration as it found it.
            val count = JedisClient.countObservers()
            JedisClient.deleteObserver(main)
            return (JedisClient.countObservers() < count).also { if (it) JedisClient.addObserver(main) }
        }
        assertTrue(hears())
        val am = main.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // With another app's activity at the top of the task list, the app counts itself as in the
        // background.
        shadowOf(am).setTasks(listOf(ActivityManager.RunningTaskInfo().apply { topActivity = ComponentName("other.app", "other.app.Home") }))
        controller.pause()
        assertTrue(main.isInBackground)
        // In the background, main is taken off JedisClient.
        assertFalse(hears())
        // The two minutes pass: the timer's task runs.
        DisconnectTimerTask(Handler(Looper.getMainLooper()), main).run()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.isLoggedOut)
        assertFalse(JedisClient.isSubscribed)
        // Waiting until Redis shows no subscriber makes the later resubscription a new one.
        TestServers.awaitUnsubscribed()
        val token = RetrofitClient.token
        // An empty task list puts the app back in the foreground for the resume.
        shadowOf(am).setTasks(emptyList())
        controller.resume()
        TestServers.waitFor("the silent login") { !main.isLoggedOut }
        // A new token shows that a fresh login took place, and main must be listening again.
        assertNotEquals(token, RetrofitClient.token)
        assertTrue(JedisClient.isSubscribed)
        assertFalse(main.isFinishing)
        assertTrue(hears())
    }

    @Test
    fun deviceTokenIsSentAfterLogin() {
        val demo = market.logins.first { it.userName == "demo" }
        // Clearing the stored device token shows that any later value came from this login.
        synchronized(market) { demo.deviceToken = "" }
        loginToMain()
        // The stored token must equal the one FirebaseMessaging hands out.
        TestServers.waitFor("the device token") { demo.deviceToken == FirebaseMessaging.getInstance().token.result }
    }

    // ---- biometrics: Robolectric has no AndroidKeyStore and its prompt hands back no CryptoObject ----

    private fun enableBiometricHost() {
        // The shadow biometric manager reports a strong biometric that can authenticate, so the
        // app offers biometrics.
        val manager = Shadow.extract<ShadowBiometricManager>(ATraderApp.appContext.getSystemService(android.hardware.biometrics.BiometricManager::class.java))
        manager.setCanAuthenticate(true)
        manager.setAuthenticatorType(BIOMETRIC_STRONG)
    }

    /** The finger on the sensor: the prompt that is showing succeeds and, as on a device, hands back its CryptoObject. */
    private fun touchSensor(activity: FragmentActivity) {
        // This waits for a prompt and then ends the shadow's session, so the shadow delivers no
        // result of its own.
        TestServers.waitFor("the biometric prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.cancelCurrentSession()
        // BiometricPrompt keeps its state in a BiometricViewModel scoped to the activity.
        // Reflection reads the CryptoObject the app passed in and builds a success result around
        // it with the non-public constructor.
        val model = ViewModelProvider(activity).get(BiometricViewModel::class.java)
        val crypto = BiometricViewModel::class.java.getDeclaredMethod("getCryptoObject").apply { isAccessible = true }.invoke(model)
        val result = BiometricPrompt.AuthenticationResult::class.java
            .getDeclaredConstructor(BiometricPrompt.CryptoObject::class.java, Int::class.java).apply { isAccessible = true }
            .newInstance(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
        // Setting the result on the model and then idling the looper delivers
        // onAuthenticationSucceeded to the app's callback.
        BiometricViewModel::class.java.getDeclaredMethod("setAuthenticationResult", BiometricPrompt.AuthenticationResult::class.java)
            .apply { isAccessible = true }.invoke(model, result)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun biometricLoginAfterTheFirstRunOffer() {
        enableBiometricHost()
        val main = loginToMain()
        // First run: the offer to use biometrics next time; Yes prompts and stores the encrypted password.
        val offer = ShadowAlertDialog.getLatestAlertDialog()
        // The offer is recognised by its message text, and its positive button starts the prompt
        // that touchSensor then answers.
        assertEquals(main.getString(R.string.biometric_confirm_content), shadowOf(offer).message)
        offer.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        touchSensor(main)
        // isBiometricEnabled must be set, and the ciphertext wrapper in biometric_prefs must not
        // contain the plain password.
        assertTrue(ATraderApp.prefs.pull("isBiometricEnabled", false))
        val stored = main.getSharedPreferences("biometric_prefs", Context.MODE_PRIVATE).getString("ciphertext_wrapper", null)
        assertNotNull(stored)
        assertFalse(stored!!.contains("demo123"))

        // Next time the login screen prompts by itself and logs in with the decrypted password.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The biometrics hint must be visible. No button is pressed before touchSensor, so the
        // prompt it answers comes from the screen itself.
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.tv_use_biometrics)!!.visibility)
        val token = RetrofitClient.token
        touchSensor(login)
        next(login, MainActivity::class.java)
        // A new token shows that the decrypted password logged in.
        assertNotEquals(token, RetrofitClient.token)
    }
}
