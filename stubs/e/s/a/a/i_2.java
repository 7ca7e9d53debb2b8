// Stand-in for the YC band SDK's live sports data of a heart-rate headset (e.s.a.a.i_2); this stand-in's bands
// send none.
package e.s.a.a;

public class i_2 {
    public int sportMode, rate, calories, pace, steps, count, duration;
    public float distance;

    public int g() { return sportMode; }

    public int f() { return rate; }

    public int a() { return calories; }

    public int e() { return pace; }

    public int h() { return steps; }

    public int b() { return count; }

    public float c() { return distance; }

    public int d() { return duration; }
}
