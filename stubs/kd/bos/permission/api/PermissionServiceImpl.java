// Stand-in for the platform's permission service; the stand-in has no field permission rules (null: no field is controlled).
package kd.bos.permission.api;

public class PermissionServiceImpl implements PermissionService {
    @Override
    public FieldControlRules getFieldControlRules(Long userId, String appId, String entityId) {
        return null;
    }
}
