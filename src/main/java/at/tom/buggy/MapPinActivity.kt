/*
 * Shows a server page in a full-screen WebView: the intent's "url" extra if given, else the
 * server's pin page with the API key as a query parameter. Links to the app root close the screen,
 * links on the own server load in place, and other links go to an external app. Back steps through
 * WebView history before leaving.
 */
package at.tom.buggy

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import java.net.URLEncoder

/** Zeigt die Pin-Karte des Servers in einem WebView. */
class MapPinActivity : AppCompatActivity() {

  private lateinit var web: WebView

  @SuppressLint("SetJavaScriptEnabled")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.title = intent.getStringExtra("title") ?: getString(R.string.map_pin_title)

    val root = FrameLayout(this).apply {
      layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
      )
      setBackgroundColor(getColor(R.color.bg))
    }
    web = WebView(this).apply {
      layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
      )
      settings.javaScriptEnabled = true
      settings.domStorageEnabled = true
      settings.setGeolocationEnabled(true)
      settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
      webViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(
          view: WebView?, request: WebResourceRequest?
        ): Boolean {
          // Without a request URL the WebView loads the link normally.
          val uri = request?.url ?: return false
          // The app root check runs first, so such a link closes the screen even on the own
          // server.
          if (WebNav.isAppRoot(this@MapPinActivity, uri)) {
            finish()
            return true
          }
          return if (WebNav.isOwnServer(this@MapPinActivity, uri)) {
            false
          } else {
            // If starting the external viewer fails, for example when no app handles the URI, the
            // error is ignored and the link still counts as handled.
            try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: Throwable) {}
            true
          }
        }
      }
      webChromeClient = object : WebChromeClient() {
        override fun onGeolocationPermissionsShowPrompt(
          origin: String?, callback: GeolocationPermissions.Callback?
        ) {
          // Page location requests are answered with the app's own location permission state, and
          // the answer is not retained.
          callback?.invoke(origin, LocationReporter.hasPermission(this@MapPinActivity), false)
        }
      }
    }
    root.addView(web)
    setContentView(root)

    val url = intent.getStringExtra("url") ?: run {
      // Trailing slashes are trimmed so a base ending in "/" still joins "/pin" with a single
      // slash. The key is URL-encoded so characters like "&" cannot break the query.
      val base = Prefs.serverUrl(this).trimEnd('/')
      "$base/pin?key=" + URLEncoder.encode(Prefs.apiKey(this), "UTF-8")
    }
    web.loadUrl(url)
  }

  override fun onSupportNavigateUp(): Boolean {
    finish()
    return true
  }

  @Suppress("DEPRECATION")
  override fun onBackPressed() {
    // The isInitialized check covers a back press before onCreate has assigned the WebView.
    if (this::web.isInitialized && web.canGoBack()) {
      web.goBack()
    } else {
      super.onBackPressed()
    }
  }
}
