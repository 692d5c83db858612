/*
 * Null-tolerant collection helpers: each method treats a null collection or map as empty rather
 * than throwing. toList builds on foreach, so a null source gives an empty ArrayList.
 */
package org.zj2.lite.common.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

public class CollUtil {
    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * 转换集合，ignoreNull为true时丢弃转换后为null的元素
     */
    public static <T, R> List<R> toList(Collection<T> coll, Function<? super T, R> func, boolean ignoreNull) {
        // Sized to the source so a full copy never has to grow; a null source gives capacity 0.
        List<R> list = new ArrayList<>(coll == null ? 0 : coll.size());
        foreach(coll, e -> {
            R r = func.apply(e);
            // Nulls are kept unless ignoreNull is set; e.g. mapping [a, b] to [x, null] gives [x]
            // with ignoreNull and [x, null] without.
            if (r != null || !ignoreNull) {
                list.add(r);
            }
        });
        return list;
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(Collection<? extends T> coll, Class<T> type) {
        // A null collection yields a zero-length array of the given type instead of null, so
        // callers can loop over the result directly.
        return coll == null ? (T[]) Array.newInstance(type, 0) : coll.toArray((T[]) Array.newInstance(type, coll.size()));
    }

    public static <T> List<T> def(List<T> list) {
        // For null this returns an immutable empty list, so adding to the result fails in that
        // case.
        return list == null ? Collections.emptyList() : list;
    }

    public static <T> void foreach(Collection<T> coll, Consumer<? super T> consumer) {
        if (coll != null) {
            coll.forEach(consumer);
        }
    }
}
