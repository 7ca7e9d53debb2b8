/*
 * Serializable sample that pairs a long timestamp with a double value.
 */
package ble.model;

import java.io.Serializable;

public class DataPoint implements Serializable {
    public long time;
    public double value;
}
