/*
 * Holds three public, non-final UUID strings built on the standard Bluetooth base UUID.
 */
package app.storage;

public class BleUuids {
    public static String uuid1000 = "00001000-0000-1000-8000-00805f9b34fb";
    public static String uuid1001 = "00001001-0000-1000-8000-00805f9b34fb";
    public static String uuid1002 = "00001002-0000-1000-8000-00805f9b34fb";

}
