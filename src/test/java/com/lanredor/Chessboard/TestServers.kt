/*
 * Gives the Robolectric tests one shared back end: a redis-server child process on a free loopback
 * port and a Broker running against it. Both are created lazily on first use and kept for the rest
 * of the JVM. The object initializer readies the host once, setting up the Retrofit platform and
 * the key store provider, before any test reaches either server. Tests call prepare or
 * forgetServer first, loginAsDemo to get a logged-in MainActivity, and waitFor to run the main
 * looper until a condition holds.
 */
package com.lanredor.Chessboard

import android.os.Looper
import android.view.View
import android.widget.EditText
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.JedisClient
import com.lanredor.Chessboard.data.model.Server
import com.lanredor.Chessboard.data.repository.ServersRepository
import com.lanredor.Chessboard.view.LoginActivity
import com.lanredor.Chessboard.view.MainActivity
import com.lanredor.broker.Broker
import org.robolectric.Robolectric
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.security.Security

/** The broker stand-in and a real Redis on loopback, started once for the whole test run. */
object TestServers {
    init {
        // Retrofit picks its platform once, by the VM name: as on a device, its callbacks then run
        // on the main looper rather than on OkHttp's threads.
        val vm = System.getProperty("java.vm.name")
        // The VM name is changed only around the class load of retrofit2.Platform and then
        // restored, so any later reader sees the real name.
        System.setProperty("java.vm.name", "Dalvik")
        Class.forName("retrofit2.Platform", true, TestServers::class.java.classLoader)
        System.setProperty("java.vm.name", vm)
        // Every login keeps the password encrypted under a key of the AndroidKeyStore.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(TestKeyStoreProvider())
    }

    /** Call first in every test: it readies the host as above, and lets a logout's unsubscribe end. */
    fun prepare() = awaitUnsubscribed()

    /**
     * A logout or a disconnect unsubscribes on a thread of its own, through the same JedisPubSub
     * that the next login subscribes with: a login before that thread has run would lose its new
     * subscription to it (on a device, logging in again takes far longer).
     */
    fun awaitUnsubscribed() =
        waitFor("the last session's subscription to end") { JedisClient.isSubscribed || JedisClient.jedisPubSub?.isSubscribed != true }

    /**
     * Finds a free port by binding port 0 and closing the socket, then hands that port to
     * redis-server. The process output is discarded, and a shutdown hook destroys the process when
     * the JVM exits.
     */
    val redisPort: Int by lazy {
        val port = ServerSocket(0).use { it.localPort }
        // The default user's password is "", so the AUTH "" that Jedis sends succeeds (as run.sh).
        val redis = ProcessBuilder("redis-server", "--bind", "127.0.0.1", "--port", "$port", "--save", "",
            "--appendonly", "no", "--user", "default", "on", "resetpass", ">", "~*", "&*", "+@all")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        Runtime.getRuntime().addShutdownHook(Thread { redis.destroy() })
        // Redis counts as ready once a TCP connect to the port succeeds; otherwise waitFor fails
        // the test after ten seconds.
        waitFor("redis on $port") { runCatching { java.net.Socket("127.0.0.1", port).close() }.isSuccess }
        port
    }
    /**
     * Lazy, so the first test that reads broker also starts Redis through redisPort, and every
     * later test reuses both.
     */
    val broker: Broker by lazy { Broker.start(0, "127.0.0.1", redisPort, "127.0.0.1", 300) }

    /** Forgets the server chosen by an earlier test: the app then starts as on a new install. */
    fun forgetServer() {
        // Lets any unsubscribe still pending from the last session finish before the state below
        // is reset.
        prepare()
        // The repository builds its directory client once, from the URL it sees first.
        ServersRepository::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        ServersRepository.currentServer = Server()
        AppManager.sharedInstance().baseUrl = ""
        AppManager.sharedInstance().currentServerName = ""
    }

    /** Logs in through LoginActivity against the broker stand-in and returns the MainActivity it opens. */
    fun loginAsDemo(user: String = "demo", password: String = "demo123"): MainActivity {
        // The server is forgotten before the directory URL is set, so the fresh repository builds
        // its client from the broker's URL.
        forgetServer()
        AppManager.sharedInstance().jsonServerUrl = broker.directoryUrl
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The form is filled only after the directory has answered and the current server has a
        // company name.
        waitFor("the server list") { ServersRepository.currentServer.companyName.isNotEmpty() }
        login.findViewById<EditText>(R.id.et_username)!!.setText(user)
        login.findViewById<EditText>(R.id.et_password)!!.setText(password)
        login.findViewById<View>(R.id.btn_login)!!.performClick()
        // peek leaves the intent queued, and the nextStartedActivity call below takes it.
        waitFor("MainActivity to open") { shadowOf(login).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
    }

    /** Runs the main looper until [done] holds, failing after ten seconds. */
    fun waitFor(what: String, done: () -> Boolean) {
        // The deadline is checked only after done() has returned false, so a condition that
        // already holds returns at once.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            // Robolectric's main looper runs posted callbacks only when idled, and only the main
            // thread may idle it here. The 20 ms sleep gives background threads, such as network
            // callbacks, time to progress.
            if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
