package kd.fi.er.mservice.botp;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.bean.ReimburseWriteTravelOrder;
import kd.fi.er.business.trip.dailybiz.TripReimWriteBackOrderUtil;
import kd.fi.er.common.enums.PayTargeBillType;
import kd.fi.er.common.model.PayLogBo;
import kd.fi.er.mservice.botp.writeback.AbstractWriteBackServcie;

/**
 * 出纳付款单据反写费用单据的公共部分
 */
public abstract class AbstractPayBillSynService extends EventualConsistencyService {

    /**
     * er_casrecord rows a write-back strategy leaves for the bill it has just applied; the caller
     * saves them against the cashier bill and clears the holder.
     */
    public static final ThreadLocal<List<DynamicObject>> ERCASRECORDSTHREADLOCAL = new ThreadLocal<>();

    public abstract Object execute(Object synParam);

    protected abstract OperationResult writeBack(List<?> payBillList, String operateName);

    /**
     * @return the operation for a cashier operate code, or null when it has none
     */
    protected String getCasOpration(String casOperate) {
        if ("submit".equals(casOperate)) {
            return "validate";
        }
        if ("pay".equals(casOperate) || "cancelpay".equals(casOperate) || "chargeback".equals(casOperate)) {
            return casOperate;
        }
        return null;
    }

    protected void writeLog(PayLogBo payLogBo) {
        CasBillWriteBackService.writeLog(payLogBo);
    }

    /**
     * @param errors error messages keyed by cashier bill id, one validation error each
     */
    protected OperationResult getOperationResult(boolean success, Map<String, Object> errors) {
        OperationResult result = new OperationResult();
        result.setSuccess(success);
        errors.values().forEach(
            error -> result.getValidateResult().getValidateErrors().add(new ValidateResult(String.valueOf(error))));
        return result;
    }

    /**
     * A passed check saves the changed source bills; a failed one keeps the strategy's message
     * under the cashier bill id.
     */
    protected void saveWriteBackResult(boolean isSynWriteBack, AbstractWriteBackServcie synBackService,
        DynamicObject[] sourceBills, Map<String, Object> errors, PayTargeBillType payTargeBillType, Object targetPk) {
        if (isSynWriteBack) {
            SaveServiceHelper.save(sourceBills);
        } else {
            errors.put(String.valueOf(targetPk), synBackService.getErrorMessage());
        }
    }

    /**
     * Stamps the operation and the cashier bill on each record and saves them.
     */
    protected void saveErcasRecord(String operateName, String targetEntity, Object targetPk,
        List<DynamicObject> records) {
        for (DynamicObject record : records) {
            record.set("op", operateName);
            record.set("targetentity", targetEntity);
            record.set("targetid", targetPk);
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    protected String printStack(Exception e) {
        StringWriter stack = new StringWriter();
        e.printStackTrace(new PrintWriter(stack));
        return stack.toString();
    }

    /**
     * 反写行程订单
     */
    protected void afterOperate(Set<ReimburseWriteTravelOrder> writeBackReimburseList) {
        TripReimWriteBackOrderUtil.writeBackOrders(writeBackReimburseList);
    }
}
