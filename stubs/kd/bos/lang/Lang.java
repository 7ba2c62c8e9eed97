// Stand-in for the platform's language enum.
package kd.bos.lang;

import java.util.Locale;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, en_US, zh_TW;

    public static Lang from(String name) {
        for (Lang l : values()) {
            if (l.name().equalsIgnoreCase(name)) {
                return l;
            }
        }
        return null;
    }

    /** The locale of the language, e.g. zh_CN. */
    public Locale getLocale() {
        return Locale.forLanguageTag(name().replace('_', '-'));
    }

    public static Lang get() {
        return RequestContext.get().getLang();
    }
}
