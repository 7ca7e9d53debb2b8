/*
 * Serializable snapshot of a live heart-rate update, carrying the current reading, running average
 * and peak, and elapsed time.
 */
package com.welsanex.lepuble.ble.obj;

import java.io.Serializable;

public class RTHeartRateInfo implements Serializable {

    public int avgHR;//平均心率值

    public int maxHR;//最大心率

    public long recordTime;//记录收到心率值的时间戳

    public int hr;//心率的值

    public String durationString;//时长(分钟:秒)String格式，用于ui更新显示

    public long duration;//时长，单位 秒

    /**
     * The duration text and the seconds value are passed in separately, so nothing here keeps them
     * in agreement.
     */
    public RTHeartRateInfo(int avgHR, int maxHR, long recordTime, int hr,String durationString,long duration) {
        this.avgHR = avgHR;
        this.maxHR = maxHR;
        this.recordTime = recordTime;
        this.hr = hr;
        this.durationString = durationString;
        this.duration = duration;
    }
}
