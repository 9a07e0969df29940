package kd.fi.er.business.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 还款单关联收款单
 */
public class RepaymentAssociateUtil {

    /**
     * Appends one recentry row per receipt; receiptIds holds the receipts' ids in the same order.
     */
    public static void fillRecEntry(DynamicObjectCollection recEntry, List<Object> receipts, List<Long> receiptIds) {
        for (int i = 0; i < receipts.size(); i++) {
            DynamicObject receipt = (DynamicObject)receipts.get(i);
            DynamicObject row = recEntry.addNew();
            row.set("recbillid", receiptIds.get(i));
            row.set("recbillno", receipt.get("billno"));
            row.set("recactamt", receipt.getBigDecimal("actrecamt"));
        }
    }
}
