/*
 * Process-wide registry that maps string keys to lists of callback objects. Other code adds and
 * removes callbacks under a key, then fetches the list to notify them. The shared lock guards only
 * the creation of the single instance, not the map or the lists.
 */
package app.listener;

import android.text.TextUtils;

import lepu.util.AppLog;

import java.util.ArrayList;
import java.util.HashMap;

public class ListenerManager {
    public static ListenerManager instance;
    public static final Object lock = new Object();
    public HashMap<String, ArrayList<Object>> callbacks = new HashMap<>();


    public static ListenerManager getInstance() {
        synchronized (lock) {
            if (instance == null) instance = new ListenerManager();
            return instance;
        }
    }

    /**
     * Null callbacks and null or empty keys are ignored. A callback already in the list (by
     * equals) is not added again, so repeated adds leave one entry.
     */
    public void addCallback(String key, Object cb) {
        if (cb == null || TextUtils.isEmpty(key)) {
            return;
        }

        log("addCallBack key:" + key+" cb:"+cb.toString());
        ArrayList<Object> objects = callbacks.get(key);
        if (objects == null) {
            objects = new ArrayList<Object>();
            objects.add(cb);
            callbacks.put(key, objects);
        } else if (!objects.contains(cb)) {
            objects.add(cb);
        }
        log("addCallBack success");
    }

    /**
     * Never returns null: an absent key gets a new empty list stored under it. The stored list
     * itself is returned, so changing it changes the registry.
     */
    public ArrayList<Object> getCallbacks(String key) {
        ArrayList<Object> objects = callbacks.get(key);
        if (objects == null) objects = new ArrayList<>();
        callbacks.put(key, objects);
        return objects;
    }

    public void log(String msg) {
        AppLog.logInfo("LepuListenerManager",msg);
    }

    public void removeCallback(String key, Object cb) {
        if (cb == null || TextUtils.isEmpty(key)) {
            return;
        }
        log("removeCallback key:" + key+" cb:"+cb.toString());
        ArrayList<Object> objects = callbacks.get(key);
        if (objects == null) {
            return;
        }
        // Removes only the first equal entry, and the key keeps its list even when that list
        // becomes empty.
        objects.remove(cb);
        log("removeCallback success");
    }
}
