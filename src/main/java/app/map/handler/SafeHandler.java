/*
 * Handler that forwards messages to a weakly held callback, so queued messages do not keep that
 * callback reachable.
 */
package app.map.handler;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class SafeHandler extends Handler {

    public WeakReference<Callback> callbackRef = new WeakReference<>(null);

    public boolean enabled = true;

    public SafeHandler(Callback callback) {
        callbackRef = new WeakReference<>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages are dropped once the callback has been collected, or while enabled is false.
        if (callbackRef.get() == null) {
            return;
        }
        if (enabled) {
            callbackRef.get().handleMessage(msg);
        }
    }

    public interface Callback {
        void handleMessage(Message msg);
    }

}
