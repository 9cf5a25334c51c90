// Stand-in for the host platform: the handler of a click on a run in the background list.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

public interface ITaskClick {
    void click(TaskInfo taskInfo, IFormView view);
}
