/*
 * Stand-in for the platform's data access: one in-memory store, entity name -> id -> object.
 * Every load hands out copies; SaveServiceHelper and LogORM write into the same store.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private static final Map<String, Map<Object, DynamicObject>> STORE = new ConcurrentHashMap<>();

    /**
     * The stored objects of one entity, for the stand-in's own writers.
     */
    public static Map<Object, DynamicObject> table(String entityName) {
        return STORE.computeIfAbsent(entityName, n -> new ConcurrentHashMap<>());
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject stored = table(entityName).get(pk);
        return stored == null ? null : stored.copy();
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Arrays.stream(pks).map(pk -> loadSingle(pk, type.getName())).filter(Objects::nonNull)
            .toArray(DynamicObject[]::new);
    }

    /**
     * Loads the objects every filter accepts, with only the listed properties; entry.x keeps x of
     * each row of the collection entry.
     */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return table(entityName).values().stream()
            .filter(obj -> Arrays.stream(filters).allMatch(f -> f.test(obj)))
            .map(obj -> select(obj, selectFields)).toArray(DynamicObject[]::new);
    }

    private static DynamicObject select(DynamicObject stored, String selectFields) {
        DynamicObject source = stored.copy();
        DynamicObject selected = new DynamicObject(source.getDynamicObjectType());
        for (String field : selectFields.split(",")) {
            String[] path = field.trim().split("\\.", 2);
            Object value = source.get(path[0]);
            if (path.length > 1 && value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection)value;
                DynamicObjectCollection selectedRows = selected.getDynamicObjectCollection(path[0]);
                for (int i = 0; i < rows.size(); i++) {
                    (i < selectedRows.size() ? selectedRows.get(i) : selectedRows.addNew())
                        .set(path[1], rows.get(i).get(path[1]));
                }
            } else if (!(value instanceof DynamicObjectCollection)) {
                selected.set(path[0], value);
            }
        }
        return selected;
    }
}
