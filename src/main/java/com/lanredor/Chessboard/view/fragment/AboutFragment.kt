/*
 * Shows an about screen for the current server: its title, contact texts, social-link icons and
 * the app's version and build, and turns taps on them into outside intents. onCreateView sets the
 * shared toolbar text and inflates the binding, and onActivityCreated then runs setupViews.
 * setupViews reads preferences and looks up the server by AppManager's current server name into
 * currentServer; onConfigurationChanged runs it again. onClick reads currentServer, so setupViews
 * must have run before any click can arrive.
 */
package com.lanredor.Chessboard.view.fragment

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.model.Server
import com.lanredor.Chessboard.data.repository.ServersRepository
import com.lanredor.Chessboard.databinding.AboutFragmentBinding

class AboutFragment : Fragment(), View.OnClickListener {
    private lateinit var viewModel: AboutViewModel
    private lateinit var binding: AboutFragmentBinding
    /**
     * Assigned only in setupViews; reading it earlier throws UninitializedPropertyAccessException.
     * The click listeners are attached after the assignment, so onClick always finds it set.
     */
    private lateinit var currentServer: Server

    companion object {
        fun newInstance(): AboutFragment {
            return AboutFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The toolbar text is nullable, so the safe call skips the update when no toolbar text
        // view is held.
        AppManager.sharedInstance().toolBarText?.text = getString(R.string.about)
        binding = AboutFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // AboutViewModel has no members, so nothing on this screen reads state from it.
        viewModel = ViewModelProvider(this).get(AboutViewModel::class.java)
        setupViews()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // setupViews rewrites the texts, visibility and icons for the new configuration.
        // setOnClickListener replaces any earlier listener, so calling it again adds no duplicate
        // listeners.
        setupViews()
    }

    fun setupViews() {
        // The title is replaced only when the preference is non-empty; otherwise the layout's text
        // stays. The preference is read twice, once to test it and once to use it.
        if (ATraderApp.prefs.pull("selectedServerName","").isNotEmpty()) {
            binding.tvTitle.text = ATraderApp.prefs.pull("selectedServerName","")
        }
        // The server comes from AppManager's current name, not from the preference used for the
        // title, so the two values are read from different places.
        this.currentServer = ServersRepository.getInstance().getServerByName(AppManager.sharedInstance().currentServerName)
        // An empty website leaves its text as the layout has it; mail and phone show whatever is set.
        if (currentServer.companyWebSite.isNotEmpty()) {
            binding.tvWebsite.text = currentServer.companyWebSite
        }
        binding.tvMail.text = currentServer.companyEmail
        binding.tvPhone.text = currentServer.companyPhone
        // Each social icon is shown only when its link is non-empty. For example, a companyTwitter
        // of "" sets imgTwitter to GONE, which takes no space and cannot be tapped.
        if (currentServer.companyFacebook.length > 0) {
            binding.imgFacebook.setVisibility(View.VISIBLE)
        } else {
            binding.imgFacebook.setVisibility(View.GONE)
        }
        if (currentServer.companyLinkedIn.length > 0) {
            binding.imgLinkedin.setVisibility(View.VISIBLE)
        } else {
            binding.imgLinkedin.setVisibility(View.GONE)
        }
        if (currentServer.companyTwitter.length > 0) {
            binding.imgTwitter.setVisibility(View.VISIBLE)
        } else {
            binding.imgTwitter.setVisibility(View.GONE)
        }
        if (currentServer.companyWhatsApp.length > 0) {
            binding.imgWhatsapp.setVisibility(View.VISIBLE)
        } else {
            binding.imgWhatsapp.setVisibility(View.GONE)
        }
        if (currentServer.companyYouTube.length > 0) {
            binding.imgYoutube.setVisibility(View.VISIBLE)
        } else {
            binding.imgYoutube.setVisibility(View.GONE)
        }
        // The phone, mail and web icons follow the same rule, but no listeners are set on them;
        // only their text views respond to taps.
        if (currentServer.companyPhone.isNotEmpty()) {
            binding.imgPhone.setVisibility(View.VISIBLE)
        } else {
            binding.imgPhone.setVisibility(View.GONE)
        }
        if (currentServer.companyEmail.isNotEmpty()) {
            binding.imgMail.setVisibility(View.VISIBLE)
        } else {
            binding.imgMail.setVisibility(View.GONE)
        }
        if (currentServer.companyWebSite.isNotEmpty()) {
            binding.imgWeb.setVisibility(View.VISIBLE)
        } else {
            binding.imgWeb.setVisibility(View.GONE)
        }
        // An empty versionName leaves the layout's text; otherwise it is put into the
        // version_format string resource.
        if (ATraderApp.versionName.isNotEmpty()) {
            binding.tvVersion.text = ATraderApp.appContext.getString(
                    R.string.version_format,
                    ATraderApp.versionName
                )
        }
        if (ATraderApp.versionCode.isNotEmpty()) {
            binding.tvBuild.text = ATraderApp.appContext.getString(
                R.string.build_format,
                ATraderApp.versionCode)
        }
        // Only these three icons have white variants. When the flag is false, their drawables stay
        // as the layout or an earlier call set them.
        if (ATraderApp.prefs.pull("is_night_mode",false)) {
            binding.imgWeb.setImageDrawable(ContextCompat.getDrawable(ATraderApp.appContext, R.drawable.ic_web_white))
            binding.imgPhone.setImageDrawable(ContextCompat.getDrawable(ATraderApp.appContext, R.drawable.ic_phone_white))
            binding.imgMail.setImageDrawable(ContextCompat.getDrawable(ATraderApp.appContext, R.drawable.ic_mail_white))
        }
        // The same listener is set on all ten views; onClick tells them apart by comparing view
        // identity.
        binding.tvPhone.setOnClickListener(this)
        binding.tvWebsite.setOnClickListener(this)
        binding.tvMail.setOnClickListener(this)
        binding.tvCopyRight.setOnClickListener(this)
        binding.imgFacebook.setOnClickListener(this)
        binding.imgLinkedin.setOnClickListener(this)
        binding.imgTwitter.setOnClickListener(this)
        binding.imgWhatsapp.setOnClickListener(this)
        binding.imgYoutube.setOnClickListener(this)
        binding.imgShare.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // The first branch whose view matches wins. A view with no matching branch does nothing.
        if (v == binding.tvWebsite) {
            val url: String = currentServer.companyWebSite
            if (url.isNotEmpty()) {
                val urlFinal =
                    if (url.startsWith("http://") || url.startsWith("https://")) url else "http://$url"
                val browse = Intent(Intent.ACTION_VIEW, Uri.parse(urlFinal))
                    startActivity(browse)
            }
        } else if (v == binding.tvCopyRight) {
            // This fixed link does not depend on the server.
            val copyUrl = "http://www.vendor.example"
            val browse = Intent(Intent.ACTION_VIEW, Uri.parse(copyUrl))
                startActivity(browse)
        } else if (v == binding.tvPhone) {
            val phoneNumber: String = currentServer.companyPhone
            if (phoneNumber.isNotEmpty()) {
                // ACTION_DIAL opens the dialer with the number filled in and places no call
                // itself.
                val dialIntent = Intent(Intent.ACTION_DIAL)
                dialIntent.data = Uri.parse("tel:$phoneNumber")
                    startActivity(dialIntent)
            }
        } else if (v == binding.tvMail) {
            val emailStr: String = currentServer.companyEmail
            if (emailStr.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_SEND)
                // EXTRA_EMAIL takes an array of addresses. The message/rfc822 type narrows the
                // chooser to apps that handle mail, and the subject and body start empty.
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailStr))
                intent.putExtra(Intent.EXTRA_SUBJECT, "")
                intent.putExtra(Intent.EXTRA_TEXT, "")
                intent.type = "message/rfc822"
                    startActivity(Intent.createChooser(intent, "Choose an Email client :"))
            }
        } else if (v == binding.imgFacebook) {
            // The social links are parsed as stored, with no scheme added as for the website.
            // Their icons are visible only when the link is non-empty.
            val browse: Intent =
                Intent(Intent.ACTION_VIEW, Uri.parse(currentServer.companyFacebook)
                )
            startActivity(browse)
        } else if (v == binding.imgLinkedin) {
            val browse: Intent =
                Intent(Intent.ACTION_VIEW, Uri.parse(currentServer.companyLinkedIn))
            startActivity(browse)
        } else if(v == binding.imgYoutube) {
            startActivity(Intent(
                Intent.ACTION_VIEW,
                Uri.parse(currentServer.companyYouTube)))
        } else if(v == binding.imgWhatsapp) {
            val browse = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(currentServer.companyWhatsApp))
            startActivity(browse)
        } else if(v == binding.imgTwitter) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(currentServer.companyTwitter)))
        } else if(v == binding.imgShare) {
            val text: String
            val share = Intent(Intent.ACTION_SEND)
            // The company name is both the share subject and part of the text, which adds a fixed
            // store link.
            val subject = currentServer.companyName
            share.putExtra(Intent.EXTRA_SUBJECT, subject)
            share.type = "text/plain"
            text = "Hi,\nPlease download the $subject app on your device using " +
                    "below link.\n\n" + "https://play.google.com/store/apps/details?id=com.lanredor.Chessboard&hl=en"
            share.putExtra(Intent.EXTRA_TEXT, text)
                startActivity(Intent.createChooser(share, "Share App link!"))
        }
    }
}
