// Stand-in for the host platform: the context of the current request.
package kd.bos.context;

/**
 * One context for the whole process; the host sets its current user.
 */
public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    private long currUserId;

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
