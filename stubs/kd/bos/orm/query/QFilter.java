// Stand-in for the platform's query filter: "=" and "in" on one property; numbers compare as long values.
package kd.bos.orm.query;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** Whether the row holds for this filter. */
    public boolean test(DynamicObject row) {
        Object actual = row.get(property);
        if ("in".equalsIgnoreCase(cp)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            return values.stream().anyMatch(v -> same(actual, v));
        }
        if ("=".equals(cp)) {
            return same(actual, value);
        }
        // Other comparison signs throw in this stub, while the platform's QFilter also accepts
        // signs such as > or like.
        throw new UnsupportedOperationException("QFilter stand-in supports = and in, not " + cp);
    }

    private static boolean same(Object actual, Object expected) {
        if (actual instanceof Number && expected instanceof Number) {
            return ((Number) actual).longValue() == ((Number) expected).longValue();
        }
        return Objects.equals(actual, expected);
    }
}
