/*
 * Single-method callback that hands one ConnectItem object to its implementer.
 */
package app.callback;

import com.welsanex.lepuble.ble.obj.ConnectItem;

public interface ConnectItemListener {
    void onConnectItem(ConnectItem item);
}
