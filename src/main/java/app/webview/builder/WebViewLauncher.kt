/*
 * Fluent contract for opening a web page: set the URL, chaining on the returned launcher, then
 * call start.
 */
package app.webview.builder

interface WebViewLauncher {

    fun setUrl(url: String): WebViewLauncher

    fun start()
}
