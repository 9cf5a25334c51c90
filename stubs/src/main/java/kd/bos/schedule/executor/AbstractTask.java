// Stand-in for the host platform: the base of a scheduler task class.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {
    // the id of the run, set by the scheduler
    protected String taskId;

    public abstract void execute(RequestContext context, Map<String, Object> params) throws Exception;
}
