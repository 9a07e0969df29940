/*
 * Stand-in for the platform's save service: stores copies in the in-memory store, gives new
 * objects and entry rows a Long id, and lets an open transaction of this thread undo the save.
 */
package kd.bos.servicehelper.operation;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {

    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());

    public static void save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            Map<Object, DynamicObject> table = BusinessDataServiceHelper.table(obj.getDynamicObjectType().getName());
            Object id = store(obj);
            DynamicObject before = table.put(id, obj.copy());
            TX.onSave(() -> {
                if (before == null) {
                    table.remove(id);
                } else {
                    table.put(id, before);
                }
            });
        }
    }

    /**
     * Gives the object and its entry rows an id where they have none; returns the object's id.
     */
    public static Object store(DynamicObject obj) {
        if (obj.getPkValue() == null || Long.valueOf(0L).equals(obj.getPkValue())) {
            obj.set("id", IDS.incrementAndGet());
        }
        // Rows of entry collections get ids too; referenced objects keep theirs.
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection)value).forEach(SaveServiceHelper::store);
            }
        }
        return obj.getPkValue();
    }
}
