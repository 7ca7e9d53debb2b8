/*
 * One static public array shared by all users, empty until replaced.
 */
package com.welsanex.lepuble.ble.obj;

/** Holds the ECG samples of the real-time view. */
public class Er1DataController {
    public static float[] dataRec = new float[0];
}
