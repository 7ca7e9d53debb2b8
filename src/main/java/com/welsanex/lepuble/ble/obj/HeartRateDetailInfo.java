/*
 * Serializable pair of a timestamp and one heart-rate reading, both filled in by the constructor.
 */
package com.welsanex.lepuble.ble.obj;

import java.io.Serializable;

public class HeartRateDetailInfo implements Serializable {

    public long recordTime;//时间戳

    public int hr;//心率值


    public HeartRateDetailInfo(long recordTime, int hr) {
        this.recordTime = recordTime;
        this.hr = hr;
    }
}
