// Stand-in for the QN scale SDK's body shapes (the app sets none).
package scale.sdk.core.constant;

public enum UserShape {
    SHAPE_NONE(0);

    private final int value;

    UserShape(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
