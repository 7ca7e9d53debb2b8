/*
 * Callback with three text channels, for informational, warning and error messages.
 */
package app.callback;

public interface MessageListener {
    void onInfo(String msg);

    void onWarning(String msg);

    void onError(String msg);
}
