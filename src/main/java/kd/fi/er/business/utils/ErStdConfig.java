package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 费用标准配置: key/value rows of er_stdconfig.
 */
public class ErStdConfig {

    /**
     * @return the value of the row with this key, or null when there is none
     */
    public static String get(String key) {
        DynamicObject[] rows =
            BusinessDataServiceHelper.load("er_stdconfig", "key,value", new QFilter[] {new QFilter("key", "=", key)});
        return rows.length > 0 ? rows[0].getString("value") : null;
    }
}
