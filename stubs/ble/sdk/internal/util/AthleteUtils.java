// Stand-in for the QN scale SDK's algorithm choice: with no body shape and goal (the only ones
// the app sets) the device's own algorithm is used (0).
package ble.sdk.internal.util;

import scale.sdk.core.constant.UserGoal;
import scale.sdk.core.constant.UserShape;

public class AthleteUtils {
    /** -1 for a shape/goal pair that has no algorithm, 0 for "use the device's algorithm". */
    public static int matchAlgorithm(UserShape shape, UserGoal goal) {
        return shape == UserShape.SHAPE_NONE && goal == UserGoal.GOAL_NONE ? 0 : -1;
    }

    /** The algorithm for a user of that athlete type on a device with that algorithm. */
    public static int resolveAlgorithm(int athleteType, int algorithm) {
        return algorithm;
    }
}
