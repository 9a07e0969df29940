/*
 * Stand-in for the platform's query filter: "=" and "in" on one property, tested in memory.
 */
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

    public boolean test(DynamicObject obj) {
        Object actual = obj.get(property);
        if ("in".equalsIgnoreCase(cp)) {
            Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[])value) : (Collection<?>)value;
            return values != null && values.contains(actual);
        }
        // Operators other than in, such as >, act as = here, unlike the platform's QFilter.
        return Objects.equals(actual, value);
    }
}
