// Stand-in for the YC band SDK's step listener (e.s.a.c.o).
package e.s.a.c;

public interface o {
    void a(e.s.a.a.o stepInfo);
}
