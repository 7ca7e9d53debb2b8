/*
 * Serializable batch of data points, with a flag marking it as history.
 */
package ble.model;

import java.io.Serializable;
import java.util.List;

public class HistoryData implements Serializable {
    public boolean isHistory;
    public List<DataPoint> list;
}
