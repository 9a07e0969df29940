package kd.fi.er.mservice.botp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;
import kd.fi.er.common.ErBillStatusEnum;

/**
 * 退款重新登记或取消: a renoted refund is paid again later, so the bills wait for payment (F); a
 * cancelled refund leaves them paid (G).
 */
public class RefundRenoteOrCancelServiceImpl {

    /**
     * @return code "0", or code "1" with errorInfo when the operate is unknown or a bill is missing
     */
    public Map<String, Object> execute(Object synParam) {
        RefundRenoteOrCancelParam param = (RefundRenoteOrCancelParam)synParam;
        Map<String, Object> result = new HashMap<>();
        ErBillStatusEnum status = "renote".equals(param.getOperate()) ? ErBillStatusEnum.F
            : "cancel".equals(param.getOperate()) ? ErBillStatusEnum.G : null;
        DynamicObject[] bills = BusinessDataServiceHelper.load(param.getSourceBillIds().toArray(),
            MetadataServiceHelper.getDataEntityType(param.getSourceBillType()));
        if (status == null || bills.length < param.getSourceBillIds().size()) {
            result.put("code", "1");
            result.put("errorInfo", String.format(ResManager.loadKDString("退款反写失败：操作%1$s，单据%2$s。",
                "RefundRenoteOrCancelServiceImpl_0", "fi-er-mservice"), param.getOperate(), param.getSourceBillIds()));
            return result;
        }
        for (DynamicObject bill : bills) {
            bill.set("billstatus", status.toString());
        }
        SaveServiceHelper.save(bills);
        result.put("code", "0");
        return result;
    }
}
