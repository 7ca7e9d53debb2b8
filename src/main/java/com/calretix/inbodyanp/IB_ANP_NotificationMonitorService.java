/*
 * Background service that, when created, checks whether IB_ANP_Notification is running as a
 * service in this process. If it is not, the service disables and re-enables that component.
 * ensureCollectorRunning does the check and calls toggleNotificationListener for the toggle.
 * onStartCommand returns START_STICKY, so the system recreates the service after killing it, and
 * onCreate then runs the check again.
 */
package com.calretix.inbodyanp;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import java.util.List;

/**
 * Keeps the notification listener service running.
 */

public class IB_ANP_NotificationMonitorService extends Service {
    public final void ensureCollectorRunning() {
        Log.i("IB_ANP", "EnsureCollectorRunning Called");

        ComponentName collector = new ComponentName(this, IB_ANP_Notification.class);

        // Check whether the listener is already running in this process.
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (activityManager != null) {
            // Integer.MAX_VALUE asks for every running service. A null list ends the check without
            // toggling, and so does a null ActivityManager.
            List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
            if (services == null) {
                return;
            }

            boolean running = false;
            for (ActivityManager.RunningServiceInfo service : services) {
                if (service.service.equals(collector)) {
                    // A match running in another process does not count; only one in
                    // Process.myPid() does.
                    if (service.pid == Process.myPid()) {
                        running = true;
                    }
                }
            }
            if (running) {
                return;
            }
            toggleNotificationListener();
        }
    }

    public final void toggleNotificationListener() {
        Log.i("IB_ANP", "ToggleNotificationListenerService Called");
        // Disable and re-enable the listener component so that it gets bound again.
        ComponentName collector = new ComponentName(this, IB_ANP_Notification.class);
        PackageManager pm = getPackageManager();
        // DONT_KILL_APP keeps this process alive across both changes. Disabling must come first so
        // that the second call actually changes the state.
        pm.setComponentEnabledSetting(collector, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(collector, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("IB_ANP", "NotificationMonitorService Create");
        ensureCollectorRunning();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.w("IB_ANP", "OnStartCommand Called");
        return START_STICKY;
    }

}
