// Stand-in for the host platform: the scheduler and its job form, running each job at once on this thread.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.ITaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.DBServiceHelper;

public class JobClient {
    private static final Map<String, TaskInfo> TASKS = new HashMap<>(16);
    private static final Map<String, JobFormInfo> FORMS = new HashMap<>(16);

    /**
     * Registers a new task of the job, then runs the job's task class with the job's params. An
     * exception of the run reaches the caller; the task stays registered.
     */
    public static TaskInfo dispatch(JobFormInfo form) throws Exception {
        JobInfo jobInfo = form.getJobInfo();
        TaskInfo taskInfo = new TaskInfo(String.valueOf(DBServiceHelper.genGlobalLongId()));
        TASKS.put(taskInfo.getId(), taskInfo);
        FORMS.put(taskInfo.getId(), form);
        AbstractTask task = (AbstractTask)Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor()
            .newInstance();
        task.taskId = taskInfo.getId();
        task.execute(RequestContext.get(), jobInfo.getParams());
        return taskInfo;
    }

    public static TaskInfo queryTask(String taskId) {
        return TASKS.get(taskId);
    }

    /**
     * A click on the task's entry in the background list, handled by the form's click class.
     */
    public static void click(String taskId, IFormView view) throws Exception {
        ITaskClick taskClick = (ITaskClick)Class.forName(FORMS.get(taskId).getClickClassName())
            .getDeclaredConstructor().newInstance();
        taskClick.click(TASKS.get(taskId), view);
    }
}
