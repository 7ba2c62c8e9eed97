// Stand-in for the platform's sign-in user service.
package kd.bos.login.service;

import kd.bos.login.service.dto.AppType;

public interface ILoginUserService {
    AppType getAppTypeFromSession(String globalSessionId);
}
