/*
 * Drives SplashActivity under Robolectric against three directory answers: the test broker's list,
 * a refused connection and an empty JSON array. Each time it checks that the splash finishes and
 * starts LoginActivity. Before each test, the server repository is reset through
 * TestServers.forgetServer, so the repository reads the directory URL that the test then sets on
 * AppManager.
 */
package com.lanredor.Chessboard

import android.content.Intent
import android.widget.TextView
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.view.LoginActivity
import com.lanredor.Chessboard.view.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket

/** The start: the launcher SplashActivity fetches the server directory and opens LoginActivity. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun freshServerRepository() = TestServers.forgetServer()

    /**
     * Builds and resumes the splash, then runs the main looper until the splash is finishing. It
     * returns the intent the splash started; nextStartedActivity also takes that intent off the
     * shadow's queue.
     */
    private fun startSplash(): Intent {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        TestServers.waitFor("the splash to move on") { splash.isFinishing }
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun splashFetchesTheServerListAndOpensLogin() {
        AppManager.sharedInstance().jsonServerUrl = TestServers.broker.directoryUrl
        val next = startSplash()
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        val label = login.findViewById<TextView>(R.id.text_server)!!.text.toString()
        println("Started: ${login.javaClass.simpleName} showing \"$label\"")
        assertEquals("Server: Demo Broker", label)
    }

    @Test
    fun unreachableDirectoryShowsAToastThenOpensLogin() {
        // Binding port 0 gets a free port from the OS, and closing the socket at once leaves
        // nothing listening there, so the directory request is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        AppManager.sharedInstance().jsonServerUrl = "http://127.0.0.1:$closedPort/directory/"
        val next = startSplash()
        // The splash shows the network toast and still moves on to login, so both the toast and
        // the intent are checked.
        assertEquals(ATraderApp.appContext.getString(R.string.check_network), ShadowToast.getTextOfLatestToast())
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun anEmptyServerListStillOpensLogin() {
        // Port 0 again picks a free loopback port. The handler answers every path with a 200 and a
        // length of exactly two bytes, which matches the body "[]".
        val directory = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        directory.createContext("/") { it.sendResponseHeaders(200, 2); it.responseBody.use { body -> body.write("[]".toByteArray()) } }
        directory.start()
        try {
            AppManager.sharedInstance().jsonServerUrl = "http://127.0.0.1:${directory.address.port}/directory/"
            assertEquals(LoginActivity::class.java.name, startSplash().component!!.className)
        } finally {
            // Runs even when the assertion fails, and stop(0) does not wait for open exchanges, so
            // no listener outlives the test.
            directory.stop(0)
        }
    }
}
