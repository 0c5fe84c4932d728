package kd.bos.context;

import java.util.UUID;

/* Stand-in of the platform's RequestContext: who and where the current request is (user, client url, trace id).
   get() gives the context bound to the thread, else the global one that Host sets. */
public class RequestContext {
    private static volatile RequestContext global = new RequestContext();
    private static final ThreadLocal<RequestContext> BOUND = new ThreadLocal<>();
    private long currUserId;
    private String clientUrl;
    private String traceId = UUID.randomUUID().toString().replace("-", "");

    public static RequestContext get() {
        RequestContext c = BOUND.get();
        return c != null ? c : global;
    }

    public static void setGlobal(RequestContext context) {
        global = context;
    }

    /** Binds a context to this thread (null unbinds). */
    public static void set(RequestContext context) {
        if (context == null) BOUND.remove(); else BOUND.set(context);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getClientUrl() {
        return clientUrl;
    }

    public void setClientUrl(String clientUrl) {
        this.clientUrl = clientUrl;
    }

    public String getTraceId() {
        return traceId;
    }
}
