/*
 * Exercises CasBillWriteBackService, which writes cashier receipts back to er_repaymentbill. Tests
 * save a repayment bill and receipts whose first entry points at it, then call execute with
 * billType, operate and dataEntities. They reload the bill to check its status, its recentry and
 * recentrydetail rows and its received totals. A receipt is either tracked, with a link and entry
 * id 1, or untracked, with entry id -1 and no link, which takes a separate path. The last tests
 * cover the CommonParam path and the er_caswblog rows.
 */
package kd.fi.er.mservice.botp;

import static kd.fi.er.mservice.botp.Bills.bill;
import static kd.fi.er.mservice.botp.Bills.config;
import static kd.fi.er.mservice.botp.Bills.link;
import static kd.fi.er.mservice.botp.Bills.reload;
import static kd.fi.er.mservice.botp.Bills.rows;
import static kd.fi.er.mservice.botp.Bills.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class CasBillWriteBackServiceTest {

    private final CasBillWriteBackService service = new CasBillWriteBackService();

    /**
     * amount is always 500, so a fully reopened bill shows 500 still to receive.
     */
    private static DynamicObject repayment(String status, String approveamount, String totalactrecamt) {
        return save("er_repaymentbill", "billno", "RP", "billstatus", status, "approveamount",
            new BigDecimal(approveamount), "totalactrecamt", new BigDecimal(totalactrecamt), "amount",
            new BigDecimal("500"));
    }

    /**
     * A receipt whose one entry names the repayment bill; linked when the claim was tracked.
     */
    private static DynamicObject receipt(DynamicObject repayment, String status, boolean tracked) {
        DynamicObject receipt = bill("cas_recbill", "billno", "REC", "billstatus", status, "actrecamt",
            new BigDecimal("100"));
        DynamicObject entry = receipt.getDynamicObjectCollection("entry").addNew();
        entry.set("e_sourcebillid", repayment.getPkValue());
        // 1 marks a claim that the link tracks; -1 together with no link makes the untracked case.
        entry.set("e_sourcebillentryid", tracked ? 1L : -1L);
        entry.set("e_actamt", new BigDecimal("100"));
        save(receipt);
        if (tracked) {
            link(repayment, receipt);
        }
        return receipt;
    }

    private static Map<String, Object> param(String operate, DynamicObject receipt) {
        Map<String, Object> param = new HashMap<>();
        param.put("billType", "cas_recbill");
        param.put("operate", operate);
        param.put("dataEntities", new DynamicObject[] {receipt});
        return param;
    }

    @Test
    void claimRebuildsReceiptRowsAndClosesFullyReceivedBill() {
        // The totals 100 and 100.00 differ only in scale, and the bill must still close to G.
        DynamicObject repayment = repayment("F", "100", "100.00");
        DynamicObject receipt = receipt(repayment, "D", true);
        // A second entry for another bill gives no detail row.
        receipt.getDynamicObjectCollection("entry").addNew().set("e_sourcebillid", 1L);
        save(receipt);

        service.execute(param("receivingrec", receipt));

        DynamicObject saved = reload(repayment);
        assertEquals("G", saved.getString("billstatus"));
        DynamicObjectCollection details = saved.getDynamicObjectCollection("recentrydetail");
        // Only the entry naming this repayment yields a detail row, keyed by the receipt and
        // carrying its e_actamt.
        assertEquals(1, details.size());
        assertEquals(receipt.getPkValue(), details.get(0).get("casid"));
        assertEquals(new BigDecimal("100"), details.get(0).get("caseactamt"));
        DynamicObjectCollection recEntry = saved.getDynamicObjectCollection("recentry");
        assertEquals(1, recEntry.size());
        assertEquals(receipt.getPkValue(), recEntry.get(0).get("recbillid"));
        assertEquals("REC", recEntry.get(0).get("recbillno"));
    }

    @Test
    void claimKeepsStatusUntilTotalsMatchAndEveryReceiptIsClaimed() {
        // With 60 received of 100 approved the bill keeps F, though the receipt is still recorded;
        // a receipt in status C keeps F even when the totals match.
        DynamicObject shortPaid = repayment("F", "100", "60");
        service.execute(param("receivingrec", receipt(shortPaid, "D", true)));
        DynamicObject pending = repayment("F", "100", "100");
        service.execute(param("receivingrec", receipt(pending, "C", true)));

        assertEquals("F", reload(shortPaid).getString("billstatus"));
        assertEquals(1, reload(shortPaid).getDynamicObjectCollection("recentry").size());
        assertEquals("F", reload(pending).getString("billstatus"));
    }

    @Test
    void cancelledClaimRemovesThatReceiptsRowsAndReopensBill() {
        DynamicObject repayment = repayment("F", "100", "100");
        DynamicObject receipt = receipt(repayment, "D", true);
        service.execute(param("receivingrec", receipt));
        // A second receipt stays claimed against the same bill.
        DynamicObject other = receipt(repayment, "D", true);
        service.execute(param("receivingrec", other));
        DynamicObject claimed = reload(repayment);
        // A recentry row for receipt 7, which no receipt here owns, must survive the cancel.
        claimed.getDynamicObjectCollection("recentry").addNew().set("recbillid", 7L);
        save(claimed);

        // Cancelling the first receipt removes only its rows. The other receipt and the row for 7
        // stay in order, and the bill returns to F.
        service.execute(param("cancelrec", receipt));

        DynamicObject saved = reload(repayment);
        assertEquals("F", saved.getString("billstatus"));
        assertEquals(List.of(other.getPkValue()),
            saved.getDynamicObjectCollection("recentrydetail").stream().map(r -> r.get("casid")).toList());
        assertEquals(List.of(other.getPkValue(), 7L),
            saved.getDynamicObjectCollection("recentry").stream().map(r -> r.get("recbillid")).toList());
    }

    /**
     * A receipt claimed without a tracked link (entry e_sourcebillentryid -1) on a closed bill.
     */
    private static DynamicObject untrackedClaimedReceipt() {
        // The bill starts closed with equal totals, one recentry row for the receipt, one with id
        // 0, and a repaymententry line carrying 100 received.
        DynamicObject repayment = repayment("G", "100", "100");
        DynamicObject receipt = receipt(repayment, "D", false);
        repayment.getDynamicObjectCollection("recentry").addNew().set("recbillid", receipt.getPkValue());
        repayment.getDynamicObjectCollection("recentry").addNew().set("recbillid", 0L);
        repayment.getDynamicObjectCollection("repaymententry").addNew().set("recamount", new BigDecimal("100"));
        save(repayment);
        return receipt;
    }

    private static DynamicObject repaymentOf(DynamicObject receipt) {
        // Reads the repayment through the receipt's first entry, so it shows whether that entry
        // still points at the bill.
        return BusinessDataServiceHelper.loadSingle(
            receipt.getDynamicObjectCollection("entry").get(0).get("e_sourcebillid"), "er_repaymentbill");
    }

    @Test
    void untrackedCancelResetsBillAndClearsReceiptSource() {
        DynamicObject receipt = untrackedClaimedReceipt();
        DynamicObject repayment = repaymentOf(receipt);

        service.execute(param("cancelrec", receipt));

        DynamicObject saved = reload(repayment);
        // An untracked cancel resets the bill to A, keeps one of the two recentry rows and zeroes
        // recamount and totalactrecamt. It sets totalnotactrecamt to the amount of 500 and clears
        // the receipt entry's source ids to 0.
        assertEquals("A", saved.getString("billstatus"));
        assertEquals(1, saved.getDynamicObjectCollection("recentry").size());
        assertEquals(BigDecimal.ZERO, saved.getDynamicObjectCollection("repaymententry").get(0).get("recamount"));
        assertEquals(BigDecimal.ZERO, saved.getBigDecimal("totalactrecamt"));
        assertEquals(new BigDecimal("500"), saved.getBigDecimal("totalnotactrecamt"));
        DynamicObject entry = reload(receipt).getDynamicObjectCollection("entry").get(0);
        assertEquals(0L, entry.getLong("e_sourcebillid"));
        assertEquals(0L, entry.getLong("e_sourcebillentryid"));
    }

    @Test
    void untrackedClaimClosesBillWhenTotalsMatch() {
        DynamicObject repayment = repayment("F", "100", "100");

        // An untracked claim still closes the bill when 100 received matches 100 approved.
        service.execute(param("receivingrec", receipt(repayment, "D", false)));

        assertEquals("G", reload(repayment).getString("billstatus"));
    }

    @Test
    void distributedTransactionRunsShardedAndFailsAsKdtxException() {
        DynamicObject receipt = untrackedClaimedReceipt();
        CommonParam commonParam = new CommonParam();
        commonParam.put("param", param("cancelrec", receipt));

        // Success through CommonParam returns null.
        assertEquals(null, service.execute(commonParam, null));
        // Sharded: the receipt lives elsewhere and keeps its source.
        assertEquals("A", repaymentOf(reload(receipt)).getString("billstatus"));

        // A param that is not a map must surface as a KdtxException.
        commonParam.put("param", "not a map");
        assertThrows(KdtxException.class, () -> service.execute(commonParam, null));
        // Turning testwbscene on forces the fixed failure; finally resets it so other tests are
        // unaffected.
        config("testwbscene", "true");
        try {
            commonParam.put("param", param("cancelrec", receipt));
            assertEquals("custom exception",
                assertThrows(KdtxException.class, () -> service.execute(commonParam, null)).getMessage());
        } finally {
            config("testwbscene", "false");
        }
    }

    @Test
    void everyStepIsLogged() {
        // Sets the user name that the log rows must carry.
        RequestContext.get().setUserName("tester");
        DynamicObject repayment = repayment("F", "100", "100");
        DynamicObject receipt = receipt(repayment, "D", true);

        service.execute(param("receivingrec", receipt));

        List<DynamicObject> logs = rows("er_caswblog", "sourceid", repayment.getPkValue());
        // Only the assign steps carry the repayment bill as sourceid; they are sorted so row order
        // does not matter.
        assertEquals(List.of("assignbillafter", "assignbillbefore"),
            logs.stream().map(l -> l.getString("setp")).sorted().toList());
        DynamicObject after = logs.stream().filter(l -> receipt.getPkValue().equals(l.get("targetid"))).findFirst().get();
        // msg_tag keeps the whole text, while msg keeps its first 20 characters: "billstatus: G"
        // is 13 and "totalac" adds 7. totalnotactrecamt reads null because the bill was saved
        // without it.
        assertEquals("billstatus: Gtotalactrecamt: 100totalnotactrecamt: null", after.getString("msg_tag"));
        assertEquals("billstatus: Gtotalac", after.getString("msg"));
        assertEquals("tester", after.getString("username"));
        assertEquals(RequestContext.get().getTraceId(), after.getString("traceid"));
        assertEquals("cas_recbill", after.getString("targebilltype"));
        // Exactly one input log mentions this receipt's id, found under the request's trace id.
        assertEquals(1, rows("er_caswblog", "traceid", RequestContext.get().getTraceId()).stream()
            .filter(l -> "input".equals(l.getString("setp")) && l.getString("msg_tag").contains(receipt.getPkValue().toString()))
            .count());
    }
}
