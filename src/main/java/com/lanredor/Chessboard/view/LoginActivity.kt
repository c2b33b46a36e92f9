/*
 * Runs the login screen. It collects a username and password, or unlocks a stored password through
 * a biometric prompt, and passes them to LoginViewModel.handleLoginClick. onCreate binds the
 * layout and registers the observers once. onResume rebuilds the screen each time it returns: the
 * biometric link, the server label, the real-account button and the saved credentials. The view
 * model's two LiveData streams end each attempt, either opening MainActivity or showing an error
 * dialog. Both clear the progress bar and touch block that onClickLogin sets, and the steps share
 * the username, password, autoLogin, isBiometricEnabled and isFirstRun preferences.
 */
package com.lanredor.Chessboard.view

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.JedisClient
import com.lanredor.Chessboard.data.RedisReflection
import com.lanredor.Chessboard.data.api.RequestCallBack
import com.lanredor.Chessboard.data.global.AppConfig
import com.lanredor.Chessboard.data.repository.ServersRepository
import com.lanredor.Chessboard.data.repository.UserRepository
import com.lanredor.Chessboard.databinding.ActivityLoginBinding
import com.lanredor.Chessboard.databinding.DialogVerificationBinding
import com.lanredor.Chessboard.utils.BiometricPromptUtils
import com.lanredor.Chessboard.utils.CryptographyManager
import com.lanredor.Chessboard.view.viewmodel.LoginViewModel
import java.util.concurrent.Executor

class LoginActivity : BaseActivity() {

    private lateinit var loginBinding: ActivityLoginBinding
    private lateinit var loginViewModel: LoginViewModel
    /**
     * Remember-me choice. readDataFromPref loads it from the autoLogin preference, the checkbox
     * changes it, and it is written back to autoLogin only after a successful login.
     */
    private var mAutoLogin: Boolean = false
    private var mUsername = ""
    private var mPassword = ""

    private lateinit var executor: Executor
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var promptInfo: BiometricPrompt.PromptInfo

    /**
     * One instance serves every decryption here: the pre-filled password field, readDataFromPref
     * and the biometric prompt path.
     */
    private val cryptographyManager = CryptographyManager()

    /**
     * This is a custom getter, so every read reloads the wrapper from the private biometric_prefs
     * file under the key ciphertext_wrapper. A null result means no biometric-protected password
     * is stored, and every caller then does nothing.
     */
    private val ciphertextWrapper
        get() = cryptographyManager.getCiphertextWrapperFromSharedPrefs(
            applicationContext,
            "biometric_prefs",
            Context.MODE_PRIVATE,
            "ciphertext_wrapper"
        )


    override fun onCreate(savedInstanceState: Bundle?) {
        AppConfig.setActivityModes(this)
        super.onCreate(savedInstanceState)
        loginBinding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(loginBinding.root)
        // Scoped to this activity, so the same view model is returned across configuration
        // changes.
        loginViewModel = ViewModelProvider(this).get(LoginViewModel::class.java)
        // Observers are registered once here with the activity as lifecycle owner. Repeated
        // onResume calls therefore never add duplicate observers.
        initObservers()
    }

    /**
     * Everything here runs again on each return to the screen, so preferences and the current
     * server are read afresh every time.
     */
    override fun onResume() {
        super.onResume()
        val canAuthenticate = BiometricManager.from(applicationContext).canAuthenticate()
        if (canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS) {
            // The biometric link is offered only after the first run and only once biometrics is
            // enabled. In every other case, and when the device cannot authenticate, it is hidden.
            if(!ATraderApp.prefs.pull("isFirstRun", true) &&
                ATraderApp.prefs.pull("isBiometricEnabled", false)){
                loginBinding.tvUseBiometrics.visibility = View.VISIBLE
                loginBinding.tvUseBiometrics.paintFlags =
                    loginBinding.tvUseBiometrics.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG
                // Lets the user reopen the prompt after dismissing it. With no stored wrapper, a
                // tap does nothing.
                loginBinding.tvUseBiometrics.setOnClickListener {
                    if (ciphertextWrapper != null) showBiometricPromptForDecryption()
                }
                // The prompt also opens by itself on every resume that meets these conditions.
                showBiometricPromptForDecryption()
            }else {
                loginBinding.tvUseBiometrics.visibility = View.GONE
            }
        } else {
            loginBinding.tvUseBiometrics.visibility = View.GONE
        }
        // Initialize User interface
        setUpViews()

        // A non-empty company name means a server is already selected, so only the label and Redis
        // settings need refreshing.
        if (!ServersRepository.currentServer.companyName.equals("", ignoreCase = true)) {
            setServerBtn()
        } else { //if current server is still not set connect to the server
            // Otherwise the server list is fetched. On success the callback updates the label, the
            // Redis settings and the real-account button. On failure it shows a network toast and
            // a no-internet label.
            ServersRepository.getInstance().getServers(object : RequestCallBack {
                override fun onSuccess(message: String) {
                    setServerBtn()
                    loginBinding.btnReal.visibility =
                        if (ServersRepository.currentServer.realAccountURL.length > 0) View.VISIBLE else View.GONE
                }

                override fun onFailure(th: Throwable) {
                    Toast.makeText(
                        ATraderApp.appContext,
                        getString(R.string.check_network),
                        Toast.LENGTH_SHORT
                    ).show()
                    loginBinding.textServer.text = getString(R.string.no_internet)
                }
            }, true)
        }
        // This is evaluated against the current server at this moment; the fetch above sets it
        // again once it completes.
        if (ServersRepository.currentServer.realAccountURL.length > 0) {
            loginBinding.btnReal.visibility = View.VISIBLE
        } else {
            loginBinding.btnReal.visibility = View.GONE
        }
        // Read User Data from local storage
        readDataFromPref()
    }

    /**
     * Shows the selected server's company name and points JedisClient at that server's Redis URL
     * and password. It must run again whenever currentServer changes, as both callers in onResume
     * do.
     */
    private fun setServerBtn() {
        val companyName = ServersRepository.currentServer.companyName
        loginBinding.textServer.text = "Server: $companyName"
        JedisClient.setRedisUrl(
            ServersRepository.currentServer.redisUrl,
            ServersRepository.currentServer.redisPW
        )
    }

    private fun setUpViews() {
        // A non-empty COMPANY_NAME resource turns on isDedicatedApp, which hides the server
        // picker. This code only ever sets the flag to true.
        val appName = ATraderApp.appContext.getString(R.string.COMPANY_NAME)
        if (appName.isNotEmpty()) {
            ATraderApp.isDedicatedApp = true
        }

        if (ATraderApp.isDedicatedApp) loginBinding.serverLayout.visibility = View.GONE

        loginBinding.textServer.setOnClickListener {
            val intent = Intent(this, ServerListActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }

        loginBinding.btnLogin.setOnClickListener { onClickLogin() }
        loginBinding.btnReal.setOnClickListener { onClickReal() }
        loginBinding.registerBtn.setOnClickListener {
            val intent = Intent(this, RegisterActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("ParentID", ServersRepository.currentServer.demoParentUserID)
            startActivity(intent)
        }
        // The saved value is applied before the listener is attached, so loading it does not fire
        // the listener.
        loginBinding.chbRemember.isChecked = ATraderApp.prefs.pull("autoLogin", false)
        loginBinding.chbRemember.setOnCheckedChangeListener { _, isChecked ->
            mAutoLogin = isChecked
        }
        // Pressing Enter on the password field hides the keyboard and submits. Returning true
        // consumes the key so it is not handled further. Key-up events and other keys return false
        // and pass through.
        loginBinding.etPassword.setOnKeyListener { _: View?, keyCode: Int, event: KeyEvent ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    loginBinding.etPassword.clearFocus()
                    loginBinding.etPassword.isCursorVisible = false
                    // The keyboard is hidden through whichever view still reports focus. If none
                    // does, this step is skipped and the login still proceeds.
                    val view: View? = getCurrentFocus()
                    if (view != null) {
                        val imm: InputMethodManager? =
                            getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                        imm?.hideSoftInputFromWindow(view.getWindowToken(), 0)
                    }
                    onClickLogin()
                    return@setOnKeyListener true
                }
            }
            false
        }
        // The username is pre-filled when either remember-me or biometrics is on.
        if (ATraderApp.prefs.pull("autoLogin", false) ||
            ATraderApp.prefs.pull("isBiometricEnabled", false)
        ) {
            loginBinding.etUsername.setText(ATraderApp.prefs.pull("username", ""))
        }
        // The password is filled, decrypted from prefs, only for remember-me without biometrics.
        // With biometrics on, the field stays empty and the prompt supplies the password instead.
        if (ATraderApp.prefs.pull("autoLogin", false) &&
            !ATraderApp.prefs.pull("isBiometricEnabled", false)
        ) {
            loginBinding.etPassword.setText(cryptographyManager.decryptPassword(ATraderApp.prefs.pull("password", "")))
        }
    }

    private fun initObservers() {
        // A true result opens MainActivity through openActivityWithFinish, clears the spinner and
        // touch block, resets RedisReflection.isLoggedOut and saves the remember-me choice. When
        // UserRepository.isLoggedOut is set, or the value is false, none of this happens.
        loginViewModel.loginResponseLiveData.observe(this) {
            if (it) {
                if (!UserRepository.isLoggedOut) {
                    openActivityWithFinish(MainActivity::class.java, false)
                    loginBinding.progressBar.visibility = View.GONE
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    RedisReflection.isLoggedOut = false
                    ATraderApp.prefs.push("autoLogin", mAutoLogin)
                }
            }
        }
        // An empty string is ignored, so only a non-empty error produces a dialog.
        loginViewModel.errorLoginResponseLiveData.observe(this) {
            if (it.length > 0) {
                var errorMessage = it
                // A connection failure is matched case-insensitively on the text "failed to
                // connect to" and replaced by the localized failed_connect_server message. Any
                // other error is shown as received.
                if (it.contains("failed to connect to", true)) {
                    errorMessage =
                        ATraderApp.appContext.getString(R.string.failed_connect_server)
                }

                // The title comes from the selectedServerName preference and falls back to
                // login_error_title.
                AlertDialog.Builder(this)
                    .setTitle(
                        ATraderApp.prefs.pull(
                            "selectedServerName",
                            getString(R.string.login_error_title)
                        )
                    )
                    .setMessage(errorMessage)
                    .setPositiveButton(android.R.string.yes) { _, _ ->
                        if (it.equals("Email not verified", true)) {
                            showVerifyDialog()
                        }
                    }
                    .show()
                loginBinding.progressBar.visibility = View.GONE
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                // A failed attempt turns auto-login off in prefs, whatever the checkbox shows.
                ATraderApp.prefs.push("autoLogin", false)

            }
        }
    }

    /**
     * Builds the email verification dialog. Resend asks for a new token using the email alone, and
     * Verify submits the email plus the token. Each shows the dialog's own spinner until its
     * callback returns.
     */
    private fun showVerifyDialog() {

        val viewGroup = findViewById<ViewGroup>(android.R.id.content)
        val dialogBinding = DialogVerificationBinding.inflate(layoutInflater)
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setView(dialogBinding.root)
        val dialog = alertDialog.create()

        // Resend needs only the email. An empty field shows an error and sends nothing.
        dialogBinding.btnResend.setOnClickListener { v: View? ->
            if (dialogBinding.etEmail.text.toString().length == 0) {
                showErrorDialog(getString(R.string.error_req_Email))
                return@setOnClickListener
            }

            dialogBinding.progressBar.visibility = View.VISIBLE
            UserRepository.resendToken(
                dialogBinding.etEmail.text.toString(),
                object : RequestCallBack {
                    override fun onSuccess(message: String) {
                        dialogBinding.progressBar.visibility = View.GONE
                    }

                    override fun onFailure(th: Throwable) {
                        dialogBinding.progressBar.visibility = View.GONE
                        // Failures are passed to AppManager.showError. The verification dialog
                        // stays open, so the user can retry.
                        AppManager.sharedInstance().showError(th, null)
                    }
                }
            )
        }

        // Verify checks the email and then the token, in that order, so only the first missing
        // field is reported.
        dialogBinding.btnVerify.setOnClickListener(View.OnClickListener { v: View? ->
            if (dialogBinding.etEmail.text.toString().length == 0) {
                showErrorDialog(getString(R.string.error_req_Email))
                return@OnClickListener
            }
            if (dialogBinding.etToken.text.toString().length == 0) {
                showErrorDialog(getString(R.string.error_req_Token))
                return@OnClickListener
            }

            dialogBinding.progressBar.visibility = View.VISIBLE
            UserRepository.verifyEmail(
                dialogBinding.etEmail.text.toString(),
                dialogBinding.etToken.text.toString(),
                object : RequestCallBack {
                    override fun onSuccess(message: String) {
                        dialogBinding.progressBar.visibility = View.GONE
                        // An empty success message means the email was verified and closes the
                        // dialog. Any other text is treated as an error and shown in a separate
                        // alert, leaving the verification dialog open.
                        var errorMessage = message
                        if (message.length == 0) {
                            dialog.dismiss()
                        } else {
                            if (message.contains("failed to connect to", true)) {
                                errorMessage =
                                    ATraderApp.appContext.getString(R.string.failed_connect_server)
                            }
                            // Inside the OK handler, the lambda's dialog parameter shadows the
                            // outer dialog. cancel therefore closes only this message alert.
                            AlertDialog.Builder(this@LoginActivity)
                                .setTitle(AppManager.sharedInstance().currentServerName)
                                .setMessage(errorMessage)
                                .setPositiveButton(android.R.string.ok
                                ) { dialog, _ ->
                                    dialog.cancel()
                                }.show()
                        }
                    }

                    override fun onFailure(th: Throwable) {
                        dialogBinding.progressBar.visibility = View.GONE
                        AppManager.sharedInstance().showError(th, null)
                    }
                }
            )
        })
        dialog.show()
    }

    /**
     * A blank username or password stops here with a toast, username first, and no request is
     * sent. Otherwise the spinner is shown and FLAG_NOT_TOUCHABLE blocks all touches on the
     * window. One of the observers in initObservers clears that flag when the result arrives.
     */
    fun onClickLogin() {
        val username: String = loginBinding.etUsername.text.toString()
        val password: String = loginBinding.etPassword.text.toString()
        if (username.length == 0) {
            Toast.makeText(
                ATraderApp.appContext,
                getString(R.string.empty_username_warning),
                Toast.LENGTH_SHORT
            ).show()
            return
        } else if (password.length == 0) {
            Toast.makeText(
                ATraderApp.appContext,
                getString(R.string.empty_password_warning),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        loginBinding.progressBar.visibility = View.VISIBLE
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        loginViewModel.handleLoginClick(username, password)
    }

    fun onClickReal() {
        // A real account is opened on the current server's realAccountURL, in the app's web view.
        startActivity(Intent(this, NewsWebViewActivity::class.java)
            .putExtra("url", ServersRepository.currentServer.realAccountURL)
            .putExtra("from", getString(R.string.open_real_account)))
    }

    /**
     * Loads the saved username, the decrypted stored password and the remember-me flag into the
     * fields.
     */
    fun readDataFromPref() {
        mUsername = ATraderApp.prefs.pull("username", "")
        mPassword = cryptographyManager.decryptPassword(ATraderApp.prefs.pull("password", ""))
        mAutoLogin = ATraderApp.prefs.pull("autoLogin", false)
    }

    /**
     * Shows a biometric prompt with a cipher initialized from the stored initialization vector,
     * so the saved password can be decrypted after authentication.
     */
    private fun showBiometricPromptForDecryption() {
        // Nothing is shown when no wrapper is stored. The cipher is initialised for decryption
        // with the saved IV under the key named by secret_key_name, then wrapped in a
        // CryptoObject. Success returns through decryptAndStorePassword with that cipher, and
        // errors through authFailed.
        ciphertextWrapper?.let { textWrapper ->
            val secretKeyName = getString(R.string.secret_key_name)
            val cipher = cryptographyManager.getInitializedCipherForDecryption(
                secretKeyName, textWrapper.initializationVector
            )
            // A new prompt is created on every call, replacing any earlier one held in the field.
            biometricPrompt =
                BiometricPromptUtils.createBiometricPrompt(this, ::authFailed,::decryptAndStorePassword)
            val promptInfo = BiometricPromptUtils.createPromptInfo(this)
            biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
        }
    }

    /**
     * Error callback for the prompt. It shows the given text as a short toast.
     */
    private fun authFailed(errorString: String ) {
        Toast.makeText(this, errorString, Toast.LENGTH_SHORT).show()
    }

    /**
     * Runs after a successful authentication. It decrypts the stored ciphertext with the cipher
     * carried in the result and logs in with the saved username. This path calls handleLoginClick
     * directly, without the spinner or touch block that onClickLogin sets.
     */
    private fun decryptAndStorePassword(  authResult: BiometricPrompt.AuthenticationResult) {

        ciphertextWrapper?.let { textWrapper ->
            authResult.cryptoObject?.cipher?.let {
                val plaintext = cryptographyManager.decryptData(textWrapper.ciphertext, it)

                var username = ATraderApp.prefs.pull("username", "")
                var password = plaintext
                // Both values must be non-empty. An empty saved username or an empty decrypted
                // password shows password_store_error instead of attempting a login.
                if (username.length > 0 && password.length > 0) {
                    loginViewModel.handleLoginClick(username, password)
                }else {
                    Toast.makeText(
                        this,
                        getString(R.string.password_store_error),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
        }
    }

    private fun isBioMetricSupported(): Boolean {
        val biometricManager = BiometricManager.from(this)
        when (biometricManager.canAuthenticate()) {
            BiometricManager.BIOMETRIC_SUCCESS ->
                Log.e("Biometric Status", "App can authenticate using biometrics.")

            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                Log.e("Biometric Status", "No biometric features available on this device.")
                return false
            }

            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                Log.e("Biometric Status", "Biometric features are currently unavailable.")
                return false
            }

            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                Log.e(
                    "Biometric Status",
                    "The user hasn't associated any biometric credentials with their account."
                )
                return false
            }

            else -> return false
        }
        return true
    }

    private fun initBiometricPrompt() {
        executor = ContextCompat.getMainExecutor(this)
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                Toast.makeText(
                    this@LoginActivity.applicationContext,
                    "Authentication error: $errString", Toast.LENGTH_SHORT
                )
                    .show()
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                Toast.makeText(
                    this@LoginActivity.applicationContext,
                    "Authentication succeeded!", Toast.LENGTH_SHORT
                )
                    .show()
                var username = ATraderApp.prefs.pull("username", "")
                var password = cryptographyManager.decryptPassword(ATraderApp.prefs.pull("password", ""))
                loginViewModel.handleLoginClick(username, password)
            }

            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                Toast.makeText(
                    this@LoginActivity.applicationContext, "Authentication failed",
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        }
        biometricPrompt = BiometricPrompt(this, executor, callback)

        promptInfo = BiometricPrompt.PromptInfo.Builder().apply {
            setTitle(getString(R.string.prompt_info_title))
            setSubtitle(getString(R.string.prompt_info_subtitle))
            setConfirmationRequired(false)
            setNegativeButtonText(getString(R.string.prompt_info_use_app_password))
        }.build()
    }
}
