/*
 * Exercises AgentpayBillSyncServiceImpl with daily reimbursement bills linked to agent-pay bills
 * and travel orders. Each test saves its bills through Bills and calls execute with a map, a
 * refund parameter or a CommonParam. It then reloads the bills, the er_casrecord rows and the
 * er_caswblog rows to check what changed. The helpers build bills whose statuses fit or break the
 * strategy's F and G rules, so the success, failed-check, lock, unexpected-error and no-op paths
 * are each reached.
 */
package kd.fi.er.mservice.botp;

import static kd.fi.er.mservice.botp.Bills.bill;
import static kd.fi.er.mservice.botp.Bills.config;
import static kd.fi.er.mservice.botp.Bills.link;
import static kd.fi.er.mservice.botp.Bills.reload;
import static kd.fi.er.mservice.botp.Bills.rows;
import static kd.fi.er.mservice.botp.Bills.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;

class AgentpayBillSyncServiceImplTest {

    private final AgentpayBillSyncServiceImpl service = new AgentpayBillSyncServiceImpl();

    /**
     * Gives the bill a travel order as its source, with the same starting status, so tripStatus
     * shows whether the order was written back: an untouched order keeps that status.
     */
    private static DynamicObject reimburse(String billno, String status) {
        DynamicObject reimburse = save("er_dailyreimbursebill", "billno", billno, "billstatus", status);
        link(save("er_triporder", "reimbursestatus", status), reimburse);
        return reimburse;
    }

    /**
     * An agent-pay bill with two entry rows, pushed from the given bills.
     */
    private static DynamicObject agentBill(DynamicObject... sources) {
        // Two entry rows make each linked source yield two er_casrecord rows, because the strategy
        // adds one record per entry row per source bill; one bill gives 2.
        DynamicObject agentBill = bill("cas_agentpaybill", "sourcebilltype", "er_dailyreimbursebill");
        agentBill.getDynamicObjectCollection("entry").addNew();
        agentBill.getDynamicObjectCollection("entry").addNew();
        save(agentBill);
        for (DynamicObject source : sources) {
            link(source, agentBill);
        }
        return agentBill;
    }

    private static Map<String, Object> param(String operate, DynamicObject agentBill) {
        Map<String, Object> param = new HashMap<>();
        param.put("operate", operate);
        // The agent-pay bills go under info as an array, and operate holds the cashier's operate
        // code.
        param.put("info", new Object[] {agentBill});
        return param;
    }

    private static String tripStatus(DynamicObject reimburse) {
        // Follows the link from the bill back to its one travel order and reads the status stored
        // there.
        return rows("er_triporder", "id", Bills.sourceId(reimburse, "er_triporder")).get(0).getString("reimbursestatus");
    }

    private static String status(DynamicObject bill) {
        return reload(bill).getString("billstatus");
    }

    private static String firstError(OperationResult result) {
        return result.getValidateResult().getValidateErrors().get(0).getMessage();
    }

    @Test
    void payMarksSourceBillPaidRecordsItAndWritesBackTravelOrder() {
        DynamicObject reimburse = reimburse("DR-1", "F");
        DynamicObject agentBill = agentBill(reimburse);

        OperationResult result = (OperationResult)service.execute(param("pay", agentBill));

        assertTrue(result.isSuccess());
        // Pay needs F and sets G on the bill, and writeBackOrders then copies G onto its travel
        // order.
        assertEquals("G", status(reimburse));
        assertEquals("G", tripStatus(reimburse));
        // One bill times two entry rows gives two records, each stamped with the operation and the
        // bill as source.
        List<DynamicObject> records = rows("er_casrecord", "targetid", agentBill.getPkValue());
        assertEquals(2, records.size());
        assertEquals("pay", records.get(0).getString("op"));
        assertEquals(reimburse.getPkValue(), records.get(0).get("sourceid"));
        // The log steps are sorted before comparing, so the check does not depend on the order the
        // rows come back in.
        assertEquals(List.of("checkandassign", "input", "output"), rows("er_caswblog", "targetid", agentBill.getPkValue())
            .stream().map(l -> l.getString("setp")).sorted().toList());
    }

    @Test
    void operationsFollowTheBillStatus() {
        DynamicObject waiting = reimburse("DR-2", "F");
        DynamicObject paid = reimburse("DR-3", "G");

        // Submit passes the F check without changing the status; cancelpay needs G and puts the
        // bill back to F.
        assertTrue(((OperationResult)service.execute(param("submit", agentBill(waiting)))).isSuccess());
        assertTrue(((OperationResult)service.execute(param("cancelpay", agentBill(paid)))).isSuccess());

        // submit only validates; cancelpay reopens the bill and its travel order.
        assertEquals("F", status(waiting));
        assertEquals("F", tripStatus(waiting));
        assertEquals("F", status(paid));
        assertEquals("F", tripStatus(paid));
    }

    @Test
    void failedCheckFailsTheCallAndStopsTravelOrderWriteBack() {
        DynamicObject ready = reimburse("DR-4", "F");
        DynamicObject draft = reimburse("DR-5", "A");
        DynamicObject agentBill = agentBill(ready, draft);

        // The strategy checks every bill before changing any, so the draft DR-5 fails the pay for
        // both bills. Its billno from the check message becomes the first error, and the ready
        // bill's travel order keeps F.
        OperationResult result = (OperationResult)service.execute(param("pay", agentBill));

        assertFalse(result.isSuccess());
        assertTrue(firstError(result).contains("DR-5"), firstError(result));
        assertEquals("A", status(draft));
        assertEquals("F", tripStatus(ready));
        assertTrue(rows("er_casrecord", "sourceid", draft.getPkValue()).isEmpty());
    }

    @Test
    void unexpectedErrorIsLoggedWithItsStack() {
        // The bill is built but never saved, yet it is linked with id 42, so the source lookup
        // points at a bill that is not stored. The resulting error must reach an exception log
        // with its stack in msg_tag.
        DynamicObject missing = bill("er_dailyreimbursebill", "id", 42L);
        DynamicObject agentBill = agentBill(missing);

        assertFalse(((OperationResult)service.execute(param("pay", agentBill))).isSuccess());

        DynamicObject log = rows("er_caswblog", "targetid", agentBill.getPkValue()).stream()
            .filter(l -> "exception".equals(l.getString("setp"))).findFirst().get();
        assertTrue(log.getString("msg_tag").contains("NullPointerException"));
    }

    @Test
    void lockHeldElsewhereFailsTheBill() throws Exception {
        DynamicObject reimburse = reimburse("DR-6", "F");
        DynamicObject agentBill = agentBill(reimburse);
        // The test takes the lock named after the source bill's id without waiting. While it is
        // held, pay must fail with the lock message and leave the bill at F; try-with-resources
        // releases the lock at the end.
        try (DLock lock = DLock.create("fi_er_cas_wb_" + reimburse.getPkValue())) {
            assertTrue(lock.tryLock(0));

            OperationResult result = (OperationResult)service.execute(param("pay", agentBill));

            assertFalse(result.isSuccess());
            assertEquals("获取锁失败", firstError(result));
        }
        assertEquals("F", status(reimburse));
    }

    @Test
    void callsThatChangeNothing() {
        DynamicObject reimburse = reimburse("DR-7", "G");
        DynamicObject agentBill = agentBill(reimburse);

        // A daily reimbursement bill not flagged isrepay has nothing to charge back.
        assertTrue(((OperationResult)service.execute(param("chargeback", agentBill))).isSuccess());
        // audit is not a cashier operation the service handles, so execute returns null and writes
        // no record.
        assertNull(service.execute(param("audit", agentBill)));
        assertEquals("G", status(reimburse));
        assertTrue(rows("er_casrecord", "targetid", agentBill.getPkValue()).isEmpty());
    }

    @Test
    void refundRenoteOrCancelSetsStatus() {
        DynamicObject reimburse = reimburse("DR-8", "G");

        // A RefundRenoteOrCancelParam goes through the same execute. Renote turns G into F, while
        // cancel for id -1 loads fewer bills than asked and so returns code 1 with the ids in
        // errorInfo.
        Map<?, ?> renoted = (Map<?, ?>)service.execute(
            new RefundRenoteOrCancelParam("renote", "er_dailyreimbursebill", List.of((Long)reimburse.getPkValue())));
        Map<?, ?> missing = (Map<?, ?>)service.execute(
            new RefundRenoteOrCancelParam("cancel", "er_dailyreimbursebill", List.of(-1L)));

        assertEquals("0", renoted.get("code"));
        assertEquals("F", status(reimburse));
        assertEquals("1", missing.get("code"));
        assertTrue(missing.get("errorInfo").toString().contains("-1"));
    }

    @Test
    void distributedTransactionReturnsNullOrThrows() {
        DynamicObject reimburse = reimburse("DR-9", "F");
        CommonParam commonParam = new CommonParam();
        commonParam.put("param", param("pay", agentBill(reimburse)));

        // On the CommonParam path, success returns null and the bill ends up paid.
        assertNull(service.execute(commonParam, null));
        assertEquals("G", status(reimburse));

        // Paid already: the check fails and its message becomes the exception's.
        assertTrue(assertThrows(KdtxException.class, () -> service.execute(commonParam, null)).getMessage()
            .contains("DR-9"));
        // undo is neither renote nor cancel, so the refund result is code 1, and its message,
        // which names undo, surfaces in the KdtxException.
        commonParam.put("param", new RefundRenoteOrCancelParam("undo", "er_dailyreimbursebill", List.of()));
        assertTrue(assertThrows(KdtxException.class, () -> service.execute(commonParam, null)).getMessage()
            .contains("undo"));
        // Turning testwbscene on must make the call fail with the fixed message; finally turns it
        // back off so later tests take the normal path.
        config("testwbscene", "true");
        try {
            assertEquals("custom exception",
                assertThrows(KdtxException.class, () -> service.execute(commonParam, null)).getMessage());
        } finally {
            config("testwbscene", "false");
        }
    }
}
