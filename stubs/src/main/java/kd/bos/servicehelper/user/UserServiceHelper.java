package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

/* Stand-in of the platform's UserServiceHelper: the current user of the request. */
public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
