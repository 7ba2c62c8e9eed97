// Stand-in for the extension point a print service registers to hear print operations.
package kd.bos.print.api.facade;

import java.util.Map;

public interface IPrintServiceFacade {
    boolean beforeDoOperate(Map<String, Object> param);

    boolean afterDoOperate(Map<String, Object> param);
}
