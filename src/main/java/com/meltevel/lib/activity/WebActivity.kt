/*
 * Creates a WebView on activity creation and configures it for script-driven pages, then lets
 * callers run JavaScript in it through call. init must run before anything touches web, since it
 * is lateinit; call posts to the UI thread because the WebView must be used there.
 */
package com.meltevel.lib.activity

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

open class WebActivity : CallActivity() {
    lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init(this)
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun init(context: Context) {
        web = WebView(context)
        web.setWebChromeClient(object : WebChromeClient() {})
        web.setWebViewClient(object : WebViewClient() {})
        val settings = web.settings
        settings.javaScriptEnabled = true
        settings.supportMultipleWindows()
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.useWideViewPort = true
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.domStorageEnabled = true
        settings.textZoom = 100
        // Mixed content mode and third-party cookies exist only from API 21, so older devices keep
        // their defaults here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            val instance = CookieManager.getInstance()
            instance.setAcceptCookie(true)
            instance.setAcceptThirdPartyCookies(web, true)
        }
    }

    override fun call(func: String) {
        runOnUiThread { web.loadUrl("javascript:$func") }
    }
}
