package kd.fi.er.business.trip.dailybiz;

import java.util.Collection;
import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.bean.ReimburseWriteTravelOrder;

/**
 * 报销单反写行程订单
 */
public class TripReimWriteBackOrderUtil {

    /**
     * A validate only checks the bill, so there is no new status to hand to its travel orders.
     */
    public static boolean onlyValidate(String operateName) {
        return "validate".equals(operateName);
    }

    /**
     * Sets reimbursestatus of the travel orders each bill was made from to the bill's status.
     */
    public static void writeBackOrders(Collection<ReimburseWriteTravelOrder> bills) {
        DynamicObjectType orderType = MetadataServiceHelper.getDataEntityType("er_triporder");
        for (ReimburseWriteTravelOrder bill : bills) {
            HashSet<Long> orderIds = BFTrackerServiceHelper
                .findSourceBills(bill.getEntityName(), new Long[] {bill.getId()}).get("er_triporder");
            if (orderIds == null) {
                continue;
            }
            DynamicObject[] orders = BusinessDataServiceHelper.load(orderIds.toArray(), orderType);
            for (DynamicObject order : orders) {
                order.set("reimbursestatus", bill.getBillstatus());
            }
            SaveServiceHelper.save(orders);
        }
    }
}
