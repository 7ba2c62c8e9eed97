// Stand-in for the platform's save service: writes entities to their table by pk.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        return EntityStore.save(objs);
    }

    public static void update(DynamicObject obj) {
        EntityStore.save(new DynamicObject[]{obj});
    }

    public static void update(DynamicObject[] objs) {
        EntityStore.save(objs);
    }
}
