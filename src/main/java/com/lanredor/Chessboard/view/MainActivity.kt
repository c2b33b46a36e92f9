/*
 * Runs the main screen of the app: a navigation drawer and a bottom bar that swap fragments into
 * one container, a collapsible account summary strip under the content, and a toolbar menu whose
 * items are shown or hidden for the section in view. The field selectedPosition ties these parts
 * together: tab handling writes it, and setMenuItemsVisible reads it to pick the visible menu
 * items. onResume registers observers that refresh the summary, the account list and the mail
 * badge. onPause removes them and, when the whole app has left the foreground, arms a two-minute
 * disconnect timer. Stored preferences and the shared AppManager drive silent re-login, the
 * one-time biometric offer and a terms dialog that keeps returning until the server confirms
 * acceptance.
 */
package com.lanredor.Chessboard.view

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.view.ActionMode
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.JedisClient
import com.lanredor.Chessboard.data.RedisReflection
import com.lanredor.Chessboard.data.api.RequestCallBack
import com.lanredor.Chessboard.data.api.RetrofitClient
import com.lanredor.Chessboard.data.global.AppConfig
import com.lanredor.Chessboard.data.global.CHART_PERIOD
import com.lanredor.Chessboard.data.model.User
import com.lanredor.Chessboard.data.model.response.BaseResponse
import com.lanredor.Chessboard.data.repository.FSRepository
import com.lanredor.Chessboard.data.repository.MailRepository
import com.lanredor.Chessboard.data.repository.SymbolsRepository
import com.lanredor.Chessboard.data.repository.UserRepository
import com.lanredor.Chessboard.databinding.AccountSummaryBinding
import com.lanredor.Chessboard.databinding.ActivityMainBinding
import com.lanredor.Chessboard.databinding.DialogAcceptTermsBinding
import com.lanredor.Chessboard.utils.BiometricPromptUtils
import com.lanredor.Chessboard.utils.CryptographyManager
import com.lanredor.Chessboard.utils.NotificationService
import com.lanredor.Chessboard.utils.SoundManager
import com.lanredor.Chessboard.view.fragment.AccountFragment
import com.lanredor.Chessboard.view.fragment.DealsFragment
import com.lanredor.Chessboard.view.fragment.HistoryFragment
import com.lanredor.Chessboard.view.fragment.NetDealsFragment
import com.lanredor.Chessboard.view.fragment.NewsFragment
import com.lanredor.Chessboard.view.fragment.QuotesFragment
import com.google.android.material.snackbar.Snackbar
import com.mikepenz.materialdrawer.holder.BadgeStyle
import com.mikepenz.materialdrawer.holder.ColorHolder
import com.mikepenz.materialdrawer.holder.StringHolder
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.ProfileDrawerItem
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.descriptionText
import com.mikepenz.materialdrawer.model.interfaces.iconRes
import com.mikepenz.materialdrawer.model.interfaces.nameRes
import com.mikepenz.materialdrawer.model.interfaces.nameText
import com.mikepenz.materialdrawer.model.interfaces.selectedIconRes
import com.mikepenz.materialdrawer.util.updateItem
import com.mikepenz.materialdrawer.widget.AccountHeaderView

import java.math.BigDecimal
import java.util.Locale
import java.util.Observable
import java.util.Observer
import java.util.Timer
import java.util.TimerTask

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Serves as the click listener for the summary icon and strip, and as a java.util.Observer so
 * JedisClient can call update() while the activity is resumed. The three lambda observers further
 * down are separate Observer instances for NotificationService topics. They are kept as fields so
 * the same objects can be added in onResume and removed in onPause.
 */
class MainActivity : BaseActivity(), View.OnClickListener, Observer {

    /**
     * Set right after super.onCreate and used for every view access in this class, so no member
     * that touches views may run before onCreate has assigned it.
     */
    lateinit var binding: ActivityMainBinding
    /**
     * Points at the summary layout included inside the main layout. It comes from binding rather
     * than from its own inflate, so its views belong to the activity's view tree.
     */
    private lateinit var summaryBinding: AccountSummaryBinding

    private var drawerLayout: DrawerLayout? = null

    /**
     * Created in onCreate with the root layout as its DrawerLayout. onPostCreate syncs it,
     * onOptionsItemSelected lets it handle the home button first, and drawerLockClosed switches
     * its indicator off and on.
     */
    private lateinit var actionBarDrawerToggle: ActionBarDrawerToggle
    /**
     * Holds 0 or 1. A value of 1 means a back press has just opened the drawer, and another press
     * before the three-second reset will close the activity.
     */
    private var numberOfBackPresses = 0

    /**
     * Compact account header attached to the drawer. fillSideMenuAccountList rebuilds its
     * profiles, and onSaveInstanceState stores its state for setDrawer to restore.
     */
    private lateinit var headerView: AccountHeaderView

    /**
     * Same Menu object as mMenu, assigned in onCreateOptionsMenu. Only the chart option helpers
     * read it under this name.
     */
    private lateinit var mMenuOptions: Menu
    lateinit var mMenu: Menu
    /**
     * This item and the six below it are looked up in onCreateOptionsMenu. setMenuItemsVisible
     * treats an initialized menuEdit as the sign that all of them are set.
     */
    private lateinit var menuAdd: MenuItem
    private lateinit var menuEdit: MenuItem
    private lateinit var menuFavor: MenuItem
    private lateinit var writeMailItem: MenuItem
    private lateinit var filterItem: MenuItem
    private lateinit var sortNameItem: MenuItem
    private lateinit var sortTimeItem: MenuItem

    /**
     * Replaced with a fresh Timer by scheduleDisconnectTask each time the app goes to the
     * background, and cancelled in onResume so a pending disconnect is dropped when the user comes
     * back in time. A cancelled java.util.Timer cannot take new tasks, which is why a new one is
     * built for every schedule.
     */
    var disconTimer = Timer()

    /**
     * These fragments are created once per activity instance and reused by every tab switch. The
     * menu, filter, sort and refresh calls below therefore reach the same objects the user sees.
     * The net deals tab instead builds a new fragment each time.
     */
    val mQuotesFragment = QuotesFragment.newInstance()
    private val mTradeFragment = DealsFragment.newInstance()
    private val mHistoryFragment = HistoryFragment.newInstance()
    val mAccountFragment = AccountFragment.newInstance()
    val mNewsFragment = NewsFragment.newInstance()

    /**
     * Kept as a field, unlike the other drawer items, because updateMailBadge later changes its
     * badge and pushes it back into the drawer with updateItem.
     */
    lateinit var mailSideItem: PrimaryDrawerItem
    /**
     * Set only when onPause finds another app on top, and cleared by every onResume.
     */
    var isInBackground = false
    /**
     * Loaded in onCreate and started on both expandable summary rows whenever
     * showHideSummaryBottom runs.
     */
    private var fadeinAnim: Animation? = null

    /**
     * When true, onResume calls performLogin. A successful silent login clears it together with
     * RedisReflection.isLoggedOut.
     */
    var isLoggedOut = false

    /**
     * Holds the drawer identifier of the section on screen, or 0 after the summary tab. The bottom
     * bar sets 0, 1, 3, 4 and 5 itself. It starts at 1 to match the quotes fragment placed in
     * onCreate. It decides which menu items are visible, whether sorting refreshes deals or
     * history, and whether a mail notification is ignored.
     */
    var selectedPosition = 1

    /**
     * Read by showChartMenuOptions to tick the matching periodicity item. ONE_HOUR is the starting
     * period.
     */
    var mChartPeriod = CHART_PERIOD.ONE_HOUR

    override fun onCreate(savedInstanceState: Bundle?) {

        // Runs before super.onCreate, so whatever mode it applies is in place before the base
        // activity and its views are created.
        AppConfig.setActivityModes(this)

        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        summaryBinding = binding.summaryInclude
        setContentView(binding.root)

        fadeinAnim = AnimationUtils.loadAnimation(this, R.anim.fadein)

        val manager = AppManager.sharedInstance()
        // Stores the toolbar title view in the shared AppManager, so code holding that singleton
        // has a reference to the title.
        manager.toolBarText = binding.toolbarTitle

        // The toolbar becomes the action bar with a home button, which the drawer toggle draws as
        // the drawer icon. The default title is turned off because the layout has its own title
        // view.
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // This constructor takes a DrawerLayout, so the root of the main layout has to be one. The
        // two strings are the accessibility descriptions for opening and closing.
        actionBarDrawerToggle = ActionBarDrawerToggle(
            this,
            binding.root,
            binding.toolbar,
            R.string.material_drawer_open,
            R.string.material_drawer_close
        )

        // The drawer has to be filled before the bottom bar's listener first runs, since that
        // listener selects drawer entries. The listener first runs when selectedItemId is set
        // below.
        setDrawer(savedInstanceState)
        setBottomNav()

        // Only a fresh start places the quotes fragment here. After a recreation the fragment
        // manager restores its own fragments.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, mQuotesFragment).commit()
        }

        // Both views go to onClick, which tells them apart by view id.
        binding.ivSummaryIcon.setOnClickListener(this)
        binding.llSummary.setOnClickListener(this)


        // Setting selectedItemId goes through the listener installed by setBottomNav, so this line
        // has to come after that call.
        binding.bottomNav.selectedItemId = R.id.item_quotes

        setChartSymbol()

        // The flag is cleared before anything is shown, so the biometric offer is made at most
        // once while this preference is kept, even if the dialog is dismissed.
        if (ATraderApp.prefs.pull("isFirstRun", true)) {
            ATraderApp.prefs.push("isFirstRun", false)

            // canAuthenticate checks hardware and enrollment on the device without prompting the
            // user.
            val biometricManager = BiometricManager.from(applicationContext)
            val checkCanAuthenticate = biometricManager.canAuthenticate()
            // Every result other than BIOMETRIC_SUCCESS, such as no hardware or nothing enrolled,
            // skips the offer silently.
            when (checkCanAuthenticate) {
                BiometricManager.BIOMETRIC_SUCCESS -> {
                    showBiometricAlert()
                }
                else -> {

                }
            }

        }

        // Runs on every onCreate, including recreations, so a stored message can appear again each
        // time.
        showAfterLoginAlert()
    }

    /**
     * Builds the drawer: the account header, then thirteen entries whose identifiers 1 to 13 are
     * the values used by setSelection, the switchTo methods and selectedPosition. The
     * savedInstanceState passed in restores header and drawer state. Only a fresh start selects
     * quotes explicitly.
     */
    fun setDrawer(savedInstanceState: Bundle?) {
        // compact = true picks the compact header style. withSavedInstance restores the state that
        // onSaveInstanceState stored for the header.
        headerView = AccountHeaderView(this, compact = true).apply {
            attachToSliderView(binding.slider)
            withSavedInstance(savedInstanceState)
            onAccountHeaderListener = ProfileSelectListener(this@MainActivity)
        }

        //fill profiles
        if (UserRepository.accounts.size > 0)
            // With no accounts the header is left empty, since fillSideMenuAccountList would only
            // clear it.
            fillSideMenuAccountList()

        // Built apart from the list so the field can be updated later. updateMailBadge sets the
        // same properties again and has to keep identifier 9.
        mailSideItem = PrimaryDrawerItem().apply {
            nameRes = R.string.mails
            iconRes = R.drawable.ic_mails
            identifier = 9
            selectedIconRes = R.drawable.ic_mails_red
            isIconTinted = true
        }

        // Entries appear in the order of this call. Identifiers 1 to 12 are primary entries, and
        // 13, the log-out entry, is a secondary item with red text.
        binding.slider.apply {
            itemAdapter.add(
                PrimaryDrawerItem().apply {
                    nameRes = R.string.quotes
                    iconRes = R.drawable.ic_quotes
                    identifier = 1
                    selectedIconRes = R.drawable.ic_quotes_red
                    isIconTinted = true
                },
                PrimaryDrawerItem().apply {
                    nameRes = R.string.chart
                    iconRes = R.drawable.ic_chart
                    identifier = 2
                    selectedIconRes = R.drawable.ic_chart_red
                    isIconTinted = true
                },
                PrimaryDrawerItem().apply {
                    nameRes = R.string.deals
                    iconRes = R.drawable.ic_deals
                    identifier = 3
                    selectedIconRes = R.drawable.ic_deals_red
                    isIconTinted = true
                },
                PrimaryDrawerItem().apply {
                    nameRes = R.string.net_deals
                    iconRes = R.drawable.ic_net_deals
                    identifier = 4
                    selectedIconRes = R.drawable.ic_net_deals_red
                    isIconTinted = true
                },
                PrimaryDrawerItem().apply {
                    nameRes = R.string.history
                    iconRes = R.drawable.ic_history
                    identifier = 5
                    selectedIconRes = R.drawable.ic_history_red
                    isIconTinted = true
                },
                PrimaryDrawerItem().apply {
                    nameRes = R.string.accounts
                    iconRes = R.drawable.ic_accounts
                    identifier = 6
                    selectedIconRes = R.drawable.ic_accounts_red
                    isIconTinted = true
                },
                PrimaryDrawerItem().apply {
                    nameRes = R.string.economic_calendar
                    iconRes = R.drawable.ic_calendar
                    identifier = 7
                    selectedIconRes = R.drawable.ic_calendar_red
                    isIconTinted = true
                },
                PrimaryDrawerItem().apply {
                    nameRes = R.string.news
                    iconRes = R.drawable.ic_news
                    identifier = 8
                    selectedIconRes = R.drawable.ic_news_red
                    isIconTinted = true
                },
                mailSideItem,
                PrimaryDrawerItem().apply {
                    nameRes = R.string.settings
                    iconRes = R.drawable.ic_settings
                    identifier = 10
                    selectedIconRes = R.drawable.ic_settings_red
                    isIconTinted = true
                },
                PrimaryDrawerItem().apply {
                    nameRes = R.string.about
                    iconRes = R.drawable.ic_about
                    identifier = 11
                    selectedIconRes = R.drawable.ic_about_red
                    isIconTinted = true
                },
                PrimaryDrawerItem().apply {
                    nameRes = R.string.share
                    iconRes = R.drawable.ic_share
                    identifier = 12
                    selectedIconRes = R.drawable.ic_share_red
                    isIconTinted = true
                },
                SecondaryDrawerItem().apply {
                    nameRes = R.string.log_out
                    iconRes = R.drawable.ic_logout
                    identifier = 13
                    textColor = resources.getColorStateList(R.color.color_red_200)
                }
            )
            onDrawerItemClickListener = DrawerItemClickListener(this@MainActivity)
            // Runs after the items are added, so the restored selection refers to entries that
            // exist.
            setSavedInstance(savedInstanceState)
        }

        // Shows the unread count at start instead of waiting for the first mail notification.
        updateMailBadge(MailRepository.getUnReadMails())
        // Selects quotes without firing the click listener, since onCreate has already placed the
        // quotes fragment.
        if (savedInstanceState == null)
            binding.slider.setSelection(1, false)

    }

    /**
     * Rebuilds every profile from UserRepository.accounts, using each list index as the profile
     * identifier, and marks the one whose id equals loggedInUserId as active. With accounts [A, B]
     * and B logged in, profiles 0 and 1 are added and 1 becomes active. With no match, no profile
     * is set active here. It is called from setDrawer and whenever the accounts notification
     * fires.
     */
    fun fillSideMenuAccountList() {
        // Clearing first keeps repeated calls from adding duplicate profiles.
        headerView.clear()
        val list = UserRepository.accounts
        val nAccounts = list.size

        for (i in 0 until nAccounts) {
            val user = list[i]

            val item = ProfileDrawerItem().apply {
                // The name is the first and last name joined by a space, with " (Demo)" appended
                // for demo accounts. The description comes from accountString.
                nameText =
                    "${user.firstName} ${user.lastName}${if (user.demo) " (Demo)" else ""}"
                descriptionText = user.accountString()
                iconRes = R.drawable.ic_logo_small
                // The identifier is the position in the account list, not the user id, so it only
                // matches while that list keeps its order.
                identifier = i.toLong()
            }
            headerView.addProfile(item, i)

            // setActiveProfile gets false, so marking the active profile here does not fire the
            // header's profile listener.
            if (user.id == AppManager.sharedInstance().loggedInUserId) {
                headerView.setActiveProfile(item.identifier, false)
            }
        }
    }

    /**
     * Rewrites every property of the mail entry, then hands it back with updateItem so the drawer
     * redraws it. A count of 3 shows a white "3" on a red badge. A count of 0 or less removes both
     * the badge and its style.
     */
    private fun updateMailBadge(mails: Int) {
        if (mails > 0)
            mailSideItem.apply {
                nameRes = R.string.mails
                iconRes = R.drawable.ic_mails
                identifier = 9
                selectedIconRes = R.drawable.ic_mails_red
                isIconTinted = true
                badge = StringHolder(mails.toString())
                badgeStyle = BadgeStyle().apply {
                    textColor = ColorHolder.fromColor(Color.WHITE)
                    color = ColorHolder.fromColorRes(R.color.color_red_200)
                }
            }
        else
            mailSideItem.apply {
                nameRes = R.string.mails
                iconRes = R.drawable.ic_mails
                identifier = 9
                selectedIconRes = R.drawable.ic_mails_red
                isIconTinted = true
                badge = null
                badgeStyle = null
            }
        binding.slider.updateItem(mailSideItem)
    }

    /**
     * Each tab replaces the single container, mirrors the choice in the drawer, records it in
     * selectedPosition and then refreshes the menu. The lambda returns true for every item,
     * including those without their own branch, so the bottom bar always shows the tapped tab as
     * selected.
     */
    fun setBottomNav() {
        binding.bottomNav.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.item_summary -> {
                    // The summary tab swaps no fragment. The 0 only makes setMenuItemsVisible hide
                    // every item and the chart options.
                    selectedPosition = 0
                }
                R.id.item_deals -> {
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.container, mTradeFragment)
                        .commit()
                    // Clears every drawer highlight, then selects the entry at that adapter
                    // position so the drawer follows the bottom bar.
                    binding.slider.selectExtension.apply {
                        deselect()
                        select(3)
                    }
                    selectedPosition = 3
                }
                R.id.item_net_deals -> {
                    // Unlike the other tabs, this one builds a new fragment on every selection, so
                    // its state does not carry over between visits.
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.container, NetDealsFragment.newInstance()).commit()
                    binding.slider.selectExtension.apply {
                        deselect()
                        select(4)
                    }
                    selectedPosition = 4
                }
                R.id.item_history -> {
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.container, mHistoryFragment)
                        .commit()
                    binding.slider.selectExtension.apply {
                        deselect()
                        select(5)
                    }
                    selectedPosition = 5
                }
                R.id.item_quotes -> {
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.container, mQuotesFragment)
                        .commit()
                    binding.slider.selectExtension.apply {
                        deselect()
                        select(1)
                    }
                    selectedPosition = 1
                }

                else -> {

                    // Any other tab only selects the quotes drawer entry without firing its
                    // listener. The container and selectedPosition are left as they were.
                    binding.slider.setSelection(1, false)

                }
            }

            setMenuItemsVisible()
            return@setOnNavigationItemSelectedListener true
        }

    }

    /**
     * Passing true fires the drawer click listener, so that listener performs the switch to
     * quotes. switchToQuotes does the same through the default argument.
     */
    fun selectQuotes() {
        binding.slider.setSelection(1, true)
    }

    override fun onResume() {
        super.onResume()

        isInBackground = false

        // Stores this instance in ATraderApp.mainActivity on every resume, so the static reference
        // follows the most recently resumed instance.
        ATraderApp.mainActivity = this@MainActivity

        //subscribe getFS
        NotificationService.getInstance()
            .addObserver("com.lanredor.Chessboard.GetFS", getFSObserver)

        // Topics and observer objects here must match the ones removed in onPause exactly, or a
        // paused activity would stay registered.
        NotificationService.getInstance()
            .addObserver("com.lanredor.Chessboard.GetAccountNotifications", getAccountsObserver)

        NotificationService.getInstance()
            .addObserver("com.lanredor.Chessboard.GetAllMails", updateMailObserver)

        // Re-reads the summary, the strip state and the unread count now, covering changes made
        // while the observers were removed.
        fillAccountSummary()

        showHideSummaryBottom()
        updateMailBadge(MailRepository.getUnReadMails())

        // Registers this activity for update(), which refreshes the account summary, until
        // onPause.
        JedisClient.addObserver(this)

        // Stops a disconnect still pending from the last trip to the background. If the task has
        // already run, cancel does not undo what it did.
        disconTimer.cancel()
        // Logs in again when marked logged out or when no user id is held. performLogin either
        // opens LoginActivity or signs in silently.
        if (isLoggedOut || AppManager.sharedInstance().loggedInUserId.isEmpty()) performLogin()

        // Returns at once when there is no user id yet. After a silent login, the dialog comes
        // from the login callback instead.
        showTermsDialog()
    }

    override fun onPause() {
        super.onPause()

        // Only leaving the app, not opening another screen of it, arms the disconnect timer and
        // marks the activity as in the background.
        if (isApplicationSentToBackground(this)) {
            scheduleDisconnectTask()
            isInBackground = true
        }

        // Removes the same observer objects registered in onResume, so no summary, account or mail
        // update reaches a paused activity.
        NotificationService.getInstance()
            .removeObserver("com.lanredor.Chessboard.GetFS", getFSObserver)
        NotificationService.getInstance()
            .removeObserver("com.lanredor.Chessboard.GetAccountNotifications", getAccountsObserver)

        NotificationService.getInstance()
            .removeObserver("com.lanredor.Chessboard.GetAllMails", updateMailObserver)

        JedisClient.deleteObserver(this)
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Looks at the single most recent task and reports true when its top activity belongs to
     * another package. An empty task list counts as still in the foreground.
     */
    fun isApplicationSentToBackground(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val tasks = am.getRunningTasks(1)
        if (!tasks.isEmpty()) {
            val topActivity = tasks[0].topActivity
            if (topActivity!!.packageName != context.packageName) {
                return true
            }
        }
        return false
    }

    /**
     * Arms a one-shot task on a new Timer. The Handler is created on the calling thread, which is
     * the main thread when onPause calls this, and is passed to the task along with this activity.
     */
    fun scheduleDisconnectTask() {

        val handler = Handler()

        disconTimer = Timer()
        val timerTask = DisconnectTimerTask(handler, this)
        // 1000 * 60 * 2 is 120000 ms, so the task runs two minutes after the app went to the
        // background unless onResume cancels it first.
        disconTimer.schedule(timerTask, (1000 * 60 * 2).toLong())

    }

    /**
     * Signs back in with the saved credentials. With no username or decrypted password, or with
     * biometric login enabled, it hands over to LoginActivity. Otherwise it calls
     * UserRepository.login and handles both outcomes.
     */
    fun performLogin() {
        val username: String = ATraderApp.prefs.pull("username", "")
        val password: String = CryptographyManager().decryptPassword(ATraderApp.prefs.pull("password", ""))

        // Either value missing sends the user to the login screen, and nothing else here runs.
        if (username.isEmpty() || password.isEmpty()) {
            openActivityWithFinish(LoginActivity::class.java, true)
            return
        }

        // With biometrics on, the login screen is opened instead of using the stored password
        // here.
        if (ATraderApp.prefs.pull("isBiometricEnabled", false))
            openActivityWithFinish(LoginActivity::class.java, true)
        else
            UserRepository.login(username, password, object : RequestCallBack {
                override fun onSuccess(message: String) {
                    // On success the quotes are reloaded, the stream restarted (run() on a live
                    // subscription would end it) and both logged-out flags cleared. showTermsDialog
                    // runs last, once login has set the user id it checks.
                    mQuotesFragment.refreshSymbols()
                    if (!JedisClient.isSubscribed) JedisClient.run()
                    RedisReflection.isLoggedOut = false
                    isLoggedOut = false

                    showTermsDialog()
                }

                // A failed silent login reports the error and falls back to the login screen.
                override fun onFailure(t: Throwable) {
                    AppManager.sharedInstance().showError(t, null)
                    openActivityWithFinish(LoginActivity::class.java, true)
                }
            })
    }

    /**
     * Inflates the chart menu plus four menus chosen by the night-mode preference, then caches
     * their items. The lookups use the same ids for both variants, so each variant must define
     * add_symbol, edit, favFilter, menu_filter, write_mail, sort_name and sort_time. A missing id
     * fails the assignment to its non-null field.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        menuInflater.inflate(R.menu.menu_chart, menu)

        if (ATraderApp.prefs.pull("is_night_mode", false)) {
            menuInflater.inflate(R.menu.menu_history_filter_night, menu)
            menuInflater.inflate(R.menu.menu_quotes_night, menu)
            menuInflater.inflate(R.menu.menu_write_mail_night, menu)
            menuInflater.inflate(R.menu.menu_sort_night, menu)
        } else {
            menuInflater.inflate(R.menu.menu_history_filter, menu)
            menuInflater.inflate(R.menu.menu_quotes, menu)
            menuInflater.inflate(R.menu.menu_write_mail, menu)
            menuInflater.inflate(R.menu.menu_sort, menu)
        }
        // Fields are set only when the framework passes a menu. With null they stay uninitialized,
        // and setMenuItemsVisible returns early.
        menu?.let {
            mMenu = it

            menuAdd = mMenu.findItem(R.id.add_symbol)
            menuEdit = mMenu.findItem(R.id.edit)
            menuFavor = mMenu.findItem(R.id.favFilter)
            filterItem = mMenu.findItem(R.id.menu_filter)

            // mMenuOptions is assigned here with the other fields, so the guard in
            // setMenuItemsVisible also covers the chart helpers that read it.
            mMenuOptions = mMenu
            mQuotesFragment.setMenu(mMenu)

            writeMailItem = mMenu.findItem(R.id.write_mail)
            sortNameItem = mMenu.findItem(R.id.sort_name)
            sortTimeItem = mMenu.findItem(R.id.sort_time)
        }

        // Runs after the fields are set, applying the current section's visibility to the fresh
        // menu.
        setMenuItemsVisible()
        return true
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Called after the restored drawer state is in place, so the toggle icon matches whether
        // the drawer is open.
        actionBarDrawerToggle.syncState()
    }

    /**
     * The drawer toggle gets the first chance, so the home button opens or closes the drawer
     * before any menu id is checked. Handled ids fall through to return true at the end, and
     * unknown ids go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (actionBarDrawerToggle.onOptionsItemSelected(item))
            return true

        when (item.itemId) {
            R.id.add_symbol -> openActivity(AddSymbolActivity::class.java, null)
            R.id.checkAll -> mQuotesFragment.setCheckBoxesVal(true)
            // Both the edit and the done ids call setEditing and return at once.
            R.id.edit, R.id.done -> {
                mQuotesFragment.setEditing()
                return true
            }
            // Switches the quotes list between all symbols and the watchlist. The watchlist is a
            // "|"-separated string stored under the logged-in user id as the preference key, so
            // "EURUSD|GBPUSD" gives two symbols.
            R.id.favFilter -> {

                val isFavList = mQuotesFragment.isFavList

                val userId = AppManager.sharedInstance().loggedInUserId
                var watchList: String = ATraderApp.prefs.pull(userId, "")
                val watchedSymbols = watchList.split("|").toMutableList()

                // "".split("|") yields one empty string, not an empty list. An empty stored value
                // is therefore cleared so the check below sees no symbols.
                if (watchList == "") watchedSymbols.clear()

                // The icon is chosen from the state before setFavList is called. Leaving the
                // watchlist restores the plain favourite icon for the theme, and entering it shows
                // ic_un_favor.
                if (isFavList) {
                    if (ATraderApp.prefs.pull("is_night_mode", false))
                        menuFavor.setIcon(R.drawable.ic_favor_white)
                    else
                        menuFavor.setIcon(R.drawable.ic_favor)
                } else {
                    // An empty watchlist blocks the switch with a toast and returns before
                    // setFavList, so both the list and the icon stay as they were.
                    if (watchedSymbols.isEmpty()) {
                        Toast.makeText(
                            this,
                            "Please Add Symbols To Watchlist.",
                            Toast.LENGTH_SHORT
                        ).show()
                        return true
                    }
                    menuFavor.setIcon(R.drawable.ic_un_favor)
                }

                mQuotesFragment.setFavList()
            }
            R.id.menu_filter -> mHistoryFragment.clickFilter()

            // Stores the order, then refreshes the deals list when on deals (3) and the history
            // list otherwise. The menu then offers the opposite order, so choosing name hides
            // sort_name and shows sort_time. sort_time below mirrors this.
            R.id.sort_name -> {
                ATraderApp.prefs.push("isSortByName", true)
                if (selectedPosition == 3)
                    mTradeFragment.refreshDeals()
                else
                    mHistoryFragment.refreshHistoryList()
                sortTimeItem.isVisible = true
                sortNameItem.isVisible = false
            }

            R.id.sort_time -> {
                ATraderApp.prefs.push("isSortByName", false)
                if (selectedPosition == 3)
                    mTradeFragment.refreshDeals()
                else
                    mHistoryFragment.refreshHistoryList()
                sortTimeItem.isVisible = false
                sortNameItem.isVisible = true
            }
            R.id.uncheckAll -> mQuotesFragment.setCheckBoxesVal(false)
            // Opens the composer with an empty subject and recipient.
            R.id.write_mail -> {
                val intent = Intent(this, MailComposerActivity::class.java)
                intent.putExtra("MailSubject", "")
                intent.putExtra("MailTo", "")
                startActivity(intent)
            }

            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    /**
     * Two-step exit. A first press closes an open drawer without counting. Otherwise it opens the
     * drawer, sets the counter to 1 and shows a hint. A press while the counter is still 1 ends
     * the activity.
     */
    override fun onBackPressed() {
        if (numberOfBackPresses == 0) {
            if (binding.slider.drawerLayout!!.isDrawerOpen(GravityCompat.START)) {
                binding.slider.drawerLayout?.close()
            } else {
                binding.slider.drawerLayout?.open()
                numberOfBackPresses++

                val timer = Timer()
                val timerTask = object : TimerTask() {
                    override fun run() {
                        numberOfBackPresses = 0
                        timer.cancel()
                    }
                }

                // Resets the counter after 3000 ms on a new Timer thread, which then ends. A back
                // press after that starts over by opening the drawer.
                timer.schedule(timerTask, 3000)
                Toast.makeText(
                    ATraderApp.appContext,
                    R.string.back_pressed,
                    Toast.LENGTH_SHORT
                ).show()

            }
        } else {
            // The exit path plays the logout sound and unsubscribes JedisClient before finish, so
            // the stream stops together with the activity.
            val soundHelper = SoundManager.getInstance()!!
            soundHelper.playSound(this, "logout")
            JedisClient.unSubscribe()
            finish()
            super.onBackPressed()
        }
    }

    /**
     * Shows only the menu items that fit selectedPosition. It returns early until
     * onCreateOptionsMenu has set the menu fields, because the items cannot be changed before they
     * exist.
     */
    fun setMenuItemsVisible() {
        if (!::menuEdit.isInitialized) return
        // Cases are drawer identifiers: 1 quotes, 3 deals, 5 history, 9 mails. Any other value
        // hides every item, including 0 from the summary tab; the chart (2) shows its own menu.
        when (selectedPosition) {
            1 -> {
                if (::menuEdit.isInitialized) {
                    menuEdit.isVisible = true
                    menuAdd.isVisible = true
                    menuFavor.isVisible = true
                    writeMailItem.isVisible = false
                    sortNameItem.isVisible = false
                    sortTimeItem.isVisible = false
                    filterItem.isVisible = false
                }
            }
            // For deals and history, the sort entry offered is the order not in use. With
            // isSortByName true, sort_time is shown and sort_name hidden. Only history (5) also
            // shows the filter.
            3 -> {
                if (::menuEdit.isInitialized) {
                    menuEdit.isVisible = false
                    menuAdd.isVisible = false
                    menuFavor.isVisible = false
                    writeMailItem.isVisible = false
                    if (ATraderApp.prefs.pull("isSortByName", false)) {
                        sortNameItem.isVisible = false
                        sortTimeItem.isVisible = true
                    } else {
                        sortNameItem.isVisible = true
                        sortTimeItem.isVisible = false
                    }
                    filterItem.isVisible = false
                }
            }
            5 -> {
                if (::menuEdit.isInitialized) {
                    menuEdit.isVisible = false
                    menuAdd.isVisible = false
                    menuFavor.isVisible = false
                    writeMailItem.isVisible = false
                    filterItem.isVisible = true
                    if (ATraderApp.prefs.pull("isSortByName", false)) {
                        sortNameItem.isVisible = false
                        sortTimeItem.isVisible = true
                    } else {
                        sortNameItem.isVisible = true
                        sortTimeItem.isVisible = false
                    }
                }
            }
            // The mails section shows only the write item. The guard at the top of the method
            // already ensures the fields exist here.
            9 -> {
                writeMailItem.isVisible = true
                filterItem.isVisible = false
                sortNameItem.isVisible = false
                sortTimeItem.isVisible = false
                menuEdit.isVisible = false
                menuAdd.isVisible = false
                menuFavor.isVisible = false
            }
            else -> {
                if (::menuEdit.isInitialized) {
                    menuEdit.isVisible = false
                    menuAdd.isVisible = false
                    menuFavor.isVisible = false
                    writeMailItem.isVisible = false
                    sortNameItem.isVisible = false
                    sortTimeItem.isVisible = false
                    filterItem.isVisible = false
                }
            }
        }
        // Chart options are toggled apart from the when, through mMenuOptions, so every section
        // also hides or shows them.
        if (selectedPosition == 2) showChartMenuOptions() else hideChartMenuOptions()
    }

    /**
     * The drawer and then the header each add their own state to the bundle and return it.
     * setDrawer reads the same state back through setSavedInstance and withSavedInstance.
     */
    override fun onSaveInstanceState(_outState: Bundle) {
        var outState = _outState

        //add the values which need to be saved from the drawer to the bundle
        outState = binding.slider.saveInstanceState(outState)
        //add the values which need to be saved from the accountHeader to the bundle
        outState = headerView.saveInstanceState(outState)
        // super is called last, so the bundle it keeps already holds the drawer and header state.
        super.onSaveInstanceState(outState)
    }

    /**
     * The icon toggles whether the strip is shown. The strip itself toggles whether its extra rows
     * are expanded. Both preferences default to true, so the first icon tap stores false and hides
     * the strip. Each tap then reapplies the whole layout.
     */
    override fun onClick(view: View?) {

        when (view?.id) {
            R.id.iv_summary_icon -> {
                val isSummaryShown: Boolean = ATraderApp.prefs.pull("isSummaryShowed", true)
                ATraderApp.prefs.push("isSummaryShowed", !isSummaryShown)
                showHideSummaryBottom()
            }
            R.id.ll_summary -> {
                val isSummaryExpanded: Boolean = ATraderApp.prefs.pull("isSummaryExpanded", true)
                ATraderApp.prefs.push("isSummaryExpanded", !isSummaryExpanded)
                showHideSummaryBottom()
            }
        }

    }

    /**
     * Applies both summary preferences to the views. It reads them fresh each time, so it can be
     * called after any change, as onResume and onClick do.
     */
    private fun showHideSummaryBottom() {
        val isSummaryShown: Boolean = ATraderApp.prefs.pull("isSummaryShowed", true)
        // When shown, the strip is visible, the summary icon follows the theme and the bottom bar
        // uses the normal background. When hidden, the strip is gone, the bottom bar takes a
        // theme-specific color and the up icon offers to bring it back.
        if (isSummaryShown) {
            binding.llSummary.visibility = View.VISIBLE
            when (ATraderApp.prefs.pull("is_night_mode", false)) {
                true -> binding.ivSummaryIcon.setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.ic_summary_dark
                    )
                )
                else -> binding.ivSummaryIcon.setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.ic_summary_light
                    )
                )
            }
            binding.bottomNav.setBackgroundColor(getColor(R.color.color_background))
        } else {
            binding.llSummary.visibility = View.GONE
            when (ATraderApp.prefs.pull("is_night_mode", false)) {
                true -> binding.bottomNav.setBackgroundColor(getColor(R.color.light_black))
                else -> binding.bottomNav.setBackgroundColor(getColor(R.color.light_bg_color))
            }

            binding.ivSummaryIcon.setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.ic_summary_up_trans)
            )
        }

        // Expansion is applied apart from visibility, so the second and third rows keep their
        // state while the strip is hidden. When collapsing, the fade is started before the rows
        // are set to GONE.
        val isSummaryExpanded: Boolean = ATraderApp.prefs.pull("isSummaryExpanded", true)
        if (isSummaryExpanded) {
            summaryBinding.layoutSummary2.visibility = View.VISIBLE
            summaryBinding.layoutSummary3.visibility = View.VISIBLE
            summaryBinding.layoutSummary2.startAnimation(fadeinAnim)
            summaryBinding.layoutSummary3.startAnimation(fadeinAnim)
        } else {
            summaryBinding.layoutSummary2.startAnimation(fadeinAnim)
            summaryBinding.layoutSummary3.startAnimation(fadeinAnim)
            summaryBinding.layoutSummary2.visibility = View.GONE
            summaryBinding.layoutSummary3.visibility = View.GONE
        }
    }

    /**
     * Picks a default chart symbol only when none is stored. Every checked symbol with
     * currencyTypeId 1 is written in turn, so the last such symbol in the list is kept: with
     * checked matches A then B, B is stored. With no match, the preference stays empty and the
     * next call tries again.
     */
    fun setChartSymbol() {
        if (ATraderApp.prefs.pull("chart_symbol", "").isEmpty()) {
            val symbols = SymbolsRepository.symbolsList

            for (symbol in symbols) {
                if (symbol.currencyTypeId == 1 && symbol.isChecked) {
                    ATraderApp.prefs.push("chart_symbol", symbol.name)
                }
            }
        }
    }

    /**
     * Fills the summary from FSRepository.mFs. An accountId of 0 skips the whole update, and every
     * field keeps its previous text.
     */
    fun fillAccountSummary() {
        if (FSRepository.mFs.accountId != 0) {
            // "%,12.2f" with Locale.US groups thousands with commas, keeps two decimals and
            // right-aligns in 12 characters. 1234.5 becomes "    1,234.50", and 1234567.891 fills
            // the width exactly as "1,234,567.89". With a BigDecimal argument the formatter rounds
            // half up.
            summaryBinding.tvUsedMargin.text = String
                .format(
                    Locale.US,
                    "%,12.2f",
                    BigDecimal(FSRepository.mFs.usedMargin)
                )
            summaryBinding.tvBalance.text = String
                .format(
                    Locale.US,
                    "%,12.2f",
                    BigDecimal(FSRepository.mFs.balance)
                )
            summaryBinding.tvPl.text = String
                .format(
                    Locale.US,
                    "%,12.2f",
                    BigDecimal(FSRepository.mFs.totalPL)
                )
            summaryBinding.tvFreeMargin.text = String
                .format(
                    Locale.US,
                    "%,12.2f",
                    BigDecimal(FSRepository.mFs.freeMargin)
                )
            summaryBinding.tvEquity.text = String
                .format(
                    Locale.US,
                    "%,12.2f",
                    BigDecimal(FSRepository.mFs.equity)
                )

            // The margin level uses the same format with "%" appended, so 250 shows as "
            // 250.00%".
            summaryBinding.tvMarginLevel.text = String
                .format(
                    Locale.US,
                    "%,12.2f",
                    BigDecimal(FSRepository.mFs.marginLevel)
                )
                .plus("%")

            // Below 100 all summary values turn red, and from 100 up they turn blue: 99.99 is red,
            // 100.0 is blue.
            when {
                FSRepository.mFs.marginLevel < 100.0 -> setMarginColor(resources.getColor(R.color.color_red_200))
                else -> setMarginColor(resources.getColor(R.color.color_blue_200))
            }

            summaryBinding.tvCredit.text = String
                .format(
                    Locale.US,
                    "%,12.2f",
                    BigDecimal(FSRepository.mFs.credit)
                )

            // Without a logged-in user id, the account shown is the entry in mUserList whose
            // accountId equals the stored SELECTED_ACCOUNT_ID, or an empty string when none
            // matches. Otherwise the account id comes from the financial data itself.
            val accountId =
                if (AppManager.sharedInstance().loggedInUserId == null) {
                    val users = UserRepository.mUserList.value!!
                    var selectedAccountId = ""
                    for (user in users) {
                        if (user.accountId == ATraderApp.prefs.pull("SELECTED_ACCOUNT_ID", ""))
                            selectedAccountId = user.accountId
                    }
                    selectedAccountId
                } else {
                    FSRepository.mFs.accountId.toString()
                }

            summaryBinding.tvAccount.text = accountId
        }
    }

    /**
     * Shows the progress bar and plays the logout sound, then asks UserRepository to log out. In
     * both outcomes the progress bar is hidden and LoginActivity is opened. A non-empty success
     * message first appears in a dialog titled with the current server name, and a failure is
     * first reported through showError.
     */
    fun logOut() {
        binding.progressBar.visibility = View.VISIBLE
        val soundHelper = SoundManager.getInstance()!!
        soundHelper.playSound(this@MainActivity, "logout")

        UserRepository.logout(object : RequestCallBack {
            override fun onSuccess(message: String) {
                binding.progressBar.visibility = View.GONE
                if (message.isNotEmpty()) {
                    val dialog = commonOkDialog(
                        AppManager.sharedInstance()
                            .currentServerName, message,
                        null)
                    dialog!!.show()
                }
                openActivityWithFinish(LoginActivity::class.java, true)
            }

            override fun onFailure(t: Throwable) {
                binding.progressBar.visibility = View.GONE
                AppManager.sharedInstance()
                    .showError(t, null)

                openActivityWithFinish(LoginActivity::class.java, true)
            }
        })
    }

    /**
     * Gives one color to all eight summary values, including the account number.
     */
    private fun setMarginColor(color: Int) {
        summaryBinding.tvBalance.setTextColor(color)
        summaryBinding.tvFreeMargin.setTextColor(color)
        summaryBinding.tvPl.setTextColor(color)
        summaryBinding.tvEquity.setTextColor(color)
        summaryBinding.tvUsedMargin.setTextColor(color)
        summaryBinding.tvMarginLevel.setTextColor(color)
        summaryBinding.tvCredit.setTextColor(color)
        summaryBinding.tvAccount.setTextColor(color)
    }

    /**
     * In night mode this loads ic_add and tints a wrapped copy white. In day mode it does nothing.
     */
    private fun setMenuColors() {
        when (ATraderApp.prefs.pull("is_night_mode", false)) {
            true -> {
                val drawable = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_add,
                    null
                )
                val wrappedDrawable = DrawableCompat.wrap(drawable!!)
                DrawableCompat.setTint(wrappedDrawable, Color.WHITE)
            }
            else -> {}
        }

    }

    /**
     * Each lambda is a field so onResume and onPause add and remove the identical instance. This
     * one reloads the summary whenever the financial-standing topic fires.
     */
    private val getFSObserver = Observer { o, arg ->
        fillAccountSummary()
    }

    /**
     * Rebuilds the drawer's account header whenever the accounts topic fires.
     */
    private val getAccountsObserver = Observer { o, arg ->
        fillSideMenuAccountList()
    }

    /**
     * While the mail section is on screen, it returns at once and leaves the badge unchanged.
     * Otherwise it offers a snackbar that jumps to mails, but only if MailRepository reports a new
     * mail, and then updates the badge from the unread count.
     */
    private val updateMailObserver = Observer { o, arg ->
        if (selectedPosition == 9) return@Observer

        // The notification argument is inserted into the localized message through its toString.
        val str = ATraderApp.appContext.getString(R.string.new_mail_notification, arg.toString())

        if (MailRepository.isNewMail()) {
            showSnackBarWithAction(str, "switch_to_mail")
        }

        updateMailBadge(MailRepository.getUnReadMails())

    }

    /**
     * Ignores both arguments and reloads the whole summary, so the result is the same whatever
     * change triggered it.
     */
    override fun update(o: Observable?, arg: Any?) {
        fillAccountSummary()
    }

    /**
     * A non-empty action gives the snackbar the localized check label, and tapping it runs the
     * matching switch. An action not listed here gets the label but does nothing. An empty action
     * leaves the label empty, and Snackbar shows no action button for empty text.
     */
    fun showSnackBarWithAction(text: String?, action: String) {
        val snackAction = if (action != "")
            ATraderApp.appContext.getString(R.string.snack_check)
        else ""

        // Snackbar.make throws IllegalArgumentException when it finds no suitable parent view. The
        // catch below prints the trace and shows nothing in that case.
        try {
            getVisibleFragment()
            val snackbar = Snackbar.make(binding.root, text.toString(), Snackbar.LENGTH_LONG)
                .setAction(
                    snackAction
                ) {
                    when (action) {
                        "switch_to_trade" -> {
                            switchToTradeTab()
                        }
                        "switch_to_history" -> {
                            switchToHistoryTab()
                        }
                        "switch_to_mail" -> {
                            switchToMailTab()
                        }
                    }
                }
            // snackbar_text is the message view inside the Snackbar layout, and its text is set to
            // white.
            val sbView = snackbar.view
            val textView =
                sbView.findViewById<View>(R.id.snackbar_text) as TextView
            textView.setTextColor(Color.WHITE)
            snackbar.show()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    /**
     * Returns the first visible fragment in the manager's list, skipping nulls. When none is
     * visible it returns mQuotesFragment.
     */
    private fun getVisibleFragment(): Fragment {
        val fragmentManager = supportFragmentManager
        val fragments = fragmentManager.fragments
        for (fragment in fragments) {
            if (fragment != null && fragment.isVisible)
                return fragment
        }
        return mQuotesFragment
    }

    /**
     * This and the switch methods below call setSelection with its default of firing the click
     * listener, so the drawer listener performs the switch. The argument is the drawer identifier:
     * 3 deals, 5 history, 9 mails, 1 quotes.
     */
    fun switchToTradeTab() {
        binding.slider.setSelection(3)
    }

    fun switchToHistoryTab() {
        binding.slider.setSelection(5)
    }

    fun switchToMailTab() {
        binding.slider.setSelection(9)
    }

    fun switchToQuotes() {
        binding.slider.setSelection(1)
    }

    /**
     * Makes the given account current. The choice is stored in preferences and in AppManager
     * before the financial data is requested, so both stay switched even if the request fails. On
     * success the account list redraws if its adapter exists and a sound plays. On failure the
     * error is shown.
     */
    fun selectAccount(account: User) {
        ATraderApp.prefs.push("SELECTED_ACCOUNT_ID", account.id)
        AppManager.sharedInstance().loggedInUserId = account.id

        showProgressHUD()
        FSRepository.getFinancialStanding(object : RequestCallBack {
            override fun onSuccess(message: String) {
                hideProgressHUD()
                if (mAccountFragment.isAdapterInitialized)
                    mAccountFragment.mAdapter.notifyDataSetChanged()

                val soundHelper = SoundManager.getInstance()!!
                soundHelper.playSound(this@MainActivity, "selectaccount")
            }

            override fun onFailure(t: Throwable) {
                hideProgressHUD()
                AppManager.sharedInstance().showError(t, null)
            }
        })

    }

    /**
     * Returns without a logged-in user id or when terms were already accepted, so it is safe to
     * call on every resume. Otherwise it shows a dialog that only its Accept and Decline buttons
     * close.
     */
    private fun showTermsDialog() {
        if (AppManager.sharedInstance().loggedInUserId.isEmpty() || AppManager.sharedInstance().isTermsAccepted)
            return

        // The full agreement is one concatenated string literal set into the dialog's text view.
        // It is not read from resources, so its wording lives here.
        val endUserLicenseAgreement =
                "End User License Agreement - Acme Software Inc EULA, Terms and Conditions\n" +
                "            \n" +
                "            I have read the following Terms and Conditions, including Acme’s Policies.\n" +
                "            \n" +
                "            -       I understand all such terms and that these Terms and Conditions, together with all policies are an inseparable part of a binding agreement between me and Acme Software Inc (the “Agreement”).\n" +
                "            -       I am over 18 and the information provided in this application is true and correct and that I will notify Acme Software Inc of any material changes.\n" +
                "            -       Acme Software Inc may not be able to ascertain the appropriateness of any product to me, including due to lack of experience or undisclosed information.\n" +
                "            -       I have entered full, accurate and truthful details, including my residential address and identity.\n" +
                "            -       Futures, Options, Stocks and other type of scripts that my broker offers to me and other Currency trading all have large potential rewards, but they also have large potential risk. You must be aware of the risks and be willing to accept them in order to invest in these markets. Don’t trade with money you can’t afford to lose, and I’m trading with this broker and IB at my own risk.\n" +
                "            -       Before I begin carrying out transactions with Acme Trader electronic system, I understand the rules and provisions of the stock exchange offering the system, or of the financial instruments listed that you intend to trade, as well as my broker’s conditions. Online trading has inherent risks due to system responses/reaction times and access times that may vary due to market conditions, system performance and other factors, and on which I have no influence. I’m aware of these additional risks in electronic trading before I carry out investment transactions, and I’m trading with Acme Trader at my own risk.\n" +
                "            -       Acme Software Inc may at any time without limitation amend any of the terms set out in this agreement by posting such information on our website.\n" +
                "            \n" +
                "            This End User License Agreement (“EULA”) is an agreement between you the end user (“You” or “User” interchangeably) and Acme Software Inc, an FZE corporation incorporated in JORDAN, its subsidiaries and affiliates (“Licensor”).  This EULA governs your use of Acme Trading Platform and all related software, Acme Trading Add-Ons, Application Programming Interfaces (“API”), programs, documentation, and updates and upgrades that replace or supplement the Software and are not distributed with a separate license (together the “Software”). This Software is licensed to you free of charge. You do not own this Software. By installing or using the Software, you consent to be bound by this EULA. IF YOU DO NOT AGREE TO EACH AND EVERY TERM OF THIS EULA, THEN YOU MAY NOT INSTALL OR USE THE SOFTWARE OR IF IT HAS ALREADY BEEN INSTALLED THEN YOU MUST DELETE THE SOFTWARE FROM YOUR COMPUTER AND/OR OTHER DEVICE(S).\n" +
                "             \n" +
                "            The following terms and conditions govern all access to and use of the Software. By installing and/or using the Software you accept without limitations or alterations, each and every term and condition contained herein. THIS AGREEMENT IS A BINDING CONTRACT AND INCLUDES TERMS THAT MIGHT LIMIT YOUR LEGAL RIGHTS AND LICENSOR’S LIABILITY TO YOU. CONSULT YOUR ATTORNEY BEFORE AGREEING IF YOU DO NOT UNDERSTAND ANY OF THE TERMS HERE.\n" +
                "             \n" +
                "            1. GRANT OF LICENSE\n" +
                "             \n" +
                "            1.1 Subject to Your acceptance and ongoing compliance with the terms of this EULA, Licensor grants you a limited non-exclusive, non-transferable and revocable right and license to install and use a copy of Acme Trading Platform in multiple computers and/or supported devices. This license is restricted to your personal non-commercial use or if User is a corporate entity for the use of its employees in the course of each individual's employment.  This license permits you to make one copy of Software for backup or archival purposes only. Any copying and/or redistribution or alternatively facilitating in redistribution of the Software is strictly prohibited without the prior express written consent by Licensor. You are acquiring no right to use, and shall not use, without Licensor's prior written consent, the terms or existence of this EULA, the names, characters, artwork, designs, trade names, copyrighted materials, trademarks or service marks of Acme Software Inc, its affiliates, agents, vendors and licensors. Software is provided in object code form only.\n" +
                "             \n" +
                "            2. SCOPE OF LICENSE & LIMITATIONS\n" +
                "             \n" +
                "            2.1  You shall not (a) use, copy, merge, make derivative works of or transfer copies of the Software, except as specifically authorized in this EULA; (b) use the backup or archival copy of the Software (or permit any third party to use such copy) for any purpose other than to replace the original copy in the event that it is destroyed or becomes defective; (c) rent, lease, sublicense, distribute, transfer, copy, modify or timeshare the Software or any of your rights under this EULA, except as expressly authorized in this EULA; (d) provide unauthorized third parties with access to or use of the Software; (e) reverse engineer, disassemble, decompile or otherwise attempt to access the source code of the Software, except and only to the extent that such activity is expressly permitted by applicable law; or (f) use the Software after any termination or cancellation of this license granted in Grant of License Section set herein.\n" +
                "             \n" +
                "            2.2 The Software is not intended for distribution to, or use by, any person in any country or jurisdiction where such distribution or use would be contrary to local law or regulation. It is your responsibility to ascertain the terms of the EULA and comply with any local law or regulation to which you are subject. You shall not use or permit anyone to use the Software for any unlawful or unauthorized purpose.\n" +
                "             \n" +
                "            2.3 Nothing in this EULA shall provide You with any proprietary rights in the Software or any information provided in the Software including but not limited to any promotional material.\n" +
                "             \n" +
                "            3. THIRD PARTIES\n" +
                "             \n" +
                "            3.1 The Software may provide you with the ability to access a variety of information, market data feeds, FIX/DDE supporting data feeds, materials, trading strategies, trading recommendations or any other content or offer for any type of services from third parties (\"Third-Party Content\"), including plugins within the Software created by independent third parties (“Software Plug-Ins”) and various sets of programming instructions and standards that allow access to a web-based software application or Application Programming Interface (“API”) tailored to the customized trading needs of Brokers and/or Users and are designed specifically for the Software by licensed Vendors in Licensor’s ISV network (“Software Compatible API”) and through links to other websites and forums on which users or other third parties, themselves, may post Third-Party Content. Whenever you access Third Party Content and/or Software Plug-Ins and/or Software Compatible API, YOU PROCEED AT YOUR OWN RISK. You understand and agree that such third parties are solely responsible for any such Third Party Content and/or Software Plug-Ins and/or Software Compatible API and you further agree that Licensor is not, and will not be, liable for any such Third Party Content and/or Software Plug-Ins and/or Software Compatible API and/or other material posted and/or otherwise provided by third parties. You further acknowledge that Licensor does not control the third parties who provide Third-Party Content, Software Plug-Ins, and Software Compatible API and Licensor does not necessarily (and is not obligated to) review or screen any Third-Party Content, Software Plug-Ins, and Software Compatible API either before or after it becomes available through the Software, and cannot and does not guarantee, attest to, verify, or otherwise warrant that any Third-Party Content Software Plug-Ins, and Software Compatible API is or will be accurate; free from errors, defects or harmful elements; consistent with what it purports to be; appropriate to fit your needs; or otherwise safe or non-objectionable. You agree that Licensor shall not be held liable for any trading activities or other activities that occur on any website you access through Third Party Content, Software Plug-Ins or Software Compatible API. Licensor allows these Third-Party Content, Software Plug-Ins or Software Compatible API as a convenience, and does not endorse and hereby disclaim liability from any and all content or services offered by these Third-Party Content, Software Plug-Ins or Software Compatible API.\n" +
                "             \n" +
                "            3.2 User hereby acknowledges and agrees that the Software may incorporate into, and may incorporate itself, software and other technology owned and controlled by third parties. The Software will only incorporate such third-party software or technology for the purpose of (a) adding new or additional functionality or (b) improving the technical performance of the Software. Any such third-party software or technology that is incorporated in the Software falls under the scope of this EULA. Any and all other third-party software or technology that may be distributed together with Software will be subject to you explicitly accepting a license agreement with that third party. User acknowledges and agrees that he/she will not enter into a contractual relationship with Licensor regarding such third-party software or technology and User will look solely to the applicable third party and not to Licensor to enforce any rights.\n" +
                "             \n" +
                "            3.3 Licensor shall not be responsible to provide any support to any Software Plug-Ins or Software Compatible API.\n" +
                "             \n" +
                "            4. ACKNOWLEDGEMENT OF RISK BY USER\n" +
                "             \n" +
                "            4.1 Risk Warning! User hereby affirms that he/she understands that trading in financial instruments carries a substantial level of risk and may result in a loss of all invested capital. It may be not suitable for all investors; please ensure that you understand your investment objectives, level of experience, risk appetite and, IF NECESSARY, SEEK ADVICE FROM AN INDEPENDENT AND PROFESSIONAL FINANCIAL ADVISOR.\n" +
                "             \n" +
                "            4.2 User hereby affirms that he/she has investigated and understands the risk of loss associated with online trading in financial instruments. Risk of loss includes but is not limited to: (a) loss of computer connection to the internet, (b) computer hardware or software failure of any kind, (c) poor performance of any trading strategies, systems, trade plans, Software Plug-Ins, Software Compatible API or other components, (d) trade execution failures, (e) the Software's inability or failure to place protective broker stops on any position, (f) Broker disconnections, (g) failure of the Software or system to reconnect to a broker (g) errors or omissions in the Software, (h) inability of User to properly configure and use the Software for any purpose, (i) Acts of God, and (j) any other circumstance or failures not listed above that result in one or more losses. User hereby affirms that nothing in the Software or Software Plugins or Software Compatible API can reduce or remove any risk of loss mentioned herein.\n" +
                "             \n" +
                "            4.3 In certain cases, the protections of your money transferred for purposes of trading in financial instruments, may have impact in the event of the specific firm/company going insolvent or bankrupt. The extent to which you may recover money may be governed by specific legislation or local rules. In some jurisdictions, property/money which has been specifically identifiable as your own property/money, will be appropriated in the same manner as cash for purposes of distribution in the event of a shortfall.\n" +
                "             \n" +
                "            4.4 You understand that commissions, fees and other charges may be applicable by your Broker; as defined in Section 7.1 herein, and as such these charges will affect/reduce the profit (if any), or increase the loss. Before trading in financial instruments, you should make yourself aware of all charges for which you will be liable, whether such charges are at predetermined amount or variable.\n" +
                "             \n" +
                "            4.5 You understand that the profit or loss for transactions in foreign currency-denominated contracts will be affected by the fluctuations in currency rates when there is a need to convert from the currency denomination of the contract into another currency.\n" +
                "             \n" +
                "            4.6 You understand that Licensor does not guarantee access to the Software to be available at all times, or in any given location at any specific time.\n" +
                "             \n" +
                "            4.7 All transactions effected for your account(s) are at your sole risk and you shall be solely liable under all circumstances. Licensor will not be held responsible for any delays in transmission, delivery or execution of your request(s) due to malfunctions of communications facilities or any other causes.\n" +
                "             \n" +
                "            4.8 You understand that there is the risk that the financial instruments may be or become the subject to tax and/or any other applicable due amount(s) as per legislation, which will become your responsibility to carry out.\n" +
                "             \n" +
                "            4.9 YOU SPECIFICALLY ACKNOWLEDGE THAT THE LICENSOR SHALL NOT BE LIABLE FOR ANY TRADING LOSSES ARISING OUT OR RELATED TO YOU USING OR NOT USING OF THE SOFTWARE, AND THAT THE RISK OF HARM OR DAMAGE FROM THE FOREGOING RESTS ENTIRELY WITH YOU.\n" +
                "             \n" +
                "                  5. GENERAL DISCLAIMERS\n" +
                "             \n" +
                "            5.1 Licensor does not guarantee the accuracy, timeliness, completeness or correct sequencing of the Software or any information or content included in them or provided through them, or warrant any results from your use or reliance on the Software. The Software, Software Plug-Ins, and Software Compatible API may quickly become unreliable for various reasons including, for example only, changes in market conditions or economic circumstances. Licensor is not obligated to update any information or opinions contained in any materials of a third party or any Third Party Content, Software Plug-Ins, and Software Compatible API in the Software, and Licensor may discontinue or change any offering of Licensor at any time without notice. Without derogating from the generality of the above, Licensor is not liable to any discrepancies between information posted on any website or platform (whether or not owned by Licensor) and any information extracted from your account.\n" +
                "             \n" +
                "            5.2 You agree that Licensor will not be liable in any way for the termination, interruption, delay or inaccuracy of the Software, Software Plug-Ins and Software Compatible API regardless of the reason for the same and you will not have any claims against Licensor in this respect.\n" +
                "             \n" +
                "            5.3 Licensor will not be liable in any way to you in the event of failure of or damage or destruction to your computer, data or records or any part thereof, or for delays, losses, errors or omissions resulting from the failure or mismanagement of any communications or computer equipment or software.\n" +
                "             \n" +
                "            5.4 You understand that while the Internet and the World Wide Web are generally reliable, technical problems or other conditions may delay or prevent you from accessing or using the Software. Licensor shall not be liable, and you agree not to hold or seek to hold Licensor or any of its agents liable, for any technical problems, Software failures and malfunctions, communication line failures, equipment or software failures or malfunctions, Software access issues, Software capacity issues, high Internet traffic demand, security breaches and unauthorized access, any technical problems related to services or products you receive from the broker or from other third parties, any issues with trading platforms and terminals, internet service providers, other computer, software or network related problems and defects and/or any other factors " +
                "outside of Licensor's exclusive control.\n" +
                "             \n" +
                "            5.5 Licensor does not represent, warrant or guarantee that you will be able to access or use the Software, Software Plug-Ins or the Software Compatible API at times or locations of your choosing, or that Licensor will have adequate capacity for the Software as a whole or in any geographic location. Licensor does not represent, warrant or guarantee that the Software will provide uninterrupted and error-free service and will not be liable to any down-time (whether scheduled or not).\n" +
                "             \n" +
                "            5.6 The risk of loss in trading in all financial instruments, including but not limited to, Forex, Binary Options, CFDs, and/or metals can be substantial. You should therefore carefully consider whether such trading is suitable for you in light of your financial condition. When trading on margin, you may sustain a total loss of the initial margin funds and any additional funds that you may deposit with your broker to establish or maintain a position in the market. Before deciding to trade and/or invest, you should carefully consider your objectives, level of experience, and risk appetite. The possibility exists that you could sustain a loss of some or all of your initial investment and therefore you should not trade or invest money that you cannot afford to lose.\n" +
                "             \n" +
                "            5.7 User acknowledge that certain features of the Software such as, but limited to, Acme Trader Risk Management Bridge can still carry an exposure to risk despite the fact that they were designed to reduce risk of trading and is provided to you “AS IS”, with all faults, without warranty of any kind, without performance assurances or guarantees of any kind, and YOUR USE IS AT YOUR SOLE RISK.\n" +
                "             \n" +
                "            5.8 You fully understand and agree that the financial markets are subject to numerous implicit and explicit risks, none of which Licensor can control or influence. You therefore acknowledge and agree that all trading is solely at your own risk. You should be aware of all the risks associated with trading and you should seek advice from an independent and professional financial advisor before trading. You understand that there can be no guarantee that your use of the Software or the information, strategies or recommendations as displayed on plug-ins or any other Third-Party Content, Software Plug-Ins, or Software Compatible API disseminated by or on the Software will result in profits. Further, you understand that your use of the Software or the information, strategies or recommendations as displayed on any Third-Party Content, Software Plug-Ins, or Software Compatible API disseminated by or on the Software may result in substantial losses.\n" +
                "             \n" +
                "            5.9 Licensor is not a registered broker-dealer or an investment advisor. The Software do not constitute and do not include any personal investment advice, which of necessity must be tailored to your particular means and needs. All recommendations and/or strategies provided on Third Party Content, Software Plug-Ins and Software Compatible API are publicly available and provide specific predictions based on proprietary software. The Software and any strategies and/or recommendations posted on it as Third-Party Content, Software Plug-Ins and Software Compatible API are for informational purposes only and are provided without warranty of any kind, on a strictly \"as is\" and \"as available\" basis.\n" +
                "             \n" +
                "            5.10 Licensor does not guarantee to provide any support or maintenance services of any kind. You acknowledge that you are solely responsible for your own investment, purchase or trading decisions, that the Software are only one tool amongst many that you should use in making your investment, purchase or trading decisions and that Licensor will not be responsible for any decision made or action taken based on information strategies or recommendations as displayed on Third Party Content, Software Plug-Ins or Software Compatible API provided by or disseminated through the Software. Licensor do not and cannot guarantee that adherence to using the Software will generate you profits. Licensor do not and cannot take responsibility for any losses to your accounts. You must trade and take sole responsibility to evaluate all information, strategies or recommendations as displayed Third Party Content, Software Plug-Ins and Software Compatible API provided by the Software and use them at your own risk.\n" +
                "             \n" +
                "            5.11 From time to time, acting reasonably, Licensor shall have the right to add to, modify, or remove any component or feature of the Software without liability under this EULA. Licensor, in its sole discretion, shall use reasonable endeavors to replace any component of the Software with an equivalent where it deems practicable. User shall accept such modifications as part of this EULA.\n" +
                "             \n" +
                "            6. DISCLAIMER OF WARRANTIES\n" +
                "             \n" +
                "            6.1 TO THE FULLEST EXTENT PERMISSIBLE UNDER APPLICABLE LAW, THE SOFTWARE IS PROVIDED TO YOU “AS IS,” WITH ALL FAULTS, WITHOUT WARRANTY OF ANY KIND, WITHOUT PERFORMANCE ASSURANCES OR GUARANTEES OF ANY KIND, AND YOUR USE IS AT YOUR SOLE RISK. THE ENTIRE RISK OF SATISFACTORY QUALITY AND PERFORMANCE RESIDES WITH YOU. LICENSOR DOES NOT MAKE, AND HEREBY DISCLAIM, ANY AND ALL EXPRESS, IMPLIED OR STATUTORY WARRANTIES, INCLUDING IMPLIED WARRANTIES OF CONDITION, UNINTERRUPTED USE, MERCHANTABILITY, SATISFACTORY QUALITY, FITNESS FOR A PARTICULAR PURPOSE, NONINFRINGEMENT OF THIRD PARTY RIGHTS, AND WARRANTIES (IF ANY) ARISING FROM A COURSE OF DEALING, USAGE, OR TRADE PRACTICE. LICENSOR DOES NOT WARRANT AGAINST INTERFERENCE WITH YOUR ENJOYMENT OF THE SOFTWARE; THAT THE SOFTWARE WILL MEET YOUR REQUIREMENTS; THAT OPERATION OF THE SOFTWARE WILL BE UNINTERRUPTED OR ERROR-FREE, OR THAT THE SOFTWARE WILL BE INTEROPERATE OR THAT THE SOFTWARE WILL BE COMPATIBLE WITH THIRD PARTY SOFTWARE OR THAT ANY ERRORS IN THE SOFTWARE WILL BE CORRECTED. NO ORAL OR WRITTEN ADVICE PROVIDED BY LICENSOR OR ANY AUTHORIZED REPRESENTATIVE SHALL CREATE A WARRANTY.\n" +
                "             \n" +
                "            7. RELATION TO BROKERS\n" +
                "             \n" +
                "            7.1 A Broker is an individual or entity that User may have a contractual relationship with to trade in the products and financial instruments the Broker offers at his/her system, with either OTC or STP model, and that the Broker decides. The Software provided by Licensor without any Feed or Liquidity Providers. Both the Feed and Liquidity Providers are defined and configured based on the Broker’s specific setup at his/her sole responsibility. The entire agreement that governs the relationship between Acme Software Inc and any Broker licensed by Licensor to sublicense the Software is available at <http://acme.example/termsandconditions.pdf>. User hereby acknowledges that he/she understands that the relationship between the Broker and Licensor is that of a Software Licensor/Software Licensee relationship only.\n" +
                "            7.2 User hereby acknowledges that the Licensor and your Broker are separate legal entities. There is no partnership or agency relationship between the Licensor and your Broker. User hereby acknowledges and understands that Broker shall not represent that he/she has any authority to assume or create any obligation, express or implied, on behalf of the Licensor, nor to represent the Licensor as agent, employee, franchisee, or in any other capacity. Both Broker and User hereby acknowledge and agree that the Licensor is allowed to answer transparently any inquiry about Broker and/or User made by any governmental or regulatory authority within the circumstances of this EULA.\n" +
                "             \n" +
                "            7.3 Licensor shall not be liable for any actions or statements made by the Broker to the User.\n" +
                "             \n" +
                "            7.4 You are solely responsible for being in full compliance with any terms and conditions, agreements, policies and guidelines imposed on you and your account by the broker providing you a trading account and any trading services. You are solely responsible for ensuring that you alone control access to your Broker account and to ensure that no other person is granted access to trading in your account. In any case, you alone remain fully liable for any and all positions traded on your broker account. When subscribing to a product or service offered by the Broker, the User must follow all the technical requirements in order to use the Software.\n" +
                "             \n" +
                "            7.5 Licensor shall not be responsible for any damage or expense incurred by you as a result of issues related to your engagement with the Broker, including, without limitations, in case your account is suspended, blocked, closed, terminated, etc. or in case of any errors, unauthorized transactions or other trading related issues, lack of sufficient funds, software or hardware problems, etc. including if as a result of which the Software cannot be used, are not functional or are not performing according to their specifications.\n" +
                "             \n" +
                "            7.6 Licensor shall not be involved in any dispute between you and your Broker and shall have no liability in this respect. You shall fully indemnify Licensor for any damage, loss or expenses incurred by Licensor in connection with the above.\n" +
                "             \n" +
                "            7.7 Furthermore, Acme Software Inc does not approve or endorse the Broker or any of its programs. Any information, advice, views and opinions provided through Broker are expressly attributed to the Broker and/or the speaker, and do not necessarily reflect the views or opinions of Acme Software Inc or its affiliates.\n" +
                "             \n" +
                "            7.8 Licensor's Software can be accessed through various brokerage services using different platforms and other software tools with different characteristics and technical definitions. Licensor shall not be liable to any problems or other issues resulting from the above, including without limitations, with respect to different trade instruments names (symbols), different spreads, lots, etc. You should consult your Broker with respect to any such issues and make sure you take such issues into consideration in making your trading decisions.\n" +
                "             \n" +
                "            8. LIMITATION ON LIABILITY\n" +
                "             \n" +
                "            8.1 It is hereby clarified that the Licensor, its managers, employees, shareholders and any entity on its behalf, acting on the Software, do not claim to advise any person with regards to whether or not the purchase, sale, holding or investment in any or all financial instruments is worthwhile. Therefore, the information appearing on the Software, it’s notices, its feed,  data, plug-ins or other materials appearing therein, including but not limited to Third Party Content, Software Plug-Ins or Software Compatible API shall not be viewed as a recommendation or opinion on the subject, and any person making a decision based on information appearing on the Software is doing so at his/her own risk. The User proclaims that he/she is aware that nothing in the Software can replace advice which takes into account his/her person information and needs and/or any other person’s, and that investment in foreign currency can lead to tremendous losses. The Licensor, its managers, employees, and anyone acting on its behalf or through Third Party Content, Software Plug-Ins or Software Compatible API on its Software, may have personal interest in any subject contained on the Third Party Content, Software Plug-Ins or Software Compatible API available on its Software and it is possible that they own foreign currency and/or options with respect to foreign currency.\n" +
                "             \n" +
                "            8.2 It is the User’s responsibility to verify that performance of the transactions and use of the Software does not negate any law or rule which apply to him, and to fulfill any legal obligation effective with respect to him/her and resulting from the use of the Software, and shall not make any use of the Software which is against any law.\n" +
                "            8.3 The User is solely responsible for all transactions performed in his account, including all deposit and withdrawal transactions and is responsible for the safekeeping of his account password. The User shall be solely responsible for any harm caused as a result of an action or non-action by the User which will lead to inappropriate or unwanted behavior in his/her account.\n" +
                "            8.4 It is further clarified that the directors in the Licensor, its employees and agents, are not responsible to any event of damage and/or expense caused to the User, including without limitation loss of profit and/or any other damage, direct or indirect, and/or circumstantial in connection with the performance of transactions over the Software, and the User proclaims that he/she is personally responsible to any risk caused thereto through the use of the Software.\n" +
                "            8.5 Nothing in this Clause 8.5 excludes or limits the liability of Licensor for:\n" +
                "            8.5.1 fraud or fraudulent misrepresentation;\n" +
                "            8.5.2 death or personal injury caused by Licensor's (or its employees’, agents’ or sub-contractors’) negligence; or\n" +
                "            8.5.3 any matter for which it is not permitted by law to exclude or limit, or to attempt to exclude or limit, its liability.\n" +
                "            Without prejudice to clauses 8.5.1 to 8.5.3 (inclusive), the following provisions set out the entire financial liability of Licensor (including any liability for the acts or omissions of its employees, agents and subcontractors) arising out of or in connection with this EULA, whether in contract, tort, misrepresentation, under statute or otherwise, howsoever caused including (without limitation) by negligence and also including (without limitation) any liability arising from a breach of, or a failure to perform or defect or delay in performance of, any of Licensor’s obligations under this EULA.\n" +
                "             \n" +
                "            8.6 Licensor shall not be liable for any loss or damage caused to the User except to the extent that such loss or damage is caused by the negligent acts or negligent omissions of or a breach of any contractual duty by Licensor, its employees, agents or sub-contractors in performing its obligations under this EULA and in such event Licensor’s maximum aggregate liability arising out of or in connection with this EULA, whether in contract, tort, misrepresentation, under statute or otherwise, howsoever caused including (without limitation) by negligence and also including (without limitation) any liability arising from a breach of, or a failure to perform or defect or delay in performance of, any of Licensor’s obligations under this EULA, shall be limited to $1000 (one thousand dollars).\n" +
                "             \n" +
                "            8.7 Subject to Clause 8.5 and 8.6, Licensor shall not be liable to the other parties for any:\n" +
                "            8.7.1 indirect, consequential and/or special loss or damage;\n" +
                "            8.7.2 loss of profit (direct or indirect);\n" +
                "            8.7.3 loss of revenue, loss of production or loss of business (in each case whether direct or indirect);\n" +
                "            8.7.4 loss of goodwill, loss of reputation, or loss of opportunity (in each case whether direct or indirect);\n" +
                "            8.7.5 loss of anticipated saving or loss of margin (in each case whether direct or indirect);\n" +
                "            8.7.6 wasted management, operational or other time (in each case whether direct or indirect); and/or\n" +
                "            8.7.7 liability of any of the other parties to third parties (whether direct or indirect),\n" +
                "            arising out of or in connection with this EULA, whether in contract, tort, misrepresentation, under statute or otherwise, howsoever caused including (without limitation) by negligence and also including (without limitation) any liability arising from a breach of, or a failure to perform or defect or delay in performance of, any of Licensor’s obligations under this EULA.\n" +
                "             \n" +
                "            8.8 Licensor shall not be liable in any way to the User for acting in accordance with the terms of this EULA and specifically (without limitation) for acting upon any notice, written request, waiver, consent, receipt, statutory declaration or any other document furnished to it pursuant to and in accordance with this EULA.\n" +
                "            8.9 Licensor" +
                " shall not be required to make any investigation into, and shall be entitled in good faith without incurring any liability to the User assume (without requesting evidence thereof) the validity, authenticity, veracity and due and authorized execution of any documents, written requests, waivers, consents, receipts, statutory declarations or notices received by it in respect of this EULA.\n" +
                "             \n" +
                "            8.10 Consequential Damages Waiver. Licensor shall not have any liability for incidental, consequential, indirect, special or punitive damages or liabilities of any kind or for loss of revenue, loss of business or other financial loss arising out of or in connection with this EULA, regardless of the form of the action, whether in contract, tort (including negligence), strict product liability or otherwise, even if any representative of a party hereto has been advised of the possibility of such damages and even if any limited remedy specified in this EULA is deemed to have failed its essential purpose.\n" +
                "             \n" +
                "            8.11 Limitation of Liability is a material term of this EULA. User agrees that the provisions in this EULA that limit liability are essential terms of this EULA. The foregoing limitations of liability apply even if any remedies described in this EULA fail in their essential purpose.  \n" +
                "            9. INTELLECTUAL PROPERTY\n" +
                "            9.1 You agree that Acme Software Inc and its affiliated entities and/or its licensor(s), as applicable, own all right, title and interest in and to the Software, including, without limitations, to any intellectual property rights in the above and including any inventions, ideas, know how, patents and patent applications, software (whether object code or source code), copyrights, trade secrets, databases, algorithms, robots, trading signals, strategies, recommendations, processes, plans, data, information and any related documentation and including to any enhancements, developments and improvements to the above.\n" +
                "             \n" +
                "            9.2 All rights to any trade names, trademarks, service marks, logos, domain names, and other distinctive brand features of Acme Trading Platform and Acme Software Inc (\"Marks\") presented or included in the Software are the property of their respective owners or license holders, as applicable. Except as otherwise provided in this EULA, Licensor does not grant to you any right, title or interest (including, but not limited to, any implied licenses) in or to such materials or rights and nothing in this EULA gives you a right to use any Marks.\n" +
                "             \n" +
                "            10. USER’S REPRESENTATIONS & WARRANTIES\n" +
                "             \n" +
                "            10.1 User hereby represents and warrants that: (a) if User is a natural person, User is of sound mind, legal age and legal competence (b) if User is not a natural person, 1. User is duly organized and validly existing under the applicable laws of the jurisdiction of its organization; 2. Performance of all obligations contemplated under this EULA and all other transactions contemplated hereunder have been duly authorized by User; and 3. Each person performing all other transactions contemplated hereunder on behalf of the User, has been duly authorized by User to do so; and, (c) User hereby warrants that regardless of any subsequent determination to the contrary, User is suitable to trade OTC; and, (d) User is not now an employee of any exchange, any corporation in which any exchange owns a majority of the capital stock, any member of any exchange and/or firm registered on any exchange, or any bank, trust, or insurance company, and in the event that User becomes so employed, User will promptly notify us, (e) User has read and understands the provisions contained in this EULA, including, without limitation, Licensor’s Risk Disclosure Statement, ISV, and Privacy Statement; and (f) User will review this EULA; and (g) User agrees that in effecting any transaction he/she is deemed to represent that he/she has read and understands this EULA as in effect at the time of such transaction; and (h) User agrees to, and shall at all times comply with all applicable laws, statutes and regulations and User hereby declares that the installation and use of the Software and all other transactions contemplated hereunder, and performance of all of User’s rights and obligations contemplated under this EULA and any other transaction contemplated hereunder, will not violate any statute, rule, regulation, ordinance, charter, by-law or policy applicable to User (k) User shall promptly inform Licensor of ay breaches or potential breaches by User of any term of this EULA. USER MAY NOT USE THE SOFTWARE FOR ANY ILLEGAL ACTIVITY.\n" +
                "             \n" +
                "            10.2 Licensor shall not be responsible for verifying and/or checking that User actually have such knowledge and/or experience, nor shall Licensor be responsible for any damage and/or loss incurred by User as a result of insufficient knowledge or experience.\n" +
                "             \n" +
                "            10.3 User hereby acknowledges that it is his/her responsibility to maintain in proper order the appropriate computer hardware, operating system, sufficient back up means, appropriate virus protection/security checks and pay any relevant third-party software programs to prevent damages and/or unauthorized access to his/her account on the Software.\n" +
                "             \n" +
                "            10.4 User hereby agrees to only use the Software and Software Compatible API for lawful purposes and on the terms agreed upon in this EULA. User hereby represents and warrants that he/she, and his/her Broker would be at all times when using the Software and Software Compatible API in full compliance with all applicable anti-money laundering laws and anti-terrorism laws. The Software shall not to be used where it is illegal to use, and Licensor reserves the right to refuse or cancel services to anyone at Licensor’s sole discretion. The Software does not constitute, and may not be used for the purposes of, an offer and/or solicitation to anyone in any jurisdiction in which such offer and/or solicitation is not authorized, and/or to any person to whom it is unlawful to make such an offer and/or solicitation.\n" +
                "             \n" +
                "            11 INDEMNITY\n" +
                "             \n" +
                "            11.1 In return for the Grant of License as provided herein to install and use the Software, User accepts all risk of loss as a result of such use or operation of the Software, Software Plug-Ins, and Software Compatible API and agrees to indemnify and hold harmless the Licensor, its directors, its officers, employees, heirs or assigns against any and all losses suffered as a result of the use or operation of the Software, Software Plug-Ins, and Software Compatible API . User agrees not to transfer, sell, or provide Software to any other individual or entity, or trade another individual's or entity's brokerage account or currency trading account using the Software, unless said individual or entity has agreed to be bound by the terms of this EULA. \n" +
                "             \n" +
                "            11.2 USER HEREBY AGREES THAT LICENSOR SHALL NOT BE LIABLE TO USER, HIS/HER HEIRS, SUCCESSORS OR ASSIGNS, FOR ANY DAMAGES WHATSOEVER, UNDER ANY LEGAL THEORY WHATSOEVER, WHICH DAMAGES MAY ARISE OUT OF, OR IN ANY WAY RELATE TO, THE USE OF THE SOFTWARE.\n" +
                "             \n" +
                "            12. TERM & TERMINATION\n" +
                "             \n" +
                "            12.1 The term of this EULA and the license granted to you will shall remain in effect in perpetuity, for so long as User, his/her heirs or assigns operate a version of the Software, or until it is terminated as provided in this Section. Without prejudice to any other rights Licensor may have, the license granted under this EULA will terminate automatically in the event you violate any provision of this EULA or if you terminate your relationship with Licensor by un-installing the Software. In the event of termination, for any reason, you shall delete the Software from your computer and/or devices and either destroy any tangible media containing the Software or return it to Acme Software Inc, You understand that Licensor may discontinue technical and customer support for this Software at any time without any recourse by you.\n" +
                "             \n" +
                "            13. GOVERNING LAW & JURISDICTION\n" +
                "             \n" +
                "            13.1 This EULA is governed by the laws of the Hashemite Kingdom of Jordan, without reference to its principles of conflicts of laws. You expressly agree that exclusive jurisdiction and venue for any claim or dispute with the Licensor relating in any way to Your use of the Software resides in the Courts of Amman, Jordan. You hereby irrevocably consent to the personal and exclusive jurisdiction and venue of these Courts.\n" +
                "             \n" +
                "            14. RIGHT TO COMPEL ARBITRATION\n" +
                "             \n" +
                "            14.1 YOU AGREE TO PROCEED WITH ARBITRATION SHOULD LICENSOR ELECT TO PROCEED IN SUCH MANNER; HOWEVER, YOU DO NOT HAVE THE SAME OR SIMILAR RIGHT TO COMPEL ARBITRATION. IF YOU FILE A CLAIM IN ANY COURT OF LAW, OR IF YOU AND LICENSOR HAVE A DISPUTE AND NO CLAIM HAS YET BEEN FILED, IN EITHER CASE LICENSOR HAS THE ABSOLUTE RIGHT, SOLELY IN ITS DISCRETION, TO COMPEL THAT DISPUTE TO BE HEARD AND RESOLVED BY BINDING ARBITRATION. HOWEVER, IF LICENSOR DECIDES TO FILE A CLAIM, YOU HAVE NO CORRESPONDING RIGHT TO COMPEL ARBITRATION. ANY SUCH ARBITRATION BETWEEN YOU AND US WILL BE HANDLED AND CONDUCTED BY AND PURSUANT TO THE RULES AND PROCEDURES OF THE JORDAN INTERNATIONAL ARBITRATION CENTER (“DIAC”) USING A THREE MEMBER ARBITRATION PANEL WITH YOU AND WE EACH CHOOSING ONE ARBITRATOR AND THE TWO CHOSEN SELECTING THE THIRD. THE DECISION OF THE ARBITRATORS WILL BE FINAL AND UNAPPEALABLE AND MAY BE ENTERED AS A JUDGMENT IN ANY APPROPRIATE COURT OF LAW. TO THE EXTENT ANY PROVISIONS OF THIS AGREEMENT ARE INCONSISTENT WITH DIAC RULES OR PROCEDURES, SUCH PROVISIONS SHALL PREVAIL TO THE MAXIMUM EXTENT DIAC RULES AND PROCEDURES PERMIT THE PARTIES TO STIPULATE AND OTHERWISE AGREE TO SUCH MATTERS BY CONTRACT\n" +
                "             \n" +
                "            15. GENERAL\n" +
                "             \n" +
                "            15.1 You acknowledge and agree that each provision of this EULA that provides for a disclaimer of warranties or an exclusion or limitation of damages represents an express allocation of risk, and is an integral part of this EULA.\n" +
                "            15.2 Amendment. Licensor shall have the right, at any time and without prior written notice to or consent from User, to add to or modify the terms of this EULA, simply by delivering such amended terms to User by e-mail at the address provided to Licensor by User or by requiring the User to accept an updated EULA upon accessing the Software. User's access to or use of the Software after the date such amended terms are delivered to User shall be deemed to constitute acceptance of such amended terms.\n" +
                "            15.3 Waiver. No waiver of any term, provision or condition of this EULA, whether by conduct or otherwise, in any one or more instances, shall be deemed to be, or shall constitute, a waiver of any other term, provision or condition hereof, whether or not similar, nor shall such waiver constitute a continuing waiver of any such term, provision or condition hereof. No waiver shall be binding unless executed in writing by the party making the waiver.\n" +
                "            15.4 Severability. If any provision of this EULA is determined to be illegal or unenforceable, then such provision shall be enforced to the maximum extent possible and the other provisions shall remain fully effective and enforceable.\n" +
                "            15.5 Force Majeure. If the performance of any part of this EULA by either party is prevented, hindered, delayed or otherwise made impracticable by causes beyond the reasonable control of either party, that party shall be excused from such performance to the extent that it is prevented, hindered or delayed by such causes.\n" +
                "            15.6 Language. It is the express wish of the parties that this Agreement and related Schedules be drawn up in the English language. \n" +
                "            15.7 Entire Agreement. This EULA constitutes the complete and exclusive statement of the agreement between the parties with respect to the Software and supersedes any and all prior or contemporaneous communications, representations, statements and understandings, whether oral or written, between the parties concerning the Software."


        val dialogBinding = DialogAcceptTermsBinding.inflate(layoutInflater)

        // The dialog is created before the button listeners are set, since each listener dismisses
        // it.
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setView(dialogBinding.root)

        // getting alert dialog object
        val alert = dialogBuilder.create()

        dialogBinding.tvConditions.text = endUserLicenseAgreement

        // Accept needs the checkbox ticked. Otherwise a toast asks for it and the dialog stays
        // open. On accept the dialog closes before the request is sent, and acceptance is recorded
        // only when the server replies. A failed request therefore leads to the dialog again on
        // the next resume.
        dialogBinding.btnAccept.setOnClickListener {
            if (dialogBinding.chbAgree.isChecked) {
                alert.dismiss()
                acceptTermsRequest()
            } else
                Toast.makeText(
                    this,
                    getString(R.string.check_agree_terms),
                    Toast.LENGTH_SHORT
                ).show()
        }

        // Declining closes the dialog and logs out, which ends at LoginActivity.
        dialogBinding.btnDecline.setOnClickListener {
            alert.dismiss()

            logOut()
        }


        // Returning true for every key consumes them all, and the back key also shows a toast, so
        // back cannot dismiss the dialog.
        alert.setOnKeyListener(object : DialogInterface.OnKeyListener {
            override fun onKey(arg0: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Toast.makeText(
                        this@MainActivity,
                        getString(R.string.accept_terms),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                return true
            }
        })
        alert.show()

    }

    /**
     * Sends the acceptance asynchronously. Retrofit on Android delivers both callbacks on the main
     * thread, so they can touch the UI directly. Status 200 or 201 counts as success and a null
     * body ends quietly. Other codes show the error body, and a transport failure shows the
     * exception text.
     */
    fun acceptTermsRequest() {
        showProgressHUD()
        val call = RetrofitClient.apiInterface.acceptTerms()
        call.enqueue(object : Callback<BaseResponse> {
            override fun onResponse(
                call: Call<BaseResponse>,
                response: Response<BaseResponse>
            ) {
                hideProgressHUD()
                val code = response.code()
                if (code == 200 || code == 201) {
                    val entity = response.body() ?: return

                    var message = entity.message

                    // isTermsAccepted is set only when the reply carries a message. A success with
                    // an empty message shows no toast and leaves the flag false. A message
                    // containing "failed to connect to", in any letter case, is replaced with the
                    // localized connection error.
                    if (message.isNotEmpty()) {
                        if (message.contains("failed to connect to", true))
                            message =
                                ATraderApp.appContext.getString(R.string.failed_connect_server)


                        Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()

                        AppManager.sharedInstance().isTermsAccepted = true
                    }
                } else {
                    AppManager.sharedInstance()
                        .showError(response.errorBody()?.string())
                }
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                hideProgressHUD()
                AppManager.sharedInstance()
                    .showError(t.toString())
            }
        })
    }

    /**
     * Makes the four chart actions visible, then ticks the periodicity item matching mChartPeriod.
     * Any period not listed falls through to daily. With the default ONE_HOUR, period_hour_1 is
     * checked, and FOUR_HOURS maps to period_hour_5.
     */
    private fun showChartMenuOptions() {

        var item = mMenuOptions.findItem(R.id.action_chart_periodicity)
        if (!item.isVisible) {
            item.isVisible = true
        }

        item = mMenuOptions.findItem(R.id.action_chart_price_style)
        if (!item.isVisible) {
            item.isVisible = true
        }

        item = mMenuOptions.findItem(R.id.action_chart_indicators)
        if (!item.isVisible) {
            item.isVisible = true
        }

        item = mMenuOptions.findItem(R.id.action_chart_drawings)
        if (!item.isVisible) {
            item.isVisible = true
        }

        if (mChartPeriod == CHART_PERIOD.ONE_MINUTE) {
            mMenuOptions.findItem(R.id.perdiod_minute_1)!!.isChecked = true
        } else if (mChartPeriod == CHART_PERIOD.FIVE_MINUTES) {
            mMenuOptions.findItem(R.id.period_minute_5)!!.isChecked = true
        } else if (mChartPeriod == CHART_PERIOD.FIFTEEN_MINUTES) {
            mMenuOptions.findItem(R.id.period_minute_15)!!.isChecked = true
        } else if (mChartPeriod == CHART_PERIOD.THIRTY_MINUTES) {
            mMenuOptions.findItem(R.id.period_minute_30)!!.isChecked = true
        } else if (mChartPeriod == CHART_PERIOD.ONE_HOUR) {
            mMenuOptions.findItem(R.id.period_hour_1)!!.isChecked = true
        } else if (mChartPeriod == CHART_PERIOD.FOUR_HOURS) {
            mMenuOptions.findItem(R.id.period_hour_5)!!.isChecked = true
        } else if (mChartPeriod == CHART_PERIOD.MONTHLY) {
            mMenuOptions.findItem(R.id.period_monthly)!!.isChecked = true
        } else if (mChartPeriod == CHART_PERIOD.WEEKLY) {
            mMenuOptions.findItem(R.id.period_weekly)!!.isChecked = true
        } else
            mMenuOptions.findItem(R.id.period_daily)!!.isChecked = true
    }

    /**
     * Hides the same four chart actions and leaves the periodicity ticks as they were.
     */
    private fun hideChartMenuOptions() {

        var item = mMenuOptions.findItem(R.id.action_chart_periodicity)
        if (item.isVisible) {
            item.isVisible = false
        }

        item = mMenuOptions.findItem(R.id.action_chart_price_style)
        if (item.isVisible) {
            item.isVisible = false
        }

        item = mMenuOptions.findItem(R.id.action_chart_indicators)
        if (item.isVisible) {
            item.isVisible = false
        }

        item = mMenuOptions.findItem(R.id.action_chart_drawings)
        if (item.isVisible) {
            item.isVisible = false
        }
    }

    /**
     * Locking hides the drawer icon in the toolbar and keeps the drawer closed against swipes.
     * Unlocking restores both.
     */
    fun drawerLockClosed(isLocked: Boolean) {
        if (isLocked) {
            actionBarDrawerToggle.isDrawerIndicatorEnabled = false
            binding.slider.drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        } else {
            actionBarDrawerToggle.isDrawerIndicatorEnabled = true
            binding.slider.drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        }
    }

    /**
     * Asks whether to enable biometric login, titled with the stored server name or a built-in
     * default. Yes starts showBiometricPrompt.
     */
    fun showBiometricAlert() {
        AlertDialog.Builder(this)
            .setTitle(ATraderApp.prefs.pull("selectedServerName", "Acme Demo"))
            .setMessage(getString(R.string.biometric_confirm_content))
            .setPositiveButton(
                android.R.string.yes
            ) { _, _ ->
                showBiometricPrompt()
            }
            .setNegativeButton(
                android.R.string.no
            ) { _, _ ->
                ATraderApp.prefs.push("isFirstRun", false)
            }
            .show()
    }

    /**
     * Shows the after-login message stored in preferences, when there is one. The message is not
     * cleared here, so it returns with every onCreate while the preference holds it.
     */
    fun showAfterLoginAlert() {
        val afterLoginMessage =
            ATraderApp.prefs.pull("selectedServerAfterLoginMessage", "")

        if (afterLoginMessage.isNotEmpty()) {
            AlertDialog.Builder(this)
                .setTitle(ATraderApp.prefs.pull("selectedServerName", "Acme Demo"))
                .setMessage(afterLoginMessage)
                .setPositiveButton(
                    android.R.string.ok
                ) { _, _ -> }
                .show()
        }
    }

    /**
     * Set by showBiometricPrompt before authentication starts. encryptAndStorePassword reads it
     * and runs only after a successful prompt, so it is initialized by then.
     */
    private lateinit var cryptographyManager: CryptographyManager

    /**
     * Prepares an encryption cipher under the key named in resources and starts the prompt with it
     * wrapped in a CryptoObject. The cipher becomes usable only after the user authenticates.
     * authFailed and encryptAndStorePassword are handed over as the failure and success handlers.
     */
    fun showBiometricPrompt() {
        val secretKeyName = getString(R.string.secret_key_name)
        cryptographyManager = CryptographyManager()
        val cipher =
            cryptographyManager.getInitializedCipherForEncryption(secretKeyName)
        val biometricPrompt = BiometricPromptUtils.createBiometricPrompt(this, ::authFailed, ::encryptAndStorePassword)
        val promptInfo = BiometricPromptUtils.createPromptInfo(this)
        biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
    }

    /**
     * Shows the error text and turns biometric login off, so performLogin uses the saved password
     * again.
     */
    private fun authFailed(errorString: String) {
        Toast.makeText(
            this,
            errorString,
            Toast.LENGTH_SHORT
        ).show()

        ATraderApp.prefs.push("isBiometricEnabled", false)
    }

    /**
     * Encrypts the saved password with the cipher unlocked by the biometric prompt
     * and stores the result in the biometric shared preferences.
     */
    private fun encryptAndStorePassword(authResult: BiometricPrompt.AuthenticationResult) {
        // With this flag on, performLogin sends later silent logins to LoginActivity.
        ATraderApp.prefs.push("isBiometricEnabled", true)

        authResult.cryptoObject?.cipher?.apply {

            // The stored password is decrypted, encrypted again with the cipher this
            // authentication unlocked, and written to the private "biometric_prefs" file under
            // "ciphertext_wrapper".
            val password = cryptographyManager.decryptPassword(ATraderApp.prefs.pull("password", ""))

            val encryptedPasswordWrapper =
                cryptographyManager.encryptData(password, this)

            cryptographyManager.persistCiphertextWrapperToSharedPrefs(
                encryptedPasswordWrapper,
                applicationContext,
                "biometric_prefs",
                Context.MODE_PRIVATE,
                "ciphertext_wrapper"
            )
        }
    }

    /**
     * Colors the status bar for the life of an action mode: the theme's colorPrimaryDark when it
     * starts, transparent when it ends. It adds no menu and handles no items, which is why prepare
     * and click return false.
     */
    inner class ActionBarCallBack : ActionMode.Callback {

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Window.statusBarColor is available from Lollipop, hence the version checks here and
            // in onDestroyActionMode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                window.statusBarColor = this@MainActivity.getThemeColor(
                    R.attr.colorPrimaryDark,
                    ContextCompat.getColor(this@MainActivity, R.color.colorPrimaryDark)
                )
            // Returning true lets the action mode start.
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.statusBarColor = Color.TRANSPARENT
            }
        }

        // Resolves a color attribute from the theme, falling back to def when it is not defined
        private fun Context.getThemeColor(attr: Int, def: Int = 0): Int {
            val typedValue = TypedValue()
            // With resolveRefs true, the attribute is followed to its final value. A non-zero
            // resourceId means a color resource, loaded with this theme, while 0 means data holds
            // the color itself.
            if (theme.resolveAttribute(attr, typedValue, true)) {
                return if (typedValue.resourceId != 0) {
                    ResourcesCompat.getColor(resources, typedValue.resourceId, theme)
                } else {
                    typedValue.data
                }
            }
            return def
        }
    }
}
