/*
 * Carries one reimbursement bill into the travel-order write-back. TripReimWriteBackOrderUtil uses
 * its entity name and id to find the er_triporder rows the bill was made from, then sets their
 * reimbursestatus to billstatus.
 */
package kd.fi.er.business.bean;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 待反写行程订单的报销单: the bill as written back, with its entity, id and new status.
 */
public class ReimburseWriteTravelOrder {

    private final DynamicObject bill;

    private final String entityName;

    private final Long id;

    private final String billstatus;

    public ReimburseWriteTravelOrder(DynamicObject bill, String entityName, Long id, String billstatus) {
        this.bill = bill;
        this.entityName = entityName;
        this.id = id;
        this.billstatus = billstatus;
    }

    public String getEntityName() {
        return entityName;
    }

    public Long getId() {
        return id;
    }

    public String getBillstatus() {
        return billstatus;
    }
}
