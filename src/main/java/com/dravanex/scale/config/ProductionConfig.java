/*
 * Holds one scale model's production settings (battery type, heart-rate flag, internal model and
 * three weight limits) as plain fields, read by getters and filled by chained setters.
 */
package com.dravanex.scale.config;

public class ProductionConfig {


    /**
     * 电池类型
     */
    private int batteryType;

    /**
     * 心率状态
     */
    private int heartRateFlag;
    /**
     * 内部型号
     */
    private String internalModel;

    /**
     * 称重上限
     */
    private String maxWeight;

    /**
     * 称重下限
     */
    private String minWeight;

    /**
     * 超重
     */
    private String overWeight;


    public int getBatteryType() {
        return batteryType;
    }

    public int getHeartRateFlag() {
        return heartRateFlag;
    }

    public String getInternalModel() {
        return internalModel;
    }

    /**
     * The weight limits are kept as text exactly as set; nothing here parses, validates or
     * compares them, so callers must convert them before doing any numeric checks.
     */
    public String getMaxWeight() {
        return maxWeight;
    }

    public String getMinWeight() {
        return minWeight;
    }

    public String getOverWeight() {
        return overWeight;
    }

    /**
     * Each setter returns this, so a config can be built in one chain, e.g. new
     * ProductionConfig().setBatteryType(1).setHeartRateFlag(0).
     */
    public ProductionConfig setBatteryType(int batteryType) {
        this.batteryType = batteryType;
        return this;
    }

    public ProductionConfig setHeartRateFlag(int heartRateFlag) {
        this.heartRateFlag = heartRateFlag;
        return this;
    }

    public ProductionConfig setInternalModel(String internalModel) {
        this.internalModel = internalModel;
        return this;
    }

    public ProductionConfig setMaxWeight(String maxWeight) {
        this.maxWeight = maxWeight;
        return this;
    }

    public ProductionConfig setMinWeight(String minWeight) {
        this.minWeight = minWeight;
        return this;
    }

    public ProductionConfig setOverWeight(String overWeight) {
        this.overWeight = overWeight;
        return this;
    }
}
