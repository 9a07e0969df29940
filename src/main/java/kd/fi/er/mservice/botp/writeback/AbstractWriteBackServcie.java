package kd.fi.er.mservice.botp.writeback;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 出纳反写策略: checks and changes the source bills of one entity for one operation.
 */
public abstract class AbstractWriteBackServcie {

    private String operateName;

    private String srcEntityName;

    /**
     * Why the last check failed.
     */
    protected String errorMessage;

    /**
     * @param agentEntries the cashier bill's entry rows
     * @param targetPk the cashier bill's id
     * @return true when the bills passed the check and were changed in memory
     */
    public abstract boolean getValidateResult(DynamicObject[] sourceBills, DynamicObjectCollection agentEntries,
        Object targetPk);

    public String getOperateName() {
        return operateName;
    }

    public void setOperateName(String operateName) {
        this.operateName = operateName;
    }

    public String getSrcEntityName() {
        return srcEntityName;
    }

    public void setSrcEntityName(String srcEntityName) {
        this.srcEntityName = srcEntityName;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
