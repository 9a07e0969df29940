/*
 * Collects one cashier write-back log entry. build() starts an empty record, and each chained
 * setter assigns one field and returns the same object, so a caller sets only what it knows and
 * the rest stays null. The getters read the values back when the entry is written. Nothing is
 * checked on the way in.
 */
package kd.fi.er.common.model;

import java.util.Date;

import kd.fi.er.common.enums.PayLogEnum;
import kd.fi.er.common.enums.PayTargeBillType;

/**
 * 出纳反写日志记录, one row of er_caswblog.
 */
public class PayLogBo {

    private final Date time = new Date();

    private String traceId;

    /**
     * In the tests this is the expense bill's id, while targetId holds the cashier bill's id; both
     * are Object, so any key type fits.
     */
    private Object sourceId;

    private Object targetId;

    private String op;

    private PayTargeBillType payTargeBillType;

    private PayLogEnum setp;

    private String msg;

    private String username;

    /**
     * The record's time is the moment it is built, not the moment it is written.
     */
    public static PayLogBo build() {
        return new PayLogBo();
    }

    public PayLogBo traceId(String traceId) {
        this.traceId = traceId;
        return this;
    }

    public PayLogBo sourceId(Object sourceId) {
        this.sourceId = sourceId;
        return this;
    }

    public PayLogBo targetId(Object targetId) {
        this.targetId = targetId;
        return this;
    }

    public PayLogBo op(String op) {
        this.op = op;
        return this;
    }

    public PayLogBo payTargeBillType(PayTargeBillType payTargeBillType) {
        this.payTargeBillType = payTargeBillType;
        return this;
    }

    public PayLogBo setp(PayLogEnum setp) {
        this.setp = setp;
        return this;
    }

    public PayLogBo msg(String msg) {
        this.msg = msg;
        return this;
    }

    public PayLogBo username(String username) {
        this.username = username;
        return this;
    }

    public Date getTime() {
        return time;
    }

    public String getTraceId() {
        return traceId;
    }

    public Object getSourceId() {
        return sourceId;
    }

    public Object getTargetId() {
        return targetId;
    }

    public String getOp() {
        return op;
    }

    public PayTargeBillType getPayTargeBillType() {
        return payTargeBillType;
    }

    public PayLogEnum getSetp() {
        return setp;
    }

    public String getMsg() {
        return msg;
    }

    public String getUsername() {
        return username;
    }
}
