/*
 * Internal class that accepts a Context in its constructor but neither stores nor uses it.
 */
package app.webview.core

import android.content.Context

internal class ContextBinder(context: Context) {
}
