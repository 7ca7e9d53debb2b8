// Stand-in for the QN scale SDK's athlete check: only an athlete body shape and goal make an
// athlete, and the app sets none.
package base.ble.common.utils;

import scale.sdk.core.constant.UserGoal;
import scale.sdk.core.constant.UserShape;

public class AthleteUtils {
    public static boolean isAthlete(UserShape shape, UserGoal goal) {
        return shape != null && shape != UserShape.SHAPE_NONE && goal != null && goal != UserGoal.GOAL_NONE;
    }
}
