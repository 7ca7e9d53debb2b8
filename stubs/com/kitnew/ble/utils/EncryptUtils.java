// Stand-in for the QN scale SDK's decryption of the authorisation file and server reply. It
// needs the vendor's key, which is not here, so nothing decrypts (null): the SDK's licence
// check then refuses every authorisation file.
package com.kitnew.ble.utils;

public class EncryptUtils {
    public static String decrypt(String data) {
        return null;
    }
}
