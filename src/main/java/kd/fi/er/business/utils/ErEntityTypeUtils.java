/*
 * Matches only the exact name er_dailyreimbursebill; null or any other name gives false.
 */
package kd.fi.er.business.utils;

public class ErEntityTypeUtils {

    /**
     * 是否日常报销单
     */
    public static boolean isDailyReimburseBill(String entityName) {
        return "er_dailyreimbursebill".equals(entityName);
    }
}
