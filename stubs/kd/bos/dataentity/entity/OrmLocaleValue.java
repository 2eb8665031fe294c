// Stand-in for the host platform: a multilingual text; the current locale is zh_CN.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

public class OrmLocaleValue extends LinkedHashMap<String, String> implements ILocaleString {
    /**
     * Fixed in this stub; the platform takes the current request's language instead.
     */
    public static final String CURRENT = "zh_CN";

    @Override
    public String getLocaleValue() {
        String value = get(CURRENT);
        return value != null ? value : get("GLang");
    }

    @Override
    public void setLocaleValue(String value) {
        put(CURRENT, value);
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    @Override
    public String toString() {
        return String.valueOf(getLocaleValue());
    }
}
