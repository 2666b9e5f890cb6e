/*
 * Shows the page at pageUrl in a WebView under a toolbar whose title follows the loaded page.
 * onCreate inflates the layout and calls initToolbar, which in turn calls initWebView. The webView
 * field is assigned only through that chain, and onBackPressed and onDestroy rely on it being set.
 * Links load inside the same WebView, back presses walk its history before closing, and onDestroy
 * tears the view down.
 */
package com.veldelio.multibeacon

import android.annotation.SuppressLint
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

open class ICPWebViewActivity : AppCompatActivity() {

    /**
     * Fixed start page, loaded once when initWebView runs; WebViewActivity gives its own.
     */
    protected open val pageUrl = "http://beian.miit.gov.cn/"
    private lateinit var toolbar: Toolbar

    private lateinit var webView: WebView

    /**
     * Back first steps through pages visited inside the WebView, and the activity closes normally
     * only when there is no history left.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()){
            webView.goBack()
        }else{
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        initToolbar()
    }

    private fun initToolbar() {
        toolbar = findViewById(R.id.detil_toolbar)
        // The title starts empty, and TitleChromeClient replaces it with each page's title.
        toolbar.setTitle("")
        toolbar.setTitleTextColor(resources.getColor(R.color.white))
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowTitleEnabled(false)
            // The up arrow finishes the activity directly instead of stepping back through web
            // history; it is wired only when a support action bar exists.
            toolbar.setNavigationOnClickListener { finish() }
        }

        // The WebView is configured after the toolbar is assigned, because its title callback
        // writes to toolbar.
        initWebView()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        webView = findViewById(R.id.wv_html)
        val webSettings = webView.settings
        webSettings.useWideViewPort = true//scale the web to screen
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.allowFileAccess = false
        webSettings.allowContentAccess = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.mediaPlaybackRequiresUserGesture = false

        // 把图片调整到适合WebView的大小
        webSettings.loadWithOverviewMode = true
        webSettings.setBuiltInZoomControls(true)
        // Pinch zoom stays on through the built-in controls, while the on-screen zoom buttons are
        // hidden on every level above HONEYCOMB.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            webSettings.displayZoomControls = false
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {//开启调试JS
            // This setting is static and applies to every WebView in the app process, not just
            // this one, so only a debuggable build turns it on.
            WebView.setWebContentsDebuggingEnabled(true)
        }

        webSettings.allowFileAccessFromFileURLs = false
        webSettings.allowUniversalAccessFromFileURLs = false

        webView.loadUrl(pageUrl)
        webView.isDrawingCacheEnabled = true

        webView.webViewClient = BeaconWebViewClient()
        webView.webChromeClient = TitleChromeClient()
    }


    /**
     * 跳转，加载页面做为本地
     */
    private inner class BeaconWebViewClient : WebViewClient() {

        /**
         * Loading the URL into the same view and returning true keeps every link inside this
         * WebView instead of handing it to another app.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            view?.loadUrl(url!!)
            return true
        }
    }

    private inner class TitleChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
        }

        override fun onReceivedTitle(view: WebView?, title: String?) {
            // This runs each time a page reports its title, so the toolbar tracks the current
            // page.
            toolbar.setTitle(title)
        }
    }

    override fun onDestroy() {
        // The content and history are cleared first, then the view is detached from its parent
        // before destroy is called, because a WebView must be out of the view hierarchy when it is
        // destroyed.
        webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
        webView.clearHistory()

        val parent = webView.parent as ViewGroup
        parent.removeView(webView)

        webView.destroy()
        super.onDestroy()
    }
}
