// Stand-in for the platform's internationalisation service.
package kd.bos.inte.api;

import java.util.List;
import java.util.Map;

public interface IInteService {
    List<EnabledLang> getLocalLangForPrint(String printFlag);

    Map<String, String> getTimeFormat(Long userId);

    Map<String, Object> getUserFormat(Long userId);
}
