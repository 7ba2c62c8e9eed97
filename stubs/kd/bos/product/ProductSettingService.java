// Stand-in for the platform's product setting service; the stand-in's product hides no control of any form.
package kd.bos.product;

import java.util.ArrayList;
import java.util.List;

public class ProductSettingService {
    /** The controls of the form that the product setting hides. */
    public List<String> getFormDisVistCtl(String entityId) {
        return new ArrayList<>();
    }
}
