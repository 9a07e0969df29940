package kd.fi.er.mservice.botp.factory;

import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.mservice.botp.writeback.AbstractWriteBackServcie;
import kd.fi.er.mservice.botp.writeback.DailyReimburseWriteBackService;

/**
 * 反写策略工厂
 */
public class WriteBackServiceFactory {

    /**
     * @return a new strategy for the source entity, or null when it has none
     */
    public static AbstractWriteBackServcie getInstance(String entityName) {
        if (ErEntityTypeUtils.isDailyReimburseBill(entityName)) {
            return new DailyReimburseWriteBackService();
        }
        return null;
    }
}
