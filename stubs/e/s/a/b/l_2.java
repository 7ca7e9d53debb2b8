// Stand-in for the YC band SDK's wrist-calibration listener (e.s.a.b.l_2).
package e.s.a.b;

public interface l_2 {
    void a(int status);
}
