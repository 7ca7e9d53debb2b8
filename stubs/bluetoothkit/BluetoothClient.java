// Stand-in for BluetoothKit's BluetoothClient, over android.bluetooth: LE search through
// BluetoothLeScanner, classic search through discovery, one GATT link per address. As in
// BluetoothKit, the search and the links belong to the process rather than to one client, and
// responses arrive on the main thread. Connect status: 0 disconnected, 1 connecting, 2 connected;
// listeners get 16 (connected) and 32 (disconnected). Connect and service discovery share the
// retries.
package bluetoothkit;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import bluetoothkit.connect.listener.BluetoothStateListener;
import bluetoothkit.connect.listener.ConnectStatusListener;
import bluetoothkit.connect.response.ConnectResponse;
import bluetoothkit.connect.response.NotifyResponse;
import bluetoothkit.connect.response.UnnotifyResponse;
import bluetoothkit.connect.response.WriteResponse;
import bluetoothkit.receiver.listener.NotifyListener;
import bluetoothkit.search.listener.SearchListener;

@SuppressLint("MissingPermission")
public class BluetoothClient {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final Map<String, Link> links = new HashMap<>();
    private static final List<NotifyListener> notifyListeners = new ArrayList<>();
    private static Search search;
    private final Context context;

    public BluetoothClient(Context context) {
        this.context = context.getApplicationContext();
    }

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public void search(SearchRequest request, SearchListener listener) {
        stopSearch();
        search = new Search(context, request.tasks, listener);
        listener.onSearchStarted();
        search.next();
    }

    public void stopSearch() {
        if (search != null) search.cancel();
        search = null;
    }

    public int getConnectStatus(String mac) {
        Link link = links.get(mac);
        return link == null ? 0 : link.status;
    }

    public void connect(String mac, BleConnectOptions options, ConnectResponse response) {
        Link link = links.get(mac);
        if (link == null) links.put(mac, link = new Link(mac));
        link.connect(context, options, response);
    }

    public void disconnect(String mac) {
        Link link = links.get(mac);
        if (link != null) link.disconnect();
    }

    public void registerConnectStatusListener(String mac, ConnectStatusListener listener) {
        Link link = links.get(mac);
        if (link == null) links.put(mac, link = new Link(mac));
        link.statusListeners.add(listener);
    }

    public void unregisterConnectStatusListener(String mac, ConnectStatusListener listener) {
        Link link = links.get(mac);
        if (link != null) link.statusListeners.remove(listener);
    }

    public void registerNotify(String mac, UUID service, UUID character, NotifyResponse response) {
        BluetoothGattCharacteristic c = characteristic(mac, service, character);
        if (c == null) response.onResponse(-1);
        else links.get(mac).notify(c, response);
    }

    public void unnotify(String mac, UUID service, UUID character, UnnotifyResponse response) {
        BluetoothGattCharacteristic c = characteristic(mac, service, character);
        if (c == null) {
            response.onResponse(-1);
            return;
        }
        Link link = links.get(mac);
        link.notifies.remove(character);
        // Only the local notification flag is cleared, and the answer comes at once;
        // BluetoothKit's unnotify also writes the disable value to the characteristic's client
        // configuration descriptor and answers only after that write completes.
        response.onResponse(link.gatt.setCharacteristicNotification(c, false) ? 0 : -1);
    }

    public void write(String mac, UUID service, UUID character, byte[] value, WriteResponse response) {
        BluetoothGattCharacteristic c = characteristic(mac, service, character);
        if (c == null) {
            response.onResponse(-1);
            return;
        }
        Link link = links.get(mac);
        c.setValue(value);
        link.writes.put(character, response);
        // The write goes straight to the GATT with no queue, so it fails (-1) if Android refuses
        // it while another GATT operation is in flight. A second write to the same characteristic
        // replaces the waiting response, which is then never answered. BluetoothKit instead queues
        // requests per device and runs them one at a time.
        if (!link.gatt.writeCharacteristic(c)) {
            link.writes.remove(character);
            response.onResponse(-1);
        }
    }

    public void registerNotifyListener(NotifyListener listener) {
        notifyListeners.add(listener);
    }

    public void unregisterNotifyListener(NotifyListener listener) {
        notifyListeners.remove(listener);
    }

    public void unregisterBluetoothStateListener(BluetoothStateListener listener) {
        // no Bluetooth state listener is ever registered with this client, so none is removed
    }

    /** Drops the responses waiting on a link: type bits 2 writes, 4 notifications. */
    public void clearRequest(String mac, int type) {
        Link link = links.get(mac);
        if (link == null) return;
        // Only bits 2 and 4 act here, so a type of 0 clears nothing; BluetoothKit treats 0 as
        // every request type and also clears pending reads (1) and RSSI reads (8).
        if ((type & 2) != 0) link.writes.clear();
        if ((type & 4) != 0) link.pendingNotifies.clear();
    }

    public void clearCharacteristicCache(String mac) {
        Link link = links.get(mac);
        if (link == null || link.gatt == null) return;
        try {
            link.gatt.getClass().getMethod("refresh").invoke(link.gatt);
        } catch (Exception ignored) {
        }
    }

    private static BluetoothGattCharacteristic characteristic(String mac, UUID service, UUID character) {
        Link link = links.get(mac);
        if (link == null || link.status != BluetoothProfile.STATE_CONNECTED) return null;
        BluetoothGattService s = link.gatt.getService(service);
        return s == null ? null : s.getCharacteristic(character);
    }

    /** One search: its tasks run one after another, each for its duration. */
    private static class Search extends ScanCallback {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Deque<SearchRequest.Task> tasks;
        private final SearchListener listener;
        private final Context context;
        private SearchRequest.Task task;
        private final BroadcastReceiver found = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) listener.onDeviceFound(new SearchResult(device,
                        intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0), null));
            }
        };

        Search(Context context, List<SearchRequest.Task> tasks, SearchListener listener) {
            this.context = context;
            this.tasks = new ArrayDeque<>(tasks);
            this.listener = listener;
        }

        void next() {
            end();
            task = tasks.poll();
            if (task == null) {
                if (search == this) search = null;
                listener.onSearchStopped();
                return;
            }
            if (task.classic) {
                context.registerReceiver(found, new IntentFilter(BluetoothDevice.ACTION_FOUND));
                adapter().startDiscovery();
            } else if (scanner() != null) {
                scanner().startScan(this);
            }
            handler.postDelayed(this::next, task.duration);
        }

        void cancel() {
            handler.removeCallbacksAndMessages(null);
            end();
            listener.onSearchCanceled();
        }

        private void end() {
            if (task == null) return;
            if (task.classic) {
                context.unregisterReceiver(found);
                adapter().cancelDiscovery();
            } else if (scanner() != null) {
                scanner().stopScan(this);
            }
            task = null;
        }

        private BluetoothLeScanner scanner() {
            return adapter() == null ? null : adapter().getBluetoothLeScanner();
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            SearchResult found = new SearchResult(result.getDevice(), result.getRssi(),
                    result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
            handler.post(() -> listener.onDeviceFound(found));
        }
    }

    /** The GATT link to one device. */
    private static class Link extends BluetoothGattCallback {
        private final String mac;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final List<ConnectStatusListener> statusListeners = new ArrayList<>();
        private final Map<UUID, NotifyResponse> notifies = new HashMap<>();
        private final Map<UUID, NotifyResponse> pendingNotifies = new HashMap<>();
        private final Map<UUID, WriteResponse> writes = new HashMap<>();
        private final Runnable timeout = this::fail;
        private BluetoothGatt gatt;
        private int status;
        private ConnectResponse response;
        private BleConnectOptions options;
        private int retries;
        private Context context;

        Link(String mac) {
            this.mac = mac;
        }

        void connect(Context context, BleConnectOptions options, ConnectResponse response) {
            if (status == BluetoothProfile.STATE_CONNECTED) {
                response.onResponse(0, new BleGattProfile(gatt.getServices()));
                return;
            }
            this.context = context;
            this.options = options;
            this.response = response;
            // Connect and service-discovery failures both draw on one pool of max(connectRetry,
            // serviceDiscoverRetry) retries, so connectRetry 3 with serviceDiscoverRetry 1 allows
            // 3 retries of either kind in all; BluetoothKit keeps a separate count for each.
            retries = Math.max(options.connectRetry, options.serviceDiscoverRetry);
            open();
        }

        private void open() {
            close();
            status = BluetoothProfile.STATE_CONNECTING;
            gatt = adapter().getRemoteDevice(mac).connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
            handler.postDelayed(timeout, options.connectTimeout);
        }

        /** The attempt failed: try again while retries are left, else tell the caller. */
        private void fail() {
            handler.removeCallbacks(timeout);
            close();
            if (response == null) return;
            if (retries-- > 0) {
                open();
            } else {
                ConnectResponse r = response;
                response = null;
                r.onResponse(-1, null);
            }
        }

        /** Ends the link; a connect still pending is answered with a failure first. */
        void disconnect() {
            handler.removeCallbacks(timeout);
            ConnectResponse pending = response;
            response = null;
            if (pending != null) pending.onResponse(-1, null);
            if (gatt == null) return;
            boolean up = status == BluetoothProfile.STATE_CONNECTED;
            gatt.disconnect();
            close();
            if (up) changed(32);
        }

        private void close() {
            if (gatt != null) gatt.close();
            gatt = null;
            status = BluetoothProfile.STATE_DISCONNECTED;
            notifies.clear();
            pendingNotifies.clear();
            writes.clear();
        }

        private void changed(int connectStatus) {
            for (ConnectStatusListener l : new ArrayList<>(statusListeners)) l.onConnectStatusChanged(mac, connectStatus);
        }

        void notify(BluetoothGattCharacteristic c, NotifyResponse response) {
            BluetoothGattDescriptor d = c.getDescriptor(CCCD);
            if (d == null || !gatt.setCharacteristicNotification(c, true)) {
                response.onResponse(-1);
                return;
            }
            // A characteristic that supports indications gets indications enabled here, even if it
            // also supports notifications; BluetoothKit's notify always writes the notification
            // value and leaves indications to its separate indicate call.
            d.setValue((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                    ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            pendingNotifies.put(c.getUuid(), response);
            if (!gatt.writeDescriptor(d)) {
                pendingNotifies.remove(c.getUuid());
                response.onResponse(-1);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int s, int newState) {
            handler.post(() -> {
                if (g != gatt) return;
                if (newState == BluetoothProfile.STATE_CONNECTED && s == BluetoothGatt.GATT_SUCCESS) {
                    handler.removeCallbacks(timeout);
                    if (!gatt.discoverServices()) fail();
                    else handler.postDelayed(timeout, options.serviceDiscoverTimeout);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    boolean up = status == BluetoothProfile.STATE_CONNECTED;
                    fail();
                    if (up) changed(32);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int s) {
            handler.post(() -> {
                if (g != gatt || status != BluetoothProfile.STATE_CONNECTING) return;
                if (s != BluetoothGatt.GATT_SUCCESS) {
                    fail();
                    return;
                }
                handler.removeCallbacks(timeout);
                status = BluetoothProfile.STATE_CONNECTED;
                changed(16);
                ConnectResponse r = response;
                response = null;
                if (r != null) r.onResponse(0, new BleGattProfile(gatt.getServices()));
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) {
            handler.post(() -> {
                UUID uuid = d.getCharacteristic().getUuid();
                NotifyResponse r = pendingNotifies.remove(uuid);
                if (r == null) return;
                int code = s == BluetoothGatt.GATT_SUCCESS ? 0 : -1;
                if (code == 0) notifies.put(uuid, r);
                r.onResponse(code);
                for (NotifyListener l : new ArrayList<>(notifyListeners)) l.onNotifyChanged(mac, code);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
            handler.post(() -> {
                WriteResponse r = writes.remove(c.getUuid());
                if (r != null) r.onResponse(s == BluetoothGatt.GATT_SUCCESS ? 0 : -1);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            byte[] copy = value.clone();
            handler.post(() -> {
                NotifyResponse r = g == gatt ? notifies.get(c.getUuid()) : null;
                if (r != null) r.onNotify(c.getService().getUuid(), c.getUuid(), copy);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            if (c.getValue() != null) onCharacteristicChanged(g, c, c.getValue());
        }
    }
}
