// Stand-in for the platform's user service that filter building reads the current user from.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserService {
    public long getCurrUserId() {
        return Long.parseLong(RequestContext.get().getUserId());
    }
}
