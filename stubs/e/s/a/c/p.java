// Stand-in for the YC band SDK's sports database (e.s.a.c.p): the records the band sent, kept for the process,
// one a mode and start time.
package e.s.a.c;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import e.s.a.a.n;

public class p {
    private final List<n> records = new ArrayList<>();

    public static p b(Context context) {
        return a_2.h(context).sports;
    }

    void add(n record) {
        records.removeIf(r -> r.m() == record.m() && r.q().equals(record.q()));
        records.add(record);
    }

    /** The records of a mode that started at or after a time (yyyyMMddHHmmss). */
    public List<n> e(int sportsMode, String since) {
        List<n> found = new ArrayList<>();
        for (n r : records) if (r.m() == sportsMode && r.q().compareTo(since) >= 0) found.add(r);
        return found;
    }
}
