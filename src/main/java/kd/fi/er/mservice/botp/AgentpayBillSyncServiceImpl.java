/*
 * Applies cashier agent-pay bill (cas_agentpaybill) results back to the expense bills they came
 * from. The single-argument execute routes refund renote/cancel requests to another service, maps
 * the operate code to an operation and logs the input. It then calls writeBack. For each agent-pay
 * bill, writeBack finds the upstream source bills, picks a write-back strategy for their entity
 * type, and processes each source bill under a distributed lock and a transaction. Results and
 * errors are gathered in shared holders; travel-order write-back runs only if every bill
 * succeeded. The two-argument execute wraps all this for distributed transactions and turns any
 * failure into a KdtxException.
 */
package kd.fi.er.mservice.botp;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.ErrorCode;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;
import kd.fi.er.business.bean.ReimburseWriteTravelOrder;
import kd.fi.er.business.trip.dailybiz.TripReimWriteBackOrderUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.enums.PayLogEnum;
import kd.fi.er.common.enums.PayTargeBillType;
import kd.fi.er.common.exception.CasWbErException;
import kd.fi.er.common.model.PayLogBo;
import kd.fi.er.mservice.botp.factory.WriteBackServiceFactory;
import kd.fi.er.mservice.botp.writeback.AbstractWriteBackServcie;

public class AgentpayBillSyncServiceImpl extends AbstractPayBillSynService {
    /**
     * Key in the parameter map whose value is cast to an Object[] of agent-pay DynamicObjects.
     */
    protected static final String TARGET_BILL_LIST = "info";

    private static Log logger = LogFactory.getLog(AgentpayBillSyncServiceImpl.class);

    /**
     * @description 出纳代发单反写入口
     */
    @Override
    public Object execute(Object synParam) {
        // 退款重新登记或取消
        if (synParam instanceof RefundRenoteOrCancelParam) {
            // Refund parameters never reach the map path below; the other service's result is
            // returned unchanged.
            return new RefundRenoteOrCancelServiceImpl().execute(synParam);
        }

        Map<String, Object> agentPayWbParam = (Map<String, Object>)synParam;
        // A null or empty map returns null before any pay log is written, so the
        // distributed-transaction wrapper treats it as success.
        if (agentPayWbParam == null || agentPayWbParam.size() < 1) {
            logger.info("出纳集成,代发单反写接口传参为空!");
            return null;
        }

        String json = SerializationUtils.toJsonString(agentPayWbParam);
        logger.info("出纳集成,cas代发单调用反写接口传参：" + json);
        // 操作类型
        String operate = (String)agentPayWbParam.get("operate");
        // A null operation means the operate code is not supported; that is checked only after the
        // bill list has been built.
        String operation = getCasOpration(operate);

        // 代付单信息
        List<Object> agentBillList = new ArrayList<>(Arrays.asList((Object[])agentPayWbParam.get(TARGET_BILL_LIST)));

        if (operation == null) {
            logger.info("出纳集成,出纳反写费用上游单据失败，原因是没有对用操作:-->" + operate);
            return null;
        }
        // The input log uses source id 0 and the first bill's primary key as target, so the bill
        // list must contain at least one entry.
        PayLogBo logBo = PayLogBo.build().traceId(RequestContext.get().getTraceId()).sourceId(0L)
            .targetId(((DynamicObject)agentBillList.get(0)).getPkValue()).op(operation)
            .payTargeBillType(PayTargeBillType.CAS_AGENTPAYBILL).setp(PayLogEnum.INPUT).msg(json);

        writeLog(logBo);

        return this.writeBack(agentBillList, operation);
    }

    /**
     * @description 代发单反写上游单据
     */
    @Override
    protected OperationResult writeBack(List<?> payBillList, String operateName) {
        DynamicObject firstBill = (DynamicObject)payBillList.get(0);
        String sourcebilltype = firstBill.getString("sourcebilltype");
        // Only the first bill is checked: a chargeback whose source is a daily reimbursement bill
        // not flagged isrepay returns success with no errors and touches nothing.
        if (operateName.equalsIgnoreCase("chargeback") && ErEntityTypeUtils.isDailyReimburseBill(sourcebilltype)
            && !firstBill.getBoolean("isrepay")) {
            return getOperationResult(true, new HashMap<>());
        }
        // The holder lets the lambda change the flag; it starts true and can only move to false.
        RefObject<Boolean> wbSuccess = new RefObject<>(Boolean.TRUE);
        Map<String, Object> errorCodeCollection = new HashMap<>();
        // Collects source bills that passed write-back, for the travel-order step after the loop.
        Set<ReimburseWriteTravelOrder> writeBackReimburseList = new HashSet<>(16);
        payBillList.stream().forEach(v -> {
            // 代付单
            DynamicObject agentBill = (DynamicObject)v;
            String entityNumber = agentBill.getString("sourcebilltype");
            // 查找调用单据
            Map<String, HashSet<Long>> sourceBillMap = BFTrackerServiceHelper
                .findSourceBills("cas_agentpaybill", new Long[] {Long.valueOf(agentBill.getPkValue().toString())});
            // Only source ids under the entity named by the agent bill's sourcebilltype are used;
            // ids the tracker returns under other entities are ignored.
            Set<Long> sourceBillIds = sourceBillMap.get(entityNumber);

            if (sourceBillIds != null && sourceBillIds.size() > 0) {
                // 获取反写逻辑服务策略
                AbstractWriteBackServcie synBackService = WriteBackServiceFactory.getInstance(entityNumber);
                // With no strategy for the entity, the bill is skipped silently and still counts
                // as a success.
                if (synBackService == null) {
                    return;
                }
                // One strategy instance is configured once and reused for every source id of this
                // agent bill.
                synBackService.setOperateName(operateName);
                synBackService.setSrcEntityName(entityNumber);

                for (Long id : sourceBillIds) {
                    // The lock key is per source bill id, so concurrent write-backs to the same
                    // bill run one at a time; try-with-resources releases the lock.
                    try (DLock lock = DLock.create("fi_er_cas_wb_" + id)) {
                        // Waits up to 10000 ms; on timeout the else branch records a lock failure
                        // instead of processing.
                        boolean lockFlag = lock.tryLock(10000);
                        if (lockFlag) {
                            try (
                                TXHandle txHandle = (ErCommonUtils.isXkModeType()) ? TX.required() : TX.requiresNew()) {
                                try {
                                    // Loading after the lock is taken means validation sees the
                                    // bill's latest saved state.
                                    DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(id, entityNumber);
                                    DynamicObject[] sourceBills = {sourceBill};
                                    // 出纳返回的单据行集合
                                    DynamicObjectCollection entryCollection =
                                        agentBill.getDynamicObjectCollection("entry");

                                    // 反写校验
                                    boolean isSynWriteBack = synBackService.getValidateResult(sourceBills,
                                        entryCollection, agentBill.getPkValue());
                                    // The strategy's validation result decides whether this source
                                    // bill succeeds.
                                    logger.info("反写校验结果：{}", isSynWriteBack);
                                    PayLogBo checkLogBo = PayLogBo.build().traceId(RequestContext.get().getTraceId())
                                        .sourceId(id).targetId(agentBill.getPkValue()).op(operateName)
                                        .payTargeBillType(PayTargeBillType.CAS_AGENTPAYBILL)
                                        .setp(PayLogEnum.CHECK_AND_ASSIGN).msg(String.valueOf(isSynWriteBack));
                                    writeLog(checkLogBo);

                                    // Called for both outcomes; the validation flag is passed
                                    // along with the shared error map.
                                    saveWriteBackResult(isSynWriteBack, synBackService, sourceBills,
                                        errorCodeCollection, PayTargeBillType.CAS_AGENTPAYBILL, agentBill.getPkValue());

                                    // 反写行程订单
                                    if (isSynWriteBack) {
                                        // Operations that TripReimWriteBackOrderUtil.onlyValidate
                                        // accepts do not queue travel-order write-back.
                                        if (!TripReimWriteBackOrderUtil.onlyValidate(operateName)) {
                                            for (DynamicObject d : sourceBills) {
                                                writeBackReimburseList.add(new ReimburseWriteTravelOrder(d, entityNumber,
                                                    d.getLong("id"), d.getString("billstatus")));
                                            }
                                        }
                                    }

                                    // Once any bill fails, the flag stays false even if later
                                    // bills pass.
                                    if (wbSuccess.getValue()) {
                                        wbSuccess.setValue(isSynWriteBack);
                                    }
                                    // Throwing sends control to the catch below, which marks the
                                    // transaction for rollback. As a CasWbErException it adds no
                                    // error-map entry and no exception log.
                                    if (!isSynWriteBack) {
                                        throw new CasWbErException(
                                            new ErrorCode("TXException", ResManager.getLocaleString(
                                                "同一事务中存在反写失败的单据。", "AgentpayBillSyncServiceImpl_2", "fi-er-mservice")
                                                .getLocaleValue()));
                                    }

                                    // The strategy may leave records in the thread-local; they are
                                    // saved against this agent bill and then cleared so the next
                                    // source bill starts empty.
                                    List<DynamicObject> casRecords = ERCASRECORDSTHREADLOCAL.get();
                                    if (casRecords != null && casRecords.size() > 0) {
                                        saveErcasRecord(synBackService.getOperateName(), "cas_agentpaybill",
                                            agentBill.getPkValue(), casRecords);
                                    }
                                    ERCASRECORDSTHREADLOCAL.remove();
                                } catch (Exception e) {
                                    wbSuccess.setValue(Boolean.FALSE);
                                    logger.error(e.getMessage(), e);
                                    // Records of a rolled-back bill must not reach the next one.
                                    ERCASRECORDSTHREADLOCAL.remove();
                                    // Rolls back this source bill's changes while the loop goes on
                                    // to the next id.
                                    txHandle.markRollback();
                                    if (!(e instanceof CasWbErException)) {
                                        // Replaces any earlier message for the same agent bill;
                                        // only the last unexpected exception per bill is kept.
                                        errorCodeCollection.put(String.valueOf(agentBill.getPkValue()), e.getMessage());
                                        PayLogBo exceptionLogBo = PayLogBo.build().traceId(RequestContext.get().getTraceId())
                                            .sourceId(id).targetId(agentBill.getPkValue()).op(operateName)
                                            .payTargeBillType(PayTargeBillType.CAS_AGENTPAYBILL)
                                            .setp(PayLogEnum.EXCEPTION).msg(printStack(e));
                                        writeLog(exceptionLogBo);
                                    }
                                }
                            }
                        } else {
                            // A lock timeout fails the whole call but does not stop the remaining
                            // source ids.
                            wbSuccess.setValue(Boolean.FALSE);
                            String errorCode =
                                ResManager.loadKDString("获取锁失败", "AgentpayBillSyncServiceImpl_1", "fi-er-mservice");
                            String errorKey = String.valueOf(agentBill.getPkValue());
                            // Messages are joined with ";": if one source bill already recorded
                            // message A, a lock timeout on a second gives "A;" followed by the
                            // lock-failure text.
                            errorCode = (errorCodeCollection.get(errorKey) == null) ? errorCode
                                : errorCodeCollection.get(errorKey) + ";" + errorCode;
                            errorCodeCollection.put(errorKey, errorCode);
                        }
                    } catch (Exception e) {
                        // Catches failures outside the inner try, such as lock creation or
                        // transaction start, and records them for the agent bill.
                        wbSuccess.setValue(Boolean.FALSE);
                        logger.error(e.getMessage(), e);
                        errorCodeCollection.put(String.valueOf(agentBill.getPkValue()), e.getMessage());
                    }
                }
            }
        });

        logger.info("出纳集成，反写结果：wbSuccess： {}， {}", wbSuccess.getValue(),
            SerializationUtils.toJsonString(errorCodeCollection));

        // Built from the final flag and the error map, keyed by agent bill id as a string.
        OperationResult operationResult = getOperationResult(wbSuccess.getValue(), errorCodeCollection);
        String result = JSONObject.toJSONString(operationResult);
        // The output log mirrors the input log: source id 0, first bill as target.
        PayLogBo logBo = PayLogBo.build().traceId(RequestContext.get().getTraceId()).sourceId(0L)
            .targetId(firstBill.getPkValue()).op(operateName)
            .payTargeBillType(PayTargeBillType.CAS_AGENTPAYBILL).setp(PayLogEnum.OUTPUT).msg(result);
        writeLog(logBo);
        // 全部反写成功的情况下，才执行后置操作
        if (wbSuccess.getValue()) {
            // If any source bill failed, no travel orders are written back, including those of
            // bills that succeeded.
            afterOperate(writeBackReimburseList);
        }
        logger.info("出纳集成,调用反写接口返回结果为:\n->" + result);
        return operationResult;
    }

    @Override
    public DtxResponse execute(Object commonParam, Object arg) {
        // Distributed-transaction entry; it returns null on success and throws to signal failure.
        logger.info("invoke cas writeback er");
        if (!(commonParam instanceof CommonParam)) {
            return null;
        }

        // The business payload is read from the "param" entry and handed to the single-argument
        // execute.
        Object param = ((CommonParam)commonParam).get("param");

        // 测试场景配置开启时抛自定义异常
        if ("true".equals(ErStdConfig.get("testwbscene"))) {
            // When the testwbscene setting is "true", every call fails before any write-back runs.
            throw new KdtxException("custom exception");
        }

        Object result = null;
        try {
            // Any exception from the write-back is rethrown as a KdtxException with its message
            // and cause.
            result = this.execute(param);
        } catch (Exception ex) {
            throw new KdtxException(ex.getMessage(), ex);
        }

        // Map results, such as those from the refund path, count as success only when their "code"
        // equals the string "0"; otherwise errorInfo becomes the exception message.
        if (result instanceof Map) {
            Map map = (Map)result;
            if (!"0".equals(map.get("code"))) {
                throw new KdtxException((String)map.get("errorInfo"));
            }

        } else if (result instanceof OperationResult && !((OperationResult)result).isSuccess()) {

            // Only the first validation error's message is used; with no errors the exception
            // carries an empty message.
            String msg = "";
            List<ValidateResult> list = ((OperationResult)result).getValidateResult().getValidateErrors();
            if (list.size() > 0) {
                msg = list.get(0).getMessage();
            }
            throw new KdtxException(msg);
        }
        // A null result, from empty parameters or an unmapped operation, also ends up here as
        // success.
        return null;
    }
}
