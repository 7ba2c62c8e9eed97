// Stand-in for the platform's collection helpers.
package kd.bos.orm.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static List<Long> arrayToList(long[] array) {
        List<Long> list = new ArrayList<>(array.length);
        for (long v : array) {
            list.add(v);
        }
        return list;
    }
}
