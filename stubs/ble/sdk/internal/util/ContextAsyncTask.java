// Stand-in for the QN scale SDK's async task: onPreExecute on the caller's thread,
// doInBackground on a worker thread, onPostExecute on the main thread; the owner is held weakly.
package ble.sdk.internal.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ContextAsyncTask<Params, Progress, Result, Ctx> {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private final WeakReference<Ctx> owner;

    public ContextAsyncTask(Ctx owner) {
        this.owner = new WeakReference<>(owner);
    }

    public void onPreExecute(Ctx owner) {
    }

    public abstract Result doInBackground(Ctx owner, Params... params);

    public void onPostExecute(Ctx owner, Result result) {
    }

    @SafeVarargs
    public final void execute(Params... params) {
        Ctx ctx = owner.get();
        if (ctx == null) {
            return;
        }
        onPreExecute(ctx);
        Handler main = new Handler(Looper.getMainLooper());
        WORKER.execute(() -> {
            Ctx c = owner.get();
            if (c == null) {
                return;
            }
            Result result = doInBackground(c, params);
            main.post(() -> {
                Ctx p = owner.get();
                if (p != null) {
                    onPostExecute(p, result);
                }
            });
        });
    }
}
