// Stand-in for the QN scale SDK's single metric: a() name, b() type, c() value, d() value type
// (0: a number).
package com.qn.device.out;

public class QNScaleItemData {
    private final String name;
    private final int type;
    private final double value;

    public QNScaleItemData(String name, int type, double value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String a() {
        return name;
    }

    public int b() {
        return type;
    }

    public double c() {
        return value;
    }

    public int d() {
        return 0;
    }
}
