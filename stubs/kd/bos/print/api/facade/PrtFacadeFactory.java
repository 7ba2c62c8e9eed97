// Stand-in for the registry of print service facades; this host registers none.
package kd.bos.print.api.facade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PrtFacadeFactory {

    public static Collection<IPrintServiceFacade> getAllPrtServiceFacades() {
        return new ArrayList<>(0);
    }

    public static List<String> getRegisterClass(FacadeClassType type) {
        return new ArrayList<>(0);
    }
}
