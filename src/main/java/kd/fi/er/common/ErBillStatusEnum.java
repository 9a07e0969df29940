package kd.fi.er.common;

/**
 * 单据状态; billstatus holds the name. A 暂存, F 待付款/待收款, G 已付款/已收款关闭.
 */
public enum ErBillStatusEnum {
    A, F, G
}
