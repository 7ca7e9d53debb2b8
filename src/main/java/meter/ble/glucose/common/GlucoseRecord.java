/*
 * Plain mutable holder for one reading; every field is public and stays 0 until set.
 */
package meter.ble.glucose.common;

/**
 * One glucose reading of the meter: sequence number, time (epoch seconds), value and its context
 * flags.
 */
public class GlucoseRecord {
    public int sequenceNumber;
    public int contextFlag;
    /**
     * Epoch seconds, hence a long; this class keeps timeOffset separate and never applies it here.
     */
    public long timestamp;
    public int timeOffset;
    public int glucoseValue;
    public int ketone;
    public int controlFlag;
    public int sensorStatus;
    public int fastingFlag;
    public int mealFlag;
    public int casualFlag;
    public int bedtimeFlag;

    /**
     * getSequence, getTime and getContext return sequenceNumber, timestamp and contextFlag under
     * shorter names.
     */
    public int getSequence() {
        return sequenceNumber;
    }

    public long getTime() {
        return timestamp;
    }

    public int getContext() {
        return contextFlag;
    }

    /**
     * Builds a one-line summary with short labels such as sequence and time.
     */
    @Override
    public String toString() {
        return "GlucoseRecord{sequence=" + sequenceNumber + ", time=" + timestamp + ", offset=" + timeOffset
                + ", value=" + glucoseValue + ", context=" + contextFlag + ", control=" + controlFlag
                + ", sensor=" + sensorStatus + ", fasting=" + fastingFlag + ", meal=" + mealFlag
                + ", casual=" + casualFlag + ", bedtime=" + bedtimeFlag + "}";
    }
}
