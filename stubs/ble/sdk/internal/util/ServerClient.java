// Stand-in for the QN scale SDK's client of the vendor's authorisation server. The server is not
// reachable from here, so every request is refused; the SDK then falls back to the local file.
package ble.sdk.internal.util;

import java.io.IOException;

public class ServerClient {
    public static String request(String appId) throws IOException {
        throw new IOException("授权服务器不可用");
    }
}
