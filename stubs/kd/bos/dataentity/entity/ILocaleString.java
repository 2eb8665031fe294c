// Stand-in for the host platform: a text per locale number (zh_CN, en_US, GLang).
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();

    void setLocaleValue(String value);
}
