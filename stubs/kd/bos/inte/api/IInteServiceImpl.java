// Stand-in for the platform's internationalisation service: the enabled languages are rows of inte_enabledlang.
package kd.bos.inte.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class IInteServiceImpl implements IInteService {
    /** The enabled languages whose print flag is the one asked for ("1": offered for printing). */
    @Override
    public List<EnabledLang> getLocalLangForPrint(String printFlag) {
        List<EnabledLang> langs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("inte_enabledlang", "number,name",
                new QFilter[] {new QFilter("printflag", "=", printFlag)}, "id")) {
            EnabledLang lang = new EnabledLang();
            lang.setNumber(row.getString("number"));
            lang.setName(row.getString("name"));
            langs.add(lang);
        }
        return langs;
    }

    /** Users keep the platform's default time format in the stand-in. */
    @Override
    public Map<String, String> getTimeFormat(Long userId) {
        Map<String, String> format = new HashMap<>();
        format.put("timeFormat", "HH:mm:ss");
        return format;
    }

    /** Users keep the platform's default formats in the stand-in: date and time patterns, no number or currency format. */
    @Override
    public Map<String, Object> getUserFormat(Long userId) {
        Map<String, Object> format = new HashMap<>();
        format.put("numberFormat", new HashMap<String, Object>());
        format.put("timeFormat", new HashMap<>(getTimeFormat(userId)));
        format.put("currencyFormat", new HashMap<String, Object>());
        format.put("dateFormat", "yyyy-MM-dd");
        return format;
    }
}
