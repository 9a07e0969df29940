/*
 * Tells which cashier bill drove a write-back, agent payment or receipt, each coded by its entity
 * name.
 */
package kd.fi.er.common.enums;

/**
 * 出纳反写来源单据类型, stored by code in er_caswblog.targebilltype.
 */
public enum PayTargeBillType {
    CAS_AGENTPAYBILL("cas_agentpaybill"), CAS_RECBILL("cas_recbill");

    private final String code;

    PayTargeBillType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
