/*
 * Lists the write-back steps that are logged. getCode gives the lowercase text kept in the log,
 * such as checkandassign, which the tests read back.
 */
package kd.fi.er.common.enums;

/**
 * 出纳反写日志步骤, stored by code in er_caswblog.setp.
 */
public enum PayLogEnum {
    INPUT("input"), CHECK_AND_ASSIGN("checkandassign"), ASSIGN_BILL_BEFORE("assignbillbefore"),
    ASSIGN_BILL_AFTER("assignbillafter"), EXCEPTION("exception"), OUTPUT("output");

    private final String code;

    PayLogEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
