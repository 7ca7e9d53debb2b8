// Stand-in for the YC band SDK's sports record (e.s.a.a.n); times are yyyyMMddHHmmss, distance in km.
package e.s.a.a;

public class n {
    private final int mode, steps, calories, avgHr, interval;
    private final String start, end;
    private final float distance;

    public n(int mode, String start, String end, int steps, int calories, float distance, int avgHr, int interval) {
        this.mode = mode;
        this.start = start;
        this.end = end;
        this.steps = steps;
        this.calories = calories;
        this.distance = distance;
        this.avgHr = avgHr;
        this.interval = interval;
    }

    public int m() { return mode; }

    public int k() { return interval; }

    public int j() { return steps; }

    public int g() { return calories; }

    public float i() { return distance; }

    public String o() { return end; }

    public String q() { return start; }

    public int d() { return avgHr; }
}
