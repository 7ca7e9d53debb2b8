// Stand-in for the YC band SDK's command writer (e.s.a.c.r): each command is a frame to the band (see a_2).
package e.s.a.c;

import android.content.Context;

public class r {
    private final a_2 sdk;

    r(a_2 sdk) {
        this.sdk = sdk;
    }

    public static r u(Context context) {
        return new r(a_2.h(context));
    }

    public void a0(int language) {
        sdk.write(2, language);
    }

    /** Sports records since a time, yyyyMMddHHmm. */
    public void c0(String since) {
        int[] frame = new int[6];
        frame[0] = 3;
        for (int i = 0; i < 5; i++) frame[i + 1] = Integer.parseInt(since.substring(2 + 2 * i, 4 + 2 * i));
        sdk.write(frame);
    }

    public void K(int type) {
        sdk.write(4, type);
    }

    public void V() {
        sdk.write(5);
    }
}
