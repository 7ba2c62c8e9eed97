// Stand-in for the platform's permission service (field permission rules).
package kd.bos.permission.api;

public interface PermissionService {
    FieldControlRules getFieldControlRules(Long userId, String appId, String entityId);
}
