// Stand-in for the QN scale SDK's user goals (the app sets none).
package scale.sdk.core.constant;

public enum UserGoal {
    GOAL_NONE(0);

    private final int value;

    UserGoal(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
