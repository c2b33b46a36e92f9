/*
 * Base activity that applies the saved language before creation and offers a reusable progress
 * dialog, OK dialogs, navigation helpers and keyboard hiding. Language changes go through
 * setLanguage, which rewrites the configuration of this activity's and the application's resources
 * and recreates; onCreate reapplies the stored language on every start.
 */
package com.lanredor.Chessboard.view

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import java.util.Locale

open class BaseActivity : AppCompatActivity() {

    private var progressHUD: AlertDialog? = null

    /** The saved language is applied before any view is inflated, so it survives a restart. */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (ATraderApp.prefs.exists("selectedLanguage")) applyLocale(Locale(AppManager.sharedInstance().currentLanguage()))
        super.onCreate(savedInstanceState)
    }

    /** A modal spinner that blocks the screen until hideProgressHUD. */
    fun showProgressHUD() {
        // Built once per activity and reused, so repeated calls show the same spinner.
        if (progressHUD == null) {
            progressHUD = AlertDialog.Builder(this)
                .setView(ProgressBar(this))
                .setCancelable(false)
                .create()
        }
        progressHUD!!.show()
    }

    fun hideProgressHUD() {
        progressHUD?.dismiss()
    }

    fun showErrorDialog(msg: String, listener: DialogInterface.OnClickListener? = null) {
        commonOkDialog(AppManager.sharedInstance().currentServerName, msg, listener)?.show()
    }

    /**
     * With a null listener the OK button just dismisses the dialog.
     */
    fun commonOkDialog(title: String?, msg: String?, listener: DialogInterface.OnClickListener?): AlertDialog? {
        return AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(R.string.btn_ok, listener)
            .create()
    }

    fun openActivity(cls: Class<*>, bundle: Bundle?) {
        val intent = Intent(this, cls)
        bundle?.let { intent.putExtras(it) }
        startActivity(intent)
    }

    /** Opens cls and finishes this one; clearTask also drops the rest of the back stack. */
    fun openActivityWithFinish(cls: Class<*>, clearTask: Boolean) {
        val intent = Intent(this, cls)
        // CLEAR_TASK only takes effect together with NEW_TASK; without clearTask the intent keeps
        // its default flags.
        if (clearTask) intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    fun hideKeyboard() {
        // With nothing focused there is no window token, so nothing is hidden.
        val view = currentFocus ?: return
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Applies the locale to this activity and the app context, recreating only on a change. */
    fun setLanguage(locale: Locale) {
        // Only the language is compared, e.g. switching from en_US to en_GB counts as no change
        // and doesn't recreate.
        if (resources.configuration.locale.language == locale.language) return
        applyLocale(locale)
        recreate()
    }

    private fun applyLocale(locale: Locale) {
        Locale.setDefault(locale)
        // The application context is updated too, so strings it loads, as HistoryAdapter's rows
        // do, follow the new language.
        for (res in listOf(resources, ATraderApp.appContext.resources)) {
            val config = res.configuration
            config.setLocale(locale)
            res.updateConfiguration(config, res.displayMetrics)
        }
    }
}
