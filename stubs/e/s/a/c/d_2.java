// Stand-in for the YC band SDK's data listeners (e.s.a.c.d_2): heart rate, 24-hour rates and steps, fed by the
// band's frames in a_2.
package e.s.a.c;

import android.content.Context;

public class d_2 {
    public interface DailyRateListener { void a(int max, int min, int average, boolean realTime); }

    public interface RateListener { void a(int rate, int mode); }

    DailyRateListener dailyListener;
    RateListener rateListener;
    o stepListener;

    public static d_2 y(Context context) {
        return a_2.h(context).rates;
    }

    public void T(DailyRateListener listener) {
        dailyListener = listener;
    }

    public void S(RateListener listener) {
        rateListener = listener;
    }

    public void U(o listener) {
        stepListener = listener;
    }
}
