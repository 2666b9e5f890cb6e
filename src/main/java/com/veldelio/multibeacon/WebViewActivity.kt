/*
 * The statement page (its address is R.string.statement_url), in the same web view screen as
 * ICPWebViewActivity: the title follows the page, links stay inside, back walks the history.
 */
package com.veldelio.multibeacon

class WebViewActivity : ICPWebViewActivity() {

    override val pageUrl: String
        get() = getString(R.string.statement_url)
}
