/*
 * Analytics hook to which PermissionRequester.onEvent forwards event ids and labels.
 */
package app.permission;

import android.content.Context;

public interface EventTracker {
    void onEvent(Context context, String eventId, String label);
}
