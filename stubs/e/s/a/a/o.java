// Stand-in for the YC band SDK's step info (e.s.a.a.o); distance in km.
package e.s.a.a;

public class o {
    private final float distance;

    public o(float distance) {
        this.distance = distance;
    }

    public float c() { return distance; }
}
