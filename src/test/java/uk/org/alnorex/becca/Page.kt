package uk.org.alnorex.becca

import com.basecamp.turbolinks.TurbolinksSession
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The page's side, driven as the host would: through the shared session's WebView and its WebViewClient. */
object Page {
    const val HOST = "https://app.example"

    val webView get() = TurbolinksSession.getDefault(RuntimeEnvironment.getApplication()).webView

    val loadedUrl: String? get() = shadowOf(webView).lastLoadedUrl

    fun followLink(url: String) = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)

    fun finish() = shadowOf(webView).webViewClient.onPageFinished(webView, loadedUrl)
}
