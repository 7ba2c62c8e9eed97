// Stand-in for the platform's multi-language text; the current language comes from RequestContext.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString ls = new LocaleString();
        if (map != null) {
            ls.putAll(map);
        }
        return ls;
    }

    private static String currentLang() {
        return String.valueOf(RequestContext.get().getLang());
    }

    public String getLocaleValue() { return get(currentLang()); }
    public void setLocaleValue(String value) { put(currentLang(), value); }
    public String getLocaleValue_zh_CN() { return get("zh_CN"); }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
