/*
 * Stand-in for the platform's resource manager: one language, the text passed in.
 */
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String app) {
        return text;
    }

    public static LocaleString getLocaleString(String text, String resourceId, String app) {
        return new LocaleString(text);
    }
}
