package z4;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the not-served native PDF binding: one outline (bookmark) entry. */
public final class a_2 {
    final List<a_2> children = new ArrayList<>();
    final String title;
    final long pageIndex;

    a_2(String title, long pageIndex) {
        this.title = title;
        this.pageIndex = pageIndex;
    }

    /** Children. */
    public List<a_2> a() {
        return children;
    }

    /** Target page index (0-based, -1 when none). */
    public long b() {
        return pageIndex;
    }

    /** Title. */
    public String c() {
        return title;
    }

    /** Has children. */
    public boolean d() {
        return !children.isEmpty();
    }
}
