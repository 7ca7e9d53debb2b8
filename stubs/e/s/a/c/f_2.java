// Stand-in for the YC band SDK's result callback (e.s.a.c.f_2); a_2 reports the band's statuses through it.
package e.s.a.c;

import e.s.a.a.i_2;
import e.s.a.a.n;

public interface f_2 {
    void g(boolean result, int status);

    void h(boolean result, int status, int sportStatus, int value, i_2 model);

    void d(boolean local, int status, e.s.a.a.f_2 model);

    void i(boolean local, int status, byte[] data);

    void a(boolean local, int sportOperation, int sportModes, int sportStatus, n model);

    void j(boolean result, int leftRightHand, int dialType);

    void f(boolean result, int ibeaconSetOrGet, int ibeaconType, String data);

    void e(int status);

    void c(boolean result, int screenWidth, int screenHeight, int screenCount);

    void b(boolean result, String calendar, int sportsTime, int timeType);
}
