/*
 * Stand-in for the cashier module's refund request: renote or cancel, on bills of one type.
 */
package kd.fi.cas.refund;

import java.util.List;

public class RefundRenoteOrCancelParam {

    private final String operate;

    private final String sourceBillType;

    private final List<Long> sourceBillIds;

    public RefundRenoteOrCancelParam(String operate, String sourceBillType, List<Long> sourceBillIds) {
        this.operate = operate;
        this.sourceBillType = sourceBillType;
        this.sourceBillIds = sourceBillIds;
    }

    public String getOperate() {
        return operate;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public List<Long> getSourceBillIds() {
        return sourceBillIds;
    }
}
