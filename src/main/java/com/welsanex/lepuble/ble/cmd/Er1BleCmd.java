/*
 * Builds the ER1-only RT_RRI request through UniversalBleCmd.build, sharing its frame format and
 * sequence counter.
 */
package com.welsanex.lepuble.ble.cmd;

/** Commands only the ER1 family answers. */
public class Er1BleCmd {
    public static final int RT_RRI = 0x07;

    public static byte[] getRtRri() {
        return UniversalBleCmd.build(RT_RRI, new byte[]{(byte) 0xFA});
    }
}
