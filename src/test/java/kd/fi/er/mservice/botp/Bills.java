/*
 * Saves test bills through the same service helpers the main code uses, links them as source and
 * target, and loads rows back for assertions.
 */
package kd.fi.er.mservice.botp;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Test data on the platform stand-in: bills in the store and the links between them.
 */
final class Bills {

    /**
     * values alternate property name and value, so ("billno", "R", "billstatus", "F") sets two
     * properties; an odd count fails on the missing value.
     */
    static DynamicObject bill(String entityName, Object... values) {
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        for (int i = 0; i < values.length; i += 2) {
            bill.set((String)values[i], values[i + 1]);
        }
        return bill;
    }

    static DynamicObject save(DynamicObject bill) {
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    static DynamicObject save(String entityName, Object... values) {
        return save(bill(entityName, values));
    }

    static DynamicObject reload(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDynamicObjectType().getName());
    }

    /**
     * Both bills must be saved first, since their keys are cast to Long. findSourceBills on the
     * target then returns the source.
     */
    static void link(DynamicObject source, DynamicObject target) {
        BFTrackerServiceHelper.addLink(source.getDynamicObjectType().getName(), (Long)source.getPkValue(),
            target.getDynamicObjectType().getName(), (Long)target.getPkValue());
    }

    static Long sourceId(DynamicObject bill, String sourceEntity) {
        // Takes the first linked id of that entity; with no such link the lookup gives null and
        // the call fails.
        return BFTrackerServiceHelper.findSourceBills(bill.getDynamicObjectType().getName(),
            new Long[] {(Long)bill.getPkValue()}).get(sourceEntity).iterator().next();
    }

    static List<DynamicObject> rows(String entityName, String property, Object value) {
        // Queries only the ids, then loads each full row; no match gives an empty list.
        return Arrays.stream(BusinessDataServiceHelper.load(entityName, "id", new QFilter[] {new QFilter(property, "=", value)}))
            .map(row -> BusinessDataServiceHelper.loadSingle(row.getPkValue(), entityName)).toList();
    }

    static void config(String key, String value) {
        // The id comes from the key's hashCode, so repeated calls for one key save under the same
        // id, which lets a test switch a flag on and then off.
        save("er_stdconfig", "id", (long)key.hashCode(), "key", key, "value", value);
    }
}
