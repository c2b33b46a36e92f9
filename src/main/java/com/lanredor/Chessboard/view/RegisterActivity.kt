/*
 * Screen for registering a demo trading account: it collects name, email, username, phone,
 * password, country and a starting deposit, checks the required fields, builds a SignUpForm and
 * sends it through UserRepository.registerDemo. onCreate inflates the view binding, reads an
 * optional parent ID from the launching intent, wires the deposit spinner and buttons, then asks a
 * public geolocation service for the caller's country to preselect the country picker. A separate
 * dialog lets the user resend a verification token or verify an email with one. Repository
 * callbacks hide progress indicators, then either close the screen or dialog or show the server's
 * message.
 */
package com.lanredor.Chessboard.view

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.api.RequestCallBack
import com.lanredor.Chessboard.data.api.RetrofitClient
import com.lanredor.Chessboard.data.global.AppConfig
import com.lanredor.Chessboard.data.model.DataModel
import com.lanredor.Chessboard.data.repository.UserRepository
import com.lanredor.Chessboard.databinding.ActivityRegisterBinding
import com.lanredor.Chessboard.databinding.DialogVerificationBinding
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as its own spinner and click listener; onClick only routes the register button, while the
 * verify button uses its own lambda.
 */
class RegisterActivity : BaseActivity(), AdapterView.OnItemSelectedListener, View.OnClickListener {
    /**
     * Assigned in onCreate and unwrapped with !! everywhere else, so no method touching views may
     * run before onCreate.
     */
    private var binding: ActivityRegisterBinding? = null

    /**
     * Spinner choices for the starting balance; createDemo parses the selected entry with toLong,
     * so every entry must stay a plain digit string, e.g. "50000" becomes 50000L.
     */
    var deposits: Array<String> = arrayOf(
        "10000",
        "50000",
        "100000",
        "1000000"
    )

    /**
     * Read once when the activity object is built; when it is empty, onRegisterClick skips all
     * required-field checks and goes straight to createDemo.
     */
    var serverName : String = AppManager.sharedInstance().currentServerName
    /**
     * Defaults to "1" and is converted to Long in createDemo, so any value placed here must be
     * numeric.
     */
    var parentID : String = "1"
    val locationJsonURL = "http://ip-api.com/json"
    /**
     * Holds the country name from the location lookup, or empty after a failed lookup.
     */
    var country : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        AppConfig.setActivityModes(this)
        super.onCreate(savedInstanceState)
        binding = ActivityRegisterBinding.inflate(layoutInflater)
        setSupportActionBar(binding!!.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // Any extras bundle causes ParentID to be read and to replace the default.
        if(intent.extras != null){
            parentID = intent.getStringExtra("ParentID").toString()
        }
        // Runs before setContentView, which works because the binding already holds the inflated
        // views.
        setUpViews()
        setContentView(binding!!.root)
        // Started after the content view is set, so the callback can update the country picker.
        loadCountry()
    }

    private fun setUpViews(){
        // For Arabic the up-navigation icon is swapped to the forward arrow to match right-to-left
        // layout.
        if(AppManager.sharedInstance().currentLanguage().equals("ar", ignoreCase = true)){
            binding!!.toolbar.setNavigationIcon(R.drawable.ic_forward)
        }
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, deposits)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding!!.spDeposit.adapter = adapter
        // Selects the first deposit without animation.
        binding!!.spDeposit.setSelection(0, false)
        binding!!.spDeposit.onItemSelectedListener = this
        binding!!.btnRegister.setOnClickListener(this)
        binding!!.btnVerify.setOnClickListener {
            showVerifyDialog()
        }
        // Night mode is read with a default of false; only then are the picker's text colors
        // forced to white.
        if(ATraderApp.prefs.pull("is_night_mode", false)){
            binding!!.ccp.setContentColor(
                ATraderApp.appContext.getColor(R.color.white))
            binding!!.ccp.setDialogTextColor( ATraderApp.appContext.getColor(R.color.white))
        }
    }

    private fun verifyAccount() {

    }

    private fun loadCountry() {
        // Asynchronous call; Retrofit delivers these callbacks on the Android main thread, so the
        // picker can be updated directly.
        RetrofitClient.apiInterface.getCountry(locationJsonURL).enqueue(object :
            Callback<DataModel.LocationResponse?> {
            override fun onResponse(
                call: Call<DataModel.LocationResponse?>,
                response: Response<DataModel.LocationResponse?>
            ) {
                val res = response.body()
                // A missing body leaves both the country field and the picker unchanged.
                if (res != null) {
                    country = res.country
                    binding!!.ccp.setCountryForNameCode(res.countryCode)
                }
            }
            override fun onFailure(call: Call<DataModel.LocationResponse?>, t: Throwable) {
                country = ""
            }
        })
    }

    private fun showVerifyDialog(){
        val vg: ViewGroup? = findViewById(android.R.id.content)
        // A fresh dialog binding is inflated on each call, so each dialog starts with empty
        // fields.
        val dBinding: DialogVerificationBinding =
            DialogVerificationBinding.inflate(
                layoutInflater
            )
        val mBuilder = AlertDialog.Builder(this)
        mBuilder.setView(dBinding.root)
        val mAlertDialog = mBuilder.create()
        // Resending needs only the email; the progress bar stays visible until either callback
        // hides it.
        dBinding.btnResend.setOnClickListener {
            if (dBinding.etEmail.text.toString().isEmpty()) {
                showErrorDialog(getString(R.string.error_req_Email))
            }else{
                dBinding.progressBar.visibility = View.VISIBLE
                UserRepository.resendToken(dBinding.etEmail.text.toString(), object : RequestCallBack {
                    override fun onSuccess(message: String) {
                        dBinding.progressBar.visibility = View.GONE
                    }
                    override fun onFailure(error: Throwable) {
                        dBinding.progressBar.visibility = View.GONE
                        AppManager.sharedInstance().showError(error, null)
                    }
                })
            }
        }
        // Checks email first, then token; only the first empty field is reported.
        dBinding.btnVerify.setOnClickListener {
            if (dBinding.etEmail.text.toString().isEmpty()) {
                showErrorDialog(getString(R.string.error_req_Email))
            }else if (dBinding.etToken.text.toString().isEmpty()) {
                showErrorDialog(getString(R.string.error_req_Token))
            }else{
                dBinding.progressBar.visibility = View.VISIBLE
                UserRepository.verifyEmail(dBinding.etEmail.text.toString(), dBinding.etToken.text.toString(), object : RequestCallBack {
                    override fun onSuccess(message: String) {
                        dBinding.progressBar.visibility = View.GONE
                        // An empty message counts as success and closes the dialog; otherwise the
                        // message appears in an OK dialog titled with the server name, and the
                        // verification dialog stays open.
                        if (message.isEmpty()) {
                            mAlertDialog.dismiss()
                        } else {
                            val dialog: Dialog? =
                                commonOkDialog(AppManager.sharedInstance().currentServerName,
                                    message, null)
                            dialog!!.show()
                        }
                    }
                    override fun onFailure(error: Throwable) {
                        dBinding.progressBar.visibility = View.GONE
                        AppManager.sharedInstance().showError(error, null)
                    }
                })
            }
        }
        mAlertDialog.show()
    }


    /**
     * Fields are checked in a fixed order and the first empty one stops registration; e.g. filled
     * first name and email but empty username shows the username error and returns.
     */
    fun onRegisterClick(){
        if (serverName.isNotEmpty()) {
            // Uses a null-safe check, so a null text value passes this test.
            if (binding!!.etFirstName.text?.isEmpty() == true) {
                showErrorDialog(getString(R.string.error_req_FullName))
                return
            } else if (binding!!.etEmail.text.toString().isEmpty()) {
                showErrorDialog(getString(R.string.error_req_Email))
                return
            } else if (binding!!.etUsername.text.toString().isEmpty()) {
                showErrorDialog(getString(R.string.error_req_UserName))
                return
            } else if (binding!!.etPhone.text.toString().isEmpty()) {
                showErrorDialog(getString(R.string.error_req_Phone))
                return
            } else if (binding!!.etPassword.text.toString().isEmpty()) {
                showErrorDialog(getString(R.string.error_req_Password))
                return
            }
        }
        createDemo()
    }

    /**
     * Reads every value straight from the views; the local country comes from the picker, not from
     * the looked-up field, and the last name is sent even when empty because it is never checked.
     */
    fun createDemo() {
        val country = binding!!.ccp.selectedCountryName
        val deposit = binding!!.spDeposit.selectedItem.toString().toLong()
        val email = binding!!.etEmail.text.toString()
        val first_name = binding!!.etFirstName.text.toString()
        val last_name = binding!!.etLastName.text.toString()
        val mobile_no = binding!!.etPhone.text.toString()
        val parent_id = parentID.toLong()
        val password = binding!!.etPassword.text.toString()
        val username = binding!!.etUsername.text.toString()
        val form = DataModel.SignUpForm(country, deposit, email, first_name,
            last_name, mobile_no, parent_id, password, username)
        // The progress HUD is shown before the request and hidden in both callbacks.
        showProgressHUD()
        UserRepository.registerDemo(form, object : RequestCallBack {
            override fun onSuccess(message: String) {
                hideProgressHUD()
                // An empty message means registration succeeded and the screen closes; otherwise
                // the message is shown and the user stays on the form.
                if (message.isEmpty()) {
                    finish()
                } else {
                    val dialog: Dialog? =
                        commonOkDialog(AppManager.sharedInstance().currentServerName, message, null)
                    dialog!!.show()
                }
            }
            override fun onFailure(error: Throwable) {
                hideProgressHUD()
                AppManager.sharedInstance().showError(error, null)
            }
        })
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (view == binding!!.spDeposit) {
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        TODO("Not yet implemented")
    }

    /**
     * Only the register button id leads to registration.
     */
    override fun onClick(v: View?) {

        if (v?.id == R.id.btn_register) {
            onRegisterClick()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow closes the screen.
            android.R.id.home -> {
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

}
