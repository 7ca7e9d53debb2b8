/*
 * Serializable summary of one exercise session: its time span, duration, average and peak heart
 * rate, distance, device address and latest heart rate.
 */
package com.welsanex.lepuble.ble.obj;

import java.io.Serializable;

public class HeartRateResult implements Serializable {
    public long  startTime;//开始时间

    public long  endTime;//结束时间

    public long durationTimes;//运动的时长

    public int avgHR;//平均心率

    public int maxHR;//最大心率

    public int distance;//行走的距离

    public String address;//连接的Mac地址

    public int realTimeHR;//实时心率

    /**
     * Stores each argument as given with no checks; durationTimes is not derived from startTime
     * and endTime here, so callers must keep them consistent.
     */
    public HeartRateResult(long startTime, long endTime, long durationTimes, int avgHR, int maxHR, int distance,String address,int realTimeHR) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.durationTimes = durationTimes;
        this.avgHR = avgHR;
        this.maxHR = maxHR;
        this.distance = distance;
        this.address = address;
        this.realTimeHR = realTimeHR;
    }
}
