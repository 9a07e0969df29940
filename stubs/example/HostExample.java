/*
 * Example start, playing the platform's part: stores a few bills and their links, then calls the
 * two write-back services the way the cashier module's callbacks reach them.
 */
package example;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.mservice.botp.AgentpayBillSyncServiceImpl;
import kd.fi.er.mservice.botp.CasBillWriteBackService;

public class HostExample {

    public static void main(String[] args) {
        RequestContext.get().setUserName("cashier");
        // A daily reimbursement bill waiting for payment, pushed from a travel order and on to an
        // agent-pay bill with one entry row.
        DynamicObject order = save("er_triporder", "billno", "TO-001");
        DynamicObject reimburse = save("er_dailyreimbursebill", "billno", "DR-001", "billstatus", "F");
        DynamicObject agentBill = bill("cas_agentpaybill", "sourcebilltype", "er_dailyreimbursebill");
        agentBill.getDynamicObjectCollection("entry").addNew().set("amount", new BigDecimal("300"));
        SaveServiceHelper.save(new DynamicObject[] {agentBill});
        BFTrackerServiceHelper.addLink("er_triporder", id(order), "er_dailyreimbursebill", id(reimburse));
        BFTrackerServiceHelper.addLink("er_dailyreimbursebill", id(reimburse), "cas_agentpaybill", id(agentBill));

        // The cashier paid the agent-pay bill: the distributed transaction calls back.
        Map<String, Object> payParam = new HashMap<>();
        payParam.put("operate", "pay");
        payParam.put("info", new Object[] {agentBill});
        CommonParam commonParam = new CommonParam();
        commonParam.put("param", payParam);
        System.out.println("pay -> " + new AgentpayBillSyncServiceImpl().execute(commonParam, null));
        print("er_dailyreimbursebill", "er_triporder", "er_casrecord");

        // A repayment bill of 100 whose receipt of 100 was claimed.
        DynamicObject repayment = save("er_repaymentbill", "billno", "RP-001", "billstatus", "F", "approveamount",
            new BigDecimal("100"), "totalactrecamt", new BigDecimal("100"));
        DynamicObject receipt = bill("cas_recbill", "billno", "REC-001", "billstatus", "D", "actrecamt",
            new BigDecimal("100"));
        DynamicObject entry = receipt.getDynamicObjectCollection("entry").addNew();
        entry.set("e_sourcebillid", id(repayment));
        entry.set("e_actamt", new BigDecimal("100"));
        SaveServiceHelper.save(new DynamicObject[] {receipt});
        BFTrackerServiceHelper.addLink("er_repaymentbill", id(repayment), "cas_recbill", id(receipt));

        Map<String, Object> recParam = new HashMap<>();
        recParam.put("billType", "cas_recbill");
        recParam.put("operate", "receivingrec");
        recParam.put("dataEntities", new DynamicObject[] {receipt});
        System.out.println("receivingrec -> " + new CasBillWriteBackService().execute(recParam));
        print("er_repaymentbill", "er_caswblog");
    }

    private static DynamicObject bill(String entityName, Object... values) {
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        for (int i = 0; i < values.length; i += 2) {
            bill.set((String)values[i], values[i + 1]);
        }
        return bill;
    }

    private static DynamicObject save(String entityName, Object... values) {
        DynamicObject bill = bill(entityName, values);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    private static Long id(DynamicObject bill) {
        return (Long)bill.getPkValue();
    }

    private static void print(String... entityNames) {
        for (String entityName : entityNames) {
            new TreeMap<>(BusinessDataServiceHelper.table(entityName)).values()
                .forEach(row -> System.out.println("  " + row));
        }
    }
}
