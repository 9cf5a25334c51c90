/*
 * The job that a manual extraction runs (see ExtractDataService.generateTask). Its params name the
 * evp bill type, the org, a period id or begin and end dates ("yyyy-MM-dd"), and the voucher pull
 * type. The run is recorded in a task log that ends as success with the pulled count, or as failed.
 */
package kd.fi.evp.business.task;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.evp.business.execlog.PullDataLogServiceHelper;
import kd.fi.evp.business.task.extractdata.AbstractExtractBillTask;
import kd.fi.evp.business.task.extractdata.ExtractDataService;
import kd.fi.evp.common.entity.AccountBookInfo;
import kd.fi.evp.common.util.DateFomatUtils;

/**
 * Reads the params, saves a task log, picks the bill task, prepares it by period or by dates,
 * executes it, and then closes the log as success or failure.
 */
public class ExtractDataFormTask extends AbstractTask {

    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws Exception {
        // org must be a Number; the Integer 100 from the example works. A missing org throws
        // NullPointerException before any log exists.
        AccountBookInfo acctBook = new AccountBookInfo(((Number)params.get("org")).longValue());
        String vchPullType = (String)params.get("vchpulltype");
        DynamicObject period = null;
        Date beginDate;
        Date endDate;
        // A period param takes precedence over begindate and enddate, and the period row's own
        // begin and end dates are used.
        if (params.get("period") != null) {
            period = BusinessDataServiceHelper.loadSingle("bd_period",
                new QFilter("id", "=", ((Number)params.get("period")).longValue()).toArray());
            beginDate = period.getDate("begindate");
            endDate = period.getDate("enddate");
        }
        else {
            // 日期范围包含截止日期当天
            beginDate = DateFomatUtils.stringToDate((String)params.get("begindate"), "yyyy-MM-dd");
            // For example, enddate "2026-11-30" becomes 2026-11-30 23:59:59.999, so bills from any
            // time that day pass a <= filter.
            endDate = DateFomatUtils.endOfDay(DateFomatUtils.stringToDate((String)params.get("enddate"), "yyyy-MM-dd"));
        }

        // The log is declared outside the try so that the catch can mark it failed. It stays null
        // if createTaskLog itself throws, and failFinishTask allows for that.
        DynamicObject taskLog = null;
        try {
            String opName = ResManager.loadKDString("抽取数据", "ExtractDataFormTask_1", "fi-evp-business", new Object[0]);
            // taskId is inherited from AbstractTask. Storing it lets the click handler and the
            // tests find this run's logs.
            taskLog = PullDataLogServiceHelper.createTaskLog(opName, context, JobClient.queryTask(taskId), acctBook,
                period == null ? null : period.getString("number"), period == null ? null : period.getString("name"),
                beginDate, endDate);
            // For an unknown evpbilltype this throws (the test expects a KDBizException naming the
            // type). The task log is already saved at that point, so the catch marks it failed.
            AbstractExtractBillTask task = ExtractDataService.get((String)params.get("evpbilltype"), acctBook);
            if (period != null) {
                task.prepareByPeriod(params, period, taskId, vchPullType);
            }
            else {
                task.prepareByDate(params, beginDate, endDate, taskId, vchPullType);
            }
            // log passes the task log id to the bill task and returns the task, so execute can be
            // chained; failures in single batches are counted rather than thrown.
            task.log(taskLog.getLong("id")).execute(context, params);
            // 任一批次失败则任务失败
            if (task.getErrorTaskCnt() > 0) {
                // On failure only the fixed message is stored, not the pulled count.
                PullDataLogServiceHelper.failFinishTask(taskLog, "has exception");
            }
            else {
                PullDataLogServiceHelper.successFinishTask(taskLog, task.getPullDataCnt());
            }
        }
        catch (Exception ex) {
            PullDataLogServiceHelper.failFinishTask(taskLog, ExceptionUtils.getExceptionStackTraceMessage(ex));
            // The exception is rethrown after logging, so the caller of dispatch sees it too; this
            // is why the example catches KDBizException.
            throw ex;
        }
    }
}
