package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class ErCommonUtils {

    /**
     * 星空模式: write-backs then join the caller's transaction instead of opening their own.
     */
    public static boolean isXkModeType() {
        return "true".equals(ErStdConfig.get("xkmodetype"));
    }

    /**
     * A referenced object stands for its primary key; any other value is a key already.
     */
    public static Object getPk(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject)value).getPkValue() : value;
    }
}
