/*
 * Callback that receives a single string result from an asynchronous call.
 */
package base.util;

public interface StringCallback {
    void onResult(String value);
}
