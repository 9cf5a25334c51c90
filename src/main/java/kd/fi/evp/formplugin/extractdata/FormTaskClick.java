/*
 * Handles a click on the background entry of a manual extraction: opens the run's task log.
 */
package kd.fi.evp.formplugin.extractdata;

import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.ITaskClick;
import kd.bos.servicehelper.QueryServiceHelper;

public class FormTaskClick implements ITaskClick {

    /**
     * A run with pull type "A" also logs its ledger-voucher pull under the same task id; the run's
     * own log is the first one created.
     */
    @Override
    public void click(TaskInfo taskInfo, IFormView view) {
        try (DataSet taskLogs = QueryServiceHelper.queryDataSet("FormTaskClick.click", "evp_pulltasklog", "id",
            new QFilter("taskid", "=", taskInfo.getId()).toArray(), "id")) {
            Iterator<Row> rows = taskLogs.iterator();
            if (rows.hasNext()) {
                view.showForm("evp_pulltasklog", rows.next().getLong("id"));
            }
        }
    }
}
