/*
 * Holds the GATT UUIDs the glucose meter code uses, built once as static constants from 16-bit
 * assigned numbers or from fixed names.
 */
package meter.ble.glucose.common;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * GATT services and characteristics of a glucose meter (Bluetooth SIG Glucose Profile), plus the
 * meter's own secondary time service. That service's UUIDs are not known, so
 * SECONDARY_TIME_SERVICE and SECONDARY_TIME_CHAR are placeholders made from their names, which no
 * real meter advertises.
 */
public class GlucoseGattAttributes {
    public static final UUID GLUCOSE_SERVICE = sig(0x1808);
    public static final UUID GLUCOSE_MEASUREMENT_CHAR = sig(0x2A18);
    public static final UUID GLUCOSE_CONTEXT_CHAR = sig(0x2A34);
    public static final UUID RACP_CHAR = sig(0x2A52);
    public static final UUID DEVICE_INFO_SERVICE = sig(0x180A);
    public static final UUID SERIAL_NUMBER_CHAR = sig(0x2A25);
    public static final UUID SOFTWARE_REVISION_CHAR = sig(0x2A28);
    public static final UUID CURRENT_TIME_SERVICE = sig(0x1805);
    public static final UUID CURRENT_TIME_CHAR = sig(0x2A2B);
    /**
     * The descriptor a client writes to switch notifications or indications on.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = sig(0x2902);
    public static final UUID SECONDARY_TIME_SERVICE = named("secondary_time_service");
    public static final UUID SECONDARY_TIME_CHAR = named("secondary_time_char");

    static UUID sig(int uuid16) {
        // Expands a 16-bit number into the Bluetooth base UUID: 0x1808 gives
        // 00001808-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16));
    }

    private static UUID named(String name) {
        // nameUUIDFromBytes hashes the name into a version 3 UUID, so the same name gives the same
        // UUID on every run.
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }
}
