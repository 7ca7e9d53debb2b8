package com.inuker.bluetooth.library.connect.options;

/** Stand-in for BluetoothKit's connect options: retries and timeouts (ms). */
public class BleConnectOptions {
    public int connectRetry, connectTimeout = 10000, serviceDiscoverRetry, serviceDiscoverTimeout = 30000;

    public static class Builder {
        private final BleConnectOptions options = new BleConnectOptions();

        public Builder setConnectRetry(int retry) {
            options.connectRetry = retry;
            return this;
        }

        public Builder setConnectTimeout(int timeout) {
            options.connectTimeout = timeout;
            return this;
        }

        public Builder setServiceDiscoverRetry(int retry) {
            options.serviceDiscoverRetry = retry;
            return this;
        }

        public Builder setServiceDiscoverTimeout(int timeout) {
            options.serviceDiscoverTimeout = timeout;
            return this;
        }

        public BleConnectOptions build() {
            return options;
        }
    }
}
