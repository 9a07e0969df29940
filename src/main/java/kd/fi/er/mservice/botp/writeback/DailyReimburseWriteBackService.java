package kd.fi.er.mservice.botp.writeback;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.mservice.botp.AbstractPayBillSynService;

/**
 * 日常报销单反写: validate and pay need a bill waiting for payment (F), and pay marks it paid (G);
 * cancelpay and chargeback need a paid bill and put it back to F.
 */
public class DailyReimburseWriteBackService extends AbstractWriteBackServcie {

    @Override
    public boolean getValidateResult(DynamicObject[] sourceBills, DynamicObjectCollection agentEntries,
        Object targetPk) {
        String operateName = getOperateName();
        boolean undo = "cancelpay".equals(operateName) || "chargeback".equals(operateName);
        String required = (undo ? ErBillStatusEnum.G : ErBillStatusEnum.F).toString();
        for (DynamicObject bill : sourceBills) {
            if (!required.equals(bill.getString("billstatus"))) {
                errorMessage = String.format(ResManager.loadKDString("单据%1$s状态不是%2$s，不能执行%3$s。",
                    "DailyReimburseWriteBackService_0", "fi-er-mservice"), bill.getString("billno"), required,
                    operateName);
                return false;
            }
        }
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject bill : sourceBills) {
            if ("pay".equals(operateName) || undo) {
                bill.set("billstatus", (undo ? ErBillStatusEnum.F : ErBillStatusEnum.G).toString());
            }
            // One record per cashier entry row ties the bill to what the cashier did.
            for (DynamicObject agentEntry : agentEntries) {
                DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType("er_casrecord"));
                record.set("sourceentity", getSrcEntityName());
                record.set("sourceid", bill.getPkValue());
                record.set("targetentryid", agentEntry.getPkValue());
                records.add(record);
            }
        }
        AbstractPayBillSynService.ERCASRECORDSTHREADLOCAL.set(records);
        return true;
    }
}
