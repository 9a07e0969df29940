package kd.fi.er.mservice.bill;

import java.util.Map;

/**
 * 收款单反写还款单服务
 */
public interface ICasBillWriteBackService {

    Map<String, Object> execute(Object param);

    /**
     * @param shardingDatabase true when receipts live in another database, so their source fields
     *            are not cleared from here
     */
    Map<String, Object> execute(Object param, boolean shardingDatabase);
}
