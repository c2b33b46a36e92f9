/*
 * Shows the app's settings and keeps each control in step with a key in ATraderApp.prefs. Each
 * control is read from prefs, and each change is written back to the same key. onCreateView builds
 * the update-frequency and language spinners, switching them to dark row layouts when
 * is_night_mode is set. onActivityCreated wires the theme, sound, always-on and biometric
 * checkboxes and the one-click amount field. Turning biometrics on runs a prompt with a cipher
 * from CryptographyManager. On success, encryptAndStorePassword re-encrypts the stored password
 * with that cipher; on error, disableBiometricChb turns the option back off.
 */
package com.lanredor.Chessboard.view.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.Fragment
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.databinding.SettingsFragmentBinding
import com.lanredor.Chessboard.utils.BiometricPromptUtils
import com.lanredor.Chessboard.utils.CryptographyManager
import com.lanredor.Chessboard.view.ChangePasswordActivity
import com.lanredor.Chessboard.view.MainActivity
import java.util.Locale

class SettingsFragment : Fragment() {
  private lateinit var binding: SettingsFragmentBinding
  private lateinit var cryptographyManager: CryptographyManager
  /**
   * Items of the language spinner; getLocaleCode maps the chosen text back to a locale code, so
   * entries must match its cases to save anything but "en".
   */
  var languages = arrayOf(
    "English",
    ATraderApp.appContext.getString(R.string.settings_arabic)
  )

  /**
   * Every entry must end in the two characters "ms", because the selection listener strips exactly
   * two characters before parsing the number.
   */
  var frequencies = arrayOf(
    "100ms",
    "250ms",
    "500ms",
    "750ms",
    "1000ms",
  )

  companion object {
    fun newInstance(): SettingsFragment {
      return SettingsFragment()
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {

    // Retitles the shared toolbar held by AppManager for this screen.
    AppManager.sharedInstance().toolBarText?.text = getString(R.string.settings)
    binding = SettingsFragmentBinding.inflate(layoutInflater, container, false)

    // frequency
    var frequencyAdapter =
      ArrayAdapter(
        ATraderApp.appContext,
        android.R.layout.simple_spinner_item,
        frequencies
      )

    frequencyAdapter.setDropDownViewResource(
      android.R.layout.simple_spinner_dropdown_item
    )

    // In night mode the adapter is rebuilt with the dark row layout for both the closed spinner
    // and its dropdown.
    if (ATraderApp.prefs.pull("is_night_mode", false)) {
      //set in dark mode layout
      frequencyAdapter =
        ArrayAdapter(
          ATraderApp.appContext,
          R.layout.spinner_list_dark,
          frequencies
        )

      frequencyAdapter.setDropDownViewResource(
        R.layout.spinner_list_dark
      )
    }

    binding.spUpdateFrequency.setAdapter(frequencyAdapter)
    // Restores the saved position without animation; the listener is attached only after this.
    binding.spUpdateFrequency.setSelection(AppManager.sharedInstance().getUpdateFrequencyId(), false)

    binding.spUpdateFrequency.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
      override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Example: "750ms" gives substring(0, 3) = "750", stored as 750, while the position 3 is
        // stored separately as updateFrequencyId.
        val value = parent?.getItemAtPosition(position).toString()
        // stored without the "ms" suffix
        ATraderApp.prefs.push("updateFrequency", value.substring(0, value.length - 2).toInt())
        ATraderApp.prefs.push("updateFrequencyId", position)
      }

      override fun onNothingSelected(parent: AdapterView<*>?) {

      }
    }

    // Falls back to "en" when no language has been chosen.
    val lang = ATraderApp.prefs.pull("selectedLanguage", "en")

    // Converts the saved code to its display text, then finds that text's position in languages.
    val langPosition = languages.indexOf(getDisplayLanguageName(lang))

    var adapter =
      ArrayAdapter(
        ATraderApp.appContext,
        R.layout.spinner_list,
        languages
      )

    adapter.setDropDownViewResource(
      R.layout.spinner_list
    )

    if (ATraderApp.prefs.pull("is_night_mode", false)) {
      //set in dark mode layout
      adapter =
        ArrayAdapter(
          ATraderApp.appContext,
          R.layout.spinner_list_dark,
          languages
        )

      adapter.setDropDownViewResource(
        R.layout.spinner_list_dark
      )
    }

    binding.spLanguage.setAdapter(adapter)
    binding.spLanguage.setSelection(langPosition, false)

    binding.spLanguage.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
      override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val value = parent?.getItemAtPosition(position).toString()
        // Saves the code, then asks the host to switch locale; activity!! throws if the fragment
        // is detached, and the cast requires a MainActivity host.
        ATraderApp.prefs.push("selectedLanguage", getLocaleCode(value))

        val locale = Locale(getLocaleCode(value))
        (activity!! as MainActivity).setLanguage(locale)
      }

      override fun onNothingSelected(parent: AdapterView<*>?) {

      }
    }

    return binding.root
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    // Checked state is set before the listener is attached, so restoring it does not recreate the
    // activity.
    binding.chbTheme.setChecked(ATraderApp.prefs.pull("is_night_mode", false))

    setHasOptionsMenu(false)

    // Saves the flag, sets the app-wide night mode, marks select_mode and recreates the host so
    // the new theme and the dark spinner layouts apply.
    binding.chbTheme.setOnCheckedChangeListener { _, isChecked ->
      ATraderApp.prefs.push("is_night_mode", isChecked)
      if (isChecked)
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)

      else
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

      ATraderApp.prefs.push("select_mode", true)
      (activity!! as MainActivity).recreate()
    }

    // Defaults when unset: sounds not muted, screen kept on.
    binding.chbSound.setChecked(ATraderApp.prefs.pull("isMuteSounds", false))
    binding.chbAlwaysOn.setChecked(ATraderApp.prefs.pull("isAlwaysOn", true))

    binding.chbSound.setOnCheckedChangeListener { buttonView, isChecked ->
      ATraderApp.prefs.push("isMuteSounds", isChecked)
    }

    // Adds or clears keep-screen-on on the current window, then starts MainActivity.
    binding.chbAlwaysOn.setOnCheckedChangeListener { buttonView, isChecked ->
      ATraderApp.prefs.push("isAlwaysOn", isChecked)
      if (isChecked) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      } else {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      }

      startActivity(Intent(ATraderApp.appContext, MainActivity::class.java))

    }


    binding.btnChangePassword.setOnClickListener {
      startActivity(Intent(activity, ChangePasswordActivity::class.java))
    }

    // Defaults to 1.0, shown through the string template as "1.0".
    val oneClickAmount = ATraderApp.prefs.pull("oneClickDefaultAmount", 1.0)
    binding.etOneClickAmount.setText("$oneClickAmount")

    binding.etOneClickAmount.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
      }

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
      }

      override fun afterTextChanged(s: Editable?) {

        // Empty text is skipped, and text that does not parse leaves the stored amount unchanged;
        // for example "2.5" stores 2.5 but "abc" stores nothing.
        if (s.toString().length > 0) {
          // partial input such as "." is not a number yet
          s.toString().toDoubleOrNull()?.let {
            ATraderApp.prefs.push("oneClickDefaultAmount", it)
          }
        }
      }


    })


    val biometricManager = BiometricManager.from(ATraderApp.appContext)
    val bioAvailability = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)

    // The fingerprint row is shown only when strong biometric authentication is available now.
    if(bioAvailability==BiometricManager.BIOMETRIC_SUCCESS){
      binding.clFingerPrinter.visibility = View.VISIBLE
    }else{
      binding.clFingerPrinter.visibility = View.GONE
    }

    binding.chbBiometric.setChecked(ATraderApp.prefs.pull("isBiometricEnabled", false))

    // The flag is saved as soon as the box changes; the prompt runs only when turning it on with
    // biometrics available, and turning it off just stores false.
    binding.chbBiometric.setOnCheckedChangeListener { _, isChecked ->
      ATraderApp.prefs.push("isBiometricEnabled", isChecked)
      if (isChecked) {
        if(bioAvailability == BiometricManager.BIOMETRIC_SUCCESS) {
          showBiometricPrompt()
        }
      }
    }

  }


  /**
   * Codes other than "en", "es" and "ar", including null, show as English.
   */
  private fun getDisplayLanguageName(lang: String?): String {
    return when (lang) {
      "en" -> "English"
      "es" -> "Spanish"
      "ar" -> "العربية"
      else -> "English"
    }
  }

  /**
   * Unknown or null display names fall back to "en".
   */
  private fun getLocaleCode(displayName: String?): String {
    return when (displayName) {
      "English" -> "en"
      "Spanish" -> "es"
      "العربية" -> "ar"
      else -> "en"
    }
  }

  /**
   * Builds a fresh CryptographyManager and an encryption cipher for the key name from resources.
   * Wrapping the cipher in a CryptoObject ties it to the authentication. Errors go to
   * disableBiometricChb and success goes to encryptAndStorePassword. Without an attached activity
   * nothing is shown.
   */
  fun showBiometricPrompt() {
    val secretKeyName = getString(R.string.secret_key_name)
    cryptographyManager = CryptographyManager()
    val cipher = cryptographyManager.getInitializedCipherForEncryption(secretKeyName)
    this.activity?.let {
      val biometricPrompt =
        BiometricPromptUtils.createBiometricPrompt(it as AppCompatActivity, ::disableBiometricChb, ::encryptAndStorePassword)
      val promptInfo = BiometricPromptUtils.createPromptInfo(it)
      biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
    }
  }

  /**
   * Runs after successful authentication and uses the cryptographyManager created in
   * showBiometricPrompt.
   */
  private fun encryptAndStorePassword(authResult: BiometricPrompt.AuthenticationResult) {

    ATraderApp.prefs.push("isBiometricEnabled",true)

    // If the result carries no cipher, the flag stays true but nothing is stored. Otherwise the
    // saved password is decrypted, re-encrypted with the authenticated cipher, and written as
    // ciphertext_wrapper in the private biometric_prefs file.
    authResult.cryptoObject?.cipher?.apply {
      val password = cryptographyManager.decryptPassword(ATraderApp.prefs.pull("password",""))

      val encryptedPasswordWrapper = cryptographyManager.encryptData(password, this)
      cryptographyManager.persistCiphertextWrapperToSharedPrefs(
        encryptedPasswordWrapper,
        ATraderApp.appContext,
        "biometric_prefs",
        Context.MODE_PRIVATE,
        "ciphertext_wrapper"
      )
    }

  }

  /**
   * The error text is not used. Unchecking the box also fires the checkbox listener, which stores
   * false before the explicit push below.
   */
  private fun disableBiometricChb(errorString: String) {
    binding.chbBiometric.setChecked(false)
    ATraderApp.prefs.push("isBiometricEnabled",false)

  }
}
