// Stand-in for the YC band SDK's feature check (e.s.a.e.n): the connected band's feature bits (see a_2).
package e.s.a.e;

import android.content.Context;

import e.s.a.c.a_2;

public class n {
    public static boolean h(Context context, int feature) {
        return (a_2.h(context).features >> feature & 1) == 1;
    }
}
