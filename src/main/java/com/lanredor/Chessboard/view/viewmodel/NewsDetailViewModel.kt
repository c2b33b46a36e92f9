/*
 * Loads an RSS feed and exposes the parsed Channel and error messages through LiveData.
 * getNewsFeed lets the RSS parser fetch and parse the URL itself. fetchForUrlAndParseRawData
 * downloads the raw XML with OkHttp, rewrites one feed's custom summary tag, and then parses the
 * text. Both run in viewModelScope and stop when the ViewModel is cleared.
 */
package com.lanredor.Chessboard.view.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.prof.rssparser.Channel
import com.prof.rssparser.Parser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

class NewsDetailViewModel : ViewModel() {

    internal val _snackbar = MutableLiveData<String>()

    val snackbar: LiveData<String>
        get() = _snackbar

    internal val _rssChannel = MutableLiveData<Channel>()

    val rssChannel: LiveData<Channel> = _rssChannel

    private val okHttpClient: OkHttpClient by lazy { OkHttpClient() }

    var mShowProgressBar: MutableLiveData<Boolean> = MutableLiveData(true)

    fun getNewsFeed(url: String) {
        val parser = Parser.Builder().build()
        viewModelScope.launch {

            // In viewModelScope each coroutine will be cancelled when the ViewModel is Cleared
            try {
                // Making a network call
                val channel = parser.getChannel(url)

                // Save the channel value
                _rssChannel.postValue(channel)

            } catch (e: Exception) {
                e.printStackTrace()
                // setValue is allowed here because viewModelScope launches on the main dispatcher
                // by default; the channel is also set to an empty one, so observers get an empty
                // item list rather than nothing.
                _snackbar.value = "An error has occurred. Please retry"
                _rssChannel.postValue(Channel(null, null, null, null, null, null, ArrayList(), null))

            }
        }
    }

    fun fetchForUrlAndParseRawData(url: String) {
        val parser = Parser.Builder().build()

        // execute() blocks until the response arrives, so this coroutine runs on the IO
        // dispatcher, and results are sent with postValue.
        viewModelScope.launch(context = Dispatchers.IO) {
            val rawXmlResponseBody =
                kotlin.runCatching {
                    val request = Request.Builder().url(url).build()
                    okHttpClient.newCall(request).execute().body?.string()
                }.getOrNull() // Null when the request failed or returned no body

            if (rawXmlResponseBody == null) {
                _snackbar.postValue("Something went wrong!")
            } else {
                // A body that does not parse as a feed is reported as a failed fetch.
                try {
                    val channel =
                        parser.parse(
                            if (rawXmlResponseBody.contains("fxstnewsns:summary")) {
                                // The replacements are plain text and run in this order, so
                                // `<description>a</description><fxstnewsns:summary>b</fxstnewsns:summary>`
                                // becomes `<desc>a</desc><description>b</description>`, and the
                                // parser reads the summary as the item description.
                                rawXmlResponseBody
                                    .replace(
                                        oldValue = "description",
                                        newValue = "desc"
                                    )
                                    .replace(
                                        oldValue = "fxstnewsns:summary",
                                        newValue = "description"
                                    )
                            } else {
                                rawXmlResponseBody
                            }
                        )

                    _rssChannel.postValue(channel)
                } catch (e: Exception) {
                    e.printStackTrace()
                    _snackbar.postValue("Something went wrong!")
                }
            }
        }
    }

}
