// Stand-in for the platform's multi-language text (language code -> text).
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();
    void setLocaleValue(String value);
    String getLocaleValue_zh_CN();
}
