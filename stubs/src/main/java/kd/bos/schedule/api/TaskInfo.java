// Stand-in for the host platform: one run of a scheduler job.
package kd.bos.schedule.api;

public class TaskInfo {
    private final String id;

    public TaskInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
