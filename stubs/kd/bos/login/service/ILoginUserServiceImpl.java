// Stand-in for the sign-in service: the app type each session signed in from.
package kd.bos.login.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.login.service.dto.AppType;

public class ILoginUserServiceImpl implements ILoginUserService {
    /** Sessions signed in from a mobile app, by global session id; a browser session is not listed. */
    public static final Map<String, AppType> SESSIONS = new ConcurrentHashMap<>();

    @Override
    public AppType getAppTypeFromSession(String globalSessionId) {
        return globalSessionId == null ? null : SESSIONS.get(globalSessionId);
    }
}
