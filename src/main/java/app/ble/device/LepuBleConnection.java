package app.ble.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.welsanex.lepuble.ble.cmd.UniversalBleCmd;

import app.ble.heart.support.BleSupport;

import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.ConnectionPriorityRequest;
import no.nordicsemi.android.ble.MtuRequest;
import no.nordicsemi.android.ble.PhyRequest;
import no.nordicsemi.android.ble.RequestQueue;
import no.nordicsemi.android.ble.WriteRequest;
import no.nordicsemi.android.ble.data.Data;

/**
 * Connection to a device exposing SERVICE_UUID, which carries one characteristic for commands and
 * one for notified data. Both are looked up again on every connection in
 * GattCallback.isRequiredServiceSupported.
 */
public class LepuBleConnection extends BleManager {

    public final static UUID SERVICE_UUID = UUID.fromString("14839ac4-7d7e-415c-9a42-167340cf2339");

    public final static UUID CHAR_UUID_CMD = UUID.fromString("8B00ACE7-EB0B-49B0-BBE9-9AEE0A26E1A3");
    public final static UUID CHAR_UUID_DATA = UUID.fromString("0734594A-A8E7-4B1A-A6B1-CD5243059A57");


    /**
     * These are null until isRequiredServiceSupported finds them, and null again after
     * onServicesInvalidated. sendCommands and initialize use them without a null check.
     */
    public BluetoothGattCharacteristic cmdCharacteristic, dataCharacteristic;

    public LepuBleConnection(@NonNull final Context context) {
        super(context);
    }

    @NonNull
    @Override
    public BleManagerGattCallback getGattCallback() {
        return new GattCallback();
    }

    public interface DataListener {
        void onDataReceived(BluetoothDevice device, Data data);
    }

    /**
     * Must be set before any notification arrives, because GattCallback.onDataReceived calls it
     * without a null check.
     */
    public DataListener dataListener;

    public final void sendInfoCommand() {
        byte[] cmd = UniversalBleCmd.getInfo();
        sendCommands(cmd);
    }

    /**
     * This method sends a command to the characteristic
     *
     * @param data command to send
     */
    public void sendCommands(byte[] data) {
        // Writes always go to cmdCharacteristic, so call this only while it is non-null, that is
        // after isRequiredServiceSupported has accepted the device.
        WriteRequest request = writeCharacteristic(cmdCharacteristic, data);
        request.split();
        request.done(device -> { });
        request.enqueue();
    }

    public void setDataListener(DataListener listener) {
        this.dataListener = listener;
    }

    /**
     * BluetoothGatt callbacks object.
     */
    public class GattCallback extends BleManagerGattCallback {
        /**
         * Drops both references so a later connection cannot reuse a characteristic from the
         * previous one. Only isRequiredServiceSupported sets them again.
         */
        @Override
        public void onServicesInvalidated() {
            cmdCharacteristic = null;
            dataCharacteristic = null;
        }

        @Override
        public boolean isOptionalServiceSupported(@NonNull BluetoothGatt gatt) {
            return super.isOptionalServiceSupported(gatt);
        }

        /**
         * Accepts the device only if the service holds both characteristics, the data one supports
         * notify and the command one supports write-without-response. A missing service leaves
         * both fields unchanged here, so the check depends on onServicesInvalidated having cleared them.
         */
        @Override
        public boolean isRequiredServiceSupported(@NonNull final BluetoothGatt gatt) {
            final BluetoothGattService service = gatt.getService(SERVICE_UUID);
            if (service != null) {
                cmdCharacteristic = service.getCharacteristic(CHAR_UUID_CMD);
                dataCharacteristic = service.getCharacteristic(CHAR_UUID_DATA);
            }

            boolean dataReceived = dataCharacteristic != null &&
                    (dataCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;

            // Check characteristic properties for write without response property
            boolean cmdWritable = false;
            // The capability check looks for write-without-response, while writes are then issued
            // with WRITE_TYPE_DEFAULT, which waits for an acknowledgement on each write.
            if (cmdCharacteristic != null) {
                cmdWritable = (cmdCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
                // set write type WRITE TYPE DEFAULT (WITH RESPONSE)
                cmdCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            }

            return cmdCharacteristic != null && dataCharacteristic != null && dataReceived && cmdWritable;
        }

        @Override
        public void initialize() {
            // Both branches queue the same steps in the same order. The new-API branch adds
            // phyRequest between the MTU and config requests and uses the non-legacy log
            // callbacks.
            if (BleSupport.isNewApi()) {
                RequestQueue requestQueue =  beginAtomicRequestQueue();
                MtuRequest mtuRequest = requestMtu(247);

                mtuRequest.with((device, mtu) -> {
                    onMtuSet(device, mtu);
                });
                mtuRequest.fail((device, mtu) -> {
                    onMtuNotSupported(device, mtu);
                });
                requestQueue.add(mtuRequest);

                PhyRequest phyRequest = setPreferredPhy(PhyRequest.PHY_LE_2M_MASK, PhyRequest.PHY_LE_2M_MASK, PhyRequest.PHY_OPTION_NO_PREFERRED);

                phyRequest.fail((device, phy) -> {
                    onPhyNotSupported(device, phy);
                });
                requestQueue.add(phyRequest);

                ConnectionPriorityRequest configRequest = requestConnectionPriority(ConnectionPriorityRequest.CONNECTION_PRIORITY_HIGH);
                requestQueue.add(configRequest);

                WriteRequest subscribeRequest = enableNotifications(dataCharacteristic);
                requestQueue.add(subscribeRequest);
                requestQueue.done(device -> {
                    onTargetInitialized(device);
                });
                requestQueue.enqueue();
            } else {
                RequestQueue requestQueue =  beginAtomicRequestQueue();
                MtuRequest mtuRequest = requestMtu(247);
                mtuRequest.with((device, mtu) -> {
                    onMtuSetLegacy(device, mtu);
                });
                mtuRequest.fail((device, mtu) -> {
                    onMtuNotSupportedLegacy(device, mtu);
                });
                requestQueue.add(mtuRequest);

                ConnectionPriorityRequest configRequest = requestConnectionPriority(ConnectionPriorityRequest.CONNECTION_PRIORITY_HIGH);
                requestQueue.add(configRequest);

                WriteRequest subscribeRequest = enableNotifications(dataCharacteristic);
                requestQueue.add(subscribeRequest);
                requestQueue.done(device -> {
                    onTargetInitializedLegacy(device);
                });
                requestQueue.enqueue();
            }

            // Set up after the queue is started and before sendInfoCommand below, so the handler
            // is in place before the first command goes out.
            setNotificationCallback(dataCharacteristic).with((device, data) -> {
                onDataReceived(device, data);
            });

            sendInfoCommand();

        }

        private void onMtuSet(@NonNull final BluetoothDevice device, final int mtu) {
            log(Log.INFO, "MTU set to " + mtu);
        }

        private void onMtuNotSupported(@NonNull final BluetoothDevice device, final int mtu) {
            log(Log.INFO, "Requested MTU not supported: " + mtu);
        }

        private void onPhyNotSupported(@NonNull final BluetoothDevice device, final int phy) {
            log(Log.WARN, "Requested PHY not supported: " + phy);
        }

        private void onTargetInitialized(@NonNull final BluetoothDevice device) {
            log(Log.INFO, "Target initialized");
        }

        private void onMtuSetLegacy(@NonNull final BluetoothDevice device, final int mtu) {
            log(Log.INFO, "MTU set to " + mtu);
        }

        private void onMtuNotSupportedLegacy(@NonNull final BluetoothDevice device, final int mtu) {
            log(Log.WARN, "Requested MTU not supported: " + mtu);
        }

        private void onTargetInitializedLegacy(@NonNull final BluetoothDevice device) {
            log(Log.INFO, "Target initialized");
        }

        private void onDataReceived(@NonNull final BluetoothDevice device, @NonNull final Data data) {
            dataListener.onDataReceived(device, data);
        }
    }

    /**
     * The body is empty, so every log(...) message from GattCallback is discarded, including the MTU
     * and PHY warnings.
     */
    @Override
    public void log(int priority, @NonNull String message) {
    }

}
