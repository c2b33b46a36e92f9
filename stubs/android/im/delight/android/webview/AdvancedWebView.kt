// Stand-in for im.delight.android.webview.AdvancedWebView: the library is not served; only the members the app calls.
package im.delight.android.webview

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class AdvancedWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {

    interface Listener {
        fun onPageStarted(url: String?, favicon: Bitmap?)
        fun onPageFinished(url: String?)
        fun onPageError(errorCode: Int, description: String?, failingUrl: String?)
        fun onDownloadRequested(
            url: String?, suggestedFilename: String?, mimeType: String?, contentLength: Long,
            contentDisposition: String?, userAgent: String?
        )
        fun onExternalPageRequest(url: String?)
    }

    /** Reports this view's page loads and main-page load errors to [listener]. */
    fun setListener(activity: Activity, listener: Listener) {
        // onDownloadRequested and onExternalPageRequest are never called here, while the library
        // calls them for downloads and for links outside its permitted hosts.
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) = listener.onPageStarted(url, favicon)

            override fun onPageFinished(view: WebView, url: String?) = listener.onPageFinished(url)

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) listener.onPageError(error.errorCode, error.description?.toString(), request.url.toString())
            }
        }
    }
}
