/*
 * Shows the splash layout and restores the saved server URL and name into AppManager. It then
 * forces a fetch of the server list. Whether the fetch succeeds or fails, it routes to
 * MainActivity or LoginActivity and finishes.
 */
package com.lanredor.Chessboard.view

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.api.RequestCallBack
import com.lanredor.Chessboard.data.global.AppConfig
import com.lanredor.Chessboard.data.repository.ServersRepository

class SplashActivity : BaseActivity() {
    private val SPLASH_TIME_OUT: Long = 1000

    override fun onCreate(savedInstanceState: Bundle?) {
        AppConfig.setActivityModes(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val compName = ATraderApp.appContext.getString(R.string.COMPANY_NAME)
        // A non-empty COMPANY_NAME resource marks the app as dedicated. This code only ever sets
        // the flag to true.
        if (compName.isNotEmpty()) {
            ATraderApp.isDedicatedApp = true
        }

        // An empty default means no server was saved. In that case gotoLoginActivity always routes
        // to login.
        AppManager.sharedInstance().baseUrl =
            ATraderApp.prefs.pull("SELECTED_SERVER_URL", "")
        AppManager.sharedInstance().currentServerName =
            ATraderApp.prefs.pull("selectedServerName", "")
        ServersRepository.getInstance().getServers(object : RequestCallBack {

            override fun onSuccess(message: String) {
                gotoLoginActivity()
            }

            // On failure a toast is shown, but navigation still happens, so the splash does not
            // stall on network errors.
            override fun onFailure(th: Throwable) {
                Toast.makeText(ATraderApp.appContext, getString(R.string.check_network), Toast.LENGTH_SHORT).show();
                gotoLoginActivity()
            }
        }, forceFetch = true)
    }

    private fun gotoLoginActivity() {
        // MainActivity is chosen only when autoLogin is true and a base URL was restored. For
        // example, autoLogin true with no saved URL still opens LoginActivity.
        if (ATraderApp.prefs.pull("autoLogin",false)
            && AppManager.sharedInstance().baseUrl.isNotEmpty()) {

            startActivity(Intent(this@SplashActivity, MainActivity::class.java))
        } else {
            startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
        }
        // Removes the splash from the back stack, so pressing back does not return to it.
        finish()
    }
}
