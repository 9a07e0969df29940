/*
 * Writes the result of claiming or cancelling a claim on cas_recbill receipts back onto the
 * er_repaymentbill bills they were generated from. The two-argument execute reads billType,
 * operate and dataEntities from a map and uses the BOTP tracker to find the linked repayment
 * bills. For each bill it rebuilds the receipt detail and receipt entry rows from every receipt
 * currently linked, adjusts billstatus, and saves all bills in one batch. When no repayment bill
 * is linked, it falls back to the source fields on the first entry of the first receipt. Each step
 * is recorded as a PayLogBo and inserted into er_caswblog through writeLog.
 */
package kd.fi.er.mservice.botp;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.RepaymentAssociateUtil;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.enums.PayLogEnum;
import kd.fi.er.common.enums.PayTargeBillType;
import kd.fi.er.common.model.PayLogBo;
import kd.fi.er.mservice.bill.ICasBillWriteBackService;

/**
 * <p>
 * Description: 收款单反写还款单服务
 */
public class CasBillWriteBackService extends EventualConsistencyService implements ICasBillWriteBackService {
    
    private static Log logger = LogFactory.getLog(CasBillWriteBackService.class);
    
    /**
     * Delegates with shardingDatabase false, so the branches below that clear source fields on
     * receipt entries are enabled.
     */
    @Override
    public Map<String, Object> execute(Object param) {
        return execute(param, false);
    }
    
    /**
     * The param must be a Map, or the cast throws ClassCastException. The method always returns
     * null, and its work shows only as saved repayment bills, saved receipts and log rows.
     */
    @Override
    public Map<String, Object> execute(Object param, boolean shardingDatabase) {
        
        /**
         * param => {billType, operate, dataEntities:[]} 收款单
         */
        Map<String, Object> map = (Map)param;
        logger.info("出纳集成,收款单反写还款单,cas_recbill>>>>>>>>>writeback , shardingDatabase : {}, map : {}", shardingDatabase, map.toString());
        // Collects every log record of this call so they are written together at the end, in one
        // writeLog call.
        final List<PayLogBo> logBoList = Lists.newArrayList();
        
        // The billType both gates the whole write-back and becomes the op of the INPUT record.
        // That record is only written inside the cas_recbill branch, so other bill types leave no
        // row in er_caswblog.
        final Object billType = map.get("billType");// 单据的标识（收款单则为cas_recbill）
        // The whole incoming param is serialized so that the INPUT record keeps the raw request.
        final String json = SerializationUtils.toJsonString(param);
        final PayLogBo inputLogBo = PayLogBo.build();
        inputLogBo.traceId(RequestContext.get().getTraceId());
        // No bill is known yet at this point, so source and target ids are left empty for the
        // INPUT record.
        inputLogBo.sourceId("");
        inputLogBo.targetId("");
        inputLogBo.op((String)billType);
        inputLogBo.payTargeBillType(PayTargeBillType.CAS_RECBILL);
        inputLogBo.setp(PayLogEnum.INPUT);
        inputLogBo.msg(json);
        logBoList.add(inputLogBo);
        
        /* 获取收款单ID */
        if ("cas_recbill".equals(billType)) {
            
            String operate = (String)map.get("operate"); // 操作类型: receivingrec 生单或认领; cancelrec 撤销或取消认领
            // A missing dataEntities entry is tolerated and yields an empty id array, so the
            // tracker lookup then finds no source bills.
            final DynamicObject[] dataEntities = (DynamicObject[])map.get("dataEntities");
            
            // Each primary key is cast to Long, and a key of another type throws
            // ClassCastException.
            final Long[] recbillIds = dataEntities == null ? new Long[] {}
                : Stream.of(dataEntities).map(v -> (Long)v.getPkValue()).collect(Collectors.toList()).toArray(new Long[] {});
            // 找到收款单对应的还款单
            final Set<Long> allSourceBillPs = new HashSet<>();
            
            // The result is keyed by source entity. All value sets are merged into one HashSet
            // regardless of key, which collapses duplicate ids before they are loaded as
            // er_repaymentbill.
            final Map<String, HashSet<Long>> findSourceBills = BFTrackerServiceHelper.findSourceBills("cas_recbill", recbillIds);
            
            findSourceBills.values().stream().forEach(v -> allSourceBillPs.addAll(v));
            if (!allSourceBillPs.isEmpty()) {
                
                DynamicObjectType dt = MetadataServiceHelper.getDataEntityType("er_repaymentbill");
                // Loads with the full er_repaymentbill type, so recentry, recentrydetail and the
                // amount fields are available for editing and saving.
                DynamicObject[] repaymentbills = BusinessDataServiceHelper.load(allSourceBillPs.toArray(), dt);
                
                // Gathers changed bills so that a single SaveServiceHelper call persists them all.
                List<DynamicObject> saveList = new ArrayList<>();
                
                for (DynamicObject repaymentbill : repaymentbills) {
                    // Asks the tracker for every receipt now linked to this repayment bill, not
                    // only the ones in dataEntities, so the rebuilt rows reflect the full current
                    // link set.
                    DynamicObject[] casRecbill = getCurrentReceiveBills((Long)repaymentbill.getPkValue());
                    // Any operate value other than receivingrec or cancelrec loads the bill but
                    // adds nothing to saveList, and no ASSIGN log is written for it.
                    if ("receivingrec".equals(operate)) {
                        // 反向生单或认领
                        
                        final PayLogBo logBobefore = PayLogBo.build();
                        logBobefore.traceId(RequestContext.get().getTraceId());
                        logBobefore.sourceId(repaymentbill.getPkValue());
                        logBobefore.targetId("888");
                        logBobefore.op(operate);
                        logBobefore.payTargeBillType(PayTargeBillType.CAS_RECBILL);
                        logBobefore.setp(PayLogEnum.ASSIGN_BILL_BEFORE);
                        // Snapshots billstatus and the two totals before the bill is changed.
                        logBobefore.msg(formatAccentryLog(repaymentbill));
                        logBoList.add(logBobefore);
                        
                        // The bill is closed to G only when totalactrecamt equals approveamount,
                        // it is not already G, and no linked receipt has a billstatus other than
                        // D. For example, 100 against 100.00 compares equal under compareTo;
                        // receipts in D and D give a count of 0 and the status becomes G, while
                        // one receipt in C gives 1 and leaves the status as it is.
                        if (repaymentbill.getBigDecimal("totalactrecamt").compareTo(repaymentbill.getBigDecimal("approveamount")) == 0
                            && !ErBillStatusEnum.G.toString()
                                .equals(repaymentbill.get("billstatus"))
                            && Arrays.stream(casRecbill).filter(e -> !"D".equals(e.getString("billstatus"))).count() < 1) {
                            
                            repaymentbill.set("billstatus",
                                ErBillStatusEnum.G.toString());// 收款单全部被认领完,这里手动变更单据状态
                        }
                        // Rebuilds the recentrydetail and recentry rows for every linked receipt
                        // before the bill is queued for saving.
                        updateReceiveEntrys(repaymentbill, casRecbill, true);
                        saveList.add(repaymentbill);
                        
                        // Writes one ASSIGN_BILL_AFTER record per linked receipt, and none when no
                        // receipt is linked.
                        for (DynamicObject casRecbillobj : casRecbill) {
                            
                            final PayLogBo logBoafter = PayLogBo.build();
                            logBoafter.traceId(RequestContext.get().getTraceId());
                            logBoafter.sourceId(repaymentbill.getPkValue());
                            logBoafter.targetId(casRecbillobj.get("id"));
                            logBoafter.op("receivingrec");
                            logBoafter.payTargeBillType(PayTargeBillType.CAS_RECBILL);
                            logBoafter.setp(PayLogEnum.ASSIGN_BILL_AFTER);
                            // This snapshot is taken after the in-memory change but before the
                            // batch save below.
                            logBoafter.msg(formatAccentryLog(repaymentbill));
                            logBoList.add(logBoafter);
                            
                        }
                        
                    } else if ("cancelrec".equals(operate)) {
                        // 反向取消认领或撤销
                        
                        final PayLogBo logBobefore = PayLogBo.build();
                        logBobefore.traceId(RequestContext.get().getTraceId());
                        logBobefore.sourceId(repaymentbill.getPkValue());
                        logBobefore.targetId("cancelrec888");
                        logBobefore.op(operate);
                        logBobefore.payTargeBillType(PayTargeBillType.CAS_RECBILL);
                        logBobefore.setp(PayLogEnum.ASSIGN_BILL_BEFORE);
                        logBobefore.msg(formatAccentryLog(repaymentbill));
                        logBoList.add(logBobefore);
                        
                        // A cancel sets billstatus to F whatever the bill's previous status was.
                        repaymentbill.set("billstatus", "F");
                        // Passing false removes the detail and entry rows of the cancelled
                        // receipts only; rows of receipts still claimed stay.
                        updateReceiveEntrys(repaymentbill, dataEntities, false);
                        saveList.add(repaymentbill);
                        
                        for (DynamicObject casRecbillobj : casRecbill) {
                            
                            final PayLogBo logBoAfter = PayLogBo.build();
                            logBoAfter.traceId(RequestContext.get().getTraceId());
                            logBoAfter.sourceId(repaymentbill.getPkValue());
                            logBoAfter.targetId(casRecbillobj.get("id"));
                            logBoAfter.op(operate);
                            logBoAfter.payTargeBillType(PayTargeBillType.CAS_RECBILL);
                            logBoAfter.setp(PayLogEnum.ASSIGN_BILL_AFTER);
                            logBoAfter.msg(formatAccentryLog(repaymentbill));
                            logBoList.add(logBoAfter);
                            
                        }
                        
                    }
                }
                
                if (!saveList.isEmpty()) {
                    // All repayment bills changed in the loop are persisted in one batch. The log
                    // line below then lists their ids.
                    SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
                    logger.info("出纳集成,收款单反写还款单,saveListids : " + saveList.stream().map(v -> v.getLong("id")).collect(Collectors.toList()));
                } else {
                    logger.info("出纳集成,收款单反写还款单,saveList.size == 0");
                }
                
            }
            
            // The list always holds at least the INPUT record here, so the log is always written
            // on this path.
            if (logBoList.size() > 0) {
                writeLog(logBoList);
            }
            // 针对没有关联还款单的收款单
            if (allSourceBillPs.isEmpty()) {
                // Both values stay 0 when there is no receipt or no entry, and 0 never matches -1
                // below, so nothing further happens in that case.
                long type = 0L;
                long sourcebillId = 0L;
                DynamicObject[] dynamicObjects = (DynamicObject[])map.get("dataEntities");
                if (dynamicObjects != null && dynamicObjects.length > 0) {
                    // 默认取第一张收款单第一行的标识
                    DynamicObjectCollection entrys = dynamicObjects[0].getDynamicObjectCollection("entry");
                    if (!entrys.isEmpty()) {
                        // The entry's e_sourcebillentryid is compared with -1 below to decide
                        // whether e_sourcebillid names a repayment bill to update.
                        type = entrys.get(0).getLong("e_sourcebillentryid");
                        sourcebillId = entrys.get(0).getLong("e_sourcebillid");
                        // 非分库场景取消认领时，清空收款单分录的源单信息
                        if (!shardingDatabase && "cancelrec".equals(operate)) {
                            for (int i = 0; i < entrys.size(); i++) {
                                entrys.get(i).set("e_sourcebillid", 0);
                                entrys.get(i).set("e_corebillno", "");
                                entrys.get(i).set("e_corebilltype", "");
                                entrys.get(i).set("e_sourcebillentryid", 0);
                            }
                            SaveServiceHelper.save(new DynamicObject[] {dynamicObjects[0]});
                        }
                        
                    }
                }
                if (type == -1L) {
                    logger.info("上拉场景： {}", sourcebillId);
                    // A null result, when no bill with that id exists, skips both the cancel and
                    // the claim handling.
                    final DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(sourcebillId, "er_repaymentbill");
                    if ("cancelrec".equals(operate)) {
                        if (dynamicObject != null) {
                            // A cancel resets the repayment bill to status A, which differs from
                            // the F used on the tracked path above.
                            dynamicObject.set("billstatus", ErBillStatusEnum.A.toString());
                            DynamicObjectCollection receiveEntrys = dynamicObject.getDynamicObjectCollection("recentry");
                            if (!receiveEntrys.isEmpty()) {
                                // Outside the sharded path, every receipt referenced by a recentry
                                // row is loaded and its entry source fields are cleared and saved,
                                // one save per receipt.
                                if (!shardingDatabase) {
                                    // 非分库场景
                                    for (int i = 0; i < receiveEntrys.size(); i++) {
                                        final DynamicObject casbill =
                                            BusinessDataServiceHelper.loadSingleFromCache(receiveEntrys.get(i).getLong("recbillid"), "cas_recbill");
                                        if (casbill != null) {
                                            DynamicObjectCollection entrys = casbill.getDynamicObjectCollection("entry");
                                            if (!entrys.isEmpty()) {
                                                for (DynamicObject entry : entrys) {
                                                    entry.set("e_sourcebillid", 0);
                                                    entry.set("e_corebillno", "");
                                                    entry.set("e_corebilltype", "");
                                                    entry.set("e_sourcebillentryid", 0);
                                                }
                                                SaveServiceHelper.save(new DynamicObject[] {casbill});
                                            }
                                        }
                                    }
                                }
                                // Drops every recentry row whose recbillid is non-zero, so only
                                // rows with no receipt id remain.
                                receiveEntrys.removeIf(e -> e.getLong("recbillid") != 0L);
                            }
                            
                            final DynamicObjectCollection repaymententryCollectoin =
                                dynamicObject.getDynamicObjectCollection("repaymententry");
                            
                            if (!repaymententryCollectoin.isEmpty()) {
                                for (int i = 0; i < repaymententryCollectoin.size(); i++) {
                                    repaymententryCollectoin.get(i).set("orirecamount", BigDecimal.ZERO);
                                    repaymententryCollectoin.get(i).set("recamount", BigDecimal.ZERO);
                                }
                            }
                            // The totals are reset so that nothing counts as received. For
                            // example, an amount of 500 gives totalactrecamt 0 and
                            // totalnotactrecamt 500.
                            dynamicObject.set("totalactrecamt", BigDecimal.ZERO);
                            dynamicObject.set("totalnotactrecamt", dynamicObject.getBigDecimal("amount"));
                            SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
                        }
                    } else if ("receivingrec".equals(operate) && dynamicObject != null
                        && dynamicObject.getBigDecimal("totalactrecamt").compareTo(dynamicObject.getBigDecimal("approveamount")) == 0
                        && !ErBillStatusEnum.G.toString().equals(dynamicObject.get("billstatus"))) {
                        dynamicObject.set("billstatus", ErBillStatusEnum.G.toString());
                        SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
                    }
                    
                }
                
            }
        }
        
        // Callers receive null whether or not any bill was found or saved.
        return null;
    }
    
    /**
     * <p>
     * Description: 获取还款单当前绑定的收款单
     * 
     * @param rePaymentBillId
     *            还款单id
     * @return DynamicObject[]
     */
    private DynamicObject[] getCurrentReceiveBills(Long rePaymentBillId) {
        
        // The tracker is queried forward from the repayment bill, and only the ids under the
        // cas_recbill key are used.
        final Map<String, HashSet<Long>> targetBillMap =
            BFTrackerServiceHelper.findTargetBills("er_repaymentbill", new Long[] {rePaymentBillId});
        final HashSet<Long> targetBillIdSet = targetBillMap.get("cas_recbill");
        // Limits the loaded properties. updateReceiveEntrys relies on entry.e_sourcebillid,
        // e_actamt and e_localamt from this list, so removing them breaks the matching and the
        // amounts.
        final String selectFields =
            "id,billstatus,  entry.id, entry.e_actamt,entry.e_localamt, entry.e_sourcebillid, payeracctbank,accountbank.id,accountcash.id,billno,bizdate,receivingtype,payeebank,accountbank,currency,exchangerate,actrecamt,localamt,approveamount";
        final QFilter qFilter = new QFilter("id", "in", targetBillIdSet);
        return BusinessDataServiceHelper.load("cas_recbill", selectFields, new QFilter[] {qFilter});
        
    }
    
    /**
     * 更新还款单收款分录
     *
     * @param repaymentbill
     *            还款单
     * @param casRecbills
     *            收款单单据
     * @param isUpdate
     *            true-更新、false-删除
     */
    private void updateReceiveEntrys(DynamicObject repaymentbill, DynamicObject[] casRecbills, boolean isUpdate) {
        // The detail collection is edited in place on the repayment bill, and the caller saves it
        // later.
        DynamicObjectCollection recEntryDetails = repaymentbill.getDynamicObjectCollection("recentrydetail");
        for (DynamicObject receiveBill : casRecbills) {
            DynamicObjectCollection casEntryCollection = receiveBill.getDynamicObjectCollection("entry");
            if (isUpdate) {
                // 认领
                recEntryDetails.removeIf(e -> receiveBill.get("id").equals(e.get("casid")));
                // 收款单分录循环
                for (DynamicObject casEntry : casEntryCollection) {
                    // Only entries that point back at this repayment bill become detail rows. For
                    // example, a receipt with three entries, two of them sourced from this bill,
                    // adds two rows.
                    if (casEntry.get("e_sourcebillid").equals(repaymentbill.getPkValue())) {
                        DynamicObject recEntryDetail = recEntryDetails.addNew();
                        addReceiveEntryDetail(receiveBill, casEntry, recEntryDetail);
                    }
                }
                // 同步收款单单据（这里先删除下已有的 再新增）
                removeReceiveEntry(repaymentbill, (Long)receiveBill.getPkValue());
                addReceiveEntry(repaymentbill, receiveBill, (Long)receiveBill.getPkValue());
            } else {
                // 取消认领
                recEntryDetails.removeIf(e -> receiveBill.get("id").equals(e.get("casid")));
                removeReceiveEntry(repaymentbill, (Long)receiveBill.getPkValue());
            }
        }
    }
    
    /**
     * Copies the receipt header fields and the entry amounts into one detail row, and casid and
     * casentryid tie the row back to the receipt and its entry.
     */
    private void addReceiveEntryDetail(DynamicObject receiveBill, DynamicObject casEntry, DynamicObject recEntryDetail) {
        recEntryDetail.set("casbillno", receiveBill.get("billno"));
        recEntryDetail.set("casbizdate", receiveBill.get("bizdate"));
        recEntryDetail.set("casreceivingtype_id", ErCommonUtils.getPk(receiveBill.get("receivingtype")));
        recEntryDetail.set("cascurrency_id", ErCommonUtils.getPk(receiveBill.get("currency")));
        recEntryDetail.set("casexchangerate", receiveBill.get("exchangerate"));
        recEntryDetail.set("caseactamt", casEntry.get("e_actamt"));
        recEntryDetail.set("caselocalamt", casEntry.get("e_localamt"));
        recEntryDetail.set("casid", receiveBill.getPkValue());
        recEntryDetail.set("casentryid", casEntry.getPkValue());
        recEntryDetail.set("cascashaccount_id", receiveBill.get("accountcash.id"));
        recEntryDetail.set("casbankaccount_id", receiveBill.get("accountbank.id"));
        recEntryDetail.set("casbank", ErCommonUtils.getPk(receiveBill.get("payeebank"))); // 收款单开户银行
        // The bank account takes precedence for account number and name. The cash account is used
        // only when no bank account id is present, and with neither, both fields stay unset.
        if (receiveBill.get("accountbank.id") != null) {
            recEntryDetail.set("accountnumber", receiveBill.get("accountbank.number"));
            recEntryDetail.set("bankaccountname", receiveBill.getString("accountbank.name")); // 银行收款-收款银行账户-银行账户名称
        } else if (receiveBill.get("accountcash.id") != null) {
            recEntryDetail.set("accountnumber", receiveBill.get("accountcash.number")); // 现金收款-收款账号
            recEntryDetail.set("bankaccountname", receiveBill.getString("accountcash.name")); // 现金收款-账户名称
        }
    }
    
    private void addReceiveEntry(DynamicObject repaymentbill, DynamicObject receiveBill, Long receiveBillId) {
        // Returns without changes for a null bill or when buildrelationway equals "2", matching
        // the same guard in removeReceiveEntry so that adding and removing stay symmetric.
        if (repaymentbill == null || "2".equals(repaymentbill.get("buildrelationway"))) {
            return;
        }

        DynamicObjectCollection receiveEntrys = repaymentbill.getDynamicObjectCollection("recentry");
        List<Object> receiveBillList = Lists.newArrayList(receiveBill);
        // Hands the single receipt and its id to RepaymentAssociateUtil to append the recentry
        // rows.
        RepaymentAssociateUtil.fillRecEntry(receiveEntrys, receiveBillList, Collections.singletonList(receiveBillId));
    }
    
    private void removeReceiveEntry(DynamicObject repaymentbill, Long receiveBillId) {
        if (repaymentbill == null || "2".equals(repaymentbill.get("buildrelationway"))) {
            return;
        }
        DynamicObjectCollection receiveEntrys = repaymentbill.getDynamicObjectCollection("recentry");
        // Matches rows by recbillid against the boxed id, so only rows of this receipt are
        // removed.
        receiveEntrys.removeIf(e -> receiveBillId.equals(e.getLong("recbillid")));
    }
    
    /**
     * 保存日志
     * 
     * @param payLogBo
     */
    public static void writeLog(PayLogBo payLogBo) {
        // Wraps a single record so both overloads share one insert path.
        writeLog(Collections.singletonList(payLogBo));
    }
    
    public static void writeLog(List<PayLogBo> payLogBos) {
        // Stamps the current user on every record on the calling thread before the insert task is
        // built.
        payLogBos.stream().forEach(m -> m.username(RequestContext.get().getUserName()));
        // The insert runs through ThreadService as an ER_LOG_TASK and is given the caller's
        // RequestContext.
        ThreadService.execute(() -> {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("er_caswblog");
            List<DynamicObject> dyns = new ArrayList<>(payLogBos.size());
            for (PayLogBo payLogBo : payLogBos) {
                DynamicObject d = new DynamicObject(type);
                d.set("username", payLogBo.getUsername());
                d.set("opname", payLogBo.getOp());
                // The msg column receives at most the first 20 characters, for example the first
                // 20 of a 35-character message, while msg_tag always holds the full text.
                if (payLogBo.getMsg().length() > 20) {
                    d.set("msg", payLogBo.getMsg().substring(0, 20));
                }
                d.set("msg_tag", payLogBo.getMsg());
                d.set("opdate", payLogBo.getTime());
                d.set("traceid", payLogBo.getTraceId());
                d.set("targetid", payLogBo.getTargetId());
                d.set("sourceid", payLogBo.getSourceId());
                // The enums are stored by their codes, not by their names.
                d.set("targebilltype", payLogBo.getPayTargeBillType().getCode());
                d.set("setp", payLogBo.getSetp().getCode());
                dyns.add(d);
            }
            LogORM logORM = LogORM.create();
            // All rows of this call are inserted with one LogORM insert.
            logORM.insert(dyns);
        }, TaskType.ER_LOG_TASK, RequestContext.get());
    }
    
    /**
     * Captures billstatus, totalactrecamt and totalnotactrecamt so the before and after records
     * can be compared.
     */
    private String formatAccentryLog(DynamicObject repaymentbill) {
        List<String> list = new ArrayList<>();
        list.add("billstatus");
        list.add("totalactrecamt"); // 实际收款金额
        list.add("totalnotactrecamt");
        return formaLog(repaymentbill, list);
    }
    
    /**
     * Appends "name: value" for each field in list order, reading each value through
     * DynamicObject.get.
     */
    private String formaLog(DynamicObject sourceBill, List<String> fields) {
        final StringBuilder sb = new StringBuilder();
        for (String field : fields) {
            sb.append(field).append(": ").append(sourceBill.get(field));
        }
        return sb.toString();
    }
    
    @Override
    public DtxResponse execute(Object commonParam, Object arg) {
        logger.info("invoke cas writeback er");
        if (!(commonParam instanceof CommonParam)) {
            return null;
        }
        Object param = ((CommonParam)commonParam).get("param");
        // When the testwbscene setting is "true", a KdtxException is thrown before any data is
        // read or written.
        if ("true".equals(ErStdConfig.get("testwbscene"))) {
            throw new KdtxException("custom exception");
        }
        try {
            execute(param, true);
            return null;
        } catch (Exception ex) {
            // Any failure is rethrown as KdtxException, keeping the original message and cause.
            throw new KdtxException(ex.getMessage(), ex);
        }
        
    }
}
