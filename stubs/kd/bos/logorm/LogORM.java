/*
 * Stand-in for the platform's log store: rows go into the in-memory store outside any
 * transaction, so a rollback keeps them.
 */
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LogORM {

    public static LogORM create() {
        return new LogORM();
    }

    public void insert(List<DynamicObject> rows) {
        for (DynamicObject row : rows) {
            BusinessDataServiceHelper.table(row.getDynamicObjectType().getName())
                .put(SaveServiceHelper.store(row), row.copy());
        }
    }
}
