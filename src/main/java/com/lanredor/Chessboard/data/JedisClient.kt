/*
 * Keeps a Redis pub/sub subscription on the channels "messageQueue" (price quotes) and
 * "clients_reflection" (account events) and turns each message into shared state that the app
 * observes. run() resolves host, port and password through setRedisUrl, then setupSubscriber
 * builds one JedisPubSub listener and blocks a background thread in subscribe on a connection
 * borrowed from the lazily built pool. Quote batches update the Symbol objects in mSymbolsHash and
 * the ask/bid maps; once getUpdateFrequency() milliseconds have passed since lastUpdateTime, a
 * snapshot goes to observers and home screen widgets on the main thread. Reflection messages
 * either end the session or adjust balance and credit in FSRepository. isSubscribed gates
 * re-entry: calling setupSubscriber while subscribed unsubscribes instead, and it only subscribes
 * again when needSubscribe is set.
 */
package com.lanredor.Chessboard.data

import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.os.CountDownTimer
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.TextView
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.model.Symbol
import com.lanredor.Chessboard.data.repository.FSRepository
import com.lanredor.Chessboard.data.repository.ServersRepository
import com.lanredor.Chessboard.utils.DesEncrypter
import com.lanredor.Chessboard.view.BaseActivity
import com.lanredor.Chessboard.view.LoginActivity
import com.lanredor.Chessboard.view.fragment.SymbolWidgetProvider
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Observable
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.net.ssl.HostnameVerifier
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import redis.clients.jedis.Jedis
import redis.clients.jedis.JedisPool
import redis.clients.jedis.JedisPoolConfig
import redis.clients.jedis.JedisPubSub
import redis.clients.jedis.exceptions.JedisConnectionException

/*
  JedisClient used for listening the messages coming from Redis and Apply
  the required operations.
 */

object JedisClient : Observable() {
    private const val RECONNECT_DELAY_MILLS = 10000

    private const val updateInterval = 500
    /**
     * Set by onSubscribe and whenever a quote snapshot is published. Quote handling dereferences
     * it with !!, so it must have been set by onSubscribe before the first quote arrives;
     * otherwise the exception is logged and that batch is dropped.
     */
    private var lastUpdateTime: Date? = null

    /**
     * Holds the countdown dialog shown for token 14 so that each timer tick can rewrite the
     * dialog's message text.
     */
    internal var alert: AlertDialog? = null
    /**
     * Built lazily under staticLock in getPoolInstance. setRedisUrl and releaseRedisPool close it
     * and set it to null, so the next getPoolInstance builds a new pool from the current host,
     * port and password.
     */
    private var pool: JedisPool? = null
    /**
     * One listener is reused across subscriptions. releaseRedisPool sets it to null so that
     * setupSubscriber builds a new one.
     */
    internal var jedisPubSub: JedisPubSub? = null
    /**
     * Built once by getPoolConfig and shared by every pool created afterwards.
     */
    private var config: JedisPoolConfig? = null
    /**
     * Used as maxWaitMillis: the longest time a borrow waits for a free connection when all pool
     * connections are taken.
     */
    private const val operationTimeout = 5000
    /**
     * Passed to JedisPool as its timeout, in milliseconds.
     */
    private const val connectTimeout = 20000
    /**
     * This code never starts it; unSubscribe(true) only quits it and clears it.
     */
    private var handlerThread: HandlerThread? = null
    /**
     * Read by the no-argument unSubscribe to decide whether to subscribe again right after
     * unsubscribing.
     */
    var needSubscribe = false
    /**
     * Set to true by setupSubscriber before the subscriber thread starts, and cleared by every
     * unsubscribe path and by startLoginActivity. While it is true, a further setupSubscriber call
     * turns into an unsubscribe.
     */
    var isSubscribed = false

    /**
     * Set once setRedisUrl has been called with an empty URL or password.
     */
    private var isFetched = false

    /**
     * Guards the null check and creation of pool in getPoolInstance, so two threads cannot both
     * build a pool at the same time.
     */
    private var staticLock: Any = Any()

    /**
     * Filled by setRedisUrl from the "host:port" URL. While it is empty, run() reloads the
     * connection settings before subscribing.
     */
    private var host = ""
    private var port = 6000

    /**
     * Both are set by setRedisUrl when it gets non-empty input. Reading either one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var redisUrl: String
    lateinit var redisPwd: String

    var isInternetAvailable : Boolean = true

    // Each quote message writes these on a thread of its own while the main thread reads them.
    var mSymbolsHash: ConcurrentHashMap<String, Symbol> = ConcurrentHashMap()
    /**
     * Latest raw ask and bid strings, keyed by symbol id. They are written for every quote entry,
     * including ids that are not in mSymbolsHash.
     */
    var askMap: ConcurrentHashMap<Int, String> = ConcurrentHashMap()
    var bidMap: ConcurrentHashMap<Int, String> = ConcurrentHashMap()
    /**
     * Decimal digits per id, filled from token 31 reflection messages on the subscriber thread.
     */
    var decimalDigitMap: HashMap<Int, Int> = HashMap()


    /**
     * Reset to false on each channel subscription and set to true by the first messageQueue
     * message, even when that batch is then dropped.
     */
    var itemChange: Boolean = false

    /**
     * Expects "host:port". For example, "somehost:6380" gives host "somehost" and port 6380. With
     * no colon, parts[1] throws, and a non-numeric port throws NumberFormatException; neither is
     * caught here.
     */
    fun setRedisUrl(RedisURL: String, password: String) {
        // Empty input returns before anything changes, so the previous host, port, pool and
        // password stay in use.
        if (RedisURL.isEmpty() || password.isEmpty()) {
            if (!isFetched) {
                isFetched = true
            }
            return
        }

        redisUrl = RedisURL
        val parts = redisUrl.split(":".toRegex()).toTypedArray()
        host = parts[0]
        port = Integer.parseInt(parts[1])

        // The old pool still points at the previous server, so it is dropped and getPoolInstance
        // builds a new one for the new host.
        if (pool != null) {
            pool?.close()
            pool?.destroy()
            pool = null
        }

        // The password is kept decrypted. If decryption fails, decryptPass returns "" and that
        // value becomes the pool password.
        redisPwd = decryptPass(password)
    }

    /**
     * Returns the shared pool, building it on first use. If construction throws, it calls run(),
     * which can reload settings and start another subscriber thread. The value returned can still
     * be null, and callers that use !! then throw.
     */
    fun getPoolInstance(): JedisPool? {
        synchronized(staticLock) {
            if (pool == null) {

                try {
                    val hostnameVerifier: HostnameVerifier = SimpleHostNameVerifier(host)
                    // The final false argument is JedisPool's ssl flag, so connections are plain
                    // TCP.
                    pool =
                        JedisPool(getPoolConfig(), host, port, connectTimeout, redisPwd, false)
                } catch (e: Exception) {
                    e.printStackTrace()
                    run()
                }
            }
        }
        return pool
    }

    /**
     * Allows up to 128 connections and keeps at least 5 idle. When every connection is borrowed, a
     * borrow blocks for up to operationTimeout milliseconds and then fails.
     */
    fun getPoolConfig(): JedisPoolConfig {
        if (config == null) {
            config = JedisPoolConfig().apply {
                maxTotal = 128
                maxIdle = 128
                jmxEnabled = false
                blockWhenExhausted = true
                testOnBorrow =
                    true //the JedisPool will validate the connection before returning it to you.
                maxWaitMillis = operationTimeout.toLong()
                numTestsPerEvictionRun = 1
                minIdle = 5
            }
        }
        return config!!
    }

    /**
     * Builds a DES key with SecretKeyFactory, wraps it in DesEncrypter and decodes the Base64
     * password. Every failure is printed and turns into a "" return value, never an exception.
     */
    fun decryptPass(password: String): String {

        try {
            val keyByte = "".toByteArray()
            val aDesKeySpec = DESKeySpec(keyByte)
            val keyFactory = SecretKeyFactory.getInstance("DES")
            val key = keyFactory.generateSecret(aDesKeySpec)
            val encrypter = DesEncrypter(key)

            return encrypter.decryptBase64(password)
        } catch (e: NoSuchAlgorithmException) {
            println(
                "No Such Algorithm:" + e
                    .message
            )
        } catch (e: InvalidKeyException) {
            println("Invalid Key:" + e.message)
        } catch (e: Exception) {
            // Catches every other failure, whatever its type, and prints it under this label.
            println("No Such Padding:" + e.message)
        }

        return ""
    }

    /**
     * Drops the pool and the listener so that the next setupSubscriber builds both again. It does
     * not send an unsubscribe itself.
     */
    fun releaseRedisPool() {
        isSubscribed = false
        if (pool != null) {
            pool!!.close()
            pool!!.destroy()
            pool = null
        }
        jedisPubSub = null

    }

    /**
     * Unsubscribes on a new thread, so a caller on the main thread does no network I/O. When the
     * subscription ends, the blocked subscribe call in subscriberThread returns and its finally
     * block closes the connection. Unlike the no-argument overload, this one never subscribes
     * again.
     */
    fun unSubscribe(isLoggedOut: Boolean) {
        isSubscribed = false
        // On logout it also quits handlerThread and clears it.
        if (isLoggedOut) {
            if (handlerThread != null) {
                handlerThread!!.quit()
                handlerThread = null
            }
        }

        object : Thread() {
            override fun run() {
                try {
                    try {
                        if (jedisPubSub != null) {
                            // Any exception raised here, for example from a listener that is not
                            // currently subscribed, is only logged.
                            jedisPubSub!!.unsubscribe("messageQueue", "clients_reflection")
                        }
                    } catch (e: Exception) {
                        e.message?.let { Log.e("unSubscribe exception:", it) }
                    }
                } catch (e: JedisConnectionException) {
                    e.printStackTrace()
                    if (pool != null) {
                        pool!!.destroy()
                        pool = null
                    }
                }

            }
        }.start()

    }

    /**
     * Unsubscribes on the caller's thread. setupSubscriber calls it when a subscription is already
     * active. For example, with isSubscribed true and needSubscribe true, a second setupSubscriber
     * call comes here, clears the flag and calls setupSubscriber again, which starts a new
     * subscriberThread.
     */
    fun unSubscribe() {
        isSubscribed = false
        try {
            try {
                if (jedisPubSub != null) {
                    jedisPubSub!!.unsubscribe("messageQueue", "clients_reflection")
                }
            } catch (e: Exception) {
                e.message?.let { Log.e("unSubscribe exception:", it) }
            }
        } catch (e: JedisConnectionException) {
            e.printStackTrace()
            pool!!.destroy()
            pool = null
        }

        if (needSubscribe)
            setupSubscriber()
    }

    /**
     * Entry point for connecting. When no host is known, it takes the current server's Redis URL
     * and falls back to the values saved in preferences when that URL is empty, then subscribes.
     */
    fun run() {
        if (host.isEmpty()) {
            if (ServersRepository.currentServer.redisUrl.isEmpty())
                setRedisUrl(
                    ATraderApp.prefs.pull("SELECTED_SERVER_REDIS_HOST",""),
                    ATraderApp.prefs.pull("SELECTED_SERVER_REDIS_PW","")
                ) else
                setRedisUrl(
                    ServersRepository.currentServer.redisUrl,
                    ServersRepository.currentServer.redisPW
                )
        }

        setupSubscriber()
    }

    /**
     * Replaces the symbol cache, keyed by the id as a string. If the list holds duplicate ids, the
     * last Symbol wins. While the map is empty between clear and refill, incoming quote batches
     * are dropped.
     */
    fun setMapData(mAllSymbols: ArrayList<Symbol>) {
        mSymbolsHash.clear()
        Log.e("", "" + mAllSymbols.size)
        mAllSymbols.forEach {
            if (mSymbolsHash.containsKey(it.id.toString()))
                mSymbolsHash.remove(it.id.toString())

            mSymbolsHash[it.id.toString()] = it
        }
    }

    /**
     * Starts the subscription and returns the listener. If a subscription is already active, it
     * unsubscribes instead and returns at once, so each call toggles unless needSubscribe makes it
     * subscribe again.
     */
    fun setupSubscriber(): JedisPubSub? {
        if (isSubscribed) {
            unSubscribe()
            return jedisPubSub
        } else {
            isSubscribed = true
        }
        if (jedisPubSub == null) {
            // These callbacks run on subscriberThread while subscribe is blocked there.
            jedisPubSub = object : JedisPubSub() {
                override fun onPMessage(pattern: String, channel: String, message: String) {
                    Log.e("pmessage", message)

                }

                override fun onPSubscribe(pattern: String, subscribedChannels: Int) {

                }

                override fun onPUnsubscribe(pattern: String, subscribedChannels: Int) {

                }


                override fun onUnsubscribe(channel: String, subscribedChannels: Int) {
                    Log.e("onUnsubscribe", "onUnsubscribe")

                }

                // Called once per subscribed channel, so twice per subscription. Resetting
                // lastUpdateTime makes the first publish wait a full update interval.
                override fun onSubscribe(channel: String, subscribedChannels: Int) {
                    itemChange = false
                    Log.e("onSubscribe", "onSubscribe")
                    lastUpdateTime = Date()
                }

                // Routes by channel. "messageQueue" carries JSON arrays of quotes, and everything
                // else is handled as a client reflection JSON object.
                override fun onMessage(channel: String, message: String) {
                    if (channel.equals("messageQueue", ignoreCase = true)) {
                        itemChange = true

                        // With no symbols loaded there is nothing to update, so the batch is
                        // dropped.
                        if (mSymbolsHash.size == 0)
                            return
                        try {

                            val jsonObject =
                                JSONArray(message).getJSONObject(0).getString("")

                        } catch (e: Exception) {
                            Log.e("errorjedismessage", e.toString())
                        }
                        // Each batch is processed on its own thread so that the subscriber thread
                        // goes straight back to reading. Several batches can therefore update the
                        // same Symbol at the same time.
                        Thread {
                            try {

                                // Taken once per batch, so every entry and the publish check below
                                // compare against the same instant.
                                val currentDate = Date()

                                val msgArr = JSONArray(message)
                                var msgObject: JSONObject
                                if (msgArr.length() > 0) {
                                    for (i in 0 until msgArr.length()) {
                                        msgObject = msgArr.getJSONObject(i)
                                        val symbolId = msgObject.getInt("")
                                        var serverTime = ""
                                        var bidTime = ""

                                        val ask = if (msgObject.has("")) msgObject.getString(
                                            ""
                                        ) else "0"
                                        val bid = if (msgObject.has("")) msgObject.getString(
                                            ""
                                        ) else "0"
                                        val high =
                                            if (msgObject.has("High")) msgObject.getString("High") else "0"
                                        val low = if (msgObject.has("")) msgObject.getString(
                                            ""
                                        ) else "0"

                                        // the raw tick time becomes the server time, the formatted one the display time
                                        if (msgObject.has("TickTime")) {
                                            serverTime = msgObject.getString("TickTime")
                                            val dateFormat = SimpleDateFormat(
                                                "",
                                                Locale.ENGLISH
                                            )
                                            var mDate: Date? = null
                                            try {
                                                // If parsing fails, bidTime stays empty, so
                                                // symbol.time keeps its old value.
                                                mDate = dateFormat.parse(serverTime)
                                                bidTime =
                                                    AppManager.sharedInstance().formatSystemDateTime(
                                                        mDate!!,
                                                        1,
                                                        2,
                                                            ATraderApp.prefs.pull("selectedServerHideMilliSecs",true)
                                                    )
                                            } catch (e: ParseException) {
                                                e.printStackTrace()
                                            }

                                        }


                                        // Written before the symbol lookup, so ids with no cached
                                        // Symbol still get an entry, and missing fields are stored
                                        // as "0" here even though the Symbol keeps its old price.
                                        askMap[symbolId] = ask
                                        bidMap[symbolId] = bid
                                        val symbol = mSymbolsHash[symbolId.toString()]
                                        if (symbol != null) {
                                            if (bid.toDouble() != 0.0)
                                                symbol.bid = bid.toDouble()
                                            if (ask.toDouble() != 0.0)
                                                symbol.ask = ask.toDouble()

                                            // Runs after this tick's non-zero bid and ask have
                                            // been assigned.
                                            symbol.refreshBidAskValues()
                                            if (high.toDouble() != 0.0)
                                                symbol.high = high.toDouble()
                                            if (low.toDouble() != 0.0)
                                                symbol.low = low.toDouble()

                                            if (askMap.containsKey(symbolId))
                                                askMap[symbolId] = ask

                                            if (bidMap.containsKey(symbolId))
                                                bidMap[symbolId] = bid

                                            if (bidTime.isNotEmpty()){
                                                symbol.time =bidTime
                                            }


                                            // The displayed prices follow the latest bid and ask
                                            // only once per update interval. For example, with a
                                            // frequency of 1000 ms and lastUpdateTime at 0, a tick
                                            // at 400 ms changes bid but not bidShown, and a tick
                                            // at 1100 ms copies bidWithSpread into bidShown.
                                            if (currentDate.time - lastUpdateTime!!.time >= AppManager.sharedInstance().getUpdateFrequency()){
                                                symbol.bidShown = symbol.bidWithSpread
                                                symbol.askShown = symbol.askWithSpread

                                                if (serverTime.isNotEmpty()){
                                                    symbol.serverTime = serverTime
                                                }
                                            }


                                            mSymbolsHash[symbolId.toString()] = symbol

                                        }
                                    }
                                }

                                // Uses the same test as above. When it passes, lastUpdateTime
                                // moves forward, and profit and loss for positions, entry orders
                                // and SL/TP orders are recomputed from the new prices before
                                // anything is shown.
                                if (currentDate.time - lastUpdateTime!!.time >= AppManager.sharedInstance().getUpdateFrequency()) {
                                    lastUpdateTime = currentDate

                                    AppManager.sharedInstance().updatePLCurrentPriceForAllPositions()
                                    AppManager.sharedInstance().updatePLCurrentPriceForAllEntryOrders()
                                    AppManager.sharedInstance().updatePLCurrentPriceForAllSltpOrders()

                                    // Observers are notified on the main thread with a new list of
                                    // the current Symbol objects, so later additions to or
                                    // removals from the map do not change the list they iterate.
                                    Handler(Looper.getMainLooper()).post {
                                        setChanged()
                                        notifyObservers(ArrayList(mSymbolsHash.values))


                                        // Tells every SymbolWidgetProvider instance to reload its
                                        // widget_list view.
                                        val appWidgetManager =
                                            AppWidgetManager.getInstance(ATraderApp.appContext)
                                        val thisWidget = ComponentName(
                                            ATraderApp.appContext,
                                            SymbolWidgetProvider::class.java
                                        )
                                        val appWidgetIds = appWidgetManager.getAppWidgetIds(
                                            thisWidget
                                        )
                                        appWidgetManager.notifyAppWidgetViewDataChanged(
                                            appWidgetIds,
                                            R.id.widget_list
                                        )
                                    }
                                }

                            } catch (e: Exception) {
                                // Any failure ends this batch. Entries already applied stay
                                // applied, and nothing is published.
                                Log.e("error_symbols", "" + e)
                            }

                        }.start()

                    } else {
                        // Reflection messages are JSON objects. Tokens 7 and 14 act only when
                        // AFFECTED_ID equals the logged-in user id, compared ignoring case.
                        Log.e("message", message)
                        try {
                            val obj = JSONObject(message)
                            if (obj.has("FUNCTION_TOKEN")) {
                                val functionToken = obj.getString("FUNCTION_TOKEN")
                                // Token 7 is ignored when multi-session is enabled.
                                if (functionToken.equals("7", true)) {
                                    if (obj.getString("AFFECTED_ID").equals(
                                            AppManager.sharedInstance().loggedInUserId,
                                            true
                                        ) && !AppManager.sharedInstance().isMultiSession
                                    ) {
                                        // This is JedisPubSub's own unsubscribe, called from
                                        // inside its callback. It makes the blocked subscribe call
                                        // return so that subscriberThread can close its
                                        // connection.
                                        unsubscribe(
                                            "messageQueue",
                                            "clients_reflection"
                                        )
                                        startLoginActivity()
                                    }
                                } else if (functionToken.equals(
                                        "14",
                                        true
                                    )
                                ) {
                                    // Token 14 applies whatever the multi-session setting is: it
                                    // stops the subscription, shows a dialog and ends the process
                                    // after ten seconds, or sooner if the user taps OK.
                                    if (obj.getString("AFFECTED_ID").equals(
                                            AppManager.sharedInstance().loggedInUserId,
                                            true
                                        )
                                    ) {
                                        unsubscribe(
                                            "messageQueue",
                                            "clients_reflection"
                                        )
                                        val activity = ATraderApp.currentActivity()

                                        activity!!.runOnUiThread {
                                            val builder =
                                                AlertDialog.Builder(activity)
                                            // The formatted count starts at "10" to match the
                                            // 10000 ms timer below.
                                            val msg =
                                                ATraderApp.appContext.getString(R.string.disconnect_alert)
                                                    .format(
                                                        "10"
                                                    )
                                            builder.setMessage(msg)
                                                .setPositiveButton(ATraderApp.appContext.getString(R.string.btn_ok)) { dialog, which ->
                                                    android.os.Process.killProcess(
                                                        android.os.Process.myPid()
                                                    )
                                                }
                                            alert = builder.create()
                                            alert?.show()
                                            // Ticks every 1000 ms for 10000 ms. Each tick lowers
                                            // count by one and rewrites the dialog's message view
                                            // with the new number.
                                            object : CountDownTimer(10000, 1000) {
                                                var count = 10
                                                override fun onTick(millisUntilFinished: Long) {
                                                    count--
                                                    val msg =
                                                        ATraderApp.appContext.getString(R.string.disconnect_alert)
                                                            .format(
                                                                "" + count
                                                            )

                                                    val alertMessage =
                                                        alert?.findViewById<View>(android.R.id.message)
                                                    // Relies on the dialog exposing its message as a
                                                    // TextView under android.R.id.message.
                                                    val messageText =
                                                        alertMessage as TextView
                                                    messageText.text = msg
                                                }

                                                // The process ends here when the timer expires
                                                // without the OK button being pressed.
                                                override fun onFinish() {
                                                    android.os.Process.killProcess(
                                                        android.os.Process.myPid()
                                                    )
                                                }
                                            }.start()
                                        }
                                    }
                                } else {
                                    // All other tokens update the account totals on this thread.
                                    // Observers then get the raw message String, unlike quote
                                    // updates, which pass a list, so observers must check the
                                    // argument type.
                                    processReflection(message)
                                    Handler(Looper.getMainLooper()).post {
                                        setChanged()
                                        notifyObservers(message)
                                    }
                                }
                            }
                        } catch (e: JSONException) {
                            // Only JSON parse errors are caught here and logged.
                            e.message?.let { Log.e("exception on client reflection", it) }
                        }

                    }
                }
            }
        }

        // Borrows a connection and blocks in subscribe until both channels are unsubscribed or the
        // connection fails. The finally block then returns the connection to the pool. The log
        // lines after subscribe run only once it has returned.
        val runnable = Runnable {
            var j: Jedis? = null
            try {
                // A null pool makes !! throw. The catch below logs it, and this thread ends
                // without a subscription.
                j = getPoolInstance()!!.resource
                Log.e("Connecting", "Connecting")
                j!!.subscribe(jedisPubSub, "messageQueue", "clients_reflection")
                Log.e("subscribing", "subscribing")
                Log.e("subscribe returned", "closing down")
            } catch (x: Exception) {
                Log.e(">>> OH NOES Sub - ", "" + x.message)
            } finally {
                j?.close()
            }
        }

        // Every setupSubscriber call that gets this far starts a new thread named
        // "subscriberThread".
        Thread(runnable, "subscriberThread").start()

        return jedisPubSub
    }

    /**
     * Applies account events from reflection messages. Token 31 updates decimalDigitMap for any
     * user. Tokens 11, 12 and 13 change balance or credit only when AFFECTED_ID matches the
     * logged-in user.
     */
    fun processReflection(trxData: String?) {
        if (trxData == null)
            return
        try {
            val obj = JSONObject(trxData)
            // A message without both keys is ignored, token 31 included.
            if (obj.has("FUNCTION_TOKEN") && obj.has("AFFECTED_ID")) {
                val functionToken = obj.getString("FUNCTION_TOKEN")
                val affectedId = obj.getString("AFFECTED_ID")
                if (functionToken.equals("31", true)) {
                    // Stores data.decimalDigits under an integer id read from the same data
                    // object.
                    decimalDigitMap[obj
                        .getJSONObject("data")
                        .getInt("")] = obj.getJSONObject("data")
                        .getInt("decimalDigits")
                } else if (affectedId.equals(
                        AppManager.sharedInstance().loggedInUserId,
                        true
                    )
                ) {

                    // Changes are made to the value read here and written back through
                    // FSRepository.mFs on the main thread at the end.
                    val mFs = FSRepository.mFs
                    // Token 11 adds a transaction. Types 1 and 5 raise the balance, type 2 lowers
                    // it, type 3 raises credit and type 4 lowers it. Any other type changes
                    // nothing.
                    if (functionToken == "11") {
                        val data = obj.getJSONObject("data")
                        val trxAmount = data.getString("trxAmount")
                        val trxType = data.getString("")

                        if (trxType.equals(
                                "1",
                                true
                            )
                        ) {
                            mFs.balance = mFs.balance + trxAmount.toDouble()
                        } else if (trxType.equals(
                                "2",
                                true
                            )
                        ) {
                            mFs.balance = mFs.balance - trxAmount.toDouble()
                        } else if (trxType.equals(
                                "5",
                                true
                            )
                        ) {
                            mFs.balance = mFs.balance + trxAmount.toDouble()
                        } else if (trxType.equals(
                                "3",
                                true
                            )
                        ) {
                            mFs.credit = mFs.credit + trxAmount.toDouble()
                        } else if (trxType.equals(
                                "4",
                                true
                            )
                        ) {
                            mFs.credit = mFs.credit - trxAmount.toDouble()
                        }

                    } else if (functionToken == "12") {
                        val data = obj.getJSONObject("data")
                        val trxAmount = data.getString("trxAmount")
                        val trxPrevousAmount = data.getString("trxPrevousAmount")
                        val trxType = data.getString("")

                        if (trxType.equals(
                                "1",
                                true
                            )
                        ) {
                            mFs.balance =
                                mFs.balance + (trxAmount.toDouble() - trxPrevousAmount.toDouble())
                        } else if (trxType.equals(
                                "2",
                                true
                            )
                        ) {
                            mFs.balance =
                                mFs.balance - (trxAmount.toDouble() - trxPrevousAmount.toDouble())
                        } else if (trxType.equals(
                                "5",
                                true
                            )
                        ) {
                            mFs.balance =
                                mFs.balance + (trxAmount.toDouble() - trxPrevousAmount.toDouble())
                        } else if (trxType.equals(
                                "3",
                                true
                            )
                        ) {
                            mFs.credit =
                                mFs.credit + (trxAmount.toDouble() - trxPrevousAmount.toDouble())
                        } else if (trxType.equals(
                                "4",
                                true
                            )
                        ) {
                            mFs.credit =
                                mFs.credit - (trxAmount.toDouble() - trxPrevousAmount.toDouble())
                        }
                    } else if (functionToken == "13") {
                        val data = obj.getJSONObject("data")
                        val trxAmount = data.getString("trxAmount")
                        val trxType = data.getString("")

                        if (trxType.equals(
                                "1",
                                true
                            )
                        ) {
                            mFs.balance = mFs.balance - trxAmount.toDouble()
                        } else if (trxType.equals(
                                "2",
                                true
                            )
                        ) {
                            mFs.balance = mFs.balance + trxAmount.toDouble()
                        } else if (trxType.equals(
                                "5",
                                true
                            )
                        ) {
                            mFs.balance = mFs.balance - trxAmount.toDouble()
                        } else if (trxType.equals(
                                "3",
                                true
                            )
                        ) {
                            mFs.credit = mFs.credit - trxAmount.toDouble()
                        } else if (trxType.equals(
                                "4",
                                true
                            )
                        ) {
                            mFs.credit = mFs.credit + trxAmount.toDouble()
                        }
                    }
                    // The standing's LiveData may only be set on the main thread.
                    Handler(Looper.getMainLooper()).post { FSRepository.mFs = mFs }

                }
            }
        } catch (e: Exception) {
            // Any missing field or non-numeric amount ends processing here. Changes already
            // applied to the local value are not posted, because the main thread post comes last.
            Log.e("jediserror", "" + e)
        }

    }


    /** Another session took this login over (token 7): back to the login screen, unsubscribed. */
    fun startLoginActivity() {
        // Cleared first so that a later setupSubscriber call starts a new subscription instead of
        // unsubscribing.
        isSubscribed = false
        // The switch happens only when the current activity is a BaseActivity; otherwise the safe
        // cast gives null and nothing opens.
        Handler(Looper.getMainLooper()).post {
            (ATraderApp.currentActivity() as? BaseActivity)?.openActivityWithFinish(LoginActivity::class.java, true)
        }
    }
}
